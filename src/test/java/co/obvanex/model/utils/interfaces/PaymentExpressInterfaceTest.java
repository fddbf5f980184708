package co.obvanex.model.utils.interfaces;

import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

import cardterminal.PaymentExpressTerminal;
import co.obvanex.ui.till.DialogTillAbortChipAndPin;
import co.obvanex.ui.utils.StandardButton;
import co.obvanex.ui.utils.SwingUtils;

public class PaymentExpressInterfaceTest {

	static PaymentExpressInterface terminal;

	@BeforeClass
	public static void start() throws Exception {
		// the PIN pad's port, 65, is fixed in the code: its stand-in binds it as root, as CI runs
		terminal = (PaymentExpressInterface) ChipAndPinInterfaceTest.startTill("pinpad", "P", () -> {
			PaymentExpressTerminal.main(new String[0]);
			return null;
		});
	}

	@Test(timeout = 60000)
	public void aCardPaymentWithCashback() throws Exception {
		// the till's dialog shows the pad's prompts while it waits
		DialogTillAbortChipAndPin dialog = new DialogTillAbortChipAndPin(null);
		terminal.setTillAbortChipAndPin(dialog);
		assertEquals(AbstractChipAndPinInterface.ChipAndPinType.PAYMENT_EXP.getLoginSuccessCode(), terminal.loginTerminal());
		assertEquals(PaymentExpressInterface.RETURN_CODE_ACCEPTED, terminal.new ChipAndPinTransaction().submitTransactionWithCashBack(12.25f, 10f, "R000000042"));
		assertEquals(10f, terminal.getCashback(), 0);
	}

	@Test(timeout = 60000)
	public void aPaymentAbortedOnTheTillIsNotTaken() throws Exception {
		DialogTillAbortChipAndPin dialog = new DialogTillAbortChipAndPin(null);
		terminal.setTillAbortChipAndPin(dialog);
		SwingUtils.getDescendantsOfClass(StandardButton.class, dialog).get(0).doClick(); // Abort Transaction, while the pad waits for the card
		assertEquals(PaymentExpressInterface.RESPONSE_USER_CANCELLED, terminal.new ChipAndPinTransaction().submitTransactionWithoutCashBack(4.5f, "R000000043"));
	}
}
