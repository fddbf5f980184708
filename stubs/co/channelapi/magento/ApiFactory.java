/*
 * Stand-in for the Magento client library's entry point (the remote Magento client and the Magento
 * shop it talks to can't be had). It opens a session on the in-memory shop kept for the website URL
 * (MagentoStore) and hands out its category, product, tax, tag and order calls. The web service
 * user and password must be given, or the login is refused; the database settings are kept for
 * the calls that would read the shop's database directly.
 */
package co.channelapi.magento;

import co.channelapi.exceptions.WebserviceLoginFailedException;

import java.util.Date;

public class ApiFactory {

	private final String websiteUrl;
	private final String webserviceUserName;
	private final String webservicePassword;
	private final ILogger logger;
	private MagentoStore store;

	public ApiFactory(String magentoVersionName, String websiteUrl, String webserviceUserName, String webservicePassword,
			String dbIp, String dbName, String dbUserName, String dbPassword, ILogger logger) throws WebserviceLoginFailedException {
		this.websiteUrl = websiteUrl;
		this.webserviceUserName = webserviceUserName;
		this.webservicePassword = webservicePassword;
		this.logger = logger;
		connect();
	}

	/**
	 * Logs in again. A missing user name or password is refused.
	 */
	public void connect() throws WebserviceLoginFailedException {
		if (webserviceUserName == null || webserviceUserName.trim().equals("") || webservicePassword == null
				|| webservicePassword.equals("")) {
			throw new WebserviceLoginFailedException("Magento web service login refused for " + websiteUrl);
		}
		store = MagentoStore.forWebsite(websiteUrl, logger);
		if (logger != null) {
			logger.log("Logged in to " + websiteUrl + " as " + webserviceUserName, new Date());
		}
	}

	public ICategory getCategoryProcessor() { return store; }
	public IProduct getProductProcessor() { return store; }
	public ITax getTaxProcessor() { return store; }
	public ITag getTagProcessor() { return store; }
	public IOrder getOrderProcessor() { return store; }
}
