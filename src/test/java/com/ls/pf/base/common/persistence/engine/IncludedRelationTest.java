/*
 * Tests an included object stored inside its holder's row, and relation pointers. Holder includes
 * a Goods whose id, name and price go to the objectid, objectname and objectprice columns of
 * indy_holder. These sit beside the holder's own columns and come back on load. Both drivers get a
 * kind map, holder and link. A Link's relationid points at another Link, and deleting the target
 * leaves the pointer row with relationid null. The driver-level tests call the holder driver's
 * value and parameter builders directly.
 */
package com.ls.pf.base.common.persistence.engine;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collections;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Included objects stored in "object" columns of their holder's row, and relation objects whose
 * pointers are cleared when their target is deleted.
 */
public class IncludedRelationTest {

	public static class Goods extends NamedObject {
		public String getID() { return super.getID(); }
	}

	public static class Tagged extends Goods {
		public String getTagName() { return "t1"; }
	}

	public static class SubTagged extends Tagged {
	}

	public static class Holder extends IncludedObject {
		public Holder() { }
		public Holder(String id) { super(id); }
		public String getID() { return super.getID(); }
		public String getPath() { return super.getPath(); }
		/**
		 * Names Goods as the class of the included object that getObject returns.
		 */
		protected Class getObjectClass() { return Goods.class; }
	}

	public static class Link extends RelationObject {
		public Link() { }
		public Link(String id) { super(id); }
		public String getID() { return super.getID(); }
		public String getPath() { return super.getPath(); }
	}

	/**
	 * Kept so tests can call the driver's SQL and parameter builders directly.
	 */
	private static IncludedPersistentDriver holderDriver;
	private PersistentEngine engine = new PersistentEngine();

	@BeforeClass
	public static void setUp() {
		TestSupport.register(new NamedPersistentDriver(), Goods.class, new SimpleAttrPersistentMap());
		holderDriver = TestSupport.register(new IncludedPersistentDriver(), Holder.class, new SimpleAttrPersistentMap());
		holderDriver.setKindMap(Collections.singletonMap("holder", new Holder()));
		TestSupport.register(new RelationPersistentDriver(), Link.class, new SimpleAttrPersistentMap())
				.setKindMap(Collections.singletonMap("link", new Link()));
		String columns = "id varchar(38) primary key, seq bigint auto_increment unique, name varchar(50),"
				+ " title varchar(50), parentid varchar(38), path varchar(400), kind varchar(20)";
		TestSupport.execute("drop table if exists indy_holder, indy_link",
				"create table indy_holder(" + columns + ", objectid varchar(38), objectname varchar(50), objectprice int)",
				"create table indy_link(" + columns + ", relationid varchar(38))");
	}

	@After
	public void close() {
		engine.close();
	}

	@Test
	public void includedObjectIsWrittenLoadedUpdatedAndDeleted() throws SQLException {
		Holder holder = new Holder();
		holder.setName("holder");
		holder.getObject().setID("g1");
		holder.getObject().setName("pen");
		holder.getObject().setIntAttr("price", 3);
		engine.createObject(holder);

		Holder loaded = new Holder(holder.getID());
		assertTrue(engine.loadObject(loaded));
		assertEquals("holder", loaded.getName());
		assertEquals("g1", loaded.getObject().getID());
		assertEquals("pen", loaded.getObject().getName());
		assertEquals(3, loaded.getObject().getIntAttr("price"));

		loaded.setTitle("titled");
		loaded.getObject().setName("ink");
		loaded.getObject().setIntAttr("price", 4);
		engine.updateObject(loaded);
		// The new title, the name ink and the price 4 all landed in one row.
		assertEquals("titled", TestSupport.value("select title from indy_holder where objectname='ink' and objectprice=4"));

		// Dates go through Oracle's to_date, which this database lacks: only the lists are checked.
		loaded.getObject().setDateAttr("made", java.sql.Date.valueOf("2026-01-02"));
		String values = holderDriver.doGetUpdateValueSql(engine, loaded);
		assertTrue(values.contains("to_date(?;'YYYY-MM-DD HH24:MI:SS')"));
		// The date placeholder separates its arguments with ';', so a comma split counts it as one
		// value and both lists line up.
		assertEquals(holderDriver.doGetUpdateFieldSql(engine, loaded).split(",").length, values.split(",").length);

		// A Holder carrying only the id is enough to delete the row.
		engine.deleteObject(new Holder(holder.getID()));
		assertEquals(0L, TestSupport.value("select count(*) from indy_holder where id=?", holder.getID()));
	}

	@Test
	public void timestampsKeepThreeDigitMilliseconds() {
		Timestamp stamp = Timestamp.valueOf("2026-01-02 03:04:05.007");
		Holder holder = new Holder("h1");
		holder.setAttr("checked", stamp);
		holder.getObject().setAttr("made", stamp);
		String text = "2026-01-02 03:04:05.007";
		// The holder's own timestamp and the included object's timestamp both appear as text
		// keeping the .007 milliseconds, once each, in both the create and the update parameters.
		assertEquals(2, Collections.frequency(Arrays.asList(holderDriver.doGetCreateParams(engine, holder, false)), text));
		assertEquals(2, Collections.frequency(Arrays.asList(holderDriver.doGetUpdateParams(engine, holder)), text));
	}

	@Test
	public void relationManagerReadsInheritedCamelCaseGetters() {
		RelationManager.getInstance().registerTableAttr(Tagged.class, "tagName");
		// SubTagged declares nothing, so t1 comes from the getTagName it inherits from Tagged.
		assertEquals("t1", RelationManager.getInstance().getTableAttr(new SubTagged()));
	}

	@Test
	public void deletingARelationTargetClearsItsPointers() throws SQLException {
		Link target = new Link();
		target.setName("target");
		engine.createObject(target);
		Link pointer = new Link();
		pointer.setName("pointer");
		pointer.setRelationID(target.getID());
		engine.createObject(pointer);
		Link loaded = new Link(pointer.getID());
		assertTrue(engine.loadObject(loaded));
		assertEquals(target.getID(), loaded.getRelationID());

		// Deleting the target keeps the pointer row but clears its relationid; the target row is
		// gone, so one row is left.
		engine.deleteObject(new Link(target.getID()));
		loaded = new Link(pointer.getID());
		assertTrue(engine.loadObject(loaded));
		assertNull(loaded.getRelationID());
		assertEquals(1L, TestSupport.value("select count(*) from indy_link"));
	}
}
