package co.obvanex.model.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;

public class Security {

	// Substitution table: include[i] is mapped to exclude[i] and back
	private static byte[] include = 
		"0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ".getBytes();
	
	private static byte[] exclude = 
		"mZ4scgOfKXuvEklnjAopqYhxV9BCS3airzbIP28LMtFyeQR01G5dHJN6U7wDTW".getBytes();
	
	static SecretKey desKey = new SecretKey() {
	
		/*
		 * (non-Javadoc)
		 * @see java.security.Key#getAlgorithm()
		 */
		public String getAlgorithm() {
			return "DES";
		}

		/*
		 * (non-Javadoc)
		 * @see java.security.Key#getFormat()
		 */
		public String getFormat() {
			return "RAW";
		}

		/*
		 * (non-Javadoc)
		 * @see java.security.Key#getEncoded()
		 */
		public byte[] getEncoded() {
			// DES_KEY_PLACEHOLDER
			byte[] keyCode = { 0x00, 0x00, 0x00, 0x00, 0x00,
                0x00, 0x00, 0x00 };
        	
			return keyCode;
		}
		
	};

	static byte encryptByte(byte b) {

		if (include == null) {
			return b;
		}

		for (int i = 0; i < include.length; i++ ) {
			if (include[i] == b) {
				return exclude[i];
			}
		}

		return b;
	} /* encryptByte */

	static byte decryptByte(byte b) {

		if (exclude == null) {
			return b;
		}
		for (int i = 0; i < exclude.length; i++) {
			if (exclude[i] == b) {
				return include[i];
			}
		}

		return b;
	} /* decryptByte */
	
	public static byte[] encrypt(byte[] source) throws Exception {
		// all platforms
		Cipher desCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		desCipher.init(Cipher.ENCRYPT_MODE, desKey);
		return desCipher.doFinal(source);
	}
	
	/**
	 * 	multiPlatformEncrypt
	 * 
	 *	Multi-platform variant of encrypt. Reverses the order of the bytes in
	 *	the first half of source, then substitutes each byte using the
	 *	character table.
	 * 
	 * @param source		byte array that represents the input to encrypt.
	 * 
	 * @return a byte array of the encrypted result.
	 * 
	 * @throws Exception	if something goes awry.
	 * 
	 */
	public static byte[] multiPlatformEncrypt(byte[] source) throws Exception 
	{	 
		if (source.length == 0) {
			return source;
		}
		
		byte[] ret = new byte[source.length];
		byte[] ret1 = new byte[source.length];
		int j, r;
		j = r = 0;
	
		int start = (source.length / 2) - 1;
		if (start < 0) {
			start = 0;
		}
	
		ret1 = (byte[]) source.clone();
	
		for (j = start; j >= 0; j--) {
			ret1[r] = source[j];
			r++;
		}
		for (j = 0; j < ret1.length; j++) {
			ret[j] = encryptByte(ret1[j]);
		}
				
		return	ret;
	}	// multiPlatformEncrypt

	public static byte[] decrypt(byte[] source) throws Exception {
		
		// all platforms
		Cipher desCipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		desCipher.init(Cipher.DECRYPT_MODE, desKey);
		return desCipher.doFinal(source);
	}
	
	/**
	 * 	multiPatformDecrypt
	 * 
	 *	Multi-platform variant of decrypt. Reverses multiPlatformEncrypt():
	 *	substitutes each byte back using the character table, then restores
	 *	the order of the bytes in the first half.
	 * 
	 * @param source		byte array that represents the input to decrypt.
	 * 
	 * @return a byte array of the decrypted result.
	 * 
	 * @throws Exception	if something goes awry.
	 * 
	 */
	public static byte[] multiPatformDecrypt(byte[] source) throws Exception 
	{
		if (source.length == 0) {
			return source;
		}
		
		byte[] ret = new byte[source.length];
		byte[] ret1 = new byte[source.length];	
		
		int start, j, r;
		j = r = start = 0;
	
		/*
		 * Find the last index of the first half of the data
		 */
		start = (source.length / 2) - 1;
		if (start < 0) {
			start = 0;
		}
	
		/*
		 * Do individual conversions for existing data
		 */
		for (j = 0; j < source.length; j++ ) {
			ret1[j] = decryptByte(source[j]);
		}
	
		ret = (byte[]) ret1.clone();
		
		/*
		 * Reverse the first half back into its original order.
		 */
		r = 0;
		for (j = start; j >= 0; j--) {
			ret[r] = ret1[j];
			r++;
		}
		
		return	ret;
	} // multiPatformDecrypt
	
