/*
 * Removes users from groups based on repository data. It reads comma-separated enable_groups and
 * an inactivity interval from the parameters and derives a cutoff time. It then pages through each
 * group's entries that the repository returns for that cutoff and collects them by user name.
 * Finally, with admin permission, it removes each user from the group recorded on each entry. It
 * returns one "CleanJob" ProcessResult counting successful removals, and the repositories and
 * services must be injected first.
 */
package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.crowd.exception.PermissionException;

import de.landevex.apps.bitbucket.ium.model.NavUserDTO;
import de.landevex.apps.bitbucket.ium.repository.JobResultRepository;
import de.landevex.apps.bitbucket.ium.repository.PocketRepository;

import java.io.Serializable;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMClusterJob implements IJob {
	
    private Logger LOG = LoggerFactory.getLogger(IUMClusterJob.class);
	private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static IUMClusterJob instance = null;
    
    private PocketRepository pocketRepository;
    private JobResultRepository jobResultRepository;
    private UserAdminService userAdminService;
    private SecurityService securityService;

    private IUMClusterJob() {
    }

    public static IUMClusterJob getInstance() {
		if (instance == null) {
			instance = new IUMClusterJob();
		}
		return instance;
	}

	@Override
	public void injectService(
			PocketRepository pocketRepository, 
			JobResultRepository jobResultRepository,
			SecurityService securityService,
	        final UserAdminService userAdminService) {
		instance.pocketRepository = pocketRepository;
		instance.jobResultRepository = jobResultRepository;
		instance.securityService = securityService;
		instance.userAdminService = userAdminService;
	}

	@Override
    public List<ProcessResult> doProcessingJob(Map<String /* name */, Serializable /* Object */> parameters) throws PermissionException {
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMSyncJob Process #[" + SDF.format(new Date()) + "] ");
		}
		
		List<ProcessResult> processResultList = new ArrayList<>();
		
        // The value must be present as a Long; a missing entry makes the unboxing throw
        // NullPointerException.
        long inactivityInterval = (Long) parameters.get("inactivity_interval");
        
        // Zero or negative intervals fall back to the job default rather than producing a cutoff
        // at or after now.
        if (inactivityInterval <= 0) {
        	inactivityInterval = JobData.DEFAULT_USER_INACTIVITY_INTERVAL;
        }
        
        String enableGroups = (String)parameters.get("enable_groups");
		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMClusterJob Process with groups={} interval={} at [ {} ] ", 
					enableGroups, 
					inactivityInterval, 
					SDF.format(new Date()));
		}
        
        // The result is created up front, so it is returned even when no repository is injected;
        // in that case no counts are set.
        ProcessResult processResult = new ProcessResult("CleanJob", (String)parameters.get("enable_groups"), (String)parameters.get("disable_groups"));

        if (pocketRepository != null) {
	        // An empty or missing enable_groups string leaves the array null, which skips all
	        // lookups and removals below.
	        String[] arrayEnableGroups = isEmpty(enableGroups) ? null : enableGroups.split(","); 
	
	        // The cutoff is now minus the interval in milliseconds; e.g. an interval of 86,400,000
	        // gives a cutoff one day before the run.
	        Timestamp ts = new Timestamp((new Date()).getTime() - inactivityInterval);
	        
	        if (LOG.isDebugEnabled()) {
	        	LOG.debug("IUMClusterJob Process with groups={} interval={} at [ {} ] ", 
	        		enableGroups, 
	        		inactivityInterval, 
	        		SDF.format(new Date()));
	        }
	        
	        
	        Map<String /* userName */, List<NavUserDTO> > usersEnabled = new HashMap<>();
	        
			long ts1 = new Date().getTime();
		    
			if (arrayEnableGroups != null) {
		        for (String group : arrayEnableGroups) {
		        	// The member count bounds the paging loop; a count of 0 means no page is
		        	// requested for this group.
		        	long count = pocketRepository.getCountOfUsersForGroup(group);
		        	int cnt = 100;
		        	// Offsets advance by the page size: with 250 users the pages start at 0, 100
		        	// and 200.
		        	for (int i = 0; i < count; i = i + cnt) {
		    	        // Each page holds entries the repository selects for this group relative
		    	        // to the cutoff time.
		    	        List<NavUserDTO> oldestUsers = pocketRepository.getNavUserForGroupLtTime(group, ts, i, cnt);
		            
		    	        for (NavUserDTO oldestUser : oldestUsers) {
		    		        	doAddUserActive(oldestUser, group, usersEnabled);
		    	        }
		        	}
		        }
		  
		        // The removal count is reset only when enable groups were given, since the
		        // counting below only happens in that case.
		        processResult.setUserRemoved(0);
		        
			    // Removals need admin rights, so they run under an elevated "Landevex" context;
			    // the lambda's return value is ignored.
			    securityService
			    .withPermission(Permission.ADMIN, "Landevex")
			    .call(() -> {
			    	for (Map.Entry<String, List<NavUserDTO>> userEnabled : usersEnabled.entrySet()) {
			    		if (userEnabled.getValue().size() > 0) {
			    			for (NavUserDTO navUser : userEnabled.getValue()) {
			    				// Entries whose group was filled in by doAddUserActive are never
			    				// null here; a null group is simply skipped.
			    				if (navUser.getGroupNameEx() != null) {
						    		try {
			    	    			userAdminService.removeUserFromGroup(navUser.getGroupNameEx(), userEnabled.getKey());
			    	    			// The counter rises only after a successful call, so failed
			    	    			// removals are not counted.
			    	    			processResult.setUserRemoved(processResult.getUserRemoved() + 1);
			  			    		if (LOG.isInfoEnabled()) {
			  			    			LOG.info("IUMClusterJob removed user {} from group {} ", 
			   			    					userEnabled.getKey(), 
			   			    					navUser.getGroupNameEx());
			   			    		}
			    	    		} catch (Exception e) {
			    	    			// A failure is logged and the loop continues with the next
			    	    			// entry, so one bad group or user does not stop the run.
			    	    			LOG.error("Exception[removeUserFromGroup]: " + e.getMessage(), e);
			    	    		}
			    				}
			    			}
			    		}
			    	}
			    	
			    	return 0;
			    });
	        }
        } 

		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMClusterJob Processed #[" + SDF.format(new Date()) + "] ");
		}
		
		processResultList.add(processResult);
		
        return processResultList;
    }
    
    private static boolean isEmpty(String value) {
    	return value == null || value.length() == 0;
    }

    // Groups the entry under its user name, defaulting its group to the one being scanned
    private void doAddUserActive(NavUserDTO navUser, String group, Map<String /* userName */, List<NavUserDTO> > usersEnabled) {
		// Uses getUserName when set and otherwise getUserNameEx; entries with neither are dropped.
		String userName = navUser.getUserName() == null ? navUser.getUserNameEx() : navUser.getUserName();
    	if (userName != null) {
    		if (navUser.getGroupNameEx() == null) {
    			navUser.setGroupNameEx(group);
    		}
    		if (!usersEnabled.containsKey(userName)) {
    			usersEnabled.put(userName, new ArrayList<>());
    		}
    		List<NavUserDTO> userActiveList = usersEnabled.get(userName);
    		userActiveList.add(navUser);
    	}
    }
}
