/*
 * Stand-in for the Rackspace Cloud Files Java client (com.rackspacecloud.client.cloudfiles), which
 * no registry serves: a failed request to the cloud store.
 */
package com.rackspacecloud.client.cloudfiles;

public class FilesException extends Exception {
	private static final long serialVersionUID = 1L;

	public FilesException(String message) {
		super(message);
	}

	public FilesException(String message, Throwable cause) {
		super(message, cause);
	}
}
