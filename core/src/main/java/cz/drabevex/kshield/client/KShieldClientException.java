/*
 * Checked exception through which the client reports request, transport and server failures,
 * optionally wrapping the underlying cause.
 */
package cz.drabevex.kshield.client;

public class KShieldClientException extends Exception {
    private static final long serialVersionUID = -1179801532530578180L;

    public KShieldClientException(Throwable cause) {
        // Reuses the cause's message so the wrapper reads like the original error.
        this(cause.getMessage(), cause);
    }

    public KShieldClientException(String message, Throwable cause) {
        super(message, cause);
    }

    public KShieldClientException(String message) {
        super(message);
    }
}
