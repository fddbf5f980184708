/*
 * Looks up barcodes or search strings on a remote SOAP product service and imports the matches
 * into the local stock database through StockImporter. Interactive searches run populateBlackBox,
 * then buildBlackBoxHTMLPanel, which fills the product selection dialog and updates
 * numberFoundLabel. loadPage and importFromImportString handle an HTML-page route that imports
 * from a div's text, with an optional price confirmation first. Bulk imports read a file of
 * DownloadProductFromBlackBox blocks, which importProductsFromBlackBox can build from
 * barcode,vendorRef lines; unless forced, barcodes already held locally are skipped and the rest
 * go per vendor in batches of 20 through getProductDirectFromBlackBox. Each instance keeps pm,
 * treePane, dialog and the status label across calls, and subclasses supply
 * notifyMessageProductsFromBlackBox for progress text.
 */
package co.obvanex.model.utils;

import co.obvanex.model.datanavigation.QuerySet;
import co.obvanex.model.managers.FeatureManager;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.XML.XMLParser;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.utils.StockImporter;
import co.obvanex.ui.backoffice.BOFrame;
import co.obvanex.ui.backoffice.BarcodeConnectProductCollection;
import co.obvanex.ui.backoffice.BarcodeConnectProductSelectionDialog;
import co.obvanex.ui.backoffice.StockTreePanel;
import co.obvanex.ui.till.ALUDialog;
import co.obvanex.ui.till.DialogBlackboxImportPriceConfirm;
import co.obvanex.ui.till.PoSFrame;
import co.obvanex.ui.utils.helpers.ResourceHelper;

