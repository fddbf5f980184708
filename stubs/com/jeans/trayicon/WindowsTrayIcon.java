/*
 * Stand-in for com.jeans.trayicon.WindowsTrayIcon of the Windows tray icon library (a JNI library
 * no registry serves), built on java.awt.SystemTray/TrayIcon. Where there is no display or no
 * system tray the icon shows nothing and balloons go to standard output.
 */
package com.jeans.trayicon;

import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;

public class WindowsTrayIcon {

	private static String appName = null;

	private TrayIcon icon = null;
	private boolean visible = false;

	public static void initTrayIcon(String name) {
		appName = name;
	}

	public static boolean isTraySupported() {
		return !GraphicsEnvironment.isHeadless() && SystemTray.isSupported();
	}

	public WindowsTrayIcon(Image image, int width, int height) throws TrayIconException {
		if (appName == null) throw new TrayIconException("initTrayIcon has not been called");
		if (isTraySupported()) icon = new TrayIcon(image.getScaledInstance(width, height, Image.SCALE_SMOOTH), appName);
	}

	public void setImage(Image image, int width, int height) {
		if (icon != null) icon.setImage(image.getScaledInstance(width, height, Image.SCALE_SMOOTH));
	}

	public void setToolTipText(String tip) {
		if (icon != null) icon.setToolTip(tip);
	}

	public void setPopup(PopupMenu menu) {
		if (icon != null) icon.setPopupMenu(menu);
	}

	public void addActionListener(ActionListener listener) {
		if (icon != null) icon.addActionListener(listener);
	}

	public void setVisible(boolean visible) {
		if (visible == this.visible) return;
		this.visible = visible;
		if (icon == null) return;
		try {
			if (visible) SystemTray.getSystemTray().add(icon);
			else SystemTray.getSystemTray().remove(icon);
		} catch (Exception e) {
			System.out.println(appName + ": " + e.getMessage());
		}
	}

	/** timeout (milliseconds) is left to the desktop; flags 1 = info, 2 = warning, 3 = error. */
	public void showBalloon(String message, String title, int timeout, int flags) {
		if (visible && icon != null) {
			icon.displayMessage(title, message, flags == 3 ? TrayIcon.MessageType.ERROR
					: flags == 2 ? TrayIcon.MessageType.WARNING : TrayIcon.MessageType.INFO);
		} else {
			System.out.println(title + ": " + message);
		}
	}
}
