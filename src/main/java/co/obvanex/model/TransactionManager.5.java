package co.obvanex.model;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.TransactionLineDiscount;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;
import javax.swing.table.DefaultTableModel;

public class TransactionManager implements Serializable {
	
	public static int getArticleType(Connection conn, PersistenceManager pm, int vendorArticleId) throws SQLException {
		Hashtable vendorArticleRow = pm.getVendorArticle().getRow(conn, vendorArticleId);
		String aliasPrefixVA = pm.getVendorArticle().getAlias()+".";
		Object artIdObj = vendorArticleRow.get(aliasPrefixVA+"article_id");
		int articleId = 0;
		int articleType = 0;
		// Returns 0 when the vendor article has no article_id.
		if (artIdObj != null) {
			articleId = (Integer) artIdObj;
			Hashtable articleRow = pm.getArticle().getRow(conn, articleId);
			String aliasPrefixA = pm.getArticle().getAlias()+".";
			articleType = (Integer) articleRow.get(aliasPrefixA+"article_type_domain_id");
		}
		return articleType;
	}

	/**
	 * An override of 0 means each amount is read from the table.
	 */
	public static void saveTransactionLineDiscounts(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel, DiscountManager discountManager, int row, int transactionLineId) throws Exception {
		// apply the discount rows below this one to this transaction line
		saveTransactionLineDiscounts(conn, pm, consoleTableModel, discountManager, row, transactionLineId, 0.0F);
	}

	public static void saveTransactionLineDiscounts(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel, DiscountManager discountManager, int row, int transactionLineId, float overrideDiscountAmount) throws Exception {
		// apply the discount rows below this one to this transaction line
		saveTransactionLineDiscounts(conn, pm, consoleTableModel, discountManager, row, transactionLineId, overrideDiscountAmount, 1.0F);
	}
	
	public static void saveTransactionLineDiscounts(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel, DiscountManager discountManager, int row, int transactionLineId, float overrideDiscountAmount, float exchangeRate) throws Exception {		
		// apply the discount rows below this one to this transaction line
		String debugLogFile = pm.getHeavyweightTransferableAttribute() + "debug.txt";
		Logger.writeToDebugLog(debugLogFile, "D10 In saveTransactionLineDiscounts for row: "+row+"   transactionLineId: "+transactionLineId);
		float discountPercentage = 0;
		float discountAmount = overrideDiscountAmount;
		int discountSchemeId = 0;
		int discountTypeDomainId = 0;
		int discountReasonDomainId = 0;
		String discountReasonDesc = null;
		int maxLoop = 999999;
		int loopCount = 0;
		int discountRow = row + 1;
		// Discount rows sit directly below their line, so the loop stops at the first row that is
		// not a discount or at the end of the table.
		while (discountRow < consoleTableModel.getRowCount() && discountManager.isDiscountRow(discountRow) && loopCount++ <= maxLoop) {
			discountPercentage = getIntValueAt(consoleTableModel, discountRow, 8);
			// A nonzero override replaces column 5 for every discount row and is not converted by
			// exchangeRate.
			if (overrideDiscountAmount == 0) {
				discountAmount = getFloatValueAt(consoleTableModel, discountRow, 5);
				// Converts the amount by exchangeRate and rounds it to cents. For example, 2.50 at
				// a rate of 0.8 is saved as 2.00.
				discountAmount = new BigDecimal(discountAmount * exchangeRate).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
			}
			discountSchemeId = getIntValueAt(consoleTableModel, discountRow, 10);
			// These three fields are not reset for each row, so a null cell keeps the previous
			// discount row's value, or 0 or null on the first row.
			if (consoleTableModel.getValueAt(discountRow, 24) != null) {
				discountTypeDomainId = (Integer) consoleTableModel.getValueAt(discountRow, 24);
			}
			if (consoleTableModel.getValueAt(discountRow, 25) != null) {
				discountReasonDomainId = (Integer) consoleTableModel.getValueAt(discountRow, 25);
			}
			if (consoleTableModel.getValueAt(discountRow, 26) != null) {
				discountReasonDesc = (String) consoleTableModel.getValueAt(discountRow, 26);
			}
			
			Logger.writeToDebugLog(debugLogFile, "D20 ADDING discount row: "+discountRow+"   discountPercentage: "+discountPercentage+"   discountSchemeId: "+discountSchemeId+"   discountAmount: "+discountAmount);
			TransactionLineDiscount.add(conn, transactionLineId, discountSchemeId, discountPercentage, discountAmount, discountTypeDomainId, discountReasonDomainId, discountReasonDesc);				
			discountRow++;
		}		
	}
		
    /**
     * Splits amount into splitInto shares of whole cents. A splitInto of 0 throws at line 81,
     * because amount / 0 is infinite and BigDecimal rejects it. A negative splitInto throws at
     * line 78.
     */
    public static float[] splitAmount(float amount, int splitInto) {
        float[] splitAmounts = null;
        splitAmounts = new float[splitInto];
        BigDecimal initialAmount = new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_EVEN);

        BigDecimal splitAmount = new BigDecimal(amount / splitInto).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        BigDecimal accumulatedAmount = new BigDecimal(0).setScale(2, BigDecimal.ROUND_HALF_EVEN);
        for (int i = 0; i < splitInto; i++) {
            if (i == splitInto - 1) {
                // it is the last split. have to make sure the amount is not below or over. so, calculated it.
                splitAmount = new BigDecimal(initialAmount.doubleValue() - accumulatedAmount.doubleValue()).setScale(6, BigDecimal.ROUND_CEILING);
            }
            splitAmounts[i] = splitAmount.setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
            accumulatedAmount = accumulatedAmount.add(splitAmount.setScale(2, BigDecimal.ROUND_HALF_EVEN));
        }
        return splitAmounts;
    }

	public static int openTransaction(Connection conn, PersistenceManager pm, DefaultTableModel consoleTableModel, DiscountManager discountManager, TillPanelModelInterface tillPanel, int transactionId) throws Exception {
		return openTransaction(conn, pm, consoleTableModel, discountManager, tillPanel, transactionId, false, null);
	}
	
}
