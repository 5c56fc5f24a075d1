/*
 * Reads users from the Confluence directory tables (cwd_user, cwd_group, cwd_membership), joined
 * with a per-user table holding last access time and request count, and returns paged lists of the
 * members of a group. Each public method lowercases its group names and builds either a Querydsl
 * query or, in getUsersForGroup, plain SQL for the current database. It runs that query inside
 * databaseAccessor.run, which the constructor binds once to one of the two injected accessors.
 * Querydsl results come back as tuples and are turned into NavUserDTO objects by
 * convertTuplesToNavUserDTO. The database type from DataSourceProvider picks the accessor at
 * construction and picks the SQL dialect on every getUsersForGroup call.
 */
package de.landevex.apps.confluence.ium.repository;

import com.atlassian.activeobjects.spi.DataSourceProvider;
import com.atlassian.activeobjects.spi.DatabaseType;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;
import com.atlassian.pocketknife.api.querydsl.DatabaseConnection;
import com.querydsl.core.Tuple;
import com.querydsl.core.types.Expression;
import com.querydsl.core.types.Path;
import com.querydsl.core.types.Predicate;
import com.querydsl.core.types.SubQueryExpression;
import com.querydsl.sql.SQLQuery;

import de.landevex.apps.confluence.ium.model.NavUserDTO;
import de.landevex.apps.confluence.ium.tables.QGroup;
import de.landevex.apps.confluence.ium.tables.QMembership;
import de.landevex.apps.confluence.ium.tables.QNavUser;
import de.landevex.apps.confluence.ium.tables.QUser;
import de.landevex.apps.confluence.ium.tables.QUserHistory;

import jakarta.inject.Inject;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.function.Function;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registers the bean as a Spring component named PocketRepository and, through the Atlassian
 * spring scanner, exports it as a plugin service under its own class.
 */
@ExportAsService(PocketRepository.class)
@Component("PocketRepository")
@SuppressWarnings("Duplicates")
public class PocketRepository
{
    private static final Logger LOG = LoggerFactory.getLogger(PocketRepository.class);

    /**
     * The accessor used by every query is chosen once, here, from the database type. Oracle runs
     * on the Confluence accessor and every other type on the Landevex one. Both accessors stay in
     * fields, but only databaseAccessor is called afterwards.
     */
    @Inject
    public PocketRepository( LandevexDatabaseAccessor landevexDatabaseAccessor,DatabaseAccessor confluenceDatabaseAccessor,
                             DataSourceProvider dataSourceProvider)
    {
        this.dataSourceProvider = dataSourceProvider;
        this.confluenceDatabaseAccessor = confluenceDatabaseAccessor;
        this.landevexDatabaseAccessor = landevexDatabaseAccessor;
        // Each branch wraps a different accessor's run method in a method reference, so later code
        // can call one field of type ExDatabaseAccessor whichever accessor was chosen. The MYSQL
        // branch and the final else bind the same accessor.
        if(this.dataSourceProvider.getDatabaseType()== DatabaseType.ORACLE)
        {
            this.databaseAccessor = confluenceDatabaseAccessor::run;
        } else if(this.dataSourceProvider.getDatabaseType()==DatabaseType.MYSQL)
        {
            this.databaseAccessor = landevexDatabaseAccessor::run;
        }else{
            this.databaseAccessor = landevexDatabaseAccessor::run;
        }
    }

