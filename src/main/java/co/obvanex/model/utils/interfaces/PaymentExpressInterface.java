package co.obvanex.model.utils.interfaces;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.helpers.JustifyString;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemOption;
import co.obvanex.ui.till.DialogTillAbortChipAndPin;
import co.obvanex.ui.till.PoSFrame;
import co.obvanex.ui.till.TillPanel;
import co.obvanex.ui.utils.StandardButton;
import co.obvanex.ui.utils.SwingUtils;
import co.obvanex.ui.utils.touchscreen.TillTouchKeyboard;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.BindException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;

/**
 * The messages map, the account and terminal credential fields, setCardType, setCashback,
 * clearMessage, getMessage and isPrintMerchantReceiptAlways are inherited from
 * AbstractChipAndPinInterface.
 */
public class PaymentExpressInterface extends AbstractChipAndPinInterface {

	public static final int PAYMENT_EXPRESS_SOCKET_PORT = 25000;
	public static final int PX_XML_INTERFACE_PORT = 65;

	public static final String REQUEST_LOGOUT = "0";
	public static final String REQUEST_LOGOUT_AND_CLOSE = "2";
	public static final String REQUEST_LOGIN = "2";
	
	public static final int RESPONSE_EFT_NOT_ALLOWED = -21;
	public static final int RESPONSE_SERVICE_NOT_ALLOWED = -31;
	public static final int RESPONSE_ALREADY_LOGGED_IN = -84;
	public static final int RESPONSE_NOT_LOGGED_IN = -85;
	public static final int RESPONSE_CARD_SCHEME_NOT_ACCEPTED = -5;
	/**
	 * A value of 1 has more than one use here: loginTerminal treats a result of 1 as the path that
	 * clears needLogin, and submitTransaction returns 1 when the terminal reports no Success of 1.
	 */
	public static final int RESPONSE_USER_CANCELLED = 1;
	public static final int RESPONSE_USER_CANCELLED1 = -99;
	public static final int RESPONSE_USER_CANCELLED2 = -1;
	public static final int RESPONSE_SENTINEL_TIMEOUT_WAITING_FOR_CARD = -135;
	public static final int RETURN_CODE_ACCEPTED = 0;
	public static final int RETURN_CODE_DECLINED = 7;
	/**
	 * Holds a copy of the most recent wrapped customer receipt, which receiptCleanUp leaves in
	 * place so reprintLastCustomerReceipt can reuse it.
	 */
	public static final String LAST_RECEIPT = "C:/LastReceipt.txt";
	
	public static final String TRANSACTION_TYPE_PURCHASE = "01";
	public static final String TRANSACTION_TYPE_REFUND = "02";
	
	public static final String REPRINT_TYPE_CUSTOMER_RECEIPT = "101";
	
	public static final String RESUBMIT_LAST_TRAN = "04";

	/**
	 * Static, so shared by every instance; loginTerminal clears it only on its result-1 branch.
	 */
	private static boolean needLogin = true;
	/**
	 * Static flag set by submitTransaction for modifier "0008" and read and cleared by the reader
	 * thread once it answers the SWIPE CARD prompt with the Manual button.
	 */
	private static boolean manualTransaction = false;
	private String lastTranId = "";
	/**
	 * Directory prefix for Receipt1.txt (merchant copy) and Receipt2.txt (customer copy).
	 */
	private String path = "C:/";
	/**
	 * Only reached through getDelay and setDelay; sendSocketRequest uses its own local pause of
	 * 100 ms instead.
	 */
	private long delay = 240;
	boolean running = false;
	private boolean useChipAndPin = false;
	/**
	 * Set when a logon reply shows SIGNATURE OK with a TxnRef; while set, the reader thread does
	 * not send its request and submitTransaction takes the pending-signature path.
	 */
	private boolean rebootError = false;
	private boolean rebootTranError = false;
	
	private ChipAndPinTransaction chipAndPinTransaction = null;
	/**
	 * Last Authorized value read from a LastTransaction reply; submitTransaction keeps its own
	 * separate local of the same name.
	 */
	String authorized = "";
	TillPanel tillPanel;
	DialogTillAbortChipAndPin dtacp;
	/**
	 * Both UI references are taken from the abort dialog in setTillAbortChipAndPin and are written
	 * by the reader thread while it follows the terminal display.
	 */
	JLabel messageLabel;
	StandardButton abortTranButton;
	

	
	/**
	 * Set to true before each normal transaction and cleared by the reader after it prints the
	 * merchant copy at a signature prompt, so that copy is printed once per transaction.
	 */
	boolean merchantReceiptPrint = true;
	/**
	 * Fills the inherited credentials with fixed literals, while the PersistenceManager
	 * constructor leaves them to the superclass.
	 */
	public PaymentExpressInterface() {
		super(ChipAndPinType.PAYMENT_EXP);
		
		companyAccountId = "1234";
		companyAccountNumber = "00001684";
		terminalLogin = "1234";
		terminalPin = "1234";
	}

	public PaymentExpressInterface(PersistenceManager pm) {
		super(ChipAndPinType.PAYMENT_EXP, pm);

	}

	/**
	 * Retries the logon while the terminal answers RESPONSE_SERVICE_NOT_ALLOWED; loopCount is
	 * incremented before the test, so attempts one to ten run and the eleventh pass breaks out. An
	 * already-logged-in answer becomes 0, and any result other than 1, including that 0, leads to
	 * the "Could not logon" dialog; a result of 1 shows any recorded message and clears needLogin.
	 */
	@Override
	public int loginTerminal() throws IOException {

		int result = RESPONSE_SERVICE_NOT_ALLOWED;
		int loopCount = 0;
		while (result == RESPONSE_SERVICE_NOT_ALLOWED) {
			if (++loopCount > 10)
				break;
			try {
				// The one-second pause also comes before the first attempt, so a logon takes at
				// least one second.
				Thread.sleep(1000);
			} catch (Exception e) {
			}

			result = loginPaymentExpress();
			System.out.println("result: " + result);
		}

		if (result == RESPONSE_ALREADY_LOGGED_IN)
			result = 0;

		if (result != RESPONSE_USER_CANCELLED) {
			String message = "Could not logon to the Chip and Pin terminal. Reason: " + getMessage(result);
			clearMessage();
			JOptionPane.showMessageDialog(null, new JustifyString().left(200, message),
					PoSFrame.APPLICATION_NAME, JOptionPane.INFORMATION_MESSAGE);
		} else {
			if (!messages.isEmpty()) {
				JOptionPane
						.showMessageDialog(null, new JustifyString().left(200, getMessage(result)),
								PoSFrame.APPLICATION_NAME, JOptionPane.INFORMATION_MESSAGE);
			}
			needLogin = false;
		}


		clearMessage();

		return result;
	}
	
	

