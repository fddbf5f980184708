package co.obvanex.model.utils.helpers;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.website.WebSite;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

/**
 * Static helpers for HTML text and for reading pages over HTTP. The "AsIe" fetches present
 * themselves as Internet Explorer, which some hosts require.
 */
public class HTMLHelper {

	public static final String IE_USER_AGENT = "Mozilla/4.0 (compatible; MSIE 8.0; Windows NT 6.1)";

	/**
	 * Pages and pings are read as Windows-1252, so a PNG's first byte reads as '\u2030'.
	 */
	static final String PAGE_CHARSET = "windows-1252";

	/**
	 * Take a string and convert the line feeds to
	 * HTML line breaks.
	 * @param string
	 * @return string containing the breaks
	 */
	public static String applyHTML(String string) {
		
		int start = 0;
		int maxLoopCounter = 0;
		
		// Each LF (char 10) is replaced with "<br />", and the search resumes past the inserted
		// break. After 10000 replacements any remaining line feeds are left as they are. CR is
		// kept, so "a\r\nb" becomes "a\r<br />b".
		while (start != -1 && ++maxLoopCounter <= 10000) {
			start = string.indexOf(10, start);
			if (start != -1) {
				String last = "";
				String first = string.substring(0, start);
				if (start + 1 < string.length()) {
					last = string.substring(start + 1);
				}
				string = first + "<br />" + last;
			}
		}
		
		return string;
	}

	/**
	 * As applyHTML(String), for text shown on the web site. With encodeEntities the markup
	 * characters are escaped first; with removeLineBreaks each line feed becomes a space instead of
	 * a break. The web site is not read by the conversion.
	 */
	public static String applyHTML(String string, boolean removeLineBreaks, boolean encodeEntities, WebSite website) {
		if (string == null) {
			return null;
		}
		if (encodeEntities) {
			string = encodeEntities(string);
		}
		if (removeLineBreaks) {
			return string.replace('\n', ' ');
		}
		return applyHTML(string);
	}

	/**
	 * Undoes applyHTML: each break tag becomes a line feed again, or a space with removeLineBreaks.
	 * With revertEntities the escaped markup characters are turned back as well.
	 */
	public static String revertHTML(String string, boolean removeLineBreaks, boolean revertEntities) {
		if (string == null) {
			return null;
		}
		string = string.replaceAll("(?i)<br\\s*/?>", removeLineBreaks ? " " : "\n");
		if (revertEntities) {
			string = string.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
					.replace("&#39;", "'").replace("&nbsp;", " ").replace("&amp;", "&");
		}
		return string;
	}

