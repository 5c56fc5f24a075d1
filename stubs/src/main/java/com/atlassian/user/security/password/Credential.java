// Stand-in for the host's API: only the members the plug-ins call.
package com.atlassian.user.security.password;

/** A password for a new user. */
public final class Credential {
    private final String credential;
    private final boolean encrypted;

    private Credential(String credential, boolean encrypted) {
        this.credential = credential;
        this.encrypted = encrypted;
    }

    public static Credential unencrypted(String password) {
        return new Credential(password, false);
    }

    public String getCredential() {
        return credential;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
}
