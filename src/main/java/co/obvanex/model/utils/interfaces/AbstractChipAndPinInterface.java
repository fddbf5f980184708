/*
 * Holds the behaviour shared by the chip-and-pin terminal integrations, while subclasses supply
 * login, logout, reprint and receipt clean-up. The constructor reads configuration from the
 * persistence manager's system options. initialise then logs in and compares the return code with
 * the code expected for the terminal type, showing a dialog on failure. Per-transaction state
 * (result text, card type, cashback, coded messages) and the terminal socket live here for
 * subclasses and callers.
 */
package co.obvanex.model.utils.interfaces;

import co.obvanex.model.utils.helpers.JustifyString;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.ui.till.PoSFrame;

import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JOptionPane;

/**
 * Interface for a programming against an AbstractChipAndPinInterface
 *
 */

public abstract class AbstractChipAndPinInterface {

	public static final String RECEIPT_MERCHANT_COPY = "C:/Receipt1.txt";
	public static final String RECEIPT_CUSTOMER_COPY = "C:/Receipt2.txt";
	
	/**
	 * Each constant supplies the return code that counts as a successful login: 1 for PAYMENT_EXP
	 * and 0 for OCIUS_SENTINEL. Only OCIUS_SENTINEL overrides the default error text, adding where
	 * to look on screen.
	 */
	public static enum ChipAndPinType{
		PAYMENT_EXP{
			int getLoginSuccessCode(){
				return 1;
			}
		},
		OCIUS_SENTINEL{
			int getLoginSuccessCode(){
				return 0;
			}
			
			String getLoginErrorMessage(){
				return "The Chip and Pin terminal is not communicating.\n\nThis may be because it is awaiting a response. \n\nPlease check Ocius for PC in the icon tray (bottom right-hand corner of screen).";
			}
		};
		abstract int getLoginSuccessCode();
		
		String getLoginErrorMessage(){
			return "The Chip and Pin terminal is not communicating.\n\nThis may be because it is awaiting a response.";
		}
	}
	
	/**
	 * Public, so callers can set it; cancelSocket shuts it down and resets it to null.
	 */
	public Socket clientSocket = null;
	
	String result = "";
	
	private ChipAndPinType type = ChipAndPinType.OCIUS_SENTINEL;
	
	/**
	 * These four are loaded only when integrated chip and pin is enabled; otherwise they stay
	 * null.
	 */
	String companyAccountId;
	String companyAccountNumber;
	String terminalLogin;
	String terminalPin;
	
	private boolean showWarning = false;
	private boolean useChipAndPin = false;
	private String cardType = null;
	private boolean resetWarningCounter = true;
	boolean doNotDisturb = false;
	
	/**
	 * Keyed by numeric message code; getMessage maps a missing code to "" and clearMessage empties
	 * the whole map.
	 */
	Map<Integer, String> messages = new HashMap<Integer, String>();
	
	float cashback = 0;
	
	private boolean printMerchantReceiptAlways = false;
	
	public abstract void receiptCleanUp();
	
	public abstract int logoutAndCloseTerminal() throws IOException;

	public abstract int loginTerminal() throws IOException;

	public abstract int reprintLastCustomerReceipt() throws IOException;
	
	
	/**
	 * With no persistence manager, every option keeps its default: chip and pin off, merchant
	 * receipt not forced, credentials null.
	 */
	public AbstractChipAndPinInterface(ChipAndPinType type){
		this(type, null);
	}
	
