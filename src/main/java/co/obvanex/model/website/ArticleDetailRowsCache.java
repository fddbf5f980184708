/*
 * Holds the home page row cache and the figures from its last populate pass: the cached rows, the
 * key they were built for, the included ids, the accepted row count and vendor article ids, and
 * counts of items, featured entries and categories. It has no logic beyond accessors and a text
 * dump.
 */
package co.obvanex.model.website;

import java.util.ArrayList;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;

public class ArticleDetailRowsCache {

	/**
	 * Null until set, except homeKey, which starts as an empty string.
	 */
	protected Vector homePageRowsCache = null;
	protected String homeKey = "";
	protected ArrayList homeIncludeIds = null;
	protected int homeAcceptedRowCount = 0;
	/**
	 * The only field of a copy-on-write type: its iterators see a snapshot, and each write copies
	 * the backing array. It is package-private, unlike the protected fields beside it.
	 */
	CopyOnWriteArrayList<Integer> homeAcceptedVendorArticleIdList = null;
	protected boolean homeLastPopulateHadGroupsAndArticlesMix = false;
	protected boolean homeLastPopulateHadArticles = false;
	protected int homeLastPopulateItemsCount = 0;
	protected int homeLastPopulateFeaturedCount = 0;
	protected int homeLastPopulateCategoryCount = 0;

	/**
	 * Returns the Vector itself, so changes the caller makes show in the cache.
	 */
	public Vector getHomePageRowsCache() {
		return homePageRowsCache;
	}

	/**
	 * Stores the given reference, not a copy.
	 */
	public void setHomePageRowsCache(Vector homePageRowsCache) {
		this.homePageRowsCache = homePageRowsCache;
	}

	public String getHomeKey() {
		return homeKey;
	}

	public void setHomeKey(String homeKey) {
		this.homeKey = homeKey;
	}

	public ArrayList getHomeIncludeIds() {
		return homeIncludeIds;
	}

	public void setHomeIncludeIds(ArrayList homeIncludeIds) {
		this.homeIncludeIds = homeIncludeIds;
	}

	public int getHomeAcceptedRowCount() {
		return homeAcceptedRowCount;
	}

	public void setHomeAcceptedRowCount(int homeAcceptedRowCount) {
		this.homeAcceptedRowCount = homeAcceptedRowCount;
	}

	public CopyOnWriteArrayList<Integer> getHomeAcceptedVendorArticleIdList() {
		return homeAcceptedVendorArticleIdList;
	}

	public void setHomeAcceptedVendorArticleIdList(
			CopyOnWriteArrayList<Integer> homeAcceptedVendorArticleIdList) {
		this.homeAcceptedVendorArticleIdList = homeAcceptedVendorArticleIdList;
	}

	public boolean isHomeLastPopulateHadGroupsAndArticlesMix() {
		return homeLastPopulateHadGroupsAndArticlesMix;
	}

	public void setHomeLastPopulateHadGroupsAndArticlesMix(
			boolean homeLastPopulateHadGroupsAndArticlesMix) {
		this.homeLastPopulateHadGroupsAndArticlesMix = homeLastPopulateHadGroupsAndArticlesMix;
	}

	public boolean isHomeLastPopulateHadArticles() {
		return homeLastPopulateHadArticles;
	}

	public void setHomeLastPopulateHadArticles(boolean homeLastPopulateHadArticles) {
		this.homeLastPopulateHadArticles = homeLastPopulateHadArticles;
	}

	public int getHomeLastPopulateItemsCount() {
		return homeLastPopulateItemsCount;
	}

	public void setHomeLastPopulateItemsCount(int homeLastPopulateItemsCount) {
		this.homeLastPopulateItemsCount = homeLastPopulateItemsCount;
	}

	public int getHomeLastPopulateFeaturedCount() {
		return homeLastPopulateFeaturedCount;
	}

	public void setHomeLastPopulateFeaturedCount(int homeLastPopulateFeaturedCount) {
		this.homeLastPopulateFeaturedCount = homeLastPopulateFeaturedCount;
	}

	public int getHomeLastPopulateCategoryCount() {
		return homeLastPopulateCategoryCount;
	}

	public void setHomeLastPopulateCategoryCount(int homeLastPopulateCategoryCount) {
		this.homeLastPopulateCategoryCount = homeLastPopulateCategoryCount;
	}

	/**
	 * Joins every field as name:value, with a pipe between fields and none after the last.
	 * Collections print through their own toString and unset ones print as null, so a fresh
	 * instance starts homePageRowsCache:null|homeKey:|homeIncludeIds:null|.
	 */
	@Override
	public String toString() {
		String val = "";
		val += "homePageRowsCache:" + homePageRowsCache + "|";
		val += "homeKey:" + homeKey + "|";
		val += "homeIncludeIds:" + homeIncludeIds + "|";
		val += "homeAcceptedRowCount:" + homeAcceptedRowCount + "|";
		val += "homeAcceptedVendorArticleIdList:" + homeAcceptedVendorArticleIdList + "|";
		val += "homeLastPopulateHadGroupsAndArticlesMix:" + homeLastPopulateHadGroupsAndArticlesMix + "|";
		val += "homeLastPopulateHadArticles:" + homeLastPopulateHadArticles + "|";
		val += "homeLastPopulateItemsCount:" + homeLastPopulateItemsCount + "|";
		val += "homeLastPopulateFeaturedCount:" + homeLastPopulateFeaturedCount + "|";
		val += "homeLastPopulateCategoryCount:" + homeLastPopulateCategoryCount;
		return val;
	}
}
