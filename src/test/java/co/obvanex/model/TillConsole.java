package co.obvanex.model;

import java.util.ArrayList;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import co.obvanex.model.website.ArticleConsoleModel;
import co.obvanex.persistence.PersistenceManager;

/**
 * The till's console as the till hands it to its discount manager: the till panel's console table
 * (TransactionManager's columns), in the till's currency at rate 1, on the till's database.
 */
class TillConsole implements ArticleConsoleModel {

	final PersistenceManager pm;
	final DefaultTableModel model;
	final TillDiscountManager discountManager;

	TillConsole(PersistenceManager pm, DefaultTableModel model) {
		this.pm = pm;
		this.model = model;
		this.discountManager = new TillDiscountManager(this);
	}

	/**
	 * Adds a sale line as the till does for a product code: code, description, VAT code, VAT and
	 * article type from the article, through the shared row layout. Returns the row.
	 */
	int add(int vendorArticleId, int quantity, float price) throws Exception {
		OrderImportModel line = new OrderImportModel(pm, new ArrayList());
		line.addItem(0, 0, 0, vendorArticleId, quantity, price, 0f, 100500, 0f, 100600, null, 0f, 0, 1000, true);
		model.addRow((java.util.Vector) line.getConsoleTableModel().getDataVector().get(0));
		return model.getRowCount() - 1;
	}

	public void addToConsole(int vendorArticleId, float price, String description, String code, int quantity, boolean discountable, int vendorArticleMatrixId, float taxRate, int qtyForcePriceVendorArticleMatrixId) {
	}

	public void addToConsole(int vendorArticleId, float price, String description, String code, boolean discountable, int quantity, float taxRate, int vendorArticleMatrixId) {
	}

	public void addToConsole(int vendorArticleId, float price, String description, String code, boolean discountable, int quantity, float taxRate, int vendorArticleMatrixId, boolean suppressConsoleRefresh) {
	}

	public void voidRow(int vendorArticleId) {
	}

	public DefaultTableModel getConsoleTableModel() {
		return model;
	}

	public JTable getConsoleTable() {
		return null;
	}

	public DiscountManager getDiscountManager() {
		return discountManager;
	}

	public PersistenceManager getPersistenceManager() {
		return pm;
	}

	public int getIntValueAt(int row, int col) {
		return TransactionManager.getIntValueAt(model, row, col);
	}

	public float getFloatValueAt(int row, int col) {
		return TransactionManager.getFloatValueAt(model, row, col);
	}

	public String getStringValueAt(int row, int col) {
		return TransactionManager.getStringValueAt(model, row, col);
	}

	public float calculateSubTotal() {
		float total = 0;
		for (int row = 0; row < model.getRowCount(); row++)
			total += getFloatValueAt(row, TransactionManager.COLUMN_QTY_PRICE);
		return total;
	}

	public float getSubTotalExcludeProductExcludedFromDiscountScheme() {
		return calculateSubTotal();
	}

	public void showItemOnCustomerDisplay(String code, int qty, float lineTotal) {
	}

	public double getCurrentPaymentCurrencyExchangeRate() {
		return 1;
	}

	public boolean isTransactionSaved() {
		return false;
	}

	public int getCurrentVendorArticleTreeRoot() {
		return 1;
	}

	public ArrayList getArticleSets(int vendorArticleId) {
		return null;
	}

	public ArrayList getArticleSetMembers(int setVendorArticleId) {
		return null;
	}
}
