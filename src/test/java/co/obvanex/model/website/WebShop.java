package co.obvanex.model.website;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.SecureRequestCustomizer;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.ssl.SslContextFactory;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

import com.icegreen.greenmail.util.GreenMail;

import jakarta.mail.Message;
import jakarta.mail.internet.MimeMessage;

import co.obvanex.testsupport.TestWorkDir;

/**
 * The shipped webapp (src/main/webapp) copied into the working directory with its database.xml
 * pointing at a fresh MariaDB web database (shipped schema, seed and shop rows), served by Jetty
 * on an ephemeral port of localhost; an SMTP server (GreenMail) on localhost that takes the mails
 * of MailHelper; and a shopper: an HTTP client that keeps its session cookie.
 */
public final class WebShop {

	public final String db;
	public final File dir;
	final Server server;
	final WebAppContext context;
	public final GreenMail mail;
	public final String url;
	String cookie;

	public WebShop(String db) throws Exception {
		this(db, true);
	}

	/** Without the shop's rows, the web database is as create-mysql.sh makes it. */
	public WebShop(String db, boolean shopRows) throws Exception {
		this.db = db;
		// the mail server of MailHelper (its JavaMail setting mail.smtp.host/port)
		mail = TestWorkDir.startMailServer();
		TestWorkDir.createMysql(db);
		if (shopRows) try (Connection conn = mysql(); java.sql.Statement stmt = conn.createStatement()) {
			for (String sql : new String(Files.readAllBytes(new File(TestWorkDir.DB_SCRIPTS, "mysql/shop.sql").toPath()), StandardCharsets.UTF_8)
					.replaceAll("(?m)^--.*$", "").split(";\\s*\n")) {
				if (!sql.trim().isEmpty()) stmt.execute(sql);
			}
		}
		dir = new File(db).getAbsoluteFile();
		copy(new File(TestWorkDir.PROJECT, "src/main/webapp").toPath(), dir.toPath());
		Path settings = new File(dir, "database.xml").toPath();
		Files.write(settings, new String(Files.readAllBytes(settings), StandardCharsets.UTF_8).replace("/obvanex_web?", "/" + db + "?").getBytes(StandardCharsets.UTF_8));

		System.setProperty("java.awt.headless", "true");
		server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("localhost");
		server.addConnector(connector);
		Configuration.ClassList.setServerDefault(server).addBefore("org.eclipse.jetty.webapp.JettyWebXmlConfiguration", AnnotationConfiguration.class.getName());
		context = new WebAppContext(dir.getPath(), "/");
		context.setParentLoaderPriority(true);
		server.setHandler(context);
		server.start();
		url = "http://localhost:" + connector.getLocalPort() + "/";
		// the URL monitor (started with the site, reading its settings on each pass) watches this shop
		Path monitor = new File(dir, "urlmonitor1.xml").toPath();
		Files.write(monitor, new String(Files.readAllBytes(monitor), StandardCharsets.UTF_8).replace("localhost:8080", "localhost:" + connector.getLocalPort()).getBytes(StandardCharsets.UTF_8));
	}

	/** The site the webapp started (its application attribute). */
	public WebSite website() {
		return (WebSite) context.getServletContext().getAttribute("website");
	}

