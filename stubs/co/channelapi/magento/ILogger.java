/*
 * Stand-in for the Magento client library's logger hook (the remote Magento client can't be had).
 * The client reports each call it makes, and each failure, to the logger it was given.
 */
package co.channelapi.magento;

import java.util.Date;

public interface ILogger {

	void log(String message, Date date);

	void log(Exception e);
}
