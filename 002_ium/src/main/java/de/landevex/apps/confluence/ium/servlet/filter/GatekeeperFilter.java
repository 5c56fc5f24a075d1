/*
 * Wraps the gatekeeper evaluator's init, permissions and explain actions so that a user who is in
 * a configured disabled group, and not yet in its paired enabled group, is added to that enabled
 * group while the evaluator runs and is removed again afterwards. The group names come from DAO as
 * two comma-separated lists matched by position. For an init request, each grant is recorded per
 * user in REMOVE_ACCESS_MAP, and the returned job id is tied to the user list in JOB_MAP, so the
 * later permissions request for that job can revoke the grants. An explain request grants and
 * revokes within the same call. Seated users are taken out of landevexAccessMap and put back when
 * a step fails, and requests matching no action pass straight down the chain.
 */
package de.landevex.apps.confluence.ium.servlet.filter;

import com.atlassian.cache.Cache;
import com.atlassian.cache.CacheFactory;
import com.atlassian.cache.CacheLoader;
import com.atlassian.cache.CacheManager;
import com.atlassian.cache.CacheSettings;
import com.atlassian.cache.CacheSettingsBuilder;
import com.atlassian.confluence.cluster.ClusterManager;
import com.atlassian.confluence.event.events.space.SpacePermissionsUpdateEvent;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.security.SpacePermission;
import com.atlassian.confluence.security.SpacePermissionManager;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.plugin.spring.scanner.annotation.imports.ConfluenceImport;
import com.atlassian.user.EntityException;
import com.atlassian.user.Group;
import com.atlassian.user.GroupManager;
import com.atlassian.user.User;
import com.atlassian.user.UserManager;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.job.access.LandevexAccessMap;
import de.landevex.apps.confluence.ium.job.access.IntentRemoveAccess;

import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring component; its two static maps outlive any single request and carry state
 * from an init request to the later permissions request.
 */
@Component
public class GatekeeperFilter implements Filter {
  private final static Logger LOG = LoggerFactory.getLogger(GatekeeperFilter.class);
  @ComponentImport
  private final CacheManager cacheManager;
  @ComponentImport
  private final ClusterManager clusterManager;
  @ConfluenceImport
  private final EventPublisher eventPublisher;
  @ComponentImport
  private final UserAccessor userAccessor;
  @ComponentImport
  private final UserManager userManager;
  @ComponentImport
  private final GroupManager groupManager;
  @ComponentImport
  private final SpaceManager spaceManager;
  @ComponentImport
  private final SpacePermissionManager spacePermissionManager;
  @ComponentImport
  private final PermissionManager permissionManager;
  private final LandevexAccessMap landevexAccessMap;
  /**
   * Maps an evaluator job id to the comma-separated user list of the init request that started it;
   * filled by the init branch and read and cleared by the permissions branch.
   */
  private final static Map<String, String> JOB_MAP = Collections.synchronizedMap(new HashMap<String, String>());
  /**
   * Maps a user name to the grants made for that user by init requests, so the permissions branch
   * knows which enabled-group memberships to remove.
   */
  private static final Map<String, List<IntentRemoveAccess>> REMOVE_ACCESS_MAP = Collections.synchronizedMap(new HashMap<String, List<IntentRemoveAccess>>());

  public GatekeeperFilter(
      UserAccessor userAccessor,
      CacheManager cacheManager,
      ClusterManager clusterManager,
      EventPublisher eventPublisher,
      UserManager userManager,
      GroupManager groupManager,
      LandevexAccessMap landevexAccessMap,
      SpaceManager spaceManager,
      SpacePermissionManager spacePermissionManager,
      PermissionManager permissionManager) {
    this.userAccessor = userAccessor;
    this.cacheManager = cacheManager;
    this.clusterManager = clusterManager;
    this.eventPublisher = eventPublisher;
    this.userManager = userManager;
    this.groupManager = groupManager;
    this.landevexAccessMap = landevexAccessMap;
    this.spaceManager = spaceManager;
    this.spacePermissionManager = spacePermissionManager;
    this.permissionManager = permissionManager;
  }

  @Override
  public void init(FilterConfig filterConfig) throws ServletException {
    LOG.info("AccessLogFilter initialized.");
  }

