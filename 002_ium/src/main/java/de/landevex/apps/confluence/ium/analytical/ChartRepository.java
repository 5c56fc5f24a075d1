/*
 * Reads daily user and queue peaks from the IUM user activity table and empties the IUM counter
 * and activity tables, all through Confluence's own database connection. Each public method hands
 * a callback to DatabaseAccessor.run, takes the raw JDBC connection from it and runs plain SQL
 * instead of Active Objects queries. getUserPeaksSQL picks the first peak query by database type,
 * while the second peak method always runs the PostgreSQL window-function query. SQL errors are
 * logged and never thrown, so callers get an empty or partial list, or false.
 */
package de.landevex.apps.confluence.ium.analytical;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.activeobjects.spi.DataSourceProvider;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.pocketknife.api.querydsl.DatabaseAccessor;

import de.landevex.apps.confluence.ium.analytical.model.UserPeak;
import de.landevex.apps.confluence.ium.analytical.model.UserPeakEx;

import jakarta.inject.Inject;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Runs the chart queries on the IUM activity tables and clears the IUM counter tables.
 */

@ExportAsService(
        {
                ChartRepository.class
        }
)
@Component("ChartRepository")
public class ChartRepository
{
    private static final Logger LOG = LoggerFactory.getLogger(ChartRepository.class);

    @ComponentImport
    private final ActiveObjects ao;
    // Supplies the Confluence database connection; every query in this class runs inside its run
    // callback.
    private final DatabaseAccessor confluenceDatabaseAccessor;
    // Only asked for the database type, which decides how the first peak query quotes its
    // identifiers.
    private final DataSourceProvider dataSourceProvider;

    // The inner query groups the activity rows in the date range by date and hour. In each group,
    // queue is the sum of BANNED and users is the count of non-null USERNAME values. The outer
    // query then keeps each day's highest queue and highest user count separately. Example: 09:00
    // with queue 2 and 10 users, plus 14:00 with queue 5 and 7 users, give one row for that date
    // with 5 and 10, taken from different hours. Both placeholders are inclusive BETWEEN bounds.
    private static final String USER_PEAKS_SQL_POSTGRESQL = "SELECT x.\"ACTION_DATE\", max(x.queue) , max(x.users) \n" +
            " FROM( \n" +
            " SELECT \"ACTION_DATE\", \"ACTION_HOUR\",  sum(\"BANNED\") as queue , count(\"USERNAME\" ) as users \n" +
            " FROM \"AO_DD5258_IUM_USER_ACTIVITY\" \n" +
            " WHERE  \"ACTION_DATE\" BETWEEN ? AND ? \n" +
            "\t group by \"ACTION_DATE\", \"ACTION_HOUR\"\n" +
            "\t order by \"ACTION_DATE\", \"ACTION_HOUR\"\n" +
            ")x \n" +
            " group by x.\"ACTION_DATE\"";

    // Same query as the PostgreSQL form but with unquoted identifiers; columns come back in the
    // order date, queue, users.
    private static final String USER_PEAKS_SQL_MYSQL = "SELECT x.ACTION_DATE, max(x.queue) , max(x.users) \n" +
            " FROM( \n" +
            " SELECT ACTION_DATE, ACTION_HOUR,  sum(BANNED) as queue , count(USERNAME ) as users \n" +
            " FROM AO_DD5258_IUM_USER_ACTIVITY \n" +
            " WHERE  ACTION_DATE BETWEEN ? AND ? \n" +
            "\t group by ACTION_DATE, ACTION_HOUR\n" +
            "\t order by ACTION_DATE, ACTION_HOUR\n" +
            ")x \n" +
            " group by x.ACTION_DATE";

