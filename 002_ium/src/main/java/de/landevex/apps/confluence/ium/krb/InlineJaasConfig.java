package de.landevex.apps.confluence.ium.krb;

import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

/**
 * JAAS configuration built in code: entry "ium-kerberos-server" logs the computer account in with
 * the JDK's Kerberos module as an acceptor (key stored in the subject, no prompt, no ticket cache).
 */
public class InlineJaasConfig extends Configuration {
    public static final String ENTRY = "ium-kerberos-server";

    @Override
    public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
        if (!ENTRY.equals(name)) {
            return null;
        }
        Map<String, String> options = Map.of(
                "storeKey", "true",
                "isInitiator", "false",
                "useTicketCache", "false",
                "doNotPrompt", "false",
                "refreshKrb5Config", "true");
        return new AppConfigurationEntry[]{new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
                AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
    }
}
