package co.obvanex.interconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import co.obvanex.model.utils.interfaces.SiteConnectInterface;
import co.obvanex.testsupport.SoapHost;
import co.obvanex.testsupport.TestWorkDir;

/**
 * The interconnect started as the README starts it, in its own process on a till's working
 * directory (ic.ini port, the Sync service of the host SOAPCO, the update server's name pointing
 * at this machine), driven over its socket as the till and back office drive it. This machine holds
 * no licence for the sync features, so each sync cycle ends at the feature gate.
 */
public class SiteConnectStartTest {

	static String url;
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		url = SoapHost.start("");
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		TillDir.write(TestWorkDir.createFirebird("IR"), SoapHost.COMPANY, "port=" + port, "Num5SecondIntervalsBetweenSync=1");
		new File("icshutdown.yes").delete(); // no shutdown request left by the back office's optimise
		Files.write(new File("hosts").toPath(), "127.0.0.1 updates.vendor.example www.controlhost.example\n".getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void itRunsItsLoopPausesResumesAndExitsOnRequest() throws Exception {
		File out = new File("siteconnect.out");
		Process process = launch(out);
		try {
			await(out, "Download - feature not enabled", 1);
			assertEquals("OK", request("ISALIVE", port));

			assertEquals("OK", request("PAUSE", port));
			await(out, "Paused by request", 1);
			Thread.sleep(20000); // a cycle under way when the request came ends
			int cycles = count(out, "Download - feature not enabled");
			Thread.sleep(15000);
			assertEquals(cycles, count(out, "Download - feature not enabled"));

			assertEquals("OK", request("RESUME", port));
			await(out, "Download - feature not enabled", cycles + 1);

			assertEquals("OK", request("SHUTDOWN", port));
			assertTrue(process.waitFor(60, TimeUnit.SECONDS));
			assertEquals(0, process.exitValue());
		} finally {
			process.destroy();
		}
	}

	@Test
	public void aTillTheBlockListBlocksWaitsForTheHostWithoutSyncing() throws Exception {
		try (Connection config = SoapHost.mysql(SoapHost.CONFIG_DB)) {
			config.createStatement().executeUpdate("insert into blocklist values ('" + SoapHost.COMPANY + "', 'TILL1', 'BLOCK')");
		}
		File out = new File("siteconnect-blocked.out");
		Process process = launch(out);
		try {
			await(out, "Awaiting completion of blocklist instruction. Retry in", 1);
			assertEquals("OK", request("SHUTDOWN", port));
			assertTrue(process.waitFor(120, TimeUnit.SECONDS));
			assertEquals(0, count(out, "feature not enabled"));
		} finally {
			process.destroy();
			try (Connection config = SoapHost.mysql(SoapHost.CONFIG_DB)) {
				config.createStatement().executeUpdate("delete from blocklist where company_name = '" + SoapHost.COMPANY + "'");
			}
		}
	}

	@Test
	public void anAppThatTakesATenthOfASecondToAnswerIsAlive() throws Exception {
		try (ServerSocket app = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket request = app.accept()) {
					new BufferedReader(new InputStreamReader(request.getInputStream())).readLine();
					Thread.sleep(100); // busy with a sync
					request.getOutputStream().write("OK\r\n".getBytes());
				} catch (Exception e) {
				}
			}).start();
			int socket = SiteConnectInterface.SITECONNECT_SOCKET;
			SiteConnectInterface.SITECONNECT_SOCKET = app.getLocalPort();
			try {
				assertTrue(SiteConnectInterface.isAlive());
			} finally {
				SiteConnectInterface.SITECONNECT_SOCKET = socket;
			}
		}
	}

	/** java -cp ... co.obvanex.interconnect.SiteConnect in the working directory, its output to out. */
	private static Process launch(File out) throws Exception {
		return new ProcessBuilder("java", "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
				"-Djdk.net.hosts.file=hosts", "-Dir.ws.sync.url=" + url + "/axis2/services/IRInterconnectWebservice",
				SiteConnect.class.getName()).redirectErrorStream(true).redirectOutput(out).start();
	}

	/** A request as the till sends it; the answer must come within the client's read timeout, so it is asked again when it did not. */
	private static String request(String request, int port) throws Exception {
		String answer = "";
		for (int i = 0; i < 20 && "".equals(answer); i++) {
			answer = SiteConnectInterface.sendRequest(new String[] {request}, true, port);
			Thread.sleep(100);
		}
		return answer;
	}

	private static void await(File out, String line, int times) throws Exception {
		for (int i = 0; i < 240 && count(out, line) < times; i++)
			Thread.sleep(500);
		assertTrue(line, count(out, line) >= times);
	}

	private static int count(File out, String line) throws Exception {
		return new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).split(line, -1).length - 1;
	}
}
