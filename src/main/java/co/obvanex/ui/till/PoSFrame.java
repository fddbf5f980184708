package co.obvanex.ui.till;

import co.obvanex.model.FrameModelInterface;
import co.obvanex.model.managers.FeatureManager;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.Site;
import co.obvanex.persistence.SystemCode;
import co.obvanex.persistence.SystemOption;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

/**
 * The till window.
 */
public class PoSFrame extends JFrame implements FrameModelInterface {

	private static final long serialVersionUID = 2719930355480236614L;

	/** the product name shown in titles and messages, and the name of its install folder */
	public static final String APPLICATION_NAME = "Obvanex Retail";

	PersistenceManager persistenceManager;
	TillPanel tillPanel;

	public PoSFrame(PersistenceManager persistenceManager) {
		super(APPLICATION_NAME);
		this.persistenceManager = persistenceManager;
		tillPanel = new TillPanel(this, persistenceManager);
		setContentPane(tillPanel);
		setSize(1024, 768);
	}

	public PersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	public void bringFrameToTop(JComponent toBeBroughtForward) {
		toFront();
	}

	/**
	 * The persistence manager on the local database named by the working directory's settings
	 * (configuration.tex, cred.ini), at the till and site of the configuration's till name.
	 */
	public static PersistenceManager startPersistenceManager() throws Exception {
		PersistenceManager pm = new PersistenceManager(true);
		int tillId = pm.getTill().getTillId(pm.getSystemOption().getValue(SystemOption.TILL_PREFERENCES_TILL_UNIQUE_NAME));
		pm.setTillId(tillId);
		pm.setSiteId(Site.getSiteForTill(pm.getConnection(), tillId));
		return pm;
	}

	/**
	 * Whether this machine may run the program: the board serial stamped for the till matches and
	 * the feature is not disabled. Otherwise says so.
	 */
	public static boolean isLicensed(PersistenceManager pm, boolean featureAllowed) {
		if (SystemCode.checkAndStampSerialNumber(pm) && featureAllowed)
			return true;
		JOptionPane.showMessageDialog(null, "This computer is not licensed to run " + APPLICATION_NAME + ".", APPLICATION_NAME, JOptionPane.ERROR_MESSAGE);
		return false;
	}

	public static void main(String[] args) {
		try {
			PersistenceManager pm = startPersistenceManager();
			if (!isLicensed(pm, FeatureManager.allowTill(pm)))
				System.exit(1);
			PoSFrame frame = new PoSFrame(pm);
			frame.setDefaultCloseOperation(EXIT_ON_CLOSE);
			frame.setVisible(true);
		} catch (Exception e) {
			ExceptionManager.writeToErrorLog(e);
			JOptionPane.showMessageDialog(null, e.getMessage(), APPLICATION_NAME, JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

}
