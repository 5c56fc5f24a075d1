package de.landevex.apps.confluence.webhookgen.side;

import java.util.Date;

/**
 * Content of a side licence, read by Gson from the signed JSON part of the licence text.
 */
public class LicenseData {

	private Date dueDate;
	private int users;
	private String SSN;
	private String customer;
	private String appKey;
	private String sid;

	public LicenseData() {
	}

	public Date getDueDate() {
		return dueDate;
	}

	public int getUsers() {
		return users;
	}

	public String getSSN() {
		return SSN;
	}

	public String getCustomer() {
		return customer;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getSid() {
		return sid;
	}
}
