package co.obvanex.model.website;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.webservice.AccountHistory;
import co.obvanex.model.webservice.Address;
import co.obvanex.model.webservice.AddressType;
import co.obvanex.model.webservice.Customer;
import co.obvanex.model.webservice.Order;
import co.obvanex.model.webservice.PaymentTokens;
import co.obvanex.model.webservice.Product;
import co.obvanex.model.webservice.StatusCode;
import co.obvanex.model.website.listeners.WebServiceInitialiser;
import co.obvanex.persistence.Domain;
import co.obvanex.persistence.TransactionRef;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Vector;

public class WebServiceAxis1 {
	
	private WebSite website = WebServiceInitialiser.website;
	
	static long lastTimestamp = -1;
	
	public String getCarrierDetails(int orderId) throws WebServiceException{
		Connection conn = null;
		PreparedStatement pstmt = null;
		String carrierInfo = null;
		
		try{
			conn = website.getConnection();
			try {
				Hashtable<String, Object> carrierDetails = TransactionRef.getCarrierDetails(conn, orderId);
				if (carrierDetails != null && carrierDetails.size() > 0) {
				  int carrierDomainId = ((Integer) carrierDetails.get("ref_domain_id")).intValue();
				  String carrierDesc = Domain.getDomainDescription(conn, carrierDomainId);
				  String consignementNo = (String) carrierDetails.get("ref_code");
				  
				  carrierInfo = carrierDesc + "," + consignementNo;
				}
			} catch(Exception ere) {
				website.writeToLog(ere);
			}
		} catch(SQLException e) {
			throw(new WebServiceException(e));
		}finally{
			if(pstmt != null){
				try {
					pstmt.close();
				}catch(SQLException e) {
					throw(new WebServiceException("unable to close the database connection", e));
				}
			}
			
			if(conn != null){
				website.releaseConnection(conn);
			}
		}
		
		return carrierInfo;
	}

