package co.obvanex.model.utils.helpers;
import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.model.dndtree.DnDTreeNodeVisitor;
import co.obvanex.model.dndtree.DnDTreeWalker;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.persistence.PersistenceManager;
import co.obvanex.persistence.SystemOption;
import co.obvanex.persistence.TempRecordList;
import co.obvanex.persistence.VendorArticle;
import co.obvanex.ui.datanavigation.SelectionTable;
import co.obvanex.ui.utils.dndtree.DnDTree;
import java.awt.Component;
import java.io.File;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * Utilities for reporting
 */
public class ReportsHelper {

    // Arraylist<String> containing all processed nodes for reporting (when using
    // virtual head office)
    public final static ArrayList<String> reportInclusionList = new ArrayList<String>();

    /**
     * Collect all nodes which have been checked / selected by the user (or all
     * nodes) and write them into temp_record_list under a new group id, or into
     * the reportInclusionList ArrayList when a virtual head office is used.
     * 
     * It uses the DnDTreeWalker to walk down the visible nodes of the tree. When
     * no filter is applied and all rows are included, the rows are inserted with
     * a single statement, reusing a cached group id where one is available.
     * 
     * @param pm                 PersistenceManager
     * @param tree               The tree to walk down
     * @param includeAllRows     True if all rows are to be included
     * @return int group id (last generator value used)
     */
    public static int buildTempTableInclusionList(final PersistenceManager pm, final DnDTree tree,
            boolean includeAllRows, boolean includeArchiveGroups, boolean absoluteLeafNodesOnly,
            boolean allowVirtualHostCaching, boolean allowNonUniqueVaIds) throws java.sql.SQLException {

        // declare temp variables
        final boolean debug = false;
        int returnId = 0;

        final Vector batchQueue = new Vector();

        // The list is static and shared. Each call empties it, so it holds only the rows of the
        // latest call.
        reportInclusionList.clear();

        final DnDTreeWalker walker = new DnDTreeWalker(tree);
        Statement stmt = null;

        try {
            String sql = "insert into temp_record_list (group_id, parent_id, id, seq, clsfn) values (?,?,?,?,?)";
            PreparedStatement pstmt = pm.getConnection().prepareStatement(sql);

            stmt = pm.getConnection().createStatement();
            // Every row of this call is written under the value drawn here, so
            // clearTempRecordsGroupId can remove them together.
            sql = "SELECT gen_id(gen_temp_record_list,1) FROM RDB$database";
            try { // always to close cursor
                java.sql.ResultSet rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    // This is the group_id
                    final int groupId = rs.getInt(1);
                    returnId = groupId;

                    // When a checked node is encountered, it and the nodes walked
                    // below it are included (even if they're not checked) until
                    // the walk comes back out of that checked node. For a checked
                    // leaf, its parent group is included as well.

                    final Vector selectionPaths = ArrayHelper.convertArrayToVector(tree.getSelectionPaths());

                    DnDTreeNodeVisitor visitor = new DnDTreeNodeVisitor() {
                        // A checked node sets checkedContext, and it stays set for the nodes
                        // walked below it. postVisit clears it when the walk leaves any checked
                        // node.
                        boolean checkedContext = false;
                        int seq = 0;
                        int commitCount = 0;
                        int totalCount = 0;

                        public void visit(DnDTreeNode node) {

                            boolean includeIt = false;

                            if (node.isLeaf()) {
                                // if it's a leaf, I process based on whether it's checked
                                if (includeAllRows) { // if including everything
                                    includeIt = true;
                                } else if (tree.isShowLeafCheckbox()) { // leaves are of checkbox type
                                    if (node.isChecked() || checkedContext) {
                                        // A checked leaf also sets checkedContext, and its own
                                        // postVisit clears it again. Unchecked leaves inside a
                                        // checked group leave it set. Every included leaf also
                                        // pulls in its parents up to the nearest group.
                                        checkedContext = true;
                                        includeIt = true;
                                        // if a leaf item is checked, the groups up to the
                                        // nearest group that it belongs to are included too
                                        includeMyParentsToNearestGroup(selectionPaths, node);
                                    }
                                } else { // leaves are of non checkbox type
                                    // Without checkboxes, selection of the node or of any ancestor
                                    // decides.
                                    includeIt = isMeOrOneOfMyParentsSelected(selectionPaths, node);
                                }
                            } else {
                                // it's a group node
                                if (includeAllRows) { // if all rows included
                                    includeIt = true;
                                } else if (tree.isShowGroupCheckbox()) { // it's of checkbox type
                                    if (node.isChecked() || checkedContext) {
                                        checkedContext = true;
                                        includeIt = true;
                                    }
                                } else { // it's of non checkbox type
                                    includeIt = isMeOrOneOfMyParentsSelected(selectionPaths, node);
                                }
                            }

                            if (includeIt) {
                                walker.included = true;
                                includeNode(pm, tree, batchQueue, walker, pstmt, groupId, node);
                            }
                        }

                        private void includeNode(final PersistenceManager pm, final DnDTree tree,
                                final Vector batchQueue, final DnDTreeWalker walker, PreparedStatement pstmt,
                                final int groupId, final DnDTreeNode node) {

                            int parentKey = 0;
                            String sql = null;

                            DnDTreeNode parentNode = null;
                            if (node.getParent() != null) {
                                parentNode = (DnDTreeNode) node.getParent();
                                // The root has no parent, so its row uses parent id 0. A
                                // non-numeric parent key throws NumberFormatException.
                                parentKey = Integer.parseInt("" + parentNode.getAttributeValue("key"));
                            }

                            String id = "" + node.getAttributeValue("key");
                            // seq is bumped before the duplicate check, so a skipped duplicate
                            // leaves a gap. If rows 1 to 7 are written and a duplicate takes seq
                            // 8, nothing is written for it and the next row gets seq 9.
                            seq++;

                            if (allowVirtualHostCaching && SystemOption.isUseVirtualHeadOffice(pm)) {
                                // write the row to the inclusion list
                                String row = parentKey + "," + id + "," + seq + "," + walker.getClassification();

                                // add the row to the report inclusion list (we'll process it later at the end
                                // of the iteration loop)
                                reportInclusionList.add(row);
                            } else {
                                // This string is only used for the error log below; the insert
                                // itself goes through pstmt.
                                sql = "insert into temp_record_list (group_id, parent_id, id, seq, clsfn) ";
                                sql += "values (" + groupId + ", " + parentKey + ", " + id + "," + seq + ","
                                        + walker.getClassification() + ")";
                                try {
                                    // The key groupId,id means a node reached both as a leaf's
                                    // parent and by the walk itself is inserted only once. The
                                    // inclusion-list branch has no such check, so
                                    // reportInclusionList can hold the same node more than once.
                                    if (!batchQueue.contains(groupId + "," + id)) {
                                        pstmt.setInt(1, groupId);
                                        pstmt.setInt(2, parentKey);
                                        pstmt.setString(3, id);
                                        pstmt.setInt(4, seq);
                                        pstmt.setInt(5, walker.getClassification());

                                        batchQueue.add(groupId + "," + id);
                                        // Rows are executed one at a time. In the walk path they
                                        // are committed together after the walk ends.
                                        pstmt.executeUpdate();

                                        commitCount += 1;
                                        totalCount += 1;

                                        if (commitCount > 100) {
                                            commitCount = 0;
                                        }

                                    }
                                } catch (SQLException e) {
                                    // The failure is logged, the group's rows are deleted and
                                    // committed, and the error is reported. It is not rethrown, so
                                    // the walk goes on and later nodes can still be written under
                                    // the same group id.
                                    try {
                                        e.printStackTrace();
                                        System.err.println("     " + sql);
                                        ExceptionManager.writeToErrorLog(e);
                                    } catch (Exception eee) {
                                    }
                                    try {
                                        pm.rollback();
                                    } catch (SQLException ee) {
                                        ExceptionManager.handleException(tree.getParent().getParent(), e);
                                    }
                                    Statement stmt = null;
                                    try {
                                        String sqla = "delete from temp_record_list where group_id = " + groupId;
                                        stmt = pm.getConnection().createStatement();
                                        stmt.executeUpdate(sqla);
                                        pm.getConnection().commit();
                                    } catch (SQLException eeee) {
                                        try {
                                            pm.rollback();
                                        } catch (SQLException ee2) {
                                        }
                                    } finally {
                                        try {
                                            if (stmt != null)
                                                stmt.close();
                                        } catch (Exception eeee) {
                                        }
                                    }
                                    ExceptionManager.handleException(tree.getParent().getParent(), e);
                                }
                            }
                        }

                        // Checks the node, then each ancestor up to the root. A new TreePath built
                        // from getPathToRoot matches a selected path because TreePath equality
                        // compares the path elements.
                        private boolean isMeOrOneOfMyParentsSelected(Vector selectionPaths, DnDTreeNode node) {
                            boolean includeIt = false;

                            // the node is included if it or one of its parents is selected
                            DnDTreeNode selNode = node;
                            if (selNode != null) {
                                while (true) {
                                    if (selectionPaths.contains(
                                            new TreePath(((DefaultTreeModel) tree.getModel()).getPathToRoot(selNode)))) {
                                        includeIt = true;
                                        break;
                                    } else {
                                        selNode = (DnDTreeNode) selNode.getParent();
                                        if (selNode == null)
                                            break;
                                    }
                                }
                            }

                            return includeIt;
                        }

                        // Writes the leaf's parent, then keeps climbing while the node just
                        // written counts as leaf-like: no children allowed, type 1015 or 1017, or
                        // has options. It stops after the first node that is none of these, or at
                        // the root. It always returns false.
                        private boolean includeMyParentsToNearestGroup(Vector selectionPaths, DnDTreeNode node) {
                            boolean includeIt = false;

                            // include the parents going up, stopping after the first one that is a group
                            DnDTreeNode selNode = (DnDTreeNode) node.getParent();
                            if (selNode != null) {
                                while (true) {
                                    includeNode(pm, tree, batchQueue, walker, pstmt, groupId, selNode);
                                    boolean isLeaf = selNode != null && (!selNode.getAllowsChildren()
                                            || selNode.getType() == 1015
                                            || selNode.getType() == 1017
                                            || selNode.hasOptions());
                                    if (!isLeaf) {
                                        break;
                                    } else {
                                        selNode = (DnDTreeNode) selNode.getParent();
                                        if (selNode == null)
                                            break;
                                    }
                                }
                            }

                            return includeIt;
                        }

                        public void postVisit(DnDTreeNode node) {
                            // if we are coming out of a tree of which we are tracking the changes
                            if (node.isChecked()) {
                                checkedContext = false;
                            }
                        }
                    };

                    // if no filter applied and all rows included, use the optimised version
                    if ((allowVirtualHostCaching) || tree.isFilterApplied() || !includeAllRows) {
                        long start = System.currentTimeMillis();

                        walker.walkVisibleNodes((DnDTreeNode) tree.getModel().getRoot(), visitor, null,
                                !includeArchiveGroups);

                        long end = System.currentTimeMillis();
                        System.out.println("timing: " + (end - start));
                    } else {

                        long start = System.currentTimeMillis();

                        // add product leaves by id regardless of tree build up

                        String sql1 = "insert into temp_record_list  (group_id, parent_id, id, seq, clsfn) ";
                        // With non-unique ids every row gets parent 0, seq 0 and classification 0.
                        // Otherwise the parent and classification come from the joined rows and
                        // seq is generated per row.
                        if (allowNonUniqueVaIds) {
                            sql1 += " SELECT DISTINCT " + groupId + ", 0, va.vendor_article_id, 0, 0 ";
                        } else {
                            sql1 += " SELECT DISTINCT " + groupId + ", " + "va1.vendor_article_id, "
                                    + "va.vendor_article_id, " + "gen_id(gen_temp_record_list,1), "
                                    + "vac1.vendor_article_clsfn_id ";
                        }
                        sql1 += " FROM vendor_article va "
                                + "     INNER JOIN article a ON a.article_id = va.article_id ";

                        // The cache key puts "?" where the group id goes, so the same query text
                        // can match across calls even though each call draws a fresh group id.
                        String sql1cache = "insert into temp_record_list  (group_id, parent_id, id, seq, clsfn) ";
                        if (allowNonUniqueVaIds) {
                            sql1cache += " SELECT DISTINCT " + "?" + ", 0, va.vendor_article_id, 0, 0 ";
                        } else {
                            sql1cache += " SELECT DISTINCT " + "?" + ", " + "va1.vendor_article_id, "
                                    + "va.vendor_article_id, " + "gen_id(gen_temp_record_list,1), "
                                    + "vac1.vendor_article_clsfn_id ";
                        }
                        sql1cache += " FROM vendor_article va "
                                + "     INNER JOIN article a ON a.article_id = va.article_id ";

                        String sql2 = null;
                        // The root key is cast to String here, so a root key stored as another
                        // type throws ClassCastException; includeNode uses "" + and accepts any
                        // type. The aliases va1, vac1 and va2 to va8 used in the select and order
                        // by must be defined by the clause this returns.
                        sql2 = VendorArticle.getAllVendorArticleIdsWithinCategorySubSQL(
                                Integer.parseInt((String) ((DnDTreeNode) tree.getModel().getRoot())
                                        .getAttributeValue("key")),
                                false, true, includeArchiveGroups);
                        sql2 += " order by va8.short_description, va7.short_description, va6.short_description, va5.short_description, "
                                + "va4.short_description, va3.short_description, va2.short_description, "
                                + "va1.short_description, va.short_description ";

                        String sqlToCache = sql1cache + sql2;
                        sql1 += sql2;

                        // A positive result means an identical earlier query's rows are still
                        // stored under that group id. That id is returned instead, and the id
                        // drawn above is left with no rows.
                        int cachedGroupId = pm.getBlobStorage().checkReportSqlCacheAndReturnGroupId(sqlToCache,
                                groupId);

                        pm.commit();

                        if (cachedGroupId > 0) {
                            returnId = cachedGroupId;
                        } else {

                            java.util.ArrayList<String> indexes = new java.util.ArrayList<String>();
                            Statement stmt2 = pm.getConnection().createStatement();

                            try {
                                System.out.println("Setting indexes inactive");
                                String indexesSql = "select rdb$index_name from rdb$indices where upper(rdb$relation_name) = 'TEMP_RECORD_LIST'";
                                ResultSet indexRs = stmt2.executeQuery(indexesSql);
                                while (indexRs.next()) {
                                    indexes.add(indexRs.getString(1));
                                }
                                indexRs.close();

                                System.out.println("Running temptable insert sql");
                                System.out.println("" + sql1);
                                stmt2.executeUpdate(sql1);

                                pm.getConnection().commit();
                                System.out.println("Complete: temptable insert sql");

                                System.out.println("Setting indexes active");
                                System.out.println("Complete.");

                            } catch (Exception eer) {
                                try {
                                    pm.rollback();
                                } catch (Exception ee) {
                                }
                                eer.printStackTrace();
                            } finally {
                                try {
                                    if (stmt2 != null)
                                        stmt2.close();
                                } catch (Exception e) {
                                }
                            }

                        }
                        long end = System.currentTimeMillis();
                        System.out.println("timing: " + (end - start));
                    }

                    pm.getConnection().commit();

                }
            } finally { // here to always close cursor
                try {
                    if (stmt != null)
                        stmt.close();
                } catch (java.sql.SQLException e) {
                }
                try {
                    if (pstmt != null)
                        pstmt.close();
                } catch (java.sql.SQLException e) {
                }
            }
        } catch (java.sql.SQLException e) {
            // The original exception reaches the caller whether or not the rollback succeeds.
            try {
                pm.rollback();
            } catch (java.sql.SQLException ee) {
                throw e; // let caller take care of it
            }

            throw e; // let caller take care of it
        }
        // 0 when the generator query returns no row; otherwise the fresh or cached group id.
        return returnId;
    }

    /**
     * Returns the last generator value used, or 0 if no rows were retrieved.
     * The primary key is taken from the first column.
     *
     * @param pm     PersistenceManager
     *
     * @return int group id
     */
    public static int buildTempTableInclusionList(final PersistenceManager pm, final SelectionTable table,
            boolean includeAllRows, boolean includeArchiveGroups, boolean absoluteLeafNodesOnly)
            throws java.sql.SQLException {
        return buildTempTableInclusionList(pm, table, includeAllRows, includeArchiveGroups, absoluteLeafNodesOnly, 0);
    }

    /**
     * Write the ids of the user selected rows (or all rows) of a table into
     * temp_record_list under a new group id, or into the reportInclusionList
     * ArrayList when a virtual head office is used.
     *
     * @param pm                     PersistenceManager
     * @param table                  The table whose rows are to be included
     * @param primaryKeyColumnNumber The column containing the id of the rows to be
     *                               included
     * @return int group id, or 0 if the table has no rows
     */
    public static int buildTempTableInclusionList(final PersistenceManager pm, final SelectionTable table,
            boolean includeAllRows, boolean includeArchiveGroups, boolean absoluteLeafNodesOnly,
            int primaryKeyColumnNumber) throws java.sql.SQLException {

        // declare temp variables
        int returnId = 0;

        // An empty table returns 0 without drawing a group id.
        if (table.getRowCount() == 0)
            return returnId;
        String sql = null;
        try {
            sql = "SELECT gen_id(gen_temp_record_list,1) FROM RDB$database";

            Statement stmt = pm.getConnection().createStatement();
            try { // always to close cursor
                java.sql.ResultSet rs = stmt.executeQuery(sql);
                if (rs.next()) {
                    // This is the group_id
                    int groupId = rs.getInt(1);
                    returnId = groupId;
                    // seq contains the sequence number we'll use
                    int seq = 0;

                    // get the selected rows array and convert it to Vector, to check if
                    // selectedRow is in it
                    Vector selectedRows = ArrayHelper.convertArrayToVector(table.getSelectedRows());

                    Vector includedRows = new Vector();
                    for (int row = 0; row < table.getRowCount(); row++) {
                        boolean includeIt = false;
                        if (selectedRows.contains(new Integer(row))) {
                            includeIt = true;
                        }

                        if (includeAllRows || includeIt) {
                            // The key column must hold Integer values; null or another type throws
                            // here.
                            int id = (Integer) table.getValueAt(row, primaryKeyColumnNumber);
                            // Duplicate ids are written once, and seq counts only distinct ids.
                            // For ids 5, 5, 9, id 5 gets seq 1 and id 9 gets seq 2, with no gap.
                            if (!includedRows.contains(new Integer(id))) {
                                includedRows.add(new Integer(id));
                                seq++;

                                if (SystemOption.isUseVirtualHeadOffice(pm)) {
                                    // write the row to the inclusion list
                                    String rowStr = "0," + id + "," + seq + ",0";

                                    // add the row to the report inclusion list (we'll process it later at the end
                                    // of the iteration loop)
                                    reportInclusionList.add(rowStr);
                                } else {
                                    // clsfn is not set for table rows.
                                    sql = "insert into temp_record_list (group_id, parent_id, id, seq) ";
                                    sql += "values (" + groupId + "," + 0 + "," + id + "," + seq + ")";
                                    try {
                                        // Only queued here; nothing reaches the table until
                                        // executeBatch below.
                                        stmt.addBatch(sql);
                                    } catch (SQLException e) {
                                        try {
                                            pm.rollback();
                                        } catch (SQLException ee) {
                                            ExceptionManager.handleException(table.getParent().getParent(), e);
                                        }

                                        ExceptionManager.handleException(table.getParent().getParent(), e);
                                    }
                                }

                            }
                        }

                    }
                    try {
                        stmt.executeBatch();
                        pm.getConnection().commit();
                    } catch (SQLException e) {
                        // A failed batch deletes whatever rows the group got, commits that, and
                        // rethrows. The outer catch then rolls back and rethrows again.
                        Statement stmt2 = null;
                        try {
                            String sqla = "delete from temp_record_list where group_id = " + groupId;
                            stmt2 = pm.getConnection().createStatement();
                            stmt2.executeUpdate(sqla);
                            pm.getConnection().commit();
                        } catch (SQLException ee) {
                        } finally {
                            try {
                                if (stmt2 != null)
                                    stmt2.close();
                            } catch (Exception eeee) {
                            }
                        }
                        throw e;
                    }
                }
            } finally { // here to always close cursor
                try {
                    if (stmt != null)
                        stmt.close();
                } catch (java.sql.SQLException e) {
                }
            }
        } catch (java.sql.SQLException e) {
            try {
                pm.rollback();
            } catch (java.sql.SQLException ee) {
                throw e; // let caller take care of it
            }

            throw e; // let caller take care of it
        }
        return returnId;
    }

    /**
     * TextRenderer - a renderer for text areas in a table, wrapping the text
     * at word boundaries.
     */
    public static class TextRenderer extends JTextArea implements TableCellRenderer {
        @Override
        public Component getTableCellRendererComponent(javax.swing.JTable table, Object value, boolean isSelected,
                boolean hasFocus, int row, int column) {
            // TableCellRenderer sets highlighting
            if (isSelected) {
                // The colour is set only when it differs, since the one renderer instance is
                // reused for every cell.
                if (this.getBackground() == null || !this.getBackground().equals(table.getSelectionBackground()))
                    this.setBackground(table.getSelectionBackground());
                // Opaque only while selected, so the selection colour paints. Otherwise it is
                // transparent and the table's own background shows through.
                if (!this.isOpaque())
                    this.setOpaque(true);
            } else {
                if (this.getBackground() == null || !this.getBackground().equals(table.getBackground()))
                    this.setBackground(table.getBackground());
                if (this.isOpaque())
                    this.setOpaque(false);
            }

            // TableCellRenderer sets data
            this.setText((value == null) ? "" : value.toString());

            return this;
        }

        public TextRenderer() {
            this.setEditable(false);
            this.setLineWrap(true);
            this.setWrapStyleWord(true);
            this.setOpaque(false);

            // The font is taken from a new JLabel so wrapped text matches the other cells rather
            // than the text area's own default font.
            javax.swing.JLabel lbl = new javax.swing.JLabel();
            this.setFont(lbl.getFont());
        }
    }

    /**
     * Class FloatRenderer - renders numbers with two decimals, right aligned
     */
    public static class FloatRenderer extends DefaultTableCellRenderer {
        @Override
        protected void setValue(Object value) {
            if (value != null) {
                // e.g. 1234567.891 shows as "1,234,567.89" and 0.5 as "0.50".
                String pattern = "#,###,##0.00";
                DecimalFormat myFormatter;
                String formattedNumber;
                try {
                    myFormatter = new DecimalFormat(pattern);
                    // format throws for values that aren't numbers, so those cells show "0.00".
                    formattedNumber = myFormatter.format(value);
                } catch (Exception e) {
                    formattedNumber = "0.00";
                }

                super.setValue(formattedNumber);
            } else {
                // null passes through and the cell shows empty.
                super.setValue(value);
            }

        }

        public FloatRenderer() {
            super();
            setOpaque(false);
            setHorizontalAlignment(JLabel.RIGHT);
            setVerticalAlignment(JLabel.TOP);
            setVerticalTextPosition(JLabel.TOP);
        }

    }

    /**
     * Class IntegerRenderer - renders whole numbers, right aligned
     */
    public static class IntegerRenderer extends DefaultTableCellRenderer {
        @Override
        protected void setValue(Object value) {
            if (value != null) {

                // e.g. 1234567 shows as "1,234,567". Fractions are rounded half-even, so 2.5 shows
                // as "2".
                String pattern = "#,###,##0";

                DecimalFormat myFormatter;

                String formattedNumber;

                try {
                    myFormatter = new DecimalFormat(pattern);
                    formattedNumber = myFormatter.format(value);
                } catch (Exception e) {
                    // Non-numeric values show "0".
                    formattedNumber = "0";
                }
                super.setValue(formattedNumber);
            } else {
                super.setValue(value);
            }

        }

        public IntegerRenderer() {
            super();
            setOpaque(false);
            setHorizontalAlignment(JLabel.RIGHT);
            setHorizontalTextPosition(JLabel.RIGHT);
            setVerticalAlignment(JLabel.TOP);
            setVerticalTextPosition(JLabel.TOP);
        }

    }

    /**
     * Clear all records previously inserted into temp_record_list for a given group
     * id.
     */
    public static void clearTempRecordsGroupId(PersistenceManager pm, int tempRecordsGroupId)
            throws java.sql.SQLException {
        TempRecordList.clearTempRecordsGroupId(pm.getConnection(), tempRecordsGroupId);
    }

    /**
     * Generate the grid summary report without a given report path and filename.
     */
    public static File generateGridSummaryReport(final PersistenceManager pm, final Vector reportsToRun,
            final Vector reportsToEmail, final String emailAddress, final int finYearStartMonth,
            boolean openReports) {
        // Passes null as the report path and filename.
        return generateGridSummaryReport(pm, reportsToRun, reportsToEmail, emailAddress, finYearStartMonth, openReports,
                null);
    }

}
