package co.obvanex.model.website;

import co.obvanex.interconnect.SiteConnect;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.Security;
import co.obvanex.model.utils.Triplet;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.HTMLHelper;
import co.obvanex.model.webservice.AccountHistory;
import co.obvanex.model.webservice.Address;
import co.obvanex.model.webservice.AddressType;
import co.obvanex.model.webservice.CarriageRegion;
import co.obvanex.model.webservice.Customer;
import co.obvanex.model.webservice.MessageType;
import co.obvanex.model.webservice.Order;
import co.obvanex.model.webservice.PaymentTokens;
import co.obvanex.model.webservice.Product;
import co.obvanex.model.webservice.ProductRequest;
import co.obvanex.model.webservice.StatusCode;
import co.obvanex.model.webservice.WrappingType;
import co.obvanex.model.website.listeners.WebServiceInitialiser;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.AddressClsfn;
import co.obvanex.persistence.Article;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.OrderTracking;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.persistence.VendorArticleClsfn;
import co.obvanex.persistence.utils.ComboListCache;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

public class WebService_OLD {

		private WebSite website = WebServiceInitialiser.website;
		
		
		public static SiteConnect siteConnect = null;

		public static final int WRAPPING_TYPE = 100500;
		
		public static final int MESSAGE_TYPE = 100600;
		
		private static String LogFile = "wslog.txt";
		
		private String websiteURL = WebServiceInitialiser.websiteURL;
		
		private String orderTrackingLink = WebServiceInitialiser.orderTrackingLink;
		
		private String cardTypeDescription = WebServiceInitialiser.cardTypeDescription;
		private static final Integer[] billingTypes = {AddressClsfn.ADDRESS_TYPE_BILLING};
	
		private boolean allowRetrievalOfImages = false;
		
		private boolean allowRetrievalOfFullText = true;
		
		
		private static final Integer[] deliveryTypes = {AddressClsfn.ADDRESS_TYPE_DEFAULT_DELIVERY,AddressClsfn.ADDRESS_TYPE_DELIVERY};
		
		
		/**
		 * Constructor using the supplied website
		 * @throws WebServiceException
		 */
		public WebService_OLD(WebSite website) throws WebServiceException
		{
			setWebsite(website);
			

			try
			{
			    
				if(website == null)
				{
					throw new WebServiceException("unable to initialise website");
				}
				
			}
			catch(Exception e)
			{
			    Logger.writeToLog(LogFile,e);
				throw new WebServiceException(e);
			}
		}
		
		/**
		 * Default Constructor
		 * @throws WebServiceException
		 */
		public WebService_OLD() throws WebServiceException
		{
			try
			{
				if(website == null)
				{
					throw new WebServiceException("unable to initialise website");
				}
				
			}
			catch(Exception e)
			{
			    Logger.writeToLog(LogFile,e);
				throw new WebServiceException(e);
			}
		}
		
		

		public CarriageRegion[] getCarriageRegions() throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return getCarriageRegions("");
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * Returns all Carriage Regions from the database
		 * @return carriageRegions Object CarriageRegion - containing the ID and the NAME members
		 * @throws WebServiceException
		 */
		public CarriageRegion[] getCarriageRegions(String authToken) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token! Access Denied");
		    
			Vector carriageRegionsVector = null;
			CarriageRegion[] carriageRegions = null;
			int domainType = Domain.CARRIAGE_REGIONS;
			
			try
			{
				Domain domain = new Domain(website.getPersistenceManager());
				
				carriageRegionsVector = ComboListCache.getDomainBasedComboList(domain, domainType, null);
				carriageRegions = new CarriageRegion[carriageRegionsVector.size()];
				
				int i = 0;
				for(Object obj:carriageRegionsVector)
				{
					
					CarriageRegion carriageRegion = new CarriageRegion();
					Vector region = (Vector)obj;
					carriageRegion.setId(Integer.parseInt(region.get(0) + ""));
					carriageRegion.setName(region.get(1) +"");
					carriageRegions[i] = carriageRegion;
					++i;
				}
			}
			catch(SQLException e)
			{
				throw new WebServiceException("unable to retrieve the data from the database",e);
			}
			catch(Exception e)
			{
				throw new WebServiceException(e);
			}
			
