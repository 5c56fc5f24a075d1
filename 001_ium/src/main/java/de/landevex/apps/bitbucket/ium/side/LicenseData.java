package de.landevex.apps.bitbucket.ium.side;

import java.util.Date;

/**
 * Content of a side licence (the signed JSON part), read with Gson by VerifyMessage.
 */
public class LicenseData {

    private String appKey;
    private String sid;
    private int users;
    private Date dueDate;
    private String customer;
    private String SSN;

    public LicenseData() {
    }

    public String getAppKey() { return appKey; }
    public String getSid() { return sid; }
    public int getUsers() { return users; }
    public Date getDueDate() { return dueDate; }
    public String getCustomer() { return customer; }
    public String getSSN() { return SSN; }
}
