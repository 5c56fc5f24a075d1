/*
 * Collects license and user analytics in memory from Confluence events and writes them to three
 * repositories on a timer. Counter events reach onCounterActionEvent and raise fields of one
 * shared CounterActionDTO, while user events add to per-user UserActivity entries in
 * userActionMap. A single-thread scheduler, started in the constructor, saves and resets the
 * counters every minute and the user map every two minutes, and a third task builds a fresh
 * license-tier snapshot from live license and helper data every two minutes. Locks pair each
 * buffer with its flush, so an update lands either before or after a save. The remaining public
 * methods read, group or delete stored rows through the repositories.
 */
package de.landevex.apps.confluence.ium.analytical;

import com.atlassian.confluence.license.LicenseService;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.extras.api.confluence.ConfluenceLicense;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.util.Constants;
import de.landevex.apps.confluence.ium.util.DateUtil;
import de.landevex.apps.confluence.ium.util.IUMHelperService;
import de.landevex.apps.confluence.ium.util.ParseUtil;

import jakarta.inject.Inject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@Component
public class LicenseAnalyticalService implements InitializingBean, DisposableBean {

    private static final Logger LOG           = LoggerFactory.getLogger(LicenseAnalyticalService.class);
    private static final long   INITIAL_DELAY = 1L; // Initial delay of 1 minute
    /**
     * Both values are read as minutes by startScheduledFlush; the user and tier tasks use twice
     * this period, so with 1 they run every 2 minutes.
     */
    private static final long   PERIOD        = 1L; // Period of 1 minutes
    /**
     * counterActionLock guards counterAction for both the increment methods and its flush, so no
     * increment lands between the save and the reset. userActionLock likewise guards userActionMap
     * for the user event handler and its flush. licenseTierLock only keeps its own flush method from
     * overlapping itself, e.g. a scheduled run and testFlushDatabase.
     */
    private final ReentrantLock counterActionLock = new ReentrantLock();
    private final ReentrantLock userActionLock    = new ReentrantLock();
    private final ReentrantLock licenseTierLock   = new ReentrantLock();

    /* Scheduler running tasks periodic */
    final private ScheduledExecutorService scheduler           = Executors.newScheduledThreadPool(1);
    /**
     * These handles let shutdownScheduled cancel each task and let the flush methods test
     * isCancelled before doing any work; the tier flush tests scheduledLicenseFuture.
     */
    private ScheduledFuture                scheduledLicenseFuture = null;
    private ScheduledFuture                scheduledUserFuture = null;
    private ScheduledFuture                scheduledTierFuture = null;


    /* Data structures storing the values before flushed to database */
    private CounterActionDTO                           counterAction = null;
    /**
     * Holds the latest tier snapshot; each tier flush replaces it rather than adding to it, and
     * getLicenseTier lazily creates an empty one.
     */
    private LicenseTierDTO licenseTier =  null;

    /**
     * Activity since the last user flush, keyed by a UserReference built from the user name, so
     * events for the same name add to one entry; it is null until first use and replaced by an
     * empty map on every flush.
     */
    private ConcurrentHashMap<UserReference, UserActivity> userActionMap = null;

    /* Dependencies */
    @ComponentImport
    private final EventPublisher            eventPublisher;
    @ComponentImport
    private final UserAccessor              userAccessor;
    @ComponentImport
    private final LicenseService            licenseService;
    private final IUMHelperService          iumHelperService;
    private final CounterActionRepository   counterActionRepository;
    private final UserAnalyticalRepository  userAnalyticalRepository;
    private final LicenseTierRepository      licenseTierRepository;

    @Inject
    public LicenseAnalyticalService(           //
            EventPublisher eventPublisher,       //
            UserAccessor userAccessor,           //
            LicenseService licenseService,       //
            IUMHelperService iumHelperService,    //
            CounterActionRepository counterActionRepository, //
            UserAnalyticalRepository userAnalyticalRepository, //
            LicenseTierRepository licenseTierRepository)
    {
        this.eventPublisher             = eventPublisher;
        this.userAccessor               = userAccessor;
        this.licenseService             = licenseService;
        this.iumHelperService           = iumHelperService;
        this.counterActionRepository    = counterActionRepository;
        this.userAnalyticalRepository   = userAnalyticalRepository;
        this.licenseTierRepository      = licenseTierRepository;
        // Scheduling starts here, before afterPropertiesSet registers the listeners, so the
        // one-minute initial delay counts from construction.
        startScheduledFlush();
    }

