/*
 * Holds installation credentials, such as FTP, database and remote-location settings, in a
 * Properties table loaded from an encrypted file. Loading first encrypts a plain cred.ini into
 * cred.raw when neither cred.raw nor credOverride.raw exists. It then decrypts the override file
 * if present, or cred.raw otherwise. setValue changes one property and calls write, which saves
 * the table as plain cred.ini and deletes cred.raw, so the next load encrypts the new content
 * again.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.helpers.FileHelper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class SystemCred {

	public static final String INI_FILE = "cred.ini";
	public static String INI_FILE_ENC = "cred.raw";
	public static String INI_FILE_ENC_OVERRIDE = "credOverride.raw";
	public static final String INI_FILE_INSTALL = "installcred.ini";
	public static final String INI_FILE_ENC_INSTALL = "installcred.raw";
	public static final String FTP_HOST = "FtpHost";
	public static final String FTP_WEB_HOST = "FtpWebHost";
	public static final String FTP_USERNAME = "FtpUserName";
	public static final String FTP_PASSWORD = "FtpPassword";
	public static final String DB_HOST = "DbHost";
	public static final String DB_PORT = "DbPort";
	public static final String DB_USERNAME = "DbUserName";
	public static final String DB_PASSWORD = "DbPassword";
	public static final String LOCAL_DB_PORT = "LocalDbPort";
	public static final String LOCAL_DB_PASSWORD = "LocalDbPassword";
	public static final String VIRTUAL_HOST_IP_ADDRESS = "VHIPAddress";
	public static final String VIRTUAL_HOST_DB_PORT = "VHDbPort";
	public static final String VIRTUAL_HOST_DB_PASSWORD = "VHDbPassword";
	public static final String REMOTE_ROOT = "RemoteRoot";
	public static final String REMOTE_LOCATION = "RemoteLocation";

	Properties ini = new Properties();
	String iniFile = INI_FILE;
	String iniFileEnc = INI_FILE_ENC;
	
	
	public SystemCred() throws Exception {
		initialise();
	}

	
	public SystemCred(boolean fromInstall) throws Exception {
		if (fromInstall) {
			iniFile = INI_FILE_ENC_INSTALL;
			iniFileEnc = INI_FILE_ENC_INSTALL;
		} else {
			iniFile = INI_FILE;
			iniFileEnc = INI_FILE_ENC;
		}
		initialise();
	}
	
	
	/**
	 * This method initialises the credential object.
	 * 
	 * @throws Exception
	 */
	private void initialise() throws Exception {
		
		
		//convert plain ini file to raw format
		if (new File(INI_FILE).exists() && (!new File(INI_FILE_ENC).exists()) && (!new File(INI_FILE_ENC_OVERRIDE).exists())) {
			String contentLine = FileHelper.readFileToString(new File(INI_FILE));
			FileOutputStream fo = new FileOutputStream(INI_FILE_ENC,false);
			try {
				byte [] s = Security.encrypt(contentLine.getBytes());
				fo.write(s);
			} finally {
				fo.close();
			}
			FileHelper.readSmallFile(new File(INI_FILE_ENC));
		}

		InputStream is = null;
		try {

			// When the absolute path of the working directory contains "eclipse", the plain ini is
			// read without decryption and both raw files are ignored.
			if (new File("(pathcheck)").getAbsolutePath().contains("eclipse")) {
				byte[] b = FileHelper.readSmallFile(new File(INI_FILE));
				is = new ByteArrayInputStream(b );
			} else {
				// credOverride.raw takes precedence over cred.raw whenever both exist.
				if (new File(INI_FILE_ENC_OVERRIDE).exists()) {
					byte[] b = FileHelper.readSmallFile(new File(INI_FILE_ENC_OVERRIDE));
					is = new ByteArrayInputStream(Security.decrypt(b));
				} else {
					byte[] b = FileHelper.readSmallFile(new File(INI_FILE_ENC));
					is = new ByteArrayInputStream(Security.decrypt(b));
				}
			}
			ini.load(is);

		} finally {
			if (is != null) { is.close(); }
		}

	}

	
	/**
	 * This method writes updated properties to file.
	 */
	public void write() {
		FileOutputStream fos = null;
		try {
			// Deleting cred.raw after saving lets the next initialise rebuild it from this plain
			// file; with credOverride.raw present, that rebuild is skipped and the override is
			// still what loads.
			fos = new FileOutputStream(INI_FILE);
			ini.store(fos, null);
			new File(INI_FILE_ENC).delete();
		} catch (Exception ignore) {
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException ignore) {
			}
		}
	}

	
	/**
	 * This method gets a credential property.
	 * 
	 * @param key
	 * @return
	 */
	public Object getValue(String key) {
		// Returns null for a key that is absent; values loaded from the file are Strings.
		return ini.get(key);
	}

	
	/**
	 * This method sets a credential property.
	 * 
	 * @param key
	 * @param value
	 */
	public void setValue(String key, String value) {
		ini.setProperty(key, value);
		write();
	}

}
