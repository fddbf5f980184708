-- Stored procedures of the company database (Firebird 3), the ones the programs call; load after
-- schema.sql. Selectable procedures are read with "select ... from sp_x(...)". Arguments the
-- callers pass as null, or as -1 for a site or till, mean "all". Dates are inclusive. The report
-- procedures take the id of a temp_record_list group, which the report runner fills with the
-- articles (or customers, suppliers, schemes) picked in the back office; temp_record_list.clsfn
-- holds the top level category each row was found under.
-- The interconnect host creates its own procedures at run time (SP_STAMP_TRANSACTION_LOG,
-- SP_LOGS_TO_ACTION, SP_UPDATE_STOCK_QTY_HOST, SP_IC_*, sp_vh_*); they are not here.

SET TERM ^ ;

/* The trees (active stock under 1, web brochure under 2, ...) are vendor_article_clsfn links from
   vendor_article_id1 (parent) to vendor_article_id2 (child). The tree procedures below return the
   same 15 columns per node, which VendorArticleTree reads by position: 1 id, 2 article type,
   3 preferred vendor, 4 its description, 4 to 11 the search texts (7 is the node's text),
   12 the link, 13 the parent, 14 and 15 the link's override price and quantity. */

/* One node under one parent. */
CREATE PROCEDURE sp_vendor_article_tree_attribs (param_parent_id INTEGER, param_vendor_article_id INTEGER)
RETURNS (vendorarticleid INTEGER, articletypedomainid INTEGER, vendorid INTEGER, vendordescription VARCHAR(255),
  vendorarticlecode VARCHAR(50), supplierarticlecode VARCHAR(50), shortdescription VARCHAR(255), barcode VARCHAR(50),
  reordercode VARCHAR(50), manufacturercode VARCHAR(50), groupcode VARCHAR(50), vendorarticleclsfnid INTEGER,
  parentvendorarticleid INTEGER, overrideprice DOUBLE PRECISION, overridequantity DOUBLE PRECISION)
AS
BEGIN
  FOR SELECT FIRST 1 va.vendor_article_id, a.article_type_domain_id, pva.vendor_id, v.vendor_description, va.vendor_article_code,
             pva.vendor_article_code, COALESCE(vac.override_short_description, va.short_description), va.barcode, pva.reorder_code,
             pva.manufacturer_code, pva.group_code, vac.vendor_article_clsfn_id, :param_parent_id, vac.override_price, vac.override_quantity
        FROM vendor_article va
        LEFT JOIN article a ON a.article_id = va.article_id
        LEFT JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
        LEFT JOIN vendor v ON v.vendor_id = pva.vendor_id
        LEFT JOIN vendor_article_clsfn vac ON vac.vendor_article_id1 = :param_parent_id AND vac.vendor_article_id2 = va.vendor_article_id
       WHERE va.vendor_article_id = :param_vendor_article_id
        INTO :vendorarticleid, :articletypedomainid, :vendorid, :vendordescription, :vendorarticlecode, :supplierarticlecode,
             :shortdescription, :barcode, :reordercode, :manufacturercode, :groupcode, :vendorarticleclsfnid,
             :parentvendorarticleid, :overrideprice, :overridequantity
  DO SUSPEND;
END^

/* The direct children of one node, in text order. */
CREATE PROCEDURE sp_vendor_article_tree_builder (param_parent_id INTEGER)
RETURNS (vendorarticleid INTEGER, articletypedomainid INTEGER, vendorid INTEGER, vendordescription VARCHAR(255),
  vendorarticlecode VARCHAR(50), supplierarticlecode VARCHAR(50), shortdescription VARCHAR(255), barcode VARCHAR(50),
  reordercode VARCHAR(50), manufacturercode VARCHAR(50), groupcode VARCHAR(50), vendorarticleclsfnid INTEGER,
  parentvendorarticleid INTEGER, overrideprice DOUBLE PRECISION, overridequantity DOUBLE PRECISION)
AS
BEGIN
  FOR SELECT va.vendor_article_id, a.article_type_domain_id, pva.vendor_id, v.vendor_description, va.vendor_article_code,
             pva.vendor_article_code, COALESCE(vac.override_short_description, va.short_description), va.barcode, pva.reorder_code,
             pva.manufacturer_code, pva.group_code, vac.vendor_article_clsfn_id, vac.vendor_article_id1, vac.override_price, vac.override_quantity
        FROM vendor_article_clsfn vac
        JOIN vendor_article va ON va.vendor_article_id = vac.vendor_article_id2
        LEFT JOIN article a ON a.article_id = va.article_id
        LEFT JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
        LEFT JOIN vendor v ON v.vendor_id = pva.vendor_id
       WHERE vac.vendor_article_id1 = :param_parent_id AND vac.vendor_article_id2 <> vac.vendor_article_id1
       ORDER BY 7, va.vendor_article_id
        INTO :vendorarticleid, :articletypedomainid, :vendorid, :vendordescription, :vendorarticlecode, :supplierarticlecode,
             :shortdescription, :barcode, :reordercode, :manufacturercode, :groupcode, :vendorarticleclsfnid,
             :parentvendorarticleid, :overrideprice, :overridequantity
  DO SUSPEND;
END^

/* Our articles (vendor 1) that are linked into no tree; their parent is 0. */
CREATE PROCEDURE sp_vendor_article_tree_orphans
RETURNS (vendorarticleid INTEGER, articletypedomainid INTEGER, vendorid INTEGER, vendordescription VARCHAR(255),
  vendorarticlecode VARCHAR(50), supplierarticlecode VARCHAR(50), shortdescription VARCHAR(255), barcode VARCHAR(50),
  reordercode VARCHAR(50), manufacturercode VARCHAR(50), groupcode VARCHAR(50), vendorarticleclsfnid INTEGER,
  parentvendorarticleid INTEGER, overrideprice DOUBLE PRECISION, overridequantity DOUBLE PRECISION)
AS
BEGIN
  FOR SELECT va.vendor_article_id, a.article_type_domain_id, pva.vendor_id, v.vendor_description, va.vendor_article_code,
             pva.vendor_article_code, va.short_description, va.barcode, pva.reorder_code, pva.manufacturer_code, pva.group_code,
             0, 0, NULL, NULL
        FROM vendor_article va
        LEFT JOIN article a ON a.article_id = va.article_id
        LEFT JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
        LEFT JOIN vendor v ON v.vendor_id = pva.vendor_id
       WHERE va.vendor_id = 1
         AND NOT EXISTS (SELECT 1 FROM vendor_article_clsfn vac WHERE vac.vendor_article_id2 = va.vendor_article_id)
       ORDER BY 7, va.vendor_article_id
        INTO :vendorarticleid, :articletypedomainid, :vendorid, :vendordescription, :vendorarticlecode, :supplierarticlecode,
             :shortdescription, :barcode, :reordercode, :manufacturercode, :groupcode, :vendorarticleclsfnid,
             :parentvendorarticleid, :overrideprice, :overridequantity
  DO SUSPEND;
END^

/* Every ancestor of an article, with the node below it on the way up (child_id) and the link
   from that ancestor. */
CREATE PROCEDURE sp_vendor_article_ancestors (param_vendor_article_id INTEGER, param_level INTEGER = 0)
RETURNS (ancestor_id INTEGER, child_id INTEGER, vendor_article_clsfn_id INTEGER)
AS
DECLARE VARIABLE parent_id INTEGER;
DECLARE VARIABLE link_id INTEGER;
BEGIN
  IF (param_level > 50) THEN EXIT;
  FOR SELECT vac.vendor_article_id1, vac.vendor_article_clsfn_id FROM vendor_article_clsfn vac
       WHERE vac.vendor_article_id2 = :param_vendor_article_id AND vac.vendor_article_id1 <> vac.vendor_article_id2
        INTO :parent_id, :link_id
  DO
  BEGIN
    ancestor_id = parent_id; child_id = param_vendor_article_id; vendor_article_clsfn_id = link_id;
    SUSPEND;
    FOR SELECT ancestor_id, child_id, vendor_article_clsfn_id FROM sp_vendor_article_ancestors(:parent_id, :param_level + 1)
        INTO :ancestor_id, :child_id, :vendor_article_clsfn_id
    DO SUSPEND;
  END
END^

/* The top level category of a temp_record_list row (its id and clsfn), which the reports per
   category group by: its clsfn or, for a row without one (rows picked from a table don't carry
   it), the article's category of the active stock: the category (1013) below the root or below
   the imported items' groups (1014). */
CREATE PROCEDURE sp_record_category (param_vendor_article_id INTEGER, param_clsfn INTEGER)
RETURNS (clsfn INTEGER)
AS
BEGIN
  clsfn = NULLIF(param_clsfn, 0);
  IF (clsfn IS NULL) THEN
    SELECT FIRST 1 p.child_id FROM sp_vendor_article_ancestors(:param_vendor_article_id) p
      JOIN vendor_article cva ON cva.vendor_article_id = p.child_id JOIN article ca ON ca.article_id = cva.article_id
      JOIN vendor_article ava ON ava.vendor_article_id = p.ancestor_id JOIN article aa ON aa.article_id = ava.article_id
     WHERE ca.article_type_domain_id = 1013 AND (p.ancestor_id = 1 OR aa.article_type_domain_id = 1014) INTO :clsfn;
  SUSPEND;
END^

/* Every node below a root, depth first, each parent before its children. The second argument is
   accepted and not used (callers filter the rows themselves). */
CREATE PROCEDURE sp_recurse_build_tree (param_root_id INTEGER, param_flag INTEGER = 0, param_level INTEGER = 0)
RETURNS (vendorarticleid INTEGER, articletypedomainid INTEGER, vendorid INTEGER, vendordescription VARCHAR(255),
  vendorarticlecode VARCHAR(50), supplierarticlecode VARCHAR(50), shortdescription VARCHAR(255), barcode VARCHAR(50),
  reordercode VARCHAR(50), manufacturercode VARCHAR(50), groupcode VARCHAR(50), vendorarticleclsfnid INTEGER,
  parentvendorarticleid INTEGER, overrideprice DOUBLE PRECISION, overridequantity DOUBLE PRECISION)
AS
DECLARE VARIABLE child_id INTEGER;
BEGIN
  IF (param_level > 50) THEN EXIT;
  FOR SELECT vendorarticleid, articletypedomainid, vendorid, vendordescription, vendorarticlecode, supplierarticlecode,
             shortdescription, barcode, reordercode, manufacturercode, groupcode, vendorarticleclsfnid,
             parentvendorarticleid, overrideprice, overridequantity
        FROM sp_vendor_article_tree_builder(:param_root_id)
        INTO :child_id, :articletypedomainid, :vendorid, :vendordescription, :vendorarticlecode, :supplierarticlecode,
             :shortdescription, :barcode, :reordercode, :manufacturercode, :groupcode, :vendorarticleclsfnid,
             :parentvendorarticleid, :overrideprice, :overridequantity
  DO
  BEGIN
    vendorarticleid = child_id;
    SUSPEND;
    FOR SELECT vendorarticleid, articletypedomainid, vendorid, vendordescription, vendorarticlecode, supplierarticlecode,
               shortdescription, barcode, reordercode, manufacturercode, groupcode, vendorarticleclsfnid,
               parentvendorarticleid, overrideprice, overridequantity
          FROM sp_recurse_build_tree(:child_id, :param_flag, :param_level + 1)
          INTO :vendorarticleid, :articletypedomainid, :vendorid, :vendordescription, :vendorarticlecode, :supplierarticlecode,
               :shortdescription, :barcode, :reordercode, :manufacturercode, :groupcode, :vendorarticleclsfnid,
               :parentvendorarticleid, :overrideprice, :overridequantity
    DO SUSPEND;
  END
END^

/* Every node below a root with its path of texts from below the root down to the node, joined
   by ', ' and started with the given prefix. */
CREATE PROCEDURE sp_vendor_article_path (param_root_id INTEGER, param_prefix VARCHAR(2000) = '', param_level INTEGER = 0)
RETURNS (vendorarticleid INTEGER, fullpath1 VARCHAR(2000))
AS
DECLARE VARIABLE child_id INTEGER;
DECLARE VARIABLE child_desc VARCHAR(255);
DECLARE VARIABLE path VARCHAR(2000);
BEGIN
  IF (param_level > 50) THEN EXIT;
  FOR SELECT vac.vendor_article_id2, COALESCE(vac.override_short_description, va.short_description, '')
        FROM vendor_article_clsfn vac JOIN vendor_article va ON va.vendor_article_id = vac.vendor_article_id2
       WHERE vac.vendor_article_id1 = :param_root_id AND vac.vendor_article_id2 <> vac.vendor_article_id1
       ORDER BY 2, 1
        INTO :child_id, :child_desc
  DO
  BEGIN
    path = IIF(COALESCE(param_prefix, '') = '', child_desc, param_prefix || ', ' || child_desc);
    vendorarticleid = child_id;
    fullpath1 = path;
    SUSPEND;
    FOR SELECT vendorarticleid, fullpath1 FROM sp_vendor_article_path(:child_id, :path, :param_level + 1)
        INTO :vendorarticleid, :fullpath1
    DO SUSPEND;
  END
END^

/* The other way round: from one article up to each root it hangs under (a node without a parent,
   or one of the reserved ids below 100). vendorarticleid is the root reached, fullpath1 the texts
   from below that root down to the article. */
CREATE PROCEDURE sp_vendor_article_path_lookup (param_vendor_article_id INTEGER, param_suffix VARCHAR(2000) = '', param_level INTEGER = 0)
RETURNS (vendorarticleid INTEGER, fullpath1 VARCHAR(2000))
AS
DECLARE VARIABLE parent_id INTEGER;
DECLARE VARIABLE node_desc VARCHAR(255);
DECLARE VARIABLE path VARCHAR(2000);
DECLARE VARIABLE found SMALLINT;
BEGIN
  IF (param_level > 50) THEN EXIT;
  IF (param_level > 0 AND param_vendor_article_id < 100) THEN
  BEGIN
    vendorarticleid = param_vendor_article_id;
    fullpath1 = param_suffix;
    SUSPEND;
    EXIT;
  END
  SELECT short_description FROM vendor_article WHERE vendor_article_id = :param_vendor_article_id INTO :node_desc;
  path = IIF(COALESCE(param_suffix, '') = '', COALESCE(node_desc, ''), COALESCE(node_desc, '') || ', ' || param_suffix);
  found = 0;
  FOR SELECT vac.vendor_article_id1 FROM vendor_article_clsfn vac
       WHERE vac.vendor_article_id2 = :param_vendor_article_id AND vac.vendor_article_id1 <> vac.vendor_article_id2
        INTO :parent_id
  DO
  BEGIN
    found = 1;
    FOR SELECT vendorarticleid, fullpath1 FROM sp_vendor_article_path_lookup(:parent_id, :path, :param_level + 1)
        INTO :vendorarticleid, :fullpath1
    DO SUSPEND;
  END
  IF (found = 0 AND param_level > 0) THEN
  BEGIN
    vendorarticleid = param_vendor_article_id;
    fullpath1 = param_suffix;
    SUSPEND;
  END
END^

/* Every article below a root, with the change dates the web upload compares. */
CREATE PROCEDURE sp_vendor_article_children_recu (param_root_id INTEGER, param_level INTEGER = 0)
RETURNS (vendorarticleid INTEGER, articleid INTEGER, vendorarticleclsfnid INTEGER, vendorarticleupdatedon TIMESTAMP,
  articleupdatedon TIMESTAMP, vendorarticleclsfnupdatedon TIMESTAMP)
AS
DECLARE VARIABLE child_id INTEGER;
BEGIN
  IF (param_level > 50) THEN EXIT;
  FOR SELECT vac.vendor_article_id2, va.article_id, vac.vendor_article_clsfn_id, va.updated_on, a.updated_on, vac.updated_on
        FROM vendor_article_clsfn vac
        JOIN vendor_article va ON va.vendor_article_id = vac.vendor_article_id2
        LEFT JOIN article a ON a.article_id = va.article_id
       WHERE vac.vendor_article_id1 = :param_root_id AND vac.vendor_article_id2 <> vac.vendor_article_id1
        INTO :child_id, :articleid, :vendorarticleclsfnid, :vendorarticleupdatedon, :articleupdatedon, :vendorarticleclsfnupdatedon
  DO
  BEGIN
    vendorarticleid = child_id;
    SUSPEND;
    FOR SELECT vendorarticleid, articleid, vendorarticleclsfnid, vendorarticleupdatedon, articleupdatedon, vendorarticleclsfnupdatedon
          FROM sp_vendor_article_children_recu(:child_id, :param_level + 1)
          INTO :vendorarticleid, :articleid, :vendorarticleclsfnid, :vendorarticleupdatedon, :articleupdatedon, :vendorarticleclsfnupdatedon
    DO SUSPEND;
  END
END^

/* Our stock articles (vendor 1, types 1010 and 1016, ids from 100) that are not below the web
   root. */
CREATE PROCEDURE sp_vendor_articles_not_in_web (param_root_id INTEGER = 2)
RETURNS (vendor_article_id INTEGER)
AS
BEGIN
  FOR SELECT va.vendor_article_id FROM vendor_article va JOIN article a ON a.article_id = va.article_id
       WHERE va.vendor_id = 1 AND va.vendor_article_id >= 100 AND a.article_type_domain_id IN (1010, 1016)
         AND NOT EXISTS (SELECT 1 FROM sp_vendor_article_children_recu(:param_root_id) sp WHERE sp.vendorarticleid = va.vendor_article_id)
        INTO :vendor_article_id
  DO SUSPEND;
END^

/* Products below a root, found through the categories (types 1013 to 1015) down to the first
   non-category node, the master. Mode 0 gives one row per master; mode 1 gives its option leaves
   (options without options of their own) instead, or the master itself when it has none.
   path_excluding_product_desc holds the category texts below the root, joined by ', '. */
CREATE PROCEDURE sp_quick_tree_options (param_vendor_article_id INTEGER, param_level INTEGER = 0)
RETURNS (leaf_vendor_article_id INTEGER)
AS
DECLARE VARIABLE child_id INTEGER;
DECLARE VARIABLE has_options SMALLINT;
BEGIN
  IF (param_level > 20) THEN EXIT;
  FOR SELECT vac.vendor_article_id2 FROM vendor_article_clsfn vac
        JOIN vendor_article va ON va.vendor_article_id = vac.vendor_article_id2
        JOIN article a ON a.article_id = va.article_id
       WHERE vac.vendor_article_id1 = :param_vendor_article_id AND vac.option_id > 0 AND a.article_type_domain_id = 1016
        INTO :child_id
  DO
  BEGIN
    has_options = 0;
    FOR SELECT leaf_vendor_article_id FROM sp_quick_tree_options(:child_id, :param_level + 1) INTO :leaf_vendor_article_id
    DO
    BEGIN
      has_options = 1;
      SUSPEND;
    END
    IF (has_options = 0) THEN
    BEGIN
      leaf_vendor_article_id = child_id;
      SUSPEND;
    END
  END
END^

CREATE PROCEDURE sp_quick_tree (param_root_id INTEGER, param_mode INTEGER = 0, param_path VARCHAR(2000) = '', param_level INTEGER = 0)
RETURNS (leaf_vendor_article_id INTEGER, master_vendor_article_id INTEGER, master_vendor_article_clsfn_id INTEGER,
  path_excluding_product_desc VARCHAR(2000))
AS
DECLARE VARIABLE child_id INTEGER;
DECLARE VARIABLE child_type INTEGER;
DECLARE VARIABLE child_desc VARCHAR(255);
DECLARE VARIABLE clsfn_id INTEGER;
DECLARE VARIABLE found SMALLINT;
BEGIN
  IF (param_level > 50) THEN EXIT;
  FOR SELECT vac.vendor_article_id2, a.article_type_domain_id, va.short_description, vac.vendor_article_clsfn_id
        FROM vendor_article_clsfn vac
        JOIN vendor_article va ON va.vendor_article_id = vac.vendor_article_id2
        LEFT JOIN article a ON a.article_id = va.article_id
       WHERE vac.vendor_article_id1 = :param_root_id AND vac.vendor_article_id2 <> vac.vendor_article_id1
        INTO :child_id, :child_type, :child_desc, :clsfn_id
  DO
  BEGIN
    IF (child_type IN (1013, 1014, 1015)) THEN
      FOR SELECT leaf_vendor_article_id, master_vendor_article_id, master_vendor_article_clsfn_id, path_excluding_product_desc
            FROM sp_quick_tree(:child_id, :param_mode,
                               IIF(COALESCE(:param_path, '') = '', COALESCE(:child_desc, ''), :param_path || ', ' || COALESCE(:child_desc, '')),
                               :param_level + 1)
            INTO :leaf_vendor_article_id, :master_vendor_article_id, :master_vendor_article_clsfn_id, :path_excluding_product_desc
      DO SUSPEND;
    ELSE
    BEGIN
      master_vendor_article_id = child_id;
      master_vendor_article_clsfn_id = clsfn_id;
      path_excluding_product_desc = COALESCE(param_path, '');
      found = 0;
      IF (param_mode = 1) THEN
        FOR SELECT leaf_vendor_article_id FROM sp_quick_tree_options(:child_id) INTO :leaf_vendor_article_id
        DO
        BEGIN
          found = 1;
          SUSPEND;
        END
      IF (found = 0) THEN
      BEGIN
        leaf_vendor_article_id = child_id;
        SUSPEND;
      END
    END
  END
END^

/* Articles whose code, barcode or supplier code is the given code (upper case compare). With
   include_master 0 masters that have options are left out; the second argument is accepted and
   not used. */
