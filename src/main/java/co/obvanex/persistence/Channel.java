/*
 * Maps the channel table for AbstractPersistenceObject and offers static helpers that read a
 * channel's id, code, auth string and last feed date, and that stamp that date. New channels are
 * created from a master XML document. Its first channel element supplies a code, made unique
 * through Site, and a type, and the row gets an id from the gen_channel_id generator. setupChannel
 * then ensures the channel has a site and a ChannelClsfn record, creating each when its lookup
 * returns -1. getLastSuccessfulFeedDate and stampLastSuccessfulFeedDate commit or roll back
 * through the PersistenceManager, while the Connection-based lookups leave transactions to the
 * caller.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.multichannel.MultiChannelFeedAdapter;
import co.obvanex.model.website.XML.XMLParseHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class Channel extends AbstractPersistenceObject{

	public static String TABLE_NAME = "channel";
	/**
	 * Built from TABLE_NAME when the class initialises, so CHANNEL_ID is "channel_id"; reassigning
	 * the non-final TABLE_NAME later changes none of these.
	 */
	public static String CHANNEL_ID = TABLE_NAME + "_id";
	public static String CHANNEL_NAME = TABLE_NAME + "_name";
	public static String CHANNEL_CODE = TABLE_NAME + "_code";
	public static String CHANNEL_TYPE_DOMAIN_ID = TABLE_NAME + "_type_domain_id";
	public static String CHANNEL_AUTH_STRING = TABLE_NAME + "_auth_string";
	public static String LAST_SUCCESSFUL_FEED_DATE = "last_successful_feed_date";
	
	public static final String ID_GENERATOR_NAME = "gen_" + TABLE_NAME  + "_id";
	
	/**
	 * Values written to channel_type_domain_id by createNewChannel: 1000 for a "private" channel
	 * type, 1010 for any other.
	 */
	public static int CHANNEL_TYPE_PRIVATE_OWN_CHANNEL = 1000;
	public static int CHANNEL_TYPE_PUBLIC_SELLING_CHANNEL = 1010;
	
	public Channel(PersistenceManager persistenceManager) throws Exception{
		super(persistenceManager);
		setTableName(TABLE_NAME);
		setIDGeneratorName(ID_GENERATOR_NAME);

		// Only four columns are registered; the auth string and last feed date are read below with
		// their own SQL. The labels on the next line pair with these columns by position.
		setColumnList(new String[]{CHANNEL_ID, CHANNEL_NAME, CHANNEL_CODE, 
				CHANNEL_TYPE_DOMAIN_ID});
		setColumnLabelsList(new String[]{"Channel Id", "Channel Name", "Channel Code", "Channel Type" });
		setPrimaryKeyColumnName(CHANNEL_ID);
	}
	
	
	public String getChannelName(int channelId){
		return null;
	}
	
	/**
	 * With LIKE, % and _ in channelName act as wildcards. The first row's id is returned, or -1
	 * when none matches. SQL errors propagate, while errors on close are ignored.
	 */
	public static int getChannelIdFromChannelName(Connection conn, String channelName) throws SQLException{
		
		PreparedStatement stmt = null;
		
		try{
			String sql = "select " + CHANNEL_ID + " from " + TABLE_NAME + " where " + CHANNEL_NAME + " like ?"; 
			stmt = conn.prepareStatement(sql);
			stmt.setString(1, channelName);
			
			ResultSet rs = stmt.executeQuery();
			
			if(rs.next()){
				return rs.getInt(1);
			}
		}finally{
			try{if(stmt != null) stmt.close();}catch (Exception e) {}
		}
		
		return -1;
	}
	
	/**
	 * Returns the first matching code, or null when there is no row or the column is null.
	 */
	public static String getChannelCode(Connection conn, int channelId) throws SQLException{
		
		Statement stmt = null;
		
		try{
			stmt = conn.createStatement();
			String sql = "select " + CHANNEL_CODE + " from " + TABLE_NAME + " where " + CHANNEL_ID + " = '" + channelId +"'"; 
			
			ResultSet rs = stmt.executeQuery(sql);
			
			if(rs.next()){
				return rs.getString(1);
			}
		}finally{
			try{if(stmt != null) stmt.close();}catch (Exception e) {}
		}
		
		return null;
	}
	
	/**
	 * Exceptions are logged and swallowed, so null covers a missing row, a null column and a
	 * failed query alike.
	 */
	public String getAuthDetail(Connection conn, int channel_id){
		String sql = "select " + CHANNEL_AUTH_STRING + " from " + TABLE_NAME + " where " + CHANNEL_ID + "=" + channel_id;
		Statement stmt = null;
		ResultSet rs = null;
		
		try{
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			
			if (rs.next()) return rs.getString(1);
		}catch(Exception e){
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		}finally{
			try{
				if(stmt != null) {
					stmt.close();
					stmt = null;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * Same pattern as getAuthDetail, but on the persistence manager's own connection and without
	 * committing.
	 */
	public Timestamp getLastSuccessfullFeedDate(int channel_id){
		String sql = "select " + LAST_SUCCESSFUL_FEED_DATE + " from " + TABLE_NAME + " where " + CHANNEL_ID + "=" + channel_id;
		Statement stmt = null;
		ResultSet rs = null;
		
		try{
			Connection conn = getPersistenceManager().getConnection();
			stmt = conn.createStatement();
			rs = stmt.executeQuery(sql);
			
			if (rs.next()) return rs.getTimestamp(1);
		}catch(Exception e){
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
		}finally{
			try{
				if(stmt != null) {
					stmt.close();
					stmt = null;
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	/**
	 * channel_id is bound with setString. The read is followed by a commit, and any failure rolls
	 * back and rethrows. Returns null when no row matches.
	 */
	public static Timestamp getLastSuccessfulFeedDate(PersistenceManager pm, String channel_id) throws Exception, SQLException{
		
		Timestamp lastSuccessfulFeedDate = null;
		String sql = "select last_successful_feed_date from channel where channel_id = ?";
		
		PreparedStatement stmt = null;
		try{		
			stmt = pm.getConnection().prepareStatement(sql);
			stmt.setString(1, channel_id);

			ResultSet rs = stmt.executeQuery();

			if(rs.next()){				
				lastSuccessfulFeedDate = rs.getTimestamp(1);
			}

			pm.commit();
		}catch(Exception ee){
			try{pm.getConnection().rollback();}catch (Exception e) {}
			throw ee;
		}finally{
			if(stmt != null)
				stmt.close();
		}
		return lastSuccessfulFeedDate;
	}

	/**
	 * Stores the feed start time passed in, keeping its milliseconds. A null date throws at
	 * getTime, which is caught, rolled back and rethrown.
	 */
	public static void stampLastSuccessfulFeedDate(PersistenceManager pm, String channelId, Date feedStartedDate) throws Exception, SQLException{
		
		String sql = "update channel set last_successful_feed_date = ? where channel_id = ?";
		
		PreparedStatement pstmt = null;
		try{		
			pstmt = pm.getConnection().prepareStatement(sql);

			pstmt.setTimestamp(1, new Timestamp(feedStartedDate.getTime()));
			pstmt.setString(2, channelId);
			pstmt.executeUpdate();
			
			pm.commit();
		}catch(Exception ee){
			try{pm.getConnection().rollback();}catch (Exception e) {}
			throw ee;
		}finally{
			if(pstmt != null)
				pstmt.close();
		}	
	}
	
	
	/**
	 * Returns the new id, or -1 when the master document lacks a code or type or when any step
	 * throws; failures are logged and rolled back.
	 */
	public static int createNewChannel(PersistenceManager pm, String channelName){
		int newChannelId = -1;
		Statement stmt = null;
		PreparedStatement pstmt = null;
		try{
			Document doc = MultiChannelFeedAdapter.getMasterDocument(channelName);
			NodeList channelAttribute = doc.getElementsByTagName("channel");
			
			Element channelElement = (Element) channelAttribute.item(0);
			String channelCode = XMLParseHelper.getXmlNodeString(channelElement, "channel-code");
			String channel_type = XMLParseHelper.getXmlNodeString(channelElement, "channel-type");
			// The uniqueness call runs before the blank check, so its result is what gets tested
			// and stored.
			channelCode = Site.getUniqueChannelCode(pm, channelCode, null);
			
			if(channelCode == null || channelCode.equals("") || channel_type == null || channel_type.equals("")) return -1;
			
			stmt = pm.getConnection().createStatement();
			// The id is drawn from the generator before the insert; if the insert fails it is
			// discarded and -1 is returned.
			newChannelId = AbstractPersistenceObject.getGeneratedId(stmt, ID_GENERATOR_NAME);
		
			String sql = "insert into " + TABLE_NAME + "\n" +
	        "(" + CHANNEL_ID + "," + CHANNEL_NAME + "," + CHANNEL_CODE + "," + CHANNEL_TYPE_DOMAIN_ID + ")\n" +
	        "values\n" +
	        "(?,?,?,?)";
			
			pstmt = pm.getConnection().prepareStatement(sql);
			pstmt.setInt(1, newChannelId);
			pstmt.setString(2, channelName);
			pstmt.setString(3, channelCode);
			// The match is case-insensitive: "Private" gives 1000, and any other non-blank type,
			// such as "public", gives 1010.
			pstmt.setInt(4, channel_type.equalsIgnoreCase("private")? CHANNEL_TYPE_PRIVATE_OWN_CHANNEL:CHANNEL_TYPE_PUBLIC_SELLING_CHANNEL);
			pstmt.execute();
		
			pm.getConnection().commit();
		}catch(Exception e){
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
			newChannelId = -1;
			try{pm.getConnection().rollback();}catch (Exception re) {}
		}finally{
			try{if(pstmt != null) {
				pstmt.close();
				pstmt = null;
			}}catch (Exception e) {}
			try{if(stmt != null) {
				stmt.close();
				stmt = null;
			}}catch (Exception e) {}
		}

		return newChannelId;		
	}
	
	/**
	 * Errors while finding and parsing the master file propagate, and a null parsed document
	 * returns -1 before any database work. Errors from setupChannel are logged and rolled back,
	 * leaving -1.
	 */
	public static int createNewChannel(PersistenceManager pm, String channelName, int vendorArticleId, Document  xmlDoc) throws ParserConfigurationException, SAXException, IOException, SQLException{
	int channelId = -1;		
		
		String fileName = MultiChannelFeedAdapter.getMasterFileName(xmlDoc, vendorArticleId, pm.getConnection()); // getting the master file name from the passed XML document
		
		Document doc = XMLParseHelper.readXMLFile(fileName);
		
		if (doc == null) return -1;

		try{
			// channelId is still -1 here, so setupChannel always creates a new channel first.
			channelId = setupChannel(pm, channelName,
					channelId);
			
			pm.commit();
		}catch(Exception ee){
			ExceptionManager.writeToErrorLog(ee);
			try{pm.rollback();}catch (Exception e) {}
		}
		return channelId;
	}

	/**
	 * Given -1, it creates a channel first. createNewChannel commits its insert itself, before the
	 * site and classification steps run.
	 */
	public static int setupChannel(PersistenceManager pm, String channelName,
			int channelId) throws SQLException {
		if(channelId == -1){
			channelId = createNewChannel(pm, channelName);
			if(channelId == -1) return -1;
		}
		
		// A -1 from the lookup is treated as no site, and a site is then created for the channel.
		int siteId = pm.getChannelClsfn().getSiteForChannel(channelName);
		
		if(siteId == -1) {
			siteId = Site.createSiteForNewChannel(pm.getConnection(), channelName, channelId);
		}
				
		// A ChannelClsfn record linking channelId and siteId is created only when none exists for
		// the site. The method returns channelId, not the classification's id.
		int clsfnChannelId = ChannelClsfn.getChannelIdFromSiteId(pm.getConnection(), siteId);
		
		if(clsfnChannelId == -1) {
			ChannelClsfn.createNewChannelClsfn(pm.getConnection(), channelId, siteId);
		}
		return channelId;
	}
}
