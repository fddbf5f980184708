/*
 * Stand-in for the Rackspace Cloud Files Java client (com.rackspacecloud.client.cloudfiles), which
 * no registry serves: the container or object asked for does not exist.
 */
package com.rackspacecloud.client.cloudfiles;

public class FilesNotFoundException extends FilesException {
	private static final long serialVersionUID = 1L;

	public FilesNotFoundException(String message) {
		super(message);
	}
}
