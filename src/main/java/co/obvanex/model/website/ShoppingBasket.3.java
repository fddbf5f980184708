package co.obvanex.model.website;
import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.VendorArticleClsfn;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;

public class ShoppingBasket implements ArticleConsoleModel, Serializable {

	UserSession userSession;

	int transactionId = 0;
	int ppTransId = 0;

	WebDiscountManager discountManager;
	int discountPercentage = 0;

	/**
	 * Starts at zero values so the getters work before the first calculation.
	 */
	private Triplet basketTotals = new Triplet(new Integer(0), new BigDecimal(0), new BigDecimal(0));
	private float discountAmount = 0;
	private float discountAmountCurrency = 0;

	private boolean vatFreeBasket = false;
	private boolean vatFreeBasketReverse = false;

	/**
	 * Rows are walked from last to first, and discount rows are skipped. Reads columns 2
	 * (quantity), 4 (unit price), 6 (vendor article), 17 (wrapping), 20 (message), 21 (VAT code)
	 * and 22 (stored VAT). Writes column 22 on every non-discount row, and columns 4, 5, 17 and 20
	 * when VAT is stripped.
	 */
	private Triplet calcBasketTotals(float currExchangeRate) throws SQLException {
		int totalQuantity = 0;
		float totalPrice = 0;
		float totalPriceCurrency = 0;
		float vatPercentage = 0;
		boolean netPriceMode = userSession.getWebSite().getWebsiteMode() == WebSite.MODE_TRADE;
		float vatAmount = 0;
		for (int row = this.getConsoleTableModel().getRowCount() - 1; row >= 0; row--) {
			if (!discountManager.isDiscountRow(row)) {
				int quantity = this.getIntValueAt(row, 2);

				int vendorArticleId = this.getIntValueAt(row, 6);
				float salePrice = discountManager.getQtyPriceIncludingDiscountsSoFar(row);
				float wrappingPrice = this.getFloatValueAt(row, 17);
				float messagePrice = this.getFloatValueAt(row, 20);
				float linePrice = salePrice + (quantity * wrappingPrice) + (quantity * messagePrice);
				float qtyPrice = linePrice;

				float salePriceCurrency = salePrice;
				float wrappingPriceCurrency = wrappingPrice;
				float messagePriceCurrency = messagePrice;
				float linePriceCurrency = linePrice;
				float qtyPriceCurrency = qtyPrice;
				// A rate of 1, zero or a negative rate leaves the currency figures equal to the
				// base figures. For example, wrapping 1.99 at rate 0.8 gives 1.592, which rounds
				// to 1.59 before it is multiplied by the quantity.
				if ((currExchangeRate != 1) && (currExchangeRate > 0)) {
					salePriceCurrency = discountManager.getQtyPriceIncludingDiscountsSoFar(row, currExchangeRate);
					wrappingPriceCurrency = new BigDecimal(wrappingPrice * currExchangeRate).setScale(2,
							BigDecimal.ROUND_HALF_EVEN).floatValue();
					messagePriceCurrency = new BigDecimal(messagePrice * currExchangeRate).setScale(2,
							BigDecimal.ROUND_HALF_EVEN).floatValue();
					linePriceCurrency = salePriceCurrency + (quantity * wrappingPriceCurrency)
							+ (quantity * messagePriceCurrency);
					qtyPriceCurrency = linePriceCurrency;
				}

				double vatAmnt = 0;
				int vatCode = this.getIntValueAt(row, 21);
				float priceToUse = 0;
				if (!Domain.isZeroVatRate(vatCode)) {
					priceToUse = qtyPrice;
				} else {
					// zero-rated article: only wrapping and message are taxed
					priceToUse = (quantity * wrappingPrice) + (quantity * messagePrice);
					// The zero-rated part is taxed under code 1061 instead of the article's own
					// code.
					vatCode = 1061;
				}

				Logger.writeToDebugLog("debug.txt", "     priceToUse: " + priceToUse + "     netPriceMode: "
						+ netPriceMode + "    vatCode: " + vatCode);
				// A price of zero or less skips the VAT lookup, and vatAmnt stays 0. The
				// connection is released even if calcVat throws.
				if (priceToUse > 0) {
					Connection conn = this.userSession.getWebSite().getConnection();
					try {
						vatAmnt = TransactionManager.calcVat(conn, vendorArticleId, vatCode, priceToUse, netPriceMode,
								true);
						Logger.writeToDebugLog("debug.txt", "     vatAmnt: " + vatAmnt);
					} finally {
						this.userSession.getWebSite().releaseConnection(conn);
					}
				}

				if (this.userSession.getWebSite().getremoveVatValuefromNoVatTransaction()
						&& this.userSession.getWebSite().getPersistenceManager().getCustomer()
								.isCustomerVatExempt(this.userSession.getLoggedInCustomerId())) {
					vatFreeBasket = true;
				} else {
					// The reverse flag is only set when a basket that was VAT free stops being so.
					// Nothing in this method clears it.
					if (vatFreeBasket) {
						vatFreeBasketReverse = true;
					}
					vatFreeBasket = false;
				}

				if (vatFreeBasket) {
					// strip VAT out of the row prices for VAT exempt customers
					if (this.getFloatValueAt(row, 22) > 0.002) {
						float unitpriceVatAmount = 0;
						float wrappingVatAmount = 0;
						float messageVatAmount = 0;

						Connection conn = this.userSession.getWebSite().getConnection();

						try {
							float newunitprice = this.getFloatValueAt(row, 4);
							float newwrappingamnt = this.getFloatValueAt(row, 17);
							float newmessageamnt = this.getFloatValueAt(row, 20);

							vatCode = this.getIntValueAt(row, 21);
							unitpriceVatAmount = TransactionManager.calcVat(conn, vendorArticleId, vatCode, newunitprice,
									netPriceMode, true);
							vatCode = 1061;
							wrappingVatAmount = TransactionManager.calcVat(conn, vendorArticleId, vatCode,
									newwrappingamnt, netPriceMode, true);
							messageVatAmount = TransactionManager.calcVat(conn, vendorArticleId, vatCode,
									newmessageamnt, netPriceMode, true);

							this.getConsoleTableModel().setValueAt(
									new BigDecimal(newunitprice - unitpriceVatAmount).setScale(2,
											BigDecimal.ROUND_HALF_EVEN), row, 4);
							this.getConsoleTableModel().setValueAt(
									new BigDecimal(newwrappingamnt - wrappingVatAmount).setScale(2,
											BigDecimal.ROUND_HALF_EVEN), row, 17);
							this.getConsoleTableModel().setValueAt(
									new BigDecimal(newmessageamnt - messageVatAmount).setScale(2,
											BigDecimal.ROUND_HALF_EVEN), row, 20);
							this.getConsoleTableModel().setValueAt(
									new BigDecimal((newunitprice - unitpriceVatAmount)
											* this.getIntValueAt(row, 2)).setScale(2,
											BigDecimal.ROUND_HALF_EVEN).add(
											new BigDecimal(newwrappingamnt - wrappingVatAmount
													+ (newmessageamnt - messageVatAmount))), row,
									5);
							// Discounts are applied again because the prices they were based on
							// have just changed.
							discountManager.applyAllDiscountSchemes(conn);
						} finally {
							this.userSession.getWebSite().releaseConnection(conn);
						}
					}
					vatAmnt = 0;
				}


				this.getConsoleTableModel().setValueAt(new BigDecimal(vatAmnt).setScale(2, BigDecimal.ROUND_HALF_EVEN),
						row, 22);
				vatAmount += vatAmnt;
				totalQuantity += quantity;
				totalPrice += qtyPrice;
				totalPriceCurrency += qtyPriceCurrency;
			}
		}
		vatPercentage = 0;
		// The percentage discount is taken from both totals, and the VAT is reduced in the same
		// proportion. For example, a total of 50.00 with a 10 percent discount gives a discount of
		// 5.00 and a new total of 45.00. VAT of 10.00 becomes 9.00.
		if (discountPercentage > 0) {
			discountAmount = (float) new BigDecimal(totalPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).multiply(
					new BigDecimal(discountPercentage).setScale(2, BigDecimal.ROUND_HALF_EVEN).divide(
							new BigDecimal(100))).floatValue();
			discountAmountCurrency = (float) new BigDecimal(totalPriceCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN)
					.multiply(
							new BigDecimal(discountPercentage).setScale(2, BigDecimal.ROUND_HALF_EVEN).divide(
									new BigDecimal(100))).floatValue();

			totalPrice = new BigDecimal(totalPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN).subtract(
					(new BigDecimal(discountAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN))).floatValue();
			totalPriceCurrency = new BigDecimal(totalPriceCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN).subtract(
					(new BigDecimal(discountAmountCurrency).setScale(2, BigDecimal.ROUND_HALF_EVEN))).floatValue();

			float vatDiscount = (float) new BigDecimal(vatAmount).setScale(2, BigDecimal.ROUND_HALF_EVEN).multiply(
					new BigDecimal(discountPercentage).setScale(2, BigDecimal.ROUND_HALF_EVEN).divide(
							new BigDecimal(100))).floatValue();
			vatAmount -= vatDiscount;
			this.setDiscountApplied(true);
		}
		// Trade sites show net prices, retail sites show prices including VAT.
		Logger.writeToDebugLog("debug.txt", "     1. totalPrice: " + totalPrice + "     netPriceMode: " + netPriceMode
				+ "    vatPercentage: " + vatPercentage);
		// The VAT rate is returned as a fraction, and it stays 0 when the total is zero or less,
		// which avoids dividing by zero. In net mode: 9.00 / 45.00 = 0.2. In gross mode the VAT is
		// first taken out of the total: 9.00 / (54.00 - 9.00) = 0.2.
		if (totalPrice > 0) {
			if (netPriceMode) {
				vatPercentage = vatAmount / totalPrice;
				Logger.writeToDebugLog("debug.txt", "     a. vatAmount: " + vatAmount + "   totalPrice: " + totalPrice
						+ "   vatPercentage: " + vatPercentage);
			} else {
				vatPercentage = vatAmount / (totalPrice - vatAmount);
				Logger.writeToDebugLog("debug.txt", "     b. vatAmount: " + vatAmount + "   totalPrice: " + totalPrice
						+ "   vatPercentage: " + vatPercentage);
			}
		}
		Logger.writeToDebugLog("debug.txt", "     2. totalPrice: " + totalPrice + "     netPriceMode: " + netPriceMode
				+ "    vatPercentage: " + vatPercentage);
		// Only the currency total is returned. The base-currency total is used only to work out
		// the VAT rate.
		return new Triplet(new Integer(totalQuantity), new BigDecimal(totalPriceCurrency).setScale(2,
				BigDecimal.ROUND_HALF_EVEN), new BigDecimal(vatPercentage));
	}

