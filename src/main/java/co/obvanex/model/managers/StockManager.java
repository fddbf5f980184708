/*
 * Allocates the quantities on a table of order lines to stock sites and records the result in a
 * shared map from vendor article id (Integer) to an ArrayList of five-element Vectors: site id,
 * quantity as BigDecimal, the line id or a temporary index, a status type, and 0.
 * addStockAllocations walks the table model rows, addStockAllocation reads one row and may expand
 * a compound article into member articles, and _addStockAllocation loops until that member's
 * quantity is fully allocated. Each pass of that loop calls getStockAvailability, which queries
 * site stock and subtracts allocations already held in the map. It then picks the primary site, a
 * secondary or back-order site, or the till's own site. In manual mode it asks the user through
 * touch-keyboard dialogs; in auto mode it returns false instead. The table model and map passed to
 * the constructor are mutated in place, and stockAllocationIdx carries across calls so that
 * unsaved rows get distinct temporary indexes.
 */
package co.obvanex.model.managers;

import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.ChannelClsfn;
import co.obvanex.persistence.ListClassClsfn;
import co.obvanex.persistence.OrderTracking;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.Transaction;
import co.obvanex.persistence.TransactionChannel;
import co.obvanex.persistence.TransactionLineStatus;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.ui.utils.touchscreen.TillTouchKeyboard;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.table.DefaultTableModel;

public class StockManager
{
	/**
	 * Compared with inclusionType in _addStockAllocation. With IN_STOCK_ONLY, auto mode gives up
	 * when no site has stock, and a single found site is capped at its availability. With
	 * OUT_OF_STOCK_ONLY, auto mode gives up when one site has stock. With any value other than
	 * IN_STOCK_ONLY, the full remaining quantity goes to a single found site whatever its
	 * availability.
	 */
	public static final int INCLUSION_TYPE_IN_STOCK_AND_OUT_OF_STOCK_ITEMS = -1;
	public static final int INCLUSION_TYPE_IN_STOCK_ONLY = 0;
	public static final int INCLUSION_TYPE_OUT_OF_STOCK_ONLY = 1;

	
	PersistenceManager pm;
	/**
	 * Rows are read and written through the TransactionManager column constants; the transaction
	 * line id column also receives temporary allocation indexes for rows that have no saved line.
	 */
	DefaultTableModel consoleTableModel; 
	/**
	 * Keyed by Integer vendor article id, each value an ArrayList of allocation Vectors; the same
	 * map is read back by getStockAvailability to deduct allocations not yet saved, so entries
	 * added earlier in a run reduce the availability seen later in it.
	 */
	Hashtable stockAllocations; 
	int vendorArticleId;  
	String code; 
	String description; 
	int quantity; 
	int lastRow; 
	int transactionId; 
	int transactionLineId;
	/**
	 * When true, no dialog is shown and the status column is not written; every case that would
	 * need the user makes _addStockAllocation return false instead.
	 */
	boolean autoMode;
	/**
	 * In auto mode, a line whose current status value is at or above this threshold is not
	 * allocated again.
	 */
	int orderStatus;
	int orderType;
	int inclusionType;
	/**
	 * Site the availability query is run against; when it is 0 or less, the secondary site list is
	 * built from pm.getSiteId() instead.
	 */
	int primarySiteId;
	/**
	 * Used only in manual mode: the dialog it builds is shown modally, and the chosen site and
	 * quantity are then read back from it.
	 */
	TillTouchKeyboard tillTouchKeyboard;
	JFrame parentFrame;

	/**
	 * When true in auto mode, several primary sites with stock are handled like one: the first row
	 * returned by the query is used instead of returning false.
	 */
	public boolean guessWhenTwoSitesAvailDuringAutoAllocate = false;
	
	/**
	 * Starts at 0 and is only ever increased here, so temporary indexes stay distinct within one
	 * instance; setStockAllocationIdx lets a caller seed it above indexes already in use.
	 */
	int stockAllocationIdx = 0;
	
	public StockManager(PersistenceManager pm, DefaultTableModel consoleTableModel, Hashtable stockAllocations, int transactionId, int orderType, int primarySiteId, TillTouchKeyboard tillTouchKeyboard, JFrame parentFrame)
	{
		// Manual mode defaults: autoMode false, orderStatus 0 and INCLUSION_TYPE_IN_STOCK_ONLY.
		this(pm, consoleTableModel, stockAllocations, transactionId, false, 0, orderType, INCLUSION_TYPE_IN_STOCK_ONLY, primarySiteId, tillTouchKeyboard, parentFrame);
	}
	
	/**
	 * Stores the given table model and map references themselves, so allocations made here are
	 * visible to the caller through its own references.
	 */
	public StockManager(PersistenceManager pm, DefaultTableModel consoleTableModel, Hashtable stockAllocations, int transactionId, boolean autoMode, int orderStatus, int orderType, int inclusionType, int primarySiteId, TillTouchKeyboard tillTouchKeyboard, JFrame parentFrame)
	{
		this.pm = pm; 
		this.consoleTableModel = consoleTableModel; 
		this.stockAllocations = stockAllocations; 
		this.transactionId = transactionId;
		this.autoMode = autoMode;
		this.orderStatus = orderStatus;
		this.orderType = orderType;
		this.inclusionType = inclusionType;
		this.primarySiteId = primarySiteId;
		this.tillTouchKeyboard = tillTouchKeyboard;
		this.parentFrame = parentFrame;
	}
	