    /**
     * Pages through the active members of one group. Users with no access row come first, then
     * users ordered by oldest last access. offset skips rows and ctx caps the page, so offset 40
     * with ctx 20 returns rows 41 to 60 of the sorted result.
     */
    @Deprecated
    public List<NavUserDTO> getAllNavUserForGroup(String groupName, int offset, int ctx) {
        // A null group name becomes an empty string, so toLowerCase is never called on null. It is
        // compared against the lowercased group column, which makes the lookup case-insensitive.
        String groupNameLowerCase=groupName!=null? groupName.toLowerCase() :"";
        List<Tuple> tuples = databaseAccessor.run(databaseConnection -> {
            // The projection is every access-table column plus the directory user name and group
            // name. convertTupleToEventModel reads values back by these same paths, so a column
            // added here only reaches the DTO if it is read there too.
            List<Path<?>> path = new ArrayList<>(QNavUser.NAVUSER.getColumns());
            path.add(QUser.MEMBERSHIP.userName);
            path.add(QGroup.MEMBERSHIP.groupName);
                    SQLQuery<Tuple> sqlQuery =  databaseConnection.select(path.toArray(new Path<?>[0]))
                            .from(QMembership.MEMBERSHIP)
                            .innerJoin(QUser.MEMBERSHIP).on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childUserId))
                            .innerJoin(QGroup.MEMBERSHIP).on(QGroup.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.parentId))
                            .leftJoin(QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.eq(QUser.MEMBERSHIP.lowerUserName))
                            .where(QUser.MEMBERSHIP.active.eq("T")
                                    .and(QGroup.MEMBERSHIP.lowerGroupName.eq(groupNameLowerCase)))
                            .orderBy(QNavUser.NAVUSER.lastAccessTime.asc().nullsFirst())
                            .offset(offset)
                            .limit(ctx);
                // The guard keeps the SQL string from being built when debug logging is off.
                if(LOG.isDebugEnabled())
                {
                    LOG.debug("getAllNavUserForGroup SQL = "+sqlQuery.toString());
                    LOG.debug("getAllNavUserForGroup groupName = "+groupNameLowerCase);
                    LOG.debug("getAllNavUserForGroup offset = "+offset);
                    LOG.debug("getAllNavUserForGroup ctx = "+ctx);
                }
            List<Tuple> list =  sqlQuery.fetch();
            return list;
        });
        return  convertTuplesToNavUserDTO(tuples);
    }

    /**
     * Passes offset -1, which the five-argument overload treats as "no paging", so every matching
     * row is returned and the ctx of 0 is never used.
     */
    public List<NavUserDTO> getNavUserForGroupWithGroupLtTime(String fromGroupName,String withGroupName,Timestamp timestamp) {
        return getNavUserForGroupWithGroupLtTime(fromGroupName,withGroupName,timestamp,-1,0);
    }

    /**
     * Returns users who belong to both groups and whose last access is before the timestamp or who
     * have no access row at all. The active flag is not checked here.
     */
    public List<NavUserDTO> getNavUserForGroupWithGroupLtTime(String fromGroupName,String withGroupName,Timestamp timestamp,int offset,int ctx)
    {
        String fromGroupNameLowerCase=fromGroupName!=null? fromGroupName.toLowerCase() :"";
        String withGroupNameLowerCase=withGroupName!=null? withGroupName.toLowerCase() :"";
        List<Tuple> tuples = databaseAccessor.run(databaseConnection -> {
            List<Path<?>> path = new ArrayList<>(QNavUser.NAVUSER.getColumns());
            path.add(QUser.MEMBERSHIP.userName);
            path.add(QGroup.MEMBERSHIP.groupName);

            // Two separate alias pairs (MEMBERSHIP with MEMBERSHIP2, and the two group aliases)
            // let the same user row be matched against two different groups. Each group join
            // carries its own group-name condition in its ON clause, and the conditions in each
            // predicate array are combined with AND.
            SQLQuery<Tuple> sqlQuery =  databaseConnection.select(path.toArray(new Path<?>[0]))
                    .from(QUser.MEMBERSHIP)
                    .leftJoin(QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.eq(QUser.MEMBERSHIP.lowerUserName))
                    .innerJoin(QMembership.MEMBERSHIP).on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childUserId))
                    .innerJoin(QGroup.MEMBERSHIP).on(new Predicate[]{(QGroup.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.parentId)),QGroup.MEMBERSHIP.lowerGroupName.eq(fromGroupNameLowerCase)})
                    .innerJoin(QMembership.MEMBERSHIP2).on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP2.childUserId))
                    .innerJoin(QGroup.MEMBERSHIP2).on(new Predicate[]{(QGroup.MEMBERSHIP2.id.eq(QMembership.MEMBERSHIP2.parentId)),QGroup.MEMBERSHIP2.lowerGroupName.eq(withGroupNameLowerCase)});
                // lt is strict, so a user whose last access equals the timestamp is excluded.
                // isNull keeps users the left join left without an access row, and those users
                // also sort first below.
                sqlQuery.where(QNavUser.NAVUSER.lastAccessTime.lt(timestamp).or(QNavUser.NAVUSER.lastAccessTime.isNull()));
                sqlQuery.orderBy(QNavUser.NAVUSER.lastAccessTime.asc().nullsFirst());
                // -1 is the sentinel for an unpaged query. Any other offset applies both offset
                // and limit, so a caller who passes a real offset must also pass a positive ctx.
                if(offset!=-1) {
                    sqlQuery.offset(offset)
                            .limit(ctx);
                }
                if(LOG.isDebugEnabled())
                {
                    LOG.debug("getNavUserForGroupWithGroupLtTime SQL = "+sqlQuery.toString());
                    LOG.debug("getNavUserForGroupWithGroupLtTime groupName = "+fromGroupNameLowerCase);
                    LOG.debug("getNavUserForGroupWithGroupLtTime withGroupName = "+withGroupNameLowerCase);
                    LOG.debug("getNavUserForGroupWithGroupLtTime timestamp = "+timestamp);
                    LOG.debug("getNavUserForGroupWithGroupLtTime offset = "+offset);
                    LOG.debug("getNavUserForGroupWithGroupLtTime ctx = "+ctx);
                }
            List<Tuple> list =  sqlQuery.fetch();
            return list;
        });
        return  convertTuplesToNavUserDTO(tuples);
    }

    /**
     * Returns members of one group whose last access is before the timestamp or missing, sorted by
     * oldest access first and paged by offset and ctx.
     */
    public List<NavUserDTO> getNavUserForGroupLtTime(String groupName,boolean onlyActive,Timestamp timestamp,int offset, int ctx) {
        String groupNameLowerCase=groupName!=null? groupName.toLowerCase() :"";
        List<Tuple> tuples = databaseAccessor.run(databaseConnection -> {
            List<Path<?>> path = new ArrayList<>(QNavUser.NAVUSER.getColumns());
            path.add(QUser.MEMBERSHIP.userName);
            path.add(QGroup.MEMBERSHIP.groupName);

            SQLQuery<Tuple> sqlQuery =  databaseConnection.select(path.toArray(new Path<?>[0]))
                    .from(QMembership.MEMBERSHIP)
                    .innerJoin(QUser.MEMBERSHIP).on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childUserId))
                    .innerJoin(QGroup.MEMBERSHIP).on(QGroup.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.parentId))
                    .leftJoin(QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.eq(QUser.MEMBERSHIP.lowerUserName));
            // Both branches apply the same group and time conditions. onlyActive only adds the
            // condition that the directory active flag equals "T".
            if(onlyActive) {
                sqlQuery.where(QUser.MEMBERSHIP.active.eq("T")
                                .and(QGroup.MEMBERSHIP.lowerGroupName.eq(groupNameLowerCase))
                                .and(QNavUser.NAVUSER.lastAccessTime.lt(timestamp).or(QNavUser.NAVUSER.lastAccessTime.isNull())));

            }else {
                sqlQuery    .where(QGroup.MEMBERSHIP.lowerGroupName.eq(groupNameLowerCase)
                        .and(QNavUser.NAVUSER.lastAccessTime.lt(timestamp).or(QNavUser.NAVUSER.lastAccessTime.isNull())));
            }
                // Ordering and paging are added after the where clause, so they apply to whichever
                // branch ran.
                sqlQuery .orderBy(QNavUser.NAVUSER.lastAccessTime.asc().nullsFirst())
                    .offset(offset)
                    .limit(ctx);
                if(LOG.isDebugEnabled())
                {
                    LOG.debug("getNavUserForGroupLtTime SQL = "+sqlQuery.toString());
                    LOG.debug("getNavUserForGroupLtTime timestamp = "+timestamp);
                    LOG.debug("getNavUserForGroupLtTime onlyActive = "+onlyActive);
                    LOG.debug("getNavUserForGroupLtTime groupName = "+groupNameLowerCase);
                    LOG.debug("getNavUserForGroupLtTime offset = "+offset);
                    LOG.debug("getNavUserForGroupLtTime ctx = "+ctx);
                }
            List<Tuple> list =  sqlQuery.fetch();
            return list;
        });
        return  convertTuplesToNavUserDTO(tuples);
    }

    /**
     * Same query restricted to active users.
     */
    public List<NavUserDTO> getNavUserForGroupLtTime(String groupName,Timestamp timestamp,int offset, int ctx) {
        return getNavUserForGroupLtTime(groupName,true,timestamp,offset,ctx);
    }

    /**
     * Lists every member of the group, whatever their active flag or last access, oldest access
     * first, paged by offset and ctx.
     */
    public List<NavUserDTO> getOldestUsers(String groupName,int offset, int ctx) {
        String groupNameLowerCase=groupName!=null? groupName.toLowerCase() :"";
        List<Tuple> tuples = databaseAccessor.run(databaseConnection -> {
            List<Path<?>> path = new ArrayList<>(QNavUser.NAVUSER.getColumns());
            path.add(QUser.MEMBERSHIP.userName);
            path.add(QGroup.MEMBERSHIP.groupName);

            SQLQuery<Tuple> sqlQuery =  databaseConnection.select(path.toArray(new Path<?>[0]))
                    .from(QMembership.MEMBERSHIP)
                    .innerJoin(QUser.MEMBERSHIP).on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childUserId))
                    .innerJoin(QGroup.MEMBERSHIP).on(QGroup.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.parentId))
                    .leftJoin(QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.eq(QUser.MEMBERSHIP.lowerUserName))
                    .where(QGroup.MEMBERSHIP.lowerGroupName.eq(groupNameLowerCase))
                    .orderBy(QNavUser.NAVUSER.lastAccessTime.asc().nullsFirst())
                    .offset(offset)
                    .limit(ctx);
            if(LOG.isDebugEnabled())
            {
                LOG.debug("getOldestUsers SQL = "+sqlQuery.toString());
                LOG.debug("getOldestUsers groupName = "+groupNameLowerCase);
                LOG.debug("getOldestUsers offset = "+offset);
                LOG.debug("getOldestUsers ctx = "+ctx);
            }
            List<Tuple> list =  sqlQuery.fetch();
            return list;
        });
        return  convertTuplesToNavUserDTO(tuples);
    }

    /**
     * Lists active members of groupName who are not members of filterGroup, oldest access first. A
     * null or empty name becomes an empty string before lowercasing.
     */
    public List<NavUserDTO> getOldestUsers(String groupName,String filterGroup,int offset, int ctx) {
        String groupNameLowerCase= StringUtils.isEmpty(groupName)? "" : groupName.toLowerCase();
        String filterGroupLowerCase= StringUtils.isEmpty(filterGroup)? "" : filterGroup.toLowerCase();

        List<Tuple> tuples = databaseAccessor.run(databaseConnection -> {

            List<Path<?>> path = new ArrayList<>(QNavUser.NAVUSER.getColumns());
            path.add(QUser.MEMBERSHIP.userName);
            path.add(QGroup.MEMBERSHIP.groupName);

            // Display name and email are added only in this query. They are what the DTO's
            // display-name and email fields are read from.
            path.add(QUser.MEMBERSHIP.displayName);
            path.add(QUser.MEMBERSHIP.emailAddress);


            // The subquery yields the lowercased user names of every member of filterGroup. The
            // notIn condition below uses it to drop those users from the outer result.
            SubQueryExpression<String> filterQuery = filterGroupLowerCase==null? null :
            databaseConnection.select(QUser.MEMBERSHIP.lowerUserName)
                    .from(QMembership.MEMBERSHIP)
                    .innerJoin(QUser.MEMBERSHIP).on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childUserId))
                    .innerJoin(QGroup.MEMBERSHIP).on(QGroup.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.parentId))
                    .where(QGroup.MEMBERSHIP.lowerGroupName.eq(filterGroupLowerCase));



            SQLQuery<Tuple> sqlQuery =  databaseConnection.select(path.toArray(new Path<?>[0]))
                    .from(QMembership.MEMBERSHIP)
                    .innerJoin(QUser.MEMBERSHIP).on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childUserId))
                    .innerJoin(QGroup.MEMBERSHIP).on(QGroup.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.parentId))
                    .leftJoin(QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.eq(QUser.MEMBERSHIP.lowerUserName));
            // The first branch excludes filter-group members. The second keeps only the active and
            // group conditions. Both branches require the active flag "T".
            if(filterGroupLowerCase!=null) {
                sqlQuery.where(QUser.MEMBERSHIP.active.eq("T")
                        .and(QGroup.MEMBERSHIP.lowerGroupName.eq(groupNameLowerCase))
                        .and(QUser.MEMBERSHIP.lowerUserName.notIn(filterQuery)));
            }else {
                sqlQuery    .where(QUser.MEMBERSHIP.active.eq("T")
                                .and(QGroup.MEMBERSHIP.lowerGroupName.eq(groupNameLowerCase)));
            }
                // The sort puts users with no access row first. Offset and limit then cut the page
                // from that sorted list.
                sqlQuery    .orderBy(QNavUser.NAVUSER.lastAccessTime.asc().nullsFirst())
                .offset(offset)
                .limit(ctx);


            if(LOG.isDebugEnabled())
            {
                LOG.debug("getOldestUsers SQL = "+sqlQuery.toString());
                if(filterGroupLowerCase!=null) {
                    LOG.debug("getOldestUsers filterGroup = "+filterGroup);
                    LOG.debug("getOldestUsers filterQuery = "+filterQuery.toString());
                }
                LOG.debug("getOldestUsers groupName = "+groupNameLowerCase);
                LOG.debug("getOldestUsers offset = "+offset);
                LOG.debug("getOldestUsers ctx = "+ctx);
            }
            List<Tuple> list =  sqlQuery.fetch();
            return list;
        });
        return  convertTuplesToNavUserDTO(tuples);
    }


    /**
     * Counts the rows that the filtered getOldestUsers overload would match, without paging, so a
     * caller can work out how many pages exist. Here an empty or null filterGroup maps to null,
     * which skips the subquery and the exclusion.
     */
    public long countOldestUsers(String groupName,String filterGroup) {
        String groupNameLowerCase=groupName!=null? groupName.toLowerCase() :"";
        String filterGroupLowerCase=  StringUtils.isEmpty(filterGroup)? null : filterGroup.toLowerCase();

        long count = databaseAccessor.run(databaseConnection -> {

            SubQueryExpression<String> filterQuery = filterGroupLowerCase==null? null :
                                    databaseConnection.select(QUser.MEMBERSHIP.lowerUserName)
                                            .from(QMembership.MEMBERSHIP)
                                            .innerJoin(QUser.MEMBERSHIP).on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childUserId))
                                            .innerJoin(QGroup.MEMBERSHIP).on(QGroup.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.parentId))
                                            .where(QGroup.MEMBERSHIP.lowerGroupName.eq(filterGroupLowerCase));



            // No columns are selected because only the row count is needed. fetchCount turns the
            // query into a count of the joined rows that satisfy the where clause.
            SQLQuery<Tuple> sqlQuery =   databaseConnection.select(new Expression[0])
                    .from(QMembership.MEMBERSHIP)
                    .innerJoin(QUser.MEMBERSHIP).on(QUser.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.childUserId))
                    .innerJoin(QGroup.MEMBERSHIP).on(QGroup.MEMBERSHIP.id.eq(QMembership.MEMBERSHIP.parentId))
                    .leftJoin(QNavUser.NAVUSER).on(QNavUser.NAVUSER.userName.eq(QUser.MEMBERSHIP.lowerUserName));
                    if(filterGroupLowerCase!=null) {
                        sqlQuery.where(QUser.MEMBERSHIP.active.eq("T")
                                        .and(QGroup.MEMBERSHIP.lowerGroupName.eq(groupNameLowerCase))
                                        .and(QUser.MEMBERSHIP.lowerUserName.notIn(filterQuery)));
                    }else {
                        sqlQuery.where(QUser.MEMBERSHIP.active.eq("T")
                                        .and(QGroup.MEMBERSHIP.lowerGroupName.eq(groupNameLowerCase)));
                    }

                if(LOG.isDebugEnabled())
                {
                    LOG.debug("countOldestUsers SQL = "+sqlQuery.toString());
                    if(filterGroupLowerCase!=null) {
                        LOG.debug("countOldestUsers filterGroup = "+filterGroupLowerCase);
                        LOG.debug("countOldestUsers filterQuery = "+filterQuery.toString());
                    }
                    LOG.debug("countOldestUsers groupName = "+groupNameLowerCase);
                }
            long retVal =  sqlQuery.fetchCount();
            return retVal;
        });
        return  count;
    }

    /**
     * Oracle form. The WITH clause collects the named group's id plus the ids of groups listed as
     * direct children of it in cwd_membership, one level deep; UNION removes repeated ids.
     * ROW_NUMBER numbers the members by user name so that the outer BETWEEN can cut a page.
     * Parameters are the group name twice, the active flag, then the first and last row number.
     */
    private static final  String USERS4GROUP_ORACLE = "WITH all_groups AS (\n" +
                                                "    SELECT g.id AS group_id FROM cwd_group g  WHERE g.lower_group_name = ? \n" +
                                                "    UNION \n" +
                                                "    SELECT g2.id AS group_id FROM cwd_membership gm \n" +
                                                "    INNER JOIN cwd_group g2 ON gm.child_group_id = g2.id \n" +
                                                "    INNER JOIN cwd_group g ON gm.parent_id = g.id \n" +
                                                "    WHERE g.lower_group_name = ? \n" +
                                                ") \n" +
                                                "SELECT user_name \n" +
                                                "FROM (\n" +
                                                "    SELECT u.user_name, ROW_NUMBER() OVER (ORDER BY u.user_name) AS rn \n" +
                                                "    FROM cwd_user u \n" +
                                                "    JOIN cwd_membership m ON u.id = m.child_user_id \n" +
                                                "    JOIN all_groups ag ON m.parent_id = ag.group_id \n" +
                                                "    WHERE u.active = ? \n" +
                                                ")\n" +
                                                "WHERE rn BETWEEN ? AND  ?\n" +
                                                "ORDER BY user_name ";
    /**
     * SQL Server form, with the same group expansion, using OFFSET ... FETCH NEXT for paging. The
     * fourth parameter is the number of rows to skip and the fifth is the page size.
     */
    private static final String USERS4GROUP_MS_SQL = "WITH all_groups AS (\n" +
                                                " SELECT g.id AS group_id FROM cwd_group g WHERE g.lower_group_name = ? \n" +
                                                " UNION \n" +
                                                "    SELECT g2.id AS group_id  FROM cwd_membership gm \n" +
                                                "    INNER JOIN cwd_group g2 ON gm.child_group_id = g2.id \n" +
                                                "    INNER JOIN cwd_group g ON gm.parent_id = g.id \n" +
                                                "    WHERE g.lower_group_name = ? \n" +
                                                ") \n" +
                                                "SELECT u.user_name FROM cwd_user u \n" +
                                                "JOIN cwd_membership m ON u.id = m.child_user_id \n" +
                                                "JOIN all_groups ag ON m.parent_id = ag.group_id \n" +
                                                "WHERE u.active= ? \n" +
                                                "ORDER BY u.user_name \n" +
                                                "OFFSET ? \n" +
                                                "ROWS FETCH NEXT ? ROWS ONLY";

    /**
     * PostgreSQL-style form, also used for every database that is neither Oracle nor SQL Server.
     * LIMIT comes before OFFSET, so here the fourth parameter is the page size and the fifth is
     * the number of rows to skip.
     */
    private static final String USERS4GROUP_POSTGRES = "WITH all_groups AS (\n" +
            " SELECT g.id AS group_id FROM cwd_group g WHERE g.lower_group_name = ? \n" +
            " UNION \n" +
            "    SELECT g2.id AS group_id  FROM cwd_membership gm \n" +
            "    INNER JOIN cwd_group g2 ON gm.child_group_id = g2.id \n" +
            "    INNER JOIN cwd_group g ON gm.parent_id = g.id \n" +
            "    WHERE g.lower_group_name = ? \n" +
            ") \n" +
            "SELECT u.user_name FROM cwd_user u \n" +
            "JOIN cwd_membership m ON u.id = m.child_user_id \n" +
            "JOIN all_groups ag ON m.parent_id = ag.group_id \n" +
            "WHERE u.active= ? \n" +
            "ORDER BY u.user_name \n" +
            "LIMIT ? OFFSET ? ";

    /**
     * Returns only user names of members of the group and of its direct subgroups, sorted by name
     * and paged. The dialect is chosen on each call from the database type. Rows are added to
     * retVal, which the lambda captures, rather than returned through run.
     */
    public List<String> getUsersForGroup(String groupName,boolean onlyActive,int offset, int ctx) {
        String groupNameLowerCase=groupName!=null? groupName.toLowerCase() :"";
        List<String> retVal = new ArrayList<>();

        databaseAccessor.run(databaseConnection -> {
            if(dataSourceProvider.getDatabaseType()==DatabaseType.ORACLE) {
                String query=USERS4GROUP_ORACLE;
                if(LOG.isDebugEnabled()) {
                    LOG.debug("getUsersForGroup {} ",query);
                }
                // The statement and result set are closed by try-with-resources. The JDBC
                // connection itself comes from the accessor's connection and is not closed here.
                try (PreparedStatement preparedStatement = databaseConnection.getJdbcConnection().prepareStatement(query)) {
                    preparedStatement.setString(1, groupNameLowerCase);
                    preparedStatement.setString(2, groupNameLowerCase);
                    preparedStatement.setString(3, "T");
                    // ROW_NUMBER() starts at 1, so the page covers rows offset+1 .. offset+ctx
                    preparedStatement.setInt(4, offset+1);
                    // With offset 20 and ctx 10, the bounds are 21 and 30, which gives ten rows.
                    preparedStatement.setInt(5, ctx+offset);
                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        while (resultSet.next()) {
                            retVal.add(resultSet.getString("user_name"));
                            if(LOG.isTraceEnabled())
                            {
                                LOG.trace("getUsersForGroup user_name= " + resultSet.getString("user_name"));
                            }
                        }
                    }
                } catch (SQLException e) {
                    // The exception is logged and not rethrown. The caller then gets whatever
                    // names were read before the failure, possibly none, with no sign that an
                    // error happened.
                    LOG.error("SQLException = "+e.getMessage(),e);
                }
            }else if(dataSourceProvider.getDatabaseType()==DatabaseType.MS_SQL) {
                String query=USERS4GROUP_MS_SQL;
                if(LOG.isDebugEnabled()) {
                    LOG.debug("getUsersForGroup = "+query);
                }
                try (PreparedStatement preparedStatement = databaseConnection.getJdbcConnection().prepareStatement(query)) {
                    preparedStatement.setString(1, groupNameLowerCase);
                    preparedStatement.setString(2, groupNameLowerCase);
                    preparedStatement.setString(3, "T");
                    // With offset 20 and ctx 10, this becomes OFFSET 20 ROWS FETCH NEXT 10 ROWS
                    // ONLY.
                    preparedStatement.setInt(4, offset);
                    preparedStatement.setInt(5, ctx);
                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        while (resultSet.next()) {
                            retVal.add(resultSet.getString("user_name"));
                            if(LOG.isTraceEnabled())
                            {
                                LOG.trace("getUsersForGroup user_name= " + resultSet.getString("user_name"));
                            }
                        }
                    }
                } catch (SQLException e) {
                    LOG.error("SQLException = "+e.getMessage(),e);
                }
            }else
            {
                String query=USERS4GROUP_POSTGRES;
                if(LOG.isDebugEnabled()) {
                    LOG.debug("getUsersForGroup = "+query);
                }
                try (PreparedStatement preparedStatement = databaseConnection.getJdbcConnection().prepareStatement(query)) {
                    preparedStatement.setString(1, groupNameLowerCase);
                    preparedStatement.setString(2, groupNameLowerCase);
                    preparedStatement.setString(3, "T");
                    // The order is the reverse of the SQL Server branch because of the LIMIT ?
                    // OFFSET ? layout. With offset 20 and ctx 10, the query runs with LIMIT 10
                    // OFFSET 20.
                    preparedStatement.setInt(4, ctx);
                    preparedStatement.setInt(5, offset);
                    try (ResultSet resultSet = preparedStatement.executeQuery()) {
                        while (resultSet.next()) {
                            retVal.add(resultSet.getString("user_name"));
                            if(LOG.isTraceEnabled())
                            {
                                LOG.trace("getUsersForGroup user_name= " + resultSet.getString("user_name"));
                            }
                        }
                    }
                } catch (SQLException e) {
                    LOG.error("SQLException = "+e.getMessage(),e);
                }
            }
            // run needs a return value, but this one is discarded. The result travels in retVal.
            return 1;
        });
        return  retVal;
    }


    /**
     * Maps tuples to DTOs one by one and keeps the query's sort order. An empty tuple list gives
     * an empty list.
     */
    private List<NavUserDTO> convertTuplesToNavUserDTO(List<Tuple> tuples)
    {
        List<NavUserDTO> retVal = new ArrayList<>();
        for(Tuple tuple : tuples)
        {
            retVal.add(convertTupleToEventModel(tuple));
        }
        return  retVal;
    }
    /**
     * The access-table fields are filled only when the access row's id is non-null, which is how a
     * missed left join shows up. Users with no access row therefore carry only the directory
     * fields. The directory user and group names are read on every call. lastViewed, when present,
     * is wrapped in a Date.
     */
    private NavUserDTO convertTupleToEventModel(Tuple tuple)
    {
        NavUserDTO navUserDTO =new NavUserDTO();
        if(tuple.get(QNavUser.NAVUSER.id)!=null) {
            navUserDTO.setID(tuple.get(QNavUser.NAVUSER.id));
            navUserDTO.setRequestCount(tuple.get(QNavUser.NAVUSER.requestCount));
            navUserDTO.setUserName(tuple.get(QNavUser.NAVUSER.userName));
            navUserDTO.setUserKey(tuple.get(QNavUser.NAVUSER.userKey));
            navUserDTO.setLastAccessTime(tuple.get(QNavUser.NAVUSER.lastAccessTime));
            navUserDTO.setCreationTime(tuple.get(QNavUser.NAVUSER.creationTime));
        }
        navUserDTO.setUserNameEx(tuple.get(QUser.MEMBERSHIP.userName));
        navUserDTO.setGroupNameEx(tuple.get(QGroup.MEMBERSHIP.groupName));
        navUserDTO.setDisplayNameEx(tuple.get(QUser.MEMBERSHIP.displayName));
        navUserDTO.setUserEmailEx(tuple.get(QUser.MEMBERSHIP.emailAddress));
        navUserDTO.setLastViewTime(tuple.get(QUserHistory.MEMBERSHIP.lastViewed)!=null?new Date(tuple.get(QUserHistory.MEMBERSHIP.lastViewed)):null);

        return navUserDTO;
    }

    /**
     * Narrow interface with the run signature that both accessors expose. It lets the constructor
     * store either one as a method reference behind a single type.
     */
    interface ExDatabaseAccessor {
        <T> T run(Function<DatabaseConnection, T> function);
    }

    /**
     * Set once in the constructor from the database type. Every query in this class runs through
     * it.
     */
    private ExDatabaseAccessor databaseAccessor;

    private LandevexDatabaseAccessor landevexDatabaseAccessor;
    private DatabaseAccessor confluenceDatabaseAccessor;

    /**
     * Read in the constructor to choose the accessor, and again on every getUsersForGroup call to
     * choose the SQL dialect.
     */
    private final DataSourceProvider dataSourceProvider;

}
