/*
 * Uploads one image file to the UploadSiteHostedPictures call as a multipart POST and writes the
 * raw response to a file. The constructor builds the XML payload from a token and copies the ids
 * from EbayCall's static fields as they stand at that moment. execute sends the XML part and the
 * file part with eBay API headers, adds the call's time to a shared total and passes the response
 * to saveResponseToFile. main runs this for one fixed file with a token from EbayFeed.
 */
package co.obvanex.model.utils.ebay;

import co.obvanex.model.utils.multichannel.EbayFeed;
import co.obvanex.persistence.PersistenceManager;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.FileRequestEntity;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.StringRequestEntity;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;

/**
 *  Handles image upload with an example to show multipart.
 *
 */

public class EbayImageUploader {

    public static String PICTURE_UPLOAD = "PicUpload";
    /**
     * Total elapsed milliseconds over every execute in this JVM, shared by all instances and not
     * synchronised.
     */
    public static long   totalTime      = 0;

    private String m_imageFileName;
    private String m_serverURL;
    private String m_request;
    private String m_type;
    private String m_devId;
    private String m_appId;
    private String m_cert;
    private String m_outputFile;


    public EbayImageUploader(String token, String imageFileName, String outputFileName) {
        // The sandbox endpoint is used whatever EbayCall's mode or URL is.
        String urlString = "https://api.sandbox.ebay.com/ws/api.dll";
        this.m_imageFileName = imageFileName;
        this.m_serverURL = urlString;
        this.m_request = buildXmlRequest(token);

        this.m_type = PICTURE_UPLOAD;
        // Copied once here, so later changes to EbayCall's statics do not reach an existing
        // uploader.
        this.m_devId = EbayCall.DEV_ID;
        this.m_appId = EbayCall.APP_ID;
        this.m_cert = EbayCall.CERT_ID;
        this.m_outputFile = outputFileName;
    }

    /*
     * Uploads the image file to eBay and saves the response to the output file.
     */


    public void execute() {
        HttpClient client = new HttpClient();
        PostMethod filePost = new PostMethod(m_serverURL);
        try
        {
            if ( PICTURE_UPLOAD.equals(m_type) )
            {
                filePost.addRequestHeader("X-EBAY-API-CALL-NAME", "UploadSiteHostedPictures");

                File targetFile = new File(m_imageFileName);
                // The XML request goes in a part named "XML Payload" and the image in a part named
                // after the file itself, both in one multipart body.
                Part[] parts = {
                    new StringPart("XML Payload", m_request, "UTF-8"),
                    new FilePart(targetFile.getName(), targetFile)
                };
                if ( parts != null)
                {
                    filePost.setRequestEntity(
                            new MultipartRequestEntity( parts, filePost.getParams() )
                    );
                }
                else {
                    StringRequestEntity req0 =
                        new StringRequestEntity(m_request, "text/plain", "UTF-8");
                    FileRequestEntity req1 =
                        new FileRequestEntity(targetFile, m_request);
                    System.out.println("req1: " + req1);
                    filePost.setRequestEntity(req1);
                }
            }
            filePost.addRequestHeader("SOAPAction", "");
            // Joins the application, developer and certificate ids with semicolons, in that order.
            filePost.addRequestHeader("X-EBAY-API-SESSION-CERTIFICATE",
                    m_appId+";"+m_devId+";"+m_cert);
            // The compatibility level and site id are fixed here, not taken from EbayConstants.
            filePost.addRequestHeader("X-EBAY-API-COMPATIBILITY-LEVEL", "627");
            filePost.addRequestHeader("X-EBAY-API-DEV-NAME", m_devId);
            filePost.addRequestHeader("X-EBAY-API-APP-NAME", m_appId);
            filePost.addRequestHeader("X-EBAY-API-CERT-NAME", m_cert);
            filePost.addRequestHeader("X-EBAY-API-SITEID", "0");
            filePost.addRequestHeader("X-EBAY-API-DETAIL-LEVEL", "0");


            long startTime = System.currentTimeMillis();
            // The response status is not checked, and whatever body comes back is saved.
            client.executeMethod(filePost);
            long stopTime = System.currentTimeMillis();


            long elapsedTime = stopTime - startTime;
            // For example, calls of 300 ms and 450 ms raise totalTime by 750.
            totalTime += elapsedTime;
            System.out.println("It took " + elapsedTime + "ms to execute this API\n");

            saveResponseToFile( filePost, m_outputFile);

        } catch (Exception ex) {
            // Any failure, such as a missing image file, is printed and rethrown unchecked; the
            // finally block still releases the connection.
            ex.printStackTrace();
            throw new RuntimeException(ex);
        } finally {
            filePost.releaseConnection();
        }


    }
    
    /**
     * Prints the request headers and the response body, then writes the body bytes to outputFile,
     * creating or overwriting it. Any exception here is swallowed, so the caller cannot tell
     * whether the file was written.
     */
    public static void saveResponseToFile(PostMethod filePost, String outputFile) {

        try {
            System.out.println( filePost.getRequestHeaders() );
            System.out.println( filePost.getResponseBodyAsString() );
            byte[] res = filePost.getResponseBody();
            FileOutputStream fos = new FileOutputStream( outputFile );
            try {
                fos.write( res );
            } finally {
                // Closed in finally so the stream is released even when the write fails.
                fos.close();
            }
            filePost.releaseConnection();
        } catch( Exception ee ) {
        
        }
    }
    
    private static String buildXmlRequest(String token) {

        // The token is concatenated without escaping and the picture name is fixed, so every
        // upload carries the same name.
        String uploadPicturesXML =
        (
            "<?xml version=\"1.0\" encoding=\"utf-8\"?> \n" +
            "<UploadSiteHostedPicturesRequest xmlns=\"urn:ebay:apis:eBLBaseComponents\"> \n" + 
            "\t<RequesterCredentials> \n" +
            "\t\t <ebl:eBayAuthToken xmlns:ebl=\"urn:ebay:apis:eBLBaseComponents\">" + token + "</ebl:eBayAuthToken>\n" +
            "\t\t" +
            "</RequesterCredentials>\n" +
            "\t" +
            "<PictureName>testPic</PictureName>\n" +
            "</UploadSiteHostedPicturesRequest>\n" 
         );
        return uploadPicturesXML;
    }


    public static void main(String[] args) {

        try {

            co.obvanex.persistence.PersistenceManager pm = new co.obvanex.persistence.PersistenceManager(false);

            // Needs a working PersistenceManager to fetch the stored token before the upload.
            String token = EbayFeed.getEbayToken(pm);
            EbayImageUploader ebayImageUploader = new EbayImageUploader(token, "c:\\_safe\\ist1_7279680-folders.jpg","c:\\_safe\\EbayImageUploaderOutput.txt");
            ebayImageUploader.execute();

       } catch(Exception e) {
           e.printStackTrace();
       }
    }
}