    /**
     * Sends a counter event through the platform publisher; once this instance is registered it
     * receives the event in onCounterActionEvent like any other CounterActionEvent.
     */
    public void publishEvent(CounterActionEvent event) {
        this.eventPublisher.publish(event);
    }

    /* Methods for dependencies handling */
    @Override
    public void afterPropertiesSet() throws Exception {
        // Registration is what makes the two @EventListener methods receive events, including those sent
        // through publishEvent.
        this.eventPublisher.register(this);
    }

    @Override
    public void destroy() throws Exception {
        // Unregistering first stops new events from reaching the buffers; the buffers are then
        // dropped without a final flush, so counts gathered since the last scheduled run are not
        // saved.
        this.eventPublisher.unregister(this);
        userActionMap = null;
        counterAction = null;
        licenseTier = null;

        shutdownScheduled();
    }

    /**
     *
     * Shuts down the periodically started tasks
     *
     */
    private void shutdownScheduled() {
        try {
            if (scheduledLicenseFuture != null) {
                LOG.info("LicenseAnalytical scheduledLicenseFuture canceled");
                // Cancelling with interruption stops later periodic runs and interrupts one in
                // progress; afterwards the isCancelled checks also turn direct flush calls into
                // no-ops.
                scheduledLicenseFuture.cancel(true);
            }
            LOG.info("LicenseAnalytical scheduledLicenseFuture shutdown");
            if (scheduledUserFuture != null) {
                LOG.info("UserAnalytical scheduledUserFuture canceled");
                scheduledUserFuture.cancel(true);
            }
            LOG.info("LicenseAnalytical scheduledUserFuture shutdown");

            if (scheduledTierFuture != null) {
                LOG.info("UserAnalytical scheduledTierFuture canceled");
                scheduledTierFuture.cancel(true);
            }
            LOG.info("UserAnalytical scheduledTierFuture shutdown");

            // shutdown refuses new tasks, then a running flush gets up to 10 seconds to finish
            // before shutdownNow interrupts whatever is left.
            scheduler.shutdown();
            if (!scheduler.awaitTermination(10, TimeUnit.SECONDS)) {
                LOG.info("LicenseAnalytical/UserAnalytical/TierFuture scheduledFuture shutdownNow");
                scheduler.shutdownNow();
            }
        }
        catch (InterruptedException e) {
            LOG.error("Exception while shutting down LicenseAnalytical/UserAnalytical scheduledFuture: {}", e.getMessage(), e);
            // An interrupt while waiting still forces shutdownNow, so the scheduler thread is not
            // left running.
            scheduler.shutdownNow();
        }
    }


    /* Event listeners */
    /**
     *
     * Event listener to receive Counter action events
     *
     */
    @EventListener
    public void onCounterActionEvent(CounterActionEvent event) {
        processAnalyticalEvent(event);
    }

    @EventListener
    public void onUserActionEvent(UserActionEvent event) {
        // The lock spans the whole read-modify-put in processAsyncUserEvent; without it the user
        // flush could swap userActionMap between the lookup and the put, and the update would land
        // in the discarded map.
        userActionLock.lock();
        try {
            processAsyncUserEvent(event);
        }
        finally {
            userActionLock.unlock();
        }
    }

    /**
     *
     * Starts the scheduled flush tasks
     *
     */
    private void startScheduledFlush() {
        // Schedule the flush tasks, delay and periods in minutes
        this.scheduledLicenseFuture = this.scheduler.scheduleAtFixedRate( //
                this::flushCounterActionToDatabase,  // Run the flush task
                INITIAL_DELAY, // Initial delay
                PERIOD,        // Period between executions
                TimeUnit.MINUTES);

        // All three tasks share the scheduler's single thread, so scheduled flushes run one after
        // another and never in parallel with each other.
        this.scheduledUserFuture = this.scheduler.scheduleAtFixedRate( //
                this::flushUserActionToDatabase,  // Run the flush task
                INITIAL_DELAY, // Initial delay
                2 * PERIOD,        // Period between executions
                TimeUnit.MINUTES);

        this.scheduledTierFuture = this.scheduler.scheduleAtFixedRate( //
                this::flushTierAnalyticalToDatabase,  // Run the flush task
                INITIAL_DELAY, // Initial delay
                2 * PERIOD,        // Period between executions
                TimeUnit.MINUTES);
    }

