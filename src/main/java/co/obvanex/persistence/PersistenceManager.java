/*
 * Acts as the single hub for database access and the per-table helper objects of the application.
 * initialise opens or borrows a JDBC connection: a local Firebird database read from
 * configuration, or, for a hosted application, a connection from the WebSite pool. It then builds
 * every helper with this manager as its argument, so the helpers reach the shared connection, site
 * and till ids and system options through the getters. Mode flags (hosted, partial initialisation,
 * import service) must be set before initialise, because they decide which steps run. Static
 * members hold connection defaults, the shared InternetClock behind the time methods, and the
 * shell-command helpers that change the operating system date and time.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.interfaces.AbstractChipAndPinInterface;
import co.obvanex.model.utils.interfaces.ChipAndPinInterface;
import co.obvanex.model.utils.interfaces.FingerprintClient;
import co.obvanex.model.utils.interfaces.FingerprintHost;
import co.obvanex.model.utils.interfaces.PaymentExpressInterface;
import co.obvanex.model.website.WebSite;
import co.obvanex.persistence.utils.IRWebsiteHelper;
import co.obvanex.persistence.utils.InternetClock;
import co.obvanex.persistence.utils.PersistenceCalendar;
import co.obvanex.persistence.utils.PersistenceSQLCache;

import java.awt.Container;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;

import javax.comm.SerialPort;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Holds one connection, one instance of each helper, the current and default till and site ids,
 * and cached article trees. Its static fields are shared by every instance in the JVM.
 */
public class PersistenceManager implements Serializable {
  public final static int versionNo = 11521;
  public final static String versionDesc = "5.21.00";

  public final static int buildNo = 908;

  /**
   * Computed once when the class loads. connectToDatabase reads it only to pick the default local
   * database URL when none is configured.
   */
  public static final boolean IS_ON_MAC = System.getProperty("os.name").toLowerCase().startsWith("mac os x");

  /**
   * Static, so it is shared by all managers. In the shown code it is only ever set to true, by
   * initialise when vendorArticle reports a large inventory.
   */
  public static boolean LARGE_INVENTORY_MODE = false;

  public static final boolean includeLatestDBChanges = true;

  public static boolean website2_40_07CompatibilityMode = false;
  public static boolean website2_40_12CompatibilityMode = false;
  public static boolean website2_40_16CompatibilityMode = false;
  public static boolean website3_01_01CompatibilityMode = false;
  public static boolean website3_01_03CompatibilityMode = false;
  public static boolean website3_01_05CompatibilityMode = false;
  public static boolean website3_02_01CompatibilityMode = false;

  public static boolean PERFORM_DB_CHECK_ON_CLOSE = false;

  private static final long serialVersionUID = -2795314364867728748L;

  /**
   * Time in milliseconds of the previous out call; 0 means out has not been called yet.
   */
  private static long lastTiming = 0;
  public static final boolean DEBUG_SQL = false;

  /**
   * Primary connection with auto-commit off. getConnection reopens it when it is null or closed,
   * and in hosted mode also when a test query fails.
   */
  private Connection connection;
  private Connection internetConnection = null;
  private Connection virtualHostConnection = null;
  private Address address;
  private AddressClsfn addressClsfn;
  private Activity activity;
  private ActivityClsfn activityClsfn;
  private Article article;
  private CountryCode countryCode;
  private VendorArticleClsfn vendorArticleClsfn;
  private VendorArticleClsfnDiscount articleDiscount;
  private DiscountScheme discountScheme;
  private Domain domain;
  private PaymentType paymentType;
  private BlobStorage blobStorage;
  private Schedule schedule;
  private Session session;
  private SessionDeclaration sessionDeclaration;
  private SystemOption systemOption = null;
  private SystemJavaPos systemJavaPos = null;
  private EbayCategories ebayCategories;
  private AmazonCategories amazonCategories;
  private SystemPreferences systemPreferences = null;
  private Transaction transaction;
  private TransactionLine transactionLine;
  private TransactionLineDiscount transactionLineDiscount;
  private TransactionLineSerial transactionLineSerial;
  private TransactionLineStatus transactionLineStatus;
  private TransactionPayment transactionPayment;
  private TransactionRef transactionRef;
  private Vendor vendor;
  private VendorArticle vendorArticle;
  private VendorArticleSite vendorArticleSite;
  private Voucher voucher;
  private VendorArticleClsfnDiscount vendorArticleClsfnDiscount;
  private VendorArticleTree activeStockTree;
  private VendorArticleTree webBrochureTree;
  private VendorArticleChannel vendorAriticleChannel;
  private Website website;
  private WebsiteColour websiteColour;
  private Currency currency;
  private NextCode nextCode;
  private StockTake stockTake;
  private StockTakeArticle stockTakeArticle;
  private StockMovement stockMovement;
  private Questions questions;
  private Reports reports;
  private ListClassHdr listClassHdr;
  private ListClassHdrClsfn listClassHdrClsfn;
  private ListClass listClass;
  private ListClassClsfn listClassClsfn;
  private OrderTracking orderTracking;
  private Customer customer;
  private Till till;
  private Site site;
  private SiteClsfn siteClsfn;
  private Channel channel;
  private ChannelClsfn channelClsfn;
  private TillOperator tillOperator;
  private PostCodeAnywhere postCodeAnywhere;
  private CustomerSite customerSite;
  private OptionHdr optionHdr;
  private Option option;
  private Labels labels;
  private SpCustomerList spCustomerList;
  private MetaTag metaTag;
  private TextOverride textOverride;
  private ExternalRef externalRef;
  private AttribValueBoolean attribValueBoolean;
  /**
   * Current till and site ids. The first value given to setTillId or setSiteId also becomes the
   * default, while the default field is still null.
   */
  private int tillId;
  private int siteId;
  private Integer defaultTillId = null;
  private Integer defaultSiteId = null;
  /**
   * Null until the first non-hosted setSiteId call or an explicit setStockMoveSiteId;
   * getStockMoveSiteId reports 0 while it is null.
   */
  private Integer stockMoveSiteId = null;
  private String stockMoveSiteCode = null;
  private boolean ebayEnabled = false;
  private boolean stockTakeDeviceEnabled = true;
  private boolean onDev = false;
  private boolean onTraining = false;
  private String warningMessage = null;
  /**
   * While true, commit does nothing at all, not even the log insert. rollback does not check this
   * flag.
   */
  private boolean ignoreCommit = false;
  private boolean hostedApplication = false;

	/**
	 * When true, initialise skips recovery-file handling, the local database connection, hot-key
	 * loading and the non-hosted extras such as reports, chip-and-pin and the trees.
	 */
	private boolean partialInitialisationOnly = false;

  private boolean isImportService = false;

  private WebSite webSite = null;

  private PersistenceSQLCache sqlCache = null;
  private Object heavyweightTransferableAttribute;
  private Transferable transferable;



  /**
   * Static and replaced by each non-hosted, non-import initialise, so getTime, getTimeInMillis,
   * getCalendar and out follow the clock of the manager initialised most recently.
   */
  public static InternetClock connectClock = new InternetClock();

  /**
   * Serial ports keyed by a String name, held on the manager so they outlive the objects that open
   * them.
   */
  public Hashtable<String, SerialPort> persistentCommPorts = new Hashtable<String, SerialPort>();

  /**
   * Time of the last tree build; -1 until the first one, so buildVendorArticleTrees(0) always
   * builds on the first call.
   */
  long lastTreeBuild = -1;

  /**
   * Set during full non-hosted initialisation from the ChipAndPin TerminalType option; null in
   * every other mode.
   */
  AbstractChipAndPinInterface chipAndPinProcessor;

  FingerprintHost fingerprintHost = null;

