/*
 * Stand-in for com.jeans.trayicon.TrayIconException of the Windows tray icon library (a JNI
 * library no registry serves): raised when the system tray cannot be used.
 */
package com.jeans.trayicon;

public class TrayIconException extends Exception {

	private static final long serialVersionUID = 1L;

	public TrayIconException(String message) {
		super(message);
	}
}
