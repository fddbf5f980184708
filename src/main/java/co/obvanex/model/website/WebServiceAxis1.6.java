package co.obvanex.model.website;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.webservice.Address;
import co.obvanex.model.webservice.AddressType;
import co.obvanex.model.webservice.Customer;
import co.obvanex.model.webservice.Product;
import co.obvanex.model.webservice.SimpleProduct;
import co.obvanex.model.website.listeners.WebServiceInitialiser;
import co.obvanex.persistence.AddressClsfn;
import co.obvanex.persistence.OrderTracking;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.VendorArticleClsfn;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class WebServiceAxis1 {
	private WebSite website = WebServiceInitialiser.website;

	public SimpleProduct getSimpleProductUsingIdAndImageFlagAndCalcDiscFlag(int productId, boolean incImage, boolean calculateDiscounts) throws Exception {
		int productClassification = 0;
		ShoppingBasket basket = null;

		SimpleProduct product = new SimpleProduct();
		product.setId(productId);

		if (calculateDiscounts) {
			UserSession session = null;
			session = new UserSession();
			session.initialise(website);
			basket = new ShoppingBasket(session);
		}

		ArticleDetail articleDetail = new ArticleDetail(getWebsite());

		if (calculateDiscounts) productClassification = getProductClsfnId(productId, 0);
		Hashtable productData;
		try {
			productData = articleDetail.getRow(0, productId, productClassification);
		} catch (SQLException e1) {
			productData = null;
		}

		if (productData != null && productData.size() > 0) {
			try {
				BigDecimal quantity = new BigDecimal(0);
				Number parentId = new Integer(0);
				String articleCode = "";
				String shortDescription = "";
				String longDescription = "";
				BigDecimal price = new BigDecimal(0);
				BigDecimal rrp = new BigDecimal(0);
				Number imageId = new Integer(0);
				Number productType = new Integer(0);
				Number itemCount = new Integer(1);
				Number orderTypeDomainId = new Integer(0);
				int masterProductId = 0;
				boolean isVariation = false;
				String optionSetName = null;
				Connection connection = null;
				Integer[] childVendorArticleIds = (Integer[]) null;
				String[] fullPaths = (String[]) null;
				Number brandId = 0;
				String barcode = null;
				Number vatCodeDomainId = new Integer(0);
				try {
					connection = website.getConnection();
					masterProductId = VendorArticleClsfn.getMasterVendorArticleId(connection, productId, null);
					ArrayList<Integer> childVaIds = VendorArticleClsfn.getChildVendorArticleIds(connection, productId,
							null);
					if (childVaIds != null) {
						childVendorArticleIds = new Integer[childVaIds.size()];
						int count = 0;
						for (Integer childVaId : childVaIds) {
							childVendorArticleIds[count++] = childVaId;
						}
					}
					isVariation = VendorArticle.isOption(connection, productId);
					optionSetName = VendorArticleClsfn.getOptionSetName(connection, productId);
					ArrayList<String> fullPathsAl = getProductFullPath(connection, productId);
					if (fullPathsAl != null) {
						fullPaths = new String[fullPathsAl.size()];
						int count = 0;
						for (String fullPath : fullPathsAl) {
							fullPaths[count++] = fullPath;
						}
					}
				} catch (Exception eer) {
					ExceptionManager.writeToErrorLog(eer);

					childVendorArticleIds = (Integer[]) null;
				} finally {
					try {
						website.releaseConnection(connection);
					} catch (Exception e) {}
				}

				parentId = (Number) productData.get("parent_vendor_article_id");
				articleCode = (String) productData.get("vendor_article_code");
				quantity = (BigDecimal) productData.get("quantity");
				shortDescription = (String) productData.get("vendor_article_short_desc");
				longDescription = (String) productData.get("vendor_article_description");
				imageId = (Number) productData.get("blob_storage_id");
				productType = (Number) productData.get("article_type_domain_id");
				price = (BigDecimal) productData.get("price");
				orderTypeDomainId = (Number) productData.get("order_type_domain_id");
				rrp = (BigDecimal) productData.get("rrp");
				brandId = (Number) productData.get("vendor_article_brand_domain_id");
				barcode = (String) (productData.containsKey("barcode") ? (String) productData.get("barcode") : "");
				vatCodeDomainId = (Number) productData.get("vat_code_domain_id");

				if (productType.intValue() == 1015) {
					Triplet triplet = articleDetail.getArticleSetContentsCountPriceAndQuantity(productId);
					Number quant = (Number) triplet.get(1);
					itemCount = (Number) triplet.get(0);
					quantity = new BigDecimal(quant.intValue());
					rrp = (BigDecimal) triplet.get(2);
				}

				BigDecimal discountPrice;
				if (basket != null) {
					Triplet discount = basket.getDiscountSchemesForVendorArticle(productId, 1, rrp.floatValue(),
							rrp.floatValue(), productClassification);
					discountPrice = (BigDecimal) discount.get(2);
				} else {
					discountPrice = price;
				}
				if (rrp.intValue() == 0) {
					rrp = new BigDecimal(price.floatValue());
				}
				if (discountPrice.intValue() != 0) {
					price = discountPrice;
				}

				product.setQuantity(quantity.intValue());
				product.setLongDescription(longDescription);
				product.setParentProductId(parentId.intValue());
				product.setPrice(price.floatValue());
				product.setRrp(rrp.floatValue());
				product.setProductCode(articleCode);
				product.setShortDescription(shortDescription);

				if (imageId != null) product.setImageId(imageId.intValue());

				product.setBarCode(barcode);

				return product;
			} catch (Exception e) {
				throw e;
			}
		}
		throw new Exception("Cannot find product for id " + productId);
	}

	/**
	 * Gets the quantity of the product using the id
	 * @param vendorArticleId The id of the product to retrieve
	 * @return The quantity available
	 */
	public int getProductQuantityUsingId(int vendorArticleId) throws WebServiceException {
		return getProductQuantity_("", false, vendorArticleId);
	}

	public int getProductQuantity(String productCode) throws WebServiceException {
		return getProductQuantity_(productCode, false, 0);
	}

	public int getProductQuantityUsingBarcode(String barcode, boolean isBarcode) throws WebServiceException {
		return getProductQuantity_(barcode, true, 0);
	}

	private int getProductQuantity_(String code, boolean isBarcode, int vendorArticleId) throws WebServiceException {
		int quantity = 0;
		String sql = "";
		sql = "select va.quantity + sum(case when adj.quantity is null then 0 else adj.quantity end), va.vendor_article_id  from vendor_article va   left outer join vendor_article_stock_adj adj on adj.vendor_article_id = va.vendor_article_id  where ";

		if (vendorArticleId > 0) {
			sql = sql + " va.vendor_article_id = " + vendorArticleId;
		} else {
			if (isBarcode) {
				sql = sql + " va.barcode = ?";
			} else {
				sql = sql + " va.vendor_article_code = ?";
			}
		}

		Connection connection = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			connection = website.getConnection();
			stmt = connection.prepareStatement(sql);
			// the barcode or product code is bound as a parameter
			if (vendorArticleId <= 0) {
				stmt.setString(1, code);
			}

			rs = stmt.executeQuery();
			if (rs.next()) {
				quantity = rs.getInt(1);
				vendorArticleId = rs.getInt(2);
			} else {
				throw new WebServiceException("product could not be found");
			}
			rs.close();

			if (vendorArticleId > 0) {
				BigDecimal overrideQuantity = new BigDecimal(0);
				String sql2 = "select max(vac.override_quantity) " + " from vendor_article_clsfn vac "
						+ " where vac.vendor_article_id2 = " + vendorArticleId;

				stmt.close();
				stmt = connection.prepareStatement(sql2);
				rs = stmt.executeQuery();
				if (rs.next()) {
					overrideQuantity = new BigDecimal(rs.getFloat(1)).setScale(2, 6);
					boolean useQuantity = (overrideQuantity != null) & (overrideQuantity.doubleValue() != 0.0D);
					double quantityToUse = useQuantity ? quantity - overrideQuantity.doubleValue() : quantity;
					quantity = (int) quantityToUse;
				}
			}
		} catch (Exception e) {
			throw new WebServiceException(e.getMessage(), e);
		} finally {
			if (stmt != null) try {
					stmt.close();
				} catch (SQLException e) {}
			website.releaseConnection(connection);
		}

		return quantity;
	}

	public Product[] searchByProductCode(String productCode, boolean incImage) throws Exception {
		Connection connection = null;
		Product[] products = (Product[]) null;

		try {
			connection = website.getConnection();
			products = searchByProductCode_(productCode, incImage, connection);
		} catch (Exception e) {
			throw e;
		} finally {
			if (connection != null) website.releaseConnection(connection);
		}

		return products;
	}

	private Product[] searchByProductCode_(String productCode, boolean incImage, Connection connection)
			throws Exception {
		String sql = "select vendor_article_id from vendor_article where vendor_article_code like ?";
		Product[] prodArray;
		List<Product> products;

		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			List<Integer> productIds = new ArrayList<Integer>();
			try {
				stmt = connection.prepareStatement(sql);
				stmt.setString(1, "%" + productCode + "%");
				rs = stmt.executeQuery();
				while (rs.next()) {
					productIds.add(rs.getInt(1));
				}
			} finally {
				if (rs != null) try {
						rs.close();
					} catch (SQLException e) {}
				if (stmt != null) try {
						stmt.close();
					} catch (SQLException e) {}
			}

			products = new ArrayList<Product>();
			for (Integer id : productIds) {
				Product product = getProductUsingIdAndImageFlag(id, incImage);
				products.add(product);
			}
		} catch (SQLException e) {
			throw new WebServiceException("unable to retrieve the data from the database", e);
		}
		prodArray = products.toArray(new Product[products.size()]);
		return prodArray;
	}

	/**
	 * Gets the last number of milliseconds since January 1, 1970, 00:00:00 GMT upon which data was updated in the database
	 * @return The number of milliseconds since January 1, 1970, 00:00:00 GMT upon  data was updated in the database
	 * @throws WebServiceException If an error occurs getting the updated time
	 */
	public long getLastUpdated() throws WebServiceException {
		long lastUpdated = 0L;
		try {
			lastUpdated = website.getUploadTimestampTime();
		} catch (SQLException e) {
			throw new WebServiceException("unable to retrieve the data from the database", e);
		}
		return lastUpdated;
	}

	private static Address getLatestAddressByTypes(Customer customer, Integer[] addressTypes) {
		Address address = null;
		long lastModified = 0L;
		Address[] addresses = customer.getAddresses();

		if (addresses != null) {
			for (Integer type : addressTypes) {
				int addressType = type;
				for (Address thisAddress : addresses) {
					AddressType[] thisTypes = thisAddress.getAddressTypes();
					if (thisTypes != null) {
						for (AddressType thisAddressType : thisTypes) {
							if ((thisAddressType.getId() == addressType)
									&& (thisAddressType.getLastUpdated() >= lastModified)) {
								lastModified = thisAddressType.getLastUpdated();
								address = thisAddress;
							}
						}
					}
				}
			}
		}
		return address;
	}

	/**
	 * Gets an array of addresses for the supplied id
	 * @param customerId The id of the customer to get
	 * @return An array of Addresses found
	 */
	public Address[] getAddresses(int customerId) throws WebServiceException {
		Connection connection = null;
		Address[] addresses = (Address[]) null;

		try {
			connection = website.getConnection();
			addresses = getAddresses_(customerId, connection);
		} catch (SQLException e) {
			throw new WebServiceException(e.getMessage(), e);
		} finally {
			if (connection != null) website.releaseConnection(connection);
		}
		return addresses;
	}

	private Address[] getAddresses_(int customerId, Connection connection) throws WebServiceException {
		Map<Number, Address> addresses = null;
		try {
			StringBuilder whereClause = new StringBuilder();
			whereClause.append("where ");
			whereClause.append("object_id").append(" = ").append(customerId);
			whereClause.append(" and ");
			whereClause.append("address_clsfn_domain_id").append(" = ");
			whereClause.append(1071);

			AddressClsfn addressClsfn = new AddressClsfn(website.getPersistenceManager());

			Vector columnList = addressClsfn.getColumnList();
			Vector columnListLabels = addressClsfn.getColumnLabelsList();
			columnList.add(addressClsfn.getAlias() + ".updated_on");
			columnListLabels.add("Updated On");

			Vector addressDataSet = addressClsfn.getRows(connection, whereClause.toString());

			if (addressDataSet.size() > 0) {
				addresses = new HashMap<Number, Address>();

				AddressType[] addressTypes = getAddressTypes(connection);
				Map<Integer, AddressType> addressTypeMap = new HashMap<Integer, AddressType>();
				for (AddressType type : addressTypes) {
					addressTypeMap.put(type.getId(), type);
				}

				for (Object obj : addressDataSet) {
					Hashtable addressClsfnData = (Hashtable) obj;
					Address address = new Address();
					if (addressClsfnData != null) {
						Object temp = null;

						String alias = addressClsfn.getAlias();

						Number addressId = new Integer(0);
						Number addressTypeId = new Integer(0);
						Timestamp addressTypeUpdatedOn = new Timestamp(0L);

						temp = addressClsfnData.get(alias + "." + "address_id");
						if (temp != null) {
							addressId = (Number) temp;
							temp = null;
						}
						temp = addressClsfnData.get(alias + "." + "address_type_domain_id");
						if (temp != null) {
							addressTypeId = (Number) temp;
							temp = null;
						}
						temp = addressClsfnData.get(alias + ".updated_on");
						if (temp != null) {
							addressTypeUpdatedOn = (Timestamp) temp;
							temp = null;
						}
						AddressType tempAddressType = addressTypeMap.get(addressTypeId);
						AddressType addressType = new AddressType();
						addressType.setDescription(tempAddressType.getDescription());
						addressType.setId(tempAddressType.getId());
						addressType.setLastUpdated(addressTypeUpdatedOn.getTime());

						if (addressId.intValue() > 0) {
							if (!addresses.containsKey(addressId)) {

								Hashtable addressData = website.getPersistenceManager().getAddress()
										.getRow(connection, addressId.intValue());
								String line1 = "";
								String line2 = "";
								String city = "";
								String county = "";
								String country = "";
								String postCode = "";
								String telephone = "";
								String instructions = "";
								Number carriageRegion = new Integer(0);
								if (addressData != null) {
									alias = website.getPersistenceManager().getAddress().getAlias();

									temp = addressData.get(alias + "." + "address_line1");
									if (temp != null) {
										line1 = (String) temp;
										temp = null;
									}
									temp = addressData.get(alias + "." + "address_line2");
									if (temp != null) {
										line2 = (String) temp;
										temp = null;
									}
									temp = addressData.get(alias + "." + "address_line3");
									if (temp != null) {
										city = (String) temp;
										temp = null;
									}
									temp = addressData.get(alias + "." + "county");
									if (temp != null) {
										county = (String) temp;
										temp = null;
									}
									temp = addressData.get(alias + "." + "country");
									if (temp != null) {
										country = (String) temp;
										temp = null;
									}
									temp = addressData.get(alias + "." + "telephone");
									if (temp != null) {
										telephone = (String) temp;
										temp = null;
									}
									temp = addressData.get(alias + "." + "carriage_region_domain_id");
									if (temp != null) {
										carriageRegion = (Number) temp;
										temp = null;
									}
									temp = addressData.get(alias + "." + "post_code");
									if (temp != null) {
										postCode = (String) temp;
										temp = null;
									}
									temp = addressData.get(alias + "." + "special_instructions");
									if (temp != null) {
										instructions = (String) temp;
										temp = null;
									}

								}

								address.setId(addressId.intValue());
								address.setLine1(line1);
								address.setLine2(line2);
								address.setCity(city);
								address.setCountry(country);
								address.setCounty(county);
								address.setPostCode(postCode);
								address.setCarriageRegionId(carriageRegion.intValue());
								address.setTelephone(telephone);
								address.setInstructions(instructions);
								address.setAddressTypes(new AddressType[] { addressType });

								addresses.put(addressId, address);
							} else {
								address = (Address) addresses.get(addressId);
								AddressType[] existingTypes = address.getAddressTypes();
								AddressType[] newTypes = new AddressType[existingTypes.length + 1];
								for (int j = 0; j < existingTypes.length; j++) {
									AddressType type = existingTypes[j];
									newTypes[j] = type;
								}
								newTypes[existingTypes.length] = addressType;
								address.setAddressTypes(newTypes);
							}
						}
					}
				}
			}
		} catch (Exception e) {
			website.writeToLog(e);
			throw new WebServiceException(e);
		}

		// a customer without addresses yields an empty array
		if (addresses == null) {
			return new Address[0];
		}
		return (Address[]) addresses.values().toArray(new Address[addresses.values().size()]);
	}

	/**
	 * Updates an order status
	 * @param orderId The id of the order
	 * @param statusCode The new status code to use to update
	 */
	public void updateOrder(int orderId, int statusCode) throws WebServiceException {
		Connection connection = null;
		try {
			connection = website.getConnection();
			if ((orderId == 0) || (statusCode == 0)) {
				throw new WebServiceException("Order Id and status Code must be greater than 0");
			}
			OrderTracking ot = new OrderTracking(website.getPersistenceManager());
			ot.promote(connection, orderId, statusCode);
		} catch (Exception e) {
			throw new WebServiceException(e);
		} finally {
			if (connection != null) website.releaseConnection(connection);
		}
	}

}
