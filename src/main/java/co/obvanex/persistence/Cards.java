/*
 * Holds fixed layout settings and the report query for two kinds of point-of-sale display card on
 * A4. A card is picked by its exact name in CARD_NAME, and that name's position selects the
 * matching entry in each parallel settings array. Lookups scan CARD_NAME and fall back to 0 or
 * black when no name matches. getCardSQL builds a select whose columns feed a card: a quantity, a
 * code, text columns and a price string, with the quantity taken either from site stock or from
 * stock movements in a date range.
 */
package co.obvanex.persistence;

import java.awt.Color;
import java.util.HashMap;

public class Cards {
	
	private HashMap cardFormats = new HashMap();
	
	public Cards(){
		
		for (int i = 0; i < CARD_NAME.length; i++) {
			String cardName = CARD_NAME[i];
			cardFormats.put(cardName, cardName);
			
		}
	}
	
	/**
	 * The position of a name here is the index into CARD_NUM_ACROSS, CARD_ROWS_PER_CARD,
	 * FONT_SIZE, SPACE_BETWEEN_CELLS, COLUMN_COLOUR and COLUMN_SIZE_OFFSET, so adding a name means
	 * adding a value at the same position in each; getCardSQL also tests positions 0 and 1
	 * directly.
	 */
	public static final String[] CARD_NAME = new String[]{ "10. Standard Point of sale display cards on A4","20. Point of sale display cards for branded stock on A4", ""};
	
	//these arrays should always be ordered the same as the names of the cards
	private final static int[] CARD_NUM_ACROSS = {3,5,0};
	/**
	 * The first card gets 3 across and 3 rows at font size 12, the second 5 across and 4 rows at
	 * size 8.
	 */
	private final static int[] CARD_ROWS_PER_CARD = {3,4,0};
	private final static int[] FONT_SIZE = {12,8,0};

	
	private final static float[] SPACE_BETWEEN_CELLS = {5.2f, 0, 0};

	/**
	 * One colour per result column of the card's query, indexed by column: the second card's third
	 * column is blue and its fifth red.
	 */
	private final static Color[][] COLUMN_COLOUR = { {Color.BLACK, Color.DARK_GRAY, Color.BLACK, Color.BLACK}, {Color.BLACK, Color.BLACK, Color.BLUE, Color.BLACK, Color.RED}, {}};
	/**
	 * Same shape as COLUMN_COLOUR; only the first card's fourth column (index 3) is non-zero, at
	 * 2.
	 */
	private final static int[][] COLUMN_SIZE_OFFSET = { {0,0,0, 2}, {0,0,0,0,0}, {}};
	
	
	
	public String[] getCardNames(){
		return CARD_NAME;
	}
	
	/**
	 * Example: getNumCardsAcross(CARD_NAME[1]) finds index 1 and returns 5; a name not in the list
	 * returns 0.
	 */
	public static int getNumCardsAcross(String cardName){
		return getCardAttribute(cardName, CARD_NUM_ACROSS);
	}
	
	public static int getRowsPerCard(String cardName){
		return getCardAttribute(cardName, CARD_ROWS_PER_CARD);
	}
	
	public static int getCardFontSize(String cardName){
		return getCardAttribute(cardName, FONT_SIZE);
	}
	
	public static float getSpaceBetweenCells(String cardName){
		for (int i = 0; i < CARD_NAME.length; i++) {
			if(CARD_NAME[i].equals(cardName)){
				return SPACE_BETWEEN_CELLS[i];
			}				
		}
		return 0;
	}
	
	/**
	 * Scans with String.equals on the stored name, so matching is exact and case-sensitive, a null
	 * cardName never matches, and the first matching index wins.
	 */
	private static int getCardAttribute(String cardName, int[] results){
		for (int i = 0; i < CARD_NAME.length; i++) {
			if(CARD_NAME[i].equals(cardName)){
				return results[i];
			}				
		}
		return 0;
	}
	
