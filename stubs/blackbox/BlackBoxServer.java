/*
 * Stand-in for the Barcode Connect (BlackBox) service http://ws.service.example/blackbox686/services/IR,
 * which can't be reached from here. It answers the Axis 1 RPC calls of its client
 * irwebserviceproxy.IRSoapBindingStub over local HTTP, as the proxy the client is given
 * (-Dhttp.proxyHost=localhost -Dhttp.proxyPort=<port>) or at http://localhost:<port>/blackbox686/services/IR.
 * The products it holds are the lines of a plain data file in the stock importer's format: a tab
 * delimited header row naming table:column (vendor:blackbox_ref, our_supplier:barcode, us:price ...)
 * and one line per product offered by a vendor. A user adds a product by adding its line; the file
 * is read at each look-up. getAllBlackBoxStringForImport answers the header and the lines whose
 * barcode (our_supplier:barcode, else us:barcode) is one of the barcodes asked, of the vendor ref
 * asked or else of the vendors asked (unless all vendors), without the us:price column unless the
 * sales price is asked for and without the locked ones unless they are asked for: the header alone
 * when nothing is found. Prices are answered as held, whatever currency is asked. The download locks
 * (addBarcodeDownloadLock, removeBarcodeDownloadLock) are kept in memory.
 * Run on its own with: java blackbox.BlackBoxServer [port [products file]]
 * (default 8096 and example/blackbox.txt).
 */
package blackbox;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class BlackBoxServer implements HttpHandler {

	static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
	static final String XSI_NS = "http://www.w3.org/2001/XMLSchema-instance";

	private final HttpServer server;
	private final File products;
	/** the holder ("company\ttill") of each download lock, by "barcode\tvendor ref" */
	private final Map<String, String> locks = new ConcurrentHashMap<String, String>();

	public static void main(String[] args) throws Exception {
		BlackBoxServer server = new BlackBoxServer(args.length > 0 ? Integer.parseInt(args[0]) : 8096,
				new File(args.length > 1 ? args[1] : "example/blackbox.txt"));
		System.out.println("Barcode Connect stand-in on port " + server.getPort() + ", products of " + server.products.getAbsolutePath());
	}

	/** Serves the products of the file on http://127.0.0.1:port; port 0 takes a free one. */
	public BlackBoxServer(int port, File products) throws Exception {
		this.products = products;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/blackbox686/services/IR", this);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	/** The company and till (tab between) that hold the download lock of the vendor's barcode, or null. */
	public String getLock(String barcode, String vendorRef) {
		return locks.get(barcode + "\t" + vendorRef);
	}

	public void handle(HttpExchange exchange) {
		String body;
		int status = 200;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			Node soapBody = factory.newDocumentBuilder().parse(exchange.getRequestBody()).getElementsByTagNameNS(SOAP_NS, "Body").item(0);
			Element call = nextElement(soapBody.getFirstChild());
			List<String> args = new ArrayList<String>();
			for (Element arg = nextElement(call.getFirstChild()); arg != null; arg = nextElement(arg.getNextSibling())) {
				// a value sent apart (Axis sends the booleans so) is the multiRef whose id the href names
				Element value = arg;
				for (Element ref = nextElement(soapBody.getFirstChild()); arg.hasAttribute("href") && ref != null; ref = nextElement(ref.getNextSibling())) {
					if (arg.getAttribute("href").equals("#" + ref.getAttribute("id"))) {
						value = ref;
					}
				}
				args.add("true".equals(value.getAttributeNS(XSI_NS, "nil")) ? null : value.getTextContent());
			}
			String operation = call.getLocalName();
			String result = null;
			if (operation.equals("getAllBlackBoxStringForImport")) {
				result = find(args.get(0), args.get(1), args.get(2), Boolean.parseBoolean(args.get(3)), Boolean.parseBoolean(args.get(5)),
						Boolean.parseBoolean(args.get(6)));
			} else if (operation.equals("addBarcodeDownloadLock")) {
				locks.put(args.get(0) + "\t" + args.get(1), args.get(2) + "\t" + args.get(3));
			} else if (operation.equals("removeBarcodeDownloadLock")) {
				List<String> barcodes = Arrays.asList(String.valueOf(args.get(0)).split(","));
				for (Iterator<Map.Entry<String, String>> it = locks.entrySet().iterator(); it.hasNext();) {
					Map.Entry<String, String> lock = it.next();
					if (barcodes.contains(lock.getKey().split("\t")[0]) && lock.getValue().startsWith(args.get(1) + "\t")) {
						it.remove();
					}
				}
			} else {
				throw new IllegalArgumentException("No such operation: " + operation);
			}
			body = "<ns1:" + operation + "Response xmlns:ns1=\"" + call.getNamespaceURI() + "\">"
					+ (result == null ? "" : "<" + operation + "Return xsi:type=\"xsd:string\">" + escape(result) + "</" + operation + "Return>")
					+ "</ns1:" + operation + "Response>";
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			body = "<soapenv:Fault><faultcode>soapenv:Server</faultcode><faultstring>" + escape(String.valueOf(e)) + "</faultstring></soapenv:Fault>";
		}
		try {
			byte[] bytes = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"" + SOAP_NS + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:xsi=\""
					+ XSI_NS + "\"><soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>").getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
			exchange.sendResponseHeaders(status, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** The header and the product lines of the barcodes (comma separated) asked for. */
	private String find(String barcodes, String vendors, String vendorRef, boolean allVendors, boolean includeLocked, boolean includeSalesPrice) throws Exception {
		List<String> lines = Files.readAllLines(products.toPath(), StandardCharsets.UTF_8);
		List<String> header = Arrays.asList(lines.get(0).toLowerCase().split("\t", -1));
		List<String> barcodeList = Arrays.asList(String.valueOf(barcodes).split(","));
		List<String> vendorList = Arrays.asList(String.valueOf(vendors).split(","));
		int salesPrice = includeSalesPrice ? -1 : header.indexOf("us:price");
		StringBuilder answer = new StringBuilder(leaveOut(lines.get(0), salesPrice));
		for (String line : lines.subList(1, lines.size())) {
			String[] values = line.split("\t", -1);
			String barcode = value(header, values, "our_supplier:barcode");
			if (barcode.equals("")) {
				barcode = value(header, values, "us:barcode");
			}
			String ref = value(header, values, "vendor:blackbox_ref");
			if (!barcode.equals("") && barcodeList.contains(barcode)
					&& (vendorRef != null && !vendorRef.equals("") ? ref.equals(vendorRef) : allVendors || vendorList.contains(ref))
					&& (includeLocked || getLock(barcode, ref) == null)) {
				answer.append("\n").append(leaveOut(line, salesPrice));
			}
		}
		return answer.toString();
	}

	private static String value(List<String> header, String[] values, String column) {
		int index = header.indexOf(column);
		return index < 0 || index >= values.length ? "" : values[index].trim();
	}

	/** The tab delimited line without its column at index (none where it is -1). */
	private static String leaveOut(String line, int index) {
		List<String> values = new ArrayList<String>(Arrays.asList(line.split("\t", -1)));
		if (index >= 0 && index < values.size()) {
			values.remove(index);
		}
		return String.join("\t", values);
	}

	private static Element nextElement(Node node) {
		while (node != null && !(node instanceof Element)) {
			node = node.getNextSibling();
		}
		return (Element) node;
	}

	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
