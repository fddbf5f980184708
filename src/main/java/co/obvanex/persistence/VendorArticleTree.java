/*
 * Builds a Swing tree of vendor articles from the database and writes edits made in that tree back
 * to the database. rebuildTree first loads the whole subtree under a root id with one
 * stored-procedure query into vendorArticleData, a map of rows grouped by parent id.
 * recurseBuildTree then walks that map depth first, creating nodes and passing them to a
 * DefaultXMLTreeBuilderHandler, which shares treePathForKey so nodes can later be found by key; if
 * the map could not be loaded, it runs one query per node instead. As a TreeModelListener, it
 * turns inserted, removed and renamed nodes into vendor_article_clsfn link inserts and deletes and
 * vendor_article description updates, unless the tree is read-only. When a persistence thread
 * owner is set, some of these statements are queued in the SQL cache rather than run directly.
 * removeOrphanedNodes deletes articles that have lost their parent link, pass after pass, and then
 * clears barcode locks on a background thread.
 */
package co.obvanex.persistence;

import co.obvanex.model.datanavigation.QuerySet;
import co.obvanex.model.dndtree.DefaultDnDTreeNode;
import co.obvanex.model.dndtree.DefaultXMLTreeBuilderHandler;
import co.obvanex.model.dndtree.DnDTreeNode;
import co.obvanex.model.dndtree.VendorArticleTreeNode;
import co.obvanex.model.dndtree.WriteXMLNodeVisitor;
import co.obvanex.model.dndtree.WriteXMLTreeNodeVisitor;
import co.obvanex.model.dndtree.WriteXMLTreeWalker;
import co.obvanex.model.utils.BlackBox;
import co.obvanex.model.utils.ExceptionManager;
import co.obvanex.model.utils.helpers.ArrayHelper;
import co.obvanex.model.utils.helpers.StringHelper;
import co.obvanex.persistence.utils.XMLSerialiser;
import co.obvanex.persistence.utils.XMLTree;

import java.io.FileWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Serves as the target that the tree builder handler fills and as the listener that mirrors tree
 * edits into the database; one instance holds the key-to-path map and the article-set map for one
 * loaded tree.
 */
public class VendorArticleTree extends VendorArticle implements XMLTree, TreeModelListener {
    /**
     * A relative name, so writeTree writes this file into the process's working directory.
     */
    public static final String XML_OUTPUT_FILE = "stock_tree.xml";
    /**
     * Joined to the root key to name the root XML element, e.g. a root key of "5" gives "id_5".
     */
    public static final String XML_OUTPUT_KEY_PREFIX = "id_";
    public final boolean debugPerformance = false;

    /**
     * Column positions matter to the readers below: 1 is the vendor article id, 2 the article
     * type, 3 and 4 the preferred vendor's id and description, and 4 to 11 feed the search string;
     * buildNodeSqlStatement appends the link id as column 12.
     */
    private final String sqlSelectCreateNodeClause = "SELECT va.vendor_article_id, a.article_type_domain_id, pv.vendor_id, pv.vendor_description, va.barcode, va.vendor_article_code, va.short_description, pva.short_description, pva.vendor_article_code, pva.barcode, pva.reorder_code ";
    /**
     * Outer joins keep articles without a preferred vendor article or vendor in the result, with
     * nulls in those columns, which the search-string builders turn into empty parts.
     */
    private final String sqlFromCreateNodeClause = " from vendor_article va left join article a on a.article_id = va.article_id left outer join vendor_article pva on va.preferred_vendor_article_id = pva.vendor_article_id left outer join vendor pv on pva.vendor_id = pv.vendor_id ";

    VendorArticleTree tree = this;
    /**
     * Returned by getRootNode and replaced by setRootNode; rebuildTree(DnDTreeNode) installs a new
     * one when given no start node.
     */
    VendorArticleTreeNode rootNode = null;
    VendorArticleTreeNode testNode = null;
    /**
     * Counts recurseBuildTree calls over the life of the instance; only dispose resets it, not
     * each rebuild.
     */
    private int recursiveLoopCounter = 0;
    /**
     * Zero turns off the call cap checked in recurseBuildTree.
     */
    private int recursiveLoopThreshold = 0;
    private String exceptionWarningMessage = null;

    /**
     * Existing node that a rebuild starts from; recurseBuildTree reuses it, instead of creating a
     * fresh node, when its key matches the id being built.
     */
    private DnDTreeNode buildTreeFromNode = null;
    /**
     * Stays -1 until a rebuild starts from a node with a key; when it is 0 (the orphan root),
     * recurseBuildTree skips rows with ids below 100.
     */
    private int buildTreeFromNodeId = -1;
    /**
     * In active stock mode the build hides image sets and articles outside the store-range filter,
     * and renames propagate descriptions to descendants.
     */
    private boolean activeStockTree = false;
    /**
     * When set, the TreeModelListener methods and renameNode return without writing anything.
     */
    private boolean readOnly = false;
    /**
     * Both filter fields are only stored and returned through the XMLTree accessors; nothing in
     * this class reads them.
     */
    private int lastFilterSetBy = 0;
    private boolean filterApplied = false;
    /**
     * Hash code recorded by setTreeCompromisedBy; 0 after construction and after dispose.
     */
    private int compromised = 0;
    /**
     * When greater than 0, writes are passed this owner or queued in the SQL cache under it; 0 or
     * less makes them run directly.
     */
    private int persistenceThreadId = 0;
    /**
     * Maps a parent vendor article id (Integer) to a Vector of child rows, each a Vector of 15
     * column values; null when not loaded or when loading failed, and reset to null after each
     * build.
     */
    Hashtable vendorArticleData = null;
    /**
     * Keyed by the vendor article id as a String with a TreePath as value; handed to the builder
     * handler in rebuildTree and read by nodeExistsInTree and getNodeForKey.
     */
    private Hashtable treePathForKey = new Hashtable();
    /**
     * Maps a vendor article id (Integer) to an ArrayList of the article-set ids that enclose it in
     * the loaded tree; entries exist only when that list is non-empty.
     */
    private Hashtable articleSetsForKey = new Hashtable();


    /**
     * Disposes a subtree children-first; the children are copied into an array before recursing so
     * the loop does not depend on the parent's child list staying the same while children are
     * disposed.
     */
    private void removeAllNodes(VendorArticleTreeNode node){
        VendorArticleTreeNode[] children = new VendorArticleTreeNode[node.getChildCount()];
        for(int i = 0; i < node.getChildCount(); i++){
            children[i] = (VendorArticleTreeNode)node.getChildAt(i);
        }
        for(int i = 0; i < children.length; i++){
            removeAllNodes(children[i]);
        }

    		node.dispose();

    }


  /**
   * Disposes every node under the current root and drops the caches; a fresh treePathForKey is
   * created, so the next rebuildTree hands the new map to its handler.
   */
  public void clearTree(){
     removeAllNodes((VendorArticleTreeNode)getRootNode());
     this.vendorArticleData = null;
     this.treePathForKey = new Hashtable();
     this.articleSetsForKey = new Hashtable();
  }
  /**
   * Builds nothing yet; the caller must call rebuildTree before the tree has nodes.
   */
  public VendorArticleTree(PersistenceManager persistenceManager) throws Exception{
    this(persistenceManager, false);

  }

  public VendorArticleTree(PersistenceManager persistenceManager,boolean isActiveStockTree) throws Exception{
    super(persistenceManager);
    this.activeStockTree = isActiveStockTree;
  }

  /**
   * Active stock mode is set before the build, so its filtering applies to this first build; the
   * build runs inside the constructor.
   */
  public VendorArticleTree(PersistenceManager persistenceManager,int rootVendorArticleId) throws Exception{
    super(persistenceManager);
    if(rootVendorArticleId == DEFAULT_ACTIVE_STOCK_ID){activeStockTree = true;}
    initialise(rootVendorArticleId);
  }

  private void initialise(int rootVendorArticleId) throws Exception{
    rebuildTree(rootVendorArticleId,null);
  }

  @Override
  public void setReadOnly(boolean readOnly){
    this.readOnly = readOnly;
  }

  @Override
  public boolean isFilterApplied(){return this.filterApplied ;}

  @Override
  public void setFilterApplied(boolean filterApplied){this.filterApplied = filterApplied;}

  @Override
  public void setLastFilterSetBy(int hashcode){
    lastFilterSetBy = hashcode;
  }

  @Override
  public int getLastFilterSetBy(){
    return lastFilterSetBy;
  }

  @Override
  public void copyLinkClsfnValues(int oldClsfnId,int newClsfnId,int persistenceThreadOwner) throws SQLException{
    persistenceManager.getVendorArticleClsfn().copyLinkClsfnValues(oldClsfnId,newClsfnId,getPersistenceThreadOwner());
  }

  @Override
  public int getTreeCompromisedBy(){
    return compromised;
  }

  @Override
  public void setTreeCompromisedBy(int hashCode){
    compromised = hashCode;
  }

 public boolean isReadOnly(){
   return readOnly ;
 }

