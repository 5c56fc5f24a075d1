package de.landevex.apps.jira.portalstyler.side;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * Content of a side licence: the JSON part of the signed licence text, read with Gson.
 * An empty appKey or sid means the licence holds for any app or server.
 */
public class LicenseData {
    private Date dueDate;
    private String appKey;
    private String sid;
    private int users;
    @SerializedName(value = "SSN", alternate = { "ssn" })
    private String SSN;
    private String customer;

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
