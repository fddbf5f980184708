/*
 * Stand-in for javax.comm.UnsupportedCommOperationException of the Java Communications API, which
 * no registry serves (see CommPortIdentifier).
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception {

	public UnsupportedCommOperationException(String message) {
		super(message);
	}
}
