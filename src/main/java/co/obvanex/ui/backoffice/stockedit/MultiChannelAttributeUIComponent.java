package co.obvanex.ui.backoffice.stockedit;

import javax.swing.JComponent;

/**
 * An input (or label) of a channel attribute on the multi channel attributes tab, and whether the
 * attribute is essential to the channel.
 */
public class MultiChannelAttributeUIComponent {

	public final JComponent component;
	public final boolean essential;

	public MultiChannelAttributeUIComponent(JComponent component, boolean essential) {
		this.component = component;
		this.essential = essential;
	}

}
