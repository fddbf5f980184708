/*
 * On web application start, schedules a timer that first runs at the next 01:00 and then every 24
 * hours; on stop, it cancels the timer. Each run works through every user whose role contains
 * "[DW]": first upgrade scripts and warehouse count queries, then four daily reports, and on
 * Sundays four weekly reports. Each company gets its own connection, closed in a finally block.
 * The report passes set ReportsHelper.FORCE_WRITE_FORMAT_BOTH for their duration and pass the
 * report folder through a map-backed HttpSession built in this class.
 */
package co.obvanex.model.website.listeners;

import co.obvanex.interconnect.SystemUpgradeUtils;
import co.obvanex.model.utils.helpers.CloudHelper;
import co.obvanex.model.utils.helpers.ReportsHelper;

import java.io.File;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

public class CloudReportsInitialiser implements ServletContextListener
{
	/**
	 * timer and tt are created in contextInitialized and set back to null by cancelTimer.
	 */
	Timer timer = null;
	TimerTask tt = null;
	boolean active = false;
	
    public void contextInitialized(ServletContextEvent evt ) 
    {
		try
		{
			CloudHelper.writeToLog("Context Initialisation Started");
			
			active = true;
			CloudHelper.writeToLog("Context Initialisation 10");
			
			// every morning at 0100
			tt = new TimerTask()
			{
				public void run()
				{
					performBatchTasks();
				}
			};
		
			CloudHelper.writeToLog("Context Initialisation 20");
			
			timer = new Timer();
			// The period is 86,400,000 ms (24*60*60*1000), so runs stay 24 hours apart in elapsed
			// time rather than by wall clock; fixed rate keeps later runs tied to the first
			// scheduled time.
			timer.scheduleAtFixedRate(tt, getTomorrowMorning1am(), 24*60*60*1000);  // run twenty four hourly 
			
			CloudHelper.writeToLog("Context Initialisation 30");
			
			CloudHelper.writeToLog("Context Initialisation Completed");
		}
		catch (Exception ee)
		{
			CloudHelper.writeToLog(ee);
		}
	}
    
	/**
	 * For each "[DW]" company, this opens a connection, logs a site count as a connect test, and
	 * runs any SQL scripts found in the Tomcat ROOT folder. It then queries counts from three
	 * sp_tmp tables, committing after each. A failure is logged and the loop goes on to the next
	 * company.
	 */
	private void buildDataWarehouseForAllUsers()
	{
		try
		{
			Hashtable<String,String[]> users = CloudHelper.getUsers();
			
			String[] companyInfo;
			String role;
			
			Iterator<String> user = users.keySet().iterator();
			while (user.hasNext())
			{
				String companyName = user.next();
				companyInfo = users.get(companyName);
				
				// Index 1 of a user's info array holds the role tags; the report passes read the
				// report folder from index 3.
				role = companyInfo[1];

				if ((role != null) && (role.indexOf("[DW]") > -1))
				{
					try
					{
						Connection conn = CloudHelper.connectToDatabase(companyName);
						
						Statement stmt = null;
						try
						{
							stmt = conn.createStatement();
							
							ResultSet rs = stmt.executeQuery("select count(*) from site");
							int numSites = 0;
							if (rs.next())
							{
								numSites = rs.getInt(1);
							}
							
							CloudHelper.writeToLog("Completed database connect test, returned " + numSites + " sites");
							
							CloudHelper.writeToLog("Running upgrade scripts for " + companyName);
							
							boolean anythingLocalFailed = false;
							File[] scripts = SystemUpgradeUtils.readSQLScripts("C:/Program Files/Apache Software Foundation/Tomcat 7.0/webapps/ROOT/");
							
							if (scripts.length > 0)
							{
								// The result is only logged, so the warehouse queries run whether
								// or not a script failed.
								anythingLocalFailed = SystemUpgradeUtils.executeScripts(conn, stmt, scripts, false, null, false, "5.21.00",  false, false, null);
							}
							
							CloudHelper.writeToLog("Completed upgrade scripts for " + companyName + "    Any script failed: " + anythingLocalFailed);
							
							CloudHelper.writeToLog("Creating data warehouse for " + companyName);
							
							int count = 0;
							rs = stmt.executeQuery("select count(site_id) from sp_tmp_store_sales_analysis");
							
							if (rs.next())
							{
								count = rs.getInt(1);
							}
							
							// Committing after each query keeps each step in its own transaction,
							// so a rollback after a later failure does not undo earlier steps.
							conn.commit();
							CloudHelper.writeToLog("     sp_tmp_store_sales_analysis complete - count: " + count);
							
							count = 0;
							rs = stmt.executeQuery("select count(site_id) from sp_tmp_store_stock_analysis");
							
							if (rs.next())
							{
								count = rs.getInt(1);
							}

							conn.commit();
							CloudHelper.writeToLog("     sp_tmp_store_stock_analysis complete - count: " + count);

							count = 0;
							rs = stmt.executeQuery("select count(site_id) from sp_tmp_store_stock_current");
							
							if (rs.next())
							{
								count = rs.getInt(1);
							}
							
							conn.commit();
							CloudHelper.writeToLog("     sp_tmp_store_stock_current complete - count: " + count);
							
							CloudHelper.writeToLog("Completed data warehouse for " + companyName);
						}
						catch (Exception ere3)
						{
							// The rollback is best effort; the statement and connection are closed
							// in finally either way.
							try {conn.rollback();} catch (Exception een) {}
							CloudHelper.writeToLog(ere3);
						}
						finally
						{
							try {stmt.close();} catch (Exception e) {}
							CloudHelper.closeConnection(conn);
						}
					}
					catch (Exception erer)
					{
						CloudHelper.writeToLog(erer);
					}
				}
			}			
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
		}
	}
	
