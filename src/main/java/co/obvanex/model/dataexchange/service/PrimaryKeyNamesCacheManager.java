package co.obvanex.model.dataexchange.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

/**
 * Primary key column names of the host tables, kept across tasks and restarts in
 * primarykeynames.properties under the config root; TaskManager.destroy saves it.
 */
public class PrimaryKeyNamesCacheManager {

	//singleton
	private static PrimaryKeyNamesCacheManager instance = new PrimaryKeyNamesCacheManager();

	private final Properties primaryKeyNames = new Properties();

	private PrimaryKeyNamesCacheManager() {
		File file = getFile();
		if (file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				primaryKeyNames.load(in);
			} catch (IOException e) {
				TaskManager.writeToLog(e, "exception.log");
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}

	public static PrimaryKeyNamesCacheManager getInstance() {
		return instance;
	}

	private File getFile() {
		return new File(ConfigManager.getInstance().getRootPath() + "/primarykeynames.properties");
	}

	/**
	 * The primary key column of the company's table, or null when it has not been looked up yet.
	 */
	public String getPrimaryKeyName(String companyName, String tableName) {
		return primaryKeyNames.getProperty(companyName + ":" + tableName.toUpperCase());
	}

	public void putPrimaryKeyName(String companyName, String tableName, String primaryKeyName) {
		primaryKeyNames.setProperty(companyName + ":" + tableName.toUpperCase(), primaryKeyName);
	}

	public void saveToFile() {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(getFile(), false);
			primaryKeyNames.store(out, "primary key column by company:table");
		} catch (IOException e) {
			TaskManager.writeToLog(e, "exception.log");
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