  /**
   * Resolved against the working directory, like IR.fdb in initialise.
   */
  public static File resyncRecoveryFile = new File("IR_RESYNC.FDB");
  /**
   * Defaults for the local and virtual-host database settings. initialiseVirtualHost may replace
   * them with non-blank values read from SystemCred, and connectToDatabase and connectToVirtualHO
   * read them.
   */
  public static String localDBpassword = "masterkey";
  public static String localDBport = "3050";
  public static String virtualHostIPAddress = "vhost.example";
  public static String virtualHostDBpassword = "VH_DB_PASSWORD_PLACEHOLDER";
  public static String virtualHostDBport = "3055";

  private boolean enableRefreshTimer = true;


  /**
   * Set to the first date format accepted by changeSystemDateTime, and only while it is still
   * null.
   */
  private static SimpleDateFormat timeChangeFormatCache = null;

  /**
   * When testCaseUserName is non-null, both values replace the credentials of every
   * connectToInternetHostDB call in the JVM.
   */
  private static String testCaseUserPassword = null;
  private static String testCaseUserName = null;

  /**
   * Public flag; setChangingTime writes it while holding this manager's monitor, and
   * isChangingTime reads it without locking.
   */
  public boolean changingTime = false;

  /**
   * Created once at the end of initialise for the current connection. setConnection closes it and
   * builds a new one for the new connection.
   */
  private PreparedStatmentManager preparedStatmentManager;

  /** Creates a new instance of PersistenceManager*/
  public PersistenceManager(boolean initialise) throws Exception, SQLException,
          InstantiationException, IllegalAccessException {
    if(initialise){
    	initialise(null, null, "", null);
    }
  }

  /**
   * A non-null systemOption is used as given, so initialise skips writing the configuration tree
   * from its template.
   */
  public PersistenceManager(boolean initialise, SystemOption systemOption) throws Exception, SQLException,
        InstantiationException, IllegalAccessException {
    if(initialise){
    	initialise(null, null, "", systemOption);
    }
  }

  /**
   * Always initialises at once; a null dbURL or userName falls back to the configured value.
   */
  public PersistenceManager(String dbURL, String userName) throws Exception, SQLException,
          InstantiationException, IllegalAccessException {
    initialise(dbURL, userName);
  }

  /**
   * The hosted flag and webSite must be set before initialise. They make initialise borrow pool
   * connections and skip the virtual-host settings, the local configuration objects and the local
   * connect. The till id is set to 10 first, so it also becomes the default till id. In hosted
   * mode setSiteId does not touch the stock-move site.
   */
  public PersistenceManager(WebSite webSite) throws Exception, ClassNotFoundException, SQLException,
      IllegalAccessException, ParserConfigurationException, InstantiationException{
    hostedApplication = true;
    this.webSite = webSite;
    this.setTillId(10);
    this.setSiteId(Site.DEFAULT_INTERNET_SITE_ID);
    initialise(null, null);
  }

  public void initialise(String dbURL, String userName) throws Exception, SAXException,
  	  ParserConfigurationException, InstantiationException, IllegalAccessException,
  	  ClassNotFoundException, SQLException{
  	  initialise(dbURL, userName, "", null);
  }

  public void initialise(String websiteRealPath) throws Exception, SAXException,
  	  ParserConfigurationException, InstantiationException, IllegalAccessException,
  	  ClassNotFoundException, SQLException{
  	  initialise(null, null, websiteRealPath, null);
  }

