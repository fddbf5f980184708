package co.obvanex.ui;

import java.awt.Color;

/**
 * Colours shared by the Swing windows and the PDF report writers.
 */
public class UIConstants {

	/** text of warnings and tickers on the splash and maintenance windows */
	public static final Color HIGHLIGHT_BACKGROUND_DARK_PINK = new Color(176, 23, 99);

	/** background of a table that cannot be used at the moment */
	public static final Color HIGHLIGHT_BACKGROUND_TABLE_INACTIVE = new Color(230, 230, 230);

	/** column heading cells and rules of a report */
	public static final Color HIGHLIGHT_BACKGROUND_REPORT_HEADER = new Color(204, 218, 236);

	/** the totals row of a report */
	public static final Color HIGHLIGHT_BACKGROUND_REPORT_FOOTER = new Color(236, 241, 248);

	/** the end of report line and the totals' text */
	public static final Color HIGHLIGHT_END_OF_REPORT = new Color(51, 76, 128);

}
