package co.obvanex.ui.utils;

import java.awt.BorderLayout;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.DateFormatter;

/**
 * A date entry field in the given date format, with an optional label before it.
 */
public class DatePanel extends JPanel {

	private static final long serialVersionUID = -6051377317853916338L;

	public CalendarPanel calendarPanel;

	/**
	 * @param date the date shown first
	 * @param dateFormat a SimpleDateFormat pattern, e.g. dd/MM/yyyy
	 * @param readOnly the date cannot be typed over
	 * @param allowEmpty clearing the text sets the date to null instead of restoring the last one
	 * @param labelText shown before the field unless empty
	 */
	public DatePanel(Date date, String dateFormat, boolean readOnly, boolean allowEmpty, String labelText) {
		super(new BorderLayout(5, 0));
		setOpaque(false);
		calendarPanel = new CalendarPanel(date, dateFormat, allowEmpty);
		calendarPanel.input.setEditable(!readOnly);
		if (labelText != null && !labelText.equals(""))
			add(new JLabel(labelText), BorderLayout.WEST);
		add(calendarPanel, BorderLayout.CENTER);
	}

	public void setToolTipText(String text) {
		super.setToolTipText(text);
		calendarPanel.input.setToolTipText(text);
	}

	/**
	 * Holds the formatted field; its value is a Date or null.
	 */
	public static class CalendarPanel extends JPanel {

		private static final long serialVersionUID = 2071524390582130951L;

		public JFormattedTextField input;

		public CalendarPanel(Date date, String dateFormat, final boolean allowEmpty) {
			super(new BorderLayout());
			setOpaque(false);
			DateFormatter formatter = new DateFormatter(new SimpleDateFormat(dateFormat)) {
				private static final long serialVersionUID = 1L;

				public Object stringToValue(String text) throws ParseException {
					if (allowEmpty && (text == null || text.trim().equals("")))
						return null;
					return super.stringToValue(text);
				}
			};
			input = new JFormattedTextField(formatter);
			input.setColumns(dateFormat.length() + 1);
			input.setValue(date);
			add(input, BorderLayout.CENTER);
		}
	}

}
