/*
 * Stores one analytical row per user, hour and date through ActiveObjects, and reads those rows
 * back. save inserts a row built from a DTO. update merges a DTO into an existing row: it keeps
 * the higher permission marker values and adds the banned counters together. saveOrUpdateBatch
 * takes the first entry's day, groups that day's DTOs by hour and, in one transaction, updates the
 * rows already stored for each username and inserts the rest. getByDay and getByPeriod query by
 * ACTION_DATE, and deleteAll empties the table.
 */
package de.landevex.apps.confluence.ium.analytical;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.apps.confluence.ium.util.DateUtil;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiPredicate;
import java.util.stream.Collectors;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@ExportAsService(value = {UserAnalyticalRepository.class})
@Component(value = "UserAnalyticalRepository")
public class UserAnalyticalRepository {

    private static final Logger LOG = LoggerFactory.getLogger(UserAnalyticalRepository.class);

    @ComponentImport
    private final ActiveObjects ao;

    @Inject
    public UserAnalyticalRepository(ActiveObjects ao) {
        this.ao = ao;
    }

    // Compares two dates by calendar day only, as DateUtil.isSameDay decides, so different times
    // on the same day still match.
    private BiPredicate<Date, Date> sameDatePredicate = (date1, date2) -> DateUtil.isSameDay(date1, date2);

    // Each call inserts a new row without looking for an existing one, so duplicates are possible.
    // The map keys are column names, and the permission markers are stored as their integer
    // values.
    public UserAnalytical save(UserAnalyticalDTO userAnalyticalDTO) {

        if (LOG.isDebugEnabled()) {
            LOG.debug("Called save for date {}", userAnalyticalDTO.getActionDate());
        }
        Map<String, Object> values = new HashMap<>();
        values.put("USERNAME", userAnalyticalDTO.getUsername());
        values.put("CONFLUENCE", userAnalyticalDTO.getPermConfluence().getValue());
        values.put("IUM", userAnalyticalDTO.getPermIum().getValue());
        values.put("ADMIN", userAnalyticalDTO.getPermAdmin().getValue());
        values.put("BANNED", userAnalyticalDTO.getBanned());
        values.put("JOB_BANNED", userAnalyticalDTO.getJobBanned());
        values.put("ACTION_HOUR", userAnalyticalDTO.getActionHour());
        values.put("ACTION_DATE", userAnalyticalDTO.getActionDate());

        UserAnalytical response = ao.create(UserAnalytical.class, values);
        return response;
    }

    // A null row falls back to save. Permission columns keep the larger of the stored and incoming
    // values: stored 2 and an incoming marker of 1 keeps 2. The banned and jobBanned counters are
    // added, so applying the same DTO twice doubles them. Username, hour and date are overwritten,
    // and ua.save() writes the change.
    public UserAnalytical update(UserAnalytical ua, UserAnalyticalDTO userAnalyticalDTO) {

        if (ua == null) {
            return save(userAnalyticalDTO);
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Called save for date {}", userAnalyticalDTO.getActionDate());
        }
        ua.setUsername(userAnalyticalDTO.getUsername());
        ua.setConfluence(getMax(ua.getConfluence(), userAnalyticalDTO.getPermConfluence()));
        ua.setIum(getMax(ua.getIum(), userAnalyticalDTO.getPermIum()));
        ua.setAdmin(getMax(ua.getAdmin(), userAnalyticalDTO.getPermAdmin()));
        ua.setBanned(getSum(ua.getBanned(), userAnalyticalDTO.getBanned()));
        ua.setJobBanned(getSum(ua.getJobBanned(), userAnalyticalDTO.getJobBanned()));
        ua.setActionHour(userAnalyticalDTO.getActionHour());
        ua.setActionDate(userAnalyticalDTO.getActionDate());
        ua.save();
        return ua;
    }

    // The parameters are primitive ints, so a null boxed value passed in throws
    // NullPointerException during unboxing.
    private Integer getSum(int b1, int b2) {
        return b1 + b2;
    }

    // Returns whichever is larger, the stored int or the marker's value. The marker must not be
    // null.
    private Integer getMax(int confluence, PermissionMarkerType permConfluence) {
        int maxValue = confluence > permConfluence.getValue() ? confluence : permConfluence.getValue();
        return maxValue;
    }

