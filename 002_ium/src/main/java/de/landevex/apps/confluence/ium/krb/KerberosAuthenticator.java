package de.landevex.apps.confluence.ium.krb;

import java.security.PrivilegedExceptionAction;
import java.util.Base64;

import javax.security.auth.Subject;
import javax.security.auth.login.LoginContext;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSManager;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Service class, responsible for processing the Kerberos ticket information
 * using the computer account credentials
 */
public class KerberosAuthenticator {

    private static final Logger LOG = LoggerFactory.getLogger(KerberosAuthenticator.class);
    private final Subject subject;

    /**
     * Log in with the given computer account and password
     */
    public KerberosAuthenticator(String computerAccount, String password) throws Exception {
        // 1. Configure Java system-wide Kerberos settings
        KerberosSystemConfig.configure();

        // 2. Authenticate using LoginContext
        LoginContext loginContext = new LoginContext(
                "ium-kerberos-server",
                null,
                new KerberosPasswordCallback(computerAccount, password),
                new InlineJaasConfig()
        );
        loginContext.login();

        // Get the authenticated subject
        subject = loginContext.getSubject();
    }

    /**
     * The authentication method accepts the "Negotiate <token>" payload
     * from the "Authorization" header
     */
    public String authenticate(String authorizationHeader) throws Exception {
        // Sample header: Authorization: Negotiate aklsdjlksdf30923890lsdfsjlkdf
        // After the header: "Negotiate " comes the token
        if (authorizationHeader != null && authorizationHeader.startsWith("Negotiate ")) {
            byte[] token = Base64.getDecoder().decode(authorizationHeader.substring("Negotiate ".length()));
            return Subject.doAs(subject, (PrivilegedExceptionAction<String>) () -> {
                GSSManager mgr = GSSManager.getInstance();

                // Create a GSSContext for the server
                GSSContext context = mgr.createContext((GSSCredential) null); // null = use default server credentials

                try {
                    // Accept the security context using the incoming token
                    context.acceptSecContext(token, 0, token.length);

                    // Extract the username
                    return context.getSrcName().toString();
                } finally {
                    context.dispose();
                }
            });
        } else {
            return null;
        }
    }
}
