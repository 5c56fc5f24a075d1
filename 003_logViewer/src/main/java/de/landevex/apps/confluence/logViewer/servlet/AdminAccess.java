package de.landevex.apps.confluence.logViewer.servlet;

import com.atlassian.sal.api.user.UserManager;
import com.atlassian.sal.api.user.UserProfile;
import com.atlassian.sal.api.websudo.WebSudoManager;
import com.atlassian.sal.api.websudo.WebSudoSessionException;

import javax.servlet.http.HttpServletRequest;

/**
 * The check the part's servlets make, for its REST resources: an administrator in a secure
 * administrator session (WebSudo). The resources answer any other caller 403.
 */
final class AdminAccess {

	private AdminAccess() {
	}

	static boolean isWebSudoAdmin(WebSudoManager webSudoManager, UserManager userManager, HttpServletRequest req) {
		try {
			webSudoManager.willExecuteWebSudoRequest(req);
		} catch (WebSudoSessionException e) {
			return false;
		}
		UserProfile user = userManager.getRemoteUser(req);
		return user != null && userManager.isAdmin(user.getUserKey());
	}
}
