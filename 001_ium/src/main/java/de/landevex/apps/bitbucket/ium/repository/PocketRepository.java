/*
 * Reads group membership and last-access data through Querydsl SQL queries and turns the rows into
 * NavUserDTO objects, plain user names, or comma-joined membership descriptions. Each public
 * method builds one query inside landevexDatabaseAccessor.run, which supplies the connection and
 * hands back whatever the lambda returns. List methods pass the fetched tuples to a private
 * converter, while count methods return fetchCount directly. Every method that returns NavUserDTO
 * left joins the nav-user table, so members with no nav row still appear with empty nav fields,
 * and sorts by lastAccessTime ascending with nulls first. The only state is the injected accessor
 * and a static logger.
 */
package de.landevex.apps.bitbucket.ium.repository;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.SubQueryExpression;
import com.querydsl.core.types.dsl.Expressions;
import com.querydsl.sql.SQLQuery;

import de.landevex.apps.bitbucket.ium.model.NavUserDTO;
import de.landevex.apps.bitbucket.ium.tables.QGroup;
import de.landevex.apps.bitbucket.ium.tables.QMembership;
import de.landevex.apps.bitbucket.ium.tables.QNavUser;
import de.landevex.apps.bitbucket.ium.tables.QUser;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Repository service to load app-related data from the database
 */
@ExportAsService(PocketRepository.class)
@Component("PocketRepository")
public class PocketRepository { 
    /**
     * Shared by all methods; SQL text and parameters are logged only when debug is enabled, and
     * single DTOs only at trace level (debug level in the filtered getOldestUsers).
     */
    private static final Logger LOG = LoggerFactory.getLogger( PocketRepository.class);

    /**
     * Every query runs inside landevexDatabaseAccessor.run. The lambda receives the database
     * connection, and whatever the lambda returns becomes the return value of run.
     */
    private LandevexDatabaseAccessor landevexDatabaseAccessor;


    /**
     * Spring injects the accessor; every query in the class depends on it, so it is set once here
     * and never replaced.
     */
    @Autowired
    public PocketRepository(LandevexDatabaseAccessor landevexDatabaseAccessor) {
        this.landevexDatabaseAccessor = landevexDatabaseAccessor;
    }

    /**
     * Passes -1 for both offset and ctx, which the "> 0" checks in the three-argument overload
     * treat as "no offset" and "no limit", so all active members of the group come back.
     */
    public List<NavUserDTO> getAllNavUserForGroup(String groupName) {
        return getAllNavUserForGroup(groupName,-1,-1);
    }

