/*
 * Maps a user history table for Querydsl, with an entity type, a user name and a last-viewed
 * value. lastviewed is mapped as a Long number rather than a timestamp, so comparisons against it
 * use plain numbers.
 */
package de.landevex.apps.confluence.ium.tables;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QUserHistory extends EnhancedRelationalPathBase<QUserHistory> {

  /**
   * This is the only reference and it has no alias, so a query that joins this table twice needs a
   * second instance built through the constructor.
   */
  public static final QUserHistory MEMBERSHIP = new QUserHistory("userhistoryitem");

  public final NumberPath<Long> id = createNumber("id", Long.class);
  public final StringPath entityType = createString("entitytype");
  public final StringPath userName = createString("username");
  public final NumberPath<Long> lastViewed = createNumber("lastviewed", Long.class);


  public QUserHistory(String tablename) {
    super(QUserHistory.class, tablename);
  }

}
