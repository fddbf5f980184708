/*
 * Builds a select statement from aliased columns of one or more PersistenceObjects, runs it over
 * JDBC and returns each result row as a Hashtable keyed by the alias.column strings. columnList,
 * columnLabelList, tableList and keyJoinsList are the shared state: setColumnList and addColumn
 * fill the columns and the comma-separated table list, addForeignColumn adds a column, its label
 * and a join, and getSQLSelectFromClause joins them into text. getRows and getRow append a where
 * clause and read the result columns by position in columnList order. Labels must stay parallel to
 * columns, so columns are set before labels.
 */
package co.obvanex.model.datanavigation;

import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.PersistenceObject;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Vector;

public class QuerySet {
    /**
     * Supplies connections to methods that take no Connection; the no-argument constructor leaves
     * it null, so those methods then fail.
     */
    PersistenceManager pm;

    private Vector columnList = new Vector();
    private Vector columnLabelList = new Vector();
    private Vector tableList = new Vector();
    private Vector keyJoinsList = new Vector();
    /**
     * Both clauses are inserted into the SQL exactly as given, so each must carry its own
     * keywords; both start empty.
     */
    private String orderByClause = "";
    private String limitClause = "";
    private boolean distinct = false;

    public QuerySet() {
    }

    public QuerySet(PersistenceManager persistenceManager) {
        pm = persistenceManager;
    }

    /**
     * Columns are set before labels because setColumnLabelsList throws when the two lists differ
     * in length.
     */
    public QuerySet(PersistenceObject primaryPersistenceObject) throws Exception {
        this.pm = primaryPersistenceObject.getPersistenceManager();

        setColumnList(primaryPersistenceObject, primaryPersistenceObject.getColumnList());
        setColumnLabelsList(primaryPersistenceObject.getColumnLabelsList());
    }

    public Vector getColumnLabelsList() {
        return columnLabelList;
    }

    /**
     * The copy is stored before the length check, so on a mismatch the new labels are kept while
     * the exception still propagates.
     */
    public void setColumnLabelsList(Vector columnLabelsList) throws Exception {
        this.columnLabelList = new Vector(columnLabelsList);

        if (columnLabelList.size() != columnList.size())
            throw new Exception("A QuerySet object has an inconsistent length list of fields and field labels");
    }

    public String getColumnLabel(String columnName) throws Exception {
        return getColumnLabel(columnLabelList, columnList, columnName);
    }

    /**
     * Both sides are compared without a leading alias, so a.name, b.name and name all match. The
     * first match wins, and no match gives an empty string.
     */
    public static String getColumnLabel(Vector columnLabelList, Vector columnList, String columnName) throws Exception {
        if (columnLabelList.size() != columnList.size())
            throw new Exception("A QuerySet object has an inconsistent length list of fields and field labels \n" + columnLabelList + " != \n" + columnList);

        for (int i = 0; i < columnList.size(); i++) {
            if (stripAlias((String) columnList.get(i)).equals(stripAlias(columnName))) {
                return (String) columnLabelList.get(i);
            }
        }

        return "";
    }

    public Vector getColumnList() {
        return columnList;
    }

    /**
     * Clears columns and tables but leaves labels and joins as they were; every column is
     * re-aliased with persistenceObject's alias.
     */
    public void setColumnList(PersistenceObject persistenceObject, Vector columnList) {
        this.columnList.removeAllElements();
        this.tableList.removeAllElements();

        for (int i = 0; i < columnList.size(); i++) {
            addColumn(persistenceObject, (String) columnList.get(i), true);
        }
    }

    public Vector getRows(String sqlWhere) throws SQLException {
        return getRows(sqlWhere, false);
    }

    public Vector getRows(Connection c, String sqlWhere) throws SQLException {
        return getRows(c, sqlWhere, false);
    }

    public Vector getRows(String sqlWhere, boolean showSQL) throws SQLException {
        String sql = getSQLSelectFromClause();
        return getRows(sql, sqlWhere, showSQL);
    }

