/*
 * Covers objects whose table is chosen per instance or per key. Each Doc instance names its own
 * table, and create, load, update and delete act only there; a loaded Doc keeps that table for a
 * later update. Person rows live in indy_person with upper-case underscored columns. They are
 * addressed through lower-case spec names and a primary key set on each object. With distribute
 * mode on, a Doc's distribute value is appended to its table name, so dist_a plus _2026 gives
 * dist_a_2026.
 */
package com.ls.pf.base.common.persistence.engine;

import static org.junit.Assert.*;

import java.sql.SQLException;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Distributed objects in tables of their own, camel-case objects keyed by a configured primary
 * key, and the distribute mode's suffixed tables.
 */
public class DistributedObjectTest {

	public static class Doc extends DistributedObject {
		public Doc() { }
		public Doc(String id) { super(id); }
		public String getID() { return super.getID(); }
	}

	public static class Person extends CamelDistributedObject {
	}

	private PersistentEngine engine = new PersistentEngine();

	@BeforeClass
	public static void setUp() {
		TestSupport.register(new DistributedPersistentDriver(), Doc.class, new SimpleAttrPersistentMap());
		TestSupport.register(new CamelDistributedPersistentDriver(), Person.class, new CamelDistributedObjectMap());
		String columns = "(id varchar(38) primary key, name varchar(50), title varchar(50))";
		TestSupport.execute("drop table if exists dist_a, dist_b, dist_a_2026, indy_person",
				"create table dist_a" + columns, "create table dist_b" + columns, "create table dist_a_2026" + columns,
				"create table indy_person(USER_NO varchar(20), ORG_ID varchar(20), USER_NAME varchar(50))");
	}

	@After
	public void close() {
		engine.close();
	}

	/**
	 * Builds a Doc bound to one table; a null id leaves it to createObject to assign one.
	 */
	private static Doc doc(String id, String table, String name) {
		Doc doc = new Doc(id);
		doc.setTableName(table);
		doc.setName(name);
		return doc;
	}

	/**
	 * Returns the name stored under this id in that table, or null when loadObject finds no row.
	 */
	private String nameIn(String table, String id) {
		Doc doc = doc(id, table, null);
		return engine.loadObject(doc) ? doc.getName() : null;
	}

	@Test
	public void eachInstanceUsesItsOwnTable() {
		Doc a = doc(null, "dist_a", "in a");
		Doc b = doc(null, "dist_b", "in b");
		engine.createObject(a);
		engine.createObject(b);
		assertEquals("in a", nameIn("dist_a", a.getID()));
		// a's id is absent from dist_b, so nothing crosses between tables.
		assertNull(nameIn("dist_b", a.getID()));
		b.setName("b renamed");
		engine.updateObject(b);
		assertEquals("b renamed", nameIn("dist_b", b.getID()));
		engine.deleteObject(a);
		assertNull(nameIn("dist_a", a.getID()));
		assertEquals("b renamed", nameIn("dist_b", b.getID()));
	}

	@Test
	public void loadedAndClonedObjectsKeepTableAndKeys() throws SQLException {
		Doc doc = doc(null, "dist_b", "loaded");
		engine.createObject(doc);
		Doc loaded = doc(doc.getID(), "dist_b", null);
		assertTrue(engine.loadObject(loaded));
		assertEquals("dist_b", loaded.getTableName());
		loaded.setTitle("updated");
		engine.updateObject(loaded);
		assertEquals("updated", TestSupport.value("select title from dist_b where id=?", doc.getID()));

		engine.createObject(person("u9", "o1", "keyed"));
		Person key = person("u9", null, null);
		assertTrue(engine.loadObject(key));
		Person copy = new Person();
		// The copy is updated without being loaded itself, and the write still reaches u9's row.
		copy.clone(key);
		copy.setSpecAttr("user_name", "copied");
		engine.updateObject(copy);
		assertEquals("copied", TestSupport.value("select USER_NAME from indy_person where USER_NO=?", "u9"));
	}

	private static Person person(String userNo, String orgId, String userName) {
		Person person = new Person();
		// Without an org id the key is user_no alone; that picks out u9's single row, while u1 has
		// two rows and is always keyed with org_id.
		person.setPrimaryKey(orgId == null ? "user_no" : "user_no,org_id");
		person.setSpecAttr("user_no", userNo);
		if (orgId != null) person.setSpecAttr("org_id", orgId);
		if (userName != null) person.setSpecAttr("user_name", userName);
		return person;
	}

	@Test
	public void camelObjectsUseUnderscoreColumnsAndTheirPrimaryKey() throws SQLException {
		engine.createObject(person("u1", "o1", "Ann"));
		engine.createObject(person("u1", "o2", "Bob"));
		Person key = person("u1", "o2", null);
		assertTrue(engine.loadObject(key));
		// The same column reads back both under its database name and under its camel-case
		// attribute name.
		assertEquals("Bob", key.getSpecAttr("USER_NAME"));
		assertEquals("Bob", key.getAttr("userName"));
		assertEquals("indyPerson", key.getDisplayTableName());

		key.setSpecAttr("user_name", "Bea");
		engine.updateObject(key);
		assertEquals("Bea", TestSupport.value("select USER_NAME from indy_person where USER_NO='u1' and ORG_ID='o2'"));
		assertEquals("Ann", TestSupport.value("select USER_NAME from indy_person where USER_NO='u1' and ORG_ID='o1'"));
		// Deleting by the full key (u1, o1) removes only Ann's row, leaving one row for u1.
		engine.deleteObject(person("u1", "o1", null));
		assertEquals(1L, TestSupport.value("select count(*) from indy_person where USER_NO='u1'"));
	}

	@Test
	public void distributeModeUsesSuffixedTables() {
		engine.setDistribute(true);
		Doc doc = doc(null, "dist_a", "suffixed");
		doc.setDistributeValue("_2026");
		engine.createObject(doc);
		Doc loaded = doc(doc.getID(), "dist_a", null);
		loaded.setDistributeValue("_2026");
		assertTrue(engine.loadObject(loaded));
		assertEquals("suffixed", loaded.getName());
		loaded.setName("renamed");
		engine.updateObject(loaded);
		// The distribute flag belongs to the engine. It is turned off before nameIn reads
		// dist_a_2026 by its plain name, and turned on again for the delete.
		engine.setDistribute(false);
		assertEquals("renamed", nameIn("dist_a_2026", doc.getID()));
		assertNull(nameIn("dist_a", doc.getID()));
		engine.setDistribute(true);
		engine.deleteObject(loaded);
		engine.setDistribute(false);
		assertNull(nameIn("dist_a_2026", doc.getID()));
	}
}
