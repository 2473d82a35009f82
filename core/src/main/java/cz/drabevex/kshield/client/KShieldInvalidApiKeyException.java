/*
 * Thrown when the server answers HTTP 403; it carries a fixed message that does not include the
 * key.
 */
package cz.drabevex.kshield.client;

public class KShieldInvalidApiKeyException extends KShieldClientException {
    private static final long serialVersionUID = 2424589602622268818L;

    public KShieldInvalidApiKeyException(String apiKey) {
        super("Provided API Key was rejected by KeyShield SSO Server");
    }
}
