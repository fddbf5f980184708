/*
 * Mirrors a handheld scanner's screen in a desktop window titled with the device's address. The
 * left text area is sized to the device's rows and character width, and setScreen redraws it from
 * one flat string. A scrolling area four times as wide collects the lines passed to setAuditLog.
 */
package co.obvanex.interconnect;

import co.obvanex.ui.UIConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.HeadlessException;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

public class HandheldScannerConsole extends JFrame {

	String ipAddress = "";
	JTextArea console1 ;
	JTextArea console2 ;
	
	StockTakeDeviceData stockTakeDeviceData;
	
	
	private static final long serialVersionUID = 358660166328395026L;

	public HandheldScannerConsole(String ipAddress, StockTakeDeviceData stockTakeDeviceData) throws HeadlessException {
		super();
		this.ipAddress = ipAddress;
		this.stockTakeDeviceData = stockTakeDeviceData;
		
		console1 = new JTextArea(stockTakeDeviceData.numberRowsPerPage, stockTakeDeviceData.screenWidthChar);
		console2 = new JTextArea(stockTakeDeviceData.numberRowsPerPage, (stockTakeDeviceData.screenWidthChar*4));
		
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		JPanel screenPanel = new JPanel(new BorderLayout());
		JPanel blankPanel = new JPanel(new BorderLayout());
		blankPanel.add(new JLabel(""));
		
		console1.setBackground(UIConstants.HIGHLIGHT_BACKGROUND_TABLE_INACTIVE);
		
		screenPanel.add(console1, BorderLayout.NORTH);
		// The empty panel takes the remaining height, so the screen area keeps its row count at
		// the top.
		screenPanel.add(blankPanel, BorderLayout.CENTER);
		JScrollPane scrollPane1 = new JScrollPane(console2 );

		mainPanel.add(screenPanel, BorderLayout.WEST);
		mainPanel.add(scrollPane1, BorderLayout.CENTER);
		
		console1.setEditable(false);
		console1.setBorder(BorderFactory.createLineBorder(Color.BLACK, 4));
		
		this.setContentPane(mainPanel);
		// Closing only hides the frame, so it can be shown again with its contents kept.
		this.setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
		this.setAlwaysOnTop(true);
		this.setIconImage(new ImageIcon("images/sc1.gif").getImage());
		this.setPreferredSize(new Dimension(640, 280));
		this.pack();

		this.setTitle("Device on " + this.ipAddress);
	}

	
	public String getIpAddress() {
		return ipAddress;
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}
	
	public void setScreen(String screenString) {
		try {
			int ch = 0;

			// Split the screen string into rows of the device's screen width
			console1.setText("");
			// Cuts the flat string into numberRowsPerPage rows of screenWidthChar characters. With
			// width 20 and 10 rows, characters 0-19 form row one and at least 200 characters are
			// needed. A shorter string throws inside the loop, and the catch leaves the rows
			// already appended.
			for (int i = 0; i < stockTakeDeviceData.numberRowsPerPage; i++) {
				console1.append(screenString.substring(ch, ch+stockTakeDeviceData.screenWidthChar) + "\n");
				ch += stockTakeDeviceData.screenWidthChar;
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setAuditLog(String message) {
		console2.append(message + "\n");
	}
	

}
