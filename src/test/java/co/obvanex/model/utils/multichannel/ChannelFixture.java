package co.obvanex.model.utils.multichannel;

import co.obvanex.interconnect.SiteConnect;
import co.obvanex.model.dataexchange.service.RackSpaceCloudHelper;
import co.obvanex.model.website.XML.XMLParseHelper;
import co.obvanex.persistence.AbstractPersistenceObject;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemOption;
import co.obvanex.testsupport.TestWorkDir;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.stream.Stream;

/**
 * A company database with a channel and products on it, in a working directory holding the
 * channel files of example/ and an ic.ini, as the interconnect finds them when it runs a feed. The
 * image host the feeds check the pictures on serves the Cloud Files store on this machine: the
 * JDK's http.proxyHost points the host names at it.
 */
final class ChannelFixture {

	static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0, 0, 0};

	final PersistenceManager pm;
	final SiteConnect siteConnect;
	int channelId;
	int rootId;
	String channelName;

	private static HttpServer imageHost;

	ChannelFixture(String database, String... icIni) throws Exception {
		pm = TestWorkDir.startLocal(database);
		copy(new File(TestWorkDir.PROJECT, "example/formats/channels").toPath(), new File("formats/channels").toPath());
		Files.copy(new File(TestWorkDir.PROJECT, "example/eBayMandatoryItemSpecifics.txt").toPath(), new File("eBayMandatoryItemSpecifics.txt").toPath(),
				StandardCopyOption.REPLACE_EXISTING);
		Files.write(new File("ic.ini").toPath(), String.join("\n", icIni).getBytes("UTF-8"));
		// the feed folders SiteConnectFeedManager makes on its first pass
		new File("feed/response").mkdirs();
		siteConnect = new SiteConnect(false, null);
		serveImages();
	}

	/**
	 * A channel whose root article sits under the web brochure (2), whose channel document names
	 * the master file, and whose orders are fulfilled from the web site (10) and so from the shop.
	 */
	void createChannel(String name, String masterFile) throws Exception {
		channelName = name;
		rootId = addArticle(2, 1013, name, name, 0, 0);
		XMLParseHelper.writeXMLStringToBlob(pm.getConnection(), rootId, "<channel-document><static><channel-name>" + name
				+ "</channel-name><channel-master-file-location>" + masterFile + "</channel-master-file-location></static></channel-document>");
		channelId = insert("channel", "channel_name", name, "channel_code", name.substring(0, 3).toUpperCase(), "channel_type_domain_id", 1010);
		insert("channel_clsfn", "channel_id", channelId, "object_id", rootId, "channel_clsfn_domain_id", 2001, "channel_type_domain_id", 3001);
		insert("channel_clsfn", "channel_id", channelId, "object_id", 10, "channel_clsfn_domain_id", 2000, "channel_type_domain_id", 3000);
		pm.commit();
	}

	/** A category of the channel, mapped to the channel's own category id. */
	int addCategory(int parentId, String name, long channelCategoryId) throws Exception {
		int categoryId = addArticle(parentId, 1013, name, name, 0, 0);
		insert("vendor_article_channel", "vendor_article_id", categoryId, "vendor_article_clsfn_id", clsfnId(categoryId), "channel_id", channelId,
				"batch_item_id", "" + channelCategoryId);
		pm.commit();
		return categoryId;
	}

	/**
	 * A product with its picture in the Cloud Files store and quantity in stock at the shop (11).
	 */
	int addProduct(int parentId, String code, String description, double price, int quantity) throws Exception {
		int pictureId = insertBlob(PNG);
		new RackSpaceCloudHelper(companyName()).uploadFiles(PNG, pictureId + ".png");
		int productId = addArticle(parentId, 1010, code, description, price, pictureId);
		setStock(productId, quantity);
		return productId;
	}

	/** An option of a product under the option header (created when missing), with its stock. */
	int addOption(int productId, String header, String option, String code, double price, int quantity) throws Exception {
		int headerId = scalar("select option_hdr_id from option_hdr where description = '" + header + "'");
		if (headerId == 0) {
			headerId = insert("option_hdr", "description", header);
		}
		int optionId = insert("option_data", "option_hdr_id", headerId, "description", option);
		int optionArticleId = addArticle(productId, 1016, code, option, price, 0);
		update("update vendor_article_clsfn set option_id = ? where vendor_article_id2 = ?", optionId, optionArticleId);
		setStock(optionArticleId, quantity);
		return optionArticleId;
	}

	void setStock(int vendorArticleId, int quantity) throws Exception {
		if (update("update vendor_article_site set quantity = ? where vendor_article_id = ? and site_id = 11", quantity, vendorArticleId) == 0) {
			insert("vendor_article_site", "vendor_article_id", vendorArticleId, "site_id", 11, "quantity", quantity);
		}
		pm.commit();
	}

	int addArticle(int parentId, int type, String code, String description, double price, int pictureId) throws Exception {
		int articleId = insert("article", "article_type_domain_id", type, "carriage_band_domain_id", 1500, "picture_blob_storage_id",
				pictureId == 0 ? null : pictureId);
		int vendorArticleId = insert("vendor_article", "vendor_id", 1, "article_id", articleId, "vendor_article_code", code, "description", description,
				"short_description", description, "vat_code_domain_id", 1061, "price", price, "order_type_domain_id", 5050);
		update("update vendor_article set preferred_vendor_article_id = ? where vendor_article_id = ?", vendorArticleId, vendorArticleId);
		insert("vendor_article_clsfn", "vendor_article_id1", parentId, "vendor_article_id2", vendorArticleId);
		pm.commit();
		return vendorArticleId;
	}

	/** The classification of the article under the channel (its parent's link to it). */
	int clsfnId(int vendorArticleId) throws Exception {
		return scalar("select vendor_article_clsfn_id from vendor_article_clsfn where vendor_article_id2 = " + vendorArticleId);
	}

	/**
	 * The article's listing on the channel, its newest row of a listing step (new, relist, revise)
	 * that is not expired: batch id, batch item id, channel SKU, response status and the status
	 * message.
	 */
	String[] channelRow(int vendorArticleId) throws Exception {
		ResultSet rs = pm.getConnection().createStatement().executeQuery("select batch_id, batch_item_id, channel_sku, response_status, last_submit_status"
				+ " from vendor_article_channel where channel_id = " + channelId + " and vendor_article_clsfn_id = " + clsfnId(vendorArticleId)
				+ " and feed_type_id in (8, 9, 10) and response_status <> '3' order by vendor_article_channel_id desc");
		return rs.next() ? new String[] {rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)} : null;
	}

	/** The order despatched by a carrier with a tracking number, as the order's last status. */
	void despatch(int transactionId, int carrierId, String carrier, String trackingNumber) throws Exception {
		update("insert into domain_data (domain_id, domain_description, domain_type_domain_id) values (?, ?, 86)", carrierId, carrier);
		insert("transaction_ref", "transaction_id", transactionId, "ref_type_domain_id", 7850, "ref_domain_id", carrierId, "ref_code", trackingNumber);
		pm.getOrderTracking().promote(pm.getConnection(), transactionId, 100150);
		pm.commit();
	}

	/** The article of the transaction's line of that quantity. */
	int lineArticle(int transactionId, int quantity) throws Exception {
		return scalar("select vendor_article_id from transaction_line where transaction_id = " + transactionId + " and vendor_article_id is not null"
				+ " and quantity = " + quantity);
	}

	int insert(String table, Object... columnsAndValues) throws Exception {
		Statement stmt = pm.getConnection().createStatement();
		int id = AbstractPersistenceObject.getGeneratedId(stmt, "gen_" + table + "_id");
		stmt.close();
		StringBuilder columns = new StringBuilder(table.equals("option_data") ? "option_id" : table + "_id");
		StringBuilder marks = new StringBuilder("?");
		for (int i = 0; i < columnsAndValues.length; i += 2) {
			columns.append(", ").append(columnsAndValues[i]);
			marks.append(", ?");
		}
		Object[] values = new Object[columnsAndValues.length / 2 + 1];
		values[0] = id;
		for (int i = 1; i < values.length; i++) {
			values[i] = columnsAndValues[i * 2 - 1];
		}
		update("insert into " + table + " (" + columns + ") values (" + marks + ")", values);
		return id;
	}

	int update(String sql, Object... values) throws Exception {
		PreparedStatement ps = pm.getConnection().prepareStatement(sql);
		for (int i = 0; i < values.length; i++) {
			ps.setObject(i + 1, values[i]);
		}
		int count = ps.executeUpdate();
		ps.close();
		return count;
	}

	int scalar(String sql) throws Exception {
		ResultSet rs = pm.getConnection().createStatement().executeQuery(sql);
		return rs.next() ? rs.getInt(1) : 0;
	}

	private int insertBlob(byte[] bytes) throws Exception {
		return insert("blob_storage", "blob_item", bytes);
	}

	static String companyName() throws Exception {
		return SystemOption.getConfigToken("name=\"Company Unique Name\"", new String(Files.readAllBytes(new File("configuration.tex").toPath()), "UTF-8"));
	}

	private static void copy(Path from, Path to) throws Exception {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}

	/**
	 * The public host of the Cloud Files containers: http://images.mediahost.example/container/file
	 * answers the file of the local store.
	 */
	private static synchronized void serveImages() throws Exception {
		if (imageHost != null) {
			return;
		}
		imageHost = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		imageHost.createContext("/", exchange -> {
			File file = new File("cloudfiles", exchange.getRequestURI().getPath());
			if (!"images.mediahost.example".equals(exchange.getRequestURI().getHost())) {
				file = new File("none");
			}
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length == 0 ? -1 : body.length);
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		});
		imageHost.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", "" + imageHost.getAddress().getPort());
	}
}
