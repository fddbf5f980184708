/*
 * Holds the option rows of one article as Hashtables keyed by the COL_ column names, along with
 * master and option article ids, an option pair vector and a list type that callers set. Each row
 * gives an option header and an option, plus, under COL_PARENT_PAIRS, a list of Pairs whose first
 * value is a header and second an option.
 * populateAllOptionsByOptionHdrListAndAllOptionHdrByOptionsList indexes every header/option
 * combination from the rows and their parent pairs into two tables.
 * getEbayVariationNameValueListArrayTypes turns these tables into eBay name/value lists, and
 * containsSameWordsAsOptionHdr checks a name against the same headers.
 */
package co.obvanex.model.utils.multichannel;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.StringHelper;

import com.ebay.soap.eBLBaseComponents.NameValueListArrayType;
import com.ebay.soap.eBLBaseComponents.NameValueListType;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class ArticleOptionsHandler extends ArrayList<Hashtable<String, Object>> {
	
	private static final long serialVersionUID = -8360702500604120349L;
	public static final String COL_VENDOR_ARTICLE_ID = "vendor_article_id";
	public static final String COL_VENDOR_ARTICLE_CLSFN_ID = "vendor_article_clsfn_id";
	public static final String COL_MASTER_VENDOR_ARTICLE_ID = "master_vendor_article_id";
	public static final String COL_PARENT_VENDOR_ARTICLE_ID = "parent_vendor_article_id";
	public static final String COL_OPTION_ID = "option_id";
	public static final String COL_OPTION_HDR_DESCRIPTION = "option_hdr_description";
	public static final String COL_OPTION_DESCRIPTION = "option_description";
	public static final String COL_VENDOR_ARTICLE_CODE = "vendor_article_code";
	public static final String COL_QTY = "qty";
	public static final String COL_PRICE = "price";
	public static final String COL_PRICE_ADJ = "price_adj";
	public static final String COL_PICTURE_BLOB_STORAGE_ID = "picture_blob_storage_id";
	public static final String COL_FULL_TEXT_BLOB_STORAGE_ID = "full_text_blob_storage_id";
	public static final String COL_PARENT_PAIRS = "parent_pairs";
	public static final String COL_OVERIDE_QTY = "overide_qty";
	public static final String COL_WEIGHT = "weight";
	int master_vendor_article_id=0;
	int option_vendor_article_id=0;
	Vector<Pair> optionPairVec = null; 
	/**
	 * Starts at -1, which equals none of the list-type constants below.
	 */
	int listType = -1;
	
	public static final int ADD_LIST_TYPE = 1;
	public static final int REVISE_LIST_TYPE = 2;
	public static final int RELIST_LIST_TYPE = 3;
	
	public int getMasterVendorArticleId() {
		return master_vendor_article_id;
	}

	public void setMasterVendorArticleId(int master_vendor_article_id) {
		this.master_vendor_article_id = master_vendor_article_id;
	}
	public int getOptionVendorArticleId() {
		return option_vendor_article_id;
	}

	public void setOptionVendorArticleId(int option_vendor_article_id) {
		this.option_vendor_article_id = option_vendor_article_id;
	}
	public Vector<Pair> getOptionPairVec() {
		return optionPairVec;
	}

	public void setOptionPairVec(Vector<Pair> optionPairVec) {
		this.optionPairVec = optionPairVec;
	}

	public int getListType() {
		return listType;
	}

	public void setListType(int listType) {
		this.listType = listType;
	}

	/**
	 * Joins each row's Hashtable text followed by " [eol] "; an empty handler gives an empty
	 * string.
	 */
	@Override
	public String toString() {
		String retVal = "";
		for (Hashtable<String, Object> row : this) {
			retVal +=  row + " [eol] "; 
		}
		return retVal;
	}

	/**
	 * Fills both tables in place, adding to any entries they already hold; every row needs a
	 * non-null COL_PARENT_PAIRS list, since the loop iterates it without a check. Example: rows
	 * Color/Red and Color/Blue, both with parent pair (Size, L), give Color -> [Red, Blue] and
	 * Size -> [L], plus Red -> Color, Blue -> Color and L -> Size.
	 */
	@SuppressWarnings("unchecked")
	public void populateAllOptionsByOptionHdrListAndAllOptionHdrByOptionsList(
			Hashtable<String, ArrayList<String>> optionsByOptionHdr, 
			Hashtable<String, String> optionHdrsByOption) {
	
		for (Hashtable<String, Object> row : this) {
			
			ArrayList<Pair> parentPairs = (ArrayList<Pair>) row.get(COL_PARENT_PAIRS);
			
			// Appending through StringBuilder turns an absent column into the text "null" rather
			// than failing.
			String optionHdr = new StringBuilder().append(row.get(ArticleOptionsHandler.COL_OPTION_HDR_DESCRIPTION)).toString();
			String option = new StringBuilder().append(row.get(ArticleOptionsHandler.COL_OPTION_DESCRIPTION)).toString();

			if (!optionsByOptionHdr.containsKey(optionHdr)) {
				optionsByOptionHdr.put(optionHdr, new ArrayList<String>());
			}
			if (!optionsByOptionHdr.get(optionHdr).contains(option)) {
				optionsByOptionHdr.get(optionHdr).add(option);
			}
			// The first header seen for an option is kept; a later header with the same option
			// text does not replace it.
			if (!optionHdrsByOption.containsKey(option)) {
				optionHdrsByOption.put(option, optionHdr);
			}
			for (Pair parentPair : parentPairs) {
				
				// Each Pair holds a header at index 0 and an option at index 1; the casts require
				// both to be Strings.
				optionHdr = (String) parentPair.get(0);
				option = (String) parentPair.get(1);
				
				// populate optionsByOptionHdr
				if (!optionsByOptionHdr.containsKey(optionHdr)) {
					optionsByOptionHdr.put(optionHdr, new ArrayList<String>());
				}
				if (!optionsByOptionHdr.get(optionHdr).contains(option)) {
					optionsByOptionHdr.get(optionHdr).add(option);
				}
				// populate optionHdrsByOption
				if (!optionHdrsByOption.containsKey(option)) {
					optionHdrsByOption.put(option, optionHdr);
				}
			}
		}
		
	}
	/**
	 * Builds one NameValueListType per distinct header, whose values are that header's options in
	 * first-seen order without duplicates. Headers come from Hashtable key iteration, so their
	 * order in the array need not follow the row order; with no rows the result holds an empty
	 * array.
	 */
	public NameValueListArrayType getEbayVariationNameValueListArrayTypes() {
		
		NameValueListArrayType nameValueListArrayType = new NameValueListArrayType();

		ArrayList<NameValueListType> optionHrsDescsAL = new ArrayList<NameValueListType>();

		Hashtable<String, ArrayList<String>> optionsByOptionHdr = new Hashtable<String, ArrayList<String>>();
		Hashtable<String, String> optionHdrsByOption = new Hashtable<String, String>();
		
		populateAllOptionsByOptionHdrListAndAllOptionHdrByOptionsList(optionsByOptionHdr, optionHdrsByOption);
		
		for (String optionHdr : optionsByOptionHdr.keySet()) {
			NameValueListType nameValueListType = new  NameValueListType();
			nameValueListType.setName(optionHdr);
			
			 ArrayList<String> optionsAl = optionsByOptionHdr.get(optionHdr);
			 String[] options = new String[optionsAl.size()];
			 int idx = 0;
			 for (String option : optionsAl) {
				options[idx] = option;
				idx++;
			}
			 nameValueListType.setValue(options);
			 optionHrsDescsAL.add(nameValueListType);
		}

		NameValueListType[] optionHdrs = new NameValueListType[optionHrsDescsAL.size()];
		int idx = 0;
		for (NameValueListType optionHdrDesc : optionHrsDescsAL) {
			optionHdrs[idx] = optionHdrDesc;
			idx++;
		}
		
		nameValueListArrayType.setNameValueList(optionHdrs);
		return nameValueListArrayType;
	}
	/**
	 * Returns true if any row header or parent-pair header equals name when forceExactMatch is
	 * set, or otherwise passes StringHelper.containsSameWords with its third argument true. Stops
	 * at the first match and returns false for a null name or no rows. As in the populate method,
	 * each row needs a non-null COL_PARENT_PAIRS list.
	 */
	@SuppressWarnings("unchecked")
	public boolean containsSameWordsAsOptionHdr(String name, boolean forceExactMatch) {
		
		if (name==null) {
			return false;
		}
		for (Hashtable<String, Object> row : this) {
			String optionHdr = new StringBuilder().append(row.get(ArticleOptionsHandler.COL_OPTION_HDR_DESCRIPTION)).toString();
			if (forceExactMatch) {
				if (name.equals(optionHdr)) {
					return true;
				}
			}
			else {
				if (StringHelper.containsSameWords(optionHdr, name, true)) {
					return true;
				}
			}
			ArrayList<Pair> parentPairs = (ArrayList<Pair>) row.get(COL_PARENT_PAIRS);
			for (Pair parentPair : parentPairs) {
				optionHdr = (String) parentPair.get(0);
				if (forceExactMatch) {
					if (name.equals(optionHdr)) {
						return true;
					}
				}
				else {
					if (StringHelper.containsSameWords(optionHdr, name, true)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
	
}
