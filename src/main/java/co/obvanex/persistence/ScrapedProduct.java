/*
 * Holds the fields of one product scraped from a web page and writes it to the article,
 * vendor_article, blob_storage and vendor_article_clsfn tables. The price and rrp setters clean
 * their text as it arrives. saveProduct then normalises the text and number fields and derives a
 * grade from whether the product page was read and an image URL was found. It skips the product if
 * a vendor_article row with the same barcode and grade already exists; otherwise it inserts the
 * text and image blobs, the article, the vendor_article row and a classification row, then
 * commits. The classification row points at a grade row that setupDefaultCategories must have
 * created first.
 */
package co.obvanex.persistence;

import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.website.WebSite;
import co.obvanex.model.website.utils.Logger;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

public class ScrapedProduct
{
	public static boolean isRunning = false;
	
	/**
	 * A lower grade marks a more complete scrape. saveProduct stores the grade as hot_key_code
	 * text and uses it as vendor_article_id1 in vendor_article_clsfn.
	 */
	public static final int BLACKBOX_GRADE_SCRAPED_WITH_PRODUCT_PAGE_AND_IMAGE = 40;
	public static final int BLACKBOX_GRADE_SCRAPED_WITH_PRODUCT_PAGE_NO_IMAGE = 60;
	public static final int BLACKBOX_GRADE_SCRAPED_NO_PRODUCT_PAGE = 90;
	
	/**
	 * Ordered from the no-page grade to the page-and-image grade; setupDefaultCategories creates
	 * one set of rows per entry, using the grade itself as the id.
	 */
	public static final int[] GRADES = new int[] {
		BLACKBOX_GRADE_SCRAPED_NO_PRODUCT_PAGE,
		BLACKBOX_GRADE_SCRAPED_WITH_PRODUCT_PAGE_NO_IMAGE,
		BLACKBOX_GRADE_SCRAPED_WITH_PRODUCT_PAGE_AND_IMAGE
	};
	
	/**
	 * Inserts a parent row with id 5 classified under id 2, then one type-1013 row per grade
	 * classified under 5. Each block has its own try, so on a rerun the failing inserts are
	 * ignored and the later blocks still run; inserts made before a failure inside a block are
	 * kept.
	 */
	public static void setupDefaultCategories(Statement stmt) {
		try {
			String sql = "insert into article (article_id, article_type_domain_id) values (5,1013) ";
			stmt.executeUpdate(sql);
			sql = "insert into vendor_article (vendor_article_id, short_description) values (5,'Barcode Connect')";
			stmt.executeUpdate(sql);
			sql = "insert into vendor_article_clsfn (vendor_article_id1, vendor_article_id2) values (2,5)";
			stmt.executeUpdate(sql);
		} catch (Exception e) {}
		// For grade 60 this inserts article 60 of type 1013, vendor_article 60 described "Crawled
		// Listings Grade 60", and classification (5,60).
		for (int i = 0; i < GRADES.length; i++) {
			try {
				String sql = "insert into article (article_id, article_type_domain_id) values (" + 
						GRADES[i] + ",1013) ";
				stmt.executeUpdate(sql);
				sql = "insert into vendor_article (vendor_article_id, short_description) values (" + 
						GRADES[i] + ",'Crawled Listings Grade " + GRADES[i] + "')";
				stmt.executeUpdate(sql);
				sql = "insert into vendor_article_clsfn (vendor_article_id1, vendor_article_id2) values (5," + 
						GRADES[i] + ")";
				stmt.executeUpdate(sql);
			} catch(Exception e) {}
		}
	}
	
	WebSite website = null;
	String domain = "";
	String imageURL = null;
	String barcode = "";
	String fullDescription = "";
	String productName = "";
	String productDescription = null;
	String manufacturerDescription = null;
	String rrp = null;
	String price = null;
	String boxedWeight = null;
	String manufacturersCode = null;
	String asinCode = null;
	String category = null;
	String title = "";
	boolean htmlProductPageReadOk = false;
	String logFilePath = null;
	/**
	 * saveProduct computes its own local grade and never writes it back here, so getBlackBoxGrade
	 * returns only the default or the value given to the setter.
	 */
	int blackBoxGrade = BLACKBOX_GRADE_SCRAPED_NO_PRODUCT_PAGE;
	
