/*
 * Drives a till's card terminal interface against a terminal program run on a daemon thread in the
 * same JVM. It checks a cashback payment, a refund made after the terminal is logged out, and how
 * the read helper treats a closed connection. startTill writes settings for a fresh database,
 * edits configuration.tex to turn on the integrated terminal of the given type, starts the peer,
 * then asks the persistence layer for the card processor. All tests share the one static terminal
 * built once per class, and with it its login state.
 */
package co.obvanex.model.utils.interfaces;

import static org.junit.Assert.assertEquals;

import java.io.EOFException;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.Test;

import cardterminal.OciusTerminal;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.testsupport.TestWorkDir;

public class ChipAndPinInterfaceTest {

	static ChipAndPinInterface terminal;

	@BeforeClass
	public static void start() throws Exception {
		terminal = (ChipAndPinInterface) startTill("cardterminal", "O", () -> {
			OciusTerminal.main(new String[0]);
			return null;
		});
	}

	/**
	 * The card terminal interface of a till whose settings use the integrated terminal of this
	 * type, once the terminal's stand-in is started by peer.
	 */
	static AbstractChipAndPinInterface startTill(String name, String terminalType, final Callable<?> peer) throws Exception {
		TestWorkDir.writeSettings(TestWorkDir.createFirebird(name));
		File config = new File("configuration.tex");
		String settings = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
		// With terminal type "O" the second replace writes back the value it finds, so only the
		// integrated-terminal switch changes the file; String.replace leaves the text as it is
		// when a target is not found.
		Files.write(config.toPath(), settings.replace("<UseIntegratedChipAndPin value=\"N\"/>", "<UseIntegratedChipAndPin value=\"Y\"/>")
				.replace("PaymentExpress)\" value=\"O\"", "PaymentExpress)\" value=\"" + terminalType + "\"").getBytes(StandardCharsets.UTF_8));
		Thread standIn = new Thread(() -> {
			try {
				peer.call();
			} catch (Exception e) {
				// The exception is rethrown unchecked on the peer thread, where it ends that
				// thread but does not fail the test thread directly.
				throw new IllegalStateException(e);
			}
		});
		// As a daemon, the peer thread does not keep the JVM alive once the tests end.
		standIn.setDaemon(true);
		standIn.start();
		return new PersistenceManager(true).getChipAndPinProcessor();
	}

	@Test(timeout = 60000)
	public void aCardPaymentWithCashback() throws Exception {
		// terminal.new builds the inner transaction class bound to this terminal; the test expects
		// the 10 passed here back from getCashback.
		int result = terminal.new ChipAndPinTransaction().submitTransactionWithCashBack(12.25f, 10f, "R000000042");
		assertEquals(ChipAndPinInterface.RETURN_CODE_ACCEPTED, result);
		assertEquals(10f, terminal.getCashback(), 0);
	}

	@Test(timeout = 60000)
	public void aTerminalLoggedOutIsLoggedInAgainForThePayment() throws Exception {
		assertEquals(0, terminal.logoutTerminal());
		// the refund is answered -85, not logged in: the terminal is logged in and the refund sent again
		assertEquals(ChipAndPinInterface.RETURN_CODE_ACCEPTED, terminal.new ChipAndPinTransaction().submitTransactionWithoutCashBack(-5f, "R000000043"));
	}

	@Test(timeout = 60000, expected = EOFException.class)
	public void theTerminalSoftwareClosingTheConnectionEndsTheRead() throws Exception {
		// Binding port 0 on loopback lets the system pick a free port; accepting and closing at
		// once gives the client channel an end of stream, which read is expected to report as
		// EOFException.
		ServerSocketChannel software = ServerSocketChannel.open();
		software.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		SocketChannel channel = SocketChannel.open(software.getLocalAddress());
		try {
			software.accept().close(); // closed without a reply
			ChipAndPinInterface.Help.read(channel);
		} finally {
			channel.close();
			software.close();
		}
	}
}