	public AbstractChipAndPinInterface(ChipAndPinType type, PersistenceManager persistenceManager){
		this.type = type;
		if(persistenceManager != null){
			this.printMerchantReceiptAlways = persistenceManager.getSystemOption().getValueBoolean("[ConfigurationOptions, ChipAndPin, AlwaysPrintMerchantReceipt]");
			
			this.useChipAndPin = persistenceManager.getSystemOption().getValueBoolean("[ConfigurationOptions, ChipAndPin, UseIntegratedChipAndPin]");
			// Credentials are read only after the enable flag is true.
			if(this.useChipAndPin){
			this.companyAccountId = persistenceManager.getSystemOption().getValue("[ConfigurationOptions, ChipAndPin, CompanyAccountId]");
			this.companyAccountNumber = persistenceManager.getSystemOption().getValue("[ConfigurationOptions, ChipAndPin, CompanyAccountNumber]");
			this.terminalLogin = persistenceManager.getSystemOption().getValue("[ConfigurationOptions, ChipAndPin, TerminalLogin]");
			this.terminalPin= persistenceManager.getSystemOption().getValue("[ConfigurationOptions, ChipAndPin, TerminalPin]");
			}
		}
	}
	
	@SuppressWarnings("unused")
	public void initialise() {
		boolean success = false;
		try {
			// Success needs an exact match with the type's code, so a PAYMENT_EXP login returning
			// 0 fails. Any exception, including IOException, is also treated as failure.
			if(loginTerminal() == this.type.getLoginSuccessCode()){
				success = true;
			}
		}catch (Exception ee) {
			success = false;
		}
		
		if(!success) {
			String message = this.type.getLoginErrorMessage();
			// The message is left-justified to width 200 and shown in a modal dialog with no
			// parent, which blocks until dismissed.
			JOptionPane.showMessageDialog(null, new JustifyString().left(200, message),  PoSFrame.APPLICATION_NAME, JOptionPane.INFORMATION_MESSAGE);
		}
	}
    
    public boolean getIsRebootError() {
    	return false;
    }

    /**
     * Each shutdown step has its own catch, so a failure in one still lets the others run. The
     * field is nulled even if the socket was null or already closed, making repeated calls no-ops.
     */
    public void cancelSocket(){
    	// Close the port on this end.
		if(this.clientSocket != null && !this.clientSocket.isClosed()){
			try {
				this.clientSocket.shutdownInput();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				this.clientSocket.shutdownOutput();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			
			try {
				System.out.println("clientSocket closed!");
				this.clientSocket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		this.clientSocket = null;
    }
    
	public void setResult(String result) {
		this.result = result;
	}
	
	public String getResult() {
		return result;
	}

	public String getCardType() {
		return cardType;
	}
	
	public void setCardType(String theCardType) {
		this.cardType = theCardType;
	}

	public boolean isDoNotDisturb() {
		return doNotDisturb;
	}
	
	public void setDoNotDisturb(boolean doNotDisturb) {
		this.doNotDisturb = doNotDisturb;
	}

	/**
	 * 
	 * @param messageCode
	 * @return The message from our message Map that matches this messageCode
	 */
	public String getMessage(int messageCode){
		String message = this.messages.get(messageCode);
		// Returning "" instead of null lets callers append the message without a null check.
		if(message == null){
			message = "";
		}
		return message;
	}

	public boolean isUseChipAndPin() {
		return useChipAndPin;
	}

	public boolean isShowWarning() {
		return showWarning;
	}

	public void setShowWarning(boolean showWarning) {
		this.showWarning = showWarning;
	}

	public boolean isResetWarningCounter() {
		return resetWarningCounter;
	}

	public void setResetWarningCounter(boolean resetWarningCounter) {
		this.resetWarningCounter = resetWarningCounter;
	}

	public float getCashback() {
		return cashback;
	}

	public void setCashback(float cashback) {
		this.cashback = cashback;
	}
	
	/**
	 * Clears ALL the previous messages
	 */
	public void clearMessage(){
		this.messages.clear();
	}

	public ChipAndPinType getType() {
		return this.type;
	}

	/**
	 * 
	 * @return True if properties state that a merchant receipt should be printed every time
	 */
	public boolean isPrintMerchantReceiptAlways() {
		return this.printMerchantReceiptAlways;
	}

}
