/*
 * Reports progress to the console only: each progress change prints a timestamped line with the
 * value, and text lines go straight to standard output. The value is kept in currentProgressValue,
 * so increment and decrement step from the last value set, with no range or maximum. Stop-button,
 * cursor, visibility and refresh calls do nothing, so registered listeners are never notified.
 */
package co.obvanex.model.utils;

import co.obvanex.model.website.utils.DataPipe;

import java.awt.Cursor;
import java.text.SimpleDateFormat;

public class ProgressBarLogOnly implements ProgressBarOutput {
	
	boolean decrement = false;
	/**
	 * Stored and returned, but printing never reads it.
	 */
	boolean usePercentage = true;
	int currentProgressValue = 0;

	public void setTaskOutputLine(String textLine) {
		System.out.println(textLine);
	}

	public void setProgress(int value) {
		// A new formatter per call, using 24-hour time.
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		currentProgressValue = value;
		
		System.out.println(sdf.format(System.currentTimeMillis()) + "  Progress: " + value);
	}

	public int getProgress() {
		return this.currentProgressValue;
	}

	public void setProgress(int value, String textLine) {
		setProgress(value);
		setTaskOutputLine(textLine);
	}

	public void refresh() {
	}

	public void increment(String textLine) {
		setTaskOutputLine(textLine);
		increment();
	}


	public void setMaximum(int max) {
	}

	public boolean isUsePercentage() {
		return usePercentage;
	}

	public void setUsePercentage(boolean usePercentage) {
		this.usePercentage = usePercentage;
	}

	public void increment() {
		if (isDecrement()) {
			decrement();
		} else {
			int value = this.currentProgressValue + 1;
			increment(value);
		}
	}

	public void increment(int value) {
		if (isDecrement()) {
			decrement(value);
		} else {
			setProgress(value);
		}
	}

	public void decrement() {
		int value = this.currentProgressValue - 1;
		decrement(value);
	}

	public void decrement(int value) {
		// Only records and prints the new value, so stepping down from 5 prints Progress: 4.
		setProgress(value);
	}

	public void start() {
		setProgress(0);
	}


	public boolean isDecrement() {
		return decrement;
	}

	public void setDecrement(boolean decrement) {
		this.decrement = decrement;
	}

	public void end() {
	}


	public void showStopButton(String text) {
	}

	public void hideStopButton() {
	}

	public void enableStopButton() {
	}

	public void disableStopButton() {
	}

	public void setCursor(Cursor predefinedCursor) {
	}

	public void setVisible(boolean visible) {
	}

	public void addPropertyChangeListener(String propertyStopButton,
			DataPipe dataPipe) {
	}
}
