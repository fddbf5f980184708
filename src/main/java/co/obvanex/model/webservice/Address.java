/*
 * Holds one address as plain fields. It is filled either by setters after the no-argument
 * constructor, or by the seven-argument constructor, which sets the text fields only. The address
 * types array can be replaced whole, or set to a single type through setAddressType.
 */
package co.obvanex.model.webservice;

/**
 * Transfer bean for a customer address.
 */
public class Address {
	/**
	 * 0 until setId is called. Neither constructor sets it.
	 */
	private int id;
	private String line1;
	private String line2;
	private String city;
	private String county;
	private String country;
	private String postCode;
	private String telephone;
	/**
	 * Starts as an empty string rather than null, and neither constructor changes it.
	 */
	private String instructions = "";
	private int carriageRegionId;
	/**
	 * Null until set. getAddressTypes returns this same array, so changes made to it by a caller
	 * show in this object.
	 */
	private AddressType[] addressTypes;

	public Address() {
	}

	/**
	 * Leaves id and carriageRegionId at 0 and addressTypes null, so those need their setters.
	 */
	public Address(String line1, String line2, String city, String county, String country, String postCode, String telephone) {
		this.line1 = line1;
		this.line2 = line2;
		this.city = city;
		this.county = county;
		this.country = country;
		this.postCode = postCode;
		this.telephone = telephone;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getLine1() {
		return line1;
	}

	public void setLine1(String line1) {
		this.line1 = line1;
	}

	public String getLine2() {
		return line2;
	}

	public void setLine2(String line2) {
		this.line2 = line2;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getCounty() {
		return county;
	}

	public void setCounty(String county) {
		this.county = county;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getPostCode() {
		return postCode;
	}

	public void setPostCode(String postCode) {
		this.postCode = postCode;
	}

	public String getTelephone() {
		return telephone;
	}

	public void setTelephone(String telephone) {
		this.telephone = telephone;
	}

	public String getInstructions() {
		return instructions;
	}

	public void setInstructions(String instructions) {
		this.instructions = instructions;
	}

	public int getCarriageRegionId() {
		return carriageRegionId;
	}

	public void setCarriageRegionId(int carriageRegionId) {
		this.carriageRegionId = carriageRegionId;
	}

	public AddressType[] getAddressTypes() {
		return addressTypes;
	}

	public void setAddressTypes(AddressType[] addressTypes) {
		this.addressTypes = addressTypes;
	}

	/**
	 * Makes the given type the address's only type.
	 */
	public void setAddressType(AddressType addressType) {
		// Replaces any earlier types. A null argument gives a one-element array holding null, not
		// a null array.
		this.addressTypes = new AddressType[] { addressType };
	}
}
