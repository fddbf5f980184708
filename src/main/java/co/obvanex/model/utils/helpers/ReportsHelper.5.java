package co.obvanex.model.utils.helpers;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Report;
import co.obvanex.persistence.SystemOption;
import co.obvanex.ui.datanavigation.SelectionTable;
import co.obvanex.ui.utils.dndtree.DnDTree;

import java.awt.Color;
import java.awt.Font;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import org.jfree.data.category.DefaultCategoryDataset;

public class ReportsHelper {
	public static class TextRenderer extends JTextArea implements javax.swing.table.TableCellRenderer {

		public TextRenderer() {
			this.setEditable(false);
			this.setLineWrap(true);
			this.setWrapStyleWord(true);
			this.setOpaque(false);
			// The font is taken from a JLabel so wrapped cells match the default label renderers.
			this.setFont(new JLabel().getFont());			
		}

		
		// This method is called each time a cell in a column using this renderer needs to be rendered.
		public java.awt.Component getTableCellRendererComponent(
				JTable table, Object value, boolean isSelected, boolean hasFocus,
				int rowIndex, int vColIndex) {

			// 'value' is value contained in the cell located at (rowIndex, vColIndex)

			if (isSelected) {
				// cell (and perhaps other cells) are selected
				if ((getBackground() == null) || !getBackground().equals(table.getSelectionBackground()))
					this.setBackground(table.getSelectionBackground());
				// The area is opaque only while selected so the selection colour gets painted.
				// Otherwise it is transparent and the table background shows through.
				if (!this.isOpaque())
					this.setOpaque(true);
			} else {
				// cell not selected
				if ((getBackground() == null) || !getBackground().equals(table.getBackground()))
					this.setBackground(table.getBackground());
				if (this.isOpaque())
					this.setOpaque(false); 
			}

			// Configure the component with the specified value
			this.setText((value == null) ? "" : value.toString());

			// Return the configured component
			return this;
		}

	}
	
	public static class FloatRenderer extends DefaultTableCellRenderer {

		/**
		 * Null stays blank. A value DecimalFormat cannot format shows "0.00". 1234567.891 shows as
		 * "1,234,567.89".
		 */
		protected void setValue(Object value) {
			if (value != null) {
				String pattern = "#,###,##0.00";
				String formattedNumber = "0.00";
				try {
					formattedNumber = new java.text.DecimalFormat( pattern ).format( value );
				} catch (Exception ex) {
					formattedNumber = "0.00";
				}
				super.setValue(formattedNumber);
			} else super.setValue(value);
		}

		public FloatRenderer() {
			super();
			this.setOpaque(false);
			this.setHorizontalAlignment(DefaultTableCellRenderer.RIGHT);
			this.setVerticalAlignment(DefaultTableCellRenderer.TOP);
			this.setVerticalTextPosition(DefaultTableCellRenderer.TOP);
		}
	}
	