    public Vector getRows(Connection c, String sqlWhere, boolean showSQL) throws SQLException {
        String sql = getSQLSelectFromClause();
        return getRows(c, sql, sqlWhere, showSQL);
    }

    /**
     * Example: columns a.id and a.name, table person a and one join give select   a.id,a.name from
     * person a LEFT OUTER JOIN dept d ON a.dept_id = d.id. The empty limit and distinct parts
     * leave extra spaces, which SQL ignores.
     */
    public String getSQLSelectFromClause() {
        String sqlColumnList = getListCommaSeperated(columnList);
        String sqlTableList = getListCommaSeperated(tableList);

        // append the joins to the table list
        for (int i = 0; i < keyJoinsList.size(); i++){
            // Joins are appended after the whole comma-separated table list.
            sqlTableList += " " +  keyJoinsList.get(i);
        }

        return "select " + getLimitClause() + " " + getDistinctClause() + " " + sqlColumnList + " from " + sqlTableList;
    }

    public String getOrderByClause() {
        return orderByClause;
    }

    public void setOrderByClause(String orderByClause) {
        this.orderByClause = orderByClause;
    }

    public String getLimitClause() {
        return limitClause;
    }

    public void setLimitClause(String limitClause) {
        this.limitClause = limitClause;
    }

    public String getDistinctClause() {
        return (distinct) ? "distinct" : "";
    }

    public void setDistinct(boolean distinct) {
        this.distinct = distinct;
    }

    public Vector getRows(String sqlSelectedFrom, String sqlWhere) throws SQLException {
        return getRows(pm.getConnection(), sqlSelectedFrom, sqlWhere);
    }

    public Vector getRows(Connection c, String sqlSelectedFrom, String sqlWhere) throws SQLException {
        return getRows(c, sqlSelectedFrom, sqlWhere, false);
    }

    public Vector getRows(String sqlSelectedFrom, String sqlWhere, boolean showSQL) throws SQLException {
        return getRows(pm.getConnection(), sqlSelectedFrom, sqlWhere, showSQL);
    }

    public Vector getRows(Connection c, String sqlSelectedFrom, String sqlWhere, boolean showSQL) throws SQLException {
        return getRows(c, sqlSelectedFrom, sqlWhere, showSQL, false);
    }

    /**
     * The Statement is created from the caller's Connection and closed in finally, which under
     * JDBC also closes its ResultSet; the Connection is left open.
     */
    public Vector getRows(Connection c, String sqlSelectedFrom, String sqlWhere, boolean showSQL, boolean useStoreProcLayout)
            throws SQLException {
        Vector dataLines = new Vector();

        // Creates statement object used in executing query.
        Statement s = c.createStatement();

        try {

            String sql = null;

            // Moves the last four characters of the trimmed from text into the where text.
            // Example: ... from fn xyz with where text (1, 2) where x = 1 becomes ... from fn (1,
            // 2) xyz where x = 1.
            if (useStoreProcLayout) {
                // changes the alias(part of from clause) to part of where clause.              eg changes   xxxx a to xxxx.
                String newWhere = "";

                String stripTableAlias = sqlSelectedFrom.trim().substring(sqlSelectedFrom.trim().length() - 4);
                int lastBracketPos = 0;

                String analyseStr = "";
                boolean match = false;
                // find the first closing bracket where the brackets are balanced
                while (!match) {
                    // When no closing bracket remains, indexOf gives -1 and the position becomes
                    // 0. The empty prefix then counts as balanced, so the loop ends and the alias
                    // goes in front of the whole where text.
                    lastBracketPos = sqlWhere.indexOf(")", lastBracketPos) + 1;
                    analyseStr = sqlWhere.substring(0, lastBracketPos);
                    match = (StringHelper.countOccurences("(", analyseStr) == StringHelper.countOccurences(")", analyseStr));
                }

                newWhere = sqlWhere.substring(0, lastBracketPos);
                newWhere += stripTableAlias + (lastBracketPos > sqlWhere.length() ? "" : sqlWhere.substring(lastBracketPos));

                sqlWhere = newWhere;

                //strip the from alias
                sql = sqlSelectedFrom.trim().substring(0, sqlSelectedFrom.trim().length() - 4) + " " + sqlWhere + " " + getOrderByClause();
            } else {
                // sqlWhere is inserted as given, so it must include its own where keyword.
                sql = sqlSelectedFrom + " " + sqlWhere + " " + getOrderByClause();
            }

            if (showSQL) System.out.println("getRows.sql12539: " + sql);

            // Executes query..
            ResultSet rs = s.executeQuery(sql);
            while (rs.next()) {
                Hashtable rowData = new Hashtable();
                // Columns are read by position, so the select list must return them in columnList
                // order. A failing getObject counts as null, and null values are left out because
                // Hashtable rejects them, so a missing key means null.
                for (int i = 0; i < getColumnList().size(); i++) {
                    Object objectData = null;
                    try {
                        objectData = rs.getObject(i + 1);
                    } catch (Exception ee) {
                        objectData = null;
                    }
                    if (objectData != null)
                        rowData.put(getColumnList().get(i), objectData);
                }
                dataLines.add(rowData);  // Adding the rows to the vector (dataLines).
            }

            return dataLines;
        } finally {
            if (s != null)
                s.close();
        }
    }