  @Override
  public synchronized void rebuildTree(DnDTreeNode fromNode) throws Exception{
    System.out.println("VendorArticleTree.rebuildTree: ");
    if(fromNode == null){
      VendorArticleTreeNode deletedNodesRootNode = new VendorArticleTreeNode("Deletetions");
      deletedNodesRootNode.setAttributeValue("key","0");
      setRootNode(deletedNodesRootNode);
      fromNode = deletedNodesRootNode;
    }
    if((fromNode).getAttributeValue("key")!= null){
      rebuildTree(Integer.parseInt(""+fromNode.getAttributeValue("key")), fromNode);
    }
  }

  /**
   * Order matters: the start node is stored first because populateVendorArticleDataVector reads it
   * to seed article sets, and the cache must be filled before recursion reads it. A null start
   * node leaves buildTreeFromNodeId at its previous value.
   */
  public synchronized void rebuildTree(int rootVendorArticleId,DnDTreeNode fromNode) throws Exception{
    this.buildTreeFromNode = fromNode;
    if(this.buildTreeFromNode!=null&&(buildTreeFromNode).getAttributeValue("key")!=null){
      this.buildTreeFromNodeId = Integer.parseInt(""+(buildTreeFromNode).getAttributeValue("key"));
    }
    DefaultXMLTreeBuilderHandler handler = new DefaultXMLTreeBuilderHandler(this);
    handler.setTreePathForKey(this.treePathForKey);

    // recurseBuildTree increments this before comparing it with its depth cap, so the root is
    // built at level 2.
    int levelCount = 1;
    populateVendorArticleDataVector(rootVendorArticleId);
    // Restrict barcodes and option data to the configured store range tags
    ArrayList filterTagStoreRangeList = new ArrayList();
    // Union of articles tagged with the configured store-range tags and articles with no
    // store-range tag at all; an empty list means recurseBuildTree applies no store-range filter.
    List filteredVaIdList = new ArrayList();
    ArrayList filteredVaIdListForTags = new ArrayList();
    ArrayList filteredVaIdListForNoTags = new ArrayList();
    String tagValues = this.getPersistenceManager().getSystemOption().getValue("[ConfigurationOptions, BOPreferences, FilterStockByStoreRangeTags]");
    // A missing or blank option leaves every list empty, so nothing is filtered.
    if (!(tagValues == null || tagValues.trim().equals(""))){
      int tagSetId = this.getPersistenceManager().getListHdrClass().getListClassHdrIdForProductTag("Store Range");
      String[] tagValuesList = (String[])null;
      // A value without commas becomes a one-element array; parts are not trimmed, so a space
      // after a comma stays in the tag name.
      if (tagValues.contains(",")){
        tagValuesList = tagValues.split(",");
      } else {
        tagValuesList = new String[]{tagValues};
      }
      filterTagStoreRangeList = this.getPersistenceManager().getListClass().getListClassIds(tagValuesList , tagSetId);
      // If none of the configured tag names resolve to ids, both lists stay empty and no filtering
      // happens.
      if(filterTagStoreRangeList.size() > 0){
        filteredVaIdListForTags = this.getPersistenceManager().getListClass().getVendorArticlesIncludedinTagList(filterTagStoreRangeList);
        filteredVaIdListForNoTags = this.getPersistenceManager().getListClass().getVendorArticlesNotIncludedinTagSet("Store Range");
      }
      filteredVaIdList.addAll(filteredVaIdListForTags);
      filteredVaIdList.addAll(filteredVaIdListForNoTags);
    }

    String sql = "";
    if(rootVendorArticleId != 0){
      sql = "SELECT va.short_description, a.article_type_domain_id from vendor_article va, article a where va.article_id = a.article_id and va.vendor_id = 1 and va.vendor_article_id = "+rootVendorArticleId;
      Statement stmt = persistenceManager.getConnection().createStatement();
      try {
        ResultSet rs = stmt.executeQuery(sql);
        if (!rs.next()) {
          return;
        }
        String rootVendorArticleDesc = rs.getString(1);
        int rootArticleType = rs.getInt(2);
        recurseBuildTree(levelCount, rootVendorArticleId, rootVendorArticleDesc, 0,0, 0,0, 0, "",new StringBuffer(""), rootArticleType, handler,filteredVaIdList);
      } finally {
        if (stmt != null) {
          stmt.close();
        }
      }
    } else{
      // Id 0 stands for the orphan root; it is given the classification type so that it allows
      // children.
      recurseBuildTree(levelCount, rootVendorArticleId,"", 0,0, 0,0, 0, "",new StringBuffer(""), Article.ARTICLE_TYPE_CLASSIFICATION, handler,filteredVaIdList);
    }
    // The cache only serves one walk, since recurseBuildTree removes entries as it uses them.
    vendorArticleData = null;
  }

  /**
   * Runs sp_recurse_build_tree once for the whole subtree, groups the rows by parent id (column
   * 13), and while scanning tracks which article sets enclose each row to fill articleSetsForKey.
   * Set tracking depends on rows coming depth first: a set opened at level L stays open until a
   * row at level L or shallower appears.
   */
  private void populateVendorArticleDataVector(final int parentVendorArticleId) throws SQLException {


    Statement stmt = persistenceManager.getConnection().createStatement();
    try{
      vendorArticleData = new Hashtable();
      String sql = "select * from sp_recurse_build_tree("+parentVendorArticleId+",0)";
      ResultSet rs = null;
      rs = stmt.executeQuery(sql);
      final Hashtable childLevel = new Hashtable();
      ArrayList activeArticleSets = new ArrayList();
      Hashtable articleSetLevels = new Hashtable();
      int level = 0;
      int lastLevel = 0;
      // The root gets level 0, so its direct children get level 1.
      childLevel.put( new Integer(parentVendorArticleId),new Integer(level));

      // When rebuilding below an article set, the sets enclosing the start node are seeded first
      // so that rows in the subtree still get them.
      if(this.buildTreeFromNode != null && this.buildTreeFromNode.getAttributeValue("type") != null && ((Integer)this.buildTreeFromNode.getAttributeValue("type")).intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET){
        checkParentIsArticleSet(this.buildTreeFromNode,articleSetLevels,level,activeArticleSets);
      }
      try {
          // Rows must arrive with every parent before its children, because a child's level is the
          // parent's level plus one. If a parent id has not been seen, unboxing its level throws,
          // and the catch below discards the cache so the build uses per-node queries instead.
          while (rs.next()) {
            Vector row = new Vector();
            // Columns 1 to 15 are stored at indexes 0 to 14; getInt, getFloat and the Vector
            // search-string builder use those indexes.
            for (int i = 1; i < 16; i++) {
              row.add(rs.getObject(i));
            }
            final Integer parentId = new Integer(rs.getInt(13));
            Integer childId = new Integer(rs.getInt(1));
            level = ((Integer)childLevel.get(parentId)).intValue()+1;
            childLevel.put(childId, new Integer(level));

            // Example: set S at level 2 and its child at level 3 get recorded; the next row at
            // level 2 closes S because S's level 2 is at least 2, so that row and later rows no
            // longer list S.
            if(level<=lastLevel){
              Enumeration keys = articleSetLevels.keys();
              while(keys.hasMoreElements()){
                Integer articleSetId = (Integer)keys.nextElement();
                if(Integer.parseInt(""+articleSetLevels.get(articleSetId))>=level){
                  articleSetLevels.remove(articleSetId);
                  activeArticleSets.remove(articleSetId);
                }
              }
            }
            lastLevel = level;

            Vector rows = null;
            // Rows are appended in query order, so children are later built in the order the
            // procedure returns them.
            if(vendorArticleData.containsKey(parentId)){
              rows = (Vector)vendorArticleData.get(parentId);
              rows.add(row);
            }else{
              rows = new Vector();
              rows.add(row);
            }
            vendorArticleData.put(parentId,rows);
            // A clone is stored because activeArticleSets keeps changing as the scan goes on.
            if(activeArticleSets.size()>0){
              articleSetsForKey.put(childId,activeArticleSets.clone());
            }

            // A set is added only after its own row has been stored, so it is listed for its
            // descendants but never for itself.
            if(rs.getInt(2) == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET){
              Integer articleSetId = new Integer(rs.getInt(1));
              articleSetLevels.put(articleSetId,new Integer(level));
              activeArticleSets.add(articleSetId);
            }
          }
      }catch (Exception ex) {
          // Any failure discards the whole cache, including rows already read, so the build falls
          // back to per-node queries; entries already put in articleSetsForKey remain.
          ex.printStackTrace();
          ExceptionManager.writeToErrorLog(ex);
          vendorArticleData = null;
      }
    } finally {
      if (stmt != null) {
        stmt.close();
      }
      }
  }

  /**
   * Walks up from the node through a run of article-set ancestors and stops at the first ancestor
   * that is not a set. Levels go down by one per step: with level 0 the start node gets -1 and its
   * parent -2. Cache rows start at level 1, so the closing check never removes these seeded sets
   * and every row in the subtree lists them.
   */
  private void checkParentIsArticleSet(DnDTreeNode node,Hashtable articleSetLevels,int level,ArrayList activeArticleSets){
    if(node!=null&&node.getAttributeValue("type") != null && ((Integer)node.getAttributeValue("type")).intValue() == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET){

      int parentVendorArticleId = Integer.parseInt(""+node.getAttributeValue("key"));
      Integer articleSetId = new Integer(parentVendorArticleId);
      int thisLevel = level-1;

      if(node.getParent() != null){
        checkParentIsArticleSet((DnDTreeNode)node.getParent(),articleSetLevels,thisLevel,activeArticleSets);
      }
      articleSetLevels.put(articleSetId,new Integer(thisLevel));
      activeArticleSets.add(articleSetId);
    }
  }

