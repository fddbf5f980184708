/*
 * Stand-in for a JavaPOS device service, the receipt printer and cash drawer driver that a device's
 * maker supplies (a jpos.services.POSPrinterService1xx / CashDrawerService1xx implementation). The
 * real JavaPOS controls (jpos.POSPrinter, jpos.CashDrawer of org.javapos:javapos) load it through
 * the JavaPOS config/loader from jpos.xml in the working directory, one entry per logical device
 * the till names (IRPrinter, IRCashdrawer, IRHospitalityPrinter):
 *   <JposEntry logicalName="IRPrinter">
 *     <creation factoryClass="jpos.standin.DeviceServiceFactory" serviceClass="jpos.services.POSPrinterService114"/>
 *     <vendor name="stand-in" url=""/>
 *     <jpos category="POSPrinter" version="1.14"/>
 *     <product name="stand-in receipt printer" description="records each call" url=""/>
 *     <prop name="transcript" value="IRPrinter.txt"/>     file each call is appended to, one line a call
 *     <prop name="RecLineCharsList" value="42,56"/>       initial values of the device's properties
 *     <prop name="ErrorLevel" type="Integer" value="1"/>
 *   </JposEntry>
 * A cash drawer entry (serviceClass jpos.services.CashDrawerService114) takes DrawerCloseAfterMs:
 * the drawer shuts that many ms after openDrawer (without it, it stays open).
 * The loader is told to read jpos.xml by jpos/res/jpos.properties or the system properties
 * jpos.config.regPopulatorClass=jpos.config.simple.xml.SimpleXmlRegPopulator and
 * jpos.config.populatorFile=jpos.xml.
 */
package jpos.standin;

import java.lang.reflect.Proxy;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceInstanceFactory;

public class DeviceServiceFactory implements JposServiceInstanceFactory {

	@Override
	public JposServiceInstance createInstance(String logicalName, JposEntry entry) throws JposException {
		try {
			Class<?> service = Class.forName((String) entry.getPropertyValue(JposEntry.SERVICE_CLASS_PROP_NAME));
			return (JposServiceInstance) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { service, JposServiceInstance.class }, new DeviceService(logicalName, entry, service));
		} catch (ClassNotFoundException e) {
			throw new JposException(JposConst.JPOS_E_NOSERVICE, "No service class for " + logicalName, e);
		}
	}
}
