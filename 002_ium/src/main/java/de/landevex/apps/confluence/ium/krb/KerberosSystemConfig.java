/*
 * Copies the configured Kerberos realm and KDC into JVM-wide system properties, which affect every
 * Kerberos use in the process.
 */
package de.landevex.apps.confluence.ium.krb;

import de.landevex.apps.confluence.ium.config.DAO;

public final class KerberosSystemConfig {
    private KerberosSystemConfig() {}

    public static void configure() {
        System.setProperty("java.security.krb5.realm", DAO.getKbrRealm());
        System.setProperty("java.security.krb5.kdc", DAO.getKbrKDC());
    }
}
