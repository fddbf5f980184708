/*
 * Shows an undecorated, centred countdown window over a background image, with a scrolling ticker
 * and two buttons, and drives it with a one-second Swing timer. The timer counts down and calls
 * start() once the count passes zero, unless Start Now (start) or ABORT (abort) is pressed first.
 * After start the buttons are hidden and the top label cycles a Running animation. Callers learn
 * the outcome through isStart and isClose. The flags and counters are shared between the
 * constructor's listeners, the timer callback and the public methods.
 */
package co.obvanex.interconnect;

import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.ui.UIConstants;
import co.obvanex.ui.utils.StandardButton;
import co.obvanex.ui.utils.ThumbNail;
import co.obvanex.ui.utils.Ticker;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

public class SplashMaintenance extends JWindow {
	private static final long serialVersionUID = 7649493481606602080L;
	/**
	 * Set true by each paint of the content pane, and false on any focus change and in start().
	 */
	boolean painted = false;
	public static String BACKGROUND_IMAGE = "images/maintenancebackground.jpg";
	
	JLabel splashMessage = new JLabel("");
	JLabel splashMessage1 = new JLabel("");
	
	
	JPanel mainContent = null;


	/**
	 * Seconds left before an automatic start; the constructor replaces it with countDown and
	 * start() resets it to 60.
	 */
	int timerStartCounter = 60; // time to wait until start
	/**
	 * Incremented on every timer tick and reset to 0 whenever the content pane paints, so it
	 * counts ticks since the last paint.
	 */
	int refreshCounter = 0;
	Timer timer = null;
	boolean start = false;
	boolean close = false;
	JLabel timerStartLabel1 = new JLabel();
	JLabel timerStartLabel2 = new JLabel();

	StandardButton button1 = new StandardButton("Start Now" );
	StandardButton button2 = new StandardButton("ABORT" );

	
    public SplashMaintenance(String message, int countDown) {

    	this(message, BACKGROUND_IMAGE, countDown);
    	
    }    
    