	/**
	 * Returns null when cardName matches neither of the first two names. A null cardName throws
	 * NullPointerException at the first equals call. The price column is the currency symbol, a
	 * space and the price cast to two decimals, so symbol "$" and price 4.5 give "$ 4.50".
	 */
	public static String getCardSQL(String cardName, boolean stockMovementQty, int fixedQty, int siteId, int tempRecordsGroupId, String defaultCurrencySymbol){
		String sql = null;
		
		if(cardName.equals(CARD_NAME[0])){
			if(!stockMovementQty){
				// The first column is the literal fixedQty when it is above 0 (fixedQty 3 gives
				// "select 3, ..."). Otherwise it is the summed site quantity, with a missing row
				// counted as 0. The left join keeps articles that have no row for siteId.
				sql = new StringBuilder()
						  .append("select ")
					      .append(fixedQty > 0? fixedQty: "sum(case when vas.quantity is null then 0 else vas.quantity end)").append(", va.vendor_article_code, va.short_description, ' ', '").append(defaultCurrencySymbol).append(" '||CAST(CAST( va.price as DECIMAL(18,2)) as varchar(15))  " +
						  		" from vendor_article va left outer join vendor_article_site vas on vas.vendor_article_id = va.vendor_article_id and vas.site_id = ").append(siteId).append(", article a, temp_record_list trl " +						  		
						  		" where va.price > 0 and va.article_id = a.article_id and a.").append("article_type_domain_id").append(" in (").append(1010).append(",").append(1016).append(")" +
						  		" and va.vendor_article_id = trl.id and trl.group_id = ").append(tempRecordsGroupId).append(" group by va.short_description, va.vendor_article_code, va.price ").toString();
			}else{
				// The quantity is type 13 movements minus type 14 ones, counting type 13 only
				// outside domain ids 1121 and 1122 and type 14 only for domain 1137. siteId is not
				// used here, and the caller must bind the range start and end before executing.
				sql = new StringBuilder()
						  .append("select ")
					      .append("sum(case when d.domain_type_domain_id = ").append(13).append(" then sm.quantity_accepted else 0 end - case when d.domain_type_domain_id = ").append(14).append(" then sm.quantity_accepted else 0 end), va.vendor_article_code, va.short_description, ' ', '").append(defaultCurrencySymbol).append(" '||CAST(CAST( va.price as DECIMAL(18,2)) as varchar(15)) " +
						  		" from vendor_article va, article a,  temp_record_list trl, stock_movement sm, domain_data d " +						  		
						  		" where va.price > 0 and va.article_id = a.article_id and a.").append("article_type_domain_id").append(" in (").append(1010).append(",").append(1016).append(")" +
						  		" and va.article_id = sm.article_id and sm.reason_code_domain_id = d.domain_id and ((d.domain_type_domain_id = ").append(13).append(" and d.domain_id not in (").append(1121).append(",").append(1122).append(")" +
										") or (d.domain_type_domain_id =").append(14).append(" and d.domain_id = ").append(1137).append("))" +
						  		" and va.vendor_article_id = trl.id and trl.group_id = ").append(tempRecordsGroupId).append(
						  		" and sm.updated_on between ? and ? and sm.quantity_accepted > 0 " +
						  		" group by va.short_description, va.vendor_article_code, va.price ").toString();
				
			}
		}else if(cardName.equals(CARD_NAME[1])){
			// The code comes from the preferred vendor article and the description from its vendor
			// through inner joins, so articles lacking either are left out. The price string also
			// carries the site stock in brackets, as in "$ 4.50  (7)".
			if(!stockMovementQty){
				sql = new StringBuilder()
						  .append("select ")
					      .append(fixedQty > 0? fixedQty: "sum(case when vas.quantity is null then 0 else vas.quantity end)").append(", pva.vendor_article_code, v.vendor_description, va.short_description, '").append(defaultCurrencySymbol).append(" '||CAST(CAST( va.price as DECIMAL(18,2)) as varchar(15))||'  ('||CAST(sum(case when vas.quantity is null then 0 else vas.quantity end) as INTEGER)||')'  " +
						  		" from vendor_article va left outer join vendor_article_site vas on vas.vendor_article_id = va.vendor_article_id and vas.site_id = ").append(siteId).append(", vendor_article pva , vendor v, article a, temp_record_list trl " +						  		
						  		" where pva.vendor_article_id = va.preferred_vendor_article_id and v.vendor_id = pva.vendor_id and va.price > 0" +
						  		" and va.article_id = a.article_id and a.").append("article_type_domain_id").append(" in (").append(1010).append(",").append(1016).append(")" +
						  		" and va.vendor_article_id = trl.id and trl.group_id = ").append(tempRecordsGroupId).append(
						  		" group by pva.vendor_article_code, v.vendor_description, va.short_description, va.price ").toString();								
			}else{
				// Sums the net accepted movement quantity per article (type 13 adds, type 14
				// subtracts) and groups on the code, text columns and price. The two '?'
				// placeholders bound the updated_on range.
				sql = new StringBuilder()
						  .append("select sum(sm.quantity_accepted), pva.vendor_article_code, v.vendor_description, va.short_description, '").append(defaultCurrencySymbol).append(" '||CAST(CAST( va.price as DECIMAL(18,2)) as varchar(15))||'  ('||CAST(sum(case when vas.quantity is null then 0 else vas.quantity end) as INTEGER)||')'  " +
						  		" from vendor_article va left outer join vendor_article_site vas on vas.vendor_article_id = va.vendor_article_id and vas.site_id = ").append(siteId).append(", article a,  temp_record_list trl, vendor_article pva , vendor v, " +
						  		" (select sm.article_id, sum(case when d.domain_type_domain_id = ").append(13).append(" then sm.quantity_accepted else 0 end - case when d.domain_type_domain_id = ").append(14).append(" then sm.quantity_accepted else 0 end) as quantity_accepted" +
						  		" from stock_movement sm, domain_data d where sm.reason_code_domain_id = d.domain_id and (d.domain_type_domain_id = ").append(13).append(" or (d.domain_type_domain_id = ").append(14).append(" and d.domain_id = ").append(1137).append("))" +
						  		" and sm.updated_on between ? and ? and sm.quantity_accepted > 0 group by sm.article_id) sm " +
						  		" where pva.vendor_article_id = va.preferred_vendor_article_id and v.vendor_id = pva.vendor_id and va.price > 0 and va.article_id = a.article_id and a.").append("article_type_domain_id").append(" in (").append(1010).append(",").append(1016).append(")" +
						  		" and va.article_id = sm.article_id and va.vendor_article_id = trl.id and trl.group_id = ").append(tempRecordsGroupId).append(
						  		" group by pva.vendor_article_code, v.vendor_description, va.short_description, va.price").toString();								
			}
		}

		System.out.println("sql 232322: " + sql);
		
		return sql;		
	}
	
	/**
	 * An unknown or null name, or a col at or past the row's length, falls through to black; col 4
	 * of the first card, which has four colours, gives black.
	 */
	public static Color getColour(String cardName, int col){
		for (int i = 0; i < CARD_NAME.length; i++) {
			if(CARD_NAME[i].equals(cardName) && i < COLUMN_COLOUR.length){
				Color[] colour = COLUMN_COLOUR[i];
				if(col < colour.length){
					return colour[col];
				}
			}				
		}
		return Color.BLACK;
	}
	
	/**
	 * Same lookup as getColour but over COLUMN_SIZE_OFFSET, with 0 as the fallback;
	 * getSizeOffset(CARD_NAME[0], 3) returns 2.
	 */
	public static int getSizeOffset(String cardName, int col){
		for (int i = 0; i < CARD_NAME.length; i++) {
			if(CARD_NAME[i].equals(cardName) && i < COLUMN_SIZE_OFFSET.length){
				int[] size = COLUMN_SIZE_OFFSET[i];
				if(col < size.length){
					return size[col];
				}
			}				
		}
		return 0;
	}
	
	
}
