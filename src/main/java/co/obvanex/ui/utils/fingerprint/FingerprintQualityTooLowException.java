package co.obvanex.ui.utils.fingerprint;

/**
 * The scanned fingerprint is too poor to be matched.
 */
public class FingerprintQualityTooLowException extends Exception {

	private static final long serialVersionUID = 4458519712203745301L;

}