	/**
	 * When saveProduct fails, it logs to website if that is set, otherwise to logFilePath.
	 */
	public ScrapedProduct(WebSite website, String logFilePath, String barcode, String productName) {
		this.website = website;
		this.barcode = barcode;
		this.productName = productName;
		this.logFilePath = logFilePath;
	}
	
	public String getAsinCode() {
		return asinCode;
	}
	public void setAsinCode(String asinCode) {
		this.asinCode = asinCode;
	}
	public String getBoxedWeight() {
		return boxedWeight;
	}
	public void setBoxedWeight(String boxedWeight) {
		this.boxedWeight = boxedWeight;
	}
	public String getCategory() {
		return category;
	}
	public void setCategory(String category) {
		this.category = category;
	}
	public String getDomain() {
		return domain;
	}
	public void setDomain(String domain) {
		this.domain = domain;
	}
	public String getFullDescription() {
		return fullDescription;
	}
	public void setFullDescription(String fullDescription) {
		this.fullDescription = fullDescription;
	}
	public String getImageURL() {
		return imageURL;
	}
	public void setImageURL(String imageURL) {
		this.imageURL = imageURL;
	}
	public String getManufacturerDescription() {
		return manufacturerDescription;
	}
	public void setManufacturerDescription(String manufacturerDescription) {
		this.manufacturerDescription = manufacturerDescription;
	}
	public String getManufacturersCode() {
		return manufacturersCode;
	}
	public void setManufacturersCode(String manufacturersCode) {
		this.manufacturersCode = manufacturersCode;
	}
	public String getPrice() {
		return price;
	}
	/**
	 * Spaces, character 163 and "</b>" are removed, so " 12</b>" becomes "12"; saveProduct later
	 * trims the value further to its first run of number characters.
	 */
	public void setPrice(String price) {
		this.price = price;
		if (this.price != null) {
			this.price = StringHelper.removeChar(this.price, ' ');
			this.price = StringHelper.removeChar(this.price, (char) 163);
			this.price = StringHelper.replace(this.price, "</b>", "");
		}
	}
	public String getProductDescription() {
		return productDescription;
	}
	public void setProductDescription(String productDescription) {
		this.productDescription = productDescription;
	}
	public String getRrp() {
		return rrp;
	}
	/**
	 * Cleaned the same way as price, but saveProduct stores rrp as it is, without the number-only
	 * trim.
	 */
	public void setRrp(String rrp) {
		this.rrp = rrp;
		if (this.rrp != null) {
			this.rrp = StringHelper.removeChar(this.rrp, ' ');
			this.rrp = StringHelper.removeChar(this.rrp, (char) 163);
			this.rrp = StringHelper.replace(this.rrp, "</b>", "");
		}
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getBarcode() {
		return barcode;
	}
	public void setBarcode(String barcode) {
		this.barcode = barcode;
	}
	public String getProductName() {
		return productName;
	}
	public void setProductName(String productName) {
		this.productName = productName;
	}
	public int getBlackBoxGrade() {
		return blackBoxGrade;
	}
	public void setBlackBoxGrade(int blackBoxGrade) {
		this.blackBoxGrade = blackBoxGrade;
	}
	public boolean isHtmlProductPageReadOk() {
		return htmlProductPageReadOk;
	}
	public void setHtmlProductPageReadOk(boolean htmlProductPageReadOk) {
		this.htmlProductPageReadOk = htmlProductPageReadOk;
	}
	
	/**
	 * Passing 0 makes every insert rely on database-generated keys, and this overload then returns
	 * 0.
	 */
	public int saveProduct(Statement stmt) {
		return saveProduct(stmt, 0);
	}
	
	/**
	 * Shared by all instances. Every 100th save with a non-null productName prints the time and
	 * the running total, which steps up by 100.
	 */
	static int counter = 0;
	static int countBlock = 0;
	/**
	 * Binds a SQL NULL typed as VARCHAR instead of passing null to setString.
	 */
	private static void setNullableString(PreparedStatement pstmt, int index, String value) throws SQLException {
		if (value == null) {
			pstmt.setNull(index, Types.VARCHAR);
		} else {
			pstmt.setString(index, value);
		}
	}
	
	private static void closeQuietly(Statement statement) {
		if (statement != null) {
			try {
				statement.close();
			} catch (Exception e) { }
		}
	}
	
	/**
	 * When nextVaId is above 0, the caller manages ids: it is incremented once and used as the
	 * article, vendor_article and text blob id, and its negative is used as the image blob id. The
	 * return value is that id, so the caller feeds it back on the next call; for example, 500
	 * writes rows with id 501 and image blob -501, then returns 501. A skipped duplicate returns
	 * the value unchanged. A null stmt only normalises the fields.
	 */
	public int saveProduct(Statement stmt, int nextVaId) {
		// Single quotes are stripped from the description, name and category before storing.
		if (fullDescription != null) {
			fullDescription = StringHelper.removeSingleQuotes(fullDescription);
		}
		if (productName != null) {
			productName = StringHelper.removeSingleQuotes(productName);
			countBlock ++;
			if (countBlock >= 100) {
				counter = counter + 100;
				countBlock = 0;
				System.out.println(new SimpleDateFormat("HH:mm:ss").format(new GregorianCalendar().getTime()) + 
						"    counter: " + counter);
			}
		}
		if (category != null) {
			category = StringHelper.removeSingleQuotes(category);
		} else {
			// A null category is stored as an empty string in the description column, not as NULL.
			category = "";
		}
		// Keeps only the first unbroken run of characters that StringHelper.isNumber accepts and
		// drops the rest; a price with no such character becomes "".
		if (price != null) {
			String newPrice = "";
			boolean numberFound = false;
			for (int idx = 0; idx < price.length(); idx ++) {
				if (StringHelper.isNumber(price.substring(idx, idx + 1))) {
					numberFound = true;
					newPrice = newPrice + price.substring(idx, idx + 1);
				} else if (numberFound) {
					break;
				}
			}
			price = newPrice;
		}
		if (boxedWeight != null) {
			String newWeight = "";
			boolean numberFound = false;
			for (int idx = 0; idx < boxedWeight.length(); idx ++) {
				if (StringHelper.isNumber(boxedWeight.substring(idx, idx + 1))) {
					numberFound = true;
					newWeight = newWeight + boxedWeight.substring(idx, idx + 1);
				} else if (numberFound) {
					break;
				}
			}
			// A weight with no number characters becomes null, which is concatenated as the text
			// null into the article insert, giving a NULL weight.
			boxedWeight = newWeight.length() > 0 ? newWeight : null;
		}
		// Page read with an image gives 40, page read without an image gives 60, and anything else
		// gives 90.
		int blackBoxGrade = BLACKBOX_GRADE_SCRAPED_NO_PRODUCT_PAGE;
		if (this.htmlProductPageReadOk && this.imageURL != null) {
			blackBoxGrade = BLACKBOX_GRADE_SCRAPED_WITH_PRODUCT_PAGE_AND_IMAGE;
		} else if (this.htmlProductPageReadOk) {
			blackBoxGrade = BLACKBOX_GRADE_SCRAPED_WITH_PRODUCT_PAGE_NO_IMAGE;
		}
		if (stmt != null) {
			// Duplicates are judged by barcode and grade together, so one barcode can be stored
			// once per grade. A null barcode binds NULL, which equals nothing in SQL, so such
			// products are always added.
			String sql1 = "select count(*) from vendor_article where barcode = ? and hot_key_code = ?";
			String sql = "";
			PreparedStatement countStmt = null;
			PreparedStatement textStmt = null;
			PreparedStatement vaStmt = null;
			try {
				countStmt = stmt.getConnection().prepareStatement(sql1);
				setNullableString(countStmt, 1, barcode);
				countStmt.setString(2, String.valueOf(blackBoxGrade));
				ResultSet rs1 = countStmt.executeQuery();
				boolean addThisOne = false;
				if (rs1.next()) {
					if (rs1.getInt(1) == 0) {
						addThisOne = true;
					}
				} else {
					addThisOne = true;
				}
				if (addThisOne) {
					int vendorArticleId = 0;
					int articleId = 0;
					int fullTextBlobStorageId = 0;
					int imageBlobStorageId = 0;
					// The increment happens only after the duplicate check passes, so skipped
					// products consume no id.
					if (nextVaId > 0) {
						nextVaId = nextVaId + 1;
					}
					if (this.fullDescription != null) {
						// A description that is literally "null" is stored as a NULL blob, but the
						// article still references the blob id.
						String blobText = "null".equals(this.fullDescription) ? null : this.fullDescription;
						if (nextVaId > 0) {
							sql = "insert into blob_storage (blob_storage_id, blob_item) values (?,?)"; 
							textStmt = stmt.getConnection().prepareStatement(sql);
							textStmt.setInt(1, nextVaId);
							setNullableString(textStmt, 2, blobText);
							textStmt.executeUpdate();
						} else {
							sql = "insert into blob_storage (blob_item) values (?)"; 
							textStmt = stmt.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
							setNullableString(textStmt, 1, blobText);
							textStmt.executeUpdate();
							ResultSet rsgk = textStmt.getGeneratedKeys();
							if (rsgk.next()) {
								fullTextBlobStorageId = rsgk.getInt(1);
							}
						}
					}
					// A failed image fetch or insert is only logged, so the product is still
					// saved. Its picture reference then stays 0.
					if (this.imageURL != null) {
						PreparedStatement pstmt = null;
						try {
							if (nextVaId > 0) {
								sql = "insert into blob_storage (blob_storage_id, blob_item) values (?,?)"; 
								pstmt = stmt.getConnection().prepareStatement(sql);
								// Negating the id keeps the image blob from colliding with the
								// text blob, which uses the positive nextVaId.
								pstmt.setInt(1, nextVaId * -1);
								pstmt.setBytes(2, HTMLHelper.fetchHttpURLAsIeByteArray(this.imageURL, 3000));
								pstmt.executeUpdate();
								imageBlobStorageId = nextVaId * -1;
							} else {
								sql = "insert into blob_storage (blob_item) values (?)"; 
								pstmt = stmt.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
								pstmt.setBytes(1, HTMLHelper.fetchHttpURLAsIeByteArray(this.imageURL, 3000));
								pstmt.executeUpdate();
								ResultSet rsgk = pstmt.getGeneratedKeys();
								if (rsgk.next()) {
									imageBlobStorageId = rsgk.getInt(1);
								}
							}
						} catch (Exception effe) {
							try {
								effe.printStackTrace();
								if (website != null) {
									website.writeToLog(effe);
								} else {
									Logger.writeToLog(this.logFilePath, effe);
								}
							} catch (Exception e) {}
						} finally {
							if (pstmt != null) {
								try {
									pstmt.close();
								} catch (Exception e) { }
							}
						}
					}
					// In the caller-managed path, the text blob reference is nextVaId whenever
					// fullDescription is non-null, matching the id used for that blob insert.
					if (nextVaId > 0) {
						// 1010 = product, 1013 = group 
						sql = "insert into article (article_id, article_type_domain_id, weight, full_text_blob_storage_id, picture_blob_storage_id) values (" + 
							nextVaId + ",1010," + boxedWeight + "," + 
							(this.fullDescription != null ? nextVaId : "0") + "," + 
							(imageBlobStorageId != 0 ? imageBlobStorageId : "0") +
							")"; 
					} else {
						// 1010 = product, 1013 = group 
						sql = "insert into article (article_type_domain_id, weight, full_text_blob_storage_id, picture_blob_storage_id) values (1010," + 
							boxedWeight + "," + 
							(fullTextBlobStorageId > 0 ? fullTextBlobStorageId : "0") + "," + 
							(imageBlobStorageId > 0 ? imageBlobStorageId : "0") +
							")"; 
					}
					// The generated key is read from the shared stmt; in the caller-managed path
					// articleId is not used afterwards.
					stmt.executeUpdate(sql, Statement.RETURN_GENERATED_KEYS);
					ResultSet rsgk = stmt.getGeneratedKeys();
					if (rsgk.next()) {
						articleId = rsgk.getInt(1);
					}
					if (nextVaId > 0) {
						sql = "insert into vendor_article (vendor_article_id, article_id, barcode, reorder_code, manufacturer_code, " + 
							"group_code, price, rrp, description, short_description, hot_key_code)" + 
							" values (?,?,?,?,?,?,?,?,?,?,?)";
					} else {
						sql = "insert into vendor_article (article_id, barcode, reorder_code, manufacturer_code, " + 
							"group_code, price, rrp, description, short_description, hot_key_code)" + 
							" values (?,?,?,?,?,?,?,?,?,?)";
					}
					vaStmt = stmt.getConnection().prepareStatement(sql, Statement.RETURN_GENERATED_KEYS);
					int param = 1;
					// With caller-managed ids, vendor_article_id and article_id both get nextVaId,
					// so the two rows share one id.
					if (nextVaId > 0) {
						vaStmt.setInt(param++, nextVaId);
						vaStmt.setInt(param++, nextVaId);
					} else {
						vaStmt.setInt(param++, articleId);
					}
					// The column mapping is barcode to barcode, asinCode to reorder_code,
					// manufacturersCode to manufacturer_code, domain to group_code, category to
					// description, and productName to short_description.
					setNullableString(vaStmt, param++, barcode);
					setNullableString(vaStmt, param++, asinCode);
					setNullableString(vaStmt, param++, manufacturersCode);
					setNullableString(vaStmt, param++, domain);
					setNullableString(vaStmt, param++, price);
					setNullableString(vaStmt, param++, rrp);
					setNullableString(vaStmt, param++, category);
					setNullableString(vaStmt, param++, productName);
					vaStmt.setString(param++, String.valueOf(blackBoxGrade));
					vaStmt.executeUpdate();
					rsgk = vaStmt.getGeneratedKeys();
					if (nextVaId > 0) {
						vendorArticleId = nextVaId;
					} else if (rsgk.next()) {
						vendorArticleId = rsgk.getInt(1);
					}
					// Links the grade row created by setupDefaultCategories to the new
					// vendor_article, so the product is listed under its grade.
					sql = "insert into vendor_article_clsfn (vendor_article_id1, vendor_article_id2) values (" + 
						blackBoxGrade + "," + vendorArticleId + ")";
					stmt.executeUpdate(sql);
					// There is one commit after all the inserts. An image failure is caught on its
					// own and does not reach the rollback below.
					stmt.getConnection().commit();
				}
			} catch (Exception e) {
				try {
					System.out.println("last sql: " + sql);
					e.printStackTrace();
					if (this.website != null) {
						website.writeToLog("last sql: " + sql);
						website.writeToLog(e);
					} else if (this.logFilePath != null) {
						Logger.writeToLog(this.logFilePath, e);
					}
				} catch (Exception e1) { }
				try {
					stmt.getConnection().rollback();
				} catch (Exception e1) { }
			} finally {
				closeQuietly(countStmt);
				closeQuietly(textStmt);
				closeQuietly(vaStmt);
			}
		}
		return nextVaId;
	}
	
}
