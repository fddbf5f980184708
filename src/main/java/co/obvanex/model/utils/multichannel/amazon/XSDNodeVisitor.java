/*
 * Callbacks taking an XSDNode; gatherCharacteristics only uses prePopulate.
 */
package co.obvanex.model.utils.multichannel.amazon;

public interface XSDNodeVisitor {

	public void prePopulate(XSDNode node);
	public void postPopulate(XSDNode node);
}
