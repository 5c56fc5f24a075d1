/*
 * Serves the admin page for moving or copying users between groups. Both handlers first demand a
 * web sudo session. POST also needs a valid license and an admin caller, then dispatches on
 * "action". "list" stores the form values and shows the oldest users from the repository.
 * "move"/"copy" hands the selected users to the helper service and shows its message. GET renders
 * the form prefilled from the last saved values. Those values are kept both in DAO storage and in
 * instance fields. Because a servlet has a single instance, the fields are shared across all
 * requests and users.
 */
package de.landevex.apps.bitbucket.ium.servlet;

import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.apps.bitbucket.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.bitbucket.ium.config.DAO;
import de.landevex.apps.bitbucket.ium.model.NavUserDTO;
import de.landevex.apps.bitbucket.ium.repository.PocketRepository;
import de.landevex.apps.bitbucket.ium.util.IUMHelperService;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class IntelligentUserManagerManagementServlet extends HttpServlet
{
	private static final long serialVersionUID = -5623574103725530973L;
	private static final Logger log = LoggerFactory.getLogger(IntelligentUserManagerManagementServlet.class);

    @ComponentImport
    private final UserManager userManager;
    @ComponentImport
    private final ApplicationProperties applicationProperties;
    @ComponentImport
    private final UserService userService;
    @ComponentImport
    private final TemplateRenderer renderer;
    @ComponentImport
    private final LoginUriProvider loginUriProvider;

    @ComponentImport
    private final WebSudoManager webSudoManager;

    private final IUMHelperService helperService;
    private final PocketRepository pocketRepository;

    /**
     * These are null until a POST stores them through setValue. Until then, getValue falls back to
     * the value persisted in DAO, so a fresh servlet instance still shows the last saved form.
     */
    private String fromgroup 		= null;
    private String filtergroup 	= null;
    private String togroup 		= null;
    private String noof 			= null;


    @Inject
    public IntelligentUserManagerManagementServlet(UserManager userManager, TemplateRenderer renderer, LoginUriProvider loginUriProvider, ApplicationProperties applicationProperties, PocketRepository pocketRepository, UserService userService, WebSudoManager webSudoManager, IUMHelperService helperService)
    {
        this.userManager 		= Objects.requireNonNull(userManager);
        this.renderer 			= Objects.requireNonNull(renderer);
        this.loginUriProvider 	= Objects.requireNonNull(loginUriProvider);
        this.applicationProperties = applicationProperties;
        this.userService 			= userService;
        this.webSudoManager 		= webSudoManager;
        this.helperService 		= helperService;
        this.pocketRepository 	= pocketRepository;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
    	try {
    		// Throws WebSudoSessionException when no web sudo session is active. POST answers that
    		// with 403, while GET sends the browser to the web sudo prompt.
    		webSudoManager.willExecuteWebSudoRequest(request);

    		String action = request.getParameter("action");

    		// The license is checked before the admin check, so an unlicensed instance shows the
    		// license page to any caller.
    		if (!ConditionEvaluatorIUMImpl.isLicenseValid() ) {
    			renderLicenseErrorVM(response,false);
    			return;
    		}

    		final Map<String, Object> map = new HashMap<>();

    		if ( "list".equals(action) ) {
    			// Each action checks admin rights on its own. A caller who is not logged in, or is
    			// not an admin, is redirected to login with the current URL.
    			UserKey username = userManager.getRemoteUserKey(request);
    			if ((username == null) || (!userManager.isAdmin(username))) {
    				redirectToLogin(request, response);
    				return;
    			}
    			String fromGroup = "";
    			if (request.getParameter("fromgroup")!=null) {
    				fromGroup = request.getParameter("fromgroup");
    			}

    			String filterGroup = "";
    			if (request.getParameter("filtergroup")!=null) {
    				filterGroup = request.getParameter("filtergroup");
    			}

    			String toGroup = "";
    			if (request.getParameter("togroup")!=null) {
    				toGroup = request.getParameter("togroup");
    			}

    			// Defaults to 10. A non-numeric value such as "abc" makes parseInt throw, and the
    			// catch resets it to 10. Negative numbers are passed through unchanged.
    			int noof = 10;
    			try {
    				if (request.getParameter("noof")!=null) {
    					noof = Integer.parseInt(request.getParameter("noof"));
    				}
    			} catch (Exception e) {
    				noof = 10;
    			}



    			// Enter the users state changes
    			fromgroup 		= setValue("fromgroup",fromGroup);
    			filtergroup 	= setValue("filtergroup",filterGroup);
    			togroup 		= setValue("togroup",toGroup);
    			// noof is persisted as a string, e.g. "10". The local int is still used for the
    			// query and the template.
    			this.noof 		= setValue("noof", "" + noof);

    			// The repository receives the values just stored in the fields, which equal this
    			// request's values with null replaced by "".
    			final List<NavUserDTO> users = pocketRepository.getOldestUsers(fromgroup,filtergroup,0,noof);
    			map.put("fromgroup", fromGroup);
    			map.put("togroup", toGroup);
    			map.put("filtergroup", filterGroup);
    			map.put("noof", noof);
    			map.put("users", users);

    			renderUserVM(response, map);
    			return;
    		}

    		// Move and copy share one path. The last argument to the helper is true only for
    		// "move".
    		if ( "move".equals(action) || "copy".equals(action)) {
    			UserKey username = userManager.getRemoteUserKey(request);
    			if ((username == null) || (!userManager.isAdmin(username))) {
    				redirectToLogin(request, response);
    				return;
    			}
    			String[] selectedUsers = null;
    			String fromGroup 		= "";
    			String toGroup 		= "";
    			if (request.getParameter("fromgroup")!=null) {
    				fromGroup = request.getParameter("fromgroup");
    			}
    			if (request.getParameter("togroup")!=null) {
    				toGroup = request.getParameter("togroup");
    			}
    			// Enter the users state changes

    			fromgroup 				= setValue("fromgroup",fromGroup);
    			togroup 				= setValue("togroup",toGroup);

    			String res 			= "";
    			// The helper runs only when at least one selUser value is posted. Otherwise the
    			// message stays "".
    			if (request.getParameter("selUser")!=null) {
    				selectedUsers 		= request.getParameterValues("selUser");
    				res = helperService.moveUsersInListFromGroupToGroup(selectedUsers, fromGroup, toGroup, "move".equals(action));
    			}

    			map.put("fromgroup", fromGroup);
    			// toGroup is never null here, since it starts as "", so getValue returns it as is.
    			// The noof field may still be null if no list request ran since startup, and then
    			// the DAO value is used.
    			map.put("togroup", getValue("togroup", toGroup));
    			map.put("noof", getValue("noof", this.noof));
    			map.put("message", res);

    			renderUserVM(response, map);
    			return;
    		} 
    		// A missing or unknown action renders the form with an empty model.
    		renderUserVM(response, map);
    	} catch (WebSudoSessionException wes) {
    		// Changes are not allowed without the web sudo protection
    		response.sendError(HttpServletResponse.SC_FORBIDDEN);
    	}
    }

    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {

    	try {
    		webSudoManager.willExecuteWebSudoRequest(request);

    		boolean showSideLicense = false;
    		// The sl parameter only needs to be present, even with an empty value, to show the
    		// side-license page. This happens before any license check.
    		if (request.getParameter("sl")!=null) {
    			showSideLicense = true;
    		}
    		if (showSideLicense) {
    			renderSideLicenseVM(response);
    			return;
    		}

    		// The flag is true when a side license is stored, i.e. when DAO returns a non-empty
    		// string.
    		showSideLicense = !"".equals(DAO.getSideLicense());

    		if (ConditionEvaluatorIUMImpl.isLicenseValid() ) {
    			Map<String, Object> map = new HashMap<>();

    			map.put("fromgroup", getValue("fromgroup", fromgroup));
    			map.put("togroup", getValue("togroup", togroup));
    			map.put("filtergroup", getValue("filtergroup", filtergroup));
    			map.put("noof", getValue("noof", noof));

    			renderUserVM(response, map);
    			return;
    		}

    		renderLicenseErrorVM(response, showSideLicense);
    	} catch (WebSudoSessionException wes) {
    		webSudoManager.enforceWebSudoProtection(request, response);
    	}
    }


	private void renderLicenseErrorVM(HttpServletResponse response, boolean showSideLicense) throws IOException
    {
        Map<String, Object> context = new HashMap<>();

        response.setContentType("text/html;charset=utf-8");

        context.put("showSideLicense", showSideLicense);
        context.put("baseurl", applicationProperties.getBaseUrl());
        renderer.render("templates/checklicense_IUM.vm", context, response.getWriter());
    }

    private void renderUserVM(HttpServletResponse response, Map<String, Object> context) throws IOException
    {
        response.setContentType("text/html;charset=utf-8");

        renderer.render("templates/user_IUM.vm", context, response.getWriter());
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        // The login URI carries the current URL so the user comes back to this page after signing
        // in.
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    private URI getUri(HttpServletRequest request)
    {
        // getRequestURL returns a fresh mutable StringBuffer, so the query string is appended to
        // it directly. For example, .../ium plus ?sl=1 gives .../ium?sl=1.
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null)
        {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }


	private void renderSideLicenseVM(HttpServletResponse response) throws IOException
    {
        Map<String, Object> context = new HashMap<>();

        response.setContentType("text/html;charset=utf-8");

        renderer.render("templates/sidelicense_IUM.vm", context, response.getWriter());
    }

   /**
    * A non-null current value wins. Only null falls back to the stored DAO value.
    */
   public String getValue(String key, String currentVal) {
    	return (currentVal == null?DAO.getValueByKey(key):currentVal);
    }

    /**
     * A null value is stored and returned as "". This keeps the fields non-null once set.
     */
    public String setValue(String key,String value) {
    	if (value == null)
    		value = "";

   		DAO.setValue(key,value);
    	return value;
    }

    private boolean isEmpty(String contextPath)
    {
        return contextPath == null || contextPath.isEmpty();
    }

}