  public String getExceptionWarningMessage(){
    return exceptionWarningMessage;
  }

	/**
	 * Builds the node for parentVendorArticleId (the parameters describe that node, not its
	 * parent), opens it on the handler, rebuilds its children by recursing once per child row,
	 * then closes it. The early returns happen before startElement, so each startElement is
	 * matched by the endElement at the end.
	 */
	private synchronized void recurseBuildTree(int levelCount, int parentVendorArticleId, String parentVendorArticleDesc, int grandParentVendorArticleId, int parentVendorArticleClsfnId, float parentVACOverridePrice,float parentVACOverrideQty, int vendorId, String vendorDesc,StringBuffer parentSearchString, int parentArticleType,DefaultXMLTreeBuilderHandler handler,List<Integer> filteredVaIds) throws Exception {
    long starttime=0L;

    levelCount ++ ;
    recursiveLoopCounter ++ ;
    // Only the three classification types can have children; all other types are built as leaves.
    boolean allowsChildren =
            (
                    parentArticleType == Article.ARTICLE_TYPE_CLASSIFICATION ||
                    parentArticleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARCHIVE ||
                    parentArticleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET
            );
    if (recursiveLoopThreshold > 0 && recursiveLoopCounter >= recursiveLoopThreshold) {
      System.out.println("THRESHOLD REACHED - Stock tree aborted!");
      return;
    }
    // Depth d below the root has levelCount d + 2 here, so nodes at depth 48 and deeper are not
    // built, nor are their subtrees.
    if (levelCount >= 50) {
      System.out.println("LEVEL THRESHOLD REACHED - Level aborted");
      return;
    }
    VendorArticleTreeNode node = null;
    // The existing start node is reopened instead of created, with an extra flag passed to the
    // handler.
    if(this.buildTreeFromNode!=null&&parentVendorArticleId == Integer.parseInt(""+(this.buildTreeFromNode).getAttributeValue("key"))) {
      node = (VendorArticleTreeNode)this.buildTreeFromNode;
      handler.startElement(node,""+parentVendorArticleId,allowsChildren,true);
    } else {
      node = (VendorArticleTreeNode)createNode(parentVendorArticleId, parentVendorArticleDesc,grandParentVendorArticleId,parentVendorArticleClsfnId,parentVACOverridePrice,parentVACOverrideQty,vendorId,vendorDesc, parentSearchString, parentArticleType);
      handler.startElement(node,""+parentVendorArticleId,allowsChildren);
    if(node.getAttributeValue("type") != null && ((Integer)node.getAttributeValue("type")).intValue()==Article.ARTICLE_TYPE_OPTIONS){
        node.setUserObject(node.getDisplayName());
    }
    }
    // Drops old children of a reused node so that the rows below become its only children.
    node.removeAllChildren();

   // insert the article's children
   Statement          stmt = null;
   PreparedStatement preparedTreeBuilderProcedure = null;
   ResultSet          rs = null;

   try {
      // Per-node queries run when the cache is missing and always for id 0, whose children come
      // from the orphan procedure.
      if(vendorArticleData==null||parentVendorArticleId==0){
        if(parentVendorArticleId!=0){
          preparedTreeBuilderProcedure = getPersistenceManager().getConnection().prepareStatement("SELECT * FROM sp_vendor_article_tree_builder(?)");
          preparedTreeBuilderProcedure.setInt(1,parentVendorArticleId);
          rs = preparedTreeBuilderProcedure.executeQuery();
        } else {
          stmt = getPersistenceManager().getConnection().createStatement();
          rs = stmt.executeQuery("SELECT * FROM sp_vendor_article_tree_orphans");
        }
        while (rs.next()){
          int vendorArticleId = rs.getInt(1);
          String vendorArticleDesc = rs.getString(7);
          int articleType = rs.getInt(2);
          // Rows are skipped for image sets in active stock mode, for ids below 100 when the build
          // started at the orphan root, and for standard articles or options outside a non-empty
          // store-range list.
          if((activeStockTree && articleType == Article.ARTICLE_TYPE_IMAGE_SET ) ||
             (this.buildTreeFromNodeId == 0 && vendorArticleId < 100) ||
             (activeStockTree && (articleType == Article.ARTICLE_TYPE_STANDARD_ARTICLE || articleType == Article.ARTICLE_TYPE_OPTIONS) &&  filteredVaIds.size() > 0 && !filteredVaIds.contains(vendorArticleId))){
            continue;
          }
          int preferredVendorId = rs.getInt(3);
          String preferredVendorDesc = rs.getString(4);
          StringBuffer searchString = getSearchStringFromSqlSelectCreateNodeClauseResult(rs);
          int vendorArticleClsfnId = rs.getInt(12);
          float vacOverridePrice = 0;
          float vacOverrideQty = 0;
          // The override price and quantity default to 0 when the result has 14 columns or fewer.
          if (rs.getMetaData().getColumnCount() > 14) {
            vacOverridePrice = rs.getFloat(14);
            vacOverrideQty = rs.getFloat(15);
          }
          recurseBuildTree(levelCount, vendorArticleId, vendorArticleDesc, parentVendorArticleId,vendorArticleClsfnId,vacOverridePrice,vacOverrideQty, preferredVendorId, preferredVendorDesc, searchString, articleType, handler, filteredVaIds);
        }
      } else {
        // A parent with no entry in the cache has no children and stays a leaf in the tree.
        if (vendorArticleData.containsKey(new Integer(parentVendorArticleId))){
        Vector data = (Vector)vendorArticleData.get(new Integer(parentVendorArticleId));
          Iterator iter = data.iterator();
          // Each child id is built once per parent even if it appears in several rows; a repeated
          // id keeps the parent's entry in the cache, and otherwise the entry is removed once all
          // its rows are used.
          ArrayList usedList = new ArrayList();
          boolean allOptionsUsed = true;

          while (iter.hasNext()){
            Vector dataRow = (Vector)iter.next();
            int vendorArticleId = getInt(dataRow,0);
            String vendorArticleDesc = ""+dataRow.get(6);
            int articleType = getInt(dataRow,1);
            if((activeStockTree && articleType == Article.ARTICLE_TYPE_IMAGE_SET ) ||
             (activeStockTree && (articleType == Article.ARTICLE_TYPE_STANDARD_ARTICLE || articleType == Article.ARTICLE_TYPE_OPTIONS) &&  filteredVaIds.size() > 0 && !filteredVaIds.contains(vendorArticleId))){
              continue;
            }
            int preferredVendorId = getInt(dataRow,2);
            String preferredVendorDesc = ""+dataRow.get(3);
            StringBuffer searchString = getSearchStringFromSqlSelectCreateNodeClauseResult(dataRow);
            int vendorArticleClsfnId = getInt(dataRow,11);
            float vacOverridePrice = getFloat(dataRow,13);
            float vacOverrideQty = getFloat(dataRow,14);
            Integer thisKey = new Integer(vendorArticleId);
            if(!usedList.contains(thisKey)){
              usedList.add(thisKey);
              if(levelCount<0){
                System.out.println(levelCount+"  VAT111                                                      ".substring(0,levelCount*2)+vendorArticleDesc+"  ("+usedList.size()+") "+ExceptionManager.getMemoryString());
              }
              recurseBuildTree(levelCount, vendorArticleId, vendorArticleDesc, parentVendorArticleId,vendorArticleClsfnId,vacOverridePrice,vacOverrideQty, preferredVendorId, preferredVendorDesc, searchString, articleType, handler, filteredVaIds);
            }else{
              allOptionsUsed = false;
            }
          }
          if(allOptionsUsed){vendorArticleData.remove(new Integer(parentVendorArticleId));}
      }
      }

    } finally {
      if (stmt != null) {
        stmt.close();
      };
      if (preparedTreeBuilderProcedure != null){
        preparedTreeBuilderProcedure.close();
      }
    }
    // Closes the element opened by startElement above, after all of this node's children.
    handler.endElement();
  }

  /**
   * A null cell gives 0; any other value must be an Integer or the cast throws.
   */
  private int getInt(Vector dataRow,int col){
    if(dataRow.get(col)==null){
      return 0;
    }
    return ((Integer)dataRow.get(col)).intValue();
  }

  /**
   * A null cell gives 0; any other value must be a Double, which is narrowed to float.
   */
  private float getFloat(Vector dataRow,int col){
    if(dataRow.get(col)==null){
      return 0;
    }
    return ((Double)dataRow.get(col)).floatValue();
  }


