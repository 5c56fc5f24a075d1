/*
 * Daily job that reads two comma-separated group lists from DAO configuration and pairs them by
 * position. For each source/target pair it looks up users via the repository against every
 * licensed-access group outside the IUM list. It then removes those users from the source and
 * target groups under admin permission. Each pair yields one "DailyJob" ProcessResult, and a 100
 * ms pause follows each processed pair. Services must be injected through the singleton before
 * doProcessingJob runs.
 */
package de.landevex.apps.bitbucket.ium.job;

import com.atlassian.bitbucket.permission.Permission;
import com.atlassian.bitbucket.permission.PermissionService;
import com.atlassian.bitbucket.user.DetailedUser;
import com.atlassian.bitbucket.user.SecurityService;
import com.atlassian.bitbucket.user.UserAdminService;
import com.atlassian.bitbucket.util.Page;
import com.atlassian.bitbucket.util.PageRequest;
import com.atlassian.bitbucket.util.PageRequestImpl;
import com.atlassian.crowd.exception.PermissionException;
import com.google.common.collect.Sets;

import de.landevex.apps.bitbucket.ium.config.DAO;
import de.landevex.apps.bitbucket.ium.repository.JobResultRepository;
import de.landevex.apps.bitbucket.ium.repository.PocketRepository;