    // Keeps only rows with IUM = 1 and builds the same hourly sums. It then numbers each date's
    // hours by queue, highest first, with the later hour first on ties, and keeps number 1. The
    // result is one row per date whose users value belongs to the hour with the highest queue, not
    // to the day's highest user count. Example: if 10:00 and 15:00 both have queue 4, the 15:00
    // row is kept. rn1 and rn2 come back as columns five and six.
    private static final String USER_PEAKS_SQL_POSTGRESQL2 = "WITH hourly_sales AS (\n" +
            "    SELECT \"ACTION_DATE\", \"ACTION_HOUR\",  sum(\"BANNED\") as queue , count(\"USERNAME\" ) as users \n" +
            "    FROM public.\"AO_DD5258_IUM_USER_ACTIVITY\"\n" +
            "    where \"IUM\" =1 and \"ACTION_DATE\"  BETWEEN ? AND ?\n" +
            "    GROUP BY \"ACTION_DATE\", \"ACTION_HOUR\"\n" +
            "),\n" +
            "ranked_sales AS (\n" +
            "    SELECT\n" +
            "        \"ACTION_DATE\", \"ACTION_HOUR\" ,queue,users,\n" +
            "        ROW_NUMBER() OVER (PARTITION BY \"ACTION_DATE\" ORDER BY queue desc, \"ACTION_HOUR\" desc) AS rn1,\n" +
            "        ROW_NUMBER() OVER (PARTITION BY \"ACTION_DATE\" ORDER BY users desc,\"ACTION_HOUR\" desc) AS rn2\n" +
            "    FROM hourly_sales\n" +
            ")\n" +
            "SELECT \"ACTION_DATE\", \"ACTION_HOUR\" ,queue ,users,rn1,rn2\n" +
            "FROM ranked_sales\n" +
            "WHERE rn1 =1 ";

    // Run by truncateTable in the order listed; the names carry the Active Objects table prefix
    // and are quoted.
    private static final String TRUNCATE_TABLE_IUM_COUNTER_EVENT = "truncate table \"AO_DD5258_IUM_COUNTER_EVENT\"";
    private static final String TRUNCATE_TABLE_IUM_COUNTER_LICENSE = "truncate table \"AO_DD5258_IUM_COUNTER_LICENSE\"";
    private static final String TRUNCATE_TABLE_IUM_USER_ACTIVITY = "truncate table \"AO_DD5258_IUM_USER_ACTIVITY\"";



    @Inject
    public ChartRepository(ActiveObjects ao, DatabaseAccessor confluenceDatabaseAccessor, DataSourceProvider dataSourceProvider) {
        this.ao = ao;
        this.dataSourceProvider = dataSourceProvider;
        this.confluenceDatabaseAccessor = confluenceDatabaseAccessor;
    }

    // Returns one UserPeak per day in the range, using the query chosen for the database type.
    // Both dates must be non-null, because toSQLDate calls getTime on them.
    public List<UserPeak> userPeaksForInterval(Date startDate, Date endDate) {
        List<UserPeak> userPeaksList = confluenceDatabaseAccessor.run(databaseConnection -> {
            Connection conn = databaseConnection.getJdbcConnection();

            String userPeaksSQL = this.getUserPeaksSQL();
            // The guard avoids building the log strings when debug logging is off.
            if (LOG.isDebugEnabled()) {
                LOG.debug("UserPeaksForInterval startDate = " + startDate);
                LOG.debug("UserPeaksForInterval endDate = " + endDate);
                LOG.debug("Execute = " + userPeaksSQL);
            }

            List<UserPeak> userPeaks = new ArrayList<>();
            try (PreparedStatement stmt = conn.prepareStatement(userPeaksSQL)) {
                stmt.setDate(1, toSQLDate(startDate));
                stmt.setDate(2, toSQLDate(endDate));
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    Date rsDate = rs.getDate(1);
                    int rsQueue = rs.getInt(2);
                    int rsUsers = rs.getInt(3);
                    // UserPeak takes users before queue, the reverse of the column order read just
                    // above.
                    userPeaks.add(new UserPeak(rsDate, rsUsers, rsQueue));
                }
            } catch (SQLException e) {
                LOG.error("SQLException" + e.getMessage(), e);
            }
            return userPeaks;
        });