  /**
   * Runs in a fixed order: borrow a WebSite connection if there is one, and apply virtual-host
   * settings unless hosted. Then handle the recovery file unless partial, and set up
   * configuration, flags and the local connection unless hosted. Next it constructs the helpers
   * every mode needs. For a full non-hosted start it then adds questions, reports, large-inventory
   * mode, chip-and-pin, the domain tree and both article trees. Exceptions are rethrown, and the
   * borrowed connection is released in every case.
   */
  public void initialise(String dbURL, String userName, String websiteRealPath, SystemOption systemOption1) throws Exception, SAXException,
    ParserConfigurationException, InstantiationException, IllegalAccessException,
    ClassNotFoundException, SQLException
  {
	  // Borrowed only to hand to CustomerSite. It is released in the finally block, so
	  // CustomerSite must not rely on it after initialise returns.
	  Connection conn = null;
    try {

      if(webSite != null){
        try {
          // A failure here is logged, not thrown; conn stays null and CustomerSite is then built
          // without a connection.
          conn = webSite.getConnection();
        } catch(Exception e){
          ExceptionManager.writeToErrorLog(e);
        }
      }

      ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 10");

      if(!isHostedApplication()){
        try {
          // Failures reading SystemCred are logged and the current static defaults remain in use.
          initialiseVirtualHost();
        } catch(Exception ee){
          ExceptionManager.writeToErrorLog(ee);
        }
      }

      // Recovery-file handling uses paths relative to the working directory. If IR.fdb exists, a
      // leftover recovery file is moved aside under a timestamped name. If IR.fdb is missing, the
      // recovery file is renamed to take its place. The result of renameTo is not checked.
      if(!isPartialInitialisationOnly()){
	      ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 20");
	      if(new File("IR.fdb").exists()){
	          if(resyncRecoveryFile.exists()){
	            ExceptionManager.writeToErrorLog("Renamed resyncFile named by PersistenceManager.initialise 10");
	            // getTimeInMillis reads the static connectClock, which may still be the instance
	            // created at class load, because it is only replaced further down.
	            resyncRecoveryFile.renameTo(new File("IR_bak" + getTimeInMillis() + ".FDB"));
	          }
	        } else {
	          if(resyncRecoveryFile.exists()){
	            ExceptionManager.writeToErrorLog("Restored resyncFile by PersistenceManager.initialise 10");
	            resyncRecoveryFile.renameTo(new File("IR.fdb"));
	          }
	        }
      }

      ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 30");
      // Overwrites any value set earlier through setSystemOption, even with null. Hosted and
      // import-service managers keep exactly the value passed in here.
      systemOption = systemOption1;
      ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 40");
      if(!isHostedApplication() && !isImportService()){

      	ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 50");

	      // A SystemPreferences supplied earlier through setSystemPreferences is kept.
	      if(systemPreferences == null){
	        systemPreferences = new SystemPreferences();
	      }
	      if(systemOption == null){
	        // The template is written through a throwaway instance; a fresh instance on the same
	        // path is the one kept.
	        new SystemOption(websiteRealPath).writeTreeFromTemplate();
	        systemOption = new SystemOption(websiteRealPath);
	      }
	      if(systemJavaPos == null){
	        systemJavaPos = new SystemJavaPos();
	      }
	      connectClock = new InternetClock(this);
      }

      // An import service still runs this block, but systemOption is not created for it above, so
      // it must arrive through the parameter.
      if(!isHostedApplication() && !partialInitialisationOnly){
		      ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 60");
		      String environment = systemOption.getValue("[ConfigurationOptions, DataSource, Identifier]");
		      // The identifier is trimmed and lower-cased, so " Development" sets onDev and
		      // "Training2" sets onTraining. The two checks are independent.
		      if(environment.trim().toLowerCase().startsWith("dev")){
		        onDev = true;
		      }
		      if(environment.trim().toLowerCase().startsWith("train")){
		        onTraining = true;
		      }

		      String pcaAccountCode = systemOption.getValue("[ConfigurationOptions, Website, PCAAccountCode]");
		      String pcaLicenseKey = systemOption.getValue("[ConfigurationOptions, Website, PCALicenseKey]");
		      // Constructed only in this branch; getPostCodeAnywhere returns null for hosted or
		      // partially initialised managers.
		      postCodeAnywhere = new PostCodeAnywhere(pcaAccountCode, pcaLicenseKey);
		      ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 70");
		      // A null dbURL or userName is filled in from configuration inside connectToDatabase.
		      connection = connectToDatabase(dbURL, userName);
        }
      ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 80");

      // Everything from here to the import-service block is constructed in every mode, so these
      // getters are non-null after any successful initialise.
      schedule = new Schedule(this);
      session = new Session(this);
      sessionDeclaration = new SessionDeclaration(this);

		  ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 90");

      // Cleared so the next getEbayCategories call builds a new instance on demand.
      ebayCategories = null;

      String path = "";
      // CountryCode gets the website path only when hosted with a WebSite; otherwise it gets an
      // empty path.
      if(isHostedApplication() && webSite != null){
        path = webSite.getWebSitePath();
      }

      countryCode = new CountryCode(path);

      ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 91");

      address = new Address(this);
      addressClsfn = new AddressClsfn(this);
      activity = new Activity(this);
      activityClsfn = new ActivityClsfn(this);

      ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 92");

      article = new Article(this);
      discountScheme = new DiscountScheme(this);
      domain = new Domain(this);
      paymentType = new PaymentType(this);
      blobStorage = new BlobStorage(this);
      transaction = new Transaction(this);
      transactionLine = new TransactionLine(this);
      transactionLineDiscount = new TransactionLineDiscount(this);
      transactionLineSerial = new TransactionLineSerial(this);
      transactionLineStatus = new TransactionLineStatus(this);
      transactionPayment = new TransactionPayment(this);
      transactionRef = new TransactionRef(this);
      vendor = new Vendor(this);
      voucher = new Voucher(this);
      currency = new Currency(this);
      nextCode = new NextCode(this);
      website = new Website(this);
      websiteColour = new WebsiteColour(this);
      stockTake = new StockTake(this);
      stockTakeArticle = new StockTakeArticle(this);
      stockMovement = new StockMovement(this);

      ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 93");

      vendorArticleClsfn = new VendorArticleClsfn(this);

      ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 93a");

      // A separate VendorArticleClsfnDiscount from the one built a little later;
      // getArticleDiscount and getVendorArticleClsfnDiscount return different objects.
      articleDiscount = new VendorArticleClsfnDiscount(this);

      ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 93b");

      vendorArticle = new VendorArticle(this);
      vendorAriticleChannel = new VendorArticleChannel(this);

      if(!isHostedApplication() && !partialInitialisationOnly){
        // Hot-key articles are loaded only for a full non-hosted start, because that needs the
        // local connection opened above.
        vendorArticle.populateHotKeyArticlesHashtable();
      }

      ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 94");

      vendorArticleSite = new VendorArticleSite(this);
			vendorArticleClsfnDiscount = new VendorArticleClsfnDiscount(this);

      ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 95");
			listClassHdr = new ListClassHdr(this);
			listClassHdrClsfn = new ListClassHdrClsfn(this);
			listClassClsfn = new ListClassClsfn(this);
			listClass = new ListClass(this);
			orderTracking = new OrderTracking(this);
			customer = new Customer(this);
			till = new Till(this);
			site = new Site(this);
			siteClsfn = new SiteClsfn(this);
			channel = new Channel(this);
			channelClsfn = new ChannelClsfn(this);
			tillOperator = new TillOperator(this);
			// Uses the pool connection borrowed at the start when one was obtained.
			if(conn != null){
				customerSite = new CustomerSite(conn, this);
			} else {
				customerSite = new CustomerSite(this);
			}
			optionHdr = new OptionHdr(this);
			option = new Option(this);
			// Built without the manager; it can be replaced later through setLabels.
			labels = new Labels();
			metaTag = new MetaTag(this);
			textOverride = new TextOverride(this);
			externalRef = new ExternalRef(this);
			attribValueBoolean = new AttribValueBoolean(this);

      ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 96");

			spCustomerList = new SpCustomerList(this);

      ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 100");

      // Everything in this block depends on the local connection and configuration, so it is
      // skipped for hosted and partial starts. questions and reports stay null in those modes.
      if(!isHostedApplication() && !isPartialInitialisationOnly()){

        ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 110");

				questions = new Questions();
				reports = new Reports(this);

        if(vendorArticle.isLargeInventory()){
          LARGE_INVENTORY_MODE = true;
          System.err.println("Large inventory mode ON");
          ExceptionManager.writeToErrorLog("Large inventory mode ON");
        }

        ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 120");

		    // TerminalType "P", in any case, selects the PaymentExpress interface; any other value
		    // selects the generic chip-and-pin interface.
		    if(getSystemOption().getValue("[ConfigurationOptions, ChipAndPin, TerminalType]").equalsIgnoreCase("P")){
	        chipAndPinProcessor = new PaymentExpressInterface(this);
	      } else {
	        chipAndPinProcessor = new ChipAndPinInterface(this);
	      }

			  domain.rebuildTree();

        ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 130");

        // Passes 0, which is greater than the initial lastTreeBuild of -1, so the first initialise
        // always builds both trees.
        this.buildVendorArticleTrees();

			}

      ExceptionManager.writeToAuditLog("PERSISTENCEMANAGER 130");

    } catch (Exception e){
      throw e;
    } finally {
    	// Returns the borrowed connection to the pool on success and on failure alike.
    	if(webSite != null && conn != null){
        webSite.releaseConnection(conn);
      }
    }
    // Built only if no manager exists yet. A second initialise that opens a new connection keeps
    // the old manager; only setConnection rebuilds it.
    if(preparedStatmentManager == null){
    	preparedStatmentManager = new PreparedStatmentManager(connection);
    }
  }

  /**
   * Static, so the settings it changes affect every manager. Each SystemCred value is turned to
   * text with "" + value and used only when it is non-null and not blank after trimming. Audit
   * entries record its progress.
   */
  public static void initialiseVirtualHost() throws Exception{
    ExceptionManager.writeToAuditLog("initialiseVirtualHost 10");
    SystemCred cred = new SystemCred();
    Object localPort = cred.getValue("LocalDbPort");
    Object localPassword = cred.getValue("LocalDbPassword");
    ExceptionManager.writeToAuditLog("initialiseVirtualHost 20");
    if(localPort != null && !("" + localPort).trim().equals("") && !("" + localPort).equals(PersistenceManager.localDBport)){
      PersistenceManager.localDBport = "" + localPort;
    }
    if(localPassword != null && !("" + localPassword).trim().equals("") && !("" + localPassword).equals(PersistenceManager.localDBpassword)){
      PersistenceManager.localDBpassword = "" + localPassword;
    }
    ExceptionManager.writeToAuditLog("initialiseVirtualHost 30");
    Object virtualHostIP = cred.getValue("VHIPAddress");
    Object virtualHostPort = cred.getValue("VHDbPort");
    Object virtualHostPassword = cred.getValue("VHDbPassword");
    ExceptionManager.writeToAuditLog("initialiseVirtualHost 40");
    if(virtualHostIP != null && !("" + virtualHostIP).trim().equals("") && !("" + virtualHostIP).equals(PersistenceManager.virtualHostDBport)){
      PersistenceManager.virtualHostIPAddress = "" + virtualHostIP;
    }
    if(virtualHostPort != null && !("" + virtualHostPort).trim().equals("") && !("" + virtualHostPort).equals(PersistenceManager.virtualHostDBport)){
      PersistenceManager.virtualHostDBport = "" + virtualHostPort;
    }
    if(virtualHostPassword != null && !("" + virtualHostPassword).trim().equals("") && !("" + virtualHostPassword).equals(PersistenceManager.virtualHostDBpassword)){
      PersistenceManager.virtualHostDBpassword = "" + virtualHostPassword;
    }
    ExceptionManager.writeToAuditLog("initialiseVirtualHost 50");
  }

  /**
   * Uses the configured driver, URL and user name.
   */
  public Connection connectToDatabase() throws Exception{
    return connectToDatabase(null, null);
  }

  /**
   * Returns null when no systemOption is loaded, which is the case for hosted or import managers
   * created without one. Otherwise the driver always comes from configuration, and the URL and
   * user name come from it only when the arguments are null.
   */
  private Connection connectToDatabase(String dbURL, String userName) throws Exception
  {
  	if(systemOption == null){
  		return null;
  	}
    String className = systemOption.getValue("[ConfigurationOptions, DataSource, Driver]");

    if(dbURL == null){
      dbURL = systemOption.getValue("[ConfigurationOptions, DataSource, URL]");
    }
    if(userName == null){
      userName = systemOption.getValue("[ConfigurationOptions, DataSource, UserName]");
    }

    return connectToDatabase(className, dbURL, userName, isHostedApplication());
  }

