/*
 * Tree node for the drag-and-drop tree whose attribute list holds a single "value" entry; the
 * one-argument form allows children.
 */
package co.obvanex.model.dndtree;

public class DefaultDnDTreeNode extends DnDTreeNode {
	public static final String ATTRIBUTE_VALUE = "value";

	public DefaultDnDTreeNode(Object userObject, boolean allowsChildren) {
		super(userObject, allowsChildren);
        setAttributeList(new String[]{ATTRIBUTE_VALUE});
	}

	public DefaultDnDTreeNode(Object userObject) {
		this(userObject, true);
	}
}
