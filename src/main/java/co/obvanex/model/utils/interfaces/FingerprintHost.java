package co.obvanex.model.utils.interfaces;

/**
 * Holds one FingerprintClient and is started and stopped explicitly by its callers.
 */
public interface FingerprintHost {

	void setFingerprintClient(FingerprintClient fingerprintClient);
	FingerprintClient getFingerprintClient();
	void start();
	void stop();
	
}