	/**
	 * Sends a Logon message and derives a code from the reply: SIGNATURE OK gives 1, a Logon
	 * Success element gives its number, an ACCEPTED display gives 1, and a ReadyPinPad status
	 * gives 0 or its value. Texts for the cashier are put in the inherited messages map under the
	 * code they belong to.
	 */
	public int loginPaymentExpress() throws IOException {
		clearMessage();
		String loginString = createLoginDocument();
		boolean loop = true;
		int resultCode = 0;
		// With isLogin true the reader thread stops as soon as a Logon or EovSettlement message
		// appears, without display, offline or signature handling.
		Document document = sendRequest(loginString, true);
		if (document != null) {
			Node txnref = document.selectSingleNode("//Message/Terminal/TxnRef");
			if (txnref != null) {
				setLastTranId(txnref.getStringValue());
			}
			

			// A reply with SIGNATURE OK is read as a leftover signature transaction: when it
			// carries a TxnRef, rebootError is set so the next submitTransaction resumes it; when
			// it has none, the last transaction is queried instead.
			if (document.asXML().contains("SIGNATURE OK")) {
				txnref = document.selectSingleNode("//Message/Terminal/TxnRef");
				if (txnref != null) {
					setRebootSignatureError(true);
				} else {
					getLastTransaction();
				}
				resultCode = RESPONSE_USER_CANCELLED;
			} else {
				// The document is not re-read inside this loop, so it makes a single pass. A Logon
				// Success, an "ACCEPTED" display or a ReadyPinPad status sets the result; otherwise it
				// stays 0.
				while (loop) {
					Node node = document.selectSingleNode("//Message[@type='Logon']/Success");
					if (node == null) {
						loop = true;
						List<Node> nodes = document.selectNodes("//Message[@type='Display']/Text1");
						Iterator iter = nodes.iterator();
						while (iter.hasNext()) {
							Node displayNode = (Node) iter.next();
							if (displayNode.getStringValue().equalsIgnoreCase("ACCEPTED")) {
								loop = false;
								resultCode = 1;
								break;
							}

						}
					} else {						
						resultCode = Integer.parseInt(node.getStringValue());
						if (resultCode == 0) {
							Node responseText = document.selectSingleNode("//Message[@type='Logon']/ResponseText");
							// A Success of 0 keeps the terminal's ResponseText under key 0 so
							// loginTerminal can show it through getMessage.
							messages.put(0, responseText.getStringValue());
						}
						loop = false;
					}
					if ((loop)) {
						Node pinPad = document.selectSingleNode("//Message[@type='Status']/ReadyPinPad");
						if (pinPad != null) {
							// ReadyPinPad "0" means the pad is not ready, and its Description
							// becomes the message for code 0; any other value is parsed and used
							// directly as the result.
							if (pinPad.getStringValue().equals("0")) {
								Node descNode = document.selectSingleNode("//Message[@type='Status']/Description");
								resultCode = 0;
								messages.put(resultCode, descNode.getStringValue());
								loop = false;

							} else {
								resultCode = Integer.parseInt(pinPad.getStringValue());
								loop = false;
							}
						}
						loop = false;
					}
				}
			}
		}

		Node responseText = document == null ? null : document.selectSingleNode("//Message[@type='Logon']/ResponseText");
		// ACCEPTED and BUSY are not kept as messages; any other Logon ResponseText replaces
		// whatever was stored under the final result code.
		if (responseText != null && !responseText.getStringValue().equals("ACCEPTED") && !responseText.getStringValue().equals("BUSY")) {
			messages.put(resultCode, responseText.getStringValue());
		}

		System.out.println("successful loginPaymentExpress "+resultCode);
		return resultCode;
	}
	
	/**
	 * Queries the terminal for its last transaction on a separate channel and copies TxnRef,
	 * Authorized, CardType and the cashback amount into this object; an AmountCashOut text of
	 * "12.50" sets a cashback of 12.5, and an empty one sets 0. Returns null when no reply could
	 * be parsed.
	 */
	public Document getLastTransaction() {
		String lastTransaction = "<Message type=\"LastTransaction\" id=\"\"></Message>";
		Document tranDoc = getLastTransaction(lastTransaction);
		if (tranDoc != null) {
			Node node = tranDoc.selectSingleNode("//Message[@type='LastTransaction']/TxnRef");
			if (node != null) {
				setLastTranId(node.getStringValue());
			}
			node = tranDoc.selectSingleNode("//Message[@type='LastTransaction']/Authorized");
			if (node != null) {
				authorized = node.getStringValue();
			}
			node = tranDoc.selectSingleNode("//Message[@type='LastTransaction']/CardType");
			setCardType(node.getStringValue());
			node = tranDoc.selectSingleNode("//Message[@type='LastTransaction']/AmountCashOut");
			if (!node.getStringValue().isEmpty()) {
				setCashback(Float.parseFloat(node.getStringValue()));
			} else {
				setCashback(0);
			}
			return tranDoc;
		}

		return null;
	}
	
	public String getAuthorized() {
		return authorized;
	}
	/**
	 * Reads from the channel until the text contains "LastTransaction", then parses it; any
	 * IOException is printed and null is returned.
	 */
	private Document getLastTransaction(String txnXML) {
		String data = "";
		boolean innerstop = false;
		boolean stop = false;
		Document document = null;
		try (SocketChannel sc = SocketChannel
					.open(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PX_XML_INTERFACE_PORT));
				Selector selector = Selector.open()) {
			sc.configureBlocking(false);
			sc.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			// SocketChannel.open with an address connects in blocking mode before
			// configureBlocking is called, so the channel is already connected and finishConnect
			// returns straight away.
			sc.finishConnect();
			Help.write(txnXML, sc);
			while (!innerstop && selector.select() > 0) {
				Set keys = selector.selectedKeys();
				for (Iterator i = keys.iterator(); !stop && i.hasNext();) {
					SelectionKey key1 = (SelectionKey) i.next();
					// The key is removed from the selected set by hand; the Selector never clears
					// that set itself, and a leftover key would be reported again.
					i.remove();
					if (key1.isReadable()) {
						data += Help.read(sc);
						if (data.contains("LastTransaction")) {
							SAXReader reader = new SAXReader();
							// On a parse failure more text is read and the parse is retried;
							// Help.read on this non-blocking channel returns whatever bytes are
							// there, possibly none, so the loop keeps polling until the message is
							// complete.
							while (true) {
								try {

									data = cleanXML(data);
									document = reader.read(new StringReader(data));
									innerstop = true;
									stop = true;
									break;
								} catch (DocumentException e) {
									data = data + Help.read(sc);
									e.printStackTrace();
								}
							}
						}
					}
				}
			}

		} catch (IOException e) {
			System.err.println(e);
		}
		
