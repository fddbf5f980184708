package co.obvanex.ui.till;

import javax.swing.JDialog;

/**
 * The till's add or look up product dialog.
 */
public class ALUDialog extends JDialog {

	private static final long serialVersionUID = -6689253925331093705L;

}
