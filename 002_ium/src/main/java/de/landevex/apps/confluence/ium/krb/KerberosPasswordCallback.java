/*
 * Passed to the Kerberos login so it can fetch credentials: handle supplies the stored account for
 * the name prompt and the stored password for the password prompt, and refuses any other callback.
 */
package de.landevex.apps.confluence.ium.krb;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/** Answers the Kerberos login module with the computer account and its password. */
public class KerberosPasswordCallback implements CallbackHandler {
    private final String account;
    private final String password;

    public KerberosPasswordCallback(String account, String password) {
        this.account = account;
        this.password = password;
    }

    @Override
    public void handle(Callback[] callbacks) throws UnsupportedCallbackException {
        for (Callback callback : callbacks) {
            if (callback instanceof NameCallback nameCallback) {
                nameCallback.setName(account);
            } else if (callback instanceof PasswordCallback passwordCallback) {
                // A null password is sent as an empty array instead of failing with a
                // NullPointerException.
                passwordCallback.setPassword(password == null ? new char[0] : password.toCharArray());
            } else {
                // Any other callback type stops the handling with this exception.
                throw new UnsupportedCallbackException(callback);
            }
        }
    }
}
