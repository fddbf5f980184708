/*
 * Stand-in for javax.comm.PortInUseException of the Java Communications API, which no registry
 * serves (see CommPortIdentifier).
 */
package javax.comm;

public class PortInUseException extends Exception {

	public String currentOwner;

	PortInUseException(String currentOwner) {
		super("Port in use by " + currentOwner);
		this.currentOwner = currentOwner;
	}
}
