/*
 * Stand-in for the Rackspace Cloud Files Java client (com.rackspacecloud.client.cloudfiles), which
 * no registry serves. It keeps each container as a folder under a local directory, set by the
 * system property cloudfiles.dir (default: "cloudfiles" in the working directory), and each object
 * as a file in it. Only the calls RackSpaceCloudHelper makes are here.
 */
package com.rackspacecloud.client.cloudfiles;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FilesClient {

	private final File root;

	public FilesClient() {
		root = new File(System.getProperty("cloudfiles.dir", "cloudfiles"));
	}

	private File getObjectFile(String container, String name) throws FilesException {
		if (container == null || container.length() == 0 || container.contains("/") || container.contains("\\")
				|| name == null || name.length() == 0 || name.contains("/") || name.contains("\\")) {
			throw new FilesException("Invalid container or object name: " + container + "/" + name);
		}
		return new File(new File(root, container), name);
	}

	/**
	 * Creates the container when it does not exist and replaces an object of the same name.
	 */
	public void storeObject(String container, byte[] data, String name) throws FilesException {
		File file = getObjectFile(container, name);
		File dir = file.getParentFile();
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new FilesException("Cannot create container " + container + " in " + root.getAbsolutePath());
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file, false);
			out.write(data);
		} catch (IOException e) {
			throw new FilesException("Cannot store " + container + "/" + name, e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void deleteObject(String container, String name) throws FilesException {
		File file = getObjectFile(container, name);
		if (!file.isFile()) {
			throw new FilesNotFoundException("Object not found: " + container + "/" + name);
		}
		if (!file.delete()) {
			throw new FilesException("Cannot delete " + container + "/" + name);
		}
	}
}