    /**
     * Re-init counterAction data struction while storing the old values properly in database
     */
    private void flushCounterActionToDatabase() {
        // Skips all work once shutdownScheduled has cancelled this task's future, which also
        // covers calls from testFlushDatabase.
        if (!this.scheduledLicenseFuture.isCancelled()) {
            counterActionLock.lock();
            try {
                LOG.info("Lock aquired");
                LOG.info("Flushing CounterAction to database");
                // counterActionLock is held, the same lock the increments take, so the saved DTO and its
                // replacement split the counts without loss.
                CounterActionDTO analytical = this.counterActionRepository.saveOrUpdate(this.getCounterAction());
                LOG.info("Saved  CounterAction with ID: {} and day {}", analytical.getID(), analytical.getDay());
                // Counts after this swap go into a new DTO dated by DateUtil.getDate() at flush
                // time; when counterAction is still null, getCounterAction above creates an
                // all-zero DTO, so a row is saved even if no events arrived.
                counterAction = new CounterActionDTO(DateUtil.getDate());
            }
            catch (Exception e) {
                LOG.error("Error while saving CounterAction: {}", e.getMessage(), e);
                // On a failed save the buffered counts are not retried: the replacement starts
                // from zero.
                counterAction = new CounterActionDTO(DateUtil.getDate());
            }
            finally {
                counterActionLock.unlock();
                LOG.info("Lock released");
            }
        }
    }

    /**
     * Re-init the user action map while storing the collected user activity, marked with
     * the current Confluence and IUM permissions, in database
     */
    private void flushUserActionToDatabase() {
        if (!this.scheduledUserFuture.isCancelled()) {
            userActionLock.lock();
            try {
                // Both access lists are fetched once per flush, inside the lock, and each
                // collected user name is then matched against them with List.contains.
                final List<String> confluenceAccess = userAccessor.getUserNamesWithConfluenceAccess();
                final List<String> iumAccess = iumHelperService.getDisabledUsers();
                LOG.info("Lock aquired");
                LOG.info("Flushing UserAnalytical to database");
                List<UserAnalyticalDTO> userAnalyticalList = new ArrayList<>();
                // The entries are copied into DTOs and the map is replaced before any marking or
                // saving, so the batch holds only activity collected up to this point.
                getUserActionMap().forEach((key, value) -> userAnalyticalList.add(new UserAnalyticalDTO(key, value)));
                userActionMap = new ConcurrentHashMap<>();
                for (UserAnalyticalDTO ua: userAnalyticalList) {
                    // A user name returned by getDisabledUsers gets PERMISSION_ALLOW for IUM and
                    // every other user gets PERMISSION_NONE; with ["u1"] from getDisabledUsers,
                    // entries u1 and u2 get ALLOW and NONE.
                    if (iumAccess.contains(ua.getUsername())) {
                        ua.setPermIum(PermissionMarkerType.PERMISSION_ALLOW);
                    } else {
                        ua.setPermIum(PermissionMarkerType.PERMISSION_NONE);
                    }
                    // The Confluence marker follows the same rule with the list from
                    // getUserNamesWithConfluenceAccess.
                    if (confluenceAccess.contains(ua.getUsername())) {
                        ua.setPermConfluence(PermissionMarkerType.PERMISSION_ALLOW);
                    } else {
                        ua.setPermConfluence(PermissionMarkerType.PERMISSION_NONE);
                    }
                }
                // An empty batch is still passed to the repository here, unlike savedToDatabase,
                // which returns early on empty input.
                userAnalyticalRepository.saveOrUpdateBatch(userAnalyticalList);
            }
            catch (Exception e) {
                LOG.error("Error while saving UserAnalytical: {}", e.getMessage(), e);
                // If the access lookups or the save throw, the collected activity is discarded and
                // collection restarts with an empty map.
                userActionMap = new ConcurrentHashMap<>();
            }
            finally {
                userActionLock.unlock();
                LOG.info("Lock released");
            }
        }
    }

