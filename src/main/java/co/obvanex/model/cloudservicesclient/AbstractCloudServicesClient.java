package co.obvanex.model.cloudservicesclient;

/**
 * This class contains things common to all cloud services client.
 */
public class AbstractCloudServicesClient {

	/**
	 * Shared service root available to every client subclass.
	 */
	final public static String BASE_URL = "http://203.0.113.10/CloudServices";


}
