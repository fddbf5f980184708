package co.obvanex.ui.backoffice;

import java.math.BigDecimal;
import java.util.HashMap;

/**
 * One product offered by Barcode Connect: its import string (header line and product line, as the
 * stock importer reads it) and the values the selection dialog shows.
 */
public class BarcodeConnectProductCollection {

	String importString;
	String barcode;
	String groupCode;
	String vendorBlackboxRef;
	String description;
	BigDecimal supplierPrice;
	BigDecimal rrp;
	String priceGroupCodeDescription;

	/**
	 * @param columnIndexes column number of each header name of the import string
	 * @param rowData the import string: line breaks, the tab separated header and the product's
	 *            tab separated line
	 */
	public BarcodeConnectProductCollection(HashMap<String, Integer> columnIndexes, String rowData) {
		importString = rowData;
		String[] lines = rowData.trim().split("\r?\n");
		String[] values = lines[lines.length - 1].split("\t", -1);
		barcode = getValue(columnIndexes, values, "our_supplier:barcode", "us:barcode");
		groupCode = getValue(columnIndexes, values, "our_supplier:group_code");
		vendorBlackboxRef = getValue(columnIndexes, values, "vendor:blackbox_ref");
		description = getValue(columnIndexes, values, "us:short_description", "our_supplier:short_description");
		supplierPrice = toBigDecimal(getValue(columnIndexes, values, "our_supplier:price"));
		rrp = toBigDecimal(getValue(columnIndexes, values, "us:price", "us:rrp"));
	}

	/**
	 * The value of the first of the columns that is present and not empty, or "".
	 */
	static String getValue(HashMap<String, Integer> columnIndexes, String[] values, String... columnNames) {
		for (String columnName : columnNames) {
			for (String header : columnIndexes.keySet()) {
				int index = columnIndexes.get(header);
				if (header.trim().equalsIgnoreCase(columnName) && index < values.length && !values[index].trim().equals(""))
					return values[index].trim();
			}
		}
		return "";
	}

	static BigDecimal toBigDecimal(String value) {
		try {
			return new BigDecimal(value);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	public String getBarcode() {
		return barcode;
	}

	public String getGroupCode() {
		return groupCode;
	}

	public String getVendorBlackboxRef() {
		return vendorBlackboxRef;
	}

	public String getDescription() {
		return description;
	}

	public BigDecimal getSupplierPrice() {
		return supplierPrice;
	}

	public BigDecimal getRrp() {
		return rrp;
	}

	public void setPriceGroupCodeDescription(String priceGroupCodeDescription) {
		this.priceGroupCodeDescription = priceGroupCodeDescription;
	}

	public void setRrp(BigDecimal rrp) {
		this.rrp = rrp;
	}

}
