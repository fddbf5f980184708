/*
 * Runs a stand-alone check of the shop model outside a servlet container. main builds a WebSite
 * with a direct database connection, renders a stock-detail page model through a dummy request,
 * and prints its fields. It then adds two articles to a session's basket and prints the HTML
 * receipt. initialiseWebsite must run first: it sets the website and connection fields that the
 * other methods use, and closeDatabaseConnection releases that connection.
 */
package co.obvanex.model.website.test;

import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.website.UserSession;
import co.obvanex.model.website.WebSite;
import co.obvanex.model.website.controller.WebController;
import co.obvanex.model.website.page.controller.StockDetailPageController;
import co.obvanex.model.website.page.model.StockDetailPageModel;
import co.obvanex.model.website.page.view.StockDetailPageView;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticleClsfn;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;

public class WebSiteTestHarness {
	WebSite website = null;
	/**
	 * Static, so every harness instance shares it, and the instance setter below changes it for
	 * all of them.
	 */
	static int rootVendorArticleId = 9;

	/**
	 * Opened by initialiseWebsite or reEstablishDatabaseConnection and closed only by
	 * closeDatabaseConnection.
	 */
	Connection conn = null;

	public static String customerURL = "http://www.shop.example/index.jsp";
	public static String databaseDriver = "com.mysql.jdbc.Driver";
	public static String databaseUrl = "jdbc:mysql://203.0.113.10/_testcase1";
	public static String databaseUsername = "_testcase1";
	public static String databasePassword = "<DB_PASSWORD>";


public static void main(String[] args) throws Exception {
	
	WebSiteTestHarness webSiteTestHarness = new WebSiteTestHarness();
	try {
		
		webSiteTestHarness.initialiseWebsite();
		
		int vendorArticleId = 3041263;
		int qty = 1;
		int vendorArticleId1 = 18579;
		int qty1 = 1;

		// The website was given this root in initialiseWebsite too; setting it again keeps the
		// page lookup on the same root.
		webSiteTestHarness.getWebsite().setRootId(rootVendorArticleId);

		UserSession userSession = new UserSession();
		// The session is bound to the initialised website before the controller and page view are
		// built from it.
		userSession.initialise(webSiteTestHarness.getWebsite());
		
		WebController webController = new WebController(userSession);
		webController.setId(vendorArticleId);
		
		StockDetailPageController pageController = new StockDetailPageController(webController);
		StockDetailPageModel pageModel = new StockDetailPageModel();
		StockDetailPageView pageView = new StockDetailPageView(userSession);

		HttpServletRequestDummy request = new HttpServletRequestDummy();
		
		pageController.processPage(request, pageModel, pageView);	
		System.out.println("paramId: " + pageModel.getParamId());
		System.out.println("paramPid: " + pageModel.getParamPid());
		System.out.println("articleType: " + pageModel.getArticleType());
		System.out.println("articleSubType: " + pageModel.getArticleSubType());
		System.out.println("shortDescription: " + pageModel.getShortDescription());
		System.out.println("vendorArticleCode: " + pageModel.getVendorArticleCode());
		System.out.println("unitPrice: " + pageModel.getUnitPrice());
		System.out.println("RRP: " + pageModel.getRrp());
		System.out.println("discPrice: " + pageModel.getDiscPrice());
		System.out.println("discountSchemeDescString: " + pageModel.getDiscountSchemeDescString());
		
		// Turns the website's boolean policy into the 1 or 0 flag that addToShoppingBasket takes.
		int outOfStockOrdering = (webSiteTestHarness.getWebsite().isAllwaysAllowSalesOfOutOfStockItems() ? 1 : 0);

		// Each basket line needs three ids: the best classification under the root, then that
		// classification's parent article, and then the add call itself.
		int vendorArticleClsfnId = VendorArticleClsfn.getBestVendorArticleClsfnId(webSiteTestHarness.getConnection(), vendorArticleId, webSiteTestHarness.getRootVendorArticleId());
		int parentVendorArticleId = VendorArticleClsfn.getParentVendorArticleId(webSiteTestHarness.getConnection(), vendorArticleClsfnId);
		StockDetailPageController.addToShoppingBasket(userSession, parentVendorArticleId, vendorArticleId, vendorArticleClsfnId, qty, 0, 0, "", outOfStockOrdering);
	    
		vendorArticleClsfnId = VendorArticleClsfn.getBestVendorArticleClsfnId(webSiteTestHarness.getConnection(), vendorArticleId1, webSiteTestHarness.getRootVendorArticleId());
		parentVendorArticleId = VendorArticleClsfn.getParentVendorArticleId(webSiteTestHarness.getConnection(), vendorArticleClsfnId);
		StockDetailPageController.addToShoppingBasket(userSession, parentVendorArticleId, vendorArticleId1, vendorArticleClsfnId, qty1, 0, 0, "", outOfStockOrdering);
		
		// Totals are recalculated once after both adds, using the session's exchange rate.
		userSession.getShoppingBasket().recalcTotalAmount(userSession.getExchangeRate());
		userSession.getShoppingBasket().setAlsoBoughtInvalidated(true);//calling this as we truly changed the basket contents.
		
		// get the transaction id
		int transactionId = userSession.getShoppingBasket().getTransactionId();
		String receipt = userSession.getShoppingBasket().buildHTMLReceipt(transactionId);
		System.out.println("receipt: " + receipt);
		
		
		
	} catch (Exception ee) {
		// Errors are printed rather than rethrown, so main exits normally after the finally block
		// closes the connection.
		ee.printStackTrace();
	} finally {
		webSiteTestHarness.closeDatabaseConnection();
	}
	return;

}

