/*
 * Modal wizard-step dialog with a white header holding title and description, the caller's panel
 * in the centre, and Back, Next and Cancel buttons along the bottom. Back and Cancel hide the
 * dialog and leave -1 or -2 in returnStatus, which the caller reads with getReturnStatus() after
 * the modal setVisible(true) returns. Next does nothing until setNextAction() attaches a listener.
 * With licence set, a checkbox must be ticked before Next is enabled.
 */
package co.obvanex.persistence.utils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

public class ImportDialog extends JDialog{

	private static final long serialVersionUID = 5099569121807988442L;

	/**
	 * Outcome read after the dialog closes: -1 for Back, -2 for Cancel; any other value comes only
	 * through setReturnStatus().
	 */
	int returnStatus = 0;

	/**
	 * Public so callers can adjust the buttons; setNextAction() adds to nextButton.
	 */
	public JButton nextButton = new JButton("Next >");
	public JButton backButton = new JButton("< Back");
	public JButton cancelButton = new JButton("Cancel");
	
  public ImportDialog (
    String windowTitle,
    String mainTitle,
    String mainDesc,
    JPanel  mainPanel,
    boolean licence) 
    
    throws HeadlessException {
		// Passes a null license text, so the built-in agreement wording is used when licence is
		// true.
		this(windowTitle, mainTitle, mainDesc, mainPanel, licence, null);
	}
  
  public  ImportDialog (
	    String windowTitle,
	    String mainTitle,
	    String mainDesc,
	    JPanel  mainPanel,
	    boolean licence,
	    String licenseText) 
	    
	    throws HeadlessException {
        
        this.setTitle(windowTitle);
        this.setModal(true);
        this.setResizable(false);
        this.setSize(510, 400);
    		this.setLocationRelativeTo(null);
    		
    		// Starts as Cancel, so hiding the dialog any way but Back, or a Next action that sets
    		// nothing, reads as a cancel.
    		returnStatus = -2;
    		
    		// Top 
    		JPanel topPanel = new JPanel(new BorderLayout());
    		topPanel.setBackground(Color.WHITE);
    		// White outer and gray inner bottom lines draw a two-tone separator under the header;
    		// the bottom panel mirrors it with gray above white.
    		Border tpb1 = new CompoundBorder(
    				BorderFactory.createMatteBorder(0, 0, 1, 0, Color.WHITE), 
    				BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
    		topPanel.setBorder(new CompoundBorder(tpb1, BorderFactory.createEmptyBorder(10, 10, 20, 10)));
    		JLabel mainTitleLabel = new JLabel(mainTitle);		
    		mainTitleLabel.setForeground(Color.BLUE);
    		mainTitleLabel.setFont(new Font(mainTitleLabel.getFont().getName(), Font.BOLD, 14));
    		JLabel mainDescLabel = new JLabel(mainDesc);
    		mainTitleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
    		topPanel.add(mainTitleLabel, BorderLayout.NORTH);
    		topPanel.add(mainDescLabel, BorderLayout.CENTER);
    		
    		// Bottom 
    		JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
    		Border bpb1 = new CompoundBorder(
    				BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY),
    				BorderFactory.createMatteBorder(1, 0, 0, 0, Color.WHITE));
    		bottomPanel.setBorder(new CompoundBorder(bpb1, BorderFactory.createEmptyBorder(5, 10, 5, 10)));
    		nextButton.setDefaultCapable(true);
        // The dialog is not yet showing here; setVisible() requests focus again once it is.
        nextButton.requestFocus();
        nextButton.requestFocusInWindow();
        JLabel spacer = new JLabel("  ");
        
        // Add action to buttons
        backButton.addActionListener(new AbstractAction() {
					private static final long serialVersionUID = 5431123994787376258L;
	
					@Override
					public void actionPerformed(ActionEvent e) {
							// Hides rather than disposes, so the same dialog can be shown again.
							returnStatus = -1;
							setVisible(false);
					}
        });
        cancelButton.addActionListener(new AbstractAction() {
					private static final long serialVersionUID = 3591335186189802163L;
	
					@Override
					public void actionPerformed(ActionEvent e) {
						returnStatus = -2;
						setVisible(false);
					}
        });
        // Next starts disabled and follows the checkbox, turning off again if it is unticked.
        if (licence) {
	        String licText = licenseText;
	        if (licText == null) {
	        	licText = "Yes, I agree with the terms of this license agreement    "; 
	        }
	        final JCheckBox licenseOK = new JCheckBox(licText);
	        licenseOK.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					nextButton.setEnabled(licenseOK.isSelected());
					if (nextButton.isEnabled()) {
						nextButton.requestFocus();
						nextButton.requestFocusInWindow();
					}
				}
			});
	        bottomPanel.add(licenseOK);
	        nextButton.setEnabled(false);
        }
        bottomPanel.add(backButton);
        bottomPanel.add(nextButton);
        bottomPanel.add(spacer);
        bottomPanel.add(cancelButton);
        
        JPanel contentPanel = new JPanel(new BorderLayout());
        contentPanel.add(topPanel, BorderLayout.NORTH);
        contentPanel.add(mainPanel, BorderLayout.CENTER);
        contentPanel.add(bottomPanel, BorderLayout.SOUTH);
		    this.setContentPane(contentPanel);
	}
  
  /**
   * Each call adds another listener, so every action passed in fires on one click.
   */
  public void setNextAction(AbstractAction nextAction) {
  	nextButton.addActionListener(nextAction);
  }
  
  
  /** Getter for property returnStatus.
   * @return Value of property returnStatus.
   */
  public int getReturnStatus() {
      return returnStatus;
  }

  /** Setter for property returnStatus.
   * @param returnStatus New value of property returnStatus.
   */
  public void setReturnStatus(int returnStatus) {
      this.returnStatus = returnStatus;
  }


  @Override
  public void setVisible(final boolean b) {
  	// The focus request is queued twice so it runs behind events already pending when the dialog
  	// opens. A modal super.setVisible(true) keeps dispatching events while it blocks, so the
  	// request runs while the dialog is up.
  	SwingUtilities.invokeLater(new Runnable() {
  		@Override
  		public void run() {
		  	SwingUtilities.invokeLater(new Runnable() {
		  		@Override
		  		public void run() {
		  			if (b) {
			        nextButton.requestFocus();
			        nextButton.requestFocusInWindow();
			      }
		  		}
		  	});
  		}
  	});
  	super.setVisible(b);
  }
  
  public boolean perform() {
  	return true;
  }
}