	private void setBasketTotals(float exchangeRate) throws SQLException {
		basketTotals = calcBasketTotals(exchangeRate);
	}

	public Triplet getBasketTotals() {
		return basketTotals;
	}

	public void verifyBasket() throws Exception, BasketItemSoldOutException {
		this.verifyBasket(getUserSession().getWebSite().settings().isEnableVerifyBasket());
	}

	public void verifyBasket(boolean verify) throws Exception, BasketItemSoldOutException {
		if (!verify) {
			return;
		}

		long startTime = System.currentTimeMillis();
		boolean raiseException = false;
		int exVendorArticleId = 0;
		for (int row = this.getConsoleTableModel().getRowCount() - 1; row >= 0; row--) {
			int vendorArticleId = this.getIntValueAt(row, 6);
			int vendorArticleClsfnId = this.getIntValueAt(row, 14);
			int quantity = this.getIntValueAt(row, 2);

			// The count covers every row with this classification, including this row, so
			// otherItemsQty + quantity equals quantityInBasket.
			int quantityInBasket = userSession.getShoppingBasket().getQuantityInBasketForClsfn(vendorArticleClsfnId); // including this row
			int otherItemsQty = quantityInBasket - quantity;
			double availQty = userSession.getArticleDetail().getQuantity(vendorArticleClsfnId);
			int orderTypeDomainId = userSession.getArticleDetail().getOrderType(vendorArticleId);
			// Only order type 5050 is checked, and only when the site does not always allow
			// out-of-stock sales.
			boolean notEnoughStock = ((otherItemsQty + quantity) > availQty)
					&& (orderTypeDomainId == 5050)
					&& !userSession.getWebSite().isAllwaysAllowSalesOfOutOfStockItems();
			userSession.getWebSite().writeToLog(
					"verifyBasket vendorArticleId: " + vendorArticleId + "   enoughStock? " + (!notEnoughStock)
							+ "   quantity: " + quantity + "  otherItemsQty: " + otherItemsQty + "   availQty: "
							+ availQty + "   orderTypeDomainId: " + orderTypeDomainId
							+ "   userSession.getWebSite().isAllwaysAllowSalesOfOutOfStockItems(): "
							+ userSession.getWebSite().isAllwaysAllowSalesOfOutOfStockItems());
			if (notEnoughStock) {
				// Fractional stock is truncated. If the other rows already use up the stock, the
				// new quantity can be zero or negative.
				int adjustedQty = ((int) availQty) - otherItemsQty;
				this.updateQuantity(row, adjustedQty);
				raiseException = true;
				exVendorArticleId = vendorArticleId;
			}
		}
		userSession.getWebSite().writeToLog("verifyBasket took: " + (System.currentTimeMillis() - startTime));
		// All short rows are trimmed before the exception is thrown. Because the loop runs
		// backwards, the exception names the lowest-index row that was trimmed.
		if (raiseException) {
			throw new BasketItemSoldOutException(exVendorArticleId);
		}
	}

