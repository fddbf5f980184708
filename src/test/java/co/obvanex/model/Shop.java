package co.obvanex.model;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import javax.swing.JFrame;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.testsupport.TestWorkDir;
import co.obvanex.ui.till.PoSFrame;
import co.obvanex.ui.till.TillPanel;

/**
 * A shop database for the model's tests: the till TILL1 of the shop (site 11) that the seed
 * creates, started as the till starts, and the articles, stock and rows a test adds.
 */
final class Shop {

	static final int SHOP = 11;
	static final int TILL = 11;
	static final int OPERATOR = 1;

	private Shop() {
	}

	/** A fresh company database and the till's PersistenceManager on it. */
	static PersistenceManager start(String name) throws Exception {
		TestWorkDir.writeSettings(TestWorkDir.createFirebird(name));
		return PoSFrame.startPersistenceManager();
	}

	/** A till panel as the till's frame builds it. */
	static TillPanel till(PersistenceManager pm) {
		return new TillPanel(new JFrame(), pm);
	}

	static TillDiscountManager discounts(TillPanel till) {
		return (TillDiscountManager) till.getConsoleModel().getDiscountManager();
	}

	/** Adds a line to the till's console as a product code does, for qty at price, and selects it. Returns its row. */
	static int line(TillPanel till, int vendorArticleId, int qty, float price) throws Exception {
		int row = till.getConsoleModel().addItem(0, 0, 0, vendorArticleId, qty, price, 0, 100500, 0, 100600, null, 0, 0, 1000, true) - 1;
		till.scrollToAndSelectRow(row);
		return row;
	}

	static void exec(PersistenceManager pm, String sql, Object... args) throws Exception {
		Connection conn = pm.getConnection();
		PreparedStatement ps = conn.prepareStatement(sql);
		try {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.executeUpdate();
		} finally {
			ps.close();
		}
		conn.commit();
	}

	static BigDecimal value(PersistenceManager pm, String sql, Object... args) throws Exception {
		PreparedStatement ps = pm.getConnection().prepareStatement(sql);
		try {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ResultSet rs = ps.executeQuery();
			return rs.next() ? rs.getBigDecimal(1) : null;
		} finally {
			ps.close();
		}
	}

	/** An article of ours (its own preferred supplier article, id = article id) under the active stock root. */
	static int article(PersistenceManager pm, int id, String code, double price, int vatCode) throws Exception {
		exec(pm, "insert into article (article_id, article_type_domain_id, carriage_band_domain_id) values (?, 1010, 1500)", id);
		exec(pm, "insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description,"
				+ " vat_code_domain_id, preferred_vendor_article_id, price, order_type_domain_id) values (?, 1, ?, ?, ?, ?, ?, ?, ?, 5050)",
				id, id, code, code, code, vatCode, id, new BigDecimal(price));
		exec(pm, "insert into vendor_article_clsfn (vendor_article_clsfn_id, vendor_article_id1, vendor_article_id2) values (?, 1, ?)", id, id);
		return id;
	}

	/** Books qty into stock at the site as a till movement does (a negative till movement adds). */
	static void stock(PersistenceManager pm, int vendorArticleId, int siteId, int qty) throws Exception {
		VendorArticle.stockQuantityTillMovement(pm.getConnection(), OPERATOR, vendorArticleId, -qty, siteId);
		pm.getConnection().commit();
	}

	static int inStock(PersistenceManager pm, int vendorArticleId, int siteId) throws Exception {
		return value(pm, "select quantity from vendor_article_site where vendor_article_id = ? and site_id = ?", vendorArticleId, siteId).intValue();
	}
}
