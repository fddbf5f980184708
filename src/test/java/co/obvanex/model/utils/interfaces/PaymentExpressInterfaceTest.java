package co.obvanex.model.utils.interfaces;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

import cardterminal.PaymentExpressTerminal;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.testsupport.TestWorkDir;
import co.obvanex.ui.till.DialogTillAbortChipAndPin;

public class PaymentExpressInterfaceTest {

	static PaymentExpressInterface terminal;

	@BeforeClass
	public static void start() throws Exception {
		TestWorkDir.writeSettings(TestWorkDir.createFirebird("pinpad"));
		File config = new File("configuration.tex");
		String settings = new String(Files.readAllBytes(config.toPath()), StandardCharsets.UTF_8);
		Files.write(config.toPath(), settings.replace("<UseIntegratedChipAndPin value=\"N\"/>", "<UseIntegratedChipAndPin value=\"Y\"/>")
				.replace("PaymentExpress)\" value=\"O\"", "PaymentExpress)\" value=\"P\"").getBytes(StandardCharsets.UTF_8));
		Thread peer = new Thread() {
			public void run() {
				try {
					PaymentExpressTerminal.main(new String[0]);
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		};
		peer.setDaemon(true);
		peer.start();
		terminal = (PaymentExpressInterface) new PersistenceManager(true).getChipAndPinProcessor();
	}

	@Test(timeout = 60000)
	public void aCardPaymentWithCashback() throws Exception {
		DialogTillAbortChipAndPin dialog = new DialogTillAbortChipAndPin(null);
		terminal.setTillAbortChipAndPin(dialog);
		assertEquals(AbstractChipAndPinInterface.ChipAndPinType.PAYMENT_EXP.getLoginSuccessCode(), terminal.loginTerminal());
		assertEquals(PaymentExpressInterface.RETURN_CODE_ACCEPTED, terminal.new ChipAndPinTransaction().submitTransactionWithCashBack(12.25f, 10f, "R000000042"));
		assertEquals(10f, terminal.getCashback(), 0);
	}
}
