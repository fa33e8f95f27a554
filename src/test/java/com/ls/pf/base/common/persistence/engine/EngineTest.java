/*
 * Exercises the engine below the object layer. It runs raw statements with parameters and batches,
 * reads cached query results, binds blobs and OUT parameters, and checks that SQL errors arrive
 * wrapped in UserException. It also checks the SQL strings built from class metadata. Book maps
 * properties to same-named columns in indy_book. Card, mapped by SimpleObjectPersistentMap, gets
 * card_ prefixed columns in indy_card, which is never created because only its generated SQL is
 * checked.
 */
package com.ls.pf.base.common.persistence.engine;

import static org.junit.Assert.*;

import com.ls.pf.base.common.persistence.rowset.CachedRowSet;
import com.ls.pf.base.common.persistence.utils.DBParameter;
import com.ls.pf.base.utils.tools.dbutils.BlobField;
import com.ls.pf.base.utils.tools.exception.UserException;

import java.sql.SQLException;
import java.sql.Types;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Raw SQL through a PersistentEngine and the SQL helpers that the drivers build on.
 */
public class EngineTest {

	public static class Book extends NamedObject {
		public Book() { }
		public Book(String id) { super(id); }
		public String getID() { return super.getID(); }
	}

	public static class Card extends NamedObject {
		public String getID() { return super.getID(); }
		public long getSeq() { return super.getSeq(); }
	}

	private PersistentEngine engine = new PersistentEngine();

	@BeforeClass
	public static void setUp() {
		TestSupport.register(new NamedPersistentDriver(), Book.class, new SimpleAttrPersistentMap());
		TestSupport.register(new NamedPersistentDriver(), Card.class, new SimpleObjectPersistentMap());
		TestSupport.execute("drop table if exists indy_book",
				"create table indy_book(id varchar(38) primary key, name varchar(50), price bigint)");
	}

	@After
	public void close() {
		engine.close();
	}

	@Test
	public void rawSqlRunsWithParametersAndReturnsCachedRows() throws SQLException {
		engine.execute("delete from indy_book");
		assertEquals(1, engine.execute("insert into indy_book(id,name,price) values(?,?,?)", "b1", "one", 10));
		// A two-dimensional array runs as a batch and returns one count per row.
		int[] counts = engine.execute("insert into indy_book(id,name,price) values(?,?,?)",
				new Object[][] { { "b2", "two", 20 }, { "b3", null, 30 } });
		assertArrayEquals(new int[] { 1, 1 }, counts);
		// b2 (20) and b3 (30) match and become 21 and 31; b1 stays at 10.
		assertEquals(2, engine.execute("update indy_book set price=price+1 where price>=?", 20));

		CachedRowSet rs = (CachedRowSet) engine.executeQuery("select name title, price from indy_book where price>? order by price", 10);
		// The rows were already read into memory, so they stay readable after close; price>10
		// leaves b2 and b3.
		engine.close(rs);
		assertEquals(2, rs.getRowCount());
		// The alias title replaces name as the column name, so rows can be read by it.
		assertEquals("title", rs.getMetaData().getColumnName(1));
		assertTrue(rs.next());
		assertEquals("two", rs.getString("title"));
		assertEquals(21L, rs.getLong("price"));
		assertTrue(rs.next());
		assertNull(rs.getString("title"));
		assertFalse(rs.next());
	}

	@Test
	public void blobsAndOutParametersAreBound() throws SQLException {
		engine.execute("create or replace table indy_blob(id varchar(38) primary key, data blob)");
		engine.execute("insert into indy_blob(id,data) values(?,?)", "x", new BlobField(new byte[] { 1, 2 }));
		assertArrayEquals(new byte[] { 1, 2 }, (byte[]) TestSupport.value("select data from indy_blob"));

		engine.execute("create or replace procedure indy_double(a in int, b out bigint) as begin b := a * 2; end;");
		DBParameter out = new DBParameter("b", Types.BIGINT, Integer.class);
		// 21 doubled gives 42 as a BIGINT, and the DBParameter's type turns it into the Integer
		// the assert expects.
		engine.execute("{call indy_double(?,?)}", 21, out);
		assertEquals(42, out.parameter);
	}

	@Test
	public void sqlErrorBecomesUserExceptionCarryingTheSQLException() {
		try {
			// A null primary key makes the insert fail, so the SQLException arrives wrapped;
			// getChainSQLException finds the ChainException directly around it.
			engine.execute("insert into indy_book(id) values(?)", new Object[] { null });
			fail();
		} catch (UserException e) {
			assertTrue(e.getChainSQLException().getCause() instanceof SQLException);
		}
	}

	@Test
	public void sqlHelpersMapClassesPropertiesAndSorts() {
		SortOption[] sorts = { new SortOption("price", SortDirection.DESCENDIGN), new SortOption("name") };
		assertEquals(" select * from indy_book where price>? order by price desc,name",
				engine.getSql(Book.class, "price>?", sorts));
		// A blank condition adds no where clause.
		assertEquals(" select * from indy_book", engine.getSql(Book.class, " ", null));
		// Card properties map to card_ columns and keep the property name as the alias.
		assertEquals(" select card_name name,card_seq seq from indy_card",
				engine.getSql(Card.class, null, null, new String[] { "name", "seq" }));
		assertEquals(" select card_id from indy_card where card_name=?", engine.getIDSql(Card.class, "card_name=?", null));
		assertEquals(" select card_name from indy_card order by card_seq", engine.getNameSql(Card.class, null, new SortOption[] { new SortOption("card_seq") }));
		assertEquals(" select card_seq from indy_card", engine.getSeqSql(Card.class, null, null));
		Object[] params = { 1, "x" };
		// Class-level parameters come back as the same array instance.
		assertSame(params, engine.getParams(Book.class, params));
		// For an object, both the parameters and the condition come from its id.
		assertArrayEquals(new Object[] { "b1" }, engine.getParams(new Book("b1")));
		assertEquals(" select id from indy_book where id=?", engine.getIDSql(new Book("b1")));

		assertEquals("indy_book", PersistentEngine.getTableName(Book.class));
		assertEquals("price", PersistentEngine.getMapName(Book.class, "price"));
		assertEquals("price", PersistentEngine.getPropName(Book.class, "price"));
		assertEquals("indy_card", PersistentEngine.getTableName(new Card()));
		// Name gives card_name, and the column CARD_NAME maps back to name.
		assertEquals("card_name", PersistentEngine.getMapName(Card.class, "Name"));
		assertEquals("name", PersistentEngine.getPropName(new Card(), "CARD_NAME"));
	}
}
