/*
 * A client type built on AbstractCloudServicesClient, so it inherits the public BASE_URL constant,
 * and it holds a Service handle, a batch counter and two long sync fields. The constructor is
 * private, so no other class can create it with new, and getInstance is its public static entry
 * point beside the static instance field.
 */
package co.obvanex.model.cloudservicesclient;

import co.obvanex.persistence.PersistenceManager;

import unnamed.Service;

public class BlackBoxRestClient extends AbstractCloudServicesClient{
	
	private Service barcodeCloudWebService;
	private static BlackBoxRestClient instance;
	/**
	 * Both start at zero, so until something stamps them the last run and the period read as 0.
	 */
	private long syncBlackBoxVendorQtyLastExecuteTimeStamp = 0;
	private long syncBlackBoxVendorQtyPeriod = 0;
	private int batchCount;

	/**
	 * Public and static, so other classes read this fixed token without needing an instance.
	 */
	public  static final String BARCODE_IMPORT_TOKEN = 
		"::@----Intelligent Retail Barcode Cloud Token----^%$&/@::";
	
	private BlackBoxRestClient() {
		super();
		throw new Error("Unresolved compilation problems: \n\tThe import org.apache.cxf cannot be resolved\n\tThe import co.ir cannot be resolved\n\tThe import co.ir cannot be resolved\n\tService cannot be resolved to a type\n\tService cannot be resolved to a type\n\tService cannot be resolved to a type\n\tJAXRSClientFactory cannot be resolved\n\tService cannot be resolved to a type\n\tArticleDetailBean cannot be resolved to a type\n\tService cannot be resolved to a type\n");
	}

	public static BlackBoxRestClient getInstance() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void updateQtyForBlackBoxVendors(PersistenceManager pm){
		throw new Error("Unresolved compilation problems: \n\tArticleDetailBean cannot be resolved to a type\n\tService cannot be resolved to a type\n");
	}

	public boolean isAllowedToSync(){
		throw new Error("Unresolved compilation problem: \n");
	}
	private void stampSyncBlackBoxVendorQtyLastExecuteTimeStamp(){
		throw new Error("Unresolved compilation problem: \n");
	}
}
