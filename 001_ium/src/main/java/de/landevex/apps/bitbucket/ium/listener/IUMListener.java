/*
 * Ties the plugin's lifecycle to its background jobs and keeps cluster nodes in step about two of
 * them. On bean init it registers for events and subscribes to a cluster topic. It then starts the
 * cluster and sync jobs when their stored switch reads "on", may raise the package log level, and
 * starts the daily and access jobs whenever they are idle; destroy reverses this. Switching the
 * cluster or sync job is done by publishing a "name;boolean" message, and each node that receives
 * it starts or stops its own job and stores the new switch. A logout event moves the user to
 * disabled and drops their session record.
 */
package de.landevex.apps.bitbucket.ium.listener;

import com.atlassian.bitbucket.event.ApplicationEvent;
import com.atlassian.bitbucket.log.LoggingService;
import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.topic.MessageEvent;
import com.atlassian.bitbucket.topic.Topic;
import com.atlassian.bitbucket.topic.TopicListener;
import com.atlassian.bitbucket.topic.TopicService;
import com.atlassian.bitbucket.topic.TopicSettings;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.event.PluginEventListener;
import com.atlassian.plugin.event.events.PluginDisablingEvent;
import com.atlassian.plugin.event.events.PluginEnabledEvent;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.apps.bitbucket.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.bitbucket.ium.config.DAO;
import de.landevex.apps.bitbucket.ium.job.JobAccessService;
import de.landevex.apps.bitbucket.ium.job.JobClusterService;
import de.landevex.apps.bitbucket.ium.job.JobDailyService;
import de.landevex.apps.bitbucket.ium.job.JobSyncService;
import de.landevex.apps.bitbucket.ium.servlet.filter.UserSessionTracker;
import de.landevex.apps.bitbucket.ium.util.IUMHelperService;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ExportAsService(IUMListener.class)
@Component("IUMListener")
public class IUMListener implements InitializingBean, DisposableBean, TopicListener<String> {

    private static final Logger LOG = LoggerFactory.getLogger(IUMListener.class);
    private static final String PLUGIN_KEY = "de.landevex.apps.bitbucket.ium.IUMForBitbucket";
    /**
     * Static, so other code can read it without this bean. It is set true on init and on this
     * plugin's enabled event, and false on its disabling event and on destroy.
     */
    public static Boolean PLUGIN_ENABLED = false;


    @ComponentImport
    private final EventPublisher eventPublisher;
    @ComponentImport
    private final UserService userService;
    @ComponentImport
    private final TopicService topicService;
    /**
     * Holds the subscription id returned by subscribe; destroy needs it to unsubscribe.
     */
    String topicName;
    private Topic<String> topic;
    /**
     * Every node must use the same name, because onMessage drops messages whose topic does not
     * match it.
     */
    public static final String TOPIC_NAME = "IUMListener2";
    @ComponentImport
    private final LoggingService clusteredLoggingService;
    @ComponentImport
    private SecurityService securityService;

    private final DAO dao;
    private final IUMHelperService helperService;

    private final JobClusterService jobClusterService;
    private final JobSyncService jobSyncService;
    private final JobDailyService jobDailyService;
    private final JobAccessService jobAccessService;


    private final UserSessionTracker userSessionTracker;

    @Autowired
    public IUMListener(EventPublisher eventPublisher,
                       UserService userService,
                       SecurityService securityService,
                       LoggingService clusteredLoggingService,
                       TopicService topicService,
                       JobClusterService jobClusterService,
                       JobSyncService jobSyncService,
                       JobDailyService jobDailyService,
                       JobAccessService jobAccessService,
                       IUMHelperService helperService,
                       DAO dao, UserSessionTracker userSessionTracker ) {

        this.eventPublisher = eventPublisher;
        this.userService = userService;
        this.securityService = securityService;
        this.clusteredLoggingService = clusteredLoggingService;
        this.helperService = helperService;
        this.dao = dao;
        this.topicService = topicService;
        // The topic is fetched here so that it exists before afterPropertiesSet subscribes and
        // before any publish method runs.
        this.topic = topicService.getTopic(TOPIC_NAME, TopicSettings.builder(String.class).build());
        this.jobClusterService = jobClusterService;
        this.jobSyncService = jobSyncService;
        this.jobDailyService = jobDailyService;
        this.jobAccessService = jobAccessService;
        this.userSessionTracker = userSessionTracker;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // Registering lets the @EventListener logout handler below receive application events.
        eventPublisher.register(this);
        PLUGIN_ENABLED = true;
        ConditionEvaluatorIUMImpl.setSideLicense();
        this.topicName = this.topic.subscribe(this);

        // The check ignores case, so "ON" also counts, while a null setting counts as off. The job
        // is started only if it is not already running.
        if ("on".equalsIgnoreCase(DAO.getWorkingJob())) {
            if ( !jobClusterService.isWorking() ) {
                jobClusterService.start();
            }
        }
        if ("on".equalsIgnoreCase(DAO.getSyncWorkingJob()) && !jobSyncService.isWorking()) {
            jobSyncService.start();
        }

        // Raises the whole package to DEBUG with SYS_ADMIN permission granted under the given
        // name. The returned 0 only completes the callable, and a failure is logged without
        // stopping startup.
        if ( DAO.getLoggerLevel() ) {
            try {
                LOG.info("setLoggerLevel=TRUE");
                securityService.withPermission(Permission.SYS_ADMIN, "Landevex").call(() -> {
                    clusteredLoggingService.setLevel("de.landevex.apps.bitbucket.ium", "DEBUG");
                    return 0;
                });
            } catch (Exception e) {
                LOG.error("Exception " + e.getMessage(), e);
            }
        }

        // The daily and access jobs have no stored switch and start whenever they are idle.
        if (!jobDailyService.isWorking()) {
            jobDailyService.start();
        }
        if (!jobAccessService.isWorking()) {
            jobAccessService.start();
        }

    }

