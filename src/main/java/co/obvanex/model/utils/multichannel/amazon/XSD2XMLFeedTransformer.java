/*
 * Builds an Amazon Product feed XML file in two phases that buildXMLFeedFile runs in order. The
 * first phase clears feed/Amazon/messages and reads Product.xsd into a clone of a shared base
 * schema tree with an XSDNodeVisitorXMLBuilder, which is given the records' id lists and a
 * vendor-article-to-classification lookup. The second phase wraps every file found in that
 * directory in a numbered Message element inside an AmazonEnvelope and writes the message number
 * back onto matching records. The phases share state only through that directory, so consolidation
 * picks up whatever fragment files are present there.
 */
package co.obvanex.model.utils.multichannel.amazon;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.FileHelper;
import co.obvanex.model.utils.multichannel.AmazonFeedSchemaHelper;
import co.obvanex.model.utils.multichannel.MultiChannelFeedRecord;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.ui.backoffice.stockedit.MultiChannelAttributesTabPanel;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

public class XSD2XMLFeedTransformer
{

	/**
	 * Builds the XML message part files for the given MultiChannelFeedRecord's and combines them into a single feed file
	 * with the Amazon envelope header and footer.
   */
	public static File buildXMLFeedFile(PersistenceManager pm, String merchantIdentifier,
			ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, int channelId, boolean purgeAndReplace, String operationType) throws Exception
	{
		// generate the messages to be included for each vendor_article
		buildXMLMessageFiles(pm, multiChannelFeedRecords, channelId);

		// combine the messages to generate the header and footer for the feed
		return consolidateXMLMessageFiles(multiChannelFeedRecords, merchantIdentifier, purgeAndReplace, operationType);
	}

	/**
	 * Write the XML message part files for each and every article having a multichannelFeedRecord.
	 *
   */
	public static void buildXMLMessageFiles(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, int channelId)
																																							throws Exception
	{

		// Comma-joined id lists: records with vendor article ids 5 and 9 and classification ids 2
		// and 3 give "5,9" and "2,3"; an empty record list leaves both as empty strings.
		String inclusionVaIdList = "";
		String inclusionVacIdList = "";
		// A repeated vendor article id appears twice in the id list, but the lookup keeps only the
		// last record's classification id.
		Hashtable<Integer, Integer> vaClsfnLookup = new Hashtable<Integer, Integer>();
		for(MultiChannelFeedRecord multiChannelFeedRecord : multiChannelFeedRecords)
		{
			if(!inclusionVaIdList.equals(""))
			{
				inclusionVaIdList += ",";
			}
			inclusionVaIdList += multiChannelFeedRecord.getVendorArticleId();

			if(!inclusionVacIdList.equals(""))
			{
				inclusionVacIdList += ",";
			}
			inclusionVacIdList += multiChannelFeedRecord.getVendorArticleClsfnId();
			vaClsfnLookup.put(multiChannelFeedRecord.getVendorArticleId(), multiChannelFeedRecord.getVendorArticleClsfnId());
		}

		// save the message parts for the feed to separate small files named by vaid
		buildXMLMessageFiles(pm, multiChannelFeedRecords, channelId, inclusionVaIdList, inclusionVacIdList, vaClsfnLookup);

	}

    @SuppressWarnings("unchecked")
	public static void buildXMLMessageFiles(PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, int channelId, String inclusionVaIdList,
																			String inclusionVacIdList,
			Hashtable<Integer, Integer> vaClsfnLookup) throws Exception
																															 {
		try{
			// The base tree is parsed once and kept in a static field of the UI panel, so later
			// calls reuse it.
			if (MultiChannelAttributesTabPanel.amazonBaseTree == null)
			{
				MultiChannelAttributesTabPanel.amazonBaseTree = new XSDTree();

				AmazonFeedSchemaHelper.readXsd(MultiChannelAttributesTabPanel.amazonBaseTree,
						"formats/channels/Amazon/xsd/amzn-base.xsd", null);

			}

				// Product.xsd is read into a clone, not into the shared base tree itself.
				XSDTree xsdTree = MultiChannelAttributesTabPanel.amazonBaseTree.clone();
                String xsdFilename = "Product.xsd";

                boolean success = true;
                // Old fragments are removed first because consolidation includes every file in the
                // directory; if deletion fails the run stops instead of mixing old fragments into
                // the new feed.
                if (new File("feed/Amazon/messages").exists())
                {
                    success = FileHelper.deleteDir(new File("feed/Amazon/messages"), false);
                    if (!success)
                    {
                        throw new Exception("Failed to remove Amazon message folder content");
                    }
                }

                if (!new File("feed/Amazon/messages").exists())
                {
                    new File("feed/Amazon/messages").mkdirs();
                }
                    AmazonFeedSchemaHelper.readXsd(xsdTree, "formats/channels/Amazon/xsd/" + xsdFilename,
                                                                        new XSDNodeVisitorXMLBuilder(pm, channelId, xsdTree, inclusionVaIdList, inclusionVacIdList, vaClsfnLookup, "Product", xsdFilename));
			}

		catch(Exception ee)
		{

			ee.printStackTrace();
			ExceptionManager.writeToErrorLog(ee);
			// The failure is logged and rethrown, so buildXMLFeedFile stops before consolidation.
			throw ee;
		}

	}