  public static Connection connectToDatabase(String className, String dbURL, String userName, boolean isHosted) throws Exception,
    IllegalAccessException, ClassNotFoundException, SQLException, IOException
  {
    return connectToDatabase(className, dbURL, userName, isHosted, null);
  }

  /**
   * Opens a local Firebird-style connection, or, when isHosted is true, a MySQL-style one through
   * connectToInternetHostDB with the decrypted password. The returned connection always has
   * auto-commit off, so callers must commit or roll back themselves.
   */
  public static Connection connectToDatabase(String className, String dbURL, String userName, boolean isHosted, byte[] encryptedPassword) throws Exception,
  IllegalAccessException, ClassNotFoundException, SQLException, IOException
  {
    try{
      // The login timeout belongs to DriverManager as a whole. It is raised to 30 seconds only
      // while it is 0, the unlimited default, and any error doing so is ignored.
      if(DriverManager.getLoginTimeout() == 0){
        DriverManager.setLoginTimeout(30); //secs
      }
    } catch(Exception e){
    }

    Connection conn = null;
    if(!isHosted){
	    // Both null and the literal text "null" count as missing and fall back to the Firebird
	    // driver.
	    if(className == null || className.equals("null")){
	      className = "org.firebirdsql.jdbc.FBDriver";
	    }
	    if(dbURL == null || dbURL.equals("null")){
	    	// With no URL, a fixed local default is chosen, one for macOS and another for all
	    	// other systems.
	    	if(IS_ON_MAC){
					dbURL = "jdbc:firebirdsql:127.0.0.1/3050:/Users/devuser/Documents/workspace/Connect/IR.FDB";
				} else {
	        dbURL = "jdbc:firebirdsql:localhost/3050:D:/workspace/Connect/IR.fdb";
	      }
	    }

	    // For a clustering driver name, the bundled executable is started from the working
	    // directory and the thread waits 5 seconds. An IOException is logged and the connect
	    // continues; an interrupted sleep propagates.
	    if(className.toLowerCase().indexOf("cjdbc") > -1 || className.toLowerCase().indexOf("c-jdbc") > -1){
	      try {
	        Runtime.getRuntime().exec("C-JDBC/connect-clustering.exe");
	        Thread.sleep(5000);
	      } catch(IOException e1) {
	        e1.printStackTrace();
	        ExceptionManager.writeToErrorLog(e1);
	      }
	    }

	    try {
	      // Loading and instantiating the class registers the driver with DriverManager; a failure
	      // is logged and rethrown.
	      Class.forName(className).newInstance();
	    } catch(Exception eee){
	      ExceptionManager.writeToErrorLog("Error instantiating firebird driver. Reason: " + eee);
	      throw eee;
	    }
	    // The local branch always logs in as SYSDBA with localDBpassword; the userName argument is
	    // not used here.
	    conn = DriverManager.getConnection(dbURL, "SYSDBA", PersistenceManager.localDBpassword);

    } else {

      // May return null when every attempt fails or access is denied.
      conn = connectToInternetHostDB(className, dbURL, userName, new String(Security.multiPatformDecrypt(encryptedPassword)));

    }
    conn.setAutoCommit(false);
    return conn;
  }

  public String getWarningMessage(){
    return warningMessage;
  }

  public void commit() throws SQLException {
    commit(true);
  }

  /**
   * Writes a 'commit' row to transaction_log on the same connection, so the marker commits
   * atomically with the pending work. Import services and writeLogEntry false skip the marker. A
   * failed insert is printed and the commit still runs; nothing runs while ignoreCommit is set.
   */
  public void commit(boolean writeLogEntry) throws SQLException {
    if(!ignoreCommit){
    	if(writeLogEntry && !isImportService){
    		Connection conn = getConnection();
    		Statement stmt = null;
    		try {
    			stmt = conn.createStatement();
	    		stmt.executeUpdate("insert into transaction_log (table_name, primary_key_id, transaction_type) values ('commit'," + getSiteId() + ",0)");
    		} catch(Exception ee) {
    			ee.printStackTrace();
    		} finally {
    			if(stmt != null){
    				stmt.close();
    			}
    		}
    	}
      getConnection().commit();
    }
  }

  /**
   * Rolls back first, then for non-import managers inserts a 'rollback' marker with the site id
   * and commits it alone, so the marker survives. A failing rollback throws before the marker; a
   * failing marker is printed and swallowed. ignoreCommit does not apply here.
   */
  public void rollback() throws SQLException {
  	Connection conn = getConnection();
  	conn.rollback();
  	if(!isImportService){
		  Statement stmt = null;
			try {
				stmt = conn.createStatement();
	  		stmt.executeUpdate("insert into transaction_log (table_name, primary_key_id, transaction_type) values ('rollback'," + getSiteId() + ",0)");
	  		conn.commit();
	  	} catch(Exception ee){
	  		ee.printStackTrace();
	    } finally {
	    	if(stmt != null){
	    		stmt.close();
	    	}
	    }
  	}
  }

  /**
   * Hosted mode replaces the connection from the WebSite pool when it is null, closed or fails the
   * isValidConnection query. Non-hosted mode reconnects only when it is null or closed, without a
   * test query. Errors are printed and the current field, possibly null, is returned.
   */
  public Connection getConnection(){
    if(isHostedApplication()){
      try {
        if(connection == null || connection.isClosed() || !isValidConnection(connection)){
          if(webSite == null){
            throw new SQLException("Hosted application tried to connect to the database, but webSite is null");
          }
          connection = webSite.getConnection();
        }
      } catch(Exception e){
        e.printStackTrace();
      }
    } else {
      try {
        if(connection == null || connection.isClosed()){
          connection = connectToDatabase();
        }
      } catch(Exception e){
        e.printStackTrace();
      }
    }
    return connection;
  }

  /**
   * A PreparedStatmentManager exists only after initialise; until then only the field changes and
   * none is built.
   */
  public void setConnection(Connection conn){
		connection = conn;
		if(preparedStatmentManager != null){
			preparedStatmentManager.closeStatment();
			preparedStatmentManager = new PreparedStatmentManager(connection);
		}
	}

  /**
   * Treats null, closed, or any SQLException from the "select now()" probe as invalid. The
   * statement is closed before returning.
   */
  public static boolean isValidConnection(Connection connection){
    boolean valid = true;
    try {
      if(connection == null || connection.isClosed()){
        valid = false;
      } else {
        Statement stmt = connection.createStatement();
        try{
          stmt.executeQuery("select now()");
        } finally {
          stmt.close();
        }
      }
    } catch(SQLException se){
      valid = false;
    }
    return valid;
  }

  public Connection getVirtualHostConnection() {
    return virtualHostConnection;
  }

  public void setVirtualHostConnection(Connection virtualHostConnection) {
    this.virtualHostConnection = virtualHostConnection;
  }

  public boolean isOnDev(){
    return onDev;
  }

  public boolean isOnTraining(){
    return onTraining;
  }

  /**
   * Returns false on a dev data source or when COMPort1 is empty. Returns false for COM0 (any
   * case) unless the JavaPos printer option is on. Otherwise returns true, so "COM3" gives true
   * and "com0" with UseJavaPosPrinter on gives true.
   */
  public boolean isSerialPortEquipmentInstalled(){
    if(!isOnDev() && !getSystemOption().getValue("[ConfigurationOptions, ReceiptPrinterSettings, COMPort1]").equals("")){
      if(getSystemOption().getValue("[ConfigurationOptions, ReceiptPrinterSettings, COMPort1]").equalsIgnoreCase("COM0")
      && !(getSystemOption().getValueBoolean("[ConfigurationOptions, ReceiptPrinterSettings, UseJavaPosPrinter]"))){
        return false;
      } else {
        return true;
      }
    } else {
      return false;
    }
  }

