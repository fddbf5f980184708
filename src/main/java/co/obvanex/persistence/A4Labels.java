/*
 * Supplies the layout settings and the SQL for two A4 label sheet formats, each looked up by its
 * display name. Every per-format array is indexed in parallel with A4LABELS_NAME, so a name's
 * position selects its settings, and any name not found falls back to zero or black.
 * getA4LabelsSQL builds one query per format and quantity mode, and the optional pack and
 * supplier-code columns change both the select list and the group-by positions.
 */
package co.obvanex.persistence;

import java.awt.Color;
import java.util.HashMap;

public class A4Labels {
	/**
	 * Filled by the constructor with each format name mapped to itself, including the trailing
	 * empty name.
	 */
	private HashMap a4LabelsFormats = new HashMap();
	
	public static final String BARCODE_COLUMN_PREFIX = "!barcode!:";
	/**
	 * A format's position in this array is the index used in every parallel array below, so adding
	 * a format means adding an entry at the same position in each of them.
	 */
	public static final String[] A4LABELS_NAME = {
											"10. Standard Article List", 
											"20. Standard Article List with Price", 
											"",
											};
	
	/**
	 * The third entry pairs with the empty name and holds zeros, so a lookup of "" returns 0
	 * rather than the caller's fallback.
	 */
	private static final int[] A4LABELS_NUM_ACROSS = {3, 3, 0};
	private static final int[] A4LABELS_ROWS_PER_LABELS = {4, 4, 0};
	
	private static final int[] FONT_SIZE = {12, 12, 0};
	private static final float[] SPACE_BETWEEN_CELLS = {0f, 0f, 0f};
	
	/**
	 * Colours per format per output column; the format with price has one more column than the
	 * plain list.
	 */
	private static final Color[][] COLUMN_COLOUR = {
		{Color.DARK_GRAY, Color.DARK_GRAY, Color.BLACK, Color.BLACK},
		{Color.DARK_GRAY, Color.DARK_GRAY, Color.BLACK, Color.BLACK, Color.BLACK},
		new Color[] {},
		};
	/**
	 * Per-column size adjustments; only column 4 of the price format differs from zero.
	 */
	private static final int[][] COLUMN_SIZE_OFFSET = {
		{0, 0, 0, 0},
		{0, 0, 0, 0, 2},
		new int[] {},
		};
	
	public A4Labels () {
		for (int i = 0; i < A4LABELS_NAME.length; i++)
			a4LabelsFormats.put(A4LABELS_NAME[i], A4LABELS_NAME[i]);
	}
	
	public String[] getA4LabelsNames() {
		return A4LABELS_NAME; 
	}
	
	public static int getNumLabelsAcross(String a4LabelsName){
		return getA4LabelsAttribute (a4LabelsName, A4LABELS_NUM_ACROSS);
	}
	public static int getRowsPerA4Label(String a4LabelsName){
		return getA4LabelsAttribute (a4LabelsName, A4LABELS_ROWS_PER_LABELS);
	}

	public static int getCardFontSize(String a4LabelsName){
		return getA4LabelsAttribute (a4LabelsName, FONT_SIZE);
	}
	/**
	 * getA4LabelsAttribute only accepts int arrays, so this float lookup repeats the same name
	 * search.
	 */
	public static float getSpaceBetweenCells(String a4LabelsName){
		for (int i = 0; i < A4LABELS_NAME.length; i++)
			if (A4LABELS_NAME[i].equals(a4LabelsName))
				return SPACE_BETWEEN_CELLS[i];
		return 0f;
	}

	/**
	 * Returns the value at the first matching name's position, or 0 when the name is absent, which
	 * callers cannot tell apart from a stored 0.
	 */
	private static int getA4LabelsAttribute (String a4LabelsName, int[] results) {
		for (int i = 0; i < A4LABELS_NAME.length; i++)
			if (A4LABELS_NAME[i].equals(a4LabelsName))
				return results[i];
		return 0;
	}
	
