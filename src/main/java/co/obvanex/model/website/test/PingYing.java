/*
 * Holds manual experiments that main runs one after another: a retry call, a substring check,
 * reading a Base64-encoded serialized map from a web page, a serialization round trip, a timed
 * sleep and a SQL insert parse. Request-and-poll and database blocks follow, each gated by a local
 * boolean, and only testSqlAnylzer is true, so the goods-in, validation, stock take and lookup
 * blocks are skipped as written. The fetched map is deserialized through openObjectStream, which
 * limits which classes may be resolved. The static helpers after main check image bytes, fetch a
 * marketplace feed result and read a file into a byte array.
 */
package co.obvanex.model.website.test;

import co.obvanex.model.dataexchange.service.SqlAnaylzer;
import co.obvanex.model.dataexchange.service.SqlAnaylzerException;
import co.obvanex.model.utils.Retryer;
import co.obvanex.model.utils.RetryerInterrupted;
import co.obvanex.model.utils.RetryerRunnable;
import co.obvanex.model.utils.interfaces.SiteConnectInterface;
import co.obvanex.model.utils.multichannel.AmazonFeed;
import co.obvanex.model.utils.multichannel.AmazonMarketplaceWebService;
import co.obvanex.model.website.WebSite;
import co.obvanex.persistence.PersistenceManager;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.HashMap;

import javax.imageio.ImageIO;

import org.apache.commons.codec.binary.Base64;

