/*
 * Active Objects entity for alert messages stored in table IUM_ALERT, with separate admin and user
 * flags. The string constants give column names for use in queries.
 */
package de.landevex.apps.confluence.ium.model;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Table;

/**
 * Alert message
 */
@Preload
@Table("IUM_ALERT")
public interface IUMAlert extends Entity {

    public static final String ID = "ID";
    public static final String MESSAGE = "MESSAGE";
    public static final String TYPE = "TYPE";
    public static final String USER_NAME = "USER_NAME";
    public static final String ACTIVE = "ACTIVE";
    public static final String ADMIN = "ADMIN";
    public static final String USER = "USER";


    String getMessage();
    void setMessage(String value);

    /**
     * Boxed Integer, so a row without a type reads back as null rather than 0.
     */
    Integer getType();
    void setType(Integer value);

    boolean isActive();
    void setActive(boolean value);

    String getUserName();
    void setUserName(String value);

    boolean isAdmin();
    void setAdmin(boolean value);

    boolean isUser();
    void setUser(boolean value);

}
