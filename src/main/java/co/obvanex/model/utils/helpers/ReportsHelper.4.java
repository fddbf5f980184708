package co.obvanex.model.utils.helpers;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.PDFWriterA4Labels;
import co.obvanex.model.utils.ebay.APIListItems;
import co.obvanex.model.utils.multichannel.MultiChannelFeedRecord;
import co.obvanex.persistence.A4Labels;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.utils.PersistenceCalendar;
import co.obvanex.ui.backoffice.EbayResultsFrame;
import co.obvanex.ui.backoffice.report.ReportOtherCriteriaPanel;
import java.awt.event.ActionEvent;
import java.io.File;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

public class ReportsHelper {

	public static ArrayList generateA4Labels(
			javax.swing.JDialog parentWindow, PersistenceManager pm,
			String labelFormatName, String fontName, int fontSize,
			int labelsAcross, int labelsDown, int topMargin, int sideMargins,
			int skipNLabels, ArrayList rows, int numLabelsToPrint, int startFrom,
			int tempRecordsGroupId, java.sql.Timestamp dateFrom,
			java.sql.Timestamp dateTo, ReportOtherCriteriaPanel otherCriteriaPanel, 
			Hashtable otherCriteriaHashtable, 
			boolean singleOnly, boolean currentStockQty, boolean goodsInQtySinceLastPrint, boolean goodsInQty, int fixedQty,
			boolean copyContentToClipboard, boolean includeOptions, 
			int poTransactionId, boolean isExpectedQty, boolean isExpectedPackQty)
			throws Exception, java.sql.SQLException {

		if (rows == null) {
			rows = new ArrayList();

			// pack qty may be selected in the sql without being shown on the label
			boolean includePackQtyInSql = false;
			boolean showPackQtyOnLabel = false;
			boolean includeSupplierCode = false;

			boolean isStockMovementSQLType = !singleOnly && !currentStockQty
					&& fixedQty <= 0 && poTransactionId <= 0;

			if (fixedQty == 0 && singleOnly)
				fixedQty = 1;

			// get from configuration
			if (pm
					.getSystemOption()
					.getValueBoolean(
							"[ConfigurationOptions, LabelPrinterSettings, Display, ShowPackQtyForSheetLabels]")) {
				includePackQtyInSql = true;
				showPackQtyOnLabel = true;
			}

			if (pm
					.getSystemOption()
					.getValueBoolean(
							"[ConfigurationOptions, LabelPrinterSettings, Display, ShowSupplierCodeForSheetLabels]")) {
				includeSupplierCode = true;
			}

			if (poTransactionId > 0 && isExpectedPackQty)
				includePackQtyInSql = true;

			String sql = A4Labels.getA4LabelsSQL(labelFormatName,
					isStockMovementSQLType, fixedQty, pm.getSiteId(),
					tempRecordsGroupId, pm.getCurrency()
							.getDefaultCurrencySymbol(), includeOptions,
					includePackQtyInSql, includeSupplierCode);

			System.out
					.println("generateA4Labels:sql: "
							+ sql);

			if (sql != null) {

				PreparedStatement ps = null;
				Statement stmt = null;
				ResultSet rs = null;

				try {

					if (sql.indexOf("?") > -1) {

						if (goodsInQtySinceLastPrint) {
							Object lastPrintRunObj = pm.getSystemPreferences()
									.getValue("LastA4LabelPrintRun");
							long lastPrintRun = 0;

							try {
								lastPrintRun = Long
										.parseLong(lastPrintRunObj + "");

								dateFrom = new java.sql.Timestamp(lastPrintRun);
								dateTo = new java.sql.Timestamp(
										new PersistenceCalendar()
												.getTimeInMillis());

							} catch (NumberFormatException nfe) {
								// use very old date
								dateFrom = new java.sql.Timestamp(0);
								dateTo = new java.sql.Timestamp(
										new PersistenceCalendar()
												.getTimeInMillis());
							}
						}

						ps = pm.getConnection().prepareStatement(sql);

						int numQuestMarks = StringHelper.countOccurences("?",
								sql);

						// parameters come in from/to pairs
						for (int i = 0; i < numQuestMarks; i++) {

							if (goodsInQtySinceLastPrint) {
								ps.setTimestamp(i + 1, dateFrom);
								i++;
								ps.setTimestamp(i + 1, dateTo);

							} else {
								ps.setDate(i + 1, new java.sql.Date(dateFrom
										.getTime()));
								i++;
								ps.setDate(i + 1, new java.sql.Date(dateTo
										.getTime()));
							}

						}

						rs = ps.executeQuery();
					} else {

						stmt = pm.getConnection().createStatement();
						rs = stmt.executeQuery(sql);
					}

					numLabelsToPrint = 0;

					int colCount = rs.getMetaData().getColumnCount();

					while (rs.next()) {

						int numA4Labels = 0;

						int vendorArticleId = 0;

						try {
							if (poTransactionId > 0) {
								vendorArticleId = rs.getInt(1);

								int outstandingQty = 0;

								try {

									outstandingQty = pm
											.getVendorArticleSite()
											.getQtyDueIn(pm.getStockMoveSiteId(),
													poTransactionId,
													vendorArticleId);
									if (isExpectedPackQty) {
										String[] packQty = (includeSupplierCode ? rs
												.getString(7) : rs
												.getString(6)).split(":");
										float minQtyPerPack = Float
												.parseFloat(packQty[1]);

										float packSizeQty = 0;

										packSizeQty = outstandingQty
												/ minQtyPerPack;

										// round up to whole packs
										if (outstandingQty % minQtyPerPack > 0)
											outstandingQty = ((int) packSizeQty) + 1;
										else
											outstandingQty = ((int) packSizeQty);
									}

								} catch (SQLException e) {
									e.printStackTrace();
								}

								numA4Labels = outstandingQty;
							} else {
								numA4Labels = (int) Float.parseFloat(rs
										.getObject(2)
										+ "");
							}
						} catch (NumberFormatException e) {
						}

						if (numA4Labels > 0) {
							numLabelsToPrint += numA4Labels;

							ArrayList row = new ArrayList();
							row.add(new Integer(numA4Labels));

							for (int col = 2; col < colCount; col++)
								row.add(rs.getObject(col + 1));

							// remove the pack qty column when it is not shown
							if (!showPackQtyOnLabel && includePackQtyInSql) {
								if (includeSupplierCode) {
									row.remove(5);
								} else {
									row.remove(4);
								}
							}

							rows.add(row);
						}
					}
				} finally {
					if (ps != null)
						ps.close();
					if (stmt != null)
						stmt.close();
				}

			}

		}

		if (rows.size() > 0) {

			System.out
					.println("copyContentToClipboard, labelFormatName, labelsAcross, labelsDown, topMargin, sideMargins, skipNLabels, fontName, fontSize");

			System.out.println(copyContentToClipboard + " " + labelFormatName
					+ " " + labelsAcross + " " + labelsDown + " " + topMargin
					+ " " + sideMargins + " " + skipNLabels + " " + fontName
					+ " " + fontSize);

			File pdfFile = new PDFWriterA4Labels().writePDF(rows,
					copyContentToClipboard, labelFormatName, labelsAcross,
					labelsDown, topMargin, sideMargins, skipNLabels, fontName,
					fontSize);

			Runtime.getRuntime()
					.exec(new String[] { "rundll32", "url.dll,FileProtocolHandler",
							"" + pdfFile.getAbsoluteFile() });

		} else {
			ExceptionManager
					.handleMessageOnlyException(parentWindow, new Exception(
							"Nothing to print."));
		}

		return rows;
	}

