package co.obvanex.model;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.Customer;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Transaction;
import co.obvanex.persistence.TransactionLineStatus;
import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Connection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.JButton;
import javax.swing.table.DefaultTableModel;

public class TransactionManager
implements Serializable {

	/**
	 * Rebuilds the console table rows for a stored transaction and sets the till panel's modes and
	 * currency to match. tillPanel may be null. In that case the classification id is looked up,
	 * stock comes from the article's own count, the status stays 0/null and no light button is
	 * added. Returns the customer or vendor id, or 0 when object_id is missing or not a number.
	 */
	public static int openTransaction(
		Connection conn,
		PersistenceManager pm,
		DefaultTableModel consoleTableModel,
		DiscountManager discountManager,
		TillPanelModelInterface tillPanel,
		int transactionId,
		boolean forceVATRecalc,
		BigDecimal forcedVATRate
	) throws Exception {
    	
		String debugLogFile = pm.getHeavyweightTransferableAttribute() + "debug.txt";
    	
		Logger.writeToDebugLog(debugLogFile, "E10 IN openTransaction():  " +
			 "transactionId: " + transactionId + "   " +
			 "discountManager: " + discountManager
		);
    	
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
    	
		Hashtable transactionRow = pm.getTransaction().getRow(conn, transactionId);
    	
		Logger.writeToDebugLog(debugLogFile,
			"E20 transactionRow: " + transactionRow
		);
    	
		String aliasPrefix = pm.getTransaction().getAlias() + ".";
    	
		int transactionTypeId = 0;
		if (transactionRow.get(aliasPrefix + "transaction_type_domain_id") != null) {
			transactionTypeId = ((Integer)transactionRow.get(aliasPrefix + "transaction_type_domain_id")).intValue();
		}
		int transactionSubTypeId = 0;
		if (transactionRow.get(aliasPrefix + "transaction_sub_type_domain_id") != null) {
			transactionSubTypeId = ((Integer)transactionRow.get(aliasPrefix + "transaction_sub_type_domain_id")).intValue();
		}
		int tillOperatorId = 0;
		if (transactionRow.get(aliasPrefix + "till_operator_id") != null) {
			tillOperatorId = ((Integer)transactionRow.get(aliasPrefix + "till_operator_id")).intValue();
		}
		// Falls back to 1 when currency_id is missing or not an Integer.
		int currencyId = 1;
		try {
			currencyId = ((Integer)transactionRow.get(aliasPrefix + "currency_id")).intValue();
		} catch (Exception dontCare) { }
    	
    	
		// Nett price mode
		boolean netPriceMode = false;
		// Only "Y" or "1" switch nett mode on, trimmed and in any case. A missing column leaves it
		// off, and the panel is set either way.
		if (transactionRow.get(aliasPrefix + "nett_price_mode") != null) {
			String netPriceModeStr = transactionRow.get(aliasPrefix + "nett_price_mode") + "";
			if (netPriceModeStr.trim().equalsIgnoreCase("Y") || netPriceModeStr.trim().equalsIgnoreCase("1")) {
				netPriceMode = true;
			} else {
				netPriceMode = false;
			}
		}
		if (tillPanel != null) {
			tillPanel.setNetPriceMode(netPriceMode);
		}
    	
    	
		// Sell mode for purchase orders, quotes and stock transfer requests
		boolean isPurchaseOrder = false;
		// Type 1035 counts as a purchase order here. Subtypes 2230 and 2240 get sell mode 3 and
		// the rest get mode 2.
		if (transactionTypeId == 1035) {
			isPurchaseOrder = true;
			if (tillPanel != null) {
				if (transactionSubTypeId == 2230 ||
					transactionSubTypeId == 2240) {
					tillPanel.setSellMode(3, true);
				} else {
					tillPanel.setSellMode(2, true);
				}
			}
		}
		boolean isStockTransferRequest = Transaction.isStockTransferRequest(conn, transactionId);
		// This runs after the purchase-order check, so a stock transfer request always ends in
		// sell mode 4.
		if (isStockTransferRequest && tillPanel != null) {
			tillPanel.setSellMode(4, false);
		}
    	
    	
		// A null object_id becomes the text "null", which fails to parse and leaves 0.
		int customerOrVendorId = 0;
		try {
			customerOrVendorId = Integer.parseInt("" + transactionRow.get(aliasPrefix + "object_id"));
		} catch (NumberFormatException dontCare) { }
    	
		boolean customerVatExempt = false;
		// Only customers are checked for exemption. On a purchase order the object is a vendor,
		// whose VAT code is applied further down.
		if (customerOrVendorId > 0 && ! isPurchaseOrder) {
			customerVatExempt = Customer.isCustomerVatExempt(pm, customerOrVendorId);
		}
    	
    	
		// The till panel's current rate is only a fallback. A rate stored on the transaction wins,
		// and whichever results is what changeCurrency receives.
		double exchangeRate = 1;
		if (tillPanel != null) {
			exchangeRate = tillPanel.getExchangeRate();
		}
		Logger.writeToDebugLog(debugLogFile, "E30 " +
			 "currencyId: " + currencyId + "   " +
			 "exchangeRate1: " + exchangeRate
		);
		if (transactionRow.get(aliasPrefix + "exchange_rate") != null) {
			exchangeRate = ((Number)transactionRow.get(aliasPrefix + "exchange_rate")).floatValue();
		}
		if (tillPanel != null) {
			tillPanel.changeCurrency(currencyId, exchangeRate);
		}
    	
    	
    	
		// Criteria stay on the shared pm table object, so earlier ones are cleared before
		// filtering to this transaction.
		pm.getTransactionLine().removeAllCriteria();
		pm.getTransactionLine().addCriteria("transaction_id", "=", transactionId + "");
		// From here aliasPrefix refers to transaction line columns, not transaction columns.
		aliasPrefix = pm.getTransactionLine().getAlias() + ".";
		Vector transactionItems = pm.getTransactionLine().getRows(conn);
		for (int i=0; i < transactionItems.size(); i++) {
			
			Logger.writeToDebugLog(debugLogFile,
				"E40 processing transaction row: " + i
			);
			
			Hashtable rowData = (Hashtable)transactionItems.get(i);
			
			Vector tableRow = new Vector();
			int vendorArticleId = ((Integer)rowData.get(aliasPrefix + "vendor_article_id")).intValue();
			Integer vendorArticleClsfnId = null;
			// The classification id is only filled in when there is no till panel. With a panel
			// this column stays null.
			if (tillPanel == null) {
				StringBuilder sb = new StringBuilder();
				sb.append("where ").append("vendor_article_id2");
				sb.append(" = ").append(vendorArticleId);
				Vector vacRowVector = pm.getVendorArticleClsfn().getRows(conn, sb.toString());
				if (vacRowVector.size() > 0) {
					Hashtable vacRow = (Hashtable)vacRowVector.get(0);
					Object vacObj = vacRow.get(pm.getVendorArticleClsfn().getAlias() + "." + "vendor_article_clsfn_id");
					if (vacObj != null) {
						vendorArticleClsfnId = (Integer)vacObj;
					}
				}
			}
			// Defaults used when the line has no wrapping or message values.
			Integer wrappingTypeDomainId = new Integer(100500);
			Float wrappingPrice = new Float(0);
			Integer messageTypeDomainId = new Integer(100600);
			Float messagePrice = new Float(0);
			String messageText = "";
			if (rowData.get(aliasPrefix + "wrapping_type_domain_id") != null) {
				wrappingTypeDomainId = new Integer(((Number)rowData.get(aliasPrefix + "wrapping_type_domain_id")).intValue());
			}
			if (rowData.get(aliasPrefix + "wrapping_price") != null) {
				wrappingPrice = new Float(((Number)rowData.get(aliasPrefix + "wrapping_price")).floatValue());
			}
			if (rowData.get(aliasPrefix + "message_type_domain_id") != null) {
				messageTypeDomainId = new Integer(((Number)rowData.get(aliasPrefix + "message_type_domain_id")).intValue());
			}
			if (rowData.get(aliasPrefix + "message_text") != null) {
				messageText = (String)rowData.get(aliasPrefix + "message_text");
			}
			if (rowData.get(aliasPrefix + "message_price") != null) {
				messagePrice = new Float(((Number)rowData.get(aliasPrefix + "message_price")).floatValue());
			}
			Integer quantity = new Integer(((Number)rowData.get(aliasPrefix + "quantity")).intValue());
			Number unitPrice = (Number)rowData.get(aliasPrefix + "unit_price");
			Number qtyPrice = (Number)rowData.get(aliasPrefix + "quantity_price");
			// The base price is the unit price converted back by the exchange rate. For example,
			// 12.00 at rate 1.2 gives 10.00.
			Float basePrice = new Float(unitPrice.floatValue() / exchangeRate);
			Number vatAmount = (Number)rowData.get(aliasPrefix + "vat");
			if (vatAmount == null) {
				vatAmount = new java.math.BigDecimal(0);
			}
			Integer transLineId = (Integer)rowData.get(aliasPrefix + "transaction_line_id");
			Integer transLineTypeDomainId = (Integer)rowData.get(aliasPrefix + "transaction_line_type_domain_id");
			Number discountAmount = (Number)rowData.get(aliasPrefix + "discount_amount");
			String lineDesc = "";
			if (rowData.get(aliasPrefix + "description") != null) {
				lineDesc += (String)rowData.get(aliasPrefix + "description");
			}
			// For type 1031 the description is prefixed as "nickname: subtype description: text".
			// A failed nickname lookup is printed and the rest continues.
			if (transactionTypeId == 1031) {
				String extraText = "";
				if (tillOperatorId > 0) {
					try {
						extraText = "" + ((Hashtable)pm.getTillOperator().getRows(
							conn, "WHERE " + pm.getTillOperator().getAlias() + "." + "till_operator_id" + "=" + tillOperatorId
						).get(0)).get(pm.getTillOperator().getAlias() + "." + "nickname");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (transactionSubTypeId > 0) {
					if (extraText != null && extraText.trim().length() > 0) {
						extraText += ": ";
					}
					extraText += pm.getDomain().getDescription(conn, transactionSubTypeId);
				}
				if (extraText.trim().length() > 0 && lineDesc != null && lineDesc.trim().length() > 0) {
					lineDesc = extraText + ": " + lineDesc;
				} else if (extraText.trim().length() > 0) {
					lineDesc = extraText;
				}
			}
    		
			String indent = "";
			Integer discountSchemeId = new Integer(0);
			Hashtable vendorArticleData = pm.getVendorArticle().getRow(conn, vendorArticleId);
			String vendorArticleAliasPrefix = pm.getVendorArticle().getAlias() + ".";
			String articleCode = (String)vendorArticleData.get(vendorArticleAliasPrefix + "vendor_article_code");
			String articleDesc = (String)vendorArticleData.get(vendorArticleAliasPrefix + "short_description");
			Integer vatCode = (Integer)vendorArticleData.get(vendorArticleAliasPrefix + "vat_code_domain_id");
			Integer articleId = (Integer)vendorArticleData.get(vendorArticleAliasPrefix + "article_id");
			// An exempt customer gets code 1067. A purchase order takes the vendor's code instead
			// of the article's.
			if (customerVatExempt) {
				vatCode = new Integer(1067);
			} else if (isPurchaseOrder) {
				vatCode = pm.getVendor().getVendorVatCodeDomainId(customerOrVendorId);
			}
			// VAT is taken back out of the VAT-inclusive line total: vat = price - price / (100 +
			// rate) * 100. For example, 120.00 at rate 20 gives 120.00 - 100.00 = 20.00. The
			// forced rate replaces the stored rate only for code 1061. This runs before wrapping
			// and message charges are added below, so the figure covers the goods only.
			if (forceVATRecalc) {
				float vatRate = Domain.getDomainValue(conn, vatCode.intValue());
				if (vatCode.intValue() == 1061) {
					if (forcedVATRate != null) {
						vatRate = forcedVATRate.floatValue();
					}
				}
				vatAmount = qtyPrice.floatValue() - qtyPrice.floatValue() / (100 + vatRate) * 100;
			}
			if (articleId == null) {
				articleId = new Integer(0);
			}
			Hashtable articleData = pm.getArticle().getRow(conn, articleId.intValue());
			String articleAliasPrefix = pm.getArticle().getAlias() + ".";
			Integer articleTypeDomainId = (Integer)articleData.get(articleAliasPrefix + "article_type_domain_id");
			if (transLineTypeDomainId.intValue() == 1001) {
				articleDesc = pm.getDomain().getDescription(conn, 1001) +
					": " + articleDesc;
			}
			Vector additionalRow = null; // Used to display additional info about the voucher e.g. date/time redeemed
			// For type 1011 the voucher code replaces the article code. Only the first voucher row
			// for the line is used.
			if (articleTypeDomainId != null && articleTypeDomainId.intValue() == 1011) {
				// Get the voucher
				pm.getVoucher().removeAllCriteria();
				pm.getVoucher().addCriteria("transaction_line_id", "=", transLineId + "");
				Vector voucherRows = pm.getVoucher().getRows(conn);
				String voucherAliasPrefix = pm.getVoucher().getAlias() + ".";
				if (voucherRows.size() > 0) {
					Hashtable voucherRow = (Hashtable)voucherRows.get(0);
					articleCode = (String)voucherRow.get(voucherAliasPrefix + "voucher_code");
					String discountSchemeDesc = "";
					if (voucherRow.get(voucherAliasPrefix + "discount_scheme_id") != null) {
						discountSchemeId = (Integer)voucherRow.get(voucherAliasPrefix + "discount_scheme_id");
						if (discountSchemeId.intValue() > 0) {
							Hashtable discountSchemeRow = pm.getDiscountScheme().getRow(conn, discountSchemeId.intValue());
							int activationType = ((Integer)discountSchemeRow.get(pm.getDiscountScheme().getAlias() + "." + "activation_type_domain_id")).intValue();
							// Schemes whose activation type is not 1092 are shown indented.
							if (activationType != 1092) {
								indent = "   ";
							}
							discountSchemeDesc = (String)discountSchemeRow.get(pm.getDiscountScheme().getAlias() + "." + "description");
							discountSchemeDesc = ": " + discountSchemeDesc;
						}
					}
					int redeemedLoyaltyPoints = 0;
					Object redeemedPointsObj = voucherRow.get(voucherAliasPrefix + "redeemed_points");
					if (redeemedPointsObj != null) {
						try {
							redeemedLoyaltyPoints = Integer.parseInt("" + redeemedPointsObj);
						} catch (NumberFormatException nfe) {
							// Not a number; leave as 0
						}
					}
					// Redeemed loyalty points replace the scheme description.
					if (redeemedLoyaltyPoints > 0) {
						discountSchemeDesc = ": " + redeemedLoyaltyPoints + " Loyalty Points";
					}
					if (voucherRow.get(voucherAliasPrefix + "redeemed_date") != null) {
						String redeemedOn = "" + sdf.format((Date)voucherRow.get(voucherAliasPrefix + "redeemed_date"));
						if (! redeemedOn.equals("")) {
							// With no scheme or points text, the redemption date goes inline.
							// Otherwise the date moves to its own 9-cell row, which is added only
							// after this line's discounts are restored.
							if (discountSchemeDesc.equals("")) {
								articleDesc = articleDesc + " (redeemed " + redeemedOn + ")";
							} else {
								articleDesc = articleDesc + discountSchemeDesc;
								additionalRow = new Vector();
								additionalRow.add(null);
								additionalRow.add("   (redeemed " + redeemedOn + ")");
								additionalRow.add(null);
								additionalRow.add(null);
								additionalRow.add(null);
								additionalRow.add(null);
								additionalRow.add(null);
								additionalRow.add(null);
								additionalRow.add(null);
							}
						}
					} else {
						articleDesc = articleDesc + discountSchemeDesc;
					}
				}
			}
			Integer schemeVisibilityDomainId = null;
			// discountSchemeId stays 0 unless a voucher supplied a positive scheme, so the
			// visibility is only looked up for vouchers.
			if (discountSchemeId != null && discountSchemeId.intValue() > 0) {
				Hashtable discountSchemeRow = pm.getDiscountScheme().getRow(conn, discountSchemeId.intValue());
				Object schemeVisibilityObj = discountSchemeRow.get(pm.getDiscountScheme().getAlias() + "." + "scheme_visibility_domain_id");
				if (schemeVisibilityObj != null && schemeVisibilityObj instanceof Integer) {
					schemeVisibilityDomainId = (Integer)schemeVisibilityObj;
				}
			}
    		
			// Apply transaction line level charges
    		
			qtyPrice = new BigDecimal(qtyPrice.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN)
			    .add(
					new BigDecimal(wrappingPrice.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN)
				 ).add(
					new BigDecimal(messagePrice.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN)
				);
				
    		
			// Hot keys always show stock 0. Sales total stock across sites, and purchase orders
			// count only the delivery site when one is set.
			int inStock = 0;
			// No need to get stock levels for hot keys
			if (! pm.getVendorArticle().isVendorArticleAHotKey(vendorArticleId)) {
				if (tillPanel != null) {
					if (! isPurchaseOrder) {
						Pair totalQtyAndMinLastStockTake = pm.getVendorArticleSite().getTotalQtyAndMinLastStockTake(
							vendorArticleId, true, false
						);
						if (totalQtyAndMinLastStockTake != null) {
							inStock = ((Integer)totalQtyAndMinLastStockTake.get(0)).intValue();
						}
					} else {
						Integer siteId = pm.getAddressClsfn().getPurchaseOrderDeliverySiteId(transactionId);
						Pair totalQtyAndMinLastStockTake = null;
						if (siteId != null) {
							totalQtyAndMinLastStockTake = pm.getVendorArticleSite().getTotalQtyAndMinLastStockTake(
								vendorArticleId, true, true, siteId.intValue() // At specified site only
							);
						} else {
							totalQtyAndMinLastStockTake = pm.getVendorArticleSite().getTotalQtyAndMinLastStockTake(
								vendorArticleId, true, true
							);
						}
						if (totalQtyAndMinLastStockTake != null) {
							inStock = ((Integer)totalQtyAndMinLastStockTake.get(0)).intValue();
						}
					}
				} else {
					inStock = pm.getVendorArticle().getQuantityInStock(conn, vendorArticleId);
				}
			}
    		
    		
			// Transaction line status
    		
			String lineStatusDesc = null;
			// The status column is always filled, with 0/null for hot keys and when there is no
			// till panel.
			int lineStatusId = 0;
			
    		
			// Don't need to populate status for hot keys, but we do need the
			// column because we may have other rows with a status
			
			if (! pm.getVendorArticle().isVendorArticleAHotKey(vendorArticleId)) {
				
				if (tillPanel != null) {
		            
					Pair pair = TransactionLineStatus.getTransactionLineStatus(pm, transLineId);
					lineStatusId = (Integer)pair.get(0);
					lineStatusDesc = (String)pair.get(1);
					
				} else {
					lineStatusId = 0;
					lineStatusDesc = null;
				}
			}
    		
    		    		
								
			// The order of these adds is the console table's column layout, and the null entries
			// hold column positions. That makes 29 cells, plus a 30th light button when a till
			// panel exists.
			tableRow.add(articleCode);
			tableRow.add(indent + articleDesc);
			tableRow.add(quantity);
			tableRow.add(new Integer(inStock));
			tableRow.add(new BigDecimal(unitPrice.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN));
			tableRow.add(new BigDecimal(qtyPrice.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN));
			tableRow.add(new Integer(vendorArticleId));
			tableRow.add(transLineTypeDomainId);
			tableRow.add(new BigDecimal(0));
			tableRow.add(transLineId);
			tableRow.add(discountSchemeId);
			tableRow.add(schemeVisibilityDomainId);
			tableRow.add(null);
			tableRow.add(null);
			tableRow.add(vendorArticleClsfnId);
			tableRow.add(new BigDecimal(basePrice.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN));
			tableRow.add(wrappingTypeDomainId);
			tableRow.add(new BigDecimal(wrappingPrice.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN));
			tableRow.add(messageTypeDomainId);
			tableRow.add(messageText);
			tableRow.add(new BigDecimal(messagePrice.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN));
			tableRow.add(vatCode);
			tableRow.add(new BigDecimal(vatAmount.floatValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN));
			tableRow.add(articleTypeDomainId);
			tableRow.add(null);
			tableRow.add(null);
			tableRow.add(null);
			tableRow.add(new Integer(lineStatusId));
			tableRow.add(lineStatusDesc);
    		
			if (tillPanel != null) {
				JButton lightButton = tillPanel.buildLightButton(wrappingTypeDomainId, messageTypeDomainId, false);
				tableRow.add(lightButton);
			}
			Logger.writeToDebugLog(debugLogFile,
				"E60 " +
				 "adding row to model: " + tableRow
			);
			consoleTableModel.addRow(tableRow);
    		
			// Type 1012 adds a second row showing the line description under the article.
			if (articleTypeDomainId != null && articleTypeDomainId.intValue() == 1012) {
				tableRow = new Vector();
				tableRow.add(null);
				tableRow.add(lineDesc);
				tableRow.add(null);
				tableRow.add(null);
				tableRow.add(null);
				tableRow.add(null);
				tableRow.add(null);
				tableRow.add(transLineTypeDomainId);
				tableRow.add(null);
				consoleTableModel.addRow(tableRow);
			}
    		
			Logger.writeToDebugLog(debugLogFile,
				"E70 " +
				 "about to restore discounts: " + " " +
				 "discountAmount: " + discountAmount + "  " +
				 "transLineId: " + transLineId
			);
    		
			// Discounts are restored only for lines with a nonzero discount. A failure is shown as
			// a message when there is a panel and is otherwise dropped, and the loop goes on.
			if (discountAmount.floatValue() != 0f) {
				Logger.writeToDebugLog(debugLogFile,
					"E80 " +
					 "IN about to restore discounts: " + " " +
					 "conn == null?: " + (conn == null)
				);
				Logger.writeToDebugLog(debugLogFile,
					"E80 " +
					 "IN about to restore discounts: " + " " +
					 "discountManager: " + discountManager
				);
				try {
					discountManager.restoreDiscounts(conn, transLineId);
				} catch (Exception ee) {
					if (tillPanel != null) {
						ExceptionManager.handleMessageOnlyException(tillPanel.getTopLevelAncestor(), new Exception("Failed to restore discounts"));
					}
				}
			} 
			if (additionalRow != null) {
				consoleTableModel.addRow(additionalRow);
			}
    		
		}
    	
		// These run once, after every row and discount is in the model, so the subtotal covers the
		// whole transaction.
		if (tillPanel != null) {
			tillPanel.setDeliveryDate(getTransactionDeliveryDate(conn, transactionId));
			tillPanel.recalcRowHeights();
			tillPanel.calculateSubTotal();
			tillPanel.scrollToAndSelectRow(0);
		}
    	
		return customerOrVendorId;
		
		
	}

    
}
