/*
 * Tests named objects together with their attribute objects. Item keeps name, seq and a decimal
 * price in indy_item, and the price reads back as an int attribute. ItemAttr keeps each attribute
 * as a row of indy_itemattr keyed by object id and name. Items are found by id, by name, by seq
 * with name, or by a class query with a condition and a sort. Updates and deletes reach the
 * attribute rows too, one object at a time or in arrays. Tables are emptied before each test, and
 * each test closes its own engine.
 */
package com.ls.pf.base.common.persistence.engine;

import static org.junit.Assert.*;

import com.ls.pf.base.utils.tools.exception.ChainException;
import com.ls.pf.base.utils.tools.exception.SystemException;

import java.sql.SQLException;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Named objects with their attribute objects: create, load by id, name and seq, class query,
 * update and delete, single and batch.
 */
public class NamedObjectTest {

	public static class Item extends NamedObject {
		public Item() { }
		public Item(String id) { super(id); }
		public String getID() { return super.getID(); }
		public long getSeq() { return super.getSeq(); }
		protected Class getAttrClass() { return ItemAttr.class; }
		public void setAttr(ItemAttr attr) { super.setAttr(attr); }
		ItemAttr attr() { return (ItemAttr) getAttr(); }
	}

	public static class ItemAttr extends AttrObject {
	}

	/**
	 * Kept so a test can call the attribute driver's loader directly.
	 */
	private static AttrPersistentDriver attrDriver;
	private PersistentEngine engine = new PersistentEngine();

	@BeforeClass
	public static void setUp() {
		TestSupport.register(new NamedPersistentDriver(), Item.class, new SimpleAttrPersistentMap());
		attrDriver = TestSupport.register(new AttrPersistentDriver(), ItemAttr.class, new SimpleAttrPersistentMap());
		TestSupport.execute("drop table if exists indy_item, indy_itemattr",
				"create table indy_item(id varchar(38) primary key, seq bigint auto_increment unique,"
						+ " name varchar(50) unique, title varchar(50), price decimal(10,2))",
				"create table indy_itemattr(objectid varchar(38), name varchar(50), seq bigint, value varchar(50),"
						+ " primary key(objectid, name))");
	}

	@Before
	public void clear() {
		TestSupport.execute("delete from indy_item", "delete from indy_itemattr");
	}

	@After
	public void close() {
		engine.close();
	}

	/**
	 * Builds an unsaved Item with a price attribute and a color on its attribute object.
	 */
	private static Item item(String name, int price, String color) {
		Item item = new Item();
		item.setName(name);
		item.setIntAttr("price", price);
		item.attr().setAttr("color", color);
		return item;
	}

	/**
	 * Fails the test when nothing is found, otherwise returns the same key, now filled.
	 */
	private Item load(Item key) {
		assertTrue(engine.loadObject(key));
		return key;
	}

	@Test
	public void roundTripWithAttributes() throws SQLException {
		Item a = item("a", 1, "red");
		Item b = item("b", 2, "blue");
		engine.createObject(a);
		engine.createObject(b);
		assertNotNull(a.getID());
		// seq is filled on create and grows, so b, created second, has the larger one.
		assertTrue(a.getSeq() > 0 && b.getSeq() > a.getSeq());

		assertEquals("a", load(new Item(a.getID())).getName());
		Item byName = new Item();
		byName.setName("b");
		assertEquals(b.getID(), load(byName).getID());
		Item bySeq = new Item();
		bySeq.setSeq(a.getSeq());
		// This key has no id, only seq and name, and it still resolves to a.
		bySeq.setName("a");
		assertEquals(a.getID(), load(bySeq).getID());
		assertEquals(1, bySeq.getIntAttr("price"));

		EntityObject[] found = engine.loadObject(Item.class, "price>?", new Object[] { 0 },
				new SortOption[] { new SortOption("price", SortDirection.DESCENDIGN) });
		assertEquals(2, found.length);
		// Sorted by price descending, b (2) comes before a (1), and each keeps its own color.
		assertEquals("b", ((Item) found[0]).getName());
		assertEquals("blue", ((Item) found[0]).attr().getAttr("color"));
		assertEquals("red", ((Item) found[1]).attr().getAttr("color"));

		a.setIntAttr("price", 5);
		a.attr().setAttr("color", "black");
		// size is a new attribute, so the update must add a row as well as change color.
		a.attr().setAttr("size", "L");
		engine.updateObject(a);
		Item renamed = new Item();
		renamed.setSeq(b.getSeq());
		renamed.setName("b2");
		// renamed carries only b's seq, and the rename still reaches b's row.
		engine.updateObject(renamed);
		found = engine.loadObject(Item.class, null, null, new SortOption[] { new SortOption("seq") });
		assertEquals(5, ((Item) found[0]).getIntAttr("price"));
		assertEquals("black", ((Item) found[0]).attr().getAttr("color"));
		assertEquals("L", ((Item) found[0]).attr().getAttr("size"));
		assertEquals("b2", ((Item) found[1]).getName());

		engine.deleteObject(a);
		engine.deleteObject(b);
		assertFalse(engine.loadObject(new Item(a.getID())));
		assertEquals(0L, TestSupport.value("select count(*) from indy_itemattr where objectid in (?,?)", a.getID(), b.getID()));
	}

	@Test
	public void batchCreateUpdateDelete() throws SQLException {
		Item c = item("c", 3, "green");
		Item d = item("d", 4, "white");
		engine.createObject(new EntityObject[] { c, d });
		assertNotNull(d.getID());
		c.setIntAttr("price", 30);
		d.setIntAttr("price", 40);
		d.attr().setAttr("color", "grey");
		engine.updateObject(new EntityObject[] { c, d });
		EntityObject[] found = engine.loadObject(Item.class, "name in (?,?)", new Object[] { "c", "d" },
				new SortOption[] { new SortOption("name") });
		assertEquals(30, ((Item) found[0]).getIntAttr("price"));
		assertEquals(40, ((Item) found[1]).getIntAttr("price"));
		assertEquals("grey", ((Item) found[1]).attr().getAttr("color"));

		engine.deleteObject(new EntityObject[] { c, d });
		assertEquals(0, engine.loadObject(Item.class, "name in (?,?)", new Object[] { "c", "d" }, null).length);
		assertEquals(0L, TestSupport.value("select count(*) from indy_itemattr where objectid in (?,?)", c.getID(), d.getID()));
	}

	@Test
	public void stampCoversTheAttributeAndReadErrorsAreRaised() {
		Item f = item("f", 1, "red");
		// An item's stamp names its attribute class.
		assertTrue(PersistentManage.getInstance().getStamp(f).contains(ItemAttr.class.getName()));

		engine.createObject(f);
		try {
			// The query returns only name, and the resulting SQLException is the direct cause of
			// the ChainException raised.
			attrDriver.doHandleLoad(engine, ItemAttr.class, "select name from indy_itemattr", null);
			fail();
		} catch (ChainException e) {
			assertTrue(e.getCause() instanceof SQLException);
		}
	}

	@Test
	public void duplicateCreateRaisesSystemException() {
		engine.createObject(item("e", 5, "red"));
		try {
			// A second item named e is refused with a SystemException whose message starts with
			// its code.
			engine.createObject(item("e", 6, "blue"));
			fail();
		} catch (SystemException e) {
			assertTrue(e.getMessage().startsWith("01020101"));
		}
	}
}
