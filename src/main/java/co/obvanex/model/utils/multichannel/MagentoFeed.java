package co.obvanex.model.utils.multichannel;

import co.channelapi.exceptions.WebserviceLoginFailedException;
import co.channelapi.magento.ApiFactory;
import co.channelapi.magento.IProduct;
import co.channelapi.magento.dataentity.AddressEntity;
import co.channelapi.magento.dataentity.ConfigurableProduct;
import co.channelapi.magento.dataentity.ProductEntity;
import co.channelapi.magento.dataentity.SalesOrder;
import co.obvanex.model.utils.data.DataRow;
import co.obvanex.model.utils.data.DataTable;
import co.obvanex.persistence.PersistenceManager;

import java.io.IOException;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.naming.NamingException;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.xml.rpc.ServiceException;

import unnamed.ILogger;

/**
 * <h1>MagentoFeed</h1>
 * The MagentoFeed program implements an application that
 * communicates with Magento
 */
public class MagentoFeed extends MultiChannelFeedAdapter {

	/**
	 * Instance settings passed in through the constructor and shared by every feed operation on
	 * this object.
	 */
	ApiFactory apiFactory;
	String websiteCode;
	int magentoRootCateogryId;

	class Logger implements ILogger {

		Logger() {
			throw new Error("Unresolved compilation problems: \n" +
					"\tThe import co.channelapi.magento.ILogger cannot be resolved\n" +
					"\tThe import co.channelapi.magento.ITag cannot be resolved\n" +
					"\tThe import co.channelapi.magento.dataentity.ProductEntity.TagEntity cannot be resolved\n" +
					"\tILogger cannot be resolved to a type\n" +
					"\tILogger cannot be resolved to a type\n" +
					"\tILogger cannot be resolved to a type\n" +
					"\tILogger cannot be resolved to a type\n" +
					"\tThe method addMagentoTagToAdd(String, Integer) is undefined for the type ProductEntity\n" +
					"\tThe method addMagentoTagToRemove(int) is undefined for the type ProductEntity\n" +
					"\tThe method addImage(String, String, String, boolean) in the type ProductEntity is not applicable for the arguments (null, String, String, boolean, int)\n" +
					"\tThe method setImageToAdd(String, String, byte[], boolean) in the type ProductEntity is not applicable for the arguments (null, String, byte[], boolean, int)\n" +
					"\tThe method setImageToAdd(String, String, byte[], boolean) in the type ProductEntity is not applicable for the arguments (String, String, null, boolean, int)\n" +
					"\tILogger cannot be resolved to a type\n" +
					"\tThe method connect() is undefined for the type ApiFactory\n" +
					"\tILogger cannot be resolved to a type\n" +
					"\tThe method setShippingVatCode(String) is undefined for the type ITax\n" +
					"\tITag cannot be resolved to a type\n" +
					"\tThe method getTagProcessor() is undefined for the type ApiFactory\n" +
					"\tILogger cannot be resolved to a type\n" +
					"\tILogger cannot be resolved to a type\n" +
					"\tThe method getChannelEntityId() is undefined for the type ProductEntity.Image\n" +
					"\tThe method getEntityId() is undefined for the type ProductEntity.Image\n" +
					"\tThe method getChannelEntityId() is undefined for the type ProductEntity.Image\n" +
					"\tThe method getEntityId() is undefined for the type ProductEntity.Image\n" +
					"\tTagEntity cannot be resolved to a type\n" +
					"\tThe method getMagentoTagsToAdd() is undefined for the type ProductEntity\n" +
					"\tThe method getMagentoTagsToRemove() is undefined for the type ProductEntity\n" +
					"\tILogger cannot be resolved to a type\n" +
					"\tThe method listAllCategoryIds(String) is undefined for the type ICategory\n" +
					"\tILogger cannot be resolved to a type\n" +
					"\tILogger cannot be resolved to a type\n");
		}

		@Override
		public void log(String message, Date date) {
			throw new Error("Unresolved compilation problem: \n");
		}

		@Override
		public void log(Exception e) {
			throw new Error("Unresolved compilation problem: \n");
		}
	}

	/**
	 * Two per-instance switches that come straight from the last two constructor arguments.
	 */
	boolean isNettPriceMode;
	boolean isSyncDeleiverTax;