import irwebserviceproxy.IRSoapBindingStub;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.lobobrowser.html.domimpl.DocumentNotificationAdapter;
import org.lobobrowser.html.domimpl.HTMLDocumentImpl;
import org.lobobrowser.html.domimpl.NodeImpl;
import org.lobobrowser.html.gui.HtmlPanel;
import org.lobobrowser.html.parser.DocumentBuilderImpl;
import org.lobobrowser.html.parser.InputSourceImpl;
import org.lobobrowser.html.test.SimpleHtmlRendererContext;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class BlackBox {
	/**
	 * Compile-time switch; nothing else in this class reads it.
	 */
	public static final boolean BLACKBOX_ENABLED = false;

	public static final String BLACKBOX_BASE_URL_TEST = "http://localhost:8080/websitebb/";
	public static final String BLACKBOX_BASE_URL_LIVE = "http://bb.service.example/";
	/**
	 * Built on the live base URL, not the test one.
	 */
	public static final String BLACKBOX_URL_GET_PRODUCT = BLACKBOX_BASE_URL_LIVE + "detailbb.jsp";

	/**
	 * Each inner row is one group, and its entries already carry their SQL quotes.
	 * getProductsFromBlackBox turns a row into the body of an IN (...) clause.
	 */
	public static final String[][] SUPPLY_GROUPS ={   //vendor refs whose existing articles may be moved over to the requested vendor
			{"'UKG001'","'EGI001'"},
			};

	/**
	 * Created in the constructor only when a frame is given. buildBlackBoxHTMLPanel returns at
	 * once while this is null.
	 */
	public BarcodeConnectProductSelectionDialog barcodeConnectProductSelectionDialog = null;

	private static final String BLACKBOX_SERVICE_URL = "http://ws.service.example/blackbox686/services/IR?wsdl";


	/**
	 * Created on first use in buildBlackBoxHTMLPanel and reused after that. importProduct calls it
	 * directly, so it needs that earlier call.
	 */
	public IRSoapBindingStub blackboxService = null;
	int numberFound = 0;
	/**
	 * Status display for searches: a working or idle icon plus text such as "3 items in Barcode
	 * Connect".
	 */
	JLabel numberFoundLabel = new JLabel();
	HtmlPanel htmlPanel = null;
	PersistenceManager pm = null;
	JDialog dialog = null;
	Container frame = null;
	private StockTreePanel treePane = null;
	String storedStringToFind = null;
	/**
	 * True only while buildBlackBoxHTMLPanel or loadPage is running. Both methods clear it in
	 * their finally blocks.
	 */
	private boolean blackBoxBusy = false;
	/**
	 * list of barcodeSearch strings that returned no products from remote
	 */
	ArrayList<String> blackBoxBarcodesNotFound = null;

	/**
	 * The selection dialog takes its parent from the frame's type: JFrame, JDialog, or no owner
	 * for any other container. With a null frame neither dialog is created, so later searches stop
	 * at buildBlackBoxHTMLPanel's first check.
	 */
	public BlackBox(PersistenceManager pm, Container frame) {
		this.pm = pm;
		this.frame = frame;
		// A failure while building the dialogs is logged, and any field not yet assigned stays
		// null.
		if (frame != null) {
			try {
				if (frame instanceof JFrame) {
					dialog = new JDialog((JFrame) frame);
					barcodeConnectProductSelectionDialog = new BarcodeConnectProductSelectionDialog((JFrame)frame, this);

				} else if (frame instanceof JDialog) {
					dialog = new JDialog((JDialog)frame);
					barcodeConnectProductSelectionDialog = new BarcodeConnectProductSelectionDialog((JDialog)frame, this);
				} else {
					dialog = new JDialog();
					barcodeConnectProductSelectionDialog = new BarcodeConnectProductSelectionDialog(this);
				}
			} catch (Exception ee) {
				ee.printStackTrace();
				ExceptionManager.writeToErrorLog(ee);
			}
		}
	}

	/**
	 * Uses no vendor ref and always runs the search on a new background thread.
	 */
	public void populateBlackBox(PersistenceManager pm, String strToFind, StockTreePanel treePane, boolean getFirstProductFound) {
		populateBlackBox(pm, strToFind, null,treePane, getFirstProductFound, false);
	}

	/**
	 * pm and treePane are stored first so that a later import can reuse the connection and rebuild
	 * the tree. Exceptions are logged on either thread and are never passed back to the caller.
	 */
	public void populateBlackBox(final PersistenceManager pm, final String strToFind, final String blackBoxRef, StockTreePanel treePane, final boolean getFirstProductFound, boolean runInThisThread) {
		// Returns without touching any state when the feature is off for this database.
		if (!FeatureManager.allowBlackBox(pm)){
			return;
		}
		this.pm = pm;
		this.treePane = treePane;
		System.out.println("populateBlackBox.runInThisThread: "+runInThisThread);
		if (runInThisThread){
			try {
				buildBlackBoxHTMLPanel(pm, strToFind, blackBoxRef, getFirstProductFound);
			} catch (Exception ee){
				ExceptionManager.writeToErrorLog(ee);
				ee.printStackTrace();
			}
		} else {
			// The caller returns at once. The label and the selection dialog are updated later
			// from this thread.
			Thread t = new Thread(new Runnable() {
				public void run() {
					try {
						buildBlackBoxHTMLPanel(pm, strToFind, blackBoxRef, getFirstProductFound);
					} catch (Exception ee){
						ExceptionManager.writeToErrorLog(ee);
						ee.printStackTrace();
					}
				}
			});

			t.start();
		}
	}


	/**
	 * Reopens the most recent results. The selection dialog is used when it exists and still
	 * reports results. Without it, the HTML panel is shown in the fallback dialog, or the dialog
	 * is given an empty panel.
	 */
	public void openListingDialog() {
		if (barcodeConnectProductSelectionDialog != null) {
			// A search that returned no products marks the dialog unavailable, so nothing is shown
			// in that case.
			if (barcodeConnectProductSelectionDialog.isAvailble()) {
				// Supplier prices are shown only in the back-office frame, not at the till.
				if ((Object) this.frame instanceof BOFrame){
					barcodeConnectProductSelectionDialog.setDisplaySupplierPrice(true);
				} else {
					barcodeConnectProductSelectionDialog.setDisplaySupplierPrice(false);
				}
				barcodeConnectProductSelectionDialog.setLocationRelativeTo(null);

				barcodeConnectProductSelectionDialog.setVisible(true);
				barcodeConnectProductSelectionDialog.toFront();

			}
		} else if (getHtmlPanel() != null) {
			dialog.setTitle("Barcode Connect Results");
			dialog.setIconImage(ResourceHelper.getSmallIcon("images/gc.png").getImage());
			dialog.setContentPane(getHtmlPanel());
			dialog.getContentPane().setFocusable(false);
			dialog.setPreferredSize(new Dimension(550, Toolkit.getDefaultToolkit().getScreenSize().height - 40));
			dialog.setSize(new Dimension(500, Toolkit.getDefaultToolkit().getScreenSize().height - 40));
			// Docks the dialog at the right screen edge. On a 1920x1080 screen it sits at x 1418
			// and is 1040 pixels tall.
			dialog.setLocation(Toolkit.getDefaultToolkit().getScreenSize().width - 502, 0);
			dialog.setVisible(true);
		} else {
			dialog.setContentPane(new JPanel());
		}
	}

	/**
	 * Parses tab-separated text whose first line is the header. Each header name maps to its
	 * column index; for example "barcode\tprice" gives barcode=0 and price=1. Every later data
	 * line becomes one BarcodeConnectProductCollection built from that map.
	 */
	private static ArrayList<BarcodeConnectProductCollection> getBlackboxProducts(String importString){
		ArrayList<BarcodeConnectProductCollection> barcodeConnectProducts = new ArrayList<BarcodeConnectProductCollection>();
		String[] lines = importString.split("\n");
		String header = lines[0];
		HashMap<String,Integer> headerAndIndexMap = new HashMap<String,Integer>();
		String[] headerSplit = header.split("\t");
		// With only a header line, numFound is 0 and the list comes back empty.
		int numFound = lines.length-1;
		if (numFound>0) {
			for (int i=0; i<headerSplit.length; i++){
				headerAndIndexMap.put(headerSplit[i],i);
			}

			if (lines.length>1){

				for (int i=1; i<lines.length; i++){
					// Lines of two characters or fewer after trimming are skipped, which covers
					// blank trailing lines.
					if (lines[i].trim().length()>2){
						BarcodeConnectProductCollection p = null;
						// Each product gets its own two-line import text, the header plus its
						// single row, in the same form the stock importer reads.
						String fullConnectImportString = "\r\n"+header+"\r\n"+lines[i];
						p = new BarcodeConnectProductCollection(headerAndIndexMap, fullConnectImportString);
						barcodeConnectProducts.add(p);
					}


				}

			}
		}


		return barcodeConnectProducts;
	}

	/**
	 * Queries the remote service for strToFind across the vendor's Barcode Connect vendors and
	 * updates the label with the count. Local price-group prices replace each product's RRP before
	 * the selection dialog opens. Failures set the count to 0 and show an explanatory label text
	 * instead of throwing.
	 */
	public void buildBlackBoxHTMLPanel(PersistenceManager pm, String strToFind, String blackBoxRef, final boolean getFirstProductFound) {

		// Stops when there is no selection dialog or the vendor has no Barcode Connect vendors
		// configured, before any label or busy-flag change.
		if ((barcodeConnectProductSelectionDialog == null) || ((pm.getVendor().getBlackBoxVendors()==null) || (pm.getVendor().getBlackBoxVendors().equals(""))      )    ){
			return;
		}

		// Cleared again in finally, so the flag is false when the method ends on any path.
		setBlackBoxBusy(true);

		if (getNumberFoundLabel() != null) {
			setImage((new ImageIcon("images/blackboxworking.gif")).getImage());
			getNumberFoundLabel().setText("Analysing Barcode Connect");
		}


		boolean exists = false;
		try {
			// The stub is built once and reused by later calls on this instance, with a 15-second
			// timeout.
			if (blackboxService == null) {
				blackboxService = new IRSoapBindingStub(new URL(BLACKBOX_SERVICE_URL), null);
				blackboxService.setTimeout(15000);
			}

			// no currency indication is passed for GBP
			String priceIndication = pm.getCurrency().getDefaultCurrencyAbbreviation();
			if (priceIndication.equalsIgnoreCase("GBP")) priceIndication=null;

			String importString = blackboxService.getAllBlackBoxStringForImport(strToFind, pm.getVendor().getBlackBoxVendors(), "", false, priceIndication, true,true);

			// Both null and empty replies count as "0 items".
			if ((importString != null) && !importString.equals("")) {
				ArrayList<BarcodeConnectProductCollection> barcodeConnectProducts  = getBlackboxProducts(importString);

				setImage((new ImageIcon("images/black-box-icon-small.png")).getImage());
				setNumberFound(barcodeConnectProducts.size());
				// The noun is singular only for exactly one: 1 gives "1 item in Barcode Connect",
				// 3 gives "3 items in Barcode Connect".
				String numFoundString = barcodeConnectProducts.size()+" item"+((barcodeConnectProducts.size()==1)? "":"s")+" in Barcode Connect";
				getNumberFoundLabel().setText(numFoundString);
				if (barcodeConnectProducts.size()>0){

					for (BarcodeConnectProductCollection product : barcodeConnectProducts){
						// Products with an empty group code keep the RRP sent by the service.
						if (!"".equals(product.getGroupCode())){
							// The site-specific key is the site code, a colon, and the group code;
							// site "S1" with group "G5" gives "S1:G5".
							String priceGroupCode = pm.getSite().getSiteCode(pm.getSiteId())+":"+product.getGroupCode();
							BigDecimal localSiteSalesPrice = null;
							// The site-specific price is looked up only when the site's sync level
							// is 0. Otherwise localSiteSalesPrice stays null and only the plain
							// group code is tried.
							if (pm.getSite().getSiteSyncLevel(pm.getSiteId())==0){
								localSiteSalesPrice = Domain.getPriceGroupPrice(pm.getConnection(),priceGroupCode); //first check for site specific
							}

							// The description shows the code that matched and the price rounded to
							// 2 places. A price of 12.5 under "S1:G5" reads "S1:G5 (12.50)".
							if (localSiteSalesPrice!=null){
								product.setRrp(localSiteSalesPrice);
								product.setPriceGroupCodeDescription(priceGroupCode+" ("+localSiteSalesPrice.setScale(2, BigDecimal.ROUND_HALF_UP).toString()+")");
							} else {
								//now check for non-site specific
								localSiteSalesPrice = Domain.getPriceGroupPrice(pm.getConnection(),product.getGroupCode());
								if (localSiteSalesPrice!=null){
									product.setRrp(localSiteSalesPrice);
									product.setPriceGroupCodeDescription(product.getGroupCode()+" ("+localSiteSalesPrice.setScale(2, BigDecimal.ROUND_HALF_UP).toString()+")");
								}
								}

						}

					}




					// Set here but never read after the try block.
					exists = true;
					if ((Object) this.frame instanceof BOFrame) {
						barcodeConnectProductSelectionDialog.setDisplaySupplierPrice(true);
					} else {
						barcodeConnectProductSelectionDialog.setDisplaySupplierPrice(false);
					}
					barcodeConnectProductSelectionDialog.setBarcodeConnectProductCollections(barcodeConnectProducts);
					barcodeConnectProductSelectionDialog.setLocationRelativeTo(null);
					barcodeConnectProductSelectionDialog.setVisible(true);
					barcodeConnectProductSelectionDialog.toFront();
				} else {
					// Keeps openListingDialog from showing a dialog that holds no results.
					barcodeConnectProductSelectionDialog.setAvailble(false);
				}

			} else {
				// The empty-reply and failure branches clear the busy flag early. The finally
				// block clears it again anyway.
				setBlackBoxBusy(false);
				setImage((new ImageIcon("images/black-box-icon-small.png")).getImage());
				setNumberFound(0);
				String numFoundString = "0 items in Barcode Connect";
				getNumberFoundLabel().setText(numFoundString);
			}
		} catch (RemoteException e) {
			exists = false;
			setBlackBoxBusy(false);
			setNumberFound(0);
			setImage((new ImageIcon("images/black-box-icon-small.png")).getImage());
			String numFoundString = "No response from Barcode Connect";
			getNumberFoundLabel().setText(numFoundString);
			e.printStackTrace();
		} catch (Exception e) {
			exists = false;
			setBlackBoxBusy(false);
			setNumberFound(0);
			setImage((new ImageIcon("images/black-box-icon-small.png")).getImage());
			String numFoundString = "0 items found on Barcode Connect";
			getNumberFoundLabel().setText(numFoundString);
			e.printStackTrace();
		} finally {
			setBlackBoxBusy(false);
		}
	}


	/**
	 *
	 * @param url
	 * @param htmlPanel
	 * @param rcontext
	 * @param dbi
	 * @param origHtmlPanel
	 * @throws Exception
	 */
	private void loadPage(URL url, HtmlPanel htmlPanel,
			SimpleHtmlRendererContext rcontext,
			DocumentBuilderImpl dbi,
			HtmlPanel origHtmlPanel,
			final boolean getFirstProductFound) throws Exception{
		URLConnection  connection = null;

		InputStream in = null;
		Reader reader = null;
		try {

			connection = url.openConnection();
			// Gives 10 seconds to connect and 15 seconds to read, so an unreachable page fails
			// instead of hanging the calling thread.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(15000);

			in = connection.getInputStream();
			reader = new InputStreamReader(in);
			InputSourceImpl is = new InputSourceImpl(reader,url.toString());
			// The document is parsed from the open reader. The listener below reacts to each node
			// as load() finishes it.
			final HTMLDocumentImpl document = (HTMLDocumentImpl) dbi.createDocument(is);
			// Only nodeLoaded does any work; every other notification is ignored.
			document.addDocumentNotificationListener(new DocumentNotificationAdapter(){
				public void allInvalidated() {
				}
				public void externalScriptLoading(NodeImpl arg0) {
				}
				public void invalidated(NodeImpl arg0) {
				}
				public void lookInvalidated(NodeImpl arg0) {
				}
				public void nodeLoaded(NodeImpl arg0) {
					// A div's text is handed to importFromImportString, which ignores it unless it
					// looks like an import string.
					if ("div".equals(arg0.getNodeName())){
						String textContent = arg0.getTextContent();

						importFromImportString(textContent, getFirstProductFound);
					} else if ("td".equals(arg0.getNodeName())){
						String textContent = arg0.getTextContent();
						// The page's no-result message sets the count to 0 and drops the HTML
						// panel, so openListingDialog has nothing to show.
						if (textContent.indexOf("No articles found")>-1){
							int num = 0;
							setNumberFound(num);
							setHtmlPanel(null);

							String numFoundString = num+" item"+((num==1)? "":"s")+" in Barcode Connect";
							ImageIcon ii = new ImageIcon("images/black-box-icon-small.png");
							setImage(ii.getImage());
							getNumberFoundLabel().setText(numFoundString);

							return;
						}
					} else if ("h1".equals(arg0.getNodeName())){
						String textContent = arg0.getTextContent();
						// Reads the count that follows "Viewing ". For "Viewing 12 of 40", the
						// text from index 8 up to the next space is "12". A missing space or a
						// non-number gives 0.
						if ((textContent!= null) && (textContent.indexOf("Viewing ")>-1)){
							int num = 0;
							try{
								String numString = textContent.substring(8, textContent.indexOf(" ",8));
								num = Integer.parseInt(numString);
							} catch (Exception nfe){
								num = 0;
							}
							setNumberFound(num);


							String numFoundString = num+" item"+((num==1)? "":"s")+" in Barcode Connect";
							ImageIcon ii = new ImageIcon("images/black-box-icon-small.png");
							setImage(ii.getImage());
							getNumberFoundLabel().setText(numFoundString);

							return;
						}
					}
				}
				public void positionInvalidated(NodeImpl arg0) {
				}
				public void sizeInvalidated(NodeImpl arg0) {
				}
				public void structureInvalidated(NodeImpl arg0) {
				}
			});
			// The document is attached to the panel before load(), so nodes are rendered while the
			// listener processes them.
			htmlPanel.setDocument(document, rcontext);
			document.load();
		} catch (Exception ee){
			ee.printStackTrace();
			setNumberFound(0);

			setHtmlPanel(null);

			String numFoundString = "Barcode Connect not available";
			ImageIcon ii = new ImageIcon("images/black-box-icon-small.png");
			setImage(ii.getImage());
			getNumberFoundLabel().setText(numFoundString);
			throw ee;
		} finally {
			// If the connection failed before the streams opened, they are still null and these
			// closes fail quietly.
			try{in.close();} catch(Exception e){}
			try{reader.close();} catch(Exception e){}
			setBlackBoxBusy(false);
		}

	}


	/**
	 * Not currently used. Returns the first text node below el that contains the given text.
	 *
	 * @param el
	 * @param subTextToIdentifyCorrectNode
	 * @return
	 */
	private static String getChildNodeTextRecursive(Node el, String subTextToIdentifyCorrectNode) {
		// Searches depth-first in document order and returns the first text node that contains the
		// given substring, or null when none matches.
		if (el == null)
			return null;
		NodeList nl = el.getChildNodes();
		for (int n = 0; n < nl.getLength(); n++) {
			Node node = null;
			node = nl.item(n);
			// A text node is tested before the recursion into it. Text nodes have no children, so
			// that recursion returns null.
			if (node.getNodeType() == Node.TEXT_NODE) {
				String textContent = node.getTextContent();
				if ((textContent != null) && (textContent.indexOf(subTextToIdentifyCorrectNode) > -1)){
					return textContent;
				}
			}
			String childTextContent = getChildNodeTextRecursive(node,
					subTextToIdentifyCorrectNode);
			if (childTextContent != null){
				return childTextContent;
			}
		}
		return null;
	}



	/**
	 * @return the numberFound
	 */
	public int getNumberFound() {
		return numberFound;
	}

	/**
	 * @param numberFound the numberFound to set
	 */
	public void setNumberFound(int numberFound) {
		this.numberFound = numberFound;
	}

	/**
	 * @return the numberFoundLabel
	 */
	public JLabel getNumberFoundLabel() {
		return numberFoundLabel;
	}

	/**
	 * @param numberFoundLabel the numberFoundLabel to set
	 */
	public void setNumberFoundLabel(JLabel numberFoundLabel) {
		this.numberFoundLabel = numberFoundLabel;
	}

	/**
	 * @return the htmlPanel
	 */
	public HtmlPanel getHtmlPanel() {
		return htmlPanel;
	}

	/**
	 * @param htmlPanel the htmlPanel to set
	 */
	public void setHtmlPanel(HtmlPanel htmlPanel) {
		this.htmlPanel = htmlPanel;
	}

	public String getStoredStringToFind() {
		return storedStringToFind;
	}

	public void setStoredStringToFind(String storedStringToFind) {
		this.storedStringToFind = storedStringToFind;
	}

	public boolean isBlackBoxBusy(){
		return blackBoxBusy;
	}

	public void setBlackBoxBusy(boolean blackBoxBusy){
		this.blackBoxBusy = blackBoxBusy;
	}

	/**
	 * A null image removes the icon. Nothing happens when the label has been set to null.
	 */
	public void setImage(Image image) {
		if (getNumberFoundLabel()==null){
			return;
		}
		if (image != null) {
			getNumberFoundLabel().setIcon(new ImageIcon(image));
		} else {
			getNumberFoundLabel().setIcon(null);
		}
	}

	/**
	 * Imports a page's div text only when its first 50 characters contain "vendor:vendor_" and it
	 * is longer than 50 characters. Shorter or other text is ignored. The import can be preceded
	 * by a price-confirmation dialog, and afterwards the status is reset and the imported-items
	 * branch is rebuilt.
	 */
	public void importFromImportString(String textContent, final boolean getFirstProductFound) {
		if ((textContent.length()>50) && (textContent.substring(0, 50).indexOf("vendor:vendor_")>-1)){
			String importString = textContent;

			System.out.println("importString: "+importString);


			// The HTML results are dropped before importing, so openListingDialog will not show
			// them again.
			setHtmlPanel(null);
			dialog.setContentPane(new JPanel());

			// Prices are confirmed by hand only for normal searches. When the first product is
			// imported automatically, the dialog is skipped.
			boolean showPriceConfirmDialog=!getFirstProductFound;

			// At the till or in the ALU dialog, the domain setting can forbid operators from
			// pricing products. In that case the confirmation is skipped and the prices from the
			// import text are used.
			if (!pm.getDomain().isAllowOperatorToPriceProductsFromBlackBox() && (((Object) frame instanceof ALUDialog) || (frame instanceof PoSFrame))){ //don't allow ALU Dialog or PoS if setting says so
				showPriceConfirmDialog=false;
			}
			DialogBlackboxImportPriceConfirm dialogConfirmPrices = null;

			// Built even when it is not shown, because its supplier and retail prices feed the
			// override values below.
			dialogConfirmPrices = new DialogBlackboxImportPriceConfirm(pm, dialog, importString, ((Object) frame instanceof ALUDialog) || (frame instanceof PoSFrame));
			if (showPriceConfirmDialog){
				if (!(dialogConfirmPrices.isUsingGroupRetailPrice())){
					dialogConfirmPrices.setVisible(true);
				}
			}

			System.out.println("showPriceConfirmDialog: "+showPriceConfirmDialog);
			// Cancelling the shown dialog imports nothing and returns focus to the stock tree.
			if (showPriceConfirmDialog && !dialogConfirmPrices.isOkayPressed()) {
				dialog.setVisible(false);
				if (treePane!=null)treePane.tree.requestFocus();
			} else {
				// Uses an empty anonymous subclass of StockImporter.
				StockImporter si = new StockImporter() {
				};

				try {
					JTextArea textArea = new JTextArea();

					PropertyChangeListener pcl = new PropertyChangeListener(){
						public void propertyChange(PropertyChangeEvent evt) {

							int rowsProcessed = ((StockImporter)evt.getSource()).getCommittedProcessedCount();
							System.out.println("rowsProcessed: "+rowsProcessed+" rows processed");
						}
					};
					si.setPcl(pcl);


					// Keys are upper-cased column names, "OUR_SUPPLIER:PRICE" and "US:PRICE".
					// Values are rounded half-even to 2 places, so 2.345 becomes 2.34.
					Hashtable<String,Object> overrideValues = new Hashtable<String,Object>();  //if been replaced
					if (dialogConfirmPrices!=null){
						if (dialogConfirmPrices.getSupplierPrice()!=null){
							overrideValues.put("our_supplier:price".toUpperCase(), dialogConfirmPrices.getSupplierPrice().setScale(2, BigDecimal.ROUND_HALF_EVEN));
						}
						if (dialogConfirmPrices.getRetailPrice()!=null){
							overrideValues.put("us:price".toUpperCase(), dialogConfirmPrices.getRetailPrice().setScale(2, BigDecimal.ROUND_HALF_EVEN));
						}
					}
					System.out.println("importing.... overrideValues: "+overrideValues);
					// The text area collects the importer's log. That log is written to the error
					// log once the import ends.
					si.importStock(pm, null, importString, textArea, true,overrideValues);

					System.out.println("imported: si.getArticlesCount(): "+si.getArticlesCount()+"    si.getArticlesUpdatedCount(): "+si.getArticlesUpdatedCount());


					// After an automatic import that added articles, a multi_site_update row marks
					// VENDOR_ARTICLE_CLSFN as changed.
					if (getFirstProductFound && (si.getArticlesCount() > 0)) {
						Connection conn = pm.getConnection();
						Statement stmt = null;
						try {
							stmt = conn.createStatement();
							String sql = "insert into multi_site_update (table_name, last_update) values ('VENDOR_ARTICLE_CLSFN', CURRENT_TIMESTAMP)";
							stmt.executeUpdate(sql);
							conn.commit();
						} catch (Exception ex) {
							ex.printStackTrace();
							ExceptionManager.writeToErrorLog(ex);
						} finally {
							try {
								// On success the commit has already run, so this rollback only
								// takes effect when the insert or the commit failed.
								conn.rollback();
							} catch (Exception ee) {};
							try { if (stmt != null) stmt.close(); } catch (Exception ee) {}
						}
					}
					ExceptionManager.writeToErrorLog(textArea.getText());
					if (dialog != null) {
						dialog.setVisible(false);
					}

					if (getNumberFoundLabel()!=null){
						getNumberFoundLabel().setIcon(null);
						setImage(null);
						getNumberFoundLabel().setText("");
					}
					//rebuild the ~Imported Items branch
					if (treePane!=null){
						// Rebuilds the tree branch that shows newly imported products.
						treePane.tree.rebuildImportedBranch("~Imported Items");
					}
				} catch (Exception e) {
					e.printStackTrace();
					ExceptionManager.writeToErrorLog(e);
					if (dialog != null) {
						dialog.setVisible(false);
					}
					if (getNumberFoundLabel()!=null){
						setImage(null);
						getNumberFoundLabel().setText("Barcode Connect import failed");
					}
				}

			}
		}
	}

	/**
	 * Imports a product chosen from the selection dialog, with the given price overrides. It then
	 * locks the barcode on the remote service for this company and till. Exceptions are printed,
	 * and the stock filter is re-applied in any case.
	 */
	public void importProduct(String barcode, String vendorBlackboxRef, String importString, Hashtable<String,Object> overrideValues) {
		StockImporter si = new StockImporter() {
		};

		try {

			JTextArea textArea = new JTextArea();

			PropertyChangeListener pcl = new PropertyChangeListener(){
				public void propertyChange(PropertyChangeEvent evt) {

					int rowsProcessed = ((StockImporter)evt.getSource()).getCommittedProcessedCount();
					System.out.println("rowsProcessed: "+rowsProcessed+" rows processed");
				}
			};
			si.setPcl(pcl);


			System.out.println("importing.... overrideValues: "+overrideValues);

			si.importStock(pm, null, importString, textArea, true, overrideValues);

			// Runs after importStock, so if the lock call fails the import has already happened.
			// The later status and tree updates are then skipped.
			blackboxService.addBarcodeDownloadLock(barcode, vendorBlackboxRef, pm.getSystemOption().getValue("[ConfigurationOptions, CompanySettings, CompanyUniqueName]"), pm.getSystemOption().getValue("[ConfigurationOptions, TillPreferences, TillUniqueName]"));


			System.out.println("imported: si.getArticlesCount(): "+si.getArticlesCount()+"    si.getArticlesUpdatedCount(): "+si.getArticlesUpdatedCount());

			ExceptionManager.writeToErrorLog(textArea.getText());
			if (dialog != null) {
				dialog.setVisible(false);
			}

			if (getNumberFoundLabel()!=null){
				getNumberFoundLabel().setIcon(null);
				setImage(null);
				getNumberFoundLabel().setText("");
			}
			//rebuild the ~Imported Items branch
			if (treePane!=null){
				treePane.tree.rebuildImportedBranch("~Imported Items");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Outside the try block, so the filter is re-applied even after a failed import.
		if (treePane!=null){
			treePane.actionFilter();
		}
	}



	/**
	 * Removes download locks on the remote service for every barcode in the map. Vendor ids only
	 * group the input and are not sent. Errors are logged and never thrown.
	 */
	public static void massClearLocks(HashMap<Integer,Vector<String>> vendorIdAndBarcodeList){
		try {
			IRSoapBindingStub blackboxServiceStatic = new IRSoapBindingStub(new URL(BLACKBOX_SERVICE_URL), null);
			blackboxServiceStatic.setTimeout(15000);

			// SystemOption is created here because this static method has no PersistenceManager to
			// read settings from.
			Vector<String> fullBarcodeList = new Vector<String>();
			SystemOption systemOption = new SystemOption();
			//loop each vendor
			Iterator it = vendorIdAndBarcodeList.entrySet().iterator();
			// Empty vendor lists add nothing, and an empty map skips the remote calls entirely.
			while (it.hasNext()) {
				Map.Entry pairs = (Map.Entry)it.next();

				Integer vendorId = (Integer)pairs.getKey();
				Vector<String> barcodeList = (Vector) pairs.getValue();


				//add each barcodeList
				if (barcodeList.size()>0){
					fullBarcodeList.addAll(barcodeList);
				}
			}


			//now send up in batches of 500
			if (fullBarcodeList.size()>0){

				// Each element returned by splitVector is sent as one comma-separated list in its
				// own remote call, with 500 given as the batch size.
				Vector splitVec = ArrayHelper.splitVector(fullBarcodeList, 500);
				for (int i = 0; i < splitVec.size(); i++) {
					String companyName = systemOption.getValue("[ConfigurationOptions, CompanySettings, CompanyUniqueName]");
					String barcodeList = QuerySet.getListCommaSeperated((Vector) splitVec.get(i));

					blackboxServiceStatic.removeBarcodeDownloadLock(barcodeList, companyName);
				}

			}

		} catch (Exception ee) {
			ExceptionManager.writeToErrorLog(ee);
			ee.printStackTrace();
		}
	}



	/**
	 * Defaults to requesting sales prices and requires configured Barcode Connect vendors.
	 */
	public static StockImporter getProductDirectFromBlackBox(PersistenceManager pm, String inputValue, String vendorRef) throws Exception{
		return getProductDirectFromBlackBox(pm, inputValue, vendorRef, true, false);
	}

	/**
	 *
	 * @param pm
	 * @param inputValue - single or comma seperated list
	 * @param vendorRef - optional
	 * @return
	 */
	public static StockImporter getProductDirectFromBlackBox(PersistenceManager pm, String inputValue, String vendorRef, boolean includeSalesPrice, boolean allowCreateVendor) throws Exception{
		// inputValue is one search string or a comma-separated list of them. The returned importer
		// holds the import counts, which callers read through getCommittedProcessedCount and
		// getBlackBoxBarcodesNotFound. Exceptions are rethrown after printing.
		int processed = 0;
		StockImporter si = null;
		try {
			si = new StockImporter();

			// With no configured vendors and allowCreateVendor false, the new StockImporter is
			// returned without any remote call.
			if (allowCreateVendor ||  ((pm.getVendor().getBlackBoxVendors() != null) && !pm.getVendor().getBlackBoxVendors().equals(""))) {
				IRSoapBindingStub blackboxServiceStatic = new IRSoapBindingStub(new URL(BLACKBOX_SERVICE_URL), null);
				blackboxServiceStatic.setTimeout(15000);


				String importString = null;

				// no currency indication is passed for GBP
				String priceIndication = pm.getCurrency().getDefaultCurrencyAbbreviation();
				// The default-currency abbreviation is sent as the price indication, except that
				// GBP sends none.
				if (priceIndication.equalsIgnoreCase("GBP")) priceIndication=null;
				if (inputValue.contains(",")){

					importString = blackboxServiceStatic.getAllBlackBoxStringForImport(inputValue, pm.getVendor().getBlackBoxVendors(), vendorRef, false, priceIndication, false,includeSalesPrice);
				} else {
					importString = blackboxServiceStatic.getAllBlackBoxStringForImport(inputValue, pm.getVendor().getBlackBoxVendors(), vendorRef, false, priceIndication, false, includeSalesPrice);
				}

				if (importString != null) {

					ArrayList<String> barcodesNotFoundOnBlackBox = null;
					try{
					// Starts from every requested search string. For "A,B" it holds A and B before
					// importStock is given the list.
					barcodesNotFoundOnBlackBox = new ArrayList<String>(ArrayHelper.convertArrayToVector(inputValue.split(",")));
					} catch (Exception ee){
						barcodesNotFoundOnBlackBox = null;
						ExceptionManager.writeToErrorLog(ee);
					}
					// The copy taken here is never read afterwards.
					ArrayList<String> barcodesNotFoundOnBlackBoxClone = (ArrayList<String>)barcodesNotFoundOnBlackBox.clone();
					// The import runs with no text-area log and no price overrides.
					processed = si.importStock(pm, null, importString, null, true, new Hashtable<String,Object>(),barcodesNotFoundOnBlackBox, true);
					ArrayList<BarcodeConnectProductCollection> blackboxProducts = getBlackboxProducts(importString);
					// Every product in the reply is locked for this company and till. A failed
					// lock is logged and does not stop the remaining locks.
					if (blackboxProducts.size()>0){
						//lock each returned product for this company and till
						for (int i=0; i<blackboxProducts.size(); i++){
							try{
								blackboxServiceStatic.addBarcodeDownloadLock(blackboxProducts.get(i).getBarcode(), blackboxProducts.get(i).getVendorBlackboxRef(), pm.getSystemOption().getValue("[ConfigurationOptions, CompanySettings, CompanyUniqueName]"), pm.getSystemOption().getValue("[ConfigurationOptions, TillPreferences, TillUniqueName]"));
							}catch (Exception e){
								ExceptionManager.writeToErrorLog(e);
								e.printStackTrace();
							}
						}
						return si;
					}

				} else {
					System.out.println("importString is null");
				}
			}
		} catch (Exception ee) {
			ee.printStackTrace();
			throw ee;
		}
		// Also reached when the reply is null or lists no products.
		return si;
	}

	public int getProductsFromBlackBox(String importFileFullPath) throws IOException, Exception, SQLException{
		return getProductsFromBlackBox(importFileFullPath, false);
	}

	/**
	 *
	 * @param importFileFullPath
	 * @param forceImportForAll
	 * @return no. of articles added
	 * @throws IOException
	 * @throws Exception
	 * @throws SQLException
	 */
	public int getProductsFromBlackBox(String importFileFullPath, boolean forceImportForAll) throws IOException, Exception, SQLException{
		return getProductsFromBlackBox(importFileFullPath, forceImportForAll, true);
	}

	/**
	 *
	 * @param importFileFullPath
	 * @param forceImportForAll
	 * @param includeSalesPrice - whether sales prices are requested from Barcode Connect
	 * @return no. of articles added
	 * @throws IOException
	 * @throws Exception
	 * @throws SQLException
	 */
	public int getProductsFromBlackBox(String importFileFullPath, boolean forceImportForAll, boolean includeSalesPrice) throws IOException, Exception, SQLException{
		// Reads an XML file and sends each block's search string to the service for its vendor.
		// Blocks whose article already exists locally are skipped unless forceImportForAll is set.
		// Barcodes the service could not find are written to one exceptions file per vendor. The
		// method returns the sum of committed processed counts across all requests.
		File importFile = new File(importFileFullPath);
		String sb = FileHelper.readFileToString(importFile);
		// Splits on each closing tag by turning it into "|" first. The tag is added back to each
		// block below.
		sb = StringHelper.replace(sb,"</DownloadProductFromBlackBox>","|");
		String[] xmlBlocks = StringHelper.split(sb,"|");

		int articlesAdded = 0;
		int rowsProcessed = 0;
		String xmlBlock = "";
		Hashtable<String, ArrayList<String>> searchStringPerVendor = new Hashtable<String, ArrayList<String>>();

		notifyMessageProductsFromBlackBox("Reading barcode file: "+importFileFullPath+"   importFile: "+importFile.getAbsolutePath());



		for (int blk=0; blk<xmlBlocks.length; blk++) {

			System.out.println("blk: "+blk);
			// Whitespace blocks after the first are skipped, such as the text after the last
			// closing tag. An empty first block is not skipped, so the check below throws on it.
			if ((blk > 0) && (xmlBlocks[blk].trim().length() == 0)) continue;
			// Restores the closing tag removed by the split.
			xmlBlock = xmlBlocks[blk] + "</DownloadProductFromBlackBox>";

			if (xmlBlock == null)
				throw new Exception("Could not read xml within given file");
			if (xmlBlock.indexOf("<DownloadProductFromBlackBox") == -1)
				throw new Exception("Could not locate the element DownloadProductFromBlackBox within the given file");

			if ((xmlBlock != null) && (xmlBlock.indexOf("<DownloadProductFromBlackBox") > -1)) {
				rowsProcessed++;
				XMLParser xmlp = new XMLParser();
				xmlp.setAllowSpaceInAttributeNames(false);
				xmlp.setRootNode("DownloadProductFromBlackBox");
				xmlp.parse(xmlBlock);

				String searchString = "";
				try {
					// Concatenating with "" turns a missing value into the text "null". That is
					// why the check below also treats "null" as empty.
					searchString = ""+ xmlp.getValue("DownloadProductFromBlackBox.UsVendorArticleCode");
				}catch (Exception eed){
					eed.printStackTrace();
					searchString = "";
				}
				// Falls back to SearchString, which is the element importProductsFromBlackBox
				// writes.
				if ((searchString == null) || (searchString.equals("")) || (searchString.equals("null"))) {
					try {
						searchString = ""+ xmlp.getValue("DownloadProductFromBlackBox.SearchString");
					}catch (Exception eed){
						eed.printStackTrace();
						searchString = "";
					}
				}

				String vendorBlackboxRef = "";
				try {
					vendorBlackboxRef = ""+ xmlp.getValue("DownloadProductFromBlackBox.VendorBlackboxRef");
				}catch (Exception eed){
					eed.printStackTrace();
					vendorBlackboxRef = "";
				}

				// quotes doubled for use inside the SQL literals below
				String searchStringSql = searchString.replace("'", "''");
				String vendorBlackboxRefSql = vendorBlackboxRef.replace("'", "''");

				boolean articleExists = false;
				// The first query matches the barcode on the preferred vendor article; sql1 below
				// matches the article's own barcode. Both are limited to the vendor with the
				// requested blackbox ref. A hit from either means the article already exists.
				String sql = "select va.vendor_article_code from vendor_article va inner join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id inner join vendor v on v.vendor_id = pva.vendor_id where pva.barcode = '" + searchStringSql + "' and v.blackbox_ref = '"+vendorBlackboxRefSql+"'";
				String sql1 = "select va.vendor_article_code from vendor_article va inner join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id inner join vendor v on v.vendor_id = pva.vendor_id where va.barcode = '" + searchStringSql + "'  and v.blackbox_ref = '"+vendorBlackboxRefSql+"'";

				Statement stmt = null;
				try {

					stmt = pm.getConnection().createStatement();
					ResultSet rs = stmt.executeQuery(sql);
					if (rs.next()) {
						articleExists = true;
					} else {
						rs = stmt.executeQuery(sql1);

						if (rs.next()) {
							articleExists = true;
						} else {
							// move an existing article from a supply group vendor over to the requested vendor
							Vector<Vector> supplyGroups = ArrayHelper.convertMultiDimArrayToVectorOfVectors(SUPPLY_GROUPS);
							// Used only when neither query matched. It looks for the barcode under
							// a vendor in each supply group, and if found, moves that preferred
							// vendor article to the requested vendor instead of importing it
							// again.
							for (Vector supplyGroup : supplyGroups){
								// A Vector's toString gives "[a, b]", so removing the brackets
								// leaves "a, b", which is ready for the IN clause.
								String supplyGroupList = (supplyGroup).toString().replace("[", "").replace("]", "");
								if (supplyGroupList.trim().length()>0){
									int pvaId = 0;
									int oldVendorId = 0;
									String sql2 = "select pva.vendor_article_id, v.vendor_id from vendor_article va inner join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id inner join vendor v on v.vendor_id = pva.vendor_id where va.barcode = '" + searchStringSql + "' and v.blackbox_ref in ("+supplyGroupList+")";
									System.out.println("BlackBox.getProductsFromBlackBox: sql2a: "+sql2);
									rs = stmt.executeQuery(sql2);

									if (rs.next()) {
										pvaId = rs.getInt(1);
										oldVendorId = rs.getInt(2);
									}

									// Tries the article's own barcode first, then the preferred
									// vendor article's barcode.
									if (pvaId==0){
										sql2 = "select pva.vendor_article_id, v.vendor_id from vendor_article va inner join vendor_article pva on pva.vendor_article_id = va.preferred_vendor_article_id inner join vendor v on v.vendor_id = pva.vendor_id where pva.barcode = '" + searchStringSql + "' and v.blackbox_ref in ("+supplyGroupList+")";
										System.out.println("BlackBox.getProductsFromBlackBox: sql2b: "+sql2);
										rs = stmt.executeQuery(sql2);

										if (rs.next()) {
											pvaId = rs.getInt(1);
											oldVendorId = rs.getInt(2);
										}
									}

									// The move happens only when a vendor with the requested
									// blackbox ref exists locally. Otherwise the article still
									// counts as missing and is imported.
									if (pvaId>0){
										int newVendorId = 0;
										String sql3 = "select vendor_id from vendor where blackbox_ref = '" + vendorBlackboxRefSql + "'";
										System.out.println("BlackBox.getProductsFromBlackBox: sql3: "+sql3);
										rs = stmt.executeQuery(sql3);

										if (rs.next()) {
											newVendorId = rs.getInt(1);
										}

										if (newVendorId>0){
											System.out.println("BlackBox.getProductsFromBlackBox: pvaId: "+pvaId+"  vendor changed from id: "+oldVendorId+" to id: "+newVendorId);
											String sql4 = "update vendor_article set vendor_id = "+newVendorId+" where vendor_article_id = "+pvaId;
											System.out.println("BlackBox.getProductsFromBlackBox: sql4: "+sql4);
											stmt.executeUpdate(sql4);
											// Committed immediately, so the move stays in place
											// even if later steps fail.
											pm.commit();
											articleExists = true;
											System.out.println("BlackBox.getProductsFromBlackBox: done.");
											ExceptionManager.writeToErrorLog("BlackBox.getProductsFromBlackBox: pvaId: "+pvaId+"  vendor changed from id: "+oldVendorId+" to id: "+newVendorId);

										}
									}
								}



							}

						}
					}

				} catch (Exception ee) {
					// Any SQL failure treats the article as missing, so it is queued for import.
					ee.printStackTrace();
					articleExists = false;
				} finally {
					try{
						if (stmt != null)
							stmt.close();
					}catch (Exception e){}
				}
				// Queues the search string under its vendor ref, in file order, with duplicates
				// kept.
				if ((!articleExists || forceImportForAll)){

					ArrayList<String> searchStrings;
					if (searchStringPerVendor.containsKey(vendorBlackboxRef)){
						searchStrings = searchStringPerVendor.get(vendorBlackboxRef);
					} else {
						searchStrings = new ArrayList<String>();
					}
					searchStrings.add(searchString);
					// The same list object is put back, so the map's contents stay unchanged apart
					// from the added string.
					searchStringPerVendor.remove(vendorBlackboxRef);  //clear key
					searchStringPerVendor.put(vendorBlackboxRef, searchStrings);  //reset with it's latest details

				}
			}
		}

		notifyMessageProductsFromBlackBox("Splitting into request batches");

		int totalCount = 0;

		// Hashtable key order is not defined, so vendors may be processed in any order.
		Iterator iterator = searchStringPerVendor.keySet().iterator();

		while (iterator.hasNext()) {
			String vendorBlackboxRef = (String) iterator.next();
			// Each remote request carries at most 20 search strings.
			int maxPerRequest = 20;
			int count = 0;
			String sendString = "";
			// The .txt replacement runs first, so its result is not replaced again. For
			// "/in/a.xml" and ref "V1" this gives "/in/a_exceptions_V1.txt", and "/in/a.txt"
			// likewise gives "/in/a_exceptions_V1.txt".
			File barcodesNotFoundFile = new File(importFileFullPath.replace(".txt","_exceptions_"+vendorBlackboxRef+".txt").replace(".xml", "_exceptions_"+vendorBlackboxRef+".txt"));
			// Deleted up front so that the file holds only this run's misses. When nothing is
			// missed, no file is left for this vendor.
			if (barcodesNotFoundFile.exists()){
				barcodesNotFoundFile.delete();
			}
			ExceptionManager.writeToErrorLog("using exceptions file: "+barcodesNotFoundFile.getAbsolutePath());

			ArrayList<String> barcodesNotFound = new ArrayList<String>();

			for (String searchString : searchStringPerVendor.get(vendorBlackboxRef)) {
				// No comma before the first entry, so three strings give "a,b,c".
				if (sendString.equals("")){    //include comma seperator after first
				} else {
					sendString += ",";
				}
				sendString += searchString;
				count++;
				// A batch is sent once count reaches maxPerRequest, so each full batch carries
				// 20 search strings. totalCount then grows by count-1, which is 19.
				if (count >= maxPerRequest) {   //when reached maxPerRequest limit
					StockImporter si;
					int retryCount = 0;
					// retryCount is incremented before each attempt, and a failure on the ninth
					// attempt is rethrown, so at most nine attempts are made for a batch.
					while (retryCount < 10) {
						retryCount++;
						try {
							si = getProductDirectFromBlackBox(pm, sendString, vendorBlackboxRef, includeSalesPrice, true);
							articlesAdded += si.getCommittedProcessedCount();
							for (String barcodeNotFound : si.getBlackBoxBarcodesNotFound()){
								if (!barcodesNotFound.contains(barcodeNotFound)){
									barcodesNotFound.add(barcodeNotFound);
								}
							}
							// Setting the counter past 10 ends the retry loop after a success.
							retryCount = 100;
							totalCount+=count-1;
							notifyMessageProductsFromBlackBox("Imported " + si.getCommittedProcessedCount() + " barcodes for "+ vendorBlackboxRef+". Import total: "+articlesAdded);

						} catch (Exception ee) {
							ExceptionManager.writeToErrorLog(ee);
							ee.printStackTrace();
							if (retryCount == 9) {
								throw ee;
							}
						}
					}
					// Commits each full batch separately, so batches sent earlier stay imported if
					// a later one throws.
					pm.commit();
					count = 0;
					sendString = "";
				}
			}

			// Sends the remainder, fewer than 20 strings, with no retry. A failure here propagates
			// to the caller.
			if (count > 0){
				StockImporter si;
				totalCount+=count-1;

				si = getProductDirectFromBlackBox(pm, sendString, vendorBlackboxRef, includeSalesPrice, true);
				articlesAdded += si.getCommittedProcessedCount();
				// A null not-found list is skipped.
				if (si.getBlackBoxBarcodesNotFound() != null){
					for (String barcodeNotFound : si.getBlackBoxBarcodesNotFound()){
						if (!barcodesNotFound.contains(barcodeNotFound)){
							barcodesNotFound.add(barcodeNotFound);
						}
					}
				}

				notifyMessageProductsFromBlackBox("Imported " + si.getCommittedProcessedCount() + " barcodes for "+ vendorBlackboxRef+". Import total: "+articlesAdded);
				pm.commit();
				count = 0;
				sendString = "";
			}

			// One barcode per line with CRLF endings. Write errors are logged and not thrown.
			if (barcodesNotFound.size()>0){
				FileWriter fw = null;
				try{
					//writeToFile
					fw = new FileWriter(barcodesNotFoundFile);
					for (String barcodeNotFound : barcodesNotFound)    {

						fw.write(barcodeNotFound+"\r\n");
					}
				}catch (Exception ee){
					ExceptionManager.writeToErrorLog(ee);
				} finally {
					try{fw.flush();}catch(Exception eee){}
					try{fw.close();}catch(Exception eee){}
				}



			}

		}
		notifyMessageProductsFromBlackBox("Barcode Connect request complete");

		return articlesAdded;
	}

	/**
	 * abstract intended to be overriden
	 * @param message
	 */
	public abstract void notifyMessageProductsFromBlackBox(String message);

	/**
	 * separates input stream into line per barcode, writes out to file and returns file to be fed into import method
	 * @param in
	 * @return
	 */
	public static File importProductsFromBlackBox(String uniqueXmlFileName, DataInputStream in)throws IOException {
		// Reads lines of the form "barcode,vendorRef" and writes one DownloadProductFromBlackBox
		// element per line, back to back, into the named file. For example "123,V1" becomes
		// <DownloadProductFromBlackBox><SearchString>123</SearchString><VendorBlackboxRef>V1</VendorBlackboxRef></DownloadProductFromBlackBox>.
		// The file is returned for getProductsFromBlackBox to read.
		File importFileXml = null;
		//Read File Line By Line
		BufferedReader br = null;
		FileWriter fw = null;
		try {
			br = new BufferedReader(new InputStreamReader(in));

			importFileXml = new File(uniqueXmlFileName);
			fw = new FileWriter(importFileXml);

			String strLine;
			String line = "";

			while ((strLine = br.readLine()) != null) {
				// Lines that do not split into exactly two fields are skipped silently, such as a
				// bare barcode or a line with three commas.
				String[] barcodeAndVendorRefArray = strLine.split(","); //expected input is "barcode,vendorRef"
				if (barcodeAndVendorRefArray.length==2){
					line = "<DownloadProductFromBlackBox><SearchString>"+barcodeAndVendorRefArray[0]+"</SearchString>"+
							"<VendorBlackboxRef>"+barcodeAndVendorRefArray[1]+"</VendorBlackboxRef>"+
							"</DownloadProductFromBlackBox>";
					fw.write(line);
				}
			}
			// The writer is closed here and again in finally. A second close on it has no effect.
			try{fw.flush();}catch (Exception eee){}
			try{fw.close();}catch (Exception eee){}
		} catch (Exception eer){
			// Any failure is logged and rethrown as an IOException that wraps the original.
			ExceptionManager.writeToErrorLog(eer);
			throw new IOException(eer);
		} finally {
			try{fw.close();}catch (Exception eee){}
			try{br.close();}catch (Exception eee){}
		}

		return importFileXml;
	}

	/**
	 * @return the blackBoxBarcodesNotFound
	 */
	public ArrayList<String> getBlackBoxBarcodesNotFound() {
		return blackBoxBarcodesNotFound;
	}

	/**
	 * @param blackBoxBarcodesNotFound the blackBoxBarcodesNotFound to set
	 */
	public void setBlackBoxBarcodesNotFound(
			ArrayList<String> blackBoxBarcodesNotFound) {
		this.blackBoxBarcodesNotFound = blackBoxBarcodesNotFound;
	}


	/**
	 * Converts a price to a 2-place BigDecimal, optionally snapped to the domain's price point.
	 */
	public static BigDecimal getRetailerBaseCurrencyPrice(PersistenceManager pm, Number price, boolean usePricePoint){
		BigDecimal retailPrice = new BigDecimal(0);
		try{

			// Goes through the decimal form of the double value, so 0.1 stays 0.1. A null price
			// or any failure gives 0.00.
			retailPrice = BigDecimal.valueOf( price.doubleValue());


			// The price point lookup takes a float, so the value is narrowed before it is snapped.
			if (usePricePoint) {
				retailPrice = pm.getDomain().getPricePoint((retailPrice.floatValue()));
			} else {
				retailPrice = BigDecimal.valueOf((retailPrice.doubleValue()));
			}

		} catch (Exception eeer){
			retailPrice = new BigDecimal(0);
		}
		// Rounds half-even to 2 places: 3.456 gives 3.46, and 2.125 gives 2.12.
		return retailPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN);
	}
}
