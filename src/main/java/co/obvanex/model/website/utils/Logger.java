/*
 * Writes timestamped log lines and exception traces to a file-backed PrintStream held by each
 * instance. Static helpers append one entry to a named file and then close it. An instance opens
 * its stream in intialise, keeps it in pout and writes through out, and setLogging switches out
 * between pout and null. The static writeFile path opens the file in append mode on each call and
 * mirrors content entries to standard output. Most errors while writing are caught and discarded.
 */
package co.obvanex.model.website.utils;

import co.obvanex.model.website.WebSite;
import co.obvanex.persistence.utils.PersistenceCalendar;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class Logger implements Serializable{

    private static final long serialVersionUID = 142662226487501800L;
	public static final String LOG_FILENAME = "log.txt";
    public static final String STATS_FILENAME = "stats.txt";
    public static final String INFO_FILENAME = "info.txt";
    public static final boolean DEBUG = false;
    public static final String DEBUG_FILENAME = "debug.txt";
    String websiteDesc = null;
    PrintStream out = System.out;
    PrintStream pout;
    String logFilename = null;
    PersistenceCalendar calendar = new PersistenceCalendar();

    /**
     * Turning logging off sets out to null after writing a last line. Later writeLine calls then
     * throw inside their try and are dropped. Turning it on restores pout, which is null if no
     * file was ever opened.
     */
    public void setLogging(boolean bOn) {
        if (bOn) {
            out = pout;
            writeLine("Logging started");
        } else {
            writeLine("Logging stopped");
            out = null;
        }
    }

    /**
     * Path and file name are joined with no separator, so the site path needs its own trailing
     * separator. This constructor appends to an existing file and tags each line with the site
     * path.
     */
    public Logger(WebSite website,String fileName) {
    	websiteDesc = website.getWebSitePath();
    	intialise(website.getWebSitePath(),fileName,true);
    }
    
    /**
     * Opens the file in truncate mode, and websiteDesc stays null, so each line carries the text
     * null in that position.
     */
    public Logger(String logFilePath, String logFileName) {
        intialise(logFilePath,logFileName);
    }

    public Logger(String logFilePath, String logFileName,boolean append) {
        intialise(logFilePath,logFileName,append);
    }

    public void intialise(String logFilePath, String logFileName) {
        intialise(logFilePath,logFileName,false);
    }

    public void intialise(String logFilePath, String logFileName,boolean append) {
        try {
            logFilename = logFileName;
            // If the file cannot be opened, the exception is swallowed and out keeps its previous
            // stream, which is System.out on a new instance.
            pout = new PrintStream( new FileOutputStream(logFilePath + logFileName,append));
            out = pout;

            writeLine(" Logging Started");
        } catch (Exception e) {}
    }

    public void writeLine(String line) {
    	Calendar calendar = new PersistenceCalendar();
        try {
            // Each line reads time, websiteDesc, then the text, with the time in the Date's
            // toString form.
            out.println(calendar.getTime() +" "+websiteDesc+"  " + line);
        }
        catch (Exception e){}
    }

    public void write(Exception e) {
        write(out, e,websiteDesc);
    }
    
    public static void writeToLog(String fileName,Exception e) {
    	writeFile(fileName,e, null);
    }
    
    public static void writeToStatsLog(String logFile,StringBuffer content) {
    	writeFile(logFile,null, content);
    }
    
    public static void writeToInfoLog(String logFile,StringBuffer content) {
    	writeFile(logFile,null, content);
    }
    
    public static void writeToDebugLog(String logFile,String content) {
    }
    
    /**
     * Writes content without the date stamp that the other static helpers add.
     */
    public static void writeToFeedsPublicLog(String logFile,String content) {
    	writeFile(logFile,null, new StringBuffer(content),false);
    }
    
    
    
    
    private static void writeFile(String fileName,Exception e,StringBuffer content) {
    	writeFile(fileName,e,content,true);
    }
    
    private static void writeFile(String fileName,Exception e,StringBuffer content, boolean includeDateStamp) {
    	FileOutputStream fos = null;
        PrintStream ps = null;
        try
        {
             fos = new FileOutputStream(fileName,true);
            
             ps = new PrintStream(fos);
             if (e != null) {
            	 // The trace goes to standard error as well as to the file.
            	 e.printStackTrace();
                 write(ps,e,"");
             }
             else {
            	 if (includeDateStamp) {
            		 SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );
            		 ps.println(sdf.format(new PersistenceCalendar().getTime()) + "\t \t" +content.toString());
            		 System.out.println(sdf.format(new PersistenceCalendar().getTime()) + "\t \t" +content.toString());
            	 }
            	 else {
            		 ps.println(content.toString());
            		 System.out.println(content.toString());
            	 }
             }    
        }
        catch (FileNotFoundException e1){
        } finally {
        	try {if (ps != null){ps.flush();ps.close();}} catch (Exception e1) {}
        	try {if (fos != null){fos.close();}} catch (Exception e1) {}
        }
    }
    
    /**
     * SimpleDateFormat formats the millisecond count directly, because format accepts a Number.
     */
    public static void write(PrintStream out, Exception e,String websiteDesc) {
        try {
        	SimpleDateFormat sdf = new SimpleDateFormat( "yyyy/MM/dd HH:mm:ss" );
        	
        		out.println(sdf.format(System.currentTimeMillis()) + " " + websiteDesc+"  "  + e.getMessage());
            e.printStackTrace(out);
        }
        catch (Exception e1){}
    }

    /**
     * Writes the object's runtime class name and the exception message on two lines, then the
     * stack trace.
     */
    public void write(Object obj, Exception e) {
        try {
            Calendar calendar = new PersistenceCalendar();
            out.println(calendar.getTime() + "  CLASS : " + obj.getClass().getName());
            out.println(calendar.getTime() + "  " + e.getMessage());
            e.printStackTrace(out);
        }
        catch (Exception e1){}
    }
}
