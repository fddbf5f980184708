package co.obvanex.model;

public class ModelConstants {
	
	/**
	 * Length by which to distinguish global (EAN,UPC etc)  and local barcodes.
	 */
	
	public static final int LOCAL_BAR_CODE_LENGTH = 10;
	
	/**
	 * Lower length bound for all-digit barcodes counted as global codes.
	 */
	public static final int MIN_GLOBAL_NUMERIC_BAR_CODE_LENGTH = 7;
}
