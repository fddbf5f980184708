package co.obvanex.model;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Quad;
import co.obvanex.model.utils.data.DataTable;
import co.obvanex.model.website.ArticleConsoleModel;
import co.obvanex.persistence.DiscountScheme;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.Transaction;
import co.obvanex.persistence.VendorArticle;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * Discount manager of the till's console, over the company database. The till sells from the
 * active stock tree, whose schemes apply; the V2 schemes come from sp_vendor_article_in_discount,
 * and the transaction-level scheme a sale reaches is kept for the till to save with the
 * transaction.
 */
public class TillDiscountManager extends AbstractDiscountManager {

	/**
	 * amount, discount scheme id, description and Integer percentage of the transaction scheme
	 * reached on the last pass, or null when none is.
	 */
	Quad transactionDiscount = null;

	public TillDiscountManager(ArticleConsoleModel articleConsoleModel) {
		super(articleConsoleModel);
	}

	@Override
	public void handleException(Exception e) {
		ExceptionManager.writeToErrorLog(e);
	}

	@Override
	protected void applyTransactionDiscount() {
		transactionDiscount = getTransactionDiscountAmountAfterApplyTransactionDiscountSchemes();
	}

	@Override
	protected Integer getTransactionId() {
		return null;
	}

	@Override
	protected DataTable getApplicableDiscountV2Schemes(Connection conn, int brochureTreeRootVendorArticleId, int vendorArticleId,
			int discountSchemeTypeDomainId, ArrayList<Pair> activationTypeIdAndOfferTypeIdPairs) throws Exception {
		return DiscountScheme.getApplicableDiscountV2Schemes(conn, brochureTreeRootVendorArticleId, vendorArticleId, discountSchemeTypeDomainId,
				activationTypeIdAndOfferTypeIdPairs);
	}

	@Override
	protected int getCurrentVendorArticleTreeRoot() {
		return VendorArticle.DEFAULT_ACTIVE_STOCK_ID;
	}

	@Override
	public int getRootVendorArticleId() {
		return VendorArticle.DEFAULT_ACTIVE_STOCK_ID;
	}

	public Quad getTransactionDiscount() {
		return transactionDiscount;
	}

	/**
	 * Restores the transaction scheme saved on the header of a reopened document (discount type
	 * scheme), as restoreDiscounts restores the schemes of its lines; else none.
	 */
	public void restoreTransactionDiscount(Connection conn, int transactionId) throws SQLException {
		Transaction transaction = consoleTableModelContainer.getPersistenceManager().getTransaction();
		Hashtable row = transaction.getRow(conn, transactionId);
		String alias = transaction.getAlias() + ".";
		transactionDiscount = !Integer.valueOf(Domain.DISCOUNT_TYPE_SCHEME).equals(row.get(alias + Transaction.DISCOUNT_TYPE_DOMAIN_ID)) ? null
				: new Quad(((Number) row.get(alias + Transaction.DISCOUNT_AMOUNT)).floatValue(), row.get(alias + Transaction.DISCOUNT_SCHEME_ID),
						row.get(alias + Transaction.DISCOUNT_REASON_DESCRIPTION), ((Number) row.get(alias + Transaction.DISCOUNT_PERCENTAGE)).intValue());
	}
}
