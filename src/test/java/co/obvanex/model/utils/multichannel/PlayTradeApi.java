/*
 * Runs an HTTPS server on a free loopback port that answers the trade API's calls from the maps
 * below. In front of it sits a plain-socket CONNECT tunnel, and the JVM's https.proxyHost and
 * https.proxyPort are pointed at that tunnel. The constructor makes a fresh self-signed key pair
 * with keytool and serves TLS with it. It also installs a default HttpsURLConnection socket
 * factory that trusts only that key store, so HttpsURLConnections opened afterwards go through the
 * tunnel and accept only this server. Tests fill reports, batches and errorLogs before a feed run
 * and can read uploads after it.
 */
package co.obvanex.model.utils.multichannel;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Play.com's trade API (https://api.playtrade.com, closed) on this machine for the tests: the
 * seller's order reports and the catalogue uploads' batches with their error logs, answered
 * from what the test puts in and the feed sends. The JDK's https.proxyHost points the host at a
 * local tunnel to it; its certificate, made here by keytool, is the one the test trusts.
 */
final class PlayTradeApi {

	/** Order report rows by report id, tab-separated as Play writes them. */
	final Map<String, List<String>> reports = new LinkedHashMap<String, List<String>>();
	/** Batches by id: their status line and their error log rows. */
	final Map<Long, String> batches = new LinkedHashMap<Long, String>();
	/**
	 * Error log rows by batch id: record number, SKU, error type and message, tab-separated. A
	 * batch with no entry gets a log holding only its header lines.
	 */
	final Map<Long, List<String>> errorLogs = new LinkedHashMap<Long, List<String>>();
	/**
	 * Request body of each CatalogUploadAddModifyDelete call, in arrival order.
	 */
	final List<String> uploads = new ArrayList<String>();

