/*
 * Querydsl path model of the cwd_user table, with typed paths for IDs, names, display name, e-mail
 * address and the active flag, where each text field also has a lower_ column. The shared
 * instance, named MEMBERSHIP, uses cwd_user as its alias.
 */
package de.landevex.apps.bitbucket.ium.tables;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * Query paths for the cwd_user table
 */
public class QUser extends EnhancedRelationalPathBase<QUser>{
	
	public static final QUser MEMBERSHIP= new QUser("cwd_user");
	
	public QUser(String tablename) {
		super(QUser.class, tablename);
	}
	
	/**
	 * Character codes for is_active: ACTIVE is 'T' and INACTIVE is 'F'.
	 */
	public enum ActiveEnum {
		ACTIVE('T'),INACTIVE('F');
		
		public final char label;
		
		private ActiveEnum(char label) {
			this.label = label;
		}
		
	}
	
	
	public final NumberPath<Long> id = createNumber("id", Long.class);
	
	public final NumberPath<Long> directoryId = createNumber("directory_id", Long.class);
	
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
	
	/**
	 * is_active is mapped as a string while ActiveEnum.label is a char, so a label must become a
	 * String, e.g. String.valueOf(ActiveEnum.ACTIVE.label), before being compared with this path.
	 */
	public final StringPath active = createString("is_active");
	
	

}
