/*
 * Checks delivery charges and VAT sums against a fresh shop database that the class setup seeds
 * once: two articles with weights and carriage bands, band charges per region, worldwide weight
 * bands and a margin-scheme chair. Each delivery test builds its own till basket through basket(),
 * and the charge helper passes it to TransactionManager.getDeliveryCharge with 32.00 of goods and
 * a 50.00 threshold. The last test saves a whole sale and reads the stored lines back, so delivery
 * and its VAT can be seen to stay on the header.
 */
package co.obvanex.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.sql.Connection;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.model.utils.Pair;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.ui.till.TillPanel;

/**
 * Delivery charges by carriage band, region and weight, and the VAT rules of lines and delivery.
 */
public class DeliveryAndVatTest {

	/**
	 * The article ids are also their own vendor article ids, through Shop.article; UK and WORLD
	 * are the carriage regions the charges are priced for, and LARGE is the one band added beside
	 * the default 1500 that every article starts on.
	 */
	static final int MUG = 301, BOOK = 302, CHAIR = 303, SUPPLIER_CHAIR = 304, UK = 1200, WORLD = 1203, LARGE = 1501;
	/**
	 * Set once in start() and shared by every test here, so rows one test adds, such as addresses
	 * and saved transactions, stay for the others.
	 */
	static PersistenceManager pm;
	static Connection conn;

	@BeforeClass
	public static void start() throws Exception {
		// Each test class starts its own named database, so the fixed ids here need only be unique
		// within this class.
		pm = Shop.start("delivery");
		conn = pm.getConnection();
		Shop.article(pm, MUG, "MUG", 12, 1061);
		Shop.article(pm, BOOK, "BOOK", 8, 1060);
		// The mug weighs 0.5 kg and the book 1.2 kg, so the basket weighs 2 x 0.5 + 1.2 = 2.2 kg.
		Shop.exec(pm, "update article set weight = 0.5 where article_id = ?", MUG);
		// Only the book moves to LARGE; the mug stays on band 1500.
		Shop.exec(pm, "update article set weight = 1.2, carriage_band_domain_id = ? where article_id = ?", LARGE, BOOK);
		// band charges: the default band in the UK (every region's fallback), both bands worldwide
		Shop.exec(pm, "insert into domain_data (domain_id, domain_description, domain_type_domain_id) values (?, 'Large', 18)", LARGE);
		// The UK has no LARGE charge, so a UK basket prices the book at the default 3.00 too: 3.00
		// + 3.00 = 6.00.
		charge(9001, 1500, UK, "3.00");
		charge(9002, 1500, WORLD, "5.00");
		charge(9003, LARGE, WORLD, "9.00");
		// weight bands worldwide: up to 2 kg 4.00, up to 5 kg 8.00, up to 10 kg 12.00
		weightBand(9011, "2", "4.00");
		weightBand(9012, "5", "8.00");
		weightBand(9013, "10", "12.00");
		// a second hand chair sold under the margin scheme, bought in at 100.00
		Shop.exec(pm, "insert into domain_data (domain_id, domain_description, domain_type_domain_id, domain_value) values (100071, 'T11 Margin Scheme', 7, 20)");
		Shop.article(pm, SUPPLIER_CHAIR, "SUPCHAIR", 100, 1060);
		Shop.article(pm, CHAIR, "CHAIR", 150, 100071);
		Shop.exec(pm, "update vendor_article set preferred_vendor_article_id = ? where vendor_article_id = ?", SUPPLIER_CHAIR, CHAIR);
	}

	/**
	 * Stores the region in domain_type_domain_id and the band in domain_type_domain_id1, with the
	 * price as domain_value; the bound values run (id, region, band), not in the parameter order.
	 */
	static void charge(int id, int band, int region, String price) throws Exception {
		Shop.exec(pm, "insert into domain_data (domain_id, domain_description, domain_type_domain_id, domain_type_domain_id1, domain_value) values (?, 'charge', ?, ?, ?)",
				id, region, band, new BigDecimal(price));
	}

