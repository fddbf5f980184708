/*
 * Shows a modal, always-on-top message box and records whether the user accepted an upgrade. The
 * constructors chain down to the five-argument one. It builds a JOptionPane holding either Yes/No
 * or OK buttons, sizes and places the dialog, then calls setVisible(true). Because the dialog is
 * modal, that call blocks until a button hides the dialog, so when the constructor returns,
 * isAcceptUpgrade gives the user's answer.
 */
package co.obvanex.interconnect;

import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.UIManager;

class AlwaysOnTopMessage extends JDialog {

	/**
	 * Stays false unless Yes is pressed; closing the window also leaves it false, so a close
	 * counts as No.
	 */
	boolean acceptUpgrade = false;
	
	public AlwaysOnTopMessage(final SystemUpgradeUtils systemUpgradeUtils, final String msg) throws HeadlessException {
		// Defaults to a centred warning with Yes and No buttons.
		this(systemUpgradeUtils, msg, JOptionPane.WARNING_MESSAGE, true);
	}

	public AlwaysOnTopMessage(final SystemUpgradeUtils systemUpgradeUtils, final String msg, int msgType, boolean confirmMessage) throws HeadlessException {
		this(systemUpgradeUtils, msg, msgType, confirmMessage, false);
	}
	
	public AlwaysOnTopMessage(final SystemUpgradeUtils systemUpgradeUtils, final String msg, int msgType, boolean confirmMessage, boolean offCentre) throws HeadlessException {
		super();

		this.setAlwaysOnTop(true);
		this.setDefaultCloseOperation(javax.swing.WindowConstants.HIDE_ON_CLOSE);
		this.setModal(true);
		
		if (systemUpgradeUtils != null)
			this.setTitle("Intelligent Retail Platform " + systemUpgradeUtils.buildDesc);
		else
			this.setTitle("Intelligent Retail Platform");
		
		// Each button hides the dialog itself, which ends the modal wait in the constructor; the
		// option pane's own selected value is not read.
		final JButton okayButton = new JButton (new AbstractAction("OK") {
										public void actionPerformed(ActionEvent e) {
											setVisible(false);
										}
									});

		final JButton yesButton = new JButton (new AbstractAction("Yes") {
												public void actionPerformed(ActionEvent e) {
													// Upgrade file.
													setAcceptUpgrade(true);
													setVisible(false);
												}
											});

		final JButton noButton = new JButton (new AbstractAction("No") {
												public void actionPerformed(ActionEvent e) {
													setAcceptUpgrade(false);
													setVisible(false);
												}
											});

		JOptionPane opt = new JOptionPane(msg, msgType, JOptionPane.YES_NO_OPTION);
		if (confirmMessage)
			opt.setOptions(new Object[] {yesButton, noButton});
		else
			opt.setOptions(new Object[] {okayButton});
			
		setContentPane(opt);
		pack();
		setLocationRelativeTo(null);
		
		if (offCentre) {
			// Move the dialog up from the centre
			Point p = getLocation();
			// Lifts the dialog 150 pixels above its centred position, e.g. a top edge at y=400
			// moves to y=250.
			p.y = p.y - 150;
			setLocation(p);
		}
		
		// Make visible
		setVisible(true);
	}

	public boolean isAcceptUpgrade() {
		return acceptUpgrade;
	}

	public void setAcceptUpgrade(boolean acceptUpgrade) {
		this.acceptUpgrade = acceptUpgrade;
	}
	
	
	// Unit testing
	public static void main(String[] args) {

		try { 
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// You can use offCentre if you need to move the dialog up build text messages will be long and messy
		new AlwaysOnTopMessage(null, "Success!\n\nThe latest release of the Intelligent Retail Platform is now installed.\n\n", JOptionPane.INFORMATION_MESSAGE, false, true);
		
		// The dialog is only hidden, not disposed, so the process is ended explicitly.
		System.exit(0);
	}


}
