/*
 * Drives a set of import and upload services by hand from a main method, each test building one
 * service, calling initialise() and then run(), and reporting what it produced. main invokes only
 * the voucher import, so the sales history, product and upload tests run only if main is edited to
 * call them. Every test follows the same shape: the service variable starts null so the finally
 * block can tell whether construction succeeded, prints the service's output string or a no-output
 * line, and calls teardownPM() only on a constructed service. The product import passes its data
 * as an in-memory tab-separated string, while the other imports read a file.
 */
package co.obvanex.model.website.test;

import co.obvanex.model.webservice.WMIImportCustomerOrders;
import co.obvanex.model.webservice.WMIImportProducts;
import co.obvanex.model.webservice.WMIImportVouchers;
import co.obvanex.model.webservice.WMIUploadToWebsite;

import java.io.File;

public class PingServices {

	public static void main(String[] args) 
	{
		// Only the voucher import runs. Switching this call to the product or upload test also
		// ends the JVM afterwards, since both finish with System.exit(0).
		testImportVouchers();
	}
	
	private static void testImportSalesHistory()
	{
		// Declared outside the try so the finally block can inspect it; it stays null if the
		// constructor throws.
		WMIImportCustomerOrders wmiservice = null;
			
		try 
		{	
			// Name of the first column header, passed to the service alongside the input file.
			String firstColumnHeader = "orderheaderuid";

			wmiservice = new WMIImportCustomerOrders("HAMLEYSOFLONDON", new File("c:/CustomerOrderLoadForIR2014.txt"), firstColumnHeader, false);
			
			// initialise() comes before run(), the same order every test in this class keeps.
			wmiservice.initialise();
			wmiservice.run();
		}
		catch(Exception ee)
		{
			// Any failure, including one from the constructor, is printed, and control still
			// passes to the finally block.
			ee.printStackTrace();
		}
		finally {
			
			// Output is printed only when it is non-null and non-empty. A null service, a null
			// string and "" all fall to the no-output line, and short-circuiting means
			// getOutputString() is never called on a null service.
			if (wmiservice != null && wmiservice.getOutputString() != null && wmiservice.getOutputString().equals("") == false)
			{
				System.out.println("Host DB Output: " + wmiservice.getOutputString());
			}
			else
			{
				System.out.println("Host DB Output: No Output.");
			}
			
			if (wmiservice != null)
			{
				// Teardown runs even after run() throws, because it sits in finally; it is skipped
				// when construction failed.
				wmiservice.teardownPM();
			}
		}
	}
	
