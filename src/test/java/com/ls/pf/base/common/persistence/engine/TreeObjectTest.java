/*
 * Integration tests for nested and classified objects against real tables. setUp registers drivers
 * for Tree, Grant and Shape and recreates their tables and sequences once. clear empties the rows
 * before each test, each test writes through the shared engine field, and close releases that
 * engine afterwards. The tests check stored paths, sibling indexes, grant IDs taken from the top
 * node, and rows loaded as the subclass their kind column names.
 */
package com.ls.pf.base.common.persistence.engine;

import static org.junit.Assert.*;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Tree objects with path, index and grantID, and classified objects loaded as their kind's class.
 */
public class TreeObjectTest {

	/**
	 * Re-exposes NestedObject's protected getters as public so the tests can read what the engine
	 * stored and loaded.
	 */
	public static class Tree extends NestedObject {
		public Tree() { }
		public Tree(String id) { super(id); }
		public Tree(NestedObject parent) { super(parent); }
		public String getID() { return super.getID(); }
		public long getSeq() { return super.getSeq(); }
		public String getPath() { return super.getPath(); }
		public long getIndex() { return super.getIndex(); }
	}

	/**
	 * Adds public access to the grant ID on top of Tree's getters, and gets its own driver and
	 * table in setUp.
	 */
	public static class Grant extends Tree {
		public Grant() { }
		public Grant(String id) { super(id); }
		public Grant(NestedObject parent) { super(parent); }
		public String getGrantID() { return super.getGrantID(); }
	}

	/**
	 * Abstract, so a loaded row has to come back as Circle or Square, chosen through the kind map
	 * registered in setUp.
	 */
	public abstract static class Shape extends ClassifiedObject {
		public String getID() { return super.getID(); }
	}

	public static class Circle extends Shape {
	}

	public static class Square extends Shape {
	}

	private PersistentEngine engine = new PersistentEngine();

	@BeforeClass
	public static void setUp() {
		TestSupport.register(new NestedPersistentDriver(), Tree.class, new SimpleObjectPersistentMap());
		TestSupport.register(new NestedPersistentDriver(), Grant.class, new SimpleObjectPersistentMap());
		// Maps each kind column value to an instance of the class a row of that kind loads as; for
		// example, kind "square" gives a Square.
		Map<String, Shape> kinds = new HashMap<String, Shape>();
		kinds.put("circle", new Circle());
		kinds.put("square", new Square());
		// Returning "shape" for every class lets Circle, Square and Shape share one name, which is
		// why a single query on Shape reads rows of both kinds.
		TestSupport.register(new ClassifiedPersistentDriver(), Shape.class, new SimpleAttrPersistentMap() {
			protected String doGetClassName(Class objClass) {
				return "shape";
			}
		}).setKindMap(kinds);
		// Drops and recreates the tables and sequences so each run starts from the same schema.
		// The tree and grant columns carry a table prefix, while indy_shape uses bare names.
		TestSupport.execute("drop table if exists indy_tree, indy_grant, indy_shape",
				"drop sequence if exists seq_indy_tree", "drop sequence if exists seq_indy_grant",
				"create sequence seq_indy_tree", "create sequence seq_indy_grant",
				"create table indy_tree(tree_id varchar(38) primary key, tree_seq bigint auto_increment unique,"
						+ " tree_name varchar(50), tree_title varchar(50), tree_parentid varchar(38),"
						+ " tree_index bigint, tree_path varchar(400))",
				"create table indy_grant(grant_id varchar(38) primary key, grant_seq bigint auto_increment unique,"
						+ " grant_name varchar(50), grant_parentid varchar(38), grant_grantid varchar(38),"
						+ " grant_index bigint, grant_path varchar(400))",
				"create table indy_shape(id varchar(38) primary key, seq bigint auto_increment unique,"
						+ " name varchar(50), parentid varchar(38), kind varchar(20))");
	}

	@Before
	public void clear() {
		// Wiping rows before each test lets the count and length checks assume that only the
		// current test's rows exist.
		TestSupport.execute("delete from indy_tree", "delete from indy_grant", "delete from indy_shape");
	}

	@After
	public void close() {
		engine.close();
	}

	/**
	 * Names the node and inserts it, then returns the same instance, whose ID is readable after
	 * the insert.
	 */
	private <T extends NamedObject> T create(T node, String name) {
		node.setName(name);
		engine.createObject(node);
		return node;
	}

	/**
	 * Builds an instance holding only the ID, and fails the test when no row matches.
	 */
	private Tree load(String id) {
		Tree tree = new Tree(id);
		assertTrue(engine.loadObject(tree));
		return tree;
	}

