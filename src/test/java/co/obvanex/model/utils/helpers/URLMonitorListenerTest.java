/*
 * Sends the URL monitor's listener two status reports for one server, one site up and one down,
 * with the monitor itself made to report not alive, and checks the HTML status page it writes into
 * a working folder.
 */
package co.obvanex.model.utils.helpers;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.Test;

/** The URL monitor's status page, urlmonitor.html, as the monitor's listener writes it after each site checked. */
public class URLMonitorListenerTest {

	@Test
	public void oneSiteDownPastTheThresholdAsksForAction() throws Exception {
		// The anonymous subclass makes isAlive answer false; the rest of the monitor's setup is
		// empty lists, nulls and false.
		URLMonitor monitor = new URLMonitor(new ArrayList<String>(), new ArrayList<String>(), new ArrayList<ArrayList>(), null, null, null, false, null) {
			public boolean isAlive() {
				return false;
			}
		};
		File dir = new File("urlmonitor").getAbsoluteFile();
		dir.mkdirs();
		// basePath is the folder the listener writes urlmonitor.html into, so the page is read
		// back from this same folder below.
		monitor.basePath = dir.getPath();
		URLMonitorListener listener = new URLMonitorListener(monitor);

		listener.updateSiteStatus("web1", "shop-a.example", true, false, 0.5f, null, null, "web1", null, 0);
		// Only this second report is not up and carries an error message, so it is the one site
		// the page is expected to count as down.
		listener.updateSiteStatus("web1", "shop-b.example", false, false, 0f, null, null, "web1", "Connection refused", 400000);

		String page = new String(Files.readAllBytes(new File(dir, "urlmonitor.html").toPath()));
		assertTrue(page, page.contains("GLOBAL STATUS: ACTION REQUIRED"));
		assertTrue(page, page.contains("<td>web1</td><td>SITE DOWN (1 website)</td>"));
	}
}
