package co.obvanex.ui.backoffice.stockedit;

import co.obvanex.model.utils.multichannel.amazon.XSDTree;

import java.util.Vector;

import javax.swing.JPanel;

/**
 * The stock edit tab that holds a product's attributes for one channel. The Amazon schema tree,
 * once read, and the names of the columns to highlight are shared by every tab and by the feeds.
 */
public class MultiChannelAttributesTabPanel extends JPanel {

	private static final long serialVersionUID = 1826473039905236190L;

	/** the Amazon base schema, read on first use */
	public static XSDTree amazonBaseTree = null;

	/** attribute names that are shown highlighted (variation attributes) */
	public static Vector<String> highlightColumnCache = new Vector<String>();

	public int channelId;

	public MultiChannelAttributesTabPanel(int channelId) {
		this.channelId = channelId;
	}

}
