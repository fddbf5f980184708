/*
 * Stand-in for javax.comm.SerialPortEvent of the Java Communications API, which no registry serves
 * (see CommPortIdentifier).
 */
package javax.comm;

import java.util.EventObject;

public class SerialPortEvent extends EventObject {

	public static final int DATA_AVAILABLE = 1;
	public static final int RI = 5;

	private final int eventType;

	SerialPortEvent(SerialPort source, int eventType) {
		super(source);
		this.eventType = eventType;
	}

	public int getEventType() {
		return eventType;
	}
}
