package de.landevex.apps.jira.sw.tools.storypoints.side;

import java.util.Date;

/**
 * Contents of a side licence: the JSON part of the signed licence text, read with Gson.
 * An empty appKey or sid matches any app or server.
 */
public class LicenseData {

	private Date dueDate;
	private String appKey;
	private String sid;
	private int users;
	private String SSN;
	private String customer;

	public LicenseData() {
	}

	public Date getDueDate() {
		return dueDate;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getSid() {
		return sid;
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
}