  /**
   * Picks one of three branches by HTTP method and URI suffix; each matching branch calls the
   * chain itself and returns, while a non-matching request, or an exception thrown before any
   * chain call, falls through to the single doFilter at the end.
   */
  @Override
  public void doFilter(jakarta.servlet.ServletRequest servletRequest, jakarta.servlet.ServletResponse servletResponse, jakarta.servlet.FilterChain filterChain) throws IOException, jakarta.servlet.ServletException {
    // The casts assume an HTTP request; any other request type fails here, before the try block.
    HttpServletRequest httpServletRequest = (HttpServletRequest) servletRequest;
    HttpServletResponse httpServletResponse = (HttpServletResponse) servletResponse;

    if ( LOG.isDebugEnabled()) {
      LOG.debug("GatekeeperFilter RequestURI="+httpServletRequest.getRequestURI());
    }

    // Set just before every chain call; the outer catch uses it to choose between rethrowing and
    // falling through to the final chain call, so the chain never runs twice for one request.
    boolean chainCalled = false;
    // users this request has seated; a failure before the page runs hands them back to the access job
    List<String> seated = new ArrayList<String>();
    try {
      if (httpServletRequest.getMethod().equalsIgnoreCase("POST") && (httpServletRequest.getRequestURI().endsWith(
          "/plugins/gatekeeper-plugin/space/init-evaluator.action") || httpServletRequest.getRequestURI().endsWith(
          "/plugins/gatekeeper-plugin/global/init-evaluator.action"))) {

        if ( LOG.isDebugEnabled()) {
          LOG.debug("GatekeeperFilter doFilter init-evaluator.action process="+httpServletRequest.getRequestURI());
        }

        String userFilter = httpServletRequest
            .getParameter("userFilter");
        String spaceFilter = httpServletRequest
            .getParameter("spaceFilter");
        // Without a user list, or when the caller fails mayEvaluate, the request runs unchanged.
        if ((userFilter==null) || userFilter.isEmpty() || !mayEvaluate(httpServletRequest, spaceFilter)) {
          chainCalled = true;
          filterChain.doFilter(servletRequest, servletResponse);
          return;
        }

        String[] users = userFilter.split(",");
        final String[] spaces = spaceFilter.split(",");

        // The two configured lists are read as pairs: for "a,b" disabled and "x,y" enabled, a
        // pairs with x and b pairs with y, so both lists must keep the same order.
        final String[] disabledGroups = DAO.getIUMGroupsDisabled()
            .split(",");
        final String[] enabledGroups = DAO.getIUMGroups().split(",");

        // A name whose lookup throws EntityException becomes a null entry, which keeps the
        // positions aligned; the loop below skips any pair containing a null.
        final List<Group> disableGroupList = Arrays.stream(disabledGroups)
          .map(g -> {
            try {
              return groupManager.getGroup(g);
            } catch (EntityException e) {
              return null;
            }
          })
            .collect(Collectors.toList());

        final List<Group> enabledGroupList = Arrays.stream(enabledGroups)
            .map(g -> {
              try {
                return groupManager.getGroup(g);
              } catch (EntityException e) {
                return null;
              } })
            .collect(Collectors.toList());

        final List<Space> spaceList = Arrays.stream(spaces)
          .map(s -> spaceManager.getSpace(s))
          .collect(Collectors.toList());

        boolean processing = false;
        for (String user : users) {
          if ( LOG.isDebugEnabled()) {
            LOG.debug("Process user={}",user);
          }
          User checkUser = userManager.getUser(user);

          // A pair applies only when the user is in the disabled group and not already in the
          // enabled one, so memberships the user already holds are never recorded for revocation.
          for (int k = 0; k < disableGroupList.size(); k++) {
            if (disableGroupList.get(k) != null
                && enabledGroupList.get(k) != null
                && groupManager.hasMembership(
                    disableGroupList.get(k), checkUser)
                && !groupManager.hasMembership(
                    enabledGroupList.get(k), checkUser)) {

              // check space permission
              List<Space> spaceSublist = hasGroupPermission(enabledGroupList.get(k),spaceList);

              // The grant happens only if the enabled group already has VIEWSPACE on at least one
              // of the requested spaces.
              if (spaceSublist.size() != 0) {

                if ( LOG.isDebugEnabled()) {
                  LOG.debug("Process spaceSublist size={}",spaceSublist.size());
                }

                if ( LOG.isDebugEnabled()) {
                  LOG.debug("Process user= {} add to group={}",user,enabledGroupList.get(k).getName());
                }

                // The user leaves landevexAccessMap and the revoke intent is stored before the
                // membership is added, so every added membership has a matching entry for the
                // permissions branch to undo.
                landevexAccessMap.remove(user);
                IntentRemoveAccess intentRemoveAccess = new IntentRemoveAccess(
                    enabledGroups[k], disabledGroups[k]);
                // computeIfAbsent on the synchronized map runs under its lock; the per-user list
                // gains one intent per applicable pair, so two matching pairs give two entries.
                REMOVE_ACCESS_MAP.computeIfAbsent(user, u -> new CopyOnWriteArrayList<IntentRemoveAccess>()).add(intentRemoveAccess);
                userAccessor.addMembership(enabledGroupList.get(k), checkUser);
                seated.add(user);
                processing = true;
                if ( LOG.isDebugEnabled()) {
                  boolean hasMembership = userAccessor.hasMembership(enabledGroupList.get(k),checkUser);
                  LOG.debug("Added user= {} add to {} hasMembership {}",new Object[]{user,enabledGroupList.get(k)
                      .getName(),Boolean.toString(hasMembership)});
                }

                // For each requested space, a permissions-update event naming that space is
                // published.
                for (Space space : spaceList) {
                  SpacePermission
                      .createGroupSpacePermission(
                          "VIEWSPACE",
                          space,
                          enabledGroupList.get(k).getName());
                  eventPublisher.publish(new SpacePermissionsUpdateEvent(this,space));
                }
              }
            }
          }
        }

        // Only when at least one membership was added does the filter flush the space permission
        // caches, pause one second and capture the evaluator's response; otherwise the request
        // passes through unwrapped.
        if ( processing ) {
          spacePermissionManager.flushCaches();
          Thread.sleep(1000);

          // The response goes through the wrapper so its body can be read for a job id before the
          // cached bytes are written to the real output stream.
          LandevexResponseWrapper servletResponseWrapper = new LandevexResponseWrapper(httpServletResponse);
          chainCalled = true;
          filterChain.doFilter(servletRequest, servletResponseWrapper);
          try {
            final String body = servletResponseWrapper.getCaptureAsString();

            // An empty or non-JSON body makes toJSONValid return null, so has() throws and control
            // moves to the catch below.
            JsonNode jsonNode = toJSONValid(body);
            if (jsonNode.has("jobId")) {
              // Links the job id to the original user list, which the permissions branch later
              // splits to find whom to revoke.
              JOB_MAP.put(jsonNode.get("jobId").asText(),userFilter);
            }
            servletResponse.getOutputStream().write(servletResponseWrapper.getCachedContent());
          } catch(Exception e) {
            // Every user named in the filter, whether seated or not, goes back to
            // landevexAccessMap, and the captured body is still written out.
            for (String user : users) {
              landevexAccessMap.add(user);
            }
            servletResponse.getOutputStream().write(servletResponseWrapper.getCachedContent());
          }
        }
        else {
          chainCalled = true;
          filterChain.doFilter(servletRequest, servletResponse);
        }
        return;
      }

      // Runs the evaluator's page first, and only afterwards removes the memberships recorded for
      // the job named by the jobId parameter.
      if (httpServletRequest.getMethod().equalsIgnoreCase("GET") && (httpServletRequest.getRequestURI().endsWith(
          "/plugins/gatekeeper-plugin/space/permissions.action") || httpServletRequest.getRequestURI().endsWith(
          "/plugins/gatekeeper-plugin/global/permissions.action"))) {

        if ( LOG.isDebugEnabled()) {
          LOG.debug("GatekeeperFilter doFilter permissions.action process="+httpServletRequest.getRequestURI());
        }

        chainCalled = true;
        filterChain.doFilter(servletRequest, servletResponse);

        String jobId = httpServletRequest.getParameter("jobId");

        // A missing or unknown jobId yields null, so nothing is revoked and the remove below drops
        // nothing.
        String userFilter = JOB_MAP.get(jobId);
        if ((userFilter != null) && !userFilter.isEmpty()) {
          String[] users = userFilter.split(",");
          for (String user : users) {
            // remove takes out all of a user's intents in one step, so a repeated request finds
            // none; each intent's enable group is looked up by name and the user's membership in
            // it removed.
            List<IntentRemoveAccess> intentRemoveAccesses = REMOVE_ACCESS_MAP
                .remove(user);
            if (intentRemoveAccesses != null && intentRemoveAccesses.size() > 0) {
              intentRemoveAccesses
                  .stream()
                  .forEach(
                      x -> {
                        try {
                          userAccessor.removeMembership(
                              groupManager.getGroup(x.getEnableGroups()),
                                  userAccessor.getUserByName(user));
                        } catch (EntityException e) {
                          // A failed lookup is logged and the remaining intents are still
                          // processed.
                          LOG.error("EntityException "+e.getMessage(),e);
                        }
                      });
            }
            REMOVE_ACCESS_MAP.remove(user);
          }
        }
        // The job mapping is dropped after use, so a second permissions request for the same job
        // id revokes nothing.
        JOB_MAP.remove(jobId);
        return;
      }

      // Handles a single user and only when type is "user" and both username and spaceKey are
      // given; unlike init, no VIEWSPACE check on the enabled group is made.
      if (httpServletRequest.getMethod().equalsIgnoreCase("GET") && (httpServletRequest.getRequestURI().endsWith(
          "/plugins/gatekeeper-plugin/space/explain.action") || httpServletRequest.getRequestURI().endsWith(
          "/plugins/gatekeeper-plugin/global/explain.action"))) {

        if ( LOG.isDebugEnabled()) {
          LOG.debug("GatekeeperFilter doFilter explain.action process="+httpServletRequest.getRequestURI());
        }

        String type = httpServletRequest.getParameter("type");
        String username = httpServletRequest.getParameter("username");
        String spaceKey = httpServletRequest.getParameter("spaceKey");

        if (!"user".equalsIgnoreCase(type) ||
            username == null ||
            spaceKey == null || !mayEvaluate(httpServletRequest, spaceKey)) {
          chainCalled = true;
          filterChain.doFilter(servletRequest, servletResponse);
          return;
        }

        User checkUser = userManager.getUser(username);

        final String[] disabledGroups = DAO.getIUMGroupsDisabled()
            .split(",");
        final String[] enabledGroups = DAO.getIUMGroups().split(",");

        final List<Group> disableGroupList = Arrays.stream(disabledGroups)
            .map(g -> {
              try {
                return groupManager.getGroup(g);
              } catch (EntityException e) {
                return null;
              }
            })
            .collect(Collectors.toList());

        final List<Group> enabledGroupList = Arrays.stream(enabledGroups)
            .map(g -> {
              try {
                return groupManager.getGroup(g);
              } catch (EntityException e) {
                return null;
              } })
            .collect(Collectors.toList());

        boolean processing = false;
        // Intents stay local instead of going into REMOVE_ACCESS_MAP, because revocation happens
        // in this same call once the chain returns.
        List<IntentRemoveAccess> removeAccesses = new ArrayList<IntentRemoveAccess>();
        try {
          for (int k = 0; k < disableGroupList.size(); k++) {
            if (disableGroupList.get(k) != null
                && enabledGroupList.get(k) != null
                && groupManager.hasMembership(
                disableGroupList.get(k), checkUser)
                && !groupManager.hasMembership(
                enabledGroupList.get(k), checkUser)) {

              if ( LOG.isDebugEnabled()) {
                LOG.debug("Process user= {} add to group={}",username,enabledGroupList.get(k).getName());
              }

              landevexAccessMap.remove(username);
              IntentRemoveAccess intentRemoveAccess = new IntentRemoveAccess(
                  enabledGroups[k], disabledGroups[k]);
              removeAccesses.add(intentRemoveAccess);
              userAccessor.addMembership(enabledGroupList.get(k), checkUser);
              seated.add(username);
              processing = true;
            }
          }

          if (processing) {
            spacePermissionManager.flushCaches();
            // Same cache flush and one-second pause as the init branch, before the explain page
            // runs.
            Thread.sleep(1000);
          }

          chainCalled = true;
          filterChain.doFilter(servletRequest, servletResponse);

          // revoke the temporarily granted memberships again
          if ( processing ) {
            removeAccesses.
                stream().
                forEach(
                    x -> {
                      try {
                        userAccessor.removeMembership(groupManager.getGroup(x.getEnableGroups()),userAccessor.getUserByName(username));
                      } catch (EntityException e) {
                        LOG.error("EntityException "+e.getMessage(),e);
                      }
                    });
          }
          return;
        } catch (Exception e) {
            // Any failure, including one thrown by the chain, returns the user to
            // landevexAccessMap and rethrows; the outer catch then wraps it in ServletException if
            // the chain had been reached.
            landevexAccessMap.add(username);
            throw e;
        }
      }
    } catch(Exception e) {
        LOG.error("Exception: " + e.getMessage(), e);
        // Once the chain has run, the error is rethrown wrapped instead of falling through, since
        // falling through would run the chain a second time.
        if (chainCalled) {
          throw new ServletException(e);
        }
        // Otherwise, users seated so far go back to landevexAccessMap and the request continues to
        // the final chain call unmodified.
        seated.forEach(landevexAccessMap::add);
    }
    // Reached by requests matching no branch and by failures before any chain call.
    filterChain.doFilter(servletRequest, servletResponse);
  }

