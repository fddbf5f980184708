/*
 * Exposes a PersistenceManager and a call to bring a given Swing component forward.
 */
package co.obvanex.model;

import co.obvanex.persistence.PersistenceManager;

import javax.swing.JComponent;

public interface FrameModelInterface {

	public abstract PersistenceManager getPersistenceManager() ;

	public void bringFrameToTop(JComponent toBeBroughtForward);

}
