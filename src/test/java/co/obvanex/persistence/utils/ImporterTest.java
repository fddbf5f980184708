package co.obvanex.persistence.utils;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.junit.Test;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.testsupport.TestWorkDir;

/** The import wizard on the display (Xvfb), clicked through by a user who picks the file. */
public class ImporterTest {

	@Test(timeout = 120000)
	public void wizardImportsTheChosenFile() throws Exception {
		final PersistenceManager pm = TestWorkDir.startLocal("importer");
		final File file = StockImporterTest.stockFile();
		Thread wizard = new Thread(() -> new Importer(pm, null));
		wizard.start();
		while (wizard.isAlive()) {
			SwingUtilities.invokeAndWait(() -> {
				Window[] windows = Window.getWindows();
				for (int i = windows.length - 1; i >= 0; i--) {
					if (windows[i].isShowing() && next(windows[i], file)) {
						return;
					}
				}
			});
			Thread.sleep(300);
		}
		StockImporterTest.assertImported(pm);
	}

	/** Queues what the user does next in window w (the newest showing window, the one in front): pick the file, tick the acknowledgement, or press Next, Finish or Open. */
	private static boolean next(Window w, File file) {
		JFileChooser chooser = find(w, JFileChooser.class, null);
		if (chooser != null) {
			chooser.setSelectedFile(file);
			SwingUtilities.invokeLater(chooser::approveSelection);
			return true;
		}
		if (!(w instanceof ImportDialog)) {
			return false;
		}
		ImportDialog dialog = (ImportDialog) w;
		JCheckBox ack = find(dialog, JCheckBox.class, null);
		AbstractButton press = ack != null && !ack.isSelected() ? ack
				: dialog.nextButton.isEnabled() && dialog.nextButton.isVisible() ? dialog.nextButton : find(dialog, AbstractButton.class, "Open...");
		if (press != null) {
			SwingUtilities.invokeLater(press::doClick);
		}
		return press != null;
	}

	private static <T> T find(Container c, Class<T> type, String text) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type, text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
