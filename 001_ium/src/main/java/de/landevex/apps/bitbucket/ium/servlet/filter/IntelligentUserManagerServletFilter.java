/*
 * Intercepts login attempts so that a user sitting in a configured "disabled" group can be enabled
 * at the moment they log in. When the license check passes and the request is a POST or carries an
 * Authorization header, the filter takes the user name and password from the Basic header or from
 * the j_username/j_password form fields. A user in a disabled group whose credentials authenticate
 * is handed to IUMHelperService.enableUserFromGroup. The result decides the response: a 307
 * redirect back to the same URI once the user is enabled, or a rendered queue page while they
 * wait. Every other case passes the request down the chain unchanged.
 */
package de.landevex.apps.bitbucket.ium.servlet.filter;

import com.atlassian.annotations.security.UnrestrictedAccess;
import com.atlassian.bitbucket.auth.Authentication;
import com.atlassian.bitbucket.auth.AuthenticationService;
import com.atlassian.bitbucket.user.ApplicationUser;
import com.atlassian.bitbucket.user.UserService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.apps.bitbucket.ium.conditions.ConditionEvaluatorIUMImpl;
import de.landevex.apps.bitbucket.ium.config.DAO;
import de.landevex.apps.bitbucket.ium.impl.CurrentUser;
import de.landevex.apps.bitbucket.ium.util.IUMHelperService;

import java.io.IOException;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Deprecated
@Component
@UnrestrictedAccess
public class IntelligentUserManagerServletFilter implements Filter {

	private static final Logger log = LoggerFactory.getLogger(IntelligentUserManagerServletFilter.class);

	@ComponentImport
	private final UserService userService;
	@ComponentImport
	private final AuthenticationService authenticationService;
	@ComponentImport
	private final TemplateRenderer renderer;

	private final IUMHelperService helperService;

	@Inject
	public IntelligentUserManagerServletFilter(final UserService userService,
			IUMHelperService helperService, final TemplateRenderer renderer,
			final AuthenticationService authenticationService) {
		this.userService = userService;
		this.helperService = helperService;
		this.renderer = renderer;
		this.authenticationService = authenticationService;
	}

	@Override
	public void init(final FilterConfig filterConfig) throws ServletException {
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(final ServletRequest request,
			final ServletResponse response, final FilterChain chain)
			throws IOException, ServletException {

		// Without a valid license the filter does nothing and only forwards the request.
		if (!ConditionEvaluatorIUMImpl.isLicenseValid()) {
			chain.doFilter(request, response);
			return;
		}

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		String uname = null;
		String upass = null;

		// Only POST requests or requests with an Authorization header are examined; everything
		// else reaches the final chain.doFilter untouched.
		if ((httpRequest.getMethod().equalsIgnoreCase("POST"))
		|| httpRequest.getHeader("Authorization") != null) {

			String encUserPass = httpRequest.getHeader("Authorization");

			if (encUserPass != null) {

				// The "Basic " prefix is removed before Base64 decoding, and the decoded text is
				// split on ":". For example, a header encoding "alice:secret" gives uname "alice"
				// and upass "secret".
				byte[] decodedBytes = Base64.getDecoder()
						.decode(encUserPass.replace("Basic ", ""));
				String decodedString = new String(decodedBytes);

				uname = decodedString.split(":")[0];
				upass = decodedString.split(":")[1];

			} else {
				// With no Authorization header this is a form POST, so the credentials come from
				// the login form parameters.
				uname =  request.getParameter("j_username");
				upass =  request.getParameter("j_password");
				
			}

			// Without a user name there is nobody to look up, so the request continues as normal.
			if (uname == null || "".equals(uname)) {
				chain.doFilter(request, response);
				return;
			}

			ApplicationUser user = userService.getUserByName(uname);
			// Membership in the active groups is checked first, so a user who is already enabled
			// passes straight through and enableUserFromGroup is never called for them.
			if (helperService.isUserInGroups(user, DAO.getIUMGroups())) {
				chain.doFilter(request, response);
				return;
			} else if (helperService.isUserInGroups(user,
					DAO.getIUMGroupsDisabled())) {
				// The credentials are verified before anything is enabled. When authentication
				// yields null, control falls through to the final chain.doFilter.
				Authentication auth = authenticationService.authenticate(uname,
						upass);
				if (auth == null) {
				} else {
					// A CurrentUser with a non-null user means the account was enabled. A null
					// user means the caller must wait, and noOfUsers carries the queue size.
					CurrentUser currentUser = helperService
							.enableUserFromGroup(uname, httpRequest);
					if (currentUser != null) {
						ApplicationUser theUser = currentUser.user;

						// 307 is used instead of 302 so the client repeats the same method and
						// body (the original login POST) against the same URI, which now finds the
						// user enabled.
						if (theUser != null) {
							// redirect to itself
							resp.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT); // 307
																						// and
																						// not
																						// 302!
							resp.setHeader("Location",
									httpRequest.getRequestURI());
							// Writing the empty body commits the redirect, and the return keeps
							// the chain from also processing the request.
							resp.getWriter().write("");
							return;
						} else {
							// display the queue
							renderQueueVM(currentUser.noOfUsers, httpRequest,
									resp);

							// The queue page is the whole response, so the chain is deliberately
							// not continued.
							return;
						}
					}
				}
			}
		}

		chain.doFilter(request, response);

	}

	/**
	 * Sends the posted form values back to the queue template so the page can resubmit the login.
	 * The values are j_username, j_password and os_destination, and each is null when the request
	 * lacks that parameter, as with header-based logins. The template also gets the configured
	 * duration and the queue size.
	 */
	private void renderQueueVM(int noOfUsers, HttpServletRequest request,
			HttpServletResponse response) throws IOException {

		String user = request.getParameter("j_username");
		String pass = request.getParameter("j_password");
		String dest = request.getParameter("os_destination");

		Map<String, Object> context = new HashMap<String, Object>();
		context.put("user", user);
		context.put("pass", pass);
		context.put("dest", dest);
		context.put("duration", DAO.getDuration());
		context.put("queueSize", noOfUsers);
		// The content type and charset must be set before getWriter is called, or the writer will
		// not use UTF-8.
		response.setContentType("text/html;charset=utf-8");
		renderer.render("templates/queue_IUM.vm", context,
				response.getWriter());
	}
}
