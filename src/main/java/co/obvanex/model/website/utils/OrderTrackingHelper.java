/*
 * Reads an order status XML file and keeps each order's shipping line details as a JSON document
 * in the activity table. For each ORDER element it loads any stored JSON through one reused
 * prepared statement, merges the child line elements into the bean and writes it back with
 * saveBeanToDb. A new activity is inserted when none was found. Gson converts between
 * OrderTrackingBean and the stored text. When a PersistenceManager is given, the order is also
 * promoted to the despatched tracking type unless that is already its highest type.
 */
package co.obvanex.model.website.utils;

import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.website.bean.OrderTrackingBean;
import co.obvanex.model.website.bean.OrderTrackingLineBean;
import co.obvanex.persistence.Activity;
import co.obvanex.persistence.ActivityClsfn;
import co.obvanex.persistence.OrderTracking;
import co.obvanex.persistence.PersistenceManager;

import com.google.gson.Gson;

import java.io.File;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

public class OrderTrackingHelper {
	
	/**
	 * The parameter matches transaction_hdr.master_transaction_id, and the activity is reached
	 * through activity_clsfn.object_id linked to that header's transaction_id.
	 */
	public static final String SQL_LOAD_JSON_INTO_BEAN = 
		" select a.description from activity_clsfn ac "+
		" join activity a on ac.activity_id = a.activity_id "+
		" join transaction_hdr th on th.transaction_id = ac.object_id "+
		"where th.master_transaction_id = ? and ac.activity_type_domain_id = 1607 ";
	
	
	/**
	 * Parses an order status file and stores the tracking lines of each order as JSON.
	 * @param pm optional
	 * @param mysqlConn
	 * @param trackingFile
	 * @throws Exception
	 */
	public static void parseAndSaveTrackingFileToBeans(PersistenceManager pm, Connection mysqlConn, File trackingFile) throws Exception {

		String xml = FileHelper.readFileToString(trackingFile);
		
		// parse messages file for order status changes and update orders master accordingly
		SAXReader reader = new SAXReader();
		// keep the parser from resolving external entities
		reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
		reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		Document document = reader.read(new StringReader(xml));
		// Only ORDER elements under MESSAGES/COMMANDSTATUS are read. Each carries O_ID and
		// TRACKING_URL, and its child elements describe lines.
		List<Node> nodes = document.selectNodes("//MESSAGES/COMMANDSTATUS/ORDER");

		Iterator<Node> iter = nodes.iterator();
		
		// Prepared once and closed in finally, including when a parse error ends the loop early.
		// Orders handled before that point are already saved.
		PreparedStatement loadBean = mysqlConn.prepareStatement(SQL_LOAD_JSON_INTO_BEAN);
		try {
		while (iter.hasNext()) {
			Node nd = iter.next();
			if (nd instanceof Element) {
				Element element = (Element)nd;
				
				
				String trackingurl = element.attributeValue("TRACKING_URL");
				String orderId = element.attributeValue("O_ID");
				
				if (orderId != null) {
					
					boolean isCreatingNewJson = false;
					
					// A non-numeric O_ID throws NumberFormatException and stops the rest of the
					// file; an ORDER without O_ID is skipped.
					int transID = Integer.parseInt(orderId);
					
					OrderTrackingBean transTracking = null;

					
					// 1. Load order
					transTracking = loadBeanFromDb(loadBean,transID);	
					if (transTracking == null) {
						isCreatingNewJson = true;
					}
					if (transTracking == null) {
						transTracking = new OrderTrackingBean();	
						transTracking.setTransactionId(transID);
					}

					for (int i = 0; i <element.nodeCount(); i++) {
						Node node = element.node(i);
						if (node instanceof Element && node.getName() != null) {
							Element lineElement = (Element)node;
							// The timestamp is the parse time, not a time from the file. The
							// tracking URL comes from the parent order and repeats on every line.
							long timeStamp = System.currentTimeMillis();
							String ol_id = lineElement.attributeValue("OL_ID");
							String statusTO = lineElement.attributeValue("STATUS_TO");
							String description = lineElement.attributeValue("DESCRIPTION");
							String vendorArticleId = lineElement.attributeValue("SKU");
							String qty =  lineElement.attributeValue("QUANTITY");
							// QUANTITY and OL_ID must be present and numeric, since parseInt
							// rejects null and non-digit text.
							int quantity = Integer.parseInt(qty);
							int orderLineId = Integer.parseInt(ol_id);
							
							OrderTrackingLineBean transline = new OrderTrackingLineBean();
							transline.setQuantity(quantity);
							transline.setShippingDesc(description);
							transline.setShippingStatus(statusTO);
							transline.setSKU(vendorArticleId);
							transline.setTimeStamp(timeStamp);
							transline.setTrackingUrl(trackingurl);
							
							// The line is stored in the bean under its OL_ID.
							transTracking.setOrderLine(orderLineId, transline);
						}
					}
					
				saveBeanToDb(mysqlConn, isCreatingNewJson, transID, transTracking);
				
					if (pm!= null ) {
						// get(0) is cast to Integer, so getHighestType must return a list whose
						// first element is the current highest type.
						if (((Integer)pm.getOrderTracking().getHighestType(transID).get(0)).intValue() != OrderTracking.TYPE_DESPATCHED){
							pm.getOrderTracking().promote(pm.getConnection(), transID, OrderTracking.TYPE_DESPATCHED);
						}
					}
				}
			}
		}
		} finally {
			loadBean.close();
		}
	}
	
