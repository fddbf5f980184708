/*
 * Carries the state of a product listing page through plain getters and setters on top of
 * PageModel: a search string, a page number and count, two price values with a description, a
 * parameter string and a raw result Vector. No member computes anything, and numeric fields
 * default to 0 and objects to null until set.
 */
package co.obvanex.model.website.page.model;

import co.obvanex.model.website.page.PageModel;

import java.util.Vector;

/**
 * Data model implementation for product listing web pages.
 *
 */
public class StockListingPageModel extends PageModel {
	/**
	 * Defaults to false, so a listing counts as the home page only after setHomePage(true).
	 */
	boolean homePage = false;
	
	int pageNo;
	String searchString;
	/**
	 * Two independent float values; nothing in this class enforces any order between them.
	 */
	float price1, price2;
	String priceDesc;
	int paramNumInSet, numPages, paramParentVendorArticleId;
	String params;
	/**
	 * Raw Vector returned by reference, so changes made by a caller are visible to every later
	 * reader of this model.
	 */
	Vector resultSet;
	
	
	public boolean isHomePage()
	{
		return homePage;
	}

	public void setHomePage(boolean homePage)
	{
		this.homePage = homePage;
	}
	public int getPageNo() {
		return pageNo;
	}

	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
	public int getParamNumInSet() {
		return paramNumInSet;
	}

	public void setParamNumInSet(int paramNumInSet) {
		this.paramNumInSet = paramNumInSet;
	}

	public int getParamParentVendorArticleId() {
		return paramParentVendorArticleId;
	}

	public void setParamParentVendorArticleId(int paramParentVendorArticleId) {
		this.paramParentVendorArticleId = paramParentVendorArticleId;
	}

	
	public float getPrice1() {
		return price1;
	}
	public void setPrice1(float price1) {
		this.price1 = price1;
	}
	public float getPrice2() {
		return price2;
	}
	public void setPrice2(float price2) {
		this.price2 = price2;
	}
	public String getPriceDesc() {
		return priceDesc;
	}

	public void setPriceDesc(String priceDesc) {
		this.priceDesc = priceDesc;
	}
 	public Vector getResultSet() {
		return resultSet;
	}

	public void setResultSet(Vector resultSet) {
		this.resultSet = resultSet;
	}
	public String getSearchString() {
		return searchString;
	}

	public void setSearchString(String searchString) {
		this.searchString = searchString;
	}

	public int getNumPages() {
		return numPages;
	}

	public void setNumPages(int numPages) {
		this.numPages = numPages;
	}
	
	public String getParams() {
		return params;
	}

	public void setParams(String params) {
		this.params = params;
	}
}