	private static void testImportProduct()
	{
		// CRLF ends every row, including the last.
		String lineEnd = "\r\n";
		
		// Header row of 41 tab-separated column names, most written as a prefix, a colon and a
		// field name. Prefix case varies (Us, us, Our_supplier, our_supplier) and is passed
		// through unchanged. The values in each data row below must stay in this column order.
		String importData = 
			"Vendor:vendor_description" + "\t" + 
			"Our_supplier:vendor_article_code" + "\t" + 
			"us:vendor_article_code" + "\t" + 
			"our_supplier:reorder_code" + "\t" + 
			"Our_supplier:short_description" + "\t" + 
			"Our_supplier:vat_code_domain_id" + "\t" + // Vat
			"Our_supplier:barcode" + "\t" + 
			"Our_supplier:price" + "\t" + 
			"Our_supplier:min_qty_per_pack" + "\t" + 
			"our_supplier:group_code" + "\t" + 
			"Us:short_description" + "\t" +
			"Us:option" + "\t" + // Option
			"Us:description" + "\t" + 
			"us:vat_code_domain_id" + "\t" + 
			"us:barcode" + "\t" + 
			"Us:price" + "\t" + 
			"us:reorder_level" + "\t" + 
			"us:max_order_level" + "\t" + 
			"site:20:quantity" + "\t" + 
			"site:20:price" + "\t" + 
			"Data_storage:full_text" + "\t" + 
			"Data_storage:image_filename" + "\t" + 
			"article:weight" + "\t" +
			"us:rrp" + "\t" +
			"our_supplier:manufacturer_code" + "\t" +
			"our_supplier:brand_domain_id" + "\t" +
			"tag:Giftwrap Type" + "\t" +
			"tag:Subject Character" + "\t" +
			"tag:Target Gender" + "\t" +
			"tag:Min Age" + "\t" +
			"tag:Age Range" + "\t" +
			"tag:Battery Required" + "\t" +
			"tag:Keyword" + "\t" +
			"tag:Exclusive" + "\t" +
			"tag:Returnable" + "\t" +
			"tag:QOSListID" + "\t" +
			"our_supplier:brand_description" + "\t" +
			"us:website_categories" + "\t" +
			"list_clsfn:linked_product" + "\t" +
			"us:order_type_domain_id" + "\t" +
			"article:notes_blob_storage_id:BatteriesRequired";

		// Ends the header row before the first data row is appended.
		importData += lineEnd;
		
		// First product row, one value per header column. SKU HMSKU1234 is column 2, the option
		// column 12 is empty, and the whole HTML block, including the embedded IR:TAB marker text,
		// is the single full_text column 21, so it must hold no tab or line break. The row ends
		// with a tab after 5050, which leaves the 41st notes column empty.
		importData += "Vendor Test 1" + "\t" + "HMSKU1234" + "\t" + "" + "\t" + "IPDProductCode1" + "\t" + "HMProductTitle1" + "\t" + "1061" + "\t" + "HMGTIN1234567" + "\t" + "10.99" + "\t" + "" + "\t" + "IPDItemClass1" + "\t" + "IPD Integration Test Product 1" + "\t" +
			"" + "\t" +  "Toys, Games, Test Group 1;Toys, Games Test Group 2" + "\t" + "1061" + "\t" + "IPDItemEAN12345" + "\t" + "24.99" + "\t" +
			"3" + "\t" + "11" + "\t" +  "" + "\t" +  "" + "\t" +
			
			// LONG DESCRIPTION / PRODUCT ATTRIBUTES / TOY SAFETY RICH TEXT
			"<div class='ftProductDescription'>HMProductTitle1 is the latest test product on the market today. " +
			"Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. " +
			"Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. " +
			"Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. " +
			"Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.</div>" +
			"<ul class='ftProductAttrs'><li class='ftMinAge'>Minimum Age: 1 yrs</li><li class='ftMaxAge'>Maximum Age: 3 yrs</li><li class='ftAgeRange'>Recommended Age:1-3 yrs</li><li class='ftHeight'>10 cm</li>" +
			"<li class='ftWidth'>20 cm</li><li class='ftLength'>15 cm</li><li class='ftWeight'>2 KG</li></ul>" +
			"<IR:TAB:Toy Safety>" + 
				"<p class='ftToySafety1'>Toy Safety Warning 1</p>" +
				"<p class='ftToySafety2'>Toy Safety Warning 2</p>" +
				"<p class='ftToySafety3'>Toy Safety Warning 3</p>" +
				"<p class='ftToySafety4'>Toy Safety Warning 4</p>" +
				"<p class='ftToySafety5'> Toy Safety Warning 5</p>" +
				"<p class='ftToySafety6'>Toy Safety Warning 6</p>" +
				"<p class='ftToySafety7'>Toy Safety Warning 7</p>" +
				"<p class='ftToySafety8'>Toy Safety Warning 8</p>" +
				"<p class='ftToySafety9'>Toy Safety Warning 9</p>" +
				
			
			// IMAGE FILENAME
			"\t" + "http://images.example/04335_main.jpg" + "\t" +
			
			// WEIGHT / RRP / MANUFACTURER CODE / BRAND DOMAIN ID
			"2000" + "\t" + "25" + "\t" + "IPDItemSupplierNumber1" + "\t" + "" + "\t" +
			
			// WRAPPING OPTIONS	&	CHARACTER		
			"Premium Box Small;Standard Box Small" + "\t" +  "Lion King Simba" + "\t" + 
			
			// GENDER	&	MIN AGE		&	RECOMMENDED AGE	&	BATTERY INFO
			"Male;Female" + "\t" + "1" + "\t" + "1-3" + "\t" + "Yes" + "\t" +
			
			// KEYWORDS
			"Test, Hambro, Baby, Toy" + "\t" +
			
			// EXCLUSIVE	&	RETURNABLE
			"Yes" + "\t" + "Yes" + "\t" +
			
			// QOS LIST ITEM NUM	&	BRAND DESCRIPTION
			"1" + "\t" + "Hambro" + "\t" +
			
			// WEBSITE CATEGORIES
			"Toys, Games, Web Test1; Toys, Hames, Web Test2" + "\t" + "" + "\t" + // LINKED PRODUCT
			
			
			// ORDER TYPE CODE / NOTES
			"5050" + "\t";


		importData += lineEnd;
		
		// Second product row with the same 41 columns. It refers to the first row's SKU in
		// linked_product (HMSKU1234:1) and in the notes column (HMSKU1234:3), and leaves rrp and
		// character empty. Because notes is filled, it has no trailing tab.
		importData += "Vendor Test 1" + "\t" + "HMSKU1235" + "\t" + "" + "\t" + "IPDProductCode2" + "\t" + "HMProductTitle2" + "\t" + "1060" + "\t" + "HMGTIN1234568" + "\t" + "2300000.99" + "\t" + "" + "\t" + "IPDItemClass2" + "\t" + "IPD Integration Test Product 2" + "\t" +
				"" + "\t" + "Toys, Games, Test Group 1" + "\t" + "1060" + "\t" + "IPDItemEAN12346" + "\t" + "3000000.49" + "\t" +
				"4" + "\t" + "15" + "\t" +  "" + "\t" +  "" + "\t" +

				// LONG DESCRIPTION / PRODUCT ATTRIBUTES / TOY SAFETY RICH TEXT
				"<div class='ftProductDescription'>HMProductTitle2 is the latest test product on the market today. " +
				"Lorem ipsum dolor sit amet, consectetur adipisicing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. " +
				"Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. " +
				"Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. " +
				"Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.</div>" +
				"<ul class='ftProductAttrs'><li class='ftMinAge'>Minimum Age: 5 yrs</li><li class='ftMaxAge'></li><li class='ftAgeRange'>Recommended Age: 5yrs+</li><li class='ftHeight'>10 cm</li>" +
				"<li class='ftWidth'>20 cm</li><li class='ftLength'>15 cm</li><li class='ftWeight'>2 KG</li></ul>" +
				"<IR:TAB:Toy Safety>" + 
					"<p class='ftToySafety1'>Toy Safety Warning 1</p>" +
					"<p class='ftToySafety2'>Toy Safety Warning 2</p>" +
					"<p class='ftToySafety3'>Toy Safety Warning 3</p>" +
					"<p class='ftToySafety4'>Toy Safety Warning 4</p>" +
					"<p class='ftToySafety5'> Toy Safety Warning 5</p>" +
					"<p class='ftToySafety6'>Toy Safety Warning 6</p>" +
					"<p class='ftToySafety7'>Toy Safety Warning 7</p>" +
					"<p class='ftToySafety8'>Toy Safety Warning 8</p>" +
					"<p class='ftToySafety9'>Toy Safety Warning 9</p>" +
					

				// IMAGE FILENAME
				"\t" + "http://images.example/100107_main.jpg" + "\t" +
				
				// WEIGHT / RRP / MANUFACTURER CODE / BRAND DOMAIN ID
				"2000" + "\t" + "" + "\t" + "IPDItemSupplierNumber1" + "\t" + "" + "\t" +
				
				// WRAPPING OPTIONS	&	CHARACTER		
				"Premium Box Large;Standard Box Large;Premium Box Medium;Standard Box Medium" + "\t" +  "" + "\t" + 
				
				// GENDER	&	MIN AGE		&	RECOMMENDED AGE	&	BATTERY INFO
				"Male" + "\t" + "5" + "\t" + "5+" + "\t" + "No" + "\t" +
				
				// KEYWORDS
				"Test, Hambro, Child, Toy" + "\t" +
				
				// EXCLUSIVE	&	RETURNABLE
				"No" + "\t" + "No" + "\t" +
				
				// QOS LIST ITEM NUM	&	BRAND DESCRIPTION
				"1" + "\t" + "Hambro" + "\t" +
				
				// WEBSITE CATEGORIES
				"Toys, Games, Web Test1" + "\t" + "HMSKU1234:1" + "\t" + // LINKED PRODUCT
				
				
				// ORDER TYPE CODE / NOTES
				"5051" + "\t" + "HMSKU1234:3";

			// This closing CRLF makes the data end with a line break after row 2.
			importData += lineEnd;
			
			
		
		WMIImportProducts wmiservice = null;
		
		try {
			
			// Echoes the full test data before the import, so the console shows exactly what the
			// service receives.
			System.out.println("Test Data:");
			System.out.println("");
			System.out.println("" + importData);
			System.out.println("");
			

			// Unlike the file-based tests, this service takes the data string itself as its input.
			wmiservice = new WMIImportProducts("HAMLEYS_NM", importData, true);
			// Set before initialise(), which keeps the configure, initialise, run order of the
			// other tests.
			wmiservice.setGapToStopLookingForConsecutiveAltMedia(1);
			wmiservice.initialise();
			wmiservice.run();

		} catch (Exception ee) {
			ee.printStackTrace();
		} finally {

			if (wmiservice != null && wmiservice.getOutputString() != null
					&& wmiservice.getOutputString().equals("") == false) {
				System.out.println("Host DB Output: "
						+ wmiservice.getOutputString());
			} else {
				System.out.println("Host DB Output: No Output.");
			}

			if (wmiservice != null) {
				wmiservice.teardownPM();
			}
		}
		
		// Ends the JVM once the finally block has printed and torn down. Any thread still running
		// does not keep the process alive.
		System.exit(0);
	}
	
