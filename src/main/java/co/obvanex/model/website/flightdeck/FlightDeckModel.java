/*
 * Turns the rows of an SQL query into chart data and renders them as chart XML strings and as an
 * HTML table. populate either reuses the rows and series that the controller cached under the SQL
 * text, or runs the query and converts each column by its JDBC type. When a label column is given,
 * it rolls rows up into one row per category, with a column per series followed by a secondary sum
 * and a count or divisor. The series list and the row layout must stay in step, because the chart
 * XML, the summaries and the table headers read series i from column i + 1. So populate, or
 * setDataSet, must run before any renderer, and the renderers only read dataSet and the series
 * list.
 */
package co.obvanex.model.website.flightdeck;

import co.obvanex.model.utils.Pair;
import co.obvanex.model.utils.helpers.StringHelper;

import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class FlightDeckModel
{
    /**
     * Values for the chart's labelDisplay attribute; the short toXMLString overload and the
     * summary and gauge defaults pass ROTATE.
     */
    public static String X_AXIS_LABEL_DISPLAY_NONE = "NONE";
    public static String X_AXIS_LABEL_DISPLAY_WRAP = "WRAP";
    public static String X_AXIS_LABEL_DISPLAY_STAGGER = "STAGGER";
    public static String X_AXIS_LABEL_DISPLAY_ROTATE = "ROTATE";
    /**
     * Select how values are combined: MATH_TYPE_ADD prints or sums them as stored, while
     * MATH_TYPE_AVERAGE divides a sum by a count in toXMLString and by the row count in the
     * summary methods.
     */
    public static int MATH_TYPE_ADD = 0;
    public static int MATH_TYPE_AVERAGE = 1;
    
    /**
     * Rows of chart data, each an ArrayList whose column 0 is the category; after a rollup a row
     * reads category, one value per series in series-list order, then the secondary sum and its
     * count or divisor.
     */
    ArrayList<ArrayList> dataSet = new ArrayList<ArrayList>();
    String caption = "";
    String subCaption = "";
    String primaryAxisName = "";
    String secondaryAxisName = "";
    /**
     * Order matters: series i is read from row column i + 1, and the secondary series, which
     * populate appends last, lands on the sum column, so its count sits one column further right.
     */
    ArrayList<FlightDeckSeries> flightDeckSeriesArray;
    
    public FlightDeckModel(String caption, String primaryAxisName, String secondaryAxisName, FlightDeckSeries[] flightDeckSeriesArray)
    {
        this(caption, primaryAxisName, secondaryAxisName, convertSeriesArrayToArrayList(flightDeckSeriesArray));
    }
    
    /**
     * Keeps the given list itself, so series that populate later appends also appear in the
     * caller's list, unless the list is replaced from the cache.
     */
    public FlightDeckModel(String caption, String primaryAxisName, String secondaryAxisName, ArrayList<FlightDeckSeries> flightDeckSeriesArray)
    {
        this.caption = caption;
        this.primaryAxisName = primaryAxisName;
        this.secondaryAxisName = secondaryAxisName;
        this.flightDeckSeriesArray = flightDeckSeriesArray;
    }
    
    /**
     * A null array throws NullPointerException when its length is read; element order is kept, and
     * that order fixes the series-to-column mapping.
     */
    private static ArrayList<FlightDeckSeries> convertSeriesArrayToArrayList(FlightDeckSeries[] flightDeckSeriesArray)
    {
        ArrayList<FlightDeckSeries> series = new ArrayList<FlightDeckSeries>();
        
        for (int i = 0; i < flightDeckSeriesArray.length; i++)
        {
            series.add(flightDeckSeriesArray[i]);
        }
        
        return series;
    }
    
    /**
     * No rollup (label column -1), no secondary series and caching on, so rows are kept exactly as
     * the query returns them.
     */
    public void populate(FlightDeckController flightDeckController, Connection conn, String sql) throws Exception
    {
        populate(flightDeckController, conn, sql, -1, null);
    }
    
    /**
     * Rollup overload with an empty attribute string for any series that populate creates.
     */
    public void populate(FlightDeckController flightDeckController, Connection conn, String sql, int columnToUseAsPrimarySeriesLabel, String secondarySeriesLabel) throws Exception
    {
        populate(flightDeckController, conn, sql, columnToUseAsPrimarySeriesLabel, secondarySeriesLabel, "");        
    }
    
    /**
     * Same as the full overload with caching enabled.
     */
    public void populate(FlightDeckController flightDeckController, Connection conn, String sql, int columnToUseAsPrimarySeriesLabel, String secondarySeriesLabel, String secondarySeriesAttribs) throws Exception
    {
        populate(flightDeckController, conn, sql, columnToUseAsPrimarySeriesLabel, secondarySeriesLabel, secondarySeriesAttribs, true);        
    }
    
    /**
     * Fills dataSet and the series list either from the controller's caches or by running sql on
     * conn; the caller keeps ownership of conn, since only the Statement is closed. A column index
     * of 0 or more names the column whose distinct values become primary series and turns on the
     * rollup, which expects the columns category, series name and primary value, then an optional
     * secondary value and divisor. A non-null secondarySeriesLabel adds one secondary-axis series
     * after the query. Any error is printed and rethrown.
     */
    public void populate(FlightDeckController flightDeckController, Connection conn, String sql, int columnToUseAsPrimarySeriesLabel, String secondarySeriesLabel, String secondarySeriesAttribs, boolean useCache) throws Exception
    {
        // The cache key is the SQL text alone, so a later call with the same SQL but different
        // label or secondary arguments gets rows and series shaped by the first call; with a null
        // controller nothing is read from or written to the cache.
        if (useCache && flightDeckController != null && flightDeckController.getFlightDeckDataCache().containsKey(sql))
        {
            // Retrieve data from the cache.
            dataSet = (ArrayList)flightDeckController.getFlightDeckDataCache().get(sql);
            // The cached series list already holds any secondary series, so none is appended on
            // this path.
            flightDeckSeriesArray = flightDeckController.getFlightDeckSeriesCache().get(sql);
        }
        else
        {
            Statement stmt = null;

            try
            {
                // Starting from an empty list drops rows left by an earlier populate on this
                // model.
                dataSet = new ArrayList<ArrayList>();
                // Rows are read into a temporary data set first and, if needed,
                // rolled up by category afterwards.
                ArrayList tmpDataSet = new ArrayList();
                stmt = conn.createStatement();
                ResultSet rs = stmt.executeQuery(sql);
                String lastSeriesColLabel = "";

                int cols = rs.getMetaData().getColumnCount();

                while (rs.next())
                {
                    ArrayList row = new ArrayList();

                    for (int col = 0; col < cols; col++)
                    {
                        // Column indexes are zero-based here but JDBC's are one-based, hence col +
                        // 1. Dates and times keep their JDBC types, character columns become
                        // Strings, INTEGER and SMALLINT become Integer, and any other type falls
                        // through to getObject.
                        if (rs.getMetaData().getColumnType(col + 1) == Types.TIMESTAMP)
                            row.add(rs.getTimestamp(col + 1));
                        else if (rs.getMetaData().getColumnType(col + 1) == Types.TIME)
                            row.add(rs.getTime(col + 1));
                        else if (rs.getMetaData().getColumnType(col + 1) == Types.DATE)
                            row.add(rs.getDate(col + 1));
                        else if (rs.getMetaData().getColumnType(col + 1) == Types.VARCHAR)
                            row.add(rs.getString(col + 1));
                        else if (rs.getMetaData().getColumnType(col + 1) == Types.CHAR)
                            row.add(rs.getString(col + 1));
                        else if (rs.getMetaData().getColumnType(col + 1) == Types.INTEGER)
                            row.add(new Integer(rs.getInt(col + 1)));
                        else if (rs.getMetaData().getColumnType(col + 1) == Types.SMALLINT)
                        {
                            row.add(new Integer(rs.getInt(col + 1)));
                        }
                        else if (rs.getMetaData().getColumnType(col + 1) == Types.DOUBLE)
                        {
                            // DOUBLE and FLOAT columns are read as BigDecimal rounded to two
                            // places, with ties going to the even digit, so later sums work on
                            // two-decimal figures.
                            row.add(rs.getBigDecimal(col + 1).setScale(2, BigDecimal.ROUND_HALF_EVEN));
                        }
                        else if (rs.getMetaData().getColumnType(col + 1) == Types.FLOAT)
                        {
                            row.add(rs.getBigDecimal(col + 1).setScale(2, BigDecimal.ROUND_HALF_EVEN));
                        }
                        else
                        {
                            row.add(rs.getObject(col + 1));
                        }

                        // Runs once per row, for the label column only, to collect the distinct
                        // series names in the order they first appear.
                        if (columnToUseAsPrimarySeriesLabel > -1 && columnToUseAsPrimarySeriesLabel == col)
                        {
                            // lastSeriesColLabel is never reassigned, so this test only skips
                            // labels whose text is empty; repeats are caught by the scan below.
                            if (!lastSeriesColLabel.equals("" + rs.getObject(col + 1)))
                            {
                                // The list is created here when the constructor was given null.
                                if (flightDeckSeriesArray == null)flightDeckSeriesArray = new ArrayList<FlightDeckSeries>();

                                String seriesColLabel = "" + rs.getObject(col + 1);
                                boolean alreadyExists = false;
                                for (int i = 0; i < flightDeckSeriesArray.size(); i++)
                                {
                                    if (flightDeckSeriesArray.get(i).getName().equals(seriesColLabel))
                                    {
                                        alreadyExists = true;
                                        break;
                                    }
                                }

                                // New series go on the primary axis and take
                                // secondarySeriesAttribs as their attribute string.
                                if (!alreadyExists)
                                    flightDeckSeriesArray.add(new FlightDeckSeries(seriesColLabel, true, secondarySeriesAttribs));
                            }
                        }
                    }

                    // Every converted row is kept in query order, and the rollup below reads from
                    // this list.
                    tmpDataSet.add(row);                
                }
                
                // If we are rolling up the primary series data then do it
                // here.
                if (columnToUseAsPrimarySeriesLabel > -1)
                {
                    // 0 = Category Name
                    // 1 = Series Name
                    // 2 = Primary Axis Value
                    // 3 = Secondary Axis Data
                    ArrayList row = new ArrayList();
                    // These locals persist across source rows; averageDivisorValue is reset only
                    // when a new category row is started, not when an existing row is reused.
                    float secondarySeriesValue, averageDivisorValue = 0;
                    String catName;
                    boolean usingExistingRow;
                    int countForAverageCalc;
                    String seriesName;
                    
                    // Example with series S1 and S2 and a secondary label: the row (A, S1, 10,
                    // 5.0) builds [A, 10, 0, 5.00, 1]. The row (A, S2, 20, 7.0) then finds that
                    // row, keeps 10, writes 20 into the S2 column and adds to the secondary pair,
                    // giving [A, 10, 20, 12.00, 2].
                    for (int r = 0; r < tmpDataSet.size(); r++)
                    {
                        seriesName = "";
                        usingExistingRow = false;
                        secondarySeriesValue = 0;
                        countForAverageCalc = 0;
                        
                        for (int c = 0; c < ((ArrayList)tmpDataSet.get(r)).size(); c++)
                        {
                            // 0 = Category Name
                            if (c == 0)
                            {
                                // Categories are compared as trimmed text, so values that print
                                // the same merge into one row.
                                catName = ("" + ((ArrayList)tmpDataSet.get(r)).get(c)).trim();
                                // A matching row is taken out of dataSet and appended again at the
                                // end of this row's pass, so categories end up ordered by their
                                // last appearance in the query.
                                for (int i = 0; i < dataSet.size(); i++)
                                {
                                    if (dataSet.get(i).size() > 0)
                                    {
                                        if (("" + dataSet.get(i).get(0)).trim().equals(catName))
                                        {
                                            row = dataSet.get(i);
                                            dataSet.remove(i);
                                            usingExistingRow = true;
                                        }
                                    }
                                }
                                // A new category row starts with just its name, and the steps
                                // below append the remaining columns in order.
                                if (!usingExistingRow)
                                {
                                    row = new ArrayList();
                                    row.add(catName);
                                    averageDivisorValue = 0;
                                }
                            }
                            // 1 = Series Name
                            else if (c == 1)
                            {
                                seriesName = "" + ((ArrayList)tmpDataSet.get(r)).get(c);
                            }
                            // 2 = Primary Axis Value
                            else if (c == 2)
                            {
                                // Every series gets a column for every source row: it defaults to
                                // the existing value, or 0 on a new row, and only the series named
                                // in column 1 receives this row's value.
                                for (int i = 0; i < flightDeckSeriesArray.size(); i++)
                                {
                                    Object seriesValue = null;
                                    // Series i lives in row column i + 1, since c is 2 here.
                                    int existingIndex = (c + i) - 1;  
                                    if (usingExistingRow)
                                    {
                                        seriesValue = row.get(existingIndex);                                                                                                                                
                                    }
                                    else
                                    {
                                        seriesValue = new Integer(0);
                                    }

                                    if ((flightDeckSeriesArray.get(i).getName() + "").equals(seriesName))
                                    {
                                        seriesValue = ((ArrayList)tmpDataSet.get(r)).get(c);
                                    }
                                    
                                    // On a reused row the value is replaced in place, so the
                                    // positions of later series and of the secondary pair stay
                                    // fixed.
                                    if (usingExistingRow)
                                    {
                                        row.remove(existingIndex);
                                        row.add(existingIndex, seriesValue);                                        
                                    }
                                    else
                                        row.add(seriesValue);
                                }
                                
                                seriesName = "" + ((ArrayList)tmpDataSet.get(r)).get(c);
                            }
                            // 3 = Secondary Axis Value
                            else if ((c == 3) && (secondarySeriesLabel != null))
                            {
                                // The secondary sum sits just after the series columns at index
                                // size + 1, and the count or divisor at size + 2; with two series
                                // these are columns 3 and 4.
                                int existingIndex = (flightDeckSeriesArray.size() + c) - 2;      
                                if (usingExistingRow)
                                {
                                    // The count is read and removed before the sum, because
                                    // removing the higher index first leaves the sum's index
                                    // valid.
                                    countForAverageCalc = ((Number) row.get(existingIndex + 1)).intValue();
                                    row.remove(existingIndex + 1);                                    
                                    
                                    secondarySeriesValue = ((Number) row.get(existingIndex)).floatValue();
                                    row.remove(existingIndex);  
                                }

                                // Sums are carried in float and stored as BigDecimal rounded to
                                // two places, so each reuse adds to the already rounded figure.
                                secondarySeriesValue += ((Number) ((ArrayList) tmpDataSet.get(r)).get(c)).floatValue();
                                countForAverageCalc++;
                                row.add(new BigDecimal(secondarySeriesValue).setScale(2, BigDecimal.ROUND_HALF_EVEN));

                                // A four-column source row stores how many rows fed the sum. A
                                // wider row instead adds its fifth column to averageDivisorValue
                                // and stores that running total, which toXMLString later divides
                                // by.
                                if (((ArrayList)tmpDataSet.get(r)).size() <= 4)
                                {
                                    // Just put in the count, not the sum !!
                                    row.add(new Integer(countForAverageCalc));
                                }
                                else
                                {
                                    averageDivisorValue +=  ((Number) ((ArrayList) tmpDataSet.get(r)).get(c + 1)).floatValue();
                                    row.add(new BigDecimal(averageDivisorValue));
                                }
                            }
                        }
                        
                        // The row is appended whether it is new or reused, which is what moves
                        // reused categories to the end.
                        dataSet.add(row);
                    }
                }
                else
                    dataSet = tmpDataSet;
                                
                // Added after the rollup so the secondary series comes last in the list and maps
                // to the sum column.
                if (secondarySeriesLabel != null)
                {
                    flightDeckSeriesArray.add(new FlightDeckSeries(secondarySeriesLabel, false, secondarySeriesAttribs));
                }

                // Stores dataSet and the series list under the SQL text, for the cache branch
                // above to read back.
                if (flightDeckController != null)
                {
                    // Put data in the cache so it doesn't have to be retrieved again.
                    flightDeckController.getFlightDeckDataCache().put(sql, dataSet);
                    flightDeckController.getFlightDeckSeriesCache().put(sql, flightDeckSeriesArray);
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
                throw e;
            }
            finally
            {
                // The finally block closes the statement on success and on failure; the connection
                // is not closed here.
                if (stmt != null)
                    stmt.close();
            }
        }    
    }

    /**
     * Returns the field itself, so changes made by the caller affect later rendering.
     */
    public ArrayList getDataSet()
    {
        return dataSet;
    }

    /**
     * Replaced rows must follow the column layout the series list expects, or renderers read the
     * wrong columns.
     */
    public void setDataSet(ArrayList<ArrayList> dataSet)
    {
        this.dataSet = dataSet;
    }

    public String getPrimaryAxisName()
    {
        return primaryAxisName;
    }

    public void setPrimaryAxisName(String primaryAxisName)
    {
        this.primaryAxisName = primaryAxisName;
    }

    public String getSecondaryAxisName()
    {
        return secondaryAxisName;
    }

    public void setSecondaryAxisName(String secondaryAxisName)
    {
        this.secondaryAxisName = secondaryAxisName;
    }
    
    /**
     * Default chart settings: palette 4, a pound-sign number prefix, rotated and slanted labels,
     * no plot border, rounded edges, no link and plain secondary values.
     */
    public String toXMLString() throws Exception
    {
        return toXMLString(4, "&pound;", "0", "0", "0", X_AXIS_LABEL_DISPLAY_ROTATE, 1, 0, 1, "");
    }
    
    /**
     * Adds no link and uses MATH_TYPE_ADD, so secondary values are printed as stored sums.
     */
    public String toXMLString(int palette, String numberPrefix, String formatNumberScale, String showValues, String decimals, String labelDisplay, int slantLabels, int showPlotBorder, int useRoundedEdges, String otherSettings) throws Exception
    {
        return toXMLString(palette, numberPrefix, formatNumberScale,  showValues, decimals, labelDisplay, slantLabels, showPlotBorder, useRoundedEdges, otherSettings, "", MATH_TYPE_ADD);    
    }

    /**
     * Builds the multi-series chart: one category per row from column 0, then one dataset per
     * series in list order, with series i reading column i + 1 of every row. The caption, the axis
     * names and otherSettings are written as given, so otherSettings must already be well-formed
     * attributes. Progress markers are printed to standard output, and any failure is printed and
     * rethrown.
     */
    public String toXMLString(int palette, String numberPrefix, String formatNumberScale, String showValues, String decimals, String labelDisplay, int slantLabels, int showPlotBorder, int useRoundedEdges, String otherSettings, String linkExpression, int secondarySeriesMathType) throws Exception
    {
        System.out.println("FlightDeckModel.toXMLString: 10");
        String strXML = "<chart palette='" + palette + "' caption='" + caption + "' PYAxisName='" + primaryAxisName + "' SYAxisName='" + secondaryAxisName + "' numberPrefix='" + numberPrefix + "' formatNumberScale='" + formatNumberScale + "' showValues='" + showValues + "' decimals='" + decimals + "' labelDisplay='" + labelDisplay + "' slantLabels='" + slantLabels + "' showPlotBorder='" + showPlotBorder + "' useRoundedEdges='" + useRoundedEdges + "' " + otherSettings + " >";

        try
        {
            strXML += "\n <categories>";
            // Categories follow dataSet order, which after a rollup is the order of each
            // category's last source row.
            for (int rows = 0; rows < dataSet.size(); rows++)
            {                                                         
                ArrayList dataRow = dataSet.get(rows);
                strXML += "\n   <category name='" + dataRow.get(0) + "' />";
            }
            strXML += "\n </categories>";

            System.out.println("FlightDeckModel.toXMLString: 20");
            // seriesCol advances once per series, keeping the series-to-column mapping that
            // populate set up.
            int seriesCol = 1;
            Iterator iter = flightDeckSeriesArray.iterator();
            while (iter.hasNext())
            {
                FlightDeckSeries series = (FlightDeckSeries)iter.next();

                // Secondary-axis series are tied to the second y axis, and each series' attribs
                // string is appended verbatim.
                strXML += "\n <dataset seriesName='" + series.name + "'" + (series.isPrimaryAxis() ? "" : " parentYAxis='S'") + " " + series.attribs + " >";
                System.out.println("FlightDeckModel.toXMLString: 30: " + series.name);

                for (int rows = 0; rows < dataSet.size(); rows++)
                {                    
                    // Averaging applies only to secondary series and reads the sum at seriesCol
                    // and its count or divisor at seriesCol + 1. Example: sum 12.00 and count 2
                    // give 6.00; with a '%' in the secondary axis name, an average of 0.25 becomes
                    // 100 - 25 = 75.00. Other values are printed through string concatenation as
                    // stored.
                    if (!series.isPrimaryAxis() && (secondarySeriesMathType == MATH_TYPE_AVERAGE))
                    {
                        // Average the secondary value over its count; percentages are shown as the remainder of 100.
                        float val = ((Number)dataSet.get(rows).get(seriesCol)).floatValue();
                        // intValue truncates a fractional divisor. A zero count gives an infinite
                        // or NaN float, which new BigDecimal rejects with NumberFormatException.
                        float count = ((Number)dataSet.get(rows).get(seriesCol + 1)).intValue();

                        val = val / count;
                        System.out.println("FlightDeckModel.toXMLString: 40: " + rows);
                        if (secondaryAxisName.indexOf("%") > -1)
                            val = 100 - (val * 100);

                        strXML += "\n   <set value='" + new BigDecimal(val).setScale(2, BigDecimal.ROUND_HALF_EVEN) + "'";
                    }
                    else
                        strXML += "\n   <set value='" + dataSet.get(rows).get(seriesCol) + "'";
                    // The same link expression is attached to every data point when it is
                    // non-empty.
                    if ((linkExpression != null) && !linkExpression.equals(""))
                        strXML += " link='" + linkExpression + "'";
                    strXML += " />";
                }

                strXML += "\n </dataset>";
                seriesCol++;
            }

            strXML += "\n</chart>";
            System.out.println("FlightDeckModel.toXMLString: 60");
        }
        catch (Exception ee)
        {
            ee.printStackTrace();
            throw ee;
        }
        System.out.println("FlightDeckModel.toXMLString: 70");
        return strXML;
    }

    /**
     * Renders only the first data row as a one-category chart. Column 0 names the category, and
     * every later column, including any secondary sum and count a rollup left there, becomes a
     * point of one dataset called seriesName. An empty dataSet throws IndexOutOfBoundsException;
     * on any failure the partial XML is printed and the exception rethrown.
     */
    public String toSingleRowXMLString(String seriesName, int palette, String numberPrefix, String formatNumberScale, String showValues, String decimals, String labelDisplay, int slantLabels, int showPlotBorder, int useRoundedEdges, String otherSettings) throws Exception
    {              
        String strXML = "<chart palette='" + palette + "' caption='" + caption + "' PYAxisName='" + primaryAxisName + "' SYAxisName='" + secondaryAxisName + "' numberPrefix='" + numberPrefix + "' formatNumberScale='" + formatNumberScale + "' showValues='" + showValues + "' decimals='" + decimals + "' labelDisplay='" + labelDisplay + "' slantLabels='" + slantLabels + "' showPlotBorder='" + showPlotBorder + "' useRoundedEdges='" + useRoundedEdges + "' " + otherSettings + " >";                                                        
        try
        {
            strXML += "\n <categories>";
            ArrayList dataRow = dataSet.get(0);
            strXML += "\n   <category name='" + dataRow.get(0) + "' />";
            strXML += "\n </categories>";                        
            strXML += "\n <dataset seriesName='" + seriesName + "'>";                        
            for (int col = 1; col < dataRow.size(); col++)
            {                                        
                strXML += "\n   <set value='" + dataRow.get(col) + "' />";                    
            }            
            strXML += "\n </dataset>";
            strXML += "\n</chart>";
        }
        catch (Exception ee)
        {
            System.out.println(strXML);
            throw ee;
        }        
        
        return strXML;
    }

    /**
     * Uses the model's caption as the caption prefix and the default chart settings.
     */
    public String toSeriesSummaryXMLString(boolean primarySeries, int mathType) throws Exception
    {
        return toSeriesSummaryXMLString(primarySeries, mathType, caption, 4, "&pound;", "0", "0", "0", X_AXIS_LABEL_DISPLAY_ROTATE, 1, 0, 1, "");
    }    
    
    /**
     * Returns only the XML, element 0 of the pair.
     */
    public String toSeriesSummaryXMLString(boolean primarySeries, int mathType, String theCaption, int palette, String numberPrefix, String formatNumberScale, String showValues, String decimals, String labelDisplay, int slantLabels, int showPlotBorder, int useRoundedEdges, String otherSettings) throws Exception
    {           
        return (String)getSeriesSummaryXMLStringAndTotal(primarySeries, mathType, theCaption, palette, numberPrefix, formatNumberScale, showValues, decimals, labelDisplay, slantLabels, showPlotBorder, useRoundedEdges, otherSettings).get(0);
    }    
    
    /**
     * Produces one set per series on the chosen axis, whose value is that series' column combined
     * over all rows, and returns the XML with a grand figure. With MATH_TYPE_ADD each value is
     * rounded to two places before summing; with MATH_TYPE_AVERAGE the unrounded sum is divided by
     * the row count. The grand figure adds rounded values over every matching series and row, and
     * under averaging divides by their total count. Example: values 10.50 and 20.25 give 30.75 and
     * a caption ending in 31 when adding, or 15.38 and a caption ending in 15 when averaging.
     */
    public Pair getSeriesSummaryXMLStringAndTotal(boolean primarySeries, int mathType, String theCaption, int palette, String numberPrefix, String formatNumberScale, String showValues, String decimals, String labelDisplay, int slantLabels, int showPlotBorder, int useRoundedEdges, String otherSettings) throws Exception
    {           
        String strXML = "";
        BigDecimal grandTotal = new BigDecimal(0);
        
        try
        {
            int grandCount = 0;
            int seriesCol = 1;
            Iterator iter = flightDeckSeriesArray.iterator();
            
            while (iter.hasNext())
            {
                FlightDeckSeries series = (FlightDeckSeries)iter.next();
                
                // Picks primary series when primarySeries is true and secondary ones otherwise;
                // seriesCol still advances for skipped series so columns stay aligned.
                if ((series.isPrimaryAxis() && primarySeries) || (!series.isPrimaryAxis() && !primarySeries))
                {
                    strXML += "\n <set label='" + series.name + "'";
                
                    BigDecimal total = new BigDecimal(0);
                    int count = 0;
                    for (int rows = 0; rows < dataSet.size(); rows++)
                    {       
                        if (mathType == MATH_TYPE_ADD)
                            total = total.add(new BigDecimal(((Number)dataSet.get(rows).get(seriesCol)).doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN));
                        else if (mathType == MATH_TYPE_AVERAGE)
                            total = total.add(new BigDecimal(((Number)dataSet.get(rows).get(seriesCol)).doubleValue()));
                        grandTotal = grandTotal.add(new BigDecimal(((Number)dataSet.get(rows).get(seriesCol)).doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN));
                        count++;
                        grandCount++;
                    }
                    // With no rows the count is zero, and the NaN from 0/0 makes new BigDecimal
                    // throw NumberFormatException; the same holds below when grandCount is zero.
                    if (mathType == MATH_TYPE_AVERAGE)
                    {
                        total = new BigDecimal(total.floatValue() / (float)count).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                    }
                    strXML += " value='" + total + "' />";
                }
                
                seriesCol++;
            }
            
            // After this, the caption becomes theCaption followed by the grand figure formatted
            // with thousands separators and no decimals, and the collected sets are wrapped in the
            // chart element.
            if (mathType == MATH_TYPE_AVERAGE)
                grandTotal = new BigDecimal(grandTotal.floatValue() / (float)grandCount).setScale(2, BigDecimal.ROUND_HALF_EVEN);
                                    
            // Sort out the caption according to the totals or averages.
            strXML = "<chart palette='" + palette + "' caption='" + theCaption + (new DecimalFormat("#,###,###,##0").format(grandTotal.doubleValue())) + "' PYAxisName='" + primaryAxisName + "' SYAxisName='" + secondaryAxisName + "' numberPrefix='" + numberPrefix + "' formatNumberScale='" + formatNumberScale + "' showValues='" + showValues + "' decimals='" + decimals + "' labelDisplay='" + labelDisplay + "' showPlotBorder='" + showPlotBorder + "' slantLabels='" + slantLabels + "' useRoundedEdges='" + useRoundedEdges + "' " + otherSettings + ">" + strXML + "\n</chart>";                        
        }
        catch (Exception ee)
        {
            System.out.println(strXML);
            throw ee;
        }        
        
        // Callers take element 0 as the XML String and element 1 as the BigDecimal grand figure.
        return new Pair(strXML, grandTotal);
    }    
    
    /**
     * Default gauge settings: a 0 to 12 scale drawn from 240 to -60 degrees, shown with one
     * decimal place.
     */
    public String getStockTurnWidgetXML(String theCaption, int palette, boolean primarySeries, int mathType) throws Exception
    {
        return getStockTurnWidgetXML(theCaption, palette, primarySeries, mathType, "lowerLimit='0' upperLimit='12' gaugeStartAngle='240' gaugeEndAngle='-60' gaugeInnerRadius='60%' gaugeFillMix='{light-10},{light-30},{light-20},{dark-5},{color},{light-30},{light-20},{dark-10}' gaugeFillRatio='' decimals='1'");
    }    
    
    /**
     * Builds a single-dial gauge whose value is the grand figure from
     * getSeriesSummaryXMLStringAndTotal, computed with the model's own caption and the default
     * chart settings; only the total is used. The settings string supplies every gauge attribute,
     * and theCaption is written directly before the total inside the dial's value. The three
     * colour bands stay fixed at 0-4, 4-8 and 8-12 whatever the settings say.
     */
    public String getStockTurnWidgetXML(String theCaption, int palette, boolean primarySeries, int mathType, String settings) throws Exception
    {
        BigDecimal total = (BigDecimal)getSeriesSummaryXMLStringAndTotal(primarySeries, mathType, caption, 4, "&pound;", "0", "0", "0", X_AXIS_LABEL_DISPLAY_ROTATE, 1, 0, 1, "").get(1);
                
        
        String strXML = "\n<Chart palette='" + palette + "' " + settings + "> " +
                        "\n <colorRange> " +
                        "\n  <color minValue='0' maxValue='4' code='FF654F'/> " +
                        "\n  <color minValue='4' maxValue='8' code='F6BD0F'/> " +
                        "\n  <color minValue='8' maxValue='12' code='8BBA00'/> " +
                        "\n </colorRange> " +
                        "\n <dials> " +
                        "\n <dial id='Dial1' value='" + theCaption + "" + total + "' baseWidth='6' topWidth='1' editMode='0' showValue='1' rearExtension='10' valueY='200' /> " +
                        "\n </dials> " +
                        "\n <styles> " +
                        "\n  <definition> " +
                        "\n   <style type='font' name='valueFont' bold='1' size='13' /> " +
                        "\n  </definition> " +
                        "\n  <application> " +
                        "\n   <apply toObject='value' styles='valueFont' /> " +
                        "\n  </application> " +
                        "\n </styles> " +
                        "\n</Chart> ";
        
        return strXML;
    }

    /**
     * Renders dataSet as an HTML page, with the caption and subcaption as headings and the rows as
     * a bordered table. hideCols lists columns to omit, and headerInserts holds {Integer position,
     * String text} pairs whose text gets a header cell before that column's own. Negative
     * positions count back from the width of the first row and are rewritten into the caller's
     * arrays. A null stylesheet falls back to a default path.
     */
    public String toHTMLTableString(String stylesheet, int colOffset, int[] hideCols, Object[][] headerInserts) throws Exception
    {           
        if (stylesheet == null)
            stylesheet = "template/style.css";
        String strHTML = "<html>" +
                "<head>";
        strHTML += "<title>Connect Flight Deck</title>";
        strHTML += "<meta http-equiv=\"pragma\" content=\"no-cache\" />";
        strHTML += "<meta http-equiv=\"expires\" content=\"-1\" />";
        strHTML += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\" />";
        strHTML += "<link rel=\"stylesheet\" href=\"" + stylesheet + "\" type=\"text/css\" />";
        strHTML += "</head>" +
                "<body>";
        strHTML += "<p><table border=\"0\" width=\"100%\" >";
                
        if (caption != null && !caption.equals(""))
        {
            strHTML += "<tr><td align=\"center\" class=\"caption\" >";
            strHTML += "<H1>" + caption + "</H1>";      
            strHTML += "</td></tr>";
        }
        if (subCaption != null && !subCaption.equals(""))
        {
            strHTML += "<tr><td align=\"center\" class=\"subcaption\" >";
            strHTML += "<H2>" + subCaption + "</H2>";      
            strHTML += "</td></tr>";
        }                
        strHTML += "</table>";
        
        strHTML += "<p><table border=\"1\" align=\"center\" >";

        boolean doneHeader = false;        
        // Example: with five-column rows, a position of -2 becomes 3. These loops read the first
        // row before the try, so an empty dataSet with any negative entry throws
        // IndexOutOfBoundsException.
        for (int h = 0; h < headerInserts.length; h++)
        {
            if (((Integer)headerInserts[h][0]).intValue() < 0)
            {
                headerInserts[h] = new Object[] {new Integer(dataSet.get(0).size() + ((Integer)headerInserts[h][0]).intValue()), (String)headerInserts[h][1]};
            }
        }        
        for (int h = 0; h < hideCols.length; h++)
        {
            if (hideCols[h] < 0)
            {
                hideCols[h] = dataSet.get(0).size() + hideCols[h];
            }
        }
        
        try
        {
            boolean odd = false;
            for (int i = 0; i < dataSet.size(); i++)
            {
                ArrayList row = dataSet.get(i);

                // The header is written once, sized from the first row.
                if (!doneHeader)
                {
                    strHTML += "<thead><tr>";
                    doneHeader = true;
                    int numHdrs = 0;
                    // numHdrs counts hidden columns, inserted headers and named headers alike, and
                    // header output stops once it reaches two less than the row width. Example:
                    // series S1 and S2 plus a secondary series, with rows [cat, s1, s2, sum,
                    // count], give the headers blank, S1, S2 and the secondary name; the count
                    // column gets none, while body rows still print it.
                    for (int c = 0; c < row.size(); c++)
                    {                                                
                        boolean ignore = false;
                        for (int h = 0; h < hideCols.length; h++)
                        {
                            if (hideCols[h] == c)
                            {
                                ignore = true;
                                numHdrs++;
                                break;
                            }
                        }
                        if ((numHdrs >= (row.size() - 2)))
                            break;
                        
                        for (int h = 0; h < headerInserts.length; h++)
                        {
                            if (((Integer)headerInserts[h][0]).intValue() == c)
                            {
                                strHTML += "<th>" + headerInserts[h][1] + "</th>";
                                numHdrs++;
                            }
                        }
                        if ((numHdrs >= (row.size() - 2)))
                            break;
                        if (!ignore)
                        {
                            strHTML += "<th>";

                            // Column c takes the name of series c - 1. For column 0, or a column
                            // past the end of the list, get throws, and the empty catch leaves a
                            // blank header without counting it.
                            try
                            {
                                if (flightDeckSeriesArray.get(c - 1) != null)
                                {
                                    strHTML += flightDeckSeriesArray.get(c - 1).getName();
                                }
                                else if (c == (flightDeckSeriesArray.size() + 1))
                                {
                                    strHTML += primaryAxisName;
                                }
                                else if (c > 0)
                                {
                                    strHTML += secondaryAxisName;
                                }
                                numHdrs++;
                            }
                            catch (Exception e)
                            {
                            }
                            
                            strHTML += "</th>";
                            if ((numHdrs >= (row.size() - 2)))
                                break;
                        }
                    }
                    strHTML += "</tr></thead><tbody>";
                }
                // Rows alternate, so the second row and every other one after it get the odd
                // class.
                if (odd)
                    strHTML += "<tr class=\"odd\" >";
                else
                    strHTML += "<tr>";
                odd = !odd;

                DecimalFormat df = new DecimalFormat("#,###,##0.00");                
                
                // Hidden columns are skipped in every body row, but body cells are not capped the
                // way header cells are.
                for (int c = 0; c < row.size(); c++)
                {
                    boolean ignore = false;                    
                    for (int h = 0; h < hideCols.length; h++)
                    {
                        if (hideCols[h] == c)
                            ignore = true;
                    }
                    if (!ignore)
                    { 
                        String value = "" + row.get(c);
                        String formattedValue = value;
                        String cellFormat = "";
                        // Numeric text outside column 0 is parsed as float and shown right-aligned
                        // with grouping and two decimals; for example, 1234.5 becomes 1,234.50.
                        if ((c > 0) && StringHelper.isNumber(value))
                        {
                            formattedValue = "" + df.format(Float.parseFloat(value));
                            cellFormat = "align=\"right\" ";
                        }                        
                        strHTML += "<td " + cellFormat + " >";
                        strHTML += formattedValue;
                        strHTML += "</td>";
                    }
                }
                strHTML += "</tr>";
            }
            
            strHTML += "</tbody>";
            strHTML += "</table>";
            
            strHTML += "</div>";
            strHTML += "</body></html>";
        }
        catch (Exception ee)
        {
            throw ee;
        }        
        
        return strHTML;
    }    
    
    /**
     * Runs one populate and HTML render against a database connection and prints the page to
     * standard output, or prints a message when no connection is obtained.
     */
    public static void main(String[] args)
    {
        FlightDeckController flightDeckController = new FlightDeckController();
        flightDeckController.initialise(null, "", "");        

        String fromDate = "01/05/2008";
        String toDate = "15/05/2008";
            
        Timestamp fromTimestamp = null;
        Timestamp toTimestamp = null;
        try
        {                
            fromTimestamp = new Timestamp(new SimpleDateFormat("dd/MM/yyyy").parse(fromDate).getTime());
            toTimestamp = new Timestamp(new SimpleDateFormat("dd/MM/yyyy").parse(toDate).getTime());
        }
        catch (ParseException e)
        {
            fromTimestamp = null;
            toTimestamp = null;
        }

        FileOutputStream fos = null;
        try
        {
            String companyName = "_PARCHMENTSTORES_NM";
            Connection conn = null;
            try
            {
                // A failure here is printed and leaves conn null, which the branch below reports.
                conn = FlightDeckUtils.getConnection(companyName, true);
            }
            catch (Exception ee)
            {
                System.out.println("Error: " + ee.getMessage());
            }
            if (conn == null)
            {
                System.out.println("Could not connect to the FlightDeck.");
            }
            else
            {            
            String strXML = null;
            String sql, caption;

                caption = "Current Inventory by Store and Category";
                // The four selected columns match the rollup layout: site as category, category
                // description as series label, a current value as the primary value, and a second
                // computed value as the secondary value.
                sql = " select fdsa.site_name, fdsa.category_description, " +
                        " sum(fdsa.current_stock_value), " +
                        " (case when sum(fdsa.current_stock_value) is null then 0 else sum(fdsa.month2_ave_stock_value) end + " +
                        " case when sum(fdsa.current_stock_value) is null then 0 else sum(fdsa.month2_ave_stock_value) end + " +
                        " case when sum(fdsa.month3_ave_stock_value) is null then 0 else sum(fdsa.month3_ave_stock_value) end + " +
                        " case when sum(fdsa.month4_ave_stock_value) is null then 0 else sum(fdsa.month4_ave_stock_value) end + " +
                        " case when sum(fdsa.month5_ave_stock_value) is null then 0 else sum(fdsa.month5_ave_stock_value) end + " +
                        " case when sum(fdsa.month6_ave_stock_value) is null then 0 else sum(fdsa.month6_ave_stock_value) end + " +
                        " case when sum(fdsa.month7_ave_stock_value) is null then 0 else sum(fdsa.month7_ave_stock_value) end + " +
                        " case when sum(fdsa.month8_ave_stock_value) is null then 0 else sum(fdsa.month8_ave_stock_value) end + " +
                        " case when sum(fdsa.month9_ave_stock_value) is null then 0 else sum(fdsa.month9_ave_stock_value) end + " +
                        " case when sum(fdsa.month10_ave_stock_value) is null then 0 else sum(fdsa.month10_ave_stock_value) end + " +
                        " case when sum(fdsa.month11_ave_stock_value) is null then 0 else sum(fdsa.month11_ave_stock_value) end + " +
                        " case when sum(fdsa.month12_ave_stock_value) is null then 0 else sum(fdsa.month12_ave_stock_value) end) / 12 " +
                        " from sp_fd_stock_analysis('2008-05-26', '2008-05-27') fdsa " +
                        " group by 1,2 ";

            ArrayList<FlightDeckSeries> seriesList = new ArrayList<FlightDeckSeries>();
            FlightDeckModel flightDeckModel = new FlightDeckModel(caption, "Stock Value (excl. VAT)", "", seriesList);
            // Column 1 supplies series names, so each category description becomes a series and
            // each site a row, with the secondary series named here.
            flightDeckModel.populate(flightDeckController, conn, sql, 1, "Annual Average Stock Value");
            // Empty hide and insert arrays keep every column and add no extra headers.
            strXML = flightDeckModel.toHTMLTableString("/template/flightdeck.css", 1, new int[0], new Object[0][]);
            
            System.out.println(strXML);
                }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (fos != null)
            {
                try
                {
                    fos.close();
                    
                }
                catch (IOException e)
                {
                }
            }
        }        
    }
}