CREATE PROCEDURE sp_vendor_article_quick_find (param_code VARCHAR(100), param_flag INTEGER = 1, include_master INTEGER = 0)
RETURNS (vendorarticleid INTEGER)
AS
BEGIN
  FOR SELECT va.vendor_article_id FROM vendor_article va
        LEFT JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
       WHERE va.vendor_id = 1
         AND (UPPER(va.vendor_article_code) = :param_code OR UPPER(va.barcode) = :param_code
              OR UPPER(pva.vendor_article_code) = :param_code OR UPPER(pva.barcode) = :param_code)
         AND (COALESCE(:include_master, 0) = 1 OR NOT EXISTS (SELECT 1 FROM vendor_article_clsfn vac
              WHERE vac.vendor_article_id1 = va.vendor_article_id AND vac.option_id > 0))
       ORDER BY va.vendor_article_id
        INTO :vendorarticleid
  DO SUSPEND;
END^

/* Stock of one article at one site: the last stock take quantity plus the movements since, with
   reason types 14 (out) negated and the stock take reason codes 1123/1134 left out. The "us"
   vendor article (vendor 1) of the article carries the vendor_article_site row, which is created
   when missing and updated when price, quantity or stock take date differ. */
CREATE PROCEDURE sp_update_stock_qty (param_article_id INTEGER, param_site_id INTEGER, param_price NUMERIC(15,2))
RETURNS (stock_quantity NUMERIC(15,2), last_stock_take_date TIMESTAMP, last_stock_take_id INTEGER)
AS
DECLARE VARIABLE stock_take_quantity NUMERIC(15,2);
DECLARE VARIABLE moved NUMERIC(15,2);
DECLARE VARIABLE since TIMESTAMP;
DECLARE VARIABLE va_id INTEGER;
DECLARE VARIABLE vas_id INTEGER;
BEGIN
  SELECT FIRST 1 st.stock_take_date, st.stock_take_id, sta.stock_take_quantity, sta.created_on
    FROM stock_take_article sta JOIN stock_take st ON st.stock_take_id = sta.stock_take_id
   WHERE sta.article_id = :param_article_id AND st.site_id = :param_site_id
   ORDER BY st.stock_take_date DESC, st.stock_take_id DESC
    INTO :last_stock_take_date, :last_stock_take_id, :stock_take_quantity, :since;
  IF (since IS NULL) THEN since = CAST('1900-01-01' AS TIMESTAMP);
  SELECT SUM(IIF(d.domain_type_domain_id = 14, -sm.quantity_accepted, sm.quantity_accepted))
    FROM stock_movement sm JOIN domain_data d ON d.domain_id = sm.reason_code_domain_id
   WHERE sm.article_id = :param_article_id AND sm.site_id = :param_site_id
     AND sm.reason_code_domain_id NOT IN (1123, 1134) AND sm.created_on > :since
    INTO :moved;
  stock_quantity = COALESCE(stock_take_quantity, 0) + COALESCE(moved, 0);
  SELECT FIRST 1 va.vendor_article_id FROM vendor_article va
   WHERE va.article_id = :param_article_id AND va.vendor_id = 1
   ORDER BY va.vendor_article_id INTO :va_id;
  IF (va_id IS NOT NULL) THEN
  BEGIN
    SELECT FIRST 1 vas.vendor_article_site_id FROM vendor_article_site vas
     WHERE vas.vendor_article_id = :va_id AND vas.site_id = :param_site_id INTO :vas_id;
    IF (vas_id IS NULL) THEN
      INSERT INTO vendor_article_site (vendor_article_id, site_id, price, quantity, last_stock_take_date)
      VALUES (:va_id, :param_site_id, :param_price, :stock_quantity, :last_stock_take_date);
    ELSE
      UPDATE vendor_article_site SET price = COALESCE(:param_price, price), quantity = :stock_quantity,
             last_stock_take_date = COALESCE(:last_stock_take_date, last_stock_take_date)
       WHERE vendor_article_site_id = :vas_id
         AND (quantity IS DISTINCT FROM :stock_quantity OR (:param_price IS NOT NULL AND price IS DISTINCT FROM :param_price)
              OR (:last_stock_take_date IS NOT NULL AND last_stock_take_date IS DISTINCT FROM :last_stock_take_date));
  END
  SUSPEND;
END^

/* Sets the price of every option under a master article: the parent's price plus the option's
   price_adj, level by level. Sync level 1 (or no site) writes vendor_article.price, any other
   level the site's vendor_article_site.price. A zero or null price starts from the master's
   current price. Returns each option and its new price. */
CREATE PROCEDURE sp_cascade_price (param_vendor_article_id INTEGER, param_site_id INTEGER, param_price NUMERIC(15,2), param_sync_level INTEGER)
RETURNS (vendor_article_id INTEGER, actual_price NUMERIC(15,2))
AS
DECLARE VARIABLE base NUMERIC(15,2);
DECLARE VARIABLE adj NUMERIC(15,2);
DECLARE VARIABLE site_level SMALLINT;
DECLARE VARIABLE sub_id INTEGER;
DECLARE VARIABLE sub_price NUMERIC(15,2);
BEGIN
  site_level = IIF(param_site_id IS NOT NULL AND param_site_id > 0 AND COALESCE(param_sync_level, 1) <> 1, 1, 0);
  base = param_price;
  IF (base IS NULL OR base = 0) THEN
  BEGIN
    IF (site_level = 1) THEN
      SELECT FIRST 1 vas.price FROM vendor_article_site vas
       WHERE vas.vendor_article_id = :param_vendor_article_id AND vas.site_id = :param_site_id INTO :base;
    IF (base IS NULL OR base = 0) THEN
      SELECT va.price FROM vendor_article va WHERE va.vendor_article_id = :param_vendor_article_id INTO :base;
  END
  FOR SELECT vac.vendor_article_id2, COALESCE(va.price_adj, 0)
        FROM vendor_article_clsfn vac
        JOIN vendor_article va ON va.vendor_article_id = vac.vendor_article_id2
        JOIN article a ON a.article_id = va.article_id
       WHERE vac.vendor_article_id1 = :param_vendor_article_id AND vac.option_id > 0 AND a.article_type_domain_id = 1016
        INTO :vendor_article_id, :adj
  DO
  BEGIN
    actual_price = COALESCE(base, 0) + adj;
    IF (site_level = 0) THEN
      UPDATE vendor_article SET price = :actual_price
       WHERE vendor_article_id = :vendor_article_id AND price IS DISTINCT FROM :actual_price;
    ELSE
    BEGIN
      UPDATE vendor_article_site SET price = :actual_price
       WHERE vendor_article_id = :vendor_article_id AND site_id = :param_site_id AND price IS DISTINCT FROM :actual_price;
      IF (NOT EXISTS (SELECT 1 FROM vendor_article_site WHERE vendor_article_id = :vendor_article_id AND site_id = :param_site_id)) THEN
        INSERT INTO vendor_article_site (vendor_article_id, site_id, price) VALUES (:vendor_article_id, :param_site_id, :actual_price);
    END
    SUSPEND;
    FOR SELECT vendor_article_id, actual_price FROM sp_cascade_price(:vendor_article_id, :param_site_id, :actual_price, :param_sync_level)
        INTO :sub_id, :sub_price
    DO
    BEGIN
      vendor_article_id = sub_id;
      actual_price = sub_price;
      SUSPEND;
    END
  END
END^

/* Stock of one vendor article per site, for the primary site (and the sites classified as its
   primary fulfilment sites, site_clsfn 6100/6150) and its secondary fulfilment sites (6160).
   qty_allocated is what order lines hold there (allocated, picked, packed). A null flag counts
   as 1; with both flags 0, the site alone (as the handheld and an _AFN site ask for it); the last
   two arguments are accepted and not used. */
CREATE PROCEDURE sp_stock_availability (param_site_id INTEGER, param_vendor_article_id INTEGER,
  include_primary INTEGER, include_secondary INTEGER, param5 INTEGER = 0, param6 INTEGER = 0)
RETURNS (site_id INTEGER, site_name VARCHAR(100), site_code VARCHAR(20), last_stock_take_date TIMESTAMP,
  qty_in_stock NUMERIC(15,2), qty_allocated NUMERIC(15,2), site_type_domain_id INTEGER)
AS
BEGIN
  FOR SELECT s.site_id, s.site_name, s.site_code, s.site_type_domain_id
        FROM site s
       WHERE (COALESCE(:include_primary, 1) = 1
              AND (s.site_id = :param_site_id
                   OR EXISTS (SELECT 1 FROM site_clsfn sc WHERE sc.site_id1 = :param_site_id AND sc.site_id2 = s.site_id
                              AND sc.site_clsfn_domain_id = 6100 AND COALESCE(sc.site_type_domain_id, 6150) = 6150)))
          OR (COALESCE(:include_secondary, 1) = 1
              AND EXISTS (SELECT 1 FROM site_clsfn sc WHERE sc.site_id1 = :param_site_id AND sc.site_id2 = s.site_id
                          AND sc.site_clsfn_domain_id = 6100 AND sc.site_type_domain_id = 6160))
          OR (COALESCE(:include_primary, 1) = 0 AND COALESCE(:include_secondary, 1) = 0 AND s.site_id = :param_site_id)
       ORDER BY s.site_id
        INTO :site_id, :site_name, :site_code, :site_type_domain_id
  DO
  BEGIN
    qty_in_stock = NULL;
    last_stock_take_date = NULL;
    SELECT FIRST 1 vas.quantity, vas.last_stock_take_date FROM vendor_article_site vas
     WHERE vas.vendor_article_id = :param_vendor_article_id AND vas.site_id = :site_id
      INTO :qty_in_stock, :last_stock_take_date;
    qty_in_stock = COALESCE(qty_in_stock, 0);
    SELECT COALESCE(SUM(tls.quantity), 0) FROM transaction_line_status tls
      JOIN transaction_line tl ON tl.transaction_line_id = tls.transaction_line_id
     WHERE tl.vendor_article_id = :param_vendor_article_id AND tls.site_id = :site_id
       AND tls.tran_line_status_type_domain_id IN (5910, 5920, 5930)
      INTO :qty_allocated;
    SUSPEND;
  END
END^

/* Quantities still to arrive at a site: purchase (1035) lines less what has been received
   (goods-in stock movements linked through transaction_line_status). A transaction id of -1 or
   null means all purchase orders. */
CREATE PROCEDURE sp_quantity_on_purchase_order (param_site_id INTEGER, param_transaction_id INTEGER, param_vendor_article_id INTEGER)
RETURNS (transaction_id INTEGER, transaction_line_id INTEGER, oustanding_qty NUMERIC(15,2))
AS
DECLARE VARIABLE ordered NUMERIC(15,2);
DECLARE VARIABLE received NUMERIC(15,2);
BEGIN
  FOR SELECT tl.transaction_id, tl.transaction_line_id, tl.quantity
        FROM transaction_line tl JOIN transaction_hdr th ON th.transaction_id = tl.transaction_id
        LEFT JOIN till ti ON ti.till_id = th.till_id
       WHERE th.transaction_type_domain_id = 1035 AND tl.vendor_article_id = :param_vendor_article_id
         AND (:param_transaction_id IS NULL OR :param_transaction_id <= 0 OR th.transaction_id = :param_transaction_id)
         AND (:param_site_id IS NULL OR :param_site_id <= 0 OR ti.site_id = :param_site_id)
         AND NOT EXISTS (SELECT 1 FROM order_tracking ot WHERE ot.transaction_id = th.transaction_id AND ot.order_tracking_type_domain_id = 100160)
        INTO :transaction_id, :transaction_line_id, :ordered
  DO
  BEGIN
    SELECT COALESCE(SUM(tls.quantity), 0) FROM transaction_line_status tls
     WHERE tls.transaction_line_id = :transaction_line_id AND tls.stock_movement_id IS NOT NULL
      INTO :received;
    oustanding_qty = COALESCE(ordered, 0) - received;
    IF (oustanding_qty > 0) THEN SUSPEND;
  END
END^

/* Quantities of site to site transfers (sub type 2230) still open for a site: with goods_in 1
   what is due to arrive there (the transfer's address_clsfn 1072/1052 row holds the receiving
   site), with 0 what the site's tills still have to send. */
CREATE PROCEDURE sp_quantity_on_stock_transfer (param_site_id INTEGER, param_transaction_id INTEGER, param_vendor_article_id INTEGER, goods_in INTEGER)
RETURNS (transaction_id INTEGER, transaction_line_id INTEGER, oustanding_qty NUMERIC(15,2))
AS
DECLARE VARIABLE ordered NUMERIC(15,2);
DECLARE VARIABLE done NUMERIC(15,2);
BEGIN
  FOR SELECT tl.transaction_id, tl.transaction_line_id, tl.quantity
        FROM transaction_line tl JOIN transaction_hdr th ON th.transaction_id = tl.transaction_id
        LEFT JOIN till ti ON ti.till_id = th.till_id
       WHERE th.transaction_sub_type_domain_id = 2230 AND tl.vendor_article_id = :param_vendor_article_id
         AND (:param_transaction_id IS NULL OR :param_transaction_id <= 0 OR th.transaction_id = :param_transaction_id)
         AND (:param_site_id IS NULL OR :param_site_id <= 0
              OR (COALESCE(:goods_in, 1) = 0 AND ti.site_id = :param_site_id)
              OR (COALESCE(:goods_in, 1) = 1 AND EXISTS (SELECT 1 FROM address_clsfn ac WHERE ac.object_id = th.transaction_id
                  AND ac.address_clsfn_domain_id = 1072 AND ac.address_type_domain_id = 1052 AND ac.address_id = :param_site_id)))
         AND NOT EXISTS (SELECT 1 FROM order_tracking ot WHERE ot.transaction_id = th.transaction_id AND ot.order_tracking_type_domain_id = 100160)
        INTO :transaction_id, :transaction_line_id, :ordered
  DO
  BEGIN
    SELECT COALESCE(SUM(tls.quantity), 0) FROM transaction_line_status tls
     WHERE tls.transaction_line_id = :transaction_line_id
       AND tls.tran_line_status_type_domain_id = IIF(COALESCE(:goods_in, 1) = 1, 5940, 5910)
      INTO :done;
    oustanding_qty = COALESCE(ordered, 0) - done;
    IF (oustanding_qty > 0) THEN SUSPEND;
  END
END^

/* Sale and return lines (types 1000/1001) of sales documents (transaction types below 1035, till
   consolidations 1031 left out, cancelled orders 100160 left out) between two dates at a site and
   till; a null date is open and a null or -1 site or till means all. Amounts are in the default
   currency: revenue_vat is what the line received, revenue the same without VAT, purchase_cost
   the unit purchase price times the quantity. Used by the report procedures below. */
CREATE PROCEDURE sp_sales_lines (date_from TIMESTAMP, date_to TIMESTAMP, param_site_id INTEGER, param_till_id INTEGER)
RETURNS (transaction_id INTEGER, transaction_line_id INTEGER, transaction_date TIMESTAMP, till_id INTEGER, site_id INTEGER,
  till_operator_id INTEGER, customer_id INTEGER, vendor_article_id INTEGER, transaction_type_domain_id INTEGER,
  transaction_line_type_domain_id INTEGER, quantity NUMERIC(15,2), revenue_vat NUMERIC(15,2), revenue NUMERIC(15,2),
  vat NUMERIC(15,2), purchase_cost NUMERIC(15,2), scheme_discount NUMERIC(15,2), other_discount NUMERIC(15,2))
AS
BEGIN
  FOR SELECT th.transaction_id, tl.transaction_line_id, th.transaction_date, th.till_id, ti.site_id, th.till_operator_id,
             th.object_id, tl.vendor_article_id, th.transaction_type_domain_id, tl.transaction_line_type_domain_id,
             COALESCE(tl.quantity, 0), COALESCE(tl.payment_received_def_currency, 0),
             COALESCE(tl.payment_received_def_currency, 0) - COALESCE(tl.vat_received_def_currency, 0),
             COALESCE(tl.vat_received_def_currency, 0), COALESCE(tl.purchase_price, 0) * COALESCE(tl.quantity, 0),
             COALESCE((SELECT SUM(tld.discount_amount) FROM transaction_line_discount tld
                        WHERE tld.transaction_line_id = tl.transaction_line_id AND tld.discount_scheme_id IS NOT NULL), 0),
             COALESCE(tl.discount_amount, 0)
        FROM transaction_hdr th
        JOIN transaction_line tl ON tl.transaction_id = th.transaction_id
        LEFT JOIN till ti ON ti.till_id = th.till_id
       WHERE th.transaction_type_domain_id < 1035 AND th.transaction_type_domain_id <> 1031
         AND tl.transaction_line_type_domain_id IN (1000, 1001)
         AND (:date_from IS NULL OR th.transaction_date >= :date_from) AND (:date_to IS NULL OR th.transaction_date <= :date_to)
         AND (:param_site_id IS NULL OR :param_site_id = -1 OR ti.site_id = :param_site_id)
         AND (:param_till_id IS NULL OR :param_till_id = -1 OR th.till_id = :param_till_id)
         AND NOT EXISTS (SELECT 1 FROM order_tracking ot WHERE ot.transaction_id = th.transaction_id AND ot.order_tracking_type_domain_id = 100160)
        INTO :transaction_id, :transaction_line_id, :transaction_date, :till_id, :site_id, :till_operator_id, :customer_id,
             :vendor_article_id, :transaction_type_domain_id, :transaction_line_type_domain_id, :quantity, :revenue_vat,
             :revenue, :vat, :purchase_cost, :scheme_discount, :other_discount
  DO
  BEGIN
    other_discount = other_discount - scheme_discount;
    SUSPEND;
  END
END^

/* A till's transactions for the till screen list (Transaction.loadDataIntoTable): a null date is
   open, a till of 0 or less means all, and with require_action_only 1 only orders not yet
   despatched (highest tracking type up to 100145) are listed. */
CREATE PROCEDURE sp_till_trans_list (date_from TIMESTAMP, date_to TIMESTAMP, param_till_id INTEGER, require_action_only INTEGER)
RETURNS (trans_id INTEGER, transaction_date TIMESTAMP, num_items NUMERIC(15,2), payment_received_def_currency NUMERIC(15,2),
  transaction_type_domain_id INTEGER, till_id1 INTEGER, transaction_total_def_currency NUMERIC(15,2),
  max_order_tracking_type INTEGER, transaction_sub_type_domain_id INTEGER)
AS
BEGIN
  FOR SELECT th.transaction_id, th.transaction_date, th.num_items,
             COALESCE(th.total_payment_received, 0) / COALESCE(NULLIF(th.exchange_rate, 0), 1),
             th.transaction_type_domain_id, th.till_id,
             COALESCE(th.total, 0) / COALESCE(NULLIF(th.exchange_rate, 0), 1),
             (SELECT MAX(ot.order_tracking_type_domain_id) FROM order_tracking ot WHERE ot.transaction_id = th.transaction_id),
             th.transaction_sub_type_domain_id
        FROM transaction_hdr th
       WHERE (:date_from IS NULL OR th.transaction_date >= :date_from) AND (:date_to IS NULL OR th.transaction_date <= :date_to)
         AND (:param_till_id IS NULL OR :param_till_id <= 0 OR th.till_id = :param_till_id)
        INTO :trans_id, :transaction_date, :num_items, :payment_received_def_currency, :transaction_type_domain_id, :till_id1,
             :transaction_total_def_currency, :max_order_tracking_type, :transaction_sub_type_domain_id
  DO
    IF (COALESCE(require_action_only, 0) = 0 OR COALESCE(max_order_tracking_type, 0) <= 100145) THEN SUSPEND;
END^

/* Cash-up declarations of the sessions that ended between the dates (or of one session), by
   denomination; with float_total_only 1 a single row with the total. Amounts in the default
   currency. */
CREATE PROCEDURE sp_till_trans_declaration (date_from TIMESTAMP, date_to TIMESTAMP, param_site_id INTEGER, param_till_id INTEGER,
  param_session_id INTEGER, declaration_type_domain_id INTEGER, float_total_only INTEGER, default_currency_id INTEGER)
RETURNS (domain_description VARCHAR(255), denomination_count INTEGER, denomination_amount NUMERIC(15,2), total_amount_def_currency NUMERIC(15,2))
AS
BEGIN
  IF (COALESCE(float_total_only, 0) = 1) THEN
  BEGIN
    SELECT 'Total', SUM(sd.denomination_count), SUM(sd.denomination_amount), COALESCE(SUM(sd.total_amount_def_currency), 0)
      FROM session_declaration sd JOIN session ses ON ses.session_id = sd.session_id
      LEFT JOIN till t ON t.till_id = ses.till_id
     WHERE (:param_session_id IS NULL OR :param_session_id <= 0 OR sd.session_id = :param_session_id)
       AND (:param_session_id > 0 OR ((:date_from IS NULL OR ses.session_to >= :date_from) AND (:date_to IS NULL OR ses.session_to <= :date_to)))
       AND (:param_site_id IS NULL OR :param_site_id = -1 OR t.site_id = :param_site_id)
       AND (:param_till_id IS NULL OR :param_till_id = -1 OR ses.till_id = :param_till_id)
       AND (:declaration_type_domain_id IS NULL OR :declaration_type_domain_id = -1 OR sd.declaration_type_domain_id = :declaration_type_domain_id)
      INTO :domain_description, :denomination_count, :denomination_amount, :total_amount_def_currency;
    SUSPEND;
    EXIT;
  END
  FOR SELECT COALESCE(d.domain_description, pt.payment_type_description, ''), SUM(sd.denomination_count),
             MAX(sd.denomination_amount), SUM(sd.total_amount_def_currency)
        FROM session_declaration sd JOIN session ses ON ses.session_id = sd.session_id
        LEFT JOIN till t ON t.till_id = ses.till_id
        LEFT JOIN domain_data d ON d.domain_id = sd.denomination_domain_id
        LEFT JOIN payment_type pt ON pt.payment_type_id = sd.payment_type_id
       WHERE (:param_session_id IS NULL OR :param_session_id <= 0 OR sd.session_id = :param_session_id)
         AND (:param_session_id > 0 OR ((:date_from IS NULL OR ses.session_to >= :date_from) AND (:date_to IS NULL OR ses.session_to <= :date_to)))
         AND (:param_site_id IS NULL OR :param_site_id = -1 OR t.site_id = :param_site_id)
         AND (:param_till_id IS NULL OR :param_till_id = -1 OR ses.till_id = :param_till_id)
         AND (:declaration_type_domain_id IS NULL OR :declaration_type_domain_id = -1 OR sd.declaration_type_domain_id = :declaration_type_domain_id)
       GROUP BY sd.denomination_domain_id, 1
       ORDER BY 3 DESC
        INTO :domain_description, :denomination_count, :denomination_amount, :total_amount_def_currency
  DO SUSPEND;
