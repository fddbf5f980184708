package co.obvanex.model.website;
import co.obvanex.model.webservice.Address;
import co.obvanex.model.webservice.AddressType;
import co.obvanex.model.webservice.Customer;
import co.obvanex.model.webservice.Product;
import co.obvanex.model.webservice.ProductRequest;
import co.obvanex.model.webservice.StatusCode;
import co.obvanex.model.website.listeners.WebServiceInitialiser;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class WebServiceAxis1 {

	private WebSite website = WebServiceInitialiser.website;
	private static final Integer[] billingTypes = new Integer[] {1051};
	private static final Integer[] deliveryTypes = new Integer[] {1053, 1052};

	// quotes are doubled so each value stays a single SQL literal
	private static String quoted(Object value) {
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	private Address updateAddress(Address address, Customer customer, Connection connection) throws WebServiceException {
		if(address.getId() == 0) {
			throw new WebServiceException("The address ID supplied is invalid");
		}
		if (customer.getEmailAddress() == null	||  customer.getEmailAddress().equals("")) {
			throw new WebServiceException("The Email Address supplied is invalid");
		}
		if (customer.getId() == 0) {
			throw new WebServiceException("The Customer ID supplied is invalid");
		}
		List<Number> addressTypes = new ArrayList<Number>();
		AddressType[] types = address.getAddressTypes();
		if (types != null) {
			for(AddressType type : types) {
				addressTypes.add(type.getId());	
			}
		}

		Hashtable addressData = new Hashtable();
		addressData.put("address_id", address.getId());
		addressData.put("address_line1",  quoted(address.getLine1()));
		addressData.put("address_line2",  quoted(address.getLine2()));
		addressData.put("address_line3",  quoted(address.getCity()));
		addressData.put("carriage_region_domain_id", quoted(address.getCarriageRegionId()));
		addressData.put("special_instructions", quoted(address.getInstructions()));
		addressData.put("contact", quoted(customer.getName()));
		addressData.put("country",  quoted(address.getCountry()));
		addressData.put("county",   quoted(address.getCounty()));
		addressData.put("email_address", quoted(customer.getEmailAddress()));
		addressData.put("post_code",  quoted(address.getPostCode()));
		addressData.put("telephone", quoted(address.getTelephone()));

		try {

			// update the address
			StringBuilder whereClause = new StringBuilder();
			whereClause.append("where ").append("address_id").append(" = ")
			.append(address.getId());
			whereClause.append(" and ").append("address_clsfn_domain_id").append(" = ")
			.append(1072);

			// the address row is only updated when it has no classification of domain 1072
			Vector addressClsfns = website.getPersistenceManager().getAddressClsfn().getRows(whereClause.toString());
			if (addressClsfns == null || addressClsfns.size() == 0) {
				website.getPersistenceManager().getAddress().update(connection, addressData);
			}

			whereClause.setLength(0);
			whereClause.append("where ").append("address_id").append(" = ")
			.append(address.getId());
			whereClause.append(" and ").append("address_clsfn_domain_id").append(" = ")
			.append(1071);

			// retrieve the address types
			addressClsfns = website.getPersistenceManager().getAddressClsfn().getRows(whereClause.toString());

			List<Number> typesToRemove = new ArrayList<Number>();
			List<Number> typesToAdd;
			
			if (addressClsfns.size() > 0) {
				List<Number> currentTypes = new ArrayList<Number>();
				typesToAdd = new ArrayList<Number>();

				// Look through the addressClslfn rows & work out which types are obsolite
				for (Object obj : addressClsfns) {
					Hashtable clsfn = (Hashtable)obj;
					if (clsfn != null && clsfn.size() > 0) {
						String alias = website.getPersistenceManager().getAddressClsfn().getAlias();

						Number id = (Number)clsfn.get(alias + "." + "address_clsfn_id");
						Number typeId = (Number)clsfn.get(alias + "." + "address_type_domain_id");

						if (typeId != null) {
							currentTypes.add(typeId);
							if (!addressTypes.contains(typeId)) {
								typesToRemove.add(id);
							}
						}
					}
				}

				// work out wich of the types we need to add to the db as an addressClsfn
				for (Number typeId : addressTypes) {
					if (!currentTypes.contains(typeId)) {
						typesToAdd.add(typeId);
					}
				}

			} else {
				typesToAdd = addressTypes; 		
			}

			// add the relevant rows
			for (Number addressType : typesToAdd) {
				website.getPersistenceManager().getAddressClsfn().add(connection, customer.getId(), address.getId(), addressType.intValue(), 1071);
			}

			// delete the obsolite addressClfsn rows
			for (Number id : typesToRemove) {
				website.getPersistenceManager().getAddressClsfn().delete(id.intValue());
			}

		} catch(SQLException e) {
			throw new WebServiceException("unable to update Address, " + e.getMessage(),e);
		}
		return address;
	}


	public Customer updateCustomer(Customer customer) throws WebServiceException {
		Connection conn = null;
		if (customer.getId() == 0) {
			throw new WebServiceException("Customer Id provided is invalid");
		}
		if (customer.getEmailAddress() == null	||  customer.getEmailAddress().equals("")) {
			throw new WebServiceException("Customer Email Address provided is invalid");
		}

		Hashtable customerData = new Hashtable();
		customerData.put("customer_id", quoted(customer.getId()));
		customerData.put("email_address",  quoted(customer.getEmailAddress()));
		customerData.put("dob", quoted(customer.getDateOfBirth()));		
		customerData.put("gender", quoted(customer.getGender()));	
		customerData.put("name", quoted(customer.getName()));	

		try{
			conn = website.getConnection();
			website.getPersistenceManager().getCustomer().update(conn, customerData);
		}catch (SQLException e) {
			throw new WebServiceException(e);
		} finally {
			if (conn != null) {
				website.releaseConnection(conn);
			}
		}
		return customer;
	}


	public Customer getCustomer(String emailAddress, boolean incAddressDetails) throws WebServiceException {

		Connection connection = null;
		Customer customer = null;

		try {

			connection = website.getConnection();
			customer = getCustomer(emailAddress, incAddressDetails, connection);

		} catch (SQLException e) {
			website.writeToLog(e);
			throw new WebServiceException(e.getMessage(), e);
		} finally {
			if (connection != null) {
				website.releaseConnection(connection);
			}
		}

		return customer;
	}

	private Customer getCustomer(String emailAddress, boolean incAddressDetails, Connection connection) throws WebServiceException {

		Customer customer = new Customer();
		Object temp = null;
		String name = "";
		Date dateOfBirth =null;
		String gender="";
		Integer customerId= new Integer(0);

		try {

			// quotes are doubled so the address stays a single SQL literal
			String whereClause = "where email_address = " + "'" + String.valueOf(emailAddress).replace("'", "''") + "'";
			Vector customers = website.getPersistenceManager().getCustomer().getRows(connection, whereClause);
			if (customers.size() > 0) {

				Hashtable customerData = (Hashtable)customers.get(0);
				String alias = website.getPersistenceManager().getCustomer().getAlias();

				temp = customerData.get(alias + "." + "customer_id");
				if (temp != null) {
					customerId = (Integer)temp;
					temp = null;
				}

				temp = customerData.get(alias + "." + "name");
				if (temp != null) {
					name = (String)temp;
					temp = null;
				}

				temp = customerData.get(alias + "." + "gender");
				if (temp != null) {
					gender = (String)temp;
					temp = null;
				}

				temp = customerData.get(alias + "." + "dob");
				if (temp != null) {
					dateOfBirth = (Date)temp;
					temp = null;
				}
			} else {
				throw new WebServiceException("No customer information found for email address " + emailAddress);
			}

			customer.setId(customerId);
			customer.setEmailAddress(emailAddress);
			customer.setName(name);
			customer.setGender(gender);
			customer.setDateOfBirth(dateOfBirth);

			if (incAddressDetails) {
				Address[] addresses = (Address[])null;
				addresses = getAddresses_(customer.getId(), connection);
				if (addresses != null) {
					customer.setAddresses(addresses);

					Address billingAddress = WebServiceAxis1.getLatestAddressByTypes(customer, billingTypes);
					if (billingAddress != null) {
						customer.setBillingAddressId(billingAddress.getId());
					}
					Address deliveryAddress = WebServiceAxis1.getLatestAddressByTypes(customer, deliveryTypes);
					if (deliveryAddress != null) {
						customer.setDeliveryAddressId(deliveryAddress.getId());
					}
				}
			}
		} catch (SQLException e) {
			throw new WebServiceException(e.getMessage(), e);
		}

		return customer;
	}

	/**
	 * @return the address types ordered by type ascending
	 * @throws WebServiceException
	 */
	public AddressType[] getAddressTypes() throws WebServiceException{
		AddressType[] types = (AddressType[])null;
		Connection connection = null;
		try {
			connection = website.getConnection();
			types = getAddressTypes(connection);
		} catch (SQLException e) {
			throw new WebServiceException(e.getMessage(), e);
		} finally {
			if (connection != null) {
				website.releaseConnection(connection);
			}
		}
		return types;
	}

	/**
	 * @param connection
	 * @return the address types ordered by type ascending
	 * @throws WebServiceException
	 */
	private AddressType[] getAddressTypes(Connection connection) throws WebServiceException{
		AddressType[] types = (AddressType[])null;
		PreparedStatement pstmt = null;
		List<AddressType> list = new ArrayList<AddressType>();

		StringBuffer sql = new StringBuffer();
		sql.append("select domain_id, domain_description from domain_data where domain_type_domain_id = 6 ");
		sql.append("order by domain_id asc");
		try {
			pstmt = connection.prepareStatement(sql.toString());
			ResultSet rs = pstmt.executeQuery();
			while (rs.next()) {
				// store the address type data based on the row provided
				AddressType type = new AddressType();
				type.setId(rs.getInt("domain_id"));
				type.setDescription(rs.getString("domain_description"));
				list.add(type);
			}
			rs.close();

		} catch (SQLException e) {
			throw new WebServiceException("unable to retrieve the data from the database", e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new WebServiceException("unable to close the database statement", e);
				}
			}
		}
		if (list.size() > 0) {
			types = (AddressType[])list.toArray(new AddressType[list.size()]);
		}
		return types;
	}	

	private int getProductClsfnId(int productId, int parentProductId) throws WebServiceException {
		// retrieve the product class fcn ID

		int productClsfnId = 0;
		Connection connection = null;
		PreparedStatement pstmt = null;

		if (productId == 0) {
			throw new WebServiceException("invalid product ID/Code");
		}

		StringBuffer sql = new StringBuffer();
		sql.append("select vendor_article_clsfn_id from vendor_article_clsfn ");
		sql.append("where vendor_article_id2 = ? ");
		if (parentProductId > 0) {
			sql.append("and vendor_article_id1 = ?");
		}

		try {
			connection = website.getConnection();
			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, productId);
			if (parentProductId > 0) {
				pstmt.setInt(2, parentProductId);
			}

			ResultSet rs = pstmt.executeQuery();
			if (rs.next()) {
				productClsfnId = rs.getInt(1);
			}

			rs.close();
		} catch (SQLException e) {
			throw new WebServiceException("unable to retrieve the data from the database", e);
		} finally {
			if (pstmt != null) {
				try {
					pstmt.close();
				} catch (SQLException e) {
					throw new WebServiceException("unable to close the database connection", e);
				}
			}
			if (connection != null) {
				website.releaseConnection(connection);
			}
		}
		return productClsfnId;
	}	

	private int getProductId(String productCode, int id) throws WebServiceException {
		int productId = 0;
		if ((productCode != null) && (!productCode.equals(""))) { 
			productId = convertProductCodeToId(productCode);
		}

		if (productId == 0) {
			productId = id;
		}

		return productId;
	}

	private int getProductId(String barCode) throws WebServiceException {
		int productId = 0;
		if ((barCode != null) && (!barCode.equals(""))) { 
			productId = convertBarCodeToId(barCode);
		}
        if (productId == 0)
        	throw new WebServiceException("Invalid product ID!");
		return productId;
	}

	private int convertBarCodeToId(String barCode) {

		int productId = 0;
		String sql = "Select va.vendor_article_code from vendor_article va where va.barcode = ?";

		Connection conn = null;
		PreparedStatement stmt = null;
		ResultSet rs = null;

		try {
			conn = website.getConnection();

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, barCode);
			rs = stmt.executeQuery();

			while (rs.next()) {
				productId = rs.getInt(1);
			}
		}catch (SQLException se) {
			se.printStackTrace();
		} finally {
			try {
				if (conn != null) {
					conn.close();
					conn = null;
				}
				if (stmt != null) {
					stmt.close();
					stmt = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return productId;
	}

	public StatusCode trackOrder(int orderId) throws WebServiceException {

		StatusCode code = new StatusCode();

		Connection connection = null;

		try {

		      if (orderId <= 0) {
		          throw new WebServiceException("Order ID must be greater than 0");
		        }
		        connection = website.getConnection();

		        Statement stmt = connection.createStatement();
		        try {
		          StringBuilder sql = new StringBuilder();

		          sql.append("select d.domain_id,d.domain_description,d.domain_value").append(" from ").append("order_tracking").append(" ot, ").append("domain_data").append(" d where d.domain_id = ot.order_tracking_type_domain_id").append(" and ot.transaction_id = ").append(orderId).append(" ORDER BY d.").append("domain_value").append(" desc");

		          ResultSet rs = stmt.executeQuery(sql.toString());
		          if (rs.next()) {
		            code.setCode(rs.getInt(1));
		            code.setDescription(rs.getString(2));
		        }
			      	return code;
		        }
		        finally
		        {
		          stmt.close();
		        }
		      }
		      catch (Exception e) {
		        throw new WebServiceException(e.getMessage(), e);
		      } finally {
		        if (connection != null)
		          website.releaseConnection(connection);
		      }
	}

	/**
	 * @param productCode the product code
	 * @return the product ID or zero if the product code cannot be matched
	 * @throws WebServiceException
	 */
	private int convertProductCodeToId(String productCode) throws WebServiceException{

		int id =0;
		Connection conn = null;
		PreparedStatement stmt = null;

		try {

			String sql = "select vendor_article_id from vendor_article where vendor_article_code = ?"; 

			conn = website.getConnection();

			stmt = conn.prepareStatement(sql);
			stmt.setString(1, productCode);
			ResultSet rs = stmt.executeQuery();

			if (rs.next()) {
				id = rs.getInt(1);
			} 

		} catch (SQLException e){
			throw new WebServiceException("Unable to retrieve the Id for the product code '" + productCode + "'", e);
		} finally {
			if (stmt != null) {
				try {
					stmt.close();
				} catch (SQLException e) {
					throw new WebServiceException("unable to close the database connection", e);
				}
			}
			if (conn != null) {
				website.releaseConnection(conn);
			}
		}
		return id;
	}

	public Product[] getProducts() throws WebServiceException {
		return getProducts(null, 99999);
	}

	public Product[] getProductsLimitedTo(int limit) throws WebServiceException {
		return getProducts(null, limit);
	}

	public Product[] getProductsUsingRequest(ProductRequest request) throws WebServiceException {
		return getProducts(request, 99999);
	}

}
