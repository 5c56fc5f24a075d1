/*
 * Maps a table of per-user request counts and access and creation timestamps for Querydsl. Unlike
 * the user and group tables, its column names are upper case and must match exactly as written,
 * because the paths are built from these strings. There is one unaliased static reference.
 */
package de.landevex.apps.confluence.ium.tables;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QNavUser extends EnhancedRelationalPathBase<QNavUser> {

  public static final QNavUser NAVUSER = new QNavUser("AO_DD5258_NAV_USER");

  public final NumberPath<Integer> id = createNumber("ID", Integer.class);
  /**
   * REQUEST_COUNT is a Long, so counts beyond the int range still fit.
   */
  public final NumberPath<Long> requestCount = createNumber("REQUEST_COUNT", Long.class);
  public final StringPath userName = createString("USER_NAME");
  public final StringPath userKey = createString("USER_KEY");
  public final DateTimePath<java.sql.Timestamp> lastAccessTime = createDateTime("LAST_ACCESS_TIME", java.sql.Timestamp.class);
  public final DateTimePath<java.sql.Timestamp> creationTime = createDateTime("CREATION_TIME", java.sql.Timestamp.class);

  public QNavUser(String tablename) {
    super(QNavUser.class, tablename);
  }

}
