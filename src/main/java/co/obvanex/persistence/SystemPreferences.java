/*
 * Keeps user preferences in a properties file, preferences.ini, resolved against the working
 * directory. Construction loads the file; if it is missing, a fixed set of defaults is written and
 * the file is loaded again. Each setValue saves the whole property set and then reloads it from
 * disk, so after each change memory matches the file. The static article-option fields live only
 * in memory, are shared by every instance, and this class never saves them.
 */
package co.obvanex.persistence;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.tree.TreePath;

public class SystemPreferences {
	
	public static final String INI_FILE = "preferences.ini";
	
	// System preferences
	public static final String WEBSITE_LAST_USED = "RecentWebsite";
	public static final String CHANNEL_LAST_USED = "RecentChannel";
	
	// Label format preferences
	public static final String LABEL_FORMAT_LAST_USED_PRODUCT_LABEL = "RecentProductLabelFormat";
	public static final String LABEL_FORMAT_LAST_USED_CUSTOMER_LABEL = "RecentCustomerLabelFormat";
	public static final String LABEL_FORMAT_LEFT_MARGIN = "LabelFormatLeftMargin";
	public static final String LABEL_FORMAT_TOP_MARGIN = "LabelFormatTopMargin";
	public static final String LABEL_FORMAT_DENSITY = "LabelFormatDensity";
	public static final String LABEL_DEFAULT_PRINTER = "LabelDefaultPrinter";
	public static final String LAST_UPDATE_CHECK = "LastUpdateCheck";
	public static final String LAST_LABEL_PRINT_RUN = "LastLabelPrintRun";
	public static final String LAST_LABEL_PRINT_ERROR_LINE = "LastLabelPrintRunErrorLine";
	
	// Card format preferences
	public static final String CARD_FORMAT_LAST_USED = "CardFormatLastUsed";
	public static final String CARD_FORMAT_CARDS_ACROSS = "CardFormatCardsAcross";
	public static final String CARD_FORMAT_ROWS_DOWN = "CardFormatRowsDown";
	public static final String CARD_FORMAT_ROWS_HEADER = "CardFormatRowsHeader";
	public static final String CARD_FORMAT_ROWS_FOOTER = "CardFormatRowsFooter";
	public static final String CARD_FORMAT_FONT = "CardFormatFont";
	public static final String CARD_FORMAT_FONT_SIZE = "CardFormatFontSize";

	// A4 label format preferences
	public static final String A4LABEL_FORMAT_LAST_USED = "A4LabelFormatLastUsed";
	public static final String A4LABEL_FORMAT_LABELS_ACROSS = "A4LabelFormatCardsAcross";
	public static final String A4LABEL_FORMAT_LABELS_DOWN = "A4LabelFormatRowsDown";
	/**
	 * Stored keys follow the string values, not the constant names: the top margin is kept under
	 * A4LabelFormatRowsHeader and the side margins under A4LabelFormatRowsFooter. Changing a
	 * string loses values already saved under the old key.
	 */
	public static final String A4LABEL_FORMAT_TOP_MARGIN = "A4LabelFormatRowsHeader";
	public static final String A4LABEL_FORMAT_SIDE_MARGINS = "A4LabelFormatRowsFooter";
	public static final String A4LABEL_FORMAT_FONT = "A4LabelFormatFont";
	public static final String A4LABEL_FORMAT_FONT_SIZE = "A4LabelFormatFontSize";

	public static final String FASHION_LIST_VIEW_DISPLAY_HEADER = "FashionListViewDisplayHeader";

	// Multichannel scheduler configuration
	public static final String MULTICHANNEL_SCHEDULER_STATUS = "MultiChannelSchedulerStatus";
	public static final String MULTICHANNEL_SCHEDULER_TEST_INTERVAL = "MultichannelSchedulerTestInterval";
	public static final String MULTICHANNEL_TEST_OUTPUT = "MultichannelTestOutput";
	public static final String EBAY_SAND_BOX_MODE = "EbaySandBoxMode";
	public static final String MULTICAHNNEL_SCHEDULER_BACTH_ID = "MultiChannelSchedulerBatchID";

	// Last card label printing run
	public static final String LAST_CARD_PRINT_RUN = "LastCardPrintRun";
	
	// Last A4 label printing run
	public static final String LAST_A4LABEL_PRINT_RUN = "LastA4LabelPrintRun";
	
	// Last chosen carrier
	public static final String LAST_CHOSEN_CARRIER = "LastChosenCarrier";
	
