/*
 * Channel feed identified by the code "TEST" that talks to no channel. Each feed operation that
 * does anything only writes a label through out, and the record-based ones also write the record
 * list. The three operations that return record lists return null, and
 * processZeroStockFeedComplete and sendFulfilmentAcknowledge do nothing. Output always goes to
 * standard output, and also to the site console when the inherited siteConnect is set.
 */
package co.obvanex.model.utils.multichannel;

import co.obvanex.persistence.PersistenceManager;

import java.sql.Timestamp;
import java.util.ArrayList;

public class TestFeed
    extends MultiChannelFeedAdapter
{

    @Override
    public void downloadOrders( PersistenceManager pm, int channelId, int siteId )
      {
      // Only reports the call; no orders are read.
      out("TestFeed.downloadOrders");
      }
    @Override
    public void processZeroStockFeedComplete(PersistenceManager pm,
			int vendorArticleClsfnId, int vendorArticleId, int channelId) {		
		
	}

    @Override
    public String getChannelCodeIdentifier()
      {
      return "TEST";
      }

    @Override
    public void performFeedDelist( PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults )
      throws Exception
    {
        // The list is printed through ArrayList.toString, which calls toString on each
        // MultiChannelFeedRecord.
        out("TestFeed.performFeedDelist: " + multiChannelFeedRecords);
    }

    @Override
    public ArrayList<MultiChannelFeedRecord> performFeedImageUpdate( PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults )
      throws Exception
    {
      out("TestFeed.performFeedDelist: " + multiChannelFeedRecords);
        return null;
    }

    @Override
    public void performFeedNewListing( PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults )
      throws Exception
    {
      out("TestFeed.performFeedDelist: " + multiChannelFeedRecords);
    }

    @Override
    public ArrayList<MultiChannelFeedRecord> performFeedPriceUpdate( PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults )
      throws Exception
    {
      out("TestFeed.performFeedPriceUpdate: " + multiChannelFeedRecords);
        // Callers get null, not a list of updated records.
        return null;
    }

    @Override
    public void performFeedRelisting( PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults )
      throws Exception
    {
      out("TestFeed.performFeedRelisting: " + multiChannelFeedRecords);
    }

    @Override
    public void performFeedRevise( PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults )
      throws Exception
    {
      out("TestFeed.performFeedRevise: " + multiChannelFeedRecords);
    }

    @Override
    public ArrayList<MultiChannelFeedRecord> performFeedStockUpdate( PersistenceManager pm, ArrayList<MultiChannelFeedRecord> multiChannelFeedRecords, boolean stampResults )
      throws Exception
    {
      out("TestFeed.performFeedStockUpdate: " + multiChannelFeedRecords);
        return null;
    }

    @Override
    public void preFeedProcessing( PersistenceManager pm )
      throws Exception
      {
      out("TestFeed.preFeedProcessing");
      }

    // prints to stdout and, when connected, to the site console
    public void out(String message) {
       System.out.println(message);
       // siteConnect comes from MultiChannelFeedAdapter; when it is null the message goes to
       // standard output only.
       if (this.siteConnect != null) {
            this.siteConnect.console(message);
       }
    }

	@Override
	public String getSKUColumns() {
		return null;
	}


	@Override
	public void sendFulfilmentAcknowledge(PersistenceManager pm,
			Timestamp lastSuccessfulFeedDate) {

		
	}


	
}
