/*
 * Runs scheduled product feeds to the Amazon, eBay and Magento sales channels, and lets single
 * channels be started or paused by command. scheduleReached checks each channel feature and calls
 * the int overload of sendDetailsToChannelFeed, which picks every channel of that type whose
 * stored scheduler status is "true". It then passes each one to the private overload, which loads
 * the channel and master XML and hands the upload to the channel's feed class. The SiteConnect,
 * the per-channel status table, the last parsed documents and the current channel name are static,
 * so every instance and call shares them. Restarts are blocked while feeds run.
 */
package co.obvanex.interconnect;

import co.obvanex.model.managers.FeatureManager;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.utils.multichannel.AmazonFeed;
import co.obvanex.model.utils.multichannel.EbayFeed;
import co.obvanex.model.utils.multichannel.MagentoFeed;
import co.obvanex.model.utils.multichannel.MultiChannelFeedInterface;
import co.obvanex.model.website.XML.XMLParseHelper;
import co.obvanex.persistence.ChannelClsfn;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemCode;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.Website;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Properties;
import java.util.Vector;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class SiteConnectFeedManager{
	
	public static final boolean MULTICHANNEL_FEED_SYNC_ENABLED = true;
	
	/**
	 * XML tag and element names used when reading channel definition documents; CHANNEL_NAME and
	 * CHANNEL_MASTER_FILE_LOCATION are read from the "static" element below.
	 */
	public static final String CHANNEL_CATE_TYPE = "channel-cate-type";
	public static final String CHANNEL_SUB_FOLDER = "channel-sub-folder";
	public static final String CHANNEL_ARCHIVE_FOLDER = "channel-archive-folder";
	public static final String CHANNEL_USAGE = "channel-usage";
	public static final String TYPE_ID = "type-id";
	public static final String PATH = "path";
	public static final String MAP_TYPE = "map-type";
	public static final String ARTICLE_ATTRIBUTE_ID = "article-attrib-id";
	public static final String ATRRIBUTE = "attribute";
	public static final String NAME = "name";
	public static final String LABEL = "label";
	public static final String SUGGEST = "suggest";
	public static final String ALT_SUGGEST = "alt-suggest";
	public static final String MANDATORY = "mandatory";
	public static final String LENGTH = "length";
	public static final String OPTIONS = "options";
	public static final String CHANNEL = "channel";
	public static final String VISIBLE = "visible";
	public static final String TYPE = "type";
	public static final String CHANNEL_TYPE = "channel-type";
	public static final String CHANNEL_FEED_MAP = "channel-feed-map";
	public static final String CHANNEL_CODE = "channel-code";
	public static final String CHANNEL_FULFIL_TYPE = "channel-fulfil-type";
	public static final String CHANNEL_REGION_TYPE = "channel-region-type";
	public static final String MAP = "map";
	public static final String DELETED_SUB_FOLDER = "deleted-sub-folder";
	public static final String FOLDER = "folder";
	public static final String CHANNEL_SELLING_MODE = "channel-selling-mode";
	public static final String CHANNEL_CATE_VERSION = "channel-cate-version";
	public static final String CHANNEL_DATA = "channel-data";
	public static final String STATIC = "static";
	public static final String CHANNEL_NAME = "channel-name";
	public static final String CHANNEL_MASTER_FILE_LOCATION = "channel-master-file-location";
	public static final String DATA = "data";
	public static final String CHANNEL_MERCHANT_ID = "channel-merchant-id";

	public static final int SUBMIT_COMPLETE = 2;
	public static final int SUBMIT_ONLY = 1;
	public static final int FEED_CHANNEL_ALL = 0;
	/**
	 * Channel type codes compared with getChannelType results: 1 Amazon, 2 eBay, 3 Play, 4
	 * Magento; 0 is named for all channels.
	 */
	public static final int FEED_CHANNEL_AMAZON = 1;
	public static final int FEED_CHANNEL_EBAY = 2;
	public static final int FEED_CHANNEL_MAGENTO = 4;
	public static final int FEED_CHANNEL_PLAY = 3;
	
	
	/**
	 * Channel name to channel id map, fetched on the first call to the int overload of
	 * sendDetailsToChannelFeed and reused after that.
	 */
	private static HashMap<String, Integer> channelNameToChannelIdCache = null;
	/**
	 * Outcome of the last feed run per channel name, or the flag set by start or pause; replaced
	 * with an empty map by each constructor call.
	 */
	public static HashMap<String, Boolean> channelFeedStatusTable = new HashMap<String, Boolean>();
	public static String MULTI_CHANNELS_DIR = "formats/channels/";
	public static String MULTI_CHANNELS_LICENSE_DIR = "formats/channels/licenses/";
	/**
	 * Channel named by the last start or pause command; shared by all instances because it is
	 * static.
	 */
	private static String channelName = null;

	/**
	 * Read as five-second intervals, 60 gives five minutes between feed syncs and 12 gives one
	 * minute between response checks.
	 */
	public static final int NUMBER_OF_5_SECOND_INTERVALS_BETWEEN_FEED_SYNC = 60;
	public static final int NUMBER_OF_5_SECOND_INTERVALS_BETWEEN_CHECK_RESPONSE_SYNC = 12;

	public static Vector<String> test_channel_name = new Vector<String>();
	static SiteConnect siteConnect = null;
    
	static Document channel_doc;
	static Document master_doc;
	PersistenceManager pm = null;
	
	private static MultiChannelFeedInterface multichannelFeed = null;

	/**
	 * Stores the SiteConnect in the static field, so the newest instance's SiteConnect is the one
	 * every static method logs to.
	 */
	public SiteConnectFeedManager(SiteConnect sc, PersistenceManager pm) {
		siteConnect = sc;
		this.pm = pm;
		// Resetting the shared table drops any status recorded through an earlier instance.
		channelFeedStatusTable = new HashMap<String, Boolean>();
	}
	
	
	/**
	 * Does nothing unless the multithreading architecture is off. Channels run in a fixed order,
	 * Amazon then eBay then Magento. Each runs only when its FeatureManager flag allows it.
	 */
	public void scheduleReached(boolean useMultithreadingArchitecture) {
		
		if(!useMultithreadingArchitecture) {
			// Saves the restart flag so the finally block can put it back even when a channel
			// throws.
			boolean defaultAllowRestartValue = siteConnect.isAllowRestart;		
			try {			
				siteConnect.isAllowRestart = false;

				// A missing or zero default till id marks the first run: the feed and
				// feed/response folders are created, parents first, and the till id is set before
				// any channel is fed.
				if(pm.getDefaultTillId() == null || pm.getDefaultTillId().intValue() == 0) {
					siteConnect.console("Preparing Multichannel Feed Manager", true);
					
					if (!new File("feed").exists()) {
						new File("feed").mkdir();
					}
					if (!new File("feed/response/").exists()) {
						new File("feed/response/").mkdir();
					}
	
					siteConnect.initialPmTillId(pm);
				}		
								
				if(FeatureManager.allowMultichannelAmazon(pm)) {
					siteConnect.console("Feed Amazon Manager Started", true);
					sendDetailsToChannelFeed(pm, FEED_CHANNEL_AMAZON);
				} else {
					siteConnect.console("Feed Amazon Manager Started - Feature not enabled", true);
				}
				
				if(FeatureManager.allowMultichannelEbay(pm)) {
					siteConnect.console("Feed Ebay Manager Started", true);
					sendDetailsToChannelFeed(pm, FEED_CHANNEL_EBAY);
				} else {
					siteConnect.console("Feed Ebay Manager Started - Feature not enabled", true);
				}
				
				if(FeatureManager.allowMultichannelMagento(pm)) {
					siteConnect.console("Feed Magento Manager Started", true);
					sendDetailsToChannelFeed(pm, FEED_CHANNEL_MAGENTO);
				} else {
					siteConnect.console("Feed Magento Manager Started - Feature not enabled", true);
				}
								
			} catch (Exception ee){
				ExceptionManager.writeToErrorLog(ee);
	
			} finally {
				siteConnect.isAllowRestart = defaultAllowRestartValue;
			}
		}
	}
	
	
	/**
	 * starts the scheduler for the particular channel feed
	 * @param input only the channelname
	 */
    public void startScheduling(String input){
        // Expects a comma-separated command such as "FEEDSTART,ShopA". The first token that is not
        // FEEDSTART, compared without case, becomes the channel name.
        siteConnect.console(input);
        String[] instructions = StringHelper.split(input, ",");
        for (String str : instructions){
        	// When every token is FEEDSTART the loop sets nothing, and the name from the previous
        	// command is used.
        	if (!str.equalsIgnoreCase("FEEDSTART")){
        		SiteConnectFeedManager.channelName = str;
        		break;
        	}
        }
        try {
            // Persists the status under "MultiChannelSchedulerStatus" plus the name, e.g.
            // "MultiChannelSchedulerStatusShopA" = "true". This is the key the scheduled run
            // checks before it sends a channel.
            pm.getSystemPreferences().setValue("MultiChannelSchedulerStatus" + SiteConnectFeedManager.channelName, "true");
            channelFeedStatusTable.put(SiteConnectFeedManager.channelName, true);
        } catch (Exception e) {
        	ExceptionManager.writeToErrorLog(e);
            e.printStackTrace();                
        }
        siteConnect.console("Feed Manager started for " + channelName);
 
        // Runs the feed for that channel at once, without the status check the scheduled path
        // applies.
        sendDetailsToChannelFeed(pm, channelName, pm.getVendorArticle().getChannelRootVendorArticleId(channelName),pm.getVendorArticle().getChannelType(channelName));    
    }
	
		
	/**
	 * pauses the scheduler for the particular channel feed
	 * @param input only the channelname
	 */
    public void pauseScheduling(String input){
        // Same parsing as startScheduling with FEEDPAUSE as the command word. "FEEDPAUSE,ShopA"
        // stores "false" under the ShopA key, so later scheduled runs skip that channel.
        siteConnect.console(input);
        String[] instructions = StringHelper.split(input, ",");
        for (String str : instructions){
        	if (!str.equalsIgnoreCase("FEEDPAUSE")){
        		SiteConnectFeedManager.channelName = str;
        		break;
        	}
        }
        try {
            pm.getSystemPreferences().setValue("MultiChannelSchedulerStatus" + SiteConnectFeedManager.channelName, "false");
            channelFeedStatusTable.put(SiteConnectFeedManager.channelName, false);
        } catch (Exception e) {
        	ExceptionManager.writeToErrorLog(e);
            e.printStackTrace();                
        }
        siteConnect.console("Feed Manager paused for " + channelName);
    }
    
	
	/**
	 * Feeds every channel of one type. The name to root vendor article map is read fresh on each
	 * call. Only channels whose type matches and whose stored status parses as true are sent.
	 */
	public static void sendDetailsToChannelFeed(PersistenceManager pm, int feedChannelType) {
		boolean debug = false;
		try {
			if(debug) {
				System.out.println(channelName + " sendDetailsToChannelFeed: 10");
			}
			if(channelNameToChannelIdCache == null) {
				// Loaded only while the cache is null, so channel name to id changes made
				// afterwards are not picked up here.
				channelNameToChannelIdCache = pm.getVendorArticle().getChannelNameToChannelIdMap();
			}
			HashMap<String, Integer> channelNameVendorArticleIdMap = pm.getVendorArticle().getChannelNameToRootVendorArticleIdMap();
			
			int rootVendorArticleId = 0;
			int channelType = 0;
			
			Iterator<String> itr = channelNameVendorArticleIdMap.keySet().iterator();
			while(itr.hasNext()){
				String channelName = itr.next();
				rootVendorArticleId = channelNameVendorArticleIdMap.get(channelName).intValue();
				channelType = pm.getVendorArticle().getChannelType(channelName);

				if(channelType == feedChannelType) {
					if(debug) {
						System.out.println(channelName + " sendDetailsToChannelFeed: 40: key: " + rootVendorArticleId + "   channelName: " + channelName);
					}

					// Reloads preferences before each matching channel, so a status written by
					// startScheduling or pauseScheduling since the last run is seen.
					pm.getSystemPreferences().initialise();

					if(debug) {
						System.out.println("sendDetailsToChannelFeed: 50: fullChannelName: " + channelName + "    enabled: " + pm.getSystemPreferences().getValue("MultiChannelSchedulerStatus" + channelName)
								+ "      " + "MultiChannelSchedulerStatus" + channelName + "   feedChannelType: " + feedChannelType);
					}
					// A missing key counts as offline. Any other value is passed to
					// Boolean.valueOf, so only "true", in any case, lets the channel run.
					if(pm.getSystemPreferences().getValue("MultiChannelSchedulerStatus" + channelName) == null || !Boolean.valueOf((String)pm.getSystemPreferences().getValue("MultiChannelSchedulerStatus" + channelName))) {
						siteConnect.console("(Offline within the multichannel brochure)" + channelName, false);
					} else {
						if(debug) {
							System.out.println("sendDetailsToChannelFeed: 52");				
						}
						boolean result = sendDetailsToChannelFeed(pm, channelName, pm.getVendorArticle().getChannelRootVendorArticleId(channelName),channelType);						
						if(debug) {
							System.out.println("sendDetailsToChannelFeed: 56");
						}
						// Records the private overload's result, which is true once both documents
						// were loaded, even if the upload itself failed.
						channelFeedStatusTable.put(channelName, result);
					}

					if(debug) {
						System.out.println("sendDetailsToChannelFeed: 60");
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			ExceptionManager.writeToErrorLog(e);
			siteConnect.console(e.getMessage());
		}
	}
	
	
	/**
	 * Sends one channel's feed. It parses the channel document, reads the master file path from
	 * its "static" element and loads the master document, returning false if that is null. It then
	 * dispatches on channelType, first checking the channel's system code through
	 * isFeatureEnabled.
	 */
	private static boolean sendDetailsToChannelFeed(PersistenceManager pm, String channelName, int rootVendorArticleId, int channelType) {

		boolean result = false;
		boolean previousAllowRestart = siteConnect.isAllowRestart;
		FileWriter fstream = null;
		PrintWriter out = null;
		try{
			// Blocks restarts for the length of this channel's run; the finally block restores the
			// prior value.
			siteConnect.isAllowRestart = false;
			channel_doc = XMLParseHelper.getParsedXmlDocument(channelName, rootVendorArticleId, pm.getConnection());
			
			// Strips a trailing extension so logs and feed calls use the bare name, e.g.
			// "ShopA.xml" becomes "ShopA" by cutting the last four characters.
			if (StringHelper.containSubString(".xml", channelName)) {
				channelName = channelName.substring(0,channelName.length() - (".xml".length()));
			}
			
			NodeList staticAttribute = channel_doc.getElementsByTagName(STATIC);
			Element staticElement = (Element) staticAttribute.item(0);
			
			String masterChannelFileName = XMLParseHelper.getXmlNodeString(staticElement, CHANNEL_MASTER_FILE_LOCATION);
			Document masterDoc = XMLParseHelper.readXMLFile(masterChannelFileName);
			
			System.out.println("   channelName: " + channelName + "   masterChannelFileName: " + masterChannelFileName + "    masterDoc: " + masterDoc);
			
			if(masterDoc == null) {
				System.out.println("MASTER DOC IS NULL");				
				return result;
			}
			
			// Kept in the static field only after the null check, so a failed load leaves the
			// previous channel's master document in place.
			master_doc = masterDoc;
			
			if(channel_doc != null) {
				
				try {
					
					// The channel id is turned into a String here; the Magento branch parses it
					// back into an Integer.
					String channelId = "" + ChannelClsfn.getChannelIdFromRootVendorArticleId(pm.getConnection(), rootVendorArticleId);
										
					siteConnect.console("Feed Start for " + channelName + " (channelId:" + channelId + ",channelType:" + channelType + ")");
					if (channelType == FEED_CHANNEL_EBAY) {
						
						if(!isFeatureEnabled(pm, 160)){
							siteConnect.console("   feature not enabled");
						} else {
																				
							// A new eBay feed object is built for each run and is given the shared
							// SiteConnect before it uploads.
							final MultiChannelFeedInterface multichannelFeed = new EbayFeed();
							
							try {
								((EbayFeed)multichannelFeed).setSiteConnect(siteConnect);
								((EbayFeed)multichannelFeed).uploadFeed(pm, channelName, channelId, rootVendorArticleId, null, null, null);

								siteConnect.console("Feed Complete for " + channelName);
							} catch (Exception e) {
								ExceptionManager.writeToErrorLog(e);
								e.printStackTrace();							
							}
						}

					} else if (channelType == FEED_CHANNEL_PLAY) {

						if(!isFeatureEnabled(pm, 180)){
							siteConnect.console("   feature not enabled");
						}
					} else if (channelType == FEED_CHANNEL_MAGENTO) {

						if(!isFeatureEnabled(pm, 175)){
							siteConnect.console("   feature not enabled");
						} else {														
							// The Magento connection details come from the website row linked to
							// this channel. Each column name carries the website table alias plus
							// a dot, e.g. alias "w" gives "w.website_url".
							int websiteRecordId = Website.getWebsiteRecordIdFromChannelId(pm.getConnection(), new Integer(channelId));	
							String aliasPrefix = pm.getWebsite().getAlias() + ".";
							
							Hashtable websiteRow = pm.getWebsite().getRow(websiteRecordId);
							String websiteUrl = (String)websiteRow.get(aliasPrefix + "website_url");
							String websiteCode = (String)websiteRow.get(aliasPrefix + "website_title");
							String dbName = (String)websiteRow.get(aliasPrefix + "db_name");
							String dbIp = (String)websiteRow.get(aliasPrefix + "db_ip_address");
							String dbUserName = (String)websiteRow.get(aliasPrefix + "db_user_name");
							String magentoVersionDescription = (String)websiteRow.get(aliasPrefix + "application_folder");
							// Unboxed straight from the row, so a null value in that column throws
							// and ends the Magento branch before any upload.
							int magentoRootCategoryId = (Integer)websiteRow.get(aliasPrefix + "show_text_on_groups");

							String dbPassword = null;
							
							String webserviceUsername = null;
							String webservicePassword = null;
							
							boolean useLogger = false;
							
							// Magento credentials are read from ic.ini and decrypted. If the file
							// is missing or a key is absent, getProperty returns null. The
							// getBytes call then throws into the catch below, leaving that
							// credential and any later ones null.
							File iniFile = new File("ic.ini");
							FileInputStream fis = null;
							try {
								Properties icIni = new Properties();
								
								if(iniFile.exists()) {
									fis = new FileInputStream(iniFile);
									icIni.load(fis);	
								}
								dbPassword = new String(Security.multiPatformDecrypt(icIni.getProperty("MagentoDBPassword").getBytes()));

								webserviceUsername = new String(Security.multiPatformDecrypt(icIni.getProperty("MagentoWebserviceUsername").getBytes()));

								webservicePassword = new String(Security.multiPatformDecrypt(icIni.getProperty("MagentoWebservicePassword").getBytes()));

								String useLoggerString = icIni.getProperty("ChannelAdditionalLogging");

								// Additional logging is on when the trimmed value starts with Y or
								// 1 in any case, e.g. "yes" or "1". An empty value makes substring
								// throw, which the catch below handles.
								if(useLoggerString != null && (useLoggerString.trim().substring(0,1).equalsIgnoreCase("Y") || useLoggerString.trim().substring(0,1).equalsIgnoreCase("1"))) {
									useLogger = true;
								}
								
							} catch (Exception e) {
								ExceptionManager.writeToErrorLog(e);
								e.printStackTrace();								
							} finally {
								if(fis != null) {
									fis.close();
								}
							}
							
							try {

								// The Magento feed is built afresh for each run, so it uses the URL,
								// credentials and channel id of the channel being handled.
								multichannelFeed = null;
								if(multichannelFeed == null) {
									// The price and shipping-tax options are read each run, so a
									// changed system option applies on the next feed.
									boolean isNettPriceMode = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, TillPreferences, NettPriceMode]");
									boolean isSyncDeleiverTax = pm.getSystemOption().getValueBoolean("[ConfigurationOptions, Magento, Tax, AllowSyncShippingTaxClass]");
									
									multichannelFeed = new MagentoFeed(magentoVersionDescription, websiteUrl, websiteCode, magentoRootCategoryId, webserviceUsername, webservicePassword, dbIp, dbName, dbUserName, dbPassword, useLogger, isNettPriceMode, isSyncDeleiverTax);
									
									((MagentoFeed)multichannelFeed).setSiteConnect(siteConnect);
									((MagentoFeed)multichannelFeed).setChannelId(new Integer(channelId));
								}
								
								((MagentoFeed)multichannelFeed).uploadFeed(pm, channelName, channelId, rootVendorArticleId, null, null, null, true);
								
								((MagentoFeed)multichannelFeed).afterFeedOperation(pm, rootVendorArticleId);
								
								siteConnect.console("Feed Complete for " + channelName);
							} catch (Exception e) {
								siteConnect.console(e.getMessage());
								ExceptionManager.writeToErrorLog(e);
								e.printStackTrace();
								
								// The rethrow is caught by the outer handler of this channel
								// block, so it is logged twice and the result still becomes true.
								throw e;
							}
						}
					} else if (channelType == FEED_CHANNEL_AMAZON){

						if(!isFeatureEnabled(pm, 170)){
							siteConnect.console("   feature not enabled");
						} else {
														
							AmazonFeed amazonFeed = new AmazonFeed();
							amazonFeed.setSiteConnect(siteConnect);
							// The product feed layout is loaded from Amazon/Products.xml. When it
							// yields no elements the upload and its completion message are
							// skipped.
							amazonFeed.getAmazonXMLConfigurationCache().loadFeedDetailsFromXML("Products Feed", "Amazon/Products.xml");
							
							if(amazonFeed.getAmazonXMLConfigurationCache().getElementContentVec().size()!=0 ){
								try {
									amazonFeed.uploadFeed(pm, channelName, channelId, 
										rootVendorArticleId, amazonFeed.getAmazonXMLConfigurationCache().getElementContentVec(),
										amazonFeed.getAmazonXMLConfigurationCache().getSubTypeElementContentMap(), null);								
								} catch (Exception e) {
									ExceptionManager.writeToErrorLog(e);
									e.printStackTrace();
								}								
								siteConnect.console("Feed Complete for " + channelName);
							}
							siteConnect.console("Feed Response Check Started for " + channelName, true);
							// Pending batch responses are checked even when no upload ran this
							// time, so earlier submissions still get processed.
							amazonFeed.checkForAndProcessPendingBatchResponses(pm);
							siteConnect.console("Feed Response Check Complete for " + channelName);
						}
					}
				} catch (Exception e) {
					ExceptionManager.writeToErrorLog(e);
					e.printStackTrace();
				}
				
				// Set after the per-type block whatever happened inside it; only a failure to
				// parse or read the documents leaves it false.
				result = true;
			}
		} catch (Exception e) {
			siteConnect.console(e.getMessage());
			e.printStackTrace();
		}  finally {
			// Puts back the value the flag held before this channel ran. scheduleReached restores its
			// own saved value only after every channel has run.
			siteConnect.isAllowRestart = previousAllowRestart;

			try {
				if (fstream != null) {
					fstream.close();
					fstream = null;
				}
				if (out != null) {
					out.close();
					out = null;
				}
			} catch (Exception se) {
				se.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Looks up a system code for the default till. When none is set, it reads the till name from
	 * configuration.tex, sets that till's id, looks up the code and clears the id again. When one
	 * is set, that id is put back after the lookup, so the caller's till setting is left as found.
	 */
	private static boolean isFeatureEnabled(PersistenceManager pm, int code) throws IOException, SQLException {

		Integer origDefTillId = pm.getDefaultTillId();

		if(origDefTillId == null) {
					
			// The till name is taken from the "Till Unique Name" token of configuration.tex, the
			// same token writeErrorLog uses for its log file name.
			String config = co.obvanex.model.utils.helpers.FileHelper.readFileToString(new File("configuration.tex"));		
			String tillName = SystemOption.getConfigToken("name=\"Till Unique Name\"", config);
			
			int tillId = pm.getTill().getTillId(tillName);
	
			pm.setDefaultTillId(tillId);	
		}

		boolean featureEnabled = SystemCode.lookupEnabledSystemCode(pm, code);

		if(origDefTillId == null) {
			pm.clearDefaultTillId();	
		} else {
			pm.setDefaultTillId(origDefTillId);
		}
		
		return featureEnabled;
	}
	
	/**
	 * Treats a document as a channel file when its first "static" element has a channel-name
	 * value. Any exception is printed and the result stays false.
	 */
	public static boolean isChannelFile(Document doc){
		boolean channelFile = false;
		try {
			NodeList channelAttribute = doc.getElementsByTagName("static");
			Element channelElement = (Element) channelAttribute.item(0);

            String channel_name = XMLParseHelper.getXmlNodeString(channelElement,CHANNEL_NAME);
            System.out.println (channel_name);
            if(channel_name != null){
            	channelFile = true;
            }else{
            	channelFile = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return channelFile;      
    }    
    /**
     * Anything other than Float or int, compared without case, is treated as a string. For example
     * "INT" gives false and "Decimal" gives true. A null type throws NullPointerException.
     */
    public static boolean isForceString(String type){
    	boolean isForceString = false;
    	if(!type.equalsIgnoreCase("Float") && !type.equalsIgnoreCase("int")){
    		isForceString = true;
    	}
    	return isForceString;
    }

	/**
	 * Replaces the manager used by the instance methods. The static methods still use the manager
	 * their caller passes in.
	 */
	public void setPersistenceManager( PersistenceManager pm ) {
		this.pm = pm;
	}
	
	/**
	 * Appends to a customer log named from the configuration.tex tokens as company-till.log, e.g.
	 * "ShopCo-Till1.log". Failures while reading the config or writing the log are only printed.
	 */
	public static void writeErrorLog(String subject, String fullInstruction) {
		try {
			String configFile1 = co.obvanex.model.utils.helpers.FileHelper.readFileToString(new File("configuration.tex"));		
			String fileName = SystemOption.getConfigToken("name=\"Company Unique Name\"", configFile1) + "-" +
			SystemOption.getConfigToken("name=\"Till Unique Name\"", configFile1) + ".log";						
			
			co.obvanex.model.utils.helpers.FileHelper.stampCustomerLog(fileName, subject, fullInstruction, null, false); 
		} catch (Exception e) {
			e.printStackTrace();
		}
	}	

}