	/**
	 * Returns null when no fragment files exist and deletes the empty envelope file. Exceptions
	 * are logged and not rethrown; the partly written file is deleted and null is returned.
	 */
	public static File consolidateXMLMessageFiles(ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, String merchantIdentifier, boolean purgeAndReplace, String operationType)
	{
		File xmlFeedFile = null;
		long messageId = 0;
		FileWriter fw = null;
		int numFiles = 0;

		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss");

			String hdr;
			String msgHdr = "";
			String msgFtr = "";
			String ftr;

			File feedDir = new File("feed/Amazon/");
			// The name is Product + operationType + "_" + timestamp + ".xml"; two runs in the same
			// second with the same operation type get the same name, and the later one overwrites
			// the file because the writer opens with append false.
			xmlFeedFile = new File(feedDir.getPath() + "/" + "Product" + operationType + "_" + sdf.format(new Date()) + ".xml");


			fw = new FileWriter(xmlFeedFile, false);

			hdr =
					"<?xml version=\"1.0\" encoding=\"UTF-8\"?>"	+
							"<AmazonEnvelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xsi:noNamespaceSchemaLocation=\"amzn-envelope.xsd\">" +
							"<Header>" +
							"<DocumentVersion>1.02</DocumentVersion>" +
							"<MerchantIdentifier>" + merchantIdentifier + "</MerchantIdentifier>" +
							"</Header>" +
							"<MessageType>Product</MessageType>" +
							"<PurgeAndReplace>" + (purgeAndReplace ? "true" : "false") + "</PurgeAndReplace>";

			fw.write(hdr);


			// go through all saved fragment files & write them to the 1 final message file
			File dir = new File("feed/Amazon/messages/");

			// A missing messages directory leaves numFiles at 0, so the envelope is discarded
			// exactly as for an empty directory.
			if (dir.exists())
			{
				// listFiles returns files in no guaranteed order, so message numbers follow the
				// file system's order, not the record order.
				File[] files = (dir.listFiles());
				numFiles = files.length;
				for (File file : files)
				{
					// Message numbers start at 1 and count every fragment file, including files
					// whose names do not parse.
					messageId++;
					int vendorArticleId = 0;
					try
					{
						// A file named tmp_xmlfragment_42.xml yields 42; a name that does not
						// parse is logged and treated as 0, and its contents are still written
						// into the feed.
						vendorArticleId = Integer.parseInt("" + file.getName().replace("tmp_xmlfragment_", "").replace(".xml", ""));
					}
					catch (NumberFormatException nfe)
					{
						nfe.printStackTrace();
						ExceptionManager.writeToErrorLog(nfe);
						vendorArticleId = 0;
					}
					// Every record with a matching vendor article id gets this message number as
					// its batch item id; records without a fragment file are left unchanged.
					for (MultiChannelFeedRecord multiChannelFeedRecord : multiChannelFeedRecords)
					{
						if (multiChannelFeedRecord.getVendorArticleId() == vendorArticleId)
						{
							multiChannelFeedRecord.setBatchItemId(messageId);
						}
					}
					msgHdr =
							"<Message>" +
							"<MessageID>" + messageId + "</MessageID>" +
							"<OperationType>" + operationType + "</OperationType>";
					fw.write(msgHdr);

					// The fragment is copied verbatim between the message header and footer, so it
					// must already be well-formed element content.
					fw.write(FileHelper.readFileToString(file.getAbsoluteFile()));


					msgFtr =
							"</Message>";
					fw.write(msgFtr);
				}
			}
			ftr =
					"</AmazonEnvelope>";
			fw.write(ftr);

			fw.flush();
            
		}
		catch (Exception eer)
		{
			ExceptionManager.writeToErrorLog(eer);
			eer.printStackTrace();
			numFiles = 0;
		}
		finally
		{
			try
			{
				// fw is null if the FileWriter could not be opened; the exception close then
				// throws is swallowed like any other close failure.
				fw.close();
			}
			catch (Exception ee)
			{}
		}

		if (numFiles == 0)
		{
			xmlFeedFile.delete();
			xmlFeedFile = null;
		}
		return xmlFeedFile;
	}
}
