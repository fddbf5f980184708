/*
 * Describes a product catalogue query: a parent id, a search text, a price range, and switches for
 * which kinds of result to include, whether to descend through all levels below the parent and
 * whether to attach images.
 */
package co.obvanex.model.webservice;

public class ProductRequest {

    private int parentId = 0;
    /**
     * Starts as an empty string rather than null, so a caller that never sets it reads "".
     */
    private String searchString = "";
    // Price Range
    private float fromPrice = 0;
    /**
     * Both bounds start at 0, and the class does not check that fromPrice is at most toPrice.
     */
    private float toPrice = 0;

    // Boolean values about searched objects
    // should display the products
    private boolean incProducts = Boolean.TRUE;
    // should display the categories
    private boolean incCategories = Boolean.TRUE;
    // should display the sets
    private boolean incSets = Boolean.TRUE;

    // traverse object from all levels of the parent id
    private boolean allLevels = Boolean.FALSE;

    // Should include the image for products
    private boolean incImage = Boolean.FALSE;

    /**
     * By default products, categories and sets are included while all-level traversal and images
     * are off; the Boolean constants above are unboxed into primitive fields.
     */
    public boolean isIncImage() {
        return incImage;
    }

    /**
     * Stores any value it is given, and the plural parameter sets the single incImage flag.
     */
    public void setIncImage(boolean incImages) {
        this.incImage = incImages;
    }

    public float getFromPrice() {
        return fromPrice;
    }

    public void setFromPrice(float fromPrice) {
        this.fromPrice = fromPrice;
    }

    public int getParentId() {
        return parentId;
    }

    public void setParentId(int parentId) {
        this.parentId = parentId;
    }

    public String getSearchString() {
        return searchString;
    }

    public void setSearchString(String searchString) {
        this.searchString = searchString;
    }

    public float getToPrice() {
        return toPrice;
    }

    public void setToPrice(float toPrice) {
        this.toPrice = toPrice;
    }

    public boolean isAllLevels() {
        return allLevels;
    }

    public void setAllLevels(boolean allLevels) {
        this.allLevels = allLevels;
    }

    public boolean isIncCategories() {
        return incCategories;
    }

    public void setIncCategories(boolean incCategories) {
        this.incCategories = incCategories;
    }

    public boolean isIncProducts() {
        return incProducts;
    }

    public void setIncProducts(boolean incProducts) {
        this.incProducts = incProducts;
    }

    public boolean isIncSets() {
        return incSets;
    }

    public void setIncSets(boolean incSets) {
        this.incSets = incSets;
    }
}