	public static ArrayList sendToEbayAuction(JDialog parentWindow,
			PersistenceManager pm, boolean quoteOnly, String token,
			int tempRecordsGroupId, int categoryId,
			int minBidAsPercOfRetailPrice, int buyItNowAsPercOfRetailPrice,
			int advertDuration, boolean singleOnly, int fixedQty,
			boolean showInGallery, boolean showGiftIcon, float localCarriage,
			float internationalCarriage, int maxDispatchTimeDays)
			throws SQLException {

		ArrayList rows = new ArrayList();

		int siteId = pm.getSiteId();

		if (quoteOnly)
			categoryId = 14111;

		String sql = new StringBuilder(
				"select va.vendor_article_id, va.short_description, ")
				.append("a.full_text_blob_storage_id, a.picture_blob_storage_id, va.price, sum(case when vas.quantity is null then 0 else vas.quantity end), va.vendor_article_code  ")
				.append("from vendor_article va, article a, temp_record_list trl left outer join vendor_article_site vas on vas.vendor_article_id = trl.id and vas.site_id = ")
				.append(siteId)
				.append(" ")
				.append(" where va.price > 0 and va.article_id = a.article_id and a.")
				.append("article_type_domain_id").append(" in (")
				.append(1010).append(",")
				.append(1016)
				.append(") and va.vendor_article_id = trl.id and trl.group_id = ")
				.append(tempRecordsGroupId)
				.append(" ")
				.append("group by va.vendor_article_id, va.short_description, a.full_text_blob_storage_id, a.picture_blob_storage_id, va.price, va.vendor_article_code ")
				.toString();

		return null;
	}
	
