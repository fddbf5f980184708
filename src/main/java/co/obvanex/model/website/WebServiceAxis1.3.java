package co.obvanex.model.website;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.model.webservice.Address;
import co.obvanex.model.webservice.AddressType;
import co.obvanex.model.webservice.Customer;
import co.obvanex.model.webservice.Order;
import co.obvanex.model.webservice.PaymentTokens;
import co.obvanex.model.webservice.Product;
import co.obvanex.model.website.listeners.WebServiceInitialiser;
import co.obvanex.model.website.utils.Logger;
import co.obvanex.persistence.PersistenceManager;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Hashtable;

public class WebServiceAxis1
{
	private WebSite website = WebServiceInitialiser.website;
	
	private static String LogFile = "wslog.txt";
	
	// Address type ids treated as billing addresses
	private static final Integer[] billingTypes = {
		1051
	};
	
	// Address type ids treated as delivery addresses
	private static final Integer[] deliveryTypes = {
		1053,
		1052};
	
    public Order submitOrderWithPaymentTokens(Order order, PaymentTokens p_tokens) throws WebServiceException
    {
    	Connection connection = null;
   	
    	try
    	{
    		Customer customer;
    		Address deliveryAddress = null;
    		Address billingAddress = null;
    		
			writeDebugString(website, "submitOrder:10");
			
    		UserSession session = new UserSession();
    		
    		writeDebugString(website, "submitOrder:20");
    		
    		session.initialise(website);
    		
    		writeDebugString(website, "submitOrder:30");
    		
    		ShoppingBasket basket = new ShoppingBasket(session);
    		
    		writeDebugString(website, "submitOrder:40");
    		
    		if(!order.isAutoCalcDeliveryCharge())
    		{
    			basket.setFixedDeliveryCharge(order.getDeliveryCharge());
    			
    			writeDebugString(website, "submitOrder:50");
    		}
    		
    		session.setShoppingBasket(basket);
    		
    		writeDebugString(website, "submitOrder:60");
    		
        	basket.buildConsoleTableModel();
        	
        	writeDebugString(website, "submitOrder:70");
        	
        	Product products[] = order.getProducts();
        	
        	writeDebugString(website, "submitOrder:80");
        	
        	if(products == null)
        	{
        		throw new WebServiceException("Product details not provided");
        	}
        	
        	customer = order.getCustomer();
        	
        	writeDebugString(website, "submitOrder:90");
        	
        	if(customer == null)
        	{
        		throw new WebServiceException("Customer details not provided");
        	}
        	
        	writeDebugString(website, "submitOrder:100");
        	
            connection = website.getConnection();	
            
            writeDebugString(website, "submitOrder:110");
            
            if (customer.getId() == 0)
            {            
        	    writeDebugString(website, "submitOrder:120");
    	
        	    if (customer.getEmailAddress() != null && !customer.getEmailAddress().trim().equals(""))
        	    {
        	    	try
        	    	{
        	    		writeDebugString(website, "submitOrder:130");
        	    	    Customer existingCustomer = this.getCustomer(customer.getEmailAddress(), false);
        	    	
        	    	    writeDebugString(website, "submitOrder:140");
        	    	
   		                if (existingCustomer != null && existingCustomer.getId() > 0)
		                {
        	                writeDebugString(website, "submitOrder:150");
        	    	
        	                int id = existingCustomer.getId();
    		            
        	                writeDebugString(website, "submitOrder:160");
    		            
        	                customer.setId(id);
        	            }
        	    	}
        	    	catch(Exception ee)
        	    	{
        	    		writeDebugString(website, "submitOrder:170");
        	    	}
        	    }       	    	       	
            }
            
            writeDebugString(website, "submitOrder:180");
        
            if (customer.getId() == 0)
            {
            	customer = addCustomer(customer, connection);
        	
            	writeDebugString(website, "submitOrder:190");
            }
        
            String instructions = order.getInstructions();
            
            writeDebugString(website, "submitOrder:200");
            Address[] addresses = customer.getAddresses();
            
            writeDebugString(website, "submitOrder:210");
            
            int deliveryAddressId = customer.getDeliveryAddressId();
            int billingAddressId = customer.getBillingAddressId();
            
            writeDebugString(website, "submitOrder:220");
        
            if(addresses == null)
            {
        	    addresses = this.getAddresses_(customer.getId(), connection);
        	
        	    writeDebugString(website, "submitOrder:230");
            }
    
            for(Address address : addresses)
            {
        	    int id = address.getId();
        	
        	    writeDebugString(website, "submitOrder:240");
	        
        	    if(id == 0)
        	    {
        	    	address = addAddress(address, customer, connection);
        		
        	    	writeDebugString(website, "submitOrder:250");
            
    		        if(deliveryAddressId == 0)
        		    {
                	    for(AddressType type : address.getAddressTypes())
                        {
                            writeDebugString(website, "submitOrder:260");
                    
		                    if(type.getId() == 1053 ||
                               type.getId() == 1052)
	                        {
        		                deliveryAddress = address;
        		                
        		                writeDebugString(website, "submitOrder:270");
		
        		                break;
	                        }
                        }
        		    }
            
        		    writeDebugString(website, "submitOrder:280");
        		    
        		    if(billingAddressId == 0)
        		    {
    			        for(AddressType type : address.getAddressTypes())
        		        {
                            writeDebugString(website, "submitOrder:290");
                    
                	        if(type.getId() == 1051)
	                        {
        		                billingAddress = address;
        		                
        		                writeDebugString(website, "submitOrder:300");
		
        		                break;
                	        }
                        }
        		    }
        	    }
        	    else
        	    {
                    writeDebugString(website, "submitOrder:310");
        		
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

            writeDebugString(website, "submitOrder:320");

            if (deliveryAddress != null)
            {
        	    boolean isDelivery = false;
        	
        	    for(AddressType type : deliveryAddress.getAddressTypes())
                {
        	    	writeDebugString(website, "submitOrder:340");
                    
                    if(type.getId() == 1053 ||
                       type.getId() == 1052)
	                {
    	                writeDebugString(website, "submitOrder:350");

    	            	isDelivery = true;	
    	                break;
	                }
                }

                writeDebugString(website, "submitOrder:360");
                
  	            if(!isDelivery)
                {
  	            	deliveryAddress = addAddressType(customer, deliveryAddress, 1053, connection);
    	
  	            	writeDebugString(website, "submitOrder:370");
      	        }
            }
            else
            {
        	    deliveryAddress = getLatestAddressByTypes(customer, deliveryTypes);
        	    
        	    writeDebugString(website, "submitOrder:330");
            }
        
            writeDebugString(website, "submitOrder:380");
            
            if(deliveryAddress == null)
            {
                deliveryAddress = billingAddress;
            }
        
            if(deliveryAddress == null)
            {
        	    writeDebugString(website, "submitOrder:390");
            	
        	    throw new WebServiceException("Delivery Address not provided");
            }
        
            writeDebugString(website, "submitOrder:400");
        
            if(instructions != null && !instructions.equalsIgnoreCase(""))
            {
            	writeDebugString(website, "submitOrder:410");
            
            	basket.setTransactionNote(instructions);
            }

            writeDebugString(website, "submitOrder:420");
        
            if(billingAddress != null)
            {
        	    boolean isBilling = false;
                        
                writeDebugString(website, "submitOrder:435");
            
	            for(AddressType type : billingAddress.getAddressTypes())
            	{
            	    writeDebugString(website, "submitOrder:440");
    	        
                	if(type.getId() == 1051)
	                {
    	            	writeDebugString(website, "submitOrder:450");
    	                isBilling = true;
    		            
    	                break;
        	        }
            	}
        	
        	    if(!isBilling)
        	    {
        		    billingAddress = addAddressType(customer, billingAddress, 1051, connection);
        		
        		    writeDebugString(website, "submitOrder:460");
        	    }
            }
            else
            {
        	    billingAddress = getLatestAddressByTypes(customer, billingTypes);
        	    
        	    writeDebugString(website, "submitOrder:430");
            }
        
        	writeDebugString(website, "submitOrder:470");
        
        	if(billingAddress == null)
        	{
        		billingAddress = addAddressType(customer, deliveryAddress, 1051, connection);
        		
        		writeDebugString(website, "submitOrder:480");
        	}
        	
        	if(deliveryAddressId == 0)
        	{
        		customer.setDeliveryAddressId(deliveryAddress.getId());
        		
        		writeDebugString(website, "submitOrder:490");
        	}
        	
        	if(billingAddressId == 0)
        	{
        		customer.setBillingAddressId(billingAddress.getId());
        		
        		writeDebugString(website, "submitOrder:500");
        	}
        
        	writeDebugString(website, "submitOrder:510");
        
        	int orderStatusCode = order.getOrderStatusCode();
        	
        	writeDebugString(website, "submitOrder:520");
        	
        	if(orderStatusCode == 0)
        	{
        		orderStatusCode = 100110;
        	}
        	
        	writeDebugString(website, "submitOrder:530");

        	session.login(connection, customer.getId());
        	
        	writeDebugString(website, "submitOrder:540");
        	
        	session.setDeliveryAddressId(deliveryAddress.getId());
        	
        	writeDebugString(website, "submitOrder:550");
        
        	float deliveryCharge = order.getDeliveryCharge();
        	
        	writeDebugString(website, "submitOrder:560");
        	
        	int orderId = addToBasket(basket, order.getProducts(), connection, session, order.getTotalPrice(), order.getEmailAddress(), orderStatusCode, deliveryCharge);
        	
        	writeDebugString(website, "submitOrder:570");
        	
        	order.setId(orderId);
        	
        	writeDebugString(website, "submitOrder:580");
        	
        	if(p_tokens != null)
        	{
        		addPaymentTokens(p_tokens);
        		
        		writeDebugString(website, "submitOrder:590");
        	}
        	                
        	connection.commit();
        	
        	writeDebugString(website, "submitOrder:600");
    	}
    	catch(Exception e)
    	{
    		try
    		{
    			connection.rollback();
    		}
    		catch(Exception ee)
    		{
    			
    		}
    		
    		Logger.writeToLog(LogFile, e);
    		
    		writeDebugString(website, "submitOrder:610");
    		
    		throw new WebServiceException(e.getMessage(), e);
    	}
    	finally
    	{
    		if(connection != null)
    		{
    			writeDebugString(website, "submitOrder:620");
    			
    			website.releaseConnection(connection);
    	
    			writeDebugString(website, "submitOrder:630");
    		}
    	}

    	writeDebugString(website, "submitOrder:700");
    	
        return order;
    }
    
    public Customer addCustomer(Customer customer) throws WebServiceException
    {
    	Connection connection = null;
    	
    	try
    	{
    		connection = website.getConnection();	
    	
    		customer = addCustomer(customer, connection);
    	}
    	catch(SQLException e)
    	{
    		throw new WebServiceException(e.getMessage(), e);
    	}
    	finally
    	{
    		if(connection != null)
    		{
    			website.releaseConnection(connection);
    		}
    	}
    	
    	return customer;
    }
    
    private Customer addCustomer(Customer customer, Connection connection)
        throws WebServiceException
    {
        return addCustomer(customer, connection, website.getPersistenceManager());
    }
    
    private static Customer addCustomer(Customer customer, Connection connection, PersistenceManager pm)
        throws WebServiceException
    {
    	int customerId = 0;
    	Address billingAddress = null;
    	Address deliveryAddress = null;
    	
        String emailAddress = customer.getEmailAddress();
        
        try
        {
            if(emailAddress != null && !emailAddress.equalsIgnoreCase("") && co.obvanex.persistence.Customer.isUniqueEmailAddress(connection, emailAddress))
            {
        	    String name = customer.getName();
	            Hashtable customerData = new Hashtable();
            
	            customerData.put("email_address", "'" + StringHelper.removeSingleQuotes(emailAddress) + "'");
	            customerData.put("name", "'" + StringHelper.removeSingleQuotes(name) + "'");
            
	            if(customer.getDateOfBirth() != null && !customer.getDateOfBirth().equals("null"))
	            {
	            	customerData.put("dob", "'" + StringHelper.removeSingleQuotes(customer.getDateOfBirth() + "") + "'");
	            }
            
	            customerData.put("gender", "'" + StringHelper.removeSingleQuotes(customer.getGender()) + "'");
            
	            customerData.put("web_access_type_domain_id", "'1810'");
	            customerData.put("user_password", "' '");
            
                customerId = pm.getCustomer().add(connection, customerData);
            
                customer.setId(customerId);
            
                Address[] addresses = customer.getAddresses();
            
                if(addresses != null)
                {
                    for(Address address : addresses)
                    {
                	    addAddress(address, customer, connection, pm);
                    }
                }
            
	            billingAddress = getLatestAddressByTypes(customer, billingTypes);
	    
        	    if(billingAddress != null)
	            {
        	        customer.setBillingAddressId(billingAddress.getId());
	            }
	    
        	    deliveryAddress = getLatestAddressByTypes(customer, deliveryTypes);
	    
        	    if(deliveryAddress != null)
        	    {
        		    customer.setDeliveryAddressId(deliveryAddress.getId());
        	    }
            }
            else
            {
            	throw new WebServiceException("Email Address was either empty or has already been registered");
            }                        
        }
        catch(Exception e)
        {
        	throw new WebServiceException(e.getMessage(), e);
        }
        
        return customer;
    }
    
    public Address addAddress(Address address, Customer customer)
        throws WebServiceException
    {
    	Connection connection = null;
    	
    	try
    	{
            connection = website.getConnection();
            address = addAddress(address, customer, connection);
            connection.commit();
    	}
        catch(SQLException e)
        {
        	try
        	{
        		connection.rollback();
        	}
        	catch(Exception ee)
        	{
        		
        	}
            throw new WebServiceException(e.getMessage(), e);
        }
    	finally
    	{
    		if(connection != null)
    		{
    			website.releaseConnection(connection);
    		}
    	}
        
        return address;
    }
    
    private Address addAddress(Address address, Customer customer, Connection connection)
        throws WebServiceException
    {
    	return addAddress(address, customer, connection, website.getPersistenceManager());
    }
    
    private static Address addAddress(Address address, Customer customer, Connection connection, PersistenceManager pm)
        throws WebServiceException
    {
        int addressType = 0;
        int addressId = address.getId();
        int carriageRegionId = address.getCarriageRegionId();
        int customerId = customer.getId();
        
        if(customerId == 0)
        {
        	throw new WebServiceException("Customer Id cannot be 0");
        }
        
        String emailAddress = customer.getEmailAddress();
        
        if(emailAddress == null || emailAddress.equals(""))
        {
        	throw new WebServiceException("Customer Email cannot be empty");
        }
        
        if(carriageRegionId == 0)
        {
        	carriageRegionId = 1200;
        }
        
        AddressType[] addressTypes = address.getAddressTypes();
        
        // Addresses without any type are classified as billing addresses
        if(addressTypes == null || addressTypes.length == 0)
        {
        	addressType = 1051;
        }
        
        Hashtable addressTable = null;
        
        try
        {
        	if(addressId == 0)
        	{
        		addressTable = new Hashtable();
	            
        		addressTable.put("address_line1", "'" + StringHelper.removeSingleQuotes(address.getLine1()) + "'");
        		addressTable.put("address_line2", "'" + StringHelper.removeSingleQuotes(address.getLine2()) + "'");
        		addressTable.put("address_line3", "'" + StringHelper.removeSingleQuotes(address.getCity()) + "'");
        		addressTable.put("county", "'" + StringHelper.removeSingleQuotes(address.getCounty()) + "'");
        		addressTable.put("country", "'" + StringHelper.removeSingleQuotes(address.getCountry()) + "'");
        		addressTable.put("post_code", "'" + StringHelper.removeSingleQuotes(address.getPostCode()) + "'");
        		addressTable.put("telephone", "'" + StringHelper.removeSingleQuotes(address.getTelephone()) + "'");
    		
        		addressTable.put("carriage_region_domain_id", "'" + carriageRegionId + "'");
        		addressTable.put("email_address", "'" + StringHelper.removeSingleQuotes(emailAddress) + "'");
	
        		addressTable.put("contact", "'" + StringHelper.removeSingleQuotes(customer.getName()) + "'");
        		addressTable.put("special_instructions", "'" + StringHelper.removeSingleQuotes(address.getInstructions()) + "'");
	    
        		addressId = pm.getAddress().add(connection, addressTable);
	    
        		address.setId(addressId);
        	}
	
        	if(addressTypes != null && addressTypes.length > 0)
        	{            
		        for(AddressType type : addressTypes)
        		{
		        	addressType = type.getId();
		    
		        	pm.getAddressClsfn().add(connection, customerId, addressId, addressType, 1071);
        		}
        	}
        	else
        	{        		
        		pm.getAddressClsfn().add(connection, customerId, addressId, addressType, 1071);
        	}
        }
        catch(SQLException e)
        {
            throw new WebServiceException(e.getMessage(), e);
        }
        
        return address;
    }

    public Address updateAddress(Address address, Customer customer) throws WebServiceException
    {
    	Connection connection = null;
    	
    	try
    	{
    		connection = website.getConnection();
    		
    		address = updateAddress(address, customer, connection);
    	}
    	catch(SQLException e)
    	{
    		throw new WebServiceException(e.getMessage(), e);
    	}
    	finally
    	{
    		if(connection != null)
    		{
    			website.releaseConnection(connection);
    		}
    	}
    	
    	return address;
    }
}