	/**
	 * Generates four fixed daily reports for each "[DW]" company into that company's report
	 * folder. A failure for one company is logged and the loop continues.
	 */
	public static void buildDailyReportsForAllUsers()
	{
		try
		{
			// This is a static field, so while it is set it affects any other report generation
			// running at the same time; the finally block resets it even when the pass fails.
			ReportsHelper.FORCE_WRITE_FORMAT_BOTH = true;
			
			Hashtable<String,String[]> users = CloudHelper.getUsers();

			String roleDW = "[DW]";

			String role;
			String reportFolderName;
			String[] companyInfo;
			
			Iterator<String> user = users.keySet().iterator();
			while (user.hasNext())
			{
				String companyName = user.next();
				companyInfo = users.get(companyName);
				
				role = companyInfo[1];
				
				if ((role != null) && (role.indexOf(roleDW) > -1))
				{				
					reportFolderName = companyInfo[3];			
					
					// A new session for each company keeps one company's reportpath from reaching
					// the next company's reports.
					HttpSession session = CloudReportsInitialiser.getDummyHttpSession();
					session.setAttribute("reportpath", reportFolderName);
					
					Connection conn = null;
					Statement stmt = null;
					
					try
					{
						CloudHelper.writeToLog("Daily reports generation started for " + companyName);
						
						conn = CloudHelper.connectToDatabase(companyName);
						stmt = conn.createStatement();
						
						String[] reports = { "Sales Value By Category", "Unit Sales By Category", "Sales Value By Site", "Unit Sales By Site" };

						for (int i = 0; i < reports.length; i++)
						{
							CloudHelper.writeToLog("      processing: " + reports[i]);
							
							File reportFile = CloudHelper.generateReport(session,
									companyName,
									reports[i],
									-1, -1, -1, -1, -1, -1, // sitegroup, site, suppliergroup, supplier, category, subcategory
									true, // and not prdcode
									false, // nodatacheck
									true, // returnproduct
									false // includerollups
									);
							
							CloudHelper.writeToLog("      completed: " + reports[i] + " results in " + (reportFile == null ? "null" : reportFile.getAbsolutePath()));
						}
						
						CloudHelper.writeToLog("Daily reports generation completed for " + companyName);
					}
					catch (Exception ere3)
					{
						// If connecting failed, conn is still null; the resulting exception here
						// is swallowed, and the failure is logged on the next line.
						try {conn.rollback();} catch (Exception een) {}
						CloudHelper.writeToLog(ere3);
					}
					finally
					{
						try {stmt.close();} catch (Exception e) {}
						CloudHelper.closeConnection(conn);
					}
				}
			}			
		}
		catch (Exception ee)
		{
			CloudHelper.writeToLog(ee);
			ee.printStackTrace();
		}
		finally
		{
			ReportsHelper.FORCE_WRITE_FORMAT_BOTH = false;
		}
	}
	
	/**
	 * Works like the daily pass with four weekly reports. Here the connection and statement are
	 * made outside the inner try, so a connect failure goes to the outer catch and ends the pass
	 * for all remaining companies.
	 */
	private void buildWeeklyReportsForAllUsers()
	{
		try
		{
			ReportsHelper.FORCE_WRITE_FORMAT_BOTH = true;
			
			Hashtable<String,String[]> users = CloudHelper.getUsers();

			String roleDW = "[DW]";

			String role;
			String reportFolderName;
			String[] companyInfo;
			
			Iterator<String> user = users.keySet().iterator();
			while (user.hasNext())
			{
				String companyName = user.next();
				companyInfo = users.get(companyName);
				
				role = companyInfo[1];
				
				if ((role != null) && (role.indexOf(roleDW) > -1))
				{				
					reportFolderName = companyInfo[3];			
					
					HttpSession session = CloudReportsInitialiser.getDummyHttpSession();
					session.setAttribute("reportpath", reportFolderName);
					
					Connection conn = CloudHelper.connectToDatabase(companyName);
					Statement stmt = null;
					
					stmt = conn.createStatement();
					
					try
					{
						CloudHelper.writeToLog("Weekly reports generation started for " + companyName);
						
						String[] reports = { "Weekly Sales Report by Category", "Weekly Sales Report by Site", "Weekly Sales Report by Site (Category Drilldown)", "Weekly Stock Position by Site - Summary" };

						for (int i = 0; i < reports.length; i++)
						{
							CloudHelper.writeToLog("      processing: " + reports[i]);
							
							File reportFile = CloudHelper.generateReport(session,
									companyName,
									reports[i],
									-1, -1, -1, -1, -1, -1, // sitegroup, site, suppliergroup, supplier, category, subcategory
									true, // and not prdcode
									false, // nodatacheck
									true, // returnproduct
									false // includerollups
									);
							
							CloudHelper.writeToLog("      completed: " + reports[i] + " results in " + (reportFile == null ? "null" : reportFile.getAbsolutePath()));
						}
						
						CloudHelper.writeToLog("Weekly reports generation completed for " + companyName);
					}
					catch (Exception ere3)
					{
						try {conn.rollback();} catch (Exception een) {}
						CloudHelper.writeToLog(ere3);
					}
					finally
					{
						try {stmt.close();} catch (Exception e) {}
						CloudHelper.closeConnection(conn);
					}
				}
			}			
		}
		catch (Exception ee)
		{
			ee.printStackTrace();
			CloudHelper.writeToLog(ee);
		}
		finally
		{
			ReportsHelper.FORCE_WRITE_FORMAT_BOTH = false;
		}
	}
    
