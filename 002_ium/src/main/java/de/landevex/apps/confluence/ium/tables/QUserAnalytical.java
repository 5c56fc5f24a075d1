/*
 * Maps a table of per-user action records for Querydsl. Each row holds a user name, three boolean
 * flags, and the hour and date of the action, so rows can be grouped by day and by hour. Column
 * names are upper case and must match exactly, and there is one unaliased static instance.
 */
package de.landevex.apps.confluence.ium.tables;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DatePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QUserAnalytical extends EnhancedRelationalPathBase<QUserAnalytical> {

  public static final QUserAnalytical MEMBERSHIP = new QUserAnalytical("AO_DD5258_IUM_USER_ANALYTICS");

  public final NumberPath<Integer> id = createNumber("ID", Integer.class);
  public final StringPath username = createString("USERNAME");
  public final BooleanPath confluence = createBoolean("CONFLUENCE");
  public final BooleanPath ium = createBoolean("IUM");
  public final BooleanPath admin = createBoolean("ADMIN");
  /**
   * The hour is stored in its own column because the date column holds a java.sql.Date, which has
   * no time of day.
   */
  public final NumberPath<Integer> actionHour = createNumber("ACTION_HOUR", Integer.class);
  public final DatePath<java.sql.Date> actionDate = createDate("ACTION_DATE", java.sql.Date.class);

  public QUserAnalytical(String tablename) {
    super(QUserAnalytical.class, tablename);
  }

}
