/*
 * Loads the ".epl2" label templates found in two folders into two name-to-text maps when
 * constructed, and later turns a stored template into a finished layout by rewriting its
 * coordinate tokens. Products and customers are kept apart, and the boolean or int argument of
 * each getter picks the map. getLabelLayout scales each "?", "!" and "$" token by a divisor,
 * adding the left or top margin first to the first two kinds.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.StringHelper;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

public class Labels {
	/**
	 * Relative paths, so File resolves them against the process working directory.
	 */
	public static String LABEL_FOLDER_PRODUCTS = "formats/labels";
	public static String LABEL_FOLDER_CUSTOMER = "formats/labels/customer";
	
	/**
	 * Maps a file name with its last four characters removed to the file text with carriage
	 * returns and spaces stripped.
	 */
	private HashMap labelFormatsProducts = new HashMap();
	private HashMap labelFormatsCustomer;
	
	public Labels() {
		// Each map starts with an empty name mapped to empty text, so the name lists always
		// include one empty entry.
		labelFormatsProducts.put("", "");
		labelFormatsCustomer = new HashMap();
		labelFormatsCustomer.put("", "");
		
		// products
		File labelFolder = new File(LABEL_FOLDER_PRODUCTS);
		// listFiles returns null when the folder is missing or not a directory, and then no
		// product formats are loaded.
		if (labelFolder.listFiles() != null) {
			for (int i = 0; i < labelFolder.listFiles().length; i++) {
				File formatFile = labelFolder.listFiles()[i];
				if (!formatFile.isDirectory() && formatFile.getName().endsWith(".epl2")) {
					String formatContent = null;
					try {
						formatContent = new String(FileHelper.readSmallFile(formatFile));
					} catch (IOException e) {
						// A file that fails to read is reported and skipped; the other files still
						// load.
						ExceptionManager.handleException(null, e);
						formatContent = null;
					}
					formatContent = StringHelper.replace(formatContent, "\r", "");
					formatContent = StringHelper.replace(formatContent, " ", "");
					if (formatContent != null) {
						String formatName = formatFile.getName();
						// Removes four characters, so "box.epl2" is stored as "box.".
						if (formatName.length() > 4) {
							formatName = formatName.substring(0, formatName.length() - 4);
						}
						labelFormatsProducts.put(formatName, formatContent);
					}
				}
			}
		}
		
		// customer
		labelFolder = new File(LABEL_FOLDER_CUSTOMER);
		// Same loading steps as for products, but filling the customer map.
		if (labelFolder.listFiles() != null) {
			for (int i = 0; i < labelFolder.listFiles().length; i++) {
				File formatFile = labelFolder.listFiles()[i];
				if (!formatFile.isDirectory() && formatFile.getName().endsWith(".epl2")) {
					String formatContent = null;
					try {
						formatContent = new String(FileHelper.readSmallFile(formatFile));
					} catch (IOException e) {
						ExceptionManager.handleException(null, e);
						formatContent = null;
					}
					formatContent = StringHelper.replace(formatContent, "\r", "");
					formatContent = StringHelper.replace(formatContent, " ", "");
					if (formatContent != null) {
						String formatName = formatFile.getName();
						if (formatName.length() > 4) {
							formatName = formatName.substring(0, formatName.length() - 4);
						}
						labelFormatsCustomer.put(formatName, formatContent);
					}
				}
			}
		}
	}
	
	public String[] getLabelNames() {
		return getLabelNames(1);
	}
	
	// 1 = product labels, 2 = customer labels
	public String[] getLabelNames(int labelType) {
		if (labelType == 1) {
			return ArrayHelper.convertObjectArrayToStringArray(labelFormatsProducts.keySet().toArray());
		}
		else if (labelType == 2) {
			return ArrayHelper.convertObjectArrayToStringArray(labelFormatsCustomer.keySet().toArray());
		}
		else {
			return null;
		}
	}
	
	/**
	 * An unknown name yields the text "null", since string concatenation renders a null value that
	 * way.
	 */
	public String getLabelLayout(String labelName, int topMargin, int leftMargin, boolean productLabel, float divisor) {
		String format = "";
		if (productLabel) {
			format = "" + labelFormatsProducts.get(labelName);
		}
		else {
			format = "" + labelFormatsCustomer.get(labelName);
		}
		// Each token runs from its marker to the next comma or newline, or to the end of the text,
		// and must parse as an int or parseInt throws. Example: "?10,!20,$5" with leftMargin 2,
		// topMargin 3 and divisor 1.5 becomes "18,34,7": (10+2)*1.5=18, (20+3)*1.5=34.5 truncated
		// to 34, and 5*1.5=7.5 truncated to 7.
		int nextToken = format.indexOf('?');
		while (nextToken > -1) {
			int followingComma = format.indexOf(',', nextToken);
			int followingEnter = format.indexOf('\n', nextToken);
			if (followingEnter > -1 && (followingComma < 0 || followingEnter < followingComma)) {
				followingComma = followingEnter;
			}
			if (followingComma < 0) {
				followingComma = format.length();
			}
			int xPos = Integer.parseInt(format.substring(nextToken + 1, followingComma));
			xPos = xPos + leftMargin;
			float newPos = divisor * xPos;
			xPos = (int) newPos;
			format = format.substring(0, nextToken) + xPos + format.substring(followingComma);
			// The search restarts from the start of the text because the replacement changes its
			// length; the marker itself is removed, so the loop ends.
			nextToken = format.indexOf('?');
		}
		nextToken = format.indexOf('!');
		while (nextToken > -1) {
			int followingComma = format.indexOf(',', nextToken);
			int followingEnter = format.indexOf('\n', nextToken);
			if (followingEnter > -1 && (followingComma < 0 || followingEnter < followingComma)) {
				followingComma = followingEnter;
			}
			if (followingComma < 0) {
				followingComma = format.length();
			}
			int yPos = Integer.parseInt(format.substring(nextToken + 1, followingComma));
			yPos = yPos + topMargin;
			float newYPos = divisor * yPos;
			yPos = (int) newYPos;
			format = format.substring(0, nextToken) + yPos + format.substring(followingComma);
			nextToken = format.indexOf('!');
		}
		// "$" tokens are scaled by the divisor only, with no margin added.
		nextToken = format.indexOf('$');
		while (nextToken > -1) {
			int followingComma = format.indexOf(',', nextToken);
			int followingEnter = format.indexOf('\n', nextToken);
			if (followingEnter > -1 && (followingComma < 0 || followingEnter < followingComma)) {
				followingComma = followingEnter;
			}
			if (followingComma < 0) {
				followingComma = format.length();
			}
			int pos = Integer.parseInt(format.substring(nextToken + 1, followingComma));
			float newPos = divisor * pos;
			pos = (int) newPos;
			format = format.substring(0, nextToken) + pos + format.substring(followingComma);
			nextToken = format.indexOf('$');
		}
		return format;
	}
}
