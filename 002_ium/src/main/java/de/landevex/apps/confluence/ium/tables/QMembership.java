/*
 * Maps the membership table for Querydsl, with each row holding a parent id and child user and
 * child group ids. MEMBERSHIP2 is a second, aliased reference to the same table, for queries that
 * join it to itself.
 */
package de.landevex.apps.confluence.ium.tables;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.NumberPath;

public class QMembership extends EnhancedRelationalPathBase<QMembership> {

  public static final QMembership MEMBERSHIP = new QMembership("cwd_membership");
  public static final QMembership MEMBERSHIP2 = new QMembership("cwd_membership", "cwd_membership2");

  public final NumberPath<Long> id = createNumber("id", Long.class);
  public final NumberPath<Long> parentId = createNumber("parent_id", Long.class);
  public final NumberPath<Long> childUserId = createNumber("child_user_id", Long.class);
  public final NumberPath<Long> childGroupId = createNumber("child_group_id", Long.class);


  public QMembership(String tablename) {
    super(QMembership.class, tablename);
  }

  /**
   * The alias form lets two references to this table appear in one query without their columns
   * clashing.
   */
  public QMembership(String tablename, String tableAlias) {
    super(QMembership.class, tablename, tableAlias);
  }

}