	/**
	 * Adds the stockAllocations.
	 * @throws Exception
	 */
	public boolean addStockAllocations() throws Exception
	{
		// Allocates every row, including rows with vendor article id 0.
		return addStockAllocations(false);
	}

	
	/**
	 * Returns true only when every processed row was fully allocated; a failing row does not stop
	 * the loop, so later rows are still allocated. With allocateVendorArticleRowsOnly set, rows
	 * whose vendor article id is 0 are skipped and so cannot make the result false.
	 */
	public boolean addStockAllocations(boolean allocateVendorArticleRowsOnly) throws Exception
	{
		boolean allFulFilled = true;

		boolean debug = false;
		if (debug) ExceptionManager.writeToAuditLog("----------------------TransactionId: " + transactionId + " TillDisplayItemsPanel.addStockAllocations:00: Start-----------------", true); 

		for (int row = 0; row < consoleTableModel.getRowCount(); row++)
		{
			int vendorArticleId = TransactionManager.getIntValueAt(consoleTableModel, row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
			if (debug) ExceptionManager.writeToAuditLog("TillDisplayItemsPanel.addStockAllocations:05:vendorarticleid:" + vendorArticleId, true); 

			if (allocateVendorArticleRowsOnly && vendorArticleId == 0) continue;

			// The row index is passed so that the row's status and line id cells can be updated
			// during allocation.
			boolean rowFulfilled = addStockAllocation(row);
			System.out.println("TillDisplayItemsPanel.addStockAllocations:10:rowFulfilled: " + rowFulfilled + "    row: " + row + "     stockAllocations: " + stockAllocations);
			if (debug) ExceptionManager.writeToAuditLog("TillDisplayItemsPanel.addStockAllocations:10:rowFulfilled: " + rowFulfilled + "    row: " + row + "     stockAllocations: " + stockAllocations, true); 

			if (!rowFulfilled)
				allFulFilled = false;
		}
		
		System.out.println("TillDisplayItemsPanel.addStockAllocations:20:allFulFilled: " + allFulFilled + "   stockAllocations: " + stockAllocations + "    getStockAllocations(): " + getStockAllocations());
		if (debug) ExceptionManager.writeToAuditLog("----------------------TransactionId: " + transactionId + " End-----------------", true); 

		return allFulFilled;
	}
	
	
	/**
	 * Adds the stockAllocation.
	 * @throws Exception
	 */
	public boolean addStockAllocation(int row) throws Exception
	{	
		// Reads the line id, vendor article id, item count, code and description from one table
		// row and hands them on with the row index as lastRow.
		boolean debug = false;
		if (debug) ExceptionManager.writeToAuditLog("ab00:", true); 
			
		int transLineId = TransactionManager.getIntValueAt(consoleTableModel, row, TransactionManager.COLUMN_TRANSACTION_LINE_ID);
		int vendorArticleId = TransactionManager.getIntValueAt(consoleTableModel, row, TransactionManager.COLUMN_VENDOR_ARTICLE_ID);
		int quantity = TransactionManager.getIntValueAt(consoleTableModel, row, TransactionManager.COLUMN_ITEMS);
		String code = TransactionManager.getStringValueAt(consoleTableModel, row, TransactionManager.COLUMN_CODE);
		String desc = TransactionManager.getStringValueAt(consoleTableModel, row, TransactionManager.COLUMN_DESCRIPTION);
		
		System.out.println("ab20: transLineId: " + transLineId + "    vendorArticleId: " + vendorArticleId + "    quantity1: " + quantity + "   code: " + code + "   desc: " + desc + "  primarySiteId: " + primarySiteId);
		if (debug) ExceptionManager.writeToAuditLog("ab20: transLineId: " + transLineId + "    vendorArticleId: " + vendorArticleId + "    quantity1: " + quantity + "   code: " + code + "   desc: " + desc + "  primarySiteId: " + primarySiteId, true); 
		
		return addStockAllocation(vendorArticleId, code, desc, quantity, row, transLineId);
	}	

	
	public boolean addStockAllocation(int vendorArticleId, String code, String description, int quantity, int lastRow, int transactionLineId) throws Exception
	{
		// Stays true unless any member allocation fails, so a compound article counts as allocated
		// only when all of its members are.
		boolean isAloc = true;
		
		boolean debug = false;
		
		boolean compoundArticleOwner = false;
		// The compound lookup happens only when the feature is enabled; otherwise every article is
		// allocated as itself.
		if (FeatureManager.allowCompoundArticles(pm))
			compoundArticleOwner = ListClassClsfn.isCompoundArticleOwner(pm.getConnection(), vendorArticleId);

		if (debug) System.out.println(">>>compoundArticleOwner: " + compoundArticleOwner + "   vendorArticleId: " + vendorArticleId);
		
		Hashtable<Integer, Float> compoundMembers = new Hashtable<Integer, Float>();
		if (compoundArticleOwner)
		{
			// Member quantities come keyed by article id and are re-keyed by vendor article id,
			// because allocations are stored and queried per vendor article.
			Hashtable<Integer, Float> compoundMembers2 = ListClassClsfn.getCompoundArticleMembers(pm.getConnection(), pm.getVendorArticle().getArticleId(vendorArticleId));
			for(Integer articleId2 : compoundMembers2.keySet())
			{
				int articleId = articleId2;
				Float qty = compoundMembers2.get(articleId);
				int vaId = Article.getVendorArticleId(pm.getConnection(), articleId);
				
				// Quantities are scaled by the line quantity. For example, a member needing 2.0
				// per owner on a line of 3 becomes 6.0. If two members map to the same vendor
				// article id, the later put replaces the earlier entry.
				compoundMembers.put(vaId, new Float(qty * quantity));
			}

		}
		else
			compoundMembers.put(vendorArticleId, new Float(quantity));

		if (debug) System.out.println(">>>compoundMembers: " + compoundMembers);

		// Only the first member iterated gets incrementIdx true, so all members of one row share
		// one temporary index and the old allocations for the line are removed only once.
		boolean incrementIdx = true;
		for(Integer vaId2 : compoundMembers.keySet())
		{
			int vaId = vaId2;
			Float qty = compoundMembers.get(vaId);
			
			// intValue truncates the scaled Float, so 1.5 is allocated as 1.
			boolean isAloc2 = _addStockAllocation(vaId, code, description, qty.intValue(), lastRow, transactionLineId, incrementIdx);
			if (!isAloc2)
				isAloc = false;
			
			incrementIdx = false;
		}
		
		return isAloc;
	}	
	

	/**
	 * Adds the stockAllocation.
	 * @throws Exception
	 */
	private boolean _addStockAllocation(int vendorArticleId, String code, String description, int quantity, int lastRow, int transactionLineId, boolean incrementStockAllocationIdx) throws Exception
	{	
		// Allocates one vendor article for one line. It first clears old entries for a saved line,
		// then repeats availability lookups and appends one map entry per pass until the allocated
		// total equals quantity. It returns false on every early exit: status gate, excluded
		// article, auto mode needing a choice, or no stock in in-stock-only auto mode.
		boolean debug = false;
		
		boolean isAloc = false;
		
		if (debug)
		{
			try
			{
				throw new Exception("_addStockAllocation debug");
			}
			catch(Exception eerer){eerer.printStackTrace();}
		}
		
		if (debug) System.out.println("TillDisplayItemsPanel.addStockAllocation: 10: inclusionType: " + inclusionType);
		if (debug) ExceptionManager.writeToAuditLog("TillDisplayItemsPanel.addStockAllocation: 10: inclusionType: " + inclusionType, true); 
				
		// In auto mode the line's current status is checked first, so already progressed lines are
		// left as they are.
		if (autoMode)
		{
			try
			{
				Pair pair = TransactionLineStatus.getTransactionLineStatus(pm,  new Integer(transactionLineId));
				
				if (debug) System.out.println("TillDisplayItemsPanel.addStockAllocation: 19: ((Integer)pair.get(0)): " + ((Integer)pair.get(0)) + "    orderStatus: " + orderStatus);
				if (debug) ExceptionManager.writeToAuditLog("TillDisplayItemsPanel.addStockAllocation: 19: ((Integer)pair.get(0)): " + ((Integer)pair.get(0)) + "    orderStatus: " + orderStatus, true); 

				
				// For example, a line status of 3 with orderStatus 3 returns false and adds
				// nothing to the map.
				if (((Integer)pair.get(0)).intValue() >= orderStatus)
				{
					if (debug) System.out.println("TillDisplayItemsPanel.addStockAllocation: 20: transactionLineId: " + transactionLineId + "    false.");
					if (debug) ExceptionManager.writeToAuditLog("TillDisplayItemsPanel.addStockAllocation: 20: transactionLineId: " + transactionLineId + "    false.", true); 
					return false;
				}
			}
			catch (SQLException e)
			{
				e.printStackTrace();
				ExceptionManager.writeToErrorLog(e);
				// A failed status lookup is logged and treated as not allocated rather than
				// thrown.
				return false;
			}
		}
	
		if (debug) ExceptionManager.writeToAuditLog("TillDisplayItemsPanel.addStockAllocation: 25: " +
				                                              "vendorArticleId: " + vendorArticleId + "    isVendorArticleAHotKey:" +
				                                              pm.getVendorArticle().isVendorArticleAHotKey(vendorArticleId), true); 

		// Lines with no vendor article, the default voucher, or a hotkey article never get a stock
		// allocation.
		if (vendorArticleId == 0 || vendorArticleId == VendorArticle.DEFAULT_VOUCHER_ID || pm.getVendorArticle().isVendorArticleAHotKey(vendorArticleId)) //6=built in hotkey
			return false;

	try
	{
		int quantityAllocated = 0;
		
		if (debug) System.out.println("addStockAllocation()");

		if (debug) System.out.println("   transactionLineId: " + transactionLineId + "   quantityAllocated: " + quantityAllocated + "  quantity: " + quantity + "    consoleTableRows: " + consoleTableModel.getRowCount());
		if (debug) System.out.println("   adjusted stockAllocations: " + stockAllocations);

		// For a saved line, its earlier entries are taken out of the map and the returned count is
		// treated as already allocated, so the loop below only allocates the difference.
		if (transactionLineId > 0 && incrementStockAllocationIdx)
			quantityAllocated = pm.getTransactionLineStatus().removeStockAllocationTransLineId(stockAllocations, transactionLineId, quantity);
		if (debug) System.out.println("      transactionLineId: " + transactionLineId + "   quantityAllocated: " + quantityAllocated + "  quantity: " + quantity + "   consoleTableRows: " + consoleTableModel.getRowCount());
		if (debug) System.out.println("      adjusted primarySiteId: " + primarySiteId + "   stockAllocations: " + stockAllocations);
		
		// Built once per call and used only when no primary site has stock.
		String fulfillmentSitesSecondary = pm.getSiteClsfn().getFulfillmentSiteListSecondary(primarySiteId > 0 ? primarySiteId : pm.getSiteId(), true);
		if (debug) ExceptionManager.writeToAuditLog("fulfillmentSitesSecondary: " + fulfillmentSitesSecondary, true); 
		
		// The status type follows the transaction's highest order tracking type: picked, packed or
		// despatched map to the matching line status, and anything else leaves
		// TYPE_STOCK_ALLOCATED.
		int type = TransactionLineStatus.TYPE_STOCK_ALLOCATED;
		Pair pair = pm.getOrderTracking().getHighestType(transactionId);
		if (pair != null)
		{
	    	int maxOrderTrackingType = ((Integer)pair.get(0)).intValue();	    	
	    	
	    	if (maxOrderTrackingType == OrderTracking.TYPE_PICKED)
	    		type = TransactionLineStatus.TYPE_PICKED;
	    	
	    	if (maxOrderTrackingType == OrderTracking.TYPE_PACKED)
	    		type = TransactionLineStatus.TYPE_PACKED;
	    	
	    	if (maxOrderTrackingType == OrderTracking.TYPE_DESPATCHED)
	    		type = TransactionLineStatus.TYPE_DESPATCHED;
		}
		
		if (debug) System.out.println("orderStatus: " + orderStatus + "    orderType: " + orderType + "   type: " + type);
		if (debug) ExceptionManager.writeToAuditLog("orderStatus: " + orderStatus + "    orderType: " + orderType + "   type: " + type, true); 
		
		if (debug) System.out.println("quantityAllocated: " + quantityAllocated + "    quantity: " + quantity);
		if (debug) ExceptionManager.writeToAuditLog("quantityAllocated: " + quantityAllocated + "    quantity: " + quantity, true); 
		// The increment happens once per row, not once per compound member, matching incrementIdx
		// in the caller.
		if (incrementStockAllocationIdx)
			stockAllocationIdx++;
		if (debug) System.out.println("Checking stockAllocationIdx is unique. Ignoring row: " + lastRow);
		// Skips any value already used as a line id by another row; lastRow is excluded so the
		// row's own earlier temporary index does not block itself.
		while(!isIdxUnique(lastRow))
			stockAllocationIdx++;
		
		// Each pass adds one entry, and because the next query deducts it from the chosen site, a
		// partial pass moves on to other sites. For example, with 5 wanted and site A holding 3,
		// pass one allocates 3 at A. Pass two sees A at 0, filters it out, and goes to the
		// secondary sites.
		while(quantityAllocated!=quantity)
		{
			int qtyRemaining = quantity-quantityAllocated; 
			 
			if (debug) System.out.println("quantityAllocated: " + quantityAllocated + "    quantity: " + quantity + "   qtyRemaining: " + qtyRemaining);
			if (debug) ExceptionManager.writeToAuditLog("quantityAllocated: " + quantityAllocated + "    quantity: " + quantity + "   qtyRemaining: " + qtyRemaining, true); 
				
			boolean isReturn = false;
			// A negative remaining quantity, as from a line of -2 with nothing allocated, is a
			// return. The whole negative amount is then allocated in one entry rather than capped
			// by availability.
			if (qtyRemaining < 0)
				isReturn= true;

			if (debug) System.out.println("quantityAllocated: " + quantityAllocated + "    primarySiteId: " + primarySiteId);

			Vector stockAvailVector = null;
			// Primary sites only, with in-memory allocations deducted and zero-availability sites
			// dropped, except sites of the allocate-always type.
			stockAvailVector = getStockAvailability(pm, consoleTableModel, stockAllocations, vendorArticleId, true, false, transactionId, true, false, isReturn, primarySiteId); 
			if (debug) System.out.println("StockManager.addStockAllocation: " + stockAllocationIdx + "    lastRow: " + lastRow + "    stockAvailVector: " + stockAvailVector);
			if (debug) ExceptionManager.writeToAuditLog("StockManager.addStockAllocation: " + stockAllocationIdx + "    lastRow: " + lastRow + "    stockAvailVector: " + stockAvailVector, true); 

			
			// update the transaction line with the stockAllocation index
			if (transactionLineId == 0) 
				consoleTableModel.setValueAt(new Integer(stockAllocationIdx), lastRow, TransactionManager.COLUMN_TRANSACTION_LINE_ID);
				
			if (debug) System.out.println("ITER: qtyRemaining: " + qtyRemaining + "     stockAllocationIdx: " + stockAllocationIdx + "    transactionLineId: " + transactionLineId + "    stockAvailVector: " + stockAvailVector);
			if (debug) System.out.println("ITER: stockAllocations: " + stockAllocations);
			if (debug) System.out.println("ITER: stockAvailVector: " + stockAvailVector);
			if (debug) System.out.println("ITER: autoMode: " + autoMode);
			
			if (debug) ExceptionManager.writeToAuditLog("ITER: qtyRemaining: " + qtyRemaining + "     stockAllocationIdx: " + stockAllocationIdx + "    transactionLineId: " + transactionLineId + "    stockAvailVector: " + stockAvailVector, true); 
			if (debug) ExceptionManager.writeToAuditLog("ITER: stockAllocations: " + stockAllocations, true); 
			if (debug) ExceptionManager.writeToAuditLog("ITER: stockAvailVector: " + stockAvailVector, true); 
			if (debug) ExceptionManager.writeToAuditLog("ITER: autoMode: " + autoMode, true); 
			
			if (!autoMode)
			{
				// Manual mode marks the row "ALC" in its status column on every pass.
				consoleTableModel.setValueAt("ALC", lastRow, TransactionManager.COLUMN_STATUS_DESCRIPTION);
				if (debug) System.out.println("added ALC to row " + lastRow + ": " + consoleTableModel.getValueAt(lastRow,TransactionManager.COLUMN_DESCRIPTION));
			}
						
			if (debug) System.out.println("StockManager.stockAvailVector.size(): " + stockAvailVector.size());
			
		    // Drops rows whose qty_avail is exactly 0 or cannot be read as a Number. The scan
		    // restarts after each removal because removing shifts the indexes of the remaining
		    // rows.
		    if(stockAvailVector.size() > 0)
		    {
		    	boolean loopagain = true;
		    	while(loopagain)
		    	{
		    		loopagain = false;
		    		
			    	for(int i=0;i<stockAvailVector.size();i++)
			    	{
			    		int qtyAvail = 0;
			    		
			    		try
			    		{
			    			qtyAvail = ((Number)((Hashtable)stockAvailVector.get(i)).get("qty_avail")).intValue();
			    			
			    			System.out.println("StockManager.qtyAvail: " + qtyAvail);
			    			if (debug) ExceptionManager.writeToAuditLog("StockManager.qtyAvail: " + qtyAvail, true); 
			    		}
			    		catch(Exception eee)
			    		{
			    			if (debug) ExceptionManager.writeToAuditLog("Exception occured:" + eee.getMessage(), true);
			    			
			    			qtyAvail = 0;
			    		}
			    		
			    		if (qtyAvail == 0)
			    		{
			    			if (debug) System.out.println("REMOVING ROW: " + i + "   stockAvailVector.size(): " + stockAvailVector.size());
			    			stockAvailVector.remove(i);
			    			
			    			if (debug) System.out.println("REMOVED ROW: " + i + "   stockAvailVector.size(): " + stockAvailVector.size());			    			
							if (debug) ExceptionManager.writeToAuditLog("REMOVED ROW: " + i + "   stockAvailVector.size(): " + stockAvailVector.size(), true); 

			    			loopagain = true;
			    			break;
			    		}
			    	}
		    	}
		    }
		    

		    if (debug) System.out.println("StockManager.stockAvailVector.size():B: " + stockAvailVector.size());
		    if (debug) ExceptionManager.writeToAuditLog("StockManager.stockAvailVector.size():B: " + stockAvailVector.size(), true); 

			Vector vinner = null;

			// With no primary stock, secondary sites are tried next; if they yield nothing, the
			// remainder goes to the till's own site.
			if (stockAvailVector.size() == 0)
			{
			    if (debug) System.out.println("StockManager.stockAvailVector.size():C: " + stockAvailVector.size());
				if (debug) System.out.println("10. checking secondary: " + fulfillmentSitesSecondary);
				if (debug) ExceptionManager.writeToAuditLog("10. checking secondary: " + fulfillmentSitesSecondary, true); 

				Vector stockAvailSecondaryVector = null;
				
				// Secondary sites are queried only for a non-negative line quantity and when a
				// secondary site list exists; otherwise the vector stays null and the fallback
				// below is used.
				if (quantity >= 0)
					if (fulfillmentSitesSecondary != null && fulfillmentSitesSecondary.length() > 0)
						stockAvailSecondaryVector = getStockAvailability(pm, consoleTableModel, stockAllocations, vendorArticleId, false, true, transactionId, true, false, qtyRemaining < 0, primarySiteId); 
					
				if (debug) System.out.println("20. checking stockAvailSecondaryVector: " + stockAvailSecondaryVector + "   isReturn: " + isReturn + "    autoMode: " + autoMode);
				if (debug) ExceptionManager.writeToAuditLog("20. checking stockAvailSecondaryVector: " + stockAvailSecondaryVector + "   isReturn: " + isReturn + "    autoMode: " + autoMode, true); 
				int backOrderSiteId = 0;
								
				if (stockAvailSecondaryVector != null && stockAvailSecondaryVector.size() > 0)
				{					
					if (debug) System.out.println("30.       transactionLineId: " + transactionLineId + "   quantityAllocated: " + quantityAllocated + "    quantity-quantityAllocated: " + (quantity-quantityAllocated));
					if (debug) ExceptionManager.writeToAuditLog("30.       transactionLineId: " + transactionLineId + "   quantityAllocated: " + quantityAllocated + "    quantity-quantityAllocated: " + (quantity-quantityAllocated), true); 
					
			  		boolean onlyBackOrderAvail = false;
			  		boolean stillOnBackOrder = false;
			  		// backOrderSiteId ends as the last allocate-always site in the vector, or 0
			  		// when there is none.
			  		int siteTypeDomainId = ((Integer)((Hashtable)stockAvailSecondaryVector.get(0)).get("site_type_domain_id")).intValue();
			  		for (int i = 0; i < stockAvailSecondaryVector.size(); i++)
			  			if (((Integer)((Hashtable)stockAvailSecondaryVector.get(i)).get("site_type_domain_id")).intValue() == Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ALLWAYS)
			  				backOrderSiteId = ((Integer)((Hashtable)stockAvailSecondaryVector.get(i)).get("site_id")).intValue();
			  		// A single allocate-always row means only back-order stock exists; a saved
			  		// line sets stillOnBackOrder and a new line sets onlyBackOrderAvail, and both
			  		// are handled the same way below.
			  		if (stockAvailSecondaryVector.size() == 1 && siteTypeDomainId == Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ALLWAYS)
			  		{
			  			if (transactionLineId > 0)
			  				stillOnBackOrder = true;
			  			else
			  				onlyBackOrderAvail = true;
			  		}

			  	  	if (debug) ExceptionManager.writeToAuditLog("stillOnBackOrder:" + stillOnBackOrder + "  onlyBackOrderAvail:" + onlyBackOrderAvail, true); 


			  			if (stillOnBackOrder || onlyBackOrderAvail)
			  			{
				  			// The whole remainder goes to the back-order site with
				  			// TYPE_STOCK_ALLOCATED, ignoring the type derived from order tracking.
				  			int selectedSiteQty = quantity - quantityAllocated;
	
				  			if(isReturn)
				  				selectedSiteQty = qtyRemaining; 
				  			
							vinner =  ArrayHelper.convertArrayToVector(new Object[]{new Integer(backOrderSiteId),new BigDecimal(selectedSiteQty),new Integer(transactionLineId>0 ? transactionLineId : stockAllocationIdx), new Integer(TransactionLineStatus.TYPE_STOCK_ALLOCATED), new Integer(0)});
							quantityAllocated+=selectedSiteQty;
							
							if (!autoMode)
								consoleTableModel.setValueAt("ORD", lastRow, TransactionManager.COLUMN_STATUS_DESCRIPTION);
			  			}
			  			else
			  			{
							if (debug) System.out.println("40. ");

							int selectedSiteId = 0;
				  			float selectedSiteQty = 0;
	
							// Auto mode picks only a site that is not of the allocate-always type,
							// among one or two rows. With two eligible rows the second overwrites
							// the first, and with three or more nothing is picked.
							if (autoMode)
							{
								if (stockAvailSecondaryVector.size() == 1)
								{			
									if (((Hashtable)stockAvailSecondaryVector.get(0)).get("site_type_domain_id") != null)
									{
										if (Integer.parseInt(""+((Hashtable)stockAvailSecondaryVector.get(0)).get("site_type_domain_id")) != Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ALLWAYS)
										{
											selectedSiteId = Integer.parseInt(""+((Hashtable)stockAvailSecondaryVector.get(0)).get("site_id"));
											selectedSiteQty = ((Number)((Hashtable)stockAvailSecondaryVector.get(0)).get("qty_avail")).intValue();
										}
									}
								}
								else if (stockAvailSecondaryVector.size() == 2)
								{
									if (((Hashtable)stockAvailSecondaryVector.get(0)).get("site_type_domain_id") != null)
									{
										if (Integer.parseInt(""+((Hashtable)stockAvailSecondaryVector.get(0)).get("site_type_domain_id")) != Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ALLWAYS)
										{
											selectedSiteId = Integer.parseInt(""+((Hashtable)stockAvailSecondaryVector.get(0)).get("site_id"));
											selectedSiteQty = ((Number)((Hashtable)stockAvailSecondaryVector.get(0)).get("qty_avail")).intValue();
										}
									}
	
									if (((Hashtable)stockAvailSecondaryVector.get(1)).get("site_type_domain_id") != null)
									{
										if (Integer.parseInt(""+((Hashtable)stockAvailSecondaryVector.get(1)).get("site_type_domain_id")) != Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ALLWAYS)
										{
											selectedSiteId = Integer.parseInt(""+((Hashtable)stockAvailSecondaryVector.get(1)).get("site_id"));
											selectedSiteQty = ((Number)((Hashtable)stockAvailSecondaryVector.get(1)).get("qty_avail")).intValue();
										}
									}
								}
							}
							
						  	if (debug) ExceptionManager.writeToAuditLog("autoMode: " + autoMode + "   selectedSiteId:" + selectedSiteId + "  selectedSiteQty:" + selectedSiteQty, true); 
						  	
						  	if (autoMode && selectedSiteId == 0) // no usable secondary site could be picked automatically, so the line stays unallocated
						  		return false;
							
							// In manual mode selectedSiteId is still 0 here, so the user always
							// picks from the secondary list, and the dialog is told the quantity
							// still needed.
							if (selectedSiteId == 0 && !autoMode)
							{
								JDialog dialog = tillTouchKeyboard.getPopupStockAllocation(parentFrame, "Stock available from **SECONDARY LOCATIONS**", vendorArticleId, code, description, stockAvailSecondaryVector, quantity-quantityAllocated, 420, 300);
								dialog.setModal(true);
								dialog.setVisible( true );
								
								selectedSiteId = tillTouchKeyboard.getSelectedStockAllocSite();
								selectedSiteQty = tillTouchKeyboard.getSelectedStockAllocQty();
							}

							if (debug) System.out.println("50. selectedSiteQty: " + selectedSiteQty + "   qtyRemaining: " + qtyRemaining);
						  	
							// Caps the pick at what is still needed. For example, choosing 8 when
							// 5 remain allocates 5, and a return always allocates the full
							// negative remainder.
							if (selectedSiteQty > qtyRemaining)
								selectedSiteQty = qtyRemaining;
							
				  			if(isReturn)
				  				selectedSiteQty = qtyRemaining; 
							
							vinner =  ArrayHelper.convertArrayToVector(new Object[]{new Integer(selectedSiteId),new BigDecimal(selectedSiteQty),new Integer(transactionLineId>0 ? transactionLineId : stockAllocationIdx), new Integer(TransactionLineStatus.TYPE_STOCK_ALLOCATED), new Integer(0)});
							// The compound assignment narrows the float to int, so a fractional
							// quantity is truncated before being added.
							quantityAllocated+=selectedSiteQty;
							
							// Marks the row "ORD" when the user picked the back-order site from
							// the list.
							if (selectedSiteId == backOrderSiteId && !autoMode)
								consoleTableModel.setValueAt("ORD", lastRow, TransactionManager.COLUMN_STATUS_DESCRIPTION);							
							
							System.out.println("60. selectedSiteQty: " + selectedSiteQty + "   quantityAllocated: " + quantityAllocated);
							if (debug) ExceptionManager.writeToAuditLog("60. selectedSiteQty: " + selectedSiteQty + "   quantityAllocated: " + quantityAllocated, true); 
			  			}
	
					isAloc = true;
				}
				else
				{
					// In auto mode with in-stock-only inclusion, a line with no stock anywhere
					// stays unallocated.
					if (autoMode && inclusionType == INCLUSION_TYPE_IN_STOCK_ONLY)
					{
						if (debug) System.out.println("80. quantityAllocated: " + quantityAllocated + "    qtyRemaining: " + qtyRemaining + "    isReturn: " + isReturn);
						if (debug) ExceptionManager.writeToAuditLog("80. quantityAllocated: " + quantityAllocated + "    qtyRemaining: " + qtyRemaining + "    isReturn: " + isReturn, true); 
						
						if (inclusionType == INCLUSION_TYPE_IN_STOCK_ONLY)
						{
							if (debug) System.out.println("85. inclusionType: " + inclusionType + " so exiting as zero stock");
							if (debug) ExceptionManager.writeToAuditLog("85. inclusionType: " + inclusionType + " so exiting as zero stock", true); 
							return false;
						}
						else
							return true;
					}
					
					//All to table site
					vinner = ArrayHelper.convertArrayToVector(new Object[]{new Integer(pm.getSiteId()),new BigDecimal(qtyRemaining),new Integer(transactionLineId>0 ? transactionLineId : stockAllocationIdx), new Integer(type), new Integer(0)});
					// Allocates the full remainder, positive or negative, to pm.getSiteId() in one
					// entry, so this branch always ends the loop.
					quantityAllocated+=qtyRemaining;
					isAloc = true;
					if (debug) System.out.println("70. quantityAllocated: " + quantityAllocated + "    qtyRemaining: " + qtyRemaining + "    isReturn: " + isReturn);
				}
			}
			else if (stockAvailVector.size() == 1 || (autoMode && isGuessWhenTwoSitesAvailDuringAutoAllocate()))
			{ 
				// Reached with exactly one primary site, or in auto mode with several when
				// guessing is on, and then the first row is used.
				if (debug) System.out.println("100. autoMode: " + autoMode + "  inclusionType: " + inclusionType);
				if (debug) ExceptionManager.writeToAuditLog("100. autoMode: " + autoMode + "  inclusionType: " + inclusionType, true); 
				// Out-of-stock-only auto mode skips lines that do have stock.
				if (autoMode && inclusionType == INCLUSION_TYPE_OUT_OF_STOCK_ONLY)
					return false;
				
				int selectedSiteId = 0;
				int qtyAvail = 0;
				
				// Outside in-stock-only inclusion, the whole remainder is allocated to the site
				// even beyond its availability.
				if (inclusionType != INCLUSION_TYPE_IN_STOCK_ONLY)
				{
					selectedSiteId = ((Number)((Hashtable)stockAvailVector.get(0)).get("site_id")).intValue();
					qtyAvail = qtyRemaining;
				}
				else
				{
					selectedSiteId = ((Number)((Hashtable)stockAvailVector.get(0)).get("site_id")).intValue();
					qtyAvail = ((Number)((Hashtable)stockAvailVector.get(0)).get("qty_avail")).intValue();

					// For example, 3 available and 5 remaining allocates 3 now and leaves 2 for
					// the next pass.
					if (qtyAvail > qtyRemaining)
						qtyAvail = qtyRemaining;

		  			if(isReturn)
		  				qtyAvail = qtyRemaining; 
				}

				if (debug) System.out.println("transactionLineId: " + transactionLineId + "   stockAllocationIdx: " + stockAllocationIdx); 
				if (debug) ExceptionManager.writeToAuditLog("transactionLineId: " + transactionLineId + "   stockAllocationIdx: " + stockAllocationIdx, true); 
									
				// Saved lines keep their own id in the entry; unsaved lines use the temporary
				// index also written into their row.
				vinner =  ArrayHelper.convertArrayToVector(new Object[]{new Integer(selectedSiteId),new BigDecimal(qtyAvail),new Integer(transactionLineId>0 ? transactionLineId : stockAllocationIdx), new Integer(type), new Integer(0)});
				quantityAllocated+=qtyAvail;
				
				if (debug) ExceptionManager.writeToAuditLog("quantityAllocated: " + quantityAllocated + "   qtyAvail: " + qtyAvail, true); 
				
				isAloc = true;
			}
			else
			{ 
				if (debug) System.out.println("110. autoMode: " + autoMode);
				if (debug) ExceptionManager.writeToAuditLog("110. autoMode: " + autoMode, true); 
				// Several primary sites need a user choice, so auto mode gives up.
				if (autoMode)
					return false;
				
				// The user chooses among the primary sites; the selection is read back after the
				// modal dialog closes.
				JDialog dialog = tillTouchKeyboard.getPopupStockAllocation(parentFrame, "Alternative Stock Locations Available", vendorArticleId, code, description, stockAvailVector, quantity-quantityAllocated, 420, 300);
				dialog.setModal(true);
				dialog.setVisible( true );
				
				int selectedSiteId = tillTouchKeyboard.getSelectedStockAllocSite();
				float selectedSiteQty = tillTouchKeyboard.getSelectedStockAllocQty();

				if (selectedSiteQty > qtyRemaining)
					selectedSiteQty = qtyRemaining;

	  			if(isReturn)
	  				selectedSiteQty = qtyRemaining; 

				if (debug) System.out.println("120. selectedSiteQty: " + selectedSiteQty + "   stockAllocationIdx: " + stockAllocationIdx);
				
				vinner =  ArrayHelper.convertArrayToVector(new Object[]{new Integer(selectedSiteId),new BigDecimal(selectedSiteQty),new Integer(transactionLineId>0 ? transactionLineId : stockAllocationIdx), new Integer(type), new Integer(0)});
				quantityAllocated+=selectedSiteQty;
				isAloc = true;
			}
			
			if (debug) System.out.println("130. vinner: " + vinner);
			if (debug) ExceptionManager.writeToAuditLog("130. vinner: " + vinner, true); 
			
			if (vinner != null)
			{
				ArrayList al = null;
				// The entry is appended to the article's existing list, so allocations across
				// passes and rows accumulate.
				if (stockAllocations != null && stockAllocations.containsKey(new Integer(vendorArticleId)))
					al = (ArrayList)stockAllocations.get(new Integer(vendorArticleId));
				else
					al = new ArrayList();
				
				al.add(vinner);
				
				// With no map given to the constructor, a new one is created and kept in the
				// field, so getStockAllocations returns it afterwards.
				if (stockAllocations != null)
					stockAllocations.remove(new Integer(vendorArticleId));
				else
					stockAllocations = new Hashtable();
				
				stockAllocations.put(new Integer(vendorArticleId), al);
				
				if (debug) System.out.println("140. stockAllocations: " + stockAllocations);
				if (debug) ExceptionManager.writeToAuditLog("140. stockAllocations: " + stockAllocations, true); 
			}
			
			if (debug) System.out.println("isReturn: " + isReturn + "   qtyRemaining: " + qtyRemaining + "  quantity: " + quantity + "  quantityAllocated: " + quantityAllocated);
			if (debug) ExceptionManager.writeToAuditLog("isReturn: " + isReturn + "   qtyRemaining: " + qtyRemaining + "  quantity: " + quantity + "  quantityAllocated: " + quantityAllocated, true);
		}
	
		if (debug) System.out.println("150. stockAllocations: " + stockAllocations);
		if (debug) ExceptionManager.writeToAuditLog("150. stockAllocations: " + stockAllocations, true); 
		// Runs once after the loop, over the whole map, passing the temporary-pending and
		// stock-allocated status types to the transaction line status helper.
		pm.getTransactionLineStatus().changeStockAllocationStatuses(stockAllocations, TransactionLineStatus.TYPE_TEMPORARY_ALLOCATED_PENDING, TransactionLineStatus.TYPE_STOCK_ALLOCATED);
		if (debug) System.out.println("160. stockAllocations: " + stockAllocations);
		if (debug) ExceptionManager.writeToAuditLog("160. stockAllocations: " + stockAllocations, true); 
	} catch (Exception e){
		// Any failure inside the allocation is logged and rethrown, so callers see it as an
		// exception rather than a false result.
		e.printStackTrace();
		ExceptionManager.writeToErrorLog(e);
		throw e;
	}

		// True once any pass produced an entry, and also when nothing was left to allocate.
		return isAloc;
	}
	

	private boolean isIdxUnique(int lastRow)
	{
		// True when no row other than lastRow holds stockAllocationIdx in its line id column;
		// empty cells are ignored, and a non-null cell must be an Integer.
		boolean isIdxUnique = true;
		for(int i=0;i<consoleTableModel.getRowCount();i++)
		{			
			if(i!=lastRow)
			{
				Object transLineIdObj = consoleTableModel.getValueAt(i, TransactionManager.COLUMN_TRANSACTION_LINE_ID);
				if (transLineIdObj != null)
				{
					int transLineId = ((Integer)transLineIdObj).intValue();
					if (transLineId == stockAllocationIdx)
					{
						isIdxUnique = false;
					}
				}
			}
		}
		
		return isIdxUnique;
	}


	/**
	 * Computes stock availability for the primary or secondary stock locations, less the allocations held in memory.
	 * @param pm PersistenceManager
	 * @param consoleTableModel
	 * @param stockAllocations
	 * @param vendorArticleId
	 * @param primaryOnly
	 * @param secondaryOnly
	 * @param excludeTransactionId
	 * @param checkAllocsInMemory
	 * @param includeZeroQtys
	 * @param isReturn
	 * @param primarySiteId
	 * @return one Hashtable per site with site_id, site_name, site_code, qty_in_stock, qty_avail and site_type_domain_id
	 */
	public  static Vector getStockAvailability(PersistenceManager pm, DefaultTableModel consoleTableModel, Hashtable stockAllocations, int vendorArticleId, boolean primaryOnly, boolean secondaryOnly, int excludeTransactionId, boolean checkAllocsInMemory, boolean includeZeroQtys, boolean isReturn, int primarySiteId) throws SQLException
	{
		// Builds one Hashtable per site row returned by the query. Availability is reduced by
		// allocations in the map for this vendor article at that site whose type is
		// stock-allocated or temporary-pending. Sites are skipped when they have nothing available
		// (unless includeZeroQtys or allocate-always), or when they are allocate-always sites in a
		// secondary-only return query.
		boolean debug = false;
		if (debug) System.out.println("TillDisplayItemsPanel.getStockAvailability: 0");
		if (debug) ExceptionManager.writeToAuditLog("TillDisplayItemsPanel.getStockAvailability: 0", true); 
		
		Vector stockAvailVector = new Vector(); 
			
		PreparedStatement pstmt = null;
		try
		{
			String siteName = pm.getSite().getSiteName(primarySiteId);
			// A primary site whose name ends in "_AFN" (in any case), queried outside a return,
			// uses a statement built for that site name, with the primary and secondary flags
			// zeroed and the name bound as parameter 7.
			if (siteName.toUpperCase().endsWith("_AFN") && primaryOnly && !isReturn)
			{
				pstmt = pm.getVendorArticleSite().getStockAvailPrepStmt(siteName);
				
				pstmt.setInt(1, primarySiteId);
				pstmt.setInt(2, vendorArticleId);
				pstmt.setInt(3, 0);
				pstmt.setInt(4, 0);
				pstmt.setInt(5, 0);
				pstmt.setInt(6, excludeTransactionId);
				pstmt.setString(7, siteName);
			}
			else
			{
				// The general statement receives the primary-only and secondary-only choices as 1
				// or 0 in parameters 3 and 4.
				pstmt = pm.getVendorArticleSite().getStockAvailPrepStmt();
				
				pstmt.setInt(1, primarySiteId);
				pstmt.setInt(2, vendorArticleId);
				pstmt.setInt(3, primaryOnly ? 1 : 0);
				pstmt.setInt(4, secondaryOnly ? 1 : 0);
				pstmt.setInt(5, 0);
				pstmt.setInt(6, excludeTransactionId);
			}
			
			if (debug) System.out.println("TillDisplayItemsPanel.getStockAvailability: 10: pstmt params: " + primarySiteId + "," + vendorArticleId + "," + (primaryOnly ? 1 : 0) + "," + (secondaryOnly ? 1 : 0) + "," + 0 + "," + excludeTransactionId);
			if (debug) ExceptionManager.writeToAuditLog("TillDisplayItemsPanel.getStockAvailability: 10: pstmt params: " + primarySiteId + "," + vendorArticleId + "," + (primaryOnly ? 1 : 0) + "," + (secondaryOnly ? 1 : 0) + "," + 0 + "," + excludeTransactionId, true); 

			ResultSet rs = pstmt.executeQuery();
		
			if (debug) System.out.println("TillDisplayItemsPanel.getStockAvailability: 30");
			if (debug) ExceptionManager.writeToAuditLog("TillDisplayItemsPanel.getStockAvailability: 30", true); 
		
			while(rs.next())
			{
				Hashtable<String,Object> row = new Hashtable<String,Object>();
				// Columns 1, 2, 3, 5, 7 and 8 are read as site id, name, code, quantity in stock,
				// quantity available and site type; columns 4 and 6 are not read.
				int siteId2 = rs.getInt(1);
				String desc = rs.getString(2);
				String code = rs.getString(3);
				float qtyInStock = rs.getFloat(5);
				float qtyAvail = rs.getFloat(7);
				int siteTypeDomainId = rs.getInt(8);
				
				if (debug) System.out.println("TillDisplayItemsPanel.getStockAvailability: 40: siteId: " + siteId2 + "   qtyAvail: " + qtyAvail);
				if (debug) ExceptionManager.writeToAuditLog("TillDisplayItemsPanel.getStockAvailability: 40: siteId: " + siteId2 + "   qtyAvail: " + qtyAvail, true); 
				if (debug) ExceptionManager.writeToAuditLog("checkAllocsInMemory: " + checkAllocsInMemory, true); 
				
				// minus the stock allocations held in memory
				if (checkAllocsInMemory && stockAllocations != null && stockAllocations.containsKey(new Integer(vendorArticleId)))
				{
					ArrayList al = (ArrayList)stockAllocations.get(new Integer(vendorArticleId));
					
					if (al != null)
					{
						for(int i=0;i<al.size();i++)
						{
							java.util.Vector vinner = (Vector)al.get(i);
							if (vinner != null && vinner.get(0) != null && ((Number)vinner.get(0)).intValue() == siteId2 && (((Number)vinner.get(3)).intValue() == TransactionLineStatus.TYPE_STOCK_ALLOCATED || ((Number)vinner.get(3)).intValue() == TransactionLineStatus.TYPE_TEMPORARY_ALLOCATED_PENDING))
							{
								// Deducts each matching entry's whole quantity. For example, 10
								// available with in-memory entries of 3 and 4 at the same site
								// leaves 3.
								qtyAvail-=((Number)vinner.get(1)).intValue();
								
								if (debug) System.out.println("TillDisplayItemsPanel.getStockAvailability: 50: deducted in memory: "+((Number)vinner.get(1)).intValue());
								if (debug) ExceptionManager.writeToAuditLog("TillDisplayItemsPanel.getStockAvailability: 50: deducted in memory: "+((Number)vinner.get(1)).intValue(), true); 
								if (debug) ExceptionManager.writeToAuditLog("stockAllocations: " + stockAllocations, true); 
							}
						}
					}
				}

				if (debug) System.out.println("TillDisplayItemsPanel.getStockAvailability: 60: includeZeroQtys: " + includeZeroQtys + "   qtyAvail: " + qtyAvail + "   siteTypeDomainId: " + siteTypeDomainId);
				if (debug) ExceptionManager.writeToAuditLog("TillDisplayItemsPanel.getStockAvailability: 60: includeZeroQtys: " + includeZeroQtys + "   qtyAvail: " + qtyAvail + "   siteTypeDomainId: " + siteTypeDomainId, true);
	  			
                if(!includeZeroQtys)
                {
                	// Sites of the allocate-always type are kept even with zero or negative
                	// availability, which is how they appear as back-order choices.
                	if ((!(qtyAvail > 0)) && siteTypeDomainId != Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ALLWAYS)
						continue;
                }
				
		  		if (isReturn && siteTypeDomainId == Site.SITE_TYPE_ALLOW_STOCK_ALLOCATION_ALLWAYS && !primaryOnly && secondaryOnly) 
		  		{	  
		  			if (debug) System.out.println("TillDisplayItemsPanel.getStockAvailability: its a return!");
		  			if (debug) ExceptionManager.writeToAuditLog("TillDisplayItemsPanel.getStockAvailability: its a return!", true); 
		  			continue; // this is a return set to 'unlimited' so omit from show
		  		}
						
				// Quantities are stored as BigDecimal built from the float values, and null names
				// or codes become empty strings.
				row.put("site_id", new Integer(siteId2));
				row.put("site_name", desc==null ? "" : desc);
				row.put("site_code", code==null ? "" : code);
				row.put("qty_in_stock", new BigDecimal(qtyInStock));
				row.put("qty_avail", new BigDecimal(qtyAvail));
				row.put("site_type_domain_id", new Integer(siteTypeDomainId));
				
				stockAvailVector.add(row);
				
				if (debug) System.out.println("TillDisplayItemsPanel.getStockAvailability: 70: added: " + row);
				if (debug) ExceptionManager.writeToAuditLog("TillDisplayItemsPanel.getStockAvailability: 70: added: " + row, true); 				
			}
		}
		catch(SQLException eere)
		{
			if (debug) ExceptionManager.writeToAuditLog("Exception Occured executing _getStockAvailability", true);
			if (debug) ExceptionManager.writeToAuditLog(eere);
	
			eere.printStackTrace();
			ExceptionManager.writeToErrorLog(eere);
			// Logged, then rethrown to the caller.
			throw eere;
		}
		

		if (debug) System.out.println("TillDisplayItemsPanel.getStockAvailability: 80");
		if (debug) ExceptionManager.writeToAuditLog("TillDisplayItemsPanel.getStockAvailability: 80", true); 				
		
		return stockAvailVector;
	}


	/**
	 * May return a map created during allocation rather than the one passed in, when that was
	 * null.
	 */
	public Hashtable getStockAllocations() {
		return stockAllocations;
	}

	
	/**
	 * Returns the site a transaction is fulfilled from, or 0 on error.
	 * @param pm
	 * @param transactionId
	 * @return the site id
	 */
	public static int getSiteId(PersistenceManager pm, int transactionId)
	{
		// Transaction 0 means no saved transaction, so the till's own site is used. A standard web
		// transaction uses the site its channel is fulfilled from, falling back to the default
		// internet site. Any other type uses the till's site, and any exception gives 0.
		if (transactionId == 0)
			return pm.getSiteId();
		
		int siteId = 0;		
		try
		{
			int transactionTypeDomainId = pm.getTransaction().getTransactionType(transactionId);
			if (transactionTypeDomainId == Transaction.TYPE_STANDARD_WEB)
			{
				int channelId = TransactionChannel.getChannelId(pm.getConnection(), transactionId);
				if (channelId > 0)
				{
					siteId = ChannelClsfn.getFulfiledSiteIdFromChannelId(pm.getConnection(), channelId);   
				}
						
				// Covers both a transaction with no channel and a channel that maps to no
				// fulfilment site.
				if (siteId == 0)
				{
					siteId = Site.DEFAULT_INTERNET_SITE_ID;								
				}	
			}
			else
			{
				siteId = pm.getSiteId();
			}
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
			siteId = 0;
			ExceptionManager.writeToErrorLog(ee);
		}
	
		return siteId;
	}


	public int getStockAllocationIdx()
	{
		// Exposes the last temporary index used, so a caller can carry it into a later
		// StockManager.
		return stockAllocationIdx;
	}
	
	
	public void setStockAllocationIdx(int stockAllocationIdx)
	{
		// Setting this lower than indexes already held in the table is corrected by isIdxUnique,
		// which bumps past taken values.
		this.stockAllocationIdx = stockAllocationIdx;
	}


	public boolean isGuessWhenTwoSitesAvailDuringAutoAllocate() {
		// Read only in auto mode, when more than one primary site has stock.
		return guessWhenTwoSitesAvailDuringAutoAllocate;
	}


	public void setGuessWhenTwoSitesAvailDuringAutoAllocate(boolean guessWhenTwoSitesAvailDuringAutoAllocate) {
		// Has no effect in manual mode, where several sites always open the selection dialog.
		this.guessWhenTwoSitesAvailDuringAutoAllocate = guessWhenTwoSitesAvailDuringAutoAllocate;
	}
}
