/*
 * Serves the admin page for moving or copying users between groups. POST lists a group's users or
 * moves/copies the selected ones. GET renders the page, a side-license page, or a CSV export. POST
 * checks run in this order: admin, XSRF token, origin/referrer, input validation, web sudo,
 * license, then the action. The four form fields are instance state shared by every request to
 * this servlet. They are also written to DAO, and getValue falls back to DAO while a field is
 * null.
 */
package de.landevex.apps.confluence.ium.servlet;

import com.atlassian.confluence.security.service.XsrfTokenService;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;
import com.atlassian.sal.api.xsrf.XsrfTokenValidator;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.user.GroupManager;

import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.impl.OldestUser;
import de.landevex.apps.confluence.ium.model.FreeProcessing;
import de.landevex.apps.confluence.ium.servlet.filter.HelperTrialProcessing;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import jakarta.inject.Inject;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.URI;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
@SuppressWarnings("deprecation")
public class IntelligentUserManagerManagementServlet extends HttpServlet {
    private static final Logger log = LoggerFactory.getLogger(IntelligentUserManagerManagementServlet.class);

	private static final long serialVersionUID = -5623574103725530973L;

    @ComponentImport
    private final UserManager userManager;

    @ComponentImport
    private final GroupManager groupManager;

    @ComponentImport
    private final UserAccessor userAccessor;

    @ComponentImport
    private final TemplateRenderer renderer;

    @ComponentImport
    private final LoginUriProvider loginUriProvider;

    @ComponentImport
    private final WebSudoManager webSudoManager;

    @ComponentImport
    private final ApplicationProperties applicationProperties;
    
    @ComponentImport
    private final XsrfTokenValidator xsrfTokenValidator;
    
    @ComponentImport
    private final XsrfTokenService xsrfTokenService;
    
    private final IUMHelperService helperService;
    private final HelperTrialProcessing helperTrialProcessing;

    /**
     * Last submitted form values. They stay null until a list, move/copy or export runs in this
     * instance, and until then the page takes the values stored in DAO.
     */
    private String fromgroup = null;
    private String filtergroup = null;
    private String togroup = null;
    private String noof = null;