  /**
   * For a non-zero id, selects the vendor 1 children linked under that id through
   * vendor_article_clsfn; for 0, selects vendor 1 articles with id 10 or more that have no link
   * row. Both are ordered by type descending and then by description, and add the link id as
   * column 12.
   */
  private String buildNodeSqlStatement(int vendorArticleId){
    String addColumn = "";
    String addFrom = "";
    String sqlWhere = "";
    String sqlOrderBy = "";
    if(vendorArticleId !=0){
      addColumn = ", vac.vendor_article_clsfn_id ";
      addFrom = ", vendor_article_clsfn vac where va.vendor_article_id = vac.vendor_article_id2 and va.vendor_id = 1 ";
      sqlWhere = " and vac.vendor_article_id1 = "+vendorArticleId;
      sqlOrderBy = " ORDER BY a.article_type_domain_id desc, va.short_description";
    } else {
      addColumn = ", vac.vendor_article_clsfn_id";
      addFrom = " left outer join vendor_article_clsfn vac on vac.vendor_article_id2 = va.vendor_article_id ";
      sqlWhere = " where vac.vendor_article_clsfn_id is null and va.vendor_id = 1 and va.vendor_article_id  >= 10 ";
      sqlOrderBy = " ORDER BY a.article_type_domain_id desc, va.short_description";
    }
    return sqlSelectCreateNodeClause + addColumn + sqlFromCreateNodeClause + addFrom + sqlWhere + sqlOrderBy;
  }

  /**
   * getSearchStringFromSqlSelectCreateNodeClauseResult
   *
   * @param rs ResultSet
   * @return StringBuffer
   * @throws SQLException
   */
  private StringBuffer getSearchStringFromSqlSelectCreateNodeClauseResult(ResultSet rs) throws SQLException{
    // Joins the non-empty values of columns 4 to 11 with commas, treating null as empty. Example:
    // "Brand", null, "123" gives "Brand,123".
    StringBuffer searchString = new StringBuffer("");
    for(int i = 4; i <= 11; i++){
      String objectStr = ""+rs.getObject(i);
      if(objectStr.equals("null")){objectStr = "";}
      if(!objectStr.equals("")){
        if(searchString.length() != 0){searchString.append(",");}
        searchString.append(objectStr);
      }
    }
    return searchString;
  }

