/*
 * Contract for writing either a message or an exception to a log.
 */
package co.obvanex.model.utils.helpers;

public interface LoggingInterface {
	public void writeToLog(String message);
	public void writeToLog(Exception e);
}