    public void contextDestroyed( ServletContextEvent evt )
    {
		active = false;
		// Cancelling stops future runs; a run already in progress is not interrupted and finishes
		// on the timer thread.
		cancelTimer();
    }
    
    /**
     * The fields are nulled in finally, so a failed cancel still leaves this listener without a
     * timer reference.
     */
    private void cancelTimer()
    {
		try
		{
			if (tt != null)
			{
				tt.cancel();
			}
			if (timer != null)
			{
				timer.cancel();
			}
		}
		catch (Exception ee) { }
		finally
		{
			tt = null;
			timer = null;
		}
    }
    
    /**
     * The warehouse is built before the reports in the same run. The weekly pass runs only when
     * the run's start falls on a Sunday in the default time zone, which makes it the Sunday 01:00
     * run.
     */
    private void performBatchTasks()
    {
		try
		{
			CloudHelper.writeToLog("Nightly data warehouse processing started");
			buildDataWarehouseForAllUsers();
			CloudHelper.writeToLog("Nightly data warehouse processing completed");
			
			CloudHelper.writeToLog("Nightly reports processing started");
			buildDailyReportsForAllUsers();
			CloudHelper.writeToLog("Nightlyreports processing completed");
			
			if (new GregorianCalendar().get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			{
				CloudHelper.writeToLog("Weekly reports processing started");
				buildWeeklyReportsForAllUsers();
				CloudHelper.writeToLog("Weekly reports processing completed");
			}
		}
		catch (Exception ee1)
		{
			CloudHelper.writeToLog(ee1);
		}
	}
    
    /**
     * add rolls the month and year over as needed, and the five-field constructor gives zero
     * seconds. Called at 23:30 on 31 December, it returns 01:00:00 on 1 January of the next year.
     */
    private static Date getTomorrowMorning1am()
    {
    	int oneDay = 1;
    	int oneAM = 1;
    	int zeroMinutes = 0;
    	
        Calendar tomorrow = new GregorianCalendar();
        tomorrow.add(Calendar.DATE, oneDay);
        Calendar result = new GregorianCalendar(
          tomorrow.get(Calendar.YEAR), 
          tomorrow.get(Calendar.MONTH), 
          tomorrow.get(Calendar.DATE), 
          oneAM,
          zeroMinutes);
        return result.getTime();
    }
    
	/**
	 * Only the attribute methods and putValue/removeValue touch the backing Hashtable, so getValue
	 * always returns null while getValueNames lists stored keys. The id, context and times are
	 * null or zero, and invalidate does nothing. Storing a null value throws NullPointerException,
	 * as Hashtable rejects null values.
	 */
	public static HttpSession getDummyHttpSession()
	{
		HttpSession session = new HttpSession()
		{
			Hashtable<String, Object> ht = new Hashtable<String, Object>();
			
			public Object getAttribute(String name) 
			{
				return ht.get(name);
			}
			public Enumeration getAttributeNames() 
			{
				return ht.keys();
			}
		
			public long getCreationTime() 
			{
				return 0;
			}
			public String getId() {
				return null;
			}
			public long getLastAccessedTime() 
			{
				return 0;
			}
			public int getMaxInactiveInterval() 
			{
				return 0;
			}
			public ServletContext getServletContext() 
			{
				return null;
			}
			public HttpSessionContext getSessionContext() 
			{
				return null;
			}
			public Object getValue(String name) 
			{
				return null;
			}
			public String[] getValueNames() 
			{
				String[] emptyNames = new String[0];
				return ht.keySet().toArray(emptyNames);
			}
			public void invalidate() 
			{
			}
			public boolean isNew() 
			{
				return false;
			}
			public void putValue(String name, Object value) 
			{
				ht.put(name, value);
			}
			public void removeAttribute(String name) 
			{
				ht.remove(name);
			}
			public void removeValue(String name) 
			{
				ht.remove(name);
			}
			public void setAttribute(String name, Object value) 
			{
				ht.remove(name);
				ht.put(name, value);
			}
			public void setMaxInactiveInterval(int interval) 
			{
			}
		};
		
		return session;
	}
}