public class PingYing 
{
	public PingYing() throws IOException
	{
		InputStream is = null;
	}

	
	public static void main(String[] args) 
	{
		
		try {
			// The runnable returns false straight away; what Retryer does with that result is
			// defined in Retryer. Both an interruption and any other exception are only printed.
			Retryer.run(new RetryerRunnable()
			{
				public boolean run() throws Exception{
					return false;
				}
			});
		} catch (RetryerInterrupted e4) {
			e4.printStackTrace();
		} catch (Exception e4) {
			e4.printStackTrace();
		}
		
		
		String aa = "sdfsf";
		aa.split(",");
		
		String name = "1234.";
		// Keeps the text after the first dot, trimmed. For "1234." indexOf gives 4 and
		// substring(5) is empty, so an empty line is printed. With no dot, indexOf is -1 and
		// substring(0) returns the whole string.
		name = name.substring(name.indexOf(".") + 1).trim();
		System.out.println(name);
		
		
		try {

			// Fetches a settings page whose body is read as Base64 text of a serialized map.
			URL url = new URL("http://www.shop.example/gftestsite/settings.jsp?mapName=DeliveryTimer");
			URLConnection con = url.openConnection();
			InputStream in = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(in));

			StringBuilder sb = new StringBuilder();
			String line;
			try {
				// readLine drops line separators, so wrapped Base64 lines join into one continuous
				// string before decoding.
				while ((line = br.readLine()) != null) {
					sb.append(line);
				}
			} finally {
				br.close();
			}
			System.out.println(sb.toString());
			
			// Decodes the whole body into the raw serialized bytes, which are read through the
			// restricted stream below.
			ByteArrayInputStream b = new ByteArrayInputStream(Base64.decodeBase64(sb.toString().getBytes()));
			ObjectInputStream ois;
				
			ois = openObjectStream(b);
			
			@SuppressWarnings({ "unchecked" })
			HashMap<String, Object> anotherList = (HashMap <String, Object>) ois.readObject();
			// The object read must be a HashMap, and its ExcludedDates entry a two-dimensional int
			// array. Any other type throws ClassCastException, which none of the catch clauses
			// handle, so it ends main. A missing key just yields null.
			int[][] t = (int[][]) anotherList.get("ExcludedDates");
			
			ois.close();
			b.close();

		} catch (IOException e3) {
			e3.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		
		try {
			
			HashMap<String,String> list = new HashMap<String, String>();
			list.put("dd", "1");

			// Round trip: serialize a one-entry map, Base64-encode the bytes, decode them and read
			// the map back.
			ByteArrayOutputStream fos = new ByteArrayOutputStream();
			ObjectOutputStream oos;
			oos = new ObjectOutputStream(fos);
			oos.writeObject(list);
			oos.close();
			fos.close();
			
			// toByteArray still returns the data after close(), because closing a
			// ByteArrayOutputStream has no effect.
			String aString = Base64.encodeBase64String(fos.toByteArray());

			ByteArrayInputStream b = new ByteArrayInputStream(Base64.decodeBase64(aString.getBytes()));
			// Closing a ByteArrayInputStream has no effect either, so the stream is still readable
			// on the next lines.
			b.close();
			ObjectInputStream ois;
			
			// Unlike the fetched data, this read uses a plain ObjectInputStream, on bytes written
			// a few lines above.
			ois = new ObjectInputStream(b);
			
			@SuppressWarnings({ "unchecked" })
			HashMap<String,String> anotherList = (HashMap <String, String>) ois.readObject();
			
			ois.close();
			
		} catch (FileNotFoundException e2) {
			e2.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

		Date startDate = new Date();
		
		try {
			Thread.sleep(10000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		Date endDate = new Date();
		
		// Elapsed whole seconds across the 10-second sleep. For example, a gap of 10004 ms divided
		// by 1000 gives 10, because integer division drops the remainder.
		int dif = (int)((endDate.getTime()-startDate.getTime()) / 1000);
		
		boolean testSqlAnylzer = true;
		if (testSqlAnylzer)
		{
			// A single INSERT with 28 columns and 28 values, including quoted timestamps, nulls
			// and a quoted description that holds a real newline character from the Java \n. It is
			// passed to the analyzer to be split into columns and values.
			String sql = "insert into TRANSACTION_LINE (TRANSACTION_LINE_ID,UPDATED_ON,CREATED_ON,TRANS_LINE_STATUS_DATE,TRANSACTION_ID,TRANSACTION_LINE_TYPE_DOMAIN_ID,VENDOR_ARTICLE_ID,DESCRIPTION,UNIT_PRICE,QUANTITY_PRICE,DISCOUNT_AMOUNT,SALE_PRICE,PAYMENT_RECEIVED,PAYMENT_RECEIVED_DEF_CURRENCY,PARENT_VENDOR_ARTICLE_ID,WRAPPING_TYPE_DOMAIN_ID,WRAPPING_PRICE,MESSAGE_TYPE_DOMAIN_ID,MESSAGE_PRICE,VAT_RECEIVED_DEF_CURRENCY,VAT,VAT_RECEIVED,TRANS_LINE_STATUS_DOMAIN_ID,PURCHASE_PRICE,PURCHASE_PRICE_VAT,QUANTITY,CREATED_BY,MESSAGE_TEXT) values (18052680,'2012-12-24 16:18:13:000','2012-12-24 16:18:13:000',null,18010153,1002,5,'earlier float lift\n',271.0,271.0,0.0,271.0,271.0,271.0,null,100500,0.0,null,0.0,0.0,0.0,0.0,null,null,null,1,'system',null)";
			
			try {
				SqlAnaylzer.getColumnAndValues(sql);
				System.out.println();
				
			} catch (SqlAnaylzerException e) {
				e.printStackTrace();
			}
		}
   
		boolean testPOImportGoodsIn = false;
		if (testPOImportGoodsIn)
		{
			String importFileName11 = "e:/20122727_W8203.txt";
			
			// Each of these gated blocks sends one request naming a file, then asks
			// IMPORTSTATUSREQUEST about that same file every 5 seconds until the reply starts with
			// COMPLETE. Exceptions during the sleep are ignored, and the loop has no other exit.
			String result11 = SiteConnectInterface.sendRequest("IMPORTPOGOODSIN:[$DB]_AMOR_INTERCONNECT_WS_YZ:" + importFileName11, true);
					
			System.out.println("Sent. Result: " + result11);
			
			do {
				
				try {
					Thread.sleep(5000);
				} catch (Exception e) {
					
				}
				
				result11 = SiteConnectInterface.sendRequest("IMPORTSTATUSREQUEST:" + importFileName11);
				
				System.out.println("    Status: " + result11);
				
			}while(!result11.startsWith("COMPLETE"));
		}
		

		
		/***********************************************************************
		 * PO VALIDATION
		 */
		boolean testPoValidation = false;
		if (testPoValidation)
		{

			String importFileName11 = "d:/EC010307.txt";

			String result11 = SiteConnectInterface.sendRequest("BLACKBOXPREVALIDATEARTICLES:[$DB]_houghHOUGHTONEQUESTRIAN_KM:" + importFileName11, true);
					
			System.out.println("Sent. Result: " + result11);
			
			do {
				
				try {
					Thread.sleep(5000);
				} catch (Exception e) {
					
				}
				
				result11 = SiteConnectInterface.sendRequest("IMPORTSTATUSREQUEST:" + importFileName11);
				
				System.out.println("    Status: " + result11);
				
			}while(!result11.startsWith("COMPLETE"));
		}
		
		
		
		boolean testStockTake = false;
		if (testStockTake)
		{
			String importFileName11 = "e:/20122605_XPH2H91025012006.txt";
			
			String result11 = SiteConnectInterface.sendRequest("SETSTOCKTAKE:[$DB]_AMOR_INTERCONNECT_WS_YZ:" + importFileName11, true);
					
			System.out.println("Sent. Result: " + result11);
			
			do {
				
				try {
					Thread.sleep(5000);
				} catch (Exception e) {
					
				}
				
				result11 = SiteConnectInterface.sendRequest("IMPORTSTATUSREQUEST:" + importFileName11);
				
				System.out.println("    Status: " + result11);
				
			}while(!result11.startsWith("COMPLETE"));
		}
		
		
		boolean testBlackBoxImport = false;
		if (testBlackBoxImport)
		{
			Connection conn = null;
			String dbDriver = "com.mysql.jdbc.driver";
			String dbFullURL = "";
			String dbUsername = "blackbox";
			String dbPassword = "<password>";
			
			try {
				// Opens a direct database connection, then asks WebSite to build an import string
				// for a comma-separated list of 13-digit codes. Every failure is only printed.
				conn = PersistenceManager.connectToInternetHostDB("com.mysql.jdbc.Driver", "jdbc:mysql://203.0.113.10/_blackbox", "blackbox", "<password>");
				
				String baseURL = "";
				String searchString = "5034933482461,5034933398410,5034933307146,5034934292298,5034933509878,5034933509908,5034933509991,5034933510126,5034933515589,5034933515770,5034933517668,5034933517781,5034933520040,5034933522624,5034933525557,5034933525632,5034933529791,5034933529883,5034933529913,5034933530094,5034933534863";
				
				WebSite.getBlackBoxStringForImport(conn, searchString, baseURL, "UKG001", "UKG001", false, null, true, true);
				
			} catch (InstantiationException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Returns an ObjectInputStream whose resolveClass admits only classes under java.lang. or
	 * java.util. and arrays of primitives; anything else throws InvalidClassException before the
	 * class is loaded.
	 */
	private static ObjectInputStream openObjectStream(InputStream in) throws IOException
	{
		return new ObjectInputStream(in) {
			@Override
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
			{
				String descName = desc.getName();
				// Strips leading [ characters, an optional L and a trailing ; from array
				// descriptors. "[Ljava.lang.String;" becomes java.lang.String and is allowed, and
				// "[[I" becomes I, a one-character primitive code behind a [, also allowed. A bare
				// one-letter name without [ falls through to the exception.
				String name = descName.replaceFirst("^\\[+L?", "").replaceFirst(";$", "");
				if (name.startsWith("java.lang.") || name.startsWith("java.util.")
						|| (descName.startsWith("[") && name.length() == 1))
				{
					return super.resolveClass(desc);
				}
				throw new InvalidClassException(descName, "Class not permitted for deserialization");
			}
		};
	}
	
	/**
	 * Returns true only when ImageIO has a reader that decodes the bytes. ImageIO.read returns
	 * null for an unrecognised format, and any exception, including the one a null array causes,
	 * yields false.
	 */
	public static boolean isValidImage(byte[] bytes)
	{
		try {
			   @SuppressWarnings("resource")
			   InputStream in = new ByteArrayInputStream(bytes);
			   BufferedImage bImageFromConvert = ImageIO.read(in);
			   if (bImageFromConvert != null) 
				   return true;
			   else
				   return false;
		} catch (Exception ee) {
			return false;
		}
	}
	
	private static void getAmazonResponse(String batchId)
	{
		try 
		{
			PersistenceManager pm = new PersistenceManager(true);
			
			AmazonFeed af = new AmazonFeed();
			// The feed carries the persistence manager and the marketplace and merchant ids, and
			// the ids are also passed separately to the result request.
			af.setPersistenceManager(pm);
			af.amazonMwsMarketplaceId = "A1F83G8C2ARO7P";
			af.amazonMwsMerchantId = "<merchant-id>";
			
			// A batch id that is not a decimal long throws NumberFormatException, which the catch
			// below prints.
			long amazonTransactionId = new Long(batchId);

			AmazonMarketplaceWebService.getFeedSubmissionResultRequest(af, amazonTransactionId, af.amazonMwsMarketplaceId, af.amazonMwsMerchantId);
			
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
		}
		
	}
	
    /**
     * Reads the whole file into an array sized from file.length(). The length is cast to int, so
     * it holds only for files within int range.
     */
    public static byte[] getBytesFromFile(String fullPath) throws IOException 
    {
        File file = new File(fullPath);
        InputStream is = new FileInputStream(file);
        try {
    
        // Get the size of the file
        long length = file.length();
    
        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];
    
        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // A read may return fewer bytes than asked for, so the loop keeps reading into the
        // remaining slice. It stops when the array is full or read returns -1 at end of file.
        while (offset < bytes.length
               && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }
    
        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            // Reached when end of file came before the array filled, for example when the file
            // shrank after its length was taken.
            throw new IOException("Could not completely read file "+file.getName());
        }
    
        return bytes;
        } finally {
            // Close the input stream
            is.close();
        }
    }

}