	/**
	 * A weight band holds its upper limit in kg as domain_value and its price as domain_value1;
	 * bands exist only for WORLD.
	 */
	static void weightBand(int id, String upTo, String price) throws Exception {
		Shop.exec(pm, "insert into domain_data (domain_id, domain_description, domain_type_domain_id, domain_value, domain_value1) values (?, 'weight', ?, ?, ?)",
				id, WORLD, new BigDecimal(upTo), new BigDecimal(price));
	}

	/**
	 * Two mugs at 12.00 and one book at 8.00 make 32.00 of goods on two lines, one on each band.
	 */
	static TillPanel basket() throws Exception {
		TillPanel till = Shop.till(pm);
		Shop.line(till, MUG, 2, 12f);
		Shop.line(till, BOOK, 1, 8f);
		return till;
	}

	/**
	 * Returns only the charge, the Pair's first element; with goods fixed at 32.00 against a 50.00
	 * threshold, the basket is always under it.
	 */
	static float charge(TillPanel till, int region, String mode, boolean byQuantity) throws Exception {
		Pair pair = TransactionManager.getDeliveryCharge(conn, pm, till.getConsoleTableModel(), 32f, region, mode, 50f, byQuantity);
		return ((Float) pair.get(0)).floatValue();
	}

	@Test
	public void deliveryIsChargedByBandRegionOrWeightAndFreeOverTheThreshold() throws Exception {
		TillPanel till = basket();
		// The mug line at the default band's 5.00 plus the book line at LARGE's 9.00; the mug's
		// quantity of 2 counts once unless byQuantity is set.
		assertEquals(14f, charge(till, WORLD, "B", false), 0.001f); // 5.00 + 9.00
		assertEquals(19f, charge(till, WORLD, "B", true), 0.001f); // 2 x 5.00 + 9.00
		assertEquals(9f, charge(till, WORLD, "H", false), 0.001f); // the highest band
		assertEquals(6f, charge(till, UK, "B", false), 0.001f); // the large band falls back to the default charge
		// Weight mode also returns the total weight as the Pair's second element.
		Pair weight = TransactionManager.getDeliveryCharge(conn, pm, till.getConsoleTableModel(), 32f, WORLD, "W", 50f, false);
		assertEquals(8f, ((Float) weight.get(0)).floatValue(), 0.001f); // 2.2 kg is in the 5 kg band
		assertEquals(2.2f, ((Float) weight.get(1)).floatValue(), 0.001f);
		assertEquals(2.2f, TransactionManager.getTotalWeight(conn, pm, till.getConsoleTableModel()), 0.001f);
		// At 60.00, over the 50.00 threshold, UK delivery is free, but the same total sent WORLD
		// still pays the full 14.00.
		assertEquals(0f, ((Float) TransactionManager.getDeliveryCharge(conn, pm, till.getConsoleTableModel(), 60f, UK, "B", 50f, false).get(0)).floatValue(), 0.001f);
		assertEquals(14f, ((Float) TransactionManager.getDeliveryCharge(conn, pm, till.getConsoleTableModel(), 60f, WORLD, "B", 50f, false).get(0)).floatValue(), 0.001f);
	}

	@Test
	public void theCarriageRegionComesFromTheDeliveryAddress() throws Exception {
		// Address 1 names WORLD as its region; address 2 has none, and address id 0 has no row,
		// yet both resolve to UK.
		Shop.exec(pm, "insert into address (address_id, address_line1, carriage_region_domain_id) values (1, 'Abroad', ?)", WORLD);
		Shop.exec(pm, "insert into address (address_id, address_line1) values (2, 'Home')");
		assertEquals(WORLD, TransactionManager.getCarriageRegionId(conn, pm, 1));
		assertEquals(UK, TransactionManager.getCarriageRegionId(conn, pm, 2));
		assertEquals(UK, TransactionManager.getCarriageRegionId(conn, pm, 0));
		// With false and WORLD passed, address 2 resolves to WORLD rather than its UK fallback.
		assertEquals(WORLD, TransactionManager.getCarriageRegionId(conn, pm, false, WORLD, 2));
		// This overload finds the region from address 1, WORLD, and gives the same 14.00 as the
		// first band charge.
		assertEquals(14f, TransactionManager.getDeliveryCharge(conn, pm, basket().getConsoleTableModel(), 1, 32f, "B", 50f), 0.001f);
	}