  public Article getArticle(){
    return article;
  }

  public CountryCode getCountryCode() throws Exception {
    return countryCode;
  }

  public Domain getDomain(){
    return domain;
  }

  public PaymentType getPaymentType(){
    return paymentType;
  }

  public Transaction getTransaction(){
    return transaction;
  }

  public TransactionLine getTransactionLine(){
    return transactionLine;
  }

  public TransactionLineSerial getTransactionLineSerial(){
    return transactionLineSerial;
  }

  public TransactionLineStatus getTransactionLineStatus(){
    return transactionLineStatus;
  }

  public TransactionLineDiscount getTransactionLineDiscount(){
    return transactionLineDiscount;
  }

  public TransactionPayment getTransactionPayment(){
    return transactionPayment;
  }

  public TransactionRef getTransactionRef(){
    return transactionRef;
  }

  public void setTransactionRef(TransactionRef transactionRef){
    this.transactionRef = transactionRef;
  }

  public Voucher getVoucher(){
    return voucher;
  }

  public CustomerSite getCustomerSite(){
    return customerSite;
  }

  public MetaTag getMetaTag(){
    return metaTag;
  }

  public TextOverride getTextOverride(){
    return textOverride;
  }

  public ExternalRef getExternalRef(){
    return externalRef;
  }

  public Option getOption(){
    return option;
  }

	/**
	 * Returns its argument so the call can be chained.
	 */
	public Labels setLabels(Labels newLabels) {
		labels = newLabels;
		return newLabels;
	}

  public Labels getLabels(){
    return labels;
  }

  public OptionHdr getOptionHdr(){
    return optionHdr;
  }

  public Schedule getSchedule(){
    return schedule;
  }

  public Session getSession(){
    return session;
  }

  public SessionDeclaration getSessionDeclaration(){
    return sessionDeclaration;
  }

  public DiscountScheme getDiscountScheme(){
    return discountScheme;
  }

  public VendorArticleClsfnDiscount getArticleDiscount(){
    return articleDiscount;
  }

  public Address getAddress(){
    return address;
  }

  public AddressClsfn getAddressClsfn(){
    return addressClsfn;
  }

  public Activity getActivity(){
    return activity;
  }

  public ActivityClsfn getActivityClsfn(){
    return activityClsfn;
  }

  public BlobStorage getBlobStorage(){
    return blobStorage;
  }

  public Vendor getVendor(){
    return vendor;
  }

  public VendorArticle getVendorArticle(){
    return vendorArticle;
  }

  public VendorArticleChannel getVendorArticleChannel(){
    return vendorAriticleChannel;
  }

  public VendorArticleSite getVendorArticleSite(){
    return vendorArticleSite;
  }

  public VendorArticleClsfn getVendorArticleClsfn(){
    return vendorArticleClsfn;
  }

  public VendorArticleClsfnDiscount getVendorArticleClsfnDiscount(){
    return vendorArticleClsfnDiscount;
  }

  public VendorArticleTree getActiveStockTree() {
    return activeStockTree;
  }

  public VendorArticleTree getWebBrochureTree() {
    return webBrochureTree;
  }



  public Currency getCurrency(){
    return currency;
  }

  public NextCode getNextCode(){
    return nextCode;
  }

  public Website getWebsite(){
    return website;
  }

  public WebsiteColour getWebsiteColour(){
    return websiteColour;
  }

  public StockTake getStockTake(){
    return stockTake;
  }

  public StockTakeArticle getStockTakeArticle(){
    return stockTakeArticle;
  }

  public StockMovement getStockMovement(){
    return stockMovement;
  }

  public Questions getQuestions(){
    return questions;
  }

  public Reports getReports(){
    return reports;
  }

  public void setReports(Reports reports){
    this.reports=reports;
  }


  public ListClassHdr getListHdrClass(){
    return listClassHdr;
  }

  public ListClassHdrClsfn getListClassHdrClsfn(){
    return listClassHdrClsfn;
  }

  public ListClass getListClass(){
    return listClass;
  }

  public ListClassClsfn getListClassClsfn(){
    return listClassClsfn;
  }

  public OrderTracking getOrderTracking(){
    return orderTracking;
  }

  public Customer getCustomer(){
    return customer;
  }

  public Till getTill(){
    return till;
  }

  public Site getSite(){
    return site;
  }

  public SiteClsfn getSiteClsfn(){
    return siteClsfn;
  }

  public Channel getChannel(){
    return channel;
  }

  public ChannelClsfn getChannelClsfn(){
    return channelClsfn;
  }

  public AttribValueBoolean getAttribValueBoolean(){
    return attribValueBoolean;
  }

  public int getTillId(){
    return tillId;
  }

  /**
   * Only the first call, or the first after clearDefaultTillId, sets the default: setTillId(10)
   * then setTillId(4) leaves tillId 4 and default 10.
   */
  public void setTillId(int tillId){
    this.tillId = tillId;
    if(defaultTillId == null){
      setDefaultTillId(tillId);
    }
  }

  public int getSiteId(){
    return siteId;
  }

  /**
   * The default site follows the same first-call rule as setTillId. In non-hosted mode the first
   * call also fixes stockMoveSiteId and looks up its code through getSite. Before initialise
   * getSite() is null; the exception is printed and stockMoveSiteCode stays null.
   */
  public void setSiteId(int siteId){
    this.siteId = siteId;
    if(defaultSiteId == null){
      setDefaultSiteId(siteId);
    }
    if(!hostedApplication && stockMoveSiteId == null) { //Let setting of stockMoveSiteId override siteId after default has been set.
      setStockMoveSiteId(siteId);
      try {
        setStockMoveSiteCode(getSite().getSiteCode(siteId));
      } catch(Exception e){
        e.printStackTrace();
      }
    }
  }

  public Integer getDefaultTillId(){
    // Returns null when no default has been set, so callers must check before unboxing.
    return (defaultTillId != null) ? Integer.valueOf(defaultTillId.intValue()) : null;
  }

  public void setDefaultTillId(int tillId){
    defaultTillId = tillId;
  }

  public void clearDefaultTillId(){
    defaultTillId = null;
  }

  /**
   * Returns 0 instead of null when no default site has been set.
   */
  public int getDefaultSiteId(){
    return (defaultSiteId != null) ? defaultSiteId.intValue() : 0;
  }

  public void setDefaultSiteId(int siteId){
    defaultSiteId = new Integer(siteId);
  }

  public String getStockMoveSiteCode(){
    return stockMoveSiteCode;
  }

  public void setStockMoveSiteCode(String stockMoveSiteCode){
    this.stockMoveSiteCode = stockMoveSiteCode;
  }

  public int getStockMoveSiteId(){
    if(stockMoveSiteId == null) {
      return 0;
    }
    return stockMoveSiteId.intValue();
  }

  public void setStockMoveSiteId(int stockMoveSiteId){
    this.stockMoveSiteId = new Integer(stockMoveSiteId);
  }

  public boolean isEbayEnabled(){
    return ebayEnabled;
  }

  public void setEbayEnabled(boolean ebayEnabled){
    this.ebayEnabled = ebayEnabled;
  }

  public boolean isStockTakeDeviceEnabled(){
    return stockTakeDeviceEnabled;
  }

  public void setStockTakeDeviceEnabled(boolean stockTakeDeviceEnabled){
    this.stockTakeDeviceEnabled = stockTakeDeviceEnabled;
  }

  public TillOperator getTillOperator(){
    return tillOperator;
  }

  public void setTillOperator(TillOperator tillOperator){
    this.tillOperator = tillOperator;
  }

  public SpCustomerList getSpCustomerList() {
    return spCustomerList;
  }

  public void setSpCustomerList(SpCustomerList spCustomerList) {
    this.spCustomerList = spCustomerList;
  }

  public PostCodeAnywhere getPostCodeAnywhere(){
    return postCodeAnywhere;
  }

