/*
 * Integration tests for updateExObject, engine transactions and the before and after write hooks,
 * run against one table used by both Entry and Audited. Hook callbacks and entity overrides append
 * to the shared static events list, and the assertions compare that list in order. clear empties
 * the list and the table before each test. The hook driver is registered only inside the hook test
 * and stopped in finally, so the other tests record no hook events.
 */
package com.ls.pf.base.common.persistence.engine;

import static org.junit.Assert.*;

import com.ls.pf.base.common.persistence.engine.register.ObjectUpdateDriverRegister;
import com.ls.pf.base.common.persistence.utils.DBConstant;
import com.ls.pf.base.common.persistence.utils.DBUtils;
import com.ls.pf.base.utils.tools.exception.UserException;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * updateExObject, transactions on an engine, and the update hooks around each write.
 */
public class UpdateTransactionHookTest {

	/**
	 * Static because the hooks and entity overrides run inside engine calls, and all of them
	 * append to this one list.
	 */
	static List<String> events = new ArrayList<String>();

	public static class Entry extends NamedObject {
		public Entry() { }
		public Entry(String id) { super(id); }
		public String getID() { return super.getID(); }
		public long getSeq() { return super.getSeq(); }
	}

	/**
	 * Overrides only the before-create and after-update entity callbacks, so a create followed by
	 * an update records exactly two events.
	 */
	public static class Audited extends Entry {
		protected void beforeHandleCreate(PersistentEngine engine) { events.add("entity before create " + getName()); }
		protected void afterHandleUpdate(PersistentEngine engine) { events.add("entity after update " + getName()); }
	}

	/**
	 * Records each callback as "<event> <name>". For an object named "refused" it throws instead,
	 * with the event as the message, which shows that a throwing before-hook stops the write.
	 */
	public static class Hook extends ObjectUpdateDriver {
		private void add(String event, EntityObject obj) {
			String name = ((NamedObject) obj).getName();
			if ("refused".equals(name)) {
				throw new IllegalStateException(event);
			}
			events.add(event + " " + name);
		}
		protected void beforeHandleCreate(PersistentEngine engine, EntityObject obj) { add("before create", obj); }
		protected void beforeHandleUpdate(PersistentEngine engine, EntityObject obj) { add("before update", obj); }
		protected void beforeHandleUpdateEx(PersistentEngine engine, EntityObject obj) { add("before updateEx", obj); }
		protected void beforeHandleDelete(PersistentEngine engine, EntityObject obj) { add("before delete", obj); }
		protected void afterHandleCreate(PersistentEngine engine, EntityObject obj) { add("after create", obj); }
		protected void afterHandleUpdate(PersistentEngine engine, EntityObject obj) { add("after update", obj); }
		protected void afterHandleUpdateEx(PersistentEngine engine, EntityObject obj) { add("after updateEx", obj); }
		protected void afterHandleDelete(PersistentEngine engine, EntityObject obj) { add("after delete", obj); }
	}

	private PersistentEngine engine = new PersistentEngine();

	@BeforeClass
	public static void setUp() {
		TestSupport.register(new NamedPersistentDriver(), Entry.class, new SimpleAttrPersistentMap());
		// Forcing the class name to "entry" sends Audited rows to indy_entry, together with
		// Entry's.
		TestSupport.register(new NamedPersistentDriver(), Audited.class, new SimpleAttrPersistentMap() {
			protected String doGetClassName(Class objClass) {
				return "entry";
			}
		});
		// The table is created as InnoDB, a MySQL engine that supports transactions, which the
		// rollback check relies on.
		TestSupport.execute("drop table if exists indy_entry",
				"create table indy_entry(id varchar(38) primary key, seq bigint auto_increment unique,"
						+ " name varchar(50), title varchar(50), amount int) engine=InnoDB");
	}

	@Before
	public void clear() {
		TestSupport.execute("delete from indy_entry");
		events.clear();
	}

	@After
	public void close() {
		engine.close();
	}

	/**
	 * Sets the name and the amount attribute and returns the same object, so it can be used
	 * inline.
	 */
	private static <T extends NamedObject> T named(T obj, String name, int amount) {
		obj.setName(name);
		obj.setIntAttr("amount", amount);
		return obj;
	}

	/**
	 * Returns null when no row has the name, which the rollback and refused-write checks rely on.
	 */
	private static Object amountOf(String name) throws SQLException {
		return TestSupport.value("select amount from indy_entry where name=?", name);
	}