	public class BasketItemSoldOutException extends BasketItemException {
		public BasketItemSoldOutException(int vendorArticleId) {
			super(vendorArticleId);
		}
	};

	public String getTotalQuantityString() {
		int totalQty = this.getTotalQuantity();
		return ArticleDetail.formatQuantity(totalQty, false);
	}

	public int getTotalQuantity() {
		return ((Integer) basketTotals.get(0)).intValue();
	}

	public String getShoppingBasketTotalPriceString() throws Exception {
		String total = null;
		// Delivery is added only for a logged-in user with a delivery address id above zero.
		// Otherwise the total has no delivery charge.
		if (!this.areDeliveryDetailsEntered()) {
			total = this.userSession.formatPrice(((BigDecimal) basketTotals.get(1)).doubleValue()); // no delivery added
		} else {
			total = this.getOrderTotalPriceString();
		}
		return total;
	}

	private boolean areDeliveryDetailsEntered() { // required before delivery is added to the basket total
		boolean deliveryDetailsEntered = false;
		if (this.userSession.isLoggedIn()) {
			if (this.userSession.getDeliveryAddressId() > 0) {
				deliveryDetailsEntered = true;
			}
		}
		return deliveryDetailsEntered;
	}

	public String getOrderTotalPriceString() throws Exception {
		double orderTotal = 0;
		try {
			float shoppingBasketTotal = ((BigDecimal) basketTotals.get(1)).floatValue();
			orderTotal = shoppingBasketTotal + this.getDeliveryCharge(shoppingBasketTotal);
		} catch (Exception e) {
			userSession.getWebSite().writeToLog(e);
			throw e;
		}
		return userSession.formatPrice(orderTotal);
	}

