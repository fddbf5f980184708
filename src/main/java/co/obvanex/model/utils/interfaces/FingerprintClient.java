package co.obvanex.model.utils.interfaces;

import co.obvanex.ui.utils.fingerprint.FingerprintNotFoundException;
import co.obvanex.ui.utils.fingerprint.FingerprintQualityTooLowException;

/**
 * Callback contract for a component that requests fingerprint scans. It reports the request type
 * and object id, receives the primary key when a print is saved or identified, and handles
 * not-found and low-quality failures.
 */
public interface FingerprintClient {
	
	public static final int REQUEST_FINGERPRINT_TYPE_NONE = 0;
	public static final int REQUEST_FINGERPRINT_TYPE_CUSTOMER_LOOKUP = 1;
	public static final int REQUEST_FINGERPRINT_TYPE_STAFF_LOOKUP = 2;
	/**
	 * Each save code is the matching lookup code plus 100: customer 1 becomes 101, staff 2 becomes
	 * 102.
	 */
	public static final int REQUEST_FINGERPRINT_TYPE_CUSTOMER_SAVE = 101;
	public static final int REQUEST_FINGERPRINT_TYPE_STAFF_SAVE = 102;
	
	void fingerprintSaved(int primaryKey);
	void fingerprintIdentified(int primaryKey);
	int getFingerprintRequestType();
	int getFingerprintObjectId();
	void handleException(FingerprintNotFoundException ex);
	void handleException(FingerprintQualityTooLowException ex);
	
	
}
