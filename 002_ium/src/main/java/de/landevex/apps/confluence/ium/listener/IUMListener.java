/*
 * Ties this plugin's background jobs and caches to the Spring bean lifecycle, and reacts to
 * Confluence logout events. On startup it registers itself with the event publisher, raises the
 * shared PLUGIN_ENABLED flag and starts each job service that is not already working. The sync,
 * cluster, daily-event and watcher jobs start only when their DAO setting reads "on". On shutdown
 * it clears the property and user caches, unregisters, stops the jobs and clears the helper
 * caches. Each job stop sits in its own try block, and the flag is lowered last. Between the two,
 * an explicit logout with a valid license moves the user to the disabled state and purges that
 * user's cache entries.
 */
package de.landevex.apps.confluence.ium.listener;

import com.atlassian.confluence.event.events.security.LogoutEvent;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import de.landevex.apps.confluence.ium.analytical.CounterActionEvent;
import de.landevex.apps.confluence.ium.analytical.CounterActionEventType;
import de.landevex.apps.confluence.ium.cache.UserCachedManager;
import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.job.JobAccessService;
import de.landevex.apps.confluence.ium.job.JobClusterService;
import de.landevex.apps.confluence.ium.job.JobDailyEventService;
import de.landevex.apps.confluence.ium.job.JobDailyService;
import de.landevex.apps.confluence.ium.job.JobLicenseService;
import de.landevex.apps.confluence.ium.job.JobMembershipService;
import de.landevex.apps.confluence.ium.job.JobSyncService;
import de.landevex.apps.confluence.ium.job.JobWatchService;
import de.landevex.apps.confluence.ium.util.Constants;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import jakarta.inject.Inject;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.stereotype.Component;

@ExportAsService (IUMListener.class)
@Component ("IUMListener")
public class IUMListener implements InitializingBean, DisposableBean {
	private static final Logger LOG = LoggerFactory.getLogger(IUMListener.class);

	// Public, static and mutable, so one value is shared across instances. It is set to true early
	// in afterPropertiesSet, before any job starts, and back to false at the end of destroy.
	public static Boolean PLUGIN_ENABLED = false;
    
    @ComponentImport
	private final EventPublisher eventPublisher;
    
    @ComponentImport
	private final UserAccessor userAccessor;
	
	private final DAO dao;

	private final IUMHelperService helperService;
	
	private final IUMHelperCacheService helperCacheService;
	
	private final JobClusterService jobClusterService;
	
	private final JobSyncService jobSyncService;
	
	private final JobDailyService jobDailyService;
	
	private final JobDailyEventService jobDailyEventService;	
	
	private final JobWatchService jobWatchService;

	private final JobLicenseService jobLicenseService;
	
	private final JobAccessService jobAccessService;
	
	private final JobMembershipService jobMembershipService;

	private final UserCachedManager userCachedManager;

    @Inject
    public IUMListener(final EventPublisher eventPublisher, 
    		final JobSyncService jobSyncService, final JobClusterService jobClusterService, 
    		final JobWatchService jobWatchService, final JobLicenseService jobLicenseService, 
    		final JobAccessService jobAccessService, final UserAccessor userAccessor, 
    		final IUMHelperService helperService, final JobDailyService jobDailyService, 
    		final DAO dao, final IUMHelperCacheService helperCacheService, 
    		final JobDailyEventService jobDailyEventService, 
    		final JobMembershipService jobMembershipService, final UserCachedManager userCachedManager) {
        this.eventPublisher = eventPublisher;
        this.jobClusterService = jobClusterService;
        this.jobSyncService = jobSyncService;
        this.jobDailyService = jobDailyService;
        this.jobWatchService = jobWatchService;
        this.jobLicenseService = jobLicenseService;
        
        this.userAccessor = userAccessor;
        this.dao = dao;
        this.helperService = helperService;
        this.jobAccessService = jobAccessService;
        this.helperCacheService = helperCacheService;
        this.jobDailyEventService = jobDailyEventService;
        this.jobMembershipService = jobMembershipService;
        this.userCachedManager = userCachedManager;
    }