	public int getQuantityInBasketForVendorArticle(int vendorArticleId) {
		boolean debug = false;
		if (debug) {
			System.out.println("ShoppingBasket.getQuantityInBasketForVa: " + this.getConsoleTableModel().getRowCount());
		}
		int totalQuantity = 0;
		for (int row = 0; row < this.getConsoleTableModel().getRowCount(); row++) {
			int vendorArticleId1 = this.getIntValueAt(row, 6);
			if (debug) {
				System.out.println("ShoppingBasket.getQuantityInBasketForVa: " + vendorArticleId1 + " vs "
						+ vendorArticleId1);
			}
			if (vendorArticleId == vendorArticleId1) {
				int quantity = this.getIntValueAt(row, 2);
				if (debug) {
					System.out.println("ShoppingBasket.getQuantityInBasketForVa: MATCHED: " + quantity);
				}
				totalQuantity += quantity;
			}
		}
		if (debug) {
			System.out.println("ShoppingBasket.getQuantityInBasketForVa: totalQuantity: " + totalQuantity);
		}
		return totalQuantity;
	}

	public int getQuantityInBasketForClsfn(int vendorArticleClsfnId) {
		boolean debug = false;
		if (debug) {
			System.out.println("ShoppingBasket.getQuantityInBasketForClsfn: "
					+ this.getConsoleTableModel().getRowCount());
		}
		int totalQuantity = 0;
		for (int row = 0; row < this.getConsoleTableModel().getRowCount(); row++) {
			int vendorArticleClsfnId1 = this.getIntValueAt(row, 14);
			if (debug) {
				System.out.println("ShoppingBasket.getQuantityInBasketForClsfn: " + vendorArticleClsfnId1 + " vs "
						+ vendorArticleClsfnId1);
			}
			if (vendorArticleClsfnId == vendorArticleClsfnId1) {
				int quantity = this.getIntValueAt(row, 2);
				if (debug) {
					System.out.println("ShoppingBasket.getQuantityInBasketForClsfn: MATCHED: " + quantity);
				}
				totalQuantity += quantity;
			}
		}
		if (debug) {
			System.out.println("ShoppingBasket.getQuantityInBasketForClsfn: totalQuantity: " + totalQuantity);
		}
		return totalQuantity;
	}

