package co.obvanex.model.website;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.webservice.Product;
import co.obvanex.model.webservice.ProductRequest;
import co.obvanex.model.website.listeners.WebServiceInitialiser;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.VendorArticleClsfn;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

/**
 * Product lookups for the web service, built from ArticleDetail rows plus extra per-article data
 * read over a website connection. Images are only fetched when allowRetrievalOfImages is true, and
 * nothing in this class sets it to true.
 */
public class WebServiceAxis1
{
	private boolean allowRetrievalOfImages = false;

	/**
	 * Taken from WebServiceInitialiser when the instance is created. getProducts may replace it
	 * with a freshly initialised website.
	 */
	private WebSite website = WebServiceInitialiser.website;

	/**
	 * Get a list of all of the product details
	 * 
	 * @param request
	 * @param limit
	 * @return a list of product details
	 * @throws WebServiceException
	 */
	private Product[] getProducts(ProductRequest request, int limit) throws WebServiceException
	{
		List<Product> products = null;
		
		try
		{
			// Make sure that we support out of stock items
			// for the web service request.
			if(website.isShowOutOfStockItems() == false)
			{
				website.setShowOutOfStockItems(true);
			}
			
			if(website.isIncludeOptionsInIndexListing() == false)
			{
				website.setIncludeOptionsInIndexListing(true);
			}
			
			List productList = null;
			
			boolean filterCriteriaPassed = true;
			
			// With no request, a flat listing of the root is used. allLevels is true, but
			// filterCriteriaPassed is false, so the recursive branch is skipped.
			if(request == null)
			{
				filterCriteriaPassed = false;
				// Make up the request object ...
				request = new ProductRequest();
				request.setIncCategories(false);
				request.setIncProducts(true);
				request.setIncImage(false);
				request.setIncSets(false);
				request.setFromPrice(0);
				request.setToPrice(100000000f);
				request.setAllLevels(true);
				request.setSearchString("");
				request.setParentId(0);
			}

			// Any status other than 1 causes the website to be re-initialised. A null website is
			// only logged, and processing continues.
			if(website == null || !(website.getWebsiteStatus() == 1))
			{
				if(website == null)
				{
					Logger.writeToLog("log.txt", new Exception("UserSession cannot initialise as website object is null."));
				}
				else
				{
					website = WebServiceInitialiser.initialiseWebsite(null);
					website.writeToLog("WEBSERVICE RE-INITIALISED");
				}
			}

			UserSession session = new UserSession();
			session.initialise(website);

			ShoppingBasket basket = new ShoppingBasket(session);

			ArticleDetail ad = new ArticleDetail(session);

			try
			{
				int parentId = request.getParentId();
				boolean incProducts = request.isIncProducts();
				boolean incCategories = request.isIncCategories();
				boolean incSets = request.isIncSets();
				boolean allLevels = request.isAllLevels();

				// If the parent is zero (0), this indicates
				// the root classification ...
				if(parentId == 0)
				{
					parentId = website.getRootId();
				}

				if(filterCriteriaPassed && allLevels)
				{
					productList =
						this.getProductsRecursively (
								parentId, // parent
								request.getSearchString(), // search string
								request.getFromPrice(), // from price
								request.getToPrice(), // to price
								ad,
								incProducts, // inc products?
								incCategories, // inc categories?
								incSets, // inc sets?
								limit);
				}
				else
				{
					productList =
						new ArrayList<Object>(ad.getHTMLArticleList(
							parentId, // parent
							-1,
							request.getSearchString(), // search string
							null,
							true,
							request.getFromPrice(), // from price
							request.getToPrice(), // to price
							limit,
							null,
							null,
							null,
							null,
							null,
							null,
							true));
				}

				if (productList != null)
				{
					products = new ArrayList<Product>();
					Iterator i = productList.iterator();
					
					Hashtable data_row = null;
					
					Product product = null;
					while (i.hasNext())
					{
						Integer itemCount = new Integer(1);
						boolean addProduct = false;
						product = new Product();
						
						data_row = (Hashtable) i.next ();
						
						Integer productTypeInt = (Integer) data_row.get ("article_type_domain_id");
						
						// When allLevels is set, every row is kept whatever its type. Rows from
						// the recursive listing were already filtered there. With a null request,
						// this also keeps every row of the flat listing.
						if(allLevels)
						{
							addProduct = true;
						}
						else
						{
							// Without allLevels, a row is kept only if its type matches an
							// included flag: 1013 needs incCategories, 1015 needs incSets, and
							// 1010 or 1016 need incProducts.
							if(productTypeInt.intValue() == 1013
									&&
								incCategories)
							{
								addProduct = true;
							}
							
							if(productTypeInt.intValue() == 1015
									&&
								incSets)
							{
								addProduct = true;
							}
							
							if((productTypeInt.intValue() == 1010
										||
									productTypeInt.intValue() == 1016)
									&&
								incProducts)
							{
								addProduct = true;
							}
						}

						if(addProduct)
						{
			                // Primary data
			                Integer productId = (Integer) data_row.get ("vendor_article_id");
			                String productCode = (String) data_row.get ("vendor_article_code");
			                String shortDesc = (String) data_row.get ("vendor_article_short_desc");
			                String longDesc = (String) data_row.get ("vendor_article_description");
			                int masterProductId = 0;
			                boolean isVariation = false;
			                int optionSetId = 0;
			                String optionSetName = null;
			                int optionId = 0;
			                String optionName = null;
			                Connection conn = null;
			                Integer[] childVendorArticleIds = null;
			                String[] fullPaths = null;
			                // If any of these lookups fails, the error is logged and the fields
			                // keep their defaults or whatever was read before the failure. The
			                // child ids are always cleared.
			                try
			                {
			                	conn = website.getConnection();
			                	masterProductId = VendorArticleClsfn.getMasterVendorArticleId(conn, productId, null);
			                	ArrayList<Integer> childVaIds = VendorArticleClsfn.getChildVendorArticleIds(conn, productId, null);
			                	if(childVaIds != null)
			                	{
			                		childVendorArticleIds = new Integer[(childVaIds.size())];
			                		int count = 0;
			                		for(Integer childVaId : childVaIds)
			                		{
			                			childVendorArticleIds[count++] = childVaId;
			                		}
			                	}
			                	isVariation = VendorArticle.isOption(conn, productId.intValue());
			                	// The option set id and name.
			                	Pair p = VendorArticleClsfn.getOptionSetIdAndName(conn, productId);
			                	if(p != null)
			                	{
			                		try
			                		{
			                			// The pair values are turned into strings and parsed. An
			                			// unparseable id resets both the id and the name, and the
			                			// product is still returned.
			                			optionSetId = Integer.parseInt((p.get(0) + ""));
			                			optionSetName = p.get(1) + "";
			                		}
			                		catch(Exception ee)
			                		{
			                			ee.printStackTrace();
			                			website.writeToLog(ee);
				                		optionSetId = 0;
			                			optionSetName = null;
			                		}
			                	}
			                	
			                	// The option id and name.
			                	p = VendorArticleClsfn.getOptionIdAndName(conn, productId);
			                	if(p != null)
			                	{
			                		try
			                		{
			                			optionId = Integer.parseInt((p.get(0) + ""));
			                			optionName = p.get(1) + "";
			                		}
			                		catch(Exception ee)
			                		{
			                			ee.printStackTrace();
			                			website.writeToLog(ee);
			                			optionId = 0;
			                			optionName = null;
			                		}
			                	}
			                	
			                	// A null path list leaves fullPaths null rather than an empty
			                	// array.
			                	ArrayList<String> fullPathsAl = getProductFullPath(conn, productId);

			                	if(fullPathsAl != null)
			                	{
			                		fullPaths = new String[(fullPathsAl.size())];
			                		int count = 0;
			                		for(String fullPath : fullPathsAl)
			                		{
			                			fullPaths[count++] = fullPath;
			                		}
			                	}
			                }
			                catch(Exception eer)
			                {
			                	ExceptionManager.writeToErrorLog(eer);
			                	childVendorArticleIds = null;
			                }
			                finally
			                {
			                	try
			                	{
				                	website.releaseConnection(conn);
			                	}
			                	catch(Exception ee)
			                	{
			                		
			                	}
			                }
			                
			                // Secondary data
			                BigDecimal stdPrice = (BigDecimal) data_row.get ("price");
			                BigDecimal rrp = (BigDecimal) data_row.get ("rrp");
			                BigDecimal quantity = (BigDecimal) data_row.get ("quantity");
			                Integer vendorArticleClsfnId = (Integer) data_row.get ("vendor_article_clsfn_id");
			                Integer imageId = (Integer) data_row.get ("blob_storage_id");
			                Integer parentId2 = (Integer) data_row.get ("parent_vendor_article_id");
			                String barCode = data_row.containsKey("barcode") ? ((String) data_row.get ("barcode")) : "";
			                Integer orderType = (Integer) data_row.get ("order_type_domain_id");
			                
			                // For a set, the row price, quantity and item count are replaced by
			                // the totals of its contents. Index 0 is the item count, 1 the
			                // quantity and 2 the price.
			                if(productTypeInt.intValue() == 1015)
			                {
			                	// Get the total quantity of the articles in the set ...
			                	Triplet t = ad.getArticleSetContentsCountPriceAndQuantity(productId);
			                	Number qTemp = (Number) t.get(1);
			                	itemCount = (Integer) t.get(0);
			                	quantity = new BigDecimal(qTemp.intValue ());
			                	stdPrice = (BigDecimal) t.get(2);
			                }

			                if(productTypeInt.intValue() == 1015)
			                {
			                	// Get the total quantity of the articles in the set ...
			                	Triplet t = ad.getArticleSetContentsCountPriceAndQuantity(productId);
			                	Integer qTemp = (Integer) t.get(1);
			                	itemCount = (Integer) t.get(0);
			                	quantity = new BigDecimal(qTemp.intValue ());
			                	stdPrice = (BigDecimal) t.get(2);
			                }

			                BigDecimal discountPrice = null;

			             	// The discount is asked for one unit, with the standard price passed
			             	// for both price arguments. Index 2 of the result is the discounted
			             	// price.
			             	Triplet t =
			                	basket.getDiscountSchemesForVendorArticle(
			                			productId.intValue(),
			                			1, // we always use 1
			                			stdPrice.floatValue(),
			                			stdPrice.floatValue(),
			                			vendorArticleClsfnId.intValue());

			             	discountPrice = (BigDecimal) t.get(2);

			            	product.setId(productId.intValue());
			            	product.setProductCode(productCode);
			                product.setShortDescription(shortDesc);
			                product.setLongDescription(longDesc);
			                product.setProductType(productTypeInt);
				            
			                if(allowRetrievalOfImages && request.isIncImage())
			                {
			                	product.setImage(ad.getImage(imageId));
			                }
			                product.setParentProductId(parentId2);
			                // Rounded to two places, half-even, before converting to float. For
			                // example, 12.345 becomes 12.34 and 12.355 becomes 12.36.
			                product.setPrice(discountPrice.setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
			                product.setRrp(rrp.setScale(2, BigDecimal.ROUND_HALF_EVEN).floatValue());
			                product.setQuantity(quantity.intValue ());
			                product.setItemCount(itemCount.intValue ());
			                product.setBarCode(barCode);
			                if(orderType != null)
			                {
			                	product.setOrderType(orderType);
			                }
			                if(imageId != null)
			                {
			                	product.setImageId(imageId.intValue());
			                }
			                
			                product.setMasterProductId(masterProductId);
			                product.setChildProductIds(childVendorArticleIds);
			                product.setVariation(isVariation);
			                product.setOptionSetId(optionSetId);
			                product.setOptionSetName(optionSetName);
			                product.setOptionId(optionId);
			                product.setOptionName(optionName);
			                product.setFullProductPathsArray(fullPaths);
			                products.add(product);
						}
					}
				}
			}
			catch (Exception e)
			{
				try
				{
					if(website != null)
					{
						website.writeToLog(e);
					}
				}
				catch(Exception eer)
				{
					
				}
				// The inner handler logs and rethrows. The outer handler logs again and wraps the
				// exception in a WebServiceException.
				throw e;
			}
		}
		catch(Exception ee)
		{
			try
			{
				if(website != null)
				{
					website.writeToLog(ee);
				}
			}
			catch(Exception eer)
			{
				
			}
			throw new WebServiceException(ee.getMessage(), ee);
		}

		return products.toArray (new Product[products.size()]);
	}

	/**
	 * Get products recursively
	 * 
	 * @param parentId
	 * @param searchStr
	 * @param fromPrice
	 * @param toPrice
	 * @param ad
	 * @param incProducts
	 * @param incCategories
	 * @param incSets
	 * @param limit
	 * @return a list of products
	 * @throws InstantiationException
	 * @throws ClassNotFoundException
	 * @throws IllegalAccessException
	 * @throws IOException
	 * @throws Exception
	 */
	private List getProductsRecursively (
			int parentId,
			String searchStr,
			float fromPrice,
			float toPrice,
			ArticleDetail ad,
			boolean incProducts,
			boolean incCategories,
			boolean incSets,
			int limit)
			throws
			InstantiationException,
			ClassNotFoundException,
			IllegalAccessException,
			IOException,
			Exception
	{
		// Each nested call gets the full limit, not what is left. A whole sub-list is appended
		// before the size is checked, so the result can be larger than limit.
		List results = new ArrayList ();

		Vector current =
			ad.getHTMLArticleList(
				parentId, // parent
				-1,
				searchStr, // search string
				null,
				true,
				fromPrice, // from price
				toPrice, // to price
				limit,
				null,
				null,
				null,
				null,
				null,
				null,
				true);

		Iterator i;
		Hashtable data_row = null;

		List list = new ArrayList ();
		// The listing is copied into a new list before iterating over it.
		list.addAll (current);

		i = list.iterator ();

		while (i.hasNext ())
		{
			data_row = (Hashtable) i.next ();

			Number productTypeInt = (Number) data_row.get ("article_type_domain_id");

			Number productId =
				(Number) data_row.get ("vendor_article_id");

			if(productTypeInt.intValue() == 1013)
			{
				if(incCategories)
				{
					results.add (data_row);
				}
				results.addAll
				(
					getProductsRecursively (
						productId.intValue (), // parent
						searchStr, // search string
						fromPrice, // from price
						toPrice, // to price
						ad,
						incProducts,
						incCategories,
						incSets,
						limit));
			}

			// The limit is checked after each kind of row is handled. The loop stops once the size
			// is above limit, so at least limit + 1 rows are returned when it stops.
			if(results.size () > limit)
			{
				break;
			}

			if(productTypeInt.intValue() == 1015)
			{
				if(incSets)
				{
					results.add (data_row);
				}
				results.addAll
				(
					getProductsRecursively (
						productId.intValue (), // parent
						searchStr, // search string
						fromPrice, // from price
						toPrice, // to price
						ad,
						incProducts,
						incCategories,
						incSets,
						limit));
			}

			if(results.size () > limit)
			{
				break;
			}

			if(
					(
					productTypeInt.intValue() == 1010
					||
					productTypeInt.intValue() == 1016
					)
					&&
					incProducts)
			{
				results.add (data_row);
			}

			if(results.size () > limit)
			{
				break;
			}
		}

		return results;
	}

	public Product getProductUsingCode(String productCode) throws Exception
	{
		return getProductUsingCodeAndImageFlag(productCode, false);
	}

	/**
	 * Get the product using the code
	 * 
	 * @param productCode
	 * @param incImage
	 * @return the product
	 * @throws Exception
	 */
	public Product getProductUsingCodeAndImageFlag(String productCode, boolean incImage) throws Exception
	{
		Product p = null;
		try
		{
			int id = 0;
			id = getProductId(productCode, id);

			if(id == 0)
			{
				throw new Exception("Cannot find product for " + productCode);
			}

			p = getProductUsingIdAndImageFlag(id, incImage);
		}
		catch(Exception ee)
		{
			website.writeToLog(ee);
			throw ee;
		}

		return p;
	}
	
	/**
	 * When isBarcode is set, the code is matched against the barcode column. Otherwise it is
	 * treated as a product code. A null or empty barcode returns null without a query.
	 */
	public Product getProductUsingCodeAndImageFlagAndCodeType(String code, boolean incImage, boolean isBarcode) throws Exception
	{
		// Do not show product images
		// in any circumstances unless
		// we have ALLOWED this behaviour
		// explicitly.
		if(!allowRetrievalOfImages)
		{
			incImage = false;
		}
		
		Product p = null;
		String sql = "";
		if(isBarcode == true)
		{
			if(code == null || code.equals(""))
			{
				return p;
			}
			sql = "select vendor_article_id from vendor_article where barcode = ?";
			Connection connection = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;

			try
			{
				connection = website.getConnection();
				stmt = connection.prepareStatement (sql);
				stmt.setString(1, code);
				rs = stmt.executeQuery ();
				int id = 0;
				// If several articles share the barcode, the last row read wins.
				while (rs.next())
				{
					id = rs.getInt(1);
				}
				
				// An id of 0 means no row matched.
				if(id == 0)
				{
					throw new WebServiceException("Cannot find product for " + code);
				}

				p = getProductUsingIdAndImageFlag(id, incImage);
			}
			catch(Exception e)
			{
				throw e;
			}
			finally
			{
				try { if(rs != null) rs.close(); } catch(Exception ee) { }
				try { if(stmt != null) stmt.close(); } catch(Exception ee) { }
				try { website.releaseConnection(connection); } catch(Exception ee) { }
			}
		}
		else
		{
			p = this.getProductUsingCodeAndImageFlag(code, incImage);
		}

		return p;
	}

	public Product getProductUsingId (int productId) throws Exception
	{
		return getProductUsingIdAndImageFlag(productId, false);
	}

	/**
	 * Get the product using its id
	 * 
	 * @param productId
	 * @param incImage
	 * @return the product
	 * @throws Exception
	 */
	public Product getProductUsingIdAndImageFlag(int productId, boolean incImage) throws Exception
	{
		return this.getProductUsingIdAndImageFlagAndCalcDiscFlag (productId, incImage, false);
	}
	/**
	 * Get the product using its id
	 * 
	 * @param productId
	 * @param incImage
	 * @param calculateDiscounts
	 * @return the product
	 * @throws Exception
	 */
	public Product getProductUsingIdAndImageFlagAndCalcDiscFlag(int productId, boolean incImage, boolean calculateDiscounts) throws Exception
	{
		int productClassification = 0;
		ShoppingBasket basket = null;
		Product p = new Product();
		
		p.setId(productId);
		
		if(calculateDiscounts)
		{		
			UserSession session = null;
			session = new UserSession();
			session.initialise(website);
			basket = new ShoppingBasket(session);
		}
		
		ArticleDetail ad = new ArticleDetail(this.getWebsite());
		
		Hashtable data_row = null;
		
		if(calculateDiscounts)
		{
			// The classification is needed both to read the row and to work out discounts.
			productClassification = getProductClsfnId(productId, 0);
		}

		try
		{
			data_row = ad.getRow (0, productId, productClassification);
		}
		catch (SQLException e1)
		{
			data_row = null;
		}

		if (data_row != null && data_row.size () > 0)
		{

			try
			{
				BigDecimal quantity = new BigDecimal (0);
				Number parentId = new Integer (0);
				String articleCode = "";
				String shortDescription = "";
				String longDescription = "";
				BigDecimal price = new BigDecimal (0);
				BigDecimal rrp = new BigDecimal (0);
				Number imageId = new Integer (0);
				Number productType = new Integer (0);
				Number itemCount = new Integer (1);
				Number orderType = new Integer (0);
				int masterProductId = 0;
                boolean isVariation = false;
                String optionSetName = null;
                Connection conn = null;
                Integer[] childVendorArticleIds = null;
                String[] fullPaths = null;
                Number brandId = 0;
                String barcode = null;
                Number vatCodeDomainId = new Integer (0);
                // If these lookups fail, the error is logged and the product is still built from
                // the row, with defaults for the failed fields.
                try
                {
                	conn = website.getConnection();
                	masterProductId = VendorArticleClsfn.getMasterVendorArticleId(conn, productId, null);
                	ArrayList<Integer> childVaIds = VendorArticleClsfn.getChildVendorArticleIds(conn, productId, null);
                	if(childVaIds != null)
                	{
                		childVendorArticleIds = new Integer[(childVaIds.size())];
                		int count = 0;
                		for(Integer childVaId : childVaIds)
                		{
                			childVendorArticleIds[count++] = childVaId;
                		}
                	}
                	isVariation = VendorArticle.isOption(conn, productId);
                	optionSetName = VendorArticleClsfn.getOptionSetName(conn, productId);

                	ArrayList<String> fullPathsAl = getProductFullPath(conn, productId);

                	if(fullPathsAl != null)
                	{
                		fullPaths = new String[(fullPathsAl.size())];
                		int count = 0;
                		for(String fullPath : fullPathsAl)
                		{
                			fullPaths[count++] = fullPath;
                		}
                	}
                }
                catch(Exception eer)
                {
                	ExceptionManager.writeToErrorLog(eer);
                	childVendorArticleIds = null;
                }
                finally
                {
                	try
                	{
	                	website.releaseConnection(conn);
                	}
                	catch(Exception ee)
                	{
                		
                	}
                }
				
				parentId = (Number) data_row.get ("parent_vendor_article_id");

				articleCode = (String) data_row.get ("vendor_article_code");

				quantity = (BigDecimal) data_row.get ("quantity");

				shortDescription = (String) data_row.get ("vendor_article_short_desc");

				longDescription = (String) data_row.get ("vendor_article_description");

				imageId = (Number) data_row.get ("blob_storage_id");

				productType = (Number) data_row.get ("article_type_domain_id");

				price = (BigDecimal) data_row.get ("price");

				orderType = (Number) data_row.get ("order_type_domain_id");

				rrp = (BigDecimal) data_row.get ("rrp");
				
				brandId = (Number) data_row.get ("vendor_article_brand_domain_id");
				
				barcode = data_row.containsKey("barcode") ? ((String) data_row.get ("barcode")) : "";
				
				vatCodeDomainId = (Number) data_row.get ("vat_code_domain_id");
				
				// For a set, quantity and item count come from the set contents. Here the set
				// total replaces rrp, not price, so discounts below are calculated from the set
				// total.
				if(productType.intValue() == 1015)
				{
					// Get the total quantity of the articles in the set ...
					Triplet t = ad.getArticleSetContentsCountPriceAndQuantity(productId);
					Number qTemp = (Number) t.get(1);
					itemCount = (Number) t.get(0);
					quantity = new BigDecimal(qTemp.intValue ());
					rrp = (BigDecimal) t.get(2);
				}
				
				BigDecimal discountPrice;
				if(basket != null)
				{
					// Discounts are worked out from rrp with a quantity of 1. The result at index
					// 2 is the discounted price.
					Triplet t =
							basket.getDiscountSchemesForVendorArticle (
									productId,
									1, // we always use 1
									rrp.floatValue(),
									rrp.floatValue(),
									productClassification);
						
					discountPrice = (BigDecimal) t.get(2);
				}
				else
				{
					discountPrice = price;
				}

				// intValue truncates, so any rrp under 1 counts as zero here. An rrp of 0.99 is
				// replaced by the price, not only an rrp of exactly 0.
				if(rrp.intValue() == 0)
				{
					rrp = new BigDecimal(price.floatValue());
				}

				// The discount price is kept only if its whole-number part is non-zero. A discount
				// price of 0.75 is ignored and the row price stays.
				if(discountPrice.intValue() != 0)
				{
					price = discountPrice;
				}

					p.setQuantity(quantity.intValue ());
					p.setLongDescription(longDescription);
					p.setParentProductId(parentId
							.intValue ());
					p.setPrice(price.floatValue ());
					p.setRrp(rrp.floatValue ());
					p.setItemCount(itemCount.intValue ());
					p.setProductType (productType.intValue ());
					p.setProductCode(articleCode);
					p.setShortDescription (shortDescription);
					if(orderType != null)
					{
						p.setOrderType(orderType.intValue());
					}
					if(imageId != null)
					{
						p.setImageId(imageId.intValue());
					}
					
					p.setMasterProductId(masterProductId);
	                p.setChildProductIds(childVendorArticleIds);
	                p.setVariation(isVariation);
	                p.setOptionSetName(optionSetName);
	                p.setFullProductPathsArray(fullPaths);
	                // A missing brand or VAT code is sent as 0.
	                p.setBrandId(brandId != null ? brandId.intValue () : 0);
	                p.setBarCode(barcode);
	                p.setVatCodeDomainId(vatCodeDomainId != null ? vatCodeDomainId.intValue () : 0);
					
					// The incImage flag is used as passed here. It is not checked against
					// allowRetrievalOfImages.
					if(incImage)
					{
			            p.setImage(ad.getImage(imageId.intValue()));
					}
			}
			catch (Exception e)
			{
				throw e;
			}
		}
		else
		{
			throw new Exception("Cannot find product for id " + productId);
		}
		
		return p;
	}
}