	@Deprecated
	public static ArrayList sendToEbay(JDialog parentWindow,
			PersistenceManager pm, boolean quoteOnly, String token,
			int tempRecordsGroupId, int categoryId,
			int minBidAsPercOfRetailPrice, int buyItNowAsPercOfRetailPrice,
			int advertDuration, boolean singleOnly, int fixedQty,
			boolean showInGallery, boolean showGiftIcon, float localCarriage,
			float internationalCarriage, int maxDispatchTimeDays)
			throws SQLException {

		ArrayList rows = new ArrayList();

		int siteId = pm.getSiteId();

		if (quoteOnly)
			categoryId = 14111;

		// fulltext and picture, falling back to up to three parent articles
		String sql = new StringBuilder(
				" select distinct va.vendor_article_id, va.short_description, ")
				.append("   case when a.full_text_blob_storage_id is not null then a.full_text_blob_storage_id else ")
				.append("     case when a1.full_text_blob_storage_id is not null then a1.full_text_blob_storage_id else ")
				.append("      case when a2.full_text_blob_storage_id is not null then a2.full_text_blob_storage_id else ")
				.append("       case when a3.full_text_blob_storage_id is not null then a3.full_text_blob_storage_id else ")
				.append("        0 ")
				.append("      end ")
				.append("     end ")
				.append("    end ")
				.append("   end, ")
				.append("   case when a.picture_blob_storage_id is not null then a.picture_blob_storage_id else ")
				.append("     case when a1.picture_blob_storage_id is not null then a1.picture_blob_storage_id else ")
				.append("      case when a2.picture_blob_storage_id is not null then a2.picture_blob_storage_id else ")
				.append("       case when a3.picture_blob_storage_id is not null then a3.picture_blob_storage_id else ")
				.append("        0 ")
				.append("      end ")
				.append("     end ")
				.append("    end ")
				.append("   end, ")
				.append("   va.price, ")
				.append("   sum(case when vas.quantity is null then 0 else vas.quantity end), ")
				.append("   va.vendor_article_code, ")
				.append("   vac1.vendor_article_clsfn_id ")
				.append(" from temp_record_list trl ")
				.append("      inner join vendor_article va on va.vendor_article_id = trl.id ")
				.append(
						"      inner join article a on a.article_id = va.article_id and a.")
				.append("article_type_domain_id").append(" in (")
				.append(1010).append(",")
				.append(1016)
				.append(") ")
				.append(
						"      left outer join vendor_article_site vas on vas.vendor_article_id = trl.id and vas.site_id = ")
				.append(siteId)
				.append(" ")
				.append("      left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id ")
				.append("      left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 ")
				.append("      left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 ")
				.append("      left outer join vendor_article va1 on va1.vendor_article_id = vac1.vendor_article_id1 ")
				.append("      left outer join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id1 ")
				.append("      left outer join vendor_article va3 on va3.vendor_article_id = vac3.vendor_article_id1 ")
				.append("      left outer join article a1 on a1.article_id = va1.article_id ")
				.append("      left outer join article a2 on a2.article_id = va2.article_id ")
				.append("      left outer join article a3 on a3.article_id = va3.article_id ")
				.append(" where va.price > 0 ")
				.append("   and trl.group_id = ")
				.append(tempRecordsGroupId)
				.append(
						" group by va.vendor_article_id, va.short_description, a.full_text_blob_storage_id, a.picture_blob_storage_id, va.price, va.vendor_article_code, ")
				.append("  a1.full_text_blob_storage_id,a1.picture_blob_storage_id,a2.full_text_blob_storage_id,a2.picture_blob_storage_id,a3.full_text_blob_storage_id,a3.picture_blob_storage_id ")
				.toString();

		int numEbayItemsListed = 0;
		Statement stmt = null;
		ResultSet rs = null;

		try {
			stmt = pm.getConnection().createStatement();
			rs = stmt.executeQuery(sql);

			while (rs.next()) {

				// get db records
				int vendorArticleId = rs.getInt(1);
				String title = rs.getString(2);
				int fullTextId = rs.getInt(3);
				int imageBlobStorageId = rs.getInt(4);
				float minimumBid = rs.getFloat(5)
						* minBidAsPercOfRetailPrice / 100;
				float buyItNowPrice = rs.getFloat(5)
						* buyItNowAsPercOfRetailPrice / 100;
				int quantity = ((Number) rs.getObject(6)).intValue();
				try {
					int fulfulmentquantity = (Integer) pm
							.getVendorArticleSite()
							.getWebsiteTotalQtyAndMinLastStockTake(
									vendorArticleId, true, false).get(0);
					quantity = fulfulmentquantity;
				} catch (Exception e) {
					e.printStackTrace();
				}
				// the website fulfilment quantity replaces the summed stock quantity

				if (singleOnly && quantity > 1)
					quantity = 1;

				if (fixedQty > 0 && quantity > fixedQty)
					quantity = fixedQty;

				String code = rs.getString(7);
				int vendorArticleClsfnId = rs.getInt(8);

				numEbayItemsListed += quantity;

				ArrayList row = new ArrayList();
				row.add(new Integer(vendorArticleId));
				row.add(title);
				row.add(new Integer(fullTextId));
				row.add(new Integer(categoryId));
				row.add(new Integer(imageBlobStorageId));
				row.add(new BigDecimal(minimumBid).setScale(2, BigDecimal.ROUND_HALF_EVEN));
				row.add(new BigDecimal(buyItNowPrice).setScale(2, BigDecimal.ROUND_HALF_EVEN));
				row.add(new Integer(quantity));
				row.add(new Integer(advertDuration));
				row.add(code);
				row.add(vendorArticleClsfnId);

				rows.add(row);
			}

		} finally {
			if (stmt != null)
				stmt.close();
		}

		Vector returnData = new Vector();

		if (rows.size() > 0 && numEbayItemsListed > 0) {

			String msg = new StringBuilder("You are about to list ").append(
					numEbayItemsListed).append("")
					.append(" items on eBay.\n\r")
					.append(
							"Please confirm that you understand eBay will charge a listing fee for this service.")
					.toString();

			String title = "List Items on eBay";

			if (quoteOnly) {
				msg = new StringBuilder("Confirm that you want a quote for ")
						.append(numEbayItemsListed + "")
						.append(" items listed on Ebay").toString();
				title = "eBay Quotation";
			}

			// larger listings need a second confirmation
			if (JOptionPane.showConfirmDialog(parentWindow, msg, title,
					JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION
					&& (quoteOnly || numEbayItemsListed < 30 || JOptionPane
							.showConfirmDialog(
									parentWindow,
									"You have requested to list more than 25 items on eBay.\n\n"
											+ "Please confirm again that you want to list "
											+ numEbayItemsListed + " items\n\n",
									"List Items on Ebay",
									JOptionPane.YES_NO_OPTION,
									JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION)) {

				for (int i = 0; i < rows.size(); i++) {

					ArrayList row = (ArrayList) rows.get(i);
					int vendorArticleId = ((Integer) row.get(0)).intValue();
					String description = (String) row.get(1);
					int fullTextId = ((Integer) row.get(2)).intValue();
					int categId = ((Integer) row.get(3)).intValue();

					int imageBlobStorageId = ((Integer) row.get(4)).intValue();
					float minimumBid = ((BigDecimal) row.get(5))
							.floatValue();
					float buyItNowPrice = ((BigDecimal) row.get(6))
							.floatValue();
					int quantity = ((Integer) row.get(7)).intValue();
					int duration = ((Integer) row.get(8)).intValue();
					String vendorArticleCode = (String) row.get(9);
					int vendorArticleClsfnId = ((Integer) row.get(10)).intValue();

					// get full text if required
					String fullText = description; // just default

					if (fullTextId > 0) {
						sql = new StringBuilder(
								"select blob_item from blob_storage where blob_storage_id = ")
								.append(fullTextId).toString();
						try {
							stmt = pm.getConnection().createStatement();
							rs = stmt.executeQuery(sql);

							if (rs.next()) {
								java.sql.Blob blob = rs.getBlob(1);

								if (blob != null) {
									try {
										fullText = new String(ImageHelper
												.convertToByteArray(blob));
									} catch (Exception e) {
										// just continue
									}
								}
							}

						} finally {
							stmt.close();
						}
					}

					// list on Ebay using API
					StringBuffer returnContent = null;
					
					try {
						int channelId = 0;
						String SKU = MultiChannelFeedRecord.getEbaySKU(vendorArticleCode, vendorArticleClsfnId);
						int condition = 1000;
						returnContent = APIListItems
								.addItem(
										pm,
										channelId,
										quoteOnly,
										token,
										description,
										fullText,
										categoryId,
										imageBlobStorageId,
										minimumBid,
										buyItNowPrice,
										quantity,
										duration,
										showInGallery,
										showGiftIcon,
										localCarriage,
										internationalCarriage,
										maxDispatchTimeDays,
										condition, false, 
										vendorArticleCode, 
										vendorArticleId, vendorArticleClsfnId, SKU, 
										0L, 
										8, 
										new java.util.Vector(), 
										new java.util.ArrayList());

						returnData.add(parseReturnValues(returnContent,
								vendorArticleCode, minimumBid, buyItNowPrice,
								quantity));

					} catch (Exception e) {

						ExceptionManager.writeToErrorLog(e);

						// record the failure; results are shown afterwards
						Vector v = parseReturnValues(null, vendorArticleCode,
								minimumBid, buyItNowPrice, quantity);

						if (v != null)
							returnData.add(v);
					}

				}

				int successQty = 0;
				int failQty = 0;
				float totalFee = 0;

				for (int i = 0; i < returnData.size(); i++) {
					ExceptionManager.writeToErrorLog((Vector) returnData.get(i)
							+ "");
				}

				for (int i = 0; i < returnData.size(); i++) {
					Vector returnRow = (Vector) returnData.get(i);
					if (returnRow != null) {
						int returnQty = 0;
						try {
							returnQty = Integer.parseInt("" + returnRow.get(3));
						} catch (Exception e) {
						}
						if ((returnRow.get(4) + "").equalsIgnoreCase("success")) {
							float feeValue = Float.parseFloat(returnRow.get(5)
									+ "");
							totalFee += feeValue;
							successQty += returnQty;
						} else {
							failQty += returnQty;
						}
					}
				}

				// final message....
				DecimalFormat df = new DecimalFormat("#0.00");
				String message;
				final String defaultCurrencySymbol = pm.getCurrency()
						.getDefaultCurrencySymbol();
				final javax.swing.JDialog diag = new javax.swing.JDialog(
						parentWindow);
				final Vector finalData = returnData;
				message = successQty + " item"
						+ (successQty != 1 ? "s" : "")
						+ (quoteOnly ? " would be " : "") + " listed at"
						+ " a total fee of " + defaultCurrencySymbol
						+ df.format(totalFee);

				if (failQty > 0) {
					message += "\n\n" + failQty + " item"
							+ (failQty != 1 ? "s" : "")
							+ " failed. Press the More Info button for details.";
				}
				message += "\n\n";
				JOptionPane opt = new JOptionPane(message);
				final JButton close = new JButton(new AbstractAction("Close") {
					public void actionPerformed(ActionEvent e) {
						diag.setVisible(false);
					}
				});
				final JButton more = new JButton(new AbstractAction(
						"More Info...") {
					public void actionPerformed(ActionEvent e) {

						String stringCols = "vendor_article_code, minimum_bid, buy_it_now_price, quantity, message, fees, start_date, end_date";
						String stringHdrs = "Article Code, Min Bid, Buy It Now, Qty, Message from eBay, eBay Fee ("
								+ defaultCurrencySymbol
								+ "), Bidding Start, Bidding End";

						Vector colNames = ArrayHelper
								.convertArrayToVector(StringHelper
										.convertCommaSeperatedListToVector(stringCols));
						Vector colHdrs = ArrayHelper
								.convertArrayToVector(StringHelper
										.convertCommaSeperatedListToVector(stringHdrs));

						EbayResultsFrame erf = new EbayResultsFrame(
								parentWindow, pm, finalData, colNames, colHdrs);
						erf.setVisible(true);
					}
				});

				Object[] options = new Object[] { more, close };
				opt.setOptions(options);
				diag.setContentPane(opt);
				diag.setTitle(quoteOnly ? "eBay Quotation" : "eBay Listing Result");
				diag.pack();
				diag.setLocationRelativeTo(parentWindow);
				diag.setVisible(true);

			}

		} else {
			ExceptionManager
					.handleMessageOnlyException(parentWindow, new Exception(
							"No items to list on Ebay."));
		}

		return rows;
	}

}