  private StringBuffer getSearchStringFromSqlSelectCreateNodeClauseResult(Vector dataRow){
    long starttime=0L;
    StringBuffer searchString = new StringBuffer("");
    // Reads the same columns as the ResultSet version (index i - 1), but also strips commas inside
    // each value so the comma stays an unambiguous separator; "a,b" becomes "ab".
    for(int i = 4; i <= 11; i++){
      String objectStr = ""+dataRow.get(i-1);
      if(objectStr.equals("null")){objectStr = "";}
      if(objectStr.indexOf(",")>-1){objectStr = StringHelper.replace(objectStr, ",","");}
      if(!objectStr.equals("")){
        if(searchString.length() != 0){searchString.append(",");}
        searchString.append(objectStr);
      }
    }
    return searchString;
  }

/**
 * createGroup
 *
 * @param vendorArticleId int
 * @param vendorArticleDesc String
 * @param parentVendorArticleId int
 * @param articleType int
 * @return DnDTreeNode
 */

@Override
public DnDTreeNode createGroup(int vendorArticleId, String vendorArticleDesc, int parentVendorArticleId, int articleType) {
    // The description doubles as the search string, so a leaf created this way is searchable by
    // its name; an id of 0 makes createNode insert new rows.
    return createNode(vendorArticleId, vendorArticleDesc, parentVendorArticleId, 0 ,0, 0, 0, "", new StringBuffer(vendorArticleDesc),articleType);
}

@Override
public DnDTreeNode createNode(int vendorArticleId, int parentVendorArticleId) {
  // lookupNodeAttributes must find a row; with no row the Vector is empty and get(0) throws.
  Vector nodeAttributes = lookupNodeAttributes(parentVendorArticleId, vendorArticleId);
  return createNode(vendorArticleId, (String)nodeAttributes.get(0), parentVendorArticleId, ((Integer)nodeAttributes.get(5)).intValue() ,((Number)nodeAttributes.get(6)).floatValue(),((Number)nodeAttributes.get(7)).floatValue(),((Integer)nodeAttributes.get(2)).intValue(),(String)nodeAttributes.get(3), (StringBuffer)nodeAttributes.get(4),((Integer)nodeAttributes.get(1)).intValue());
}

@Override
public DnDTreeNode createNode(int vendorArticleId, int parentVendorArticleId,int articleType) {
    // Same lookup, but the caller's article type replaces the stored one; the override values are
    // read as Float, which is what addResultsetValuesToVector stores.
    Vector nodeAttributes = lookupNodeAttributes(parentVendorArticleId, vendorArticleId);
    return createNode(vendorArticleId, (String)nodeAttributes.get(0), parentVendorArticleId, ((Integer)nodeAttributes.get(5)).intValue() ,((Float)nodeAttributes.get(6)).floatValue(),((Float)nodeAttributes.get(7)).floatValue(),((Integer)nodeAttributes.get(2)).intValue(),(String)nodeAttributes.get(3), (StringBuffer)nodeAttributes.get(4),articleType);
}

@Override
public DnDTreeNode createNode(int vendorArticleId, String vendorArticleDesc, int parentVendorArticleId, int vendorArticleClsfnId, float linkageOverridePrice, float linkageOverrideQty ,int vendorId, String vendorDesc,StringBuffer searchString,int articleType) {
  long starttime = 0L;
  boolean allowsChildren = (articleType == Article.ARTICLE_TYPE_CLASSIFICATION || articleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARCHIVE ||  articleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET);
  // An id of 0 inserts a new article and a vendor_article row for the default vendor and uses the
  // new id; the description values are wrapped in quotes after removing any single quotes.
  if(vendorArticleId == 0){
    try{
      Hashtable row = new Hashtable();
      row.put("article_type_domain_id",new Integer(articleType));
      int articleId = persistenceManager.getArticle().add(row,new Integer(getPersistenceThreadOwner()));
      row = new Hashtable();
      row.put("vendor_id",new Integer(Vendor.DEFAULT_VENDOR_ID));
      row.put("article_id",new Integer(articleId));
      row.put("vendor_article_code","");
      row.put("description","'"+StringHelper.removeSingleQuotes(vendorArticleDesc)+"'");
      row.put("short_description","'"+StringHelper.removeSingleQuotes(vendorArticleDesc)+"'");
      row.put("vat_code_domain_id",new Integer(Domain.VAT_CODE_T9));
      vendorArticleId = persistenceManager.getVendorArticle().add(row,new Integer(getPersistenceThreadOwner()));
    }catch (SQLException e1) {
      try {
        persistenceManager.rollback();
        e1.printStackTrace();
        ExceptionManager.writeToErrorLog(e1);
      } catch (SQLException e2) {
        e2.printStackTrace();
        ExceptionManager.writeToErrorLog(e2);
      }
    }
  }

  VendorArticleTreeNode node = new VendorArticleTreeNode(allowsChildren);
  // The key is stored as a String, which is what the listener methods and the key lookups cast it
  // to.
  node.setAttributeValue("key", "" + vendorArticleId);
  node.setAttributeValue("name", vendorArticleDesc);
  node.setAttributeValue("ParentVendorArticleId", new Integer(parentVendorArticleId));
  node.setAttributeValue("clsfnkey", new Integer(vendorArticleClsfnId));
  node.setAttributeValue("type", new Integer(articleType));
  node.setAttributeValue("PreferredVendorId",new Integer(vendorId));
  node.setAttributeValue("PreferedVendor", vendorDesc);
  node.setAttributeValue("OverridePrice", new Double(linkageOverridePrice));
  node.setAttributeValue("OverrideQuantity", new Double(linkageOverrideQty));
  // The display label is set only after the attributes it may be built from are in place.
  node.setUserObject(node.getDisplayName());

  if (!allowsChildren){

    // Only leaves get a search string; when none is given it is read from the database with a
    // second query.
    if(searchString != null && searchString.length() > 0){
      node.setAttributeValue("searchstring", searchString.toString());
    } else {
      searchString  = (StringBuffer)lookupNodeAttributes(parentVendorArticleId, vendorArticleId).get(4);
      node.setAttributeValue("searchstring", searchString.toString());
    }
  }
  return node;
}

@Override
public void rebuildNode(DnDTreeNode node){
  // Refreshes the node from the database; the parent id comes from the tree rather than the
  // lookup, which is called with parent 0.
  int vendorArticleId = Integer.parseInt(""+node.getAttributeValue("key"));
  int parentVendorArticleId = 0;
  if(node.getParent() != null){parentVendorArticleId = Integer.parseInt(""+((DnDTreeNode) node.getParent()).getAttributeValue("key"));}

  Vector nodeAttributes = lookupNodeAttributes(0, vendorArticleId);
  rebuildNode(node, vendorArticleId, (String)nodeAttributes.get(0), parentVendorArticleId, ((Integer)nodeAttributes.get(5)).intValue() ,((Integer)nodeAttributes.get(2)).intValue(),(String)nodeAttributes.get(3), (StringBuffer)nodeAttributes.get(4),((Integer)nodeAttributes.get(1)).intValue());
}


/**
 * Leaves the clsfnkey and override attributes unchanged and sets only the identity, vendor and
 * search attributes.
 */
public void rebuildNode(DnDTreeNode node, int vendorArticleId, String vendorArticleDesc, int parentVendorArticleId, int vendorArticleClsfnId,int vendorId, String vendorDesc,StringBuffer searchString,int articleType){
  node.setAttributeValue("key", ""+vendorArticleId);
  node.setAttributeValue("name", vendorArticleDesc);
  node.setAttributeValue("ParentVendorArticleId", new Integer(parentVendorArticleId));

  node.setAttributeValue("type", new Integer(articleType));
  node.setAttributeValue("PreferredVendorId",new Integer(vendorId));
  node.setAttributeValue("PreferedVendor", vendorDesc);
  node.setUserObject(node.getDisplayName());

  boolean allowsChildren = (articleType == Article.ARTICLE_TYPE_CLASSIFICATION || articleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARCHIVE ||  articleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARTICLE_SET);
  if (!allowsChildren){
    if(searchString != null && searchString.length() > 0){
      node.setAttributeValue("searchstring", searchString.toString());
    } else {
      searchString  = (StringBuffer)lookupNodeAttributes(parentVendorArticleId, vendorArticleId).get(4);
      node.setAttributeValue("searchstring", searchString.toString());
    }
  }

}

/**
 * Returns the eight values listed in addResultsetValuesToVector, or an empty Vector when there is
 * no row or the query fails (the failure is logged).
 */
private Vector lookupNodeAttributes(int parentPrimaryKeyId,int primaryKeyId){
  Vector retVal= new Vector();
  try {
    Statement stmt = persistenceManager.getConnection().createStatement();
    try {
      String sql = "select * from sp_vendor_article_tree_attribs("+parentPrimaryKeyId+","+primaryKeyId+")";
      ResultSet rs = stmt.executeQuery(sql);
      if (rs.next()){
        addResultsetValuesToVector(retVal,rs);
      }
    }finally {
      if (stmt != null) {
        stmt.close();
      } ;
    }
  }catch (SQLException e2) {
    e2.printStackTrace();
    ExceptionManager.writeToErrorLog(e2);
  }
  return retVal;
}

/**
 * Layout: 0 description, 1 type, 2 vendor id, 3 vendor description, 4 search string, 5 link id, 6
 * override price, 7 override quantity. Nulls become 0, and the values are parsed from their text,
 * so any numeric column type works, e.g. a decimal 2.50 gives 2.5f.
 */
private void addResultsetValuesToVector(Vector retVal,ResultSet rs) throws SQLException{
  retVal.add(rs.getString(7));//shortdescription
  retVal.add(new Integer(rs.getInt(2)));//articletype
  retVal.add(new Integer(rs.getInt(3)));//altvendorid
  retVal.add(rs.getString(4));//altvendor shortdescription
  retVal.add(getSearchStringFromSqlSelectCreateNodeClauseResult(rs));//searchstring

  Object possibleVendorArticleClsfnId = rs.getObject(12);
  Object possibleVACOverridePrice = null;
  Object possibleVACOverrideQty = null;

  if (rs.getMetaData().getColumnCount() > 13) {
    possibleVACOverridePrice = rs.getObject(14);
    possibleVACOverrideQty = rs.getObject(15);
  }

  if(possibleVendorArticleClsfnId==null){possibleVendorArticleClsfnId = new Integer(0);}
  if(possibleVACOverridePrice==null){possibleVACOverridePrice = new Float(0);}
  if(possibleVACOverrideQty==null){possibleVACOverrideQty = new Float(0);};
  retVal.add(new Integer(Integer.parseInt(""+possibleVendorArticleClsfnId)));//vendorarticleclsfnid

  retVal.add(new Float(Float.parseFloat(""+possibleVACOverridePrice)));//override price
  retVal.add(new Float(Float.parseFloat(""+possibleVACOverrideQty)));//override qty
}

@Override
public DefaultMutableTreeNode getRootNode(){
    return rootNode;
}

@Override
public void setRootNode(DefaultMutableTreeNode node){
    rootNode = (VendorArticleTreeNode)node;
}

/**
 * Logs a missing attribute, whether null or the text "null", with the node's path, but still
 * returns the value unchanged.
 */
@Override
public Object getAttributeValue(DefaultMutableTreeNode node, String attributeType){
    Object attribute = ((DnDTreeNode)node).getAttributeValue(attributeType);
    if(attribute == null || attribute.equals("null")){
        System.out.println("Could not find "+attributeType+" for "+new TreePath(node.getPath()));
    }
    return attribute;
}

@Override
public void setAttributeValue(DefaultMutableTreeNode node, String attributeType, Object value){
    ((DnDTreeNode)node).setAttributeValue(attributeType, value);
}

public boolean isActiveStockTree() {
    return activeStockTree;
}

//Returns true if the node is currently on the tree, and false if not.
public boolean nodeExistsInTree(int vendorArticleId){
  // Keys are Strings, so the int id is turned into text before the lookup.
  if(this.treePathForKey.get("" + vendorArticleId) != null){
    return true;
  }else{
    return false;
  }
}

/**
 * Unchecked, so callers of getNodeForKey need not declare it.
 */
public static class NodeNotOnTreeException extends IllegalArgumentException {
    public NodeNotOnTreeException(String s) {
        super(s);
    }
}

/**
 * Throws NodeNotOnTreeException when the id has no stored path; otherwise returns the last node of
 * that path.
 */
public DnDTreeNode getNodeForKey(int vendorArticleId){
  Object node = this.treePathForKey.get("" + vendorArticleId);
  if (node == null)
     throw new NodeNotOnTreeException("Couldn't find node for vendorArticleId: " + vendorArticleId);

  return (DnDTreeNode)((javax.swing.tree.TreePath)node).getLastPathComponent() ;
}

/**
 * isNodeAncestor also returns true when both ids name the same node; an id not on the tree throws
 * from getNodeForKey.
 */
public boolean isAncestor(int possibleDescendantVendorArticleId, int possibleAncestorVendorArticleId) {
  boolean isRelated = false;
  DnDTreeNode possibleDescendantNode = getNodeForKey(possibleDescendantVendorArticleId);
  DnDTreeNode possibleAncestorNode = getNodeForKey(possibleAncestorVendorArticleId);
  if(possibleDescendantNode != null && possibleAncestorNode != null){
    isRelated = possibleDescendantNode.isNodeAncestor(possibleAncestorNode);
  }else{
    return false;
  }
  return isRelated;
}

/**
 * Skips path element 0 (the root) and uses each node's text. Example: root, "Food", "Dairy" with
 * name "Milk" and delimiter ", " gives "Food, Dairy, Milk"; a parent that is the root gives just
 * "Milk".
 */
private String getDelimitedPathForNode(DefaultMutableTreeNode parentNode, String name, String delimiter){
  if(parentNode == null){return null;}
  TreeNode[] pathArray = parentNode.getPath();
  String description = "";
  for(int i = 1; i < pathArray.length; i++){
    if(!description.equals("")){description += delimiter;}
    description += pathArray[i];
  }
  if(!description.equals("")){description += delimiter;}
  description += name;
  return description;
}
/**
 * Drops backslashes, replaces quotes with a backtick and replaces é with e.
 */
public static String removeReservedChars(String s) {
    if (s == null)
        return "";

    StringBuffer sb = new StringBuffer(s.length());

    // Example: O'Brien\ becomes O`Brien and café becomes cafe, since the backslash is dropped and
    // each quote is replaced rather than kept.
    for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        if ("\"'\\\u00e9".indexOf(c) == -1) {
            sb.append(c);
        }

        if ("\"'".indexOf(c) > -1) {
            sb.append("`");
        }
        if ("\u00e9".indexOf(c) > -1) {
            sb.append("e");
        }
        }

    return sb.toString();
}

@Override
public void writeTree() throws Exception, SAXException, ParserConfigurationException{
  XMLSerialiser serialiser = new XMLSerialiser();
  WriteXMLTreeNodeVisitor nodeVisitor = new WriteXMLNodeVisitor();
  // The root's key attribute must be set, or the element name is built from the text "null".
  XMLSerialiser.Element rootElement = serialiser.createRootElement(XML_OUTPUT_KEY_PREFIX + this.getAttributeValue(this.getRootNode(),"key"));
  WriteXMLTreeWalker walker = new WriteXMLTreeWalker(this, serialiser);
  // The whole tree is walked into memory before the file is opened; the writer is closed even if
  // writing fails.
  walker.walk((DnDTreeNode)this.getRootNode(), rootElement, nodeVisitor);
  FileWriter fileWriter = new FileWriter(XML_OUTPUT_FILE);
  try {
    rootElement.writeElement(fileWriter);
  } finally {
    fileWriter.close();
  }
}

private void  recurseUpdateOptionsDescriptions(DefaultMutableTreeNode node, String shortDescriptionOptionSet,String fullPath) throws SQLException{
  recurseUpdateOptionsDescriptions(node, shortDescriptionOptionSet, null,fullPath);
}

/**
 * Each option child gets the short description "parent: option" and the full description with ",
 * option" added, and nested options add more. Example: "Shirt" with option "Red" gives "Shirt:
 * Red", and its "Large" child gives "Shirt: Red: Large". The first call passes no option, so the
 * starting node itself is not updated.
 */