	@Test
	public void vatIsTakenOutOfInclusivePricesAndAddedToNettOnesAtTheLinesRate() throws Exception {
		// Inclusive 12.00 holds 12 x 20/120 = 2.00 of VAT at the mug's rate; the next call adds 10
		// x 0.20 = 2.00 to a nett 10.00.
		assertEquals(2f, TransactionManager.calcVat(conn, MUG, 1061, 12f, false, true), 0.001f);
		assertEquals(2f, TransactionManager.calcVat(conn, MUG, 1061, 10f, true, true), 0.001f);
		assertEquals(2f, TransactionManager.calcVat(pm, MUG, 1061, 12f), 0.001f); // the till's price mode: inclusive
		// The book's code carries no VAT.
		assertEquals(0f, TransactionManager.calcVat(conn, BOOK, 1060, 8f, false, true), 0.001f);
		assertEquals(8.33f, TransactionManager.calcVat(conn, CHAIR, 100071, 150f, false, true), 0.005f); // VAT on the 50.00 margin
		// With the last flag false the margin is not used and VAT comes out of the full price: 150
		// x 20/120 = 25.00.
		assertEquals(25f, TransactionManager.calcVat(conn, CHAIR, 100071, 150f, false, false), 0.005f);
		// delivery VAT is at the standard rate whatever the basket's rate
		assertEquals(2f, ((BigDecimal) TransactionManager.calcDeliveryVat(conn, 12f, 12f, 0, 0.05f).get(0)).floatValue(), 0.001f);
		assertEquals(2f, ((BigDecimal) TransactionManager.calcDeliveryVat(conn, 10f, 10f, 1, 0.05f).get(0)).floatValue(), 0.001f);
		// The rate comes back as a fraction: 20 of VAT in an inclusive 120 is 20 / (120 - 20), and
		// in a nett 100 it is 20 / 100.
		assertEquals(0.2f, TransactionManager.calcVatPercentage(120f, 20f, 0), 0.0001f);
		assertEquals(0.2f, TransactionManager.calcVatPercentage(100f, 20f, 1), 0.0001f);
		// Shares go to pence and the last takes the remainder, so 10.00 / 3 gives 3.33, 3.33,
		// 3.34, adding back to 10.00.
		assertArrayEquals(new float[] { 3.33f, 3.33f, 3.34f }, TransactionManager.splitAmount(10f, 3), 0.0001f);
	}

	@Test
	public void deliveryAndItsVatStayOffTheLines() throws Exception {
		TillPanel till = basket();
		Vector payments = new Vector();
		// One card payment of 38.00 covers goods and delivery.
		TransactionManager.addPayment(payments, 3, 38f, 0f, 1, 1, 0, 1, 38f, 1, 0, null, "VISA");
		// items 32.00 (4.00 VAT on the mugs, the book zero-rated) and 6.00 delivery (1.00 VAT)
		int id = TransactionManager.saveTransaction(conn, pm, 0, new Date(), 0, 1, 1, 1, 1, payments, Shop.TILL, Shop.OPERATOR, 0,
				true, 5f, 0.15f, true, 3, 32f, 0f, 0, 0, null, 0f, 0, 0, 32f, 6f, 38f, false, 1032, 0);
		// Only the basket's console rows are saved as lines; the delivery was passed to the header
		// alone.
		TransactionManager.saveTransactionLines(conn, pm, till.getConsoleTableModel(), till.getConsoleModel().getDiscountManager(), id, false, false, new Hashtable(), Shop.OPERATOR, false);
		pm.commit();
		// Two mugs at 2.00 each, with none of the delivery's 1.00 VAT added.
		assertEquals(new BigDecimal("4.00"), Shop.value(pm, "select vat from transaction_line where transaction_id = ? and vendor_article_id = ?", id, MUG));
		assertEquals(new BigDecimal("0.00"), Shop.value(pm, "select vat from transaction_line where transaction_id = ? and vendor_article_id = ?", id, BOOK));
		// The lines' received amounts add to the 32.00 of goods, not the 38.00 paid, so the
		// delivery's share of the payment stays off them.
		assertEquals(new BigDecimal("32.00"), Shop.value(pm, "select sum(payment_received) from transaction_line where transaction_id = ?", id));
	}
}