    // The listener registers first, so logout handling is in place before any job starts. Sync and
    // cluster jobs are restarted, while the other jobs are started. In each case the isWorking
    // guard skips a job that already runs.
    @Override
	public void afterPropertiesSet() throws Exception {
    	if (LOG.isInfoEnabled()) {LOG.info("Adding Job Services");}
    	eventPublisher.register(this);
    	
    	PLUGIN_ENABLED = true;
    	ConditionEvaluatorIUMImpl.setSideLicense();
    	// The comparison is case-insensitive and is called on the literal, so a null setting
    	// counts as off instead of throwing.
    	if ( ("on").equalsIgnoreCase(dao.getSyncWorkingJob()) && !this.jobSyncService.isWorking() ) {
    		this.jobSyncService.restart();
    	}
    	if ( ("on").equalsIgnoreCase( dao.getWorkingJob() ) && !this.jobClusterService.isWorking() ) {
    		this.jobClusterService.restart();
    	}
    	// The daily, license, access and membership jobs have no setting and are started whenever
    	// they are not already working.
    	if (!this.jobDailyService.isWorking()){
    		this.jobDailyService.start();
    	}
    	if ( ("on").equalsIgnoreCase( dao.getDailyWorkingJob() ) && !this.jobDailyEventService.isWorking()){
    		this.jobDailyEventService.start();
    	}
    	if ( ("on").equalsIgnoreCase( dao.getWatcherJob() ) && !this.jobWatchService.isWorking()){
    		this.jobWatchService.start();
    	}
    	if (!this.jobLicenseService.isWorking()){
    		this.jobLicenseService.start();
    	}
    	if (!this.jobAccessService.isWorking()){
    		this.jobAccessService.start();
    	}
    	if (!this.jobMembershipService.isWorking()){
    		this.jobMembershipService.start();
    	}
    	
		// The preparation step does not depend on the watcher setting. It runs after the watcher
		// job may have been started.
		if (Constants.EPAM) {
			jobWatchService.runPreparation();
		}
    	
    	if (LOG.isInfoEnabled()) {LOG.info("Added Job Services");}
	}

	// Caches are cleared and the listener is unregistered before any job is stopped. Sync, cluster
	// and watcher jobs are stopped only if isWorking reports true, and the other jobs are stopped
	// unconditionally. Each stop has its own catch that logs and moves on, so one job failing to
	// stop still lets the remaining stops, the cache removal and the flag reset run.
	@Override
	public void destroy() throws Exception {
		if (LOG.isInfoEnabled()) {LOG.info("Destroy Job Services");}
		DAO.propertyCachedManager.cleanup();
		userCachedManager.cleanup();
		eventPublisher.unregister(this);
		try {
			if (this.jobSyncService.isWorking()){
				this.jobSyncService.stop();
			}
		} catch (Exception e) {LOG.error("Exception jobSyncService " + e.getMessage(), e);}

		try {
	    	if (this.jobClusterService.isWorking()){
	    		this.jobClusterService.stop();
	    	}
		} catch (Exception e) {LOG.error("Exception jobClusterService " + e.getMessage(), e);}

		try{
			this.jobDailyService.stop();	
		}catch (Exception e) {LOG.error("Exception jobDailyService " + e.getMessage(), e);};
		
		try{
			this.jobDailyEventService.stop();
		}catch (Exception e) {LOG.error("Exception jobDailyEventService " + e.getMessage(), e);};
		
		try {
			if (this.jobWatchService.isWorking()){
				this.jobWatchService.stop();
			}
		} catch (Exception e) {LOG.error("Exception jobWatchService " + e.getMessage(), e);}
		try{
			this.jobLicenseService.stop();	
		}catch (Exception e) {LOG.error("Exception jobLicenseService " + e.getMessage(), e);};
		
		try{
			this.jobAccessService.stop();
		}catch (Exception e) {LOG.error("Exception jobAccessService " + e.getMessage(), e);};
		try{
			this.jobMembershipService.stop();
		}catch (Exception e) {LOG.error("Exception jobMembershipService " + e.getMessage(), e);};		
		// Runs after every stop attempt, whether or not those attempts succeeded.
		this.helperCacheService.removeAllCache();
		
	    PLUGIN_ENABLED = false;
		if (LOG.isInfoEnabled()) {LOG.info("Destroyed Job Services");}
	}
	
	// Acts only on explicit logouts while the license check passes. Logouts where
	// getExplicitLogout is false change nothing.
	@EventListener
	public void onLogoutEvent(LogoutEvent logoutEvent) {
		String userName = logoutEvent.getUsername();
		if (ConditionEvaluatorIUMImpl.isLicenseValid() && logoutEvent.getExplicitLogout()){
	        ConfluenceUser user = userAccessor.getUserByName(userName);
			// The user is moved to the disabled state first. Then the access-cache and
			// removal-cache entries keyed by the user name are dropped.
			helperService.moveUserToDisabled(user);
			helperCacheService.removeUserAccessFromCache(userName);
			helperCacheService.removeUserFromRemovalCache(userName);
			
			// The check runs after the move above. For example, with auditing on and the user now
			// in one of the disabled groups, each explicit logout publishes exactly one LOGOUT
			// counter event; with auditing off, none is published.
			if (DAO.getAuditStatus() && helperService.isUserInGroups(userName, DAO.getIUMGroupsDisabled())) {
				eventPublisher.publish(CounterActionEvent.createAnalyticalEvent4Type(CounterActionEventType.ANALYTICAL_EVENT_LOGOUT));
			}
		}
	}
}
