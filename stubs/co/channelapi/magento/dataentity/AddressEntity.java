/*
 * Stand-in for the Magento client library's order address (the remote Magento client can't be
 * had).
 */
package co.channelapi.magento.dataentity;

public class AddressEntity {

	String firstname;
	String lastname;
	String street1;
	String street2;
	String city;
	String region;
	String postcode;
	String countryId;
	String telephone;

	public AddressEntity(String firstname, String lastname, String street1, String street2, String city, String region,
			String postcode, String countryId, String telephone) {
		this.firstname = firstname;
		this.lastname = lastname;
		this.street1 = street1;
		this.street2 = street2;
		this.city = city;
		this.region = region;
		this.postcode = postcode;
		this.countryId = countryId;
		this.telephone = telephone;
	}

	public String getFirstname() { return firstname; }
	public String getLastname() { return lastname; }
	public String getStreet1() { return street1; }
	public String getStreet2() { return street2; }
	public String getCity() { return city; }
	public String getRegion() { return region; }
	public String getPostcode() { return postcode; }
	public String getCountryId() { return countryId; }
	public String getTelephone() { return telephone; }
}
