/*
 * Raised for an answer body that the JSON parser cannot read; it carries only a message.
 */
package cz.drabevex.kshield.client;

public class KShieldParserException extends KShieldClientException {
    private static final long serialVersionUID = 1L;

    public KShieldParserException(String message) {
        super(message);
    }
}
