/*
 * Stores daily CounterAction records through ActiveObjects and converts them to CounterActionDTO
 * on the way out. saveOrUpdate sends a DTO either to save, a plain insert, or to updatedBySum,
 * which finds that day's record by ID or by getByDay and adds the incoming counts to the stored
 * ones. Both write paths run inside an ActiveObjects transaction and hand the converted DTO out of
 * the callback. Reads by exact day or by date range are plain finds, and deleteAll empties the
 * table.
 */
package de.landevex.apps.confluence.ium.analytical;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.transaction.TransactionCallback;

import de.landevex.apps.confluence.ium.util.DateUtil;

import jakarta.inject.Inject;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Repository class for entity {@link CounterAction}.
 */
@ExportAsService(CounterActionRepository.class)
@Component("CounterActionRepository")
public class CounterActionRepository {

    private static final Logger LOG = LoggerFactory.getLogger(CounterActionRepository.class);

    /**
     * Every read and write in this repository goes through this injected ActiveObjects instance.
     */
    @ComponentImport
    private final ActiveObjects ao;

    @Inject
    public CounterActionRepository(ActiveObjects ao) {
        this.ao = ao;
    }

    /**
     * Only a DTO with neither an ID nor a day goes to save; one with an ID or a day is merged by
     * updatedBySum, so repeated calls for the same day add up instead of creating extra rows.
     */
    public CounterActionDTO saveOrUpdate(CounterActionDTO licenseAnalytical) {
        CounterActionDTO analytical = null;
        if (licenseAnalytical.getID() != null) analytical = updatedBySum(licenseAnalytical);
        else
            if (licenseAnalytical.getDay() != null) analytical = updatedBySum(licenseAnalytical);
            else analytical = save(licenseAnalytical);
        return analytical;
    }

    /**
     * Inserts a new row every time, without checking whether a row for the same day already
     * exists.
     */
    public CounterActionDTO save(CounterActionDTO counterActionDTO) {

        if(LOG.isDebugEnabled()) LOG.debug("Called save for day {}", counterActionDTO.getDay());

        // A one-element array lets the anonymous callback pass the converted DTO back out, because
        // captured locals must be effectively final.
        final CounterActionDTO[] analyticalDTO = new CounterActionDTO[1];

        // The keys are the entity's database column names, which ActiveObjects create takes as the
        // initial values of the new row.
        Map<String, Object> values = new HashMap<>();
        values.put("DAY", counterActionDTO.getDay());
        values.put("APP_USER_COUNT", counterActionDTO.getAppUserCount());
        values.put("IUM_LICENSE_COUNT", counterActionDTO.getIumLicenseCount());
        values.put("LOGOUT_USER_COUNT", counterActionDTO.getLogoutUserCount());
        values.put("INACTIVE_USER_COUNT", counterActionDTO.getInactiveUserCount());
        values.put("LICENSE_REQUEST_COUNT", counterActionDTO.getLicenseRequestCount());
        values.put("REDUCED_EXCEED_COUNT", counterActionDTO.getReducedExceedCount());
        values.put("AUTO_REMOVAL_USER_COUNT", counterActionDTO.getAutoRemovalUserCount());
        values.put("GROUP_REMOVAL_USER_COUNT", counterActionDTO.getGroupRemovalUserCount());

        CounterAction response = ao.executeInTransaction(new TransactionCallback<CounterAction>() {
            public CounterAction doInTransaction() {

                CounterAction response = null;

                response = ao.create(CounterAction.class, values);

                if(LOG.isDebugEnabled()) LOG.debug("Successfully created with ID {}", response.getID());

                // The DTO is built inside the callback and leaves it only through the array.
                analyticalDTO[0] = CounterActionDTO.fromAO(response);

                return response;
            }
        });

        if(LOG.isDebugEnabled()) LOG.debug("Successfully save for {} with ID {}", analyticalDTO[0].toString(), analyticalDTO[0].getID());

        return analyticalDTO[0];
    }

