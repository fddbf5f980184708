/*
 * Holds a customer's details and an array of addresses as plain fields. The two-argument
 * constructor sets only name and email address. The billing and delivery address ids are separate
 * ints, and nothing here checks that they match the id of an entry in addresses.
 */
package co.obvanex.model.webservice;

import java.util.Date;

/**
 * Transfer bean for a customer, with its addresses.
 */
public class Customer {
	private int id;
	private String name;
	private String emailAddress;
	/**
	 * Starts as an empty string rather than null, unlike the other string fields.
	 */
	private String gender = "";
	private Date dateOfBirth;
	/**
	 * Null until setAddresses is called. The getter returns this same array, not a copy.
	 */
	private Address[] addresses;
	/**
	 * Both address ids are 0 until set.
	 */
	private int billingAddressId;
	private int deliveryAddressId;

	public Customer() {
	}

	/**
	 * Leaves id 0, dateOfBirth and addresses null, and gender empty.
	 */
	public Customer(String name, String emailAddress) {
		this.name = name;
		this.emailAddress = emailAddress;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmailAddress() {
		return emailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}

	public String getGender() {
		return gender;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public Date getDateOfBirth() {
		return dateOfBirth;
	}

	public void setDateOfBirth(Date dateOfBirth) {
		this.dateOfBirth = dateOfBirth;
	}

	public Address[] getAddresses() {
		return addresses;
	}

	public void setAddresses(Address[] addresses) {
		this.addresses = addresses;
	}

	public int getBillingAddressId() {
		return billingAddressId;
	}

	public void setBillingAddressId(int billingAddressId) {
		this.billingAddressId = billingAddressId;
	}

	public int getDeliveryAddressId() {
		return deliveryAddressId;
	}

	public void setDeliveryAddressId(int deliveryAddressId) {
		this.deliveryAddressId = deliveryAddressId;
	}
}
