/*
 * Serves handheld scanners over a text protocol in which each request carries a client key, a
 * value and a command separated by colons. Each client key maps to a StockTakeDeviceData session
 * that is created on first contact. For a known client, processSocketInstruction restores the
 * session's state and either replays the last screen or passes the command to processCommand.
 * processCommand maps the command through the session's workflow table to an action, runs login,
 * chooseSite, lookupArticle or lookupPO, and turns their result codes into the name of the next
 * screen. The session renders that screen, and the reply goes back on the socket inside braces.
 * The siteId, syncLevel and fulfilment site ids are replaced on every request, and a logout screen
 * removes the client from all three tables.
 */
package co.obvanex.interconnect;

import co.obvanex.model.managers.FeatureManager;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.utils.interfaces.SiteConnectInterface;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.TillOperator;

import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;

public class StockTakeDeviceHandler{
	/**
	 * When true, each new device gets a HandheldScannerConsole that is added to
	 * sc.stocktakeConsole and to handheldScannerConsoles; the logout branch disposes of it again.
	 */
	public static final boolean USE_CONSOLE = true;
	
	/**
	 * processCommand looks up a workflow step by the decimal text of the received command, so
	 * command 1 uses key "1"; a request without a numeric command uses 0.
	 */
	public static final int COMMAND_ENTER = 1;
	public static final int COMMAND_ESCAPE = 2;
	public static final int COMMAND_UP_ARROW = 3;
	public static final int COMMAND_DOWN_ARROW = 4;
	public static final int COMMAND_TOGGLE = 5;
	
	/**
	 * These names are matched, ignoring case, against the first element of a workflow Triplet; an
	 * action not tested in processCommand ends in its final branch and goes to screen key "1".
	 */
	public static final String ACTION_MENUCHOICE = "menuchoice";
	public static final String ACTION_MAINMENUCHOICE = "mainmenuchoice";
	public static final String ACTION_STOCKMOVECHOICE = "stockmovechoice";
	public static final String ACTION_GOODSINCHOICE = "goodsinchoice";	
	public static final String ACTION_GOODSOUTCHOICE = "goodsoutchoice";
	public static final String ACTION_GOODSINSUBCHOICE = "goodsinsubchoice";	
	public static final String ACTION_AUTHENTICATE = "authenticate";
	public static final String ACTION_CHOOSESITE = "choosesite";
	public static final String ACTION_LOOKUP_ARTICLE = "lookuparticle";
	public static final String ACTION_LOOKUP_PO = "lookuppo";
	public static final String ACTION_LOOKUP_STOCKTRANSFERIN = "lookupstocktransferin";
	public static final String ACTION_LOOKUP_STOCKTRANSFEROUT = "lookupstocktransferout";
	public static final String ACTION_SCAN_STOCKTRANSFEROUT_MENUCHOICE = "scanstocktransferoutmenu";
	public static final String ACTION_LOOKUP_STOCKTRANSFEROUT_GOODSOUT_ONLY = "lookupstocktransferoutforgoodsoutonly";
	public static final String ACTION_SELECT_ARTICLE = "selectarticle";
	public static final String ACTION_STOCKTAKE = "stocktake";
	public static final String ACTION_STOCKMOVE = "stockmove";
	public static final String ACTION_ARTICLE_LIST_PREV_PAGE = "articlelistprevpage";
	public static final String ACTION_ARTICLE_LIST_NEXT_PAGE = "articlelistnextpage";	
	/**
	 * Set by lookupPO and read by processCommand to choose screens after an article lookup or a
	 * quantity entry.
	 */
	public static final int SCANNED_TRANSACTION_TYPE_PO = 0;
	public static final int SCANNED_TRANSACTION_TYPE_STOCK_TRANSFER_IN = 1;
	public static final int SCANNED_TRANSACTION_TYPE_STOCK_TRANSFER_OUT = 2;
	/**
	 * Static and shared by every device; processSocketInstruction reloads it from
	 * scannedTransactionTypes for the calling session before any command runs, and uses PO when
	 * none is recorded.
	 */
	public static int scannedTransactionType = SCANNED_TRANSACTION_TYPE_PO;
	/**
	 * When true, the reply is built, logged and returned but not written to the socket; main sets
	 * it before sending test requests.
	 */
	public static boolean emulateOnly = false;
	
	public String lastInstruction = null;
    ServerSocket serverSocket;
	SiteConnect sc;
	/**
	 * The caller replaces these three on every processSocketInstruction call, and siteId is then
	 * replaced by the session's site once that is above zero.
	 */
	Vector<String> fulfilmentSiteIdsVec = new Vector<String>();
	int siteId = 0;
	int syncLevel = 0;
	
	
	/**
	 * Points at the console of the device served by the current request; it is reassigned per
	 * request and nulled on logout, so it is meaningful only inside processSocketInstruction.
	 */
	HandheldScannerConsole handheldScannerConsole = null;
	/**
	 * Keyed by the first request field; whether the key is present decides if a request opens a
	 * new session or continues one.
	 */
	Hashtable<String,StockTakeDeviceData> stockTakeData = new Hashtable<String,StockTakeDeviceData>();
	private Hashtable<String,HandheldScannerConsole> handheldScannerConsoles = new Hashtable<String,HandheldScannerConsole>();
	/**
	 * Keyed by the session object; lookupPO fills it and logout removes the entry.
	 */
	private Hashtable<StockTakeDeviceData,Integer> scannedTransactionTypes = new Hashtable<StockTakeDeviceData,Integer>();
	