	/**
	 * All connection settings for both the web service and the database arrive here, so one
	 * instance serves a single website and root category.
	 */
	public MagentoFeed(String magentoVersionName, String websiteUrl,
			String websiteCode, int magentoRootCateogryId,
			String webserviceUserName, String webservicePassword, String dbIp,
			String dbName, String dbUserName, String dbPassword,
			boolean useLogger, boolean isNettPriceMode, boolean isSyncDeleiverTax)
			throws RemoteException, ServiceException, SQLException,
			ClassNotFoundException, WebserviceLoginFailedException,
			NamingException {
		super();
		throw new Error("Unresolved compilation problems: \n" +
				"\tThe import co.channelapi.magento.ILogger cannot be resolved\n" +
				"\tThe import co.channelapi.magento.ITag cannot be resolved\n" +
				"\tThe import co.channelapi.magento.dataentity.ProductEntity.TagEntity cannot be resolved\n" +
				"\tILogger cannot be resolved to a type\n" +
				"\tILogger cannot be resolved to a type\n" +
				"\tILogger cannot be resolved to a type\n" +
				"\tILogger cannot be resolved to a type\n" +
				"\tThe method addMagentoTagToAdd(String, Integer) is undefined for the type ProductEntity\n" +
				"\tThe method addMagentoTagToRemove(int) is undefined for the type ProductEntity\n" +
				"\tThe method addImage(String, String, String, boolean) in the type ProductEntity is not applicable for the arguments (null, String, String, boolean, int)\n" +
				"\tThe method setImageToAdd(String, String, byte[], boolean) in the type ProductEntity is not applicable for the arguments (null, String, byte[], boolean, int)\n" +
				"\tThe method setImageToAdd(String, String, byte[], boolean) in the type ProductEntity is not applicable for the arguments (String, String, null, boolean, int)\n" +
				"\tILogger cannot be resolved to a type\n" +
				"\tThe method connect() is undefined for the type ApiFactory\n" +
				"\tILogger cannot be resolved to a type\n" +
				"\tThe method setShippingVatCode(String) is undefined for the type ITax\n" +
				"\tITag cannot be resolved to a type\n" +
				"\tThe method getTagProcessor() is undefined for the type ApiFactory\n" +
				"\tILogger cannot be resolved to a type\n" +
				"\tILogger cannot be resolved to a type\n" +
				"\tThe method getChannelEntityId() is undefined for the type ProductEntity.Image\n" +
				"\tThe method getEntityId() is undefined for the type ProductEntity.Image\n" +
				"\tThe method getChannelEntityId() is undefined for the type ProductEntity.Image\n" +
				"\tThe method getEntityId() is undefined for the type ProductEntity.Image\n" +
				"\tTagEntity cannot be resolved to a type\n" +
				"\tThe method getMagentoTagsToAdd() is undefined for the type ProductEntity\n" +
				"\tThe method getMagentoTagsToRemove() is undefined for the type ProductEntity\n" +
				"\tILogger cannot be resolved to a type\n" +
				"\tThe method listAllCategoryIds(String) is undefined for the type ICategory\n" +
				"\tILogger cannot be resolved to a type\n" +
				"\tILogger cannot be resolved to a type\n");
	}