  public AbstractChipAndPinInterface getChipAndPinProcessor() {
    return chipAndPinProcessor;
  }

  /**
   * Case-insensitive substring test on the driver name; a name containing "firebird", "jaybird" or
   * "c-jdbc" counts, so clustering connections are treated as Firebird.
   */
  public static boolean isUsingFirebirdDriver(Connection conn) throws SQLException {
    boolean onFirebird = (conn.getMetaData().getDriverName().toLowerCase().lastIndexOf("firebird") > -1
        || conn.getMetaData().getDriverName().toLowerCase().lastIndexOf("jaybird") > -1
        || conn.getMetaData().getDriverName().toLowerCase().lastIndexOf("c-jdbc") > -1);
    return onFirebird;
  }

  public static boolean isUsingCustering(Connection conn) throws SQLException {
    return conn.getMetaData().getDriverName().toLowerCase().lastIndexOf("c-jdbc") > -1;
  }

  /**
   * Ids 1 and 2 return the cached trees, which are null until a build. Any other id builds a new,
   * uncached tree on every call.
   */
  public VendorArticleTree getVendorArticleTree(int rootVendorArticleId) throws Exception{
    if(rootVendorArticleId == 1){
      return activeStockTree;
    } else if(rootVendorArticleId == 2){
      return webBrochureTree;
    } else {
      return getNewVendorArticleTree(rootVendorArticleId);
    }
  }

  public void buildVendorArticleTrees() throws Exception {
  	buildVendorArticleTrees(0);
  }

  /**
   * Rebuilds only when lastClsfnChange is later than the last build. The old trees are cleared
   * first, and lastTreeBuild is then set to the time after building. With lastTreeBuild 1000, a
   * change at 1500 rebuilds and a repeat call with 1500 does nothing.
   */
  public void buildVendorArticleTrees(long lastClsfnChange) throws Exception {
    if(lastClsfnChange > lastTreeBuild){

	    if(activeStockTree != null){
	      activeStockTree.clearTree();
	      activeStockTree = null;
	    }
      activeStockTree = new VendorArticleTree(this, 1);

      if(webBrochureTree != null){
        webBrochureTree.clearTree();
        webBrochureTree = null;
      }
      webBrochureTree = new VendorArticleTree(this, 2);

	    // Only the active stock tree's warning is kept; getWarningMessage reports it.
	    warningMessage = activeStockTree.getExceptionWarningMessage();
	    lastTreeBuild = new PersistenceCalendar().getTimeInMillis();
    }
  }

  /**
   * Every branch constructs the same way, so any id yields a fresh tree that is not stored on the
   * manager.
   */
  public VendorArticleTree getNewVendorArticleTree(int rootVendorArticleId) throws Exception {
    if(rootVendorArticleId == 1){
      return new VendorArticleTree(this, 1);
    } else if(rootVendorArticleId == 2){
      return new VendorArticleTree(this, 2);
    } else {
      return new VendorArticleTree(this, rootVendorArticleId);
    }
  }

  /**
   * Built on first use. A construction failure goes to ExceptionManager with no parent container,
   * the method returns null, and the next call tries again.
   */
  public EbayCategories getEbayCategories(){
    try {
    if(ebayCategories == null){
      ebayCategories = new EbayCategories();
    }
    } catch(Exception e){
      ExceptionManager.handleException(null, e);
    }
    return ebayCategories;
  }

  /**
   * Same lazy rule as getEbayCategories: a failure is reported and null returned, with another
   * attempt on the next call.
   */
  public AmazonCategories getAmazonCategories(){
    try {
    if(amazonCategories == null){
      amazonCategories = new AmazonCategories();
    }
    } catch(Exception e){
      ExceptionManager.handleException(null, e);
    }
    return amazonCategories;
  }

  public void setEbayCategories(EbayCategories ebayCategories){
    this.ebayCategories = ebayCategories;
  }

  public void setAmazonCategories(AmazonCategories amazonCategories){
    this.amazonCategories = amazonCategories;
  }

  public SystemJavaPos getSystemJavaPos(){
    return systemJavaPos;
  }

  public SystemOption getSystemOption(){
    return systemOption;
  }

  public void setSystemOption(SystemOption so){
    systemOption = so;
  }

  public void setSystemPreferences(SystemPreferences sp){
    systemPreferences = sp;
  }

  public void setCurrency(Currency currency){
    this.currency = currency;
  }

  public void setDomain(Domain newDomain){
    domain = newDomain;
  }

  public void setSite(Site site){
    this.site = site;
  }


  public void setTill(Till till){
    this.till = till;
  }

  public SystemPreferences getSystemPreferences(){
    return systemPreferences;
  }

  /**
   * Closes the primary connection when the garbage collector finalises this manager.
   */
  public void finalize() throws SQLException {
    connection.close();
  }

  public void ignoreCommit(boolean ignore){
    ignoreCommit = ignore;
  }

  /**
   * A failed commit is rolled back and reported against container c. If the rollback also fails,
   * the commit error is reported a second time and the rollback error is not passed on.
   */
  public void commitExceptionHandled(Container c) {
    try {
      this.commit();
    } catch(SQLException e1) {
      try{
        this.rollback();
      } catch(SQLException e2) {
        ExceptionManager.handleException(c, e1);
      }
      ExceptionManager.handleException(c, e1);
    }
  }

  public boolean isHostedApplication(){
    return hostedApplication;
  }

  public void setHostedApplication(boolean hostedApplication){
    this.hostedApplication = hostedApplication;
  }

  public Connection getInternetConnection() throws ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException {
    return internetConnection;
  }

  public Connection connectToInternetHostDB(int websiteId, String dbUserName, String dbUserPassword)
  throws ClassNotFoundException, SQLException, InstantiationException, IllegalAccessException
  {
    String aliasPrefix = getWebsite().getAlias() + ".";
    Hashtable websiteRow = getWebsite().getRow(websiteId);
    String dbURL = (String)websiteRow.get(aliasPrefix + "db_ip_address");
    String dbName = (String)websiteRow.get(aliasPrefix + "db_name");

    if(dbName != null && dbName.toLowerCase().trim().startsWith("http://")){
      try{
        dbName = IRWebsiteHelper.getMysqlDbToSync(dbName);
      } catch(Exception e){
        e.printStackTrace();
        throw new SQLException("Could not resolve the database name " + dbName, e);
      }
    }

    if(dbUserName == null){
      dbUserName = (String)websiteRow.get(aliasPrefix + "db_user_name");
    }

    String dbDriver = "com.mysql.jdbc.Driver";
    String dbFullURL = "jdbc:mysql://" + dbURL + "/" + dbName;

    return connectToInternetHostDB(dbDriver, dbFullURL, dbUserName, dbUserPassword);
  }

  /**
   * Returns the override when it is non-null and differs from dbURL, and stores it in the website
   * row; otherwise dbURL is returned unchanged. The commit runs on the shared connection, so other
   * pending work commits too. A failed update is rolled back, yet the override is still returned.
   */
  public String saveWebsiteDBIPOverride(int websiteId, String dbURLOverride, String dbURL) throws SQLException{
    if(dbURLOverride != null && !dbURLOverride.equals(dbURL)){
      dbURL = dbURLOverride;
      String sql = "update website set db_ip_address = ?"
                  + " where " + "website_id"
                  + " = ?";
      PreparedStatement stmt = null;
      Connection conn = getConnection();
      try {
        stmt = conn.prepareStatement(sql);
        stmt.setString(1, dbURL);
        stmt.setInt(2, websiteId);
        stmt.executeUpdate();
        conn.commit();
      } catch(Exception e1){
        conn.rollback();
        e1.printStackTrace();
        return dbURL;
      } finally {
      	if(stmt != null){
      		stmt.close();
      	}
      }
    }
    return dbURL;
  }

