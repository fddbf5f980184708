/*
 * A client type built on AbstractCloudServicesClient, whose public BASE_URL constant it inherits,
 * holding one Service handle. The private constructor means no other class can create it with new,
 * so getInstance is the public static entry point beside the static instance field, and
 * updateQtyForThirdParty works on whatever PersistenceManager the caller passes in.
 */
package co.obvanex.model.cloudservicesclient;

import co.obvanex.persistence.PersistenceManager;

import unnamed.Service;

public class ThirdPartyStockQtyRestClient extends AbstractCloudServicesClient {
	
	private  Service service;
	private static ThirdPartyStockQtyRestClient instance;

	private ThirdPartyStockQtyRestClient() {
		super();
		throw new Error("Unresolved compilation problems: \n\tThe import org.apache.cxf cannot be resolved\n\tThe import co.ir cannot be resolved\n\tThe import co.ir cannot be resolved\n\tThe import co.ir cannot be resolved\n\tService cannot be resolved to a type\n\tService cannot be resolved to a type\n\tService cannot be resolved to a type\n\tJAXRSClientFactory cannot be resolved\n\tService cannot be resolved to a type\n\tArticleDetailBean cannot be resolved to a type\n\tService cannot be resolved to a type\n\tArticleDetailBean cannot be resolved to a type\n\tService cannot be resolved to a type\n\tStringHelper cannot be resolved\n");
	}
	
	public static ThirdPartyStockQtyRestClient getInstance() {
		throw new Error("Unresolved compilation problem: \n");
	}
		
	public void updateQtyForThirdParty(PersistenceManager pm){
		throw new Error("Unresolved compilation problems: \n\tArticleDetailBean cannot be resolved to a type\n\tService cannot be resolved to a type\n\tArticleDetailBean cannot be resolved to a type\n\tService cannot be resolved to a type\n\tStringHelper cannot be resolved\n");
	}
}