	private static void testUploadService()
	{
		WMIUploadToWebsite wmiservice = null;
		
		try {
			
			// Constructed with a site name, a number and a flag whose meaning is defined in
			// WMIUploadToWebsite. The messages below omit the Host DB prefix that the import tests
			// print.
			wmiservice = new WMIUploadToWebsite("HAMLEYS", 10, true);
			wmiservice.initialise();
			wmiservice.run();

		} catch (Exception ee) {
			ee.printStackTrace();
		} finally {

			if (wmiservice != null && wmiservice.getOutputString() != null
					&& wmiservice.getOutputString().equals("") == false) {
				System.out.println("Output: "
						+ wmiservice.getOutputString());
			} else {
				System.out.println("No Output.");
			}

			if (wmiservice != null) {
				wmiservice.teardownPM();
			}
		}
		
		System.exit(0);
	}
	

	/**
	 * Same flow as the sales history import, but it reads a CSV file whose first column header is
	 * Voucher_Code and passes true as the final constructor flag.
	 */
	private static void testImportVouchers()
	{
		WMIImportVouchers wmiservice = null;
			
		try 
		{	
			String firstColumnHeader = "Voucher_Code";

			// The input file is an absolute path on one machine, so it must be changed before the
			// test is run elsewhere.
			wmiservice = new WMIImportVouchers("HAMLEYSOFLONDON", new File("/Users/jdoe/Documents/__IPIntegration/IR_GV_FILE.csv"), firstColumnHeader, true);
			
			wmiservice.initialise();
			wmiservice.run();
		}
		catch(Exception ee)
		{
			ee.printStackTrace();
		}
		finally {
			
			if (wmiservice != null && wmiservice.getOutputString() != null && wmiservice.getOutputString().equals("") == false)
			{
				System.out.println("Host DB Output: " + wmiservice.getOutputString());
			}
			else
			{
				System.out.println("Host DB Output: No Output.");
			}
			
			if (wmiservice != null)
			{
				wmiservice.teardownPM();
			}
		}
	}
}
