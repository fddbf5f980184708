package co.obvanex.model.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.util.Arrays;

import javax.xml.namespace.QName;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.apache.axis.encoding.ser.BeanDeserializerFactory;
import org.apache.axis.encoding.ser.BeanSerializerFactory;
import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.model.webservice.CarriageRegion;
import co.obvanex.testsupport.SoapHost;

/**
 * WebService, WebServiceAxis1 and WebService_OLD deployed on Axis 1 in the webapp, called over
 * HTTP with Axis 1's client.
 */
public class WebServiceSoapTest {

	private static String url;

	@BeforeClass
	public static void start() throws Exception {
		url = SoapHost.start("");
		try (Connection c = SoapHost.mysql(SoapHost.WEB_DB)) {
			c.createStatement().executeUpdate("insert into domain_data (domain_id, domain_description, domain_type_domain_id, domain_value, domain_value1)"
					+ " values (1901, 'Islands', 19, 4.5, 0)");
		}
		try (Connection c = SoapHost.hostDb()) {
			c.createStatement().executeUpdate("insert into vendor_article_site (vendor_article_site_id, vendor_article_id, site_id, quantity) values (900, 6, 11, 7)");
		}
	}

	private static Object call(String service, String operation, Object... args) throws Exception {
		Call call = (Call) new Service().createCall();
		call.setTargetEndpointAddress(url + "/services/" + service);
		call.setOperationName(new QName("", operation));
		call.registerTypeMapping(CarriageRegion.class, new QName("http://webservice.model.obvanex.co", "CarriageRegion"),
				BeanSerializerFactory.class, BeanDeserializerFactory.class);
		return call.invoke(args);
	}

	@Test
	public void webServiceAnswersCarriageRegionsFromTheWebDatabaseAndShopStockFromTheCompanyDatabase() throws Exception {
		assertTrue(Arrays.asList((Object[]) call("WebService", "getCarriageRegionsMap", ";")).contains("1901;Islands;4.5;0.0"));
		assertEquals("Shop:7", call("WebService", "getSiteQuantityMapUsingId", 6));
	}

	@Test
	public void webServiceOldAnswersCarriageRegionsAsBeans() throws Exception {
		Object[] regions = (Object[]) call("WebService_OLD", "getCarriageRegions");
		CarriageRegion last = (CarriageRegion) regions[regions.length - 1];
		assertEquals(1901, last.getId());
		assertEquals("Islands", last.getName());
	}
}