	static String encodeEntities(String string) {
		return string.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	/**
	 * Strips every tag, leaving the text between them.
	 */
	public static String removeHTML(String string) {
		if (string == null) {
			return null;
		}
		return string.replaceAll("<[^>]*>", "");
	}

	/**
	 * Runs of spaces and tabs become one space, lines are trimmed and empty lines dropped, so tags
	 * can be found by their plain text.
	 */
	public static String removeWhitespace(String string) {
		StringBuilder sb = new StringBuilder();
		for (String line : string.split("\r?\n")) {
			line = line.replaceAll("[ \t]+", " ").trim();
			if (line.length() > 0) {
				sb.append(line).append('\n');
			}
		}
		return sb.toString();
	}

	/**
	 * Text posted from a web form counts as spam when it carries a link.
	 */
	public static boolean containsSpam(String string) {
		if (string == null) {
			return false;
		}
		String lower = string.toLowerCase();
		return lower.contains("http://") || lower.contains("https://") || lower.contains("www.")
				|| lower.contains("<a ") || lower.contains("href=") || lower.contains("[url");
	}

	/**
	 * Removes the characters that could break out of an attribute or start a tag, plain or URL
	 * encoded. A null query gives "".
	 */
	public static String validateStringforWeb(String string) {
		if (string == null) {
			return "";
		}
		return string.replaceAll("(?i)[<>\"']|%3c|%3e|%22|%27", "");
	}

	/**
	 * Makes a value safe inside a double-quoted input value or a text area. The text "null", which
	 * an absent request attribute gives, becomes "".
	 */
	public static String prepareAddressLineIn(String string) {
		if (string == null || string.equals("null")) {
			return "";
		}
		return encodeEntities(string);
	}

	/**
	 * The raw, undecoded value of name in a query string such as "a=1&b=2", or "" when it is absent.
	 */
	public static String getURLQueryParameterValue(String queryString, String name) {
		if (queryString == null) {
			return "";
		}
		for (String param : queryString.split("&")) {
			int eq = param.indexOf('=');
			if (eq > -1 && param.substring(0, eq).equals(name)) {
				return param.substring(eq + 1);
			}
		}
		return "";
	}

	/**
	 * Splits a full description into the top-level divs that carry an id, as (id, inner HTML) pairs,
	 * followed by ("defaultft", everything else).
	 */
	public static ArrayList<Pair> getDivsWithinFullText(WebSite website, String fullText) {
		ArrayList<Pair> divs = new ArrayList<Pair>();
		String rest = fullText == null ? "" : fullText;
		try {
			Document doc = Jsoup.parseBodyFragment(rest);
			doc.outputSettings().prettyPrint(false);
			for (Element div : doc.body().select("div[id]")) {
				boolean topLevel = true;
				for (Element parent : div.parents()) {
					topLevel = topLevel && !(parent.tagName().equals("div") && parent.hasAttr("id"));
				}
				if (topLevel) {
					divs.add(new Pair(div.id(), div.html()));
					div.remove();
				}
			}
			rest = doc.body().html();
		} catch (Exception e) {
			if (website != null) website.writeToLog(e);
		}
		divs.add(new Pair("defaultft", rest));
		return divs;
	}

	/**
	 * A request standing for the web site's own address, for code that runs outside a servlet
	 * request (the SOAP services). Parameters, attributes and headers are absent.
	 */
	public static HttpServletRequest getRequest(WebSite website) {
		final URL url;
		try {
			url = new URL(website.getWebSiteURL());
		} catch (IOException e) {
			website.writeToLog(e);
			return null;
		}
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class[] { HttpServletRequest.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				String name = method.getName();
				if (name.equals("getRequestURL")) return new StringBuffer(url.toString());
				if (name.equals("getRequestURI")) return url.getPath();
				if (name.equals("getScheme")) return url.getProtocol();
				if (name.equals("getServerName")) return url.getHost();
				if (name.equals("getServerPort")) return url.getPort() > -1 ? url.getPort() : url.getDefaultPort();
				if (name.equals("getContextPath")) return "";
				if (name.equals("getRemoteAddr") || name.equals("getRemoteHost")) return "127.0.0.1";
				if (name.equals("toString")) return "request for " + url;
				if (name.equals("hashCode")) return System.identityHashCode(proxy);
				if (name.equals("equals")) return proxy == args[0];
				Class<?> type = method.getReturnType();
				if (type == boolean.class) return Boolean.FALSE;
				if (type == int.class) return 0;
				if (type == long.class) return 0L;
				return null;
			}
		});
	}

	static HttpURLConnection openConnection(String url, int connectTimeout, int readTimeout, boolean asIe) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		if (connectTimeout > 0) connection.setConnectTimeout(connectTimeout);
		if (readTimeout > 0) connection.setReadTimeout(readTimeout);
		if (asIe) connection.setRequestProperty("User-Agent", IE_USER_AGENT);
		return connection;
	}

	/**
	 * A POST connection with input and output. With isSecure an http address is switched to https.
	 * A timeout of 0 or less leaves the defaults.
	 */
	public static HttpURLConnection getHTTPConnection(String url, boolean isSecure, boolean useCaches) throws IOException {
		return getHTTPConnection(url, isSecure, useCaches, -1);
	}

	public static HttpURLConnection getHTTPConnection(String url, boolean isSecure, boolean useCaches, int connectReadTimeout) throws IOException {
		if (isSecure && url.startsWith("http:")) {
			url = "https:" + url.substring(5);
		}
		HttpURLConnection connection = openConnection(url, connectReadTimeout, connectReadTimeout, false);
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setUseCaches(useCaches);
		connection.setRequestMethod("POST");
		return connection;
	}

	public static StringBuffer readHostedHTMLFile(String url) throws IOException {
		return readHostedHTMLFile(url, -1, -1);
	}

	public static StringBuffer readHostedHTMLFile(String url, int connectTimeout, int readTimeout) throws IOException {
		return readHostedHTMLFile(url, connectTimeout, readTimeout, -1);
	}

	public static StringBuffer readHostedHTMLFile(String url, int connectTimeout, int readTimeout, int maxLines) throws IOException {
		return readHostedHTMLFile(url, connectTimeout, readTimeout, maxLines, true, false);
	}

	/**
	 * Reads the page at url, at most maxLines lines when maxLines is above 0, joining the lines
	 * with line feeds when includeLineFeeds is set. A failed request throws.
	 */
	public static StringBuffer readHostedHTMLFile(String url, int connectTimeout, int readTimeout, int maxLines, boolean includeLineFeeds, boolean asIe) throws IOException {
		HttpURLConnection connection = openConnection(url, connectTimeout, readTimeout, asIe);
		try {
			return readLines(connection.getInputStream(), maxLines, includeLineFeeds);
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * Opens url on the given connection, or on a new one when it is null, and returns its body.
	 */
	public static BufferedInputStream readHostedHTMLFile(HttpURLConnection connection, String url) throws IOException {
		if (connection == null) {
			connection = openConnection(url, -1, -1, false);
		}
		return new BufferedInputStream(connection.getInputStream());
	}

	static StringBuffer readLines(InputStream in, int maxLines, boolean includeLineFeeds) throws IOException {
		StringBuffer sb = new StringBuffer();
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, PAGE_CHARSET));
		try {
			String line;
			int lines = 0;
			while ((maxLines <= 0 || lines++ < maxLines) && (line = reader.readLine()) != null) {
				if (includeLineFeeds && sb.length() > 0) sb.append('\n');
				sb.append(line);
			}
		} finally {
			reader.close();
		}
		return sb;
	}

	/**
	 * The page body as bytes. A missing page throws ImageURLNotExistException, any other failure
	 * an IOException.
	 */
	public static byte[] fetchHttpURLAsIeByteArray(String url, int timeout) throws IOException {
		HttpURLConnection connection = openConnection(url, timeout, timeout, true);
		try {
			if (connection.getResponseCode() == HttpURLConnection.HTTP_NOT_FOUND) {
				throw new ImageURLNotExistException();
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int read;
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
			}
			in.close();
			return out.toByteArray();
		} finally {
			connection.disconnect();
		}
	}

	/**
	 * The page text; with removeLineFeeds its lines are joined without separators.
	 */
	public static StringBuffer fetchHttpURLAsIeSB(String url, int timeout, boolean removeLineFeeds) throws IOException {
		return readHostedHTMLFile(url, timeout, timeout, -1, !removeLineFeeds, true);
	}

	public static String fetchHttpURLWithBasicAuthentication(String url, String username, String password, int timeout) throws IOException {
		HttpURLConnection connection = openConnection(url, timeout, timeout, false);
		connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes()));
		try {
			return readLines(connection.getInputStream(), -1, true).toString();
		} finally {
			connection.disconnect();
		}
	}

	public static boolean pingURL(String url, int maxChars, String searchString, String alternativeSearchString, int connectTimeout, int readTimeout, StringBuilder sb) {
		return pingURL(url, maxChars, searchString, alternativeSearchString, connectTimeout, readTimeout, sb, false);
	}

	public static boolean pingURL(String url, int maxChars, String searchString, String alternativeSearchString, int connectTimeout, int readTimeout, StringBuilder sb, boolean logErrors) {
		return pingURL(url, maxChars, searchString, alternativeSearchString, connectTimeout, readTimeout, sb, logErrors, null);
	}

	/**
	 * True when url answers 200 and its first maxChars characters contain searchString or
	 * alternativeSearchString ("*" accepts any content, null skips the check). The first line read
	 * goes into sb and the next three into otherReturnedStats (status, web site path, exception),
	 * "" where the page has fewer. Failures give false and are logged when logErrors is set.
	 */
	public static boolean pingURL(String url, int maxChars, String searchString, String alternativeSearchString, int connectTimeout, int readTimeout, StringBuilder sb, boolean logErrors, List<String> otherReturnedStats) {
		HttpURLConnection connection = null;
		try {
			connection = openConnection(url, connectTimeout, readTimeout, false);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return false;
			}
			Reader reader = new InputStreamReader(connection.getInputStream(), PAGE_CHARSET);
			StringBuilder content = new StringBuilder();
			int c;
			while (content.length() < maxChars && (c = reader.read()) != -1) {
				content.append((char) c);
			}
			reader.close();
			String[] lines = content.toString().split("\r?\n");
			if (sb != null) {
				sb.append(lines[0].trim());
			}
			if (otherReturnedStats != null) {
				for (int i = 1; i <= 3; i++) {
					otherReturnedStats.add(i < lines.length ? lines[i].trim() : "");
				}
			}
			if (searchString == null) {
				return true;
			}
			if (searchString.equals("*")) {
				return content.length() > 0;
			}
			return content.indexOf(searchString) > -1
					|| (alternativeSearchString != null && content.indexOf(alternativeSearchString) > -1);
		} catch (Exception e) {
			if (logErrors) {
				ExceptionManager.writeToErrorLog(e);
			}
			return false;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

}
