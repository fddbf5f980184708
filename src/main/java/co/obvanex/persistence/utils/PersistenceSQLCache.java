/*
 * Maps integer ids to PersistenceThread objects in a Hashtable and forwards execute, undo, clear,
 * redo and dirty checks to the matching entry. Only adding a statement creates an entry. Every
 * other call on an unknown id does nothing, and isDirty returns false. Each int overload boxes the
 * id and delegates to the Integer version. The manager given at construction is passed on only to
 * executeThread.
 */
package co.obvanex.persistence.utils;

import co.obvanex.persistence.PersistenceManager;

import java.sql.SQLException;
import java.util.Hashtable;

public class PersistenceSQLCache extends Hashtable {

	PersistenceManager pm;
	int persistenceThreadId;
	PersistenceThread persistenceThread;

	public PersistenceSQLCache(PersistenceManager pm) {

		this.pm = pm;

	}

	/**
	 * Add an SQL statement to the SQL cache linked to the persistence threadId
	 * 
	 * @param persistenceThreadId
	 * @param sql
	 */
	public void addStoredSQLStatement(int persistenceThreadId, String sql) {

		// Boxed ids with equal values are equal keys, so the int and Integer overloads reach the
		// same entry.
		addStoredSQLStatement(new Integer(persistenceThreadId), sql);
		
	}

	public void addStoredSQLStatement(Integer persistenceThreadId, String sql) {

		PersistenceThread pt = getPersistenceThread(persistenceThreadId);

		pt.addStoredSQLStatement(sql);

	}

	public void executeThread(int persistenceThreadId) throws SQLException {
	
		executeThread(new Integer(persistenceThreadId));
		
	}

	void executeThread(Integer persistenceThreadId) throws SQLException {

		if (this.containsKey(persistenceThreadId)) {

			PersistenceThread pt = (PersistenceThread) this.get(persistenceThreadId);

			// Passes the manager held by this cache, so execution uses the manager given to the
			// constructor.
			pt.executeThread(pm);

		}

	}

	public void undoThread(int persistenceThreadId) {
		
		undoThread(new Integer(persistenceThreadId));
		
	}

	void undoThread(Integer persistenceThreadId) {

		if (this.containsKey(persistenceThreadId)) {

			PersistenceThread pt = (PersistenceThread) this.get(persistenceThreadId);

			pt.undoThread();

		}

	}

	public void clearThread(int persistenceThreadId) {
		
		clearThread(new Integer(persistenceThreadId));
		
	}

	void clearThread(Integer persistenceThreadId) {

		if (this.containsKey(persistenceThreadId)) {

			PersistenceThread pt = (PersistenceThread) this.get(persistenceThreadId);

			pt.clearThread(false);

		}

	}

	public void redoThread(int persistenceThreadId) {
		
		redoThread(new Integer(persistenceThreadId));
		
	}

	void redoThread(Integer persistenceThreadId) {

		if (this.containsKey(persistenceThreadId)) {

			PersistenceThread pt = (PersistenceThread) this.get(persistenceThreadId);

			pt.redoThread();

		}

	}

	public boolean isDirty(Integer persistenceThreadId) {

		boolean dirty = false;

		if (this.containsKey(persistenceThreadId)) {

			PersistenceThread pt = (PersistenceThread) this.get(persistenceThreadId);

			dirty = pt.isDirty();

		}

		return dirty;

	}

	/**
	 * Never returns null: a missing id gets a new empty PersistenceThread, which is stored before
	 * it is returned.
	 */
	public PersistenceThread getPersistenceThread(Integer persistenceThreadId) {

		PersistenceThread pt = null;

		if (this.containsKey(persistenceThreadId)) {

			pt = (PersistenceThread) this.get(persistenceThreadId);

		} else {

			pt = new PersistenceThread();

			this.put(persistenceThreadId, pt);

		}

		return pt;

	}

}