	/**
	 * Serves the webapp over https as host too, to the https clients of this JVM: the JDK's
	 * https.proxyHost points at a local tunnel to the https port, whose certificate for host, made
	 * here by keytool, is the one they trust.
	 */
	public void https(String host) throws Exception {
		File keys = new File(dir.getParentFile(), host + ".p12");
		keys.delete();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keyalg", "RSA", "-alias", "web", "-dname", "CN=" + host,
				"-ext", "SAN=dns:" + host, "-validity", "2", "-storetype", "PKCS12", "-keystore", keys.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		if (keytool.waitFor() != 0) throw new IllegalStateException("keytool failed");
		SslContextFactory.Server ssl = new SslContextFactory.Server();
		ssl.setKeyStorePath(keys.getPath());
		ssl.setKeyStorePassword("secret");
		HttpConfiguration secure = new HttpConfiguration();
		secure.addCustomizer(new SecureRequestCustomizer());
		ServerConnector connector = new ServerConnector(server, ssl, new HttpConnectionFactory(secure));
		connector.setHost("localhost");
		server.addConnector(connector);
		connector.start();

		KeyStore store = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keys)) {
			store.load(in, "secret".toCharArray());
		}
		TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trust.init(store);
		SSLContext client = SSLContext.getInstance("TLS");
		client.init(null, trust.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());

		ServerSocket tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		pipe(() -> {
			while (true) {
				Socket from = tunnel.accept();
				// the CONNECT request up to its empty line, answered, then joined to the https port
				InputStream in = from.getInputStream();
				for (int c, lf = 0; lf < 2 && (c = in.read()) != -1;) lf = c == '\n' ? lf + 1 : c == '\r' ? lf : 0;
				from.getOutputStream().write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				Socket to = new Socket("localhost", connector.getLocalPort());
				pipe(() -> copyAll(in, to.getOutputStream()));
				pipe(() -> copyAll(to.getInputStream(), from.getOutputStream()));
			}
		});
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", "" + tunnel.getLocalPort());
	}

	interface Job {
		void run() throws Exception;
	}

	private static void pipe(Job job) {
		Thread thread = new Thread(() -> {
			try {
				job.run();
			} catch (Exception closed) {
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	private static void copyAll(InputStream in, OutputStream out) throws Exception {
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;) {
			out.write(buf, 0, n);
			out.flush();
		}
		out.close();
	}

	public Connection mysql() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://localhost/" + db, "obvanex", "obvanex");
	}

	public void stop() throws Exception {
		server.stop();
		mail.stop();
	}

	/** A new shopper, without a session. */
	public WebShop shopper() {
		cookie = null;
		return this;
	}

	public String get(String path) throws Exception {
		return send(path, null);
	}

	/** Posts the name, value pairs as a form. */
	public String post(String path, String... params) throws Exception {
		StringBuilder form = new StringBuilder();
		for (int i = 0; i < params.length; i += 2) {
			form.append(i > 0 ? "&" : "").append(URLEncoder.encode(params[i], "UTF-8")).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
		}
		return send(path, form.toString());
	}

	/** Posts the form as post does, from 127.0.0.2: an address of this machine that the site does not count as its own. */
	public String postFromElsewhere(String path, String... params) throws Exception {
		ArrayList<NameValuePair> form = new ArrayList<NameValuePair>();
		for (int i = 0; i < params.length; i += 2) form.add(new BasicNameValuePair(params[i], params[i + 1]));
		HttpPost post = new HttpPost(url + path);
		post.setHeader("Cookie", cookie);
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		try (CloseableHttpClient client = HttpClients.custom().setDefaultRequestConfig(RequestConfig.custom().setLocalAddress(InetAddress.getByName("127.0.0.2")).build()).build()) {
			return EntityUtils.toString(client.execute(post).getEntity());
		}
	}

	/** The page body, after following redirects; the last status is in status. */
	public int status;
	public String location;

	String send(String path, String form) throws Exception {
		URL target = new URL(new URL(url), path);
		HttpURLConnection c = (HttpURLConnection) target.openConnection();
		c.setInstanceFollowRedirects(false);
		if (cookie != null) c.setRequestProperty("Cookie", cookie);
		if (form != null) {
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		status = c.getResponseCode();
		String set = c.getHeaderField("Set-Cookie");
		if (set != null && set.startsWith("JSESSIONID=")) cookie = set.substring(0, set.indexOf(';') > 0 ? set.indexOf(';') : set.length());
		location = c.getHeaderField("Location");
		InputStream in = status >= 400 ? c.getErrorStream() : c.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		if (in != null) {
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) body.write(buf, 0, n);
			in.close();
		}
		if (status / 100 == 3 && location != null) return send(new URL(target, location).toString(), null);
		return new String(body.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Adds qty of article id (category pid) on its detail page; the page the shopper lands on. */
	public String addToBasket(int pid, int id, int qty) throws Exception {
		return post("detail.jsp", "pid", "" + pid, "id", "" + id, "vacid", "" + id, "qty", "" + qty, "updbasket", "Add to Basket");
	}

	/** The stock the detail page shows. */
	public int stock(String page) throws Exception {
		return Integer.parseInt(get(page).replaceAll("(?s).*In stock: (\\d+).*", "$1"));
	}

	/** Registers the shopper with a billing address, or logs in when email is registered already. */
	public String register(String email) throws Exception {
		String page = post("register.jsp", "action", "register", "email", email, "password", "secret", "firstnames", "Ann", "surname", "Smith",
				"address1", "1 High Street", "address3", "Town", "county", "Shire", "postcode", "AB1 2CD", "country", "GB", "carriageregion", "1200");
		return page.contains("registered already") ? post("register.jsp", "action", "login", "email", email, "password", "secret") : page;
	}

	/** The delivery address the delivery page offers first. */
	public String deliveryAddress() throws Exception {
		return get("delivery.jsp").replaceAll("(?s).*confirm.jsp\\?del=(\\d+).*", "$1");
	}

	/**
	 * Sends the order form of page (confirm.jsp or quickpay.jsp) and returns the payment form it
	 * leads to: its fields and its target under "action".
	 */
	public Map<String, String> checkout(String page) throws Exception {
		String payment = post(page.replaceAll("\\?.*", ""), form(get(page)));
		Map<String, String> fields = new LinkedHashMap<String, String>();
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(payment);
		while (m.find()) fields.put(m.group(1), m.group(2));
		fields.put("action", payment.replaceAll("(?s).*<form name=\"payment\" method=\"post\" action=\"([^\"]*)\".*", "$1"));
		return fields;
	}

	/** Posts the payment provider's callback for the payment form, with its status (Y: paid). */
	public String callback(Map<String, String> payment, String transStatus) throws Exception {
		ArrayList<String> params = new ArrayList<String>();
		for (Map.Entry<String, String> e : payment.entrySet()) {
			if (e.getKey().equals("action")) continue;
			params.add(e.getKey());
			params.add(e.getKey().equals("transStatus") ? transStatus : e.getValue());
		}
		return post(payment.get("action"), params.toArray(new String[0]));
	}

	/** The hidden fields of the page's last form with a cartId, as name, value pairs. */
	public static String[] form(String page) {
		String form = page.substring(page.lastIndexOf("<form", page.indexOf("name=\"cartId\"")));
		ArrayList<String> params = new ArrayList<String>();
		Matcher m = Pattern.compile("<input type=\"hidden\" name=\"([^\"]*)\" value=\"([^\"]*)\"").matcher(form);
		while (m.find()) {
			params.add(m.group(1));
			params.add(m.group(2).replace("&amp;", "&"));
		}
		return params.toArray(new String[0]);
	}

	/** The value of the n-th (from 0) input named name in the page. */
	public static String field(String page, String name, int n) {
		Matcher m = Pattern.compile("name=\"" + Pattern.quote(name) + "\" value=\"([^\"]*)\"").matcher(page);
		for (int i = 0; i < n; i++) m.find();
		return m.find() ? m.group(1) : null;
	}

	/** The first column of each row of sql, space separated (all columns of a single row). */
	public String query(String sql) throws Exception {
		StringBuilder out = new StringBuilder();
		try (Connection conn = mysql(); ResultSet rs = conn.createStatement().executeQuery(sql)) {
			int columns = rs.getMetaData().getColumnCount();
			while (rs.next()) {
				for (int i = 1; i <= columns; i++) out.append(out.length() > 0 ? " " : "").append(rs.getString(i));
			}
		}
		return out.toString();
	}

	/** The mail to address, waiting up to ten seconds for it (mails are sent on their own thread). */
	public MimeMessage mailTo(String address) throws Exception {
		for (int i = 0; i < 100; i++) {
			for (MimeMessage m : mail.getReceivedMessages()) {
				if (m.getRecipients(Message.RecipientType.TO)[0].toString().equals(address)) return m;
			}
			Thread.sleep(100);
		}
		return null;
	}

	public void update(String sql) throws Exception {
		try (Connection conn = mysql()) {
			conn.createStatement().executeUpdate(sql);
		}
	}

	private static void copy(Path from, Path to) throws Exception {
		if (Files.exists(to)) {
			try (Stream<Path> old = Files.walk(to)) {
				old.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
			}
		}
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
	}
}
