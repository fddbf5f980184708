/*
 * Maps the table that links discount schemes to vendor article classification rows, and offers
 * scheme membership queries and edits. getVendorArticleIdsInScheme first joins to the vendor
 * article classification to collect vendor_article_id2 values. If the join finds nothing, it falls
 * back to the link table's own vendor_article_clsfn_id values. addSchemeMember and
 * removeSchemeMember run plain INSERT and DELETE statements on the manager's connection, close the
 * statement in a finally block, and let SQLException reach the caller.
 */
package co.obvanex.persistence;

import co.obvanex.model.datanavigation.Criteria;
import co.obvanex.model.datanavigation.CriteriaElementNumber;
import co.obvanex.model.datanavigation.QuerySet;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class VendorArticleClsfnDiscount extends AbstractPersistenceObject {

	public static final String TABLE_NAME = "vendor_article_clsfn_discount";

	public static final String ID_GENERATOR_NAME = "gen_vendor_article_clsfn_discid";

	public static final String VENDOR_ARTICLE_CLSFN_DISCOUNT_ID = "vendor_article_clsfn_disc_id";
	public static final String DISCOUNT_SCHEME_ID = "discount_scheme_id";
	public static final String VENDOR_ARTICLE_CLSFN_ID = "vendor_article_clsfn_id";

	public VendorArticleClsfnDiscount(PersistenceManager persistenceManager) throws Exception {
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);
		setColumnList(new String[] { VENDOR_ARTICLE_CLSFN_DISCOUNT_ID, DISCOUNT_SCHEME_ID, VENDOR_ARTICLE_CLSFN_ID });
		setColumnLabelsList(
				new String[] { "Vendor Article Discount Id", "Discount Scheme", "Suppliers Article" });
		setPrimaryKeyColumnName(VENDOR_ARTICLE_CLSFN_DISCOUNT_ID);
	}

	/**
	 * Uses the manager's connection for the query.
	 */
	public Vector getVendorArticleIdsInScheme(int schemeId) throws Exception {
		return getVendorArticleIdsInScheme(getPersistenceManager().getConnection(), schemeId);
	}

	/**
	 * The fallback branch runs only when the join returns no row for the scheme, so results from
	 * the two paths are never mixed. The fallback returns absolute values of the link column, so
	 * -42 is returned as 42.
	 */
	public Vector getVendorArticleIdsInScheme(Connection conn, int schemeId) throws Exception {
		Vector vendorArticlesInScheme = new Vector();
		
		QuerySet qs = new QuerySet(getPersistenceManager().getVendorArticleClsfnDiscount());
		qs.addForeignColumn(this, VENDOR_ARTICLE_CLSFN_ID, getPersistenceManager().getVendorArticleClsfn(), "vendor_article_clsfn_id","vendor_article_id2", false);
		Criteria c = new Criteria();
	    c.addElement(new CriteriaElementNumber(this,DISCOUNT_SCHEME_ID,"=",10,new Integer(schemeId),"######"));
		Vector vendorArticleRows = qs.getRows(conn,c.getSQLWhereClause());
		if (vendorArticleRows.size() >0) {
			for (int j=0;j<vendorArticleRows.size();j++) {
				Hashtable vendorArticleRow = (Hashtable)vendorArticleRows.get(j);
				vendorArticlesInScheme.add(vendorArticleRow.get(getPersistenceManager().getVendorArticleClsfn().getAlias()+"."+"vendor_article_id2"));
				
			}
			
		}
		else {
			vendorArticleRows = getRows(conn,"WHERE "+getAlias()+"."+VendorArticleClsfnDiscount.DISCOUNT_SCHEME_ID+"="+schemeId);
						
			for (int k=0;k<vendorArticleRows.size();k++) {
				Hashtable vaRow = (Hashtable) vendorArticleRows.get(k);
				int id = ((Integer)vaRow.get(this.getAlias()+"."+VENDOR_ARTICLE_CLSFN_ID)).intValue();
				
				// Negative stored ids are flipped to positive before being returned.
				if (id<0) id*=-1;
				vendorArticlesInScheme.add(new Integer(id));
			}
			
		}
		return vendorArticlesInScheme;
		
	}



	/**
	 * Only the scheme and classification columns are supplied; the primary key column is not set
	 * in this statement.
	 */
	public void addSchemeMember (int schemeId,int clsfn_id) throws SQLException {
		String sqlCommand = "INSERT INTO "+TABLE_NAME+" ("+DISCOUNT_SCHEME_ID+","+VENDOR_ARTICLE_CLSFN_ID+") values ("+schemeId+","+clsfn_id+")";
		System.out.println(sqlCommand);
		Statement stmt = getPersistenceManager().getConnection().createStatement();
		try {
			stmt.executeUpdate(sqlCommand);
			
		}
		finally {
			if (stmt!=null) {stmt.close(); stmt=null;}
		}
	}


	/**
	 * Deletes every row holding this exact pair, so duplicate links for the same scheme and
	 * classification are removed together.
	 */
	public void removeSchemeMember(int schemeId,int clsfn_id) throws SQLException {
		String sqlCommand = "DELETE FROM "+TABLE_NAME+" where "+DISCOUNT_SCHEME_ID+" = "+schemeId+" and "+VENDOR_ARTICLE_CLSFN_ID+"="+clsfn_id;
		System.out.println(sqlCommand);
		Statement stmt = getPersistenceManager().getConnection().createStatement();
		try {
			stmt.executeUpdate(sqlCommand);
			
		}
		finally {
			if (stmt!=null) {stmt.close(); stmt=null;}
		}

	}

}
