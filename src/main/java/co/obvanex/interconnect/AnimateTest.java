/*
 * Demonstrates a Windows tray icon: it registers the application, loads four GIFs, shows the first
 * with a tooltip, then swaps the icon image every 150 ms without end.
 */
package co.obvanex.interconnect;

import com.jeans.trayicon.TrayIconException;
import com.jeans.trayicon.WindowsTrayIcon;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;

public class AnimateTest {


	// Constant
	public static final String[] tips = {
										"Memory test",
										"Ape",
										"Dragon",
										"Wild"
									 	};

	public static Image loadImage (String imgName) {
		// The path is relative to the working directory: "France.gif" resolves to demo/images/France.gif.
		return Toolkit.getDefaultToolkit().getImage("demo"+File.separator+"images" + File.separator + imgName);
	}
	public static void main (String[] args) {
		try {			
			String appName = "TestTray";
			WindowsTrayIcon.initTrayIcon (appName);
			
			// load images
			Image imgs[] = new Image[tips.length];

			imgs[0] = loadImage("France.gif");
			imgs[1] = loadImage("Printer.gif");
			imgs[2] = loadImage("Battery.gif");
			imgs[3] = loadImage("MsDos.gif");
			

			WindowsTrayIcon icon = new WindowsTrayIcon (imgs[0], 16, 16);
			icon.setToolTipText(tips[0]);
			icon.setVisible(true);
			int idx = 0;		
			
			// Cycle through the images
			while (true) {
				icon.setImage(imgs[idx], 16, 16);
				// Wraps 0,1,2,3 back to 0; the modulus 4 matches the four loaded images, while the
				// tooltip stays on the first entry.
				idx = (idx+1) % 4;
				// Only an interrupt here or a tray error ends the loop and main.
				Thread.sleep(150);
			}
			
		}
		catch (TrayIconException e) {
			System.out.println ("Error: " + e.getMessage());
		} catch (InterruptedException e) {
		}
	}


}
