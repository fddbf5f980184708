package co.obvanex.ui.backoffice.report;

import java.awt.Component;
import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * The label printing dialog. parent is the component it was opened from; messages go there once
 * the dialog has been closed.
 */
public class LabelDialog extends JDialog {

	private static final long serialVersionUID = 3917412004915235093L;

	public Component parent;

	public LabelDialog(Component parent) {
		super(parent == null ? null : (parent instanceof Window ? (Window) parent : SwingUtilities.getWindowAncestor(parent)));
		this.parent = parent;
	}

}
