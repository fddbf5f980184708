/*
 * Stand-in for the card terminal software (Ocius for PC / Sentinel) that
 * co.obvanex.model.utils.interfaces.ChipAndPinInterface talks to on localhost:25000. It is not that
 * software and there is no card reader or bank behind it. It answers each request line
 * "<record>,<fields>" as the client reads it: "<record letter><code>,<17 more fields>", with the
 * message in the last field, the cashback asked for in field 3 and the card scheme (none here) in
 * field 12. It keeps the login state: login 0 (or -84 when already logged in), anything else -85
 * until logged in; a purchase or refund is accepted (0) for the amount asked; logout, reprint and
 * offline submission answer 0. It writes no receipts.
 * Start it before the till: java cardterminal.OciusTerminal [port, default 25000]
 */
package cardterminal;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.function.Consumer;

public class OciusTerminal {

	private static boolean loggedIn = false;

	public static void main(String[] args) throws IOException {
		listen(args.length > 0 ? Integer.parseInt(args[0]) : 25000, "Card terminal stand-in", OciusTerminal::serve);
	}

	/** Accepts the client's connections on 127.0.0.1:port, each served on its own thread. */
	static void listen(int port, String name, final Consumer<Socket> serve) throws IOException {
		ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		System.out.println(name + " listening on " + server.getLocalSocketAddress());
		while (true) {
			final Socket socket = server.accept();
			new Thread(() -> serve.accept(socket)).start();
		}
	}

	private static void serve(Socket socket) {
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.US_ASCII));
			Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.US_ASCII);
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				String reply = answer(line.split(",", -1));
				System.out.println(line.startsWith("L") ? "login request -> " + reply : line + " -> " + reply);
				out.write(reply + "\r\n");
				out.flush();
			}
		} catch (IOException e) {
			System.out.println("connection ended: " + e.getMessage());
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}

	static synchronized String answer(String[] request) {
		String record = request[0];
		String[] fields = new String[18];
		Arrays.fill(fields, "");
		int code = 0;
		String message;
		if (record.startsWith("L")) {
			code = loggedIn ? -84 : 0;
			message = loggedIn ? "Already logged in" : "Logged in";
			loggedIn = true;
		} else if (record.equals("OLS")) {
			message = "No offline transactions to submit";
		} else if (!loggedIn) {
			code = -85;
			message = "Not logged in";
		} else if (record.equals("O")) {
			loggedIn = false;
			message = "Logged out";
		} else if (record.equals("REP")) {
			message = "Receipt reprinted";
		} else if (record.equals("T") && request.length > 11) {
			fields[3] = request[11].length() > 0 ? request[11] : "0.0";
			message = ("01".equals(request[2]) ? "Purchase of " : "Refund of ") + request[10] + " accepted";
		} else {
			code = -31;
			message = "Service not allowed";
		}
		fields[0] = "" + code;
		fields[17] = message;
		StringBuilder reply = new StringBuilder(record.substring(0, 1));
		for (int i = 0; i < fields.length; i++) {
			reply.append(i > 0 ? "," : "").append(fields[i]);
		}
		return reply.toString();
	}
}
