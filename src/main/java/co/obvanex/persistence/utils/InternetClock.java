/*
 * Keeps an application clock that starts at the machine time, moves forward by the measured
 * elapsed time on a one-second background thread, and is reset from the daytime service of several
 * time servers. The constructor reads the system options through the persistence manager to decide
 * whether internet sync runs and how often. It starts the periodic sync thread only when sync is
 * enabled, and always starts the tick thread. The manager's changing-time flag is set and cleared
 * inside syncTime under syncLock, so two syncs cannot overlap and jump handling stays off while a
 * sync runs. Writes to the calendar synchronize on the calendar object itself.
 */
package co.obvanex.persistence.utils;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.interfaces.SiteConnectInterface;
import co.obvanex.persistence.PersistenceManager;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.BufferedInputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.TimerTask;

public class InternetClock {

	private static final long serialVersionUID = 3563053032750234244L;

	/**
	 * When true, syncTime returns true at once without contacting any server, so every caller
	 * treats the sync as successful.
	 */
	public static boolean NO_TIME_SYNC = false;
	
	/**
	 * When true, each normal tick adds an extra 2000 ms to the clock.
	 */
	public final static boolean JUMP_TIME_TEST = false;
	
	public final static boolean CONSTANT_REFRESH_TEST = false;
	/**
	 * Fired on every tick pass, with the old value set 1000 ms below the new one; ClockPause is
	 * fired by both pause and resume.
	 */
	public static String PROPERTY_CLOCK_TICK = "ClockTick";
	public static String PROPERTY_CLOCK_PAUSE = "ClockPause";

	/**
	 * The number of milliseconds in one minute
	 */
	public static int ONE_MINUTE = 60000;

	/**
	 * The number of minutes between each time update.
	 */
	public static int UPDATE_TIME_FROM_INTERNET_EVERY_MINUTES = 0;
	
	/**
	 * Set only when two servers agree within one sync, and cleared at the start of each attempt
	 * that gets past the early returns; PersistenceCalendar reads it to decide whether to take
	 * this clock's time.
	 */
	boolean gotTimeFromInternet = false;
	/**
	 * The live clock. It starts at the time the instance was created and is changed only while
	 * holding its own monitor, by ticks and by successful syncs.
	 */
	GregorianCalendar internetTime = new GregorianCalendar();
	/**
	 * Cached milliseconds of the calendar, refreshed on every tick and sync; the constructor fills
	 * it from the calendar if it is still 0.
	 */
	long internetTimeInMillis = 0;
	/**
	 * Volatile because sync threads write it and the tick thread reads it to notice a sync that
	 * finished during a tick.
	 */
	volatile Date lastUpdate = null;
	
	PersistenceManager pm = null;
	
	Thread syncThread = null;
	/**
	 * False when there is no manager, no system options, or the option is off; false also stops
	 * ticks from being treated as clock jumps.
	 */
	boolean useInternetTime = true;
	/**
	 * Gates only the periodic sync loop; the tick thread keeps advancing the clock while paused.
	 */
	boolean paused = false;
	/**
	 * Makes the check and set of the manager's changing-time flag one atomic step.
	 */
	private final Object syncLock = new Object();

	/**
	 * Static, so it is shared by every instance; set on a detected jump and cleared by isWarnTill.
	 */
	public static boolean warnTill = false;

	PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * Starts no threads, so the calendar keeps its construction time and never advances.
	 */
	public InternetClock (){
	}
	
	public InternetClock(PersistenceManager pm) {
		
		try {

			this.pm = pm;
			
			if (pm == null || pm.getSystemOption() == null) {
				useInternetTime = false;		
			} else {
				
				if (!pm.getSystemOption().getValueBoolean("[ConfigurationOptions, TillPreferences, AtomicClock, UseAtomicClock]")) {
					useInternetTime = false;
				}
				// The interval is static, so the most recently constructed clock sets it for all
				// instances.
				UPDATE_TIME_FROM_INTERNET_EVERY_MINUTES = pm.getSystemOption().getValueInt("[ConfigurationOptions, TillPreferences, AtomicClock, AtomicClockSyncTimer]");
				
			}
			
			if (useInternetTime) {
				scheduleInternetTimeSync();
			}
	
			scheduleTime();
	
			// Any exception here is only printed, leaving an object that may have started one or
			// both threads.
			if (internetTimeInMillis == 0) {
				internetTimeInMillis = internetTime.getTimeInMillis();
			}
		
		} catch (Exception ee) {

			ee.printStackTrace();

		}
		
	}