	@Test
	public void treeRoundTripWithPathAndIndex() throws SQLException {
		Tree root = create(new Tree(), "root");
		Tree child = create(new Tree(root), "child");
		Tree leaf = create(new Tree(child), "leaf");
		Tree other = create(new Tree(), "other");

		Tree loaded = load(leaf.getID());
		// The path joins the IDs from the root down with "/", so root R, child C and leaf L give
		// "R/C/L"; a root's path is its own ID alone.
		assertEquals(root.getID() + "/" + child.getID() + "/" + leaf.getID(), loaded.getPath());
		assertEquals("leaf", loaded.getName());
		assertTrue(loaded.getIndex() > load(child.getID()).getIndex());
		assertEquals(root.getID(), load(root.getID()).getPath());

		// A query on the parent column returns only the direct child, not leaf, which lies under
		// root but has child as its parent.
		EntityObject[] children = engine.loadObject(Tree.class, "tree_parentid=?", new Object[] { root.getID() }, null);
		assertEquals(1, children.length);
		assertEquals("child", ((Tree) children[0]).getName());
		assertEquals(root.getID(), ((Tree) children[0]).getParentID());

		Tree renamed = load(root.getID());
		renamed.setTitle("titled");
		engine.updateObject(renamed);
		assertEquals("titled", load(root.getID()).getTitle());

		// Deleting child also removes leaf, so of the four rows only root and other remain and the
		// count is 2.
		engine.deleteObject(new Tree(child.getID()));
		assertEquals(2L, TestSupport.value("select count(*) from indy_tree"));
		assertNotNull(load(other.getID()));
	}

	@Test
	public void reorderRotatesSiblingIndexes() {
		Tree root = create(new Tree(), "root");
		Tree[] kids = { create(new Tree(root), "a"), create(new Tree(root), "b"), create(new Tree(root), "c") };
		long[] before = new long[3];
		for (int i = 0; i < 3; i++) {
			before[i] = load(kids[i].getID()).getIndex();
		}
		// An update carrying only a target ID moves the node to the target's slot and rotates the
		// siblings: a takes c's old index, b takes a's, and c takes b's.
		Tree moved = new Tree(kids[0].getID());
		moved.setTargetID(kids[2].getID());
		engine.updateObject(moved);
		assertEquals(before[2], load(kids[0].getID()).getIndex());
		assertEquals(before[0], load(kids[1].getID()).getIndex());
		assertEquals(before[1], load(kids[2].getID()).getIndex());
	}

	@Test
	public void grantIdIsCopiedFromTheParentAndLoaded() {
		Grant top = create(new Grant(), "top");
		Grant middle = create(new Grant(top), "middle");
		Grant bottom = create(new Grant(middle), "bottom");
		// The bottom node's grant ID is the top node's ID, passed down through middle.
		EntityObject[] found = engine.loadObject(Grant.class, "grant_id=?", new Object[] { bottom.getID() }, null);
		assertEquals(top.getID(), ((Grant) found[0]).getGrantID());
		Grant loaded = new Grant(bottom.getID());
		assertTrue(engine.loadObject(loaded));
		// After a load, the grant ID sits in its own field rather than staying in the attribute
		// map.
		assertFalse(loaded.getAttrs().containsKey("GRANTID"));

		// Setting the grant ID directly replaces any inherited value and leaves the parent ID
		// unchanged.
		Grant child = new Grant(new Grant("parent"));
		child.setGrantID("grandparent");
		assertEquals("grandparent", child.getGrantID());
		assertEquals("parent", child.getParentID());
	}

	@Test
	public void classifiedRowsLoadAsTheirKind() {
		create(new Circle(), "c1");
		Square s1 = new Square();
		s1.setName("s1");
		Circle c2 = new Circle();
		c2.setName("c2");
		// An array create inserts objects of different kinds in one call.
		engine.createObject(new EntityObject[] { s1, c2 });
		// Loading through the abstract class and sorting by name returns c1, c2 and s1, each as
		// the subclass its kind names.
		EntityObject[] shapes = engine.loadObject(Shape.class, null, null, new SortOption[] { new SortOption("name") });
		assertEquals(3, shapes.length);
		assertEquals(Circle.class, shapes[0].getClass());
		assertEquals(Circle.class, shapes[1].getClass());
		assertEquals(Square.class, shapes[2].getClass());
		assertEquals("square", ((Shape) shapes[2]).getKind());
	}
}
