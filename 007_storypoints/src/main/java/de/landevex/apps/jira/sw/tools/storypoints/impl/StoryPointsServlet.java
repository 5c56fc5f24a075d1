/*
 * Serves a plugin admin page for system administrators only, where a number-type custom field is
 * chosen and a side license is entered. Both GET and POST first send anyone who is not a system
 * admin to the login page. Then, unless the request has an "sl" parameter, they show a license
 * error page when ConditionEvaluatorImpl reports no valid license and the stored side license is
 * empty. POST also saves both form values through DAO, caches them in instance fields and calls
 * ConditionEvaluatorImpl.setSideLicense before rendering the admin template.
 */
package de.landevex.apps.jira.sw.tools.storypoints.impl;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.customfields.manager.OptionsManager;
import com.atlassian.jira.issue.fields.CustomField;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.I18nHelper;
import com.atlassian.plugin.spring.scanner.annotation.component.Scanned;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserKey;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;

import de.landevex.apps.jira.sw.tools.storypoints.conditions.ConditionEvaluatorImpl;
import de.landevex.apps.jira.sw.tools.storypoints.data.DAO;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Scanned
public class StoryPointsServlet extends HttpServlet {

	private static final long serialVersionUID = 7904839191158217967L;
	private static final Logger log = LoggerFactory.getLogger(StoryPointsServlet.class);
	
	@ComponentImport
	private final UserManager userManager;
	@ComponentImport
	private final LoginUriProvider loginUriProvider;
	@ComponentImport
	private final TemplateRenderer renderer;
	@ComponentImport
	private final CustomFieldManager customFieldManager;
	@ComponentImport
	private final OptionsManager optionsManager;
	/**
	 * Both cached fields live on the servlet instance, so every request this servlet handles
	 * shares them; the getters refill them from DAO while they are null or empty.
	 */
	private String customFieldReference;
	private String sideLicense;

	@Inject
	public StoryPointsServlet(UserManager userManager, LoginUriProvider loginUriProvider,
							  TemplateRenderer renderer, CustomFieldManager customFieldManager, OptionsManager optionsManager) {
		this.userManager = userManager;
		this.loginUriProvider = loginUriProvider;
		this.renderer = renderer;
		this.customFieldManager = customFieldManager;
		this.optionsManager = optionsManager;
	}
	
	@Override
	protected void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		UserKey userKey = userManager.getRemoteUserKey(request);
		if (userKey == null || !userManager.isSystemAdmin(userKey)) {
			redirectToLogin(request, response);
			return;
		}
		
		// Only the presence of "sl" counts and its value is ignored, so "?sl" and "?sl=0" both
		// skip the license gate below.
		boolean showSideLicense = request.getParameter("sl") != null;

		if (!showSideLicense) {
			if (!ConditionEvaluatorImpl.isLicenseValid() && "".equals(DAO.getSideLicense())) {
				renderLicenseErrorVM(response);
				return;
			}
		}
		
		String save = request.getParameter("Save");
		// The submitted button value must match the localized word for save in the current user's
		// language. If that lookup fails, the expected value is empty, so only an empty Save
		// parameter would match.
		if (getI18nSave().equals(save)) {
			String customFieldReference = request.getParameter("customFieldReference");
			// Each value goes to DAO and to the cached field, so the page rendered below shows it
			// without a reload; an absent parameter caches null, and the getter then falls back to
			// whatever DAO returns.
			DAO.updateCustomFieldReference(customFieldReference);
			setCustomFieldReference(customFieldReference);
			String sideLicense = request.getParameter("sideLicense");
			DAO.updateSideLicense(sideLicense);
			setSideLicense(sideLicense);
			ConditionEvaluatorImpl.setSideLicense();
		}

