/*
 * Names three product feed fields by their dotted paths and decides, for each, whether it goes
 * into the feed and into the UI given a hasOption flag. Every constant returns the inverse of
 * hasOption from both checks, so all three are left out when an option is present.
 * getAttributesFromFullPath and isAHideableField test the same prefixes in the same order, so a
 * path is hideable exactly when it maps to a constant.
 */
package co.obvanex.model.utils.multichannel.amazon;

public enum ProductFeedAttributes
{

	PRODUCT_CONDITION
	{
		@Override
		public boolean isIncludedInFeed(boolean hasOption)
		{
			return (!hasOption);
		}

		@Override
		public boolean isIncludedInUI(boolean hasOption)
		{
			return (!hasOption);
		}

		@Override
		public String getFullPath()
		{
			return "Product.Condition";
		}
	},

	PRODUCT_STANDARD_PRODUCT_ID
	{
		@Override
		public boolean isIncludedInFeed(boolean hasOption)
		{
			return (!hasOption);
		}

		@Override
		public boolean isIncludedInUI(boolean hasOption)
		{
			return (!hasOption);
		}

		@Override
		public String getFullPath()
		{
			return "Product.StandardProductID";
		}
	},

	PRODUCT_DESCRIPTION_DATA_PACKAGE_WEIGHT
	{
		@Override
		public boolean isIncludedInFeed(boolean hasOption)
		{
			return (!hasOption);
		}

		@Override
		public boolean isIncludedInUI(boolean hasOption)
		{
			return (!hasOption);
		}

		@Override
		public String getFullPath()
		{
			return "Product.DescriptionData.PackageWeight";
		}
	};

	/**
	 * Method isIncludedInFeed.
	 *
	 * @param hasOption
	 *
	 * @return boolean
	 */
	public abstract boolean isIncludedInFeed(boolean hasOption);

	/**
	 * Method isIncludedInUI.
	 *
	 * @param hasOption
	 *
	 * @return boolean
	 */
	public abstract boolean isIncludedInUI(boolean hasOption);

	/**
	 * Method getFullPath.
	 *
	 * @return String
	 */
	public abstract String getFullPath();

	public static ProductFeedAttributes getAttributesFromFullPath(
			String fullPath)
	{
		// Matching is by prefix, so a longer path such as "Product.Condition.Type" still maps to
		// PRODUCT_CONDITION; a null fullPath throws NullPointerException.
		if (fullPath.startsWith(PRODUCT_CONDITION.getFullPath()))
		{
			return PRODUCT_CONDITION;
		}
		else if (fullPath.startsWith(PRODUCT_STANDARD_PRODUCT_ID.getFullPath()))
		{
			return PRODUCT_STANDARD_PRODUCT_ID;
		}
		else if (fullPath.startsWith(PRODUCT_DESCRIPTION_DATA_PACKAGE_WEIGHT.getFullPath()))
		{
			return PRODUCT_DESCRIPTION_DATA_PACKAGE_WEIGHT;
		}
		// A path that matches none of the prefixes gives null, so callers must check the result
		// before calling its methods.
		return null;
	}

    public static boolean isAHideableField(String fullPath)
    {
        if (fullPath.startsWith(PRODUCT_CONDITION.getFullPath()))
        {
            return true;
        }
        else if (fullPath.startsWith(PRODUCT_STANDARD_PRODUCT_ID.getFullPath()))
        {
            return true;
        }
        else if (fullPath.startsWith(PRODUCT_DESCRIPTION_DATA_PACKAGE_WEIGHT.getFullPath()))
        {
            return true;
        }
        return false;
    }
}
