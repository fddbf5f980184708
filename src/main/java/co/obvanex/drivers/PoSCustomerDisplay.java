package co.obvanex.drivers;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.PersistenceManager;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.TooManyListenersException;

import javax.comm.PortInUseException;
import javax.comm.UnsupportedCommOperationException;

/**
 * Customer display.
 */
public class PoSCustomerDisplay implements EscPosConstants{

	/**
	 * Indicate if the PoSCustomerDisplay should write to the console when it writes
	 * to the serial port. E.g. System.out.println(...) when using writeText
	 */
	public final static boolean SHOW_ON_CONSOLE = true;

	/**
	 * The communication port used to communicate the the customer display.
	 */
	private PoSCommPort posSerialPort;
	private PersistenceManager pm;
	
	int[] clearCommand = EscPosConstants.CUSTOMER_DISPLAY_CLEAR_ELO;
	
	/**
	 * Create a new customer display with the reference of the PoS Serial Port
	 * used for communication with PoS peripherals.
	 */
	public PoSCustomerDisplay(PoSCommPort posSerialPort) throws IOException,
													PortInUseException,
													UnsupportedCommOperationException,
													TooManyListenersException,
													PoSCommPort.AppAlreadyRunningException {
		
		// The port is stored before the null check, so a null port leaves pm null. Every write
		// method then returns early instead of touching the device.
		this.posSerialPort = posSerialPort;
		if (posSerialPort == null)
			return;
		
		// pm is only ever set here. A display created with a null port never reads system options.
		pm = this.posSerialPort.getPersistenceManager();
		
		// test system_options
		if (!pm.getSystemOption().isELOCustomerDisplayInstalled()) {
			// use digipos
			clearCommand = EscPosConstants.CUSTOMER_DISPLAY_CLEAR_DIGIPOS;
		}
		
		// Write the DefaultTextLine1,2 to the customer display
		writeText(pm.getSystemOption().getValue("[ConfigurationOptions, CustomerDisplay, DefaultTextLine1]"),
				pm.getSystemOption().getValue("[ConfigurationOptions, CustomerDisplay, DefaultTextLine2]"));
	}

	/**
	 * If a receipt printer has a customer display built in then this needs to be asserted.
	 */
	public void writeTextWithClear(String textLine)
												throws IOException,
												UnsupportedCommOperationException,
												PortInUseException,
												TooManyListenersException,
												PoSCommPort.AppAlreadyRunningException {
		// On an ELO display the port is closed and reopened before each write and closed again
		// afterwards. Each write therefore starts on a freshly opened port.
		performELOreopen();
		if (this.posSerialPort == null)
			return;
		
		try {
			// Set the peripheral device (printer always 1 customer disp always 2)
			posSerialPort.write(SET_PERIPHERAL_DEVICE).write(PERIPERAL_DEVICE_CUSTOMER_DISPLAY);
		} catch (IOException ioe) {
			// If selecting the peripheral fails, a new "custdisplay" port replaces the old one.
			// The clear command and the text then go to it without the device being selected
			// again.
			try {this.posSerialPort = new PoSCommPort(pm, "custdisplay");} catch (Exception e) {e.printStackTrace();}
		}
		
		// Clear the display
		posSerialPort.write(clearCommand);
		
		// Write the message
		posSerialPort.write(textLine);

		if (SHOW_ON_CONSOLE)
			System.out.print("Customer Display: " + textLine);
	
		performELOclose();
	}

	/**
	 * If a receipt printer has a customer display built in then this needs to be asserted.
	 */
	public void writeText(String textLine) throws IOException,
												UnsupportedCommOperationException,
												PortInUseException,
												TooManyListenersException,
												PoSCommPort.AppAlreadyRunningException {
		performELOreopen();
		if (this.posSerialPort == null)
			return;
		
		// Set the peripheral device (printer always 1 customer disp always 2)
		posSerialPort.write(SET_PERIPHERAL_DEVICE).write(PERIPERAL_DEVICE_CUSTOMER_DISPLAY);
		
		// Write the message
		posSerialPort.write(textLine);

		if (SHOW_ON_CONSOLE)
			System.out.println("Customer Display: " + textLine);
		
		performELOclose();

	}

	/**
	 * If a receipt printer has a customer display built in then this needs to be asserted.
	 */
	public void writeText(String textLine1, String textLine2) throws IOException,
												UnsupportedCommOperationException,
												PortInUseException,
												TooManyListenersException,
												PoSCommPort.AppAlreadyRunningException {
		performELOreopen();
		if (this.posSerialPort == null)
			return;
		
		// Set the peripheral device (printer always 1 customer disp always 2)
		posSerialPort.write(SET_PERIPHERAL_DEVICE).write(PERIPERAL_DEVICE_CUSTOMER_DISPLAY);
		
		
		// Falls back to 20 columns when the option is missing or cannot be read as an int.
		int MaxPrintWidth = 20;
		try { 
			MaxPrintWidth = pm.getSystemOption().getValueInt("[ConfigurationOptions, CustomerDisplay, MaxPrintWidth]"); 
		} catch (Exception ee) {
			// catch exception and continue
			MaxPrintWidth = 20;
		}
				
		// get as plain as possible
		textLine1 = StringHelper.removeNonChars(textLine1, false, true);
		textLine2 = StringHelper.removeNonChars(textLine2, false, true);

		// Force the length to max print width
		String spaces = "                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                                            ";
		// The width is capped at the length of the spaces string, so the substring calls below
		// cannot run past it.
		if (MaxPrintWidth > spaces.length())
			MaxPrintWidth = spaces.length();
		// Each line is padded and then cut to exactly MaxPrintWidth, so line 2 starts right after
		// it. With width 20, "Total" becomes "Total" followed by 15 spaces.
		textLine1 = (textLine1 + spaces).substring(0,MaxPrintWidth);
		textLine2 = (textLine2 + spaces).substring(0,MaxPrintWidth);
		
		
		// Write the message
		writeTextWithClear(textLine1 + textLine2);
		
		performELOclose();
	}