    // A null or empty list does nothing. The reference day comes from element 0, and the filter
    // silently drops entries from any other day, so they are neither saved nor updated.
    public void saveOrUpdateBatch(List<UserAnalyticalDTO> userAnalyticalList) {
        if (userAnalyticalList == null || userAnalyticalList.isEmpty()) return;
        Date currentDate = userAnalyticalList.get(0).getActionDate();
        Map<Integer, List<UserAnalyticalDTO>> userPerHours = userAnalyticalList.stream()
                .filter(ua -> sameDatePredicate.test(ua.getActionDate(), currentDate))
                .collect(Collectors.groupingBy(UserAnalyticalDTO::getActionHour));

        // All finds, updates and inserts for every hour run inside a single ActiveObjects
        // transaction.
        ao.executeInTransaction(() -> {
            userPerHours.forEach((hour, uaList) -> {
                // The IN list gets one placeholder per username, and prepend puts the date and
                // hour first to match the first two placeholders. For example, two users produce
                // "USERNAME IN (?,?)" with the parameters [date, hour, u1, u2].
                String[] keys = uaList.stream().map(UserAnalyticalDTO::getUsername).toArray(String[]::new);
                UserAnalytical[] existing = ao.find(UserAnalytical.class, Query.select()
                        .where("ACTION_DATE=  ?  AND ACTION_HOUR=  ? AND USERNAME IN ("+preparePlaceholders(keys.length)+")", prepend(keys, currentDate, hour)));
                for (UserAnalytical ua : existing) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Found existing user {} for hour {}", ua.getUsername(), hour);
                    }

                    UserAnalyticalDTO tmp = UserAnalyticalDTO.fromAO(ua);
                    // A stored row is matched to the first DTO that UserAnalyticalDTO.equals
                    // accepts. Removing the matched DTO from uaList keeps the loop below from
                    // inserting it a second time.
                    UserAnalyticalDTO currentTmp = uaList.stream().filter(uaDTO -> uaDTO.equals(tmp)).findFirst().orElse(null);
                    if (currentTmp != null) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("User {} already exists for hour {}", ua.getUsername(), hour);
                        }
                        update(ua, currentTmp);
                        uaList.remove(currentTmp);
                    }
                }
                // Only DTOs with no stored counterpart remain at this point, and each is inserted
                // as a new row.
                for (UserAnalyticalDTO analytical : uaList) {
                    save(analytical);
                }
            });
            return null;
        });
    }


    public List<UserAnalyticalDTO> getByDay(Date date) {

        List<UserAnalyticalDTO> result = new ArrayList<>();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called getByDay ");
        }
        // Matches ACTION_DATE by equality with the given Date, not by the same-day test used in
        // saveOrUpdateBatch. An empty result yields an empty list, never null.
        UserAnalytical[] queryResult = ao.find(UserAnalytical.class, Query.select().where("ACTION_DATE = ?", date));
        if (LOG.isDebugEnabled()) {
            LOG.debug("Successfully fetch result for getByDay");
        }
        if (queryResult != null && queryResult.length > 0) {

            for (UserAnalytical userAnalytical : queryResult) {
                result.add(UserAnalyticalDTO.fromAO(userAnalytical));
            }

        }
        return result;
    }

    // Returns the raw entity array rather than DTOs. SQL BETWEEN includes both the start and end
    // dates.
    public UserAnalytical[] getByPeriod(Date startDate, Date endDate) {
        List<UserAnalyticalDTO> result = new ArrayList<>();
        if (LOG.isDebugEnabled()) {
            LOG.debug("Called getByPeriod ");
        }
        UserAnalytical[] queryResult = ao.find(UserAnalytical.class, Query.select().where("ACTION_DATE BETWEEN ? AND ?", startDate, endDate));
        if (LOG.isDebugEnabled()) {
            LOG.debug("Successfully fetch result for getByPeriod");
        }

        return queryResult;
    }

    // For example, a count of 3 gives "?,?,?". A count of zero does not arise from
    // saveOrUpdateBatch, because every hour group holds at least one entry.
    private String preparePlaceholders(int count) {
        return String.join(",", Collections.nCopies(count, "?"));
    }

    // Places the two leading query parameters before the given values.
    private static Object[] prepend(Object[] arr, Object el1, Object el2) {
        // For example, arr ["a","b"] with el1 d and el2 5 gives [d, 5, "a", "b"].
        final int N = arr.length;
        final Object[] newArgs = new Object[N + 2];
        System.arraycopy(arr, 0, newArgs, 2, arr.length);
        newArgs[0] = el1;
        newArgs[1] = el2;
        return newArgs;
    }

    // The condition "1=1" matches every row, and the method returns the number deleted. If
    // deletion throws, the error is logged and -1 is returned.
    public int deleteAll() {
        try {
            int recs = ao.deleteWithSQL(UserAnalytical.class, "1=1", new Object[0]);
            return recs;
        } catch (Exception e) {
            LOG.error("Error while deleting all records", e);
        }
        return -1;
    }

}