    @Override
    public void destroy() throws Exception {
        // Cached properties are cleared before anything else is torn down.
        DAO.propertyCachedManager.cleanup();
        eventPublisher.unregister(this);
        topic.unsubscribe(this.topicName);
        // Each stop sits in its own try, so one failing job still lets the rest stop. Only the
        // cluster job is checked with isWorking first.
        try {
            if ( jobClusterService.isWorking()) {
                jobClusterService.stop();
            }
        }catch (Exception e) {
            LOG.error("Exception " +e.getMessage(), e);
        }
        try {
            jobSyncService.stop();
        }catch (Exception e) {
            LOG.error("Exception " +e.getMessage(), e);
        }
        try {
            jobDailyService.stop();
        }catch (Exception e) {
            LOG.error("Exception " +e.getMessage(), e);
        }
        try {
            jobAccessService.stop();
        }catch (Exception e) {
            LOG.error("Exception " +e.getMessage(), e);
        }
        // Cleared last, after all jobs have been asked to stop.
        PLUGIN_ENABLED = false;
    }

    @PluginEventListener
    public void onPluginEnabled(PluginEnabledEvent event) {
        Plugin pl = event.getPlugin();
        String pluginKey = pl.getKey();
        // Events for other plugins carry other keys and are ignored.
        if (PLUGIN_KEY.equals(pluginKey)) {
            PLUGIN_ENABLED = true;
        }
    }

    @PluginEventListener
    public void onPluginDisabling(PluginDisablingEvent event) {
        Plugin pl = event.getPlugin();
        String pluginKey = pl.getKey();
        if (PLUGIN_KEY.equals(pluginKey)) {
            PLUGIN_ENABLED = false;
        }
    }

    @EventListener
    public void onLandevexEvent(ApplicationEvent event) {
        try {
            String myClass = event.getClass().getName();
            // Matches the exact class name string instead of the type, and acts only while the
            // license is valid.
            if ( ConditionEvaluatorIUMImpl.isLicenseValid() && "com.atlassian.stash.internal.event.LogoutSuccessEvent".equals(myClass)) {
                // Both steps share one try, so if moving the user throws, the session record is
                // not removed.
                helperService.moveUserToDisabled(event.getUser());
                userSessionTracker.safeRemove(event.getUser());
            }
        }catch (Exception e) {
            LOG.error("Exception "+e.getMessage(), e);
        }
    }

    @Override
    public void onMessage(@Nonnull MessageEvent<String> messageEvent) {
        if (LOG.isDebugEnabled()){
            LOG.debug("IUMListener onMessage =" + messageEvent.getMessage() + " topic " + messageEvent.getTopic());
        }
        // Messages on any other topic are ignored.
        if (messageEvent.getTopic().equals(TOPIC_NAME)) {
            String message = messageEvent.getMessage();
            if (LOG.isDebugEnabled()) {
                LOG.debug("IUMListener onMessage topicName=" + topicName + " , message=" + message);
            }
            // Expected form: "workingJob;true". Boolean.valueOf treats anything but "true" in any
            // case as false, so "workingJob;yes" stops the job. The prefix does not match
            // "workingSyncJob", so the two branches never both fire.
            if (message.startsWith("workingJob")) {
                String[] parts = message.split(";");
                Boolean isStarted = Boolean.valueOf(parts[1]);
                if ( isStarted ) {
                    // Unlike at init, start is not guarded by isWorking here.
                    jobClusterService.start();
                    LOG.info("IUMListener[workingJob] Job isStarted = " + isStarted);
                    // The stored switch is updated so that the next init on this node follows the
                    // same state.
                    DAO.updateWorkingJob("on");
                }else {
                    jobClusterService.stop();
                    LOG.info("IUMListener[workingJob] Job isStopped = " + isStarted);
                    DAO.updateWorkingJob("off");
                }
            }

            // Parsed the same way as the cluster-job message above; for example,
            // "workingSyncJob;false" stops the sync job and stores "off".
            if (message.startsWith("workingSyncJob")) {
                String[] parts = message.split(";");
                Boolean isStarted = Boolean.valueOf(parts[1]);
                if ( isStarted ) {
                    jobSyncService.start();
                    LOG.info("IUMListener[workingSyncJob] Job isStarted = " + isStarted);
                    DAO.updateSyncWorkingJob("on");
                }else {
                    jobSyncService.stop();
                    LOG.info("IUMListener[workingSyncJob] Job isStopped = " + isStarted);
                    DAO.updateSyncWorkingJob("off");
                }
            }
        }
    }

    /**
     * Only publishes the message. Each receiving node starts or stops the job and updates the
     * stored switch in onMessage.
     */
    public void publishJobNotification(boolean isStarted) {
        if (LOG.isInfoEnabled()){
            LOG.info("IUMListener publishJobNotification isStarted=" + isStarted);
        }
        this.topic.publish("workingJob;" + isStarted);
    }

    public void publishJobSyncNotification(boolean isStarted) {
        if (LOG.isInfoEnabled()){
            LOG.info("IUMListener publishJobSyncNotification isStarted=" + isStarted);
        }
        // The boolean is appended as "true" or "false", which onMessage parses back with
        // Boolean.valueOf.
        this.topic.publish("workingSyncJob;" + isStarted);
    }
}
