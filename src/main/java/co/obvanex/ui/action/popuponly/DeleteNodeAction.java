package co.obvanex.ui.action.popuponly;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.persistence.Channel;
import co.obvanex.persistence.PersistenceManager;

import java.sql.SQLException;

/**
 * Lookups for the tree node popup menu.
 */
public class DeleteNodeAction {

	/**
	 * The vendor article at the root of the named channel's tree, or -1 when there is none.
	 */
	public static int getChannelVendorArticleId(PersistenceManager pm, String channelName) {
		try {
			int channelId = Channel.getChannelIdFromChannelName(pm.getConnection(), channelName);
			return pm.getChannelClsfn().getChannelVendorArticleIdFromChannelId(channelId, pm.getConnection());
		} catch (SQLException e) {
			ExceptionManager.writeToErrorLog(e);
			return -1;
		}
	}

}