END^

/* Till readings: one row per document line, or per payment with breakdown type 1, between the
   dates at a site and till (-1 for all). The breakdown gives the row's group: 1 payment type,
   2 the article's category (the top level below the active stock root), 3 the VAT code.
   SALES_/RETURNS_ALLOCATION_* split the amounts by the sign of the line; QUOTE_*, ORDER_* and
   INVOICE_* hold the amounts of quotes (order tracking below 100120), open orders and completed
   sales; MAX_ORDER_TRACKING_TYPE is the document's highest tracking type. Purchase documents
   (1035 and up) carry their cost as a negative sales allocation. detail_mode is accepted and not
   used. */
CREATE PROCEDURE sp_till_trans_readings (date_from TIMESTAMP, date_to TIMESTAMP, param_site_id INTEGER, param_till_id INTEGER,
  breakdown_type INTEGER = 2, detail_mode INTEGER = 0)
RETURNS (trans_id INTEGER, trans_date TIMESTAMP, trans_site_id INTEGER, till_operator_id INTEGER, transaction_type_domain_id INTEGER,
  transaction_line_type_id INTEGER, breakdown_id INTEGER, breakdown_code VARCHAR(50), breakdown_desc VARCHAR(255), breakdown_sequence INTEGER,
  vat_code INTEGER, currency_amount_tendered_cur_id INTEGER, currency_amount_tendered_desc VARCHAR(50),
  currency_amount_tend_excl_corr NUMERIC(15,2), sales_quantity NUMERIC(15,2), returns_quantity NUMERIC(15,2),
  sales_allocation_gross NUMERIC(15,2), sales_allocation_vat NUMERIC(15,2), returns_allocation_gross NUMERIC(15,2),
  returns_allocation_vat NUMERIC(15,2), sales_allocation_correction NUMERIC(15,2), sales_allocation_orig_cur_gross NUMERIC(15,2),
  returns_allocation_orig_cur_gr NUMERIC(15,2), delivery_allocation_gross NUMERIC(15,2), delivery_allocation_vat NUMERIC(15,2),
  purchase_price NUMERIC(15,2), purchase_price_vat NUMERIC(15,2), transaction_discount NUMERIC(15,2), transaction_line_discount NUMERIC(15,2),
  quote_total NUMERIC(15,2), quote_total_vat NUMERIC(15,2), order_total NUMERIC(15,2), order_total_vat NUMERIC(15,2),
  invoice_total NUMERIC(15,2), invoice_total_vat NUMERIC(15,2), vat_calc_vat NUMERIC(15,2), max_order_tracking_type INTEGER)
AS
DECLARE VARIABLE tl_id INTEGER;
DECLARE VARIABLE va_id INTEGER;
DECLARE VARIABLE qty NUMERIC(15,2);
DECLARE VARIABLE gross NUMERIC(15,2);
DECLARE VARIABLE line_vat NUMERIC(15,2);
DECLARE VARIABLE rate NUMERIC(15,4);
DECLARE VARIABLE delivery NUMERIC(15,2);
DECLARE VARIABLE first_line SMALLINT;
DECLARE VARIABLE last_trans INTEGER;
BEGIN
  last_trans = NULL;
  IF (breakdown_type = 1) THEN
  BEGIN
    FOR SELECT th.transaction_id, tp.payment_date, ti.site_id, th.till_operator_id, th.transaction_type_domain_id, 0,
               tp.payment_type_id, pt.payment_type_description, tp.payment_type_id,
               tp.currency_amount_tendered_cur_id, cur.description, COALESCE(tp.currency_amount_tendered, tp.amount_tendered),
               COALESCE(tp.amount_tendered, 0), COALESCE(tp.vat, 0), COALESCE(tp.amount_due_exchange_rate, 1),
               (SELECT MAX(ot.order_tracking_type_domain_id) FROM order_tracking ot WHERE ot.transaction_id = th.transaction_id)
          FROM transaction_payment tp
          JOIN transaction_hdr th ON th.transaction_id = tp.transaction_id
          LEFT JOIN till ti ON ti.till_id = th.till_id
          LEFT JOIN payment_type pt ON pt.payment_type_id = tp.payment_type_id
          LEFT JOIN currency cur ON cur.currency_id = tp.currency_amount_tendered_cur_id
         WHERE (:date_from IS NULL OR tp.payment_date >= :date_from) AND (:date_to IS NULL OR tp.payment_date <= :date_to)
           AND (:param_site_id IS NULL OR :param_site_id = -1 OR ti.site_id = :param_site_id)
           AND (:param_till_id IS NULL OR :param_till_id = -1 OR th.till_id = :param_till_id)
          INTO :trans_id, :trans_date, :trans_site_id, :till_operator_id, :transaction_type_domain_id, :transaction_line_type_id,
               :breakdown_id, :breakdown_desc, :breakdown_sequence, :currency_amount_tendered_cur_id, :currency_amount_tendered_desc,
               :currency_amount_tend_excl_corr, :gross, :line_vat, :rate, :max_order_tracking_type
    DO
    BEGIN
      breakdown_code = NULL; vat_code = NULL;
      sales_allocation_gross = IIF(gross >= 0, gross, 0); returns_allocation_gross = IIF(gross < 0, gross, 0);
      sales_allocation_vat = IIF(gross >= 0, line_vat, 0); returns_allocation_vat = IIF(gross < 0, line_vat, 0);
      sales_allocation_correction = IIF(transaction_type_domain_id = 1031, gross, 0);
      sales_allocation_orig_cur_gross = IIF(gross >= 0, gross * rate, 0); returns_allocation_orig_cur_gr = IIF(gross < 0, gross * rate, 0);
      sales_quantity = IIF(gross >= 0, 1, 0); returns_quantity = IIF(gross < 0, 1, 0);
      delivery_allocation_gross = 0; delivery_allocation_vat = 0; purchase_price = 0; purchase_price_vat = 0;
      transaction_discount = 0; transaction_line_discount = 0;
      quote_total = 0; quote_total_vat = 0; order_total = 0; order_total_vat = 0; invoice_total = gross; invoice_total_vat = line_vat;
      vat_calc_vat = line_vat;
      SUSPEND;
    END
    EXIT;
  END
  FOR SELECT th.transaction_id, th.transaction_date, ti.site_id, th.till_operator_id, th.transaction_type_domain_id,
             tl.transaction_line_id, tl.transaction_line_type_domain_id, tl.vendor_article_id, COALESCE(tl.quantity, 0),
             IIF(th.transaction_type_domain_id >= 1035, -COALESCE(tl.quantity_price, tl.quantity * tl.unit_price, 0),
                 COALESCE(tl.payment_received_def_currency, 0)), COALESCE(tl.vat_received_def_currency, 0),
             COALESCE(tl.purchase_price, 0), COALESCE(tl.purchase_price_vat, 0), COALESCE(tl.discount_amount, 0),
             COALESCE(th.discount_amount, 0), COALESCE(th.delivery_charge, 0) / COALESCE(NULLIF(th.exchange_rate, 0), 1),
             COALESCE(th.exchange_rate, 1), th.currency_id,
             (SELECT MAX(ot.order_tracking_type_domain_id) FROM order_tracking ot WHERE ot.transaction_id = th.transaction_id)
        FROM transaction_hdr th
        JOIN transaction_line tl ON tl.transaction_id = th.transaction_id
        LEFT JOIN till ti ON ti.till_id = th.till_id
       WHERE (:date_from IS NULL OR th.transaction_date >= :date_from) AND (:date_to IS NULL OR th.transaction_date <= :date_to)
         AND (:param_site_id IS NULL OR :param_site_id = -1 OR ti.site_id = :param_site_id)
         AND (:param_till_id IS NULL OR :param_till_id = -1 OR th.till_id = :param_till_id)
         AND tl.transaction_line_type_domain_id IN (1000, 1001, 1003)
       ORDER BY th.transaction_id, tl.transaction_line_id
        INTO :trans_id, :trans_date, :trans_site_id, :till_operator_id, :transaction_type_domain_id, :tl_id, :transaction_line_type_id,
             :va_id, :qty, :gross, :line_vat, :purchase_price, :purchase_price_vat, :transaction_line_discount,
             :transaction_discount, :delivery, :rate, :currency_amount_tendered_cur_id, :max_order_tracking_type
  DO
  BEGIN
    first_line = IIF(last_trans IS DISTINCT FROM trans_id, 1, 0);
    last_trans = trans_id;
    breakdown_id = 0; breakdown_code = NULL; breakdown_desc = NULL; breakdown_sequence = 999999; vat_code = NULL; rate = NULL;
    SELECT va.vat_code_domain_id, d.domain_value FROM vendor_article va LEFT JOIN domain_data d ON d.domain_id = va.vat_code_domain_id
     WHERE va.vendor_article_id = :va_id INTO :vat_code, :rate;
    IF (breakdown_type = 3) THEN
      SELECT d.domain_id, d.domain_description, d.domain_value, d.domain_id FROM domain_data d WHERE d.domain_id = :vat_code
        INTO :breakdown_id, :breakdown_desc, :breakdown_code, :breakdown_sequence;
    ELSE
      SELECT FIRST 1 cat.vendor_article_id, cat.short_description, cat.vendor_article_code, cat.vendor_article_id
        FROM sp_vendor_article_ancestors(:va_id) p JOIN vendor_article cat ON cat.vendor_article_id = p.child_id
       WHERE p.ancestor_id = 1
        INTO :breakdown_id, :breakdown_desc, :breakdown_code, :breakdown_sequence;
    breakdown_id = COALESCE(breakdown_id, 0);
    breakdown_desc = COALESCE(breakdown_desc, 'Unclassified');
    currency_amount_tendered_desc = (SELECT description FROM currency WHERE currency_id = :currency_amount_tendered_cur_id);
    currency_amount_tend_excl_corr = IIF(transaction_type_domain_id = 1031, 0, gross);
    IF (qty >= 0 AND transaction_line_type_id <> 1001) THEN
    BEGIN
      sales_quantity = qty; returns_quantity = 0;
      sales_allocation_gross = gross; sales_allocation_vat = line_vat; returns_allocation_gross = 0; returns_allocation_vat = 0;
    END
    ELSE
    BEGIN
      sales_quantity = 0; returns_quantity = ABS(qty);
      sales_allocation_gross = 0; sales_allocation_vat = 0; returns_allocation_gross = -ABS(gross); returns_allocation_vat = -ABS(line_vat);
    END
    sales_allocation_correction = IIF(transaction_type_domain_id = 1031, gross, 0);
    sales_allocation_orig_cur_gross = sales_allocation_gross * COALESCE(NULLIF(rate, 0), 1);
    returns_allocation_orig_cur_gr = returns_allocation_gross;
    delivery_allocation_gross = IIF(first_line = 1, delivery, 0);
    delivery_allocation_vat = IIF(first_line = 1, delivery - delivery * 100 / (100 + COALESCE(rate, 0)), 0);
    purchase_price = purchase_price * qty;
    purchase_price_vat = purchase_price_vat * qty;
    transaction_discount = IIF(first_line = 1, ABS(transaction_discount), 0);
    transaction_line_discount = ABS(transaction_line_discount);
    quote_total = 0; quote_total_vat = 0; order_total = 0; order_total_vat = 0; invoice_total = 0; invoice_total_vat = 0;
    IF (COALESCE(max_order_tracking_type, 100150) < 100120) THEN
    BEGIN quote_total = gross; quote_total_vat = line_vat; END
    ELSE IF (COALESCE(max_order_tracking_type, 100150) < 100146) THEN
    BEGIN order_total = gross; order_total_vat = line_vat; END
    ELSE
    BEGIN invoice_total = gross; invoice_total_vat = line_vat; order_total = gross; order_total_vat = line_vat; END
    vat_calc_vat = line_vat + delivery_allocation_vat;
    SUSPEND;
  END
END^

/* The serial numbers of every document line, joined by ', ' (empty when none); document reports
   join it to each line. */
CREATE PROCEDURE sp_trans_line_serial
RETURNS (transaction_line_id INTEGER, serial_numbers VARCHAR(2000))
AS
DECLARE VARIABLE serial VARCHAR(100);
BEGIN
  FOR SELECT tl.transaction_line_id FROM transaction_line tl INTO :transaction_line_id
  DO
  BEGIN
    serial_numbers = '';
    FOR SELECT tls.serial_number FROM transaction_line_serial tls
         WHERE tls.transaction_line_id = :transaction_line_id ORDER BY tls.transaction_line_serial_id
          INTO :serial
    DO serial_numbers = IIF(serial_numbers = '', serial, serial_numbers || ', ' || serial);
    SUSPEND;
  END
END^

/* The customer of each document whose customer is in the temp_record_list group (all documents
   with a customer when the group is null), with the document's billing address (address_clsfn
   1072/1051) or else the customer's correspondence address (1071/1050) or any address of it. */
CREATE PROCEDURE sp_transaction_customer (param_group_id INTEGER = NULL)
RETURNS (transaction_id INTEGER, customer_id INTEGER, address_id INTEGER)
AS
BEGIN
  FOR SELECT th.transaction_id, th.object_id FROM transaction_hdr th
       WHERE th.object_id > 0 AND EXISTS (SELECT 1 FROM customer c WHERE c.customer_id = th.object_id)
         AND (:param_group_id IS NULL OR EXISTS (SELECT 1 FROM temp_record_list trl WHERE trl.group_id = :param_group_id AND trl.id = th.object_id))
        INTO :transaction_id, :customer_id
  DO
  BEGIN
    address_id = NULL;
    SELECT FIRST 1 ac.address_id FROM address_clsfn ac
     WHERE ac.object_id = :transaction_id AND ac.address_clsfn_domain_id = 1072 AND ac.address_type_domain_id = 1051 INTO :address_id;
    IF (address_id IS NULL) THEN
      SELECT FIRST 1 ac.address_id FROM address_clsfn ac WHERE ac.object_id = :customer_id AND ac.address_clsfn_domain_id = 1071
       ORDER BY IIF(ac.address_type_domain_id = 1050, 0, 1), ac.address_clsfn_id INTO :address_id;
    SUSPEND;
  END
END^

/* The same for delivery: the document's delivery address (1072/1052), else the customer's
   default delivery (1053) or correspondence address. */
CREATE PROCEDURE sp_transaction_customer_del
RETURNS (transaction_id INTEGER, customer_id INTEGER, address_id INTEGER, name VARCHAR(100))
AS
BEGIN
  FOR SELECT th.transaction_id, c.customer_id, c.name FROM transaction_hdr th JOIN customer c ON c.customer_id = th.object_id
        INTO :transaction_id, :customer_id, :name
  DO
  BEGIN
    address_id = NULL;
    SELECT FIRST 1 ac.address_id FROM address_clsfn ac
     WHERE ac.object_id = :transaction_id AND ac.address_clsfn_domain_id = 1072 AND ac.address_type_domain_id = 1052 INTO :address_id;
    IF (address_id IS NULL) THEN
      SELECT FIRST 1 ac.address_id FROM address_clsfn ac WHERE ac.object_id = :customer_id AND ac.address_clsfn_domain_id = 1071
       ORDER BY IIF(ac.address_type_domain_id = 1053, 0, IIF(ac.address_type_domain_id = 1050, 1, 2)), ac.address_clsfn_id INTO :address_id;
    SUSPEND;
  END
END^

/* Document lines for invoices, delivery and picking notes: one document (param_trans_id above 0)
   or the documents between the dates of the customers in a temp_record_list group; with
   unpaid_only 1 only documents with an amount due. Prices are per line in the document currency;
   the *_net columns leave out VAT when prices include it (nett_price_mode 0). */
CREATE PROCEDURE sp_trans_details (date_from TIMESTAMP, date_to TIMESTAMP, param_trans_id INTEGER, param_group_id INTEGER, unpaid_only INTEGER)
RETURNS (trans_id INTEGER, trans_line_id INTEGER, customer_id INTEGER, transaction_date TIMESTAMP, contact_name VARCHAR(100),
  address_line1 VARCHAR(100), address_line2 VARCHAR(100), address_line3 VARCHAR(100), county VARCHAR(100), post_code VARCHAR(20),
  account_ref VARCHAR(50), fullpath2 VARCHAR(2000), vendor_article_code VARCHAR(50), supplier_vendor_article_code VARCHAR(50),
  barcode VARCHAR(50), bin_loc_code VARCHAR(50), short_description VARCHAR(255), serial_numbers VARCHAR(2000),
  unit_price NUMERIC(15,2), unit_price_net NUMERIC(15,2), quantity NUMERIC(15,2), quantity_price NUMERIC(15,2),
  line_price NUMERIC(15,2), line_price_net NUMERIC(15,2), tl_discount_amount NUMERIC(15,2), extras_price NUMERIC(15,2),
  message_type_domain_id INTEGER, message_text VARCHAR(1000), delivery_charge NUMERIC(15,2), th_discount_percentage NUMERIC(9,2),
  th_discount_amount NUMERIC(15,2), vat NUMERIC(15,2), vat_rate_desc VARCHAR(255), exchange_rate NUMERIC(15,4), total NUMERIC(15,2),
  description VARCHAR(50), nett_price_mode SMALLINT, payment_trans_id INTEGER, amount_paid NUMERIC(15,2), amount_due NUMERIC(15,2),
  pick_qty NUMERIC(15,2), quantity_for_pick NUMERIC(15,2), qty_in_stock NUMERIC(15,2))
AS
DECLARE VARIABLE till_site INTEGER;
DECLARE VARIABLE va_id INTEGER;
DECLARE VARIABLE line_vat NUMERIC(15,2);
DECLARE VARIABLE received NUMERIC(15,2);
DECLARE VARIABLE change NUMERIC(15,2);
DECLARE VARIABLE on_account NUMERIC(15,2);
DECLARE VARIABLE address INTEGER;
DECLARE VARIABLE contact VARCHAR(100);
BEGIN
  FOR SELECT th.transaction_id, th.object_id, th.transaction_date, c.name, c.account_ref, th.delivery_charge, th.discount_percentage,
             COALESCE(th.sub_total_items, 0) - (COALESCE(th.sub_total, 0) + COALESCE(th.sub_total_vouchers, 0)), th.vat,
             COALESCE(th.exchange_rate, 1), th.total, cur.description, COALESCE(th.nett_price_mode, 0), th.payment_trans_id,
             COALESCE(th.total_payment_received, 0), COALESCE(th.change_given, 0), ti.site_id
        FROM transaction_hdr th
        LEFT JOIN customer c ON c.customer_id = th.object_id
        LEFT JOIN currency cur ON cur.currency_id = th.currency_id
        LEFT JOIN till ti ON ti.till_id = th.till_id
       WHERE (:param_trans_id > 0 AND th.transaction_id = :param_trans_id)
          OR (COALESCE(:param_trans_id, 0) <= 0
              AND (:date_from IS NULL OR th.transaction_date >= :date_from) AND (:date_to IS NULL OR th.transaction_date <= :date_to)
              AND EXISTS (SELECT 1 FROM temp_record_list trl WHERE trl.group_id = :param_group_id AND trl.id = th.object_id))
       ORDER BY th.transaction_id
        INTO :trans_id, :customer_id, :transaction_date, :contact_name, :account_ref, :delivery_charge, :th_discount_percentage,
             :th_discount_amount, :vat, :exchange_rate, :total, :description, :nett_price_mode, :payment_trans_id,
             :received, :change, :till_site
  DO
  BEGIN
    SELECT COALESCE(SUM(tp.amount_tendered), 0) FROM transaction_payment tp
     WHERE tp.transaction_id = :trans_id AND tp.payment_type_id = 5 INTO :on_account;
    amount_paid = received - change - on_account;
    amount_due = COALESCE(total, 0) - amount_paid;
    IF (COALESCE(unpaid_only, 0) = 0 OR amount_due > 0) THEN
    BEGIN
      address = NULL;
      SELECT FIRST 1 ac.address_id FROM address_clsfn ac
       WHERE ac.object_id = :trans_id AND ac.address_clsfn_domain_id = 1072 AND ac.address_type_domain_id = 1051 INTO :address;
      IF (address IS NULL) THEN
        SELECT FIRST 1 ac.address_id FROM address_clsfn ac WHERE ac.object_id = :customer_id AND ac.address_clsfn_domain_id = 1071
         ORDER BY IIF(ac.address_type_domain_id = 1050, 0, 1), ac.address_clsfn_id INTO :address;
      address_line1 = NULL; address_line2 = NULL; address_line3 = NULL; county = NULL; post_code = NULL; contact = NULL;
      SELECT a.address_line1, a.address_line2, a.address_line3, a.county, a.post_code, a.contact FROM address a
       WHERE a.address_id = :address
        INTO :address_line1, :address_line2, :address_line3, :county, :post_code, :contact;
      contact_name = COALESCE(NULLIF(contact, ''), contact_name);
      FOR SELECT tl.transaction_line_id, tl.vendor_article_id, va.vendor_article_code, pva.vendor_article_code, va.barcode,
                 va.bin_loc_code, COALESCE(tl.description, va.short_description), tl.unit_price, tl.quantity, tl.quantity_price,
                 COALESCE(tl.sale_price, 0) + COALESCE(tl.wrapping_price, 0) + COALESCE(tl.message_price, 0), COALESCE(tl.vat, 0),
                 tl.discount_amount, COALESCE(tl.wrapping_price, 0) + COALESCE(tl.message_price, 0), tl.message_type_domain_id,
                 tl.message_text, d.domain_description
            FROM transaction_line tl
            LEFT JOIN vendor_article va ON va.vendor_article_id = tl.vendor_article_id
            LEFT JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
            LEFT JOIN domain_data d ON d.domain_id = va.vat_code_domain_id
           WHERE tl.transaction_id = :trans_id
           ORDER BY tl.transaction_line_id
            INTO :trans_line_id, :va_id, :vendor_article_code, :supplier_vendor_article_code, :barcode, :bin_loc_code,
                 :short_description, :unit_price, :quantity, :quantity_price, :line_price, :line_vat, :tl_discount_amount,
                 :extras_price, :message_type_domain_id, :message_text, :vat_rate_desc
      DO
      BEGIN
        line_price_net = line_price - IIF(nett_price_mode = 0, line_vat, 0);
        unit_price_net = IIF(COALESCE(quantity, 0) = 0, unit_price, line_price_net / quantity);
        fullpath2 = NULL;
        SELECT FIRST 1 fullpath1 FROM sp_vendor_article_path_lookup(:va_id) ORDER BY vendorarticleid INTO :fullpath2;
        serial_numbers = NULL;
        SELECT serial_numbers FROM sp_trans_line_serial WHERE transaction_line_id = :trans_line_id INTO :serial_numbers;
        SELECT COALESCE(SUM(tls.quantity), 0) FROM transaction_line_status tls
         WHERE tls.transaction_line_id = :trans_line_id AND tls.tran_line_status_type_domain_id >= 5920 INTO :pick_qty;
        quantity_for_pick = COALESCE(quantity, 0) - pick_qty;
        SELECT COALESCE(SUM(sa.qty_in_stock - sa.qty_allocated), 0) FROM sp_stock_availability(:till_site, :va_id, 1, 0) sa INTO :qty_in_stock;
        SUSPEND;
      END
    END
  END