	@Override
	public String getSKUColumns() {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Shared by every operation on this instance rather than created per call.
	 */
	ILogger logger;

	@Override
	public void downloadOrders(PersistenceManager pm, int channelId, int siteId) {
		throw new Error("Unresolved compilation problem: \n" +
				"\tILogger cannot be resolved to a type\n");
	}

	/**
	 * Returns the address as a Hashtable, which cannot hold null keys or values.
	 */
	private Hashtable<String, Object> getAddressValue(AddressEntity address) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void markAsPaidAndSetStatus(PersistenceManager pm,
			SalesOrder transactionType, String ebayTransactionId, int newTransactionId) throws Exception, SQLException {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public String getChannelCodeIdentifier() {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void performFeedDelist(PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public ArrayList<MultiChannelFeedRecord> performFeedImageUpdate(
			PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void performFeedNewListing(PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * feedType is passed down so that building the configurable node can depend on which feed
	 * operation is running.
	 */
	private ConfigurableProduct getConfigurableProductNode(
			PersistenceManager pm, MultiChannelFeedRecord record,
			ArrayList<MultiChannelFeedRecord> allOptionsForThisProduct,
			int feedType) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Takes the master product SKU separately from the record, so one record can be built under a
	 * different master SKU.
	 */
	private ProductEntity getProductEntity(PersistenceManager pm,
			String masterProductSku, MultiChannelFeedRecord record, int feedType)
			throws Exception, SQLException, IOException
        {
            throw new Error ("Unresolved compilation problems: \n" +
                    "\tThe method addMagentoTagToAdd(String, Integer) is undefined for the type ProductEntity\n" +
                    "\tThe method addMagentoTagToRemove(int) is undefined for the type ProductEntity\n" +
                    "\tThe method addImage(String, String, String, boolean) in the type ProductEntity is not applicable for the arguments (null, String, String, boolean, int)\n" +
                    "\tThe method setImageToAdd(String, String, byte[], boolean) in the type ProductEntity is not applicable for the arguments (null, String, byte[], boolean, int)\n" +
                    "\tThe method setImageToAdd(String, String, byte[], boolean) in the type ProductEntity is not applicable for the arguments (String, String, null, boolean, int)\n");
        }

	private ArrayList<String> getParentCategories(PersistenceManager pm,
			MultiChannelFeedRecord record) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public ArrayList<MultiChannelFeedRecord> performFeedPriceUpdate(
			PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void performFeedRelisting(PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void performFeedRevise(PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void updateProduct(PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			int feedType) throws Exception {
		throw new Error("Unresolved compilation problem: \n" +
				"\tILogger cannot be resolved to a type\n");
	}

	@Override
	public ArrayList<MultiChannelFeedRecord> performFeedStockUpdate(
			PersistenceManager pm,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			boolean stampResults) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void preFeedProcessing(PersistenceManager pm) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void processZeroStockFeedComplete(PersistenceManager pm,
			int vendorArticleClsfnId, int vendorArticleId, int channelId) {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void postGetFeedData(PersistenceManager pm, int rootVendorArticleId,
			int feedTypeId, int dataTypeId, int groupId,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecordOptions) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Not declared in MultiChannelFeedInterface, so it cannot be reached through that type. It
	 * pairs with afterFeedOperation, which takes the same two arguments.
	 */
	public void PreFeedOperation(PersistenceManager pm, int rootVendorArticleId)
			throws Exception {
		throw new Error("Unresolved compilation problems: \n" +
                "\tThe method connect() is undefined for the type ApiFactory\n" +
                "\tILogger cannot be resolved to a type\n" +
                "\tThe method setShippingVatCode(String) is undefined for the type ITax\n" +
                "\tITag cannot be resolved to a type\n" +
                "\tThe method getTagProcessor() is undefined for the type ApiFactory\n");
	}

	/**
	 * The parent id is a boxed Integer, so a caller can pass null here where an int would not
	 * allow it.
	 */
	private void syncCategoryByTree(PersistenceManager pm,
			DefaultMutableTreeNode treeNode, Integer parentMagentoId)
			throws Exception {
            throw new Error ("Unresolved compilation problems: \n" +
                    "\tILogger cannot be resolved to a type\n" +
                    "\tILogger cannot be resolved to a type\n");
	}

	private void syncCategory(PersistenceManager pm, DataTable tbl,
			Integer parentMagentoId) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Counterpart of PreFeedOperation with the same arguments, and also not declared in
	 * MultiChannelFeedInterface.
	 */
	public void afterFeedOperation(PersistenceManager pm, int rootVendorArticleId) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void setLinkedProduct(PersistenceManager pm,
			IProduct productProcessor, int listClassClsfnDomainId) throws Exception {
		throw new Error("Unresolved compilation problem: \n");
	}

	private ArrayList<DataRow> getLinkedProductDetails(
			DataTable linkedProductSetting, String masterProductSku) {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void sendFulfilmentAcknowledge(PersistenceManager pm,
			Timestamp lastSuccessfulFeedDate) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Works on a plain Connection rather than the PersistenceManager, so it runs inside whatever
	 * transaction the caller holds on that connection.
	 */
	private void updateMagentoStampInExternalRef(Connection conn, ProductEntity product,
                int vendorArticleId) throws Exception {
		throw new Error("Unresolved compilation problems: \n" +
                "\tThe method getChannelEntityId() is undefined for the type ProductEntity.Image\n" +
                "\tThe method getEntityId() is undefined for the type ProductEntity.Image\n" +
                "\tThe method getChannelEntityId() is undefined for the type ProductEntity.Image\n" +
                "\tThe method getEntityId() is undefined for the type ProductEntity.Image\n" +
                "\tTagEntity cannot be resolved to a type\n" +
                "\tThe method getMagentoTagsToAdd() is undefined for the type ProductEntity\n" +
                "\tThe method getMagentoTagsToRemove() is undefined for the type ProductEntity\n");
	}

	/**
	 * Takes only the vendor article id and no product, unlike updateMagentoStampInExternalRef.
	 */
	private void deleteMagentoStampInExternalRef(Connection conn,
			int vendorArticleId) {
		throw new Error("Unresolved compilation problem: \n");
	}

	/**
	 * Static, so it can be called without creating a feed instance. Its only input is the
	 * persistence manager.
	 */
	public static String getTagSetsToSync(PersistenceManager pm) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private void crossReferenceCategories(PersistenceManager pm)
			throws Exception {
		throw new Error("Unresolved compilation problem: \n" +
				"\tThe method listAllCategoryIds(String) is undefined for the type ICategory\n");
	}

	private void logMessage(String message) {
            throw new Error ("Unresolved compilation problems: \n" +
                    "\tILogger cannot be resolved to a type\n" +
                    "\tILogger cannot be resolved to a type\n");
	}

	private void handleException(Exception e, String message) {
		throw new Error("Unresolved compilation problem: \n");
	}

	private int getDownloadFromNumberOfDays() {
		throw new Error("Unresolved compilation problem: \n");
	}

}
