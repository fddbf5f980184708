package co.obvanex.model;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.testsupport.TestWorkDir;

/**
 * A shop database for the model's tests: the till TILL1 of the shop (site 11) that the seed
 * creates, and the articles, stock and rows a test adds.
 */
final class Shop {

	static final int SHOP = 11;
	static final int TILL = 11;
	static final int OPERATOR = 1;

	private Shop() {
	}

	/** A fresh company database and the program's PersistenceManager on it, at the till as the till's start sets it. */
	static PersistenceManager start(String name) throws Exception {
		return atTill(TestWorkDir.startLocal(name));
	}

	/** The program's PersistenceManager started again on the same database, as a till restart does. */
	static PersistenceManager restart() throws Exception {
		return atTill(new PersistenceManager(true));
	}

	private static PersistenceManager atTill(PersistenceManager pm) {
		pm.setTillId(TILL);
		pm.setSiteId(SHOP);
		return pm;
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