  /**
   * Tries up to 1000 times and stops on success or when the error text contains "Access denied";
   * returns null if no attempt connects. Two fixed URLs get their own credentials, and non-null
   * test-case credentials override all others. Only the first fixed URL waits 10 seconds between
   * attempts; all others retry at once. The log records the URL and user, not the password.
   */
  public static Connection connectToInternetHostDB(String dbDriver, String dbFullURL, String dbUserName, String dbUserPassword)
      throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException
  {
    Class.forName(dbDriver).newInstance();
    Connection conn = null;

    int failedCount = 0;

    int maxLoop = 1000;
    int loop = 0;
    // Retries until connected or access is denied
    while(loop < maxLoop){
      boolean success = false;
      loop++;
      boolean isBarcodeConnect = false;
      boolean isTestCase = false;
      try {
        isBarcodeConnect = dbFullURL != null && (dbFullURL.equals("jdbc:mysql://203.0.113.10/_blackbox"));
        if(isBarcodeConnect){
          dbUserName = "blackbox";
          dbUserPassword = "DB_PASSWORD_PLACEHOLDER";
        }

        isTestCase = dbFullURL != null && dbFullURL.startsWith("jdbc:mysql://203.0.113.10/_testcase");
        if(isTestCase){
          dbUserName = "_testcase1";
          dbUserPassword = "DB_PASSWORD_PLACEHOLDER";
        }

        if(testCaseUserName != null){
          dbUserName = testCaseUserName;
          dbUserPassword = testCaseUserPassword;
        }

        ExceptionManager.writeToErrorLog("dbDriver: " + dbDriver + "  dbFullURL: " + dbFullURL + "   dbUserName: " + dbUserName);
        conn = DriverManager.getConnection(dbFullURL, dbUserName, dbUserPassword);
        conn.setAutoCommit(false);

        success = true;
      } catch(Exception ee){
        ee.printStackTrace();
        boolean incorrectUserPassword = false;
        // "" + getMessage() turns a null message into "null", so the check never throws.
        if(("" + ee.getMessage()).indexOf("Access denied") > -1){
          incorrectUserPassword = true;
        }
        System.out.println("incorrectUserPassword: " + incorrectUserPassword);
        if(!incorrectUserPassword){
          success = false;

	        if(!success && isBarcodeConnect){
	          failedCount++;
	          ExceptionManager.writeToErrorLog("Failed to connect to the host database, retrying in 10 seconds...");
	          System.out.println("Failed to connect to the host database, retrying in 10 seconds...");
	          try{
	            Thread.sleep(10000);
	          } catch(Exception e){
	          }
	        }

        } else {
          break;
        }
      }
      if(success){
        break;
      }
    }

    return conn;
  }



  /**
   * Non-hosted managers keep their own connection, so this does nothing for them. In hosted mode
   * the connection goes back to the pool, but the field still refers to it until getConnection
   * finds it closed or invalid.
   */
  public void releaseConnection(){
    if(!isHostedApplication()){
      return;
    }
    if(connection != null){
      webSite.releaseConnection(connection);
    }
  }


  /**
   * Created on first use and then reused for the life of the manager.
   */
  public PersistenceSQLCache getSqlCache() {
    if(sqlCache == null){
      sqlCache = new PersistenceSQLCache(this);
    }
    return sqlCache;
  }

  public void setHeavyweightTransferableAttribute(Object attribute){
    heavyweightTransferableAttribute = attribute;
  }

  public Object getHeavyweightTransferableAttribute(){
    return heavyweightTransferableAttribute;
  }

  public Transferable getTransferable() {
    return transferable;
  }

  public void setTransferable(Transferable transferable) {
    this.transferable = transferable;
  }

  /**
   * Does nothing unless the site's start id is above 0. If the first character of its start code
   * sorts after that of the next number, next_code becomes that character plus "A0001". Start code
   * "C…" against next number "B0412" gives 'C' > 'B' and sets "CA0001". Then every user generator
   * except GEN_TRANSACTION_LOG_ID is set to the start id.
   */
  public void verifyGeneratorIdsAndNextCode(int defaultSiteId, int defaultTillId) throws SQLException{
    Pair startIdAndCode = getSite().getStartIdAndCode(defaultSiteId, defaultTillId);
    int startId = ((Integer)startIdAndCode.get(0)).intValue();
    if(startId > 0){
      // Characters compare by their UTF-16 values; an empty start code makes substring throw
      // StringIndexOutOfBoundsException, which propagates.
      char startCode = ("" + startIdAndCode.get(1)).substring(0, 1).toCharArray()[0];
      char nextCode = ("" + getNextCode().getNextNumber(1, false)).toCharArray()[0];
      if(startCode > nextCode){

        ExceptionManager.writeToErrorLog("NEW SITE DETECTED - SETTING NEXT_CODE TO " + startCode + "A0001 AND SETTING GENERATORS TO:");
        getNextCode().setNextNumber(1, startCode + "A0001");
        // Committed before any generator changes, so the new next code persists even if later
        // generator updates fail.
        this.commit();

        ArrayList genList = new ArrayList();
        // These are Firebird system tables; a null or 0 system flag selects user-defined
        // generators only.
        String sql = "select rdb$generator_name from rdb$generators where rdb$system_flag is null or rdb$system_flag = 0";
        Statement stmt = null;
        try {
          stmt = getConnection().createStatement();
          ResultSet rs = stmt.executeQuery(sql);
          while(rs.next()){
            String generator = rs.getString(1);
            if(generator != null && !generator.trim().equalsIgnoreCase("GEN_TRANSACTION_LOG_ID")){
              genList.add(generator);
            }
          }
        } finally {
        	if(stmt != null){
        		stmt.close();
        	}
        }

        stmt = null;
         try {
            for(int i=0;i<genList.size();i++){
              // Each generator update is committed on its own. A failure is printed and rolled
              // back, and the loop continues with the next generator on the same statement.
              sql = "SET GENERATOR " + genList.get(i) + " TO " + startId;
              if(stmt == null){
                stmt = getConnection().createStatement();
              }
              try {
                ExceptionManager.writeToErrorLog("" + sql);
                stmt.executeUpdate(sql);
                this.commit();
              } catch(Exception e){
                e.printStackTrace();
                try{
                  rollback();
                } catch(Exception e2){
                }
              }
            }
          } finally {
        	  if(stmt != null){
        		  stmt.close();
        	  }
          }
      }
    }
  }

	public boolean isPartialInitialisationOnly(){
		return partialInitialisationOnly;
	}

	public void setPartialInitialisationOnly(boolean partialInitialisationOnly){
		this.partialInitialisationOnly = partialInitialisationOnly;
	}

  /**
   * Prints the current clock time as HH:mm:ss:SSS, the milliseconds since the previous call, and
   * the text. The first call prints about 0; calls at .100 and .350 seconds print 250 on the
   * second line.
   */
  public static void out(String text) {
    Date now = new Date(getTimeInMillis());
    if(lastTiming == 0){
      lastTiming = (new Date(getTimeInMillis())).getTime();
    }
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss:SSS");
    System.out.println(sdf.format(now) + ": " + (now.getTime() - lastTiming) + ": " + text);
    lastTiming = (new Date(getTimeInMillis())).getTime();
  }

	/**
	 * Delegates to the static connectClock, so the result follows whichever manager replaced it
	 * most recently.
	 */
	public static Date getTime() {
		return connectClock.getTime();
	}


	public static long getTimeInMillis(){
    return connectClock.getTime().getTime();
  }

	public static GregorianCalendar getCalendar(){
	  return connectClock.getCalendar();
	}

  public void registerFingerprintHost(FingerprintHost host){
		fingerprintHost = host;
	}

	public FingerprintHost getFingerprintHost(){
		return this.fingerprintHost;
	}

	/**
	 * Ignored until a host has been registered through registerFingerprintHost.
	 */
	public void registerFingerprintClient(FingerprintClient client){
		if(fingerprintHost != null){
			fingerprintHost.setFingerprintClient(client);
		}
	}

	public void unregisterFingerprintClient(FingerprintClient client){
		if(fingerprintHost != null && fingerprintHost.getFingerprintClient() != null){
			fingerprintHost.getFingerprintClient();
		}
	}