	public int getQuantityInBasket(int parentVendorArticleId, int vendorArticleId) throws SQLException {
		return getQuantityInBasket(parentVendorArticleId, vendorArticleId, -1);
	}
	
	
	
	public int getQuantityInBasket(int parentVendorArticleId, int vendorArticleId, int vendorArticleClsfnId) throws SQLException {

		int qib = 0;

		Connection conn = null;
		try {
			conn = this.userSession.getWebSite().getConnection();
			qib = this.getQuantityInBasket(conn, parentVendorArticleId, vendorArticleId, vendorArticleClsfnId);
		} finally {
			this.userSession.getWebSite().releaseConnection(conn);
		}
		return qib;
	}

	public int getQuantityInBasket(Connection conn, int parentVendorArticleId, int vendorArticleId, int vendorArticleClsfnId) throws SQLException {
		int qib = 0;

		ArrayList<Integer> vaIds = null;
		// A classification id of zero or less means every classification id found for the article
		// is summed. A positive id counts only that classification.
		if (vendorArticleClsfnId <= 0) {
			vaIds = VendorArticleClsfn.getVendorArticleClsfnIds(conn, parentVendorArticleId, vendorArticleId, userSession.getWebSite().getRootId(), userSession.isLogSpeedMode() ? userSession.getWebSite() : null);
		} else {
			vaIds = new ArrayList<Integer>();
			vaIds.add(vendorArticleClsfnId);
		}

		for (int i = 0; i < vaIds.size(); i++) {
			int clsfnId = vaIds.get(i);
			qib += this.getQuantityInBasketForClsfn(clsfnId);
		}
		return qib;
	}

	/**
	 * Sums the quantities of the rows whose column 9 matches the order line id.
	 */
	public int getQuantityInBasket(int orderLineId) {
		int totalQuantity = 0;
		for (int row = 0; row < this.getConsoleTableModel().getRowCount(); row++) {
			int orderLineId1 = this.getIntValueAt(row, 9);
			int quantity = this.getIntValueAt(row, 2);
			if (orderLineId == orderLineId1) {
				totalQuantity += quantity;
			}
		}
		return totalQuantity;
	}