    /**
     * Re-init tierAnalytical data struction while storing the old values properly in database
     */
    private void flushTierAnalyticalToDatabase() {
        // Guarded by scheduledLicenseFuture; shutdownScheduled cancels it together with the tier
        // task's own future.
        if (!this.scheduledLicenseFuture.isCancelled()) {
            licenseTierLock.lock();
            try {
                LOG.info("Lock aquired");
                LOG.info("Flushing TierAnalytical to database");
                // Each run builds a new snapshot from live values instead of adding to the
                // previous one.
                licenseTier = new LicenseTierDTO(DateUtil.getDate());
                String queueSize = DAO.getQueueSize();
                if (!StringUtils.isEmpty(queueSize)) {
                    // DAO.getQueueSize() is a comma-separated string whose parts are parsed with
                    // ParseUtil.safeParseInt and summed; "5,10,20" gives an IUM license tier of
                    // 35, and a null or empty string gives 0.
                    int resultSum = Arrays.stream(queueSize.split(",")) //
                            .map(qs -> ParseUtil.safeParseInt(qs)) //
                            .reduce(0, Integer::sum);
                    licenseTier.setIumLicenseTier( resultSum);
                }
                else {
                    licenseTier.setIumLicenseTier(0);
                }
                ConfluenceLicense confluenceLicense = this.licenseService.retrieve();
                // A positive maximum user count from the Confluence license is stored as it is, so
                // 500 stays 500; 0 or a negative value is replaced by Constants.SERVICE_SEATS.
                licenseTier.setConfluenceLicenseTier(confluenceLicense.getMaximumNumberOfUsers() > 0 ?
                        confluenceLicense.getMaximumNumberOfUsers() :
                        Constants.SERVICE_SEATS);
                // The two user tiers are list sizes: the names from
                // getUserNamesWithConfluenceAccessOtherIUM and the names from getDisabledUsers.
                licenseTier.setConfluenceUserTier(iumHelperService.getUserNamesWithConfluenceAccessOtherIUM().size());
                licenseTier.setIumUserTier(iumHelperService.getDisabledUsers().size());

                LicenseTierDTO analytical = this.licenseTierRepository.saveOrUpdate(licenseTier);
                LOG.info("Saved  GlobalLicense with ID: {} and day {}", analytical.getID(), analytical.getDay());
            }
            catch (Exception e) {
                LOG.error("Error while saving GlobalLicense: {}", e.getMessage(), e);
                // After a failure the field holds an empty snapshot, which getLicenseTier returns
                // until the next run.
                licenseTier = new LicenseTierDTO(DateUtil.getDate());
            }
            finally {
                licenseTierLock.unlock();
                LOG.info("Lock released");
            }
        }
    }

    /**
     *
     * Method to process the user events
     *
     * @param event event with the data to process
     */
    private void processAsyncUserEvent(UserActionEvent event) {

        if (LOG.isDebugEnabled()) {
            LOG.info("Processing user event: {} EventType={} Timestamp={}", event.getUser().getName(), event.getEventType().getEventType(), event.getTimestamp());
        }

        UserReference userReference = new UserReference(event.getUser().getName());
        UserActivity userActivity;
        // Calling getUserActionMap here creates the map when it is null, which the direct field
        // reads on the next lines and the put below depend on.
        if (this.getUserActionMap().containsKey(userReference)) {
            userActivity = this.userActionMap.get(userReference);
        }
        else {
            userActivity = new UserActivity();
        }
        // Each event type raises one counter of the user's activity; a type outside these four
        // cases leaves the counts unchanged but still stores the entry.
        switch (event.getEventType()) {
        case USER_ACTION:
            userActivity.incAction();
            break;
        case USER_SLOT_REVOKED:
            userActivity.incBanned();
            break;
        case USER_SLOT_GRANTED:
            userActivity.incActivated();
            break;
        case USER_JOB_REVOKED:
            userActivity.incJobBanned();
            break;
        }
        // The put is needed for a new user; for an existing one it stores the same object again.
        this.userActionMap.put(userReference, userActivity);

    }

