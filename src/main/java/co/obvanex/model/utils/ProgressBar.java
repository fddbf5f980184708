/*
 * Shows task progress in a Swing frame holding a progress bar, an optional scrolling log and a
 * stop button. Callers drive it through start, then setProgress, increment or decrement, then end.
 * Each update paints the frame at once through getGraphics instead of relying only on queued
 * repaints. Pressing the enabled stop button fires a PROPERTY_STOP_BUTTON change from false to
 * true and disables the button until enableStopButton is called. The setCursor and setVisible
 * methods of ProgressBarOutput are met by the inherited JFrame methods.
 */
package co.obvanex.model.utils;

import co.obvanex.model.website.utils.DataPipe;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ProgressBar extends JFrame implements ProgressBarOutput {
	
	private static final long serialVersionUID = -2164415166379383462L;

	public static final String PROPERTY_STOP_BUTTON = "stop button";

	private JProgressBar progressBar;
	private JTextArea taskOutput;
	private String newline = "\n";

	/**
	 * Refers to this instance; all frame calls go through it.
	 */
	public JFrame frame = this;

	public JButton stopButton = new JButton();

	/**
	 * When true, the increment calls move the value down. When usePercentage is false, the bar
	 * text shows the raw value instead of a percentage.
	 */
	boolean decrement = false;
	boolean usePercentage = true;

	/**
	 * Builds a frame with no log area, no window decoration, the title Progress, no icon and no
	 * start text.
	 */
	public ProgressBar(int max) {
		this(max, false, 0, 0);
	}


	public ProgressBar(int max, boolean showTaskOutput, int taskOutputNumRows,
			int taskOutputNumCols) {
		this(max, showTaskOutput, taskOutputNumRows, taskOutputNumCols, false, "Progress", null);
	}


	public ProgressBar(int max, boolean showTaskOutput, int taskOutputNumRows,
			int taskOutputNumCols, boolean decorate, String title, Image icon) {

		this(max, showTaskOutput, taskOutputNumRows, taskOutputNumCols, decorate, title, icon, null);
	}


	/**
	 * The frame is shown at the end of construction, so callers need not call setVisible.
	 */
	public ProgressBar(int max, boolean showTaskOutput, int taskOutputNumRows,
			int taskOutputNumCols, boolean decorate, String title, Image icon, String startString) {


		frame.setVisible(false);

		JPanel progressPanel = new JPanel(new BorderLayout());
		frame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		frame.setIconImage(icon);
		frame.setTitle(title);

		frame.setResizable(false);
		// Decorated only when decorate is true. This must come before pack, because AWT rejects
		// setUndecorated once the frame is displayable.
		frame.setUndecorated(decorate ? false : true);
		frame.getRootPane().setBorder(BorderFactory.createRaisedBevelBorder());
		JComponent newContentPane = progressPanel;
		newContentPane.setOpaque(true); // content panes must be opaque
		frame.setContentPane(newContentPane);

		progressBar = new JProgressBar(0,
				max);
		progressBar.setValue(0);
		// A null string lets the bar paint its percentage. Any other string stays until setString
		// is called again, which happens only when percentages are off.
		progressBar.setString(startString);
		progressBar.setStringPainted(true);
		progressBar.setIndeterminate(false);

		// Built even when not shown, so setTaskOutputLine works either way.
		taskOutput = new JTextArea(taskOutputNumRows, taskOutputNumCols);
		taskOutput.setMargin(new Insets(5, 5, 5, 5));
		taskOutput.setEditable(false);
		taskOutput.setCursor(null); // make it look like a label

		JPanel panel = new JPanel();
		panel.add(progressBar);

		stopButton.setEnabled(false);
		stopButton.setPreferredSize(new Dimension(-1, 20));
		// Fires once per press, then disables itself, so no second event arrives before
		// enableStopButton.
		stopButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				firePropertyChange(PROPERTY_STOP_BUTTON, false, true);
				stopButton.setEnabled(false);
			}
		});

		progressPanel.add(panel, BorderLayout.PAGE_START);
		if (showTaskOutput)
			progressPanel
			.add(new JScrollPane(taskOutput), BorderLayout.CENTER);
		progressPanel.add(stopButton, BorderLayout.PAGE_END);
		progressPanel.setBorder(BorderFactory.createEmptyBorder(20, 20, 20,
				20));

		// Forces a full re-layout and paint whenever the window regains focus.
		this.addWindowFocusListener(new WindowFocusListener() {

			public void windowLostFocus(WindowEvent e) {
			}

			public void windowGainedFocus(WindowEvent e) {

				Thread.yield();

				ProgressBar.this.frame.invalidate();
				ProgressBar.this.frame.validate();
				ProgressBar.this.frame.repaint();
				ProgressBar.this.frame.paint(ProgressBar.this.frame.getGraphics());
				ProgressBar.this.frame.invalidate();
				ProgressBar.this.frame.validate();
				ProgressBar.this.frame.repaint();
			}

		});

		// Display the window.
		frame.pack();
		frame.setLocationRelativeTo(null);
		// Centred on screen, then shifted 100 pixels up and left.
		frame.setLocation(frame.getX() - 100, frame.getY() - 100);
		frame.setVisible(true);

	}

	public void setTaskOutputLine(String textLine) {
		taskOutput.append(textLine + newline);
		// Puts the caret just before the trailing newline, which scrolls to the newest line. The
		// length is at least 1 because a newline was just appended.
		taskOutput.setCaretPosition(taskOutput.getDocument().getLength() - 1);
	}


	public void setProgress(int value) {
		progressBar.setValue(value);
	}

	public int getProgress() {
		return progressBar.getValue();
	}

	/**
	 * Also echoes the line to standard output and forces layout and painting at once.
	 */
	public void setProgress(int value, String textLine) {
		setProgress(value);
		setTaskOutputLine(textLine);
		System.out.println(textLine);

		Thread.yield();

		frame.invalidate();
		frame.validate();
		frame.repaint();
		frame.paint(frame.getGraphics());
		frame.invalidate();
		frame.validate();
		frame.repaint();
	}

	public void refresh() {
		frame.paint(frame.getGraphics());
	}

	public void increment(String textLine) {
		setTaskOutputLine(textLine);
		increment();
	}


	public void setMaximum(int max) {
		progressBar.setMaximum(max);
	}

	public boolean isUsePercentage() {
		return usePercentage;
	}

	public void setUsePercentage(boolean usePercentage) {
		this.usePercentage = usePercentage;
	}

	/**
	 * With decrement set, steps down by one instead. JProgressBar clamps values to its range, so
	 * with a maximum of 10, a value of 10 stays 10 after another increment.
	 */
	public void increment() {
		if (isDecrement()) {
			decrement();
		} else {
			int value = progressBar.getValue() + 1;
			increment(value);
		}
	}

	/**
	 * Both branches leave the bar at value; decrement mode only changes which method sets it.
	 */
	public void increment(int value) {
		if (isDecrement()) {
			decrement(value);
		} else {
			progressBar.setValue(value);

			if (!isUsePercentage()) {
				progressBar.setString(value + "");
			}

			Thread.yield();
			Graphics graphics = frame.getGraphics();
			frame.paint(graphics);
			if (graphics != null) {
				graphics.dispose();
			}
		}
	}

	public void decrement() {
		int value = progressBar.getValue() - 1;
		decrement(value);
	}

	public void decrement(int value) {
		progressBar.setValue(value);

		if (!isUsePercentage()) {
			progressBar.setString(value + "");
		}

		Thread.yield();
		Graphics graphics = frame.getGraphics();
		frame.paint(graphics);
		if (graphics != null) {
			graphics.dispose();
		}
	}

	/**
	 * Resets to the minimum and shows the wait cursor, which end or enableStopButton clears.
	 */
	public void start() {
		progressBar.setValue(progressBar.getMinimum());
		frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		frame.paint(frame.getGraphics());
	}


	public boolean isDecrement() {
		return decrement;
	}

	public void setDecrement(boolean decrement) {
		this.decrement = decrement;
	}

	/**
	 * Hides the frame without disposing it, so it can be shown again.
	 */
	public void end() {
		frame.setCursor(null);
		frame.setVisible(false);
	}


	public void showStopButton(String text) {
		stopButton.setText(text);
		stopButton.setVisible(true);
	}

	public void hideStopButton() {
		stopButton.setVisible(false);
	}

	public void enableStopButton() {
		frame.setCursor(null);
		stopButton.setEnabled(true);
	}

	public void disableStopButton() {
		stopButton.setEnabled(false);
	}

	/**
	 * DataPipe must be a PropertyChangeListener; registering it for PROPERTY_STOP_BUTTON lets it
	 * learn of stop requests.
	 */
	public void addPropertyChangeListener(String propertyStopButton,
			DataPipe dataPipe) {
		super.addPropertyChangeListener(propertyStopButton, dataPipe);
	}
}