  /**
   * Only the evaluator's own users may have waiting users seated for it: a Confluence administrator, or for a space
   * evaluation the administrator of every space named.
   */
  private boolean mayEvaluate(HttpServletRequest request, String spaceKeys) {
    // Without an authenticated caller, no users are seated.
    ConfluenceUser caller = AuthenticatedUserThreadLocal.get();
    if (caller == null) {
      return false;
    }
    if (permissionManager.isConfluenceAdministrator(caller)) {
      return true;
    }
    // Non-administrators qualify only on a /space/ URI and only if every key resolves to a space
    // they administer; for "A,B" both spaces need ADMINISTER, and an unknown key makes the result
    // false.
    return request.getRequestURI().contains("/space/") && spaceKeys != null && Arrays.stream(spaceKeys.split(","))
        .map(spaceManager::getSpace).allMatch(s -> s != null && permissionManager.hasPermission(caller, Permission.ADMINISTER, s));
  }

  /**
   * Returns, in input order, the spaces whose VIEWSPACE group map has a key equal to the group's
   * name; for spaces A and B where only B lists the group, the result is [B].
   */
  private List<Space> hasGroupPermission(Group group, List<Space> spaceList) {
    List<Space> retVal = new ArrayList<Space>();
    for (Space space : spaceList) {
      Map<String, Long> mapGroups = spacePermissionManager.getGroupsForPermissionType("VIEWSPACE",space);

      // Counts name matches per space; any count above zero keeps the space.
      long findCount = mapGroups.entrySet().stream().filter(g -> {
        if (g.getKey().equals(group.getName())) {
          return true;
        }
        return false;
        }).count();
      if (findCount > 0) {
        retVal.add(space);
      }
    }

    return retVal;
  }

