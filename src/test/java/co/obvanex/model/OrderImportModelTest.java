/*
 * Tests the order import path on a fresh shop database: OrderImportModel collects order lines,
 * SalesForceIntegrationHelper.importOrderIntoConnect saves them with payments, delivery and an
 * activity note, and StockManager allocates saved lines to stock. Setup puts one kettle in the
 * shop and five in the warehouse, and links the warehouse to the shop with a site classification
 * row so allocation can draw on it once the shop runs out. The allocation tests save their orders
 * directly through OrderImportModel.saveTransaction, then build a StockManager on the same console
 * model.
 */
package co.obvanex.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.model.managers.StockManager;
import co.obvanex.model.utils.helpers.SalesForceIntegrationHelper;
import co.obvanex.persistence.PersistenceManager;

/**
 * Orders imported into the company database as the order import services do it, and their lines
 * allocated automatically to the shop's stock and then to its warehouse.
 */
public class OrderImportModelTest {

	/**
	 * WAREHOUSE is a second site, and CUSTOMER is the account every order here is raised for.
	 */
	static final int KETTLE = 501, TOASTER = 502, CHEESE = 503, WAREHOUSE = 12, CUSTOMER = 3;
	static PersistenceManager pm;

	@BeforeClass
	public static void start() throws Exception {
		pm = Shop.start("import");
		Shop.article(pm, KETTLE, "KETTLE", 20, 1061);
		Shop.article(pm, TOASTER, "TOASTER", 25, 1061);
		Shop.exec(pm, "insert into customer (customer_id, name) values (?, 'Cat')", CUSTOMER);
		// the warehouse fulfils the shop's orders when the shop has run out
		Shop.exec(pm, "insert into site (site_id, site_name, site_code, site_type_domain_id, sync_level) values (?, 'Warehouse', 'WH', 6000, 1)", WAREHOUSE);
		// Links the shop (site_id1) to the warehouse (site_id2), the link the warehouse test
		// depends on.
		Shop.exec(pm, "insert into site_clsfn (site_clsfn_id, site_id1, site_id2, site_clsfn_domain_id, site_type_domain_id) values (2, ?, ?, 6100, 6160)", Shop.SHOP, WAREHOUSE);
		// Shop.stock books each quantity as a negative till movement, leaving 1 kettle in the
		// shop, 5 in the warehouse and no toasters anywhere.
		Shop.stock(pm, KETTLE, Shop.SHOP, 1);
		Shop.stock(pm, KETTLE, WAREHOUSE, 5);
	}

	/** An order of three kettles, one gift wrapped with a message, as the customer order import reads it. */
	static OrderImportModel order() throws Exception {
		OrderImportModel oim = new OrderImportModel(pm, new ArrayList());
		// Two kettle lines at 20.00: two plain, and one with 1.50 of wrapping under a different
		// wrapping type and a message.
		oim.addItem(1, 0, 0, KETTLE, 2, 20f, 0f, 100500, 0f, 100600, "", 0f, 0, 1000, true);
		oim.addItem(2, 0, 0, KETTLE, 1, 20f, 0f, 100510, 1.50f, 100610, "Happy birthday", 0f, 0, 1000, true);
		return oim;
	}

	@Test
	public void anImportedOrderIsSavedPaidOnAccountWithItsDeliveryAndReference() throws Exception {
		OrderImportModel oim = order();
		// A paid import with 4.99 delivery, sub-type 2200 and reference 900012345; the reference
		// ends up in the activity note.
		int id = SalesForceIntegrationHelper.importOrderIntoConnect(pm, oim, true, false, CUSTOMER, "Imported", new BigDecimal(0), 0, "",
				new BigDecimal(0), new BigDecimal("4.99"), null, true, new Date(), 2200, "900012345");
		pm.commit();

		// A full import saves type 1032, against 1030 for the deposit-only import below.
		assertEquals(1032, Shop.value(pm, "select transaction_type_domain_id from transaction_hdr where transaction_id = ?", id).intValue());
		assertEquals(2200, Shop.value(pm, "select transaction_sub_type_domain_id from transaction_hdr where transaction_id = ?", id).intValue());
		assertEquals(CUSTOMER, Shop.value(pm, "select object_id from transaction_hdr where transaction_id = ?", id).intValue());
		assertEquals(new BigDecimal("4.99"), Shop.value(pm, "select delivery_charge from transaction_hdr where transaction_id = ?", id));
		// 60.00 of kettles, 1.50 of wrapping and 4.99 delivery, all on account; VAT 10.25 on the goods and 0.83 on the delivery
		assertEquals(new BigDecimal("66.49"), Shop.value(pm, "select total from transaction_hdr where transaction_id = ?", id));
		// Payment type 5 carries the whole 66.49, so nothing is left to pay.
		assertEquals(new BigDecimal("66.49"), Shop.value(pm, "select sum(amount_tendered) from transaction_payment where transaction_id = ? and payment_type_id = 5", id));
		// Goods 61.50 x 20/120 = 10.25 and delivery 4.99 x 20/120 = 0.83 make 11.08 on the header.
		assertEquals(new BigDecimal("11.08"), Shop.value(pm, "select vat from transaction_hdr where transaction_id = ?", id));
		// The two kettle lines are kept apart, not merged, though both are the same article.
		assertEquals(2, Shop.value(pm, "select count(*) from transaction_line where transaction_id = ? and vendor_article_id = ?", id, KETTLE).intValue());
		assertEquals(new BigDecimal("1.50"), Shop.value(pm, "select wrapping_price from transaction_line where transaction_id = ? and wrapping_type_domain_id = 100510", id));
		// The note and the reference are joined into the description of an activity linked to the
		// transaction.
		assertEquals(1, Shop.value(pm, "select count(*) from activity a join activity_clsfn ac on ac.activity_id = a.activity_id"
				+ " where ac.object_id = ? and a.description = 'Imported: 900012345'", id).intValue());
	}

