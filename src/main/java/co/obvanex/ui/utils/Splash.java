/*
 * Shows an undecorated, centred splash window that paints a scaled background image and two
 * centred text lines straight onto its content pane. The two labels are never added to the pane.
 * They only hold the text and font used by the paint override, and the setters change the text and
 * repaint.
 */
package co.obvanex.ui.utils;

import co.obvanex.ui.utils.ThumbNail;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;

public class Splash extends JWindow {
	private static final long serialVersionUID = -3841086752911734421L;
	public static String BACKGROUND_IMAGE = "images/splash.jpg";
	
	JLabel splashMessage = new JLabel("Loading...");
	JLabel splashMessage1 = new JLabel("Test");
	JPanel mainContent = null;
	
    public Splash(String message) {

    	this(message, BACKGROUND_IMAGE);
    }    
    public Splash(String message, String imageName) {

		

		splashMessage.setText(message);
		splashMessage1.setText("Test");
		
		setFocusable(false);
		
		int width = 412; 
		int height = 492;
		
		setSize(412, 492);
		
		mainContent = new JPanel(new BorderLayout()) {
			// super.paint runs first, so the image and text are drawn over the pane's own
			// painting.
			public void paint(Graphics g) {
				super.paint(g);
				ImageIcon imageIconScaled = new ImageIcon(ThumbNail.resize(new ImageIcon(imageName).getImage(), 492, 4));
				g.drawImage(imageIconScaled.getImage(), 0, 0, this);
				
				g.setColor(Color.GRAY);
				// Centres within the 412-pixel width. A 100-pixel-wide message starts at x = 206 -
				// 50 = 156, on baseline 397, and the second line sits 20 pixels lower at 417.
				g.drawString(splashMessage.getText(), 
						412/2 - (splashMessage.getFontMetrics(splashMessage.getFont()).stringWidth(splashMessage.getText()))/2, 
						410-13);
				
				
				g.drawString(splashMessage1.getText(),  
						412/2 - (splashMessage.getFontMetrics(splashMessage1.getFont()).stringWidth(splashMessage1.getText()))/2, 
						410+7);
			
			}
		};
		setContentPane(mainContent);

		setLocationRelativeTo(null);
		setVisible(true);
		
	}
	
	public String getSplashMessage() {
		return(splashMessage.getText());
	}

	public void setSplashMessage(String splashText) {
		splashMessage.setText(splashText);
		
		mainContent.repaint();
	}
	
	public void setSplashMessage1(String splashText) {
		splashMessage1.setText(splashText);
		
		mainContent.repaint();
	}
	

}