	/**
	 * The SiteConnect supplies logging, the console list, system options, feature checks and the
	 * local connection that login falls back to.
	 */
	public StockTakeDeviceHandler(ServerSocket serverSocketHandheld, SiteConnect sc){		
		this.serverSocket = serverSocketHandheld;
		this.sc = sc;
	}
	
	/**
	 * Example: "dev1:123:1" gives client "dev1", value "123" and command 1, and the method writes
	 * "{:" + padded client + ":" + screen output + "}" followed by a carriage return. It returns
	 * the same instruction without the braces or the leading colon.
	 */
	public String processSocketInstruction(Connection conn, 
											String input, 
											Socket socket, 
											int siteId, 
											int syncLevel, 
											Vector<String> fulfilmentSiteIdsVec) throws Exception{
		try{
			// Turns an empty field such as "dev1::1" into "dev1: :1", so the value becomes a
			// single space; the lookup actions test for " " to detect an empty entry.
			String formattedInput = StringHelper.replace(input, "::", ": :");
			if(sc != null) SiteConnect.writeToLog("Handheld Device Received Data >"+formattedInput+"<");
			String[] inputs = StringHelper.split(formattedInput, ":");
			String ipAddress = inputs[0];
			String inputValue = "";
			// A missing field leaves the value "" and the command 0; the markers "F" and "R" in
			// the third field also parse to command 0.
			try{inputValue = inputs[1];}catch(Exception e){}
			int command = 0;
			try{command = Integer.parseInt(inputs[2]);}catch(Exception e){}
			this.fulfilmentSiteIdsVec = fulfilmentSiteIdsVec;
			this.siteId = siteId;
			this.syncLevel = syncLevel;

			if(sc != null) SiteConnect.writeToLog("Handheld device formatted request as value:"+inputValue + "  command: "+command+"  client: "+ipAddress);
			
			boolean isFirstScreen = false;
			boolean resendRequest = false;
			// "F" (first screen) and "R" (resend) replay the session's last instruction instead of
			// running a command.
			try{isFirstScreen = "F".equals(inputs[2]);}catch(Exception e){}
			try{resendRequest = "R".equals(inputs[2]);}catch(Exception e){}
			if(isFirstScreen && sc != null) sc.console("First screen detected");

			String nextScreen = null;
			StockTakeDeviceData stockTakeDeviceData = null;
			//Look for the client, start a new instance if need be
			if(!stockTakeData.containsKey(ipAddress)){
				if(sc != null) sc.console("New handheld stocktake device connected");
				
				String deviceModel = null;
				//Use the model sent by the client, otherwise the configured or default model
				if(inputs.length >= 4){
					deviceModel = inputs[3];
				}else{
					// Read only when the request has fewer than four fields; a null or blank
					// option falls back to the fixed model string.
					deviceModel = sc.pm.getSystemOption().getValue("[ConfigurationOptions, TillPreferences, HandheldScannerModelNumber]");
					if((deviceModel == null) || deviceModel.trim().equals("")){
						deviceModel = "8071";
					}
				}
				// The session starts with the connection passed for this request; login swaps in
				// sc.connLocal if that connection is null or closed.
				stockTakeDeviceData = new StockTakeDeviceData(this, 
																conn, 
																ipAddress, 
																0, 
																deviceModel, 
																sc.pm.getSystemOption().getValueBoolean("[ConfigurationOptions, TillPreferences, HHSStockTransferOutImmediateStockMovement]"));
				if(USE_CONSOLE){
					handheldScannerConsole = new HandheldScannerConsole(ipAddress, stockTakeDeviceData);
					sc.stocktakeConsole.add(handheldScannerConsole);
					handheldScannerConsoles.put(ipAddress, handheldScannerConsole);
				}
				
				stockTakeData.put(ipAddress, stockTakeDeviceData);
				// A new device always gets the login screen; the value and command of its first
				// request are not processed.
				nextScreen = "screen_login";
				
			}else{	
				stockTakeDeviceData = stockTakeData.get(ipAddress);
				handheldScannerConsole = handheldScannerConsoles.get(ipAddress);
				Integer transactionType = scannedTransactionTypes.get(stockTakeDeviceData);
				// The static type must be restored here because another device's request may have
				// changed it since this device's last lookup.
				scannedTransactionType = (transactionType != null) ? transactionType.intValue() : SCANNED_TRANSACTION_TYPE_PO;
				//Once a site is chosen on the device, its requests work on that site
				if(stockTakeDeviceData.getSiteId() > 0) this.siteId = stockTakeDeviceData.getSiteId();
				if((isFirstScreen) || resendRequest){
					nextScreen = stockTakeDeviceData.getLastInstruction();
				}else{
					// Returns null when the command has no workflow step or the chosen screen key
					// has no entry; the null is handled below by re-rendering the last screen.
					nextScreen = processCommand(stockTakeDeviceData, command, inputValue);
				}	
				
				// A replay with no stored instruction falls back to the login screen.
				if((resendRequest || isFirstScreen) && ((nextScreen == null) || nextScreen.equals("")))
					nextScreen = "screen_login";
				
				// Only non-null names are stored, so the last screen that was shown stays
				// available for later replays.
				if(nextScreen != null)
					stockTakeDeviceData.setLastInstruction(nextScreen);
			}
			
			String output = "";
			// With no next screen, the last instruction is rendered again, or the login screen
			// when none is stored.
			if(nextScreen == null){
				System.out.println("stockTakeDeviceData: .getLastInstruction(): "+stockTakeDeviceData.getLastInstruction());
				if((stockTakeDeviceData.getLastInstruction() != null) && !stockTakeDeviceData.getLastInstruction().equals("")){
					output = stockTakeDeviceData.loadScreen(stockTakeDeviceData.getLastInstruction(), handheldScannerConsole);
				}else{
					nextScreen = "screen_login";
					output = stockTakeDeviceData.loadScreen(nextScreen, handheldScannerConsole);
				}
			}else{
				
				// Any name containing "screen_logout" drops the client from all three tables, so
				// its next request starts a new session at login. The logout screen is still
				// rendered from the removed session, with a null console.
				if(nextScreen.contains("screen_logout")){
					//Clear handheld devices
					stockTakeData.remove(ipAddress);
					handheldScannerConsoles.remove(ipAddress);
					scannedTransactionTypes.remove(stockTakeDeviceData);
					
					if(handheldScannerConsole != null){
						handheldScannerConsole.setVisible(false);
						handheldScannerConsole.dispose();
						sc.stocktakeConsole.remove(handheldScannerConsole);
						handheldScannerConsole = null;
					}
				}
				
				output = stockTakeDeviceData.loadScreen(nextScreen, handheldScannerConsole);   
				
			}
		
		    String instruction = StringHelper.padIpAddress(ipAddress)+":"+output;
		    if(sc != null) SiteConnect.writeToLog("Handheld device returning screen instruction: >"+instruction+"<");
			String prefix = "";
			prefix = ":";
			// Braces inside the reply are removed, so only the framing pair added next remains;
			// for example "P:a{1}" is framed as "{:P:a1}".
			instruction = StringHelper.removeChar(StringHelper.removeChar(instruction, '{'), '}');
		    String finalInstruction =  "{"+prefix+instruction+"}";
		    // The audit log receives the raw request and then the framed reply, in that order.
		    if(handheldScannerConsole != null){
		    	handheldScannerConsole.setAuditLog(input);
		    }
		    if(handheldScannerConsole != null){
		    	handheldScannerConsole.setAuditLog(finalInstruction);
		    }			
			// The carriage return ends the reply on the wire; getBytes uses the platform default
			// charset.
			if(!emulateOnly) socket.getOutputStream().write((finalInstruction+"\r").getBytes());
			if(!emulateOnly) socket.getOutputStream().flush();
			if(sc != null) SiteConnect.writeToLog("Handheld device instruction sent");
	        return instruction;
		}catch(Exception e){
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * The workflow Triplet holds the action name, a map from keys to screen names, and a map from
	 * keys to values. Each branch derives a key from the input or from a helper's result code and
	 * returns the screen mapped to it. The result is null when no step or no mapping exists, and
	 * "" when no branch assigns a name.
	 */
	public String processCommand(StockTakeDeviceData stockTakeDeviceData, 
									int command, 
									String inputValue) throws Exception{
		//Get the corresponding workflow step using the command as the key
		if(!stockTakeDeviceData.workflows.containsKey(""+command)){
			return null;
		}
		Triplet data = stockTakeDeviceData.workflows.get(""+command);
		String action = (String) data.get(0);
		Hashtable<String,String> actionScreens = (Hashtable<String,String>) data.get(1);
		Hashtable<String,String> actionValues = (Hashtable<String,String>) data.get(2);
		String gotoScreenName = "";
		String actionStringValue = "";
		if(action.equalsIgnoreCase(ACTION_MENUCHOICE)){	
			// The trimmed option is the key; an unknown option yields null, so the caller shows
			// the last screen again.
			gotoScreenName = actionScreens.get(inputValue.trim());
		}else if(action.equalsIgnoreCase(ACTION_MAINMENUCHOICE)){	
			gotoScreenName = actionScreens.get(inputValue.trim());
			//The main menu option selects the device mode
			stockTakeDeviceData.setCurrentMode(StockTakeDeviceData.MODE_STOCK_TAKE);
			stockTakeDeviceData.scannedTransactionId = 0;//Resetting Id each time a main menu option is chosen
			if(inputValue.equals("2"))
				stockTakeDeviceData.setCurrentMode(StockTakeDeviceData.MODE_STOCK_CHECK);
			if(inputValue.equals("3"))
				stockTakeDeviceData.setCurrentMode(StockTakeDeviceData.MODE_GOODS_IN);
			if(inputValue.equals("4"))
				stockTakeDeviceData.setCurrentMode(StockTakeDeviceData.MODE_GOODS_OUT);
			
		}else if(action.equalsIgnoreCase(ACTION_AUTHENTICATE)){	
			// Screen key "1" follows a successful login and "2" a failed one.
			if(login(stockTakeDeviceData, command, inputValue)){
				gotoScreenName = actionScreens.get("1");
			}else{
				gotoScreenName = actionScreens.get("2");
			}
			
		}else if(action.equalsIgnoreCase(ACTION_CHOOSESITE)){	                                                   
			// At sync level 0 the site id must appear in fulfilmentSiteIdsVec as text, so site 12
			// passes only if the vector holds "12"; at other levels any valid site passes.
			// chooseSite has already stored the site in the session even when key "3" is chosen.
			if(chooseSite(stockTakeDeviceData, command, inputValue)){
				//At this point, check syncLevel:
				//If L0 - check if the site is a fulfilment site. If it is, then continue, otherwise, go to screen 3
				//If not L0 then set continue with screen1
				boolean isFulfilmentSite = false;
				if(this.syncLevel == 0){
					if(fulfilmentSiteIdsVec.contains(""+stockTakeDeviceData.getSiteId())){
						isFulfilmentSite = true;
					}
				}else{
					isFulfilmentSite = true;
				}
				if(isFulfilmentSite){
					this.siteId = stockTakeDeviceData.getSiteId();
					gotoScreenName = actionScreens.get("1");
				}else{
					gotoScreenName = actionScreens.get("3");
				}
			}else{
				gotoScreenName = actionScreens.get("2");
			}
		}else if(action.equalsIgnoreCase(ACTION_STOCKMOVECHOICE)){	
			// A typed number above 50 is treated as a movement id and jumps straight to the
			// barcode screen; smaller numbers keep the mapped screen.
			gotoScreenName = actionScreens.get(inputValue.trim());
			int stockMovementDomainId = 0;
			try{ // type in SM ID...
				stockMovementDomainId = Integer.parseInt(inputValue.trim());
				if(stockMovementDomainId > 50){
					gotoScreenName = "screen_scanbarcode";
				}
			}catch(Exception e){}
		}else if(action.equalsIgnoreCase(ACTION_GOODSINCHOICE)){	
			gotoScreenName = actionScreens.get(inputValue.trim());
			int stockMovementDomainId = 0;
			stockTakeDeviceData.scannedTransactionId = 0;
			
			// Options 1 to 6 set fixed movement domain ids. Any other input is parsed as an id:
			// "1125" stores 1125 and goes to the barcode screen, while non-numeric input stores 0.
			if(inputValue.trim().equals("1")){
				stockMovementDomainId = 1120;
			}else if(inputValue.trim().equals("2")){
				stockMovementDomainId = 1121;
			}else if(inputValue.trim().equals("3")){
				stockMovementDomainId = 1122;
			}else if(inputValue.trim().equals("4")){
				stockMovementDomainId = 1124;
			}else if(inputValue.trim().equals("5")){
				stockMovementDomainId = 1119;
			}else if(inputValue.trim().equals("6")){
				stockMovementDomainId = 1127;
			}else{
				try{ // type in SM ID...
					stockMovementDomainId = Integer.parseInt(inputValue.trim());
					if(stockMovementDomainId > 50){
						gotoScreenName = "screen_scanbarcode";
					}
				}catch(Exception e){}	
			}
			stockTakeDeviceData.setStockMovementDomainId(stockMovementDomainId);
		}else if(action.equalsIgnoreCase(ACTION_GOODSINSUBCHOICE)){	          
			gotoScreenName = actionScreens.get(inputValue.trim());
			// The id comes from the value map; a missing entry or non-numeric value is caught and
			// leaves the session's current id unchanged.
			actionStringValue = actionValues.get(inputValue.trim());
			int actionValue = -1;
			try{
				ExceptionManager.writeToErrorLog("actionStringValue.trim(): "+actionStringValue.trim());
				actionValue = Integer.parseInt(actionStringValue.trim());
				ExceptionManager.writeToErrorLog("   actionValue: "+actionValue);
				stockTakeDeviceData.setStockMovementDomainId(actionValue);
				ExceptionManager.writeToErrorLog("   stock movement set to: "+actionValue);
			}catch(Exception e){}	
		}else if(action.equalsIgnoreCase(ACTION_GOODSOUTCHOICE)){	
			gotoScreenName = actionScreens.get(inputValue.trim());
			int stockMovementDomainId = 0;
			stockTakeDeviceData.scannedTransactionId = 0;
			
			if(inputValue.trim().equals("1")){
				stockMovementDomainId = 1130;
			}else if(inputValue.trim().equals("2")){
				stockMovementDomainId = 1132;
			}else if(inputValue.trim().equals("3")){
				stockMovementDomainId = 1133;
			}else if(inputValue.trim().equals("4")){
				// When stock transfers are enabled, option 4 goes to the transfer-out menu instead
				// of the mapped screen.
				stockMovementDomainId = 1135;
				if(FeatureManager.allowStockTransfers(sc.pm))
					gotoScreenName = "screen_menu_stocktransferout";
			}else if(inputValue.trim().equals("5")){
				stockMovementDomainId = 1131;
			}else if(inputValue.trim().equals("6")){
				stockMovementDomainId = 1137;
			}else{
				try{ // type in SM ID...
					stockMovementDomainId = Integer.parseInt(inputValue.trim());
					if(stockMovementDomainId > 50){
						gotoScreenName = "screen_scanbarcode";
					}
				}catch(Exception e){}	
			}
			stockTakeDeviceData.setStockMovementDomainId(stockMovementDomainId);				
		}else if(action.equalsIgnoreCase(ACTION_LOOKUP_ARTICLE)){	                                                   
			// lookupArticle returns 1, 2 or 3 for a single match, depending on mode, 4 for several
			// matches and 5 for none. On 5, and only when the feature and vendor list allow it,
			// the download is tried, and the lookup is repeated only if it returns 0.
			int retValue = lookupArticle(stockTakeDeviceData, command, inputValue);
			if((retValue == 5)
														&& FeatureManager.allowBlackBox(sc.pm)
														&& (sc.pm.getVendor().getBlackBoxVendors() != null)
														&& !sc.pm.getVendor().getBlackBoxVendors().equals("")){
				
				retValue = downloadArticleFromBlackBox(stockTakeDeviceData, command, inputValue);
				if(retValue == 0){
					retValue = lookupArticle(stockTakeDeviceData, command, inputValue);
				}	
			}
			if(retValue == 1){
				gotoScreenName = actionScreens.get("1");
			}else if(retValue == 2){
				gotoScreenName = actionScreens.get("2");
			}else if(retValue == 3){
				//With a scanned transaction the next screen depends on the transaction type, otherwise go to screen 3
				if(!(stockTakeDeviceData.scannedTransactionId == 0)){
					if(scannedTransactionType == SCANNED_TRANSACTION_TYPE_PO){
						if(stockTakeDeviceData.areAllTransLinesFulfiled()){
							gotoScreenName = actionScreens.get("7");
						}else if(stockTakeDeviceData.isTransactionLineFulfiled()){
							gotoScreenName = actionScreens.get("9");
						}else if(!stockTakeDeviceData.isVendorArticleInTransaction(stockTakeDeviceData.scannedTransactionId, inputValue)){
							gotoScreenName = actionScreens.get("10");
						}else{
							gotoScreenName = actionScreens.get("3");
						}
					}else if(scannedTransactionType == SCANNED_TRANSACTION_TYPE_STOCK_TRANSFER_IN){
						if(!stockTakeDeviceData.isVendorArticleInTransaction(stockTakeDeviceData.scannedTransactionId, inputValue)){
							gotoScreenName = actionScreens.get("5");
						}else{
							gotoScreenName = actionScreens.get("3");
						}
					}else if(scannedTransactionType == SCANNED_TRANSACTION_TYPE_STOCK_TRANSFER_OUT){
						//Allow any items already in the transaction or new articles if permission is set
						if((stockTakeDeviceData.allowAddingItemsToStockTransfer) 
																|| stockTakeDeviceData.isVendorArticleInTransaction(stockTakeDeviceData.scannedTransactionId, inputValue)){
							gotoScreenName = actionScreens.get("3");
						}else{
							gotoScreenName = "screen_articlenotexistontransaction";
						}
					}
				}else{
					gotoScreenName = actionScreens.get("3");
				}
			}else if(retValue == 4){
				gotoScreenName = actionScreens.get("4");							
															
			}else if(retValue == 5){
				gotoScreenName = actionScreens.get("5");						
			}else if(retValue == 6){
				gotoScreenName = actionScreens.get("8");
			}
		
		}else if(action.equalsIgnoreCase(ACTION_LOOKUP_PO)){	                                                   
			// lookupPO returns 1 when found, 2 when not found or on error, and 3 for a fulfilled
			// PO. An empty entry " " fails to parse, so it clears the scanned transaction and goes
			// to key "4".
			int retValue = lookupPO(stockTakeDeviceData, command, inputValue, false, false);
			if((retValue == 1) && !inputValue.equals(" ")){
				gotoScreenName = actionScreens.get("1");
			}else if((retValue == 2) && !inputValue.equals(" ")){
				gotoScreenName = actionScreens.get("2");
			}else if((retValue == 3) && !inputValue.equals(" ")){
				gotoScreenName = actionScreens.get("3");
			}else if(inputValue.equals(" ")){
				gotoScreenName = actionScreens.get("4");
			}
		}else if(action.equalsIgnoreCase(ACTION_LOOKUP_STOCKTRANSFERIN)){	                                                   
			// For transfers an empty entry goes to key "1", so work continues with no scanned
			// transaction.
			int retValue = lookupPO(stockTakeDeviceData, command, inputValue, true, true);
			if((retValue == 1) && !inputValue.equals(" ")){
				gotoScreenName = actionScreens.get("1");
			}else if((retValue == 2) && !inputValue.equals(" ")){
				gotoScreenName = actionScreens.get("2");
			}else if((retValue == 3) && !inputValue.equals(" ")){
				gotoScreenName = actionScreens.get("3");
			}else if(inputValue.equals(" ")){
				gotoScreenName = actionScreens.get("1");
			}
		}else if(action.equalsIgnoreCase(ACTION_LOOKUP_STOCKTRANSFEROUT)){	                                                   
			int retValue = lookupPO(stockTakeDeviceData, command, inputValue, true, false);
			if((retValue == 1) && !inputValue.equals(" ")){
				gotoScreenName = actionScreens.get("1");
			}else if((retValue == 2) && !inputValue.equals(" ")){
				gotoScreenName = actionScreens.get("2");
			}else if((retValue == 3) && !inputValue.equals(" ")){
				gotoScreenName = actionScreens.get("3");
			}else if(inputValue.equals(" ")){
				gotoScreenName = actionScreens.get("1");
			}
		}else if(action.equalsIgnoreCase(ACTION_SCAN_STOCKTRANSFEROUT_MENUCHOICE)){	                                                   
			if(inputValue.trim().equals("1")){
				gotoScreenName = actionScreens.get("1");
			}else if(inputValue.trim().equals("2")){
				gotoScreenName = actionScreens.get("2");
			}
			
		}else if(action.equalsIgnoreCase(ACTION_LOOKUP_STOCKTRANSFEROUT_GOODSOUT_ONLY)){	                                                   
			int retValue = lookupPO(stockTakeDeviceData, command, inputValue, true, false);
			if((retValue == 1) && !inputValue.equals(" ")){
				gotoScreenName = actionScreens.get("1");
				// Only this path clears the flag after finding a transfer; lookupPO sets it to
				// true at every call, so transfers found through other actions allow new articles.
				stockTakeDeviceData.allowAddingItemsToStockTransfer = false;
			}else if((retValue == 2) && !inputValue.equals(" ")){
				gotoScreenName = actionScreens.get("2");
			}else if((retValue == 3) && !inputValue.equals(" ")){
				gotoScreenName = actionScreens.get("3");
			}else if(inputValue.equals(" ")){
				gotoScreenName = actionScreens.get("1");
			}
		}else if(action.equalsIgnoreCase(ACTION_SELECT_ARTICLE)){
			//The input is the row number of the article on the current page
			int inputNum = 0;
			try{
				// Rows are numbered from 1 on the current page. An out-of-range or non-numeric
				// entry leaves id 0, which is still passed to loadArticle, and the result code of
				// loadArticle picks the screen.
				inputNum = Integer.parseInt(inputValue);
			}catch(NumberFormatException e){}
			int chosenVAId = 0;
			if((inputNum > 0) && (inputNum <= stockTakeDeviceData.numberRowsPerPage)){
				chosenVAId = stockTakeDeviceData.currentListVAId[inputNum - 1];
			}
			int retValue = stockTakeDeviceData.loadArticle(chosenVAId, 
															siteId,
															stockTakeDeviceData.currentVACode);
			if(retValue == 1){
				gotoScreenName = actionScreens.get("1");
			}else if(retValue == 2){
				gotoScreenName = actionScreens.get("2");
			}else if(retValue == 3){
				gotoScreenName = actionScreens.get("3");
			}else{
				gotoScreenName = actionScreens.get("4");
			}
		}else if(action.equalsIgnoreCase(ACTION_ARTICLE_LIST_PREV_PAGE)){
			// Paging moves the session's list and redisplays it on key "1".
			stockTakeDeviceData.loadPrevPage();
			gotoScreenName = actionScreens.get("1");
			
		}else if(action.equalsIgnoreCase(ACTION_ARTICLE_LIST_NEXT_PAGE)){
			stockTakeDeviceData.loadNextPage();
			gotoScreenName = actionScreens.get("1");
			
		}else{
			if(action.equalsIgnoreCase(ACTION_STOCKTAKE) || action.equalsIgnoreCase(ACTION_STOCKMOVE)){
				// A blank entry reuses the current quantity. A number up to 99999 is taken as a
				// quantity. Anything else, for example "12345678", is treated as a barcode scan of
				// the current article.
				long qty = -1;
				if((inputValue == null) || inputValue.trim().equals("")){
					qty = stockTakeDeviceData.newVAQty;
					inputValue = ""+qty;
				}
				boolean isNumber = StringHelper.isNumber(inputValue);
				if(isNumber){
					try{
						qty = Long.parseLong(inputValue);
					}catch(NumberFormatException ee){ee.printStackTrace(); qty = -1;}
				}
				if(isNumber && qty <= 99999){	
					try{
						// Failure of this second parse, or any error in the actions below, is
						// logged and leads to key "3".
						qty = Integer.parseInt(inputValue);
						boolean isQuantityCorrect = true;
						if(action.equalsIgnoreCase(ACTION_STOCKTAKE)){
							// A stock take is recorded only without a scanned transaction; with
							// one, nothing is recorded and the name stays "".
							if(stockTakeDeviceData.scannedTransactionId == 0){
								stockTakeDeviceData.newVAQty = (int) qty;
								stockTakeDeviceData.actionStockTake();
								gotoScreenName = actionScreens.get("1");
							}
						}else if(action.equalsIgnoreCase(ACTION_STOCKMOVE)){
							if(stockTakeDeviceData.scannedTransactionId == 0){
								isQuantityCorrect = false;
							}else{
								// actionStockMovement reports whether the quantity was accepted;
								// without a scanned transaction the quantity counts as rejected.
								isQuantityCorrect = stockTakeDeviceData.actionStockMovement((int)qty);
							}
							if(isQuantityCorrect){
								// An accepted quantity that completes every line of a PO goes to
								// key "6".
								if(scannedTransactionType == SCANNED_TRANSACTION_TYPE_PO
																&& stockTakeDeviceData.areAllTransLinesFulfiled()){
									gotoScreenName = actionScreens.get("6");
								}else{
									gotoScreenName = actionScreens.get("1");
								}
							}else{
								// For a rejected quantity below 99999, actionStockMovement runs
								// once more with the same quantity. Key "5" is then chosen for a
								// PO, for a transfer in, or for a transfer out that allows no new
								// items, and key "1" otherwise.
								if(isNumber && (qty < 99999)){
									stockTakeDeviceData.actionStockMovement((int) qty);
									if((stockTakeDeviceData.scannedTransactionId > 0)
																&& (scannedTransactionType == SCANNED_TRANSACTION_TYPE_PO)){
										gotoScreenName = actionScreens.get("5");
									}else if((stockTakeDeviceData.scannedTransactionId > 0)
											&& (scannedTransactionType == SCANNED_TRANSACTION_TYPE_STOCK_TRANSFER_OUT)
											&& !stockTakeDeviceData.allowAddingItemsToStockTransfer){
										gotoScreenName = actionScreens.get("5");
									}else if((stockTakeDeviceData.scannedTransactionId > 0)
																&& (scannedTransactionType == SCANNED_TRANSACTION_TYPE_STOCK_TRANSFER_IN)){
										gotoScreenName = actionScreens.get("5");

									}else{
										gotoScreenName = actionScreens.get("1");
									}
								}else{
									gotoScreenName = actionScreens.get("1");
								}
							}
						}
					}catch(Exception e){
						SiteConnect.writeErrorToLog(e);
						gotoScreenName = actionScreens.get("3");
					}

				}else{
					//check if the inputValue corresponds to the current article
					boolean isSameArticle = stockTakeDeviceData.isScannedArticleSameAsCurrentArticle(this, inputValue);
					// Scanning the current article again adds one to the pending quantity.
					if(isSameArticle){
						stockTakeDeviceData.newVAQty = stockTakeDeviceData.newVAQty + 1;
						gotoScreenName = actionScreens.get("2");
					}else{
						gotoScreenName = actionScreens.get("4");
					}
				}
			}else{
				gotoScreenName = actionScreens.get("1");				
			}
		}
		return gotoScreenName;
	}
	
	public int downloadArticleFromBlackBox(StockTakeDeviceData stockTakeDeviceData, int command, String inputValue){
		//No download is performed; the article is always reported as not found
		return 5;
	}

	
	/**
	 * The scanned id is cleared and adding items is allowed again before parsing, so a failed
	 * lookup leaves no transaction selected. The same query and fixed type value are used for POs
	 * and transfers, and only POs are checked for fulfilment.
	 */
	private int lookupPO(StockTakeDeviceData stockTakeDeviceData, 
										int command, 
										String inputValue, 
										boolean isStockTransfer,
										boolean isGoodsIn){
		stockTakeDeviceData.scannedTransactionId = 0;
		stockTakeDeviceData.allowAddingItemsToStockTransfer = true;
		int result = 0;
		System.out.println("lookupPO: inputValue: "+inputValue);
		Statement stmt = null;
		ResultSet rs = null;
		try{	
			// Each step keeps the text after the first occurrence of its marker: "PO/123" becomes
			// "123" and "TR45" becomes "45". Input that is not numeric after stripping throws and
			// gives result 2.
			if(inputValue.indexOf("PO/") > -1){
				inputValue = inputValue.substring(inputValue.indexOf("PO/")+3, inputValue.length());
			}
			if(inputValue.indexOf("PO") > -1){
				inputValue = inputValue.substring(inputValue.indexOf("PO")+2, inputValue.length());
			}				
			if(inputValue.indexOf("TR/") > -1){
				inputValue = inputValue.substring(inputValue.indexOf("TR/")+3, inputValue.length());
			}
			if(inputValue.indexOf("TR") > -1){
				inputValue = inputValue.substring(inputValue.indexOf("TR")+2, inputValue.length());
			}
			stockTakeDeviceData.scannedTransactionId = Integer.valueOf(inputValue);
			// The type is recorded in both the static field and the per-session table before the
			// query runs, so an id that is not found still changes the session's type.
			scannedTransactionType = (isStockTransfer) ? (isGoodsIn ? SCANNED_TRANSACTION_TYPE_STOCK_TRANSFER_IN : SCANNED_TRANSACTION_TYPE_STOCK_TRANSFER_OUT) : SCANNED_TRANSACTION_TYPE_PO;
			scannedTransactionTypes.put(stockTakeDeviceData, scannedTransactionType);
			String sql = "select transaction_id from transaction_hdr\n"
											+ " where transaction_id="+stockTakeDeviceData.scannedTransactionId+"\n"
											+ "   and "+"transaction_type_domain_id"+"="+1035;
			stmt = stockTakeDeviceData.getConnection().createStatement();
			rs = stmt.executeQuery(sql);
			if(rs.next()){
				result = 1;
			}else{
				result = 2;
				// The early return still runs the finally block that closes the statement.
				return result;
			}
			if((result == 1) && !isStockTransfer
											&& stockTakeDeviceData.isPOFulfiled(siteId, isStockTransfer, isGoodsIn)){
				//The purchase order has already been fulfilled
				result = 3;
			}
		}catch(Exception e){
			result = 2;
		}finally{
			try{
				if(stmt != null){
					// Closing the statement also closes its result set, as JDBC requires.
					stmt.close();
					stmt = null;
				}
			}catch(SQLException e){
				e.printStackTrace();
			}				
		}	
		return result;
				
	}
	
	/**
	 * The entered value is passed to TillOperator.getTillOperatorId as the operator lookup key. An
	 * id above zero stores the operator and name; otherwise the staff name is cleared.
	 */
	protected boolean login(StockTakeDeviceData stockTakeDeviceData, int command, String inputValue) throws Exception{
		if((stockTakeDeviceData.getConnection() == null) || stockTakeDeviceData.getConnection().isClosed()){
			stockTakeDeviceData.setConnection(sc.connLocal);
		}
		int tillOperatorId = TillOperator.getTillOperatorId(stockTakeDeviceData.getConnection(), inputValue);
		if(tillOperatorId > 0){
			stockTakeDeviceData.setTillOperatorId(tillOperatorId);
			stockTakeDeviceData.setCurrentStaffDesc(TillOperator.getTillOperatorName(stockTakeDeviceData.getConnection(), tillOperatorId));
			return true;
		}else{
			stockTakeDeviceData.setCurrentStaffDesc("");
			return false;
		}
	}
	
	/**
	 * A blank entry uses the operator's own site and that site's code. Otherwise the code is
	 * looked up, and an SQL error is logged and leaves id 0. On failure the session's site id is
	 * unchanged and only the code becomes "Unknown".
	 */
	protected boolean chooseSite(StockTakeDeviceData stockTakeDeviceData, int command, String inputValue) throws Exception{
		int siteId = 0;
			//inputValue should contain site code
			if((inputValue == null) || inputValue.trim().equals("")){
				siteId = TillOperator.getSiteId(stockTakeDeviceData.getConnection(), stockTakeDeviceData.getTillOperatorId());
				inputValue = Site.getSiteCode(stockTakeDeviceData.getConnection(), siteId);
			}else{
				try{siteId = Site.getSiteId(stockTakeDeviceData.getConnection(), inputValue.trim());
				}catch(SQLException e){ExceptionManager.writeToErrorLog(e);}
			}
		if(siteId > 0){
			stockTakeDeviceData.setSiteId(siteId);
			stockTakeDeviceData.setCurrentSiteCode(inputValue);
			return true;
		}else{
			stockTakeDeviceData.setCurrentSiteCode("Unknown");
			return false;
		}
	}
	
	/**
	 * findArticle returns the first matching id and the list of matches. A single match is loaded,
	 * and the session mode picks the code. Several matches load the list and its first page.
	 */
	protected int lookupArticle(StockTakeDeviceData stockTakeDeviceData, int command, String inputValue) throws Exception{
		int retValue = 0;
		Pair pair = stockTakeDeviceData.findArticle(inputValue);
		int firstFoundVendorArticleId = ((Integer)pair.get(0)).intValue();
		ArrayList<Integer> vaList = ((ArrayList<Integer>)pair.get(1));
		int numFound = vaList.size();
		if((firstFoundVendorArticleId > 0) && (numFound == 1)){
			stockTakeDeviceData.loadArticle(firstFoundVendorArticleId, siteId, inputValue);
			// Modes 0, 1 and 2 or 3 give codes 1, 2 and 3; any other mode leaves 0.
			if(stockTakeDeviceData.getCurrentMode() == 0){
				retValue = 1;
			}else if(stockTakeDeviceData.getCurrentMode() == 1){
				retValue = 2;
			}else if((stockTakeDeviceData.getCurrentMode() == 2)
					|| (stockTakeDeviceData.getCurrentMode() == 3)){
				retValue = 3;
			}
		}else if(numFound > 1){
			stockTakeDeviceData.loadArticles(vaList, siteId, inputValue);
			stockTakeDeviceData.loadPage();

			retValue = 4;
		}else{
			//Retry without a leading zero
			if((inputValue != null) && inputValue.startsWith("0") && (inputValue.length() > 1)){
				// Strips one leading zero per call, so "00123" is retried as "0123" and then
				// "123"; a lone "0" is not stripped.
				retValue = lookupArticle(stockTakeDeviceData, command, inputValue.substring(1));
			}else{
				retValue = 5;
			}
			//Not found: the screen names the code scanned
			if(retValue == 5){
				// Each level that ends in 5 stores its own input, and the outer call stores last,
				// so "012" leaves the scanned "012" as the current code.
				stockTakeDeviceData.currentVACode = inputValue;
			}
		}
		return retValue;
	}

	/**
	 * Holds the site of the most recent request handled, as replaced by that session's chosen
	 * site.
	 */
	public int getSiteId(){
		return this.siteId;
	}
	
	/**
	 * Sets emulateOnly and sends two framed requests through SiteConnectInterface.sendRequest on
	 * the handheld socket type; the request variable itself is only printed.
	 */
	public static void main(String[] args){
		StockTakeDeviceHandler.emulateOnly = true;
		String request = "127.0.0.1:ppp:1";
		String request1 = "{192.168.1.67:1:}";
		String request2 = "sdf{192.168.1.67:2222:1}d";
		request = "192.168.1.67:123:1";
		System.out.println("request: |"+request+"|");
		String retString = SiteConnectInterface.sendRequest(new String[]{request1, request2}, true, SiteConnectInterface.SITECONNECT_SOCKET_HANDHELD);
		System.out.println("retString: "+retString);
	}
}
