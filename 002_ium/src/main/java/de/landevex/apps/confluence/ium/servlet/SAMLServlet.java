/*
 * Handles an HTTP POST carrying a `SAMLResponse` parameter and decides whether a user is let
 * through, put in a queue, or sent back to the configured SAML redirect URL. The request first
 * passes a license check and a check that a redirect URL is configured; either failure writes a
 * plain error text instead of redirecting. The user name is then extracted from the SAML response
 * and filtered by two group lists taken from `DAO`. Only a user who passes both filters is handed
 * to `IUMHelperService.enableUserFromGroup`. When that returns a result without a user, the queue
 * template is rendered; every other outcome redirects to the same `DAO.getSamlIdp()` URL.
 */
package de.landevex.apps.confluence.ium.servlet;

import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.apps.confluence.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.impl.CurrentUser;
import de.landevex.apps.confluence.ium.saml.SAMLHelper;
import de.landevex.apps.confluence.ium.util.IUMHelperService;

import jakarta.inject.Inject;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SAMLServlet extends HttpServlet {

	private static final long serialVersionUID = -1585035763724104775L;
	private static final Logger log = LoggerFactory.getLogger(SAMLServlet.class);

	@ComponentImport
    private final UserManager userManager;
	
	@ComponentImport
	private final UserAccessor userAccessor;
	
	@ComponentImport
	private final TemplateRenderer renderer;
	
	private final IUMHelperService helperService;
    
    @Inject
    public SAMLServlet(UserManager userManager, UserAccessor userAccessor, IUMHelperService helperService,
            TemplateRenderer renderer) {
        this.userManager = userManager;
        this.userAccessor = userAccessor;
        this.helperService = helperService;
        this.renderer = renderer;
    }

	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		
		final HttpServletRequest req = request;
		
    	if (!ConditionEvaluatorIUMImpl.isLicenseValid()) {            	
    		response.getWriter().write("Error unlicensed");    		
    		return;
    	}
    	
    	// An empty configured value stops processing, because every later branch redirects to this
    	// URL.
    	if ("".equals(DAO.getSamlIdp())) {
    		response.getWriter().write("Error no redir url configured");
    		return;
    	}
    	
    	HttpServletRequest httpRequest = request;
    	HttpServletResponse httpResponse = response;
		
		final String samlPar = req.getParameter("SAMLResponse");
		
		final String user = SAMLHelper.getSAMLUserFromSAMLResponse(samlPar);
		
		// A response from which no user name can be extracted, including a missing parameter if
		// the helper yields null for it, sends the browser back to the redirect URL.
		if (user == null) {
			response.sendRedirect(DAO.getSamlIdp());
			return;
		}
		
		ConfluenceUser confluenceUser = userAccessor.getUserByName(user);
		
		// Members of any group in `DAO.getIUMGroups()` are excluded from handling here and
		// redirected immediately.
		if (helperService.isUserInGroups(confluenceUser, DAO.getIUMGroups())) {
    		// User belongs to the groups that should not be handled by IUM
    		response.sendRedirect(DAO.getSamlIdp());
    		return;    		
    	}
		
		// The user must belong to at least one group in `DAO.getIUMGroupsDisabled()`; all others
		// are redirected without being enabled.
		if (! helperService.isUserInGroups(confluenceUser, DAO.getIUMGroupsDisabled())) {
    		// User does not belogs to at least one of the group which should be handled by IUM - ignored
    		response.sendRedirect(DAO.getSamlIdp());
    		return;
    	}
		
		// The request is passed along so the helper can work with the current HTTP context while
		// enabling the user.
		CurrentUser currentUser = this.helperService.enableUserFromGroup(user, httpRequest);
		
		if (currentUser != null) {
			
			final ConfluenceUser theUser = currentUser.user;
			
			// A result without a user leads to the queue page, which shows `noOfUsers` as the
			// queue size instead of redirecting.
			if (theUser == null) {
				renderQueueVM(currentUser.noOfUsers, httpRequest, httpResponse);				
			}
			else {
				httpResponse.sendRedirect(DAO.getSamlIdp());
			}
		}
		else {
			httpResponse.sendRedirect(DAO.getSamlIdp());
		}
		
	}
	
	/**
	 * Fills the `queue_IUM.vm` Velocity context with the duration, queue size, redirect URL, logo,
	 * message and REST URL from `DAO`, and writes the rendered HTML directly to the response.
	 */
	private void renderQueueVM(int noOfUsers, HttpServletRequest request,
            HttpServletResponse response) throws IOException {
		
		final Map<String, Object> context = new HashMap<>();
		context.put("duration", DAO.getDuration());
		context.put("queueSize", noOfUsers);
		context.put("redirUrl", DAO.getSamlIdp());
		context.put("urlLogo", DAO.getUrlLogo());
		context.put("queueMessage", DAO.getQueueMessage());
		context.put("urlRest", DAO.getUrlRest());
		
		// The content type is set before `getWriter()` is called, so the writer uses UTF-8.
		response.setContentType("text/html;charset=utf-8");
		
		renderer.render("templates/queue_IUM.vm", context, response.getWriter());
	}

}
