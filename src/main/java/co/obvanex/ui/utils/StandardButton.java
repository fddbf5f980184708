package co.obvanex.ui.utils;

import javax.swing.JButton;

/**
 * The button used on the till and maintenance windows: bold text, no focus ring.
 */
public class StandardButton extends JButton {

	private static final long serialVersionUID = 6215302385960624813L;

	public StandardButton(String text) {
		super(text);
		setFocusPainted(false);
		setFont(getFont().deriveFont(java.awt.Font.BOLD));
	}

}