	public static Vector parseReturnValues(StringBuffer returnContent, String code, float minimumBid, float buyItNowPrice, int quantity) {
		//returnList vector returned:
		//0: code
		//1: minimum price
		//2: buy it now price
		//3: quantity
		//4: text response: Success or Fail! [short description]
		//5: Fees (0 on failure)
		//6: start date (empty string on failure)
		//7: end date (empty string on failure)
		
		Hashtable values = null;
		Vector returnList = new Vector();
		
		//0,1,2,3
		returnList.add((code != null) ? code : "");
		// new BigDecimal(float) keeps the exact binary value of the float, so 0.1f shows many
		// extra digits.
		returnList.add(new java.math.BigDecimal(minimumBid));
		returnList.add(new java.math.BigDecimal(buyItNowPrice));
		returnList.add(new java.math.BigDecimal(quantity));
		
		int errorCode = 0;
		String errorDesc = "";
		String errorShortDesc = "";
		//parse return
		if ((returnContent != null) && !returnContent.toString().trim().equals("")) {
			values = StringHelper.convertXMLStringToHashtable(returnContent.toString());
			Object obj = values.get("[eBay, Errors, Error, Code]");
			// A missing or non-numeric error code leaves errorCode at 0.
			if ((obj != null) && StringHelper.isNumber(obj.toString())) {
				errorCode = Integer.parseInt(obj.toString());
				if (errorCode > 0) {
					obj = values.get("[eBay, Errors, Error, LongMessage]");
					if (obj != null) errorDesc = obj.toString();
					obj = values.get("[eBay, Errors, Error, ShortMessage]");
					if (obj != null) errorShortDesc = obj.toString();
				} else errorCode = 0;
			}
		} else {
			// values stays null on this branch, so an empty response always ends up in the Fail
			// branch with code 99.
			errorShortDesc = "No response from eBay - check listing";
			errorDesc = "eBay normally responds to a successfull listing by returning confirmation. No confirmation has been received.";
			errorCode = 99;			
		}
		// Success needs a parsed response and either no positive error code or an Item StartTime
		// key. A response carrying an error code still counts as listed once a start time is
		// present.
		if ((values != null) && (errorCode <= 0 || values.containsKey("[eBay, Item, StartTime]"))) {
			returnList.add("Success");
			//fees
			float fees = 0;
			Iterator iter = values.keySet().iterator();
			while (iter.hasNext()) {
				String key = iter.next().toString();
				// All Item Fees entries are summed except their CurrencyId keys. Entries that are
				// unparsable, zero or negative add nothing, e.g. 0.35 and 1.20 give 1.55.
				if (key.startsWith("[eBay, Item, Fees, ") && !key.endsWith("CurrencyId]") ) {
					float fee = 0;
					try { fee = Float.parseFloat(values.get(key).toString()); }
					catch (Exception ex) { }
					if (fee > 0)
						fees += fee;
				}
			}
			
			java.text.DecimalFormat df = new java.text.DecimalFormat("#0.00");
			java.text.SimpleDateFormat sdf = new java.text.SimpleDateFormat("dd/MM/yyyy HH:mm");
			java.text.SimpleDateFormat sdf1 = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String startDate = "";
			String endDate = ""; 
			// The time is converted from "yyyy-MM-dd HH:mm:ss" to "dd/MM/yyyy HH:mm". A missing
			// key or a mismatched format leaves the empty string.
			try { startDate = sdf.format(sdf1.parse(values.get("[eBay, Item, StartTime]").toString())); }
			catch (Exception ex) { }
			try { endDate = sdf.format(sdf1.parse(values.get("[eBay, Item, EndTime]").toString())); }
			catch (Exception ex) { }
			
			//Fees, start date, end date
			returnList.add(new java.math.BigDecimal(df.format(fees)));
			returnList.add(startDate);
			returnList.add(endDate);
			
		} else {
			returnList.add("Fail! "+errorShortDesc);
			//Fees, start date, end date
			returnList.add(new java.math.BigDecimal(0));
			returnList.add("");
			returnList.add("");
		}		
		
		return returnList;
		
	}
	
	
	
