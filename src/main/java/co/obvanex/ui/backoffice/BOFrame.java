package co.obvanex.ui.backoffice;

import co.obvanex.model.FrameModelInterface;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemCred;
import co.obvanex.ui.till.PoSFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.beans.PropertyVetoException;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.SwingUtilities;

/**
 * The back office window: a desktop of internal frames over the local database.
 */
public class BOFrame extends JFrame implements FrameModelInterface {

	private static final long serialVersionUID = -4412398650937710852L;

	/** set once the VAT changer has converted the standard rate */
	public static boolean vatChangeMade = false;

	PersistenceManager persistenceManager;
	JDesktopPane desktopPane = new JDesktopPane();

	public BOFrame(PersistenceManager persistenceManager) {
		super(PoSFrame.APPLICATION_NAME + " Back Office");
		this.persistenceManager = persistenceManager;
		setContentPane(desktopPane);
	}

	public PersistenceManager getPersistenceManager() {
		return persistenceManager;
	}

	/**
	 * Brings the internal frame that holds the component (or this window) to the front.
	 */
	public void bringFrameToTop(JComponent toBeBroughtForward) {
		Container parent = getParentWindow(toBeBroughtForward);
		if (parent instanceof JInternalFrame) {
			((JInternalFrame) parent).toFront();
			try {
				((JInternalFrame) parent).setSelected(true);
			} catch (PropertyVetoException e) {
			}
		}
		toFront();
	}

	/**
	 * A connection to the local database named by the URL in the configuration text, as the
	 * local SYSDBA. Auto-commit is off.
	 */
	public static Connection connectToLocalDb(String configText) throws Exception {
		String localDataSource = PersistenceManager.setupConnectionParamsLocal(configText);
		PersistenceManager.initialiseVirtualHost();
		Connection conn = DriverManager.getConnection(localDataSource, "SYSDBA", PersistenceManager.localDBpassword);
		conn.setAutoCommit(false);
		return conn;
	}

	/**
	 * A connection to the master database file remoteFileName on the host, location and
	 * credentials of the credentials file. Auto-commit is off.
	 */
	public static Connection connectToMasterDb(SystemCred cred, String configText, String remoteFileName) throws Exception {
		PersistenceManager.setupConnectionParamsMaster(configText);
		String masterDataSource = "jdbc:firebirdsql:" + cred.getValue(SystemCred.DB_HOST) + "/" + cred.getValue(SystemCred.DB_PORT) + ":"
				+ cred.getValue(SystemCred.REMOTE_ROOT) + cred.getValue(SystemCred.REMOTE_LOCATION) + "/" + remoteFileName;
		Connection conn = DriverManager.getConnection(masterDataSource, cred.getValue(SystemCred.DB_USERNAME) + "", cred.getValue(SystemCred.DB_PASSWORD) + "");
		conn.setAutoCommit(false);
		return conn;
	}

	/**
	 * The back office window that holds the container (e.g. its desktop pane), or null.
	 */
	public static BOFrame getBOFrame(Container desktopPane) {
		if (desktopPane instanceof BOFrame)
			return (BOFrame) desktopPane;
		return (BOFrame) SwingUtilities.getAncestorOfClass(BOFrame.class, desktopPane);
	}

	/**
	 * The internal frame or window that holds the component, or null.
	 */
	public static Container getParentWindow(Component c) {
		Container parent = c.getParent();
		while (parent != null && !(parent instanceof JInternalFrame) && !(parent instanceof Window))
			parent = parent.getParent();
		return parent;
	}

}
