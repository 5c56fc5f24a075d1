package de.landevex.apps.confluence.ium.side;

import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.user.UserManager;

import de.landevex.apps.confluence.ium.config.DAO;

import java.util.HashMap;
import java.util.Map;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.springframework.stereotype.Component;

@Path("/saml-security-notice")
@Component
public class SAMLSecurityNoticeResource {

    @ComponentImport
    private final UserManager userManager;

    public SAMLSecurityNoticeResource(final UserManager userManager) {
        this.userManager = userManager;
    }

    /**
     * Generates a JSON response indicating whether the security notice banner should be displayed.
     * The banner is shown only to administrators, when a <code>SAML</code> IdP is configured
     * and either no certificate is set or signature validation is disabled.
     *
     * @return a response whose "show" property tells whether to display the banner
     */
    @GET
    @Path("/status")
    @Produces({ MediaType.APPLICATION_JSON })
    public Response getStatus() {
        final Map<String, Object> map = new HashMap<>();
        // The admin check runs first, so non-admins never trigger the configuration reads; "show"
        // is always present, true or false.
        map.put("show", isUserAdmin() && isNoticeNeeded());
        return Response.ok(map).build();
    }

    private static boolean isNoticeNeeded() {
        // Without a configured IdP no SAML login takes place, so the certificate and validation
        // settings don't matter.
        if (DAO.getSamlIdp().isEmpty()) {
            return false;
        }
        return DAO.getSamlCertificate().isEmpty() || !DAO.getSamlValidateSignature();
    }

    private boolean isUserAdmin() {
        final ConfluenceUser user = AuthenticatedUserThreadLocal.get();
        // Anonymous requests have no user and get false; admin means membership in
        // "confluence-administrators" only.
        return user != null && userManager.isUserInGroup(user.getKey(), "confluence-administrators");
    }
}
