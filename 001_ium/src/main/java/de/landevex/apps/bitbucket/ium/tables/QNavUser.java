/*
 * Querydsl path model of the AO_4CBC6E_NAV_USER table, whose column names are upper-case, so each
 * path name here must keep that case. It holds a user name with two session IDs, a request count,
 * creation and last access times, and an invalidate-session flag.
 */
package de.landevex.apps.bitbucket.ium.tables;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.BooleanPath;
import com.querydsl.core.types.dsl.DateTimePath;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

import java.sql.Timestamp;

/**
 * Query paths for the AO_4CBC6E_NAV_USER table
 */
public class QNavUser extends EnhancedRelationalPathBase<QNavUser>{
	
	/**
	 * This single default-alias instance is the only one, and with no alias constructor this class
	 * cannot express a self-join.
	 */
	public static final QNavUser NAVUSER = new QNavUser("AO_4CBC6E_NAV_USER");
	
	public QNavUser(String tablename) {
		super(QNavUser.class, tablename);
	}
	
	public final NumberPath<Integer> id = createNumber("ID", Integer.class);
	
	public final NumberPath<Long> requestCount = createNumber("REQUEST_COUNT", Long.class);
	
	public final StringPath asessionId = createString("ASESSION_ID");
	
	public final StringPath sessionId = createString("SESSION_ID");
	
	public final StringPath userName = createString("USER_NAME");
	
	public final DateTimePath<Timestamp> lastAccessTime = createDateTime("LAST_ACCESS_TIME", Timestamp.class);
	
	
	public final DateTimePath<Timestamp> creationTime = createDateTime("CREATION_TIME", Timestamp.class);
	
	public final BooleanPath invalidateSessionFlag = createBoolean("INVALIDATE_SESSION_FLAG");

}
