/*
 * Maps the user table for Querydsl column by column. Name, first name, last name, display name and
 * email each have a matching lower_ column mapped next to it. The single static instance,
 * MEMBERSHIP, refers to the user table without an alias.
 */
package de.landevex.apps.confluence.ium.tables;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

public class QUser extends EnhancedRelationalPathBase<QUser> {

  public static final QUser MEMBERSHIP = new QUser("cwd_user");

  public final NumberPath<Long> id = createNumber("id", Long.class);
  public final StringPath userName = createString("user_name");
  public final StringPath lowerUserName = createString("lower_user_name");
  public final StringPath firstName = createString("first_name");
  public final StringPath lowerFirstName = createString("lower_first_name");
  public final StringPath lastName = createString("last_name");
  public final StringPath lowerLastName = createString("lower_last_name");
  public final StringPath displayName = createString("display_name");
  public final StringPath lower_displayName = createString("lower_display_name");
  public final StringPath emailAddress = createString("email_address");
  public final StringPath lowerEmailAddress = createString("lower_email_address");
  public final DateTimePath<java.sql.Timestamp> createdDate = createDateTime("created_date", java.sql.Timestamp.class);
  public final DateTimePath<java.sql.Timestamp> updatedDate = createDateTime("updated_date", java.sql.Timestamp.class);
  public final StringPath credential = createString("credential");
  /**
   * active is mapped as a string here, whereas the group table maps its active column as an
   * Integer, so filters on this column must compare against string values.
   */
  public final StringPath active = createString("active");
  public final StringPath externalId = createString("external_id");
  public final NumberPath<Long> directoryId = createNumber("directory_id", Long.class);

  /**
   * There is only a table-name constructor, so this table cannot be given an alias the way the
   * group and membership tables can.
   */
  public QUser(String tablename) {
    super(QUser.class, tablename);
  }

}