	PlayTradeApi() throws Exception {
		File keyStoreFile = new File("playtrade.p12");
		// keytool -genkeypair fails when the alias already exists in the store, so a file left by
		// an earlier run is removed first; when no file exists, delete just returns false.
		keyStoreFile.delete();
		// The certificate names the host both as CN and as a DNS subject alternative name, so
		// client host name checks pass for connections reaching this server through the tunnel; it
		// is valid for two days.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "playtrade",
				"-dname", "CN=api.playtrade.com", "-ext", "SAN=dns:api.playtrade.com", "-validity", "2", "-storetype", "PKCS12", "-keystore",
				keyStoreFile.getPath(), "-storepass", "playtrade", "-keypass", "playtrade").inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IllegalStateException("keytool failed");
		}
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStoreFile)) {
			keyStore.load(in, "playtrade".toCharArray());
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(keyStore, "playtrade".toCharArray());
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// The same store is the server's key material and the clients' only trust anchor.
		trust.init(keyStore);
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(keys.getKeyManagers(), null, null);
		SSLContext clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, trust.getTrustManagers(), null);
		// Applies JVM wide to HttpsURLConnection instances created after this call.
		HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());

		// Port 0 takes any free port, read back below for the tunnel to connect to.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		server.createContext("/", this::answer);
		server.start();
		int port = server.getAddress().getPort();

		ServerSocket tunnel = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
		Thread acceptor = new Thread(() -> {
			// Handles one client at a time only up to the CONNECT reply; the copying runs on
			// pipe's threads, so the loop returns to accept the next client.
			while (true) {
				try {
					Socket client = tunnel.accept();
					// the CONNECT request and its headers, up to the empty line
					InputStream in = client.getInputStream();
					byte[] end = "\r\n\r\n".getBytes("US-ASCII");
					// matched counts how much of CR LF CR LF has just been read, and a mismatching
					// CR restarts it at 1 because it can begin the terminator. For CR LF CR CR LF
					// CR LF, matched goes 1, 2, 3, back to 1 at the second CR, then 2, 3, 4 and
					// stops.
					for (int c, matched = 0; matched < end.length && (c = in.read()) != -1;) {
						matched = c == end[matched] ? matched + 1 : (c == '\r' ? 1 : 0);
					}
					// After this reply the client starts its TLS handshake, which the pipes hand
					// to the HTTPS server unread, so the client checks that server's certificate.
					client.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes("US-ASCII"));
					Socket upstream = new Socket("127.0.0.1", port);
					// The headers were consumed byte by byte without buffering, so in still holds
					// every byte the client sends next.
					pipe(in, upstream.getOutputStream());
					pipe(upstream.getInputStream(), client.getOutputStream());
				} catch (Exception e) {
					// Any failure, including one from accept, ends the acceptor thread for good.
					return;
				}
			}
		});
		// Daemon, so the endless loop does not keep the JVM alive after the tests.
		acceptor.setDaemon(true);
		acceptor.start();
		// Set only after the tunnel is listening; they apply to HTTPS URL connections opened from
		// now on.
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + tunnel.getLocalPort());
	}

	/**
	 * Copies on a daemon thread until end of stream, flushing each chunk so short TLS records are
	 * not held back, then closes the destination. Closing a socket's stream closes that socket.
	 * Exceptions end the copy silently.
	 */
	private static void pipe(InputStream from, OutputStream to) {
		Thread thread = new Thread(() -> {
			byte[] buffer = new byte[8192];
			try {
				for (int n; (n = from.read(buffer)) > 0;) {
					to.write(buffer, 0, n);
					to.flush();
				}
				to.close();
			} catch (Exception e) {
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	/**
	 * Checks Basic authorisation, picks the reply by how the request path ends, builds it from the
	 * maps and sends it as UTF-8 with status 200. Because the method is synchronized, this
	 * instance answers one exchange at a time. Exceptions are printed, not rethrown.
	 */
	private synchronized void answer(HttpExchange exchange) {
		try {
			String call = exchange.getRequestURI().getPath();
			// The body is read in full first, though only catalogue uploads use it.
			String body = new String(readAll(exchange.getRequestBody()), "UTF-8");
			String reply;
			String seller = "Basic " + java.util.Base64.getEncoder().encodeToString("play-user@seller.example:PLAY_API_PASSWORD".getBytes("UTF-8"));
			// A missing or different Authorization value gets 401; a length of -1 means no
			// response body.
			if (!seller.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				exchange.sendResponseHeaders(401, -1);
				exchange.close();
				return;
			}
			if (call.endsWith("/GetReportStatus")) {
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<Reports>");
				for (String id : reports.keySet()) {
					// Each stored report is listed as a complete Order report, in insertion order
					// because the map is linked.
					xml.append("<Report>reportname=Order status=Complete reportid=").append(id).append("</Report>");
				}
				reply = xml.append("</Reports>").toString();
			} else if (call.endsWith("/DownloadReport")) {
				// The report id comes from the ReportID request header; an unknown id gives an
				// empty reply.
				List<String> rows = reports.get(exchange.getRequestHeaders().getFirst("ReportID"));
				reply = rows == null ? "" : String.join("\r\n", rows) + "\r\n";
			} else if (call.endsWith("/GetStatus")) {
				StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<Batches>");
				// Every batch's status line is listed whatever the request asks, in insertion
				// order.
				for (String batch : batches.values()) {
					xml.append("<Batch>").append(batch).append("</Batch>");
				}
				reply = xml.append("</Batches>").toString();
			} else if (call.endsWith("/DownloadErrorLog")) {
				long batchId = Long.parseLong(exchange.getRequestHeaders().getFirst("BatchId"));
				// The reply is a title line, the column header line and the batch's rows, each
				// ended by CRLF.
				reply = "Error log of batch " + batchId + "\r\nrecord-number\tsku\terror-type\terror-message\r\n"
						+ String.join("\r\n", errorLogs.getOrDefault(batchId, new ArrayList<String>())) + "\r\n";
			} else if (call.endsWith("/CatalogUploadAddModifyDelete")) {
				uploads.add(body);
				reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\r\n<Success>SUCCESS</Success>";
			} else {
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			byte[] bytes = reply.getBytes("UTF-8");
			// A length of zero would announce a chunked body, so an empty reply is sent with -1
			// and no body.
			exchange.sendResponseHeaders(200, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reads until read reports end of stream, collecting every chunk in order.
	 */
	private static byte[] readAll(InputStream in) throws Exception {
		java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
