package co.obvanex.model.utils.helpers;

import co.obvanex.model.OrderImportModel;
import co.obvanex.model.TransactionManager;
import co.obvanex.persistence.AbstractPersistenceObject;
import co.obvanex.persistence.Activity;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Transaction;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Vector;

/**
 * Brings orders taken outside the tills (by the order import services) into the company database.
 */
public class SalesForceIntegrationHelper {

	/**
	 * Payment type used for the payments of imported orders, as OrderImportModel does.
	 */
	public static final int IMPORT_PAYMENT_TYPE_DOMAIN_ID = 5;

	/**
	 * Saves the items of the import model as one transaction on the model's connection and returns
	 * its id. Nothing is committed; the caller commits once it has linked the addresses.
	 * 
	 * @param markAsPaid			the whole amount is recorded as paid
	 * @param payDepositOnly		only the deposit is recorded as paid, even with markAsPaid
	 * @param customerId			the customer the order is saved against
	 * @param transactionNote		kept as the transaction's note, with the order ref when given
	 * @param discountAmount		transaction level discount, with its reason domain id and text
	 * @param depositAmountPaid		a part payment recorded when the whole amount is not
	 * @param deliveryCharge		added to the order when above zero
	 * @param paymentCurrencyId		null for the default currency
	 * @param isWebOrder			saved as a web order (1032) rather than a till sale (1030)
	 * @param transactionSubTypeDomainId	the sub type, e.g. 2200
	 */
	public static int importOrderIntoConnect(PersistenceManager pm, OrderImportModel oim, boolean markAsPaid, boolean payDepositOnly,
			int customerId, String transactionNote, BigDecimal discountAmount, int discountReasonDomainId, String discountReason,
			BigDecimal depositAmountPaid, BigDecimal deliveryCharge, Integer paymentCurrencyId, boolean isWebOrder,
			Date transactionDate, int transactionSubTypeDomainId, String orderRef) throws SQLException {

		if (deliveryCharge != null && deliveryCharge.floatValue() > 0) {
			oim.setDeliveryCharge(deliveryCharge.setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
		}
		Vector paymentDetails = new Vector();
		boolean paidInFull = markAsPaid && !payDepositOnly;
		float deposit = depositAmountPaid == null ? 0 : depositAmountPaid.setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue();
		if (!paidInFull && deposit > 0) {
			TransactionManager.addPayment(paymentDetails, IMPORT_PAYMENT_TYPE_DOMAIN_ID, deposit, 0, 1, 1, 0, 1, deposit, 1, 0, new Date(), null);
		}
		double discount = discountAmount == null ? 0 : discountAmount.doubleValue();
		try {
			int transactionId = oim.saveTransaction(pm.getConnection(),
					customerId,
					isWebOrder ? Transaction.TYPE_STANDARD_WEB : Transaction.TYPE_STANDARD_TILL,
					null,
					IMPORT_PAYMENT_TYPE_DOMAIN_ID,
					paidInFull,
					discount,
					discountReasonDomainId,
					discountReason,
					0,
					paymentDetails,
					paymentCurrencyId,
					transactionDate,
					transactionSubTypeDomainId);
			String note = transactionNote == null ? "" : transactionNote;
			if (orderRef != null && !orderRef.equals("")) {
				note = note.equals("") ? orderRef : note + ": " + orderRef;
			}
			if (!note.equals("")) {
				addTransactionNote(pm.getConnection(), transactionId, note);
			}
			return transactionId;
		} catch (SQLException e) {
			throw e;
		} catch (Exception e) {
			throw new SQLException("Order " + orderRef + " could not be imported: " + e.getMessage(), e);
		}
	}

	/**
	 * Stores the note as Activity.addTransactionNote does, but without committing, so it joins the
	 * caller's commit.
	 */
	private static void addTransactionNote(Connection conn, int transactionId, String note) throws SQLException {
		Statement stmt = conn.createStatement();
		PreparedStatement ps = null;
		try {
			int activityId = AbstractPersistenceObject.getGeneratedId(stmt, Activity.ID_GENERATOR_NAME);
			ps = conn.prepareStatement("insert into activity (activity_id, site_id, description) values (?, 10, ?)");
			ps.setInt(1, activityId);
			ps.setString(2, note);
			ps.executeUpdate();
			ps.close();
			ps = conn.prepareStatement("insert into activity_clsfn (object_id, activity_id, activity_type_domain_id, activity_clsfn_domain_id) values (?, ?, 1601, 1702)");
			ps.setInt(1, transactionId);
			ps.setInt(2, activityId);
			ps.executeUpdate();
		} finally {
			if (ps != null) ps.close();
			stmt.close();
		}
	}

}
