/*
 * Counts requests and tracks the last access time per remote user in an in-memory map of
 * NavUserDTO, and writes that state to NavUserRepository at most once every 30 seconds per user
 * unless forced. recordInteraction skips image, download, heartbeat and most REST requests before
 * counting. guardInteraction reads the same map to log out a user whose last recorded access is
 * older than the inactivity limit, once the fill threshold is reached and the user is in the
 * enabled groups; that user is moved to disabled. getSnapshot returns the current entries, most
 * recent first.
 */
package de.landevex.apps.confluence.ium.servlet.filter;

import com.atlassian.sal.api.component.ComponentLocator;

import de.landevex.apps.confluence.ium.model.NavUser;
import de.landevex.apps.confluence.ium.model.NavUserDTO;
import de.landevex.apps.confluence.ium.repository.NavUserRepository;
import de.landevex.apps.confluence.ium.util.Constants;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import jakarta.inject.Inject;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class LandevexUserSessionTracker {

    private static final Logger LOG = LoggerFactory.getLogger(LandevexUserSessionTracker.class);

    public static final String URI_IMAGE = "/plugins/servlet/ium-image";

    private NavUserRepository navUserRepository;

    /**
     * Keyed by getRemoteUser(). An entry with a null ID has not been saved yet and is rebuilt on
     * the next recorded request, so while no repository is available, each request restarts that
     * user's count at 1.
     */
    private final ConcurrentHashMap<String, NavUserDTO> userRequestMap;

    private final IUMHelperCacheService iumHelperCacheService;

    private final IUMHelperService iumHelperService;

    /**
     * One minute in milliseconds.
     */
    private static final int MINUTE = 60000;

    /**
     * Sorts oldest access first. It throws NullPointerException if either DTO has no last access
     * time.
     */
    public static final Comparator<NavUserDTO> BY_LAST_ACCESS_TIME = new Comparator<NavUserDTO>() {
        public int compare(NavUserDTO userKeySession1, NavUserDTO userKeySession2) {
            long lat1 = userKeySession1.getLastAccessTime().getTime(); // last access time of the user
            long lat2 = userKeySession2.getLastAccessTime().getTime();
            return Long.compare(lat1, lat2);
        }
    };

    @Inject
    public LandevexUserSessionTracker(NavUserRepository navUserRepository, IUMHelperCacheService iumHelperCacheService, IUMHelperService iumHelperService) {
        this.navUserRepository = navUserRepository;
        this.iumHelperCacheService = iumHelperCacheService;
        this.iumHelperService = iumHelperService;
        this.userRequestMap = new ConcurrentHashMap<>();
    }

    /**
     * Bypasses the URI exclusion list and the 30-second throttle. A save then happens on every
     * call that passes the user, session and image checks.
     */
    public void forceRecordDBInteraction(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        recordInteraction(httpServletRequest, httpServletResponse, true);
    }

    /**
     * Returns true only after the user has been moved to disabled, removed from the map, had the
     * session invalidated and been sent a 401. Idle time is measured from the last recorded
     * interaction, because this method never updates the map, and it is compared in milliseconds
     * with Constants.INACTVITY_MINUTE.
     */
    public boolean guardInteraction(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        String userName = httpServletRequest.getRemoteUser();
        String requestURI = httpServletRequest.getRequestURI();
        if (userName == null || requestURI == null) {
            return false;
        }
        NavUserDTO navUserDTO = userRequestMap.get(userName);
        if (navUserDTO != null && navUserDTO.getLastAccessTime() != null) {
            long diff = System.currentTimeMillis() - navUserDTO.getLastAccessTime().getTime();
            if (System.currentTimeMillis() - navUserDTO.getLastAccessTime().getTime() >Constants.INACTVITY_MINUTE) {
                if (iumHelperCacheService.checkFillUsersPercentageFromCache(Constants.FILL_THRESHOLD)) {
                    if (iumHelperCacheService.isUserInEnableGroups(userName)) {
                        iumHelperService.moveUserToDisabled(userName);
                        userRequestMap.remove(userName);
                        if (LOG.isInfoEnabled()) {
                            LOG.info("Check FillUsersPercentage " + userName + "  logout " + diff);
                        }
                        // The map entry is already removed, so the user's next recorded
                        // interaction starts a fresh count.
                        httpServletRequest.getSession().invalidate();
                        try {
                            httpServletResponse.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                            return true;
                        } catch (IOException e) {
                           LOG.error("IOException: "+e.getMessage(), e);
                           // A failure to send the 401 is rethrown unchecked, after the user has
                           // already been moved and the session invalidated.
                           throw new RuntimeException(e);
                        }
                     }
                 }
            }
        }
        return false;
    }

    /**
     * Synchronized, so map updates and repository writes from all concurrent requests run one at a
     * time.
     */
    public synchronized void recordInteraction(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse, boolean force) {
        if (httpServletRequest == null || httpServletResponse == null) {
            return;
        }
        String userName = httpServletRequest.getRemoteUser();
        String requestURI = httpServletRequest.getRequestURI();
        if (userName == null || requestURI == null) {
            return;
        }
        HttpSession httpSession = httpServletRequest.getSession(false);
        // Requests with no existing session, or with a session the client has not yet joined, are
        // not counted.
        if (httpSession == null || httpSession.isNew()) {
            return;
        }
        // Image requests are not counted as interactions
        if (requestURI.contains(URI_IMAGE) ) {
            return;
        }

        // With force set, only the user, session and image checks apply.
        if(!force) {
            if (requestURI.contains("/download/thumbnails/")
                    || requestURI.contains("/download/resources/")
                    || requestURI.contains("/download/attachments/")
                    || requestURI.contains("/synchrony/heartbeat")
                    || requestURI.contains("/json/start")
                    || requestURI.contains("/johnson/data")
                    || requestURI.contains("/json/stopheartbeatactivity.action")
                    || requestURI.contains("/plugins/servlet/notifications-miniview")
                    || requestURI.contains("/plugins/servlet/oidc/login")
                    || requestURI.contains("/plugins/servlet/confluence/placeholder/macro")
             ) {
                return;
            }
            // REST calls are ignored except OIDC calls and notifyActivity. For example, a path
            // containing /rest/api/content returns here, while
            // /rest/IUM/latest/apps/notifyActivity is counted.
            if(requestURI.contains("/rest/")) {
                if (requestURI.contains("/rest/oidc/") == false &&
                        requestURI.contains("/rest/IUM/latest/apps/notifyActivity") == false
                ) {
                    return;
                }
            }
        }

        if (navUserRepository == null) {
            // Looked up lazily when no repository was injected; if it is still null, counting
            // continues but nothing is saved.
            navUserRepository = ComponentLocator.getComponent(NavUserRepository.class);
        }

        NavUserDTO navUserDTO = userRequestMap.get(userName);
        if (navUserDTO == null || navUserDTO.getID() == null) {
            navUserDTO = buildNavUserDTO(httpServletRequest);
            userRequestMap.put(userName, navUserDTO);
        } else {
            // Existing entries are changed in place; the put stores the same object again.
            navUserDTO.addRequestCount();
            navUserDTO.setLastAccessTime(new Date());
            userRequestMap.put(userName, navUserDTO);
        }
        if (LOG.isDebugEnabled()) {
            LOG.debug("CALL user:" + (httpServletRequest.getRemoteUser() == null ? "N/A" : httpServletRequest.getRemoteUser())+" requestURI="+httpServletRequest.getRequestURI());
        }
        // Persist at most every 30 seconds unless forced
        if (navUserRepository != null && (force || navUserDTO.getSavedTime() == null || ( System.currentTimeMillis() - navUserDTO.getSavedTime().getTime() > 30 * 1000))) {
            Date currentDate = new Date();
            NavUser[] navUsers =  navUserRepository.getByUserName(navUserDTO.getUserName());
            if (navUsers != null && navUsers.length > 0) {
                // The last array element is kept as the reference row. When several rows exist, it
                // is passed to deleteOldestExceptUsers before being updated from the DTO.
                NavUser refNavUser = navUsers[navUsers.length-1];
                if (navUsers.length > 1) {
                    navUserRepository.deleteOldestExceptUsers(navUserDTO.getUserName(), refNavUser);
                }
                refNavUser = navUserRepository.updated(refNavUser, navUserDTO);
                // Storing the ID makes later requests update this entry instead of rebuilding it.
                navUserDTO.setID(refNavUser.getID());
                navUserDTO.setSavedTime(currentDate);
            } else {
                NavUser navUser = navUserRepository.save(navUserDTO);
                navUserDTO.setID(navUser.getID());
                navUserDTO.setSavedTime(currentDate);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("RecordInteraction " + (httpServletRequest.getRemoteUser() == null ? "N/A" : httpServletRequest.getRemoteUser()) + " " + httpServletRequest.getRequestURI());
            }
        } else {
            if (LOG.isDebugEnabled()) {
                LOG.debug("RecordInteraction postpone " + navUserDTO.toString());
            }
        }

    }

    /**
     * Copies the current values into a new list and sorts it newest first. The DTOs in it are the
     * same objects recordInteraction keeps changing.
     */
    public List<NavUserDTO> getSnapshot() {
        List<NavUserDTO> userSessions = userRequestMap.values().stream().collect(Collectors.toList());
        Collections.sort(userSessions, Collections.reverseOrder(LandevexUserSessionTracker.BY_LAST_ACCESS_TIME));
        return userSessions;
    }

    /**
     * Removes entries last accessed more than 30 minutes ago (MINUTE * 30 = 1,800,000 ms).
     */
    private synchronized void removeExpiredSession() {
        Iterator<Map.Entry<String, NavUserDTO>> iterator = userRequestMap.entrySet().iterator();
        long refTimeMillis = System.currentTimeMillis() - (MINUTE * 30);
        while (iterator.hasNext()) {
            Map.Entry<String, NavUserDTO> entry = iterator.next();
            NavUserDTO userKeySession = entry.getValue();
            if (userKeySession.getLastAccessTime().getTime() < refTimeMillis) {
                iterator.remove();
            }
        }
    }

    /**
     * Creates an entry with a count of 1 and equal creation and last access times. Its null ID
     * marks it as not yet saved.
     */
    private NavUserDTO buildNavUserDTO(HttpServletRequest httpServletRequest) {
        NavUserDTO navUserDTO = new NavUserDTO();
        Date now = new Date();
        navUserDTO.setID(null);
        navUserDTO.setRequestCount(1L);
        navUserDTO.setUserName(httpServletRequest.getRemoteUser());
        navUserDTO.setLastAccessTime(now);
        navUserDTO.setCreationTime(now);
        return navUserDTO;
    }

    /**
     * Returns 0 for null, empty or unparsable input. For example, "12" gives 12, while "12a" is
     * logged and gives 0.
     */
    private int safeParseToInt(String time) {
        if (time == null || time.length() == 0) {
            return 0;
        }
        try {
            return Integer.parseInt(time);
        } catch (Exception e) {
            LOG.error("Exception "+e.getMessage(),e);
            return 0;
        }
    }
}