END^

/* Account balances of customers: one row per document charged to account (payment type 5) with
   mode 1, one per payment against the account (negative on-account amounts) with mode 2, aged by
   the document date into the 0-30 ... 121+ day columns. The other arguments filter by customer,
   name pattern (param9, LIKE) and dates; null or -1 means no filter. With no arguments (as the
   SpCustomerList table class reads it) both kinds of rows are listed. */
CREATE PROCEDURE sp_customer_list (param_customer_id INTEGER = NULL, param_name VARCHAR(100) = NULL, param_account_ref VARCHAR(50) = NULL,
  param_post_code VARCHAR(20) = NULL, date_from TIMESTAMP = NULL, date_to TIMESTAMP = NULL, param_site_id INTEGER = -1,
  param_till_id INTEGER = -1, param_pattern VARCHAR(100) = '%', param10 INTEGER = NULL, param11 INTEGER = NULL,
  row_mode INTEGER = NULL, param13 INTEGER = NULL)
RETURNS (customer_id INTEGER, name VARCHAR(100), telephone VARCHAR(50), mobile VARCHAR(50), address_line1 VARCHAR(100),
  address_line2 VARCHAR(100), address_line3 VARCHAR(100), county VARCHAR(100), country VARCHAR(100), post_code VARCHAR(20),
  email_address VARCHAR(100), user_password BLOB SUB_TYPE 0, account_ref VARCHAR(50), bio_id VARCHAR(255),
  web_access_type_domain_id INTEGER, gender VARCHAR(10), dob DATE, marketing_opt_in SMALLINT, marketing_source_domain_id INTEGER,
  credit_limit NUMERIC(15,2), credit_terms_days INTEGER, vat_exempt SMALLINT, vat_number VARCHAR(50), contact VARCHAR(100),
  trans_id INTEGER, trans_date TIMESTAMP, description VARCHAR(50), terms VARCHAR(50), bal_0_30 NUMERIC(15,2),
  bal_31_60 NUMERIC(15,2), bal_61_90 NUMERIC(15,2), bal_91_120 NUMERIC(15,2), bal_121_plus NUMERIC(15,2), debt_age INTEGER,
  total_balance NUMERIC(15,2), overdue_balance NUMERIC(15,2), in_debt_flag SMALLINT, in_credit_flag SMALLINT,
  non_zero_balance_flag SMALLINT, overdue_flag SMALLINT, account_status VARCHAR(20), created_on TIMESTAMP)
AS
DECLARE VARIABLE amount NUMERIC(15,2);
DECLARE VARIABLE address INTEGER;
BEGIN
  FOR SELECT c.customer_id, c.name, c.email_address, c.user_password, c.account_ref, c.bio_id, c.web_access_type_domain_id,
             c.gender, c.dob, c.marketing_opt_in, c.marketing_source_domain_id, c.credit_limit, COALESCE(c.credit_terms_days, 30),
             c.vat_exempt, c.vat_number, th.transaction_id, th.transaction_date, th.created_on, SUM(tp.amount_tendered)
        FROM customer c
        JOIN transaction_hdr th ON th.object_id = c.customer_id
        JOIN transaction_payment tp ON tp.transaction_id = th.transaction_id AND tp.payment_type_id = 5
        LEFT JOIN till ti ON ti.till_id = th.till_id
       WHERE (:param_customer_id IS NULL OR c.customer_id = :param_customer_id)
         AND (:param_name IS NULL OR c.name = :param_name) AND (:param_account_ref IS NULL OR c.account_ref = :param_account_ref)
         AND c.name LIKE COALESCE(:param_pattern, '%')
         AND (:date_from IS NULL OR th.transaction_date >= :date_from) AND (:date_to IS NULL OR th.transaction_date <= :date_to)
         AND (:param_site_id IS NULL OR :param_site_id = -1 OR ti.site_id = :param_site_id)
         AND (:param_till_id IS NULL OR :param_till_id = -1 OR th.till_id = :param_till_id)
       GROUP BY 1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18
        INTO :customer_id, :name, :email_address, :user_password, :account_ref, :bio_id, :web_access_type_domain_id, :gender, :dob,
             :marketing_opt_in, :marketing_source_domain_id, :credit_limit, :credit_terms_days, :vat_exempt, :vat_number,
             :trans_id, :trans_date, :created_on, :amount
  DO
  BEGIN
    IF (row_mode IS NULL OR (row_mode = 1 AND amount >= 0) OR (row_mode = 2 AND amount < 0)) THEN
    BEGIN
      address = NULL;
      SELECT FIRST 1 ac.address_id FROM address_clsfn ac
       WHERE ac.object_id = :trans_id AND ac.address_clsfn_domain_id = 1072 AND ac.address_type_domain_id = 1051 INTO :address;
      IF (address IS NULL) THEN
        SELECT FIRST 1 ac.address_id FROM address_clsfn ac WHERE ac.object_id = :customer_id AND ac.address_clsfn_domain_id = 1071
         ORDER BY IIF(ac.address_type_domain_id = 1050, 0, 1), ac.address_clsfn_id INTO :address;
      SELECT a.telephone, a.mobile, a.address_line1, a.address_line2, a.address_line3, a.county, a.country, a.post_code, a.contact
        FROM address a WHERE a.address_id = :address
        INTO :telephone, :mobile, :address_line1, :address_line2, :address_line3, :county, :country, :post_code, :contact;
      IF (param_post_code IS NULL OR post_code = param_post_code) THEN
      BEGIN
        description = IIF(amount >= 0, 'Invoice', 'Payment');
        terms = credit_terms_days || ' days';
        debt_age = DATEDIFF(DAY FROM trans_date TO CURRENT_TIMESTAMP);
        bal_0_30 = IIF(debt_age <= 30, amount, 0);
        bal_31_60 = IIF(debt_age BETWEEN 31 AND 60, amount, 0);
        bal_61_90 = IIF(debt_age BETWEEN 61 AND 90, amount, 0);
        bal_91_120 = IIF(debt_age BETWEEN 91 AND 120, amount, 0);
        bal_121_plus = IIF(debt_age > 120, amount, 0);
        total_balance = amount;
        overdue_balance = IIF(debt_age > credit_terms_days, amount, 0);
        in_debt_flag = IIF(amount > 0, 1, 0);
        in_credit_flag = IIF(amount < 0, 1, 0);
        non_zero_balance_flag = IIF(amount <> 0, 1, 0);
        overdue_flag = IIF(overdue_balance > 0, 1, 0);
        account_status = IIF(overdue_balance > 0, 'Overdue', IIF(amount > 0, 'In Debt', 'OK'));
        SUSPEND;
      END
    END
  END
END^

/* A customer's account balance (documents charged to account less payments against it) and
   total spend (what its sales documents received). The second argument is accepted and not used. */
CREATE PROCEDURE sp_customer_statement (param_customer_id INTEGER, param_mode INTEGER = 1)
RETURNS (customer_id INTEGER, total_balance NUMERIC(15,2), total_spend NUMERIC(15,2))
AS
BEGIN
  customer_id = param_customer_id;
  SELECT COALESCE(SUM(tp.amount_tendered), 0) FROM transaction_payment tp JOIN transaction_hdr th ON th.transaction_id = tp.transaction_id
   WHERE th.object_id = :param_customer_id AND tp.payment_type_id = 5 INTO :total_balance;
  SELECT COALESCE(SUM(th.total_payment_received - COALESCE(th.change_given, 0)), 0) FROM transaction_hdr th
   WHERE th.object_id = :param_customer_id AND th.transaction_type_domain_id < 1035 AND th.transaction_type_domain_id <> 1031
    INTO :total_spend;
  SUSPEND;
END^

/* Open orders of the customers waiting for articles of the temp_record_list group: lines whose
   status is still "require order" or "order placed" (5900/5905), or that have no status and no
   stock allocated, between the dates at a site and till (-1 for all). */
CREATE PROCEDURE sp_customers_awaiting_products (param_group_id INTEGER, date_from TIMESTAMP, date_to TIMESTAMP, param_site_id INTEGER, param_till_id INTEGER)
RETURNS (receipt_id VARCHAR(20), customer_name VARCHAR(100), address VARCHAR(400), county VARCHAR(100), post_code VARCHAR(20),
  region VARCHAR(255), telephone VARCHAR(50), vendor_article_code VARCHAR(50), short_description VARCHAR(255), quantity NUMERIC(15,2))
AS
DECLARE VARIABLE trans INTEGER;
DECLARE VARIABLE line INTEGER;
DECLARE VARIABLE address_id INTEGER;
BEGIN
  FOR SELECT th.transaction_id, tl.transaction_line_id, c.name, va.vendor_article_code, va.short_description, tl.quantity
        FROM transaction_hdr th
        JOIN transaction_line tl ON tl.transaction_id = th.transaction_id
        JOIN customer c ON c.customer_id = th.object_id
        JOIN vendor_article va ON va.vendor_article_id = tl.vendor_article_id
        JOIN temp_record_list trl ON trl.group_id = :param_group_id AND trl.id = va.vendor_article_id
        LEFT JOIN till ti ON ti.till_id = th.till_id
       WHERE th.transaction_type_domain_id < 1035 AND th.transaction_type_domain_id <> 1031
         AND (:date_from IS NULL OR th.transaction_date >= :date_from) AND (:date_to IS NULL OR th.transaction_date <= :date_to)
         AND (:param_site_id IS NULL OR :param_site_id = -1 OR ti.site_id = :param_site_id)
         AND (:param_till_id IS NULL OR :param_till_id = -1 OR th.till_id = :param_till_id)
         AND NOT EXISTS (SELECT 1 FROM order_tracking ot WHERE ot.transaction_id = th.transaction_id AND ot.order_tracking_type_domain_id >= 100146)
         AND (EXISTS (SELECT 1 FROM transaction_line_status tls WHERE tls.transaction_line_id = tl.transaction_line_id
                      AND tls.tran_line_status_type_domain_id IN (5900, 5905))
              OR NOT EXISTS (SELECT 1 FROM transaction_line_status tls WHERE tls.transaction_line_id = tl.transaction_line_id))
        INTO :trans, :line, :customer_name, :vendor_article_code, :short_description, :quantity
  DO
  BEGIN
    receipt_id = 'R' || trans;
    address_id = NULL;
    SELECT FIRST 1 ac.address_id FROM address_clsfn ac
     WHERE ac.object_id = :trans AND ac.address_clsfn_domain_id = 1072 AND ac.address_type_domain_id = 1052 INTO :address_id;
    IF (address_id IS NULL) THEN
      SELECT FIRST 1 ac.address_id FROM address_clsfn ac JOIN transaction_hdr th ON th.object_id = ac.object_id
       WHERE th.transaction_id = :trans AND ac.address_clsfn_domain_id = 1071
       ORDER BY IIF(ac.address_type_domain_id = 1053, 0, IIF(ac.address_type_domain_id = 1050, 1, 2)), ac.address_clsfn_id INTO :address_id;
    address = NULL; county = NULL; post_code = NULL; region = NULL; telephone = NULL;
    SELECT a.address_line1 || COALESCE(', ' || a.address_line2, '') || COALESCE(', ' || a.address_line3, ''), a.county, a.post_code,
           d.domain_description, COALESCE(a.telephone, a.mobile)
      FROM address a LEFT JOIN domain_data d ON d.domain_id = a.carriage_region_domain_id
     WHERE a.address_id = :address_id INTO :address, :county, :post_code, :region, :telephone;
    SUSPEND;
  END
END^

/* Average customer spend over the last 24 months (year 1 the last 12, month 1 the current one) of
   the articles of a temp_record_list group, at a site and till (-1 for all): per preferred supplier
   (key_mode 1), per category of the group (2, sp_record_category), or for one article of the
   group (3, with param_vendor_article_id above 0) or the whole group (3, with -1). The three report
   procedures below read it. */
CREATE PROCEDURE sp_trans_per_month (param_group_id INTEGER, param_site_id INTEGER, param_till_id INTEGER, key_mode INTEGER,
  param_vendor_article_id INTEGER = -1)
RETURNS (key_id INTEGER, key_desc VARCHAR(255), seq INTEGER,
  year1_num_trans INTEGER, year1_trans_amount NUMERIC(15,2), year1_ave_spend NUMERIC(15,2), year2_num_trans INTEGER,
  year2_trans_amount NUMERIC(15,2), year2_ave_spend NUMERIC(15,2), month1_ave_spend NUMERIC(15,2), month2_ave_spend NUMERIC(15,2),
  month3_ave_spend NUMERIC(15,2), month4_ave_spend NUMERIC(15,2), month5_ave_spend NUMERIC(15,2), month6_ave_spend NUMERIC(15,2),
  month7_ave_spend NUMERIC(15,2), month8_ave_spend NUMERIC(15,2), month9_ave_spend NUMERIC(15,2), month10_ave_spend NUMERIC(15,2),
  month11_ave_spend NUMERIC(15,2), month12_ave_spend NUMERIC(15,2), month13_ave_spend NUMERIC(15,2), month14_ave_spend NUMERIC(15,2),
  month15_ave_spend NUMERIC(15,2), month16_ave_spend NUMERIC(15,2), month17_ave_spend NUMERIC(15,2), month18_ave_spend NUMERIC(15,2),
  month19_ave_spend NUMERIC(15,2), month20_ave_spend NUMERIC(15,2), month21_ave_spend NUMERIC(15,2), month22_ave_spend NUMERIC(15,2),
  month23_ave_spend NUMERIC(15,2), month24_ave_spend NUMERIC(15,2))
AS
BEGIN
  FOR SELECT CASE :key_mode WHEN 1 THEN pva.vendor_id WHEN 2 THEN c.clsfn ELSE IIF(:param_vendor_article_id > 0, x.vendor_article_id, -1) END,
             MIN(trl.seq),
             COUNT(DISTINCT IIF(m BETWEEN 1 AND 12, x.transaction_id, NULL)),
             SUM(IIF(m BETWEEN 1 AND 12, x.revenue, 0)),
             SUM(IIF(m BETWEEN 1 AND 12, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m BETWEEN 1 AND 12, x.transaction_id, NULL)), 0),
             COUNT(DISTINCT IIF(m BETWEEN 13 AND 24, x.transaction_id, NULL)),
             SUM(IIF(m BETWEEN 13 AND 24, x.revenue, 0)),
             SUM(IIF(m BETWEEN 13 AND 24, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m BETWEEN 13 AND 24, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 1, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 1, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 2, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 2, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 3, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 3, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 4, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 4, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 5, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 5, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 6, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 6, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 7, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 7, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 8, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 8, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 9, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 9, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 10, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 10, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 11, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 11, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 12, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 12, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 13, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 13, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 14, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 14, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 15, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 15, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 16, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 16, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 17, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 17, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 18, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 18, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 19, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 19, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 20, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 20, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 21, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 21, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 22, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 22, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 23, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 23, x.transaction_id, NULL)), 0),
             SUM(IIF(m = 24, x.revenue, 0)) / NULLIF(COUNT(DISTINCT IIF(m = 24, x.transaction_id, NULL)), 0)
        FROM (SELECT sl.transaction_id, sl.revenue, sl.vendor_article_id, DATEDIFF(MONTH FROM sl.transaction_date TO CURRENT_TIMESTAMP) + 1 AS m
                FROM sp_sales_lines(DATEADD(-24 MONTH TO CURRENT_TIMESTAMP), CURRENT_TIMESTAMP, :param_site_id, :param_till_id) sl) x
        JOIN temp_record_list trl ON trl.group_id = :param_group_id AND trl.id = x.vendor_article_id
        LEFT JOIN sp_record_category(trl.id, trl.clsfn) c ON 1 = 1
        JOIN vendor_article va ON va.vendor_article_id = x.vendor_article_id
        LEFT JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
       WHERE :key_mode <> 3 OR :param_vendor_article_id IS NULL OR :param_vendor_article_id <= 0 OR x.vendor_article_id = :param_vendor_article_id
       GROUP BY 1
        INTO :key_id, :seq,
             :year1_num_trans, :year1_trans_amount, :year1_ave_spend, :year2_num_trans, :year2_trans_amount, :year2_ave_spend,
             :month1_ave_spend, :month2_ave_spend, :month3_ave_spend, :month4_ave_spend, :month5_ave_spend, :month6_ave_spend,
             :month7_ave_spend, :month8_ave_spend, :month9_ave_spend, :month10_ave_spend, :month11_ave_spend, :month12_ave_spend,
             :month13_ave_spend, :month14_ave_spend, :month15_ave_spend, :month16_ave_spend, :month17_ave_spend, :month18_ave_spend,
             :month19_ave_spend, :month20_ave_spend, :month21_ave_spend, :month22_ave_spend, :month23_ave_spend, :month24_ave_spend
  DO
  BEGIN
    key_desc = (SELECT short_description FROM vendor_article WHERE vendor_article_id = :key_id);
    SUSPEND;
  END
END^

/* Per preferred supplier (vendor_id); the year and month counts are fixed at 2 and 24. */
CREATE PROCEDURE sp_recurse_trans_per_month (param_group_id INTEGER, param_site_id INTEGER, param_till_id INTEGER, num_years INTEGER = 2, num_months INTEGER = 24)
RETURNS (vendor_id INTEGER,
  year1_num_trans INTEGER, year1_trans_amount NUMERIC(15,2), year1_ave_spend NUMERIC(15,2), year2_num_trans INTEGER,
  year2_trans_amount NUMERIC(15,2), year2_ave_spend NUMERIC(15,2), month1_ave_spend NUMERIC(15,2), month2_ave_spend NUMERIC(15,2),
  month3_ave_spend NUMERIC(15,2), month4_ave_spend NUMERIC(15,2), month5_ave_spend NUMERIC(15,2), month6_ave_spend NUMERIC(15,2),
  month7_ave_spend NUMERIC(15,2), month8_ave_spend NUMERIC(15,2), month9_ave_spend NUMERIC(15,2), month10_ave_spend NUMERIC(15,2),
  month11_ave_spend NUMERIC(15,2), month12_ave_spend NUMERIC(15,2), month13_ave_spend NUMERIC(15,2), month14_ave_spend NUMERIC(15,2),
  month15_ave_spend NUMERIC(15,2), month16_ave_spend NUMERIC(15,2), month17_ave_spend NUMERIC(15,2), month18_ave_spend NUMERIC(15,2),
  month19_ave_spend NUMERIC(15,2), month20_ave_spend NUMERIC(15,2), month21_ave_spend NUMERIC(15,2), month22_ave_spend NUMERIC(15,2),
  month23_ave_spend NUMERIC(15,2), month24_ave_spend NUMERIC(15,2))
