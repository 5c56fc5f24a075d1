/*
 * Sends Kerberos, NTLM and SAML sign-in requests built by SsoTokens to one host started for the
 * class, then checks whether the user named in them ends up in the seat group. Before each test,
 * settings resets the seat and waiting groups, a queue size of 10, an inactivity duration, the
 * Kerberos account, realm and KDC, and the SAML IdP and mapping with signature checking off. A
 * temporary directory holds KDC files and IdP keystores and is removed in stop. The HTTP client
 * never follows redirects, so SAML tests read the 302 and its Location themselves.
 */
package de.landevex.apps.confluence.ium;

import com.atlassian.confluence.user.UserAccessor;

import de.landevex.apps.confluence.ium.config.DAO;
import de.landevex.apps.confluence.ium.model.NavUserDTO;
import de.landevex.apps.confluence.ium.repository.NavUserRepository;
import de.landevex.apps.confluence.ium.util.IUMHelperCacheService;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.HostFixture;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Date;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Single sign-on through the host: Kerberos, NTLM and SAML hand a waiting user a seat, or the queue page. */
class IumSignInTest {
    static HostFixture host;
    static Path dir;
    /**
     * Redirects are not followed, so a test sees the status and Location of the first response.
     */
    static final HttpClient HTTP = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("ium-sso");
        // The process id in the schema name keeps concurrent runs apart; the seed file supplies
        // users such as kuser, nuser and suser.
        host = HostFixture.schema("ium_sso_test_" + ProcessHandle.current().pid()).seed("classpath:ium-sso-seed.json")
                .setting("ao.prefix", "AO_DD5258").setting("scan", "de.landevex.apps.confluence.ium").start();
    }

    @AfterAll
    static void stop() throws Exception {
        // Runs before close because it uses the host's own database connection.
        host.host().getDatabase().jdbc().execute("DROP SCHEMA IF EXISTS " + host.host().getDatabase().getSchema() + " CASCADE");
        host.close();
        // Reverse order lists files before the directories that hold them, so each directory is
        // empty by the time it is deleted; failed deletes are ignored.
        try (var files = Files.walk(dir)) {
            files.sorted(java.util.Comparator.reverseOrder()).forEach(f -> f.toFile().delete());
        }
    }

    @BeforeEach
    void settings() {
        DAO.updateIUMGroup("confluence-users");
        DAO.updateIUMGroupDisabled("ium-waiting");
        DAO.updateQueueSize("10");
        DAO.updateInactivityDuration("60");
        // All of these Kerberos values are set for each test; one test clears the KDC to show that
        // an NTLM header then changes nothing.
        DAO.updateKbrComputerAccount("HTTP/127.0.0.1");
        DAO.updateKbrComputerPassword("service-secret");
        DAO.updateKbrRealm("IUM.TEST");
        DAO.updateKbrKDC("127.0.0.1");
        DAO.updateSamlIdp("http://127.0.0.1/idp");
        DAO.updateSamlMapping("saml2:NameID");
        // Signature checking is off by default; only the SAML servlet test turns it on.
        DAO.setValue(DAO.SAML_VALIDATE_SIGNATURE, "false");
        host.component(IUMHelperCacheService.class).removeAllCache();
    }

    /**
     * Sends one request with at most one extra header. A form body also sets the form content
     * type, and with no form the request has an empty body whatever the method.
     */
    static HttpResponse<String> call(String method, String path, String header, String value, String form) throws Exception {
        HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(host.baseUrl() + path));
        if (header != null) {
            b.header(header, value);
        }
        if (form != null) {
            b.header("Content-Type", "application/x-www-form-urlencoded");
        }
        return HTTP.send(b.method(method, form == null ? HttpRequest.BodyPublishers.noBody()
                : HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    static boolean seated(String user) {
        return host.component(UserAccessor.class).getGroupNamesForUserName(user).contains("confluence-users");
    }

    static String samlForm(String user, KeyStore.PrivateKeyEntry signer) throws Exception {
        // A null signer gives an unsigned response; the base64 text is URL-encoded because it
        // travels as a form field.
        return "SAMLResponse=" + URLEncoder.encode(SsoTokens.samlResponse(user, signer), StandardCharsets.UTF_8);
    }

    @Test
    void kerberosNegotiateTokenFromTheKdcSeatsTheWaitingUser() throws Exception {
        Process kdc = SsoTokens.startKdc(dir.resolve("kdc"), "IUM.TEST", "HTTP/127.0.0.1", "service-secret", "kuser", "user-secret");
        // startKdc returns null when the KDC programs or port 88 are missing, and the assumption
        // then skips the test instead of failing it.
        Assumptions.assumeTrue(kdc != null, "needs krb5-kdc and krb5-admin-server, and port 88 free");
        try {
            // These JVM-wide properties let the client-side Kerberos login in SsoTokens.negotiate
            // find the realm and the KDC.
            System.setProperty("java.security.krb5.realm", "IUM.TEST");
            System.setProperty("java.security.krb5.kdc", "127.0.0.1");
            assertFalse(seated("kuser"));
            HttpResponse<String> r = call("GET", "/plugins/menu", "Authorization",
                    SsoTokens.negotiate("kuser", "user-secret", "HTTP/127.0.0.1@IUM.TEST"), null);
            assertEquals(200, r.statusCode(), r.body());
            assertTrue(seated("kuser"));
        } finally {
            // Stops the KDC even if an assertion failed.
            kdc.destroy();
        }
    }

    @Test
    void ntlmType3HeaderSeatsTheWaitingUserOrShowsTheQueueWhenAllSeatsAreActive() throws Exception {
        HttpResponse<String> r = call("GET", "/plugins/menu", "Authorization", SsoTokens.ntlmType3("CORP", "nuser", "WS1"), null);
        assertEquals(200, r.statusCode());
        assertTrue(seated("nuser"));

        // With room for 1 and fresh access rows for admin, ena and nuser, every seat counts as
        // active, so none can be freed for disa.
        DAO.updateQueueSize("1"); // confluence-users is over its size, and its members were active just now
        NavUserRepository navUsers = host.component(NavUserRepository.class);
        for (String active : new String[]{"admin", "ena", "nuser"}) {
            NavUserDTO dto = new NavUserDTO();
            dto.setUserName(active);
            dto.setRequestCount(1L);
            dto.setLastAccessTime(new Date());
            dto.setCreationTime(new Date());
            navUsers.save(dto);
        }
        // The header names disa@corp; the queue page must be shown, disa must stay unseated and
        // ena must keep her seat.
        r = call("GET", "/plugins/menu", "Authorization", SsoTokens.ntlmType3("CORP", "disa@corp", "WS1"), null);
        assertTrue(r.body().contains("All Confluence seats are taken"), r.body());
        assertFalse(seated("disa"));
        assertTrue(seated("ena"));
    }

    @Test
    void withoutTheKerberosSettingsAnNtlmHeaderChangesNothing() throws Exception {
        // An empty KDC setting makes the NTLM request pass with 200 but seat no one.
        DAO.updateKbrKDC("");
        HttpResponse<String> r = call("GET", "/plugins/menu", "Authorization", SsoTokens.ntlmType3("CORP", "disa", "WS1"), null);
        assertEquals(200, r.statusCode());
        assertFalse(seated("disa"));
    }

    @Test
    void samlServletSeatsTheUserOnlyForAResponseSignedWithTheStoredCertificateWhenChecked() throws Exception {
        KeyStore.PrivateKeyEntry idp = SsoTokens.idpKey(Files.createTempDirectory(dir, "idp"));
        KeyStore.PrivateKeyEntry other = SsoTokens.idpKey(Files.createTempDirectory(dir, "other"));
        // Only the certificate of idp is stored. A response signed by other is refused with no
        // redirect, and an unsigned one leaves suser unseated.
        DAO.setValue(DAO.SAML_CERTIFICATE, SsoTokens.pem(idp));
        DAO.setValue(DAO.SAML_VALIDATE_SIGNATURE, "true");

        HttpResponse<String> r = call("POST", "/plugins/servlet/ium-saml", null, null, samlForm("suser", other));
        assertFalse(r.statusCode() == 302, r.body());
        assertFalse(seated("suser"));
        r = call("POST", "/plugins/servlet/ium-saml", null, null, samlForm("suser", null));
        assertFalse(seated("suser"));

        // A response signed with the stored key redirects to the configured IdP address and seats
        // suser.
        r = call("POST", "/plugins/servlet/ium-saml", null, null, samlForm("suser", idp));
        assertEquals(302, r.statusCode());
        assertEquals("http://127.0.0.1/idp", r.headers().firstValue("Location").orElse(""));
        assertTrue(seated("suser"));
    }

    @Test
    void samlFilterLetsTheConsumerCreateAnUnknownUserThenMovesThemToWaitingAndSeatsThem() throws Exception {
        // RelayState is the URL-encoded /plugins/menu and becomes the redirect target. newcomer is
        // not in the seed, yet ends up both seated and in ium-waiting.
        HttpResponse<String> r = call("POST", "/plugins/servlet/samlconsumer", null, null, samlForm("newcomer", null)
                + "&RelayState=%2Fplugins%2Fmenu");
        assertEquals(302, r.statusCode(), r.body());
        assertEquals("/plugins/menu", r.headers().firstValue("Location").orElse(""));
        assertTrue(seated("newcomer"));
        assertTrue(host.component(UserAccessor.class).getGroupNamesForUserName("newcomer").contains("ium-waiting"));
    }
}
