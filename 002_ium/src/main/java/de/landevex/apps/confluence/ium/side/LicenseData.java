package de.landevex.apps.confluence.ium.side;

import java.util.Date;

/**
 * Content of a signed side licence, read by Gson from the verified message.
 */
public class LicenseData {
    private String appKey;
    private Date dueDate;
    private String sid;
    private int users;
    private String SSN;
    private String customer;

    public String getAppKey() { return appKey; }
    public Date getDueDate() { return dueDate; }
    public String getSid() { return sid; }
    public int getUsers() { return users; }
    public String getSSN() { return SSN; }
    public String getCustomer() { return customer; }
}
