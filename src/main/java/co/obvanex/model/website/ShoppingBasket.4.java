package co.obvanex.model.website;
import co.obvanex.model.DiscountManager;
import co.obvanex.model.TransactionManager;
import co.obvanex.model.utils.DefaultSortTableModel;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class ShoppingBasket implements ArticleConsoleModel, Serializable {

	UserSession userSession;

	int exchangeRate = 1;

	WebDiscountManager discountManager;

	DefaultSortTableModel consoleTableModel;

	float totalAmount = 0;
	float totalVatAmount = 0;
	float totalDeliveryCharge = 0;
	
	int discountPercentage = 0;

	private Triplet basketTotals = new Triplet(new Integer(0), new BigDecimal(0), new BigDecimal(0));

	private float vouchersRedeemedTotal = 0.0f;

	private Vector allAlsoBoughtList = new Vector();
	

	/**
	 * Calculates the delivery charge for the shopping basket.
	 */
	public float getDeliveryCharge(float totPrice, int regionDomainId, boolean ignoreAllowedRegions) throws SQLException {

		//a region id is passed in, in the event of a multi region setup and
		// we are calculating a delivery charge ensure that the region
		// falls into the range of allowed values set for the user.
		//NB: if ignoreAllowedRegions is set then the allowed regions check is skipped.
		if (!ignoreAllowedRegions) {
			// Any failure in the region check, including an empty region list, is only logged, and
			// the caller's region id is then used unchanged.
			try {
				Vector allowedRegions = userSession.getCarriageRegions();
				boolean found = false;
				for (int i=0; i < allowedRegions.size(); i++) {
					int value = Integer.parseInt(String.valueOf(((Vector)allowedRegions.get(i)).get(0)));
					if (value == regionDomainId) {
						found = true;
						break;
					}
				}
				// Falls back to the first allowed region when the requested one is not in the
				// user's list, so the charge is always worked out for a region the user may use.
				if (found == false) {
					regionDomainId = Integer.parseInt(String.valueOf(((Vector)allowedRegions.get(0)).get(0)));
				}
			} catch (Exception ee) {
				userSession.getWebSite().writeToLog(ee);
			}
		}

		//if a fixed delivery charge for the order has been set then use this
		if (getFixedDeliveryCharge() > 0) {
			// The order of precedence is the basket's fixed charge, then the region's fixed
			// charge, then the site's fixed charge, and only then a calculated charge. The first
			// one above zero wins.
			return getFixedDeliveryCharge();
		}

		//if a fixed delivery charge has been applied for the given region then
		//use this
		if (userSession.getWebSite().getFixedRegionDeliveryCharge(regionDomainId) > 0) {
			return userSession.getWebSite().getFixedRegionDeliveryCharge(regionDomainId);
		}

		//if a fixed delivery charge has been applied to the site then
		//use this
		if (userSession.getWebSite().getFixedDeliveryCharge() > 0) {
			return userSession.getWebSite().getFixedDeliveryCharge();
		}

		String carriageMode = userSession.getWebSite().getCarriageMode();
		if (userSession.getWebSite().getFixedCarriageModeForRegion(regionDomainId) != null) {
			// A carriage mode fixed for the region overrides the site-wide mode.
			carriageMode = userSession.getWebSite().getFixedCarriageModeForRegion(regionDomainId);
		}

		float delCharge = 0;
		float totalWeight = 0.0f;
		Connection conn = null;

		//when doing the zero charge line check ensure that baskets do not read as zero when they
		//in fact do have items.
		if (
				userSession.getWebSite().getChargeDeliveryOnZeroValueTransactions() &&
				totPrice == 0 &&
				getTotalQuantity() > 0
		) {
			// A basket with items but a zero total is nudged to 0.01 so that the calculation sees
			// a non-zero order and still charges delivery.
			totPrice = 0.01f;
		}

		try {

			conn = userSession.getWebSite().getConnection();
			Pair pair;
			pair =
			TransactionManager.getDeliveryCharge(
					conn,
					getPersistenceManager(),
					getConsoleTableModel(),
					totPrice,
					regionDomainId,
					carriageMode,
					userSession.getWebSite().getCarriagePaidOrderAmount(),
					userSession.getWebSite().isIncrementalDelivery());

			// Index 0 of the pair holds the charge and index 1 holds the total weight.
			delCharge = ((Float)pair.get(0)).floatValue();
			totalWeight = ((Float)pair.get(1)).floatValue();

		} finally {
			userSession.getWebSite().releaseConnection(conn);
		}

		return delCharge;

	}

	public void removeItem(int row, int vendorArticleId) throws Exception {

		if (row >= getConsoleTableModel().getRowCount()) {
			return;
		}

		// Guards against a stale row index: nothing is removed unless the row still holds the
		// expected article.
		if (getIntValueAt(row, 6) != vendorArticleId) {
			return;
		}
		
		setAlsoBoughtInvalidated(true);

		// look to see if there are any stock modifications that need to be removed
		int transLineId = getIntValueAt(row, 9);

		Connection conn = null;

		try {

			conn = userSession.getWebSite().getConnection();

			//remove the row from the basket
			getConsoleTableModel().removeRow(row);

			// The row removal is saved and committed before the stock adjustments are touched. If
			// deleting the adjustments fails, only that delete is rolled back and the item stays
			// removed.
			saveBasket(conn);
			conn.commit();
			
			//remove any quantity adjustments that have been added to the stock adjustments table
			// against this stock row
			if (transLineId > 0) {

				Statement stmt = null;
				try {
					stmt = conn.createStatement();
					String sql = "delete from vendor_article_stock_adj " +
					"where transaction_line_id = " + transLineId;
					stmt.executeUpdate(sql);
					conn.commit();
				} catch (Exception ee) {
					userSession.getWebSite().writeToLog(ee);
					conn.rollback();
				} finally {
					stmt.close();
				}
			}
		} catch (Exception e) {
			try {
				if (userSession.getWebSite().getExtendedDebug()) {
					userSession.getWebSite().writeToLog("Extended Debug: Clear basket id" + getTransactionId() + " | reason: removeItem");
				}
				// On any other failure the whole basket is cleared and the original exception is
				// rethrown.
				userSession.clearShoppingBasket();
				conn.rollback();
				throw e;
			} catch (SQLException ee) {
				// If the rollback itself fails, the original exception is still the one that
				// propagates.
				throw e;
			}
		} finally {
			userSession.getWebSite().releaseConnection(conn);
		}


	}



	/**
	 * This is an inner class because it needs the enclosing basket's userSession to look up the
	 * article description.
	 */
	public class BasketItemException extends Exception {

		int vendorArticleId = 0;
		int parentVendorArticleId = 0;
		String vendorArticleShortDesc = "";
		String message = "";
		double qty = 0;

		public BasketItemException(int vendorArticleId) {
			this(vendorArticleId,0.0);
		}

		public BasketItemException(int vendorArticleId, double qty) {
			this.vendorArticleId = vendorArticleId;
			this.qty = qty;

			try {
				vendorArticleShortDesc = "";
				// If the lookup fails, the description stays empty.
				vendorArticleShortDesc = userSession.getArticleDetail().getShortDescription(vendorArticleId, 0);
			} catch (SQLException e) {}

			message = formatMessage(vendorArticleShortDesc);

		}

		protected String formatMessage(String currvendorArticleShortDesc) {

			String desc = "";
			// With an empty description, the message leaves out the bracketed article name.
			if (vendorArticleShortDesc.equals("")) {
				desc = "";
			} else {
				desc = "(" + vendorArticleShortDesc + ")";
			}

			return "An item in your shopping basket " + desc + " has sold while you have been shopping. "  + "The shopping basket quantity has been adjusted accordingly.";

		}

		public int getVendorArticleId() {
			return vendorArticleId;
		}

		public int getParentVendorArticleId() {
			return parentVendorArticleId;
		}

		public String getVendorArticleShortDesc() {
			return vendorArticleShortDesc;
		}

		@Override
		public String getMessage() {
			return message;
		}


	}

	public void addToConsole(
			int vendorArticleId,
			float unitPrice,
			String articleCode,
			String articleDescription,
			int basketIndex,
			int vatCode,
			float vatAmount,
			int articleType) {

		addToConsole(vendorArticleId,
				0,
				unitPrice,
				articleCode,
				articleDescription,
				basketIndex,
				vatCode,
				vatAmount,
				articleType
		);

	}

	public void addToConsole(
			int vendorArticleId,
			int vendorArticleClsfnId,
			float unitPrice,
			String articleCode,
			String articleDescription,
			int basketIndex,
			int vatCode,
			float vatAmount,
			int articleType) {


		addToConsole(vendorArticleId,
				vendorArticleClsfnId,
				unitPrice,
				articleCode,
				articleDescription,
				basketIndex,
				true,
				vatCode,
				vatAmount,
				articleType);

	}

	@Override
	public void addToConsole(
			int vendorArticleId,
			float unitPrice,
			String articleCode,
			String articleDescription,
			int basketIndex,
			boolean removeDiscounts,
			int vatCode,
			float vatAmount,
			int articleType) {

		// Without a classification id, the classification defaults to 0 and on-the-fly discounts
		// are not allowed.
		addToConsole(vendorArticleId,
				0,
				unitPrice,
				articleCode,
				articleDescription,
				basketIndex,
				removeDiscounts,
				false,
				vatCode,
				vatAmount,
				articleType);

	}

	public void addToConsole(
			int vendorArticleId,
			int vendorArticleClsfnId,
			float unitPrice,
			String articleCode,
			String articleDescription,
			int basketIndex,
			boolean removeDiscounts,
			int vatCode,
			float vatAmount,
			int articleType) {

		// With a classification id, on-the-fly discounts are allowed.
		addToConsole(vendorArticleId,
				vendorArticleClsfnId,
				unitPrice,
				articleCode,
				articleDescription,
				basketIndex,
				removeDiscounts,
				true,
				vatCode,
				vatAmount,
				articleType);

	}

	public void addToConsole(
			int vendorArticleId,
			int vendorArticleClsfnId,
			float unitPrice,
			String articleCode,
			String articleDescription,
			int basketIndex,
			boolean removeDiscounts,
			boolean allowApplyDiscountOnFly,
			int vatCode,
			float vatAmount,
			int articleType) {


		// Quantity always starts at 1, so only a negative price turns the line into a refund.
		int quantity = 1;
		int lineTypeId = 1000;


		if (removeDiscounts) {

			//remove any discount rows as these will change the total
			discountManager.removeAllDiscountRows();

		}

		int lastRow = consoleTableModel.getRowCount() - 1;
		consoleTableModel.addRow(new Vector());
		lastRow = consoleTableModel.getRowCount() - 1;

		// negative prices are added as refund lines
		if (quantity < 0 || unitPrice < 0) {
			if (quantity > 0) {quantity = quantity * -1;};
			if (unitPrice < 0) {unitPrice = unitPrice * -1;};
			// A refund line is stored as quantity -1 with a positive price and line type 1001. For
			// example, a price of -4.50 becomes quantity -1 at 4.50, and the line total is -4.50.
			lineTypeId = 1001;
			articleDescription = userSession.getWebSite().getPersistenceManager().getDomain().getDescription(1001) + ": " + articleDescription;
		}

		float calcBaseUnitPrice = unitPrice;
		// Column 4 holds the display price, converted by exchangeRate and rounded to 2 places
		// half-even. Column 15 keeps the unconverted base price.
		float calcUnitPrice = unitPrice * exchangeRate;

		consoleTableModel.setValueAt(articleCode, lastRow, 0);
		consoleTableModel.setValueAt(articleDescription, lastRow, 1);
		consoleTableModel.setValueAt(new Integer(quantity), lastRow, 2);
		consoleTableModel.setValueAt(new Integer(0), lastRow, 3);
		consoleTableModel.setValueAt(new BigDecimal(calcUnitPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN), lastRow, 4);
		consoleTableModel.setValueAt(new BigDecimal(calcBaseUnitPrice), lastRow, 15);
		consoleTableModel.setValueAt(new Integer(vendorArticleId), lastRow, 6);
		consoleTableModel.setValueAt(new Integer(vendorArticleClsfnId), lastRow, 14);
		consoleTableModel.setValueAt(new Integer(lineTypeId), lastRow, 7);
		consoleTableModel.setValueAt(new Integer(basketIndex), lastRow, 31);

		// Column 5 must be recalculated after quantity and price are set. For example, 2 × 4.50
		// gives 9.00.
		calculateComputedColumns(lastRow);

		lastRow = consoleTableModel.getRowCount() - 1;

		setAlsoBoughtInvalidated(true);

	}

	private void calculateShoppingBasketAlsoBoughtList() {

		allAlsoBoughtList = null;
		allAlsoBoughtList = new Vector();

		WebSite website = userSession.getWebSite();

		//NB Also Bought items exclude any discount line rows
		for (int i=0; i < consoleTableModel.getRowCount(); i++) {
			try {
				// Discount rows are skipped both as sources of suggestions and in the check for
				// items already in the basket.
				if (!discountManager.isDiscountRow(i)) {


					int vendorArticleId = userSession.getShoppingBasket().getIntValueAt(i, 6);

					Vector alsoBoughtResultSet = userSession.getArticleDetail().getAlsoBought(vendorArticleId, getTransactionId(), website.getNumAlsoBoughtItems());

					for (int alsoIdx=0; alsoIdx < alsoBoughtResultSet.size(); alsoIdx++) {

						//get the vendor article id of this item of also bought
						Hashtable recordSet = (Hashtable) alsoBoughtResultSet.get(alsoIdx);

						int vendorArticleIdAb = 0;
						try {
							// An id that cannot be parsed is treated as 0.
							vendorArticleIdAb = Integer.parseInt(recordSet.get("vendor_article_id") + "");
						} catch (NumberFormatException ne) { }

						boolean alreadyInList = false;

						for (int listIdx=0; listIdx < allAlsoBoughtList.size(); listIdx++) {
							//get the vendor article id of this item already in the list
							Hashtable recordSet3 = (Hashtable) allAlsoBoughtList.get(listIdx);

							int vendorArticleIdAb3 = 0;
							try {
								vendorArticleIdAb3 = Integer.parseInt(recordSet3.get("vendor_article_id") + "");
							} catch (NumberFormatException ne) { }

							if (vendorArticleIdAb == vendorArticleIdAb3) {
								alreadyInList = true;
							}
						}


						boolean alreadyInBasket = false;
						for (int rowIdx=0; rowIdx < consoleTableModel.getRowCount(); rowIdx++) {
							if (!discountManager.isDiscountRow(rowIdx)) {
								int vendorArticleIdAb3 = userSession.getShoppingBasket().getIntValueAt(rowIdx, 6);
								if (vendorArticleIdAb == vendorArticleIdAb3) {
									alreadyInBasket = true;
								}
							}
						}

						// Each suggestion is added at most once, and never if the article is
						// already in the basket.
						if ((!alreadyInList) && (!alreadyInBasket)) {
							allAlsoBoughtList.add(alsoBoughtResultSet.get(alsoIdx));
						}
					}

				}
			} catch (Exception e) {
				// write to web site log and carry on
				website.writeToLog(e);
			}
		}

		// The flag is cleared so that the list is rebuilt only after the basket changes again.
		setAlsoBoughtInvalidated(false);

	}

	public Vector getAllAlsoBoughtList() {

		// The list is rebuilt lazily, only when an add or remove has marked it invalid.
		if (isAlsoBoughtInvalidated()) {
			calculateShoppingBasketAlsoBoughtList();
		}

		return allAlsoBoughtList;
	}

	public void setAllAlsoBoughtList(Vector allAlsoBoughtList) {
		this.allAlsoBoughtList = allAlsoBoughtList;
	}



	private void calculateComputedColumns(int row) {

		// Get the selling value for the items in the basket
		BigDecimal totPrice = (
				new BigDecimal(
						(getIntValueAt(row, 2)) *
						getFloatValueAt(row, 4)
				)
		);
		consoleTableModel.setValueAt(totPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN), row, 5);

		return;

	}

	@Override
	public DiscountManager getDiscountManager() {
		return discountManager;
	}


	public float getTotalAmount() {
		return totalAmount;
	}

	public void setTotalAmount(float totalAmount) {
		this.totalAmount = totalAmount;
	}

	public float getTotalDeliveryCharge() {
		return totalDeliveryCharge;
	}

	public void setTotalDeliveryCharge(float totalDeliveryCharge) {
		this.totalDeliveryCharge = totalDeliveryCharge;
	}

	public float getTotalVATAmount() {
		return totalVatAmount;
	}

	public void setTotalVATAmount(float totalVATAmount) {
		this.totalVatAmount = totalVATAmount;
	}
	
	
	
	/**
	 * Runs the pre-payment processing for the given cart with okToSaveFirst set.
	 */
	public int performPrePaymentProcessing(Connection conn, int cartId) throws Exception, PaymentAlreadyAuthorisedException {
		return performPrePaymentProcessing(conn, cartId, true);
	}

	public float getSubTotalItems() {
		// Index 1 of basketTotals holds the item subtotal as a BigDecimal.
		return ((BigDecimal)basketTotals.get(1)).floatValue();
	}

	public float getDiscountAmout() {

		float subTotalItems = ((BigDecimal)basketTotals.get(1)).floatValue();
		// The percentage is divided as a float, which avoids integer truncation. For example,
		// 200.00 at 15 gives 30.00, rounded half-even to 2 places.
		float currdiscountAmount = (new BigDecimal((float)(subTotalItems * (discountPercentage / 100.0f)) ).setScale(2, BigDecimal.ROUND_HALF_EVEN)).floatValue();

		return currdiscountAmount;
	}

	public float getVouchersPurchasedTotal() {
		return 0.0f;
	}

	public float getVouchersRedeemedTotal() {
		return this.vouchersRedeemedTotal;
	}

	
			
}