    /**
     * Public entry point, also reached through onCounterActionEvent; calling it directly skips the
     * event bus but still updates the shared counter under the lock.
     */
    public void processAnalyticalEvent(CounterActionEvent event) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("Processing event: {} on thread# {}", event, Thread.currentThread().getName());
        }
        // Every counter update goes through one of these methods, and each takes counterActionLock. Unknown
        // types are only logged.
        switch (event.getEventType()) {
        case ANALYTICAL_EVENT_APP:
            incrementAppTier();
            break;
        case ANALYTICAL_EVENT_IUM:
            incrementIumTier();
            break;
        case ANALYTICAL_EVENT_LOGOUT:
            incrementLogoutUserCount();
            break;
        case ANALYTICAL_EVENT_INACTIVE:
            incrementInactiveUserCount();
            break;
        case ANALYTICAL_EVENT_LICENSE_REQ:
            incrementLicenseReq();
            break;
        case ANALYTICAL_EVENT_REDUCED_EXCEED:
            reducedExceedCount(event.getQuantity());
            break;
        case ANALYTICAL_EVENT_AUTO_REMOVAL:
            incrementAutoRemovalUserCount();
            break;
        case ANALYTICAL_EVENT_GROUP_REMOVAL:
            incrementGroupRemovalUserCount();
            break;
        default:
            LOG.warn("Unknown event type: {}", event.getEventType());
            break;
        }
    }

    /**
     * The read and the write happen under counterActionLock, so a concurrent flush either saves a
     * value that includes this increment or swaps in a fresh DTO before it.
     */
    private void incrementAppTier() {
        counterActionLock.lock();
        try {
            CounterActionDTO lCounter = this.getCounterAction();
            lCounter.setAppUserCount(lCounter.getAppUserCount() + 1);
        }
        finally {
            counterActionLock.unlock();
        }
    }

    private void incrementIumTier() {
        counterActionLock.lock();
        try {
            CounterActionDTO lCounter = this.getCounterAction();
            lCounter.setIumLicenseCount(lCounter.getIumLicenseCount() + 1);
        }
        finally {
            counterActionLock.unlock();
        }
    }

    private void incrementLogoutUserCount() {
        counterActionLock.lock();
        try {
            CounterActionDTO lCounter = this.getCounterAction();
            lCounter.setLogoutUserCount(lCounter.getLogoutUserCount() + 1);
        }
        finally {
            counterActionLock.unlock();
        }
    }

    private void incrementInactiveUserCount() {
        counterActionLock.lock();
        try {
            CounterActionDTO lCounter = this.getCounterAction();
            lCounter.setInactiveUserCount(lCounter.getInactiveUserCount() + 1);
        }
        finally {
            counterActionLock.unlock();
        }
    }

    private void incrementLicenseReq() {
        counterActionLock.lock();
        try {
            CounterActionDTO lCounter = this.getCounterAction();
            lCounter.setLicenseRequestCount(lCounter.getLicenseRequestCount() + 1);
        }
        finally {
            counterActionLock.unlock();
        }
    }

    private void reducedExceedCount(int quantity) {
        counterActionLock.lock();
        try {
            CounterActionDTO lCounter = this.getCounterAction();
            // A positive quantity adds that many and 0 or a negative quantity counts as 1:
            // quantity 3 raises the count by 3, quantity 0 by 1.
            lCounter.setReducedExceedCount(lCounter.getReducedExceedCount() + (quantity > 0 ? quantity : 1));
        }
        finally {
            counterActionLock.unlock();
        }
    }

    private void incrementAutoRemovalUserCount() {
        counterActionLock.lock();
        try {
            CounterActionDTO lCounter = this.getCounterAction();
            lCounter.setAutoRemovalUserCount(lCounter.getAutoRemovalUserCount() + 1);
        }
        finally {
            counterActionLock.unlock();
        }
    }

    private void incrementGroupRemovalUserCount() {
        counterActionLock.lock();
        try {
            CounterActionDTO lCounter = this.getCounterAction();
            lCounter.setGroupRemovalUserCount(lCounter.getGroupRemovalUserCount() + 1);
        }
        finally {
            counterActionLock.unlock();
        }
    }


    /**
     * Lazily recreates the counter, e.g. after destroy(). Within this class it is only called with
     * counterActionLock held.
     */
    public CounterActionDTO getCounterAction() {
        if (counterAction == null) {
            counterAction = new CounterActionDTO(DateUtil.getDate());
        }
        return counterAction;
    }

    /**
     * Returns the live map, not a copy, and creates it lazily like getCounterAction; callers
     * reading it from outside this class do so without userActionLock.
     */
    public ConcurrentHashMap<UserReference, UserActivity> getUserActionMap() {
        if (this.userActionMap == null) {
            this.userActionMap = new ConcurrentHashMap<>();
        }
        return this.userActionMap;
    }

    /**
     * Returns the last snapshot built by the tier flush, or an all-zero one dated by
     * DateUtil.getDate() if none exists yet.
     */
    public LicenseTierDTO getLicenseTier() {
        if (this.licenseTier == null) {
            this.licenseTier = new LicenseTierDTO(DateUtil.getDate());
        }
        return this.licenseTier;
    }

    public void savedToDatabase(List<UserAnalyticalDTO> userAnalyticalList) {
        // Null or empty input returns without touching the repository.
        if ((userAnalyticalList == null) || (userAnalyticalList.isEmpty())) {
            return;
        }
        this.userAnalyticalRepository.saveOrUpdateBatch(userAnalyticalList);
    }

    public CounterActionDTO getCounterActionByDay(Date date) {
        return CounterActionDTO.fromAO(this.counterActionRepository.getByDay(date));
    }

    public LicenseTierDTO getLicenseTierByDay(Date date) {
        // When getByDay returns null for the day, fromAO yields an all-zero DTO with null ID and
        // day rather than null.
        return LicenseTierDTO.fromAO(this.licenseTierRepository.getByDay(date));
    }

    public List<UserAnalyticalDTO> getUserAnalyticalByDay(Date date) {
        return this.userAnalyticalRepository.getByDay(date);
    }

    public List<CounterActionDTO> getCounterActionByInterval(Date startDate, Date endDate) {
        List<CounterActionDTO> actions = CounterActionDTO.fromAOs(this.counterActionRepository.getByPeriod(startDate, endDate));

        if ((actions != null) && !(actions.isEmpty())) {
            for (CounterActionDTO action: actions) {
                // The returned license request count is reduced by the logout count and floored at
                // zero: 7 requests and 2 logouts give 5, while 7 and 9 give 0. The change is made
                // on the returned DTOs and nothing is written back here.
                int diff = action.getLicenseRequestCount() - action.getLogoutUserCount();
                action.setLicenseRequestCount(Math.max(diff, 0));
            }
        }
        return actions;
    }

    public List<LicenseTierDTO> getLicenseTierByInterval(Date startDate, Date endDate) {
        return LicenseTierDTO.fromAOs(this.licenseTierRepository.getByPeriod(startDate, endDate));
    }

    public Map<String, List<UserAnalyticalDTO>> getUserAnalyticalByInterval(Date startDate, Date endDate) {
        List<UserAnalyticalDTO> actions = UserAnalyticalDTO.fromAOs(this.userAnalyticalRepository.getByPeriod(startDate, endDate));
        // Rows are grouped by getActionDateAsYYYYMMDD, so each key holds one day's user rows; days
        // without rows have no key, and groupingBy gives no key order.
        Map<String, List<UserAnalyticalDTO>> result = actions.stream().collect(Collectors.groupingBy(UserAnalyticalDTO::getActionDateAsYYYYMMDD));
        return result;
    }

    public boolean dropAuditData() {
        // All three deletes always run, in this order, before any result is checked; the method
        // returns false if any of them returned -1.
        int rec1 = this.userAnalyticalRepository.deleteAll();
        int rec2 = this.licenseTierRepository.deleteAll();
        int rec3 = this.counterActionRepository.deleteAll();
        return (rec1 != -1) && (rec2 != -1) && (rec3 != -1);
    }

    /**
     * Runs the three flushes synchronously on the caller's thread; the locks keep each one from
     * overlapping the same flush on the scheduler thread, and after shutdown all three return
     * without doing work.
     */
    public void testFlushDatabase() {
        this.flushCounterActionToDatabase();
        this.flushUserActionToDatabase();
        this.flushTierAnalyticalToDatabase();
    }
}
