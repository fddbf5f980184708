/*
 * A small non-modal window shown while a card payment runs. Its abort button only raises a flag,
 * and the code holding the dialog reads that flag through isAborted; pressing it stops nothing
 * directly.
 */
package co.obvanex.ui.till;

import co.obvanex.ui.utils.StandardButton;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
 * Shown while the card terminal handles a payment: a title, the terminal's message (the second
 * label, which the payment interface updates) and an abort button.
 */
public class DialogTillAbortChipAndPin extends JDialog {

	private static final long serialVersionUID = -1120873352871559434L;

	/**
	 * Only the abort button sets this, and nothing clears it, so each payment needs a fresh
	 * dialog, as TillPanel.chargeCard creates.
	 */
	boolean aborted = false;

	public DialogTillAbortChipAndPin(Frame owner) {
		// Modeless, so setVisible returns at once and chargeCard can go on to start the payment
		// thread.
		super(owner, PoSFrame.APPLICATION_NAME, false);
		JLabel title = new JLabel("Card Payment", SwingConstants.CENTER);
		JLabel message = new JLabel("", SwingConstants.CENTER);
		StandardButton abort = new StandardButton("Abort Transaction");
		abort.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				aborted = true;
			}
		});
		JPanel panel = new JPanel(new BorderLayout(10, 10));
		panel.setBorder(BorderFactory.createEmptyBorder(15, 15, 15, 15));
		panel.add(title, BorderLayout.NORTH);
		panel.add(message, BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		buttons.add(abort);
		panel.add(buttons, BorderLayout.SOUTH);
		setContentPane(panel);
		setSize(400, 200);
		setLocationRelativeTo(owner);
	}

	/**
	 * Once true, stays true for this dialog's life.
	 */
	public boolean isAborted() {
		return aborted;
	}

}
