package co.obvanex.model.utils.helpers;

import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.utils.PersistenceCalendar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Collection of Misc helper library to do date time operations
 */
public class DateHelper {

	/**
	 * Returns GMT time from system
	 * @return
	 *   Current date/time in GMT timezone
	 */
	public static long getGMTTimeInMillis()  {
		// The pattern keeps whole seconds only, so milliseconds are dropped.
		PersistenceCalendar gc = new PersistenceCalendar();
	    SimpleDateFormat df =
	        new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	        df.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));

	    // Parse the GMT-formatted text back as GMT
	    SimpleDateFormat df1 =
	        new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	       df1.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
	       long time = -1;
		try {
			// The GMT wall-clock text is read back as GMT, so the result is the current
			// instant in whole seconds; it is -1 if parsing fails.
			time = df1.parse(df.format(gc.getTime())).getTime();
		} catch (ParseException e) {
		}
		return time;
	}

	public static String getGMTTime() {
		Date param = null;

	 	SimpleDateFormat sdf =
	 		new SimpleDateFormat("yyyyMMddHHmm");

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmm");

        try {
			// Formatting and parsing with the same default zone truncates the time to the minute.
			param = formatter.parse(sdf.format(PersistenceManager.getTime()));
		} catch (Exception e) {
		}

        // Only the output is switched to GMT, so the result is the GMT wall-clock time as
        // yyyyMMddHHmm.
        sdf.setTimeZone(TimeZone.getTimeZone("GMT+00:00"));
		return sdf.format(param);
	}
	
	
	/**
	 * gets ordinal value from its cardinal value
	 */
	public static String getOrdinal(int cardinal)
	{
		String ordinal = String.valueOf(cardinal);
			// A tens digit of 1 always takes "th": 11th, 12th, 113th, but 21st, 22nd, 23rd;
			// negative numbers fall through to "th".
			switch (cardinal % 10) {
			  case 1:
			    if (((cardinal / 10) % 10) == 1) {
			      ordinal += "th";
			      break;
			    }
			    ordinal += "st";
			    break;
			  case 2:
			    if (((cardinal / 10) % 10) == 1) {
			        ordinal += "th";
			        break;
			      }
			      ordinal += "nd";
			      break;
			  case 3:
			    if (((cardinal / 10) % 10) == 1) {
			        ordinal += "th";
			        break;
			      }
			      ordinal += "rd";
			      break;
			  default:
			    ordinal += "th";
			}
			return ordinal;
	}
}
