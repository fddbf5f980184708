/*
 * Queues SQL strings for later execution on a PersistenceManager's connection and tracks whether
 * any are still pending. addStoredSQLStatement appends to the queue and marks it dirty.
 * executeThread runs the queue in insertion order and empties it. undoThread sets the queue aside
 * so that redoThread can restore it. Every change to the queue passes through setDirty, which
 * notifies listeners registered for PROPERTY_DIRTY.
 */
package co.obvanex.persistence.utils;

import co.obvanex.persistence.PersistenceManager;

import java.beans.PropertyChangeListener;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Vector;

import javax.swing.event.SwingPropertyChangeSupport;

import org.firebirdsql.jdbc.FBSQLException;

public class PersistenceThread
{
	public static final String PROPERTY_DIRTY = "DIRTY";
	private SwingPropertyChangeSupport changeSupport = new SwingPropertyChangeSupport(this);
	/**
	 * Pending statements in insertion order; null when none have been added or after a clear.
	 */
	Vector sqlCache = null;
	/**
	 * Holds a copy of the queue made by undoThread, for redoThread to restore; any other clear
	 * discards it.
	 */
	Vector undoneCache = null;
	boolean dirty = false;

	public PersistenceThread()
	{
	}

	public void addStoredSQLStatement(String sql)
	{
		if (sqlCache == null)
			sqlCache = new Vector();
		sqlCache.add(sql);
		// Each added statement fires a change only on the first addition, because the underlying
		// property change support skips events whose old and new values are equal.
		setDirty(true);
	}

	public void executeThread(PersistenceManager pm)
		throws SQLException
	{
		if (sqlCache == null || sqlCache.size() == 0)
			return;

		// One Statement is reused for every queued string. If a string throws and the exception is
		// not skipped, the rest are not run and the queue is kept, although strings run before it
		// have already been executed.
		Statement stmt = pm.getConnection().createStatement();
		try
		{
			for (int i=0; i<sqlCache.size(); i++)
			{
				String sql = (String)sqlCache.get(i);
				try
				{
					stmt.execute(sql);
				}
				catch (FBSQLException fbse)
				{
					// a duplicate in the article classification index is skipped, anything else is rethrown
					if (fbse.getMessage() == null ||
							!fbse.getMessage().equals("GDS Exception. 335544349. attempt to store duplicate value (visible to active transactions) in unique index \"VENDOR_ARTICLE_CLSFN_IDX1\""))
						throw (fbse);
				}
			}
			// Clears with asUndo false, so statements that have been executed cannot be redone.
			clearThread(false);
		}
		finally
		{
			stmt.close();
		}
	}

	public void undoThread()
	{
		clearThread(true);
	}

	public void redoThread()
	{
		if (undoneCache == null)
			return;
		// Cloning leaves the restored queue independent of the saved copy, which is then dropped
		// so that a second redo does nothing.
		sqlCache = (Vector)undoneCache.clone();
		undoneCache = null;
		setDirty(true);
	}

	public void clearThread(boolean asUndo)
	{
		if (asUndo && sqlCache != null)
			undoneCache = (Vector)sqlCache.clone();
		else
			undoneCache = null;

		sqlCache = null;
		setDirty(false);
	}

	public boolean isDirty()
	{
		return dirty;
	}

	public void setDirty(boolean dirty)
	{
		boolean oldDirty = this.dirty;
		this.dirty = dirty;
		changeSupport.firePropertyChange(PROPERTY_DIRTY, oldDirty, dirty);
	}

	public synchronized void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		if (changeSupport == null)
			changeSupport = new SwingPropertyChangeSupport(this);
		changeSupport.addPropertyChangeListener(propertyName, listener);
	}

	public synchronized void removePropertyChangeListener(String propertyName, PropertyChangeListener listener)
	{
		if (listener == null)
			return;
		if (changeSupport == null)
			return;
		changeSupport.removePropertyChangeListener(propertyName, listener);
	}
}