	public static DefaultCategoryDataset generateGraph(Report report, String reportName, Date baseDate, int whenType, int siteId, String whoType, int whoTypeId, String whoDesc) throws Exception, java.sql.SQLException {
		DefaultCategoryDataset defaultCategoryDataset = new DefaultCategoryDataset();
		
		//get sql
		String sql = report.getSql();
		
		//replace vars using sub vars
		//when type: \u00ac
		//site id:	&
		//who type: $ bound as a parameter
		//who id: \u00a3
		Vector params = new Vector();
		sql = substituteReportVars(sql, params, baseDate, whenType, siteId, whoType, whoTypeId);

		System.out.println("FlightDeck sql: "+sql);
		
		PreparedStatement ps = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			Connection conn = null; 
			if (SystemOption.isUseVirtualHeadOffice(report.reports.pm))
				conn = connectToVirtualHost(report.reports.pm);
			else conn = report.reports.pm.getConnection();
			//execute sql
			if (params.size() > 0) {
				//date and who type params
				ps = conn.prepareStatement(sql);
				setReportParams(ps, params);
				rs = ps.executeQuery();
				
			} else {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
			}
			while (rs.next()) {
				// Query columns must be ordered as 1 = series key, 2 = category key, 3 = numeric
				// value.
				defaultCategoryDataset.addValue(rs.getDouble(3), rs.getString(1), rs.getString(2));
			}
			//check chart data generated
			if (defaultCategoryDataset.getRowCount() == 0)
				throw new Exception("Empty graph generated");
			return defaultCategoryDataset;
		}
		finally {
			if (ps != null)
				ps.close();
			if (stmt != null)
				stmt.close();
			// This runs whether or not the query succeeded, so a virtual-host connection opened
			// above is always released.
			if (SystemOption.isUseVirtualHeadOffice(report.reports.pm))
				disconnectVirtualHost(report.reports.pm);
		}		
	}
	
	public static JTable generateShortTable(Report report, String reportName, Date baseDate, int whenType, int siteId, String whoType, int whoTypeId, String whoDesc) throws Exception, java.sql.SQLException {
		JTable table = null;
		
		//get sql
		String sql = report.getSql();
		
		//replace vars using sub vars
		//when type: \u00ac
		//site id:	&
		//who type: $ bound as a parameter
		//who id: \u00a3
		Vector params = new Vector();
		sql = substituteReportVars(sql, params, baseDate, whenType, siteId, whoType, whoTypeId);

		PreparedStatement ps = null;
		Statement stmt = null;
		ResultSet rs = null;
		try {
			Connection conn = null; 
			if (SystemOption.isUseVirtualHeadOffice(report.reports.pm))
				conn = connectToVirtualHost(report.reports.pm);
			else conn = report.reports.pm.getConnection();
			//execute sql
			if (params.size() > 0) {
				//date and who type params
				ps = conn.prepareStatement(sql);
				setReportParams(ps, params);
				rs = ps.executeQuery();
				
			} else {
				stmt = conn.createStatement();
				rs = stmt.executeQuery(sql);
			}

			// Row numbers in the "#" column start at 1.
			int counter = 1;
			Vector tableData = new Vector();
			while (rs.next()) {
				Vector tableRow = new Vector();
				tableRow.add(new Integer(counter++));
				tableRow.add(rs.getString(1));
				tableRow.add(new Double(rs.getDouble(2)));
				
				tableData.add(tableRow);
			}
			
			//check table data generated
			if (tableData.size() == 0)
				throw new Exception("Empty table generated");
			
	        if (table == null)
	        	table = new JTable();

	        table.getTableHeader().setDefaultRenderer(new DefaultTableCellRenderer(){
				public java.awt.Component getTableCellRendererComponent(JTable table,                    
		                Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		            JComponent c = (JComponent)super.getTableCellRendererComponent(table, value,
		                isSelected, hasFocus, row, column);

		            c.setOpaque(true);
		            c.setBackground(Color.WHITE);
		            c.setFont(new Font(this.getFont().getName(), Font.BOLD | Font.ITALIC, this.getFont().getSize()));
		            
		            // Headings starting with "Gross" are right-aligned to sit over the
		            // right-aligned numbers of FloatRenderer.
		            if (((value + "").startsWith("Gross"))) {
		                this.setHorizontalAlignment(SwingConstants.RIGHT);
		                this.setHorizontalTextPosition(SwingConstants.RIGHT);
		            } else {
		                this.setHorizontalAlignment(SwingConstants.LEFT);
		                this.setHorizontalTextPosition(SwingConstants.LEFT);
		            }

		            return c;
		        }			
		    });

	        
	        Vector headers = ArrayHelper.convertArrayToVector(report.getColHeadings());
	        // "#" is prepended to line up with the row counter, so colHeadings needs at least two
	        // entries for headers.get(2). getColumn looks columns up by heading text, so the
	        // headings should be distinct.
	        headers.insertElementAt("#", 0);
	        
	        table.setModel(new DefaultTableModel(tableData, headers));
	        table.setRowSelectionAllowed(false);
	        table.getTableHeader().setReorderingAllowed(false);
	        table.getTableHeader().setResizingAllowed(false);
	        table.setEnabled(false);
	        table.setShowGrid(false);
	        table.getColumn(headers.get(0)).setCellRenderer(new TextRenderer());
			table.getColumn(headers.get(1)).setCellRenderer(new TextRenderer());
			table.getColumn(headers.get(2)).setCellRenderer(new FloatRenderer());

			int descWidth = 300;

			table.getColumn(headers.get(0)).setPreferredWidth(25);
			table.getColumn(headers.get(1)).setPreferredWidth(descWidth);
			table.getColumn(headers.get(2)).setPreferredWidth(90);

			//auto-resize description
			for (int i = 0; i < table.getRowCount(); i++) {
				//description - resize row
				String articleDescription = table.getValueAt(i, 1)+"";
				int componentWidth = descWidth;
				if (componentWidth > 0) {
					// Line count is the pixel width of the text divided by 300, plus 1. For
					// example, 650 px gives 3 lines, and with a 16 px font the height is 3 * 16 +
					// 5 = 53.
					int numLines =  (table.getFontMetrics(table.getFont()).stringWidth(articleDescription+"")/ (componentWidth))+1;
					if (numLines >= 1) {
						int newHeight = numLines*table.getFontMetrics(table.getFont()).getHeight();
						//add some space for descenders
						newHeight += 5;
						table.setRowHeight(i, newHeight);
					}
				}
			}	        
	        
			return table;
		}
		finally {
			if (ps != null)
				ps.close();
			if (stmt != null)
				stmt.close();
			if (SystemOption.isUseVirtualHeadOffice(report.reports.pm))
				disconnectVirtualHost(report.reports.pm);
		}		
	}	
	/**
	 * Each placeholder character in the report SQL is handled in a single left-to-right pass. The
	 * characters for when type, who id and site id are written into the text as numbers. The who
	 * type and every literal '?' become bind markers, and their values are appended to params in
	 * the order they appear, so the list matches JDBC marker positions. For example, "d >= ? AND w
	 * = $" gives params [baseDate, whoType].
	 */
	private static String substituteReportVars(String sql, Vector params, Date baseDate, int whenType, int siteId, String whoType, int whoTypeId) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '\u00ac') buf.append(whenType);
			else if (c == '\u00a3') buf.append(whoTypeId);
			else if (c == '&') buf.append(siteId);
			else if (c == '$') {
				buf.append('?');
				params.add(whoType);
			} else if (c == '?') {
				buf.append('?');
				params.add(new java.sql.Date(baseDate.getTime()));
			} else buf.append(c);
		}
		return buf.toString();
	}
	
	/**
	 * JDBC parameter indexes start at 1, so params[i] binds to i + 1. Any param that is not a
	 * java.sql.Date is cast to String, so only those two types may be added.
	 */
	private static void setReportParams(PreparedStatement ps, Vector params) throws java.sql.SQLException {
		for (int i = 0; i < params.size(); i++) {
			Object param = params.get(i);
			if (param instanceof java.sql.Date)
				ps.setDate(i + 1, (java.sql.Date) param);
			else ps.setString(i + 1, (String) param);
		}
	}
	
	public static int buildTable(SelectionTable table, PersistenceManager pm, DnDTree tree, String sql, String[] headingList, String siteId, String tillId, int tempRecordsGroupId) throws Exception, java.sql.SQLException {
		return buildTable(table, pm, tree, sql, headingList, siteId, tillId, tempRecordsGroupId, "No rows");
	}
	
	public static int buildTable(SelectionTable table, PersistenceManager pm, DnDTree tree, String sql, String[] headingList, String siteId, String tillId, int tempRecordsGroupId, String noRowsMessage) throws Exception, java.sql.SQLException {
		Vector rows = new Vector();
		//create temp rows with merged selected tree items
    	if (tempRecordsGroupId == 0)
    		tempRecordsGroupId = buildTempTableInclusionList(pm, tree, false, false, false, true, false);
		// Here '$' is replaced by the temporary records group id as text. In substituteReportVars
		// the same character binds the who type instead.
		while (sql.indexOf("$") >= 0)
			sql = sql.substring(0, sql.indexOf("$")) + tempRecordsGroupId + sql.substring(sql.indexOf("$") + 1);
	
		//site id and till id, bound as parameters
		Vector params = new Vector();
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < sql.length(); i++) {
			char c = sql.charAt(i);
			if (c == '&') {
				buf.append('?');
				params.add(siteId);
			} else if (c == '£') {
				buf.append('?');
				params.add(tillId);
			} else buf.append(c);
		}
		sql = buf.toString();
	
		System.out.println("tableSQL: "+sql);
		
		Statement stmt = null;
		ResultSet rs = null;
		try {
			//execute sql
			if (params.size() > 0) {
				PreparedStatement ps = pm.getConnection().prepareStatement(sql);
				stmt = ps;
				setReportParams(ps, params);
				rs = ps.executeQuery();
			} else {
				stmt = pm.getConnection().createStatement();
				rs = stmt.executeQuery(sql);
			}
	        Vector headings = ArrayHelper.convertArrayToVector(headingList);
	        Vector columns = new Vector();
	        //add columns
	        boolean firstRow = true;
		    while (rs.next()) {
		    	   Vector row = new Vector();
		    	   // Column names are collected only while reading the first row. When there are
		    	   // no rows, columns stays empty and the method throws below.
		    	   for (int col=0; col<rs.getMetaData().getColumnCount(); col++) {
			    	  if (firstRow)
			    		 columns.add(rs.getMetaData().getColumnName(col + 1));
		    		  row.add(rs.getObject(col+1));
		    	   }
			       rows.add(row);
			       firstRow = false;
		       }
		    
	        // An empty result never returns. It throws with noRowsMessage, which defaults to "No
	        // rows".
	        if (rows.size() > 0) {
	        	if (table == null)
	        		table = new SelectionTable();
		        table.setShowTotalRow(true);
		        table.populateTable(rows, columns, headings, false);
		        //return the temporary records group id to the caller
		        return tempRecordsGroupId;
	        } else
	        	throw new Exception(noRowsMessage);
		}
		finally {
			if (stmt != null)
				stmt.close();
		}
	}
	
}