		return document;
	}
	
	

	/**
	 * Sends an EovSettlement for the inherited account and returns 0 when the terminal reports no
	 * offline transactions to upload, otherwise the Success value of the settlement reply. A
	 * missing or unparsable reply raises IOException.
	 */
	@Override
	public int logoutAndCloseTerminal() throws IOException {
		Document document = DocumentHelper.createDocument();
		Element message = document.addElement("Message").addAttribute("type", "EovSettlement").addAttribute("id", "");
		message.addElement("Account").addText(companyAccountId);
		
		document = sendRequest(document.asXML(), true);
		if (document == null) {
			throw new IOException("No settlement reply from the Chip and Pin terminal");
		}
		if (document.asXML().contains("NO OFFLINE TRANS TO UPLOAD")) {
			return 0;
			
		} else {
			Node node = document.selectSingleNode("//Message[@type='EovSettlement']/Success");
			return Integer.parseInt(node.getStringValue());
		}
	}

	/**
	 * With a stored LAST_RECEIPT, copies it into Receipt2.txt and returns RETURN_CODE_ACCEPTED
	 * without contacting the terminal; otherwise it fetches the last receipt from the terminal,
	 * writes it to both files and returns 1.
	 */
	@Override
	public int reprintLastCustomerReceipt() throws IOException {
		File lastReceipt = new File(LAST_RECEIPT);
		if (lastReceipt.exists()) {
			File customerFile = new File(path + "Receipt2.txt");
			if (!customerFile.exists()) {
				customerFile.createNewFile();
			}
			String content = FileHelper.readFileToString(new File(LAST_RECEIPT));
			FileHelper.writeFile(path + "Receipt2.txt", content);
			return RETURN_CODE_ACCEPTED;
		} else {
			// Inside this branch LAST_RECEIPT does not exist, so the fetch from the terminal runs
			// every time.
			if (!lastReceipt.exists() || lastReceipt.length() == 0) {
				if (!lastReceipt.exists()) {
					lastReceipt.createNewFile();
				}

				String receiptString = getLastReceipt();
				FileHelper.writeFile(LAST_RECEIPT, receiptString);
				FileHelper.writeFile(path + "Receipt2.txt", receiptString);
			}
				return 1;
		}
	}
		/**
		 * Requests LastReceipt on its own channel, reads until the text mentions LastReceipt and
		 * parses, then returns the receipt text wrapped into 30-character lines. After an
		 * IOException the possibly empty raw text is passed on to printMerchantReceipt.
		 */
		private String getLastReceipt() {
		boolean innerstop = false;
		boolean stop = false;
		Document document = null;
		
		
		String response = "";
		try (SocketChannel sc = SocketChannel
					.open(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PX_XML_INTERFACE_PORT));
				Selector selector = Selector.open()) {
			
			
			sc.configureBlocking(false);
			sc.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
			sc.finishConnect();
			String txnXML = "<Message type=\"LastReceipt\" id=\"\"></Message>";
			
			Help.write(txnXML, sc);
			
			
			while (!innerstop && selector.select() > 0) {
				Set keys = selector.selectedKeys();
				for (Iterator i = keys.iterator(); !stop && i.hasNext();) {
					SelectionKey key1 = (SelectionKey) i.next();
					i.remove();
					if (key1.isReadable()) {
						response += Help.read(sc);
						if (response.contains("LastReceipt")) {
							SAXReader reader = new SAXReader();
							while (true) {
								try {
									response = cleanXML(response);
									document = reader.read(new StringReader(response));
									innerstop = true;
									stop = true;
									break;
								} catch (DocumentException e) {
									response = response + Help.read(sc);
									e.printStackTrace();
								}
							}
						}
					}
				}
			}

		} catch (IOException e) {
			System.err.println(e);
		}
		
		return printMerchantReceipt(response);

	}

	/**
	 * Runs one request through sendSocketRequest and parses the reply after cleanXML. A parse
	 * failure or an interrupted wait gives null, while an IOException is passed on to the caller.
	 */
	public Document sendRequest(String function, boolean isLogin) throws IOException {
		String resultString = null;
		Document document = null;
		try {
			
			resultString = sendSocketRequest(function, isLogin);
			
			SAXReader reader = new SAXReader();
			try {
				resultString = cleanXML(resultString);
				document = reader.read(new StringReader(resultString));
				System.out.println("successful sendrequest");
			} catch (DocumentException e) {
				e.printStackTrace();
			}

		} catch (IOException e2) {
			e2.printStackTrace();
			throw e2;
		} catch (InterruptedException e2) {
			e2.printStackTrace();
		}
		System.out.println("successful sendrequest");
		return document;
	}

	/**
	 * Makes the terminal's stream of separate Message elements parseable: tabs and newlines are
	 * removed, a single non-letter, non-digit character between two messages is dropped, any
	 * Response end tag is moved to the end, and a Response root is added when missing. For example
	 * "<Message a/>..</Message>\r<Message b>..</Message>" becomes "<Response><Message
	 * a/>..</Message><Message b>..</Message></Response>".
	 */
	private String cleanXML(String resultString) {
		resultString = resultString.replaceAll("[\\n\\t]", "");
		resultString = resultString.replaceAll("</Message>[^\\p{L}\\p{Nd}]<Message", "</Message><Message");
		if (resultString.contains("</Response>")) {
			resultString = resultString.replaceAll("</Response>", "");
			resultString = resultString.trim() + "</Response>";
		}
		if (!resultString.contains("<Response>")) {
			resultString = "<Response>" + resultString.trim() + "</Response>";
		}
		return resultString.trim();
	}
	

	/**
	 * Builds the Logon message with a fixed id attribute and the inherited account id.
	 */
	private String createLoginDocument() {
		Document document = DocumentHelper.createDocument();
		Element message = document.addElement("Message").addAttribute("type", "Logon").addAttribute("id", "1234");
		message.addElement("Account").addText(companyAccountId);
		return document.asXML();
	}

	/**
	 * Always writes TxnType Purchase with amounts from Float.toString, so 12.5f becomes "12.5" and
	 * 10f becomes "10.0"; AmountCashOut is added only when isCashBack is set. Refunds replace this
	 * text in submitTransaction.
	 */
	private String createTransactionDocument(float txnValue, String referenceCode, boolean isCashBack, float cashBack ) {
		Document document = DocumentHelper.createDocument();
		String amount = Float.toString(txnValue);
		Element message = document.addElement("Message").addAttribute("type", "Transaction").addAttribute("id", referenceCode);
		message.addElement("TxnType").addText("Purchase");
		message.addElement("TxnRef").addText(referenceCode);
		message.addElement("AmountPurchase").addText(amount);
		if (isCashBack) {
			message.addElement("AmountCashOut").addText(Float.toString(cashBack));
		}

		return document.asXML();
	}

	/**
	 * Deletes the merchant and customer receipt files under path, leaving LAST_RECEIPT for
	 * reprints.
	 */
	@Override
	public void receiptCleanUp() {
		ExceptionManager.writeToAuditLog("1300. receiptCleanUp start");
		File merchantReceipt = new File(path + "Receipt1.txt");
		File customerReceipt = new File(path + "Receipt2.txt");
		if (merchantReceipt.exists()) {
			merchantReceipt.delete();
		}
		if (customerReceipt.exists()) {
			customerReceipt.delete();
		}
		ExceptionManager.writeToAuditLog("1310. receiptCleanUp end");
	}

	/**
	 * Static helpers for the XML channel; the US-ASCII encoder and decoder are shared by all
	 * callers, including the reader thread.
	 */
	public static class Help {

		private static Charset charset = Charset.forName("us-ascii");
		private static CharsetEncoder enc = charset.newEncoder();
		private static CharsetDecoder dec = charset.newDecoder();

		private static void log(String m) {
		}

		// Lecture sur le canal.
		public static String read(SocketChannel channel) throws IOException {
			log("*** start READ");
			ByteBuffer buffer = ByteBuffer.allocate(1024);
			int n = 0;

			while ((n = channel.read(buffer)) > 0) {
				System.out.println("     adding " + n + " bytes");
			}

			log("  BUFFER REMPLI : " + buffer);

			buffer.flip();
			CharBuffer cb = dec.decode(buffer);
			log("  CHARBUFFER : " + cb);

			String m = cb.toString();
			log("  MESSAGE : " + m);

			log("*** end READ");

			return m;
		}
		
		/**
		 * Writes the node text followed by "Transaction Id:" and the reference, turning a space
		 * into a newline about every 30 characters: each search starts 30 characters after the
		 * previous break, so a first space at index 33 becomes a newline and the next search
		 * begins at 63.
		 */
		public static void writeFile(String referenceCode, Node node, File file) throws IOException {
			if (!file.exists()) {
				file.createNewFile();
			}

			StringBuilder sb = new StringBuilder(node.getStringValue());
			sb.append("Transaction Id:" + referenceCode);
			int i = 0;
			while ((i = sb.indexOf(" ", i + 30)) != -1) {
				sb.replace(i, i + 1, "\n");
			}

			FileHelper.writeFile(file.getPath(), sb.toString());
		}

		// Ecriture sur le canal.
		public static void write(String m, SocketChannel channel) throws IOException {
			log("xxx start WRITE");

			CharBuffer cb = CharBuffer.wrap(m);
			log("  CHARBUFFER : " + cb);

			ByteBuffer buffer = enc.encode(cb);
			log("  BUFFER ALLOUE REMPLI : " + buffer);

			while (buffer.hasRemaining()) {
				channel.write(buffer);
			}

			System.out.println("  REMAINING : " + buffer.hasRemaining());

			log("xxx end WRITE");

		}
	}
	
	public void setRebootSignatureError(boolean Error) {
		rebootError = Error;
	}
	
	@Override
	public boolean getIsRebootError() {
		if (rebootError) {
			return true;
		} 
		if (rebootTranError) {
			return true;
		} 
		return false;
	}
	public boolean getIsRebootTranError() {
		return rebootTranError;

	}
	public void setRebootTranError(boolean Error) {
		rebootTranError = Error;
	}

	public TillPanel getTillPanel() {
		return tillPanel;
	}

	public void setTillPanel(TillPanel tillPanel) {
		this.tillPanel = tillPanel;
	}
	
	public String getLastTranId() {
		return lastTranId;
	}

	public void setLastTranId(String lastTranId) {
		this.lastTranId = lastTranId;
	}
	
	/**
	 * Inner, not static, so it works on the enclosing interface's flags, UI references and receipt
	 * files.
	 */
	public class ChipAndPinTransaction {

		/**
		 * The sign of the value picks the type: a positive value is a purchase and zero or a
		 * negative value is a refund, always sent as a non-negative amount, so -5.0 becomes a
		 * refund of 5.0.
		 */
		public int submitTransactionWithCashBack(float transactionValue, float cashBackValue, String referenceCode) throws IOException {
			return submitTransaction(true, (transactionValue > 0 ? TRANSACTION_TYPE_PURCHASE : TRANSACTION_TYPE_REFUND), "0000", (transactionValue > 0 ? transactionValue : transactionValue * -1), cashBackValue, referenceCode);
		}
		
		public int submitTransactionWithoutCashBack(float transactionValue, String referenceCode) throws IOException {
			return submitTransaction(false, (transactionValue > 0 ? TRANSACTION_TYPE_PURCHASE : TRANSACTION_TYPE_REFUND), "0000", (transactionValue > 0 ? transactionValue : transactionValue * -1), 0, referenceCode);
		}
		
		/**
		 * Modifier "0008" marks the transaction as manual, which makes the reader answer the card
		 * prompt with the Manual button.
		 */
		public int submitCardholderNotPresentTransaction(float transactionValue, String referenceCode) throws IOException {
			return submitTransaction(false, (transactionValue > 0 ? TRANSACTION_TYPE_PURCHASE : TRANSACTION_TYPE_REFUND), "0008", (transactionValue > 0 ? transactionValue : transactionValue * -1), 0, referenceCode);
		}
		
		/**
		 * Sends a purchase or refund and maps the reply to 0 when authorized, RETURN_CODE_DECLINED
		 * for a declined signature, 1 for any other refusal or missing Success, or -1 when an
		 * exception happened before a code was set. Receipts in the reply are written to the
		 * receipt files as a side effect.
		 */
		public int submitTransaction(boolean isCashBack, String transactionType, String modifier, float transactionValue, float cashBackValue, String referenceCode) throws IOException {
			int retVal = -1;
			int authorized = 0;
			clearMessage();
			ExceptionManager.writeToAuditLog("900. submitTransaction start");

			try {
				
				if (modifier.equals("0008")) {
					manualTransaction = true;
				}
				String txnXML = "";
				txnXML = createTransactionDocument(transactionValue, referenceCode, isCashBack, cashBackValue);
				// Refunds use a hand-built message with AmountRefund, so any cashback value is
				// dropped; the amount is the float as Java prints it, so 5.0f becomes "5.0".
				if (transactionType.equals(TRANSACTION_TYPE_REFUND)) {
				 txnXML = "<Message type=\"Transaction\" id=\"\"><TxnType>Refund</TxnType><TxnRef>" + referenceCode + "</TxnRef><AmountRefund>" + transactionValue + "</AmountRefund></Message>";
				}
				// An empty request makes Help.write send no bytes, so the reader only listens for
				// what the terminal sends.
				if (modifier.equals(RESUBMIT_LAST_TRAN)) {
					txnXML = "";
				}
				
				Document document = null;
				// Resuming after a signature prompt: submitPendingTransaction asks the cashier
				// about the signature and returns the terminal's reply, which is parsed here; a
				// parse error falls through to the catch block and its dialog.
				if (rebootError) {
					String data = submitPendingTransaction(txnXML);
					data = cleanXML(data);
					SAXReader saxReader = new SAXReader();
					document = saxReader.read(new StringReader(data));
				} else {
					if (rebootTranError) {
						// The transaction is treated as accepted and only the last customer
						// receipt is produced again, without sending anything new to the terminal.
						reprintLastCustomerReceipt();
						return RETURN_CODE_ACCEPTED;
					} else {
						merchantReceiptPrint = true;
						document = sendRequest(txnXML, false);
					}
				}
				
				if (document != null) {
					Node node = document.selectSingleNode("//Message[@type='Transaction']/Success");
					retVal = node == null ? retVal : Integer.parseInt(node.getStringValue());
					// A missing Success, or any value other than 1, returns 1 straight away with
					// the Transaction ResponseText stored under key 1, so no receipt is written in
					// that case.
					if (node == null || retVal != 1) {
						node = document.selectSingleNode("//Message[@type='Transaction']/ResponseText");
						String responseText = node.getStringValue();
						messages.put(1, responseText);
						return 1;
					}
					node = document.selectSingleNode("//Message[@type='Transaction']/Authorized");
					authorized = Integer.parseInt(node.getStringValue());
					
					if (authorized == 1) {
						node = document.selectSingleNode("//Message[@type='Transaction']/CardType");
						setCardType(node.getStringValue());
						if (isCashBack) {
							node = document.selectSingleNode("//Message[@type='Transaction']/AmountCashOut");
							if (!node.getStringValue().isEmpty()) {
								setCashback(Float.parseFloat(node.getStringValue()));
							} else {
								setCashback(0);
							}
						} else {
							setCashback(0);
						}
						retVal = 0;
					} else {
						// For a refusal, the text comes from the last Display pair, e.g. Text1
						// "DECLINED" and Text2 "CARD" give "DECLINED CARD", unless the last
						// display was "PROCESSING NOW", in which case the ResponseText is used;
						// only text containing "SIG DECLINED" maps to RETURN_CODE_DECLINED.
						String responseText = "";
						List<Node> displayList = document.selectNodes("//Message[@type='Display']/Text1");
						int lastElement = displayList.size() - 1;
						Node display = displayList.get(lastElement);
						if (display != null && !display.getStringValue().equals("PROCESSING NOW")) {
							responseText = display.getStringValue();
							displayList = document.selectNodes("//Message[@type='Display']/Text2");
							display = displayList.get(lastElement);
							responseText +=  (" " + display.getStringValue());
						}
						node = document.selectSingleNode("//Message[@type='Transaction']/ResponseText");
						if (responseText.isEmpty()) {
							responseText = node.getStringValue();
						}
						if (responseText.contains("SIG DECLINED")) {
							retVal = RETURN_CODE_DECLINED;
						} else {
							retVal = RESPONSE_USER_CANCELLED;
						}
						messageLabel.setText(responseText);
						messages.put(retVal, responseText);
					}						
					
					File file = new File(path + "Receipt1.txt");
					File customerFile = new File(path + "Receipt2.txt");
					File lastReceipt = new File(LAST_RECEIPT);
					// When the reply holds several Receipt messages, each one overwrites
					// Receipt2.txt and LAST_RECEIPT, so the last one in the reply is what those
					// files keep.
					List<Node> receiptList = document.selectNodes("//Message[@type='Receipt']/Receipt");
					Iterator iter = receiptList.iterator();
					while (iter.hasNext()) {
						node = (Node) iter.next();
						if (!customerFile.exists()) {
							customerFile.createNewFile();
						}
						if (!lastReceipt.exists()) {
							lastReceipt.createNewFile();
						}
						
						String data2 = node.getStringValue();
						StringBuilder sb = new StringBuilder(data2);
						int insert = data2.indexOf("MERCHANT");
						// The padding makes the inserted text a full 30-character receipt line:
						// reference ABC123 gives "TRAN ID ABC123" plus 16 spaces, exactly 30
						// characters.
						String insertTran  = "TRAN ID " + referenceCode +"                ";
						insertTran = insertTran.substring(0, 30);
						sb.insert(insert, insertTran);
						data2 = sb.toString();
						// wrap the receipt text into 30 character lines
						StringBuilder sBuilder = new StringBuilder();
						int start = 0;
						int end = start + 30;
						// Cuts full 30-character lines and appends the rest below; a 65-character
						// receipt becomes lines of 30, 30 and 5 characters.
						while (end <= data2.length()) {
							
							sBuilder.append(data2.substring(start, end));
							sBuilder.append("\n");
							start = end;
							end = end + 30;
						}
						

						sBuilder.append(data2.substring(start));
						// For a merchant copy, any existing merchant receipt file is removed
						// first.
						if (data2.contains("MERCHANT COPY")) {
							if (file.exists()) {
								file.delete();
							}
						}
						
						

						FileHelper.writeFile(path + "Receipt2.txt", sBuilder.toString());
						FileHelper.writeFile(LAST_RECEIPT, sBuilder.toString());
						
						// The merchant file is written from the customer text with its heading
						// changed, but only when the reader has not already printed a merchant
						// copy for this transaction at a signature prompt.
						if (isPrintMerchantReceiptAlways()) {
							if (merchantReceiptPrint) {
								if (!file.exists()) {
									file.createNewFile();

								}
								
								String receipt = sBuilder.toString();
								receipt = receipt.replaceAll("CUSTOMER COPY", "MERCHANT COPY");
								FileHelper.writeFile(path + "Receipt1.txt", receipt);

							}
							
						}
					}
				}

				// Hides the abort dialog once the cashier has used it to cancel.
				if (dtacp != null && dtacp.isAborted()) {
					dtacp.setVisible(false);
				}
			} catch (Exception e) {
				e.printStackTrace();
				ExceptionManager.writeToErrorLog(e);
				
				String message = "The Chip and Pin terminal is not communicating.\n\n"
						+ "This may be because it is awaiting a response. \n\n"
						+ "Please check the PinPad.";
				JOptionPane.showMessageDialog(null, new JustifyString().left(200, message),
						PoSFrame.APPLICATION_NAME, JOptionPane.INFORMATION_MESSAGE);
				
			}
			
			
			return retVal;
		}
		
		/**
		 * Opens a fresh channel, asks the cashier through a modal popup whether the signature is
		 * valid, sends Yes or No, and collects replies until the SigVerifyRequired element closes.
		 * Needs tillPanel to be set; on IOException whatever was read so far is returned.
		 */
		private String submitPendingTransaction(String txnXML) {
			boolean innerstop = false;
			boolean stop = false;
			String data = "";
			try (SocketChannel sc = SocketChannel
						.open(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PX_XML_INTERFACE_PORT));
					Selector selector = Selector.open()) {
				sc.configureBlocking(false);
				sc.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
				sc.finishConnect();
				
				TillTouchKeyboard ttk = tillPanel.getTillTouchKeyboard();
				if (ttk == null) {
					ttk = new TillTouchKeyboard(tillPanel.getPersistenceManager(), true);
				}
				JDialog dialog = ttk.getPopupIsSignValid(tillPanel.frame, 320, 200);
				dialog.setModal(true);
				dialog.setVisible(true);
				boolean signValid = ttk.isSignValid();
				String buttonXML = "";
				if (signValid) {
					buttonXML = "<Message type=\"Button\" id=\"\"><Button>Yes</Button></Message>";
				} else {
					buttonXML = "<Message type=\"Button\" id=\"\"><Button>No</Button></Message>";
				}
				Help.write(buttonXML, sc);
				
				while (!innerstop && selector.select() > 0) {
					Set keys = selector.selectedKeys();
					for (Iterator i = keys.iterator(); !stop && i.hasNext();) {
						SelectionKey key1 = (SelectionKey) i.next();
						i.remove();
						if (key1.isReadable()) {
							data += Help.read(sc);
							if (data.contains("</SigVerifyRequired>")) {
								innerstop = true;
								stop = true;
							}
						}
					}
				}

			} catch (IOException e) {
				System.err.println(e);
			}
			
			return data;
		}
	}
			
	/**
	 * Takes the text between the last Receipt start tag (9 characters long, hence the +9) and the
	 * last Receipt end tag, then wraps it into 30-character lines the same way as in
	 * submitTransaction. Input without a Receipt end tag is returned unchanged.
	 */
	private String printMerchantReceipt(String data2) {
		if (data2.contains("</Receipt>")) {
			int receiptStart = data2.lastIndexOf("<Receipt>") + 9;
			int receiptEnd = data2.lastIndexOf("</Receipt>");
			data2 = data2.substring(receiptStart, receiptEnd);

			StringBuilder sBuilder = new StringBuilder();
			int start = 0;
			int end = start + 30;
			while (end <= data2.length()) {

				sBuilder.append(data2.substring(start, end));
				sBuilder.append("\n");
				start = end;
				end = end + 30;
			}
			sBuilder.append(data2.substring(start));
			 data2 = sBuilder.toString();
			 System.out.println(data2);
			return data2;
		}
		return data2;
	}
	
	public long getDelay() {
		return delay;
	}

	public void setDelay(long delay) {
		this.delay = delay;
	}

	public ChipAndPinTransaction getChipAndPinTransaction() {
		return chipAndPinTransaction;
	}

	public void setChipAndPinTransaction(ChipAndPinTransaction submitTransaction) {
		this.chipAndPinTransaction = submitTransaction;
	}
		
	/**
	 * Runs the request on a SocketReader thread and waits for that thread to finish, then keeps
	 * reading from the reader's channel until the accumulated text parses as a whole reply, which
	 * it returns as raw text. Throws IOException when the reader ends without any data.
	 */
	public String sendSocketRequest(String request, boolean isLogin) throws IOException, InterruptedException {
		String response = "";

		class SocketReader extends Thread {
			Socket clientSocket = null;
			SocketChannel sc = null;
			Selector selector = null;
			/**
			 * Appended to by the reader thread and taken by the calling thread through getData
			 * once the reader has finished.
			 */
			String data = "";
			boolean dataReady = false;
			/**
			 * Volatile because the calling thread polls it while it waits for the first
			 * connection.
			 */
			volatile boolean connectionReady = false;
			boolean stop = false;
			boolean display = true;
			boolean offline = false;
			boolean lastTran = false;
			boolean requestSent = false;
			
			public SocketReader() {
			}

			@Override
			public void run() {
				try {
					while (!stop) {
						sleep(100);
						
						// connectViaSocket returns null when it cannot connect, and the null makes
						// this branch run again on the next pass. Opening the channel is retried
						// about every 600 ms until it succeeds, closing any earlier channel and
						// selector first.
						if (clientSocket == null || clientSocket.isClosed() || !clientSocket.isConnected()) {
							connectionReady = false;
							clientSocket = connectViaSocket(false);
							boolean connected = false;
							while (!connected) {
								sleep(100);
								try {
									closeChannel(sc, selector);
									sc = SocketChannel.open(
											new InetSocketAddress(InetAddress.getByName("127.0.0.1"), PX_XML_INTERFACE_PORT));
									sc.configureBlocking(false);
									selector = Selector.open();
									sc.register(selector, SelectionKey.OP_READ | SelectionKey.OP_WRITE);
									sc.finishConnect();
									connected = true;
								} catch (ConnectException ce) {
									connected = false;
									sleep(500);
								} catch (Exception ce) {
									connected = false;
									sleep(500);
								}
							}
							connectionReady = true;
						} else {
							if (!connectionReady) {
								connectionReady = true;
							}
						}
						// The request is written once per reader and not at all while rebootError
						// is set, since a resumed signature transaction is answered with a Button
						// message instead.
						if (!rebootError && !requestSent) {
							Help.write(request, sc);
							requestSent = true;
						}
						// Any exit from this select loop without stop set goes round the outer
						// loop again. The request is not sent a second time, for example after an
						// IOException inside a read; the reader only listens again.
						boolean innerstop = stop;
						try {
							while (!innerstop && selector.select() > 0) {
								Set keys = selector.selectedKeys();
								for (Iterator i = keys.iterator(); i.hasNext();) {
									SelectionKey key = (SelectionKey) i.next();
									i.remove();
									if (key.isReadable()) {

										try {

											this.data += Help.read(sc);
											
											dataReady = true;
											if (!isLogin) {
											
												if (manualTransaction) {
													// Keeps reading until the terminal shows SWIPE CARD,
													// answers with the Manual button after one second,
													// and clears the shared flag so the loop ends after
													// one more read.
													while(manualTransaction) {
														if (this.data.contains("SWIPE CARD")) {
															String buttonXML = "<Message type=\"Button\" id=\"\"><Button>Manual</Button></Message>";
															sleep(1000);
															Help.write(buttonXML, sc);
															manualTransaction = false;
															innerstop = false;
														} 
														this.data += ChipAndPinInterface.Help.read(sc);
													}
													
												} else {
											
													String displayMessage = data;
													String offlineMessage = "";
													// Reads chunk by chunk and mirrors the terminal's
													// prompts on messageLabel, with an "EFTPOS OFFLINE "
													// prefix once the terminal reports it is offline.
													// The loop ends on a Transaction or LastTransaction
													// message, an abort, PROCESSING, or SIGNATURE OK
													// anywhere in the accumulated data.
													while (display) {
														displayMessage = ChipAndPinInterface.Help.read(sc);
														data += displayMessage;
														if (displayMessage.contains("type=\"Transaction\"") || displayMessage.contains("type=\"LastTransaction\"")) {
															lastTran = true;
															display = false;
														}
														if ((dtacp != null && dtacp.isAborted())) {
															display = false;
														}
														if (offlineMessage.isEmpty() && displayMessage.contains("EFTPOS OFFLINE")) {
															offlineMessage = "EFTPOS OFFLINE ";
														}
														if (displayMessage.contains("SWIPE CARD")) {
															messageLabel.setText(offlineMessage + "SWIPE CARD OR INSERT CARD");
															
														} else if (displayMessage.contains("AWAITING ACCOUNT")) {
															messageLabel.setText(offlineMessage + "AWAITING ACCOUNT");
														}
														
														else if (displayMessage.contains("AWAITING PIN")) {
															messageLabel.setText(offlineMessage + "AWAITING PIN");
														}
														
														else if (displayMessage.contains("PROCESSING")) {
															messageLabel.setText(offlineMessage + "PROCESSING NOW");
															abortTranButton.setVisible(false);
															display = false;
														}
														
														else if (displayMessage.contains("TRANS. CANCELLED")) {
															messageLabel.setText(offlineMessage + "PLEASE WAIT CANCELLING TRANSACTION");
															abortTranButton.setVisible(false);
														} else if (data.contains("SIGNATURE OK")) {
															display = false;
														}
													}
													// An abort in the dialog is passed on to the
													// terminal as a Cancel button press.
													if (dtacp != null && dtacp.isAborted()) {
														messageLabel.setText(offlineMessage + "PLEASE WAIT CANCELLING TRANSACTION");
														abortTranButton.setVisible(false);
														
														String cancelString = "<Message type=\"Button\" id=\"\"><Button>Cancel</Button></Message>";
														Help.write(cancelString, sc);
													}
	
													// The offline question is asked at most once per
													// reader; the cashier's Yes or No is sent back as a
													// Button message.
													if (data.contains("Transaction Offline") && !offline) {
														offline = true;
														messageLabel.setText("EFTPOS Offline\nProcess Transaction Offline Y/N?");
														int option = JOptionPane
																.showConfirmDialog(null,
																		new JustifyString().left(200,
																				"Process Transaction Offline"),
																		PoSFrame.APPLICATION_NAME,
																		JOptionPane.YES_NO_OPTION);
														String optionString = "";
														if (option == JOptionPane.YES_OPTION) {
															optionString = "<Message type=\"Button\" id=\"\"><Button>Yes</Button></Message>";
														} else {
															optionString = "<Message type=\"Button\" id=\"\"><Button>No</Button></Message>";
														}
														Help.write(optionString, sc);
													}
	
													boolean loop = false;
													// loop stays true, and listening continues, unless
													// the data asks for a signature or, when resuming
													// after a signature prompt, already shows SIGNATURE
													// OK.
													if (!this.data.contains("SIGNATURE REQD")) {
														loop = true;
														if (rebootError) {
															if (this.data.contains("SIGNATURE OK")) {
																loop = false;
															}
														}
													}
													
													if (loop) {
														innerstop = false;
																												
													} else {
														
														// The merchant copy is extracted from the text
														// received so far, written to Receipt1.txt and
														// printed through the till display panel before the
														// cashier checks the signature.
														String merchReceipt = printMerchantReceipt(data);
														if (merchantReceiptPrint) {
															File merchFile = new File(path + "Receipt1.txt");
															if (!merchFile.exists()) {
																merchFile.createNewFile();
															}
															FileHelper.writeFile(path + "Receipt1.txt", merchReceipt);
	
															tillPanel.getTillDisplayPanel().printMerchantReceipt();
															
															merchantReceiptPrint = false;
	
														}
														TillTouchKeyboard ttk = tillPanel.getTillTouchKeyboard(); 
														if (ttk == null) {
															ttk  = new TillTouchKeyboard(tillPanel.getPersistenceManager(), true);
														}
													
														JDialog dialog = ttk.getPopupIsSignValid(tillPanel.frame,
																320, 200);
														dialog.setModal(true);
														dialog.setVisible(true);
														boolean signValid = ttk.isSignValid();
														String buttonXML = "";
														if (signValid) {
															buttonXML = "<Message type=\"Button\" id=\"\"><Button>Yes</Button></Message>";
														} else {
															buttonXML = "<Message type=\"Button\" id=\"\"><Button>No</Button></Message>";
														}
														// After the Yes or No is sent, the reader stops, and
														// the calling thread reads the rest of the reply.
														Help.write(buttonXML, sc);
														innerstop = true;
														stop = true;
															
													} 
													// Arrival of the final Transaction or
													// LastTransaction message ends the reader.
													if (this.data.contains("type=\"Transaction\"") || this.data.contains("type=\"LastTransaction\"")) {
														innerstop = true;
														stop = true;
													}
												}
											} else {
												if (this.data.contains("type=\"Logon\"") || this.data.contains("type=\"EovSettlement\"")) {
													stop = true;
													innerstop = true;
												}
											}
											
											

										} catch (IOException ioe) {
											System.out.println("exception " + ioe.getCause());
											ioe.printStackTrace();
											ExceptionManager.writeToErrorLog(ioe);
											// A read failure ends this select loop, and the outer
											// loop then rechecks the connection and listens again.
											innerstop = true;
											break;
										}
									}
								}
							}
						} catch(EOFException eofe) {
							eofe.printStackTrace();
							ExceptionManager.writeToErrorLog(eofe);
						} catch (SocketException se) {
							se.printStackTrace();
							ExceptionManager.writeToErrorLog(se);
							stop = true;
						}catch(Exception ee) {
							ee.printStackTrace();
							ExceptionManager.writeToErrorLog(ee);
						}
						ExceptionManager.writeToAuditLog("OUT OF LOOP 10");
						ExceptionManager.writeToAuditLog("OUT OF LOOP 20");
						
					}

				} catch (Exception e) {
					e.printStackTrace();
					ExceptionManager.writeToErrorLog(e);
				} finally {
					System.out.println(" CLOSING!!!!!!!!!!!!");
					this.close();
				}
				ExceptionManager.writeToAuditLog("OUT OF LOOP 30");

			}

			/**
			 * Returns the buffered text and, when consume is true, empties the buffer so the same
			 * text is not handed out twice.
			 */
			public String getData(boolean consume) {

				String theData = data;
				if (consume) {
					data = "";
				}
				return theData;
			}

			public boolean isDataReady() {
				return dataReady;
			}

			public boolean isConnectionReady() {
				return connectionReady;
			}

			/**
			 * Stops and interrupts the thread and shuts down and closes clientSocket, repeating
			 * close until it succeeds. A null clientSocket makes the shutdown calls throw, which
			 * is ignored here. The NIO channel is not closed here; the caller closes it with
			 * closeChannel.
			 */
			public void close()  {

				stop = true;
				try {
					this.interrupt();
				} catch (Exception e) {
				}
				try {
					clientSocket.shutdownOutput();
				} catch (Exception e) {
				}

				try {
					clientSocket.shutdownInput();
				} catch (Exception e) {
				}
				boolean closed = false;
				while (clientSocket != null && !closed) {
					try {
						clientSocket.close();
						closed = true;
					} catch (Exception e) {
						e.printStackTrace();
						closed = false;
						System.out.println("CANNOT CLOSE!!!!!");
					}
				}

				clientSocket = null;
			}
		}

		SocketReader sr = new SocketReader();
		sr.start();
		// Waits in 500 ms steps until the reader has its channel, because sr.sc and sr.selector
		// are not set before then.
		while (!sr.isConnectionReady()) {
			Thread.sleep(500);
			Thread.yield();
			Thread.yield();
			Thread.yield();
		}
		// Blocks until the reader thread has finished, so all answers to terminal prompts are
		// complete before the reply is assembled below; after this, sr.isAlive() is false.
		sr.join();
		
		int delay = 100;
		// This loop has no timeout. It returns once the reader has received at least one chunk.
		// If the reader ended without data, an IOException is thrown.
		while (true) {
			if (sr.isDataReady()) {
				response = sr.getData(true) + "";
				System.out.println("*************Response " + response);
				ExceptionManager.writeToAuditLog("Received:" + (response + "                      ").substring(0, 20));
				
				if (!isLogin) {
					boolean loop = true;
					SAXReader reader = new SAXReader();
					while (loop) {
						try {
							// A Transaction reply gets one more read before each parse attempt, so
							// text still arriving is added until the whole thing parses.
							if (response.contains("type=\"Transaction\"")) {
								response = response + Help.read(sr.sc);
								response = cleanXML(response);
								reader.read(new StringReader(response));
								loop = false;
							} else if (response.contains("type=\"LastTransaction\"")) {
								// When the last "LastTransaction" comes after the last Message end
								// tag, that message is still open, so more is read; otherwise
								// anything after the last end tag is dropped before parsing.
								int start = response.lastIndexOf("LastTransaction");
								int end = response.lastIndexOf("</Message>");
								if (start > end) {
									loop = true;
									response = response + Help.read(sr.sc);
								} else {
									response = response.substring(0, response.lastIndexOf("</Message>"));
									response = cleanXML(response + "</Message>");
									reader.read(new StringReader(response));
									loop = false;
								}
							} else if (rebootError && (response.contains("ACCEPTED") || response.contains("DECLINED"))) {
								response = cleanXML(response);
								reader.read(new StringReader(response));
								loop = false;
							} else if (!response.contains("type=\"Transaction\"")) {
								response = response + Help.read(sr.sc);
							}
						} catch (Exception e) {
							System.out.println(e);
							Thread.sleep(delay);

							loop = true;
						}
					}
					// One last read collects bytes that came after the parsed reply; a
					// LastTransaction reply is left as it was cut.
					Thread.sleep(delay);
					if (!response.contains("type=\"LastTransaction\"")) {
							response = response + Help.read(sr.sc);
					}
					
				} else {
					
					boolean loop = true;
					while (loop) {
						try {
							SAXReader reader = new SAXReader();
							response = response + Help.read(sr.sc);
							response = cleanXML(response);
							reader.read(new StringReader(response));
							loop = false;
						} catch (Exception e) {
							System.out.println(e);
							Thread.sleep(delay);
							loop = true;
						}
					}
					
					Thread.sleep(delay);
					response = response + Help.read(sr.sc);
				}
				
				System.out.println("Close complete all done. response: " + response + "..... end of response");
				// The reader's channel is closed here because SocketReader.close only closes the
				// plain socket.
				closeChannel(sr.sc, sr.selector);
				return response;
			}
			if (!sr.isAlive()) {
				closeChannel(sr.sc, sr.selector);
				throw new IOException("No reply from the Chip and Pin terminal");
			}
			Thread.sleep(delay);
			Thread.yield();
			Thread.yield();
			Thread.yield();

		}
	}
	
	/**
	 * Closes the selector and then the channel, each on its own, so a failure closing one does not
	 * stop the other; null arguments are skipped.
	 */
	private void closeChannel(SocketChannel sc, Selector selector) {
		try {
			if (selector != null) {
				selector.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		try {
			if (sc != null) {
				sc.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shuts down input and output before closing, each step catching its own IOException so the
	 * later steps still run.
	 */
	public void cancelSocket(Socket clientSocket) {
		if (clientSocket != null && !clientSocket.isClosed()) {
			try {
				clientSocket.shutdownInput();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				clientSocket.shutdownOutput();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				clientSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		clientSocket = null;

	}
	
	
	/**
	 * First tries to connect from local port PX_XML_INTERFACE_PORT; if that port cannot be bound
	 * it connects from a system-chosen port. Any other failure is printed and null is returned.
	 * The configured seconds value falls back to 4 when it cannot be read.
	 */
	public static Socket connectViaSocket(boolean startOciusIfNotRunning) throws IOException {

		long secondsBeforeSentinelLogin = 4;
		try {
			secondsBeforeSentinelLogin = SystemOption.getSecondsBeforeSentinelLogin();
			secondsBeforeSentinelLogin = Integer.parseInt(secondsBeforeSentinelLogin + "");
		} catch (Exception ere) {
			ere.printStackTrace();
			secondsBeforeSentinelLogin = 4;
		}

		Socket clientSocket = null;
		try {
			try {
				clientSocket = new Socket(InetAddress.getByName("localhost"), PX_XML_INTERFACE_PORT,
						InetAddress.getByName("localhost"), PX_XML_INTERFACE_PORT);
			} catch (BindException be) {
				try {
					clientSocket = new Socket();
					clientSocket.connect(
							new InetSocketAddress(InetAddress.getByName("localhost"), PX_XML_INTERFACE_PORT));
				} catch (Exception e) {
					throw e;
				}
			}
		} catch (Exception e1) {
			System.out.println("DROPPED OUT!!!!!!!!!");
		}

		return clientSocket;
	}
	
	/**
	 * Takes the second JLabel and the first StandardButton found under the dialog as the message
	 * label and the abort button, so this depends on the dialog's component order. A dialog with
	 * fewer than two labels or no button makes the list lookup throw.
	 */
	public void setTillAbortChipAndPin(DialogTillAbortChipAndPin dtacp) {
		this.dtacp = dtacp;
		dtacp.getContentPane().getComponents();
		List<JLabel> labelList = SwingUtils.getDescendantsOfClass(JLabel.class, dtacp);
		messageLabel = labelList.get(1);
		List<StandardButton> buttonList = SwingUtils.getDescendantsOfClass(StandardButton.class, dtacp);
		abortTranButton = buttonList.get(0);
		System.out.println("success");
	}
}
