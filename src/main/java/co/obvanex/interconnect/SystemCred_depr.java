/*
 * Loads a Properties set with FTP and database keys from a pair of files: a plain ini file and an
 * encrypted raw copy, with a separate pair chosen for installation. On construction the raw copy
 * is built from the plain file when only the plain file exists. The properties are then read from
 * the decrypted raw copy. setValue writes every change back to the plain file and deletes the raw
 * copy, so the next construction encrypts it again.
 */
package co.obvanex.interconnect;

import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.helpers.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SystemCred_depr {

	public static final String INI_FILE = "cred.ini";
	public static final String INI_FILE_ENC = "cred.raw";
	public static final String INI_FILE_INSTALL = "installcred.ini";
	public static final String INI_FILE_ENC_INSTALL = "installcred.raw";

	// FTP

	static final String FTP_HOST = "FtpHost";
	
	public static final String FTP_WEB_HOST = "FtpWebHost";
	
	
	static final String FTP_USERNAME = "FtpUserName";
	static final String FTP_PASSWORD = "FtpPassword";

	// DB

	static final String DB_HOST = "DbHost";
	static final String DB_PORT = "DbPort";
	static final String DB_USERNAME = "DbUserName";
	static final String DB_PASSWORD = "DbPassword";

	static final String REMOTE_ROOT = "RemoteRoot";

	static final String REMOTE_LOCATION = "RemoteLocation";

	Properties ini = new Properties();
	String iniFile = INI_FILE;
	String iniFileEnc = INI_FILE_ENC;

	public SystemCred_depr() throws Exception {
		this(false);
	}

	public SystemCred_depr(boolean fromInstall) throws Exception {

		if (fromInstall) {
			iniFile = INI_FILE_INSTALL;
			iniFileEnc = INI_FILE_ENC_INSTALL;
		} else {
			iniFile = INI_FILE;
			iniFileEnc = INI_FILE_ENC;
		}

		initialise();
	}

	private void initialise() throws Exception {

		// When neither file is present, the error names the raw file.
		if (!(new File(iniFile).exists()) && !(new File(iniFileEnc).exists())) {
			throw (new FileNotFoundException("Cannot find file: " + iniFileEnc));
		}

		// if ini file exists and enc file does not
		if ((new File(iniFile).exists()) && !(new File(iniFileEnc).exists())) {
			String contentLine = FileHelper.readFileToString(new File(iniFile));

			FileOutputStream fileOut = new FileOutputStream(iniFileEnc, false);
			try {
				byte[] encrypted = Security.encrypt(contentLine.getBytes());
				fileOut.write(encrypted);
			} finally {
				fileOut.close();
			}

			FileHelper.readSmallFile(new File(iniFileEnc));

		}

		InputStream inputStream = null;
		try {

			// "(pathcheck)" resolves against the working directory, so when that path contains
			// xxxeclipse the plain file is read directly and nothing is decrypted.
			if (new File("(pathcheck)").getAbsolutePath().contains("xxxeclipse")) {

				// test do not use binary for this one
				byte[] buffer = FileHelper.readSmallFile(new File(iniFile));
				inputStream = new ByteArrayInputStream(buffer);

			} else {
				// Otherwise the raw copy is used, even when a plain file also sits beside it.
				byte[] buffer = FileHelper.readSmallFile(new File(iniFileEnc));

				inputStream = new ByteArrayInputStream(Security.decrypt(buffer));
			}

			ini.load(inputStream);
		} finally {
			if (inputStream != null)
				inputStream.close();
		}

	}

	/**
	 * Stores to the plain ini file and removes the encrypted one so the next load rebuilds it.
	 * Failures are swallowed.
	 */
	public void write() {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(iniFile);
			ini.store(fos, null);
			new File(iniFileEnc).delete();
		} catch (Exception ioe) {

		} finally {
			try {
				if (fos != null)
					fos.close();
			} catch (IOException ioe) {

			}
		}
	}

	/**
	 * Returns the stored value as an Object, or null when the key is absent.
	 */
	public Object getValue(String key) {
		return (ini.get(key));
	}

	/**
	 * Each call rewrites the whole plain file and removes the raw copy.
	 */
	public void setValue(String key, String value) {
		ini.setProperty(key, value);
		write();
	}

}
