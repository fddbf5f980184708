package co.obvanex.ui.backoffice.stockedit;

import co.obvanex.model.utils.multichannel.AmazonFeedSchemaHelper;
import co.obvanex.model.utils.multichannel.amazon.XSDNode;
import co.obvanex.model.utils.multichannel.amazon.XSDNodeVisitor;
import co.obvanex.model.utils.multichannel.amazon.XSDTree;
import co.obvanex.model.utils.multichannel.amazon.XSDUIComponentFactory;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.VendorArticleChannel;
import co.obvanex.ui.utils.DatePanel;
import co.obvanex.ui.utils.combo.ComboTablePanel;

import java.awt.Component;
import java.awt.FlowLayout;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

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

	PersistenceManager pm;
	int vendorArticleId;
	/** the inputs of each attribute, by the attribute's full name, in the order they are shown */
	HashMap<String, HashMap<String, Vector<MultiChannelAttributeUIComponent>>> elements = new HashMap<String, HashMap<String, Vector<MultiChannelAttributeUIComponent>>>();
	ArrayList<String> elementOrder = new ArrayList<String>();
	/** option chosen in each attribute's list, by the attribute's full name */
	Hashtable<String, Object> chosenOptions = new Hashtable<String, Object>();

	public MultiChannelAttributesTabPanel(int channelId) {
		this.channelId = channelId;
	}

	/**
	 * The product's attributes on the channel: a row of inputs for each element of the Amazon
	 * product schema (formats/channels/Amazon/xsd/Product.xsd over amzn-base.xsd), showing the
	 * values saved.
	 */
	public MultiChannelAttributesTabPanel(final PersistenceManager pm, final int channelId, final int vendorArticleId, final int vendorArticleClsfnId) {
		this(channelId);
		this.pm = pm;
		this.vendorArticleId = vendorArticleId;
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		if (amazonBaseTree == null) {
			amazonBaseTree = new XSDTree();
			AmazonFeedSchemaHelper.readXsd(amazonBaseTree, "formats/channels/Amazon/xsd/amzn-base.xsd", null);
		}
		final PropertyChangeListener optionListener = new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				if (evt.getPropertyName().equals(ComboTablePanel.PROPERTY_VALUE) && evt.getNewValue() != null)
					chosenOptions.put(((Component) evt.getSource()).getName(), evt.getNewValue());
			}
		};
		AmazonFeedSchemaHelper.readXsd(amazonBaseTree.clone(), "formats/channels/Amazon/xsd/Product.xsd", new XSDNodeVisitor() {
			public void prePopulate(XSDNode node) {
				XSDUIComponentFactory.buildUIComponent(pm, node, vendorArticleId, vendorArticleClsfnId, channelId, false, elements, elementOrder,
						optionListener);
			}

			public void postPopulate(XSDNode node) {
			}
		});
		for (String name : elementOrder) {
			JPanel row = new JPanel(new FlowLayout(FlowLayout.LEFT));
			for (Vector<MultiChannelAttributeUIComponent> components : elements.get(name).values())
				for (MultiChannelAttributeUIComponent component : components)
					row.add(component.component);
			add(row);
		}
	}

	/**
	 * Saves the value of each attribute's text, date or chosen option, where there is one, as the
	 * product's value on the channel.
	 */
	public void save() {
		for (String name : elementOrder) {
			String value = null;
			for (Vector<MultiChannelAttributeUIComponent> components : elements.get(name).values()) {
				for (MultiChannelAttributeUIComponent component : components) {
					if (component.component instanceof JTextComponent)
						value = ((JTextComponent) component.component).getText();
					else if (component.component instanceof DatePanel)
						value = ((DatePanel) component.component).calendarPanel.input.getText();
					else if (component.component instanceof ComboTablePanel && chosenOptions.containsKey(component.component.getName()))
						value = "" + chosenOptions.get(component.component.getName());
				}
			}
			if (value != null && value.length() > 0)
				VendorArticleChannel.updateVendorArticleChannelValues(pm.getConnection(), vendorArticleId, name, value, channelId);
		}
	}

}
