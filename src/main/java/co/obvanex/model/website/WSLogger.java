package co.obvanex.model.website;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;

// Logger writing timestamped lines and exceptions to a log file
public class WSLogger 
{	
	// The log filename
    public static final String LOG_FILENAME = "weblog.txt";
    
    public static final String STATS_FILENAME = "stats.txt";
    public static final String INFO_FILENAME = "info.txt";
    public static final String DEBUG_FILENAME = "debug.txt";
    
    /**
     * Because this constant is false, both writeToDebugLog methods never write.
     */
    public static final boolean DEBUG = false;
    
    // The output stream
    PrintStream out = System.out;
    PrintStream pout;
    String logFilename = null;

    // Method to set the logging
    public void setLogging(boolean bOn){
    	// If the file could not be opened, pout is null and turning logging on behaves like off.
    	if(bOn){
    		out = pout;
    		writeLine("Logging started");
    	}else{
    		// With out null, "Logging stopped" and every later instance write fails inside its
    		// catch and is dropped.
    		out = null;
    		writeLine("Logging stopped");
    	}
    }   
         
    // Constructor logging to the default log file in the web site path
    public WSLogger(WebSite website) {
        // The web site path is joined directly to the file name, so it must end with a separator.
        this(website.getWebSitePath(), LOG_FILENAME);
    }
    
    public WSLogger(String logFilePath, String logFileName) {
        intialise(logFilePath, logFileName);
    }
    
    // Initialise the logfile when required
    public void intialise(String logFilePath, String logFileName)
    {
		try {
            logFilename = logFileName;
            // Opens the file in append mode. If opening fails, out stays System.out.
            PrintStream oldPout = pout;
            pout = new PrintStream(new FileOutputStream(logFilePath + logFileName, true));
            out = pout;
            if (oldPout != null) {
                oldPout.close();
            }

            writeLine(" Logging Started");
		} catch (Exception e) {
		}
    }
    
    // Method to write the line with a timestamp to the output stream
    public void writeLine(String line)
    {	
		try {
			// Prefix the date to the message
			out.println(new GregorianCalendar().getTime() + "  " + line);
		} catch (Exception e) {
		}
    }

    // Method to write out the error
    public void write(Exception e)
    {	
    	// out is declared as PrintStream, so this calls the static write(PrintStream, Exception)
    	// and not write(Object, Exception).
    	write(out, e);
    }

    public static void writeToLog(String fileName, Exception e){    	
    	writeFile(fileName, e, null);
    }
    
    /**
     * Method to write out stats to log.
     * Logged in stats.txt file.
     * @param content
     */
    public static void writeToStatsLog(String logFile, StringBuffer content){
    	// The target is whatever file the caller passes; STATS_FILENAME is not applied.
    	// writeToInfoLog behaves the same.
    	writeFile(logFile, null, content);
    }
    
    /**
     * Method to write out information to log.
     * Logged in info.txt file.
     * @param content
     */
    public static void writeToInfoLog(String logFile, StringBuffer content){
    	writeFile(logFile, null, content);
    }
    
    /**
     * Method to write out debug to log.
     * Logged in debug.txt file.
     * @param content
     */
    public static void writeToDebugLog(String logFile, String content){
    	if (DEBUG){
	    	StringBuffer buf = new StringBuffer();
	    	buf.append(new GregorianCalendar().getTime().toString()).append(": ");
	    	writeFile(logFile, null, buf.append(content));
    	}
    }
    
    /**
     * Method to write out debug to log.
     * Logged in debug.txt file.
     * @param content
     */
    public void writeToDebugLog(String content){
    	if (DEBUG){
	    	StringBuffer buf = new StringBuffer();
	    	buf.append(new GregorianCalendar().getTime().toString()).append(": ");
	    	writeFile(logFilename, null, buf.append(content));
    	}
    }
    
    /**
     * Method to append to a file. If the exception argument is not null it is
     * written, else the content is written with a timestamp.
     * @param fileName
     * @param content
     */    
    private static void writeFile(String fileName, Exception e, StringBuffer content){
        FileOutputStream fos = null;
        PrintStream ps = null;
                
        try {
        	File file = new File(fileName);
        	if (!file.exists()){
        		file.createNewFile();
        	}
        	fos = new FileOutputStream(fileName, true);
        	ps = new PrintStream(fos);
        	
        	// An exception takes precedence and the content is then ignored. With both null the
        	// file is created but nothing is written.
        	if (e != null){
                write(ps, e);        		
        	}else{
            	// A new formatter per call means concurrent static callers share no
            	// SimpleDateFormat.
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        		ps.println(sdf.format(new GregorianCalendar().getTime()) + "\t \t" + content.toString());
        	}
        } catch (Exception e1) {
	} finally {
			try {
				if (ps != null) {
					ps.flush();
					ps.close();
				}
				if (fos != null) {
					fos.flush();
					fos.close();
				}
			} catch (Exception err) {
			}
		}
    }

    // Accept off the print stream and write out the information
    public static void write(PrintStream out, Exception e)
    {
		try {
            // Build the error trace
            String errorTrace = e.getMessage() + "\n";
            
            int i = 0;
            for(; i < e.getStackTrace().length; i++)
                errorTrace += e.getStackTrace()[i];

			// Print to the stream
			out.println(new GregorianCalendar().getTime() + "  " + e.getMessage());
			e.printStackTrace(out);
		} catch (Exception err) {
		}
    }

    // Write the information out plus the object calling the string   
    public void write(Object obj, Exception e)
    {
		try {
			// Print to the screen/file stream
			out.println(new GregorianCalendar().getTime() + "  CLASS : " + obj.getClass().getName());
			out.println(new GregorianCalendar().getTime() + "  " + e.getMessage());
			e.printStackTrace(out);
		} catch (Exception err) {
		}
    }
}
