/*
 * Turns one row of the order report into typed values. Each cell is passed with its column index
 * to setDetailWithIndex, which trims it and stores it in the matching field, and the getters then
 * read the row back. Cells can be set in any order. An index outside 0 to 14 matches no case and
 * is ignored.
 */
package co.obvanex.model.utils.multichannel.play;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One data row of the tab-separated order report, filled column by column through
 * setDetailWithIndex. Column 1 holds the order id.
 */
public class PlayOrderDetailHandler {

	/**
	 * Column indexes within a row, used as the case labels of setDetailWithIndex. Changing one
	 * changes which report column fills which field.
	 */
	public static final int PURCHASE_DATE = 0;
	public static final int ORDER_ID = 1;
	public static final int SKU = 2;
	public static final int BUYER_EMAIL = 3;
	public static final int RECIPIENT_NAME = 4;
	public static final int SHIP_ADDRESS_1 = 5;
	public static final int SHIP_ADDRESS_2 = 6;
	public static final int SHIP_CITY = 7;
	public static final int SHIP_POSTCODE = 8;
	public static final int SHIP_COUNTRY = 9;
	public static final int DELIVERED_PRICE_GBP = 10;
	public static final int DELIVERED_PRICE_EURO = 11;
	public static final int SALE_VALUE_GBP = 12;
	public static final int SALE_VALUE_EURO = 13;
	public static final int EXCHANGE_RATE = 14;

	/**
	 * Null until the date column parses.
	 */
	private Date purchaseDate;
	/**
	 * Boxed so that a blank order id column can be held as null rather than 0.
	 */
	private Long orderId;
	private String sku;
	private String buyerEmail;
	private String recipientName;
	private String shipAddress1;
	private String shipAddress2;
	private String shipCity;
	private String shipPostcode;
	private String shipCountry;
	/**
	 * Prices and sale values stay 0 when their column is blank or never set.
	 */
	private float deliveredPriceGbp;
	private float deliveredPriceEuro;
	private float saleValueGbp;
	private float saleValueEuro;
	// 1 until the report gives a rate, so a GBP order divides by 1
	private float exchangeRate = 1;

	/**
	 * Stores one report column. Blank numeric columns leave the value at its default; the purchase
	 * date is read as dd/MM/yyyy HH:mm:ss and an unreadable date leaves it unset.
	 */
	public void setDetailWithIndex(int index, String value) {
		// A null cell becomes an empty string, so the equals checks below and in toFloat cannot
		// throw on a missing cell.
		String v = value == null ? "" : value.trim();
		switch (index) {
		case PURCHASE_DATE:
			try {
				// Text that does not follow the pattern throws ParseException, and the catch then
				// replaces any earlier date with null.
				purchaseDate = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(v);
			} catch (ParseException e) {
				purchaseDate = null;
			}
			break;
		case ORDER_ID:
			// A blank cell gives null. Non-numeric text such as "A12" makes Long.valueOf throw
			// NumberFormatException, which reaches the caller.
			orderId = v.equals("") ? null : Long.valueOf(v);
			break;
		case SKU:
			sku = v;
			break;
		case BUYER_EMAIL:
			buyerEmail = v;
			break;
		case RECIPIENT_NAME:
			recipientName = v;
			break;
		case SHIP_ADDRESS_1:
			shipAddress1 = v;
			break;
		case SHIP_ADDRESS_2:
			shipAddress2 = v;
			break;
		case SHIP_CITY:
			shipCity = v;
			break;
		case SHIP_POSTCODE:
			shipPostcode = v;
			break;
		case SHIP_COUNTRY:
			shipCountry = v;
			break;
		case DELIVERED_PRICE_GBP:
			// Passing the current value as the default means a blank cell leaves the field
			// unchanged rather than zeroing it.
			deliveredPriceGbp = toFloat(v, deliveredPriceGbp);
			break;
		case DELIVERED_PRICE_EURO:
			deliveredPriceEuro = toFloat(v, deliveredPriceEuro);
			break;
		case SALE_VALUE_GBP:
			saleValueGbp = toFloat(v, saleValueGbp);
			break;
		case SALE_VALUE_EURO:
			saleValueEuro = toFloat(v, saleValueEuro);
			break;
		case EXCHANGE_RATE:
			// A blank cell keeps the initial rate of 1.
			exchangeRate = toFloat(v, exchangeRate);
			break;
		}
	}

	/**
	 * Expects trimmed, non-null text. For example "12.50" gives 12.5f and "" gives the default.
	 * Non-numeric text throws NumberFormatException.
	 */
	private static float toFloat(String value, float defaultValue) {
		return value.equals("") ? defaultValue : Float.parseFloat(value);
	}

	public Long getOrderId() {
		return orderId;
	}

	public Date getPurchaseDate() {
		return purchaseDate;
	}

	public String getSKU() {
		return sku;
	}

	public String getBuyerEmail() {
		return buyerEmail;
	}

	public String getRecipientName() {
		return recipientName;
	}

	public String getShipAddress1() {
		return shipAddress1;
	}

	public String getShipAddress2() {
		return shipAddress2;
	}

	public String getShipCity() {
		return shipCity;
	}

	public String getShipPostcode() {
		return shipPostcode;
	}

	public String getShipCountry() {
		return shipCountry;
	}

	public float getDeliveredPriceGbp() {
		return deliveredPriceGbp;
	}

	public float getDeliveredPriceEuro() {
		return deliveredPriceEuro;
	}

	public float getSaleValueGbp() {
		return saleValueGbp;
	}

	public float getSaleValueEuro() {
		return saleValueEuro;
	}

	public float getExchangeRate() {
		return exchangeRate;
	}
}