	/**
	 * @param int orderId
	 * @return Order
	 * @throws WebServiceException
	 */
	public Order getOrder(int orderId) throws WebServiceException{
		Connection connection = null;
		PreparedStatement pstmt = null;
		List<Product> products = new ArrayList<Product>();
		
		Order order = new Order();
		
		// retrieve the order from the db. 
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
		
		try {
			connection = website.getConnection();
			pstmt = connection.prepareStatement(sql.toString());
			pstmt.setInt(1, orderId);
	        ResultSet rs = pstmt.executeQuery();
	        
	        
	        /*** 
	         * The query above will produce a table with columns as follows:
	         * 		total_price, status, customer_id, email_address
	         * 		vendor_article_id, vendor_article_code, sale_price, quantity, quantity_price
	         * 		wrapping_price, wrapping_type_domain_id, message_text, message_type_domain_id, message_price
	         * So there will be a row for each product, but will also contain the details for the Order (total, status)
	         * and the details for the Customer (email address, customer id).
	         * 
	         * Each row is parsed to pull out each of these.
	         */
	        order.setId(orderId);
	        
	        boolean set = false;
	        
	        float totalPrice = 0.0f;
	        int status = 0;
	        Customer customer = new Customer();
	        String email = "";
	        int customerId = 0;
	        
	        while(rs.next()){
	        	if (!set) {
		        	totalPrice = rs.getFloat("total_price");
        			status = rs.getInt("status");
		        	email = rs.getString("email_address");
		        	customerId = rs.getInt("customer_id");
		        	set = true;
	        	}
	        	
	        	// Create a new product for this row and add it to the list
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
	        
	    	// now set the fields in customer and order
	    	customer.setEmailAddress(email);
	    	customer.setId(customerId);
	    	
	    	order.setTotalPrice(totalPrice);
	    	order.setOrderStatusCode(status);
	    	order.setProducts(products.toArray(new Product[products.size()]));
	    	
	        order.setCustomer(customer);
	        
		} catch(SQLException e) {
			throw(new WebServiceException(e));
		}finally{
			if(pstmt != null){
				try {
					pstmt.close();
				}catch(SQLException e) {
					throw(new WebServiceException("unable to close the database connection", e));
				}
			}
			
			if(connection != null){
				website.releaseConnection(connection);
			}
		}
		
		return order;
	}
	
	/**
	 * This method will retrieve the account history for the customer that has been specified by the
	 * customer ID.
	 * @param int customerId
	 * 
	 * @pre customerId is a valid id for a customer in the database.
	 * 
	 * @return AccountHistory[]
	 * @throws WebServiceException
	 */
	public AccountHistory[] getAccountHistory(int customerId) throws WebServiceException{
		
		List<AccountHistory> history = new ArrayList<AccountHistory>();
		
		Connection connection = null;
		Vector dataSet = null;
		UserSession session = new UserSession();
		session.initialise(website);
		
		try{
			connection = website.getConnection();
			
			dataSet = session.getPurchases(connection, customerId);
			
			String alias = session.getWebSite().getPersistenceManager().getTransaction().getAlias();
			
			if(dataSet != null && dataSet.size() > 0){
				for (Object obj : dataSet){
					Object temp = null;
					Number orderId = 0;
					Date orderDate = new Date();
					Number numItems = 0;
					Number orderTotal = 0.0f;
					
					AccountHistory hist = new AccountHistory();
					
					Hashtable accHistory = (Hashtable) obj;

					temp = accHistory.get(alias + "." + "transaction_id");
					if (temp != null) {
						orderId = (Number) temp;
						temp = null;
					}

					temp = accHistory.get(alias + "." + "transaction_date");
					if (temp != null){
						orderDate = (Date) temp;
						temp = null;
					}

					temp = accHistory.get(alias + "." + "num_items");
					if (temp != null){
						numItems = (Number) temp;
						temp = null;
					}

					temp = accHistory.get(alias + "." + "transaction_total");
					if (temp != null){
						orderTotal = (Number) temp;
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
	
			for (AccountHistory accHist : history) {
				StatusCode status = this.trackOrder(accHist.getOrderId());
				accHist.setOrderStatus(status.getCode());
	 		}
		} catch(SQLException e) {
			throw(new WebServiceException(e));
		} finally {		
			if(connection != null){
				website.releaseConnection(connection);
			}
		}
		
		return history.toArray(new AccountHistory[history.size()]);
	}

	private Address addAddressType(Customer customer, Address address,
			int addressTypeId, Connection connection)
			throws WebServiceException {
		AddressType[] allAddressTypes = getAddressTypes(connection);
		AddressType addressType = null;
		AddressType[] addressTypes = address.getAddressTypes();
		AddressType[] types = new AddressType[addressTypes.length + 1];

		for (AddressType type : allAddressTypes) {
			if (type.getId() == addressTypeId) {
				addressType = type;
				break;
			}
		}

		if (addressType != null) {
			int i = 0;

			for (AddressType type : addressTypes) {
				types[i] = type;
				i++;
			}

			types[i] = addressType;
			address.setAddressTypes(types);

			updateAddress(address, customer, connection);
		}

		return address;
	}

	private static void writeDebugString(WebSite website, String ref) {
		long timeToRun = 0;
		long now = System.currentTimeMillis();
		if (lastTimestamp > 0) {
			timeToRun = (now - lastTimestamp);
		}

		lastTimestamp = now;

		website.writeToLog("submitCompletedOrder: " + ref + ": "
				+ timeToRun);
	}

	/**
	 * This method will submit a complete order with the data that is passed in.
	 * The difference between this method and submitOrder is that the
	 * submitCompletedOrder will insert a new customer and address if the details
	 * do not exist in the database. If the customer and/or address exists in
	 * the database an update will be performed to associate them with the newly
	 * inserted order. The deciding factor for this if within the email address
	 * of the customer.
	 * 
	 * @param totalPrice
	 * @param deliveryCharge
	 * @param customerArray
	 * @param addressesArray
	 * @param productArray
	 * @param delimiter
	 * @return the order id
	 * @throws WebServiceException
	 */
	public int submitCompletedOrderUsingDelimeter(float totalPrice,
			float deliveryCharge,
			String[] customerArray,
			String[] addressesArray,
			String[] productArray,
			String delimiter) throws WebServiceException {
		
		String[][] addressesesArrayDeserialised = new String[addressesArray.length][];
		String[][] productArrayDeserialised = new  String[productArray.length][];
		
		int i = 0;
		
		for (i = 0; i < addressesArray.length; i ++) {
			String addressesString = addressesArray[i];
			String[] addressRow = addressesString.split(delimiter);
			
			addressesesArrayDeserialised[i] = addressRow;
		}

		for (i = 0; i < productArray.length; i ++) {
			String productString = productArray[i];
			String[] productRow = productString.split(delimiter);
			
			productArrayDeserialised[i] = productRow;
		}
		
		return submitCompletedOrderPhP(
				    totalPrice,
				    deliveryCharge,
				    customerArray,
				    addressesesArrayDeserialised,
				    productArrayDeserialised);
	}
	
	/**
	 * This method will submit a complete order with the data that is passed in.
	 * The difference between this method and submitOrder is that the
	 * submitCompletedOrder will insert a new customer and address if the details
	 * do not exist in the database. If the customer and/or address exists in
	 * the database an update will be performed to associate them with the newly
	 * inserted order. The deciding factor for this if within the email address
	 * of the customer.
	 * 
	 * @param totalPrice
	 * @param deliveryCharge
	 * @param customerArray
	 * @param addressesArray
	 * @param productArray
	 * @return the order id
	 * @throws WebServiceException
	 */
	public int submitCompletedOrderPhP(float totalPrice,
			float deliveryCharge,
			String[] customerArray,
			String[][]addressesArray,
			String[][] productArray
			) throws WebServiceException {
		
		int orderId = 0;
		
		writeDebugString(website, "submitCompletedOrderPhP:10");
		
		website.writeToLog("submitCompletedOrder: totalPrice: " + totalPrice);
		website.writeToLog("submitCompletedOrder: deliveryCharge: " + deliveryCharge);
		website.writeToLog("submitCompletedOrder: customerArray: " + ArrayHelper.convertArrayToVector(customerArray));
		website.writeToLog("submitCompletedOrder: addressesArray: " + ArrayHelper.convertMultiDimArrayToVectorOfVectors(addressesArray));
		website.writeToLog("submitCompletedOrder: productArray: " + ArrayHelper.convertMultiDimArrayToVectorOfVectors(productArray));
		
		try{
			Customer customer = new Customer("" + customerArray[0], "" + customerArray[1]);
			Product[] products = getProducts(productArray);	
			
			writeDebugString(website, "submitCompletedOrderPhP:70");
			
			Address[] addresses = new Address[addressesArray.length];
			
			int i = 0;
			
			for(i = 0; i < addressesArray.length; i++){
				Object [] addressAttribs = addressesArray[i];
				Address address = new Address("" + addressAttribs[0],
							        "" + addressAttribs[1],
									"" + addressAttribs[2],
									"" + addressAttribs[3],
									"" + addressAttribs[4],
									"" + addressAttribs[5],
									"" + addressAttribs[6]);
				addresses[i] = address;
			}
		
			writeDebugString(website, "submitCompletedOrderPhP:80");
			
			orderId = submitCompletedOrder(totalPrice,
											deliveryCharge,
											customer,
											addresses,
											products);
			
			writeDebugString(website, "submitCompletedOrderPhP:90");
		}catch(Exception ee){
			website.writeToLog(ee);
			throw (new WebServiceException(ee));
		}
		
		return orderId;
	}

	private Product[] getProducts(String[][] productArray)
			throws WebServiceException {
		Product[] products = new Product[productArray.length];
		
		writeDebugString(website, "submitCompletedOrderPhP:20");
		
		for(int i = 0; i < productArray.length; i++){
			Object[] prodctAttribs = productArray[i];
			
			int quantity = 0;
			
			try{
				quantity = Integer.parseInt("" + prodctAttribs[2]);
			}catch(NumberFormatException ee){
				throw(new WebServiceException("the quantity is not valid for article: " + "" + prodctAttribs[0] + " " + prodctAttribs[1]));
			}
			
			writeDebugString(website, "submitCompletedOrderPhP:30");
			
			float qtyPrice = 0;
			
			try{
				qtyPrice = Float.parseFloat("" + prodctAttribs[3]);
			}catch(NumberFormatException ee){
				throw(new WebServiceException("the price is not valid for article: " + prodctAttribs[0] + " " + prodctAttribs[1]));
			}		
			
			writeDebugString(website, "submitCompletedOrderPhP:40");
			
			int productId = 0;
			
			try {
				productId = Integer.parseInt("" + prodctAttribs[4]);
			} catch(Exception ee) {
				productId = 0;
			}
			
			writeDebugString(website, "submitCompletedOrderPhP:50");
			
			Product product = null;
			
			if (productId <= 0) {
				product = new Product("" + prodctAttribs[0],
				        "" + prodctAttribs[1],
						quantity, qtyPrice);
			} else {
				product = new Product("" + prodctAttribs[0],
				        "" + prodctAttribs[1],
				        0.0f, quantity, qtyPrice, productId);
			}
				
			products[i] = product;
			
			writeDebugString(website, "submitCompletedOrderPhP:60");
		}
		
		return products;
	}

	/**
	 * This method will submit a complete order with the data that is passed in.
	 * The difference between this method and submitOrder is that the
	 * submitCompletedOrder will insert a new customer and address if the details
	 * do not exist in the database. If the customer and/or address exists in
	 * the database an update will be performed to associate them with the newly
	 * inserted order. The deciding factor for this if within the email address
	 * of the customer.
	 * 
	 * @param totalPrice
	 * @param deliveryCharge
	 * @param customer
	 * @param addresses
	 * @param products
	 * @return the order id
	 * @throws WebServiceException
	 */
	public int submitCompletedOrder(float totalPrice, float deliveryCharge,
			Customer customer, Address[] addresses,
			Product[] products)
			throws WebServiceException {
		return submitCompletedOrderWithPaymentTokens(totalPrice, deliveryCharge,
				customer, addresses, products, null);
	}
	
	/**
	 * This method will submit a complete order with the data that is passed in.
	 * The difference between this method and submitOrder is that the
	 * submitCompletedOrder will insert a new customer and address if the details
	 * do not exist in the database. If the customer and/or address exists in
	 * the database an update will be performed to associate them with the newly
	 * inserted order. The deciding factor for this if within the email address
	 * of the customer.
	 * 
	 * @param totalPrice
	 * @param deliveryCharge
	 * @param customer
	 * @param addresses
	 * @param products
	 * @param paymentTokens
	 * @return the order id
	 * @throws WebServiceException
	 */
	public int submitCompletedOrderWithPaymentTokens(float totalPrice,
			float deliveryCharge,
			Customer customer,
			Address[] addresses,
			Product[] products, PaymentTokens paymentTokens)
			throws WebServiceException {
		boolean debug = false;
		
		int orderId = 0;
		
		if (debug) {
			website.writeToLog("submitCompletedOrder: 10: customer.getId(): "
					+ customer.getId());
		}
		
		writeDebugString(website, "submitCompletedOrder:10");
		
		try{
			// check to see if this user has been added to the server dbase. If he has, he will have an id > 0
			if (customer.getId() == 0 && customer.getEmailAddress() != null &&
					!customer.getEmailAddress().trim().equals("")) {
				try {
					writeDebugString(website, "submitCompletedOrder:20");
					
					Customer existingCustomer = getCustomer(customer.getEmailAddress(), false);

					writeDebugString(website, "submitCompletedOrder:30");
					
					if (debug) {
						website.writeToLog("submitCompletedOrder: 20: existingCustomer.getId(): " + existingCustomer.getId());
					}
					
					if (existingCustomer != null &&
						existingCustomer.getId() > 0){
						
						int id = existingCustomer.getId();
						
						customer.setId(id);
					}
					
					writeDebugString(website, "submitCompletedOrder:40");

					existingCustomer = null;
				}catch(WebServiceException e){
					// do nothing
				}
			}
			
			writeDebugString(website, "submitCompletedOrder:50");
			
			if (debug) {
				website.writeToLog("submitCompletedOrder: 30: customer.getId(): " + customer.getId());
			}
			
			// at this point if customer has not added to the server dbase, the id = 0, so we add him.
			if(customer.getId() == 0){			
				Connection connection = null;
				try{
					writeDebugString(website, "submitCompletedOrder:60");
					
					connection = website.getConnection();

					writeDebugString(website, "submitCompletedOrder:70");
					
					if (debug) {
						website.writeToLog("submitCompletedOrder: 40: adding customer");
					}
					
					// add the customer to the database
					customer = addCustomer(customer, connection);

					writeDebugString(website, "submitCompletedOrder:80");
					
					if (debug) {
						website.writeToLog("submitCompletedOrder: 50: added customer: " + customer.getId());
					}
					
					connection.commit();
					
					writeDebugString(website, "submitCompletedOrder:90");
					
					if (debug) {
						website.writeToLog("submitCompletedOrder: 51: commit");
					}				
				}catch(WebServiceException ex){
					writeDebugString(website, "submitCompletedOrder:100");
					try{
						connection.rollback();
					}catch(Exception e){}
					
					throw(ex);
				}catch(SQLException e){
					writeDebugString(website, "submitCompletedOrder:110");
					try{
						connection.rollback();
					}catch(Exception e1){}
					
					throw(new WebServiceException(e.getMessage()));
				}finally{
					if(connection != null){
						website.releaseConnection(connection);
					}
					writeDebugString(website, "submitCompletedOrder:120");
				}
			}
			
			writeDebugString(website, "submitCompletedOrder:130");
			
			if (debug) {
				website.writeToLog("submitCompletedOrder: 60: setting addresses: " + ArrayHelper.convertArrayToVector(addresses));
			}
			
			customer.setAddresses(addresses);
			
			Address address1 = null;
			Address address2 = null;
			
			// There are two possible scenarios for the addresses. Either a single address or two addresses
			// when there is no addresses simply ignore
			if (addresses == null || (addresses != null && addresses.length == 0)) {
				// do nothing
			} 
			// when only one address needs to be inserted
			else if (addresses == null || (addresses != null && addresses.length == 1)) {
				
				if (debug) {
					website.writeToLog("submitCompletedOrder: 70: setting addresses: " + addresses[0]);
				}
				
				// add the addresses to the database and retrieve them
				// uses the same address for each (i.e., a single address used for both billing and delivery)
				address1 = addAddress(addresses[0], customer);
				address2 = addAddress(addresses[0], customer);
				
				// allocate the customer address types
				address1.setAddressType(new AddressType(1051, "Billing"));
				address2.setAddressType(new AddressType(1052, "Delivery"));
								
				// now set the billing and delivery address in the customer.
				customer.setBillingAddressId(address1.getId());
				customer.setDeliveryAddressId(address2.getId());
			}
			// there should be two addresses
			else if (addresses != null && addresses.length >= 2) {
				if (debug) {
					website.writeToLog("submitCompletedOrder: 80: setting addresses: " + addresses[0]);
				}
				
				if (debug) {
					website.writeToLog("submitCompletedOrder: 90: setting addresses: " + addresses[1]);
				}
				
				address1 = addAddress(addresses[0], customer);
				address2 = addAddress(addresses[1], customer);
				
				// allocate the customer address types
				address1.setAddressType(new AddressType(1051, "Billing"));
				address2.setAddressType(new AddressType(1052, "Delivery"));
				
				// now set the billing and delivery address in the customer.
				// In this version of the method, both addresses passed in will be used.
				customer.setBillingAddressId(address1.getId());
				customer.setDeliveryAddressId(address2.getId());
			}

			
			if (debug) {
				website.writeToLog("submitCompletedOrder: 95: address1.getId(): " + address1.getId()
						+ "    address2.getId(): " + address2.getId());
			}
			
			writeDebugString(website, "submitCompletedOrder:140");
			
			if (debug) {
				website.writeToLog("submitCompletedOrder: 100: adding order");
			}
			
			Order order = new Order();
			order.setCustomer(customer);
			order.setOrderStatusCode(100130);
			order.setDeliveryCharge(deliveryCharge);
			order.setTotalPrice(totalPrice);
			order.setProducts(products);

			writeDebugString(website, "submitCompletedOrder:150");
			
			if (debug) {
				website.writeToLog("submitCompletedOrder: 110: submitting order");
			}				
			
			// submit the order
			Order submittedOrder = submitOrder(order);
			
			writeDebugString(website, "submitCompletedOrder:160");
			
			if (submittedOrder != null)
				orderId = submittedOrder.getId();
		
			writeDebugString(website, "submitCompletedOrder:170");
			
			// add the payment tokens if they have been supplied
			if(paymentTokens != null){
				addPaymentTokens(paymentTokens);
			}
			
			writeDebugString(website, "submitCompletedOrder:180");
			
			if (debug) {
				website.writeToLog("submitCompletedOrder: 120: done");
			}
		} catch(Exception ee){
			website.writeToLog(ee);
			writeDebugString(website, "submitCompletedOrder:190");
			throw(new WebServiceException(ee));
		}
		
		writeDebugString(website, "submitCompletedOrder:200");
		return orderId;
	}
	
	/**
	 *  Submits the order without payment tokens. Only allowed while the website is in test mode.
	 *  
	 * @param order
	 * @return Order
	 * @throws WebServiceException
	 */
	public Order submitOrder(Order order)throws WebServiceException{
		
	//Determine if this is a test run or not.
	//if not we quit instantly.
	//Otherwise we continue as normal

		if (! website.getTestMode().equals("100"))
		{
			throw (new WebServiceException("Access denied! Please pass authentication token as first parameter and try again!"));
		}
		
		return submitOrderWithPaymentTokens(order, null);
	}

}
