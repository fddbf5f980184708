/*
 * Holds the flight deck chart state shared by one website: two string-keyed caches, one of row
 * lists and one of series lists, plus the chart and date-selector locations. The caches exist only
 * after initialise runs, so the cache getters return null before it. Calling initialise again
 * replaces both caches with empty ones and overwrites both locations.
 */
package co.obvanex.model.website.flightdeck;

import co.obvanex.model.website.WebSite;

import java.util.ArrayList;
import java.util.Hashtable;

public class FlightDeckController
{
	Hashtable<String,ArrayList<ArrayList>> flightDeckDataCache;
	Hashtable<String,ArrayList<FlightDeckSeries>> flightDeckSeriesCache;
	
	WebSite webSite = null;
	String chartLocation = "reportgateway/charts";
	/**
	 * This default is built from chartLocation's default when the object is constructed, so
	 * setChartLocation later leaves it unchanged.
	 */
	String dateSelectorLocation = chartLocation + "/DateSelector";
	
	public void initialise(WebSite webSite, String chartLocation, String dateSelectorLocation)
	{
		this.webSite = webSite;
		
		this.chartLocation = chartLocation;
		this.dateSelectorLocation = dateSelectorLocation;
		
		flightDeckDataCache = new Hashtable<String,ArrayList<ArrayList>>();
		flightDeckSeriesCache = new Hashtable<String, ArrayList<FlightDeckSeries>>();
	}
	
	public Hashtable<String,ArrayList<ArrayList>> getFlightDeckDataCache()
	{
		return flightDeckDataCache;
	}
	
	public Hashtable<String, ArrayList<FlightDeckSeries>> getFlightDeckSeriesCache()
	{
		return flightDeckSeriesCache;
	}
	
	public String getChartLocation()
	{
		return chartLocation;
	}
	
	public void setChartLocation(String chartLocation)
	{
		this.chartLocation = chartLocation;
	}
	
	public String getDateSelectorLocation()
	{
		return dateSelectorLocation;
	}
	
	public void setDateSelectorLocation(String dateSelectorLocation)
	{
		this.dateSelectorLocation = dateSelectorLocation;
	}
}