import java.io.Serializable;
import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IUMDailyJob implements IJob {
	
    private Logger LOG = LoggerFactory.getLogger(IUMDailyJob.class);
	private static SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	private static IUMDailyJob instance = null;
    
    private PermissionService permissionService;
    private PocketRepository pocketRepository;
    private JobResultRepository jobResultRepository;
    private SecurityService securityService;
    private UserAdminService userAdminService;

    private IUMDailyJob() {
    }

    public static IUMDailyJob getInstance() {
		if (instance == null) {
			instance = new IUMDailyJob();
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
    public void injectService(final PermissionService permissionService) {
		instance.permissionService = permissionService;
    }

    int syncUsers = 0;
    
	@Override
    public List<ProcessResult> doProcessingJob(Map<String /* name */, Serializable /* Object */> parameters) throws PermissionException {

		long timestamp = System.currentTimeMillis();
		
		if (LOG.isInfoEnabled()) {
			LOG.info("IUMDailyJob start process #[" + SDF.format(new Date()) + "] ");
		}

		List<ProcessResult> processResultList = new ArrayList<>();
		
		// Both settings are comma-separated lists whose positions pair up: the i-th source goes
		// with the i-th target.
		String sourceGroups = DAO.getIUMGroups();

		String targetGroup = DAO.getIUMGroupsDisabled();
		
		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMDailyJob Sync groups = {} -> {}  at [ {} ] ", 
					sourceGroups, 
					targetGroup, 
					SDF.format(new Date()));
		}

        // Nothing is processed unless both repositories are injected and both lists are non-empty;
        // the result list is then empty.
        if (pocketRepository != null && jobResultRepository != null && !StringUtils.isEmpty(sourceGroups) && !StringUtils.isEmpty(targetGroup)) {
	        String[] arraySourceGroups = sourceGroups.split(",");
	        String[] arrayTargetGroups = targetGroup.split(",");
	      
	        // Computed once per run and shared by all pairs; an empty set makes every pair report
	        // zero counts.
	        Set<String> groupsWithBBAccess = getGroupsWithBBAccessExceptIUM();
	        syncUsers = 0;
	        for (int i = 0; i < arraySourceGroups.length; i ++) {
	        	// Sources without a matching target are ignored: "a,b,c" with "x,y" gives pairs
	        	// (a,x) and (b,y), and c is skipped.
	        	if (arrayTargetGroups.length > i) {
	        		// Blank positions, e.g. the middle entry of "a,,b", are skipped without
	        		// producing a result.
	        		if (isEmpty(arraySourceGroups[i]) || isEmpty(arrayTargetGroups[i])) {
	        			continue;
	        		}
	                ProcessResult processResult = processPair(arraySourceGroups[i], arrayTargetGroups[i], groupsWithBBAccess);
	                
	                processResultList.add(processResult);

		            // The pause runs after each processed pair; if interrupted, the job logs it
		            // and moves on to the next pair.
		            try {
						TimeUnit.MILLISECONDS.sleep(100);
					} catch (InterruptedException e) {
			    		LOG.error("Exception: " + e.getMessage(), e);
					}
	        	}
	        }
	        
			if (LOG.isDebugEnabled()) {
				LOG.debug("IUMDailyJob copied #" + syncUsers + " to group " + targetGroup);
			}
        }

		if (LOG.isInfoEnabled()) {
			LOG.info("IUMDailyJob end process #[" + SDF.format(new Date()) + "]  time spent (sec) = " + String.valueOf((System.currentTimeMillis() - timestamp) / 1000));
		}

		return processResultList;
    }
    
    private ProcessResult processPair(String sourceGroup, String targetGroup, Set<String> groupsWithBBAccess) {
		if (LOG.isDebugEnabled()) {
			LOG.debug("IUMDailyJob Sync groups = {} -> {}  at [ {} ] ", 
					sourceGroup, 
					targetGroup, 
					SDF.format(new Date()));
		}

		// Created before any work so that every early return still yields a result naming the
		// pair.
		ProcessResult processResult = new ProcessResult("DailyJob", sourceGroup, targetGroup);	

		if (sourceGroup == null || targetGroup == null) {
			LOG.info("IUMDailyJob skipped Empty Source/Target config");
			return processResult;
        }

		int cnt1 = 0;
		int cnt2 = 0;

		// Counts add up over all licensed groups, so a user found through two such groups is
		// attempted twice.
		for (String groupWithBBAccess : groupsWithBBAccess) {
			List<String> sourceUsers;
			List<String> targetUsers;
			try {
				// The repository is asked for users of each configured group in combination with
				// the current licensed group.
				sourceUsers = pocketRepository.getNavUserFor2Groups(sourceGroup, groupWithBBAccess);
				targetUsers = pocketRepository.getNavUserFor2Groups(targetGroup, groupWithBBAccess);
				// Users found for the source group are removed from it; this count is reported as
				// copied, and target-group removals as removed.
				cnt1 += removeUserToGroup(sourceUsers, sourceGroup);
				cnt2 += removeUserToGroup(targetUsers, targetGroup);
			} catch (Exception ex) {
	    		LOG.error("Exception=" + ex.getMessage(), ex);
	    		// A repository or permission failure ends the pair early; the result keeps the
	    		// counts set after the last completed group.
	    		return processResult;
			}
			
	        // Both counts are written after each group, so the result always holds the running
	        // totals.
	        processResult.setUserCopied(cnt1);
	        processResult.setUserRemoved(cnt2);
		}
		
		return processResult;
    }
    
    // Groups granted licensed-user access, minus the configured IUM groups
	public Set<String> getGroupsWithBBAccessExceptIUM() {

		Set<String> groupsWithPermissions = new HashSet<>(); 
		Set<String> enableGroups = new HashSet<>(); 
		// Only one page, at most 100 granted groups starting at offset 0, is read.
		int start = 0;
		int limit = 100;
		
		// Any configured IUM group name removes that group from the result, so IUM groups never
		// act as the licensed side of a pair.
		String[] groupsName = DAO.getIUMGroups().split(",");
		
		for (String group : groupsName) {
			enableGroups.add(group);
		}
		
		List<Page> pageGroupsList = new ArrayList<>();
        
	    try {
	        PageRequest page = new PageRequestImpl(start , limit);

	        Page<String> pageGroups = permissionService.getGrantedGroups(Permission.LICENSED_USER, page);
	    
	        groupsWithPermissions = (Set<String>)pageGroups.stream().filter(grp -> enableGroups.contains(grp) ? false : true).collect(Collectors.toSet());

		} catch (Exception e) {
			LOG.error("Exception= " + e.getMessage(), e);
			// On any failure an empty set is returned, which turns every pair into a no-op for
			// this run.
			return Collections.emptySet();
		}            
        
		return groupsWithPermissions;
	}
      
    /**
     * Removes each listed user from the given group as admin and returns how many calls succeeded.
     * Null names are skipped, and a failing user is logged without stopping the rest.
     */
    private int removeUserToGroup(List<String> sourceUsers, String targetGroup) {
       return securityService
           .withPermission(Permission.ADMIN, "Landevex")
           .call(() -> {
	   			int cnt = 0;
		    	for (String sourceUser : sourceUsers) {
		    		if (sourceUser != null) {
			    		try {
			    			userAdminService.removeUserFromGroup(targetGroup, sourceUser);
			    			cnt++;
			    		} catch (Exception e) {
			    			LOG.error("Exception[removeUserFromGroup]: " + e.getMessage(), e);
			    		}
		    		}
		    	}
		    	
		    	return cnt;
           });
    }

    /**
     * Adds all users' names to the group in a single call under admin permission; a failure is
     * logged and the lambda result is ignored.
     */
    private void addUserToGroup(Sets.SetView<DetailedUser> sourceUsers, String targetGroup) {
        securityService
            .withPermission(Permission.ADMIN, "Landevex")
            .call(() -> {
            	Set<String> users = sourceUsers.stream()
            			.map(Principal::getName)
            			.collect(Collectors.toSet());
            	try {
            		userAdminService.addMembersToGroup(targetGroup, users);
            	} catch (Exception e) {
            		LOG.error("Exception[removeUserFromGroup]: " + e.getMessage(), e);
            	}
            	
            	return 0;
            });
    }
    
    /**
     * Collects every member of a group by following the page requests, 200 users at a time, until
     * none is left, passing an empty filter string.
     */
    private List<DetailedUser> getUsersFromGroup(String group) {
    	List<DetailedUser> res = new ArrayList<>();
        PageRequest pagerq = new PageRequestImpl(0, 200);
        Page<DetailedUser> users;
        do {
        	// The lambda can only capture an effectively final variable, so each page request is
        	// copied into this local before the call.
        	PageRequest request = pagerq;
        	users = securityService
                .withPermission(Permission.ADMIN,"Daily hook")
                .call(() -> userAdminService.findUsersWithGroup(group, "", request));
        	
            Iterator<DetailedUser> iterator = users.getValues().iterator();

            while (iterator.hasNext()) {
            	res.add(iterator.next());
            }
            
            // A null next request marks the last page and ends the loop.
            pagerq = users.getNextPageRequest();

        } while (pagerq != null);
        
        return res;
    }
    
	private static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}
}
