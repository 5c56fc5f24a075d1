/*
 * Stores one row of licence and user tier counts per day through ActiveObjects and reads those
 * rows back by exact day or by date range. Writes run inside ActiveObjects transactions, and each
 * one hands back a LicenseTierDTO built from the persisted entity rather than the caller's object.
 * saveOrUpdate is the usual entry point. It merges into an existing day row, keeping the larger
 * value of each tier, or creates a new row. getMax does the comparison, counting a null tier as
 * zero.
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
 * Repository for providing CRUD operations for the LicenseTier entity.
 */
@ExportAsService(LicenseTierRepository.class)
@Component("GlobalLicenseRepository")
public class LicenseTierRepository {

    private static final Logger LOG = LoggerFactory.getLogger(LicenseTierRepository.class);

    /**
     * Every read and write in this repository goes through this ActiveObjects instance, which is
     * imported from the host application and injected through the constructor.
     */
    @ComponentImport
    private final ActiveObjects ao;

    @Inject
    public LicenseTierRepository(final ActiveObjects ao) {
        this.ao = ao;
    }


    /**
     * Save a new entry or update an existing one (by ID or day).
     *
     * @param licenseTier LicenseTierDTO
     * @return LicenseTierDTO
     */
    public LicenseTierDTO saveOrUpdate(LicenseTierDTO licenseTier) {
        // A DTO with an ID or a day goes through updatedBySum, which either merges into a matching
        // row or creates one. save inserts a row directly only when both the ID and the day are
        // null.
        LicenseTierDTO analytical = null;
        if (licenseTier.getID() != null ) {
            analytical  = updatedBySum(licenseTier);
        } else if (licenseTier.getDay() != null) {
            analytical  = updatedBySum(licenseTier);
        } else {
            analytical  = save(licenseTier);
        }

        return analytical;
    }

