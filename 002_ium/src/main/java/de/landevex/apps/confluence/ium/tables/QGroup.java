/*
 * Maps the group table for Querydsl SQL queries. Each field is a typed column path that the
 * Querydsl base class builds from the exact column name given. The two static instances point at
 * the same table, one unaliased and one with its own alias, so a query can join the table to
 * itself.
 */
package de.landevex.apps.confluence.ium.tables;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QGroup extends EnhancedRelationalPathBase<QGroup> {

  /**
   * The table name doubles as the alias here, so a second reference to this table in the same
   * query must use MEMBERSHIP2 to keep the aliases apart.
   */
  public static final QGroup MEMBERSHIP = new QGroup("cwd_group");
  public static final QGroup MEMBERSHIP2 = new QGroup("cwd_group", "cwd_group2");


  public final NumberPath<Long> id = createNumber("id", Long.class);
  public final StringPath groupName = createString("group_name");
  /**
   * local and active are typed as Integer, so queries on them compare against integer values, not
   * booleans.
   */
  public final NumberPath<Integer> local = createNumber("local", Integer.class);
  public final StringPath lowerGroupName = createString("lower_group_name");
  public final StringPath type = createString("group_type");
  public final StringPath description = createString("description");
  public final NumberPath<Integer> active = createNumber("active", Integer.class);
  public final StringPath externalId = createString("external_id");
  public final NumberPath<Long> directoryId = createNumber("directory_id", Long.class);
  public final DateTimePath<java.sql.Timestamp> createdDate = createDateTime("created_date", java.sql.Timestamp.class);
  public final DateTimePath<java.sql.Timestamp> updatedDate = createDateTime("updated_date", java.sql.Timestamp.class);

  public QGroup(String tablename) {
    super(QGroup.class, tablename);
  }

  public QGroup(String tablename, String tableAlias) {
    super(QGroup.class, tablename, tableAlias);
  }

}
