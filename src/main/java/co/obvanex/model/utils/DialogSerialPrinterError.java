/*
 * Swing dialog that shows a serial printer error message, asks the user to retry or cancel, and
 * offers a checkbox to turn off the auto paper cutter. Both constructors run initialise, which
 * builds the content and calls setVisible(true) itself. For a modal dialog the constructor
 * therefore returns only after the dialog is hidden. The caller then reads isRetry and
 * isCutterDisabled, whose fields the button, checkbox and Escape handlers set before hiding the
 * dialog.
 */
package co.obvanex.model.utils;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.border.EmptyBorder;

public class DialogSerialPrinterError extends JDialog {

	JOptionPane optionPane;
	Frame owner;
	DialogSerialPrinterError dialog;
	String message;
	/**
	 * Stays false unless Retry is pressed, so Escape, the window close box and Cancel all read as
	 * cancel.
	 */
	boolean retry = false;
	boolean cutterDisabled = false;

	public DialogSerialPrinterError(Dialog owner, String title, boolean modal, String message) throws HeadlessException {
		super(owner, title, modal);
		initialise(message);
	}

	public DialogSerialPrinterError(Frame owner, String title, boolean modal, String message)  throws HeadlessException {
		super(owner, title, modal);
		initialise(message);
	}

	private void initialise(String message) {
		dialog = this;
		this.message = message;
		
		// This listener fires only while the dialog window itself holds focus; the root pane
		// binding below catches Escape when a child component has focus.
		addKeyListener(new KeyListener() {
			
			@Override
			public void keyTyped(KeyEvent e) {
			}
			
			@Override
			public void keyReleased(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_ESCAPE){
					dialog.setVisible(false);
				}
			}
			
			@Override
			public void keyPressed(KeyEvent e) {
			}
		});

		getRootPane().registerKeyboardAction(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.setVisible(false);
			}
		}, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);

		JPanel panel = new JPanel( new BorderLayout() );
		JTextArea messageLabel = new JTextArea( this.message );
		messageLabel.setEditable(false);
		
		JCheckBox turnOffCutter = new JCheckBox( "Turn Off Auto Paper Cutter" );
		turnOffCutter.setHorizontalAlignment(SwingConstants.CENTER);
		turnOffCutter.setBorder(new EmptyBorder(15, 0, 20, 0));
		turnOffCutter.addActionListener( new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				AbstractButton abstractButton = (AbstractButton) e.getSource();
				// Mirrors the checkbox state on each click, so unticking the box restores false.
				DialogSerialPrinterError.this.cutterDisabled = abstractButton.isSelected();
			}
		});
		
		panel.add(messageLabel, BorderLayout.CENTER);
		panel.add(turnOffCutter, BorderLayout.SOUTH );
		
		JButton buttonRetry = new JButton( "Retry" );
		JButton buttonCancel = new JButton( "Cancel" );

		buttonRetry.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				DialogSerialPrinterError.this.retry = true;
				dialog.setVisible(false);
			}
		});

		buttonCancel.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
				DialogSerialPrinterError.this.retry = false;
				dialog.setVisible(false);
			}
		});

	    Object[] contents = new Object[] { panel };
	    Object[] options = new Object[] { buttonRetry, buttonCancel };
	    // Passing the custom buttons as options replaces JOptionPane's own buttons, and
	    // buttonRetry as the initial value takes the default focus; because the options are
	    // components, their own listeners must hide the dialog.
	    optionPane = new JOptionPane(  contents, 
	    	      JOptionPane.INFORMATION_MESSAGE, 
	    	      JOptionPane.OK_CANCEL_OPTION, 
	    	      null,  
	    	      options,
	    	      buttonRetry );
		
		setContentPane( optionPane );
		// HIDE_ON_CLOSE keeps the dialog and its fields alive after closing, so isRetry and
		// isCutterDisabled can still be read.
		setDefaultCloseOperation(HIDE_ON_CLOSE);
		pack();
		setLocationRelativeTo(getOwner());
		setResizable(false);
		setVisible(true);
	}

	public boolean isRetry() {
		return retry;
	}
	
	public boolean isCutterDisabled() {
		return cutterDisabled;
	}
	

}