    /**
     * Calls getRows with showSQL true, so the SQL is printed. Each Hashtable row becomes a Vector
     * in columnList order, with "" for missing values.
     */
    public Vector getRowsAsTableData(String sqlWhereClause) throws SQLException {
        Vector returnVector = new Vector();   // this will ultimatly be a vector of rows, that have been converted to vectors
        Vector orderVector = this.getColumnList();  // determines how we order the columns
        Vector startVector = this.getRows(sqlWhereClause, true);   // Vector of hash tables

        for (int i = 0; i < startVector.size(); i++) {
            Vector rowVector = new Vector();
            Hashtable row = (Hashtable) startVector.get(i);
            for (int i1 = 0; i1 < orderVector.size(); i1++) {
                Object dataValue = row.get(orderVector.get(i1));

                if (dataValue == null)
                    dataValue = "";

                rowVector.add(dataValue);
            }
            returnVector.add(rowVector);
        }


        return returnVector;
    }

    /**
     * Gets a connection from pm and releases it through pm.releaseConnection() only when
     * pm.isHostedApplication() is true.
     */
    public Hashtable getRow(PersistenceObject po, String primaryKeyColumnName, int id) throws SQLException {
        Hashtable retVal = null;

        Connection c = null;
        try {
            c = pm.getConnection();
            retVal = getRow(c, po, primaryKeyColumnName, id);
        }
        catch (SQLException e) {
            throw e;
        }
        finally {
            if (pm.isHostedApplication())
                pm.releaseConnection();
        }

        return retVal;
    }


    /**
     * Synchronized on this QuerySet. It appends where alias.key = id, reads only the first row and
     * returns an empty Hashtable when none matches; unlike getRows, a failing getObject
     * propagates.
     */
    public synchronized Hashtable getRow(Connection c, PersistenceObject po, String primaryKeyColumnName, int id) throws SQLException {
        Hashtable row = new Hashtable();

        // Creates statement object used in executing query.
        Statement s = c.createStatement();

        try {
            String sql = getSQLSelectFromClause() +
                    " where " +
                    po.getAlias() + "." + primaryKeyColumnName + " = " +
                    id;

            ResultSet rs = s.executeQuery(sql);
            if (rs.next()) {
                for (int i = 0; i < getColumnList().size(); i++) {
                    if (rs.getObject(i + 1) != null)
                        row.put(getColumnList().get(i), rs.getObject(i + 1));
                }
            }

            return row;
        } finally {
            if (s != null)
                s.close();
        }
    }