	// Flight deck content panel preferences
	public static final String[] FLIGHTDECK_CONTENT_PANEL = new String[]{"FlightDeckContentPanel1", "FlightDeckContentPanel2", "FlightDeckContentPanel3", "FlightDeckContentPanel4"};

	// item options
	public static boolean ARTICLE_OPTIONS_DIALOG_EXPAND_ALL = true;
	/**
	 * Static and mutable, so every instance and caller sees the same list; it is not written to
	 * the ini file.
	 */
	public static ArrayList<TreePath> ARTICLE_OPTIONS_DIALOG_EXPANDED_STATE = new ArrayList<TreePath>();
	public static ArrayList<Integer> ARTICLE_OPTIONS_DIALOG_EXPANDED_IDS = new ArrayList<Integer>();
	

	/**
	 * getValue reads from this in-memory copy, not from disk.
	 */
	Properties ini = new Properties();
	
	public SystemPreferences() throws IOException {
		initialise();
	}

	/**
	 * Loads the preferences file, creating it with default values if it does not exist.
	 */
	public void initialise() throws IOException {
		FileInputStream fis = null;
		try {
			// Clearing first means keys removed from the file also disappear from memory on each
			// reload.
			ini.clear();
			fis = new FileInputStream(new File(INI_FILE));
	        ini.load(fis);
        } catch (FileNotFoundException fnfe) {
        	// Reached only when the file cannot be opened. Just this subset of keys gets defaults;
        	// others, such as the label density, stay absent and getValue returns null for them.
        	ini.setProperty(WEBSITE_LAST_USED, "0");
        	ini.setProperty(LABEL_FORMAT_LAST_USED_PRODUCT_LABEL, "");
        	ini.setProperty(LABEL_FORMAT_LAST_USED_CUSTOMER_LABEL, "");
        	ini.setProperty(LABEL_FORMAT_LEFT_MARGIN, "0");
        	ini.setProperty(LABEL_DEFAULT_PRINTER, "");
        	ini.setProperty(LABEL_FORMAT_TOP_MARGIN, "0");
        	ini.setProperty(LAST_UPDATE_CHECK, "0");
        	ini.setProperty(LAST_LABEL_PRINT_RUN, "0");
        	ini.setProperty(LAST_LABEL_PRINT_ERROR_LINE, "-1");
        	ini.setProperty(LAST_CARD_PRINT_RUN, "0");
        	ini.setProperty(CARD_FORMAT_LAST_USED, "");
        	ini.setProperty(CARD_FORMAT_CARDS_ACROSS, "2");
        	ini.setProperty(CARD_FORMAT_ROWS_DOWN, "6");
        	ini.setProperty(CARD_FORMAT_FONT, "helvetica");
        	ini.setProperty(CARD_FORMAT_FONT_SIZE, "12");
        	ini.setProperty(A4LABEL_FORMAT_LAST_USED, "");
        	ini.setProperty(A4LABEL_FORMAT_LABELS_ACROSS, "2");
        	ini.setProperty(A4LABEL_FORMAT_LABELS_DOWN, "6");
        	ini.setProperty(A4LABEL_FORMAT_FONT, "helvetica");
        	ini.setProperty(A4LABEL_FORMAT_FONT_SIZE, "12");
        	ini.setProperty(CHANNEL_LAST_USED, "WTH");
        	ini.setProperty(EBAY_SAND_BOX_MODE, "false");
        	ini.setProperty(LAST_CHOSEN_CARRIER, "7908");
        	// write creates the file and the recursive call then loads it. If creating the file
        	// fails, write throws and the exception leaves initialise.
        	write();
        	initialise();
        } finally {
        	// fis stays null when opening failed, so close is skipped on the defaults path.
        	if ( fis != null )
        		fis.close();
        }
		
	}

	public void write() throws IOException {
		FileOutputStream fos = null;
		try {
			// Replaces the whole file with the current in-memory set. A failure while closing is
			// ignored, but failures while opening or storing propagate.
			fos = new FileOutputStream(new File(INI_FILE));
			ini.store(fos, null);
		} finally {
			try { if ( fos != null ) fos.close(); } catch (IOException ioe) { /* ignore */}
		}
	}

	public Object getValue(String key) {
		// Returns null for an absent key; present values are Strings because they come only from
		// load and setProperty.
		return ini.get(key);
	}

	public void setValue(String key, String value) throws IOException {
		// Memory changes first. If write throws, the new value stays in memory but not in the
		// file, and the reload is skipped. Each call rewrites and rereads the whole file.
		ini.setProperty(key, value);
		write();
		initialise();
	}
	
}
