/*
 * Checks how child objects find their parent and their table. A Note built from a Folder is
 * written into indy_folder with the folder's id as parentid, even when that folder is given only
 * by name. Loading, updating or deleting such a Note is scoped to that parent. A Note given only a
 * parent id goes to indy_note instead, and a Note whose parent is such a Note gets that parent
 * row's id. Each test starts from emptied tables and closes its own engine.
 */
package com.ls.pf.base.common.persistence.engine;

import static org.junit.Assert.*;

import java.sql.SQLException;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Child objects written with a parent object into the parent's table, and children known only by
 * a parent id in their own table.
 */
public class ChildObjectTest {

	public static class Folder extends NamedObject {
		public String getID() { return super.getID(); }
	}

	public static class Note extends ChildObject {
		public Note() { }
		public Note(EntityObject parent) { super(parent); }
		public String getID() { return super.getID(); }
	}

	/**
	 * JUnit builds a new instance for each test, so each test runs on its own engine.
	 */
	private PersistentEngine engine = new PersistentEngine();

	@BeforeClass
	public static void setUp() {
		TestSupport.register(new NamedPersistentDriver(), Folder.class, new SimpleAttrPersistentMap());
		String columns = "(id varchar(38) primary key, seq bigint auto_increment unique, name varchar(50),"
				+ " title varchar(50), parentid varchar(38))";
		TestSupport.execute("drop table if exists indy_folder, indy_note",
				"create table indy_folder" + columns, "create table indy_note" + columns);
	}

	@Before
	public void clear() {
		TestSupport.execute("delete from indy_folder", "delete from indy_note");
	}

	@After
	public void close() {
		engine.close();
	}

	private static <T extends NamedObject> T named(T obj, String name) {
		obj.setName(name);
		return obj;
	}

	private static Object count(String sql, Object... params) throws SQLException {
		return TestSupport.value("select count(*) from indy_folder where " + sql, params);
	}

	@Test
	public void childrenLiveInTheParentsTable() throws SQLException {
		Folder docs = named(new Folder(), "docs");
		Folder other = named(new Folder(), "other");
		engine.createObject(docs);
		engine.createObject(other);
		engine.createObject(named(new Note(docs), "sub"));
		engine.createObject(named(new Note(other), "sub"));
		// The parent here is a fresh Folder known only by the name docs, yet the child gets docs's
		// id, as the count below shows.
		engine.createObject(named(new Note(named(new Folder(), "docs")), "byName"));
		assertEquals(1L, count("name='byName' and parentid=?", docs.getID()));

		Note sub = named(new Note(docs), "sub");
		assertTrue(engine.loadObject(sub));
		assertEquals(docs.getID(), sub.getParentID());
		Note loaded = named(new Note(docs), "byName");
		assertTrue(engine.loadObject(loaded));
		loaded.setTitle("titled");
		engine.updateObject(loaded);
		assertEquals(1L, count("title='titled' and parentid=?", docs.getID()));

		// A Note with a parent but no name deletes every child of docs, while the sub under other
		// survives.
		engine.deleteObject(new Note(docs));
		assertEquals(0L, count("parentid=?", docs.getID()));
		assertEquals(1L, count("parentid=?", other.getID()));
	}

	@Test
	public void childWithOnlyAParentIdUsesItsOwnTable() throws SQLException {
		Note note = named(new Note(), "loose");
		note.setParentID("p1");
		engine.createObject(note);
		Note other = named(new Note(), "loose");
		other.setParentID("p2");
		engine.createObject(other);

		Note loaded = named(new Note(), "loose");
		loaded.setParentID("p1");
		assertTrue(engine.loadObject(loaded));
		assertEquals(note.getID(), loaded.getID());
		assertEquals("p1", loaded.getParentID());
		Note parentByKey = named(new Note(), "loose");
		parentByKey.setParentID("p1");
		// parentByKey is found by its name and parent p1, so grandchild's parentid becomes note's
		// id.
		engine.createObject(named(new Note(parentByKey), "grandchild"));
		assertEquals(note.getID(), TestSupport.value("select parentid from indy_note where name='grandchild'"));
		loaded.setTitle("titled");
		engine.updateObject(loaded);
		assertEquals("titled", TestSupport.value("select title from indy_note where parentid='p1'"));

		Note children = new Note();
		children.setParentID("p1");
		// Only rows with parentid p1 are deleted, which here is just note; other (p2) and
		// grandchild remain, giving a count of 2.
		engine.deleteObject(children);
		assertEquals(2L, TestSupport.value("select count(*) from indy_note"));
	}
}
