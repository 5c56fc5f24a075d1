/*
 * Active Objects entity in table NAV_USER that records per-user access data: a request count, user
 * name and key, last access time and creation time. Indexed columns support lookups by name and by
 * access time.
 */
package de.landevex.apps.confluence.ium.model;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.Preload;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.Table;

@Preload
@Table("NAV_USER")
@Indexes(
        {
                // Indexes on the user-name and last-access-time columns back queries that look up
                // a user or filter and sort by recent access.
                @Index(name = "lookupUserName", methodNames = "getUserName"),
                @Index(name = "lookupLastAccessTime", methodNames = "getLastAccessTime")
        }
)

public interface NavUser extends Entity {

    public static final String ID              = "ID";
    public static final String REQUEST_COUNT   = "REQUEST_COUNT";
    public static final String USER_NAME       = "USER_NAME";
    public static final String USER_KEY        = "USER_KEY";
    public static final String LAST_ACCESS_TIME= "LAST_ACCESS_TIME";
    public static final String SAVED_TIME      = "SAVED_TIME";
    public static final String CREATION_TIME   = "CREATION_TIME";

    // Boxed Long, so a row whose count was never set reads back as null; unbox it with care.
    Long getRequestCount();
    void setRequestCount(Long value);

    String getUserName();
    void setUserName( String value);

    String getUserKey();
    void setUserKey( String value);

    Date getLastAccessTime();
    void setLastAccessTime( Date value);

    Date getCreationTime();
    void setCreationTime( Date value);
}
