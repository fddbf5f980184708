/*
 * Carries one product between the webservice layer and its callers: identity and codes, prices and
 * quantities, gift wrapping and message options, image, set membership, variation options,
 * catalogue paths, VAT code and brand. Most members are plain accessors. Two setters also derive a
 * second form of what they store, the comma text of child ids and the "::"-joined product path, so
 * those derived fields follow only when the array setters are used.
 */
package co.obvanex.model.webservice;

import co.obvanex.model.utils.helpers.ArrayHelper;

public class Product {
	// Product Id
	private int id = 0;
	// Product Code
	private String productCode = null;
	// Bar Code
	private String barCode = null;
	// Short Description
	private String shortDescription = null;
	// Long Description
	private String longDescription = null;
	// Price Discounted
	private float price = 0;
	private float rrp = 0;
	// Quantity to purchase
	private int quantity = 0;
	// Quantity Price
	private float quantityPrice = 0;
	// Id of Parent product
	private int parentProductId = 0;
	// Code of Parent product
	private String parentProductCode = null;
	// Gift Wrapping Price
	private float wrappingPrice = 0;
	// Gift Wrapping Type
	private int wrappingType = 0;
	// Gift Message
	private String message = null;
	// Gift Message Price
	private float messagePrice = 0;
	// Gift Message Type
	private int messageType = 0;
	// Image ID
	private int imageId = 0;
	// Image data
	private byte[] image = null;
	// Type of product
	private int productType = 0;
	// Order type of the product
	private int orderType = 0;
    // Item count
    private int itemCount = 0;    
    // product id
    private int productId = 0; 
    // This array is for "Product Set" only
    private Integer[] childProductIds = null;
    // Comma separated list of the child product ids
    private String childProductIdsList = null;
    // This is for "Product Set's Child only"
    private int masterProductId = 0;
    /**
     * These variation fields have package access, so other classes in co.obvanex.model.webservice
     * can read and write them without going through the accessors.
     */
    boolean isVariation = false;
    int optionSetId = 0;
    String optionSetName = null;
    int optionId = 0;
    String optionName = null;
    /**
     * Only setFullProductPathsArray keeps this array and fullProductPaths in step; calling
     * setFullProductPaths alone leaves the array as it was.
     */
    String[] fullProductPathsArray = null;
    String fullProductPaths = null;
    // VAT code domain id
    private int vatCodeDomainId = 0;
    // Brand id
    private int brandId = 0;


    // Constructors
    public Product() {
        // Leaves every field at its declared default of 0, null or false.
        super();
	}

	/**
	 * Delegates with a unit price of 0, so getPrice returns 0 until setPrice is called.
	 */
	public Product(String productCode, String barCode, int quantity, float quantityPrice) {
		this(productCode, barCode, 0, quantity, quantityPrice);
	}

	public Product(String productCode, String barCode, float unitPrice, int quantity, float quantityPrice) {
		super();
		this.productCode = productCode;
		this.barCode = barCode;
		this.quantity = quantity;
		this.quantityPrice = quantityPrice;
		this.price = unitPrice;
	}

    /**
     * Sets productId but leaves id at 0; the two ids are separate fields with separate accessors.
     */
    public Product(String productCode, String barCode, float unitPrice, int quantity, float quantityPrice,
            int productId) {
        super();
        this.productCode = productCode;
        this.barCode = barCode;
        this.quantity = quantity;
        this.quantityPrice = quantityPrice;
        this.price = unitPrice;
        this.productId = productId;
    }

    public int getItemCount() {
        return itemCount;
    }

	public void setItemCount(int itemCount) {
		this.itemCount = itemCount;
	}

	public String getShortDescription() {
		return shortDescription;
	}

	public void setShortDescription(String description) {
		this.shortDescription = description;
	}

	public String getLongDescription() {
		return longDescription;
	}

