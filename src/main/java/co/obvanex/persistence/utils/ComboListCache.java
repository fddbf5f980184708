/*
 * Builds the value lists behind selection combos: each list is a Vector of row Vectors whose
 * element 0 is the stored id and element 1 is the display label. Rows come from the
 * PersistenceManager's table objects, whose getRows results are Hashtables keyed by
 * "alias.column", from direct JDBC queries, or from fixed values. Many lists add a sentinel row
 * with id -1 ("All", "None", a create-new entry or a placeholder), placed first in some lists and
 * last in others. Overloads fill in defaults and pass down to the most specific variant. Every
 * method builds a fresh list on each call; the only static state is a vendor dirty flag that is
 * kept here but never read by the list builders.
 */
package co.obvanex.persistence.utils;

import co.obvanex.model.datanavigation.QuerySet;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.NumberHelper;
import co.obvanex.persistence.Channel;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.ListClassClsfn;
import co.obvanex.persistence.ListClassHdr;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.ReportsFlightDeck;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.StockMovement;
import co.obvanex.persistence.TransactionLine;
import co.obvanex.persistence.Vendor;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.i18n;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ComboListCache
{
	/**
	 * Static, so one value is shared by every caller in the JVM; it is changed and read only
	 * through the accessor pair below, and none of the list methods here check it.
	 */
	static boolean vendorCacheDirty = false;

	/**
	 * Lists the other vendors that supply the same article as vendor article primaryKeyId.
	 * vendor_article is joined to itself on article_id, and vendor is joined on the matched row's
	 * vendor_id to get its description. Each row is [alternative vendor_article_id, vendor
	 * description].
	 */
	public static Vector getPreferredVendorComboList (PersistenceManager pm, int primaryKeyId) throws Exception
	{
		Vector vendorList = new Vector ();
		Vector vendorRow = new Vector ();
		// A key of 0 skips the query and returns a single row with id -1 and a blank label.
		if (primaryKeyId == 0)
		{
			vendorRow.add (new Integer (-1));
			vendorRow.add ("   ");
			vendorList.add (vendorRow);
			return vendorList;
		}
		Vector vendorData = null;
		QuerySet qs = null;
		VendorArticle prefVendorArticle = pm.getVendorArticle ();
		VendorArticle vendorArticle = null;
		// A second VendorArticle is used so the given row (vendorArticle) and the candidate rows
		// (prefVendorArticle) can be told apart by their aliases in the where clause below.
		vendorArticle = new VendorArticle (pm);
		Vendor vendor = pm.getVendor ();
		qs = new QuerySet (vendorArticle);
		// The first two foreign columns pull the candidate's vendor_id and vendor_article_id
		// through the article_id match; the third uses that vendor_id to fetch vendor_description.
		qs.addForeignColumn (vendorArticle, "article_id", prefVendorArticle, "article_id", "vendor_id", false);
		qs.addForeignColumn (vendorArticle, "article_id", prefVendorArticle, "article_id", "vendor_article_id",
		false);
		qs.addForeignColumn (prefVendorArticle, "vendor_id", vendor, "vendor_id", "vendor_description", false);
		// For aliases a and b and key 42, the clause is "where a.vendor_article_id = 42 AND
		// a.vendor_article_id <> b.vendor_article_id", so the given vendor article itself is left
		// out of its own list of alternatives.
		vendorData = qs.getRows ("where " + vendorArticle.getAlias () + "." + "vendor_article_id" + " = " + primaryKeyId + " AND " +
		vendorArticle.getAlias () + "." + "vendor_article_id" + " <> " + prefVendorArticle.getAlias () + "." +
		"vendor_article_id");
		Iterator iter = vendorData.iterator ();
		while (iter.hasNext ())
		{
			Hashtable hashData = (Hashtable) iter.next ();
			vendorRow = new Vector ();
			// The row id is the alternative's vendor_article_id, not its vendor_id, so a selection
			// identifies the supplier's article row.
			vendorRow.add (hashData.get (prefVendorArticle.getAlias () + "." + "vendor_article_id"));
			// Concatenating with "" turns a missing description into the text "null" rather than a
			// null label.
			vendorRow.add ("" + hashData.get (vendor.getAlias () + "." + "vendor_description"));
			vendorList.add (vendorRow);
		}
		return vendorList;
	}

	public static boolean isVendorCacheDirty ()
	{
		return vendorCacheDirty;
	}

	public static void setVendorCacheDirty (boolean dirty)
	{
		vendorCacheDirty = dirty;
	}

	public static Vector getVendorList (PersistenceManager pm) throws SQLException
	{
		return getVendorList (pm, false);
	}

	/**
	 * One row [vendor_id, vendor_description] for each vendor row returned. With addAll, the "All
	 * Suppliers" row (id -1) comes first, ahead of the data rows.
	 */
	public static Vector getVendorList (PersistenceManager pm, boolean addAll) throws SQLException
	{
		Vector vendorList = new Vector ();
		Vector vendorRow = new Vector ();
		if (addAll)
		{
			vendorRow.add (new Integer (-1));
			vendorRow.add (" [ All Suppliers ]");
			vendorList.add (vendorRow);
		}
		Vector vendorData = pm.getVendor ().getRows ();
		Iterator iter = vendorData.iterator ();
		while (iter.hasNext ())
		{
			Hashtable hashData = (Hashtable) iter.next ();
			vendorRow = new Vector ();
			vendorRow.add (hashData.get (pm.getVendor ().getAlias () + "." + "vendor_id"));
			vendorRow.add ("" + hashData.get (pm.getVendor ().getAlias () + "." + "vendor_description"));
			vendorList.add (vendorRow);
		}
		return vendorList;
	}

	public static Vector getCurrencyList (PersistenceManager pm) throws SQLException
	{
		return getCurrencyList (pm, false);
	}

	/**
	 * Same shape as getVendorList but over currency rows: [currency_id, description], with the
	 * optional "All Currencies" row (id -1) placed first.
	 */
	public static Vector getCurrencyList (PersistenceManager pm, boolean addAll) throws SQLException
	{
		Vector currencyList = new Vector ();
		Vector currencyRow = new Vector ();
		if (addAll)
		{
			currencyRow.add (new Integer (-1));
			currencyRow.add (" [ All Currencies ]");
			currencyList.add (currencyRow);
		}
		Vector currencyData = pm.getCurrency ().getRows ();
		Iterator iter = currencyData.iterator ();
		while (iter.hasNext ())
		{
			Hashtable hashData = (Hashtable) iter.next ();
			currencyRow = new Vector ();
			currencyRow.add (hashData.get (pm.getCurrency ().getAlias () + "." + "currency_id"));
			currencyRow.add ("" + hashData.get (pm.getCurrency ().getAlias () + "." + "description"));
			currencyList.add (currencyRow);
		}
		return currencyList;
	}

	/**
	 * The PersistenceManager overloads take pm's Domain. All overloads end in the five-argument
	 * version with missing parts set to null: no exclusions, no ordering, no connection.
	 */
	public static Vector getDomainBasedComboList (PersistenceManager pm, int domainTypeId, String orderBy) throws SQLException
	{
		return getDomainBasedComboList (pm.getDomain (), domainTypeId, null, orderBy);
	}

	public static Vector getDomainBasedComboList (PersistenceManager pm, int domainTypeId) throws SQLException
	{
		return getDomainBasedComboList (pm.getDomain (), domainTypeId, null, null);
	}

	public static Vector getDomainBasedComboList (PersistenceManager pm, int domainTypeId, int[] exclusionList) throws SQLException
	{
		return getDomainBasedComboList (pm.getDomain (), domainTypeId, exclusionList);
	}

	public static Vector getDomainBasedComboList (Domain domain, int domainTypeId, int[] exclusionList) throws SQLException
	{
		return getDomainBasedComboList (domain, domainTypeId, exclusionList, null);
	}

	public static Vector getDomainBasedComboList (Domain domain, int domainTypeId, int[] exclusionList, String orderBy) throws SQLException
	{
		return getDomainBasedComboList (null, domain, domainTypeId, exclusionList, orderBy);
	}

	/**
	 * Selects the domain rows of one type, optionally drops listed domain ids, and appends the
	 * caller's trailing clause. Each label goes through colourDescription before the [domain_id,
	 * label] row is added.
	 */
	public static Vector getDomainBasedComboList (Connection conn, Domain domain, int domainTypeId, int[] exclusionList, String orderBy) throws SQLException
	{
		Vector domainRow = new Vector ();
		Vector domainList = new Vector ();
		Vector domainData = null;
		String whereClause = "where " + domain.getAlias () + "." + "domain_type_domain_id" + " = " + domainTypeId;
		if ((exclusionList != null) && (exclusionList.length > 0))
		{
			// The converted array's string form is cut by its first and last characters. For
			// exclusions {3, 5}, "[3, 5]" becomes "3, 5", which is then appended as "not in (3,
			// 5)".
			String exclList = ArrayHelper.convertArrayToVector (exclusionList).toString ();
			exclList = exclList.substring (1, exclList.length () - 1);
			whereClause += " and " + domain.getAlias () + "." + "domain_id" + " not in (" + exclList + ")";
		}
		if (orderBy != null)
		{
			// orderBy is appended verbatim after a single space, so it must be a complete clause
			// that includes its own "order by" keyword.
			whereClause += " " + orderBy;
		}
		// A null connection makes the Domain run the query on its own; otherwise the caller's
		// connection is passed through.
		if (conn == null)
		{
			domainData = domain.getRows (whereClause);
		}
		else
		{
			domainData = domain.getRows (conn, whereClause);
		}
		Iterator iter = domainData.iterator ();
		while (iter.hasNext ())
		{
			Hashtable hashData = (Hashtable) iter.next ();
			domainRow = new Vector ();
			// domain_id is cast to Integer, so the row map must hold an Integer under that key or
			// the cast throws ClassCastException.
			Integer domainId = (Integer) hashData.get (domain.getAlias () + "." + "domain_id");
			String domainDesc = "" + hashData.get (domain.getAlias () + "." + "domain_description");
			domainRow.add (domainId);
			domainDesc = colourDescription (domainId, domainDesc);
			domainRow.add (domainDesc);
			domainList.add (domainRow);
		}
		return domainList;
	}

	/**
	 * Same row building as getDomainBasedComboList, but the filter is fixed and there are no
	 * exclusions or ordering. A null conn falls back to the Domain's own getRows.
	 */
	public static Vector getVatCodesComboList (Connection conn, Domain domain) throws SQLException
	{
		Vector domainRow = new Vector ();
		Vector domainList = new Vector ();
		Vector domainData = null;
		String whereClause = null;
		//check for domain_type_domain_id = 7 and domain_type_domain_id1 isnull
		whereClause = "where " + domain.getAlias () + "." + "domain_type_domain_id" + " = " + "7 and " + domain.getAlias () + "." +
		"domain_type_domain_id1" + " is null";
		if (conn == null)
		{
			domainData = domain.getRows (whereClause);
		}
		else
		{
			domainData = domain.getRows (conn, whereClause);
		}
		Iterator iter = domainData.iterator ();
		while (iter.hasNext ())
		{
			Hashtable hashData = (Hashtable) iter.next ();
			domainRow = new Vector ();
			Integer domainId = (Integer) hashData.get (domain.getAlias () + "." + "domain_id");
			String domainDesc = "" + hashData.get (domain.getAlias () + "." + "domain_description");
			domainRow.add (domainId);
			domainDesc = colourDescription (domainId, domainDesc);
			domainRow.add (domainDesc);
			domainList.add (domainRow);
		}
		return domainList;
	}

	/**
	 * Lists type 86 domain rows whose domain_value is 7950, ordered by description. The "None" row
	 * (id -1) is appended after them, so it shows last.
	 */
	public static Vector getActiveCarriersDomainBasedComboList (Domain domain) throws SQLException
	{
		Vector domainRow = new Vector ();
		Vector domainList = new Vector ();
		Vector domainData = null;
		String whereClause = "where " + domain.getAlias () + "." + "domain_type_domain_id" + " = " + 86 + " and " +
		domain.getAlias () + "." + "domain_value" + " = " + 7950;
		whereClause += " order by " + domain.getAlias () + "." + "domain_description";
		domainData = domain.getRows (whereClause);
		Iterator iter = domainData.iterator ();
		while (iter.hasNext ())
		{
			Hashtable hashData = (Hashtable) iter.next ();
			domainRow = new Vector ();
			Integer domainId = (Integer) hashData.get (domain.getAlias () + "." + "domain_id");
			String domainDesc = "" + hashData.get (domain.getAlias () + "." + "domain_description");
			domainRow.add (domainId);
			domainDesc = colourDescription (domainId, domainDesc);
			domainRow.add (domainDesc);
			domainList.add (domainRow);
		}
		domainRow = new Vector ();
		domainRow.add (new Integer (-1));
		domainRow.add (" [ None ]");
		domainList.add (domainRow);
		return domainList;
	}

	/**
	 * Wraps the label in HTML red-font markup when the id matches either stock-movement correction
	 * reason code. Every domain list built above passes through here whatever its domain type, so
	 * any row whose id equals one of those constants is marked.
	 */
	private static String colourDescription (Integer domainId, String domainDesc)
	{
		if ((domainId.intValue () == StockMovement.REASON_CODE_OUT_CORRECTION) || (domainId.intValue () == StockMovement.REASON_CODE_IN_CORRECTION))
		{
			return "<html><font color='red'>" + domainDesc + "</font></html>";
		}
		else
		{
			return domainDesc;
		}
	}

	/**
	 * Runs two queries: type 13 rows get an "IN " prefix and are listed first, then type 14 rows
	 * get "OUT ". Ids stay the raw domain_id values, and the "All" row (id -1) is appended last.
	 */
	public static Vector getStockMovementReasons (PersistenceManager pm) throws SQLException
	{
		Vector domainRow = new Vector ();
		Vector domainList = new Vector ();
		Vector domainData = null;
		String whereClause = "where " + pm.getDomain ().getAlias () + "." + "domain_type_domain_id" + " = " + 13;
		domainData = pm.getDomain ().getRows (whereClause);
		Iterator iter = domainData.iterator ();
		while (iter.hasNext ())
		{
			Hashtable hashData = (Hashtable) iter.next ();
			domainRow = new Vector ();
			domainRow.add (hashData.get (pm.getDomain ().getAlias () + "." + "domain_id"));
			domainRow.add ("IN " + hashData.get (pm.getDomain ().getAlias () + "." + "domain_description"));
			domainList.add (domainRow);
		}
		whereClause = "where " + pm.getDomain ().getAlias () + "." + "domain_type_domain_id" + " = " + 14;
		domainData = pm.getDomain ().getRows (whereClause);
		iter = domainData.iterator ();
		while (iter.hasNext ())
		{
			Hashtable hashData = (Hashtable) iter.next ();
			domainRow = new Vector ();
			domainRow.add (hashData.get (pm.getDomain ().getAlias () + "." + "domain_id"));
			domainRow.add ("OUT " + hashData.get (pm.getDomain ().getAlias () + "." + "domain_description"));
			domainList.add (domainRow);
		}
		domainRow = new Vector ();
		domainRow.add (new Integer (-1));
		domainRow.add (" [ All ]");
		domainList.add (domainRow);
		return domainList;
	}

	/**
	 * Raw SQL for active headers of the tag-set type with article classification that have at
	 * least one list_class row. The outer join to list_class_clsfn does not filter rows but can
	 * repeat them, and the group by folds the results back to one row per header. An "[All]" row
	 * with id -1 is appended after the data rows.
	 */
	public static Vector getTagListSets (PersistenceManager pm) throws SQLException
	{
		Vector tagListHdrVec = new Vector ();
		Statement stmt = null;
		ResultSet rs = null;
		try 
		{
			String sql = "select lch.list_class_hdr_id, lch.description \n" +
						 "  from list_class lc left outer join list_class_clsfn lcc on\n" +
						 "        lc.list_class_id = lcc.list_class_id,\n"+
						 "        list_class_hdr lch \n"+
						 " where lch.list_class_hdr_status_dom_id = " + ListClassHdr.LIST_STATUS_ACTIVE_DOMAIN_ID + "\n" + 
						 "   and lch.list_class_hdr_type_domain_id = " + ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID + "\n" +
						 "   and lc.list_class_hdr_id = lch.list_class_hdr_id \n" + 
						 "   and lch.list_class_hdr_clsfn_domain_id = " + ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID + "\n" + 
						 " group by  lch.list_class_hdr_id, lch.description ";
			
			// The statement is closed in the finally block, and under JDBC closing a Statement
			// also closes its open ResultSet. A failure while closing is only printed, so it does
			// not replace the query result or a query exception.
			stmt = pm.getConnection (). createStatement ();
			rs = stmt.executeQuery (sql);
			while (rs.next ())
			{
				Vector rowVec = new Vector ();
				int tagListId = rs.getInt (1);
				String tagListDesc = rs.getString (2);
				rowVec.add (Integer.valueOf(tagListId));
				rowVec.add (tagListDesc);
				tagListHdrVec.add (rowVec);
			}
			Vector rowVec = new Vector ();
			rowVec.add (Integer.valueOf (-1));
			rowVec.add (" [All] ");
			tagListHdrVec.add (rowVec);

		}
		catch (SQLException e)
		{
			// A failed query is passed on to the caller.
			throw e;
		}
		finally
		{
			try
			{
				if (stmt != null)
					stmt.close ();
			}
			catch (SQLException e)
			{
				e.printStackTrace ();
			}
		}
		return tagListHdrVec;

	}

	public static Vector getVATCodesComboList (PersistenceManager pm) throws SQLException
	{
		return getVATCodesComboList (pm, false);
	}

	/**
	 * Passes isCompoundArticle false, so the vaId of 0 is never used. With includeAll, the "[ All
	 * ]" row (id -1) is added after the VAT rows.
	 */
	public static Vector getVATCodesComboList (PersistenceManager pm, boolean includeAll) throws SQLException
	{
		Vector vatList = getVATCodesComboListForVaId (pm, false, 0);
		if (includeAll)
		{
			Vector domainRow = new Vector ();
			domainRow.add (new Integer (-1));
			domainRow.add (" [ All ]");
			vatList.add (domainRow);
		}
		return vatList;
	}

	/**
	 * Starts from the fixed VAT domain list, read on pm's connection. For a compound article it
	 * adds the row returned by Domain.getCompositeVatRow for vaId, or, when that returns null, an
	 * "Auto Calculate Composite Rate" row with id -1.
	 */
	public static Vector getVATCodesComboListForVaId (PersistenceManager pm, boolean isCompoundArticle, int vaId) throws SQLException
	{
		Vector vatList = getVatCodesComboList (pm.getConnection (), pm.getDomain ());
		if (isCompoundArticle)
		{
			Vector domainRow = Domain.getCompositeVatRow (pm.getConnection (), vaId);
			if (domainRow != null)
				vatList.add (domainRow);
			else
			{
				Vector autoCalcRow = new Vector ();
				autoCalcRow.add (new Integer (-1));
				autoCalcRow.add ("Auto Calculate Composite Rate");
				vatList.add (autoCalcRow);
			}
		}
		return vatList;
	}

	/**
	 * Each country row from getCountryList is swapped: its element 1 becomes the id and its
	 * element 0 the label. Every source row must therefore have at least two elements, or get(1)
	 * throws.
	 */
	public static Vector getCountryCodes (PersistenceManager pm) throws Exception
	{
		Vector comboList = new Vector ();
		Vector list = pm.getCountryCode ().getCountryList ();
		for (int i = 0; i < list.size (); i++)
		{
			Vector row = new Vector ();
			row.add ( ((Vector) list.get (i)).get (1));
			row.add ( ((Vector) list.get (i)).get (0));
			comboList.add (row);
		}
		return comboList;
	}

	/**
	 * Fixed list: Integer 1 for Yes and 0 for No, in that order.
	 */
	public static Vector getYesNoComboList ()
	{
		Vector vector1 = new Vector ();
		vector1.add (new Integer (1));
		vector1.add ("Yes");
		Vector vector2 = new Vector ();
		vector2.add (new Integer (0));
		vector2.add ("No");
		Vector mainVector = new Vector ();
		mainVector.add (vector1);
		mainVector.add (vector2);
		return mainVector;
	}

	/**
	 * List order is the order added, not id order: Suggested (1), None (0), then Min/Max (2).
	 */
	public static Vector getReplenishComboList ()
	{
		Vector vector1 = new Vector ();
		vector1.add (new Integer (1));
		vector1.add ("Suggested");
		Vector vector3 = new Vector ();
		vector3.add (new Integer (2));
		vector3.add ("Min/Max");
		Vector vector2 = new Vector ();
		vector2.add (new Integer (0));
		vector2.add (" [ None ]");
		Vector mainVector = new Vector ();
		mainVector.add (vector1);
		mainVector.add (vector2);
		mainVector.add (vector3);
		return mainVector;
	}

	public static Vector getAccountStatusComboList ()
	{
		Vector vector0 = new Vector ();
		vector0.add (new Integer (0));
		vector0.add ("Zero balance");
		Vector vector1 = new Vector ();
		vector1.add (new Integer (1));
		vector1.add ("A/C in arrears");
		Vector vector2 = new Vector ();
		vector2.add (new Integer (2));
		vector2.add ("A/C in credit");
		Vector vector3 = new Vector ();
		vector3.add (new Integer (3));
		vector3.add (" [ Hide account details ]");
		Vector mainVector = new Vector ();
		mainVector.add (vector0);
		mainVector.add (vector1);
		mainVector.add (vector2);
		mainVector.add (vector3);
		return mainVector;
	}

	/**
	 * The values are wrapped in single quotes, and "All" is '%', ready to be placed into SQL text.
	 * The edit variant below returns the bare m/f codes instead.
	 */
	public static Vector getGenderComboList ()
	{
		Vector vector0 = new Vector ();
		vector0.add ("'%'");
		vector0.add (" [ All ]");
		Vector vector1 = new Vector ();
		vector1.add ("'m'");
		vector1.add ("Male");
		Vector vector2 = new Vector ();
		vector2.add ("'f'");
		vector2.add ("Female");
		Vector mainVector = new Vector ();
		mainVector.add (vector0);
		mainVector.add (vector1);
		mainVector.add (vector2);
		return mainVector;
	}

	public static Vector getGenderComboListForEdit ()
	{
		Vector vector1 = new Vector ();
		vector1.add ("m");
		vector1.add ("Male");
		Vector vector2 = new Vector ();
		vector2.add ("f");
		vector2.add ("Female");
		Vector mainVector = new Vector ();
		mainVector.add (vector1);
		mainVector.add (vector2);
		return mainVector;
	}

	/**
	 * Fixed ids 0, 10 and 20; 0 is the bracketed default entry.
	 */
	public static Vector getRepeatTypesComboList ()
	{
		Vector vector1 = new Vector ();
		vector1.add (new Integer (0));
		vector1.add (" [ Single Invoice ]");
		Vector vector2 = new Vector ();
		vector2.add (new Integer (10));
		vector2.add ("Split into monthly invoices");
		Vector vector3 = new Vector ();
		vector3.add (new Integer (20));
		vector3.add ("Repeat this invoice monthly");
		Vector mainVector = new Vector ();
		mainVector.add (vector1);
		mainVector.add (vector2);
		mainVector.add (vector3);
		return mainVector;
	}

	/**
	 * Selects vendor articles whose code is the literal $$BROCHURETREE. Each row is
	 * [vendor_article_id, short_description], with no sentinel row.
	 */
	public static Vector getBrochureTreeComboList (PersistenceManager pm) throws SQLException
	{
		Vector brochureRow = new Vector ();
		Vector brochureList = new Vector ();
		Vector brochureData = null;
		brochureData = pm.getVendorArticle ().getRows ("where " + pm.getVendorArticle ().getAlias () + "." + "vendor_article_code" + " = '" +
		"$$BROCHURETREE" + "'");
		Iterator iter = brochureData.iterator ();
		while (iter.hasNext ())
		{
			Hashtable hashData = (Hashtable) iter.next ();
			brochureRow = new Vector ();
			brochureRow.add (hashData.get (pm.getVendorArticle ().getAlias () + "." + "vendor_article_id"));
			brochureRow.add ("" + hashData.get (pm.getVendorArticle ().getAlias () + "." + "short_description"));
			brochureList.add (brochureRow);
		}
		return brochureList;
	}

	/**
	 * Lists every website, then appends a row with id -1 labelled with the caller's text. A null
	 * emptySelectionText stays null because it is not concatenated with "".
	 */
	public static Vector getWebsiteComboList (PersistenceManager pm, String emptySelectionText) throws SQLException
	{
		Vector websiteRow = new Vector ();
		Vector websiteList = new Vector ();
		Vector websiteData = null;
		websiteData = pm.getWebsite ().getRows ();
		Iterator iter = websiteData.iterator ();
		while (iter.hasNext ())
		{
			Hashtable hashData = (Hashtable) iter.next ();
			websiteRow = new Vector ();
			websiteRow.add (hashData.get (pm.getWebsite ().getAlias () + "." + "website_id"));
			websiteRow.add ("" + hashData.get (pm.getWebsite ().getAlias () + "." + "description"));
			websiteList.add (websiteRow);
		}
		websiteRow = new Vector ();
		websiteRow.add (new Integer (-1));
		websiteRow.add (emptySelectionText);
		websiteList.add (websiteRow);
		return websiteList;
	}

	/**
	 * Lists the list_class rows under the default article hot-list header, using an unqualified
	 * column name in the where clause. A "(create new List)" row with id -1 is appended last.
	 */
	public static Vector getVendorArticleListComboList (PersistenceManager pm) throws SQLException
	{
		Vector vendorArticleListRow = new Vector ();
		Vector vendorArticleList = new Vector ();
		Vector vendorArticleListData = null;
		vendorArticleListData = pm.getListClass ().getRows (" where list_class_hdr_id=" + ListClassHdr.DEFAULT_ARTICLE_HOT_LIST_ID);
		Iterator iter = vendorArticleListData.iterator ();
		while (iter.hasNext ())
		{
			Hashtable hashData = (Hashtable) iter.next ();
			vendorArticleListRow = new Vector ();
			vendorArticleListRow.add (hashData.get (pm.getListClass ().getAlias () + "." + "list_class_id"));
			vendorArticleListRow.add ("" + hashData.get (pm.getListClass ().getAlias () + "." + "description"));
			vendorArticleList.add (vendorArticleListRow);
		}
		vendorArticleListRow = new Vector ();
		vendorArticleListRow.add (new Integer (-1));
		vendorArticleListRow.add ("(create new List)");
		vendorArticleList.add (vendorArticleListRow);
		return vendorArticleList;
	}

	/**
	 * Defaults along this chain: getAllSites false, addAll true, useHTML false, hideVirtualSite
	 * false.
	 */
	public static Vector getSiteComboList (PersistenceManager pm, boolean webOnly) throws SQLException
	{
		return getSiteComboList (pm, webOnly, false);
	}

	public static Vector getSiteComboList (PersistenceManager pm, boolean webOnly, boolean getAllSites) throws SQLException
	{
		return getSiteComboList (pm, webOnly, getAllSites, true);
	}

	public static Vector getSiteComboList (PersistenceManager pm, boolean webOnly, boolean getAllSites, boolean addAll) throws SQLException
	{
		return getSiteComboList (pm, webOnly, getAllSites, addAll, false, false);
	}

	/**
	 * Builds the site combo rows. webOnly selects only the internet orders site (otherwise it is excluded, unless getAllSites is set);
	 * hideVirtualSite drops sites that are not physical, website or HQ sites.
	 */
	public static Vector getSiteComboList (PersistenceManager pm, boolean webOnly, boolean getAllSites, boolean addAll, boolean useHTML, boolean hideVirtualSite) throws SQLException
	{
		Vector siteRow = new Vector ();
		Vector siteList = new Vector ();
		Vector siteData = null;
		// webOnly true always gives " where site_id  = 10". getAllSites true with webOnly false
		// gives an empty clause, so every site is returned. All other combinations give " where
		// site_id  <> 10".
		if (getAllSites && !webOnly)
			siteData = pm.getSite ().getRows ("");
		else
			siteData = pm.getSite ().getRows (" where site_id " + (webOnly ? " = " : " <> ") + 10);
		Iterator iter = siteData.iterator ();
		while (iter.hasNext ())
		{
			Hashtable hashData = (Hashtable) iter.next ();
			// Converting through toString lets the value be either a number object or a string; a
			// missing value throws NullPointerException.
			int siteTypeDomainId = Integer.parseInt (hashData.get (pm.getSite ().getAlias () + "." + "site_type_domain_id").toString ());
			// Skipping happens before a row is created, so hidden sites never appear, even when
			// the site filter above included them.
			if (hideVirtualSite && (siteTypeDomainId != Site.SITE_TYPE_PHYSICAL && siteTypeDomainId != Site.SITE_TYPE_WEBSITE && siteTypeDomainId != Site.SITE_TYPE_PHYSICAL_HQ))
				continue;
			siteRow = new Vector ();
			siteRow.add (hashData.get (pm.getSite ().getAlias () + "." + "site_id"));
			// the internet site is listed as "Other Channels"
			if (hashData.get (pm.getSite ().getAlias () + "." + "site_name").equals ("Internet"))
				siteRow.add ("Other Channels");
			else
				siteRow.add ("" + hashData.get (pm.getSite ().getAlias () + "." + "site_name"));
			siteList.add (siteRow);
		}
		if (addAll)
		{
			siteRow = new Vector ();
			siteRow.add (new Integer (-1));
			// With useHTML the sentinel label is bold HTML; otherwise it is the bracketed plain
			// text used in the other lists.
			if (useHTML)
			 siteRow.add ("<HTML><b>All Sites</b></HTML>");
			else
				siteRow.add (" [ All ]");
			siteList.add (siteRow);
		}
		return siteList;
	}

	public static Vector getTillComboList (PersistenceManager pm, int siteId, boolean showAll, boolean webOnly) throws SQLException
	{
		return getTillComboList (pm, siteId, showAll, webOnly, false);
	}

	/**
	 * siteId -1 means no site restriction. With getAllTills and not webOnly: -1 gives no clause,
	 * and 5 gives " where site_id = 5". Otherwise, -1 with webOnly false gives " where site_id  <>
	 * 10", and 5 gives " where site_id = 5 and site_id  <> 10". Asking for site 10 with webOnly
	 * false therefore returns no tills.
	 */
	public static Vector getTillComboList (PersistenceManager pm, int siteId, boolean showAll, boolean webOnly, boolean getAllTills) throws SQLException
	{
		Vector tillRow = new Vector ();
		Vector tillList = new Vector ();
		Vector tillData = null;
		String whereClause = "";
		if (getAllTills && !webOnly)
		{
			whereClause = siteId == -1 ? "" : " where site_id = " + siteId;
		}
		else
		{
			whereClause = siteId == -1 ? " where site_id " + (webOnly ? " = " : " <> ") + 10 : " where site_id = " + siteId +
			" and site_id " + (webOnly ? " = " : " <> ") + 10;
		}
		tillData = pm.getTill ().getRows (whereClause);
		Iterator iter = tillData.iterator ();
		while (iter.hasNext ())
		{
			Hashtable hashData = (Hashtable) iter.next ();
			tillRow = new Vector ();
			tillRow.add (hashData.get (pm.getTill ().getAlias () + "." + "till_id"));
			tillRow.add ("" + hashData.get (pm.getTill ().getAlias () + "." + "till_name"));
			tillList.add (tillRow);
		}
		if (showAll)
		{
			tillRow = new Vector ();
			tillRow.add (new Integer (-1));
			tillRow.add (" [ All ]");
			tillList.add (tillRow);
		}
		return tillList;
	}

	public static Vector getTillOperatorComboList (PersistenceManager pm, int siteId, boolean showAll) throws SQLException
	{
		Vector tillOpRow = new Vector ();
		Vector tillOpList = new Vector ();
		Vector tillOpData = null;
		String whereClause = "";
		// siteId -1 lists operators of all sites; any other value limits the list to that site.
		whereClause = siteId == -1 ? "" : " where site_id = " + siteId;
		tillOpData = pm.getTillOperator ().getRows (whereClause);
		Iterator iter = tillOpData.iterator ();
		while (iter.hasNext ())
		{
			Hashtable hashData = (Hashtable) iter.next ();
			tillOpRow = new Vector ();
			tillOpRow.add (hashData.get (pm.getTillOperator ().getAlias () + "." + "till_operator_id"));
			tillOpRow.add ("" + hashData.get (pm.getTillOperator ().getAlias () + "." + "till_operator_name"));
			tillOpList.add (tillOpRow);
		}
		if (showAll)
		{
			tillOpRow = new Vector ();
			tillOpRow.add (new Integer (-1));
			tillOpRow.add (" [ All ]");
			tillOpList.add (tillOpRow);
		}
		return tillOpList;
	}

	/**
	 * The id is the array index, so ids run from 0 to the descriptions array length minus 1, in
	 * array order.
	 */
	public static Vector getFlightDeckWhenComboList () throws SQLException
	{
		Vector data = new Vector ();
		for (int i = 0; i < ReportsFlightDeck.PARAM_TYPE_WHEN_DESCRIPTIONS.length; i++)
		{
			Vector row = new Vector ();
			row.add (new Integer (i));
			row.add ("" + ReportsFlightDeck.PARAM_TYPE_WHEN_DESCRIPTIONS[i]);
			data.add (row);
		}
		return data;
	}

	/**
	 * Ids here are Strings, not Integers. With siteId -1, only the company-wide "A-1" and "B-1"
	 * rows are returned and no query runs. Otherwise the site-level "A-1" and "B-1" rows come
	 * first, followed by one row per operator of that site.
	 */
	public static Vector getFlightDeckWhoComboList (PersistenceManager pm, int siteId) throws SQLException
	{
		Vector whoRow = null;
		Vector whoList = new Vector ();
		Vector whoData = null;
		if (siteId == -1)
		{
			whoRow = new Vector ();
			whoRow.add ("A-1");
			whoRow.add ("<HTML><b>Whole Company</b></HTML>");
			whoList.add (whoRow);
			whoRow = new Vector ();
			whoRow.add ("B-1");
			whoRow.add ("<HTML><b>Site Comparison</b></HTML>");
			whoList.add (whoRow);
			return whoList;
		}
		whoRow = new Vector ();
		whoRow.add ("A-1");
		whoRow.add ("<HTML><b>Whole Site</b></HTML>");
		// This row has a third element, a plain-text label; consumers reading element 1 still get
		// the HTML label.
		whoRow.add (" [ Whole Site ]");
		whoList.add (whoRow);
		whoRow = new Vector ();
		whoRow.add ("B-1");
		whoRow.add ("<HTML><b>Staff Comparison</b></HTML>");
		whoList.add (whoRow);
		// The leading tab is only whitespace before "where" in the generated SQL.
		String whereClause = "\twhere site_id = " + siteId;
		whoData = pm.getTillOperator ().getRows (whereClause);
		Iterator iter = whoData.iterator ();
		while (iter.hasNext ())
		{
			Hashtable hashData = (Hashtable) iter.next ();
			whoRow = new Vector ();
			// The operator id is prefixed with "B", so operator 12 becomes "B12". This keeps
			// operator ids apart from the "A-1" and "B-1" summary ids.
			whoRow.add ("B" + hashData.get (pm.getTillOperator ().getAlias () + "." + "till_operator_id"));
			whoRow.add ("" + hashData.get (pm.getTillOperator ().getAlias () + "." + "till_operator_name"));
			whoList.add (whoRow);
		}
		return whoList;
	}

	/**
	 * Labels come from the i18n keys ComboListCache.0, .1 and .2, paired with ids 0, 10 and 20.
	 */
	public static Vector getReadingsPanelIncludeComboList () throws SQLException
	{
		Vector includeList = new Vector ();
		Vector includeData = null;
		Vector includeRow = new Vector ();
		includeRow.add (new Integer (0));
		includeRow.add (i18n.getInst ().getString ("ComboListCache.0"));
		includeList.add (includeRow);
		includeRow = new Vector ();
		includeRow.add (new Integer (10));
		includeRow.add (i18n.getInst ().getString ("ComboListCache.1"));
		includeList.add (includeRow);
		includeRow = new Vector ();
		includeRow.add (new Integer (20));
		includeRow.add (i18n.getInst ().getString ("ComboListCache.2"));
		includeList.add (includeRow);
		return includeList;
	}

	/**
	 * Fixed list with "All" (id -1) placed first, followed by ids 0, 1 and 2.
	 */
	public static Vector getPlaceOrderIncludeComboList () throws SQLException
	{
		Vector includeList = new Vector ();
		Vector includeData = null;
		Vector includeRow = new Vector ();
		includeRow.add (new Integer (-1));
		includeRow.add (" [ All ]");
		includeList.add (includeRow);
		includeRow = new Vector ();
		includeRow.add (new Integer (0));
		includeRow.add ("Customer Orders");
		includeList.add (includeRow);
		includeRow = new Vector ();
		includeRow.add (new Integer (1));
		includeRow.add ("Min/Max Replenishment");
		includeList.add (includeRow);
		includeRow = new Vector ();
		includeRow.add (new Integer (2));
		includeRow.add ("Suggested Replenishment");
		includeList.add (includeRow);
		return includeList;
	}

	/**
	 * Builds the same filter as getDomainBasedComboList but without ordering or colouring. The
	 * three "no message", "no wrapping" and "line note" ids get a bracketed label. Every other row
	 * gets " @ " plus its formatted domain_value.
	 */
	public static Vector getTillExtrasList (Domain domain, int domainTypeId, int[] exclusionList) throws SQLException
	{
		Vector domainRow = new Vector ();
		Vector domainList = new Vector ();
		Vector domainData = null;
		String whereClause = "where " + domain.getAlias () + "." + "domain_type_domain_id" + " = " + domainTypeId;
		if ((exclusionList != null) && (exclusionList.length > 0))
		{
			String exclList = ArrayHelper.convertArrayToVector (exclusionList).toString ();
			exclList = exclList.substring (1, exclList.length () - 1);
			whereClause += " and " + domain.getAlias () + "." + "domain_id" + " not in (" + exclList + ")";
		}
		domainData = domain.getRows (whereClause);
		Iterator iter = domainData.iterator ();
		while (iter.hasNext ())
		{
			Hashtable hashData = (Hashtable) iter.next ();
			domainRow = new Vector ();
			String desc = "" + hashData.get (domain.getAlias () + "." + "domain_description");
			// domain_id is parsed from its string form, so a null value gives "null" and a
			// NumberFormatException that is not caught here.
			int domainId = Integer.parseInt ("" + hashData.get (domain.getAlias () + "." + "domain_id"));
			if ((domainId == TransactionLine.MESSAGE_TYPE_NO_MESSAGE) || (domainId == TransactionLine.WRAPPING_TYPE_NO_WRAPPING) || (domainId == TransactionLine.MESSAGE_TYPE_LINE_NOTE))
				desc = " [" + desc + "]";
			else
			{
				try
				{
					// A domain_value that does not parse, including a null that became "null",
					// raises NumberFormatException. That exception is swallowed below, leaving the
					// plain description.
					desc += " @ " + NumberHelper.formatPrice (Double.parseDouble ("" + hashData.get (domain.getAlias () + "." + "domain_value")));
				}
				catch (NumberFormatException nex)
				{

				}
			}
			domainRow.add (new Integer (domainId));
			domainRow.add (desc);
			domainList.add (domainRow);
		}
		return domainList;
	}

	public static Vector getSellingBrandComboList (PersistenceManager pm, boolean showAll) throws SQLException
	{
		Vector sellingBrandRow = new Vector ();
		Vector sellingBrandList = new Vector ();
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = pm.getConnection ().createStatement ();
			// domain_value2 is selected, but only columns 1 and 2 are read into the rows.
			rs = stmt.executeQuery ("select domain_id,domain_description,domain_value2 from domain_data where domain_type_domain_id=58");
			while (rs.next ())
			{
				sellingBrandRow = new Vector ();
				sellingBrandRow.add (Integer.valueOf (rs.getInt (1)));
				sellingBrandRow.add (rs.getString (2));
				sellingBrandList.add (sellingBrandRow);
			}
		}
		finally
		{
			// Any exception while closing is ignored, so it does not hide the query result or a
			// query exception.
			try
			{
				stmt.close ();
			}
			catch (Exception e)
			{

			}
		}
		// The "All" row is added after the statement is closed, so it always comes last.
		if (showAll)
		{
			sellingBrandRow = new Vector ();
			sellingBrandRow.add (new Integer (-1));
			sellingBrandRow.add (" [ All ]");
			sellingBrandList.add (sellingBrandRow);
		}
		return sellingBrandList;
	}

	public static Vector getChannelComboList (PersistenceManager pm, boolean showAll) throws SQLException
	{
		Vector channelRow = new Vector ();
		Vector channelList = new Vector ();
		Statement stmt = null;
		ResultSet rs = null;
		try
		{
			stmt = pm.getConnection ().createStatement ();
			// Table and column names come from Channel constants; each row is [channel id, channel
			// name].
			rs = stmt.executeQuery ("select " + Channel.CHANNEL_ID + "," + Channel.CHANNEL_NAME + " from " + Channel.TABLE_NAME );
			while (rs.next ())
			{
				channelRow = new Vector ();
				channelRow.add (Integer.valueOf (rs.getInt (1)));
				channelRow.add (rs.getString (2));
				channelList.add (channelRow);
			}
		}
		finally
		{
			try
			{
				stmt.close ();
			}
			catch (Exception e)
			{

			}
		}
		if (showAll)
		{
			channelRow = new Vector ();
			channelRow.add (new Integer (-1));
			channelRow.add (" [ All ]");
			channelList.add (channelRow);
		}
		return channelList;
	}

}