private void  recurseUpdateOptionsDescriptions(DefaultMutableTreeNode node, String path, String shortDescriptionOption,String fullPath) throws SQLException{
  if(shortDescriptionOption != null){
    path += ": " + shortDescriptionOption;
    fullPath += ", " + shortDescriptionOption;
    // With no owner the row is updated directly; with an owner an equivalent UPDATE is queued in
    // the SQL cache under that owner.
    if(getPersistenceThreadOwner()<=0){
      String sql =
      (
          "UPDATE vendor_article" +
          " SET short_description='" + escapeSqlLiteral(path) + "'," +
          "description='" + escapeSqlLiteral(fullPath) + "'" + " WHERE " +
          "vendor_article_id=" + this.getAttributeValue(node, "key")
      );
      Hashtable row = new Hashtable();
      row.put("vendor_article_id",this.getAttributeValue(node, "key"));
      row.put("short_description","'"+escapeSqlLiteral(path)+"'");
      row.put("description","'"+escapeSqlLiteral(fullPath)+"'");
      persistenceManager.getVendorArticle().update(row);
    }else{
      String sql =
      (
          "UPDATE vendor_article" +
          " SET short_description='" + escapeSqlLiteral(path) + "'," +
          "description='" + escapeSqlLiteral(fullPath) + "'" + " WHERE " +
          "vendor_article_id=" + this.getAttributeValue(node, "key")
      );
      persistenceManager.getSqlCache().addStoredSQLStatement(getPersistenceThreadOwner(),sql);
    }
  }
  // Iterates with getSuperChildCount and getSuperChildAt rather than the plain child accessors.
  for(int i = 0; i < ((DnDTreeNode)node).getSuperChildCount(); i++){
     DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)((DnDTreeNode)node).getSuperChildAt(i);
     System.out.println("               ((VendorArticleTreeNode)childNode).isOption(): " + ((VendorArticleTreeNode)childNode).isOption());
     if(((VendorArticleTreeNode)childNode).isOption()){
      String optionDesc = null;
      // The option's text comes from the link row between this node and the child; if there is
      // none, the child is not updated but its own children are still visited with the unchanged
      // path.
      String sql =
      (
      "select od.description from vendor_article_clsfn vac, option_data od where vac.option_id = od.option_id and vac.vendor_article_id1 = "+((DnDTreeNode)node).getAttributeValue("key")+" and vac.vendor_article_id2 = "+((DnDTreeNode)childNode).getAttributeValue("key")
      );
      Statement stmt = null;
      try {
        stmt = persistenceManager.getConnection().createStatement();
        ResultSet rs = stmt.executeQuery(sql);
        if (rs.next()) {
           optionDesc = rs.getString(1);
        }
      }catch (Exception ex) {
        ex.printStackTrace();
        throw ex;
      } finally {
        if (stmt != null) {
        stmt.close();};
      }
      recurseUpdateOptionsDescriptions(childNode, path, optionDesc,fullPath);
    }
  }
}

/**
 * Doubles single quotes so that the value fits inside a quoted SQL literal: O'Brien becomes
 * O''Brien; null becomes the text "null".
 */
private static String escapeSqlLiteral(String value){
  return String.valueOf(value).replace("'", "''");
}

@Override
public void recurseUpdateNodeTreeDescriptions(DefaultMutableTreeNode node) throws SQLException{
  // The root has no parent, so calling this on the root does nothing.
  String name = (String)node.getUserObject();
  if(node.getParent() != null){
    String path = getDelimitedPathForNode((DefaultMutableTreeNode)node.getParent(), name, ", ");
    recurseUpdateNodeTreeDescriptions(node, path);
  }
}

private void recurseUpdateNodeTreeDescriptions(DefaultMutableTreeNode node, String path) throws SQLException{
  recurseUpdateNodeTreeDescriptions(node,path,false);
}

private void recurseUpdateNodeTreeDescriptions(DefaultMutableTreeNode node, String path, boolean noRootUpdate) throws SQLException{
  // Descriptions are kept in step with tree paths only in active stock mode.
  if(!isActiveStockTree()){return;}
  // Callers that have already written the node's own row pass true so that only its descendants
  // are updated.
  if(!noRootUpdate){
    if(getPersistenceThreadOwner()<=0){
      Hashtable row = new Hashtable();
      row.put("vendor_article_id",this.getAttributeValue(node, "key"));
      row.put("description",path);
      persistenceManager.getVendorArticle().update(row);

    }else{
      String sql =
      (
          "UPDATE vendor_article" +
          " SET description='" + escapeSqlLiteral(path) + "' WHERE " +
          "vendor_article_id=" + this.getAttributeValue(node, "key")
      );

      persistenceManager.getSqlCache().addStoredSQLStatement(getPersistenceThreadOwner(),sql);
    }
  }
  for(int i = 0; i < ((DnDTreeNode)node).getSuperChildCount(); i++){
     DefaultMutableTreeNode childNode = (DefaultMutableTreeNode)((DnDTreeNode)node).getSuperChildAt(i);
      // Child paths use the child's name attribute, e.g. path "Food" and child "Milk" give "Food,
      // Milk".
      recurseUpdateNodeTreeDescriptions(childNode, path+", "+this.getAttributeValue(childNode, "name"));
  }
}

@Override
public void removeOrphanedNodes() throws SQLException{
  removeOrphanedNodes(getPersistenceManager().getConnection(),false);
}

/**
 * Repeats until a pass finds nothing to delete, because deleting a parent's links orphans its
 * children for the next pass, so a detached subtree is removed one level per pass. Orphans that
 * have sales are counted back out, so a pass where only those remain ends the loop. Blackbox
 * vendor ids are not loaded when called from the uploader, so no barcode locks are collected then.
 */
