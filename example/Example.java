/*
 * Walks through the engine's object lifecycle for one entity that has attributes. main registers
 * drivers for Product, ProductAttr and ChildObject and starts the register. It then opens an
 * engine, recreates both tables, creates two products, reloads one by its id and queries by a
 * price condition. Last, it updates one product and deletes the other. Product keeps name, seq and
 * price in indy_product, and its ProductAttr keeps color as a row of indy_productattr keyed by
 * object id and name. The engine is closed in finally, so a failure in any step still closes it.
 */
import com.ls.pf.base.common.persistence.engine.AttrObject;
import com.ls.pf.base.common.persistence.engine.AttrPersistentDriver;
import com.ls.pf.base.common.persistence.engine.ChildObject;
import com.ls.pf.base.common.persistence.engine.ChildPersistentDriver;
import com.ls.pf.base.common.persistence.engine.EntityObject;
import com.ls.pf.base.common.persistence.engine.NamedObject;
import com.ls.pf.base.common.persistence.engine.NamedPersistentDriver;
import com.ls.pf.base.common.persistence.engine.PersistentDriver;
import com.ls.pf.base.common.persistence.engine.PersistentEngine;
import com.ls.pf.base.common.persistence.engine.SimpleAttrPersistentMap;
import com.ls.pf.base.common.persistence.engine.SortDirection;
import com.ls.pf.base.common.persistence.engine.SortOption;
import com.ls.pf.base.common.persistence.engine.register.PersistentDriverRegister;

import java.util.Arrays;

/**
 * What a caller of the engine does: registers drivers for its entity classes, creates their
 * tables, then creates, loads, queries, updates and deletes objects. Run it as the README says.
 */
public class Example {

	/** 商品：表indy_product，id与seq由引擎处理 */
	public static class Product extends NamedObject {
		public Product() { }
		public Product(String id) { super(id); }
		public String getID() { return super.getID(); }
		public long getSeq() { return super.getSeq(); }
		public String getName() { return super.getName(); }
		public void setName(String name) { super.setName(name); }
		public int getPrice() { return getIntAttr("price"); }
		public void setPrice(int price) { setIntAttr("price", price); }
		/**
		 * Names ProductAttr as the attribute class, and the cast in getAttr below relies on that.
		 */
		protected Class getAttrClass() { return ProductAttr.class; }
		public ProductAttr getAttr() { return (ProductAttr) super.getAttr(); }
		public void setAttr(ProductAttr attr) { super.setAttr(attr); }
		public String toString() {
			return getName() + " (seq " + getSeq() + ", price " + getPrice() + ", color " + getAttr().getColor() + ")";
		}
	}

	/** 商品的属性：表indy_productattr，每个属性一行 */
	public static class ProductAttr extends AttrObject {
		public String getColor() { return (String) getAttr("color"); }
		public void setColor(String color) { setAttr("color", color); }
	}

	/**
	 * Gives a driver its bean class name and a fresh SimpleAttrPersistentMap and returns it, so
	 * each driver can be built inline in the list.
	 */
	private static PersistentDriver driver(PersistentDriver driver, Class beanClass) {
		driver.setBeanClassName(beanClass.getName());
		driver.setPersistentMap(new SimpleAttrPersistentMap());
		return driver;
	}

	public static void main(String[] args) {
		new PersistentDriverRegister(Arrays.asList(
				driver(new NamedPersistentDriver(), Product.class),
				driver(new AttrPersistentDriver(), ProductAttr.class),
				driver(new ChildPersistentDriver(), ChildObject.class))).start();

		PersistentEngine engine = new PersistentEngine();
		try {
			// Dropping first lets the example run again from empty tables; the product name column
			// is unique, so rerunning without the drop would meet the existing tea.
			engine.execute("drop table if exists indy_product, indy_productattr");
			engine.execute("create table indy_product(id varchar(38) primary key, seq bigint auto_increment unique,"
					+ " name varchar(100) unique, title varchar(100), price int)");
			engine.execute("create table indy_productattr(objectid varchar(38), name varchar(100), seq bigint,"
					+ " value varchar(100), primary key(objectid, name))");

			Product tea = new Product();
			tea.setName("tea");
			tea.setPrice(12);
			tea.getAttr().setColor("green");
			engine.createObject(tea);
			Product coffee = new Product();
			coffee.setName("coffee");
			coffee.setPrice(30);
			coffee.getAttr().setColor("brown");
			engine.createObject(coffee);
			System.out.println("created: " + tea + ", " + coffee);

			// createObject has filled tea's id, so a Product holding only that id is enough to
			// load the row.
			Product loaded = new Product(tea.getID());
			engine.loadObject(loaded);
			System.out.println("loaded by id: " + loaded.getName() + ", price " + loaded.getPrice());

			// Both products cost more than 10, so both come back, coffee (30) before tea (12).
			EntityObject[] found = engine.loadObject(Product.class, "price > ?", new Object[] { 10 },
					new SortOption[] { new SortOption("price", SortDirection.DESCENDIGN) });
			System.out.println("price > 10, dearest first: " + Arrays.toString(found));

			tea.setPrice(15);
			tea.getAttr().setColor("black");
			engine.updateObject(tea);
			engine.deleteObject(coffee);
			// With a null condition, null parameters and no sort, all rows come back: here only
			// tea, at price 15 and color black.
			System.out.println("after update and delete: "
					+ Arrays.toString(engine.loadObject(Product.class, null, null, null)));
		} finally {
			engine.close();
		}
	}
}