	private void scheduleInternetTimeSync() {
		
		// Runs forever: waits while paused, polling every five seconds, then syncs and sleeps
		// before the next round.
		syncThread = new Thread(new Runnable() {

			public void run() {

				boolean success = false;
				
				while (true) {

					ExceptionManager.writeToAuditLog("ts20: start of time sync");
					
					while (paused) {

						try {

							Thread.sleep(5000);

						} catch (InterruptedException e) { }
						
					}
					
					// Passing true lets syncTime skip the attempt when the last update is under
					// five minutes old; a skip still counts as success.
					success = syncTime(true);
					
					try {
						
						ExceptionManager.writeToAuditLog("ts20: time sync asleep");
						
						boolean test = false;
						if (test) {
							UPDATE_TIME_FROM_INTERNET_EVERY_MINUTES = 1;
							ONE_MINUTE = 5000;	
						}
						
						if (!success) {
							
							System.out.println("Time sync failed, trying again in one minute");
							
						} else {
							
							System.out.println("Time sync success, trying again in one hour");
							
						}
						
						// Example: with an interval of 60 minutes a success sleeps 60 × 60000 =
						// 3,600,000 ms, and a failure always waits 60000 ms.
						Thread.sleep(success ? (UPDATE_TIME_FROM_INTERNET_EVERY_MINUTES * ONE_MINUTE) : ONE_MINUTE); 
						
						ExceptionManager.writeToAuditLog("ts20: time sync awake");
						
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					
					ExceptionManager.writeToAuditLog("ts20: end of time sync");
					
				}
				
			}
			
		});
		
		syncThread.start();

		ExceptionManager.writeToAuditLog("ts10: time synchronisation timer started");
		
	}

	private TimerTask scheduleTime() {
			
		// Each pass sleeps one second, measures how long the sleep really took, and either adds
		// that span to the clock or starts a resync.
		new Thread(new Runnable() {

			public void run() {

				while (true) {

					try {

						// Snapshot taken before the sleep; if lastUpdate has changed after it, a
						// sync completed during this tick.
						Date updateBefore = lastUpdate;
						long start = System.currentTimeMillis();
						
						try {
							
							Thread.sleep(1000);

						} catch (InterruptedException e) {
							e.printStackTrace();
						}

						long end = System.currentTimeMillis();
						
						// Example: a sleep measured at 1003 ms moves the clock 1003 ms forward; if
						// the machine clock is set back an hour mid-sleep, diff is negative and
						// counts as a jump.
						int diff = (int) (end - start);

						// If the system clock jumped, resynchronise instead of ticking
						boolean diffTooBig = (diff < 500 || diff > 1500);
						
						// With internet time off every span is added, including negative or very
						// large ones, so the clock follows jumps in the machine clock.
						if (!useInternetTime) {
							diffTooBig = false;
						}
						
						if (!diffTooBig) {
							
							if (JUMP_TIME_TEST) { diff += 2000; }

							synchronized (internetTime) {
								internetTime.add(Calendar.MILLISECOND, diff);

								internetTimeInMillis = internetTime.getTimeInMillis();
							}

						} else if (diffTooBig && !pm.isChangingTime() && lastUpdate == updateBefore) {

							 // Skipped while a sync runs or after one completed during this tick,
							 // because that sync changes the system clock itself. A tick flagged as
							 // a jump is never added to the clock.
							 warnTill = true;
							
							// Each jump that passes the conditions starts its own retry thread. It
							// makes up to eight syncTime(false) attempts one minute apart, so the
							// five-minute skip never applies.
							new Thread(new Runnable() {

								public void run() {
									
									try {
										
										boolean success = false;
		
										// Try eight times to fix it
										int maxLoop = 0;
										while (!success && ++maxLoop <= 8) {
		
											try {
												
												success = syncTime(false);
												
												if (success) { return; }
						
											} catch (Exception eee) {
												
												eee.printStackTrace();
												
											}
											
											try {
												
												Thread.sleep(1 * ONE_MINUTE);
												
											} catch (InterruptedException e) {
												
												e.printStackTrace();
												
											}
											
											System.out.println("Time sync failed, trying again in one minute");
											
										}
										
									} catch (Exception ee) {
										
										ee.printStackTrace();
										
									}
									
								}
		
							}).start();

						}
						
						// Because old and new values always differ by 1000, listeners are notified
						// on every pass, including passes that only started a resync.
						propertyChangeSupport.firePropertyChange(PROPERTY_CLOCK_TICK, internetTimeInMillis - 1000, internetTimeInMillis);

						
					} catch (Exception eee) {
						
						// A failure in one pass is logged and the loop carries on with the next
						// tick.
						eee.printStackTrace();
						ExceptionManager.writeToErrorLog(eee);
						
					}
					
				}

			}

		}).start();
		
		return null;
		
	}

	public Date getTime() {
	
		return internetTime.getTime();
		
	}
	
	public boolean isTimeFromInternet() {
		
		return gotTimeFromInternet;
		
	}

	public long getTimeInMillis() {
		
		return internetTimeInMillis;
		
	}

	/**
	 * Returns the shared live calendar, so any change a caller makes alters this clock.
	 */
	public GregorianCalendar getCalendar() {
	
		return internetTime;
		
	}

	/**
	 * Time parsed from the agreeing server on the last successful sync; null until the first one
	 * succeeds.
	 */
	public Date getLastUpdate() {
	
		return lastUpdate;
		
	}

	public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {

		propertyChangeSupport.addPropertyChangeListener(propertyName, listener);

	}

	public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {

		propertyChangeSupport.removePropertyChangeListener(propertyName, listener);

	}

	/**
	 * Retrieves the time from the daytime service (port 13) of a list of time servers
	 * and stores it in an internal field once two servers agree within ten seconds.
	 * 
	 * Unless site connect is alive, the system clock is also set to that time.
	 */
	private boolean syncTime(boolean allowAbandonIfRunRecently) {

		if (NO_TIME_SYNC) { return true; }
		
		/* Don't sync the time if it is a mac */
		if (PersistenceManager.IS_ON_MAC) {
			return true;
		}
		
		boolean debug = false;

		if (debug) System.out.println("Syncing time...");

		synchronized (syncLock) {
			
			// Another sync is in progress, so this one returns true without doing anything.
			if (pm.isChangingTime()) {
				
				if (debug) System.out.println("Time sync abandoned as already running");
				
				return true;
				
			}
			
			// Cleared in finally below, or on the early return, so jump handling and other syncs
			// stay off only while this method runs.
			pm.setChangingTime(true);
			
		}
		
		boolean siteConnectIsAlive = false;
		
		// During partial initialisation site connect is not checked and stays false, so a
		// successful sync will also set the system clock.
		if (!pm.isPartialInitialisationOnly()) {
			
			try {
				
				if (debug) { System.out.println("Time sync siteConnectIsAlive start"); }
				siteConnectIsAlive = SiteConnectInterface.isAlive(); 
				if (debug) { System.out.println("Time sync siteConnectIsAlive end: " + siteConnectIsAlive); }
	
			} catch (Exception ee) {
				
				ee.printStackTrace();
				
			}
			
		}

		boolean success = false;
		
		// Starts at this clock's time if a sync has already succeeded, otherwise at machine time;
		// it then holds each server's parsed time.
		PersistenceCalendar cal = new PersistenceCalendar();
		
		// Do not sync if did within last five minutes
		if (debug) System.out.println("syncTime 10: lastUpdate: " + lastUpdate + "   cal: " + cal.getTime());

		
		// Example: cal at 12:00:00 gives testLast 11:55:00, so a lastUpdate of 11:57:00 abandons
		// the sync when allowed.
		long testLast = cal.getTimeInMillis() - 5 * 60 * 1000;
		if (allowAbandonIfRunRecently && lastUpdate != null && lastUpdate.getTime() > testLast) {
			
			/* Time already sync'ed less then 5 minutes ago */
			
			System.out.println("Time sync abandoned as time updated less than 5 minutes ago.");
			
			// Needed here because this return comes before the try whose finally normally clears
			// the flag.
			pm.setChangingTime(false);
			
			return true;
			
		}
		
		gotTimeFromInternet = false;
		
		try {
			
			if (debug) { System.out.println("     2"); }

			if (debug) { System.out.println("     isChangingTime: " + pm.isChangingTime()); }

			// The same host appears twice in the list, so it can be queried twice in one pass.
			String[] timeServers = new String[] {

					"time-a.nist.gov",
					"time-b.nist.gov",
					"time.nist.gov",
					"time-nw.nist.gov",
					"utcnist.colorado.edu",
					"nist1.aol-ca.truetime.com",
					"nist1.datum.com",
					"nist1-ny.glassey.com",
					"nist1-sj.glassey.com",
					"utcnist.colorado.edu",
					"nist1.aol-va.truetime.com",
					"time-a.timefreq.bldrdoc.gov",
					"time-b.timefreq.bldrdoc.gov",
					"time-c.timefreq.bldrdoc.gov",
					"nist1-dc.glassey.com",

			};

			// Both values carry over from server to server until two agree or the list runs out.
			int successCount = 0;
			long firstTimeInMillis = 0;

			/* Loop until two servers agree */
			for (int i = 0; i < timeServers.length; i++) {

				Socket socket = null;

				String webTime = "";

				try {

					InetAddress add1 = InetAddress.getByName(timeServers[i]);
					socket = new Socket();
					if (debug) { System.out.println("     10"); }
					// The 650 ms limit applies both to connecting and to each read.
					socket.setSoTimeout(650);
					socket.connect(new InetSocketAddress(add1, 13), 650);
					if (debug) { System.out.println("     20"); }
					BufferedInputStream is = new BufferedInputStream(socket.getInputStream());
					if (debug) { System.out.println("     30"); }
					
					long timeSpan = new GregorianCalendar().getTimeInMillis();
					
					// Polls the available bytes until the trimmed text reaches 23 characters or
					// one second has passed since the stream was opened.
					while (webTime.trim().length() < 23) {
						
						StringBuffer buf = new StringBuffer();
						
						while (is.available() > 0) {
							
							buf.append((char) is.read());

						}
						
						// The deadline is checked after draining and before appending, so bytes
						// drained on the pass that passes the deadline are dropped.
						if (new GregorianCalendar().getTimeInMillis() > timeSpan + 1000) {
							break;
						}
						
						webTime = webTime + buf.toString();

					}
					
					if (debug) { System.out.println("     60");}

				} catch (Exception ste) {

					// A failing server is only logged, and the loop moves on to the next one.
					System.err.println(ste.getMessage());
					ExceptionManager.writeToAuditLog(ste.getMessage());

				} finally {

					try {

						if (socket != null) {

							socket.close();

						}

					} catch (Exception xxx) {

					}

				}

				if (debug) { System.out.println("     70: " + webTime); }

				// Short replies leave successCount unchanged.
				if (webTime.trim().length() < 23) {

					if (debug) System.out.println("   Cannot get server time from: " + timeServers[i]);
					ExceptionManager.writeToAuditLog("ts1240: time sync 60: Cannot get server time from: " + timeServers[i]);

				} else {

					long secondTimeInMillis = 0;
					
					if (debug) { System.out.println("     80"); }

					boolean thisSuccess = false;

					try {

						SimpleDateFormat sdf = new SimpleDateFormat("yy-MM-dd HH:mm:ss");
						sdf.setTimeZone(TimeZone.getTimeZone("Etc/UTC"));

						/* Remove the junk from the start of the line */
						webTime = webTime.substring(7);

						// A failed parse returns null instead of throwing; setTime(null) then
						// throws, which lands in the catch below.
						Date webTime1 = sdf.parse(webTime, new ParsePosition(0));

						cal.setTime(webTime1);

						thisSuccess = true;

					} catch (Exception parseError) {

						// Could not parse the time
						cal = new PersistenceCalendar();

					}

					if (debug) { System.out.println("     82"); }
					

					/* Count servers whose time is within ten seconds of the first one */
					
					if (thisSuccess) {

						// Parsed years before 2007 are ignored and do not change the count.
						if (cal.get(Calendar.YEAR) >= 2007) {

							if (successCount < 1) {

								firstTimeInMillis = cal.getTimeInMillis();

								successCount++;

							} else {

								secondTimeInMillis = cal.getTimeInMillis();

								// Strict ten-second window. Example: first 12:00:00 and second
								// 12:00:07 give a count of 2; a second of 12:00:12 resets the
								// count to 0, so the next valid server becomes the new first.
								if (firstTimeInMillis - 10 * 1000 < secondTimeInMillis && firstTimeInMillis + 10 * 1000 > secondTimeInMillis) {

									successCount++;

								} else {
									
									successCount = 0;
									
								}

							}

						}

					}

					if (debug)

						System.out.println(
								"84: " + 
								"  successCount: " + successCount +
								"   firstTimeInMillis: " + firstTimeInMillis +
								"   secondTimeInMillis: " + secondTimeInMillis + 
								"    " + timeServers[i] + "    time: " + cal.getTime() + 
								"   gotTimeFromInternet: " + gotTimeFromInternet);

					// The clock takes the second agreeing server's time, which is what cal holds
					// at this point.
					if (successCount >= 2) {

						boolean test = false;
						
						synchronized (internetTime) {
							internetTimeInMillis = cal.getTimeInMillis();

							if (test) {
								internetTime.setTimeInMillis(internetTimeInMillis - 3600000);
							} else {
								internetTime.setTimeInMillis(internetTimeInMillis);
							}
						}

						// The machine clock is set only when site connect is not alive.
						if (!test && !siteConnectIsAlive) {
							PersistenceManager.changeSystemDateTime(internetTimeInMillis);
						}

						gotTimeFromInternet = true;
						lastUpdate = cal.getTime();
						success = true;
						
						break;
						
					}

					if (debug) { System.out.println("     86");}

				}

			}

		} catch (Exception e) {

			System.err.println(e.getMessage());

		} finally {

			if (debug) { System.out.println("     100"); }
			
			// Always cleared, so jump handling and later syncs are allowed again even after an
			// exception.
			pm.setChangingTime(false);
			
			if (debug) { System.out.println("     isChangingTime: " + pm.isChangingTime()); }
			
		}

		if (debug) { System.out.println("     110"); }
		
		if (!isTimeFromInternet()) {

			// Only the cached millis change, not the calendar, so the next tick overwrites this
			// value from the calendar.
			internetTimeInMillis = cal.getTimeInMillis();

		} 

		if (debug) { System.out.println("     120: success: " + success + "     " + "syncTime 10: lastUpdate: " + lastUpdate + "    gotTimeFromInternet: " + gotTimeFromInternet); }
		
		return success;
		
	}

	/**
	 * Stops only the periodic sync loop, at its next check.
	 */
	public void pause() {

		paused = true;

		propertyChangeSupport.firePropertyChange(PROPERTY_CLOCK_PAUSE, 0, 1);
		
	}

	public void resume() {

		paused = false;

		// Resume fires the same 0 to 1 values as pause, so listeners must call isPaused to tell
		// them apart.
		propertyChangeSupport.firePropertyChange(PROPERTY_CLOCK_PAUSE, 0, 1);
		
	}
	
	public boolean isPaused() {

		return paused;
		
	}

	/**
	 * One-shot: returns true once after a jump, then false until the next jump sets the flag
	 * again.
	 */
	public boolean isWarnTill() {

		if (warnTill) {

			warnTill = false;

			return true;
			
		} else {
			
			return false;
			
		}

	}

}
