/*
 * Holds the text of one schema attribute as it is shown on the attributes tab. Every value is set
 * once through the constructor and read back through the getters. The fields are package-private,
 * so code in this package can also read them directly.
 */
package co.obvanex.ui.backoffice.stockedit;

/**
 * One attribute of a channel's product schema, as the attributes tab shows it.
 */
public class MultiChannelAttributeUIElement {

	String name;
	String labelName;
	String mandatory;
	String essential;
	String options;
	String defaultOption;
	String attributeName;
	String attributeValue;
	String length;
	String suggest;
	String altSuggest;
	/**
	 * maxOccurs is the only numeric field; the others keep their text as given, so flags such as
	 * mandatory and essential are strings rather than booleans.
	 */
	int maxOccurs;
	String fullName;

	/**
	 * Each argument is stored exactly as passed, nulls included, in the same order as the fields;
	 * nothing is checked or converted.
	 */
	public MultiChannelAttributeUIElement(String name, String labelName, String mandatory, String essential, String options,
			String defaultOption, String attributeName, String attributeValue, String length, String suggest, String altSuggest,
			int maxOccurs, String fullName) {
		this.name = name;
		this.labelName = labelName;
		this.mandatory = mandatory;
		this.essential = essential;
		this.options = options;
		this.defaultOption = defaultOption;
		this.attributeName = attributeName;
		this.attributeValue = attributeValue;
		this.length = length;
		this.suggest = suggest;
		this.altSuggest = altSuggest;
		this.maxOccurs = maxOccurs;
		this.fullName = fullName;
	}

	public String getName() {
		return name;
	}

	public String getLabelName() {
		return labelName;
	}

	public String getMandatory() {
		return mandatory;
	}

	public String getEssential() {
		return essential;
	}

	public String getOptions() {
		return options;
	}

	public String getAttributeName() {
		return attributeName;
	}

	public String getAttributeValue() {
		return attributeValue;
	}

	public String getLength() {
		return length;
	}

	public String getSuggest() {
		return suggest;
	}

	public String getAltSuggest() {
		return altSuggest;
	}

	public int getMaxOccurs() {
		return maxOccurs;
	}

	public String getFullName() {
		return fullName;
	}

}
