/*
 * Seeds the web database and the host database once, then calls three SOAP services (WebService,
 * WebService_OLD, WebServiceAxis1) over HTTP through Axis 1's dynamic Call and checks what they
 * answer. Each test reads its answer either from the returned value, deserialized into the model's
 * beans, or from the rows an order leaves in the web database. The static url set in start is
 * shared through call, so start must run before any test. Seeded rows are never removed, and the
 * tests rely on them: region 1901, product 301 with code SOAP-MUG and its barcode, and order 990
 * with three tracking stages.
 */
package co.obvanex.model.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Arrays;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.model.webservice.CarriageRegion;
import co.obvanex.model.webservice.Product;
import co.obvanex.model.webservice.StatusCode;
import co.obvanex.testsupport.SoapHost;

/**
 * WebService, WebServiceAxis1 and WebService_OLD deployed on Axis 1 in the webapp, called over
 * HTTP with Axis 1's client.
 */
public class WebServiceSoapTest {

	/**
	 * Base address of the host that SoapHost.start returns; call appends "/services/" and the
	 * service name to it.
	 */
	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		url = SoapHost.start("");
		// The web database gets the rows the tests look up: carriage region 1901, article and
		// vendor article 301 (price 8.50, barcode 5000000000301), its classification row and the
		// tracking stages of order 990.
		try (Connection c = SoapHost.mysql(SoapHost.WEB_DB)) {
			c.createStatement().executeUpdate("insert into domain_data (domain_id, domain_description, domain_type_domain_id, domain_value, domain_value1)"
					+ " values (1901, 'Islands', 19, 4.5, 0)");
			c.createStatement().executeUpdate("insert into article (article_id, article_type_domain_id, carriage_band_domain_id, weight) values (301, 1010, 1500, 0.4)");
			c.createStatement().executeUpdate("insert into vendor_article (vendor_article_id, vendor_id, article_id, vendor_article_code, description, short_description,"
					+ " vat_code_domain_id, preferred_vendor_article_id, rrp, price, order_type_domain_id, quantity, barcode)"
					+ " values (301, 1, 301, 'SOAP-MUG', 'A stoneware mug.', 'Soap Mug', 1061, 301, 10.00, 8.50, 5050, 10, '5000000000301')");
			// Links vendor article 301 to 2 in vendor_article_clsfn.
			c.createStatement().executeUpdate("insert into vendor_article_clsfn (vendor_article_clsfn_id, vendor_article_id1, vendor_article_id2) values (301, 2, 301)");
			// an order's stages so far
			for (int stage : new int[] {100110, 100120, 100130}) {
				// Three stages for transaction 990; trackOrder is expected to answer the last of
				// them, 100130.
				c.createStatement().executeUpdate("insert into order_tracking (transaction_id, order_tracking_type_domain_id) values (990, " + stage + ")");
			}
		}
		// This stock row goes into the host database rather than the web database;
		// getSiteQuantityMapUsingId answers "Shop:7" for vendor article 6 from it.
		try (Connection c = SoapHost.hostDb()) {
			c.createStatement().executeUpdate("insert into vendor_article_site (vendor_article_site_id, vendor_article_id, site_id, quantity) values (900, 6, 11, 7)");
		}
	}

	/**
	 * Builds a new Call for every invocation, so no state carries over between tests.
	 */
	private static Object call(String service, String operation, Object... args) throws Exception {
		Call call = (Call) new Service().createCall();
		call.setTargetEndpointAddress(url + "/services/" + service);
		call.setOperationName(new QName("", operation));
		// The three registrations map the model's bean classes to their XML types, so replies of
		// those types come back as Product, CarriageRegion and StatusCode instances, which the
		// tests' casts need.
		call.registerTypeMapping(Product.class, new QName("http://webservice.model.obvanex.co", "Product"),
				BeanSerializerFactory.class, BeanDeserializerFactory.class);
		call.registerTypeMapping(CarriageRegion.class, new QName("http://webservice.model.obvanex.co", "CarriageRegion"),
				BeanSerializerFactory.class, BeanDeserializerFactory.class);
		call.registerTypeMapping(StatusCode.class, new QName("http://webservice.model.obvanex.co", "StatusCode"),
				BeanSerializerFactory.class, BeanDeserializerFactory.class);
		// Returns the deserialized result; a fault raised by the service surfaces here as an
		// AxisFault.
		return call.invoke(args);
	}

	@Test
	public void webServiceAnswersCarriageRegionsFromTheWebDatabaseAndShopStockFromTheCompanyDatabase() throws Exception {
		// With ";" as delimiter each region is one string of id, name and the two values; region
		// 1901, seeded with 4.5 and 0, comes back as "1901;Islands;4.5;0.0".
		assertTrue(Arrays.asList((Object[]) call("WebService", "getCarriageRegionsMap", ";")).contains("1901;Islands;4.5;0.0"));
		assertEquals("Shop:7", call("WebService", "getSiteQuantityMapUsingId", 6));
	}

	@Test
	public void webServiceOldAnswersCarriageRegionsAsBeans() throws Exception {
		// The test relies on the seeded region being the last bean in the array.
		Object[] regions = (Object[]) call("WebService_OLD", "getCarriageRegions");
		CarriageRegion last = (CarriageRegion) regions[regions.length - 1];
		assertEquals(1901, last.getId());
		assertEquals("Islands", last.getName());
	}

	@Test
	public void webServiceAxis1LooksAProductUpByItsCodeAndFaultsOnAnUnknownCode() throws Exception {
		Product product = (Product) call("WebServiceAxis1", "getProductUsingCode", "SOAP-MUG");
		assertEquals(301, product.getId());
		assertEquals("Soap Mug", product.getShortDescription());
		// The price is a float, so it is compared to 8.5 within 0.001.
		assertEquals(8.5f, product.getPrice(), 0.001);
		try {
			call("WebServiceAxis1", "getProductUsingCode", "NO-SUCH");
			fail("no such product");
		} catch (AxisFault expected) {
			// The service's message for the unknown code reaches the client inside the fault
			// string.
			assertTrue(expected.getFaultString().contains("Cannot find product for NO-SUCH"));
		}
	}

	@Test
	public void webServiceAxis1TracksAnOrderToItsLatestStage() throws Exception {
		StatusCode status = (StatusCode) call("WebServiceAxis1", "trackOrder", 990);
		assertEquals(100130, status.getCode());
		assertEquals("Payment Authorised", status.getDescription());
	}

	@Test
	public void webServiceAxis1TakesAnOrderLineGivenByItsBarcodeOnly() throws Exception {
		// The line "|5000000000301|1|8.50|0" has an empty code and 0 as id, so only the barcode
		// identifies the product; the delimiter is passed escaped, as the regular expression for a
		// literal pipe.
		int orderId = (Integer) call("WebServiceAxis1", "submitCompletedOrderUsingDelimeter", 8.5f, 3.0f, new String[] {"Bob Buyer", "bob@example.org"},
				new String[] {"1 High St||Oxford|Oxon|United Kingdom|OX1 1AA|01865 000000", "2 Low Rd||Oxford|Oxon|United Kingdom|OX1 2BB|01865 000001"},
				new String[] {"|5000000000301|1|8.50|0"}, "\\|");
		try (Connection c = SoapHost.mysql(SoapHost.WEB_DB)) {
			// The stored line must carry vendor article 301, which only the barcode could have
			// supplied.
			ResultSet rs = c.createStatement().executeQuery("select vendor_article_id from transaction_line where transaction_id = " + orderId);
			assertTrue(rs.next());
			assertEquals(301, rs.getInt(1));
		}
	}

	@Test
	public void webServiceSubmitsAnOrderOfANewCustomerIntoTheWebDatabase() throws Exception {
		// Total 20.00 and delivery 3.00 for a new customer; the line names SOAP-MUG by code,
		// barcode and id 301, quantity 2 at 17.00.
		int orderId = (Integer) call("WebService", "submitCompletedOrderUsingDelimeter", 20.0f, 3.0f,
				new String[] {"Ann Buyer", "ann@example.org"},
				new String[] {"1 High St||Oxford|Oxon|United Kingdom|OX1 1AA|01865 000000", "2 Low Rd||Oxford|Oxon|United Kingdom|OX1 2BB|01865 000001"},
				new String[] {"SOAP-MUG|5000000000301|2|17.00|301"}, "\\|");
		try (Connection c = SoapHost.mysql(SoapHost.WEB_DB)) {
			// Joins the header to its line and to the customer through object_id, so one row
			// proves the order, its line and the newly created customer together.
			ResultSet rs = c.createStatement().executeQuery("select h.total, h.delivery_charge, l.vendor_article_id, l.quantity, cu.email_address"
					+ " from transaction_hdr h join transaction_line l on l.transaction_id = h.transaction_id join customer cu on cu.customer_id = h.object_id"
					+ " where h.transaction_id = " + orderId);
			assertTrue(rs.next());
			assertEquals(20.0, rs.getDouble(1), 0.001);
			assertEquals(3.0, rs.getDouble(2), 0.001);
			assertEquals(301, rs.getInt(3));
			assertEquals(2, rs.getInt(4));
			assertEquals("ann@example.org", rs.getString(5));
		}
	}
}