		// showSideLicense is passed as false here, whatever the sl parameter was.
		renderAdminVM(response, false);
	}

	@Override
	protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		UserKey userKey = userManager.getRemoteUserKey(request);
		if (userKey == null || !userManager.isSystemAdmin(userKey)) {
			redirectToLogin(request, response);
			return;
		}

		boolean showSideLicense = request.getParameter("sl") != null;

		if (!showSideLicense) {
			if (!ConditionEvaluatorImpl.isLicenseValid() && "".equals(DAO.getSideLicense())) {
				renderLicenseErrorVM(response);
				return;
			}
		}

		renderAdminVM(response, showSideLicense);
	}

	/**
	 * Matches on the simple class name of each field's type, keyed by field id; if no field
	 * matches, the template gets an empty map.
	 */
	private Map<String, CustomField> getAvailableCFasOptions() {

		List<CustomField> allFields = customFieldManager.getCustomFieldObjects();
		Map<String, CustomField> ourCustomFields =  new HashMap<>();

		for (CustomField cf : allFields) {
			if ("NumberCFType".equals(cf.getCustomFieldType().getClass().getSimpleName())) {
				ourCustomFields.put(cf.getId(), cf);
			}
		}

		return ourCustomFields;
    }

	private void renderAdminVM(HttpServletResponse response, boolean showSideLicense) throws IOException {

		Map<String, Object> context = new HashMap<String, Object>();
		context.put("customFieldReference", getCustomFieldReference());
		context.put("sideLicense", getSideLicense());
		context.put("showSideLicense", showSideLicense);
		context.put("CFOptions", getAvailableCFasOptions());

		// The charset must be set before getWriter is called, or the writer would not encode as
		// UTF-8.
		response.setContentType("text/html;charset=utf-8");
		renderer.render("templates/admin.vm", context, response.getWriter());
	}
	
	private void renderLicenseErrorVM(HttpServletResponse response) throws IOException {
		Map<String, Object> context = new HashMap<String, Object>();

		response.setContentType("text/html;charset=utf-8");
		renderer.render("templates/checklicense.vm", context, response.getWriter());
	}
	
	/**
	 * The full current URL, query included, is handed over as the return target, so after login
	 * the user lands on this page with the same parameters.
	 */
	private void redirectToLogin(HttpServletRequest request, HttpServletResponse response) throws IOException {
		response.sendRedirect(loginUriProvider.getLoginUri(getUri(request)).toASCIIString());
	}

	private URI getUri(HttpServletRequest request) {
		// getRequestURL returns a new StringBuffer on each call, so appending the query here
		// leaves the request untouched.
		StringBuffer builder = request.getRequestURL();
		if (request.getQueryString() != null) {
			builder.append("?");
			builder.append(request.getQueryString());
		}
		return URI.create(builder.toString());
	}

	private void setCustomFieldReference(String customFieldReference) {
		this.customFieldReference = customFieldReference;
	}

	public String getCustomFieldReference() {
		// An empty stored value is never cached: each call fetches it from DAO again until a
		// non-empty value turns up.
		if (customFieldReference == null || customFieldReference.isEmpty()) {
			customFieldReference = DAO.getCustomFieldReference();
		}
		return customFieldReference;
	}

	/**
	 * @return the sideLicense
	 */
	public String getSideLicense() {
		// Same lazy reload as getCustomFieldReference: null or empty means ask DAO again on every
		// call.
		if (sideLicense == null || sideLicense.isEmpty()) {
			sideLicense = DAO.getSideLicense();
		}
		return sideLicense;
	}

	/**
	 * @param sideLicense the sideLicense to set
	 */
	public void setSideLicense(String sideLicense) {
		this.sideLicense = sideLicense;
	}

	/**
	 * Looks up "common.words.save" in the remote user's language. Any failure yields an empty
	 * string instead of an exception, including a null user key when nobody is logged in.
	 */
	private String getI18nSave() {
		try {
			String userKey = userManager.getRemoteUserKey().getStringValue();
			ApplicationUser user = ComponentAccessor.getUserManager().getUserByKey(userKey);
			I18nHelper instance = ComponentAccessor.getI18nHelperFactory().getInstance(user);
			return instance.getText("common.words.save");
		} catch (Exception e) {
			return "";
		}

	}
}