    @Inject
    public IntelligentUserManagerManagementServlet(
            UserManager userManager,
            TemplateRenderer renderer,
            LoginUriProvider loginUriProvider,
            UserAccessor userAccessor,
            GroupManager groupManager,
            ApplicationProperties applicationProperties,
            WebSudoManager webSudoManager,
            XsrfTokenValidator xsrfTokenValidator,
            XsrfTokenService xsrfTokenService,
            IUMHelperService helperService,
            HelperTrialProcessing helperTrialProcessing
            )
    {
        // Only these three are checked, so construction fails if any of them is missing; the other
        // dependencies are stored even when null.
        this.userManager = Objects.requireNonNull(userManager);
        this.renderer = Objects.requireNonNull(renderer);
        this.loginUriProvider = Objects.requireNonNull(loginUriProvider);
        this.userAccessor = userAccessor;
        this.groupManager = groupManager;
        this.webSudoManager = webSudoManager;
        this.xsrfTokenValidator = xsrfTokenValidator;
        this.xsrfTokenService = xsrfTokenService;
        this.helperService = helperService;
        this.applicationProperties = applicationProperties;
        this.helperTrialProcessing = helperTrialProcessing;
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	try {
    		UserKey userKey = userManager.getRemoteUserKey();
	        // Anonymous users and non-admins are sent to login, with the current URL as the return
	        // address.
	        if (userKey==null || !userManager.isAdmin(userKey)) {
	            redirectToLogin(request, response);
	            return;
	        }
	        
	        // Each ServletHelper check receives the response as well; a false result ends the
	        // request with a redirect to login.
	        if(!ServletHelper.doCheckXsrfToken(xsrfTokenValidator, request, response)) {
	        	redirectToLogin(request, response);
	            return;
	        }

	        if(!ServletHelper.doCheckOriginAndReferrer(applicationProperties.getBaseUrl(),request, response)) {
	        	redirectToLogin(request, response);
	            return;
	        }

	        if(!ServletHelper.doValidateInput(request, response)) {
	        	redirectToLogin(request, response);
	            return;
	        }
	        
			// Throws WebSudoSessionException when there is no web sudo session. It is caught below
			// and answered with 403.
			webSudoManager.willExecuteWebSudoRequest(request);
			String action=request.getParameter("action");
			// On POST the license error page always hides the side-license option.
			if(!ConditionEvaluatorIUMImpl.isLicenseValid()) {
				renderLicenseErrorVM(request, response,false);
				return;
			}
			
			Map<String, Object> map = new HashMap<String, Object>();
			if ("list".equals(action)) {
				String fromGroup="";
				if (request.getParameter("fromgroup")!=null) fromGroup = request.getParameter("fromgroup");
				String toGroup="";
				if (request.getParameter("togroup")!=null) toGroup = request.getParameter("togroup");
				String filterGroup="";
				if (request.getParameter("filtergroup")!=null) filterGroup = request.getParameter("filtergroup");
				// Defaults to 10. A value such as "abc" is logged and leaves 10. Negative numbers
				// are passed through unchanged.
				int noof=10;
				try {
					if (request.getParameter("noof")!=null) noof = Integer.parseInt(request.getParameter("noof"));
				} catch(Exception e) {
		    		log.error("Exception:"+e.getMessage(),e);
		    		noof=10;
				}
				// setValue stores each value in DAO and returns it, so the fields and the stored
				// settings stay in step.
				fromgroup=setValue("fromgroup", fromGroup);
				togroup=setValue("togroup", toGroup);
				filtergroup=setValue("filtergroup", filterGroup);
				// Stored as text, e.g. 25 becomes "25".
				this.noof=setValue("noof", ""+noof);
				List<OldestUser> users = helperService.getSortedUserListFromGroup(fromGroup,noof,filterGroup);
				map.put("fromgroup", fromGroup);
				map.put("togroup", toGroup);
				map.put("filtergroup", filterGroup);
				map.put("noof", noof);
				map.put("users", users);
				renderUserVM(request, response,map);
				return;
			} else if ("move".equals(action)||"copy".equals(action)) {
				String[] selectedUsers = null;
				String fromGroup="";
				if (request.getParameter("fromgroup")!=null) fromGroup = request.getParameter("fromgroup");
				String toGroup="";
				if (request.getParameter("togroup")!=null) toGroup = request.getParameter("togroup");
				fromgroup=setValue("fromgroup", fromGroup);
				togroup=setValue("togroup", toGroup);
				String res="";
				boolean stopCopied=false;
				// Without any selUser values nothing changes, and successMessage stays empty.
				if (request.getParameter("selUser")!=null) {
					selectedUsers = request.getParameterValues("selUser");
					// The target-group limit is checked for the selected users before any
					// membership change.
					FreeProcessing freeProcessing = helperTrialProcessing.exceedLimitByCopyUsers2TargetGroup(toGroup,selectedUsers);		
					// The operation is blocked only when the result is both free and a warning;
					// its messages are then shown instead.
					if(freeProcessing.isFree() && freeProcessing.isWarning()) {
						map.put("trialErrorMessages", HelperTrialProcessing.getMessageForManagementOperation(freeProcessing));
						stopCopied=true;
					}
					if(!stopCopied) {
						res=helperService.moveUsersInListFromGroupToGroup(selectedUsers,fromGroup,toGroup,"move".equals(action));
					}
				}
				map.put("fromgroup", fromGroup);
				// toGroup is never null here, so getValue just returns it.
				map.put("togroup", getValue("togroup", toGroup));
				// This branch declares no local noof, so this reads the instance field (the last
				// remembered count) or, if that is null, the stored DAO value.
				map.put("noof", getValue("noof",noof));
				map.put("successMessage", res);
	            renderUserVM(request, response,map);
				return;
			}
			// An unknown or missing action renders the page with only the XSRF token in the
			// context.
			renderUserVM(request, response,map);
    	}catch(WebSudoSessionException wes) {
    		log.error("Exception:"+wes.getMessage(),wes);
    		response.sendError(HttpServletResponse.SC_FORBIDDEN);
       }

    }
    /**
     * Unlike doPost, GET runs only the admin check before web sudo; it has no XSRF, origin or
     * input checks.
     */
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    	try {
    		UserKey userKey = userManager.getRemoteUserKey();
	        if (userKey==null || !userManager.isAdmin(userKey)) {
	            redirectToLogin(request, response);
	            return;
	        }
			webSudoManager.willExecuteWebSudoRequest(request);
			// Any sl parameter, even an empty one, shows the side-license page, and this happens
			// before the license is validated.
			boolean showSideLicense = request.getParameter("sl")!=null;
			if(showSideLicense) {
				renderSideLicenseVM(request, response);
				return;
			}
			// True when a side license is stored. A null from DAO also counts as stored, because
			// "".equals(null) is false.
			showSideLicense = !"".equals(DAO.getSideLicense());
			if(!ConditionEvaluatorIUMImpl.isLicenseValid()) {
				renderLicenseErrorVM(request, response,showSideLicense);
				return;
			}
			
			String action=request.getParameter("action");
			// The parameters are parsed exactly as in POST's list action, so an export matches
			// what the list would show.
			if ("export".equals(action)) {
				String fromGroup="";
				if (request.getParameter("fromgroup")!=null) fromGroup = request.getParameter("fromgroup");
				String filterGroup="";
				if (request.getParameter("filtergroup")!=null) filterGroup = request.getParameter("filtergroup");
				String toGroup="";
				if (request.getParameter("togroup")!=null) toGroup = request.getParameter("togroup");
				int noof=10;
				try {
					if (request.getParameter("noof")!=null) noof = Integer.parseInt(request.getParameter("noof"));
				} catch(Exception e) {
		    		log.error("Exception:"+e.getMessage(),e);
		    		noof=10;
				}
				fromgroup=setValue("fromgroup", fromGroup);
				togroup=setValue("togroup", toGroup);
				filtergroup=setValue("filtergroup", filterGroup);
				this.noof=setValue("noof", ""+noof);
				
				List<OldestUser> users = helperService.getSortedUserListFromGroup(fromGroup,noof,filterGroup);
				
				// The CSV has the header UserName,Date and one row per user. ts is read as epoch
				// milliseconds and formatted with the time of day; users without ts get N/A.
				StringBuffer allUsers=new StringBuffer();
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				allUsers.append("UserName,Date").append("\n");
				for(OldestUser us:users) {
					String userName = us.getUser().getName();
					String ts = us.ts!=null?sdf.format(new Date(us.ts)):"N/A";
					allUsers.append(userName+","+ts).append("\n");
				}
				response.setContentType("text/csv");
				// The attachment disposition makes browsers save the output as userExport.csv
				// instead of displaying it.
				response.addHeader("content-disposition", "attachment;filename=\"userExport.csv\"");
				response.getWriter().write(allUsers.toString());
				return;
            } else  {
            	// The default view refills the form from the remembered fields, or from DAO where
            	// a field is null.
            	Map<String, Object> map = new HashMap<String, Object>();
    			map.put("fromgroup", getValue("fromgroup",fromgroup));
    			map.put("togroup", getValue("togroup",togroup));
    			map.put("filtergroup", getValue("filtergroup",filtergroup));
    			map.put("noof", getValue("noof",noof));
    			renderUserVM(request, response,map);
            }
		} catch (WebSudoSessionException wes) {
			log.error("WebSudoSessionException:"+wes.getMessage(),wes);
			// GET hands the missing web sudo session to enforceWebSudoProtection, whereas POST
			// answers 403.
			webSudoManager.enforceWebSudoProtection(request, response);
		}
    }

    private void renderLicenseErrorVM(HttpServletRequest request, HttpServletResponse response,boolean showSideLicense) throws IOException   {
        Map<String, Object> context = new HashMap<String, Object>();
        response.setContentType("text/html;charset=utf-8");
        context.put("showSideLicense", showSideLicense);
        context.put("baseurl", applicationProperties.getBaseUrl());
        context.put("atlToken", xsrfTokenService.generateValidToken(request));
        renderer.render("templates/checklicense_IUM.vm", context, response.getWriter());
    }
    /**
     * Adds a fresh XSRF token to the caller's map, which changes that map in place.
     */
    private void renderUserVM(HttpServletRequest request, HttpServletResponse response,Map<String, Object> context) throws IOException   {
        context.put("atlToken", xsrfTokenService.generateValidToken(request));
        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/user_IUM.vm", context, response.getWriter());
    }

    private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
        response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
    }

    /**
     * Rebuilds the full URL, including the query string, so login can return to the same view.
     */
    private URI getUri(HttpServletRequest request) {
        StringBuffer builder = request.getRequestURL();
        if (request.getQueryString() != null) {
            builder.append("?");
            builder.append(request.getQueryString());
        }
        return URI.create(builder.toString());
    }
    
    private void renderSideLicenseVM(HttpServletRequest request, HttpServletResponse response) throws IOException {
        Map<String, Object> context = new HashMap<String, Object>();
        context.put("sideLicense", DAO.getSideLicense());
        context.put("atlToken", xsrfTokenService.generateValidToken(request));
        response.setContentType("text/html;charset=utf-8");
        renderer.render("templates/sidelicense_IUM.vm", context, response.getWriter());
    }


    /**
     * Only null falls back to DAO; an empty string counts as a real value.
     */
    public String getValue(String key,String currentVal) {
    	return (currentVal==null)?DAO.getValueByKey(key):currentVal;
    }
    /**
     * A null value is normalised to an empty string before it is stored, so DAO never receives
     * null from here.
     */
    public String setValue(String key,String value) {
    	if(value==null) value="";
    	DAO.setValue(key,value);
    	return value;
    }
}
