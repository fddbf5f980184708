package co.obvanex.model.datanavigation;

import co.obvanex.persistence.PersistenceObject;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.sql.SQLException;
import java.util.Vector;

/**
 * Holds the elements of a container. Subclasses build sqlStatement from them when saving and tell
 * the listeners through propertyChangeSupport.
 */
public abstract class AbstractElementContainer implements ElementContainer {

	protected Vector elements = new Vector();

	protected String sqlStatement = null;

	protected PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	public Vector getElements() {
		return elements;
	}

	public void addElement(Element element) {
		elements.add(element);
	}

	public void removeElement(Element element) {
		elements.remove(element);
	}

	public void removeElements() {
		elements.clear();
	}

	/**
	 * Puts every element back to its initial value.
	 */
	public void resetElements() {
		for (int i = 0; i < elements.size(); i++) {
			Element element = (Element) elements.get(i);
			element.setValue(element.getInitialValue());
		}
	}

	/**
	 * A container without separate objects to save saves all its elements.
	 */
	public int saveElements(PersistenceObject filterObject) throws SQLException {
		return saveElements();
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
	}

}
