/*
 * Stand-in for javax.comm.CommPortIdentifier of the Java Communications API (javax.comm), which no
 * registry serves. It is not the real API: it simulates serial ports on this machine.
 *
 * Settings (system properties):
 *   comm.ports  the port names, comma separated, e.g. -Dcomm.ports=COM1,COM2,COM3 (none if unset)
 *   comm.dir    the folder of the port files, default "comm" in the working directory
 * Files per port, in comm.dir:
 *   <PORT>.out      every byte written to the port is appended here, across close and reopen
 *   <PORT>.replies  the scripted device, read when the port is opened; one rule a line:
 *                   <bytes the device receives, hex> = <reply>[ | <next reply> ...]
 *                   A reply is hex bytes sent back and/or "RI <ms>" (ring indicator on for <ms>).
 *                   Replies of one rule are used in turn, the last one repeats. '#' starts a
 *                   comment. E.g.  "1D 72 02 = 00 | 01"  (drawer open, then closed),
 *                   "50 31 0A = 06" (ACK after P1<LF>),  "1B 70 00 19 FA = RI 2000".
 */
package javax.comm;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommPortIdentifier {

	public static final int PORT_SERIAL = 1;

	private static final Map<String, CommPortIdentifier> ports = new LinkedHashMap<String, CommPortIdentifier>();

	private final String name;
	private String owner;

	private CommPortIdentifier(String name) {
		this.name = name;
	}

	public static synchronized Enumeration getPortIdentifiers() {
		for (String name : System.getProperty("comm.ports", "").split(",")) {
			if (name.trim().length() > 0 && !ports.containsKey(name.trim())) {
				ports.put(name.trim(), new CommPortIdentifier(name.trim()));
			}
		}
		return Collections.enumeration(new ArrayList<CommPortIdentifier>(ports.values()));
	}

	public String getName() {
		return name;
	}

	public int getPortType() {
		return PORT_SERIAL;
	}

	public synchronized String getCurrentOwner() {
		return owner;
	}

	public synchronized boolean isCurrentlyOwned() {
		return owner != null;
	}

	/** Waits up to timeout ms for another owner to close the port. */
	public synchronized SerialPort open(String appName, int timeout) throws PortInUseException {
		long end = System.currentTimeMillis() + timeout;
		while (owner != null && System.currentTimeMillis() < end) {
			try {
				wait(Math.max(1, end - System.currentTimeMillis()));
			} catch (InterruptedException e) {
				break;
			}
		}
		if (owner != null) {
			throw new PortInUseException(owner);
		}
		SerialPort port = new SerialPort(this);
		owner = appName;
		return port;
	}

	synchronized void release() {
		owner = null;
		notifyAll();
	}

	@Override
	public String toString() {
		return name;
	}
}
