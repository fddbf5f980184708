package com.ralsalor.fusioncharts;

/**
 * This class has basic default constants.
*/

public class Constants {
	/**
	 * Fixed database type names, inlined at compile time wherever they are used.
	 */
	public static final String ACCESSDB = "MSAccess";
	public static final String MYSQLDB = "MySQL";
}