	/**
	 * Returns null for any name other than the first two formats. The stock-movement variants
	 * contain two ? placeholders for the updated_on range, which the caller must bind. Other
	 * arguments are concatenated into the text, and a null name throws NullPointerException at the
	 * first equals call.
	 */
	public static String getA4LabelsSQL(String a4LabelsName, boolean stockMovementQty, 
			int fixedQty, int siteId, int tempRecordsGroupId, String defaultCurrencySymbol, 
			boolean includeOptions, boolean includePackQty, boolean includeSupplierCode){
		
		String sql = null;
		String sqlToIncludeOptions = "";
		String sqlToIncludePackQty = "";
		String packSizeColumn = "";
		String supplierCodeColumn = "";
		String groupByClause = "";
		
		if (includeOptions) // types 1010 and 1016, skipping articles linked to a type 1016 article
			sqlToIncludeOptions = " a.article_type_domain_id in (1010,1016) and not exists(select 1 " +
				"from vendor_article_clsfn vac1 inner join vendor_article va1 " +
				"on va1.vendor_article_id = vac1.vendor_article_id2 inner join article a1 " +
				"on a1.article_id = va1.article_id where vac1.vendor_article_id1 = va.vendor_article_id and a1.article_type_domain_id = 1016) ";
		else
			sqlToIncludeOptions = " a.article_type_domain_id = (1010)";
		
		// Both optional columns read from pva, so the preferred-vendor join is added once when
		// either column is requested.
		if (includePackQty || includeSupplierCode)
			sqlToIncludePackQty = "left outer join vendor_article pva on va.preferred_vendor_article_id = pva.vendor_article_id";
		
		if (includePackQty)
			packSizeColumn = ",'Pack Qty:'||cast(case when pva.min_qty_per_pack is null then 0 else pva.min_qty_per_pack end as Integer)";
		if (includeSupplierCode)
			supplierCodeColumn = ", (case when pva.vendor_article_code is null then '' else pva.vendor_article_code end) ";
		
		// Select positions are id, quantity, code and barcode, then the optional supplier code,
		// the description and the optional pack quantity. With both options, supplier code is 5
		// and pack is 7; with pack only, pack is 6; with supplier code only, it is 5.
		if (includePackQty && includeSupplierCode)
			groupByClause = ",5,7";
		else if (includePackQty)
			groupByClause = ",6";
		else if (includeSupplierCode)
			groupByClause = ",5";

		if (a4LabelsName.equals(A4LABELS_NAME[0])){
			// A fixedQty above zero is written as a literal, so every row gets that count;
			// otherwise the site quantities are summed, with a missing site row counted as 0. In
			// the stock-movement mode the quantity is accepted quantity for domain type 13 minus
			// that for type 14, limited to the listed reason codes.
			if (!stockMovementQty)
				sql = "select va.vendor_article_id, " + (fixedQty > 0? fixedQty + "": "sum(case when vas.quantity is null then 0 else vas.quantity end)") + ", " +
							"va.vendor_article_code, '" + BARCODE_COLUMN_PREFIX + "'||va.vendor_article_code " + supplierCodeColumn + ", va.short_description " + packSizeColumn +
						" from vendor_article va " +
							"left outer join vendor_article_site vas on vas.vendor_article_id = va.vendor_article_id and vas.site_id = " + siteId + " " + sqlToIncludePackQty + ", " +
							"article a, temp_record_list trl " +
						" where va.price > 0 and va.article_id = a.article_id and " + sqlToIncludeOptions +
							" and va.vendor_article_id = trl.id and trl.group_id = " + tempRecordsGroupId +
						" group by va.vendor_article_id, va.short_description, va.vendor_article_code, va.price " + groupByClause;
			else 
				sql = "select va.vendor_article_id, sum(case when d.domain_type_domain_id = 13 then sm.quantity_accepted else 0 end - " +
					"case when d.domain_type_domain_id = 14 then sm.quantity_accepted else 0 end), va.vendor_article_code, '" + BARCODE_COLUMN_PREFIX + "'||va.vendor_article_code " + supplierCodeColumn + ",va.short_description " + packSizeColumn +
						" from vendor_article va " + sqlToIncludePackQty + ", " +
								"article a,  temp_record_list trl, stock_movement sm, domain_data d " +
						" where va.price > 0 and va.article_id = a.article_id and " + sqlToIncludeOptions +
							" and va.article_id = sm.article_id and sm.reason_code_domain_id = d.domain_id and ((d.domain_type_domain_id = 13" +
							" and d.domain_id not in (1121,1122)) " +
							"or (d.domain_type_domain_id =14" +
							" and d.domain_id = 1137)) " +
							"and va.vendor_article_id = trl.id and trl.group_id = " + tempRecordsGroupId +
							" and sm.updated_on between ? and ? and sm.quantity_accepted > 0 " +
						" group by va.vendor_article_id, va.short_description, va.vendor_article_code, va.price " + groupByClause;
		}
		else if (a4LabelsName.equals(A4LABELS_NAME[1])){ // 20. Standard Article List with Price
			// Same as the plain list, plus a last column of the currency symbol and the price cast
			// to two decimals. That column is built from va.price, which is already grouped, so it
			// needs no extra group-by position.
			if (!stockMovementQty)
				sql = "select  va.vendor_article_id , " + (fixedQty > 0? fixedQty + "": "sum(case when vas.quantity is null then 0 else vas.quantity end)") + ", " +
						" va.vendor_article_code, '" + BARCODE_COLUMN_PREFIX + "'||va.vendor_article_code " + supplierCodeColumn + ", va.short_description " + packSizeColumn + " , '" + defaultCurrencySymbol +
						" '||CAST(CAST( va.price as DECIMAL(18,2)) as varchar(15))" +
						" from vendor_article va " +
							"left outer join vendor_article_site vas on vas.vendor_article_id = va.vendor_article_id and vas.site_id = " + siteId + " " + sqlToIncludePackQty + ", " +
							"article a, temp_record_list trl " +
						" where va.price > 0 and va.article_id = a.article_id and " + sqlToIncludeOptions +
							" and va.vendor_article_id = trl.id and trl.group_id = " + tempRecordsGroupId +
						" group by va.vendor_article_id, va.short_description, va.vendor_article_code, va.price " + groupByClause;
			else 
				sql = "select  va.vendor_article_id , sum(case when d.domain_type_domain_id = 13 then sm.quantity_accepted else 0 end - " +
					"case when d.domain_type_domain_id = 14 then sm.quantity_accepted else 0 end), va.vendor_article_code, '" + BARCODE_COLUMN_PREFIX + "'||va.vendor_article_code " + supplierCodeColumn + ", va.short_description " + packSizeColumn + ", '" + defaultCurrencySymbol +
					" '||CAST(CAST( va.price as DECIMAL(18,2)) as varchar(15)) " +
						" from vendor_article va " +sqlToIncludePackQty + ", " +
								"article a,  temp_record_list trl, stock_movement sm, domain_data d " +
						" where va.price > 0 and va.article_id = a.article_id and " + sqlToIncludeOptions +
							" and va.article_id = sm.article_id and sm.reason_code_domain_id = d.domain_id and ((d.domain_type_domain_id = 13" +
							" and d.domain_id not in (1121,1122)) " +
							"or (d.domain_type_domain_id =14" +
							" and d.domain_id = 1137)) " +
							"and va.vendor_article_id = trl.id and trl.group_id = " + tempRecordsGroupId +
							" and sm.updated_on between ? and ? and sm.quantity_accepted > 0 " +
						" group by va.vendor_article_id, va.short_description, va.vendor_article_code, va.price " + groupByClause;
		}
		// Stays null when neither format name matched, including the empty third name.
		return sql;
	}
	
	/**
	 * Black is returned when the name is unknown or col is past that format's colour list; for
	 * example, column 4 of the first format gives black.
	 */
	public static Color getColour(String a4LabelsName, int col){
		for (int i = 0; i < A4LABELS_NAME.length; i++)
			if (A4LABELS_NAME[i].equals(a4LabelsName)) {
				if (i < COLUMN_COLOUR.length && col < COLUMN_COLOUR[i].length)
					return COLUMN_COLOUR[i][col];
			}
		return Color.BLACK;
	}
	/**
	 * For example, the price format with col 4 gives 2, while any unknown name or out-of-range
	 * column gives 0.
	 */
	public static int getSizeOffset(String a4LabelsName, int col){
		for (int i = 0; i < A4LABELS_NAME.length; i++)
			if (A4LABELS_NAME[i].equals(a4LabelsName))
				if (i < COLUMN_SIZE_OFFSET.length && col < COLUMN_SIZE_OFFSET[i].length)
					return COLUMN_SIZE_OFFSET[i][col];
		return 0;
	}
}
