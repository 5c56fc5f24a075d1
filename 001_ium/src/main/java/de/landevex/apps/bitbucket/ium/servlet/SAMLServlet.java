/*
 * Receives the SAMLResponse form POST and decides whether a user can be let back in. The user is
 * read from the response. Users in the configured IUM groups, or not in the disabled groups, are
 * sent straight on to the configured IdP URL. Otherwise the helper tries to enable them. An
 * enabled user is redirected, and a user placed in a queue gets the queue page with its size.
 * License or IdP configuration failures answer with plain text.
 */
package de.landevex.apps.bitbucket.ium.servlet;

import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.apps.bitbucket.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.bitbucket.ium.config.DAO;
import de.landevex.apps.bitbucket.ium.impl.CurrentUser;
import de.landevex.apps.bitbucket.ium.saml.SAMLHelper;
import de.landevex.apps.bitbucket.ium.util.IUMHelperService;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class SAMLServlet extends HttpServlet {
	private static final long serialVersionUID = -1585035763724104775L;
	private static final Logger log = LoggerFactory.getLogger(SAMLServlet.class);

	@ComponentImport
	private final UserManager userManager;


	@Inject
	public SAMLServlet(UserManager userManager, UserService userService, IUMHelperService helperService, TemplateRenderer renderer) {
		this.userManager = userManager;
		this.userService = userService;
		this.helperService = helperService;
		this.renderer = renderer;
	}

	@ComponentImport
	private final UserService userService;

	@ComponentImport
	private final TemplateRenderer renderer;

	private final IUMHelperService helperService;


    @Override
	protected void doPost(
	      HttpServletRequest request,
	      HttpServletResponse response
	    )
	    throws ServletException, IOException {
    	final HttpServletRequest req = request;

    	// Both configuration checks write a plain-text error and stop before the SAML value is
    	// read. An empty IdP URL counts as not configured.
    	if (!ConditionEvaluatorIUMImpl.isLicenseValid() ) {
    		response.getWriter().write("Error unlicensed");
			return;
		}
		
		if ("".equals(DAO.getSamlIdp())) {
    		response.getWriter().write("Error no redir url configured");
			return;
		}
    	final HttpServletResponse httpResponse = response;
    	final HttpServletRequest httpRequest = request;

		String samlPar = req.getParameter("SAMLResponse");
		final String userName = SAMLHelper.getSAMLUserFromSAMLResponse(samlPar);

		// A missing or unparsable SAMLResponse, or one with no matching user element, gives null
		// and sends the browser to the IdP.
		if (userName == null) {
			response.sendRedirect(DAO.getSamlIdp());
			return;
		}
		// After lookup, two group tests decide the path. Membership in any IUM group redirects at
		// once. Then a user who is not in a disabled group also redirects. Only a user who passes
		// both tests reaches the enable step.
		final ApplicationUser user = userService.getUserByName(userName);

		// Now check if the user (1) either in a member group of save groups OR (2) in a disabled group
		if (helperService.isUserInGroups(user,DAO.getIUMGroups())) {
			httpResponse.sendRedirect(DAO.getSamlIdp());
			return;
		}

		// Testing if the user is in the disabled group
		if (!helperService.isUserInGroups(user,DAO.getIUMGroupsDisabled())) {
			httpResponse.sendRedirect(DAO.getSamlIdp());
			return;
		}

		// The result tells the two outcomes apart. A CurrentUser with a user means the account was
		// enabled, and the browser is redirected. A CurrentUser without a user means the caller is
		// queued, and noOfUsers carries the queue size.
		final CurrentUser currentUser = this.helperService.enableUserFromGroup(user, httpRequest);
		if (currentUser != null) {
		    final ApplicationUser theUser = currentUser.user;
		    if (theUser == null) {
		    	// Now we are in the queue
		    	
		    	this.renderQueueVM(currentUser.noOfUsers,httpRequest,httpResponse);
		    	return;
		    }
			httpResponse.sendRedirect(DAO.getSamlIdp());
			return;
		}
		
	}

	
    /**
     * Gives the queue template the configured duration, the queue size from the helper and the IdP
     * URL for its redirect.
     */
    private void renderQueueVM(int noOfUsers, HttpServletRequest request, HttpServletResponse response) throws IOException
    {
        Map<String, Object> context = new HashMap<>();

        context.put("duration", DAO.getDuration());
        context.put("queueSize", noOfUsers);
        context.put("redirUrl", DAO.getSamlIdp());

        response.setContentType("text/html;charset=utf-8");

        renderer.render("templates/queue_IUM.vm", context, response.getWriter());
    }

}