	/**
	 * Passes -1 for the classification id.
	 */
	public boolean checkAvailableQuantity(int parentVendorArticleId, int vendorArticleId, int quantityToAdd) throws SQLException, BasketItemNotEnoughItemsInStockException {
		return checkAvailableQuantity(parentVendorArticleId, vendorArticleId, -1, quantityToAdd);
	}

	public boolean checkAvailableQuantity(int parentVendorArticleId, int vendorArticleId, int vendorArticleClsfnId, int quantityToAdd) throws SQLException,
			BasketItemNotEnoughItemsInStockException {

		boolean debug = false;
		boolean quantityAvailable = false;
		int orderTypeDomainId = userSession.getArticleDetail().getOrderType(vendorArticleId);
		// Order type 5051 is accepted without any stock check.
		if (orderTypeDomainId == 5051) {
			return true;
		}

		double qtyInStock = 0;
		ArrayList members = userSession.getWebSite().getArticleMenu().getArticleSetMembers(vendorArticleId);
		// For an article set, the stock is taken from element 2 of the set's triplet. If that
		// lookup fails, the error is logged and the stock stays 0.
		if (members != null && members.size() > 0) { // article set

			Triplet triplet = null;
			try {
				triplet = this.userSession.getArticleDetail().getArticleSetContentsCountPriceAndQuantity(vendorArticleId);
			} catch (Exception e) {
				userSession.getWebSite().writeToLog(e);
			}
			if (triplet != null) {
				qtyInStock = ((BigDecimal) triplet.get(2)).doubleValue();
			}
		} else {
			qtyInStock = userSession.getArticleDetail().getQuantity(parentVendorArticleId, vendorArticleId);
		}
		if (debug) {
			System.out.println("checkAvailableQuantity: qtyInStock: " + qtyInStock + "   quantityToAdd: "
					+ quantityToAdd);
		}
		// This compares the quantity of the vendor article across all of its classifications.
		int qtyInBasket = getQuantityInBasketForVendorArticle(vendorArticleId);
		// The method returns true or throws. It never returns false.
		if ((qtyInBasket + quantityToAdd) <= qtyInStock) {
			quantityAvailable = true;
		} else {
			if (userSession.getWebSite().isAllwaysAllowSalesOfOutOfStockItems()) {
				quantityAvailable = true;
			} else {
				throw new BasketItemNotEnoughItemsInStockException(vendorArticleId, qtyInStock);
			}
		}
		return quantityAvailable;
	}

	public class BasketItemNotEnoughItemsInStockException extends BasketItemException {

		private static final long serialVersionUID = -813455230842549303L;

		public BasketItemNotEnoughItemsInStockException(int vendorArticleId, double qtyInStock) {
			super(vendorArticleId, qtyInStock);
		}

		@Override
		protected String formatMessage(String currVendorArticleShortDesc) {
			// The stock figure is truncated to a whole number for the message.
			return "Sorry, there are not enough items in stock to fulfil your order ("
					+ new BigDecimal(qty).intValue() + " in stock)";
		}
	}

	public int getTransactionId() {
		return transactionId;
	}

	public void setTransactionId(int transactionId) {
		this.transactionId = transactionId;
	}

	public int getPpTransId() {
		return ppTransId;
	}

	public void setPpTransId(int ppTransId) {
		// The thank-you page attributes are updated before this field, so both hold the same id.
		this.userSession.getThankYouPageAttribs().setPpTransId(ppTransId);
		this.ppTransId = ppTransId;
	}

	public float getDeliveryCharge(float totPrice) throws SQLException {
		// Uses the basket's carriage region.
		return getDeliveryCharge(totPrice, this.getCarriageRegionId());
	}
	
	public float getDeliveryCharge(float totPrice, int regionDomainId) throws SQLException {
		// Passes false as the third argument.
		return getDeliveryCharge(totPrice, regionDomainId, false);
	}

}