			return carriageRegions;
		}
		
	
		/**
		 * Returns the delivery charge for the specified order
		 * @param order   Object Order - containing all of the order details, members required for this method are the Products, Customer and Delivery Address
		 * @return the  Delivery Charge for the specified Order
		 * @throws WebServiceException
		 */
		public float getDeliveryCharge(Order order) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return getDeliveryCharge("", order);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * Returns the delivery charge for the specified order
		 * @param order   Object Order - containing all of the order details, members required for this method are the Products, Customer and Delivery Address
		 * @param authToken - authentication token supplied by the POS
		 * @return the  Delivery Charge for the specified Order
		 * @throws WebServiceException
		 */
		public float getDeliveryCharge(String authToken, Order order) throws WebServiceException
		{
			
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
		    float charge = 0.00f; 
			boolean addPrice = false;
			int carriageRegionId = 0;
			Address deliveryAddress = null;
			
			try
			{
				Product[] products = order.getProducts();
				UserSession session = new UserSession();
				session.initialise(website);
				ShoppingBasket basket = new ShoppingBasket(session);
				basket.buildConsoleTableModel();
				
				float totalPrice = order.getTotalPrice();
				
				
				Customer customer = order.getCustomer();
				if(customer != null)
						deliveryAddress = getLatestAddressByTypes(customer,deliveryTypes);
				if(deliveryAddress != null)
					carriageRegionId = deliveryAddress.getCarriageRegionId();
				
				if(carriageRegionId == 0)
					carriageRegionId = Domain.CARRIAGE_REGION_UK_MAINLAND;
				
				if(totalPrice == 0f)
				{
					addPrice = true;
				}
				
				for(Product product: products)
				{
					int productId = getProductId(product.getProductCode(),product.getId());
					Vector<Integer> row = new Vector<Integer>(7);
					row.add(new Integer(0));
					row.add(new Integer(0));
					row.add(new Integer(product.getQuantity()));
					row.add(new Integer(0));
					row.add(new Integer(0));
					row.add(new Integer(0));
					row.add(new Integer(productId));
					basket.getConsoleTableModel().addRow(row);
					
					if(addPrice)
					{
						if(product.getQuantityPrice() == 0f)
							totalPrice += (product.getPrice() * product.getQuantity()) + product.getWrappingPrice() + product.getMessagePrice();
						else
							totalPrice += (product.getQuantityPrice() + product.getWrappingPrice() + product.getMessagePrice());
					}
				}
				
				charge = basket.getDeliveryCharge(totalPrice,carriageRegionId);
			
				
			}
			catch(SQLException e)
			{
				throw new WebServiceException("unable to retrieve the data from the database",e);
			}
			
			return charge;
		}
		
		/**
		 * Method returns all the wrapping types from the database
		 * @return Array of all WrappingType objects
		 * @throws WebServiceException
		 */
		public WrappingType[] getWrappingTypes() throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return getWrappingTypes("");
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * Method returns all the wrapping types from the database
		 * @param authToken - authentication token supplied by the POS
		 * @return Array of all WrappingType objects
		 * @throws WebServiceException
		 */
		public WrappingType[] getWrappingTypes(String authToken) throws WebServiceException
		{
			    if(!clientAuthenticate(authToken))
			        throw new WebServiceException("Invalid authentication token. Access Denied");

				WrappingType[] wrappingTypes = null;
			    Connection connection = null;
			    PreparedStatement pstmt = null;
				ResultSet rs = null;
				List<WrappingType> list = new ArrayList<WrappingType>();
				StringBuffer sql = new StringBuffer();
				sql.append("select domain_id, domain_description, domain_value from domain_data ");
				sql.append("where domain_type_domain_id = 100001 order by domain_id asc");

				try
				{
				    connection = website.getConnection();
					pstmt = connection.prepareStatement(sql.toString());
					rs = pstmt.executeQuery();
					
					//add the data to the list
					while(rs.next())
					{
						WrappingType type = new WrappingType();
						type.setDescription(rs.getString("domain_description"));
						type.setPrice(rs.getFloat("domain_value"));
						type.setId(rs.getInt("domain_id"));
						list.add(type);
					}
					
					rs.close();
				}
				catch(SQLException e)
				{
					throw new WebServiceException("unable to retrieve the data from the database",e);
				}
				finally
				{
	        
	        		if(pstmt != null)
	        		{
						try
						{
						    pstmt.close();
						}
						catch(SQLException e)
						{
						    throw new WebServiceException("unable to close the database connection",e);
						}
					}
					
					if(connection != null)
					    website.releaseConnection(connection);
				}
				
				if(list.size() > 0)
					wrappingTypes = list.toArray(new WrappingType[list.size()]);
			
			return wrappingTypes;
		}
		
		
		/**
		 * Returns all message types from the database
		 * @return Array of all MessageType objects from the database 
		 * @throws WebServiceException
		 */
		public MessageType[] getMessageTypes() throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return getMessageTypes("");
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * Returns all message types from the database
		 * @param authToken - authentication token supplied by the POS
		 * @return Array of all MessageType objects from the database 
		 * @throws WebServiceException
		 */
		public MessageType[] getMessageTypes(String authToken) throws WebServiceException
		{
		    
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
			List<MessageType> list = null;
		    MessageType[] messageTypes = null;
		    Connection connection = null;
		    PreparedStatement pstmt = null;
			ResultSet rs = null;
			list = new ArrayList<MessageType>();
			StringBuffer sql = new StringBuffer();
			sql.append("select domain_id, domain_value, domain_description from domain_data ");
			sql.append("where domain_type_domain_id = 100002 order by domain_id asc");
			
			try
			{
				connection = website.getConnection();
				pstmt = connection.prepareStatement(sql.toString());
				rs = pstmt.executeQuery();
				
				//add the data to the list
				while(rs.next())
				{
					MessageType type = new MessageType();
					type.setDescription(rs.getString("domain_description"));
					type.setPrice(rs.getFloat("domain_value"));
					type.setId(rs.getInt("domain_id"));
					list.add(type);
				}
				
				rs.close();
			}
			catch(SQLException e)
			{
				throw new WebServiceException("unable to retrieve the data from the database",e);
			}
			finally
			{
        		if(pstmt != null)
        		{
					try
					{
						pstmt.close();
					}
					catch(SQLException e)
					{
						throw new WebServiceException("unable to close the database connection",e);
					}
				}
				
				if(connection != null)
				    website.releaseConnection(connection);
				
			}
			
			if(list.size() > 0)
				messageTypes = list.toArray(new MessageType[list.size()]);
		
			return messageTypes;
		}
		
		/**
		 * This method returns all the Order status codes from the database
		 * @return a list of the all the OrderStatusCodes from the database
		 * @throws WebServiceException
		 */
		public StatusCode[] getOrderStatusCodes() throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return getOrderStatusCodes("");
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * This method returns all the Order status codes from the database
		 * @param authToken - authentication token supplied by the POS
		 * @return a list of the all the OrderStatusCodes from the database
		 * @throws WebServiceException
		 */
		public StatusCode[] getOrderStatusCodes(String authToken) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token! Access Denied");
			
			StatusCode[] statusCodes = null;
			Connection connection = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			List<StatusCode> list = new ArrayList<StatusCode>();
			StringBuffer sql = new StringBuffer();
			sql.append("select domain_id, domain_description from domain_data where domain_type_domain_id = 100000 ");
			sql.append("order by domain_id asc");

			try
			{
			    connection = website.getConnection();
				pstmt = connection.prepareStatement(sql.toString());
				rs = pstmt.executeQuery();
				
				//add the data to the list
				while(rs.next())
				{
					StatusCode code = new StatusCode();
					code.setCode(rs.getInt("domain_id"));
					code.setDescription(rs.getString("domain_description"));
					list.add( code );
				}
				
				rs.close();
			}
			catch(SQLException e)
			{
				throw new WebServiceException("unable to retrieve the data from the database",e);
			}
			finally
			{
				if(pstmt != null)
				{
					try
					{
					    pstmt.close();
					}
					catch(SQLException e)
					{
					    throw new WebServiceException("unable to close the database connection",e);
					}
				}
				
				if(connection != null)
				    website.releaseConnection(connection);
			}
			
			if(list.size() > 0)
				statusCodes = list.toArray(new StatusCode[list.size()]);
		
			return statusCodes;
		}
		
		
		/**
		 * Returns all of the history status codes for an order
		 * @param orderId - the unique ID of the order in question
		 * @return a list of all the StatusCode objects for an order
		 * @throws WebServiceException
		 */
		public StatusCode[] getOrderHistory(int orderId) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return getOrderHistory("",orderId);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * Returns all of the history status codes for an order
		 * @param orderId - the unique ID of the order in question
		 * @return a list of all the StatusCode objects for an order
		 * @param authToken - authentication token supplied by the POS
		 * @throws WebServiceException
		 */
		public StatusCode[] getOrderHistory(String authToken, int orderId) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token! Access Denied");
		    
			List<StatusCode> statusCodes = null;
			StringBuilder sql = new StringBuilder();
			Connection connection = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			
			
			sql.append("select d.domain_id, d.domain_description,ot.updated_on ");
			sql.append("from order_tracking ot, domain_data d ");
			sql.append("where d.domain_id = ot.order_tracking_type_domain_id ");
			sql.append("and ot.transaction_id = ?");
			try
			{
			    connection = website.getConnection();
				pstmt = connection.prepareStatement(sql.toString());
				pstmt.setInt(1,orderId);
				
				rs = pstmt.executeQuery();
				statusCodes = new ArrayList<StatusCode>();
				while(rs.next())
				{
					StatusCode status = new StatusCode();
					status.setCode(rs.getInt("domain_id"));
					status.setDescription(rs.getString("domain_description"));
					status.setLastUpdated(rs.getTimestamp("updated_on").getTime());
					statusCodes.add(status);
				}
				
			}
			catch(SQLException e)
			{
				throw new WebServiceException(e);
			}
			finally
			{
				if(pstmt != null)
				{
					try
					{
					    pstmt.close();
					}
					catch(SQLException e)
					{
					    throw new WebServiceException("unable to close the database connection",e);
					}
				}
				
				if(connection != null)
				    website.releaseConnection(connection);
			}
			
			return statusCodes.toArray(new StatusCode[statusCodes.size()]);
		}
		
		/**
		 * Returns details of a particular order
		 * @param orderId - the ID of the order
		 * @return Order object containing order details, it will not contain the Delivery Address or the RRP of the products 
		 * @throws WebServiceException
		 */
		public Order getOrder(int orderId) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return getOrder("",orderId);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * Returns details of a particular order
		 * @param authToken - authentication token supplied by the POS
		 * @return Order object containing order details, it will not contain the Delivery Address or the RRP of the products 
		 * @param orderId - the ID of the order
		 * @throws WebServiceException
		 */
		public Order getOrder(String authToken, int orderId) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token! Access Denied");
		    
			Connection connection = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			List<Product> products = new ArrayList<Product>();
			Order order = new Order();
			StringBuilder sql = new StringBuilder();
			sql.append("select th.total as total_price, max(ot.order_tracking_type_domain_id) as status, ");
			sql.append("c.customer_id, c.email_address, tl.vendor_article_id, va.vendor_article_code, tl.sale_price, ");
			sql.append("tl.quantity, tl.quantity_price, tl.wrapping_price, tl.wrapping_type_domain_id, tl.message_text, ");
			sql.append("tl.message_type_domain_id, tl.message_price ");
			sql.append("from transaction_hdr th, customer c, order_tracking ot, transaction_line tl, vendor_article va ");
			sql.append("where th.transaction_id = ? ");
			sql.append("and c.customer_id = th.object_id ");
			sql.append("and ot.transaction_id = th.transaction_id ");
			sql.append("and tl.transaction_id = th.transaction_id ");
			sql.append("and va.vendor_article_id = tl.vendor_article_id ");
			sql.append("group by total, email_address, vendor_article_id");
			
			try
			{
			    connection = website.getConnection();
				pstmt = connection.prepareStatement(sql.toString());
				pstmt.setInt(1,orderId);
				
				rs = pstmt.executeQuery();
				order.setId(orderId);
				float totalPrice = 0.00f;
				int status = 0;
				Customer customer = new Customer();
				String email = "";
				int customerId = 0;
				boolean set = false;
				
				while(rs.next())
				{
					if(!set)
					{
						totalPrice = rs.getFloat("total_price");
						status = rs.getInt("status");
						email = rs.getString("email_address");
						customerId = rs.getInt("customer_id");
						set = true;
					}
					
					Product product = new Product();
					product.setId(rs.getInt("vendor_article_id"));
					product.setPrice(rs.getFloat("sale_price"));
					product.setQuantity(rs.getInt("quantity"));
					product.setQuantityPrice(rs.getFloat("quantity_price"));
					product.setWrappingPrice(rs.getFloat("wrapping_price"));
					product.setWrappingType(rs.getInt("wrapping_type_domain_id"));
					product.setMessage(rs.getString("message_text"));
					product.setMessageType(rs.getInt("message_type_domain_id"));
					product.setMessagePrice(rs.getFloat("message_price"));
					products.add(product);
				}
				
				
				customer.setEmailAddress(email);
				customer.setId(customerId);
				order.setTotalPrice(totalPrice);
				order.setOrderStatusCode(status);
				order.setProducts(products.toArray(new Product[products.size()]));
				
				order.setCustomer(customer);
			}
			catch(SQLException e)
			{
				throw new WebServiceException(e);
			}
			finally
			{
				if(pstmt != null)
				{
					try
					{
					    pstmt.close();
					}
					catch(SQLException e)
					{
					    throw new WebServiceException("unable to close the database connection",e);
					}
				}
				
				if(connection != null)
				    website.releaseConnection(connection);
			}
			
			return order;
		}
		
		
		/**
		 * Returns Account History Details for the customer passed
		 * @param customerId the Customer ID
		 * @return all of the customer orders
		 */
		public AccountHistory[] getAccountHistory(int customerId) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return getAccountHistory("",customerId);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * Returns Account History Details for the customer passed
		 * @param authToken - authentication token supplied by the POS
		 * @param customerId the Customer ID
		 * @return all of the customer orders
		 */
		public AccountHistory[] getAccountHistory(String authToken, int customerId) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token! Access Denied");
		    
			List<AccountHistory> history = new ArrayList<AccountHistory>();
			Connection connection = null;
			Vector dataSet = null;
			UserSession session = new UserSession();
			session.initialise(website);
			try
			{
				
			    connection = website.getConnection();
				dataSet = session.getPurchases(connection, customerId);
				String alias= session.getWebSite().getPersistenceManager().getTransaction().getAlias();
				if(dataSet != null && dataSet.size() > 0)
				{
					for(Object obj:dataSet)
					{
						Object temp = null;
						Number orderId = 0;
						Date orderDate = new Date();
						Number numItems = 0;
						Number orderTotal = 0.00f;
						AccountHistory hist = new AccountHistory();
						
						Hashtable accHistory = (Hashtable)obj;
						
						
						temp = accHistory.get(alias + "." + "transaction_id");
						if(temp!=null)
						{
							orderId = (Number)temp;
							temp = null;
						}
						
						temp = accHistory.get(alias + "." + "transaction_date");
						if(temp!=null)
						{
							orderDate = (Date)temp;
							temp = null;
						}
						
						temp = accHistory.get(alias + "." + "num_items");
						if(temp!=null)
						{
							numItems = (Number)temp;
							temp = null;
						}
						
						temp = accHistory.get(alias + "." + "transaction_total");
						if(temp!=null)
						{
							orderTotal = (Number)temp;
							temp = null;
						}
						
						hist.setCustomerId(customerId);
						hist.setNumItems(numItems.intValue());
						hist.setOrderDate(orderDate);
						hist.setOrderId(orderId.intValue());
						hist.setOrderTotal(orderTotal.floatValue());
						
						history.add(hist);
					}
				}
				
				for(AccountHistory accHist: history)
				{
					StatusCode status = trackOrder(authToken, accHist.getOrderId());
					accHist.setOrderStatus(status.getCode() );
				}
				
			}
			catch(SQLException e)
			{
				throw new WebServiceException(e);
			}
			finally
			{
				if(connection != null)
				    website.releaseConnection(connection);
			}
			return history.toArray(new AccountHistory[history.size()]);
		}
		
		/**
		 * Add an additional AddressType to an address
		 * @param customer the customer for whom the address must be updated
		 * @param address the Address that must be updated
		 * @param addressTypeId the ID of the Address Type must be added
		 * @param connection reusing connections with database
		 * @return the updated Address
		 * @throws WebServiceException
		 */
		private Address addAddressType(String authToken, Customer customer, Address address, int addressTypeId, Connection connection) throws WebServiceException
		{
			AddressType[] allAddressTypes = getAddressTypes(authToken,connection);
			AddressType addressType = null;
			AddressType[] addressTypes = address.getAddressTypes();
			AddressType[] types = new AddressType[addressTypes.length + 1];
			
			for(AddressType type: allAddressTypes)
			{
				if(type.getId() == addressTypeId)
				{
					addressType = type;
					break;
				}
			}
			
			if(addressType != null)
			{
				int i = 0;
				for(AddressType type: addressTypes)
				{
					types[i] = type;
					++i;
				}
				types[i] = addressType;
				address.setAddressTypes(types);
				updateAddress(address,customer,connection);
			}
			
			return address;
		}
		
		/**
		 * Method used by Web sites using the PhP interface, to add a new order using basic type data
		 * @param totalPrice
		 * @param deliveryCharge
		 * @param customerArray
		 * @param addressesArray - put string in columns in the following order line1, line2, city, county, country, postcode, telephone
		 * @param productArray
		 * @return the ID of the newly added order
		 * @throws WebServiceException
		 */
		public int submitCompletedOrderPhP(float totalPrice, float deliveryCharge, Object[] customerArray,Object[][] addressesArray,Object[][] productArray ) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return submitCompletedOrderPhP("",totalPrice, deliveryCharge, customerArray, addressesArray, productArray );
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * Method used by Web sites using the PhP interface, to add a new order using basic type data
		 * @param totalPrice
		 * @param deliveryCharge
		 * @param customerArray
		 * @param addressesArray - put string in columns in the following order line1, line2, city, county, country, postcode, telephone
		 * @param productArray
		 * @param authToken - authentication token supplied by the POS
		 * @return the ID of the newly added order
		 * @throws WebServiceException
		 */
		public int submitCompletedOrderPhP(String authToken, float totalPrice, float deliveryCharge, Object[] customerArray,Object[][] addressesArray,Object[][] productArray ) throws WebServiceException
		{
			int orderId = 0;
			try
			{
				
				Customer customer = new Customer(customerArray[0] + "",customerArray[1] + "");
				
				Product[] products = new Product[productArray.length];
				
				for(int i = 0;i < productArray.length;++i)				
				{
					Object[] prodctAttribs = productArray[i];
					int productId;
					int quantity = 0;
					float qtyPrice;
					try
					{
						quantity = Integer.parseInt(prodctAttribs[2] + "");
						qtyPrice = 0.00f;
					}
					catch(NumberFormatException ee){ throw new WebServiceException("the quantity is not valid for article: " + prodctAttribs[0] + " " + prodctAttribs[1]);}
					try
					{
						qtyPrice = Float.parseFloat(prodctAttribs[3] + "");
						productId = 0;
					}
					catch(NumberFormatException ee){throw new WebServiceException("the price is not valid for article: " + prodctAttribs[0] + " " + prodctAttribs[1]);}
					try
					{
						productId = Integer.parseInt(prodctAttribs[4] + "");
					}
					catch(Exception ee){productId = 0;}
					Product product = null;
					
					if(productId <= 0)
					{
						product = new Product(prodctAttribs[0] + "",prodctAttribs[1] + "",quantity,qtyPrice);
					}
					else
					{
						product = new Product(prodctAttribs[0] + "",prodctAttribs[1] + "",0f,quantity,qtyPrice,productId);
					}
					products[i] = product;
				}
				
				Address[] addresses = new Address[addressesArray.length];
				
				for(int i = 0;i < addressesArray.length;++i)
				{
					Object[] addressAttribs = addressesArray[i];
					Address address = new Address(addressAttribs[0] + "",addressAttribs[1] + "",addressAttribs[2] + "",addressAttribs[3] + "",addressAttribs[4] + "",addressAttribs[5] + "",addressAttribs[6] + "");
					addresses[i] = address;
				}
				
				orderId =  submitCompletedOrder(authToken, totalPrice, deliveryCharge, customer, addresses, products );
			}
			catch(Exception ee){website.writeToLog(ee);throw new WebServiceException(ee);}
			return orderId;
			
		}
		
		
		/**
		 * Adds a completed order. All information relating to the current transaction is passed: 
		 *  customer details, shipping details and products purchased.
		 * @param totalPrice - Calculated total of all the products
		 * @param deliveryCharge - Calculated Delivery charge
		 * @param customer Object containing all of the customer details
		 * @param addresses[] - Array of all of the Addresses attachable to the Customer
		 * @param products - Array of all Products added to the order
		 * @return the ID of the newly added order
		 * @throws WebServiceException
		 */
		public int submitCompletedOrder(float totalPrice, float deliveryCharge, Customer customer, Address[] addresses, Product[] products) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return submitCompletedOrder("",totalPrice, deliveryCharge, customer, addresses, products);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * Adds a completed order. All information relating to the current transaction is passed: 
		 *  customer details, shipping details and products purchased.
		 * @param authToken - authentication token supplied by the POS
		 * @param totalPrice - Calculated total of all the products
		 * @param deliveryCharge - Calculated Delivery charge
		 * @param customer Object containing all of the customer details
		 * @param addresses[] - Array of all of the Addresses attachable to the Customer
		 * @param products - Array of all Products added to the order
		 * @return the ID of the newly added order, zero if order not added
		 * @throws WebServiceException
		 */
		public int submitCompletedOrder(String authToken, float totalPrice, float deliveryCharge, Customer customer, Address[] addresses, Product[] products) throws WebServiceException
		{
			if(clientAuthenticate(authToken))
			{
				return submitCompletedOrder(authToken,totalPrice, deliveryCharge, customer, addresses, products, null);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * Adds a completed order. All information relating to the current transaction is passed: 
		 *  customer details, shipping details, products purchased and payment authorisation details.
		 * @param authToken - authentication token supplied by the POS
		 * @param totalPrice - Calculated total of all the products
		 * @param deliveryCharge - Calculated Delivery charge
		 * @param customer Object containing all of the customer details
		 * @param addresses[] - Array of all of the Addresses attachable to the Customer
		 * @param products - Array of all Products added to the order
		 * @param paymentTokens - Object containing proof of payment from the Payment process
		 * @return the ID of the newly added order
		 * @throws WebServiceException
		 */
		public int submitCompletedOrder(String authToken, float totalPrice, float deliveryCharge, Customer customer, Address[] addresses, Product[] products, PaymentTokens paymentTokens) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token! Access Denied");
		    
			boolean debug = false;
			int orderId = 0;
			if(debug) website.writeToLog("submitCompletedOrder: 10: customer.getId(): " + customer.getId());
			
			try
			{
				if(customer.getId() == 0)
				{
					if(customer.getEmailAddress() != null && !customer.getEmailAddress().trim().equals(""))
					{
						try
						{
							Customer existingCustomer = getCustomer(authToken,customer.getEmailAddress(),false);
							if(debug) website.writeToLog("submitCompletedOrder: 20: existingCustomer.getId(): " + existingCustomer.getId());
							
							if(existingCustomer != null)
								if(existingCustomer.getId() > 0)
								{
									int id = existingCustomer.getId();
									customer.setId(id);
								}
							existingCustomer = null;
						}
						catch(WebServiceException wse){}
					}
				}
				
				if(debug) website.writeToLog("submitCompletedOrder: 30: customer.getId(): " + customer.getId());
				if(customer.getId() == 0)
				{
				    Connection connection = null;
					try
					{
					    connection = website.getConnection();
						if(debug) website.writeToLog("submitCompletedOrder: 40: adding customer");
						customer =  addCustomer(authToken,customer, connection);
						
						if(debug) website.writeToLog("submitCompletedOrder: 50: added customer: " + customer.getId());
						connection.commit();
						if(debug) website.writeToLog("submitCompletedOrder: 51: commit");
					}
					catch(WebServiceException webEx)
					{
						try{connection.rollback();}
						catch(Exception e){}
						throw webEx;
					}
					catch(SQLException e)
					{
						try{connection.rollback();}
						catch(Exception ee){}
						throw new WebServiceException(e.getMessage());
					}
					finally
					{
					    if(connection != null)
					        website.releaseConnection(connection);
					}
				}
				
				
				if(debug) website.writeToLog("submitCompletedOrder: 60: setting addresses: " + ArrayHelper.convertArrayToVector(addresses));
				customer.setAddresses(addresses);
				Address address1 = null, address2 = null;
				
				if(addresses != null && addresses.length != 0)
				{
					if(addresses != null && addresses.length == 1)
					{
						if(debug) website.writeToLog("submitCompletedOrder: 70: setting addresses: " + addresses[0]);
						address1 = addAddress(authToken,addresses[0],customer);
						address2 = addAddress(authToken,addresses[0],customer);
						address1.setAddressType(new AddressType(AddressClsfn.ADDRESS_TYPE_BILLING,"Billing"));
						address2.setAddressType(new AddressType(AddressClsfn.ADDRESS_TYPE_DELIVERY,"Delivery"));
						customer.setBillingAddressId(address1.getId());
						customer.setDeliveryAddressId(address2.getId());
					}
					else if(addresses != null && addresses.length >= 2)
					{
						if(debug) website.writeToLog("submitCompletedOrder: 80: setting addresses: " + addresses[0]);
						if(debug) website.writeToLog("submitCompletedOrder: 90: setting addresses: " + addresses[1]);
						address1 = addAddress(authToken,addresses[0],customer);
						address2 = addAddress(authToken,addresses[1],customer);
						address1.setAddressType(new AddressType(AddressClsfn.ADDRESS_TYPE_BILLING,"Billing"));
						address2.setAddressType(new AddressType(AddressClsfn.ADDRESS_TYPE_DELIVERY,"Delivery"));
						customer.setBillingAddressId(address1.getId());
						customer.setDeliveryAddressId(address2.getId());
					}
				}
 				
				if(debug) website.writeToLog("submitCompletedOrder: 95: address1.getId(): " + address1.getId() + "    address2.getId(): " + address2.getId());
				if(debug) website.writeToLog("submitCompletedOrder: 100: adding order");
				Order order = new Order();
				order.setCustomer(customer);
				order.setOrderStatusCode(OrderTracking.TYPE_PAYMENT_AUTHORISED);//set to 'Paid'
				order.setDeliveryCharge(deliveryCharge);
				order.setTotalPrice(totalPrice);
				order.setProducts(products);
				if(debug) website.writeToLog("submitCompletedOrder: 110: submitting order");
				Order submittedOrder = submitOrder(authToken,order);
				if(submittedOrder != null)
					orderId = submittedOrder.getId();
				if(paymentTokens != null)
					addPaymentTokens(authToken,paymentTokens);
				
				if(debug) website.writeToLog("submitCompletedOrder: 120: done");
			}
			catch(Exception ee)
			{
				website.writeToLog(ee);
				throw new WebServiceException(ee);
			}
			
			return orderId;
		}
		
		public Order submitOrder(Order order) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return submitOrder("",order);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		public Order submitOrder(String authToken, Order order) throws WebServiceException
		{
			if(clientAuthenticate(authToken))
			{
				return submitOrder(authToken,order, null);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		
		/**
		 * This method is called when an new order is to be added to the POS. All information relating to the current transaction is passed: 
		 *  such as : customer details, shipping details, products purchased and payment authorisation details. 
		 * @param authToken - authentication token supplied by the POS
		 * @param order - a fully populated Order Object
		 * @param p_tokens - Object containing proof of payment from the Payment process
		 * @return a fully populated order Object
		 * @throws WebServiceException
		 */
		public Order submitOrder(String authToken, Order order, PaymentTokens p_tokens) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token! Access Denied");
		    
			Connection connection = null;
			try
			{
				Address deliveryAddress = null;
				Address billingAddress = null;
				UserSession session = new UserSession();
				session.initialise(website);
				ShoppingBasket basket = new ShoppingBasket(session);
				if(!order.isAutoCalcDeliveryCharge())
				{
					basket.setFixedDeliveryCharge(order.getDeliveryCharge());
				}
				session.setShoppingBasket(basket);
				basket.buildConsoleTableModel();
				
				Product[] products = order.getProducts();
				
				if(products == null)
					throw new WebServiceException("Product details not provided");
				
				Customer customer = order.getCustomer();
				
				if(customer == null)
					throw new WebServiceException("Customer details not provided");
				
				connection = website.getConnection();
				
				if(customer.getId() == 0)
				{
					if(customer.getEmailAddress() != null && !customer.getEmailAddress().trim().equals(""))
					{
						try
						{
							Customer existingCustomer = getCustomer(authToken,customer.getEmailAddress(),false);
							
							if(existingCustomer != null)
								if(existingCustomer.getId() > 0)
								{
									int id = existingCustomer.getId();
									customer.setId(id);
								}
						}
						catch(Exception wse){}
					
					}
				}
				
				//add the customer if they don't yet exist
				if(customer.getId() == 0)
				{
					customer = addCustomer(authToken,customer,connection);
				}
				
				String instructions = order.getInstructions();
				
				Address[] addresses = customer.getAddresses();
				int deliveryAddressId = customer.getDeliveryAddressId();
				int billingAddressId = customer.getBillingAddressId();
				if(addresses == null)
				{
					addresses = getAddresses(authToken,customer.getId(),connection);
				}
				
				
				for(Address address:addresses)
				{
					int id = address.getId();
					
					if(id ==  0)//addresses without an id are added first
					{
						address = addAddress(authToken,address,customer,connection);
						if(deliveryAddressId == 0)
						{				
							for(AddressType type:address.getAddressTypes())
							{
								if(type.getId() == AddressClsfn.ADDRESS_TYPE_DEFAULT_DELIVERY || type.getId() == AddressClsfn.ADDRESS_TYPE_DELIVERY)
								{
									deliveryAddress = address;
									break;
								}
							}
						}
						
						if(billingAddressId == 0)
						{
							for(AddressType type:address.getAddressTypes())
							{
								if(type.getId() == AddressClsfn.ADDRESS_TYPE_BILLING)//Billing - 1051
								{
									billingAddress = address;
									break;
								}
							}
						}
					}
					else
					{
						if(id == deliveryAddressId)
						{
							deliveryAddress = address;
						}
						if(id == billingAddressId)
						{
							billingAddress = address;
						}
					}
				}
				
				if(deliveryAddress != null)
				{
					AddressType[] types = deliveryAddress.getAddressTypes();
					boolean isDelivery = false;
					for(AddressType type: types)
					{
						if(type.getId() == AddressClsfn.ADDRESS_TYPE_DEFAULT_DELIVERY || type.getId() == AddressClsfn.ADDRESS_TYPE_DELIVERY)
						{
							isDelivery = true;
							break;
						}
					}
					
					//flag this Address as a delivery address as well (append the 1053 to it)
					if(!isDelivery)
					{
						deliveryAddress = addAddressType(authToken,customer,deliveryAddress,AddressClsfn.ADDRESS_TYPE_DEFAULT_DELIVERY,connection);
					}
				}
				else
				{
					deliveryAddress = getLatestAddressByTypes(customer,deliveryTypes);
				}
				
				if(deliveryAddress == null)
				{
					deliveryAddress = billingAddress;
				}
					
				if(deliveryAddress == null)
				{
					throw new WebServiceException("Delivery Address not provided");
				}
					
				if(instructions != null && !instructions.equalsIgnoreCase(""))
				{
					basket.setTransactionNote(instructions);
				}
				
				//now lets check the billing address
				if(billingAddress != null)
				{
					AddressType[] types = billingAddress.getAddressTypes();
					boolean isBilling = false;
					for(AddressType type: types)
					{
						if(type.getId() == AddressClsfn.ADDRESS_TYPE_BILLING)
						{
							isBilling = true;
							break;
						}
					}
					
					//flag this Address as a billing address as well (append the 1051 to it)
					if(!isBilling)
					{
						billingAddress = addAddressType(authToken,customer,billingAddress,AddressClsfn.ADDRESS_TYPE_BILLING,connection);
					}
				}
				else
				{
					billingAddress = getLatestAddressByTypes(customer,billingTypes);
				}
				
				if(billingAddress == null)
				{
					billingAddress = addAddressType(authToken,customer,deliveryAddress,AddressClsfn.ADDRESS_TYPE_BILLING,connection);
				}
					
				if(deliveryAddressId == 0)
					customer.setDeliveryAddressId(deliveryAddress.getId());
				
				if(billingAddressId == 0)
					customer.setBillingAddressId(billingAddress.getId());
					

				int orderStatusCode = order.getOrderStatusCode();
				
				if(orderStatusCode == 0)
				{
					orderStatusCode = OrderTracking.TYPE_CREATED_SHOPPING_BASKET;
				}
					
				//lets login
				session.login(connection, customer.getId());
				
				session.setDeliveryAddressId(deliveryAddress.getId());
				float deliveryCharge = order.getDeliveryCharge();
				
				int orderId = addToBasket(basket, order.getProducts(), connection, session, order.getTotalPrice(), order.getEmailAddress(), orderStatusCode,deliveryCharge);
				order.setId(orderId);
				
					
				if(p_tokens != null)
					addPaymentTokens(authToken,p_tokens);
				
				connection.commit();	
				
			}
			catch(Exception e)
			{
				try
				{
					connection.rollback();
				}
				catch(Exception ee){}
				 
				Logger.writeToLog(LogFile,e);
				throw new WebServiceException(e.getMessage(),e);
				
			}
			finally
			{
				if(connection != null)
				    website.releaseConnection(connection);
			}
			
			return order;
		}
		
		
		
		public Customer addCustomer(Customer customer) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return addCustomer("", customer);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * This is method is called when a new Customer is added to the POS from the Web site
		 * @param authToken - authentication token supplied by the POS
		 * @param customer - a fully populated customer Object, its email address must not already be registered
		 * @return a fully populated customer Object
		 * @throws WebServiceException
		 */
		public Customer addCustomer(String authToken, Customer customer) throws WebServiceException
		{
		    
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token! Access Denied");
		    
			Connection connection = null;
			try
			{
				connection = website.getConnection();
				customer =  addCustomer(authToken,customer, connection);
				
			}
			catch(SQLException e)
			{
				throw new WebServiceException(e.getMessage(),e);
			}
			finally
			{
				if(connection != null)
				    website.releaseConnection(connection);
			}
			
			return customer;
		}
		
		private Customer addCustomer(String authToken, Customer customer, Connection connection) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Access Denied");
		    
			return addCustomer(authToken,customer,connection,website.getPersistenceManager());		
		}
		
		
		private static Customer addCustomer(String authToken, Customer customer, Connection connection, PersistenceManager pm) throws WebServiceException
		{
			int customerId = 0;
			Address billingAddress = null;
			Address deliveryAddress = null;
			String emailAddress = customer.getEmailAddress();
			
			try
			{
				if(emailAddress == null || emailAddress.equalsIgnoreCase("") || !co.obvanex.persistence.Customer.isUniqueEmailAddress(connection,emailAddress))
					throw new WebServiceException("Email Address was either empty or has already been registered");
				
				String name = customer.getName();
				
				Hashtable customerData = new Hashtable();
				customerData.put("email_address","'" + escapeSql(emailAddress) + "'");
				customerData.put("name","'" + escapeSql(name) + "'");
				if(customer.getDateOfBirth() != null && !customer.getDateOfBirth().equals("null"))
				customerData.put("dob","'" + customer.getDateOfBirth() + "'");
				customerData.put("gender","'" + escapeSql(customer.getGender()) + "'");
				customerData.put("web_access_type_domain_id","'1810'");
				customerData.put("user_password","' '");
				
				customerId = pm.getCustomer().add(connection,customerData);
				
				customer.setId(customerId);
				
				
				Address[] addresses = customer.getAddresses();
				if(addresses != null)
				{
					for(Address address:addresses)
					{
						addAddress(authToken,address,customer,connection,pm);
					}
				}
				
				billingAddress = getLatestAddressByTypes(customer,billingTypes);
				
				if(billingAddress != null)
					customer.setBillingAddressId(billingAddress.getId());
				
				deliveryAddress = getLatestAddressByTypes(customer,deliveryTypes);
				if(deliveryAddress != null)
					customer.setDeliveryAddressId(deliveryAddress.getId());
				
				
			}
			catch(Exception e)
			{
				throw new WebServiceException(e.getMessage(),e);
			}
			return customer;
		}
		
		/**
		 * This method is called when the customer wishes to add a new address to their account.
		 * @param address fully populated Address Object
		 * @param customer fully populated Customer Object, the address is associated by the customer.Id to its owner in the POS. 
		 * @return the updated Address
		 * @throws WebServiceException
		 */
		public Address addAddress(Address address, Customer customer) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return addAddress("", address, customer);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * This method is called when the customer wishes to add a new address to their account.
		 * @param authToken - authentication token supplied by the POS
		 * @param address fully populated Address Object
		 * @param customer fully populated Customer Object, the address is associated by the customer.Id to its owner in the POS. 
		 * @return the updated Address
		 * @throws WebServiceException
		 */
		public Address addAddress(String authToken,Address address, Customer customer) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
			Connection connection = null;
			try
			{
			    connection = website.getConnection();
				address = addAddress(authToken, address, customer, connection);
				connection.commit();
			}
			catch(SQLException e)
			{
				try{connection.rollback();}
				catch(Exception ee){}
				
				throw new WebServiceException(e.getMessage(),e);
			}
			finally
			{
				if(connection != null)
				    website.releaseConnection(connection);
			}
			
			return address;
		}
		
		private Address addAddress(String authToken, Address address, Customer customer, Connection connection) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Access Denied");
		    
			return addAddress(authToken,address,customer,connection,website.getPersistenceManager());		
		}
		
		
		private static Address addAddress(String authToken, Address address, Customer customer, Connection connection, PersistenceManager pm) throws WebServiceException
		{
			int addressType = 0;
			int addressId = address.getId();
			int carriageRegionId = address.getCarriageRegionId();
			int customerId = customer.getId();
			
			if(customerId == 0)
				throw new WebServiceException("Customer Id cannot be 0");
			
			String emailAddress = customer.getEmailAddress();
			
			if(emailAddress == null || emailAddress.equals(""))
				throw new WebServiceException("Customer Email cannot be empty");
			
			if(carriageRegionId == 0)
				carriageRegionId = Domain.CARRIAGE_REGION_UK_MAINLAND;
		
			AddressType[] addressTypes = address.getAddressTypes();
			
			if(addressTypes == null || addressTypes.length == 0)
				addressType = AddressClsfn.ADDRESS_TYPE_BILLING;
			
			Hashtable addressTable = new Hashtable();
			
			try
			{
				if(addressId == 0)
				{
					addressTable.put("address_line1","'" + escapeSql(address.getLine1()) + "'");
					addressTable.put("address_line2","'" + escapeSql(address.getLine2()) + "'");
					addressTable.put("address_line3","'" + escapeSql(address.getCity()) + "'");
					addressTable.put("county","'" + escapeSql(address.getCounty()) + "'");
					addressTable.put("country","'" + escapeSql(address.getCountry()) + "'");
					addressTable.put("post_code","'" + escapeSql(address.getPostCode()) + "'");
					addressTable.put("telephone","'" + escapeSql(address.getTelephone()) + "'");
					addressTable.put("carriage_region_domain_id","'" + carriageRegionId + "'");
					addressTable.put("email_address","'" + escapeSql(emailAddress) + "'");
					addressTable.put("contact","'" + escapeSql(customer.getName()) + "'");
					addressTable.put("special_instructions","'" + escapeSql(address.getInstructions()) + "'");
					
					addressId = pm.getAddress().add(connection, addressTable);
					address.setId(addressId);
					
				}
				
				if(addressTypes != null && addressTypes.length > 0)
				{
					for(AddressType type: addressTypes)
					{
						addressType = type.getId();
						pm.getAddressClsfn().add(connection, customerId, addressId, addressType, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS);
					}
				}
				else
				{
					pm.getAddressClsfn().add(connection, customerId, addressId, addressType, AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS);
				}
			}
			catch(SQLException e)
			{
				throw new WebServiceException(e.getMessage(),e);
			}
			
			return address;
			
		}
		
		
		/**
		 * This method is used to update the Billing and/or Shipping Address.
		 * @param address fully populated Address Object
		 * @param customer fully populated Customer Object, the address is associated by the customer.Id to its owner in the POS. 
		 * @return the updated Address
		 * @throws WebServiceException
		 */
		public Address updateAddress(Address address, Customer customer) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return updateAddress("", address, customer);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * This method is used to update the Billing and/or Shipping Address.
		 * @param authToken - authentication token supplied by the POS
		 * @param address fully populated Address Object
		 * @param customer fully populated Customer Object, the address is associated by the customer.Id to its owner in the POS. 
		 * @return the updated Address
		 * @throws WebServiceException
		 */
		public Address updateAddress(String authToken, Address address, Customer customer) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    Connection connection = null;
			try
			{
			    connection = website.getConnection();
				address = updateAddress(address, customer, connection);
			}
			catch(SQLException e)
			{
				throw new WebServiceException(e.getMessage(),e);
			}
			finally
			{
				if(connection != null)
				    website.releaseConnection(connection);
			}
			return address;
		}	
		
		private Address updateAddress(Address address, Customer customer, Connection connection) throws WebServiceException
		{
			
			if(address.getId() == 0)
				throw new WebServiceException("The address ID supplied is invalid");
			
			if(customer.getEmailAddress() == null || customer.getEmailAddress().equals(""))
				throw new WebServiceException("The Email Address supplied is invalid");
			
			if(customer.getId() == 0)
				throw new WebServiceException("The Customer ID supplied is invalid");
			
			List<Number> addressTypes = new ArrayList<Number>();
			AddressType[] types = address.getAddressTypes();
			if(types != null)
				for(AddressType type: types)
				{
					addressTypes.add(type.getId());
				}
			
			Hashtable addressData = new Hashtable();
			addressData.put("address_id",address.getId());
			addressData.put("address_line1","'" + escapeSql(address.getLine1()) + "'");
			addressData.put("address_line2","'" + escapeSql(address.getLine2()) + "'");
			addressData.put("address_line3","'" + escapeSql(address.getCity()) + "'");
			addressData.put("carriage_region_domain_id","'" + address.getCarriageRegionId() + "'");
			addressData.put("special_instructions","'" + escapeSql(address.getInstructions()) + "'");
			addressData.put("contact","'" + escapeSql(customer.getName()) + "'");
			addressData.put("country","'" + escapeSql(address.getCountry()) + "'");
			addressData.put("county","'" + escapeSql(address.getCounty()) + "'");
			addressData.put("email_address","'" + escapeSql(customer.getEmailAddress()) + "'");
			addressData.put("post_code","'" + escapeSql(address.getPostCode()) + "'");
			addressData.put("telephone","'" + escapeSql(address.getTelephone()) + "'");
			
			try
			{
				StringBuilder whereClause = new StringBuilder();
				whereClause.append("where ");
				whereClause.append("address_id").append(" = ").append(address.getId());
				whereClause.append(" and ");
				whereClause.append("address_clsfn_domain_id").append(" = ");
				whereClause.append(1072);
				
				Vector addressClsfns = website.getPersistenceManager().getAddressClsfn().getRows(whereClause.toString());
				
				if(addressClsfns == null || addressClsfns.size() == 0)//the address is only changed when no 1072 classification links to it
				{
					website.getPersistenceManager().getAddress().update(connection,addressData);
				}
				
				whereClause.setLength(0);
				whereClause.append("where ");
				whereClause.append("address_id").append(" = ").append(address.getId());
				whereClause.append(" and ");
				whereClause.append("address_clsfn_domain_id").append(" = ");
				whereClause.append(1071);
				
				addressClsfns = website.getPersistenceManager().getAddressClsfn().getRows(whereClause.toString());
				List<Number> typesToRemove = new ArrayList<Number>(); //create a list of types to remove, this will contain the ids of the current types which are not in the new types
				List<Number> typesToAdd = null;
				
				if(addressClsfns.size() > 0)
				{
					List<Number> currentTypes = new ArrayList<Number>();
					typesToAdd = new ArrayList<Number>();// create a list of types to add, this will contain the new types not already in the current types
					
					for(Object obj:addressClsfns)
					{
						Hashtable clsfn = (Hashtable)obj;
						
						if(clsfn != null && clsfn.size() > 0)
						{
							String alias = website.getPersistenceManager().getAddressClsfn().getAlias();
							Number id = (Number)clsfn.get(alias + "." + "address_clsfn_id");
							Number typeId = (Number)clsfn.get(alias + "." + "address_type_domain_id");
								
							if(typeId != null)
							{
								currentTypes.add(typeId);
								
								if(!addressTypes.contains(typeId))
								{
									typesToRemove.add(id);
								}
							}
						}
					}
					
					//here we find the new values that are not currently in the current types list
					for(Number typeId: addressTypes)
					{
						if(!currentTypes.contains(typeId))
							typesToAdd.add(typeId);
					}
				}
				else
					typesToAdd = addressTypes;//since there were no current types, any new ones provided will just have to be added
				
				//add the new ones first
				for(Number addressType: typesToAdd)
				{
					website.getPersistenceManager().getAddressClsfn().add(connection, customer.getId(), address.getId(), addressType.intValue(), AddressClsfn.ADDRESS_CLSFN_CUSTOMER_ADDRESS);
				}
				
				//delete the addressClsfns which are no longer applicable
				for(Number id: typesToRemove)
				{
					website.getPersistenceManager().getAddressClsfn().delete(id.intValue());
				}
			}
			catch(SQLException e)
			{
				throw new WebServiceException("unable to update Address, " + e.getMessage(),e);
			}
			
			return address;
			
		}
		
		
		public Customer updateCustomer(Customer customer) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return updateCustomer("", customer);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * The service will update the Customer details in the DB.
		 * @param authToken - authentication token supplied by the POS
		 * @param customer fully populated Customer Object, identified by the customer.Id in the POS. 
		 * @return the customer passed in
		 * @throws WebServiceException
		 */
		public Customer updateCustomer(String authToken, Customer customer) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
		    Connection conn = null;
		    
		    if(customer.getId() == 0)
		    {
		    	throw new WebServiceException("Customer Id provided is invalid");
		    }
		    
		    if(customer.getEmailAddress() == null || customer.getEmailAddress().equals(""))
		    {
		    	throw new WebServiceException("Customer Email Address provided is invalid");
		    }
		    
			Hashtable customerData = new Hashtable();
			
			customerData.put("customer_id","'" + customer.getId() + "'");
			customerData.put("email_address","'" + escapeSql(customer.getEmailAddress()) + "'");
			customerData.put("dob","'" + customer.getDateOfBirth() + "'");
			customerData.put("gender","'" + escapeSql(customer.getGender()) + "'");
			customerData.put("name","'" + escapeSql(customer.getName()) + "'");
			
			try
			{
			    conn = website.getConnection();
			    website.getPersistenceManager().getCustomer().update(conn,customerData);
			}
			catch(SQLException e)
			{
				throw new WebServiceException(e);
			}
			finally
			{
				if(conn != null)
				    website.releaseConnection(conn);
			}
			
			return customer;
		}
		
		/**
		 * This method returns the records for the customer specified by the email address in the POS 
		 * @param emailAddress the email address of the customer 
		 * @param incAddressDetails pass true if you wish to include all of the addresses as well
		 * @return all of the information relating to a customer in the POS, 
		 * if a customer is not found for the emailAddress supplied a WebServiceException will be thrown
		 * @throws WebServiceException
		 */
		public Customer getCustomer(String emailAddress, boolean incAddressDetails) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return getCustomer("",emailAddress, incAddressDetails);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		
		/**
		 * This method returns the records for the customer specified by the email address in the POS 
		 * @param authToken - authentication token supplied by the POS
		 * @param emailAddress the email address of the customer 
		 * @param incAddressDetails pass true if you wish to include all of the addresses as well
		 * @return all of the information relating to a customer in the POS, 
		 * if a customer is not found for the emailAddress supplied a WebServiceException will be thrown
		 * @throws WebServiceException
		 */
		public Customer getCustomer(String authToken, String emailAddress, boolean incAddressDetails) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
		    Connection connection = null;
		    Customer customer = null;
		    
			try
			{
				connection = website.getConnection();
				customer = getCustomer(authToken,emailAddress,incAddressDetails,connection);
				
			}
			catch(SQLException e)
			{
			    website.writeToLog(e);
				throw new WebServiceException(e.getMessage(),e);
			}
			finally
			{
				if(connection  != null)
				    website.releaseConnection(connection);
			}
			return customer;
		}
		
		private Customer getCustomer(String authToken, String emailAddress, boolean incAddressDetails, Connection connection) throws WebServiceException
		{
			
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
			Customer customer = new Customer();
			Object temp = null;
			String name = "";
			Date dateOfBirth = null;
			String gender = "";
			Integer customerId = new Integer(0);
			try
			{
				String whereClause = "where email_address = '" + escapeSql(emailAddress) + "'";
				Vector customers = website.getPersistenceManager().getCustomer().getRows(connection, whereClause);
				
				if(customers.size() > 0)
				{
					Hashtable customerData = (Hashtable)customers.get(0);
					String alias = website.getPersistenceManager().getCustomer().getAlias();
					
					temp = customerData.get(alias + "." + "customer_id" );
					if(temp !=null)
					{
						customerId = (Integer)temp;
						temp = null;
					}
					
					temp = customerData.get(alias + "." + "name" );
					if(temp != null)
					{
						name = (String)temp;
						temp = null;
					}
					
					temp = customerData.get(alias + "." + "gender");
					if(temp != null)
					{
						gender = (String)temp;
						temp = null;
					}
					
					temp = customerData.get(alias + "." + "dob");
					if(temp != null)
					{
						dateOfBirth = (Date)temp;
						temp = null;
					}
					
					customer.setId(customerId);
					customer.setEmailAddress(emailAddress);
					customer.setName(name);
					customer.setGender(gender);
					customer.setDateOfBirth(dateOfBirth);
					
					if(incAddressDetails)
					{
						Address[] addresses = null;
						addresses = getAddresses(authToken,customer.getId(),connection);
						
						if(addresses != null)
						{
							customer.setAddresses(addresses);
							Address billingAddress = getLatestAddressByTypes(customer,billingTypes);
							
							if(billingAddress != null)
								customer.setBillingAddressId(billingAddress.getId());
							
							Address deliveryAddress = getLatestAddressByTypes(customer,deliveryTypes);
							if(deliveryAddress != null)
								customer.setDeliveryAddressId(deliveryAddress.getId());
						}
					}
				}
				else
				{
					throw new WebServiceException("No customer information found for email address " + emailAddress);
				}
				
			}
			catch(SQLException e)
			{
				throw new WebServiceException(e.getMessage(),e);
			}
			
			return customer;
		}
		
		/**
		 * Escapes a value for use inside a quoted SQL string literal
		 */
		private static String escapeSql(String value)
		{
			if(value == null)
				return null;
			
			return value.replace("\\", "\\\\").replace("'", "''");
		}
		
		
		/**
		 * This method will return all of the Address Types
		 * @return Array of AddressType objects
		 * @throws WebServiceException
		 */
		public AddressType[] getAddressTypes() throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return getAddressTypes("");
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * This method will return all of the Address Types
		 * @return Array of AddressType objects
		 * @throws WebServiceException
		 */
		public AddressType[] getAddressTypes(String authToken) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
			AddressType[] types = null;
			Connection connection = null;
			try
			{
			    connection = website.getConnection();
				types = getAddressTypes(authToken,connection);
			}
			catch(SQLException e)
			{
				throw new WebServiceException(e.getMessage(),e);
			}
			finally
			{
				if(connection  != null)
				    website.releaseConnection(connection);
			}
			
			return types;
		}
		
		private AddressType[] getAddressTypes(Connection connection) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return getAddressTypes("",connection);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		private AddressType[] getAddressTypes(String authToken, Connection connection) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
			AddressType[] types = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			List<AddressType> list = new ArrayList<AddressType>();
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("select domain_id, domain_description from domain_data where domain_type_domain_id = 6 ");
			sql.append("order by domain_id asc");
			
			try
			{
				pstmt = connection.prepareStatement(sql.toString());
				rs = pstmt.executeQuery();
				
				//now add it to the array
				while(rs.next())
				{
					AddressType type = new AddressType();
					type.setId(rs.getInt("domain_id"));
					type.setDescription(rs.getString("domain_description"));
					list.add(type);
				}
				
				rs.close();
				
			}
			catch(SQLException e)
			{
				throw new WebServiceException("unable to retrieve the data from the database",e);
			}
			finally
			{
				if(pstmt != null)
				{
					try
					{
						pstmt.close();
					}
					catch(SQLException e)
					{
						throw new WebServiceException("unable to close the database statement",e);
					}
				}
			}
			
			if(list.size() > 0)
				types = list.toArray(new AddressType[list.size()]);
			
			return types;
		}
		
		
		private int getProductClsfnId(int productId, int parentProductId) throws WebServiceException
		{
			int productClsfnId = 0;
			Connection connection = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			
			if(productId == 0)
				throw new WebServiceException("invalid product ID/Code");
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("select vendor_article_clsfn_id from vendor_article_clsfn ");
			sql.append("where vendor_article_id2 = ? ");
			
			if(parentProductId > 0) sql.append("and vendor_article_id1 = ?");
			
			try
			{
			    connection = website.getConnection();
				pstmt = connection.prepareStatement(sql.toString());
				
				pstmt.setInt(1, productId);
				if(parentProductId > 0) pstmt.setInt(2, parentProductId);
				
				rs = pstmt.executeQuery();
				
				if(rs.next())
				{
					productClsfnId = rs.getInt(1);
				}
				
				rs.close();
				
			}
			catch(SQLException e)
			{
				throw new WebServiceException("unable to retrieve the data from the database",e);
			}
			finally
			{
				if(pstmt != null)
				{
					try
					{
					    pstmt.close();
					}
					catch(SQLException e)
					{
					    throw new WebServiceException("unable to close the database connection",e);
					}
				}
				
				if(connection != null)
				    website.releaseConnection(connection);
			}
			
			return productClsfnId;
		}
		
		private int getProductId(String productCode, int id) throws WebServiceException
		{
			int productId = 0;
			
			if(productCode != null && !productCode.equals(""))
				productId = convertProductCodeToId(productCode);
				
			if(productId == 0)
				productId = id;
			
			return productId;
		}
		private int getProductId(String barCode) throws WebServiceException
		{
			int productId = 0;
			
			if(barCode != null && !barCode.equals(""))
			{
				productId = convertBarCodeToId(barCode);
			}
			if(productId == 0)
			{
				throw new WebServiceException("Invalid product ID!");
			}
			
			return productId;
		}
		
		
		private int convertBarCodeToId(String barCode) throws WebServiceException
		{
			int productId = 0;
			String sql = "Select va.vendor_article_id from vendor_article va where va.barcode = ?";
			Connection conn  = null;
			PreparedStatement stmt = null;
			ResultSet rs = null;
			try
			{
				conn = website.getConnection();
				stmt = conn.prepareStatement(sql);
				stmt.setString(1, barCode);
				rs = stmt.executeQuery();
				while(rs.next())
				{
					productId = rs.getInt(1);
				}
			}
			catch(SQLException e)
			{
				throw new WebServiceException("Unable to retrieve the Id for the barcode '" + barCode + "'", e);
			}
			finally
			{
				try
				{
					if(conn!=null)
					{
						conn.close();
						conn=null;
					}
					if(stmt!=null)
					{
						stmt.close();
						stmt=null;
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
			return productId;
		}
			
		/**
		 * This method returns the highest OrderStatus for a POS Order Id, 
		 * this will give the most up-to-date status of the order in question
		 * @param orderId - the order ID for which the highest OrderStatus is required
		 * @return the most up-to-date order status from the POS
		 * @throws WebServiceException
		 */
		public StatusCode trackOrder(int orderId) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return trackOrder("", orderId);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * This method returns the highest OrderStatus for a POS Order Id, 
		 * this will give the most up-to-date status of the order in question
		 * @param authToken - authentication token supplied by the POS
		 * @param orderId - the order ID for which the highest OrderStatus is required
		 * @return the most up-to-date order status from the POS
		 * @throws WebServiceException
		 */
		public StatusCode trackOrder(String authToken, int orderId) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
			StatusCode code = new StatusCode();
			Pair pair = null;
			Connection connection = null;
			try
			{
				if(orderId <= 0)
					throw new WebServiceException("Order ID must be greater than 0");
				
				OrderTracking tracking = new OrderTracking(website.getPersistenceManager());
				
				connection = website.getConnection();
				
				pair = tracking.getHighestType(connection,orderId);
				
				if(pair != null)
				{
					code.setCode((Integer)pair.get(0));
					code.setDescription((String)pair.get(1));
				}
				
				
			}
			catch(Exception e)
			{
				throw new WebServiceException(e.getMessage(),e);
			}
			finally
			{
				if(connection != null)
				    website.releaseConnection(connection);
			}
			
			return code;
		}
		
		private int convertProductCodeToId(String productCode) throws WebServiceException
		{
			int id = 0;
			Connection connection = null;
			PreparedStatement pstmt = null;
			ResultSet rs = null;
			
			StringBuffer sql = new StringBuffer();
			
			sql.append("select vendor_article_id from vendor_article where vendor_article_code = ?");
			
			try
			{
			    connection = website.getConnection();
				pstmt = connection.prepareStatement(sql.toString());
				
				pstmt.setString(1, productCode);
				
				rs = pstmt.executeQuery();
				
				while(rs.next())
				{
					id = rs.getInt ("vendor_article_id");
				}
				
				rs.close();
				
			}
			catch(SQLException e)
			{
				throw new WebServiceException("Unable to retrieve the Id for the product code '" + productCode + "'",e);
			}
			finally
			{
				if(pstmt != null)
				{
					try
					{
					    pstmt.close();
					}
					catch(SQLException e)
					{
					    throw new WebServiceException("unable to close the database connection",e);
					}
				}
				
				if(connection != null)
				    website.releaseConnection(connection);
			}
			
			return id;
		}
		
		/**
		 * This method returns a list of all of the products from the POS
		 * @param limit - max number of records to return
		 * @return the list of all the products in the article table
		 * @throws WebServiceException
		 */
		public Product[] getProducts(int limit) throws WebServiceException
		{
			return getProducts("",null,limit);
		}
		
		public Product[] getProducts() throws WebServiceException
		{
			return getProducts("", null);
		}
		
		public Product[] getProducts(String authToken) throws WebServiceException
		{
			return getProducts(authToken,null);
		}
		
		/**
		 * This method returns selected products depending on the search criteria passed
		 * @param request - Object containing all of the request information
		 * @return the list of all the products in the article table
		 * @throws WebServiceException
		 */
		public Product[] getProducts(ProductRequest request) throws WebServiceException
		{
			return getProducts("", request);
		}
		
		
		/**
		 * This method returns selected products depending on the search criteria passed
		 * @param authToken - authentication token supplied by the POS
		 * @param request - Object containing all of the request information
		 * @return the list of all the products in the article table
		 * @throws WebServiceException
		 */
		public Product[] getProducts(String authToken, ProductRequest request) throws WebServiceException
		{
			return getProducts(authToken, request, 99999);
		}
		
		/**
		 * This method returns selected products depending on the search criteria passed
		 * @param authToken - authentication token supplied by the POS
		 * @param request - Object containing all of the request information
		 * @param limit - max number of records to return
		 * @return the list of all the products in the article table
		 * @throws WebServiceException
		 */
		public Product[] getProducts(String authToken, ProductRequest request, int limit) throws WebServiceException
		{
			
			List<Product> products = null;
			
		    try
		    {
				
				if(!clientAuthenticate(authToken))
					throw new WebServiceException("Invalid authentication token. Access Denied");
				
				if(!website.isShowOutOfStockItems())
				{
					website.setShowOutOfStockItems(true);
				}
				
				if(!website.isIncludeOptionsInIndexListing())
				{
					website.setIncludeOptionsInIndexListing(true);
				}
				
				List productList = null;
				boolean filterCriteriaPassed = true;
				
				
				if(request == null)
				{
					filterCriteriaPassed = false;
					request = new ProductRequest();
	
					request.setIncCategories(false);
					request.setIncProducts(true);
					request.setIncImage(false);
					request.setIncSets(false);
					request.setFromPrice(0f);
					request.setToPrice(100000000f);
					request.setAllLevels(true);
					request.setSearchString("");
					request.setParentId(0);
				}
				
				UserSession session = new UserSession();
				session.initialise(website);
				
				ShoppingBasket basket = new ShoppingBasket(session);
				ArticleDetail articleDetail = new ArticleDetail(session);
				
				try
				{
					int requestParentId = request.getParentId();
					
					boolean incProducts = request.isIncProducts();
					boolean incCategories = request.isIncCategories();
					boolean incSets = request.isIncSets();
					boolean allLevels = request.isAllLevels();
					if(requestParentId == 0)
						requestParentId = website.getRootId();
					
					if(filterCriteriaPassed && allLevels)
					{
						
						productList = getProductsRecursively(authToken,requestParentId,request.getSearchString(),request.getFromPrice(),request.getToPrice(),articleDetail,incProducts,incCategories,incSets,limit);
					}
					else
					{
						productList = new ArrayList(articleDetail.getHTMLArticleList(requestParentId,-1,request.getSearchString(),null,true,request.getFromPrice(),request.getToPrice(),limit,null,null,null,null,null,null,true));
					}
					
					if(productList != null)
					{
						products = new ArrayList<Product>();
						
						for(Object obj:productList)
						{
							Integer itemCount  = new Integer(1);
							boolean addProduct = false;
							Product product = new Product();
							Hashtable row = (Hashtable)obj;
							
							Integer productType = (Integer)row.get("article_type_domain_id");
							
							if(allLevels)
								addProduct = true;
							else
							{
								if(productType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION && incCategories)
									addProduct = true;
								
								if(productType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET && incSets)
									addProduct = true;
								
								if((productType.intValue() == Article.ARTICLE_TYPE_STANDARD_ARTICLE || productType.intValue() == Article.ARTICLE_TYPE_OPTIONS) && incProducts)
									addProduct= true;
							}
							
							if(addProduct)
							{
								Integer productId = (Integer)row.get("vendor_article_id");
		
								String productCode = (String)row.get("vendor_article_code");
								String shortDesc = (String)row.get("vendor_article_short_desc");
								String longDesc = (String)row.get("vendor_article_description");
								int masterProductId = 0;
								boolean isVariation = false;
								String optionSetName = null;
								Connection connection = null;
								Integer[] childVendorArticleIds = null;
								String[] fullPaths = null;
								try
								{
									connection = website.getConnection();
									
									masterProductId = VendorArticleClsfn.getMasterVendorArticleId(connection, productId.intValue(), null);
									
									ArrayList<Integer> childVaIds = VendorArticleClsfn.getChildVendorArticleIds(connection, productId.intValue(), null);
									
									if(childVaIds != null)
									{
										childVendorArticleIds = new Integer[childVaIds.size()];
										int count = 0;
										for(Integer childVaId:childVaIds)
										{
											childVendorArticleIds[count++] = childVaId.intValue();
										}
									}
									
									isVariation = VendorArticle.isOption(connection, productId.intValue());
									optionSetName = VendorArticleClsfn.getOptionSetName(connection, productId.intValue());
									
									ArrayList<String> fullPathsAl = getProductFullPath(connection,productId.intValue());
									if(fullPathsAl != null)
									{
										fullPaths = new String[fullPathsAl.size()];
										int count = 0;
										for(String fullPath:fullPathsAl)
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
										website.releaseConnection(connection);
									}
									catch(Exception ee1){}
								}
								
								
								
								BigDecimal rrp = (BigDecimal)row.get("price");
								BigDecimal quantity = (BigDecimal)row.get("quantity");
								Integer vendorArticleClsfnId = (Integer)row.get("vendor_article_clsfn_id");
								Integer imageId = (Integer) row.get("blob_storage_id");
								Integer parentId = (Integer)row.get("parent_vendor_article_id");
								Integer orderTypeDomainId = (Integer)row.get("order_type_domain_id");
								
								if(productType == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET)//SET
								{
									Triplet triplet = articleDetail.getArticleSetContentsCountPriceAndQuantity(productId);
									Number quant = (Number)triplet.get(1);
									itemCount = (Integer)triplet.get(0);
									quantity = new BigDecimal(quant.intValue());
									rrp = (BigDecimal)triplet.get(2);
								}
								if(productType == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET)//SET
								{
									Triplet triplet = articleDetail.getArticleSetContentsCountPriceAndQuantity(productId);
									Integer quant = (Integer)triplet.get(1);
									itemCount = (Integer)triplet.get(0);
									quantity = new BigDecimal(quant.intValue());
									rrp = (BigDecimal)triplet.get(2);
								}
								
								
								//here we calculate the discounts for the product for the current user
								Triplet discount = basket.getDiscountSchemesForVendorArticle(productId.intValue(), 1, rrp.floatValue(), rrp.floatValue(), vendorArticleClsfnId.intValue());
								
								BigDecimal price = (BigDecimal)discount.get(2);
								
								product.setId(productId);
								product.setProductCode(productCode);
								product.setShortDescription(shortDesc);
								product.setLongDescription(longDesc);
								product.setProductType(productType);
								
								if(allowRetrievalOfImages)
									if(request.isIncImage())
										product.setImage(articleDetail.getImage(imageId));
								
								product.setParentProductId(parentId);
								product.setPrice(price.setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue());
								product.setRrp(rrp.setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue());
								product.setQuantity(quantity.intValue());
								product.setItemCount(itemCount);
								if(orderTypeDomainId != null)product.setOrderType(orderTypeDomainId);
								if(imageId != null)product.setImageId(imageId);
								product.setMasterProductId(masterProductId);
								product.setChildProductIds(childVendorArticleIds);
								product.setVariation(isVariation);
								product.setOptionSetName(optionSetName);
								product.setFullProductPathsArray(fullPaths);
								
								products.add(product);
							}
							
						}
					}
				
				}
				catch(Exception e)
				{
				    try
	                {
	                    if(website != null)
	                        website.writeToLog(e);
	                        
	                }
	                catch(Exception e1){}
	                
					throw e;
				}
			
		    }
		    catch(Exception ee)
		    {
		        try
                {
                    if(website != null)
                        website.writeToLog(ee);
                }
                catch(Exception e){}
                
                throw new WebServiceException(ee.getMessage(),ee);
                
		    }
				
			
		    return products.toArray(new Product[products.size()]);
		}
		
		private List getProductsRecursively(String authToken, int parentId, String searchStr,float fromPrice, float toPrice, ArticleDetail articleDetail, boolean incProducts,boolean incCategories, boolean incSets, int limit) throws InstantiationException, ClassNotFoundException, IllegalAccessException, IOException, Exception
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
			List results = new ArrayList();
			Vector current = articleDetail.getHTMLArticleList(parentId,-1,searchStr,null,true,fromPrice,toPrice,limit,null,null,null,null,null,null,true);
			List list = new ArrayList();
			list.addAll(current);
			
			for(Object obj:list)
			{
				Hashtable row = (Hashtable)obj;
				Number productType = (Number)row.get("article_type_domain_id");
				Number productId = (Number)row.get("vendor_article_id");
				
				if(productType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION)//CATEGORY
				{
					if(incCategories)results.add(row);
					results.addAll(getProductsRecursively(authToken,productId.intValue(),searchStr,fromPrice,toPrice,articleDetail,incProducts,incCategories,incSets,limit));
				}
				
				if(results.size() > limit) break;
				
				if(productType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET)//SET
				{		
					if(incSets)results.add(row);
					results.addAll(getProductsRecursively(authToken,productId.intValue(),searchStr,fromPrice,toPrice,articleDetail,incProducts,incCategories,incSets,limit));
				}
				
				if(results.size() > limit) break;
				
				if((productType.intValue() == Article.ARTICLE_TYPE_STANDARD_ARTICLE || (productType.intValue() == Article.ARTICLE_TYPE_OPTIONS)) && incProducts)//PRODUCT
				{		
					results.add(row);
				}
				if(results.size() > limit) break;
								
			}
			
			return results;
		}
		
		/**
		 * This method returns details of a product from the POS, search is carried out by using the supplied productCode
		 * @param productCode - the article code of the product
		 * @return an Article populated with the details about the product
		 * @throws WebServiceException
		 */
		public Product getProduct(String productCode) throws WebServiceException
		{
			return getProduct(productCode, false);
		}
		
		
		/**
		 * This method returns details of a product from the POS, search is carried out by using the supplied productCode
		 * @param authToken
		 * @param productCode - the article code of the product
		 * @return an Article populated with the details about the product
		 * @throws WebServiceException
		 */
		public Product getProduct(String authToken, String productCode) throws WebServiceException
		{
			return getProduct(authToken, productCode, false);
		}
		
		/**
		 * This method returns details of a product from the POS, search is carried out by using the supplied productCode
		 * @param productCode - the article code of the product
		 * @param incImage - pass true if you wish the product object to contain the image BLOB
		 * @return an Article populated with the details about the product
		 * @throws WebServiceException
		 */
		public Product getProduct(String productCode, boolean incImage) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return getProduct("", productCode, incImage);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * This method returns details of a product from the POS, search is carried out by using the supplied productCode
		 * @param authToken
		 * @param productCode - the article code of the product
		 * @param incImage - pass true if you wish the product object to contain the image BLOB
		 * @return an Article populated with the details about the product
		 * @throws WebServiceException
		 */
		public Product getProduct(String authToken, String productCode, boolean incImage) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
			Product product = null;
			
			try
			{
			
			    int productId = 0; 
				productId = getProductId(productCode,productId);
				
				if(productId == 0)
		    		throw new WebServiceException("Cannot find product for " + productCode);
				
				product = getProduct(authToken, productId, incImage);
			}
			catch(Exception ee)
			{
				website.writeToLog(ee);
				throw new WebServiceException(ee);
			}
			
			
			return product;
		}
		
		/**
		 * This method returns details of a product from the POS, search is carried out by using the supplied code
		 * @param code - either the product code, or the bar code
		 * @param incImage - pass true if you wish the product object to contain the image BLOB
		 * @param isBarcode - pass true if you are passing a bar code as a search key
		 * @return an Article populated with the details about the product
		 * @throws WebServiceException
		 */
		public Product getProduct(String code, boolean incImage, boolean isBarcode) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return getProduct("", code, incImage, isBarcode);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * This method returns details of a product from the POS, search is carried out by using the supplied code
		 * @param authToken
		 * @param code - either the product code, or the bar code
		 * @param incImage - pass true if you wish the product object to contain the image BLOB
		 * @param isBarcode - pass true if you are passing a bar code as a search key
		 * @return an Article populated with the details about the product
		 * @throws WebServiceException
		 */
		public Product getProduct(String authToken, String code, boolean incImage, boolean isBarcode) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
			if(!allowRetrievalOfImages)
				incImage = false;
			
			Product product = null;
			String sql = "";
			if(isBarcode)
			{
				if(code != null && !code.equals(""))
				{
					sql = "select vendor_article_id from vendor_article where barcode = ?";
					Connection connection = null;
					PreparedStatement stmt = null;
					ResultSet rs = null;
					
					try
					{
						connection = website.getConnection();
						stmt = connection.prepareStatement(sql);
						stmt.setString(1, code);
						rs = stmt.executeQuery();
						int id = 0;
						while(rs.next())
						{
							id = rs.getInt(1);
						}
						
						if(id == 0)
				    		throw new WebServiceException("Cannot find product for " + code);
						
						product = getProduct(authToken,id,incImage);
					}
					catch(Exception e)
					{
						throw new WebServiceException(e.getMessage());
					}
				}
			}
			else
			{
				product = getProduct(authToken,code,incImage);
			}
			
			
			return product;
		}
		
		
		/**
		 * This method returns details of a product from the POS, search is carried out by using the supplied ProductId
		 * @param productId - Product ID of the product for which product details are required
		 * @return an Article populated with the details about the product
		 * @throws WebServiceException
		 */
		public Product getProductUsingId(int productId) throws WebServiceException
		{
				return getProduct(productId,false);
		}
		
		/**
		 * This method returns details of a product from the POS, search is carried out by using the supplied ProductId
		 * @param authToken
		 * @param productId - Product ID of the product for which product details are required
		 * @return an Article populated with the details about the product
		 * @throws WebServiceException
		 */
		public Product getProductUsingId(String authToken, int productId) throws WebServiceException
		{
				return getProduct(authToken,productId,false);
		}
		
		/**
		 * This method returns details of a product from the POS, search is carried out by using the supplied ProductId
		 * @param productId - Product ID of the product for which product details are required
		 * @param incImage - pass true if you wish the product object to contain the image BLOB
		 * @return an Article populated with the details about the product
		 * @throws WebServiceException
		 */
		public Product getProductUsingId(int productId, boolean incImage) throws WebServiceException
		{
				return getProduct(productId, incImage);
		}
		
		/**
		 * This method returns details of a product from the POS, search is carried out by using the supplied ProductId
		 * @param productId - Product ID of the product for which product details are required
		 * @param incImage - pass true if you wish the product object to contain the image BLOB
		 * @return an Article populated with the details about the product
		 * @throws WebServiceException
		 */
		public Product getProductUsingId(String authToken, int productId, boolean incImage) throws WebServiceException
		{
				return getProduct(authToken, productId, incImage);
		}
		
		
		/**
		 * This method returns details of a product from the POS, search is carried out by using the supplied ProductId
		 * @param productId - Product ID of the product for which product details are required
		 * @param incImage - pass true if you wish the product object to contain the image BLOB
		 * @return an Article populated with the details about the product
		 * @throws WebServiceException
		 */
		public Product getProduct(int productId, boolean incImage) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return getProduct("", productId, incImage);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * This method returns details of a product from the POS, search is carried out by using the supplied ProductId
		 * @param authToken
		 * @param productId - Product ID of the product for which product details are required
		 * @param incImage - TRUE for image, FALSE for no image
		 * @return an Article populated with the details about the product
		 * @throws WebServiceException
		 */
		public Product getProduct(String authToken, int productId, boolean incImage)  throws WebServiceException
		{
			return getProduct(authToken,productId,incImage,false);
		}
		
		/**
		 * This method returns details of a product from the POS, search is carried out by using the supplied ProductId
		 * @param authToken
		 * @param productId - Product ID of the product for which product details are required
		 * @param incImage - TRUE for image, FALSE for no image
		 * @param calculateDiscounts - TRUE to calculate discounts and offers
		 * @return an Article populated with the details about the product
		 * @throws WebServiceException
		 */
		public Product getProduct(String authToken, int productId, boolean incImage, boolean calculateDiscounts)  throws WebServiceException
		{
			
		    int productClassification = 0;
		    ShoppingBasket basket = null;
		    
		    Product product = new Product();
			product.setId(productId);
			
			if(calculateDiscounts)
			{
			    UserSession session = null;
			    session = new UserSession();
				session.initialise(website);
				basket = new ShoppingBasket(session);
			}
			
			ArticleDetail articleDetail = new ArticleDetail(getWebsite());
			
			try
			{
			    if(calculateDiscounts)
			        productClassification = getProductClsfnId(productId,0);
			    
				Hashtable productData = articleDetail.getRow(0, productId, productClassification);
				
				if(productData != null && productData.size() > 0)
				{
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
					Integer[] childVendorArticleIds = null;
					String[] fullPaths = null;
					try
					{
						connection = website.getConnection();
						
						masterProductId = VendorArticleClsfn.getMasterVendorArticleId(connection, productId, null);
						
						ArrayList<Integer> childVaIds = VendorArticleClsfn.getChildVendorArticleIds(connection, productId, null);
						
						if(childVaIds != null)
						{
							childVendorArticleIds = new Integer[childVaIds.size()];
							int count = 0;
							for(Integer childVaId:childVaIds)
							{
								childVendorArticleIds[count++] = childVaId.intValue();
							}
						}
						
						isVariation = VendorArticle.isOption(connection, productId);
						optionSetName = VendorArticleClsfn.getOptionSetName(connection, productId);
						
						ArrayList<String> fullPathsAl = getProductFullPath(connection,productId);
						if(fullPathsAl != null)
						{
							fullPaths = new String[fullPathsAl.size()];
							int count = 0;
							for(String fullPath:fullPathsAl)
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
							website.releaseConnection(connection);
						}
						catch(Exception ee1){}
					}
					
					
					parentId = (Number)productData.get("parent_vendor_article_id");
					articleCode = (String)productData.get("vendor_article_code");
					quantity = (BigDecimal)productData.get("quantity");
					shortDescription = (String)productData.get("vendor_article_short_desc");
					longDescription = (String)productData.get("vendor_article_description");
					imageId = (Number)productData.get("blob_storage_id");
					productType = (Number)productData.get("article_type_domain_id");
					price = (BigDecimal)productData.get("price");
					orderTypeDomainId = (Number)productData.get("order_type_domain_id");
					
												
					if(productType.intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET)//SET
					{
						Triplet triplet = articleDetail.getArticleSetContentsCountPriceAndQuantity(productId);
						Number quant = (Number)triplet.get(1);
						itemCount = (Number)triplet.get(0);
						quantity = new BigDecimal(quant.intValue());
						rrp = (BigDecimal)triplet.get(2);
					}
					
					if(rrp.signum() == 0)
						rrp = price;
					
					BigDecimal discountPrice;
					if(basket != null)
					{
						//here we calculate the discounts for the product for the current user
						Triplet discount = basket.getDiscountSchemesForVendorArticle(productId, 1, rrp.floatValue(), rrp.floatValue(), productClassification);
						discountPrice = (BigDecimal)discount.get(2);
					}
					else
					{
						discountPrice = price;
					}
					
					if(discountPrice.intValue() != 0)
					    price = discountPrice;
					
					product.setQuantity(quantity.intValue());
					product.setLongDescription(longDescription);
					product.setParentProductId(parentId.intValue());
					product.setPrice(price.floatValue());
					product.setRrp(rrp.floatValue());
					product.setItemCount(itemCount.intValue());
					product.setProductType(productType.intValue());
					product.setProductCode(articleCode);
					product.setShortDescription(shortDescription);
					if(orderTypeDomainId != null)product.setOrderType(orderTypeDomainId.intValue());
					if(imageId != null)product.setImageId(imageId.intValue());
					product.setMasterProductId(masterProductId);
					product.setChildProductIds(childVendorArticleIds);
					product.setVariation(isVariation);
					product.setOptionSetName(optionSetName);
					product.setFullProductPathsArray(fullPaths);
					
					
					if(incImage)
					{
						product.setImage(articleDetail.getImage(imageId.intValue()));
					}
				}
				
			}
			catch(Exception e)
			{
				throw new WebServiceException(e);
			}
			
			return product;
		}
		
		
		/**
		 * Method that returns the current stock level value for a specified product
		 * @param vendorArticleId
		 * @return a integer representing the quantity value for the product ID provided
		 * @throws WebServiceException
		 */
		public int getProductQuantityUsingId(int vendorArticleId) throws WebServiceException
		{
			return  getProductQuantity("", false, vendorArticleId);
		}
		
		/**
		 * Method that returns the current stock level value for a specified product
		 * @param productCode
		 * @return a integer representing the quantity value for the product code provided
		 * @throws WebServiceException
		 */
		public int getProductQuantity(String productCode) throws WebServiceException
		{
			return getProductQuantity(productCode, false);
		}
		
		
		/**
		 * Method that returns the current stock level value for a specified product
		 * @param authToken
		 * @param productCode
		 * @return a integer representing the quantity value for the product code provided
		 * @throws WebServiceException
		 */
		public int getProductQuantity(String authToken, String productCode) throws WebServiceException
		{
			return getProductQuantity(authToken, productCode, false);
		}
		
		/**
		 * Method that returns the current stock level value for a specified product
		 * @param code - either the product code, or the bar code
		 * @param isBarcode - pass true if you are passing a bar code as a search key
		 * @return a integer representing the quantity value for the product
		 * @throws WebServiceException
		 */
		public int getProductQuantity(String code, boolean isBarcode) throws WebServiceException
		{
			return getProductQuantity("", code, isBarcode);
		}
		
		
		/**
		 * Method that returns the current stock level value for a specified product
		 * @param authToken
		 * @param code - either the product code, or the bar code
		 * @param isBarcode - pass true if you are passing a bar code as a search key
		 * @return a integer representing the quantity value for the product
		 * @throws WebServiceException
		 */
		public int getProductQuantity(String authToken, String code, boolean isBarcode) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    return getProductQuantity(code, isBarcode, 0);
		}
		
		private int getProductQuantity(String code, boolean isBarcode, int vendorArticleId) throws WebServiceException
		{
			
			int quantity = 0;
			String sql = "";
			boolean bindCode = false;
	
			sql = "select va.quantity + sum(case when adj.quantity is null then 0 else adj.quantity end), va.vendor_article_id  from vendor_article va   ";
			sql += "left outer join vendor_article_stock_adj adj on adj.vendor_article_id = va.vendor_article_id  ";
			sql += "where ";
			
			if(vendorArticleId > 0)
				sql += " va.vendor_article_id = " + vendorArticleId;
			else if(isBarcode)
			{
				sql += " va.barcode = ?";
				bindCode = true;
			}
			else
			{
				sql += " va.vendor_article_code = ?";
				bindCode = true;
			}
			sql += " group by va.vendor_article_id, va.quantity";
	
			Connection connection = null;
			PreparedStatement pstmt = null;
			Statement stmt = null;
			ResultSet rs = null;
			
			try
			{
				connection = website.getConnection();
				pstmt = connection.prepareStatement(sql);
				if(bindCode)
					pstmt.setString(1, code);
				rs = pstmt.executeQuery();
				
				if(rs.next())
				{
					quantity = rs.getInt(1);
					vendorArticleId = rs.getInt(2);
				}
				else
				{
					throw new WebServiceException("product could not be found");
				}
				
				rs.close();
				
				if(vendorArticleId > 0)
				{
					BigDecimal overrideQuantity = new BigDecimal(0);
	                String sql2 = "select max(vac.override_quantity)  from vendor_article_clsfn vac  ";
	                sql2 += "where vac.vendor_article_id2 = ";
	                sql2 += vendorArticleId;
	                
	                stmt = connection.createStatement();
	                rs = stmt.executeQuery(sql2);
	                
	                if(rs.next())
	                {
	                	overrideQuantity = new BigDecimal(rs.getFloat(1)).setScale(2, BigDecimal.ROUND_HALF_EVEN);
	                	boolean condition1 = (overrideQuantity != null & overrideQuantity.doubleValue() != 0);
	                	double quantityToUse = condition1 ? (quantity - overrideQuantity.doubleValue()):quantity;
	                	quantity = (int)quantityToUse;
	                }
			
					
				}
				
			}
			catch(Exception e)
			{
				throw new WebServiceException(e.getMessage(),e);
			}
			finally
            {
        	
                if(pstmt != null)
                {
                    try
                    {
                        pstmt.close();
                    }
                    catch(SQLException e){}
                }
                
                if(stmt != null)
                {
                    try
                    {
                        stmt.close();
                    }
                    catch(SQLException e){}
                }
                
                website.releaseConnection(connection);
                
            }
			
			return quantity;
		}
		
		/**
		 * This method returns all of the product information for which a product code matches the filter string passed
		 * @param productCode - the search criteria
		 * @param incImage - pass true if you wish the product object to contain the image BLOB
		 * @return list of products objects
		 * @throws WebServiceException
		 */
		public Product[] searchByProductCode(String productCode, boolean incImage) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return searchByProductCode("", productCode, incImage);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		
		/**
		 * This method returns all of the product information for which a product code matches the filter string passed
		 * @param authToken
		 * @param productCode - the search criteria
		 * @param incImage - pass true if you wish the product object to contain the image BLOB
		 * @return list of products objects
		 * @throws WebServiceException
		 */
		public Product[] searchByProductCode(String authToken, String productCode, boolean incImage) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
		    Connection connection = null;
		    Product[] products = null;
		    
			try
			{
			    connection = website.getConnection();
				products = searchByProductCode(authToken, productCode, incImage, connection);
				
			}
			catch(SQLException e)
			{
				throw new WebServiceException(e.getMessage(),e);
			}
			finally
			{
				if(connection != null)
				    website.releaseConnection(connection);
			}
			
			return products;
		}
		
		private Product[] searchByProductCode(String authToken, String productCode, boolean incImage, Connection connection) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
			String whereClause = "where vendor_article_code like '%" + escapeSql(productCode) + "%'";
			List<Product> products;
			
			try
			{
				Vector dataVector = website.getPersistenceManager().getVendorArticle().getRows(connection, whereClause);
				
				products = new ArrayList<Product>();
				for(Object obj: dataVector)
				{
					Number productId = new Integer(0);
					Hashtable productData = (Hashtable)obj;
					String alias = website.getPersistenceManager().getVendorArticle().getAlias();
					
					productId = (Number)productData.get(alias + "." + "vendor_article_id" );
					if(productId != null)
					{
						int id = productId.intValue();
						Product product = getProduct(authToken,id,incImage);
						products.add(product);
					}
				}
			}
			catch(SQLException e)
			{
				throw new WebServiceException("unable to retrieve the data from the database",e);
			}
			
			return products.toArray(new Product[products.size()]);
		}
		
		
		/**
		 * This method returns the last time the POS database was modified, so that the Web site can ascertain if it needs to update itself
		 * @return the time the last change was made to the POS database in the form of the traditional time method (the number of milliseconds since Jan. 1, 1970, midnight GMT.) 
		 * @throws WebServiceException
		 */
		public long getLastUpdated() throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return getLastUpdated("");
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		
		/**
		 * This method returns the last time the POS database was modified, so that the Web site can ascertain if it needs to update itself
		 * @param authToken - authentication token supplied by the POS
		 * @return the time the last change was made to the POS database in the form of the traditional time method (the number of milliseconds since Jan. 1, 1970, midnight GMT.) 
		 * @throws WebServiceException
		 */
		public long getLastUpdated(String authToken) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
			long lastUpdated = 0;
			
			try
			{
				lastUpdated = website.getUploadTimestampTime();
			}
			catch(SQLException e)
			{
				throw new WebServiceException("unable to retrieve the data from the database",e);
			}
			
			return lastUpdated;
		}
		
		
		private static Address getLatestAddressByTypes(Customer customer, Integer[] addressTypes)
		{
			Address address = null;
			long lastModified = 0;
			Address[] addresses = customer.getAddresses();
			if(addresses != null)
			{
				for(int addressType:addressTypes)
				{
					for(Address thisAddress:addresses)
					{
						AddressType[] types = thisAddress.getAddressTypes();
						if(types != null)
							for(AddressType thisAddressType: types)
							{
								if(thisAddressType.getId() == addressType && thisAddressType.getLastUpdated() >= lastModified)
								{
									lastModified = thisAddressType.getLastUpdated();
									address = thisAddress;
								}
							}
					}
				}
			}
			
			return address;
		}
		
		
		public Address[] getAddresses(int customerId) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				return getAddresses("",customerId);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * Returns all addresses for the customer from the POS
		 * @param authToken - authentication token supplied by the POS
		 * @param customerId - the customer ID
		 * @throws WebServiceException
		 */
		public Address[] getAddresses(String authToken, int customerId) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
		    Connection connection = null;
		    Address[] addresses = null;
		    
			try
			{
			     connection = website.getConnection();
				addresses = getAddresses(authToken,customerId,connection);
			}
			catch(SQLException e)
			{
				throw new WebServiceException(e.getMessage(),e);
			}
			finally
			{
				if(connection != null)
				    website.releaseConnection(connection);
			}
			
			return addresses;
		}
		
		private Address[] getAddresses(String authToken, int customerId, Connection connection) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
		    Map<Number,Address> addresses = null;
			
			try
			{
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
			
				if(addressDataSet.size() > 0)
				{
					addresses = new HashMap<Number,Address>();
					AddressType[] addressTypes = getAddressTypes(authToken,connection);
					Map<Integer,AddressType> addressTypeMap = new HashMap<Integer,AddressType>();
					
					for(AddressType type: addressTypes)
					{
						addressTypeMap.put(type.getId(), type);
					}
					
					for(Object obj: addressDataSet)
					{
						Address address = new Address();
						Hashtable addressClsfnData = (Hashtable)obj;
						
						if(addressClsfnData != null)
						{
							Object temp = null;
							String alias = addressClsfn.getAlias();
							Number addressId = new Integer(0); 
							Number addressTypeId = new Integer(0);
							Timestamp addressTypeUpdatedOn = new Timestamp(0);
							
							temp = addressClsfnData.get(alias + "." + "address_id");
							if(temp != null)
							{
								addressId = (Number)temp;
								temp = null;
							}
							
							temp = addressClsfnData.get(alias + "." + "address_type_domain_id");
							if(temp != null)
							{
								addressTypeId = (Number)temp;
								temp = null;
							}
							
							temp = addressClsfnData.get(alias + ".updated_on");
							if(temp != null)
							{
								addressTypeUpdatedOn = (Timestamp)temp;
								temp = null;
							}
							
							AddressType tempAddressType = addressTypeMap.get(addressTypeId);
							AddressType addressType  = new AddressType();
							
							addressType.setDescription(tempAddressType.getDescription());
							addressType.setId(tempAddressType.getId());
							addressType.setLastUpdated(addressTypeUpdatedOn.getTime());
							
							if(addressId.intValue() > 0)
							{
								if(!addresses.containsKey(addressId))
								{
									Hashtable addressData = website.getPersistenceManager().getAddress().getRow(connection, addressId.intValue());
									
									String line1 = "";
									String line2 = "";
									String city = "";
									String county = "";
									String country = "";
									String postCode = "";
									String telephone = "";
									String instructions = "";
									Number carriageRegion = new Integer(0);
									
									if(addressData != null)
									{
										alias = website.getPersistenceManager().getAddress().getAlias();
										
										temp = addressData.get(alias + "." + "address_line1");
										if(temp != null)
										{
											line1 = (String)temp;
											temp = null;
										}
										
										temp = addressData.get(alias + "." + "address_line2");
										if(temp != null)
										{
											line2 = (String)temp;
											temp = null;
										}
										
										temp = addressData.get(alias + "." + "address_line3");
										if(temp != null)
										{
											city = (String)temp;
											temp = null;
										}
										
										temp = addressData.get(alias + "." + "county");
										if(temp != null)
										{
											county = (String)temp;
											temp = null;
										}
										
										temp = addressData.get(alias + "." + "country");
										if(temp != null)
										{
											country = (String)temp;
											temp = null;
										}
										
										temp = addressData.get(alias + "." + "telephone");
										if(temp != null)
										{
											telephone = (String)temp;
											temp = null;
										}
										
										temp = addressData.get(alias + "." + "carriage_region_domain_id");
										if(temp !=null)
										{
											carriageRegion = (Number)temp;
											temp = null;
										}
										
										temp = addressData.get(alias + "." + "post_code");
										if(temp !=null)
										{
											postCode = (String)temp;
											temp = null;
										}
										
										temp = addressData.get(alias + "." + "special_instructions");
										if(temp !=null)
										{
											instructions = (String)temp;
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
									address.setAddressTypes(new AddressType[] {addressType});
									
									addresses.put(addressId, address);
								}
								else
								{
									address = addresses.get(addressId);
									AddressType[] existingTypes = address.getAddressTypes();
									AddressType[] newTypes = new AddressType[existingTypes.length + 1];
									
									for(int j = 0;j < existingTypes.length;++j)
									{
										newTypes[j] = existingTypes[j];
									}
									
									newTypes[existingTypes.length] = addressType;
									address.setAddressTypes(newTypes);
								}
							}
						}
					}
				}
				
			}
			catch(Exception e)
			{
			    website.writeToLog(e);
				throw new WebServiceException(e);
			}
			
			if(addresses == null)
				return new Address[0];
			
			return addresses.values().toArray(new Address[addresses.values().size()]);
			
		}

		
		/**
		 * Updates the status of an order in the POS.
		 * @param orderId - the ID of the order within the POS transaction
		 * @param statusCode - the OrderTrackingType ID from the DomainData table in the POS DB, a list can be obtained using the getOrderStatusCodes method
		 * @throws WebServiceException
		 */
		public void updateOrder(int orderId, int statusCode) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				updateOrder("",orderId, statusCode);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * Updates the status of an order in the POS.
		 * @param authToken - authentication token supplied by the POS
		 * @param orderId - the POS ID of the order in question
		 * @param statusCode - the OrderTrackingType ID from the DomainData table in the POS DB, a list can be obtained using the getOrderStatusCodes method
		 * @throws WebServiceException
		 */
		public void updateOrder(String authToken, int orderId, int statusCode) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
			Connection connection = null;
			try
			{
				
                connection = website.getConnection();
                if(orderId == 0 || statusCode == 0)
				{
					throw new WebServiceException("Order Id and status Code must be greater than 0");
				}
				
				OrderTracking ot = new OrderTracking(website.getPersistenceManager());
				ot.promote(connection,orderId,statusCode);
			}
			catch(Exception e)
			{
				throw new WebServiceException(e);
			}
			finally
            {
                if(connection != null)
                    website.releaseConnection(connection);
            }
			
		}

		
		/**
		 * A private method used to loop through the products and add them to the basket
		 * @param basket the basket that the products must be added to
		 * @param products the products to be added to the basket
		 * @param connection reusing connections with the database
		 * @param session the user session
		 * @param totalPrice could be 0f, if so the amount is calculated
		 * @param emailAddress the customers email address
		 * @param orderStatusCode if the order status is paid the payment processing and notification are performed
		 * @param deliveryCharge the delivery charge added to the total for the payment notification
		 * @return the basket transaction ID
		 * @throws Exception
		 */
		 private int addToBasket(ShoppingBasket basket, Product[] products, Connection connection, UserSession session, float totalPrice, String emailAddress, int orderStatusCode, float deliveryCharge) throws Exception
		{
			int itemCount = 0;
			boolean addPrice = false;
			if(totalPrice == 0.00f)
			{
				addPrice = true;
			}
			
			for(Product product: products)
			{
				itemCount += product.getQuantity();
				
				int productId = product.getProductId();
				if(productId==0)
				{
					productId = getProductId(product.getProductCode(),product.getId());
				}
				if(productId==0)
				{
					productId = getProductId(product.getBarCode());
				}
				int parentProductId = getProductId(product.getParentProductCode(),product.getParentProductId());
				
				int productClsfnId = getProductClsfnId(productId,parentProductId);
				
				String message = product.getMessage();
				if(message == null)
					message = "";
				
				int wrappingType = product.getWrappingType();
				
				if(wrappingType == 0)
					wrappingType = WRAPPING_TYPE;
				
				int messageType = product.getMessageType();

				if(messageType == 0)
					messageType = MESSAGE_TYPE;
				
				float unitPrice = product.getPrice();
				if(unitPrice == 0f)
				{
					if(product.getQuantityPrice() == 0f)
					{
						unitPrice = VendorArticle.getMainPrice(connection, productId).floatValue();
					}
					else
					{
						unitPrice = new BigDecimal(((new BigDecimal(product.getQuantityPrice())).setScale(2,BigDecimal.ROUND_HALF_EVEN)).floatValue() / product.getQuantity()).setScale(2,BigDecimal.ROUND_HALF_EVEN).floatValue();
					}
				}
				
				basket.add(connection, -1,parentProductId,productId,productClsfnId,product.getQuantity(),unitPrice,wrappingType,product.getWrappingPrice(),messageType,message,product.getMessagePrice());
				
				if(addPrice)
				{
					if(product.getQuantityPrice() == 0f)
					{
						totalPrice+= (((new BigDecimal(product.getPrice())).setScale(2,BigDecimal.ROUND_HALF_EVEN)).floatValue() * product.getQuantity()) + (((new BigDecimal(product.getWrappingPrice())).setScale(2,BigDecimal.ROUND_HALF_EVEN)).floatValue() + ((new BigDecimal(product.getMessagePrice())).setScale(2,BigDecimal.ROUND_HALF_EVEN)).floatValue());
					}
					else
					{
						totalPrice+= (((new BigDecimal(product.getQuantityPrice())).setScale(2,BigDecimal.ROUND_HALF_EVEN)).floatValue() + (((new BigDecimal(product.getWrappingPrice())).setScale(2,BigDecimal.ROUND_HALF_EVEN)).floatValue() + ((new BigDecimal(product.getMessagePrice())).setScale(2,BigDecimal.ROUND_HALF_EVEN)).floatValue()));
					}
							
				}
			}
			
			int cartId = basket.getTransactionId();
			if(orderStatusCode == OrderTracking.TYPE_PAYMENT_AUTHORISED)
			{
				basket.performPrePaymentProcessing(connection, cartId);
				String description = itemCount + " item" + (itemCount > 1?"s":"") + " from " + website.getWebsiteName();
				
				session.actionNotification(connection, "protx", new BigDecimal(totalPrice + deliveryCharge), new Integer(cartId), true, true, (new Integer(cartId)).toString(), emailAddress, new PrintWriter(System.out), HTMLHelper.getRequest(website), description, null, false, this.websiteURL, this.orderTrackingLink, this.cardTypeDescription,true);
			}
			
			return cartId;
		}
		
		
		/**
		 * Submit tokens from the payment gateway API calls after authorisation, this is used as proof of payment for the orders in the POS
		 * @param p_tokens Object containing proof of payment from the Payment process
		 * @throws WebServiceException
		 */
		public void addPaymentTokens(PaymentTokens p_tokens) throws WebServiceException
		{
			if(website.getTestMode().equals("100"))
			{
				addPaymentTokens("",p_tokens);
			}
			else
			{
				throw new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!");
			}
		}
		
		/**
		 * Submit tokens from the payment gateway API calls after authorisation, this is used as proof of payment for the orders in the POS
		 * @param authToken - authentication token supplied by the POS
		 * @param p_tokens
		 * @throws WebServiceException
		 */
		public void addPaymentTokens(String authToken, PaymentTokens p_tokens) throws WebServiceException
		{
		    if(!clientAuthenticate(authToken))
		        throw new WebServiceException("Invalid authentication token. Access Denied");
		    
			Connection connection = null;
			Statement stmt = null;
			PreparedStatement pstmt = null;
			
			String sql = null;
			
			try
			{
				connection = website.getConnection();
				
				
				sql = "select ac.activity_id from activity_clsfn ac";
				sql += " where activity_clsfn_domain_id=" + 1702 + " and activity_type_domain_id=" + 1603;
				sql += " and object_id=" + p_tokens.getTransactionId();
				
				stmt = connection.createStatement();
				
				ResultSet rs = stmt.executeQuery(sql);
				
				if(rs.next())
				{
					int activityId = rs.getInt(1);
					sql = "update activity set description = ? where activity_id = ?";
					pstmt = connection.prepareStatement(sql);
					pstmt.setInt(2, activityId);
					boolean condition1 = (website.getPersistenceManager().getSystemOption().getValueBoolean("[ConfigurationOptions, Security, AllowWebOrderProtxEncrypt]"));
					if(condition1)
					{
						String str = null;
						try
						{
							str = new String(Security.multiPlatformEncrypt(p_tokens.getPaymentTokens().getBytes()));
						}
						catch(Exception e)
						{
							e.printStackTrace();
							
						}
						if(str != null)
						{
							pstmt.setString(1, str);
						}
						
					}
					else
					{
						pstmt.setString(1, p_tokens.getPaymentTokens());
					}
					
					
					pstmt.executeUpdate();
				}
				else
				{
					int activity_id = 0;
					sql = "insert into activity(site_id,description) values (";
					sql += Site.DEFAULT_INTERNET_SITE_ID + ", ? )";
					
					
					pstmt = connection.prepareStatement(sql);
					String str = null;
					try
					{
						str = new String(Security.multiPlatformEncrypt(p_tokens.getPaymentTokens().getBytes()));
					}
					catch(Exception e)
					{
						e.printStackTrace();
						
					}
					if(str != null)
					{
						pstmt.setString(1, str);
					}

					
					pstmt.executeUpdate();
					
					sql = "insert into activity_clsfn (activity_id,object_id,activity_type_domain_id,activity_clsfn_domain_id)";
					sql += "values (LAST_INSERT_ID(),";
					sql += p_tokens.getTransactionId() + ",";
					sql += 1603 + ",";
					sql += 1702 + ")";
					
					stmt.executeUpdate(sql);
					
				}
						
			}
			catch (SQLException e)
			{
				throw new WebServiceException(e.getMessage(),e);
			}
			finally
			{
				try
				{
					if(stmt!=null)
					{
						stmt.close();
						stmt=null;
					}
					if(pstmt!=null)
					{
						pstmt.close();
						pstmt=null;
					}
				}
				catch (SQLException e)
				{
					e.printStackTrace();
				}
				if(connection != null)
				    website.releaseConnection(connection);
			}
		
		}
		
    		
        public WebSite getWebsite()
        {
            return website;
        }
    
        public void setWebsite(WebSite website)
        {
            this.website = website;
        }
		


		private boolean clientAuthenticate(String authToken) throws WebServiceException
		{
		    File file = null;
		    try
			{
				if(website.getTestMode().equals("100"))
				{
					return true;
				}
				
				//the token names a key file, so it must not leave the key directory
				if(authToken != null && (authToken.contains("/") || authToken.contains("\\")))
					return false;
				
				file = new File("../key/" + authToken + ".key");
				website.writeToLog(website.getTestMode() + "  key for: " + file.getParentFile().getAbsolutePath() + "   " + website.getWebSitePath());
				if(!file.exists())
					return false;
			}
			catch(Exception e)
			{
			    throw new WebServiceException("Access denied. No key for: " + file.getAbsolutePath() + "   " + website.getWebSitePath(),e);
			}
			
			return true;
		}
		
		

		public boolean isAllowRetrievalOfImages()
		{
			return allowRetrievalOfImages;
		}

		public void setAllowRetrievalOfImages(boolean allowRetrievalOfImages)
		{
			this.allowRetrievalOfImages = allowRetrievalOfImages;
		}


		public boolean isAllowRetrievalOfFullText()
		{
			return allowRetrievalOfFullText;
		}

		public void setAllowRetrievalOfFullText(boolean allowRetrievalOfFullText)
		{
			this.allowRetrievalOfFullText = allowRetrievalOfFullText;
		}
		
		
		public String helloWorld()
		{
			return "Hello World, the time is now " + new Date();
		}
		
		
		public Pair getPairTestProducts()
		{
			Pair pair = null;
			Connection conn = null;
			Statement stmt = null;
			try
			{
				conn=website.getConnection();
				String sql = "select vendor_article_code from vendor_article where vendor_article_code is not null and quantity > 0 limit 2";
				stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				String code1 = null;
				String code2 = null;
				
				if(rs.next())
				{
					code1 = rs.getString(1);
					code2 = code1;
				}
				if(rs.next())
				{
					code2 = rs.getString(1);
				}
				
				pair = new Pair(code1,code2);
			}
			catch(Exception ee)
			{
				website.writeToLog(ee);
			}
		    finally
            {
        	    
		        if(stmt != null)
	            {
	                try
	                {
	                    stmt.close();
	                }
	                catch(SQLException e){}
	            }
		        website.releaseConnection(conn);
                
            }
			return pair;
		}
		
		private Date getLastRequestDate()
		{
			return getLastRequestDate("ws_lastrequest");
		}
		
		private Date getLastRequestDate(String createdByToken)
		{
			
		    GregorianCalendar gc = new GregorianCalendar();
			gc.set(GregorianCalendar.YEAR,2001);
			Date lastDate = new Date(gc.getTimeInMillis());
			Connection conn = null;
			Statement stmt = null;
			try
			{
				conn=website.getConnection();
				String sql = "select updated_on from last_upload where created_by = '" + createdByToken + "'";
				stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				Timestamp ts = null;
				
				if(rs.next())
				{
					ts = rs.getTimestamp(1);
					lastDate = new Date(ts.getTime());
				}
			}
			catch(Exception ee)
			{
				website.writeToLog(ee);
			}
			finally
            {
                if(stmt != null)
                {
                    try
                    {
                        stmt.close();
                    }
                    catch(SQLException e){}
                }
                
                website.releaseConnection(conn);
                
            }
			
			return lastDate;
		}
		
		private void setLastRequestDate(Date lastRequestDate)
		{
			setLastRequestDate(lastRequestDate,"ws_lastrequest");
		}
		
		
		private void setLastRequestDate(Date lastRequestDate, String createdByToken)
		{
			
		    Connection conn = null;
			Statement stmt = null;
			PreparedStatement pstmt = null;
			
		    try
			{
				conn=website.getConnection();
				String sql = "select updated_on from last_upload where created_by = '" + createdByToken + "'";
				stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				boolean exists = false;
				
				if(rs.next())
				{
					exists = true;
				}
				
				if(exists)
				{
					sql = "update last_upload set updated_on = ? where created_by = '" + createdByToken + "'";
				}
				else
				{
					sql = "insert into last_upload (updated_on,created_by) values (?,'" + createdByToken + "')";
				}
						
				pstmt = conn.prepareStatement(sql);
				pstmt.setTimestamp(1, new Timestamp(lastRequestDate.getTime()));
				pstmt.executeUpdate();
				conn.commit();
			}
			catch(Exception ee)
			{
				try{conn.rollback();}
				catch(Exception e){}
				
				website.writeToLog(ee);
			}
			finally
            {
                if(stmt != null)
                {
                    try
                    {
                        stmt.close();
                    }
                    catch(SQLException e){}
                }
                
    			if(pstmt != null)
				{
					try
					{
					    pstmt.close();
					}
					catch(SQLException e){}
				}
    			
                website.releaseConnection(conn);
            }
		}
		
		
		
		public String getProductIdsChangedSinceLastRequest() throws WebServiceException
		{
			return getProductIdsChangedSinceLastRequest(false);
		}
		
		
		public String getProductIdsChangedSinceLastRequest(boolean leafOnly) throws WebServiceException
		{
			Date lastDate = getLastRequestDate();
			Date nowDate = new Date();
			String csvProductIds = getProductIdsChangedSinceLastRequest(lastDate,leafOnly);
			
			setLastRequestDate(nowDate);
			return csvProductIds;
		}
		
		public String getProductIdsChangedSinceLastRequest(String lastRequestDateStr) throws WebServiceException
		{
			return getProductIdsChangedSinceLastRequest(lastRequestDateStr,false);
		}
		
		public String getProductIdsChangedSinceLastRequest(String lastRequestDateStr, boolean leafOnly) throws WebServiceException
		{
			Date lastRequestDate = null;
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			try
			{
				lastRequestDate = sdf.parse(lastRequestDateStr);
			}
			catch(ParseException e)
			{
				lastRequestDate = null;
				try{website.writeToLog(e);}
				catch(Exception ee){}
			}
			
			if(lastRequestDate == null)
				throw new WebServiceException("Invalid date format, use dd/MM/yyyy HH:mm (e.g. \"23/07/2009 12:20\")");
			
			return getProductIdsChangedSinceLastRequest(lastRequestDate,leafOnly);
		}
		
		public String getProductIdsChangedSinceLastRequest(Date lastRequestDate) throws WebServiceException
		{
			return getProductIdsChangedSinceLastRequest(lastRequestDate,false);
		}
		
		public String getProductIdsChangedSinceLastRequest(Date lastRequestDate, boolean leafOnly) throws WebServiceException
		{
			String csvProductIds = "";
			
			Connection conn = null;
			Statement stmt = null;
			PreparedStatement pstmt = null;
			
			ResultSet rs = null;
			
			try
			{
				conn = website.getConnection();
				
				String sql = "select va.vendor_article_id from vendor_article va where va.updated_on > ?";
				
				if(leafOnly)
					sql = "select va.vendor_article_id from vendor_article va, master_article_index mai where mai.vendor_article_id = va.vendor_article_id and mai.cache_is_leaf = 1 and va.updated_on > ?";
				
				pstmt = conn.prepareStatement(sql);
				pstmt.setTimestamp(1, new Timestamp(lastRequestDate.getTime()));
				
				rs = pstmt.executeQuery();
				
				while(rs.next())
				{
					if(!csvProductIds.equals(""))
						csvProductIds = csvProductIds + ",";
					
					csvProductIds = csvProductIds + rs.getInt(1);
				}
				
				conn.commit();
				return csvProductIds;
				
			}
			catch(Exception ee)
			{
				try{conn.rollback();}
				catch(Exception e){}
				website.writeToLog(ee);
				throw new WebServiceException(ee.getMessage());
			}
			finally
            {
                if(stmt != null)
                {
                    try
                    {
                        stmt.close();
                    }
                    catch(SQLException e){}
                }
                
    			if(pstmt != null)
				{
					try
					{
					    pstmt.close();
					}
					catch(SQLException e){}
				}
    			
                website.releaseConnection(conn);
                
            }
		}
		
		public String getProductCodesChangedSinceLastRequest() throws WebServiceException
		{
			return getProductCodesChangedSinceLastRequest(false);
		}
		
		public String getProductCodesChangedSinceLastRequest(boolean leafOnly) throws WebServiceException
		{
			Date lastDate = getLastRequestDate();
			Date nowDate = new Date();
			String csvProductCodes = getProductCodesChangedSinceLastRequest(lastDate,leafOnly);
			
			setLastRequestDate(nowDate);
			return csvProductCodes;
		}
		
		public String getProductCodesChangedSinceLastRequest(String lastRequestDateStr) throws WebServiceException
		{
			return getProductCodesChangedSinceLastRequest(lastRequestDateStr,false);
		}
		
		public String getProductCodesChangedSinceLastRequest(String lastRequestDateStr, boolean leafOnly) throws WebServiceException
		{
			Date lastRequestDate = null;
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			try
			{
				lastRequestDate = sdf.parse(lastRequestDateStr);
			}
			catch(ParseException e)
			{
				lastRequestDate = null;
				try{website.writeToLog(e);}
				catch(Exception ee){}
			}
			
			if(lastRequestDate == null)
				throw new WebServiceException("Invalid date format, use dd/MM/yyyy HH:mm (e.g. \"23/07/2009 12:20\")");
			
			return getProductCodesChangedSinceLastRequest(lastRequestDate,leafOnly);
		}
		
		public String getProductCodesChangedSinceLastRequest(Date lastRequestDate) throws WebServiceException
		{
			return getProductCodesChangedSinceLastRequest(lastRequestDate,false);
		}
		
		public String getProductCodesChangedSinceLastRequest(Date lastRequestDate, boolean leafOnly) throws WebServiceException
		{
			String csvProductCodes = "";
			
			Connection conn = null;
			Statement stmt = null;
			PreparedStatement pstmt = null;
			
			ResultSet rs = null;
			
			try
			{
				conn = website.getConnection();
				
				String sql = "select va.vendor_article_code from vendor_article va where va.updated_on > ?";
				
				if(leafOnly)
					sql = "select va.vendor_article_code from vendor_article va, master_article_index mai where mai.vendor_article_id = va.vendor_article_id and mai.cache_is_leaf = 1 and va.updated_on > ?";
				
				pstmt = conn.prepareStatement(sql);
				pstmt.setTimestamp(1, new Timestamp(lastRequestDate.getTime()));
				
				rs = pstmt.executeQuery();
				
				while(rs.next())
				{
					if(!csvProductCodes.equals(""))
						csvProductCodes = csvProductCodes + ",";
					
					csvProductCodes = csvProductCodes + rs.getString(1);
				}
				
				conn.commit();
				return csvProductCodes;
				
			}
			catch(Exception ee)
			{
				try{conn.rollback();}
				catch(Exception e){}
				
				website.writeToLog(ee);
				throw new WebServiceException(ee.getMessage());
			}
			finally
            {
                if(stmt != null)
                {
                    try
                    {
                        stmt.close();
                    }
                    catch(SQLException e){}
                }
                
    			if(pstmt != null)
				{
					try
					{
					    pstmt.close();
					}
					catch(SQLException e){}
				}
    			
                website.releaseConnection(conn);
                
            }
		}
		
		public String getProductCategoryStructureChangedSinceLastRequest() throws WebServiceException
		{
			Date lastDate = getLastRequestDate("ws_lastcatrequest");
			Date nowDate = new Date();
			String csvProductIds = getProductCategoryStructureChangedSinceLastRequest(lastDate);
			
			setLastRequestDate(nowDate,"ws_lastcatrequest");
			return csvProductIds;
		}
		
		public String getProductCategoryStructureChangedSinceLastRequest(String lastRequestDateStr) throws WebServiceException
		{
			Date lastRequestDate = null;
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			try
			{
				lastRequestDate = sdf.parse(lastRequestDateStr);
			}
			catch(ParseException e)
			{
				lastRequestDate = null;
				try{website.writeToLog(e);}
				catch(Exception ee){}
			}
			
			if(lastRequestDate == null)
				throw new WebServiceException("Invalid date format, use dd/MM/yyyy HH:mm (e.g. \"23/07/2009 12:20\")");
			
			return getProductCategoryStructureChangedSinceLastRequest(lastRequestDate);
		}
		
		public String getProductCategoryStructureChangedSinceLastRequest(Date lastRequestDate) throws WebServiceException
		{
			String csvCategoryStructure = "";
			
			Connection conn = null;
			Statement stmt = null;
			PreparedStatement pstmt = null;
			
			ResultSet rs = null;
			
			try
			{
				conn = website.getConnection();
				
				String sql = "select va.vendor_article_id, case when va.vendor_article_code is null then '' else va.vendor_article_code end, a1.article_type_domain_id, ";
					sql += " \tCONCAT( "; 
				    sql += "     case when va9.short_description is null then '' else CONCAT(va9.short_description, '->') end, ";
				    sql += "     case when va8.short_description is null then '' else CONCAT(va8.short_description, '->') end,  ";
				    sql += "     case when va7.short_description is null then '' else CONCAT(va7.short_description, '->') end,  ";
				    sql += "     case when va6.short_description is null then '' else CONCAT(va6.short_description, '->') end,  ";
				    sql += "     case when va5.short_description is null then '' else CONCAT(va5.short_description, '->') end,  ";
				    sql += "     case when va4.short_description is null then '' else CONCAT(va4.short_description, '->') end,  ";
				    sql += "     case when va3.short_description is null then '' else CONCAT(va3.short_description, '->') end,  ";
				    sql += "     case when va2.short_description is null then '' else CONCAT(va2.short_description, '->') end,  ";
				    sql += "     case when va1.short_description is null then '' else CONCAT(va1.short_description, '->') end, ";
				    sql += "    va.short_description ) ";
					sql += " from vendor_article va inner join article a1 on a1.article_id = va.article_id ";
					sql += " left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id left outer join vendor_article va1 on va1.vendor_article_id = vac1.vendor_article_id1 ";
					sql += " left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 left outer join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id1 ";
					sql += " left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 left outer join vendor_article va3 on va3.vendor_article_id = vac3.vendor_article_id1 ";
					sql += " left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1 left outer join vendor_article va4 on va4.vendor_article_id = vac4.vendor_article_id1 ";
					sql += " left outer join vendor_article_clsfn vac5 on vac5.vendor_article_id2 = vac4.vendor_article_id1 left outer join vendor_article va5 on va5.vendor_article_id = vac5.vendor_article_id1 ";
					sql += " left outer join vendor_article_clsfn vac6 on vac6.vendor_article_id2 = vac5.vendor_article_id1 left outer join vendor_article va6 on va6.vendor_article_id = vac6.vendor_article_id1 ";
					sql += " left outer join vendor_article_clsfn vac7 on vac7.vendor_article_id2 = vac6.vendor_article_id1 left outer join vendor_article va7 on va7.vendor_article_id = vac7.vendor_article_id1 ";
					sql += " left outer join vendor_article_clsfn vac8 on vac8.vendor_article_id2 = vac7.vendor_article_id1 left outer join vendor_article va8 on va8.vendor_article_id = vac8.vendor_article_id1 ";
					sql += " left outer join vendor_article_clsfn vac9 on vac9.vendor_article_id2 = vac8.vendor_article_id1 left outer join vendor_article va9 on va9.vendor_article_id = vac9.vendor_article_id1 ";
					sql += " where (vac1.updated_on > ?) ";
					sql += "  or (vac2.updated_on > ?)";
					sql += "  or (vac3.updated_on > ?)";
					sql += "  or (vac4.updated_on > ?)";
					sql += "  or (vac5.updated_on > ?)";
					sql += "  or (vac6.updated_on > ?)";
					sql += "  or (vac7.updated_on > ?)";
					sql += "  or (vac8.updated_on > ?)";
					sql += "  or (vac9.updated_on > ?) ";
				
				pstmt = conn.prepareStatement(sql);
				pstmt.setTimestamp(1, new Timestamp(lastRequestDate.getTime()));
				pstmt.setTimestamp(2, new Timestamp(lastRequestDate.getTime()));
				pstmt.setTimestamp(3, new Timestamp(lastRequestDate.getTime()));
				pstmt.setTimestamp(4, new Timestamp(lastRequestDate.getTime()));
				pstmt.setTimestamp(5, new Timestamp(lastRequestDate.getTime()));
				pstmt.setTimestamp(6, new Timestamp(lastRequestDate.getTime()));
				pstmt.setTimestamp(7, new Timestamp(lastRequestDate.getTime()));
				pstmt.setTimestamp(8, new Timestamp(lastRequestDate.getTime()));
				pstmt.setTimestamp(9, new Timestamp(lastRequestDate.getTime()));
				
				rs = pstmt.executeQuery();
				
				while(rs.next())
				{
					int vaId = rs.getInt(1);
					String vaCode = rs.getString(2);
					int articleTypeDomainId = rs.getInt(3);
					String fullPath = rs.getString(4);
					
					vaCode = vaCode.replace(",", " ");
					fullPath = fullPath.replace(",", " ");
					
					String record = vaId + "::" + vaCode + "::" + articleTypeDomainId + "::" + fullPath;
					if(!csvCategoryStructure.equals(""))
						csvCategoryStructure = csvCategoryStructure + ",";
					
					csvCategoryStructure = csvCategoryStructure + record;
				}
				
				conn.commit();
				return csvCategoryStructure;
				
			}
			catch(Exception ee)
			{
				try{conn.rollback();}
				catch(Exception e){}
				
				website.writeToLog(ee);
				throw new WebServiceException(ee.getMessage());
			}
			finally
            {
                if(stmt != null)
                {
                    try
                    {
                        stmt.close();
                    }
                    catch(SQLException e){}
                }
                
    			if(pstmt != null)
				{
					try
					{
					    pstmt.close();
					}
					catch(SQLException e){}
				}
    			
                website.releaseConnection(conn);
                
            }
		}
		
		
		/**
		 * Retrieves the full path in the product hierarchy for a given product
		 * @param conn - connection to the DB
		 * @param vendorArticleId - the product in question
		 * @return the full paths of the product, with levels separated by '->'
		 * @throws WebServiceException
		 */
		public ArrayList<String> getProductFullPath(Connection conn, int vendorArticleId) throws WebServiceException
		{
			ArrayList<String> fullPaths = new ArrayList<String>();
			Statement stmt = null;
			
			try
			{
				String sql = "select va.vendor_article_id, case when va.vendor_article_code is null then '' else va.vendor_article_code end, a1.article_type_domain_id, ";
					sql += " \tCONCAT( "; 
				    sql += "     case when va9.short_description is null then '' else CONCAT(va9.short_description, '->') end, ";
				    sql += "     case when va8.short_description is null then '' else CONCAT(va8.short_description, '->') end,  ";
				    sql += "     case when va7.short_description is null then '' else CONCAT(va7.short_description, '->') end,  ";
				    sql += "     case when va6.short_description is null then '' else CONCAT(va6.short_description, '->') end,  ";
				    sql += "     case when va5.short_description is null then '' else CONCAT(va5.short_description, '->') end,  ";
				    sql += "     case when va4.short_description is null then '' else CONCAT(va4.short_description, '->') end,  ";
				    sql += "     case when va3.short_description is null then '' else CONCAT(va3.short_description, '->') end,  ";
				    sql += "     case when va2.short_description is null then '' else CONCAT(va2.short_description, '->') end,  ";
				    sql += "     case when va1.short_description is null then '' else CONCAT(va1.short_description, '->') end, ";
				    sql += "    va.short_description ) ";
					sql += " from vendor_article va inner join article a1 on a1.article_id = va.article_id ";
					sql += " left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = va.vendor_article_id left outer join vendor_article va1 on va1.vendor_article_id = vac1.vendor_article_id1 ";
					sql += " left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 left outer join vendor_article va2 on va2.vendor_article_id = vac2.vendor_article_id1 ";
					sql += " left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 left outer join vendor_article va3 on va3.vendor_article_id = vac3.vendor_article_id1 ";
					sql += " left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1 left outer join vendor_article va4 on va4.vendor_article_id = vac4.vendor_article_id1 ";
					sql += " left outer join vendor_article_clsfn vac5 on vac5.vendor_article_id2 = vac4.vendor_article_id1 left outer join vendor_article va5 on va5.vendor_article_id = vac5.vendor_article_id1 ";
					sql += " left outer join vendor_article_clsfn vac6 on vac6.vendor_article_id2 = vac5.vendor_article_id1 left outer join vendor_article va6 on va6.vendor_article_id = vac6.vendor_article_id1 ";
					sql += " left outer join vendor_article_clsfn vac7 on vac7.vendor_article_id2 = vac6.vendor_article_id1 left outer join vendor_article va7 on va7.vendor_article_id = vac7.vendor_article_id1 ";
					sql += " left outer join vendor_article_clsfn vac8 on vac8.vendor_article_id2 = vac7.vendor_article_id1 left outer join vendor_article va8 on va8.vendor_article_id = vac8.vendor_article_id1 ";
					sql += " left outer join vendor_article_clsfn vac9 on vac9.vendor_article_id2 = vac8.vendor_article_id1 left outer join vendor_article va9 on va9.vendor_article_id = vac9.vendor_article_id1 ";
					sql += " where va.vendor_article_id = " + vendorArticleId; 
				
				stmt = conn.createStatement();
				ResultSet rs = stmt.executeQuery(sql);
				
				while(rs.next())
				{
					String fullPath = rs.getString(4);	
					fullPaths.add(fullPath);
				}
				
				return fullPaths;
				
			}
			catch(Exception ee)
			{
				try{conn.rollback();}
				catch(Exception e){}
				
				website.writeToLog(ee);
				throw new WebServiceException(ee.getMessage());
			}
			finally
            {
                if(stmt != null)
                {
                    try
                    {
                        stmt.close();
                    }
                    catch(SQLException e){}
                }
                
            }
		}
		
		
}
