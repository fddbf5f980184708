/*
 * Stand-in for the Payment Express PIN pad software that
 * co.obvanex.model.utils.interfaces.PaymentExpressInterface talks to on 127.0.0.1:65 (its XML
 * interface; the port is fixed in the code, so this needs the right to bind port 65: root, or
 * sysctl net.ipv4.ip_unprivileged_port_start=65). It is not that software and there is no card
 * reader or bank behind it. It reads the client's <Message type="..."> requests and answers as the
 * client reads them: a logon is accepted; a purchase or refund shows the pad's prompts (Display
 * messages, each sent apart): SWIPE CARD, where the pad waits CARD_WAIT ms for the card (none is
 * read: it is then taken as presented), and a Cancel button pressed meanwhile (the till's Abort
 * Transaction) cancels it, TRANS. CANCELLED and not authorised; else it is authorised for the
 * amount asked, the cash out asked echoed and no card scheme known; the last transaction is kept
 * for LastTransaction; a settlement has no
 * offline transactions to upload (every transaction was authorised online). It asks for no
 * signature and writes no receipts.
 * Start it before the till: java cardterminal.PaymentExpressTerminal [port, default 65]
 */
package cardterminal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PaymentExpressTerminal {

	private static final Pattern TYPE = Pattern.compile("<Message[^>]*type=\"(\\w+)\"[^>]*>");
	private static final Pattern FIELD = Pattern.compile("<(\\w+)>([^<]*)</\\1>");
	/** how long the pad waits at SWIPE CARD for the card, or for the till's Cancel */
	static final int CARD_WAIT = 3000;

	private static String lastTransaction = "<Message type=\"LastTransaction\" id=\"\"><TxnRef></TxnRef><Authorized>0</Authorized><CardType></CardType>"
			+ "<AmountCashOut></AmountCashOut></Message>";

	public static void main(String[] args) throws IOException {
		OciusTerminal.listen(args.length > 0 ? Integer.parseInt(args[0]) : 65, "PIN pad stand-in", PaymentExpressTerminal::serve);
	}

	private static void serve(Socket socket) {
		try {
			InputStream in = socket.getInputStream();
			OutputStream out = socket.getOutputStream();
			StringBuilder received = new StringBuilder();
			for (String message = next(in, received); message != null; message = next(in, received)) {
				boolean cancelled = false;
				if (message.contains("type=\"Transaction\"")) {
					send(out, message, display("SWIPE CARD", ""));
					socket.setSoTimeout(CARD_WAIT);
					try {
						String pressed = next(in, received);
						cancelled = pressed != null && pressed.contains("<Button>Cancel</Button>");
					} catch (SocketTimeoutException e) {
						// the card is presented
					}
					socket.setSoTimeout(0);
				}
				for (String reply : answer(message, cancelled))
					send(out, message, reply);
			}
		} catch (IOException | InterruptedException e) {
			System.out.println("connection ended: " + e.getMessage());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	/** The next message the client sends, null once it closes the connection. */
	private static String next(InputStream in, StringBuilder received) throws IOException {
		for (int c = in.read(); c != -1; c = in.read()) {
			received.append((char) c);
			int end = received.indexOf("</Message>");
			if (end > -1) {
				String message = received.substring(0, end + "</Message>".length());
				received.setLength(0);
				return message;
			}
		}
		return null;
	}

	private static void send(OutputStream out, String message, String reply) throws IOException, InterruptedException {
		System.out.println(message.replaceAll("<\\?xml[^>]*>\\s*", "") + " -> " + reply);
		out.write(reply.getBytes(StandardCharsets.US_ASCII));
		out.flush();
		Thread.sleep(300);
	}

	static synchronized String[] answer(String message, boolean cancelled) {
		Matcher type = TYPE.matcher(message);
		String kind = type.find() ? type.group(1) : "";
		Map<String, String> fields = new HashMap<String, String>();
		for (Matcher m = FIELD.matcher(message); m.find();) {
			fields.put(m.group(1), m.group(2));
		}
		if (kind.equals("Logon")) {
			return new String[] { "<Message type=\"Logon\" id=\"\"><Success>1</Success><ResponseText>ACCEPTED</ResponseText></Message>" };
		} else if (kind.equals("Transaction")) {
			String ref = fields.containsKey("TxnRef") ? fields.get("TxnRef") : "";
			String cashOut = fields.containsKey("AmountCashOut") ? fields.get("AmountCashOut") : "";
			String authorized = cancelled ? "0" : "1";
			lastTransaction = "<Message type=\"LastTransaction\" id=\"\"><TxnRef>" + ref + "</TxnRef><Authorized>" + authorized + "</Authorized><CardType></CardType>"
					+ "<AmountCashOut>" + cashOut + "</AmountCashOut></Message>";
			String transaction = "<Message type=\"Transaction\" id=\"" + ref + "\"><Success>1</Success><Authorized>" + authorized + "</Authorized><ResponseText>"
					+ (cancelled ? "TRANS. CANCELLED" : "ACCEPTED") + "</ResponseText><TxnType>" + fields.get("TxnType") + "</TxnType><TxnRef>" + ref
					+ "</TxnRef><CardType></CardType><AmountCashOut>" + cashOut + "</AmountCashOut></Message>";
			return cancelled ? new String[] { display("TRANS. CANCELLED", ""), transaction } : new String[] { display("PROCESSING NOW", ""), display("ACCEPTED", ""), transaction };
		} else if (kind.equals("LastTransaction")) {
			return new String[] { lastTransaction };
		} else if (kind.equals("EovSettlement")) {
			return new String[] { "<Message type=\"EovSettlement\" id=\"\"><Success>1</Success><ResponseText>NO OFFLINE TRANS TO UPLOAD</ResponseText></Message>" };
		} else if (kind.equals("LastReceipt")) {
			return new String[] { "<Message type=\"LastReceipt\" id=\"\"></Message>" };
		}
		return new String[0]; // a button press answers nothing: no prompt is waiting for one
	}

	private static String display(String text1, String text2) {
		return "<Message type=\"Display\" id=\"\"><Text1>" + text1 + "</Text1><Text2>" + text2 + "</Text2></Message>";
	}
}
