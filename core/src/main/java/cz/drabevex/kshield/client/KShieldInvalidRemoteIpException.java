/*
 * Raised when the server's answer is about another IP than the one asked for; the message carries
 * both addresses.
 */
package cz.drabevex.kshield.client;

public class KShieldInvalidRemoteIpException extends KShieldClientException {
    private static final long serialVersionUID = 1L;

    public KShieldInvalidRemoteIpException(String requestedIp, String answeredIp) {
        super("The SSO server answered for " + answeredIp + " instead of " + requestedIp);
    }
}
