package co.obvanex.ui.backoffice;

import javax.swing.JInternalFrame;

/**
 * A window inside the back office desktop.
 */
public class BOInternalFrame extends JInternalFrame {

	private static final long serialVersionUID = 7340566402981634825L;

}