  /**
   * Returns at once if a virtual-host connection already exists. Otherwise it connects as sysdba
   * with the virtual-host password to a per-company .FDB file on the virtual host. The company
   * name comes from the loaded system option or, without one, from configuration.tex in the
   * working directory. The connection has auto-commit off.
   */
  public void connectToVirtualHO() throws InstantiationException, IllegalAccessException, ClassNotFoundException, SQLException {
    if(getVirtualHostConnection() != null){
      return;
    }
    String className = "org.firebirdsql.jdbc.FBDriver";
    String userName = "sysdba";
    String pwd = virtualHostDBpassword;
    String companyName = "";
    if(getSystemOption() != null){
      companyName = getSystemOption().getValue("[ConfigurationOptions, CompanySettings, CompanyUniqueName]");
    } else{
      String config = null;
      try{
        config = new String(FileHelper.readSmallFile(new File("configuration.tex")));
      } catch(IOException e){
        e.printStackTrace();
      }
      companyName = SystemOption.getConfigToken("name=\"Company Unique Name\"", config);
    }
    String dbURL = "jdbc:firebirdsql:" + virtualHostIPAddress + "/" + virtualHostDBport + ":C:/home/datastor/web/" + companyName + ".FDB";
    Class.forName(className).newInstance();
    Connection conn = DriverManager.getConnection(dbURL, userName, pwd);
    conn.setAutoCommit(false);
    setVirtualHostConnection(conn);
  }

  public boolean isEnableRefreshTimer(){
    return enableRefreshTimer;
  }

  public void setEnableRefreshTimer(boolean enableRefreshTimer){
    this.enableRefreshTimer = enableRefreshTimer;
  }

  public long getLastTreeBuild(){
    return lastTreeBuild;
  }

  /**
   * Takes the database URL from the "URL" token of the configuration text.
   */
  public static String setupConnectionParamsLocal(String config) throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
    return setupConnectionParams(config, "name=\"URL\"");
  }

  /**
   * Takes the database name from the "Company Unique Name" token of the configuration text.
   */
  public static String setupConnectionParamsMaster(String config) throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
    return setupConnectionParams(config, "name=\"Company Unique Name\"");
  }

  /**
   * Reads the driver and URL tokens from the configuration text, adds ".fdb" unless the URL
   * already ends with it in any case, and loads the driver. "ACME" becomes "ACME.fdb" and
   * "data.FDB" is unchanged.
   */
  public static String setupConnectionParams(String config, String dataSourceURLPattern) throws IOException, InstantiationException, IllegalAccessException, ClassNotFoundException {
    String dataSourceDriver = SystemOption.getConfigToken("name=\"Driver\"", config);
    String dataSourceURL = SystemOption.getConfigToken(dataSourceURLPattern, config);
    if(!dataSourceURL.toLowerCase().endsWith(".fdb")){
      dataSourceURL += ".fdb";
    }
    Class.forName(dataSourceDriver).newInstance();
    return dataSourceURL;
  }

  /**
   * The OS date format is not known in advance. Each candidate format sets the date and is then
   * checked by formatting the new system time with that same format. The first format whose output
   * matches is taken as accepted, and the loop stops. With the US default country the day-first
   * two-digit format is skipped. The time of day is set last with HH:mm:ss whether or not any date
   * format matched.
   */
  public static void changeSystemDateTime(long timeInMillis) throws IOException{
    SimpleDateFormat[] sdfDate = {new SimpleDateFormat("dd-MM-yy"), new SimpleDateFormat("MM-dd-yy"), new SimpleDateFormat("dd-MM-yyyy"), new SimpleDateFormat("yyyy-MM-dd")};
    SimpleDateFormat sdfTime = new SimpleDateFormat("HH:mm:ss");
    int startFormat = 0;
    if(Locale.getDefault().getCountry() != null && Locale.getDefault().getCountry().equals("US")){
      startFormat = 1;
    }
    for(int i=startFormat;i<sdfDate.length;i++){
      try {
        String dateStart = sdfDate[i].format(new Date(timeInMillis));
        changeSystemDate(dateStart);
        // The check reads the system clock through new Date, not connectClock, because the OS
        // clock is what the command changed.
        String dateEnd = sdfDate[i].format(new Date());
        if(dateStart.equals(dateEnd)){
          if(timeChangeFormatCache == null){
            timeChangeFormatCache = sdfDate[i];
          }
          break;
        }
      } catch(Exception ee){
        ee.printStackTrace();
        ExceptionManager.writeToErrorLog(ee);
      }
    }
    changeSystemTime(sdfTime.format(new Date(timeInMillis)));
  }

  /**
   * Runs the Windows cmd time command and waits for it. An IOException is logged and rethrown; any
   * other exception is logged and swallowed. Audit entries record the clock before and after.
   */
  public static void changeSystemTime(String timestr) throws IOException {
    try {
      Runtime rt = Runtime.getRuntime();
      ExceptionManager.writeToAuditLog("Changing system time from " + new Date() + " to " + timestr, true);
      Thread.yield();
      String cmd = "cmd /C time " + timestr;
      Process p = rt.exec(cmd);
      try {
        p.waitFor();
      } catch (InterruptedException e) {
        e.printStackTrace();
      }
      ExceptionManager.writeToAuditLog("System time changed from " + new Date() + " to " + timestr + "    " + Locale.getDefault().getCountry(), true);
    } catch(IOException ioe){
      try{
        ExceptionManager.writeToErrorLog(ioe);
      } catch(Exception e){
      }
      throw ioe;
    } catch(Exception ee){
      try{
        ExceptionManager.writeToErrorLog(ee);
      } catch(Exception e){
      }
    }
  }

  /**
   * Runs the Windows cmd date command with its standard input redirected from dosinput.txt in the
   * working directory, and waits for it. Errors are handled as in changeSystemTime.
   */
  public static void changeSystemDate(String datestr) throws IOException {
    try {
      Runtime rt = Runtime.getRuntime();
      ExceptionManager.writeToAuditLog("Changing system date from " + new Date() + " to " + datestr, true);
      Thread.yield();
      String cmd = "cmd /C date " + datestr + " <dosinput.txt";
      Process p = rt.exec(cmd);
      try {
        p.waitFor();
      } catch (InterruptedException e) {
        try{
          ExceptionManager.writeToErrorLog(e);
        } catch(Exception e2){
        }
      }
      ExceptionManager.writeToAuditLog("System date changed " + new Date(), true);
    } catch(IOException ioe){
      try{
        ExceptionManager.writeToErrorLog(ioe);
      } catch(Exception e){
      }
      throw ioe;
    } catch(Exception ee){
      try{
        ExceptionManager.writeToErrorLog(ee);
      } catch(Exception e){
      }
    }
  }

  public boolean isChangingTime(){
    return changingTime;
  }

  public void setChangingTime(boolean changingTime){
    synchronized(this){
      this.changingTime = changingTime;
    }
  }


  public static String getTestCaseUserPassword(){
    return testCaseUserPassword;
  }

  /**
   * Static, so the test credentials apply to every manager in the JVM until they are set back to
   * null.
   */
  public static void setTestCaseUserPassword(String password){
    testCaseUserPassword = password;
  }

  public static String getTestCaseUserName(){
    return testCaseUserName;
  }

  public static void setTestCaseUserName(String name){
    testCaseUserName = name;
  }

  public boolean isImportService(){
  	return isImportService;
  }

  /**
   * Must be set before initialise: it stops initialise creating configuration objects, and it
   * stops commit and rollback writing transaction_log markers.
   */
  public void setImportService(boolean isImportService){
  	this.isImportService = isImportService;
  }

  /**
   * Null until initialise has run.
   */
  public PreparedStatmentManager getPreparedStatmentManager() {
		return preparedStatmentManager;
	}

  public WebSite getWebSite(){
    return webSite;
  }

}