	/**
	 * If a receipt printer has a customer display built in then this needs to be asserted.
	 * Net result  : "English                    12.75"
	 * The description is padded or truncated to CustomerDisplay/MaxPrintWidth - 7 and the
	 * amount is right aligned in the last 7 characters.
	 */
	public void writeText(String desc, float amount) throws IOException,
												UnsupportedCommOperationException,
												PortInUseException,
												TooManyListenersException,
												PoSCommPort.AppAlreadyRunningException {
		// Unlike the other overloads, errors here are logged rather than thrown. The finally block
		// still closes the ELO port when a write fails.
		try {
		performELOreopen();
		if (this.posSerialPort == null)
			return;
		
		// Set the peripheral device (printer always 1 customer disp always 2)
		posSerialPort.write(SET_PERIPHERAL_DEVICE).write(PERIPERAL_DEVICE_CUSTOMER_DISPLAY);
		
		// Write the message
		posSerialPort.write(clearCommand);
		posSerialPort.write(getPrintableTextLine(desc, amount));
	
		if (SHOW_ON_CONSOLE)
			System.out.println("Customer Display: " + getPrintableTextLine(desc, amount));
		} catch (Exception ee) {
			ee.printStackTrace();
			ExceptionManager.writeToErrorLog(ee);
		} finally {
			if (this.posSerialPort != null)
				performELOclose();
		}
	}
	
	/**
	 * With MaxPrintWidth 32, desc is padded or cut to 25 characters. An amount of 12.75 becomes
	 * "12.75", preceded by 2 spaces. MaxPrintWidth minus 7 must not exceed the padding length, or
	 * substring throws.
	 */
	private String getPrintableTextLine(String desc, float amount) {

		/* Net result is : "English                    12.75" 
		 * The description is padded or truncated to CustomerDisplay/MaxPrintWidth - 7
		 * and the amount is right aligned in the last 7 characters.
		 */
		int amountMaxWidth = 7;
		String padding = "                                                                                                                 ";
		String descString = (desc + padding).substring(0, 
				pm.getSystemOption().getValueInt("[ConfigurationOptions, CustomerDisplay, MaxPrintWidth]") - amountMaxWidth);
		
		
		// the next three lines pad spaces left to get the amount right aligned
		String amountString = new java.math.BigDecimal(amount).setScale(2, java.math.BigDecimal.ROUND_HALF_EVEN).toString();
		// A float such as 12345.67 gives 8 characters and is shown as "ERROR!", padded to 7.
		if (amountString.length() > amountMaxWidth)
			amountString = "ERROR!";
		descString = descString + padding.substring(0, amountMaxWidth - amountString.length());
		descString = descString + amountString;
		
		return descString;
	}

	/**
	 * If a receipt printer has a customer display built in then this needs to be asserted.
	 */
	public void blinkText(int numBlinks) throws IOException,
												UnsupportedCommOperationException,
												PortInUseException,
												TooManyListenersException,
												PoSCommPort.AppAlreadyRunningException {
		// On an ELO display the port is reopened before the blink and closed afterwards.
		performELOreopen();
		if (this.posSerialPort == null)
			return;
		
		// Set the peripheral device (printer always 1 customer disp always 2)
		posSerialPort.write(SET_PERIPHERAL_DEVICE).write(PERIPERAL_DEVICE_CUSTOMER_DISPLAY);
		
		// Blink the display
		posSerialPort.write(CUSTOMER_DISPLAY_BLINK).write(numBlinks);
		
		performELOclose();

	}
	
	public PoSCommPort getSerialPort() {
		return posSerialPort;
	}

	public void setSerialPort(PoSCommPort posSerialPort) {
		this.posSerialPort = posSerialPort;
	}
	
	
	/**
	 * Close the ELOCustomer port if Elo installed
	 * @throws IOException
	 */
	private void performELOclose() throws IOException {
		// Reached only after the port null check, which implies pm was set in the constructor.
		if (pm.getSystemOption().isELOCustomerDisplayInstalled())
			this.posSerialPort.close();
	}
	
	/**
	 * reopen the ELOCustomer port if Elo installed
	 */
	private void performELOreopen() {
		try {
			// Every failure is printed and swallowed, so callers still reach their own port null
			// check. A null port is replaced by a new "custdisplay" port.
			if (pm != null && pm.getSystemOption() != null && pm.getSystemOption().isELOCustomerDisplayInstalled()) {
				if (this.posSerialPort != null) {
					try {this.posSerialPort.close();} catch (Exception ee) {ee.printStackTrace();}
				}
				try {if (this.posSerialPort == null) { this.posSerialPort = new PoSCommPort(pm, "custdisplay");}} catch (Exception ee) {ee.printStackTrace();}
				try {this.posSerialPort.openSerialPort();} catch (Exception ee) {ee.printStackTrace();}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