AS
BEGIN
  FOR SELECT key_id,
             year1_num_trans, year1_trans_amount, year1_ave_spend, year2_num_trans, year2_trans_amount, year2_ave_spend,
             month1_ave_spend, month2_ave_spend, month3_ave_spend, month4_ave_spend, month5_ave_spend, month6_ave_spend,
             month7_ave_spend, month8_ave_spend, month9_ave_spend, month10_ave_spend, month11_ave_spend, month12_ave_spend,
             month13_ave_spend, month14_ave_spend, month15_ave_spend, month16_ave_spend, month17_ave_spend, month18_ave_spend,
             month19_ave_spend, month20_ave_spend, month21_ave_spend, month22_ave_spend, month23_ave_spend, month24_ave_spend
        FROM sp_trans_per_month(:param_group_id, :param_site_id, :param_till_id, 1)
        INTO :vendor_id,
             :year1_num_trans, :year1_trans_amount, :year1_ave_spend, :year2_num_trans, :year2_trans_amount, :year2_ave_spend,
             :month1_ave_spend, :month2_ave_spend, :month3_ave_spend, :month4_ave_spend, :month5_ave_spend, :month6_ave_spend,
             :month7_ave_spend, :month8_ave_spend, :month9_ave_spend, :month10_ave_spend, :month11_ave_spend, :month12_ave_spend,
             :month13_ave_spend, :month14_ave_spend, :month15_ave_spend, :month16_ave_spend, :month17_ave_spend, :month18_ave_spend,
             :month19_ave_spend, :month20_ave_spend, :month21_ave_spend, :month22_ave_spend, :month23_ave_spend, :month24_ave_spend
  DO SUSPEND;
END^

/* Per category of the group. */
CREATE PROCEDURE sp_category_cust_spend (param_site_id INTEGER, param_till_id INTEGER, num_years INTEGER, num_months INTEGER, param_group_id INTEGER)
RETURNS (short_description VARCHAR(255), seq INTEGER,
  year1_num_trans INTEGER, year1_trans_amount NUMERIC(15,2), year1_ave_spend NUMERIC(15,2), year2_num_trans INTEGER,
  year2_trans_amount NUMERIC(15,2), year2_ave_spend NUMERIC(15,2), month1_ave_spend NUMERIC(15,2), month2_ave_spend NUMERIC(15,2),
  month3_ave_spend NUMERIC(15,2), month4_ave_spend NUMERIC(15,2), month5_ave_spend NUMERIC(15,2), month6_ave_spend NUMERIC(15,2),
  month7_ave_spend NUMERIC(15,2), month8_ave_spend NUMERIC(15,2), month9_ave_spend NUMERIC(15,2), month10_ave_spend NUMERIC(15,2),
  month11_ave_spend NUMERIC(15,2), month12_ave_spend NUMERIC(15,2), month13_ave_spend NUMERIC(15,2), month14_ave_spend NUMERIC(15,2),
  month15_ave_spend NUMERIC(15,2), month16_ave_spend NUMERIC(15,2), month17_ave_spend NUMERIC(15,2), month18_ave_spend NUMERIC(15,2),
  month19_ave_spend NUMERIC(15,2), month20_ave_spend NUMERIC(15,2), month21_ave_spend NUMERIC(15,2), month22_ave_spend NUMERIC(15,2),
  month23_ave_spend NUMERIC(15,2), month24_ave_spend NUMERIC(15,2))
AS
BEGIN
  FOR SELECT key_desc, seq,
             year1_num_trans, year1_trans_amount, year1_ave_spend, year2_num_trans, year2_trans_amount, year2_ave_spend,
             month1_ave_spend, month2_ave_spend, month3_ave_spend, month4_ave_spend, month5_ave_spend, month6_ave_spend,
             month7_ave_spend, month8_ave_spend, month9_ave_spend, month10_ave_spend, month11_ave_spend, month12_ave_spend,
             month13_ave_spend, month14_ave_spend, month15_ave_spend, month16_ave_spend, month17_ave_spend, month18_ave_spend,
             month19_ave_spend, month20_ave_spend, month21_ave_spend, month22_ave_spend, month23_ave_spend, month24_ave_spend
        FROM sp_trans_per_month(:param_group_id, :param_site_id, :param_till_id, 2)
        INTO :short_description, :seq,
             :year1_num_trans, :year1_trans_amount, :year1_ave_spend, :year2_num_trans, :year2_trans_amount, :year2_ave_spend,
             :month1_ave_spend, :month2_ave_spend, :month3_ave_spend, :month4_ave_spend, :month5_ave_spend, :month6_ave_spend,
             :month7_ave_spend, :month8_ave_spend, :month9_ave_spend, :month10_ave_spend, :month11_ave_spend, :month12_ave_spend,
             :month13_ave_spend, :month14_ave_spend, :month15_ave_spend, :month16_ave_spend, :month17_ave_spend, :month18_ave_spend,
             :month19_ave_spend, :month20_ave_spend, :month21_ave_spend, :month22_ave_spend, :month23_ave_spend, :month24_ave_spend
  DO SUSPEND;
END^

/* For one article of the group, or with -1 one total row for the whole group. */
CREATE PROCEDURE sp_article_trans_per_month (param_vendor_article_id INTEGER, param_site_id INTEGER, param_till_id INTEGER, num_years INTEGER, num_months INTEGER, param_group_id INTEGER)
RETURNS (vendor_article_id INTEGER,
  year1_num_trans INTEGER, year1_trans_amount NUMERIC(15,2), year1_ave_spend NUMERIC(15,2), year2_num_trans INTEGER,
  year2_trans_amount NUMERIC(15,2), year2_ave_spend NUMERIC(15,2), month1_ave_spend NUMERIC(15,2), month2_ave_spend NUMERIC(15,2),
  month3_ave_spend NUMERIC(15,2), month4_ave_spend NUMERIC(15,2), month5_ave_spend NUMERIC(15,2), month6_ave_spend NUMERIC(15,2),
  month7_ave_spend NUMERIC(15,2), month8_ave_spend NUMERIC(15,2), month9_ave_spend NUMERIC(15,2), month10_ave_spend NUMERIC(15,2),
  month11_ave_spend NUMERIC(15,2), month12_ave_spend NUMERIC(15,2), month13_ave_spend NUMERIC(15,2), month14_ave_spend NUMERIC(15,2),
  month15_ave_spend NUMERIC(15,2), month16_ave_spend NUMERIC(15,2), month17_ave_spend NUMERIC(15,2), month18_ave_spend NUMERIC(15,2),
  month19_ave_spend NUMERIC(15,2), month20_ave_spend NUMERIC(15,2), month21_ave_spend NUMERIC(15,2), month22_ave_spend NUMERIC(15,2),
  month23_ave_spend NUMERIC(15,2), month24_ave_spend NUMERIC(15,2))
AS
BEGIN
  FOR SELECT key_id,
             year1_num_trans, year1_trans_amount, year1_ave_spend, year2_num_trans, year2_trans_amount, year2_ave_spend,
             month1_ave_spend, month2_ave_spend, month3_ave_spend, month4_ave_spend, month5_ave_spend, month6_ave_spend,
             month7_ave_spend, month8_ave_spend, month9_ave_spend, month10_ave_spend, month11_ave_spend, month12_ave_spend,
             month13_ave_spend, month14_ave_spend, month15_ave_spend, month16_ave_spend, month17_ave_spend, month18_ave_spend,
             month19_ave_spend, month20_ave_spend, month21_ave_spend, month22_ave_spend, month23_ave_spend, month24_ave_spend
        FROM sp_trans_per_month(:param_group_id, :param_site_id, :param_till_id, 3, :param_vendor_article_id)
        INTO :vendor_article_id,
             :year1_num_trans, :year1_trans_amount, :year1_ave_spend, :year2_num_trans, :year2_trans_amount, :year2_ave_spend,
             :month1_ave_spend, :month2_ave_spend, :month3_ave_spend, :month4_ave_spend, :month5_ave_spend, :month6_ave_spend,
             :month7_ave_spend, :month8_ave_spend, :month9_ave_spend, :month10_ave_spend, :month11_ave_spend, :month12_ave_spend,
             :month13_ave_spend, :month14_ave_spend, :month15_ave_spend, :month16_ave_spend, :month17_ave_spend, :month18_ave_spend,
             :month19_ave_spend, :month20_ave_spend, :month21_ave_spend, :month22_ave_spend, :month23_ave_spend, :month24_ave_spend
  DO SUSPEND;
END^

/* League tables over the sales between two dates of the articles of a temp_record_list group.
   The shared measures: items sold, revenue with and without VAT, purchase cost, gross profit
   (revenue less cost), scheme and other discounts, the days in stock within the period (from the
   later of the period start and the article's creation), sales and gross profit per such day, and
   the row's share of the period's gross profit. Mode 1 of the article table groups by the tags of
   the tag set tag_list_id instead (vendor_article_code holds the set, description the tag). */
CREATE PROCEDURE sp_article_league_table (param_group_id INTEGER, date_from TIMESTAMP, date_to TIMESTAMP, param_site_id INTEGER,
  param_till_id INTEGER, param_mode INTEGER = 0, tag_list_id INTEGER = NULL)
RETURNS (vendor_article_id INTEGER, vendor_article_code VARCHAR(255), supplier_vendor_article_code VARCHAR(50), description VARCHAR(1000),
  items_sold NUMERIC(15,2), sales_revenue_vat NUMERIC(15,2), sales_revenue NUMERIC(15,2), total_purchase_cost NUMERIC(15,2),
  gross_profit NUMERIC(15,2), total_scheme_discount NUMERIC(15,2), total_other_discount NUMERIC(15,2), num_days_in_stock INTEGER,
  sale_frequency NUMERIC(15,4), gross_profit_per_day NUMERIC(15,2), perc_share_of_profit NUMERIC(15,2),
  total_gross_profit_for_period NUMERIC(15,2), seq INTEGER)
AS
DECLARE VARIABLE created TIMESTAMP;
DECLARE VARIABLE tag_set VARCHAR(255);
DECLARE VARIABLE tag VARCHAR(255);
BEGIN
  SELECT SUM(sl.revenue - sl.purchase_cost) FROM sp_sales_lines(:date_from, :date_to, :param_site_id, :param_till_id) sl
    JOIN temp_record_list trl ON trl.group_id = :param_group_id AND trl.id = sl.vendor_article_id
    INTO :total_gross_profit_for_period;
  FOR SELECT sl.vendor_article_id, MIN(trl.seq), SUM(sl.quantity), SUM(sl.revenue_vat), SUM(sl.revenue), SUM(sl.purchase_cost),
             SUM(sl.scheme_discount), SUM(sl.other_discount)
        FROM sp_sales_lines(:date_from, :date_to, :param_site_id, :param_till_id) sl
        JOIN temp_record_list trl ON trl.group_id = :param_group_id AND trl.id = sl.vendor_article_id
       GROUP BY sl.vendor_article_id
        INTO :vendor_article_id, :seq, :items_sold, :sales_revenue_vat, :sales_revenue, :total_purchase_cost,
             :total_scheme_discount, :total_other_discount
  DO
  BEGIN
    SELECT va.vendor_article_code, pva.vendor_article_code, COALESCE(va.short_description, va.description), va.created_on
      FROM vendor_article va LEFT JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
     WHERE va.vendor_article_id = :vendor_article_id
      INTO :vendor_article_code, :supplier_vendor_article_code, :description, :created;
    gross_profit = sales_revenue - total_purchase_cost;
    num_days_in_stock = MAXVALUE(1, DATEDIFF(DAY FROM MAXVALUE(COALESCE(date_from, created, CURRENT_TIMESTAMP), COALESCE(created, date_from, CURRENT_TIMESTAMP))
                                                   TO COALESCE(date_to, CURRENT_TIMESTAMP)));
    sale_frequency = items_sold / num_days_in_stock;
    gross_profit_per_day = gross_profit / num_days_in_stock;
    perc_share_of_profit = IIF(COALESCE(total_gross_profit_for_period, 0) = 0, 0, gross_profit / total_gross_profit_for_period * 100);
    IF (COALESCE(param_mode, 0) = 0) THEN SUSPEND;
    ELSE
      FOR SELECT lch.description, lc.description FROM list_class_clsfn lcc
            JOIN list_class lc ON lc.list_class_id = lcc.list_class_id
            JOIN list_class_hdr lch ON lch.list_class_hdr_id = lc.list_class_hdr_id
           WHERE lcc.object_id = :vendor_article_id
             AND (:tag_list_id IS NULL OR :tag_list_id <= 0 OR lch.list_class_hdr_id = :tag_list_id)
            INTO :tag_set, :tag
      DO
      BEGIN
        vendor_article_code = tag_set;
        description = tag;
        SUSPEND;
      END
  END
END^

/* The same measures per category of the group (sp_record_category). */
CREATE PROCEDURE sp_category_league_table (param_group_id INTEGER, date_from TIMESTAMP, date_to TIMESTAMP, param_site_id INTEGER, param_till_id INTEGER)
RETURNS (clsfn_id INTEGER, clsfn_desc VARCHAR(255), seq INTEGER, items_sold NUMERIC(15,2), sales_revenue_vat NUMERIC(15,2),
  sales_revenue NUMERIC(15,2), total_purchase_cost NUMERIC(15,2), gross_profit NUMERIC(15,2), total_scheme_discount NUMERIC(15,2),
  total_other_discount NUMERIC(15,2), num_days_in_stock INTEGER, sale_frequency NUMERIC(15,4), gross_profit_per_day NUMERIC(15,2),
  perc_share_of_profit NUMERIC(15,2))
AS
DECLARE VARIABLE total_gp NUMERIC(15,2);
BEGIN
  SELECT SUM(sl.revenue - sl.purchase_cost) FROM sp_sales_lines(:date_from, :date_to, :param_site_id, :param_till_id) sl
    JOIN temp_record_list trl ON trl.group_id = :param_group_id AND trl.id = sl.vendor_article_id
    INTO :total_gp;
  num_days_in_stock = MAXVALUE(1, DATEDIFF(DAY FROM COALESCE(date_from, CURRENT_TIMESTAMP) TO COALESCE(date_to, CURRENT_TIMESTAMP)));
  FOR SELECT c.clsfn, MIN(trl.seq), SUM(sl.quantity), SUM(sl.revenue_vat), SUM(sl.revenue), SUM(sl.purchase_cost),
             SUM(sl.scheme_discount), SUM(sl.other_discount)
        FROM sp_sales_lines(:date_from, :date_to, :param_site_id, :param_till_id) sl
        JOIN temp_record_list trl ON trl.group_id = :param_group_id AND trl.id = sl.vendor_article_id
        LEFT JOIN sp_record_category(trl.id, trl.clsfn) c ON 1 = 1
       GROUP BY c.clsfn
        INTO :clsfn_id, :seq, :items_sold, :sales_revenue_vat, :sales_revenue, :total_purchase_cost, :total_scheme_discount, :total_other_discount
  DO
  BEGIN
    clsfn_desc = (SELECT short_description FROM vendor_article WHERE vendor_article_id = :clsfn_id);
    gross_profit = sales_revenue - total_purchase_cost;
    sale_frequency = items_sold / num_days_in_stock;
    gross_profit_per_day = gross_profit / num_days_in_stock;
    perc_share_of_profit = IIF(COALESCE(total_gp, 0) = 0, 0, gross_profit / total_gp * 100);
    SUSPEND;
  END
END^

/* The same measures per supplier: by the preferred supplier of the group's articles, or, in
   sp_sup_supplier_league_table, for the suppliers that make up the group. */
CREATE PROCEDURE sp_supplier_league_table (param_group_id INTEGER, date_from TIMESTAMP, date_to TIMESTAMP, param_site_id INTEGER,
  param_till_id INTEGER, suppliers_in_group INTEGER = 0)
RETURNS (vendor_id INTEGER, vendor_code VARCHAR(50), vendor_description VARCHAR(255), items_sold NUMERIC(15,2),
  sales_revenue_vat NUMERIC(15,2), sales_revenue NUMERIC(15,2), total_purchase_cost NUMERIC(15,2), gross_profit NUMERIC(15,2),
  total_scheme_discount NUMERIC(15,2), total_other_discount NUMERIC(15,2), num_days_in_stock INTEGER, sale_frequency NUMERIC(15,4),
  gross_profit_per_day NUMERIC(15,2), perc_share_of_profit NUMERIC(15,2))
AS
DECLARE VARIABLE total_gp NUMERIC(15,2);
BEGIN
  num_days_in_stock = MAXVALUE(1, DATEDIFF(DAY FROM COALESCE(date_from, CURRENT_TIMESTAMP) TO COALESCE(date_to, CURRENT_TIMESTAMP)));
  SELECT SUM(sl.revenue - sl.purchase_cost) FROM sp_sales_lines(:date_from, :date_to, :param_site_id, :param_till_id) sl
    JOIN vendor_article va ON va.vendor_article_id = sl.vendor_article_id
    JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
   WHERE EXISTS (SELECT 1 FROM temp_record_list trl WHERE trl.group_id = :param_group_id
                 AND trl.id = IIF(:suppliers_in_group = 1, pva.vendor_id, sl.vendor_article_id))
    INTO :total_gp;
  FOR SELECT pva.vendor_id, SUM(sl.quantity), SUM(sl.revenue_vat), SUM(sl.revenue), SUM(sl.purchase_cost),
             SUM(sl.scheme_discount), SUM(sl.other_discount)
        FROM sp_sales_lines(:date_from, :date_to, :param_site_id, :param_till_id) sl
        JOIN vendor_article va ON va.vendor_article_id = sl.vendor_article_id
        JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
       WHERE EXISTS (SELECT 1 FROM temp_record_list trl WHERE trl.group_id = :param_group_id
                     AND trl.id = IIF(:suppliers_in_group = 1, pva.vendor_id, sl.vendor_article_id))
       GROUP BY pva.vendor_id
        INTO :vendor_id, :items_sold, :sales_revenue_vat, :sales_revenue, :total_purchase_cost, :total_scheme_discount, :total_other_discount
  DO
  BEGIN
    SELECT vendor_code, vendor_description FROM vendor WHERE vendor_id = :vendor_id INTO :vendor_code, :vendor_description;
    gross_profit = sales_revenue - total_purchase_cost;
    sale_frequency = items_sold / num_days_in_stock;
    gross_profit_per_day = gross_profit / num_days_in_stock;
    perc_share_of_profit = IIF(COALESCE(total_gp, 0) = 0, 0, gross_profit / total_gp * 100);
    SUSPEND;
  END
END^

CREATE PROCEDURE sp_sup_supplier_league_table (param_group_id INTEGER, date_from TIMESTAMP, date_to TIMESTAMP, param_site_id INTEGER, param_till_id INTEGER)
RETURNS (vendor_id INTEGER, vendor_code VARCHAR(50), vendor_description VARCHAR(255), items_sold NUMERIC(15,2),
  sales_revenue_vat NUMERIC(15,2), sales_revenue NUMERIC(15,2), total_purchase_cost NUMERIC(15,2), gross_profit NUMERIC(15,2),
  total_scheme_discount NUMERIC(15,2), total_other_discount NUMERIC(15,2), num_days_in_stock INTEGER, sale_frequency NUMERIC(15,4),
  gross_profit_per_day NUMERIC(15,2), perc_share_of_profit NUMERIC(15,2))
AS
BEGIN
  FOR SELECT vendor_id, vendor_code, vendor_description, items_sold, sales_revenue_vat, sales_revenue, total_purchase_cost, gross_profit,
             total_scheme_discount, total_other_discount, num_days_in_stock, sale_frequency, gross_profit_per_day, perc_share_of_profit
        FROM sp_supplier_league_table(:param_group_id, :date_from, :date_to, :param_site_id, :param_till_id, 1)
        INTO :vendor_id, :vendor_code, :vendor_description, :items_sold, :sales_revenue_vat, :sales_revenue, :total_purchase_cost,
             :gross_profit, :total_scheme_discount, :total_other_discount, :num_days_in_stock, :sale_frequency, :gross_profit_per_day,
             :perc_share_of_profit
  DO SUSPEND;
END^

/* Stock value per category of the group at a site (-1 or null for all): quantity in stock, its
   purchase value (the preferred supplier's price) and sales value (our price, which includes VAT),
   each with and without VAT at the article's VAT rate. The date is accepted and not used: the
   value is the current one. */
CREATE PROCEDURE sp_category_stock_holding (param_group_id INTEGER, as_at TIMESTAMP, param_site_id INTEGER)
RETURNS (clsfn_id INTEGER, clsfn_desc VARCHAR(255), seq INTEGER, qty_in_stock NUMERIC(15,2), purchase_price NUMERIC(15,2),
  purchase_price_vat NUMERIC(15,2), sales_price NUMERIC(15,2), sales_price_vat NUMERIC(15,2))
AS
BEGIN
  FOR SELECT c.clsfn, MIN(trl.seq), SUM(vas.quantity),
             SUM(vas.quantity * COALESCE(pva.price, 0)),
             SUM(vas.quantity * COALESCE(pva.price, 0) * (100 + COALESCE(d.domain_value, 0)) / 100),
             SUM(vas.quantity * COALESCE(vas.price, va.price, 0) * 100 / (100 + COALESCE(d.domain_value, 0))),
             SUM(vas.quantity * COALESCE(vas.price, va.price, 0))
        FROM temp_record_list trl
        LEFT JOIN sp_record_category(trl.id, trl.clsfn) c ON 1 = 1
        JOIN vendor_article va ON va.vendor_article_id = trl.id
        JOIN vendor_article_site vas ON vas.vendor_article_id = va.vendor_article_id
             AND (:param_site_id IS NULL OR :param_site_id = -1 OR vas.site_id = :param_site_id)
        LEFT JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
        LEFT JOIN domain_data d ON d.domain_id = va.vat_code_domain_id
       WHERE trl.group_id = :param_group_id
       GROUP BY c.clsfn
        INTO :clsfn_id, :seq, :qty_in_stock, :purchase_price, :purchase_price_vat, :sales_price, :sales_price_vat
  DO
  BEGIN
    clsfn_desc = (SELECT short_description FROM vendor_article WHERE vendor_article_id = :clsfn_id);
    SUSPEND;
  END
END^

/* Replenishment figures per article of the group (vendor_id is the preferred supplier): stock and
   reorder level at the site, pack size, sales in the period (total, per day, gross profit per day,
   share of profit), days until the reorder level is reached, our and the supplier's codes and
   prices, and the quantities sold (MONTHn_SALES) and bought on purchase documents
   (MONTHn_PURCHASES) in each of the last 15 calendar months, month 1 being the one of date_to. */