  /**
   * Nothing to release; the static maps keep their entries.
   */
  @Override
  public void destroy() {
  }

  /**
   * Returns null both for null or empty input and for text Jackson cannot parse, logging the parse
   * failure, so callers must check for null.
   */
  public static JsonNode toJSONValid(String jsonInString) {
    if (StringUtils.isEmpty(jsonInString)) {
      return null;
    }
    try {
      ObjectMapper mapper = new ObjectMapper();
      return mapper.readTree(jsonInString);
    } catch (IOException ex) {
      LOG.error(" "+ex.getMessage(),ex);
      return null;
    }
  }

  /**
   * Static, so the cache is built once per class loader and shared by every instance.
   */
  private static Cache<String, Object> cache = null;

  /**
   * Creates the cache on the first call and returns the stored instance afterwards.
   */
  private Cache<String, Object> getCache() {
    if (cache == null) {

        cache = _getCache(cacheManager);
    }
    return cache;
  }

    /**
     * Builds a cluster cache that is unflushable, remote and replicated synchronously by copy,
     * with entries expiring five minutes after write and at most 100000 entries; with a null
     * loader, a missing key is not filled automatically.
     */
    private Cache<String, Object> _getCache(CacheFactory cacheFactory) {
      CacheSettings cacheSettings = new CacheSettingsBuilder()
          .unflushable()
          .remote()
          .replicateViaCopy()
          .replicateSynchronously()
          .expireAfterWrite(5, TimeUnit.MINUTES)
          .maxEntries(100000)
          .build();
      return cacheFactory.getCache("com.atlassian.confluence.plugins.gatekeeper.evaluator.cache", (CacheLoader) null, cacheSettings);
    }

}
