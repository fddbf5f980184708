/*
 * A named chart series with a flag choosing the primary or secondary axis, and an attribute string
 * that alone can change after construction.
 */
package co.obvanex.model.website.flightdeck;

public class FlightDeckSeries
{
	String name;
	boolean primaryAxis;
	String attribs;
	
	/**
	 * The two-argument form sets attribs to an empty string, not null.
	 */
	public FlightDeckSeries(String name, boolean usePrimaryAxis)
	{
		this(name, usePrimaryAxis, "");
	}
	
	public FlightDeckSeries(String name, boolean usePrimaryAxis, String attribs)
	{
		this.name = name;
		this.primaryAxis = usePrimaryAxis;
		this.attribs = attribs;
	}
	
	public String getName()
	{
		return name;
	}

	public boolean isPrimaryAxis()
	{
		return primaryAxis;
	}
	
	public String getAttribs()
	{
		return attribs;
	}
	
	public void setAttribs(String attribs)
	{
		this.attribs = attribs;
	}
}
