/*
 * Declares what a holder of Element objects offers: listing, adding, clearing, resetting and
 * saving them, with each save returning an int and possibly throwing SQLException.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.persistence.PersistenceObject;

import java.sql.SQLException;
import java.util.Vector;

public interface ElementContainer {
	
	Vector getElements();
	
	void addElement(Element element);
	
	void removeElements();

	void resetElements();
	
	int saveElements() throws SQLException;
	
	int saveElements(PersistenceObject filterObject) throws SQLException;

	String isChangeMade(int idNum);

}