    /**
     * The foreign table is not put in tableList and enters only through the join. Example: primary
     * alias a, key dept_id, foreign dept d, key id and outer true give LEFT OUTER JOIN dept d ON
     * a.dept_id = d.id.
     */
    public void addForeignColumn(PersistenceObject primaryObject, String primaryTableForeignKeyColumn, PersistenceObject foreignObject, String foreignTableKeyColumn, String foreignColumnName, boolean outerJoin) throws Exception {
        addColumn(foreignObject, foreignColumnName, false);
        // Keeps the label list parallel to columnList.
        columnLabelList.add(foreignObject.getColumnLabel(foreignColumnName));

        String sqlPrimaryColumnKey = primaryObject.getAlias() + "." + primaryTableForeignKeyColumn;
        String sqlForeignColumnKey = foreignObject.getAlias() + "." + foreignTableKeyColumn;
        String sqlJoin = sqlPrimaryColumnKey + " = " + sqlForeignColumnKey;
        String sqlTableAndAlias = foreignObject.getTableName() + " " + foreignObject.getAlias();

        String joinType = "INNER";
        if (outerJoin)
            joinType = "LEFT OUTER";

        String sqlLink = joinType + " JOIN " + sqlTableAndAlias + " ON " + sqlJoin;

        // Only add the join if it isn't in the list yet
        if (!keyJoinsList.contains(sqlLink)){
            keyJoinsList.add(sqlLink);
        }
    }

    /**
     * Any alias in columnName is replaced by the object's alias, so x.name with alias a becomes
     * a.name. Each table and alias pair enters tableList once.
     */
    private void addColumn(PersistenceObject persistenceObject, String columnName, boolean addTable) {
        String sqlColumnName = persistenceObject.getAlias() + "." + stripAlias(columnName);
        String sqlTableName = persistenceObject.getTableName() + " " + persistenceObject.getAlias();

        if (addTable && !tableList.contains(sqlTableName))
            tableList.add(sqlTableName);

        columnList.add(sqlColumnName);
    }

    /**
     * Strips only up to the first dot, and only when that dot is not at index 0 and no dot
     * followed by a space occurs: a.name gives name, a.b.c gives b.c, and .name and Mr. x stay
     * unchanged.
     */
    public static String stripAlias(String source) {
        String retVal = source;
        // only strip a leading alias, not a dot followed by a space
        if (source.indexOf(".") > 0 &&
                source.indexOf(". ") < 0) {
            retVal = source.substring(source.indexOf(".") + 1);
        }

        return retVal;
    }

    public static Vector convertArraytoVector(Object[] list) {
        Vector v = new Vector();
        for (int i = 0; i < list.length; i++) {
            v.add(list[i]);
        }
        return v;
    }

    /**
     * Each element is cast to String, so a non-String element raises ClassCastException.
     */
    public static String[] convertVectorToStringArray(Vector v) {
        String[] retValue = new String[v.size()];
        for (int i = 0; i < v.size(); i++) {
            String s = (String) v.get(i);
            retValue[i] = s;
        }
        return retValue;
    }

    public static String getListCommaSeperated(Vector list) {
        return getListCommaSeperated(list, false);
    }

    /**
     * Joins with commas and no spaces, and a null becomes the text null. A comma is added only
     * after a non-empty result, so with nullIfBlanks false the list "", "", c gives c, while with
     * true it gives null,null,c.
     */
    public static String getListCommaSeperated(Vector list, boolean nullIfBlanks) {
        String sqlFromList = "";

        for (int i = 0; i < list.size(); i++) {
            if (!sqlFromList.equals(""))
                sqlFromList += ",";

            Object value = list.get(i);
            if ((value == null || value.toString().equals("")) && nullIfBlanks)
                value = new String("null");

            sqlFromList += value;
        }

        return sqlFromList;
    }

    public PersistenceManager getPersistenceManager() {
        return pm;
    }

}