CREATE PROCEDURE sp_replen_purch_sale_history (param_group_id INTEGER, date_from TIMESTAMP, date_to TIMESTAMP, param_site_id INTEGER, param_till_id INTEGER)
RETURNS (vendor_article_id INTEGER, vendor_id INTEGER, replenish SMALLINT, our_code VARCHAR(50), our_full_description VARCHAR(255),
  our_price NUMERIC(15,2), your_code VARCHAR(50), your_group_code VARCHAR(50), your_barcode VARCHAR(50), your_reorder_code VARCHAR(50),
  your_price NUMERIC(15,2), markup NUMERIC(15,2), quantity NUMERIC(15,2), reorder_level NUMERIC(15,2), max_order_level NUMERIC(15,2),
  min_qty_per_pack NUMERIC(15,2), total_sold NUMERIC(15,2), sale_span_days INTEGER, sale_frequency NUMERIC(15,4),
  gross_profit_per_day NUMERIC(15,2), perc_share_of_profit NUMERIC(15,2), days_until_min_level INTEGER,
  month1_sales NUMERIC(15,2), month2_sales NUMERIC(15,2), month3_sales NUMERIC(15,2), month4_sales NUMERIC(15,2), month5_sales NUMERIC(15,2),
  month6_sales NUMERIC(15,2), month7_sales NUMERIC(15,2), month8_sales NUMERIC(15,2), month9_sales NUMERIC(15,2), month10_sales NUMERIC(15,2),
  month11_sales NUMERIC(15,2), month12_sales NUMERIC(15,2), month13_sales NUMERIC(15,2), month14_sales NUMERIC(15,2), month15_sales NUMERIC(15,2),
  month1_purchases NUMERIC(15,2), month2_purchases NUMERIC(15,2), month3_purchases NUMERIC(15,2), month4_purchases NUMERIC(15,2),
  month5_purchases NUMERIC(15,2), month6_purchases NUMERIC(15,2), month7_purchases NUMERIC(15,2), month8_purchases NUMERIC(15,2),
  month9_purchases NUMERIC(15,2), month10_purchases NUMERIC(15,2), month11_purchases NUMERIC(15,2), month12_purchases NUMERIC(15,2),
  month13_purchases NUMERIC(15,2), month14_purchases NUMERIC(15,2), month15_purchases NUMERIC(15,2))
AS
DECLARE VARIABLE gp NUMERIC(15,2);
DECLARE VARIABLE total_gp NUMERIC(15,2);
DECLARE VARIABLE upto TIMESTAMP;
BEGIN
  upto = COALESCE(date_to, CURRENT_TIMESTAMP);
  sale_span_days = MAXVALUE(1, DATEDIFF(DAY FROM COALESCE(date_from, upto) TO upto));
  SELECT SUM(sl.revenue - sl.purchase_cost) FROM sp_sales_lines(:date_from, :upto, :param_site_id, :param_till_id) sl
    JOIN temp_record_list trl ON trl.group_id = :param_group_id AND trl.id = sl.vendor_article_id
    INTO :total_gp;
  FOR SELECT va.vendor_article_id, pva.vendor_id, COALESCE(vas.replenish, va.replenish, 0), va.vendor_article_code,
             va.short_description, COALESCE(vas.price, va.price), pva.vendor_article_code, pva.group_code, pva.barcode,
             pva.reorder_code, pva.price, COALESCE(vas.quantity, 0), COALESCE(vas.reorder_level, va.reorder_level, 0),
             COALESCE(vas.max_order_level, va.max_order_level, 0), pva.min_qty_per_pack
        FROM temp_record_list trl
        JOIN vendor_article va ON va.vendor_article_id = trl.id
        JOIN article a ON a.article_id = va.article_id AND a.article_type_domain_id IN (1010, 1016)
        LEFT JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
        LEFT JOIN vendor_article_site vas ON vas.vendor_article_id = va.vendor_article_id AND vas.site_id = :param_site_id
       WHERE trl.group_id = :param_group_id
       ORDER BY trl.seq
        INTO :vendor_article_id, :vendor_id, :replenish, :our_code, :our_full_description, :our_price, :your_code, :your_group_code,
             :your_barcode, :your_reorder_code, :your_price, :quantity, :reorder_level, :max_order_level, :min_qty_per_pack
  DO
  BEGIN
    SELECT COALESCE(SUM(sl.quantity), 0), COALESCE(SUM(sl.revenue - sl.purchase_cost), 0)
      FROM sp_sales_lines(:date_from, :upto, :param_site_id, :param_till_id) sl WHERE sl.vendor_article_id = :vendor_article_id
      INTO :total_sold, :gp;
    sale_frequency = total_sold / sale_span_days;
    gross_profit_per_day = gp / sale_span_days;
    perc_share_of_profit = IIF(COALESCE(total_gp, 0) = 0, 0, gp / total_gp * 100);
    markup = IIF(COALESCE(your_price, 0) = 0, 0, our_price / your_price);
    days_until_min_level = IIF(sale_frequency > 0, (quantity - reorder_level) / sale_frequency, 9999);
    SELECT SUM(IIF(m = 1, q, 0)), SUM(IIF(m = 2, q, 0)), SUM(IIF(m = 3, q, 0)), SUM(IIF(m = 4, q, 0)), SUM(IIF(m = 5, q, 0)),
           SUM(IIF(m = 6, q, 0)), SUM(IIF(m = 7, q, 0)), SUM(IIF(m = 8, q, 0)), SUM(IIF(m = 9, q, 0)), SUM(IIF(m = 10, q, 0)),
           SUM(IIF(m = 11, q, 0)), SUM(IIF(m = 12, q, 0)), SUM(IIF(m = 13, q, 0)), SUM(IIF(m = 14, q, 0)), SUM(IIF(m = 15, q, 0))
      FROM (SELECT sl.quantity q, DATEDIFF(MONTH FROM sl.transaction_date TO :upto) + 1 m
              FROM sp_sales_lines(DATEADD(-15 MONTH TO :upto), :upto, :param_site_id, :param_till_id) sl
             WHERE sl.vendor_article_id = :vendor_article_id)
      INTO :month1_sales, :month2_sales, :month3_sales, :month4_sales, :month5_sales, :month6_sales, :month7_sales, :month8_sales,
           :month9_sales, :month10_sales, :month11_sales, :month12_sales, :month13_sales, :month14_sales, :month15_sales;
    SELECT SUM(IIF(m = 1, q, 0)), SUM(IIF(m = 2, q, 0)), SUM(IIF(m = 3, q, 0)), SUM(IIF(m = 4, q, 0)), SUM(IIF(m = 5, q, 0)),
           SUM(IIF(m = 6, q, 0)), SUM(IIF(m = 7, q, 0)), SUM(IIF(m = 8, q, 0)), SUM(IIF(m = 9, q, 0)), SUM(IIF(m = 10, q, 0)),
           SUM(IIF(m = 11, q, 0)), SUM(IIF(m = 12, q, 0)), SUM(IIF(m = 13, q, 0)), SUM(IIF(m = 14, q, 0)), SUM(IIF(m = 15, q, 0))
      FROM (SELECT tl.quantity q, DATEDIFF(MONTH FROM th.transaction_date TO :upto) + 1 m
              FROM transaction_line tl JOIN transaction_hdr th ON th.transaction_id = tl.transaction_id
              LEFT JOIN till ti ON ti.till_id = th.till_id
             WHERE tl.vendor_article_id = :vendor_article_id AND th.transaction_type_domain_id = 1035
               AND th.transaction_date BETWEEN DATEADD(-15 MONTH TO :upto) AND :upto
               AND (:param_site_id IS NULL OR :param_site_id = -1 OR ti.site_id = :param_site_id))
      INTO :month1_purchases, :month2_purchases, :month3_purchases, :month4_purchases, :month5_purchases, :month6_purchases,
           :month7_purchases, :month8_purchases, :month9_purchases, :month10_purchases, :month11_purchases, :month12_purchases,
           :month13_purchases, :month14_purchases, :month15_purchases;
    month1_sales = COALESCE(month1_sales, 0); month2_sales = COALESCE(month2_sales, 0); month3_sales = COALESCE(month3_sales, 0);
    month4_sales = COALESCE(month4_sales, 0); month5_sales = COALESCE(month5_sales, 0); month6_sales = COALESCE(month6_sales, 0);
    SUSPEND;
  END
END^

/* Reorder estimates per article of the group from the replenishment figures: whether the article
   is replenished (total_active_items, total_active_replen_items), whether it is at its reorder
   level now or will be in 7, 31, 61 or 91 days at its sales rate, missing pack sizes or prices,
   the quantity needed to reach the maximum level (required_order_qty_min_max) and to cover the
   next 1 to 6 months of sales (required_order_qty_N_month, rounded up to whole packs) and the
   value of the latter at the supplier's price. The last argument is accepted and not used. */
CREATE PROCEDURE sp_replen_est_reorder (param_group_id INTEGER, date_from TIMESTAMP, date_to TIMESTAMP, param_site_id INTEGER,
  param_till_id INTEGER, param_flag INTEGER = 0)
RETURNS (vendor_article_id INTEGER, vendor_id INTEGER, our_code VARCHAR(50), our_description VARCHAR(255), your_code VARCHAR(50),
  your_group_code VARCHAR(50), your_reorder_code VARCHAR(50), your_price NUMERIC(15,2), quantity NUMERIC(15,2),
  min_qty_per_pack NUMERIC(15,2), sale_frequency NUMERIC(15,4), gross_profit_per_day NUMERIC(15,2), total_active_items INTEGER,
  total_active_replen_items INTEGER, reorder_level_now INTEGER, reorder_level_7_days INTEGER, reorder_level_31_days INTEGER,
  reorder_level_61_days INTEGER, reorder_level_91_days INTEGER, items_with_no_min_pack_qty INTEGER, items_with_no_purchase_price INTEGER,
  required_order_qty_min_max NUMERIC(15,2), required_order_qty_1_month NUMERIC(15,2), required_order_qty_2_month NUMERIC(15,2),
  required_order_qty_3_month NUMERIC(15,2), required_order_qty_4_month NUMERIC(15,2), required_order_qty_5_month NUMERIC(15,2),
  required_order_qty_6_month NUMERIC(15,2), est_order_value_1_month NUMERIC(15,2), est_order_value_2_month NUMERIC(15,2),
  est_order_value_3_month NUMERIC(15,2), est_order_value_4_month NUMERIC(15,2), est_order_value_5_month NUMERIC(15,2),
  est_order_value_6_month NUMERIC(15,2))
AS
DECLARE VARIABLE replenish SMALLINT;
DECLARE VARIABLE reorder_level NUMERIC(15,2);
DECLARE VARIABLE max_order_level NUMERIC(15,2);
DECLARE VARIABLE pack NUMERIC(15,2);
DECLARE VARIABLE n INTEGER;
DECLARE VARIABLE need NUMERIC(15,2);
BEGIN
  FOR SELECT vendor_article_id, vendor_id, our_code, our_full_description, your_code, your_group_code, your_reorder_code, your_price,
             quantity, min_qty_per_pack, sale_frequency, gross_profit_per_day, replenish, reorder_level, max_order_level
        FROM sp_replen_purch_sale_history(:param_group_id, :date_from, :date_to, :param_site_id, :param_till_id)
        INTO :vendor_article_id, :vendor_id, :our_code, :our_description, :your_code, :your_group_code, :your_reorder_code, :your_price,
             :quantity, :min_qty_per_pack, :sale_frequency, :gross_profit_per_day, :replenish, :reorder_level, :max_order_level
  DO
  BEGIN
    total_active_items = IIF(replenish > 0, 1, 0);
    total_active_replen_items = IIF(replenish = 1, 1, 0);
    reorder_level_now = IIF(quantity <= reorder_level, 1, 0);
    reorder_level_7_days = IIF(quantity - sale_frequency * 7 <= reorder_level, 1, 0);
    reorder_level_31_days = IIF(quantity - sale_frequency * 31 <= reorder_level, 1, 0);
    reorder_level_61_days = IIF(quantity - sale_frequency * 61 <= reorder_level, 1, 0);
    reorder_level_91_days = IIF(quantity - sale_frequency * 91 <= reorder_level, 1, 0);
    items_with_no_min_pack_qty = IIF(COALESCE(min_qty_per_pack, 0) = 0, 1, 0);
    items_with_no_purchase_price = IIF(COALESCE(your_price, 0) = 0, 1, 0);
    pack = IIF(COALESCE(min_qty_per_pack, 0) > 0, min_qty_per_pack, 1);
    required_order_qty_min_max = IIF(quantity <= reorder_level AND max_order_level > quantity,
                                     CEILING((max_order_level - quantity) / pack) * pack, 0);
    n = 1;
    WHILE (n <= 6) DO
    BEGIN
      need = sale_frequency * 30 * n + reorder_level - quantity;
      need = IIF(need > 0, CEILING(need / pack) * pack, 0);
      IF (n = 1) THEN required_order_qty_1_month = need;
      IF (n = 2) THEN required_order_qty_2_month = need;
      IF (n = 3) THEN required_order_qty_3_month = need;
      IF (n = 4) THEN required_order_qty_4_month = need;
      IF (n = 5) THEN required_order_qty_5_month = need;
      IF (n = 6) THEN required_order_qty_6_month = need;
      n = n + 1;
    END
    est_order_value_1_month = required_order_qty_1_month * COALESCE(your_price, 0);
    est_order_value_2_month = required_order_qty_2_month * COALESCE(your_price, 0);
    est_order_value_3_month = required_order_qty_3_month * COALESCE(your_price, 0);
    est_order_value_4_month = required_order_qty_4_month * COALESCE(your_price, 0);
    est_order_value_5_month = required_order_qty_5_month * COALESCE(your_price, 0);
    est_order_value_6_month = required_order_qty_6_month * COALESCE(your_price, 0);
    SUSPEND;
  END
END^

/* What to order from suppliers for customer orders: lines of sales documents between the dates
   at a site and till (-1 for all) still waiting for an order (line status 5900, or no status),
   optionally of one supplier (param_vendor_id above 0) or one document (param_trans_id above 0),
   summed per article with the supplier's name, address (1070/1050) and codes. */
CREATE PROCEDURE sp_non_stock_order (date_from TIMESTAMP, date_to TIMESTAMP, param_site_id INTEGER, param_till_id INTEGER,
  param_vendor_id INTEGER = -1, param_trans_id INTEGER = -1)
RETURNS (vendor_id INTEGER, vendor_description VARCHAR(255), address_line1 VARCHAR(100), address_line2 VARCHAR(100),
  address_line3 VARCHAR(100), county VARCHAR(100), post_code VARCHAR(20), account_ref VARCHAR(50), vendor_article_code VARCHAR(50),
  group_code VARCHAR(50), supplier_vendor_article_code VARCHAR(50), reorder_code VARCHAR(50), short_description VARCHAR(255),
  min_qty_per_pack NUMERIC(15,2), order_quantity NUMERIC(15,2), supplier_price NUMERIC(15,2))
AS
BEGIN
  FOR SELECT v.vendor_id, v.vendor_description, v.account_ref, va.vendor_article_code, pva.group_code, pva.vendor_article_code,
             pva.reorder_code, va.short_description, pva.min_qty_per_pack, SUM(tl.quantity), pva.price
        FROM transaction_hdr th
        JOIN transaction_line tl ON tl.transaction_id = th.transaction_id AND tl.transaction_line_type_domain_id = 1000
        JOIN vendor_article va ON va.vendor_article_id = tl.vendor_article_id
        JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
        JOIN vendor v ON v.vendor_id = pva.vendor_id
        LEFT JOIN till ti ON ti.till_id = th.till_id
       WHERE th.transaction_type_domain_id < 1035 AND th.transaction_type_domain_id <> 1031
         AND (:date_from IS NULL OR th.transaction_date >= :date_from) AND (:date_to IS NULL OR th.transaction_date <= :date_to)
         AND (:param_site_id IS NULL OR :param_site_id = -1 OR ti.site_id = :param_site_id)
         AND (:param_till_id IS NULL OR :param_till_id = -1 OR th.till_id = :param_till_id)
         AND (:param_vendor_id IS NULL OR :param_vendor_id <= 0 OR v.vendor_id = :param_vendor_id)
         AND (:param_trans_id IS NULL OR :param_trans_id <= 0 OR th.transaction_id = :param_trans_id)
         AND (EXISTS (SELECT 1 FROM transaction_line_status tls WHERE tls.transaction_line_id = tl.transaction_line_id
                      AND tls.tran_line_status_type_domain_id = 5900)
              OR NOT EXISTS (SELECT 1 FROM transaction_line_status tls WHERE tls.transaction_line_id = tl.transaction_line_id))
         AND NOT EXISTS (SELECT 1 FROM order_tracking ot WHERE ot.transaction_id = th.transaction_id AND ot.order_tracking_type_domain_id = 100160)
       GROUP BY 1,2,3,4,5,6,7,8,9,11
        INTO :vendor_id, :vendor_description, :account_ref, :vendor_article_code, :group_code, :supplier_vendor_article_code,
             :reorder_code, :short_description, :min_qty_per_pack, :order_quantity, :supplier_price
  DO
  BEGIN
    address_line1 = NULL; address_line2 = NULL; address_line3 = NULL; county = NULL; post_code = NULL;
    SELECT FIRST 1 a.address_line1, a.address_line2, a.address_line3, a.county, a.post_code
      FROM address_clsfn ac JOIN address a ON a.address_id = ac.address_id
     WHERE ac.object_id = :vendor_id AND ac.address_clsfn_domain_id = 1070 AND ac.address_type_domain_id = 1050
      INTO :address_line1, :address_line2, :address_line3, :county, :post_code;
    SUSPEND;
  END
END^

/* Goods returned to suppliers between the dates for the articles of the group: rejected
   quantities of goods-in movements and returns to vendor (reason 1132), per article, with the
   supplier's name, address and codes. */
CREATE PROCEDURE sp_supplier_returns (param_group_id INTEGER, date_from TIMESTAMP, date_to TIMESTAMP)
RETURNS (vendor_id INTEGER, vendor_description VARCHAR(255), address_line1 VARCHAR(100), address_line2 VARCHAR(100),
  address_line3 VARCHAR(100), county VARCHAR(100), post_code VARCHAR(20), account_ref VARCHAR(50), our_code VARCHAR(50),
  your_group_code VARCHAR(50), your_code VARCHAR(50), your_reorder_code VARCHAR(50), our_description VARCHAR(255), quantity NUMERIC(15,2))
AS
BEGIN
  FOR SELECT v.vendor_id, v.vendor_description, v.account_ref, va.vendor_article_code, pva.group_code, pva.vendor_article_code,
             pva.reorder_code, va.short_description,
             SUM(COALESCE(sm.quantity_rejected, 0) + IIF(sm.reason_code_domain_id = 1132, COALESCE(sm.quantity_accepted, 0), 0))
        FROM temp_record_list trl
        JOIN vendor_article va ON va.vendor_article_id = trl.id
        JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
        JOIN vendor v ON v.vendor_id = pva.vendor_id
        JOIN stock_movement sm ON sm.article_id = va.article_id
       WHERE trl.group_id = :param_group_id
         AND (:date_from IS NULL OR sm.created_on >= :date_from) AND (:date_to IS NULL OR sm.created_on <= :date_to)
         AND (sm.quantity_rejected > 0 OR sm.reason_code_domain_id = 1132)
       GROUP BY 1,2,3,4,5,6,7,8
        INTO :vendor_id, :vendor_description, :account_ref, :our_code, :your_group_code, :your_code, :your_reorder_code,
             :our_description, :quantity
  DO
  BEGIN
    address_line1 = NULL; address_line2 = NULL; address_line3 = NULL; county = NULL; post_code = NULL;
    SELECT FIRST 1 a.address_line1, a.address_line2, a.address_line3, a.county, a.post_code
      FROM address_clsfn ac JOIN address a ON a.address_id = ac.address_id
     WHERE ac.object_id = :vendor_id AND ac.address_clsfn_domain_id = 1070 AND ac.address_type_domain_id = 1050
      INTO :address_line1, :address_line2, :address_line3, :county, :post_code;
    SUSPEND;
  END
END^

/* Flight deck periods: the 12 days, weeks, months, quarters or years (when_type 0 to 4; 5 gives
   4 years) ending with the one that holds the base date, oldest first. */
CREATE PROCEDURE sp_fd_periods (base_date DATE, when_type INTEGER)
RETURNS (period_no INTEGER, period_start TIMESTAMP, period_end TIMESTAMP, xaxis_desc VARCHAR(20))
AS
DECLARE VARIABLE k INTEGER;
DECLARE VARIABLE d DATE;
BEGIN
  base_date = COALESCE(base_date, CURRENT_DATE);
  k = IIF(when_type = 5, 3, 11);
  WHILE (k >= 0) DO
  BEGIN
    period_no = IIF(when_type = 5, 3, 11) - k + 1;
    IF (when_type = 0) THEN
    BEGIN
      d = base_date - k; period_start = d; period_end = d + 1;
      xaxis_desc = EXTRACT(DAY FROM d) || '/' || EXTRACT(MONTH FROM d);
    END
    ELSE IF (when_type = 1) THEN
    BEGIN
      d = base_date - 7 * k - 6; period_start = d; period_end = d + 7;
      xaxis_desc = EXTRACT(DAY FROM d) || '/' || EXTRACT(MONTH FROM d);
    END
    ELSE IF (when_type = 2) THEN
    BEGIN
      d = DATEADD(-k MONTH TO base_date); d = d - EXTRACT(DAY FROM d) + 1;
      period_start = d; period_end = DATEADD(1 MONTH TO d);
      xaxis_desc = EXTRACT(MONTH FROM d) || '/' || EXTRACT(YEAR FROM d);
    END
    ELSE IF (when_type = 3) THEN
    BEGIN
      d = DATEADD(-3 * k MONTH TO base_date); d = d - EXTRACT(DAY FROM d) + 1;
      d = DATEADD(-MOD(EXTRACT(MONTH FROM d) - 1, 3) MONTH TO d);
      period_start = d; period_end = DATEADD(3 MONTH TO d);
      xaxis_desc = 'Q' || ((EXTRACT(MONTH FROM d) + 2) / 3) || ' ' || EXTRACT(YEAR FROM d);
    END
    ELSE
    BEGIN
      d = DATEADD(-k YEAR TO base_date); d = d - EXTRACT(YEARDAY FROM d);
      period_start = d; period_end = DATEADD(1 YEAR TO d);
      xaxis_desc = EXTRACT(YEAR FROM d);
    END
    SUSPEND;
    k = k - 1;
  END