	@Test
	public void aDepositOnlyOrderRecordsJustTheDeposit() throws Exception {
		// With the deposit-only flag and 10.00, just that deposit is recorded as payment, not the
		// order's value.
		int id = SalesForceIntegrationHelper.importOrderIntoConnect(pm, order(), true, true, CUSTOMER, null, new BigDecimal(0), 0, null,
				new BigDecimal("10.00"), null, null, false, new Date(), 0, null);
		pm.commit();
		assertEquals(1030, Shop.value(pm, "select transaction_type_domain_id from transaction_hdr where transaction_id = ?", id).intValue());
		assertEquals(new BigDecimal("10.00"), Shop.value(pm, "select sum(amount_tendered) from transaction_payment where transaction_id = ?", id));
	}

	@Test
	public void autoAllocationTakesTheShopsStockThenTheWarehouses() throws Exception {
		OrderImportModel oim = new OrderImportModel(pm, new ArrayList());
		// Three kettles, more than the shop's one, saved as a type 1032 order without the import
		// helper.
		oim.addItem(1, 0, 0, KETTLE, 3, 20f, 0f, 100500, 0f, 100600, "", 0f, 0, 1000, true);
		int id = oim.saveTransaction(pm.getConnection(), CUSTOMER, 1032, null, 5, true, 0, 0, null, new Vector());
		pm.commit();

		Hashtable allocations = new Hashtable();
		// Allocates in stock only, from the shop; 5910 is echoed into each allocation.
		StockManager stockManager = new StockManager(pm, oim.getConsoleTableModel(), allocations, id, true, 5910, 100137,
				StockManager.INCLUSION_TYPE_IN_STOCK_ONLY, Shop.SHOP, null, null);
		assertTrue(stockManager.addStockAllocations());
		ArrayList kettles = (ArrayList) stockManager.getStockAllocations().get(KETTLE);
		assertEquals(2, kettles.size());
		// The shop's one kettle comes first; the other two come from the warehouse's five.
		assertAllocation((Vector) kettles.get(0), Shop.SHOP, 1);
		assertAllocation((Vector) kettles.get(1), WAREHOUSE, 2);

		// nothing of the toaster is in stock anywhere, so an in-stock-only allocation leaves it
		OrderImportModel toasters = new OrderImportModel(pm, new ArrayList());
		toasters.addItem(1, 0, 0, TOASTER, 1, 25f, 0f, 100500, 0f, 100600, "", 0f, 0, 1000, true);
		int toasterOrder = toasters.saveTransaction(pm.getConnection(), CUSTOMER, 1032, null, 5, true, 0, 0, null, new Vector());
		pm.commit();
		// With no stock anywhere, in-stock-only allocation returns false.
		assertFalse(new StockManager(pm, toasters.getConsoleTableModel(), new Hashtable(), toasterOrder, true, 5910, 100137,
				StockManager.INCLUSION_TYPE_IN_STOCK_ONLY, Shop.SHOP, null, null).addStockAllocations());
	}

	@Test
	public void aWarehouseHoldingAPartUnitFulfilsTheOrder() throws Exception {
		Shop.article(pm, CHEESE, "CHEESE", 8, 1060);
		Shop.stock(pm, CHEESE, WAREHOUSE, 3);
		// Overwrites the warehouse quantity to 2.5, a part unit over the 2 ordered.
		Shop.exec(pm, "update vendor_article_site set quantity = 2.5 where vendor_article_id = ? and site_id = ?", CHEESE, WAREHOUSE);
		OrderImportModel oim = new OrderImportModel(pm, new ArrayList());
		oim.addItem(1, 0, 0, CHEESE, 2, 8f, 0f, 100500, 0f, 100600, "", 0f, 0, 1000, true);
		int id = oim.saveTransaction(pm.getConnection(), CUSTOMER, 1032, null, 5, true, 0, 0, null, new Vector());
		pm.commit();

		StockManager stockManager = new StockManager(pm, oim.getConsoleTableModel(), new Hashtable(), id, true, 5910, 100137,
				StockManager.INCLUSION_TYPE_IN_STOCK_ONLY, Shop.SHOP, null, null);
		// The shop holds no cheese, so the warehouse's 2.5 covers both in a single allocation.
		assertTrue(stockManager.addStockAllocations());
		ArrayList cheeses = (ArrayList) stockManager.getStockAllocations().get(CHEESE);
		assertEquals(1, cheeses.size());
		assertAllocation((Vector) cheeses.get(0), WAREHOUSE, 2);
	}

	/**
	 * An allocation Vector holds the site id at 0, the quantity at 1 and, at 3, the value passed
	 * to StockManager (5910 here); index 2 goes unchecked.
	 */
	static void assertAllocation(Vector allocation, int siteId, int qty) {
		assertEquals(siteId, ((Number) allocation.get(0)).intValue());
		assertEquals(qty, ((Number) allocation.get(1)).intValue());
		assertEquals(5910, ((Number) allocation.get(3)).intValue());
	}
}
