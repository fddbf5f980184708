package co.obvanex.ui.utils.fingerprint;

/**
 * The scanned fingerprint matches no enrolled one.
 */
public class FingerprintNotFoundException extends Exception {

	private static final long serialVersionUID = -2530846617207212071L;

}
