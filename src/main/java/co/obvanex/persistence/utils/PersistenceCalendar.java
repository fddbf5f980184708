package co.obvanex.persistence.utils;

import co.obvanex.persistence.PersistenceManager;

import java.util.GregorianCalendar;

/**
 * Extends GregorianCalendar.
 * 
 * Can be used in place of GregorianCalendar to ensure 
 * that we always use clock time from internet instead
 * of client machine time.
 */
public class PersistenceCalendar
	extends GregorianCalendar {

	private static final long serialVersionUID = 3183240798693708212L;

	public PersistenceCalendar() {
		
		initialise();
		
	}
	
	/**
	 * Leaves the machine time set by the GregorianCalendar constructor until the shared clock has
	 * agreed internet time.
	 */
	public void initialise() {
		
		if (PersistenceManager.connectClock != null && PersistenceManager.connectClock.isTimeFromInternet()) {
			
			this.setTime(PersistenceManager.getTime());
			
		} 
		
	}

}