	public static boolean isOnWindowsPlatform() {

		boolean onWindows = false;
		String os;

		os = System.getProperty("os.name");
		if (os.toLowerCase().indexOf("windows") > -1) {
			onWindows = true;
		}
			
		return onWindows;
	} // isOnWindowsPlatform()

	/**
	 * Windows Vista or a later Windows (version 6 and up), where the start menu and startup folders
	 * moved.
	 */
	public static boolean isOnVistaPlatform() {
		if (!isOnWindowsPlatform()) {
			return false;
		}
		try {
			return Integer.parseInt(System.getProperty("os.version").split("\\.")[0]) >= 6;
		} catch (Exception e) {
			return false;
		}
	} // isOnVistaPlatform()

	private static Long motherboardSN = null;

	/**
	 * The digits of this machine's motherboard serial number as one number (the last 18 digits
	 * when there are more), read once per run: from wmic on Windows, elsewhere from
	 * /sys/class/dmi/id/board_serial or dmidecode. 0 when the serial cannot be read or holds no
	 * digit.
	 */
	public static synchronized long getNumericMotherboardSN() {
		if (motherboardSN == null) {
			String serial = null;
			if (isOnWindowsPlatform()) {
				serial = readCommandOutput(new String[] {"wmic", "baseboard", "get", "serialnumber"}, "SerialNumber");
			} else {
				File boardSerial = new File("/sys/class/dmi/id/board_serial");
				if (boardSerial.canRead()) {
					try {
						BufferedReader reader = new BufferedReader(new FileReader(boardSerial));
						try {
							serial = reader.readLine();
						} finally {
							reader.close();
						}
					} catch (Exception e) {
						serial = null;
					}
				}
				if (serial == null || serial.trim().equals("")) {
					serial = readCommandOutput(new String[] {"dmidecode", "-s", "baseboard-serial-number"}, null);
				}
			}
			String digits = serial == null ? "" : serial.replaceAll("[^0-9]", "");
			if (digits.length() > 18) {
				digits = digits.substring(digits.length() - 18);
			}
			motherboardSN = digits.equals("") ? 0L : Long.parseLong(digits);
		}
		return motherboardSN.longValue();
	} // getNumericMotherboardSN()

	/**
	 * The first non-empty output line of the command other than the header, or null when the
	 * command cannot be run.
	 */
	private static String readCommandOutput(String[] command, String header) {
		try {
			Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			String result = null;
			try {
				String line;
				while ((line = reader.readLine()) != null) {
					line = line.trim();
					if (result == null && !line.equals("") && !line.equals(header)) {
						result = line;
					}
				}
			} finally {
				reader.close();
			}
			return process.waitFor() == 0 ? result : null;
		} catch (Exception e) {
			return null;
		}
	} // readCommandOutput()
	
	public static StringBuffer md5Encrypt(String text) throws NoSuchAlgorithmException{
		MessageDigest algorithm = MessageDigest.getInstance("MD5");
		 algorithm.reset();
		 algorithm.update(text.getBytes());
		 byte[] messageDigest = algorithm.digest();
		 StringBuffer hexString = new StringBuffer();
		 for (int i=0;i< messageDigest.length;i++) {
			 hexString.append(Integer.toHexString(0x100 | (0xFF & messageDigest[i])).substring(1));
		 }
		 return hexString;
	}
	
}
