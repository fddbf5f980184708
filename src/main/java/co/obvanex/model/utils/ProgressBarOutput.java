/*
 * Common progress contract for ProgressBar, which shows a Swing window, and ProgressBarLogOnly,
 * which writes to the console, so callers can switch output without changing their calls.
 */
package co.obvanex.model.utils;

import co.obvanex.model.website.utils.DataPipe;

import java.awt.Cursor;

public interface ProgressBarOutput {
	void setCursor(Cursor predefinedCursor);

	void showStopButton(String text);

	void addPropertyChangeListener(String propertyStopButton,
			DataPipe dataPipe);

	void start();

	void setProgress(int value, String textLine);

	int getProgress();

	void end();

	void increment();

	void enableStopButton();

	void setDecrement(boolean decrement);

	void setUsePercentage(boolean usePercentage);

	void setVisible(boolean visible);

}