	public void initialiseWebsite() throws Exception {
		String databaseXML =
				"<database>" +
				"   <driver>" + databaseDriver + "</driver>" +
				"   <url>" + databaseUrl + "</url>" +
				"   <username>" + databaseUsername + "</username>" +
				"   <password>dbenc.raw</password>" +
				"   <poolersize>20</poolersize>" +
				"   <testmode>0</testmode>" +
				"</database>";
		// Writes database.xml in the working directory, keeping the previous file as a backup.
		File databaseFile = new File("database.xml");
		File databaseBackupFile = new File("database_WebTestHarness_backup.xml");
		// If a backup already exists, it is left as it is. For example, on a second run
		// database.xml is the harness's own file, and it is deleted rather than copied over the
		// first backup.
		if (databaseFile.exists() && !databaseBackupFile.exists()) { // keep an existing backup from an earlier run
			if (!databaseFile.renameTo(databaseBackupFile)) {
				throw new Exception("Could not back up " + databaseFile.getAbsolutePath());
			}
		}
		// After a successful rename the file is already gone; this only removes the file when a
		// backup was kept from an earlier run.
		if (databaseFile.exists()) { //reusing same filename so delete old file.
			databaseFile.delete();
		}
		FileHelper.writeFile(databaseFile.getAbsolutePath(), databaseXML);
		try {
			// encrypt database password for inclusion in website instance
			byte[] databasePasswordEncrypted = Security.multiPlatformEncrypt(databasePassword.getBytes());


			// instansiate the website
			website = new WebSite();

			website.setRootId(rootVendorArticleId);
			// This connection goes both into conn, which getConnection returns and
			// closeDatabaseConnection closes, and into the persistence manager.
			conn = PersistenceManager.connectToInternetHostDB(databaseDriver, databaseUrl, databaseUsername, databasePassword);

			PersistenceManager pm = new PersistenceManager(website);
			pm.setHostedApplication(false);
			pm.setConnection(conn);
			website.initialise(
					customerURL,
					new File("").getAbsolutePath() + "/", 
					186,
					false,
					false
			);

			website.setWebsiteStatus(WebSite.WEBSITE_STATUS_VALID);
			website.setUseIntelligentCaching(false);
			website.setMaximiseProductPagePrimaryImageQuality(true);

			website.databaseDriver = databaseDriver;
			website.databaseUrl = databaseUrl;
			website.databaseUsername = databaseUsername;
			website.databasePassword = databasePasswordEncrypted;
			website.poolSize = 10;
			// loadPooler is called last, after the driver, URL, user, encrypted password and pool
			// size fields have been assigned.
			website.loadPooler();

			System.out.println("Website Initialised");
		} catch (Exception e) {
			e.printStackTrace();
			// Rethrown after printing, so main's catch still sees the failure.
			throw e;
		}
	}

	public void closeDatabaseConnection() {
		System.out.println("conn disconnect: " + conn);
		// Does nothing when initialiseWebsite failed before connecting; a close error is printed,
		// not thrown, and conn keeps the closed object.
		if (conn != null) {
			try {
				conn.close();
				System.out.println("conn disconnected");
			} catch (SQLException e) {
				e.printStackTrace();
			}
		}
	}

	public WebSite getWebsite() {
		return this.website;
	}
	public void setWebsite(WebSite website) {
		this.website = website;
	}

	public int getRootVendorArticleId() {
		return WebSiteTestHarness.rootVendorArticleId;
	}

	public void setRootVendorArticleId(int rootVendorArticleId) {
		WebSiteTestHarness.rootVendorArticleId = rootVendorArticleId;
	}

	public Connection getConnection() {
		return this.conn;
	}

	// opens a new connection and hands it to the website's persistence manager
	public Connection reEstablishDatabaseConnection() throws Exception {
		conn = PersistenceManager.connectToInternetHostDB(databaseDriver, databaseUrl, databaseUsername, databasePassword);
		this.getWebsite().getPersistenceManager().setConnection(conn);
		return conn;
	}

}