	public void setLongDescription(String longDescription) {
		this.longDescription = longDescription;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public float getPrice() {
		return price;
	}

	public void setPrice(float price) {
		this.price = price;
	}

	public String getProductCode() {
		return productCode;
	}

	public void setProductCode(String productCode) {
		this.productCode = productCode;
	}

	public int getQuantity() {
		return quantity;
	}

	public void setQuantity(int quantity) {
		this.quantity = quantity;
	}
	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public float getMessagePrice() {
		return messagePrice;
	}

	public void setMessagePrice(float messagePrice) {
		this.messagePrice = messagePrice;
	}
	
	public int getParentProductId() {
		return parentProductId;
	}

	public void setParentProductId(int parentProductId) {
		this.parentProductId = parentProductId;
	}

	public float getWrappingPrice() {
		return wrappingPrice;
	}

	public void setWrappingPrice(float wrappingPrice) {
		this.wrappingPrice = wrappingPrice;
	}
	
	public String getParentProductCode() {
		return parentProductCode;
	}

	public void setParentProductCode(String parentProductCode) {
		this.parentProductCode = parentProductCode;
	}

	public int getMessageType() {
		return messageType;
	}

	public void setMessageType(int messageType) {
		this.messageType = messageType;
	}

	public int getWrappingType() {
		return wrappingType;
	}

	public void setWrappingType(int wrappingType) {
		this.wrappingType = wrappingType;
	}

	public float getQuantityPrice() {
		return quantityPrice;
	}

	public void setQuantityPrice(float quantityPrice) {
		this.quantityPrice = quantityPrice;
	}

	/**
	 * Returns the stored array itself, so changes a caller makes to it show in this product.
	 */
	public byte[] getImage() {
		return image;
	}

	public void setImage(byte[] image) {
		this.image = image;
	}

	public int getProductType() {
		return productType;
	}

	public void setProductType(int productType) {
		this.productType = productType;
	}

	public float getRrp() {
		return rrp;
	}

	public void setRrp(float rrp) {
		this.rrp = rrp;
	}

    public void setBarCode(String barCode) {
        this.barCode = barCode;
    }

    public String getBarCode() {
        return barCode;
    }

    public int getProductId() {
        return productId;
    }

    public void setProductId(int productId) {
        this.productId = productId;
    }

    public Integer[] getChildProductIds() {
        return childProductIds;
    }

    /**
     * Stores the array and rebuilds childProductIdsList from the text form of ArrayHelper's result
     * with every square bracket removed, so a form such as [4, 7] becomes "4, 7".
     */
    public void setChildProductIds(Integer[] childProductIds) {
        this.childProductIds = childProductIds;
        this.childProductIdsList = ArrayHelper.convertArrayToVector(childProductIds) + "";
        this.childProductIdsList = this.childProductIdsList.replace("[","");
        this.childProductIdsList = this.childProductIdsList.replace("]","");
    }

    public int getMasterProductId() {
        return masterProductId;
    }

    public void setMasterProductId(int masterProductId) {
        this.masterProductId = masterProductId;
    }

    public String getChildProductIdsList() {
        return childProductIdsList;
    }

    /**
     * Builds a new int array from the stored Integer array through two ArrayHelper conversions;
     * childProductIdsList is not read.
     */
    public int[] getChildProductIdsAsIntArray() {
        return ArrayHelper.convertVectorToArrayInt(ArrayHelper.convertArrayToVector(this.childProductIds));
    }

    public boolean isVariation() {
        return isVariation;
    }

    /**
     * The setter is named setVariation while the getter is isVariation, the usual bean pairing for
     * a boolean property named variation.
     */
    public void setVariation(boolean variation) {
        isVariation = variation;
    }

    public String getOptionSetName() {
        return optionSetName;
    }

    public void setOptionSetName(String optionSetName) {
        this.optionSetName = optionSetName;
    }

    public String getOptionName() {
        return optionName;
    }

    public void setOptionName(String optionName) {
        this.optionName = optionName;
    }

    public String[] getFullProductPathsArray() {
        return fullProductPathsArray;
    }

    /**
     * Joins the paths with "::" and stores the result through setFullProductPaths, e.g. {"Home",
     * "Toys"} gives "Home::Toys"; a null or empty array leaves fullProductPaths as it was.
     */
    public void setFullProductPathsArray(String[] fullProductPathsArray) {
        this.fullProductPathsArray = fullProductPathsArray;

        // now set the full product path
        String fullProductPath = "";
        if(fullProductPathsArray != null) {
            for (String productPath : fullProductPathsArray) {
                // The separator is added only once the joined text is non-empty, so a leading
                // empty path gets no separator: {"", "Toys"} gives "Toys".
                if(!fullProductPath.equals(""))
                    fullProductPath += "::";
                fullProductPath += productPath;
                // Called on every pass, so the stored text grows with the loop and ends as the
                // full join.
                this.setFullProductPaths(fullProductPath);
            }
        }
    }

    public String getFullProductPaths() {
        return fullProductPaths;
    }

    public void setFullProductPaths(String fullProductPaths) {
        this.fullProductPaths = fullProductPaths;
    }

    public int getImageId() {
        return imageId;
    }

    public void setImageId(int imageId) {
        this.imageId = imageId;
    }

    public int getOrderType() {
        return orderType;
    }

    public void setOrderType(int orderTypeDomainId) {
        this.orderType = orderTypeDomainId;
    }

    public int getBrandId() {
        return brandId;
    }

    public void setBrandId(int brandId) {
        this.brandId = brandId;
    }

    public int getVatCodeDomainId() {
        return vatCodeDomainId;
    }

    public void setVatCodeDomainId(int vatCodeDomainId) {
        this.vatCodeDomainId = vatCodeDomainId;
    }

    public int getOptionSetId() {
        return optionSetId;
    }

    public void setOptionSetId(int optionSetId) {
        this.optionSetId = optionSetId;
    }

    public int getOptionId() {
        return optionId;
    }

    public void setOptionId(int optionId) {
        this.optionId = optionId;
    }
}