public void removeOrphanedNodes(Connection conn,boolean isCalledFromUploader) throws SQLException
{
  int     orphanedCounter = 1;
  ArrayList<Integer> vendorIdsWithBlackboxRef = new ArrayList();
  if(!isCalledFromUploader){
	  vendorIdsWithBlackboxRef = Vendor.getBlackBoxVendorIds(conn);
  }
  
  HashMap<Integer, Vector<String>> vendorIdAndBarcodeList = new HashMap<>();
  while (orphanedCounter > 0) {
    // LOCATE ORPHANED NODES
    String sql = "";
    int columnIndex = 0;
    // The Firebird path uses the orphan procedure (article id in column 13, barcode in column 10);
    // other drivers use a plain query returning only article ids.
    if (PersistenceManager.isUsingFirebirdDriver(conn)) {
      sql = "select * from sp_vendor_article_tree_orphans where vendorarticleid > 100 ";
      columnIndex = 13;
    } else {
      sql = "select va.article_id from vendor_article va left outer join vendor_article_clsfn vac on vac.vendor_article_id2 = va.vendor_article_id where vendor_article_clsfn_id is null and va.vendor_article_id > 100";
      columnIndex = 1;
    }

    Statement stmt = conn.createStatement();
    try {
      Vector clsfnRemoveList = new Vector();
      Vector vaRemoveList = new Vector();
      Vector aRemoveList = new Vector();
      Vector tagRemoveList = new Vector();

      ResultSet rs = stmt.executeQuery(sql);
      orphanedCounter = 0; // reset the orphaned counter
      while (rs.next()) {
        orphanedCounter++;
        if (PersistenceManager.isUsingFirebirdDriver(conn)) {
          int vendorArticleToRemove = rs.getInt(1);
          int articleToRemove = rs.getInt(13);
          // Defaults to true, so an article whose sales check fails is kept.
          boolean salesExist = true;
          try {
            salesExist = persistenceManager.getTransactionLine().
                isTransactionExistRecursive(vendorArticleToRemove);
          }
          catch (Exception ex) {
            ExceptionManager.writeToErrorLog(ex);
            ex.printStackTrace();
          }
          if (salesExist) {
            orphanedCounter--;
          }
          else {
            clsfnRemoveList.add(new Integer(vendorArticleToRemove));
            // These lists hold article ids because vendor_article rows are deleted by article_id.
            vaRemoveList.add(new Integer(articleToRemove));
            aRemoveList.add(new Integer(articleToRemove));
            tagRemoveList.add(new Integer(vendorArticleToRemove));
            // Barcodes are collected per vendor only for vendors that have a blackbox reference.
            Integer vendorId = new Integer(rs.getInt("VENDORID"));
            if (vendorIdsWithBlackboxRef.size() > 0 && vendorIdsWithBlackboxRef.contains(vendorId) && vendorIdsWithBlackboxRef.contains(vendorId)) {
              if (vendorIdAndBarcodeList.containsKey(vendorId)) {
                vendorIdAndBarcodeList.get(vendorId).add(rs.getString(10));
              }
              else {
                Vector<String> barcodeList = new Vector<>();
                barcodeList.add(rs.getString(10));
                vendorIdAndBarcodeList.put(vendorId, barcodeList);
              }
            }
          }
        }
        else {
          // Every vendor article of the orphaned article is unlinked as a parent, which orphans
          // its children for the next pass.
          int articleToRemove = rs.getInt(columnIndex);
          // find all references to the article
          // (we already know that these references in the vendor_article_clsfn are irrelevant)
          sql =
              "select va.vendor_article_id from vendor_article va where va.article_id = " +
              articleToRemove;
          Statement stmt1 = conn.createStatement();
          try {
            ResultSet rs1 = stmt1.executeQuery(sql);
            while (rs1.next()) {
              int vendorArticleToRemove = rs1.getInt(1);
              // remove all references to the relevant articles
              clsfnRemoveList.add(new Integer(vendorArticleToRemove));
            }
            // then remove all relevant rows from the vendor_article & article tables
            vaRemoveList.add(new Integer(articleToRemove));
            aRemoveList.add(new Integer(articleToRemove));
          }
          finally {
            stmt1.close();
          }
        }
      }
      // Deletes links first, then vendor_article rows, then article rows, then tag links, each in
      // batches of at most 100 ids per statement.
      Statement stmt2 = conn.createStatement();
      try {
        if (clsfnRemoveList.size() > 0) {
          Vector splitVec = ArrayHelper.splitVector(clsfnRemoveList,100);
          for (int i=0 ; i<splitVec.size() ; i++){
            sql = "delete from vendor_article_clsfn where vendor_article_id1 in (" +
                QuerySet.getListCommaSeperated( (Vector) splitVec.get(i)) + ")";
            stmt2.executeUpdate(sql);
          }
        }
        if (vaRemoveList.size() > 0) {
          Vector splitVec = ArrayHelper.splitVector(vaRemoveList,100);
          for (int i=0 ; i<splitVec.size() ; i++){
            sql = "delete from vendor_article where article_id in (" +
                QuerySet.getListCommaSeperated( (Vector) splitVec.get(i)) + ") ";
            stmt2.executeUpdate(sql);
          }
        }
        if (aRemoveList.size() > 0) {
          Vector splitVec = ArrayHelper.splitVector(aRemoveList,100);
          for (int i=0 ; i<splitVec.size() ; i++){
            sql = "delete from article where article_id in (" +
                  QuerySet.getListCommaSeperated( (Vector) splitVec.get(i)) + ") ";
            stmt2.executeUpdate(sql);
          }
        }
        if (clsfnRemoveList.size() > 0) {
          // Tag links are removed for the removed vendor articles; the non-Firebird path never
          // fills this list.
          Vector splitVec = ArrayHelper.splitVector(tagRemoveList,100);
          for (int i=0 ; i<splitVec.size() ; i++){
            sql = "delete from list_class_clsfn "+
                "where list_class_type_domain_id in ("+
                ListClassClsfn.LIST_TYPE_TAG_SET_DOMAIN_ID + "," +
                ListClassClsfn.LIST_TYPE_SYSTEM_TAG_SET_DOMAIN_ID+
                ") and "+
                "list_class_clsfn_domain_id = " +
                ListClassClsfn.LIST_CLSFN_ARTICLE_DOMAIN_ID+" and "+
                "object_id in ("+ QuerySet.getListCommaSeperated(
                (Vector) splitVec.get(i)) + ")";
            stmt2.executeUpdate(sql);
          }
        }
        // For each vendor, barcodes still present on another vendor_article of that vendor are
        // taken off the list, so only locks of barcodes that are really gone get cleared.
        if(vendorIdAndBarcodeList.size() > 0)
        {
        	 Iterator it = vendorIdAndBarcodeList.entrySet().iterator();
        	    while (it.hasNext()) {
        	        Map.Entry pairs = (Map.Entry)it.next();
        	        Integer vendorId = (Integer) pairs.getKey();
        	        Vector<String> barcodeList = (Vector)pairs.getValue();
        	        if(barcodeList.size() >0)
        	        {
        	        	Statement stmt3 = null;
                        ResultSet rs3 = null;
        	        	try {
        	        		stmt3 = conn.createStatement();
        	        		// Query the barcodes in batches of 100
        	        		Vector splitVec = ArrayHelper.splitVector(barcodeList,100);
        		            for (int i=0 ; i<splitVec.size() ; i++){
        		            	// find the barcodes that still exist for this vendor
        		                 sql = "select barcode from vendor_article where vendor_id = " + vendorId + " and barcode in (" +
        		                      QuerySet.getListCommaSeperated( (Vector) splitVec.get(i)) + ")";
        		                 rs3  = stmt.executeQuery(sql);
        			              while(rs3 .next()){
        			            	  // Barcodes still in use keep their lock, so they are taken off the list to clear
        			            	  barcodeList.remove(rs3.getString(1));
        			              }
        		            }
        	        	}catch (Exception ex) {
        					ExceptionManager.writeToErrorLog(ex);
        	        	} finally {
        	                if (rs3  != null){
        	                        try{rs3.close();}catch(Exception e){};
        	                }
        	                if (stmt3 != null){
        	                        try{stmt3.close();}catch(Exception e){};
        	                }
        	            }
        	        }
        	    }
        	    sql = "";
        }
      }
      finally {
        stmt2.close();
      }
    }
    finally {
      if (stmt != null) {
        stmt.close();
      }
    }
  }
  // Clear the locks of the removed barcodes in a background thread
	if(vendorIdAndBarcodeList.size() > 0){
		Thread t = new Thread(new Runnable() {
	    @Override
	    public void run() {
	        try {
				BlackBox.massClearLocks(vendorIdAndBarcodeList);
			} catch (Exception e) {
				ExceptionManager.writeToErrorLog(e);
				e.printStackTrace();
			}
	    } 
	  });  
	  t.start();
	}
}


/**
 * For each changed node that has a key and a parent, writes its label as the short description and
 * its path as the description, then updates its option children or, in active stock mode, its
 * descendants. A change event with no children (the root changing) is ignored.
 */
@Override
public void treeNodesChanged(TreeModelEvent e){
  if(isReadOnly()){return;}
  if(e.getChildren() == null){return;}
  for(int i = 0; i < e.getChildren().length; i++){
    VendorArticleTreeNode node = (VendorArticleTreeNode)e.getChildren()[i];
    String key = (String)node.getAttributeValue("key");
    String name = (String)node.getUserObject();
    if(node.getParent() != null && key != null) {
      String description = getDelimitedPathForNode((DefaultMutableTreeNode)(node.getParent()), name, ", ");
      Hashtable row = new Hashtable();
      row.put("vendor_article_id", key);
      row.put("short_description", StringHelper.removeSingleQuotes(name));
      row.put("description", StringHelper.removeSingleQuotes(description));

      try{
        // A non-positive owner is passed as null.
        persistenceManager.getVendorArticle().update(row,(getPersistenceThreadOwner()>0)?new Integer(getPersistenceThreadOwner()):null);

        if(node.hasOptions()){
          recurseUpdateOptionsDescriptions(node, StringHelper.removeSingleQuotes(name), StringHelper.removeSingleQuotes(description));
        } else {
          if(isActiveStockTree()){
            recurseUpdateNodeTreeDescriptions(node, description,true);
          }
        }
      }catch (SQLException e1) {
        // A failed node is rolled back and logged, and the loop goes on with the next node.
        try {
          persistenceManager.rollback();
          e1.printStackTrace();
          ExceptionManager.writeToErrorLog(e1);
        } catch (SQLException e2) {
          e2.printStackTrace();
          ExceptionManager.writeToErrorLog(e2);
        }
      }
    }
  }
}

@Override
public void treeNodesInserted(TreeModelEvent e){
  if(isReadOnly()){return;}
  // Inserted children are fetched by index through getSuperChildAt, matching the index space of
  // the event.
  VendorArticleTreeNode parentNode = (VendorArticleTreeNode)e.getTreePath().getLastPathComponent();
  for(int childIndex = 0; childIndex < e.getChildIndices().length; childIndex ++){
      int insertedChildIndex = e.getChildIndices()[childIndex];
      DnDTreeNode node = (DnDTreeNode)parentNode.getSuperChildAt(insertedChildIndex);
      String parentKey = (String)parentNode.getAttributeValue("key");
      // Inserts under a parent keyed "-1" are ignored; under "root" or "0" no link row is written,
      // but descriptions are still updated.
      if(!parentKey.equals("-1")){
          String nodeKey = (String)node.getAttributeValue("key");
          String name = (String)node.getAttributeValue("name");
          Double overridePrice = (Double)node.getAttributeValue("OverridePrice");
          Double overrideQty = (Double)node.getAttributeValue("OverrideQuantity");
          try{
            String path = getDelimitedPathForNode(parentNode, name, ", ");
            if(!parentKey.equals("root") && !parentKey.equals("0")){
              Hashtable row = new Hashtable();
              row.put("vendor_article_id1", parentKey);
              row.put("vendor_article_id2", nodeKey);
              // Override values are stored only when positive; zero or null leaves the columns out
              // of the insert.
              if(overridePrice!=null&&overridePrice>0){row.put("override_price", overridePrice);}
              if(overrideQty!=null&&overrideQty>0){row.put("override_quantity", overrideQty);}
              int clsfnId = persistenceManager.getVendorArticleClsfn().add(row,(getPersistenceThreadOwner()>0)?new Integer(getPersistenceThreadOwner()):null);
              // The new link id is kept on the node for later use.
              node.setAttributeValue("clsfnkey",new Integer(clsfnId));
            }
            if(isActiveStockTree()){
              recurseUpdateNodeTreeDescriptions(node, path);
            }
					} catch (SQLException e1){
	            try{
                // 335544349: the link already exists
                if(e1.getMessage().indexOf("335544349")>-1) {
                  if(isActiveStockTree()){
                    ExceptionManager.handleException(null, new Exception((new TreePath(node.getPath()))+" could not be added as it already exists. This is most likely a duplicate entry in the tree you are copying from. Please check, remove any duplicates and try again."));
                  }
                }else{
                  // Other failures are always reported; a duplicate link is reported only in
                  // active stock mode and is otherwise just rolled back and logged.
                  ExceptionManager.handleException(null,	new Exception((new TreePath(node.getPath()))+" could not be added - reason: "+e1.getMessage()));
                }

                persistenceManager.rollback();
                e1.printStackTrace();
                ExceptionManager.writeToErrorLog(e1);
              }catch (SQLException e2){
                e1.printStackTrace();
                ExceptionManager.writeToErrorLog(e1);
              }
            }

      }
  }
}

