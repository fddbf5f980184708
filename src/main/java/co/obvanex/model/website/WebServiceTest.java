package co.obvanex.model.website;

import co.obvanex.model.webservice.Product;

public class WebServiceTest {


	/**
	 * Is used to confirm a simple connection
	 */
	public String helloWorld(){
		return "Hello World";
	}
	
	/**
	 * returns a test product
	 */
	
	public Product getTestProduct(){
		
		// Fixed values let a client check a Product round trip.
		return new  Product("TestProductCode", "TestBarCode", 1, (float) 2.99);
	}
			
}
