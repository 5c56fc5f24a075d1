package de.landevex.apps.confluence.ium.saml;

/**
 * Signals a <code>SAML</code> signature validation failure.
 */
public class SAMLSignatureValidationException extends RuntimeException {

    /**
     * @param message exception details
     */
    public SAMLSignatureValidationException(final String message) {
        // Unchecked, so callers need not declare it; it propagates until caught.
        super(message);
    }

}