END^

/* One flight deck measure per period (1 revenue, 2 gross profit, 3 number of sales, 4 articles
   sold, 5 average spend per sale) at a site (-1 for all), for one till operator when who_id is
   above 0. Who type 'A' gives the series 'All', 'B' one series per site (per operator for
   measure 5) and 'C' the running total. */
CREATE PROCEDURE sp_fd_measure (base_date DATE, when_type INTEGER, param_site_id INTEGER, who_type VARCHAR(1), who_id INTEGER, measure INTEGER)
RETURNS (category VARCHAR(255), xaxis_desc VARCHAR(20), amount DOUBLE PRECISION)
AS
DECLARE VARIABLE period_start TIMESTAMP;
DECLARE VARIABLE period_end TIMESTAMP;
DECLARE VARIABLE running DOUBLE PRECISION = 0;
BEGIN
  FOR SELECT period_start, DATEADD(-1 MILLISECOND TO period_end), xaxis_desc FROM sp_fd_periods(:base_date, :when_type)
      INTO :period_start, :period_end, :xaxis_desc
  DO
  BEGIN
    IF (who_type = 'B') THEN
      FOR SELECT IIF(:measure = 5, COALESCE(op.till_operator_name, 'No Operator'), COALESCE(s.site_name, 'No Site')),
                 CASE :measure WHEN 1 THEN SUM(sl.revenue_vat) WHEN 2 THEN SUM(sl.revenue - sl.purchase_cost)
                   WHEN 3 THEN COUNT(DISTINCT sl.transaction_id) WHEN 4 THEN SUM(sl.quantity)
                   ELSE SUM(sl.revenue_vat) / NULLIF(COUNT(DISTINCT sl.transaction_id), 0) END
            FROM sp_sales_lines(:period_start, :period_end, :param_site_id, -1) sl
            LEFT JOIN site s ON s.site_id = sl.site_id
            LEFT JOIN till_operator op ON op.till_operator_id = sl.till_operator_id
           WHERE :who_id IS NULL OR :who_id <= 0 OR sl.till_operator_id = :who_id
           GROUP BY 1
            INTO :category, :amount
      DO SUSPEND;
    ELSE
    BEGIN
      SELECT CASE :measure WHEN 1 THEN SUM(sl.revenue_vat) WHEN 2 THEN SUM(sl.revenue - sl.purchase_cost)
               WHEN 3 THEN COUNT(DISTINCT sl.transaction_id) WHEN 4 THEN SUM(sl.quantity)
               ELSE SUM(sl.revenue_vat) / NULLIF(COUNT(DISTINCT sl.transaction_id), 0) END
        FROM sp_sales_lines(:period_start, :period_end, :param_site_id, -1) sl
       WHERE :who_id IS NULL OR :who_id <= 0 OR sl.till_operator_id = :who_id
        INTO :amount;
      amount = COALESCE(amount, 0);
      running = running + amount;
      IF (who_type = 'C') THEN
      BEGIN
        category = 'Cumulative';
        amount = running;
      END
      ELSE category = 'All';
      SUSPEND;
    END
  END
END^

CREATE PROCEDURE sp_fd_revenue (base_date DATE, when_type INTEGER, param_site_id INTEGER, who_type VARCHAR(1), who_id INTEGER)
RETURNS (category VARCHAR(255), xaxis_desc VARCHAR(20), amount DOUBLE PRECISION)
AS
BEGIN
  FOR SELECT category, xaxis_desc, amount FROM sp_fd_measure(:base_date, :when_type, :param_site_id, :who_type, :who_id, 1)
      INTO :category, :xaxis_desc, :amount DO SUSPEND;
END^

CREATE PROCEDURE sp_fd_gross_profit (base_date DATE, when_type INTEGER, param_site_id INTEGER, who_type VARCHAR(1), who_id INTEGER)
RETURNS (category VARCHAR(255), xaxis_desc VARCHAR(20), amount DOUBLE PRECISION)
AS
BEGIN
  FOR SELECT category, xaxis_desc, amount FROM sp_fd_measure(:base_date, :when_type, :param_site_id, :who_type, :who_id, 2)
      INTO :category, :xaxis_desc, :amount DO SUSPEND;
END^

CREATE PROCEDURE sp_fd_trans_totals (base_date DATE, when_type INTEGER, param_site_id INTEGER, who_type VARCHAR(1), who_id INTEGER)
RETURNS (category VARCHAR(255), xaxis_desc VARCHAR(20), amount DOUBLE PRECISION)
AS
BEGIN
  FOR SELECT category, xaxis_desc, amount FROM sp_fd_measure(:base_date, :when_type, :param_site_id, :who_type, :who_id, 3)
      INTO :category, :xaxis_desc, :amount DO SUSPEND;
END^

CREATE PROCEDURE sp_fd_articles_sold (base_date DATE, when_type INTEGER, param_site_id INTEGER, who_type VARCHAR(1), who_id INTEGER)
RETURNS (category VARCHAR(255), xaxis_desc VARCHAR(20), amount DOUBLE PRECISION)
AS
BEGIN
  FOR SELECT category, xaxis_desc, amount FROM sp_fd_measure(:base_date, :when_type, :param_site_id, :who_type, :who_id, 4)
      INTO :category, :xaxis_desc, :amount DO SUSPEND;
END^

CREATE PROCEDURE sp_fd_trans_totals_by_staff (base_date DATE, when_type INTEGER, param_site_id INTEGER, who_type VARCHAR(1), who_id INTEGER)
RETURNS (category VARCHAR(255), xaxis_desc VARCHAR(20), amount DOUBLE PRECISION)
AS
BEGIN
  FOR SELECT category, xaxis_desc, amount FROM sp_fd_measure(:base_date, :when_type, :param_site_id, :who_type, :who_id, 5)
      INTO :category, :xaxis_desc, :amount DO SUSPEND;
END^

/* The ten articles, or suppliers, with the highest gross profit over the flight deck's periods. */
CREATE PROCEDURE sp_topten_articles_gp (base_date DATE, when_type INTEGER, param_site_id INTEGER, who_type VARCHAR(1), who_id INTEGER)
RETURNS (category VARCHAR(255), amount DOUBLE PRECISION)
AS
DECLARE VARIABLE date_from TIMESTAMP;
DECLARE VARIABLE date_to TIMESTAMP;
BEGIN
  SELECT MIN(period_start), DATEADD(-1 MILLISECOND TO MAX(period_end)) FROM sp_fd_periods(:base_date, :when_type) INTO :date_from, :date_to;
  FOR SELECT FIRST 10 COALESCE(va.short_description, va.vendor_article_code), SUM(sl.revenue - sl.purchase_cost)
        FROM sp_sales_lines(:date_from, :date_to, :param_site_id, -1) sl
        JOIN vendor_article va ON va.vendor_article_id = sl.vendor_article_id
       WHERE :who_id IS NULL OR :who_id <= 0 OR sl.till_operator_id = :who_id
       GROUP BY sl.vendor_article_id, 1
       ORDER BY 2 DESC
        INTO :category, :amount
  DO SUSPEND;
END^

CREATE PROCEDURE sp_topten_suppliers_gp (base_date DATE, when_type INTEGER, param_site_id INTEGER, who_type VARCHAR(1), who_id INTEGER)
RETURNS (category VARCHAR(255), amount DOUBLE PRECISION)
AS
DECLARE VARIABLE date_from TIMESTAMP;
DECLARE VARIABLE date_to TIMESTAMP;
BEGIN
  SELECT MIN(period_start), DATEADD(-1 MILLISECOND TO MAX(period_end)) FROM sp_fd_periods(:base_date, :when_type) INTO :date_from, :date_to;
  FOR SELECT FIRST 10 COALESCE(v.vendor_description, v.vendor_code), SUM(sl.revenue - sl.purchase_cost)
        FROM sp_sales_lines(:date_from, :date_to, :param_site_id, -1) sl
        JOIN vendor_article va ON va.vendor_article_id = sl.vendor_article_id
        JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
        JOIN vendor v ON v.vendor_id = pva.vendor_id
       WHERE :who_id IS NULL OR :who_id <= 0 OR sl.till_operator_id = :who_id
       GROUP BY v.vendor_id, 1
       ORDER BY 2 DESC
        INTO :category, :amount
  DO SUSPEND;
END^

/* Stock value per site and article (excluding VAT, at the preferred supplier's price) now and at
   the start of each of the previous 11 months (month2 to month12), worked back from today's
   quantity through the stock movements since. The dates are accepted and not used. */
CREATE PROCEDURE sp_fd_stock_analysis (date_from DATE, date_to DATE)
RETURNS (site_id INTEGER, site_name VARCHAR(100), vendor_article_id INTEGER, category_description VARCHAR(255),
  quantity_in_stock NUMERIC(15,2), purchase_price NUMERIC(15,2), current_stock_value NUMERIC(15,2),
  month2_ave_stock_value NUMERIC(15,2), month3_ave_stock_value NUMERIC(15,2), month4_ave_stock_value NUMERIC(15,2),
  month5_ave_stock_value NUMERIC(15,2), month6_ave_stock_value NUMERIC(15,2), month7_ave_stock_value NUMERIC(15,2),
  month8_ave_stock_value NUMERIC(15,2), month9_ave_stock_value NUMERIC(15,2), month10_ave_stock_value NUMERIC(15,2),
  month11_ave_stock_value NUMERIC(15,2), month12_ave_stock_value NUMERIC(15,2))
AS
DECLARE VARIABLE article_id INTEGER;
DECLARE VARIABLE m2 NUMERIC(15,2); DECLARE VARIABLE m3 NUMERIC(15,2); DECLARE VARIABLE m4 NUMERIC(15,2);
DECLARE VARIABLE m5 NUMERIC(15,2); DECLARE VARIABLE m6 NUMERIC(15,2); DECLARE VARIABLE m7 NUMERIC(15,2);
DECLARE VARIABLE m8 NUMERIC(15,2); DECLARE VARIABLE m9 NUMERIC(15,2); DECLARE VARIABLE m10 NUMERIC(15,2);
DECLARE VARIABLE m11 NUMERIC(15,2); DECLARE VARIABLE m12 NUMERIC(15,2);
BEGIN
  FOR SELECT s.site_id, s.site_name, va.vendor_article_id, va.article_id, COALESCE(vas.quantity, 0), COALESCE(pva.price, 0)
        FROM vendor_article_site vas
        JOIN site s ON s.site_id = vas.site_id
        JOIN vendor_article va ON va.vendor_article_id = vas.vendor_article_id
        LEFT JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
        INTO :site_id, :site_name, :vendor_article_id, :article_id, :quantity_in_stock, :purchase_price
  DO
  BEGIN
    category_description = NULL;
    SELECT FIRST 1 cat.short_description FROM sp_vendor_article_ancestors(:vendor_article_id) p
      JOIN vendor_article cat ON cat.vendor_article_id = p.child_id WHERE p.ancestor_id = 1 INTO :category_description;
    current_stock_value = quantity_in_stock * purchase_price;
    SELECT SUM(IIF(sm.created_on > DATEADD(-1 MONTH TO CURRENT_DATE), q, 0)), SUM(IIF(sm.created_on > DATEADD(-2 MONTH TO CURRENT_DATE), q, 0)),
           SUM(IIF(sm.created_on > DATEADD(-3 MONTH TO CURRENT_DATE), q, 0)), SUM(IIF(sm.created_on > DATEADD(-4 MONTH TO CURRENT_DATE), q, 0)),
           SUM(IIF(sm.created_on > DATEADD(-5 MONTH TO CURRENT_DATE), q, 0)), SUM(IIF(sm.created_on > DATEADD(-6 MONTH TO CURRENT_DATE), q, 0)),
           SUM(IIF(sm.created_on > DATEADD(-7 MONTH TO CURRENT_DATE), q, 0)), SUM(IIF(sm.created_on > DATEADD(-8 MONTH TO CURRENT_DATE), q, 0)),
           SUM(IIF(sm.created_on > DATEADD(-9 MONTH TO CURRENT_DATE), q, 0)), SUM(IIF(sm.created_on > DATEADD(-10 MONTH TO CURRENT_DATE), q, 0)),
           SUM(IIF(sm.created_on > DATEADD(-11 MONTH TO CURRENT_DATE), q, 0))
      FROM (SELECT sm.created_on, IIF(d.domain_type_domain_id = 14, -sm.quantity_accepted, sm.quantity_accepted) q
              FROM stock_movement sm JOIN domain_data d ON d.domain_id = sm.reason_code_domain_id
             WHERE sm.article_id = :article_id AND sm.site_id = :site_id AND sm.reason_code_domain_id NOT IN (1123, 1134)) sm
      INTO :m2, :m3, :m4, :m5, :m6, :m7, :m8, :m9, :m10, :m11, :m12;
    month2_ave_stock_value = (quantity_in_stock - COALESCE(m2, 0)) * purchase_price;
    month3_ave_stock_value = (quantity_in_stock - COALESCE(m3, 0)) * purchase_price;
    month4_ave_stock_value = (quantity_in_stock - COALESCE(m4, 0)) * purchase_price;
    month5_ave_stock_value = (quantity_in_stock - COALESCE(m5, 0)) * purchase_price;
    month6_ave_stock_value = (quantity_in_stock - COALESCE(m6, 0)) * purchase_price;
    month7_ave_stock_value = (quantity_in_stock - COALESCE(m7, 0)) * purchase_price;
    month8_ave_stock_value = (quantity_in_stock - COALESCE(m8, 0)) * purchase_price;
    month9_ave_stock_value = (quantity_in_stock - COALESCE(m9, 0)) * purchase_price;
    month10_ave_stock_value = (quantity_in_stock - COALESCE(m10, 0)) * purchase_price;
    month11_ave_stock_value = (quantity_in_stock - COALESCE(m11, 0)) * purchase_price;
    month12_ave_stock_value = (quantity_in_stock - COALESCE(m12, 0)) * purchase_price;
    SUSPEND;
  END
END^

/* Stock holding per site (-1 for all) and article with stock: quantity, sales value with and
   without VAT (our price includes VAT; the discounted values are the same, no discount applies to
   stock), purchase value, and the purchase value of stock allocated to orders that are fully
   paid or only part paid, with what the part paid orders still owe. The date is accepted and not
   used: the values are the current ones. */
CREATE PROCEDURE sp_stock_holding (as_at TIMESTAMP, param_site_id INTEGER)
RETURNS (site_id INTEGER, site_code VARCHAR(20), site_name VARCHAR(100), vendor_article_id INTEGER, qty_in_stock NUMERIC(15,2),
  sales_price_vat NUMERIC(15,2), sales_price NUMERIC(15,2), discounted_sales_price_vat NUMERIC(15,2), discounted_sales_price NUMERIC(15,2),
  purchase_price NUMERIC(15,2), fullypaid_allocated NUMERIC(15,2), deposit_allocated NUMERIC(15,2), deposit_allocated_balance_due NUMERIC(15,2))
AS
DECLARE VARIABLE unit_cost NUMERIC(15,2);
BEGIN
  FOR SELECT s.site_id, s.site_code, s.site_name, va.vendor_article_id, vas.quantity,
             vas.quantity * COALESCE(vas.price, va.price, 0),
             vas.quantity * COALESCE(vas.price, va.price, 0) * 100 / (100 + COALESCE(d.domain_value, 0)),
             COALESCE(pva.price, 0)
        FROM vendor_article_site vas
        JOIN site s ON s.site_id = vas.site_id
        JOIN vendor_article va ON va.vendor_article_id = vas.vendor_article_id
        LEFT JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
        LEFT JOIN domain_data d ON d.domain_id = va.vat_code_domain_id
       WHERE vas.quantity <> 0 AND (:param_site_id IS NULL OR :param_site_id = -1 OR vas.site_id = :param_site_id)
        INTO :site_id, :site_code, :site_name, :vendor_article_id, :qty_in_stock, :sales_price_vat, :sales_price, :unit_cost
  DO
  BEGIN
    discounted_sales_price_vat = sales_price_vat;
    discounted_sales_price = sales_price;
    purchase_price = qty_in_stock * unit_cost;
    SELECT COALESCE(SUM(IIF(th.total_payment_received - COALESCE(th.change_given, 0) >= th.total, tls.quantity * :unit_cost, 0)), 0),
           COALESCE(SUM(IIF(th.total_payment_received - COALESCE(th.change_given, 0) < th.total, tls.quantity * :unit_cost, 0)), 0)
      FROM transaction_line_status tls
      JOIN transaction_line tl ON tl.transaction_line_id = tls.transaction_line_id
      JOIN transaction_hdr th ON th.transaction_id = tl.transaction_id
     WHERE tl.vendor_article_id = :vendor_article_id AND tls.site_id = :site_id AND tls.tran_line_status_type_domain_id IN (5910, 5920, 5930)
      INTO :fullypaid_allocated, :deposit_allocated;
    SELECT COALESCE(SUM(th.total - (th.total_payment_received - COALESCE(th.change_given, 0))), 0)
      FROM transaction_hdr th
     WHERE th.total_payment_received - COALESCE(th.change_given, 0) < th.total
       AND EXISTS (SELECT 1 FROM transaction_line_status tls JOIN transaction_line tl ON tl.transaction_line_id = tls.transaction_line_id
                    WHERE tl.transaction_id = th.transaction_id AND tl.vendor_article_id = :vendor_article_id AND tls.site_id = :site_id
                      AND tls.tran_line_status_type_domain_id IN (5910, 5920, 5930))
      INTO :deposit_allocated_balance_due;
    SUSPEND;
  END
END^

/* Shelf label contents for the articles of a temp_record_list group at a site: price (the site's
   price, else ours; it includes VAT), net price and VAT, codes, brand, up to three option texts and
   a quantity: the goods received (reason 1120) between the dates, or the stock at the site when
   the dates are null. */
CREATE PROCEDURE sp_label_content_product (param_group_id INTEGER, param_site_id INTEGER, date_from TIMESTAMP, date_to TIMESTAMP)
RETURNS (vendor_article_id INTEGER, short_description VARCHAR(255), vendor_article_code VARCHAR(50), price NUMERIC(15,2),
  net_price NUMERIC(15,2), vat_amount NUMERIC(15,2), vat_percentage NUMERIC(15,2), rrp NUMERIC(15,2), option_first VARCHAR(255),
  option_second VARCHAR(255), option_third VARCHAR(255), manufacturer_code VARCHAR(50), bin_loc_code VARCHAR(50),
  reorder_code VARCHAR(50), brand_name VARCHAR(255), supplier_code VARCHAR(50), stock_quantity NUMERIC(15,2), min_qty_per_pack NUMERIC(15,2))
AS
DECLARE VARIABLE article_id INTEGER;
DECLARE VARIABLE opt VARCHAR(255);
DECLARE VARIABLE n INTEGER;
BEGIN
  FOR SELECT va.vendor_article_id, va.article_id, va.short_description, va.vendor_article_code, COALESCE(vas.price, va.price),
             COALESCE(d.domain_value, 0), va.rrp, pva.manufacturer_code, va.bin_loc_code, pva.reorder_code, brand.domain_description,
             pva.vendor_article_code, pva.min_qty_per_pack, vas.quantity
        FROM temp_record_list trl
        JOIN vendor_article va ON va.vendor_article_id = trl.id
        JOIN article a ON a.article_id = va.article_id AND a.article_type_domain_id IN (1010, 1016)
        LEFT JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
        LEFT JOIN vendor_article_site vas ON vas.vendor_article_id = va.vendor_article_id AND vas.site_id = :param_site_id
        LEFT JOIN domain_data d ON d.domain_id = va.vat_code_domain_id
        LEFT JOIN domain_data brand ON brand.domain_id = pva.brand_domain_id
       WHERE trl.group_id = :param_group_id
       ORDER BY trl.seq
        INTO :vendor_article_id, :article_id, :short_description, :vendor_article_code, :price, :vat_percentage, :rrp,
             :manufacturer_code, :bin_loc_code, :reorder_code, :brand_name, :supplier_code, :min_qty_per_pack, :stock_quantity
  DO
  BEGIN
    net_price = COALESCE(price, 0) * 100 / (100 + vat_percentage);
    vat_amount = COALESCE(price, 0) - net_price;
    IF (date_from IS NOT NULL OR date_to IS NOT NULL) THEN
      SELECT COALESCE(SUM(sm.quantity_accepted), 0) FROM stock_movement sm
       WHERE sm.article_id = :article_id AND sm.reason_code_domain_id = 1120
         AND (:param_site_id IS NULL OR :param_site_id = -1 OR sm.site_id = :param_site_id)
         AND (:date_from IS NULL OR sm.created_on >= :date_from) AND (:date_to IS NULL OR sm.created_on <= :date_to)
        INTO :stock_quantity;
    stock_quantity = COALESCE(stock_quantity, 0);
    option_first = NULL; option_second = NULL; option_third = NULL; n = 0;
    FOR SELECT od.description FROM sp_vendor_article_ancestors(:vendor_article_id) p
          JOIN vendor_article_clsfn vac ON vac.vendor_article_clsfn_id = p.vendor_article_clsfn_id
          JOIN option_data od ON od.option_id = vac.option_id
         WHERE vac.option_id > 0
          INTO :opt
    DO
    BEGIN
      n = n + 1;
      IF (n = 1) THEN option_first = opt;
      IF (n = 2) THEN option_second = opt;
      IF (n = 3) THEN option_third = opt;
    END
    SUSPEND;
  END
