/*
 * Times one HTTP POST to a URL as a timer task and reports the outcome later on a separate timer.
 * The constructor schedules a one-shot reporter for start time plus index plus the allowed
 * seconds. run() performs the request and stores a summary in resultText, which the reporter
 * prints and logs when its slot arrives. If run() has not finished by then, the reporter emits the
 * default "[Did not complete]" text instead.
 */
package co.obvanex.model.website.test;

import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.persistence.utils.PersistenceCalendar;

import java.io.BufferedInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class LoadTestTimerTask extends TimerTask {

	long index;
	long startTime;
	String fullURL;
	/**
	 * Volatile because run() writes it on one thread while the reporter reads it on the separate
	 * Timer thread.
	 */
	volatile String resultText = "[Did not complete]";

    public LoadTestTimerTask(int timerTaskIndex, long startTimeInMillis, int secondsToAllowPageToLoad, String URL) {
        index = timerTaskIndex;
        startTime = startTimeInMillis;
        fullURL = URL;

        //create future task to write result on screen AFTER the test has finished one way or another
        Calendar myWriteTimeSlot = new PersistenceCalendar();
        myWriteTimeSlot.setTime(new Date(startTimeInMillis));
        // Log time is start plus index plus the allowed seconds. For example, index 3 with 10
        // seconds allowed logs 13 seconds after startTimeInMillis, so results come out staggered by index.
        myWriteTimeSlot.add(Calendar.SECOND, timerTaskIndex + secondsToAllowPageToLoad);
        // Each instance gets a new non-daemon Timer, whose thread stays alive until the reporter
        // cancels it after printing.
        final Timer timer = new Timer();
        TimerTask tt1 = new TimerTask(){
              public void run() {
            System.out.println(getResultText());
            ExceptionManager.writeToErrorLog(getResultText());
            cancel();
            timer.cancel();
          }
        };
        timer.schedule(tt1, myWriteTimeSlot.getTime());
        System.out.println("Test " + timerTaskIndex + " at " + new Date(startTimeInMillis) + " output at " + myWriteTimeSlot.getTime());
     }

     public String getResultText() {
        return resultText;
     }

     public void setResultText(String resultText) {
        this.resultText = resultText;
     }

     public void run() {
        
        int result = 0, size = 0; long time = 0; StringBuffer sb = null;
        
        try {
           long time1 = new PersistenceCalendar().getTimeInMillis();
           URL website = new URL(fullURL); HttpURLConnection connection = (HttpURLConnection) website.openConnection();
           connection.setDoInput(true); connection.setDoOutput(true);
           connection.setRequestMethod("POST");
           OutputStream output = connection.getOutputStream();
           PrintStream pout = new PrintStream(output);
           pout.print("");
           pout.close();
           InputStream input = null;
           // A 404 or 410 response makes getInputStream throw FileNotFoundException, which leaves
           // input null. The first read from the buffered wrapper then throws IOException, so this
           // case ends as result -1.
           try {
              input = connection.getInputStream();
           } catch (FileNotFoundException fnfe ) {
           } BufferedInputStream bufIn = new BufferedInputStream(input); sb = new StringBuffer();
           
           while (true) {
              int data = bufIn.read(); 
              // Each byte is appended as one char, so size counts raw bytes rather than decoded
              // characters.
              if (data == -1) break; else sb.append((char) data);
           }
           long time2 = new PersistenceCalendar().getTimeInMillis();
           // time and size are set only on success, so any exception leaves both at 0 and sets
           // result to -1.
           time = time2 - time1; size = sb.length(); result = 1;

        } catch (Exception ex) {
           result = -1;
        }

        // Converts milliseconds to seconds, e.g. 1534 ms prints as 1.534 seconds.
        float timeFloat = (float) time / (float) 1000;
        String outputText = "ENDED: index: " + index + "  result: " + result + "   size: " + size + "   time: " + timeFloat + " seconds";
        setResultText(outputText);
        
        cancel();

    }

    public static void main(String[] args) {

    }

}
