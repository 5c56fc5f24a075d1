/*
 * Querydsl path model of the cwd_membership table, where each row pairs a parent id and name with
 * a child id and name inside a directory, with separate lower_ columns for the names.
 */
package de.landevex.apps.bitbucket.ium.tables;

import com.atlassian.pocketknife.spi.querydsl.EnhancedRelationalPathBase;
import com.querydsl.core.types.dsl.NumberPath;
import com.querydsl.core.types.dsl.StringPath;

/**
 * Query paths for the cwd_membership table
 */
public class QMembership extends EnhancedRelationalPathBase<QMembership> {
	
	public static final QMembership MEMBERSHIP= new QMembership("cwd_membership");
	
	/**
	 * The second alias, cwd_membership2, lets one query join the table to itself, for example
	 * matching a row's parent against another row's child.
	 */
	public static final QMembership MEMBERSHIP2= new QMembership("cwd_membership","cwd_membership2");
	
	
	
	public QMembership(String tablename) {
		super(QMembership.class, tablename);
	}
	
	public QMembership(String tablename,String tableAlias) {
		super(QMembership.class, tablename,tableAlias);
	}
	
	
	
	public final NumberPath<Long> id = createNumber("id", Long.class);
	
	/**
	 * parentId and childId are Long paths, so joins against the Long id paths of QGroup or QUser
	 * type-check.
	 */
	public final NumberPath<Long> parentId = createNumber("parent_id", Long.class);
	
	public final NumberPath<Long> childId = createNumber("child_id", Long.class);
	
	public final StringPath membershipType = createString("membership_type");
	
	public final StringPath groupType = createString("group_type");
	
	public final StringPath parentName = createString("parent_name");
	
	public final StringPath lowerParentName = createString("lower_parent_name");
	
	public final StringPath childName = createString("child_name");
	
	public final StringPath lowerChildName = createString("lower_child_name");
	
	public final NumberPath<Long> directoryId = createNumber("directory_id", Long.class);
	
	
}
