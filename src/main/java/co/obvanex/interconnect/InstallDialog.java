/*
 * Shows one modal, fixed-size step of an install wizard: a white header with a bold title and
 * description, the caller's panel in the middle, and a bottom bar with Back, Next and Cancel. Back
 * and Cancel store -1 and -2 in returnStatus and hide the dialog. Next has no listener of its own,
 * so the action given to setNextAction must set the status and hide the dialog itself. When
 * licence is true, Next stays disabled until the agreement box is ticked. Because the dialog is
 * modal, the caller reads getReturnStatus once setVisible(true) returns.
 */
package co.obvanex.interconnect;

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

public class InstallDialog extends JDialog {
   
   /**
    * Starts at 0, but the constructor sets it to -2. Closing the window with its frame button only
    * hides a JDialog by default, so that close reads as Cancel.
    */
   int returnStatus = 0;

   public JButton nextButton = new JButton("Next >");
   public JButton backButton = new JButton("< Back");
   public JButton cancelButton = new JButton("Cancel");
   
   public InstallDialog(String windowTitle, String mainTitle, String mainDesc,
                        JPanel mainPanel, boolean licence)
                 throws HeadlessException {
      
      setTitle(windowTitle);
      setModal(true);
      setResizable(false);
      setSize(510,400);
      setLocationRelativeTo(null);
      returnStatus = -2;
      
      JPanel topPanel = new JPanel(new BorderLayout());
      
      topPanel.setBackground(Color.WHITE);
      // Outer white and inner gray one-pixel lines under the header give it a two-tone separator,
      // and the bottom bar mirrors this with gray over white.
      Border tpb1 = new CompoundBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.WHITE),
                            BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
      topPanel.setBorder(new CompoundBorder(tpb1, BorderFactory.createEmptyBorder(10, 10, 20, 10)));
      
      JLabel mainTitleLabel = new JLabel(mainTitle);
      mainTitleLabel.setForeground(Color.BLUE);
      mainTitleLabel.setFont(new Font(mainTitleLabel.getFont().getName(), Font.BOLD, 14));
      JLabel mainDescLabel = new JLabel(mainDesc);
      // The gap goes under the title label, which separates it from the description.
      mainTitleLabel.setBorder(BorderFactory.createEmptyBorder(0, 0, 10, 0));
      
      topPanel.add(mainTitleLabel, BorderLayout.NORTH);
      topPanel.add(mainDescLabel, BorderLayout.CENTER);

      // Zero gaps keep the buttons touching, so the spacer label is what separates Next from
      // Cancel.
      JPanel bottomPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 0, 0));
      
      Border bpb1 = new CompoundBorder(BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY),
                                       BorderFactory.createMatteBorder(1, 0, 0, 0, Color.WHITE));
      bottomPanel.setBorder(new CompoundBorder(bpb1, BorderFactory.createEmptyBorder(5, 10, 5, 10)));
      
      nextButton.setDefaultCapable(true);
      nextButton.requestFocus();
      nextButton.requestFocusInWindow();
      JLabel spacer = new JLabel("  ");
      
      backButton.addActionListener(new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            returnStatus = -1;
            InstallDialog.this.setVisible(false);
         }
      });

      cancelButton.addActionListener(new AbstractAction() {
         public void actionPerformed(ActionEvent e) {
            returnStatus = -2;
            InstallDialog.this.setVisible(false);
         }
      });
      
      // The listener keeps Next's enabled state equal to the checkbox, so unticking it disables
      // Next again.
      if(licence){
         final JCheckBox licenseOK = new JCheckBox("I agree with the terms of this license agreement    ");
         licenseOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
               nextButton.setEnabled(licenseOK.isSelected()); 
               if(nextButton.isEnabled()){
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

      setContentPane(contentPanel);
      
   }
   
   public void setNextAction(AbstractAction nextAction){
      nextButton.addActionListener(nextAction);
   }
   
   public int getReturnStatus() {
      return returnStatus;
   }   

   public void setReturnStatus(int returnStatus) {
      this.returnStatus = returnStatus;
   }   
   
   /**
    * Queues the focus request before calling super, because for a modal dialog
    * super.setVisible(true) blocks until the dialog is hidden. The queued tasks run on the event
    * thread while the dialog is open.
    */
   public void setVisible(final boolean visible){
      SwingUtilities.invokeLater(new Runnable(){
         public void run() {
            //defer once more so the focus request runs after pending events
            SwingUtilities.invokeLater(new Runnable(){
               public void run() {
                   //focus the Next button
                  if(visible){
                     nextButton.requestFocus();
                     nextButton.requestFocusInWindow();
                  }
               }
            });
         }
      });
      super.setVisible(visible);
   }   
   
   public boolean perform(){
      return true;
   }
}