    /*
     * Adds the given counts to the existing record of the same day, or creates a new record if none matches.
     */
    public CounterActionDTO updatedBySum(CounterActionDTO counterActionDTO) {

        if(LOG.isDebugEnabled()) LOG.debug("Called updatedBySum for day {}", counterActionDTO.getDay());

        final CounterActionDTO[] analyticalDTO = new CounterActionDTO[1];

        CounterAction response = ao.executeInTransaction(new TransactionCallback<CounterAction>() {
            public CounterAction doInTransaction() {

                CounterAction counterAction = null;

                // A lookup by ID takes precedence over a lookup by day.
                if (counterActionDTO.getID() != null) counterAction = ao.get(CounterAction.class, counterActionDTO.getID());
                else
                    counterAction = getByDay(counterActionDTO.getDay());

                // A new row is created when nothing was found, the found row has ID 0, or its
                // stored day differs from the DTO's day as judged by DateUtil.isSameDay. As a
                // result, an ID that points at another day's record leaves that record unchanged.
                if (counterAction == null || counterAction.getID() == 0 || !DateUtil.isSameDay(counterAction.getDay(), counterActionDTO.getDay())) {

                    Map<String, Object> values = new HashMap<>();
                    values.put("DAY", counterActionDTO.getDay());
                    values.put("APP_USER_COUNT", counterActionDTO.getAppUserCount());
                    values.put("IUM_LICENSE_COUNT", counterActionDTO.getIumLicenseCount());
                    values.put("LOGOUT_USER_COUNT", counterActionDTO.getLogoutUserCount());
                    values.put("INACTIVE_USER_COUNT", counterActionDTO.getInactiveUserCount());
                    values.put("LICENSE_REQUEST_COUNT", counterActionDTO.getLicenseRequestCount());
                    values.put("REDUCED_EXCEED_COUNT", counterActionDTO.getReducedExceedCount());
                    values.put("AUTO_REMOVAL_USER_COUNT", counterActionDTO.getAutoRemovalUserCount());
                    values.put("GROUP_REMOVAL_USER_COUNT", counterActionDTO.getGroupRemovalUserCount());

                    // create inserts the row directly, so this branch needs no separate save call.
                    counterAction = ao.create(CounterAction.class, values);

                } else {
                    // The stored day is overwritten with the DTO's day, which the check above has
                    // already matched to the same day.
                    counterAction.setDay(counterActionDTO.getDay());
                    // Each count is summed with the stored value, so stored 5 plus incoming 3
                    // stores 8. A stored null is replaced by the incoming value, so null plus 3
                    // stores 3.
                    counterAction.setAppUserCount(counterAction.getAppUserCount() == null ? counterActionDTO.getAppUserCount() : counterAction.getAppUserCount() + counterActionDTO.getAppUserCount());
                    counterAction.setIumLicenseCount(counterAction.getIumLicenseCount() == null ? counterActionDTO.getIumLicenseCount() : counterAction.getIumLicenseCount() + counterActionDTO.getIumLicenseCount());
                    counterAction.setLogoutUserCount(counterAction.getLogoutUserCount() == null ? counterActionDTO.getLogoutUserCount() : counterAction.getLogoutUserCount() + counterActionDTO.getLogoutUserCount());
                    counterAction.setInactiveUserCount(counterAction.getInactiveUserCount() == null ? counterActionDTO.getInactiveUserCount() : counterAction.getInactiveUserCount() + counterActionDTO.getInactiveUserCount());
                    counterAction.setLicenseRequestCount(counterAction.getLicenseRequestCount() == null ? counterActionDTO.getLicenseRequestCount() : counterAction.getLicenseRequestCount() + counterActionDTO.getLicenseRequestCount());
                    counterAction.setReducedExceedCount(counterAction.getReducedExceedCount() == null ? counterActionDTO.getReducedExceedCount() : counterAction.getReducedExceedCount() + counterActionDTO.getReducedExceedCount());
                    counterAction.setAutoRemovalUserCount(counterAction.getAutoRemovalUserCount() == null ? counterActionDTO.getAutoRemovalUserCount() : counterAction.getAutoRemovalUserCount() + counterActionDTO.getAutoRemovalUserCount());
                    counterAction.setGroupRemovalUserCount(counterAction.getGroupRemovalUserCount() == null ? counterActionDTO.getGroupRemovalUserCount() : counterAction.getGroupRemovalUserCount() + counterActionDTO.getGroupRemovalUserCount());

                    // save writes the changed counts of the existing row back to the database.
                    counterAction.save();

                }

                // The returned DTO holds the merged totals, not the incoming amounts.
                analyticalDTO[0] = CounterActionDTO.fromAO(counterAction);

                return counterAction;
            }
        });

        if(LOG.isDebugEnabled()) LOG.debug("Successfully updatedBySum for {} with ID {}", analyticalDTO[0].toString(), analyticalDTO[0].getID());

        return analyticalDTO[0];
    }

    /**
     * @return The found {@link CounterAction} entity for the given day or null if none is found
     */
    public CounterAction getByDay(Date date) {

        if(LOG.isDebugEnabled()) LOG.debug("Called getByDay ");
        // Matches DAY by equality with the given Date; if several rows match, the first element of
        // the returned array is used.
        CounterAction[] queryResult = ao.find(CounterAction.class, Query.select().where("DAY = ?", date));
        if(LOG.isDebugEnabled()) LOG.debug("Successfully fetch result for getByDay");

        if (queryResult != null && queryResult.length > 0) {
            return queryResult[0];
        }
        return null;
    }

    public CounterAction[] getByPeriod(Date startDate, Date endDate) {

        if(LOG.isDebugEnabled()) LOG.debug("Called getByPeriod ");
        // BETWEEN includes both the start and the end date, and the array is returned exactly as
        // find gives it.
        CounterAction[] queryResult = ao.find(CounterAction.class, Query.select().where("DAY BETWEEN ? AND ?", startDate, endDate));
        if(LOG.isDebugEnabled()) LOG.debug("Successfully fetch result for getByDay");

        return queryResult;
    }

    /**
     * The always-true condition 1=1 deletes every row. The method returns the count reported by
     * deleteWithSQL, or -1 if the delete threw, in which case the error is logged.
     */
    public int deleteAll() {
        int recs = -1;
        try {
            recs = ao.deleteWithSQL(CounterAction.class, "1=1");
        } catch (Exception e) {
            LOG.error("Error while deleting all records", e);
        }
        return recs;
    }
}
