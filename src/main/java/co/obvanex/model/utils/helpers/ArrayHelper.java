/*
 * Converts between arrays, Vectors, ArrayLists and Hashtables, and offers small list utilities
 * such as splitting, duplicate checks, key sorting and reading an id column from a query. Every
 * method is static and keeps no state, so calls can be made in any order. A few methods build on
 * others: contains goes through convertArrayToVector, and getSortedValues swaps a table's keys and
 * values before handing it to getSortedKeys, which delegates to getKeys.
 */
package co.obvanex.model.utils.helpers;

import co.obvanex.model.utils.AlphanumComparator;
import co.obvanex.model.utils.ExceptionManager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class ArrayHelper {

    /**
     * A null array yields an empty Vector rather than null, which is why contains returns false
     * for a null array.
     */
    public static Vector convertArrayToVector(Object[] list) {
        Vector vList = new Vector();
        if (list == null)
            return vList;
        for (int i = 0; i < list.length; i++) {
            vList.add(list[i]);
        }
        return vList;
    }


    /**
     * Joins with commas and no spaces inside brackets: {"a","b"} gives "[a,b]" and an empty array
     * gives "[]", but null gives "" with no brackets.
     */
    public static String convertArrayToString(String[] arrayEls) {
        String returnString = "";
        if (arrayEls == null)
            return returnString;
        for (int i = 0; i < arrayEls.length; i++) {
            if (i > 0)
                returnString += ",";
            returnString += arrayEls[i];
        }

        return "[" + returnString + "]";
    }

    /**
     * Each int is boxed into an Integer; a null array gives an empty Vector.
     */
    public static Vector convertArrayToVector(int[] list) {
        Vector vList = new Vector();
        if (list == null)
            return vList;
        for (int i = 0; i < list.length; i++) {
            vList.add(new Integer(list[i]));
        }
        return vList;
    }

    /**
     * Neither values nor any of its rows may be null; rows may differ in length and each becomes
     * its own inner Vector.
     */
    public static Vector convertMultiDimArrayToVectorOfVectors(Object[][] values) {
        Vector outerVector = new Vector();
        for (int i = 0; i < values.length; i++) {
            Vector innerVector = new Vector();
            for (int j = 0; j < values[i].length; j++) {
                innerVector.add(values[i][j]);
            }
            outerVector.add(innerVector);
        }
        return outerVector;
    }

    /**
     * Every element must be an Integer; any other type throws ClassCastException, and a null
     * element throws NullPointerException on unboxing.
     */
    public static int[] convertVectorToArrayInt(Vector list) {
        int[] ilist = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ilist[i] = ((Integer) list.get(i)).intValue();
        }
        return ilist;
    }

    public static int[] convertVectorToArrayInt(ArrayList list) {
        int[] ilist = new int[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ilist[i] = ((Integer) list.get(i)).intValue();
        }
        return ilist;
    }

    public static String[] convertVectorToArrayString(Vector list) {
        String[] ilist = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ilist[i] = (String) list.get(i);
        }
        return ilist;
    }

    /**
     * Each element is cast to String, so a list holding any other type throws ClassCastException.
     */
    public static Vector convertArrayListToVector(ArrayList list) {
        Vector vlist = new Vector();
        for (int i = 0; i < list.size(); i++) {
            vlist.add((String) list.get(i));
        }
        return vlist;
    }

    /**
     * Each element is turned into text by concatenation, so a null element becomes "null" and is
     * then blanked; any element whose text is "null" in any case, such as the string "NULL", also
     * becomes "".
     */
    public static String[] convertObjectArrayToStringArray(Object[] list) {
        String[] ilist = new String[list.length];
        for (int i = 0; i < list.length; i++) {
            ilist[i] = list[i] + "";
            if (ilist[i].equalsIgnoreCase("null")) {
                ilist[i] = "";
            }
        }
        return ilist;
    }

    /**
     * Elements whose text is not a float, including null elements, become 0.0f instead of failing:
     * {"1.5", null, "x"} gives {1.5f, 0.0f, 0.0f}.
     */
    public static float[] convertObjectArrayTofloatArray(Object[] list) {
        float[] ilist = new float[list.length];
        for (int i = 0; i < list.length; i++) {
            try {
                ilist[i] = Float.parseFloat(list[i] + "");
            } catch (NumberFormatException nfe) {
                ilist[i] = 0.0f;
            }
        }
        return ilist;
    }

    public static javax.swing.tree.TreePath[] convertTreePathArrayListToTreePathArray(ArrayList list) {
        javax.swing.tree.TreePath[] ilist = new javax.swing.tree.TreePath[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ilist[i] = (javax.swing.tree.TreePath) list.get(i);
        }
        return ilist;
    }

    /**
     * Each element must be a DefaultMutableTreeNode; its path from the root becomes the TreePath.
     */
    public static javax.swing.tree.TreePath[] convertNodeArrayListToTreePathArray(ArrayList list) {
        javax.swing.tree.TreePath[] ilist = new javax.swing.tree.TreePath[list.size()];
        for (int i = 0; i < list.size(); i++) {
            ilist[i] = new javax.swing.tree.TreePath(((javax.swing.tree.DefaultMutableTreeNode) list.get(i)).getPath());
        }
        return ilist;
    }

    /**
     * True only when both arrays have the same length and equal ints at every index; neither array
     * may be null.
     */
    public static boolean compare(int[] startRows, int[] endRows) {
        if (startRows.length != endRows.length) {
            return false;
        }
        for (int i = 0; i < startRows.length; i++) {
            if (startRows[i] != endRows[i]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Wraps each element in a one-element Vector, so [a, b] becomes [[a], [b]].
     */
    public static Vector convertVectorToVectorOfVectors(Vector sourceData) {
        Vector comboData = new Vector();
        for (int i = 0; i < sourceData.size(); i++) {
            Vector dataRow = new Vector();
            dataRow.add(sourceData.get(i));
            comboData.add(dataRow);
        }
        return comboData;
    }

    /**
     * Strips the brackets from the collection's toString, so [a, b] gives "a, b" with a space
     * after each comma, and an empty list gives "".
     */
    public static String convertArrayListToCommaSeperatedList(ArrayList al) {
        return al.toString().substring(1, al.toString().length() - 1);
    }

    public static String convertVectorToCommaSeperatedList(Vector v) {
        return v.toString().substring(1, v.toString().length() - 1);
    }

    /**
     * Cuts the Vector into consecutive chunks of sizeOfSubVectors, with the last chunk holding the
     * rest: 5 elements with size 2 give chunks of 2, 2 and 1. Each chunk is copied into a new
     * Vector, so it does not follow later changes to startVec.
     */
    public static Vector splitVector(Vector startVec, int sizeOfSubVectors) {
        Vector returnVec = new Vector();
        int maxCount = startVec.size();
        int step = sizeOfSubVectors;
        for (int count = 0; count < maxCount; count += step) {
            returnVec.add(new Vector(startVec.subList(count,
                    (count + step < maxCount ? count + step : maxCount))));
        }
        return returnVec;
    }

    public static Vector getSortedKeys(Hashtable hashtable) {
        return getKeys(hashtable, true);
    }

    /**
     * Copies the keys into a list before sorting. Only the first key picks the comparator: if it
     * is a String the AlphanumComparator is used, otherwise natural ordering, so all keys must
     * then be mutually Comparable. With sort false the order is the Hashtable's own iteration
     * order.
     */
    public static Vector getKeys(Hashtable hashtable, boolean sort) {
        Vector sortedVector = new Vector();
        ArrayList alist = new ArrayList(hashtable.keySet());

        if (sort) {
            if (alist.size() > 0 && alist.get(0) instanceof String) {
                Collections.sort(alist, new AlphanumComparator());
            } else
                Collections.sort(alist);
        }

        Iterator iter = alist.iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            sortedVector.add(o);
        }

        return sortedVector;
    }

    /**
     * Returns the distinct values in sorted order; values that repeat collapse to one entry
     * because they become keys of the swapped table.
     */
    public static Vector getSortedValues(Hashtable hashtable) {
        return ArrayHelper.getSortedKeys(ArrayHelper.swapKeyAndValues(hashtable));
    }

    /**
     * When several keys share a value, the swapped table keeps whichever key is put last, which
     * depends on the Hashtable's iteration order.
     */
    public static Hashtable swapKeyAndValues(Hashtable hashtable) {
        Hashtable swappedHashtable = new Hashtable();

        //iterate through the hashtable and swap the keys and values
        Iterator iter = hashtable.keySet().iterator();
        while (iter.hasNext()) {
            Object o = iter.next();
            swappedHashtable.put(hashtable.get(o), o);
        }

        return swappedHashtable;
    }

    /**
     * Compares every pair by toString ignoring case, so "A" and "a" count as duplicates; a null
     * element is read as "" through the caught exception. Fewer than two elements give false.
     */
    public static boolean hasDuplicates(Vector v) {
        int i = 0;
        int j = 0;
        boolean duplicates = false;

        for (i = 0; i < v.size() - 1; i++) {
            for (j = i + 1; j < v.size(); j++) {
                String leftSide = "";
                String rightSide = "";
                try {
                    leftSide = v.elementAt(i).toString();
                } catch (Exception ee) {
                    leftSide = "";
                }
                try {
                    rightSide = v.elementAt(j).toString();
                } catch (Exception ee) {
                    rightSide = "";
                }
                if (leftSide.equalsIgnoreCase(rightSide)) {
                    duplicates = true;
                }
            }
        }

        return duplicates;
    }

    /**
     * Keeps an element only when no later element matches it by case-insensitive toString, so of
     * each group of duplicates the last occurrence survives in its own position: [a, B, A, b]
     * gives [A, b].
     */
    public static Vector removeDuplicates(Vector sourceVector) {
        int i = 0;
        int j = 0;
        boolean duplicates = false;

        Vector v = new Vector();

        for (i = 0; i < sourceVector.size(); i++) {
            duplicates = false;
            for (j = i + 1; j < sourceVector.size(); j++) {
                String leftSide = "";
                String rightSide = "";
                try {
                    leftSide = sourceVector.elementAt(i).toString();
                } catch (Exception ee) {
                    leftSide = "";
                }
                try {
                    rightSide = sourceVector.elementAt(j).toString();
                } catch (Exception ee) {
                    rightSide = "";
                }
                if (leftSide.equalsIgnoreCase(rightSide)) {
                    duplicates = true;
                }
            }
            if (!duplicates) {
                v.addElement(sourceVector.elementAt(i));
            }
        }
        return v;
    }

    /**
     * Sorts the given Vector in place by natural ordering and returns that same instance.
     */
    public static Vector sort(Vector v) {
        java.util.Collections.sort(v);
        return v;
    }

    /**
     * Matching uses equals through Vector.contains.
     */
    public static boolean contains(Object[] array, Object value) {
        return ArrayHelper.convertArrayToVector(array).contains(value);
    }
    
    /**
     * Reads the first column of each row as an int, where SQL NULL becomes 0. Any failure while
     * querying or reading is passed to ExceptionManager.writeToErrorLog and the ids read before it
     * are returned. The statement stays open; only the result set is closed.
     */
    public static ArrayList<Integer> getIdsList(Statement stmt, String sql) throws SQLException {
    	ArrayList<Integer> list = new ArrayList<Integer>();
    	ResultSet rs = null;
    	try {
    		rs = stmt.executeQuery(sql);
    		while (rs.next()) {
    			list.add(rs.getInt(1));
    		}
    	} catch (Exception eree) {
            ExceptionManager.writeToErrorLog(eree);
    	} finally {
    		try { rs.close(); } catch (Exception e) {}
    	}
		return list;
    }
}