        return userPeaksList;
    }

    // Like userPeaksForInterval, but always runs the PostgreSQL window query whatever the database
    // type. It also records each day's chosen hour by putting UserPeakEx objects into the UserPeak
    // list.
    public List<UserPeak> userPeaksForInterval2(Date startDate, Date endDate) {
        List<UserPeak> userPeaksList = confluenceDatabaseAccessor.run(databaseConnection -> {
            Connection conn = databaseConnection.getJdbcConnection();

            final String userPeaksSQL = USER_PEAKS_SQL_POSTGRESQL2;
            if (LOG.isDebugEnabled()) {
                LOG.debug("UserPeaksForInterval startDate = " + startDate);
                LOG.debug("UserPeaksForInterval endDate = " + endDate);
                LOG.debug("Execute = " + userPeaksSQL);
            }

            List<UserPeak> userPeaks = new ArrayList<>();
            try (PreparedStatement stmt = conn.prepareStatement(userPeaksSQL)) {
                stmt.setDate(1, toSQLDate(startDate));
                stmt.setDate(2, toSQLDate(endDate));
                ResultSet rs = stmt.executeQuery();
                while (rs.next()) {
                    Date rsDate = rs.getDate(1);
                    // The row numbers in columns five and six are not read.
                    int rsHour = rs.getInt(2);
                    int rsQueue = rs.getInt(3);
                    int rsUsers = rs.getInt(4);
                    userPeaks.add(new UserPeakEx(rsDate, rsHour, rsUsers, rsQueue));
                }
            } catch (SQLException e) {
                LOG.error("SQLException" + e.getMessage(), e);
            }
            return userPeaks;
        });

        return userPeaksList;
    }

    // Empties the event counter, license counter and user activity tables in that order, all on
    // one statement. Returns true only when all three succeed; an SQLException skips the remaining
    // statements and yields false.
    public boolean truncateTable(){
        boolean truncateTable = confluenceDatabaseAccessor.run(databaseConnection -> {
            Connection conn = databaseConnection.getJdbcConnection();

            List<UserPeak> userPeaks = new ArrayList<>();
            try (Statement stmt = conn.createStatement()) {

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Execute = "+TRUNCATE_TABLE_IUM_COUNTER_EVENT);
                }
                stmt.execute(TRUNCATE_TABLE_IUM_COUNTER_EVENT);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Execute = "+TRUNCATE_TABLE_IUM_COUNTER_LICENSE);
                }
                stmt.execute(TRUNCATE_TABLE_IUM_COUNTER_LICENSE);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Execute = "+TRUNCATE_TABLE_IUM_USER_ACTIVITY);
                }
                stmt.execute(TRUNCATE_TABLE_IUM_USER_ACTIVITY);

                return true;

            } catch (SQLException e) {
                LOG.error("SQLException" + e.getMessage(), e);
            }
            return false;
        });
        return truncateTable;
    }

    // Maps the reported database type to one of the two query spellings; any type not listed falls
    // back to the quoted PostgreSQL form.
    private String getUserPeaksSQL(){

        String userPeaksSQL;

        switch (this.dataSourceProvider.getDatabaseType()) {
            case MYSQL:
                userPeaksSQL = USER_PEAKS_SQL_MYSQL;
                break;
            case POSTGRESQL:
                userPeaksSQL = USER_PEAKS_SQL_POSTGRESQL;
                break;
            case ORACLE:
                userPeaksSQL = USER_PEAKS_SQL_POSTGRESQL;   // no Oracle-specific query; quoted identifiers as for PostgreSQL
                break;
            case MS_SQL:
                userPeaksSQL = USER_PEAKS_SQL_MYSQL;        // no SQL Server-specific query; unquoted identifiers as for MySQL
                break;
            default:
                userPeaksSQL = USER_PEAKS_SQL_POSTGRESQL;
        }

        return userPeaksSQL;
    }

    // Converts through epoch milliseconds; a null argument throws NullPointerException.
    private java.sql.Date toSQLDate(Date startDate)
    {
        return new java.sql.Date(startDate.getTime());
    }
}
