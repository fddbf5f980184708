/*
 * Fires a burst of load-test tasks at one URL. All of them are scheduled on one Timer for the same
 * moment, five seconds ahead, and a final task then stops the timer. The constructor returns once
 * the tasks are scheduled; the requests run later on the timer's thread.
 */
package co.obvanex.model.website.test;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.persistence.utils.PersistenceCalendar;

import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class WebsiteLoadTest {
	
	public WebsiteLoadTest(String fullURL, int numberConcurrentTests, int secondToAllowPageToLoad) {
		try {
			ExceptionManager.writeToErrorLog("--------------------------------------------------------------");
			ExceptionManager.writeToErrorLog("WEBSITE LOAD TEST " + new Date());

				Timer t = new Timer();

				// all tasks start together, five seconds from now
				PersistenceCalendar gc = new PersistenceCalendar();
				// Adds five seconds to the current second; for example, second 57 becomes 62.
				gc.set(Calendar.SECOND, gc.get(Calendar.SECOND) + 5);
				Date startTime = gc.getTime();

				long startTimeInMillis = startTime.getTime();
			
				// Task numbers run from 1 to numberConcurrentTests inclusive; zero or a negative
				// count schedules none.
				for (int i = 1; i < numberConcurrentTests + 1; i++) {
					
					LoadTestTimerTask tt = new LoadTestTimerTask(i, startTimeInMillis, secondToAllowPageToLoad, fullURL);
					
					// Timer runs its tasks one after another on a single thread, so tasks due at
					// the same time run in turn, not in parallel.
					t.schedule(tt, startTime);

				}

				// runs on the timer thread after all tasks above, then ends the timer thread
				t.schedule(new TimerTask() {
					@Override
					public void run() {
						// new Timer() starts a non-daemon thread; without this cancel, that thread
						// would keep the JVM running after the tests finish.
						t.cancel();
					}
				}, new Date(startTimeInMillis + 1));

		} catch (Exception e) {
			// Scheduling errors are logged and printed but not thrown, so the caller still gets a
			// constructed object.
			ExceptionManager.writeToErrorLog(e);
			e.printStackTrace();
		}
	}





}