	/**
	 * @param ps Must be defined to select JSON from activity_clsfn joined with activity, given one parameter (transactionId)
	 * @param transactionId
	 * @return the stored bean, or null if there is none
	 * @throws SQLException
	 */
	public static OrderTrackingBean loadBeanFromDb(PreparedStatement ps, int transactionId) throws SQLException {
		OrderTrackingBean loadedBean = null;
		// Parameter 1 is set again on every call, which lets the caller reuse one statement across
		// orders. Only the first row is read.
		ps.setInt(1, transactionId);
		ResultSet rs = ps.executeQuery();
		if (rs.next()) {
			loadedBean = loadBeanFromJson(rs.getString(1));
		}
		return loadedBean;
	}
		
	/**
	 * @param mysqlConn
	 * @param isCreatingNewJson inserts a new activity row instead of updating the existing one
	 * @param transactionId
	 * @param bean
	 * @throws SQLException
	 */
	public static void saveBeanToDb(Connection mysqlConn, boolean isCreatingNewJson, int transactionId, OrderTrackingBean bean) throws SQLException {
		Statement stmt = null;
		String json = transformBeanToJson(bean);
		try {
			stmt = mysqlConn.createStatement();
			
			// Maps the master id to the header's own transaction_id so that it matches the
			// activity_clsfn.object_id used by the lookup query. With no header row, the id passed
			// in is used unchanged.
			String getSQLtransactionId = "select transaction_id from transaction_hdr where master_transaction_id = "+ transactionId;
			
			ResultSet rs = stmt.executeQuery(getSQLtransactionId);
			
			if (rs.next()) {
				transactionId = rs.getInt(1);
			};
		
			if (isCreatingNewJson) {
				// The new activity is created through the same statement that ran the header
				// lookup.
				Activity.createWebsiteActivity(stmt, transactionId, ActivityClsfn.ACTIVITY_TYPE_ORDER_TRACKING_INFORMATION, 1072, json);
				
			}
			else {
				String sql = "update activity set description = ? where activity_id = "+
									"( select ac.activity_id from activity_clsfn ac "+
									" where ac.object_id = ? and ac.activity_type_domain_id = 1607 )";
				PreparedStatement update = mysqlConn.prepareStatement(sql);
				try {
					update.setString(1, json);
					update.setInt(2, transactionId);
					update.executeUpdate();
				}
				finally {
					update.close();
				}
			}
		}
		finally {
			try {stmt.close();} catch (SQLException e) {}
			// the connection is left open
		}
	}
	
	private static OrderTrackingBean loadBeanFromJson(String json) {
		Gson gson = new Gson();
		return gson.fromJson(json,OrderTrackingBean.class);
	}
	
	private static String transformBeanToJson(OrderTrackingBean bean) {
		String json = "";
		Gson gson = new Gson();
		json = gson.toJson(bean);
		return json;
	}
	


}
