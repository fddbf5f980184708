package co.obvanex.model.utils.multichannel;

import co.obvanex.persistence.PersistenceManager;

import java.util.ArrayList;
import java.util.Hashtable;

/**
 * One order's shipment details plus its product rows, handed to a FeedOrderBuilderVisitor.
 */
public class MultiChannelFeedOrderRecord {

	/**
	 * Each record holds a persistence manager of its own, which setPm can replace.
	 */
	PersistenceManager pm;
	int transactionId;

	String amazonOrderId;
	String merchantOrderId;
	String merchantFulfillmentId;
	/**
	 * The carrier code domain id and the carrier code are stored independently. Nothing here keeps
	 * them consistent.
	 */
	int carrierCodeDomainId;
	String carrierCode;
	String shippingMethod;
	String shipperTrackingNumber;
	/**
	 * Each product row is a Hashtable, so null keys or values put into a row throw a
	 * NullPointerException.
	 */
	ArrayList<Hashtable<String, Object>> productRows;

	public MultiChannelFeedOrderRecord(PersistenceManager pm,
			int transactionId, String amazonOrderId, String merchantOrderId,
			String merchantFulfillmentId, int carrierCodeDomainId,
			String carrierCode, String shippingMethod,
			String shipperTrackingNumber,
			ArrayList<Hashtable<String, Object>> productRows) {
		this.pm = pm;
		this.transactionId = transactionId;
		this.amazonOrderId = amazonOrderId;
		this.merchantOrderId = merchantOrderId;
		this.merchantFulfillmentId = merchantFulfillmentId;
		this.carrierCodeDomainId = carrierCodeDomainId;
		this.carrierCode = carrierCode;
		this.shippingMethod = shippingMethod;
		this.shipperTrackingNumber = shipperTrackingNumber;
		this.productRows = productRows;

		// A null list from the caller is replaced with an empty one. getProductRows then returns a
		// non-null list, unless setProductRows is later given null.
		if (productRows == null) {
			this.productRows = new ArrayList<Hashtable<String, Object>>();
		}

	}

	public int getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}

	/**
	 * @return the amazonOrderId
	 */
	public String getAmazonOrderId() {
		return amazonOrderId;
	}

	/**
	 * @param amazonOrderId
	 *            the amazonOrderId to set
	 */
	public void setAmazonOrderId(String amazonOrderId) {
		this.amazonOrderId = amazonOrderId;
	}

	/**
	 * @return the carrierCode
	 */
	public String getCarrierCode() {
		return carrierCode;
	}

	/**
	 * @param carrierCode
	 *            the carrierCode to set
	 */
	public void setCarrierCode(String carrierCode) {
		this.carrierCode = carrierCode;
	}

	/**
	 * @return the carrierCodeDomainId
	 */
	public int getCarrierCodeDomainId() {
		return carrierCodeDomainId;
	}

	/**
	 * @param carrierCodeDomainId
	 *            the carrierCodeDomainId to set
	 */
	public void setCarrierCodeDomainId(int carrierCodeDomainId) {
		this.carrierCodeDomainId = carrierCodeDomainId;
	}

	/**
	 * @return the merchantFulfillmentId
	 */
	public String getMerchantFulfillmentId() {
		return merchantFulfillmentId;
	}

	/**
	 * @param merchantFulfillmentId
	 *            the merchantFulfillmentId to set
	 */
	public void setMerchantFulfillmentId(String merchantFulfillmentId) {
		this.merchantFulfillmentId = merchantFulfillmentId;
	}

	/**
	 * @return the merchantOrderId
	 */
	public String getMerchantOrderId() {
		return merchantOrderId;
	}

	/**
	 * @param merchantOrderId
	 *            the merchantOrderId to set
	 */
	public void setMerchantOrderId(String merchantOrderId) {
		this.merchantOrderId = merchantOrderId;
	}

	/**
	 * @return the pm
	 */
	public PersistenceManager getPm() {
		return pm;
	}

	/**
	 * @param pm
	 *            the pm to set
	 */
	public void setPm(PersistenceManager pm) {
		this.pm = pm;
	}

	/**
	 * @return the shipperTrackingNumber
	 */
	public String getShipperTrackingNumber() {
		return shipperTrackingNumber;
	}

	/**
	 * @param shipperTrackingNumber
	 *            the shipperTrackingNumber to set
	 */
	public void setShipperTrackingNumber(String shipperTrackingNumber) {
		this.shipperTrackingNumber = shipperTrackingNumber;
	}

	/**
	 * @return the shippingMethod
	 */
	public String getShippingMethod() {
		return shippingMethod;
	}

	/**
	 * @param shippingMethod
	 *            the shippingMethod to set
	 */
	public void setShippingMethod(String shippingMethod) {
		this.shippingMethod = shippingMethod;
	}

	/**
	 * @return the productRows
	 */
	public ArrayList<Hashtable<String, Object>> getProductRows() {
		// Returns the stored list itself, so changes made by the caller change this record.
		return productRows;
	}

	/**
	 * @param productRow
	 *            the productRows to set
	 */
	public void setProductRows(ArrayList<Hashtable<String, Object>> productRow) {
		// Stores the given list as is, including null, without copying it.
		this.productRows = productRow;
	}

}