END^

/* Weekly management report figures per site (and per category in the _BY_CAT variant): net sales
   and gross profit week, month and financial year to date (the year starting in fin_start_month)
   for this year and the same period last year. The last argument is accepted and not used. */
CREATE PROCEDURE sp_mr_weekly_sales_by_cat (as_at TIMESTAMP, fin_start_month INTEGER, param_flag INTEGER = 0)
RETURNS (site_id INTEGER, site_name VARCHAR(100), region VARCHAR(255), cat_desc VARCHAR(255), month_desc VARCHAR(20), week_desc VARCHAR(20),
  wtd_sales_net_this NUMERIC(15,2), wtd_sales_net_last NUMERIC(15,2), wtd_profit_this NUMERIC(15,2), wtd_profit_last NUMERIC(15,2),
  mtd_sales_net_this NUMERIC(15,2), mtd_sales_net_last NUMERIC(15,2), mtd_profit_this NUMERIC(15,2), mtd_profit_last NUMERIC(15,2),
  ytd_sales_net_this NUMERIC(15,2), ytd_sales_net_last NUMERIC(15,2), ytd_profit_this NUMERIC(15,2), ytd_profit_last NUMERIC(15,2))
AS
DECLARE VARIABLE d DATE;
DECLARE VARIABLE week_start DATE;
DECLARE VARIABLE month_start DATE;
DECLARE VARIABLE year_start DATE;
DECLARE VARIABLE cat_id INTEGER;
BEGIN
  d = CAST(COALESCE(as_at, CURRENT_TIMESTAMP) AS DATE);
  week_start = d - MOD(EXTRACT(WEEKDAY FROM d) + 6, 7);
  month_start = d - EXTRACT(DAY FROM d) + 1;
  year_start = DATEADD(COALESCE(NULLIF(fin_start_month, 0), 1) - EXTRACT(MONTH FROM d) MONTH TO month_start);
  IF (year_start > d) THEN year_start = DATEADD(-1 YEAR TO year_start);
  month_desc = EXTRACT(MONTH FROM d) || '/' || EXTRACT(YEAR FROM d);
  week_desc = 'Week ' || EXTRACT(WEEK FROM d);
  FOR SELECT sl.site_id, s.site_name, r.domain_description, cat.vendor_article_id, cat.short_description,
             SUM(IIF(sl.transaction_date >= :week_start AND sl.transaction_date < :d + 1, sl.revenue, 0)),
             SUM(IIF(sl.transaction_date >= :week_start - 364 AND sl.transaction_date < :d - 363, sl.revenue, 0)),
             SUM(IIF(sl.transaction_date >= :week_start AND sl.transaction_date < :d + 1, sl.revenue - sl.purchase_cost, 0)),
             SUM(IIF(sl.transaction_date >= :week_start - 364 AND sl.transaction_date < :d - 363, sl.revenue - sl.purchase_cost, 0)),
             SUM(IIF(sl.transaction_date >= :month_start AND sl.transaction_date < :d + 1, sl.revenue, 0)),
             SUM(IIF(sl.transaction_date >= DATEADD(-1 YEAR TO :month_start) AND sl.transaction_date < DATEADD(-1 YEAR TO :d) + 1, sl.revenue, 0)),
             SUM(IIF(sl.transaction_date >= :month_start AND sl.transaction_date < :d + 1, sl.revenue - sl.purchase_cost, 0)),
             SUM(IIF(sl.transaction_date >= DATEADD(-1 YEAR TO :month_start) AND sl.transaction_date < DATEADD(-1 YEAR TO :d) + 1, sl.revenue - sl.purchase_cost, 0)),
             SUM(IIF(sl.transaction_date >= :year_start AND sl.transaction_date < :d + 1, sl.revenue, 0)),
             SUM(IIF(sl.transaction_date >= DATEADD(-1 YEAR TO :year_start) AND sl.transaction_date < DATEADD(-1 YEAR TO :d) + 1, sl.revenue, 0)),
             SUM(IIF(sl.transaction_date >= :year_start AND sl.transaction_date < :d + 1, sl.revenue - sl.purchase_cost, 0)),
             SUM(IIF(sl.transaction_date >= DATEADD(-1 YEAR TO :year_start) AND sl.transaction_date < DATEADD(-1 YEAR TO :d) + 1, sl.revenue - sl.purchase_cost, 0))
        FROM sp_sales_lines(DATEADD(-1 YEAR TO :year_start), :d + 1, -1, -1) sl
        LEFT JOIN site s ON s.site_id = sl.site_id
        LEFT JOIN domain_data r ON r.domain_id = s.site_region_domain_id
        LEFT JOIN vendor_article cat ON cat.vendor_article_id = (SELECT FIRST 1 p.child_id FROM sp_vendor_article_ancestors(sl.vendor_article_id) p
                                                                 WHERE p.ancestor_id = 1)
       GROUP BY 1, 2, 3, 4, 5
        INTO :site_id, :site_name, :region, :cat_id, :cat_desc, :wtd_sales_net_this, :wtd_sales_net_last, :wtd_profit_this,
             :wtd_profit_last, :mtd_sales_net_this, :mtd_sales_net_last, :mtd_profit_this, :mtd_profit_last, :ytd_sales_net_this,
             :ytd_sales_net_last, :ytd_profit_this, :ytd_profit_last
  DO
  BEGIN
    region = COALESCE(region, 'No Region');
    cat_desc = COALESCE(cat_desc, 'Unclassified');
    SUSPEND;
  END
END^

CREATE PROCEDURE sp_mr_weekly_sales (as_at TIMESTAMP, fin_start_month INTEGER, param_flag INTEGER = 0)
RETURNS (site_id INTEGER, site_name VARCHAR(100), region VARCHAR(255), month_desc VARCHAR(20), week_desc VARCHAR(20),
  wtd_sales_net_this NUMERIC(15,2), wtd_sales_net_last NUMERIC(15,2), wtd_profit_this NUMERIC(15,2), wtd_profit_last NUMERIC(15,2),
  mtd_sales_net_this NUMERIC(15,2), mtd_sales_net_last NUMERIC(15,2), mtd_profit_this NUMERIC(15,2), mtd_profit_last NUMERIC(15,2),
  ytd_sales_net_this NUMERIC(15,2), ytd_sales_net_last NUMERIC(15,2), ytd_profit_this NUMERIC(15,2), ytd_profit_last NUMERIC(15,2))
AS
DECLARE VARIABLE rows_out INTEGER = 0;
BEGIN
  FOR SELECT site_id, site_name, region, MAX(month_desc), MAX(week_desc), SUM(wtd_sales_net_this), SUM(wtd_sales_net_last),
             SUM(wtd_profit_this), SUM(wtd_profit_last), SUM(mtd_sales_net_this), SUM(mtd_sales_net_last), SUM(mtd_profit_this),
             SUM(mtd_profit_last), SUM(ytd_sales_net_this), SUM(ytd_sales_net_last), SUM(ytd_profit_this), SUM(ytd_profit_last)
        FROM sp_mr_weekly_sales_by_cat(:as_at, :fin_start_month, :param_flag)
       GROUP BY 1, 2, 3
        INTO :site_id, :site_name, :region, :month_desc, :week_desc, :wtd_sales_net_this, :wtd_sales_net_last, :wtd_profit_this,
             :wtd_profit_last, :mtd_sales_net_this, :mtd_sales_net_last, :mtd_profit_this, :mtd_profit_last, :ytd_sales_net_this,
             :ytd_sales_net_last, :ytd_profit_this, :ytd_profit_last
  DO
  BEGIN
    rows_out = rows_out + 1;
    SUSPEND;
  END
  IF (rows_out = 0) THEN
  BEGIN
    month_desc = EXTRACT(MONTH FROM COALESCE(as_at, CURRENT_TIMESTAMP)) || '/' || EXTRACT(YEAR FROM COALESCE(as_at, CURRENT_TIMESTAMP));
    week_desc = 'Week ' || EXTRACT(WEEK FROM COALESCE(as_at, CURRENT_TIMESTAMP));
    SUSPEND;
  END
END^

/* Articles (types 1010/1016) sold at a site's tills (type 1030 sales) since a date, with the path
   of texts to sort them by category. */
CREATE PROCEDURE sp_till_products_to_replenish (date_from TIMESTAMP, param_site_id INTEGER)
RETURNS (vendor_article_id INTEGER, vendor_article_code VARCHAR(50), short_description VARCHAR(255), qty_sold NUMERIC(15,2), full_path VARCHAR(2000))
AS
BEGIN
  FOR SELECT va.vendor_article_id, va.vendor_article_code, va.short_description, SUM(sl.quantity)
        FROM sp_sales_lines(:date_from, CURRENT_TIMESTAMP, :param_site_id, -1) sl
        JOIN vendor_article va ON va.vendor_article_id = sl.vendor_article_id
        JOIN article a ON a.article_id = va.article_id AND a.article_type_domain_id IN (1010, 1016)
       WHERE sl.transaction_type_domain_id = 1030
       GROUP BY 1, 2, 3
        INTO :vendor_article_id, :vendor_article_code, :short_description, :qty_sold
  DO
  BEGIN
    full_path = NULL;
    SELECT FIRST 1 fullpath1 FROM sp_vendor_article_path_lookup(:vendor_article_id) WHERE vendorarticleid = 1 INTO :full_path;
    SUSPEND;
  END
END^

/* Articles on purchase documents (1035) dated between the dates at a site (-1 for all): with
   flag -1 those with quantities still to be received, with 0 those fully received. */
CREATE PROCEDURE sp_fil_purchase_order (date_from TIMESTAMP, date_to TIMESTAMP, param_site_id INTEGER, param_flag INTEGER)
RETURNS (vendor_article_id INTEGER)
AS
DECLARE VARIABLE outstanding NUMERIC(15,2);
BEGIN
  FOR SELECT tl.vendor_article_id, SUM(COALESCE(tl.quantity, 0) - COALESCE((SELECT SUM(tls.quantity) FROM transaction_line_status tls
             WHERE tls.transaction_line_id = tl.transaction_line_id AND tls.stock_movement_id IS NOT NULL), 0))
        FROM transaction_line tl JOIN transaction_hdr th ON th.transaction_id = tl.transaction_id
        LEFT JOIN till ti ON ti.till_id = th.till_id
       WHERE th.transaction_type_domain_id = 1035
         AND (:date_from IS NULL OR th.transaction_date >= :date_from) AND (:date_to IS NULL OR th.transaction_date <= :date_to)
         AND (:param_site_id IS NULL OR :param_site_id = -1 OR ti.site_id = :param_site_id)
       GROUP BY tl.vendor_article_id
        INTO :vendor_article_id, :outstanding
  DO
    IF ((param_flag = -1 AND outstanding > 0) OR (param_flag <> -1 AND outstanding <= 0)) THEN SUSPEND;
END^

/* Sales per line between the dates at a site and till (-1 for all), for the articles below a root
   (all articles when the root is null): quantity, net amount and purchase cost. The other
   arguments are accepted and not used. */
CREATE PROCEDURE sp_recurse_sales_summary (param_root_id INTEGER, param2 INTEGER, date_from TIMESTAMP, date_to TIMESTAMP,
  param_site_id INTEGER, param_till_id INTEGER, param7 INTEGER = NULL, param8 INTEGER = NULL, param9 INTEGER = NULL, param10 INTEGER = NULL)
RETURNS (vendor_article_id INTEGER, quantity NUMERIC(15,2), nett_amount NUMERIC(15,2), purchase_price NUMERIC(15,2))
AS
BEGIN
  FOR SELECT sl.vendor_article_id, sl.quantity, sl.revenue, sl.purchase_cost
        FROM sp_sales_lines(:date_from, :date_to, :param_site_id, :param_till_id) sl
       WHERE :param_root_id IS NULL
          OR EXISTS (SELECT 1 FROM sp_vendor_article_ancestors(sl.vendor_article_id) p WHERE p.ancestor_id = :param_root_id)
        INTO :vendor_article_id, :quantity, :nett_amount, :purchase_price
  DO SUSPEND;
END^

/* Quantities sold per line between the dates at a site (-1 for all). */
CREATE PROCEDURE sp_vendor_article_sales (param_site_id INTEGER, date_from TIMESTAMP, date_to TIMESTAMP)
RETURNS (vendor_article_id INTEGER, quantity NUMERIC(15,2))
AS
BEGIN
  FOR SELECT sl.vendor_article_id, sl.quantity FROM sp_sales_lines(:date_from, :date_to, :param_site_id, -1) sl
        INTO :vendor_article_id, :quantity
  DO SUSPEND;
END^

/* The discount schemes of a type that apply to an article today: transaction based schemes (1081) of
   the brochure root, otherwise the schemes attached (vendor_article_clsfn_discount) to the links
   into the article or into any of its ancestors. Columns 1 to 14 are the scheme's, 15 and 16 the
   article (or ancestor) that holds it and its article type. A scheme type of -1 takes every type;
   the last argument is the activation type, -1 for any. */
CREATE PROCEDURE sp_vendor_article_in_discount (param_root_id INTEGER, param_vendor_article_id INTEGER, param_scheme_type INTEGER, param4 INTEGER = -1)
RETURNS (discount_scheme_id INTEGER, description VARCHAR(255), offer_start TIMESTAMP, offer_end TIMESTAMP, root_vendor_article_id INTEGER,
  scheme_type_domain_id INTEGER, offer_type_domain_id INTEGER, offer_vendor_article_id INTEGER, discount_percentage NUMERIC(9,2),
  discount_amount NUMERIC(15,2), voucher_valid_period_months INTEGER, activation_type_domain_id INTEGER, activation_amount DECIMAL(15,2),
  scheme_visibility_domain_id INTEGER, owner_vendor_article_id INTEGER, owner_article_type_domain_id INTEGER)
AS
BEGIN
  IF (param_scheme_type = 1081) THEN
  BEGIN
    FOR SELECT ds.discount_scheme_id, ds.description, ds.offer_start, ds.offer_end, ds.root_vendor_article_id, ds.scheme_type_domain_id,
               ds.offer_type_domain_id, ds.offer_vendor_article_id, ds.discount_percentage, ds.discount_amount, ds.voucher_valid_period_months,
               ds.activation_type_domain_id, ds.activation_amount, ds.scheme_visibility_domain_id, ds.root_vendor_article_id, a.article_type_domain_id
          FROM discount_scheme ds
          LEFT JOIN vendor_article va ON va.vendor_article_id = ds.root_vendor_article_id
          LEFT JOIN article a ON a.article_id = va.article_id
         WHERE ds.scheme_type_domain_id = 1081 AND (ds.root_vendor_article_id IS NULL OR ds.root_vendor_article_id = :param_root_id)
           AND ds.offer_start <= CURRENT_TIMESTAMP AND ds.offer_end >= CURRENT_TIMESTAMP
          INTO :discount_scheme_id, :description, :offer_start, :offer_end, :root_vendor_article_id, :scheme_type_domain_id,
               :offer_type_domain_id, :offer_vendor_article_id, :discount_percentage, :discount_amount, :voucher_valid_period_months,
               :activation_type_domain_id, :activation_amount, :scheme_visibility_domain_id, :owner_vendor_article_id, :owner_article_type_domain_id
    DO SUSPEND;
    EXIT;
  END
  FOR SELECT DISTINCT ds.discount_scheme_id, ds.description, ds.offer_start, ds.offer_end, ds.root_vendor_article_id, ds.scheme_type_domain_id,
             ds.offer_type_domain_id, ds.offer_vendor_article_id, ds.discount_percentage, ds.discount_amount, ds.voucher_valid_period_months,
             ds.activation_type_domain_id, ds.activation_amount, ds.scheme_visibility_domain_id, p.child_id, a.article_type_domain_id
        FROM sp_vendor_article_ancestors(:param_vendor_article_id) p
        JOIN vendor_article_clsfn_discount vacd ON vacd.vendor_article_clsfn_id = p.vendor_article_clsfn_id
        JOIN discount_scheme ds ON ds.discount_scheme_id = vacd.discount_scheme_id
        LEFT JOIN vendor_article va ON va.vendor_article_id = p.child_id
        LEFT JOIN article a ON a.article_id = va.article_id
       WHERE (:param_scheme_type = -1 OR ds.scheme_type_domain_id = :param_scheme_type)
         AND (:param4 = -1 OR ds.activation_type_domain_id = :param4)
         AND ds.offer_start <= CURRENT_TIMESTAMP AND ds.offer_end >= CURRENT_TIMESTAMP
        INTO :discount_scheme_id, :description, :offer_start, :offer_end, :root_vendor_article_id, :scheme_type_domain_id,
             :offer_type_domain_id, :offer_vendor_article_id, :discount_percentage, :discount_amount, :voucher_valid_period_months,
             :activation_type_domain_id, :activation_amount, :scheme_visibility_domain_id, :owner_vendor_article_id, :owner_article_type_domain_id
  DO SUSPEND;
END^

/* Sets the price of our articles whose preferred supplier article has the price group code: at
   the site of the site code (on its vendor_article_site rows) when one is given, else the
   article's own price. Returns the number of articles changed. The last two arguments are
   accepted and not used. */
CREATE PROCEDURE sp_update_price_code_price (param_site_id INTEGER, param_site_code VARCHAR(20), param_group_code VARCHAR(50),
  param_price NUMERIC(15,2), param5 INTEGER = 0, param6 VARCHAR(50) = '')
RETURNS (num_updated INTEGER)
AS
DECLARE VARIABLE code_site_id INTEGER;
BEGIN
  num_updated = 0;
  IF (param_price IS NULL) THEN
  BEGIN
    SUSPEND;
    EXIT;
  END
  code_site_id = NULL;
  IF (param_site_code IS NOT NULL AND param_site_code <> 'null' AND param_site_code <> '') THEN
    SELECT FIRST 1 site_id FROM site WHERE UPPER(site_code) = UPPER(:param_site_code) INTO :code_site_id;
  IF (code_site_id IS NULL) THEN
    UPDATE vendor_article va SET va.price = :param_price
     WHERE va.vendor_id = 1 AND va.price IS DISTINCT FROM :param_price
       AND EXISTS (SELECT 1 FROM vendor_article pva WHERE pva.vendor_article_id = va.preferred_vendor_article_id
                   AND pva.group_code = :param_group_code);
  ELSE
    UPDATE vendor_article_site vas SET vas.price = :param_price
     WHERE vas.site_id = :code_site_id AND vas.price IS DISTINCT FROM :param_price
       AND EXISTS (SELECT 1 FROM vendor_article va JOIN vendor_article pva ON pva.vendor_article_id = va.preferred_vendor_article_id
                   WHERE va.vendor_article_id = vas.vendor_article_id AND va.vendor_id = 1 AND pva.group_code = :param_group_code);
  num_updated = ROW_COUNT;
  SUSPEND;
END^

/* Run on the till for stock rows the interconnect downloads: recounts the article's stock at the
   site through sp_update_stock_qty (passing the price for price change notifications, type 49) and
   sets the site's replenishment values when given. The other arguments are accepted and not used. */
CREATE PROCEDURE sp_ws_adjust_stock_quantity (param_article_id INTEGER, param_site_id INTEGER, param_local_site_id INTEGER,
  param_type_id INTEGER, param_price NUMERIC(15,2), param_replenish INTEGER, param_reorder_level NUMERIC(15,2),
  param_max_order_level NUMERIC(15,2), param_flag INTEGER = 0)
AS
DECLARE VARIABLE qty NUMERIC(15,2);
BEGIN
  SELECT FIRST 1 stock_quantity FROM sp_update_stock_qty(:param_article_id, :param_site_id, IIF(:param_type_id = 49, :param_price, NULL))
    INTO :qty;
  IF (param_replenish IS NOT NULL OR param_reorder_level IS NOT NULL OR param_max_order_level IS NOT NULL) THEN
    UPDATE vendor_article_site vas SET vas.replenish = :param_replenish, vas.reorder_level = :param_reorder_level,
           vas.max_order_level = :param_max_order_level
     WHERE vas.site_id = :param_site_id
       AND vas.vendor_article_id IN (SELECT va.vendor_article_id FROM vendor_article va WHERE va.article_id = :param_article_id AND va.vendor_id = 1);
END^

/* Recounts the stock of a downloaded stock take row's article at the stock take's site, so the
   site's last stock take date follows. */
CREATE PROCEDURE sp_ws_adjust_last_stock_date (param_stock_take_article_id INTEGER)
AS
DECLARE VARIABLE article_id INTEGER;
DECLARE VARIABLE site_id INTEGER;
DECLARE VARIABLE qty NUMERIC(15,2);
BEGIN
  SELECT sta.article_id, st.site_id FROM stock_take_article sta JOIN stock_take st ON st.stock_take_id = sta.stock_take_id
   WHERE sta.stock_take_article_id = :param_stock_take_article_id INTO :article_id, :site_id;
  IF (article_id IS NOT NULL) THEN
    SELECT FIRST 1 stock_quantity FROM sp_update_stock_qty(:article_id, :site_id, NULL) INTO :qty;
END^

SET TERM ; ^