	public SplashMaintenance(String message, String imageName, int countDown) {
		// Any focus change clears painted, so the next paint of the content pane sets it again.
		addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowGainedFocus(WindowEvent e) {
				painted = false;
			}

			@Override
			public void windowLostFocus(WindowEvent e) {
				painted = false;
			}
			
		});

		timerStartCounter =countDown;
		
		
		splashMessage.setText(message);
		splashMessage1.setText("");
		
		setFocusable(false);
		setAlwaysOnTop(false);
		
		int width = 412; 
		int height = 492;
		
		setSize(412, 492);

		JPanel buttonPanel = new JPanel(new FlowLayout());
		buttonPanel.setOpaque(false);
		
		button1.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				start();
			}
			
		});
		button2.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				abort();
			}
			
		});
		
		button1.setPreferredSize(new Dimension(200, 40));
		button2.setPreferredSize(new Dimension(200, 40));

		// Both message labels start hidden; start() shows splashMessage1 the first time it runs.
		splashMessage.setVisible(false);
		splashMessage1.setVisible(false);
		
		buttonPanel.add(button1);
		buttonPanel.add(button2);
		buttonPanel.add(splashMessage);
		buttonPanel.add(splashMessage1);
		
		JPanel textPanel=  new JPanel(new BorderLayout());
		textPanel.setOpaque(false);

		Ticker ticker = new Ticker(message, UIConstants.HIGHLIGHT_BACKGROUND_DARK_PINK, new Color(230, 230, 230), new JLabel().getFont());
				
		JPanel innerPanel = new JPanel();
		innerPanel.setOpaque(false);
		
		// A transparent 80-pixel spacer pushes the ticker and countdown labels down from the top
		// of the background.
		JPanel panelSpacer = new JPanel();
		panelSpacer.setPreferredSize(new Dimension(412, 80));
		panelSpacer.setOpaque(false);
		
		innerPanel.add(panelSpacer);
		
		innerPanel.add(ticker );
		textPanel.add(innerPanel, BorderLayout.CENTER);
		
		ticker.setPreferredSize(new Dimension(412, 22));


		JPanel timerPanel1= new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		timerPanel1.setOpaque(false);
		timerPanel1.setPreferredSize(new Dimension(410, 35));
		
		timerStartLabel1.setText("Automatically");
		timerStartLabel1.setFont(new Font(timerStartLabel1.getFont().getName(), Font.BOLD, 12));
		timerStartLabel1.setForeground(UIConstants.HIGHLIGHT_BACKGROUND_DARK_PINK);

		JPanel timerPanel= new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 0));
		timerPanel.setOpaque(false);
		timerPanel.setPreferredSize(new Dimension(410, 20));
		
		timerStartLabel1.setOpaque(false);
		timerStartLabel2.setOpaque(false);
		
		timerStartLabel1.setPreferredSize(new Dimension(173, 35));
		timerStartLabel2.setPreferredSize(new Dimension(173, 20));

		timerStartLabel2.setFont(new Font(timerStartLabel2.getFont().getName(), Font.BOLD, 12));
		timerStartLabel2.setForeground(UIConstants.HIGHLIGHT_BACKGROUND_DARK_PINK);

		timerStartLabel1.setBorder(new EmptyBorder(20, 0, 0, 0));
		timerStartLabel2.setBorder(new EmptyBorder(0, 0, 0, 0));
		
		timerStartLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		timerStartLabel2.setHorizontalAlignment(SwingConstants.CENTER);

		
		timerPanel1.add(timerStartLabel1);
		timerPanel.add(timerStartLabel2);
		
		innerPanel.add(timerPanel1);
		innerPanel.add(timerPanel);
		
		// Draws the scaled background first and then calls super.paint, so the transparent child
		// panels draw over it; the image is reloaded and resized on every paint.
		mainContent = new JPanel(new BorderLayout()) {
			public void paint(Graphics g) {
				ImageIcon imageIconScaled = new ImageIcon(ThumbNail.resize(new ImageIcon(imageName).getImage(), 492, 4));
				g.drawImage(imageIconScaled.getImage(), 0, 0, this);
				
				g.setColor(Color.GRAY);
				painted = true;
				refreshCounter = 0;
				
				super.paint(g);


			}
		};
		setContentPane(mainContent);

		mainContent.add(textPanel, BorderLayout.CENTER);
		mainContent.add(buttonPanel, BorderLayout.SOUTH);
		
		mainContent.setOpaque(false);
		
		this.invalidate();
		this.validate();
		this.repaint();
		setLocationRelativeTo(null);
		setVisible(true);
		
		
		// Fires every 1000 ms. Before start, countDown 3 shows 2, 1 and 0 on the first three
		// ticks, and the fourth tick takes the count to -1 and calls start(), so the automatic
		// start comes after countDown + 1 seconds.
		timer  = new Timer(1000, new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent ae) {
				
				refreshCounter ++;
				if(!start) {
					timerStartCounter --;

					if(timerStartCounter < 0) {
						start();
					} else {
						timerStartLabel2.setText("starts in " + timerStartCounter + " seconds");
					}
					
				} else {
					timerStartCounter --;

					// animate the label with up to five trailing dots
					String text = timerStartLabel1.getText();
					// Five dots, or text that is not yet "Running", reset the text to "Running";
					// otherwise one dot is appended per tick.
					if(  StringHelper.countOccurences(".", text) >= 5 || !text.startsWith("Running") ) {
						text = "Running" ;
					} else {
						// trim drops the padding added on the previous tick before the dot is
						// appended.
						text =  text.trim() + "."; 
					}
							
					// Pads to exactly 12 characters. Running is 7 long, so nine spaces always
					// leave enough for substring, and Running with five dots fills all 12.
					setTimerStartLabel1( (text + "         ").substring(0, 12));
				}
			}
		});
		timer.start();
	}
	
	public String getSplashMessage() {
		return(splashMessage.getText());
	}

	public void setSplashMessage(String splashText) {
		splashMessage.setText(splashText);
		
		mainContent.repaint();
	}
	public String getSplashMessage1() {
		return(splashMessage1.getText());
	}

	public void setSplashMessage1(String splashText) {
		splashMessage1.setText(splashText);
		
		mainContent.repaint();
	}

	/**
	 * Called by Start Now or by the timer. splashMessage1 is shown only while button2 is still
	 * visible, which means only on the first call. The pane is then painted at once through its
	 * Graphics instead of through a queued repaint.
	 */
	public void start() {
		start = true;
		timerStartCounter = 60;
		painted = false;
		
		if(button1.isVisible()) {
			button1.setVisible(false);
		}
		if(button2.isVisible()) {
			button2.setVisible(false);
			splashMessage1.setVisible(true);
		}
		
		painted = false;
		mainContent.paint(mainContent.getGraphics());
	}

	/**
	 * Does not hide the window; it marks close for isClose and stops the timer so no automatic
	 * start follows.
	 */
	public void abort() {
		close = true;
		stopTimer();
	}


	
	/**
	 * Nulls timer after stopping it; a second call hits the null timer and the exception is
	 * caught, so repeated calls do not throw.
	 */
	public void stopTimer() {
		
		try {
			timer.stop();
			timer = null;
		} catch (Exception ex) {
			
		}
	}

	
	public boolean isClose() {
		return close;
	}

	public boolean isStart() {
		return start;
	
	}
	
	public void setTimerStartLabel2(String timerStartLabel) {
		this.timerStartLabel2.setText(timerStartLabel);
	}

	public void setTimerStartLabel1(String timerStartLabel1) {
		this.timerStartLabel1.setText(timerStartLabel1);
	}

}
