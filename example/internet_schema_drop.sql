-- Run on the web database by the back office's Upload to Website with Full update, read from its
-- working directory: clears the rows the upload replicates (keeping the fixed articles up to 6, and
-- the web shop (9): the upload sends the rows below it and the link 2 -> 9, not 9 itself), before
-- they are sent again
DELETE FROM vendor_article WHERE vendor_article_id > 6 AND vendor_article_id <> 9;
DELETE FROM article WHERE article_id > 6 AND article_id <> 9;
DELETE FROM vendor_article_clsfn;
DELETE FROM vendor_article_clsfn_discount;
DELETE FROM discount_scheme;
DELETE FROM domain_data;
DELETE FROM option_hdr;
DELETE FROM option_data;
COMMIT;
