package co.obvanex.ui.till;

import co.obvanex.model.FrameModelInterface;
import co.obvanex.persistence.PersistenceManager;

import javax.swing.JComponent;
import javax.swing.JFrame;

/**
 * The till window.
 */
public class PoSFrame extends JFrame implements FrameModelInterface {

	private static final long serialVersionUID = 2719930355480236614L;

	/** the product name shown in titles and messages, and the name of its install folder */
	public static final String APPLICATION_NAME = "Obvanex Retail";

	PersistenceManager persistenceManager;

	public PoSFrame(PersistenceManager persistenceManager) {
		super(APPLICATION_NAME);
		this.persistenceManager = persistenceManager;
	}

	public PersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	public void bringFrameToTop(JComponent toBeBroughtForward) {
		toFront();
	}

}
