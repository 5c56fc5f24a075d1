/*
 * Lets assignment requests to "/rest/cw" name users who sit in a disabled group. The filter lifts
 * them out of that state for the duration of the request only. For a logged-in user with a valid
 * license, it reads the JSON body, collects the assignees' usernames and force-enables each one
 * found in a configured disabled group. It then passes a cached-body wrapper down the chain and
 * disables those users again afterwards with the groups that enabling returned. All other requests
 * go on unchanged.
 */
package de.landevex.apps.confluence.ium.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.user.Group;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;

import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import jakarta.inject.Inject;
import jakarta.servlet.Filter;
import jakarta.servlet.FilterChain;
import jakarta.servlet.FilterConfig;
import jakarta.servlet.ServletException;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.HttpServletRequest;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@UnrestrictedAccess
public class IntelligentUserManagerComalaFilter implements Filter {
	private static final Logger LOG = LoggerFactory.getLogger(IntelligentUserManagerComalaFilter.class);
	
	@ComponentImport
	private final UserAccessor userAccessor;
	
	private final IUMHelperService helperService;

	
	@Inject
	public IntelligentUserManagerComalaFilter(UserAccessor userAccessor,IUMHelperService helperService) {
		this.userAccessor = userAccessor;
		this.helperService= helperService;
		
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
	}

	@Override
	public void destroy() {
		
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		HttpServletRequest httpRequest=(HttpServletRequest)request;
		if (LOG.isDebugEnabled()) {
			LOG.debug("IntelligentUserManagerComalaFilter doFilter requestURI ="+
						(httpRequest.getRequestURI()!=null?httpRequest.getRequestURI():"N/A") +", servletPath="+
						(httpRequest.getServletPath()!=null?httpRequest.getServletPath():"N/A")+", pathInfo="+
						(httpRequest.getPathInfo()!=null?httpRequest.getPathInfo():"N/A")+", user="+
						(httpRequest.getRemoteUser()!=null?httpRequest.getRemoteUser():"N/A")
					);
		}	
		// Requests without an authenticated user, or made under an invalid license, skip all body
		// handling.
		ConfluenceUser user = AuthenticatedUserThreadLocal.get();
		if (user == null) {
			// pass the request along the filter chain
			chain.doFilter(request, response);
			return;
		}
		if (!ConditionEvaluatorIUMImpl.isLicenseValid()) {
			// pass the request along the filter chain
			chain.doFilter(request, response);
			return;
		}
		
		if (httpRequest.getRequestURI() != null && httpRequest.getRequestURI().contains("/rest/cw")) {
			// Once the body has been read here, the wrapper rather than the original request is
			// passed on in both branches below.
			CachedBodyHttpServletRequest landevexRequestWrapper = new CachedBodyHttpServletRequest(httpRequest);
			String body = landevexRequestWrapper.getBody();
			JsonNode  jsonNode = toJSONValid(body);
			if (jsonNode != null) {
				List<String> usernames = new ArrayList<String>();
				// Only an "assignees" array is read, and entries lacking "username" are skipped.
				// Duplicate names overwrite the same map entry.
				if (jsonNode.has("assignees") && jsonNode.get("assignees").isArray()) {
					ArrayNode arrayNode = (ArrayNode) jsonNode.get("assignees");
					for (int i = 0; i < arrayNode.size(); i++) {
						JsonNode node = arrayNode.get(i);
						if (node.has("username")) {
							usernames.add(node.get("username").asText());
						}
					}
				}
				Map<String, ConfluenceUser> mapOfEnabledUser = new HashMap<String, ConfluenceUser>();
				Map<String, List<Group>> mapOfEnabledGroup = new HashMap<String, List<Group>>();
				if (usernames.size() >0) {
					for (String username : usernames) {
						ConfluenceUser confluenceUser = userAccessor.getUserByName(username);
						// Unknown usernames and users outside the disabled groups are left
						// untouched.
						if (confluenceUser != null && helperService.isUserInGroups(confluenceUser, DAO.getIUMGroupsDisabled())) {
							List<Group> groups = helperService.forceEnableUserFromGroup(confluenceUser);
							mapOfEnabledUser.put(confluenceUser.getName(), confluenceUser);
							mapOfEnabledGroup.put(confluenceUser.getName(), groups);
						}
					}
				}
				// The finally block re-disables the users even when a later filter or the servlet
				// throws.
				try {
					chain.doFilter(landevexRequestWrapper, response);
				} finally {
					if (mapOfEnabledUser.size() >0) {
						for (String username : mapOfEnabledUser.keySet() ) {
							// Users are disabled again only with the non-empty group list that
							// forceEnableUserFromGroup returned for them.
							if (mapOfEnabledUser.get(username) != null && mapOfEnabledGroup.get(username) != null && mapOfEnabledGroup.get(username).size()>0) {
								helperService.forceDisableUserFromGroup(mapOfEnabledUser.get(username), mapOfEnabledGroup.get(username));
							}
						}
					}
				}
				return;
			}else {
				chain.doFilter(landevexRequestWrapper, response);
				return;
			}
		}
		// pass the request along the filter chain
		chain.doFilter(request, response);
	}
	
	
	 /**
	  * Returns null for a null or empty body, or when parsing fails. The failure is logged, and
	  * the request then continues unchanged through the wrapper.
	  */
	 public static JsonNode  toJSONValid(String jsonInString ) {
		 if (StringUtils.isEmpty(jsonInString)) {
			return null;
		 }
		 try {
		  ObjectMapper mapper= new ObjectMapper();
		  return  mapper.readTree(jsonInString);
		 } catch (IOException ex) {
			LOG.error("IOException "+ex.getMessage(),ex);
		 }
		 return null;
	 }

 

}
