/*
 * Checked exception with a caller-given message; the constants hold texts for a failed
 * control-file read and a blocked company.
 */
package co.obvanex.model.dataexchange.service;

public class BlockListException extends Exception {
	public static final String MESSAGE_FAILED_TO_GET_BLOCKLIST = "Network read failure: Cannot read the control file.";
	public static final String MESSAGE_COMPANY_BLOCKED = "Awaiting completion of blocklist instruction.";
	public BlockListException(String message){
		super(message);
	}
}