    /**
     * 
     * @param groupName
     * @param offset
     * @param ctx
     * @return
     */
    @Deprecated
    public List<NavUserDTO> getAllNavUserForGroup(String groupName, int offset, int ctx) {
        List<Tuple> tuples =
                landevexDatabaseAccessor.run(databaseConnection -> {

                    // Selects every nav-user column plus the membership childName and parentName,
                    // which are exactly the columns convertTupleToEventModel reads; the column
                    // list is copied into a new ArrayList before the two adds, so the additions go
                    // only to this copy.
                    List<Path<?>> path = new ArrayList<>(QNavUser.NAVUSER.getColumns());
                    path.add(QMembership.MEMBERSHIP.childName);
                    path.add(QMembership.MEMBERSHIP.parentName);

                    // The left join keys the nav row on the membership childName, so a member with
                    // no nav row still yields a tuple with null nav columns; the inner join to
                    // QUser.MEMBERSHIP plus active "T" drops inactive users, and nulls-first
                    // ordering puts never-recorded members ahead of the oldest access times.
                    SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0]))
                            .from(QMembership.MEMBERSHIP)
                            .leftJoin(
                                    QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.eq(QMembership.MEMBERSHIP.childName))
                            .innerJoin(QUser.MEMBERSHIP).on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childId))
                            .where(QUser.MEMBERSHIP.active.eq("T").and(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase())))
                            .orderBy(QNavUser.NAVUSER.lastAccessTime.asc().nullsFirst());

                    
                    // Zero or negative values skip offset and limit entirely, e.g. offset 0 and
                    // ctx 50 gives the first 50 rows, while -1 and -1 gives all rows.
                    if (offset>0)
                        sqlQuery.offset(offset);
                    if (ctx>0)
                        sqlQuery.limit(ctx);

                    // The guard keeps sqlQuery.toString() and the string concatenation from
                    // running when debug output is off.
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("getAllNavUserForGroup SQL = "+sqlQuery.toString());
                        LOG.debug("getAllNavUserForGroup groupName = "+groupName);
                        LOG.debug("getAllNavUserForGroup offset = "+offset);
                        LOG.debug("getAllNavUserForGroup ctx = "+ctx);
                    }

                    List<Tuple> list =sqlQuery.fetch();

                    return list;

                });

        // Tuples are mapped row by row; rows whose nav id is null keep only the userNameEx and
        // groupNameEx fields.
        List<NavUserDTO> navUserList = convertTuplesToNavUserDTO(tuples);
        if (LOG.isTraceEnabled()) {
            for (NavUserDTO navUser : navUserList) {
                LOG.trace(navUser.toString());
            }
        }

        return navUserList;
    }


    /**
     * 
     * @param groupName
     * @param timestamp
     * @param offset
     * @param ctx
     * @return
     */
    public List<NavUserDTO> getNavUserForGroupLtTime(String groupName, java.sql.Timestamp timestamp, int offset, int ctx) {
        List<Tuple> tuples =
                landevexDatabaseAccessor.run(databaseConnection -> {

                    // Same projection as getAllNavUserForGroup, so the shared converter reads the
                    // same columns.
                    List<Path<?>> path = new ArrayList<>(QNavUser.NAVUSER.getColumns());
                    path.add(QMembership.MEMBERSHIP.childName);
                    path.add(QMembership.MEMBERSHIP.parentName);

                    // Unlike getAllNavUserForGroup, this query also inner joins the group table on
                    // parentId and matches the nav row on the user's userName rather than on the
                    // membership childName; a membership whose parentId has no group row is
                    // therefore dropped.
                    SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0]))
                            .from(QMembership.MEMBERSHIP) // T3
                            .innerJoin(QUser.MEMBERSHIP)//T3
                            .on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childId)) // T3
                            .innerJoin(QGroup.MEMBERSHIP) //T4
                            .on(QGroup.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.parentId)) //T4
                            .leftJoin(QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.eq(QUser.MEMBERSHIP.userName)) // left join 
                            // T2
                            .where(QUser.MEMBERSHIP.active.eq("T")
                                .and(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase())) // T3
                                    .and((QNavUser.NAVUSER.lastAccessTime.lt(timestamp)).or(QNavUser.NAVUSER.lastAccessTime.isNull())) // T2
                                    )
                            .orderBy(QNavUser.NAVUSER.lastAccessTime.asc().nullsFirst());


                    // Same "> 0" rule as in getAllNavUserForGroup: a non-positive offset or ctx
                    // disables that part of paging.
                    if (offset>0)
                        sqlQuery.offset(offset);
                    if (ctx>0)
                        sqlQuery.limit(ctx);
                    
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("getNavUserForGroupLtTime SQL = "+sqlQuery.toString());
                        LOG.debug("getNavUserForGroupLtTime groupName = "+groupName);
                        LOG.debug("getNavUserForGroupLtTime offset = "+offset);
                        LOG.debug("getNavUserForGroupLtTime ctx = "+ctx);
                    }


                    List<Tuple> list =sqlQuery.fetch();

                    return list;

                });

        // Trace logging runs after conversion, so it shows the DTOs exactly as callers receive
        // them.
        List<NavUserDTO> navUserList = convertTuplesToNavUserDTO(tuples);
        if (LOG.isTraceEnabled()) {
            for (NavUserDTO navUser : navUserList) {
                LOG.trace(navUser.toString());
            }
        }

        return navUserList;
    }

    /**
     * 
     * @param groupName
     * @param onlyActive filter for inactive or active users
     * @param timestamp
     * @param offset
     * @param ctx
     * @return
     */
    public List<NavUserDTO> getNavUserForGroupLtTime(String groupName, boolean onlyActive, java.sql.Timestamp timestamp,
            int offset, int ctx) {
        List<Tuple> tuples =
                landevexDatabaseAccessor.run(databaseConnection -> {

                    List<Path<?>> path = new ArrayList<>(QNavUser.NAVUSER.getColumns());
                    path.add(QMembership.MEMBERSHIP.childName);
                    path.add(QMembership.MEMBERSHIP.parentName);

                    // The joins are built first and the where clause is added afterwards, because
                    // the filter depends on onlyActive.
                    SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0]))
                            .from(QMembership.MEMBERSHIP) // T3
                            .leftJoin(
                                    QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.eq(QMembership.MEMBERSHIP.childName))
                            .innerJoin(QUser.MEMBERSHIP).on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childId));

                    // With onlyActive the active "T" condition is added; otherwise inactive users
                    // also pass, and both branches keep the same group-name and cutoff conditions.
                    if (onlyActive)
                        sqlQuery.where(QUser.MEMBERSHIP.active.eq("T")
                            .and(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase()))
                                .and((QNavUser.NAVUSER.lastAccessTime.lt(timestamp)).or(QNavUser.NAVUSER.lastAccessTime.isNull())));
                    else
                        sqlQuery.where(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase())
                                .and((QNavUser.NAVUSER.lastAccessTime.lt(timestamp)).or(QNavUser.NAVUSER.lastAccessTime.isNull())));

                    // Offset and ctx go straight to the query here, with none of the "> 0" checks
                    // used by the other overloads, so callers must pass the values they actually
                    // want applied.
                    sqlQuery.orderBy(QNavUser.NAVUSER.lastAccessTime.asc().nullsFirst()).offset(offset).limit(ctx);

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("getNavUserForGroupLtTime SQL = "+sqlQuery.toString());
                        LOG.debug("getNavUserForGroupLtTime groupName = "+groupName);
                        LOG.debug("getNavUserForGroupLtTime offset = "+offset);
                        LOG.debug("getNavUserForGroupLtTime ctx = "+ctx);
                    }

                    List<Tuple> list =sqlQuery.fetch();

                    return list;

                });

        // Unlike the other overloads, this one does no trace logging of the converted DTOs.
        List<NavUserDTO> navUserList = convertTuplesToNavUserDTO(tuples);


        return navUserList;
    }


    /**
     * 
     * @param fromGroupName
     * @param withGroupName
     * @param timestamp
     * @param ctx
     * @return
     */
    public List<NavUserDTO> getNavUserForGroupLtTime(String fromGroupName, String withGroupName, java.sql.Timestamp timestamp, 
            int ctx) {
        List<Tuple> tuples =
                landevexDatabaseAccessor.run(databaseConnection -> {

                    // The projection reads QMembership.MEMBERSHIP, the alias joined to the
                    // fromGroupName group, so groupNameEx in the result holds the name of that
                    // group's membership row.
                    List<Path<?>> path = new ArrayList<>(QNavUser.NAVUSER.getColumns());
                    path.add(QMembership.MEMBERSHIP.childName);
                    path.add(QMembership.MEMBERSHIP.parentName);

                    // fromGroupName and withGroupName are lower-cased for lowerGroupName. The two membership aliases
                    // require the user to be a direct member of both groups. Activity is not
                    // filtered in this query.
                    SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0]))
                            .from(QUser.MEMBERSHIP) // T3
                            .leftJoin(QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.eq(QUser.MEMBERSHIP.userName))
                            .innerJoin(QMembership.MEMBERSHIP).on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childId))
                            .innerJoin(QMembership.MEMBERSHIP2).on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP2.childId))
                            .innerJoin(QGroup.MEMBERSHIP).on((QGroup.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.parentId)),(QGroup.MEMBERSHIP.lowerGroupName.eq(fromGroupName.toLowerCase())))
                            .innerJoin(QGroup.MEMBERSHIP2).on((QGroup.MEMBERSHIP2.id.eq(QMembership.MEMBERSHIP2.parentId)),(QGroup.MEMBERSHIP2.lowerGroupName.eq(withGroupName.toLowerCase()))
                            );

                    // The cutoff works as in the other overloads: a nav time before the timestamp
                    // or no nav row at all lets the user through.
                    sqlQuery.where(QNavUser.NAVUSER.lastAccessTime.lt(timestamp).or(QNavUser.NAVUSER.lastAccessTime.isNull()));

                    // Only a limit is applied and there is no offset parameter; the ordering
                    // decides which users fill the ctx slots, starting with those never recorded.
                    sqlQuery.orderBy(QNavUser.NAVUSER.lastAccessTime.asc().nullsFirst()).limit(ctx);

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("getNavUserForGroupLtTime SQL = "+sqlQuery.toString());
                        LOG.debug("getNavUserForGroupLtTime groupName = "+fromGroupName);
                        LOG.debug("getNavUserForGroupLtTime groupName = "+withGroupName);
                        LOG.debug("getNavUserForGroupLtTime timestamp = "+timestamp);
                    }

                    List<Tuple> list =sqlQuery.fetch();

                    return list;

                });

        List<NavUserDTO> navUserList = convertTuplesToNavUserDTO(tuples);

        return navUserList;
    }

    
    /**
     * 
     * @param groupName1
     * @param groupName2
     * @return
     */
    public List<String> getNavUserFor2Groups(String groupName1, String groupName2 ) {
        List<Tuple> tuples =
                landevexDatabaseAccessor.run(databaseConnection -> {

                    // Only the user name is projected, which is the single column
                    // convertTupleToString reads.
                    List<Path<?>> path = new ArrayList<>();
                    path.add(QUser.MEMBERSHIP.userName);

                    // This returns the user names of direct members of both groups. Both names are
                    // lower-cased for lowerGroupName.
                    // Inactive users are included.
                    SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0]))
                            .from(QUser.MEMBERSHIP) // T3
                            .innerJoin(QMembership.MEMBERSHIP).on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childId))
                            .innerJoin(QMembership.MEMBERSHIP2).on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP2.childId))
                            .innerJoin(QGroup.MEMBERSHIP).on((QGroup.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.parentId)),(QGroup.MEMBERSHIP.lowerGroupName.eq(groupName1.toLowerCase())))
                            .innerJoin(QGroup.MEMBERSHIP2).on((QGroup.MEMBERSHIP2.id.eq(QMembership.MEMBERSHIP2.parentId)),(QGroup.MEMBERSHIP2.lowerGroupName.eq(groupName2.toLowerCase()))
                            );;

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("getNavUserForGroupLtTime SQL = "+sqlQuery.toString());
                        LOG.debug("getNavUserForGroupLtTime groupName = "+groupName1);
                        LOG.debug("getNavUserForGroupLtTime groupName = "+groupName2);
                    }

                    // Each row holds the user name of someone who is a direct member of both
                    // groups.
                    List<Tuple> list =sqlQuery.fetch();

                    return list;

                });

        // The result is a list of bare user names with no nav data attached.
        List<String> members = convertTuplesToString(tuples);


        return members;
    }

    /**
     * Get the "oldest" users of a group (the oldest last NavUser access first),
     * sorted nulls first.
     * 
     * @param groupName
     * @param offset
     * @param ctx
     * @return the navuser sorted by lastAccessTime ASC
     */
    public List<NavUserDTO> getOldestUsers(String groupName, int offset, int ctx) {
        List<Tuple> tuples =
                landevexDatabaseAccessor.run(databaseConnection -> {

                    List<Path<?>> path = new ArrayList<>(QNavUser.NAVUSER.getColumns());
                    path.add(QMembership.MEMBERSHIP.childName);
                    path.add(QMembership.MEMBERSHIP.parentName);

                    // No active filter is applied, so inactive members are counted among the
                    // oldest users; the nav row is matched on the user's userName.
                    SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0]))
                            .from(QMembership.MEMBERSHIP) // T4
                            .innerJoin(QUser.MEMBERSHIP).on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childId)) // T3
                            .leftJoin(
                                    QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.eq(QUser.MEMBERSHIP.userName)) // left join  // T3
                            .where(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase()))
                            .orderBy(QNavUser.NAVUSER.lastAccessTime.asc().nullsFirst()).offset(offset).limit(ctx);

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("getOldestUsers SQL = "+sqlQuery.toString());
                        LOG.debug("getOldestUsers groupName = "+groupName);
                        LOG.debug("getOldestUsers offset = "+offset);
                        LOG.debug("getOldestUsers ctx = "+ctx);
                    }


                    List<Tuple> list =sqlQuery.fetch();

                    return list;

                });

        // Members without a nav row come first in this list because of the nulls-first ordering.
        List<NavUserDTO> navUserList = convertTuplesToNavUserDTO(tuples);
        if (LOG.isTraceEnabled()) {
            for (NavUserDTO navUser : navUserList) {
                LOG.trace(navUser.toString());
            }
        }

        return navUserList;
    }


    /**
     * Counts the active members of a group.
     * 
     * @param groupName
     * @return
     */
    public long getCountOfNavUserForGroup(String groupName) {
        // The count covers rows with the same joins and filter as getAllNavUserForGroup: active
        // "T" and a lower-cased group name match.
        long count = landevexDatabaseAccessor.run(databaseConnection -> {

                    List<Path<?>> path = new ArrayList<>(QNavUser.NAVUSER.getColumns());
                    path.add(QMembership.MEMBERSHIP.childName);
                    path.add(QMembership.MEMBERSHIP.parentName);

                    SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0]))
                            .from(QMembership.MEMBERSHIP)
                            .leftJoin(
                                    QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.eq(QMembership.MEMBERSHIP.childName))
                            .innerJoin(QUser.MEMBERSHIP).on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childId))
                            .where(QUser.MEMBERSHIP.active.eq("T").and(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase())))
                            .orderBy(QNavUser.NAVUSER.lastAccessTime.asc().nullsFirst());
                    
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("CountOfNavUserForGroup SQL = "+sqlQuery.toString());
                        LOG.debug("CountOfNavUserForGroup groupName = "+groupName);
                    }
                    
                    sqlQuery.fetch();
                    
                    // The value returned to callers comes from fetchCount.
                    long retVal = sqlQuery.fetchCount();

                    return retVal;

                });

        return count;
    }

    /**
     * 
     * @param groupName
     * @param filterGroup
     * @param offset
     * @param ctx limit of records to return or <=0 to disable
     * @return
     */
    public List<NavUserDTO> getOldestUsers(String groupName, String filterGroup, int offset, int ctx) {

        // An empty or null filterGroup becomes null, meaning no exclusion; otherwise the name is
        // lower-cased once here, outside the lambda, so the lambda can capture it as an
        // effectively final local.
        String filterGroupName = StringUtils.isEmpty(filterGroup) ? null :  filterGroup.toLowerCase(); 

        List<Tuple> tuples =
                landevexDatabaseAccessor.run(databaseConnection -> {

                    List<Path<?>> path = new ArrayList<>(QNavUser.NAVUSER.getColumns());
                    path.add(QUser.MEMBERSHIP.displayName);
                    path.add(QUser.MEMBERSHIP.emailAddress);

                    path.add(QMembership.MEMBERSHIP.childName);
                    path.add(QMembership.MEMBERSHIP.parentName);

                    // Subquery of lower-cased member names of the filter group; it stays null when
                    // no filter is set, and the where clause then uses Expressions.TRUE instead,
                    // so the null subquery is never placed in the query.
                    SubQueryExpression<String> filterQuery = filterGroupName==null?null:databaseConnection.select(QMembership.MEMBERSHIP.lowerChildName)
                            .from(QMembership.MEMBERSHIP).where(QMembership.MEMBERSHIP.lowerParentName.eq(filterGroupName));

                    // Here groupName is compared with parentName as given, without lower-casing,
                    // so the match depends on case, unlike most other methods. Members whose
                    // lowerChildName is in the filter group are excluded: with filterGroup
                    // "Admins", anyone who is also a member of "admins" is left out.
                    SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0]))
                            .from(QMembership.MEMBERSHIP) // filter USER_GROUP(t3), last access (t5)
                            .innerJoin(QUser.MEMBERSHIP) // t3
                            .on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childId))
                            .innerJoin(QGroup.MEMBERSHIP) // t4
                            .on(QGroup.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.parentId))
                            .leftJoin(QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.eq(QUser.MEMBERSHIP.userName)) // t5
                            .where(QUser.MEMBERSHIP.active.eq("T").and(QMembership.MEMBERSHIP.parentName.eq(groupName))
                                    .and(filterGroupName==null?Expressions.TRUE:QMembership.MEMBERSHIP.lowerChildName.notIn(filterQuery))
                            )
                            .orderBy(QNavUser.NAVUSER.lastAccessTime.asc().nullsFirst()).offset(offset);
                    // ctx of zero or below returns all remaining rows after the offset, matching
                    // the javadoc.
                    if (ctx>0)
                        sqlQuery.limit(ctx);

                    if (LOG.isDebugEnabled()) {
                        LOG.debug("getOldestUsers SQL = "+sqlQuery.toString());
                        // filterQuery is only logged when a filter exists, because it is null
                        // otherwise and calling toString on it would throw.
                        if (filterGroupName != null) {
                            LOG.debug("getOldestUsers filterGroup = "+filterGroup);
                            LOG.debug("getOldestUsers filterQuery = "+filterQuery.toString());
                        }
                        LOG.debug("getOldestUsers groupName = "+groupName);
                        LOG.debug("getOldestUsers offset = "+offset);
                        LOG.debug("getOldestUsers ctx = "+ctx);
                    }


                    List<Tuple> list =sqlQuery.fetch();

                    return list;

                });

        List<NavUserDTO> navUserList = convertTuplesToNavUserDTO(tuples);
        // Each converted DTO is logged at debug level here, where the other list methods use
        // trace.
        if (LOG.isDebugEnabled()) {
            for (NavUserDTO navUser : navUserList) {
                LOG.debug(navUser.toString());
            }
        }

        return navUserList;
    }

    /**
     * 
     * @param groupName
     * @param filterGroup
     * @return
     */
    public long countOldestUsers(String groupName, String filterGroup) {
        // Same empty-to-null rule as the filtered getOldestUsers, so both methods treat a blank
        // filter as "no exclusion".
        String filterGroupName = StringUtils.isEmpty(filterGroup) ? null :  filterGroup.toLowerCase();
        long count = landevexDatabaseAccessor.run(databaseConnection -> {

            SubQueryExpression<String> filterQuery = filterGroupName==null?null:databaseConnection.select(QMembership.MEMBERSHIP.lowerChildName)
                    .from(QMembership.MEMBERSHIP).where(QMembership.MEMBERSHIP.lowerParentName.eq(filterGroupName));

            // The joins and where clause match getOldestUsers(String, String, int, int), without
            // ordering or paging, so the count equals the total number of rows that method can
            // page through for the same arguments.
            SQLQuery<Tuple> sqlQuery = databaseConnection.select().from(QMembership.MEMBERSHIP) // filter USER_GROUP(t3),
                    // last access (t5)
                    .innerJoin(QUser.MEMBERSHIP) // t3
                    .on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childId)).innerJoin(QGroup.MEMBERSHIP) // t4
                    .on(QGroup.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.parentId)).leftJoin(QNavUser.NAVUSER)
                    .on(QNavUser.NAVUSER.userName.eq(QUser.MEMBERSHIP.userName))
                    .where(QUser.MEMBERSHIP.active.eq("T").and(QMembership.MEMBERSHIP.parentName.eq(groupName))
                            .and(filterGroupName==null?Expressions.TRUE:QMembership.MEMBERSHIP.lowerChildName.notIn(filterQuery))
                    );

            if (LOG.isDebugEnabled()) {
                LOG.debug("countOldestUsers SQL = "+sqlQuery.toString());
                if (filterGroupName != null) {
                    LOG.debug("countOldestUsers filterGroup = "+filterGroup);
                    LOG.debug("countOldestUsers filterQuery = "+filterQuery.toString());
                }

                LOG.debug("countOldestUsers groupName = "+groupName);
            }

            // select() has no projection; only fetchCount runs, so no row data is loaded.
            long retVal = sqlQuery.fetchCount();

            return retVal;

        });

        return count;
    }

    /**
     * 
     * @param groupName
     * @return
     */
    public long countOldestUsers(String groupName) {
        // Passing null makes filterGroupName null, so the count covers all active members of the
        // group with no exclusion.
        return countOldestUsers(groupName,null);
    }

    /**
     * 
     * @param groupName group name to get the count for
     * @return the number of members in "groupName" irrespecive of activity 
     */
    public long getCountOfUsersForGroup(String groupName) {
        long count = landevexDatabaseAccessor.run(databaseConnection -> {

            List<Path<?>> path = new ArrayList<>(QNavUser.NAVUSER.getColumns());
            path.add(QMembership.MEMBERSHIP.childName);
            path.add(QMembership.MEMBERSHIP.parentName);

            // Counts membership rows of the group by lower-cased name, with no user join and no
            // active filter, so inactive members are included.
            SQLQuery<Tuple> sqlQuery = databaseConnection.select().from(QMembership.MEMBERSHIP)
                    .where(QMembership.MEMBERSHIP.lowerParentName.eq(groupName.toLowerCase()));
            
            if (LOG.isDebugEnabled()) {
                LOG.debug("CountOfUsersForGroup SQL = "+sqlQuery.toString());
            }
            
            long retVal = sqlQuery.fetchCount();

            return retVal;

        });

        return count;
    }



    /**
     * 
     * @param username
     * @return
     */
    @Deprecated
    public List<String> getMembershipForUser(String username) {
        List<Tuple> tuples =
                landevexDatabaseAccessor.run(databaseConnection -> {

                    // The membership columns are used as returned, since nothing is added to this
                    // list.
                    List<Path<?>> path = QMembership.MEMBERSHIP.getColumns();

                    // The user name is lower-cased and compared with lowerChildName, so the lookup
                    // ignores case on the caller's side.
                    SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0]))
                            .from(QMembership.MEMBERSHIP)
                            .where(QMembership.MEMBERSHIP.lowerChildName.eq(username.toLowerCase()));
                    
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("getMmebershipForUser SQL = "+sqlQuery.toString());
                    }
                    
                    List<Tuple> list =sqlQuery.fetch();

                    return list;

                });

        // Each membership row becomes one comma-joined string built by
        // convertTupleToMembershipModel.
        return convertTuplesToUsertMmebership(tuples);
    }

    /**
     * 
     * @param groupname
     * @return
     */
    public List<String> getMebershipForGroup(String groupname) {
        List<Tuple> tuples =
                landevexDatabaseAccessor.run(databaseConnection -> {

                    // Membership columns plus selected user and group columns; the converter reads
                    // the membership and user columns from this projection.
                    List<Path<?>> path = new ArrayList<>(QMembership.MEMBERSHIP.getColumns());
                    path.add(QUser.MEMBERSHIP.id);
                    path.add(QUser.MEMBERSHIP.directoryId);
                    path.add(QUser.MEMBERSHIP.userName);
                    path.add(QUser.MEMBERSHIP.lowerUserName);
                    
                    path.add(QGroup.MEMBERSHIP.id);
                    path.add(QGroup.MEMBERSHIP.groupName);
                    path.add(QGroup.MEMBERSHIP.lowerGroupName);                    
                    
                    
                    // parentName is compared with groupname exactly, without lower-casing, and
                    // only active users pass.
                    SQLQuery<Tuple> sqlQuery = databaseConnection.select(path.toArray(new Path<?>[0]))
                            .from(QMembership.MEMBERSHIP) // T3
                            .innerJoin(QUser.MEMBERSHIP)//T3
                            .on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childId)) // T3
                            .innerJoin(QGroup.MEMBERSHIP)//T3
                            .on(QGroup.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.parentId)) // T3
                            .where(QMembership.MEMBERSHIP.parentName.eq(groupname)
                                    .and(QUser.MEMBERSHIP.active.eq("T")));
                    
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("getMmebershipForUser SQL = "+sqlQuery.toString());
                    }
                    
                    List<Tuple> list =sqlQuery.fetch();

                    return list;

                });

        return convertTuplesToUsertMmebership(tuples);
    }



    /**
     * The result keeps the tuple order, so the SQL ordering (oldest access first, nulls first)
     * carries through to callers.
     */
    private List<NavUserDTO> convertTuplesToNavUserDTO(List<Tuple> tuples) {
        List<NavUserDTO> retVal = new ArrayList<>();
        for (Tuple tuple : tuples) {
            retVal.add(convertTupleToEventModel(tuple));
        }
        return retVal;
    }

    /**
     * Nav fields are copied only when the nav id is non-null, which is how a row with no nav row
     * from the left join is detected; for such rows those DTO fields are never set.
     */
    private NavUserDTO convertTupleToEventModel(Tuple tuple) {
        NavUserDTO navUserDTO = new NavUserDTO();
        if (null != tuple.get(QNavUser.NAVUSER.id)) {
            navUserDTO.setID(tuple.get(QNavUser.NAVUSER.id));
            navUserDTO.setRequestCount(tuple.get(QNavUser.NAVUSER.requestCount));
            navUserDTO.setUserName(tuple.get(QNavUser.NAVUSER.userName));
            navUserDTO.setLastAccessTime(tuple.get(QNavUser.NAVUSER.lastAccessTime));
            navUserDTO.setCreationTime(tuple.get(QNavUser.NAVUSER.creationTime));

        } 
        // Set for every row regardless of the nav join, so callers can always identify the member
        // and group even without nav data.
        navUserDTO.setUserNameEx(tuple.get(QMembership.MEMBERSHIP.childName));
        navUserDTO.setGroupNameEx(tuple.get(QMembership.MEMBERSHIP.parentName));
        return navUserDTO;
    }



    /**
     * Produces one string per tuple, in fetch order.
     */
    private List<String> convertTuplesToUsertMmebership(List<Tuple> tuples) {
        List<String> retVal = new ArrayList<>();
        for (Tuple tuple : tuples) {
            retVal.add(convertTupleToMembershipModel(tuple));
        }
        return retVal;
    }

    /**
     * The first seven entries are raw values in a fixed order (id, child, lower child, parent,
     * lower parent, group type, membership type), followed by labelled entries; the whole list is
     * joined with ", ".
     */
    private String convertTupleToMembershipModel(Tuple tuple) {
        List<String> membership = new ArrayList<>();
        // id and membershipType pass through String.valueOf((Object) ...), so a null becomes the
        // text "null" and non-string values are turned into text before they are added.
        membership.add(String.valueOf((Object) tuple.get(QMembership.MEMBERSHIP.id)));
        membership.add(tuple.get(QMembership.MEMBERSHIP.childName));
        membership.add(tuple.get(QMembership.MEMBERSHIP.lowerChildName));
        membership.add(tuple.get(QMembership.MEMBERSHIP.parentName));
        membership.add(tuple.get(QMembership.MEMBERSHIP.lowerParentName));
        membership.add(tuple.get(QMembership.MEMBERSHIP.groupType));
        membership.add(String.valueOf((Object) tuple.get(QMembership.MEMBERSHIP.membershipType)));
                        
        // Labelled entries concatenate the label with the raw value, so a null value shows up as
        // "null" after the label.
        membership.add("Membership.directoryId-"+tuple.get(QMembership.MEMBERSHIP.directoryId));
        membership.add("Membership.userId="+tuple.get(QMembership.MEMBERSHIP.childId));
        membership.add("Membership.groupId="+tuple.get(QMembership.MEMBERSHIP.parentId));
                        
        membership.add("User.id="+tuple.get(QUser.MEMBERSHIP.id));
        membership.add("User.directoryId="+tuple.get(QUser.MEMBERSHIP.directoryId));
        membership.add("User.userName="+tuple.get(QUser.MEMBERSHIP.userName));
        membership.add("User.lowerUserName="+tuple.get(QUser.MEMBERSHIP.lowerUserName));

        
        // Joining with ", " makes the output a single line per membership, e.g. an id of 5 appears
        // as the leading "5, ".
        return membership.stream().collect(Collectors.joining(", "));
    }

    /**
     * Used only by getNavUserFor2Groups, whose single-column projection matches what
     * convertTupleToString reads.
     */
    private List<String> convertTuplesToString(List<Tuple> tuples) {
        List<String> retVal = new ArrayList<>();
        for (Tuple tuple : tuples) {
            retVal.add(convertTupleToString(tuple));
        }
        return retVal;
    }

    /**
     * Returns the user name column only; the tuple holds no other column to read.
     */
    private String convertTupleToString(Tuple tuple) {
        return tuple.get(QUser.MEMBERSHIP.userName);
    }


}