/**
 * For each removed child: deletion-bay nodes also have their rows deleted, its article-set entry
 * is dropped, and the link to the parent is removed unless the parent key is "root" or "null". A
 * parent key of "0" is not excluded here. A non-numeric child key throws NumberFormatException.
 */
@Override
public void treeNodesRemoved(TreeModelEvent e){
  if(isReadOnly()){return;}
  String parentKey = "";
  if(e.getTreePath().getLastPathComponent() instanceof VendorArticleTreeNode){
  	VendorArticleTreeNode parentNode = (VendorArticleTreeNode)e.getTreePath().getLastPathComponent();
    parentKey = (String)parentNode.getAttributeValue("key");
  }else{
    DefaultDnDTreeNode parentNode = (DefaultDnDTreeNode)e.getTreePath().getLastPathComponent();
    parentKey = (String)parentNode.getAttributeValue("key");
  }
	for (int i = 0; i < e.getChildren().length; i++) {
		String nodeKey = "";
		if (e.getChildren()[i] instanceof VendorArticleTreeNode) {
			VendorArticleTreeNode node = (VendorArticleTreeNode) e.getChildren()[i];
			nodeKey = (String) node.getAttributeValue("key");
			if (node.isDropTargetMultiChannelDeletionBay()) {
				removeVendorArticleRows(node,nodeKey);
			}
		} else {
			DefaultDnDTreeNode node = (DefaultDnDTreeNode) e.getChildren()[i];
			nodeKey = (String) node.getAttributeValue("key");
		}

		if (this.articleSetsForKey.containsKey(new Integer(Integer.parseInt(nodeKey)))) {
			this.articleSetsForKey.remove(new Integer(Integer.parseInt(nodeKey)));
		}
		try {
			// A non-positive owner is passed as null.
			if (parentKey != null && !parentKey.equals("root") && !parentKey.equals("null")) {
				persistenceManager.getVendorArticleClsfn().remove(Integer.parseInt(parentKey), Integer.parseInt(nodeKey),(getPersistenceThreadOwner()>0)?new Integer(getPersistenceThreadOwner()):null);
			}
		} catch (SQLException e1) {
			try {
				persistenceManager.rollback();
				e1.printStackTrace();
				ExceptionManager.writeToErrorLog(e1);
			} catch (SQLException e2) {
				e2.printStackTrace();
				ExceptionManager.writeToErrorLog(e2);
			}
		}
	}
}

/**
 * Structure-changed events are ignored, so a full reload is not mirrored to the database.
 */
@Override
public void treeStructureChanged(TreeModelEvent e){
}

/**
 * Like treeNodesChanged but with the name supplied: quotes are kept, and option descriptions are
 * not rewritten.
 */
public void renameNode(VendorArticleTreeNode node, String name){
    if(isReadOnly()){return;}
    String key = (String)node.getAttributeValue("key");
    if(node.getParent() != null && key != null){
      String description = name;
      description = getDelimitedPathForNode((DefaultMutableTreeNode)(node.getParent()), name, ", ");
      Hashtable row = new Hashtable();
      row.put("vendor_article_id", key);
      row.put("short_description", name);
      row.put("description", description);
      try{
        persistenceManager.getVendorArticle().update(row,(getPersistenceThreadOwner()>0)?new Integer(getPersistenceThreadOwner()):null);
        if(isActiveStockTree()){
          recurseUpdateNodeTreeDescriptions(node, description,true);
        }
      }catch (SQLException e1) {
        try {
          persistenceManager.rollback();
          e1.printStackTrace();
          ExceptionManager.writeToErrorLog(e1);
        } catch (SQLException e2) {
          e2.printStackTrace();
          ExceptionManager.writeToErrorLog(e2);
        }
      }
    }
}

@Override
public ArrayList getArticleSets(int vendorArticleId){
  // Returns null for an id that no article set encloses or that was not loaded.
  return (ArrayList)this.articleSetsForKey.get(new Integer(vendorArticleId));
}

/**
 * Scans every entry, so the cost grows with the number of articles inside sets; each stored list
 * is non-empty, so contains is never called on null.
 */
public ArrayList getArticleSetMembers(int setVendorArticleId){
  ArrayList members = new ArrayList();
  Iterator iter = this.articleSetsForKey.keySet().iterator();
  while(iter.hasNext()){
    Integer memberId = (Integer)iter.next();
    if(getArticleSets(memberId.intValue()).contains(new Integer(setVendorArticleId))){
      members.add(memberId);
    }
  }
  return members;
}

@Override
public int getPersistenceThreadOwner(){
  return persistenceThreadId;
}

@Override
public void setPersistenceThreadOwner(int hashCode){
  persistenceThreadId = hashCode;
}

/**
 * Nulls both maps, so key lookups and article-set calls throw until clearTree recreates them.
 */
public void dispose(){
  if(this == null){return;}
  rootNode = null;
  testNode = null;
  recursiveLoopCounter = 0;
  recursiveLoopThreshold = 0;
  exceptionWarningMessage = null;
	treePathForKey = null;
  buildTreeFromNode = null;
  activeStockTree = false;
  readOnly = false;
  lastFilterSetBy = 0;
  filterApplied = false;
  vendorArticleData = null;
  compromised = 0;
  articleSetsForKey = null ;
  persistenceThreadId = 0;
}

/**
 * Called by the garbage collector before the instance is reclaimed.
 */
@Override
public void finalize(){
  dispose();
}
 /**
  * hasOrphanedNode check if there are any orphan articles
  * 
  * @param conn - database connection
  * @return boolean - true if orphan articles are there
  */
 public static boolean hasOrphanedNode(Connection conn) {
    
	  // Uses the same query and id threshold as the Firebird path of removeOrphanedNodes; an error
	  // is logged and reported as false.
	  Statement stmt = null;
      ResultSet rs = null;
      try {
              stmt = conn.createStatement();
              rs = stmt.executeQuery("select * from sp_vendor_article_tree_orphans where vendorarticleid > 100 ");
              if(rs.next()){
                  return true;
              }
      }
      catch (Exception ex) {
    	  ExceptionManager.writeToErrorLog(ex);
          return false;
      }
      finally {
            if (rs  != null){
                try{rs.close();}catch(Exception e){};
            }
            if (stmt != null){
                try{stmt.close();}catch(Exception e){};
            }
        }
  return false;
 }
 /**
  * removeVendorArticleRows deletes the vendor article and article rows of a group or parent node,
  * first unlinking its barcode children
  * 
  * @param node - the removed node
  * @param nodeKey - vendor article id of the node
  */
 public void removeVendorArticleRows(DnDTreeNode node,String nodeKey){
	try {
		// A node without a type attribute makes this unboxing throw NullPointerException, which is
		// not caught here.
		int articleType = (Integer) node.getAttributeValue("type");
		// Only classification and archive nodes have rows deleted; other types are left alone.
		if(articleType == Article.ARTICLE_TYPE_CLASSIFICATION||articleType == Article.ARTICLE_TYPE_CLASSIFICATION_ARCHIVE){
			int vaId = Integer.parseInt(nodeKey);
			for(int k = 0; k < node.getChildCount(); k++){
				DnDTreeNode nodeChild = (DnDTreeNode)node.getChildAt(k);
				int childVaId = Integer.parseInt(""+nodeChild.getAttributeValue("key"));
				// Only standard-article children are unlinked before the vendor_article and
				// article rows are deleted; other children keep their links.
				if(((Integer)nodeChild.getAttributeValue("type")).intValue() == Article.ARTICLE_TYPE_STANDARD_ARTICLE){
					persistenceManager.getVendorArticleClsfn().remove(vaId, childVaId,(getPersistenceThreadOwner()>0)?new Integer(getPersistenceThreadOwner()):null);
			    }
			}
			persistenceManager.getVendorArticle().delete(Integer.parseInt(nodeKey),(getPersistenceThreadOwner()>0)?new Integer(getPersistenceThreadOwner()):null);
			persistenceManager.getArticle().delete(getArticleId(Integer.parseInt(nodeKey)),(getPersistenceThreadOwner()>0)?new Integer(getPersistenceThreadOwner()):null);
		}
	}catch (SQLException e1) {
		// An SQL failure is only logged, with no rollback, so any deletes that ran before it are
		// not undone here.
		ExceptionManager.writeToErrorLog(e1);
	}
 }
}