	@Test
	public void updateExInsertsNewRowsAndUpdatesExistingOnes() throws SQLException {
		// Two updateEx calls with new objects of the same name leave one row holding the second
		// amount, so the existing row is matched by name rather than by ID.
		engine.updateExObject(named(new Entry(), "single", 1));
		engine.updateExObject(named(new Entry(), "single", 2));
		assertEquals(1L, TestSupport.value("select count(*) from indy_entry where name='single'"));
		assertEquals(2, amountOf("single"));

		Entry old = named(new Entry(), "old", 3);
		engine.createObject(old);
		// In one array call, the object with an existing ID updates its row in place and the one
		// without an ID is inserted.
		Entry changed = named(new Entry(old.getID()), "old", 30);
		engine.updateExObject(new EntityObject[] { changed, named(new Entry(), "new", 4) });
		assertEquals(30, amountOf("old"));
		assertEquals(4, amountOf("new"));

		// An object carrying only a name is still inserted, exactly once.
		Entry keyOnly = new Entry();
		keyOnly.setName("keyonly");
		engine.updateExObject(new EntityObject[] { keyOnly });
		assertEquals(1L, TestSupport.value("select count(*) from indy_entry where name='keyonly'"));
	}

	@Test
	public void commitKeepsAndRollbackDropsWrites() throws SQLException {
		assertFalse(engine.isInTransaction());
		engine.beginTransaction();
		assertTrue(engine.isInTransaction());
		engine.createObject(named(new Entry(), "dropped", 1));
		engine.createObject(new EntityObject[] { named(new Entry(), "dropped", 2) });
		// Rollback undoes both the single and the array insert and ends the transaction.
		engine.rollback();
		assertFalse(engine.isInTransaction());
		assertNull(amountOf("dropped"));

		engine.beginTransaction();
		engine.createObject(named(new Entry(), "kept", 1));
		engine.createObject(new EntityObject[] { named(new Entry(), "kept2", 2) });
		engine.commit();
		assertEquals(1, amountOf("kept"));
		assertEquals(2, amountOf("kept2"));

		// An engine built on a connection the caller supplies still creates and loads; it is
		// closed explicitly because it is not the shared field.
		PersistentEngine callers = new PersistentEngine(DBUtils.getConnection(DBConstant.DEFAULT_CONNECTION_NAME));
		Entry entry = named(new Entry(), "caller", 5);
		callers.createObject(entry);
		Entry loaded = new Entry(entry.getID());
		assertTrue(callers.loadObject(loaded));
		assertEquals(5, loaded.getIntAttr("amount"));
		callers.close();

		// A connection closed before use makes beginTransaction fail with a UserException whose
		// cause is the SQLException.
		Connection closed = DBUtils.getConnection(DBConstant.DEFAULT_CONNECTION_NAME);
		closed.close();
		try {
			new PersistentEngine(closed).beginTransaction();
			fail();
		} catch (UserException e) {
			assertTrue(e.getCause() instanceof SQLException);
		}
	}

	@Test
	public void hooksRunAroundEveryWriteAndCanStopIt() throws SQLException {
		Hook hook = new Hook();
		hook.setObjectClass(Entry.class);
		// Keying the hook by Entry's class name makes the engine call it around every write of an
		// Entry.
		ObjectUpdateDriverRegister register = new ObjectUpdateDriverRegister(Collections.singletonMap(
				Entry.class.getName(), Collections.<ObjectUpdateDriver>singletonList(hook)));
		register.start();
		try {
			Entry a = named(new Entry(), "a", 1);
			engine.createObject(a);
			engine.updateObject(a);
			engine.updateExObject(a);
			engine.deleteObject(a);
			Entry b = named(new Entry(), "b", 2);
			engine.createObject(new EntityObject[] { b });
			engine.updateObject(new EntityObject[] { b });
			engine.updateExObject(new EntityObject[] { b });
			engine.deleteObject(new EntityObject[] { b });
			// Each single and each array write should produce one before event and then one after
			// event, in call order.
			List<String> expected = new ArrayList<String>();
			for (String name : new String[] { "a", "b" }) {
				for (String write : new String[] { "create", "update", "updateEx", "delete" }) {
					expected.add("before " + write + " " + name);
					expected.add("after " + write + " " + name);
				}
			}
			assertEquals(expected, events);

			events.clear();
			// The hook is keyed by Entry's exact class name, so it does not fire for the Audited
			// subclass; only Audited's own two overrides record events.
			engine.createObject(named(new Audited(), "audited", 1));
			engine.updateObject(named(new Audited(), "audited", 2));
			assertEquals(Arrays.asList("entity before create audited", "entity after update audited"), events);

			try {
				// The hook throws before the insert, so the exception reaches the caller and no
				// row is written.
				engine.createObject(named(new Entry(), "refused", 1));
				fail();
			} catch (IllegalStateException e) {
				assertEquals("before create", e.getMessage());
			}
			assertNull(amountOf("refused"));
		} finally {
			// Stopping the register in finally keeps the hook from firing in later tests, even
			// when an assertion fails.
			register.stop();
		}
	}
}
