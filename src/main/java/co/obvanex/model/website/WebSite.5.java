package co.obvanex.model.website;

import co.obvanex.model.utils.helpers.LoggingInterface;
import java.io.Serializable;

public class WebSite implements Serializable, LoggingInterface  {

	// Builds the SQL that fills the non-discount cached price in the master article index
	// for rows whose cached price is still empty or zero.
	static String getMasterArticleIndexNonDiscountPriceCacheSQL(int root_vendor_article_id) {
		// A positive override (above 0.003) wins only when a classification index row matched. The
		// adjustment is added to it, with a null adjustment counted as 0. Otherwise the vendor
		// price is used. Both are cast to decimal(11,2). Example: override 10.00 with adjustment
		// 1.50 gives 11.50, while an override of 0.002 falls back to va.price.
		String priceShift = "case when vac.override_price is null or vac.override_price <= 0.003 or mci.vendor_article_id is null then cast(va.price as decimal(11,2)) else cast(vac.override_price+coalesce(va.price_adj,0) as decimal(11,2)) end";

		// The vac..vac12 joins walk up to 13 classification levels through vendor_article_id1 ->
		// vendor_article_id2. Each level joins its discount rows through getDSSubClause. The
		// HAVING counts require no ds description at any level, so any article reaching a discount
		// on any path is left out. Grouping keeps the lowest price across all paths. Only types
		// 1010, 1015 and 1016 with a positive price are taken, and types other than 1016 also need
		// a matching classification index row. The id is an int joined into the text directly, so
		// it needs no quoting. Existing rows with an empty or zero cache are overwritten by ON
		// DUPLICATE KEY, and their discount description is reset to ''.
		String insertSQL = "INSERT INTO master_article_index (vendor_article_id,root_vendor_article_id, cache_price, cache_discount_desc) \n select va.vendor_article_id, mai.root_vendor_article_id, min("+priceShift+"), '' "+
				"\n from article a "+
				" \n inner join vendor_article va on va.article_id = a.article_id "+
				"\n inner join master_article_index mai on mai.vendor_article_id = va.vendor_article_id and mai.root_vendor_article_id = "+root_vendor_article_id+" "+
				"\n inner join vendor_article_clsfn vac on vac.vendor_article_id2 = mai.master_vendor_article_id "+
				"\n left outer join master_clsfn_index mci on mci.vendor_article_id = vac.vendor_article_id1 and mci.root_vendor_article_id = "+root_vendor_article_id+" "+
				"\n  left outer join vendor_article_clsfn_discount vacd on vacd.vendor_article_clsfn_id = vac.vendor_article_clsfn_id  "+getDSSubClause("")+
				"\n  left outer join vendor_article_clsfn vac1 on vac1.vendor_article_id2 = vac.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd1 on vacd1.vendor_article_clsfn_id = vac1.vendor_article_clsfn_id "+getDSSubClause("1")+
				"\n  left outer join vendor_article_clsfn vac2 on vac2.vendor_article_id2 = vac1.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd2 on vacd2.vendor_article_clsfn_id = vac2.vendor_article_clsfn_id  "+getDSSubClause("2")+
				"\n  left outer join vendor_article_clsfn vac3 on vac3.vendor_article_id2 = vac2.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd3 on vacd3.vendor_article_clsfn_id = vac3.vendor_article_clsfn_id  "+getDSSubClause("3")+
				"\n  left outer join vendor_article_clsfn vac4 on vac4.vendor_article_id2 = vac3.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd4 on vacd4.vendor_article_clsfn_id = vac4.vendor_article_clsfn_id  "+getDSSubClause("4")+
				"\n  left outer join vendor_article_clsfn vac5 on vac5.vendor_article_id2 = vac4.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd5 on vacd5.vendor_article_clsfn_id = vac5.vendor_article_clsfn_id  "+getDSSubClause("5")+
				"\n  left outer join vendor_article_clsfn vac6 on vac6.vendor_article_id2 = vac5.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd6 on vacd6.vendor_article_clsfn_id = vac6.vendor_article_clsfn_id  "+getDSSubClause("6")+
				"\n  left outer join vendor_article_clsfn vac7 on vac7.vendor_article_id2 = vac6.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd7 on vacd7.vendor_article_clsfn_id = vac7.vendor_article_clsfn_id  "+getDSSubClause("7")+
				"\n  left outer join vendor_article_clsfn vac8 on vac8.vendor_article_id2 = vac7.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd8 on vacd8.vendor_article_clsfn_id = vac8.vendor_article_clsfn_id  "+getDSSubClause("8")+
				"\n  left outer join vendor_article_clsfn vac9 on vac9.vendor_article_id2 = vac8.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd9 on vacd9.vendor_article_clsfn_id = vac9.vendor_article_clsfn_id  "+getDSSubClause("9")+
				"\n  left outer join vendor_article_clsfn vac10 on vac10.vendor_article_id2 = vac9.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd10 on vacd10.vendor_article_clsfn_id = vac10.vendor_article_clsfn_id "+getDSSubClause("10")+
				"\n  left outer join vendor_article_clsfn vac11 on vac11.vendor_article_id2 = vac10.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd11 on vacd11.vendor_article_clsfn_id = vac11.vendor_article_clsfn_id  "+getDSSubClause("11")+
				"\n  left outer join vendor_article_clsfn vac12 on vac12.vendor_article_id2 = vac11.vendor_article_id1 "+
				" left outer join vendor_article_clsfn_discount vacd12 on vacd12.vendor_article_clsfn_id = vac12.vendor_article_clsfn_id  "+getDSSubClause("12")+"\n where a.article_type_domain_id in (1010,1015,1016) and va.price > 0 and (a.article_type_domain_id = 1016 or mci.vendor_article_id is not null)" +
				" and (mai.cache_price is null or mai.cache_price = 0) \n group by va.vendor_article_id, mai.root_vendor_article_id \n  having  count(ds.description) = 0         and count(ds1.description) = 0         and count(ds2.description) = 0         and count(ds3.description) = 0         and count(ds4.description) = 0         and count(ds5.description) = 0         and count(ds6.description) = 0         and count(ds7.description) = 0         and count(ds8.description) = 0         and count(ds9.description) = 0         and count(ds10.description) = 0         and count(ds11.description) = 0         and count(ds12.description) = 0 \n FOR UPDATE ON DUPLICATE KEY UPDATE cache_price=VALUES(cache_price),cache_discount_desc=VALUES(cache_discount_desc)";

		
		return insertSQL;
		
	}
}
