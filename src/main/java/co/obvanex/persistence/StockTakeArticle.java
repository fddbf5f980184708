/*
 * Records counted quantities for articles within a stock take for one site and date.
 * performStockTake resolves the article behind a vendor article when needed and finds or creates
 * the stock take for that date and site. It then looks up an existing stock_take_article row
 * through a join on vendor_article, and either updates that row or adds a new one. Every query and
 * write goes through the connection of the given PersistenceManager.
 */
package co.obvanex.persistence;

import co.obvanex.persistence.utils.PersistenceCalendar;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

public class StockTakeArticle extends AbstractPersistenceObject {

	public static final String TABLE_NAME = "stock_take_article";
	public static final String ID_GENERATOR_NAME = "gen_stock_take_article_id";
	public static final String STOCK_TAKE_ARTICLE_ID = "stock_take_article_id";
	public static final String STOCK_TAKE_ID = "stock_take_id";
	public static final String ARTICLE_ID = "article_id";
	public static final String STOCK_TAKE_QUANTITY = "stock_take_quantity";
	public static final String PREVIOUS_QUANTITY = "previous_quantity";
	
	public StockTakeArticle(PersistenceManager persistenceManager)
			throws Exception {
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		setColumnList(new String[] {STOCK_TAKE_ARTICLE_ID, STOCK_TAKE_ID, ARTICLE_ID, STOCK_TAKE_QUANTITY, PREVIOUS_QUANTITY});
		setColumnLabelsList(new String[] {"Stock Take Article Id", "Stock Take", "ArticleId", "Stock Take Quantity", "Previous Quantity"});
		setPrimaryKeyColumnName(STOCK_TAKE_ARTICLE_ID);
	}

	public int getStockTakeArticleId(int stockTakeId, int vendorArticleId) throws SQLException {
		return getStockTakeArticleId(getPersistenceManager().getConnection(), stockTakeId, vendorArticleId);
	}

	/**
	 * Maps the vendor article to its article through vendor_article and returns the first matching
	 * stock_take_article id, or 0 when none matches; performStockTake treats 0 as "no row yet".
	 */
	public static int getStockTakeArticleId(Connection conn, int stockTakeId, int vendorArticleId)
			throws SQLException {
		int stockTakeArticleId = 0;
		String sql = "select sta."+STOCK_TAKE_ARTICLE_ID+" from "+TABLE_NAME+" sta, vendor_article va where sta." + STOCK_TAKE_ID + " = " + stockTakeId
				+ " and sta." + ARTICLE_ID + " = va.article_id"
				+ " and va.vendor_article_id = " + vendorArticleId;
		Statement stmt = conn.createStatement();
		try {
			ResultSet rs = stmt.executeQuery(sql);
			if (rs.next()) {
				stockTakeArticleId = rs.getInt(1);
			}
		} finally {
			if (stmt != null) {stmt.close();}
		}
		return stockTakeArticleId;
	}

	public void performStockTake(PersistenceManager pm, int vendorArticleId, int siteId, Float stockQuantity, float prevQuantity) throws SQLException {
		performStockTake(pm, vendorArticleId, siteId, stockQuantity, prevQuantity, null, 0);
	}
	public void performStockTake(PersistenceManager pm, int vendorArticleId, int siteId, Float stockQuantity, 
			float prevQuantity, StockTakeArticle stockTakeArticle, int articleId) throws SQLException {
		// Uses the current time from PersistenceCalendar, held as a java.sql.Date, as the stock
		// take date.
		performStockTake(pm, vendorArticleId, siteId, stockQuantity, prevQuantity, stockTakeArticle, articleId, new Date(new PersistenceCalendar().getTimeInMillis()));
	}
	public void performStockTake(PersistenceManager pm, int vendorArticleId, int siteId, Float stockQuantity, 
			float prevQuantity, StockTakeArticle stockTakeArticle, int articleId, Date stockTakeDate) throws SQLException {
		// A null stockTakeArticle or a zero articleId means look it up: the manager's own instance
		// and the vendor article's article id are used instead.
		if (stockTakeArticle == null) {
			stockTakeArticle = pm.getStockTakeArticle();
		}
		if (articleId == 0) {
			articleId = VendorArticle.getArticleId(pm.getConnection(), vendorArticleId);
		}
		// getStockTakeId returns 0 when no stock take exists for that date and site, so one is
		// created before any article row is written.
		int stockTakeId = StockTake.getStockTakeId(pm.getConnection(), stockTakeDate, siteId);
		System.out.println("stockTakeId1: " + stockTakeId);
		if (stockTakeId == 0) {
			stockTakeId = StockTake.createStockTake(pm.getConnection(),stockTakeDate, siteId);
		}
		System.out.println("stockTakeId2: " + stockTakeId);
		int stockTakeArticleId = StockTakeArticle.getStockTakeArticleId(pm.getConnection(),stockTakeId,vendorArticleId);
		System.out.println("stockTakeArticleId: " + stockTakeArticleId);
		Hashtable row = new Hashtable();
		// For an update only the primary key is added and previous_quantity stays out of the row;
		// for a create the supplied prevQuantity is stored. A recount of row 42 with stockQuantity
		// 12.0 therefore sends the id, article, stock take and 12.0.
		if (stockTakeArticleId > 0) {	//update
			row.put(STOCK_TAKE_ARTICLE_ID, new Integer(stockTakeArticleId));
		} else {	//create
			row.put(PREVIOUS_QUANTITY, new Float(prevQuantity));
		}
		row.put(ARTICLE_ID, new Integer(articleId));
		row.put(STOCK_TAKE_ID, new Integer(stockTakeId));
		row.put(STOCK_TAKE_QUANTITY, stockQuantity);
		System.out.println("performStockTake row: " + row);
		if (stockTakeArticleId > 0) {
			stockTakeArticle.update(pm
					.getConnection(), row);
		} else {
			stockTakeArticle.add(pm.getConnection(), row);
		}
		
	}
	
}