    /**
     * Save new Entry to database.
     *
     * @param licenseTierDTO LicenseTierDTO
     * @return LicenseTierDTO
     */
    public LicenseTierDTO save(LicenseTierDTO licenseTierDTO) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called save for day {}", licenseTierDTO.getDay());
        }
        // The anonymous callback can only assign to an effectively final local, so this
        // one-element array carries the DTO out of the transaction to the caller.
        final LicenseTierDTO[] analyticalDTO = new LicenseTierDTO[1];

        // The map keys are the entity's column names, and ao.create writes them into the new row.
        final Map<String, Object> values = new HashMap<>();
        values.put("DAY", licenseTierDTO.getDay());
        values.put("CONFLUENCE_LICENSE_TIER", licenseTierDTO.getConfluenceLicenseTier());
        values.put("CONFLUENCE_USER_TIER", licenseTierDTO.getConfluenceUserTier());
        values.put("IUM_LICENSE_TIER", licenseTierDTO.getIumLicenseTier());
        values.put("IUM_USER_TIER", licenseTierDTO.getIumUserTier());

        // The row is created and converted to a DTO inside the same transaction, so the returned
        // DTO shows the values as persisted, including the generated ID.
        LicenseTier response = ao.executeInTransaction(new TransactionCallback<LicenseTier>() {
            @Override
            public LicenseTier doInTransaction() {
                LicenseTier response =ao.create(LicenseTier.class, values);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("Successfully created with ID {}", response.getID());
                }

                analyticalDTO[0] = LicenseTierDTO.fromAO(response);

                return response;
            }
        });

        if (LOG.isDebugEnabled()) {
            LOG.debug("Successfully save for {} with ID {}", analyticalDTO[0].toString(), analyticalDTO[0].getID());
        }

        return analyticalDTO[0];

    }


    /**
     * Updates an entry in the database without overriding the existing values; each tier is set to the MAX
     * of the stored and the given value. The entry is looked up by ID or day; if none matches the day,
     * a new entry is created.
     *
     * @param licenseTierDTO LicenseTierDTO
     * @return LicenseTierDTO
     */
    public LicenseTierDTO updatedBySum(LicenseTierDTO licenseTierDTO) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called updatedBySum for day {}", licenseTierDTO.getDay());
        }

        final LicenseTierDTO[] analyticalDTO = new LicenseTierDTO[1];

        LicenseTier response = ao.executeInTransaction(new TransactionCallback<LicenseTier>() {
            @Override
            public LicenseTier doInTransaction() {
                LicenseTier licenseTier = null;

                // A given ID takes precedence and is fetched directly. Otherwise the row is looked
                // up by exact day through getByDay.
                if(licenseTierDTO.getID() != null) {
                    licenseTier = ao.get(LicenseTier.class, licenseTierDTO.getID());
                } else {
                    licenseTier = getByDay(licenseTierDTO.getDay());
                }

                // Merging happens only when a row was found, its ID is non-zero and its day falls
                // on the same calendar day as the DTO's day. For example, an ID lookup that
                // returns a row from another day skips the merge and creates a new row for the
                // DTO's day.
                if (licenseTier != null && licenseTier.getID() !=0 && DateUtil.isSameDay(licenseTier.getDay(), licenseTierDTO.getDay())) {
                    licenseTier.setDay(licenseTierDTO.getDay());
                    // Each tier keeps the larger of the stored and incoming value, so a stored 50
                    // merged with 25 stays 50, and a stored 25 merged with 50 becomes 50.
                    licenseTier.setConfluenceLicenseTier(getMax(licenseTier.getConfluenceLicenseTier(), licenseTierDTO.getConfluenceLicenseTier()));
                    licenseTier.setConfluenceUserTier(getMax(licenseTier.getConfluenceUserTier(), licenseTierDTO.getConfluenceUserTier()));
                    licenseTier.setIumLicenseTier(getMax(licenseTier.getIumLicenseTier(), licenseTierDTO.getIumLicenseTier()));
                    licenseTier.setIumUserTier(getMax(licenseTier.getIumUserTier(), licenseTierDTO.getIumUserTier()));
                    licenseTier.save();
                } else {
                    // This path builds the same column map as save and inserts a fresh row.
                    final Map<String, Object> values = new HashMap<>();
                    values.put("DAY", licenseTierDTO.getDay());
                    values.put("CONFLUENCE_LICENSE_TIER", licenseTierDTO.getConfluenceLicenseTier());
                    values.put("CONFLUENCE_USER_TIER", licenseTierDTO.getConfluenceUserTier());
                    values.put("IUM_LICENSE_TIER", licenseTierDTO.getIumLicenseTier());
                    values.put("IUM_USER_TIER", licenseTierDTO.getIumUserTier());

                    licenseTier = ao.create(LicenseTier.class, values);
                }

                analyticalDTO[0] = LicenseTierDTO.fromAO(licenseTier);

                return licenseTier;
            }
        });

        if (LOG.isDebugEnabled()) {
            LOG.debug("Successfully updatedBySum for {} with ID {}", analyticalDTO[0].toString(), analyticalDTO[0].getID());
        }

        return analyticalDTO[0];
    }

    public LicenseTier getByDay(Date date) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called getAll ");
        }

        // The DAY column must equal the given Date exactly, so a timestamp with a different time
        // of day finds nothing. When several rows match, the first one returned is used, and null
        // is returned when none match.
        LicenseTier[] queryResult = ao.find(LicenseTier.class, Query.select().where("DAY = ?", date));

        if (LOG.isDebugEnabled()) {
            LOG.debug("Successfully fetch result for getByDay");
        }


        if (queryResult != null && queryResult.length > 0) {
            return queryResult[0];
        }

        return null;
    }


    public LicenseTier[] getByPeriod(Date startDate, Date endDate) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called getByPeriod ");
        }

        // SQL BETWEEN includes both bounds, and the result may be an empty array.
        LicenseTier[] queryResult = ao.find(LicenseTier.class, Query.select().where("DAY BETWEEN ? AND ?", startDate, endDate));

        if (LOG.isDebugEnabled()) {
            LOG.debug("Successfully fetch result for getByPeriod ");
        }

        return queryResult;
    }




    public int deleteAll() {

        try {
            // The always-true condition deletes every LicenseTier row, and the number of deleted
            // rows is returned. Any exception is logged, and -1 is returned instead.
            final int recs = ao.deleteWithSQL(LicenseTier.class,  "1=1");

            return recs;
        } catch (Exception e ) {
            LOG.error("Error while deleting all records", e);
        }

        return -1;
    }


    /**
     * Treats null as 0, so the result is never null. For example, null and 10 give 10, and null
     * and -5 give 0.
     */
    private Integer getMax(Integer tier1, Integer tier2) {
        int result = 0;

        int m1 = tier1 == null ? 0 : tier1.intValue();
        int m2 = tier2 == null ? 0 : tier2.intValue();

        return Math.max(m1, m2);
    }


}
