package cz.drabevex.kshield.client;

import java.io.Serializable;
import java.util.EnumSet;
import java.util.Map;

/**
 * The user logged in at an IP address, as the SSO server reports it.
 */
public class UserInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    /** How the user signed in to the server; UNKNOWN stands for a kind the decoder does not know. */
    public enum AuthType {
        PASSWORD, KERBEROS, CERTIFICATE, UNKNOWN
    }

    /**
     * Every kind but UNKNOWN, so a sign-in whose kind the decoder did not recognise falls outside
     * this set.
     */
    public static final EnumSet<AuthType> DEFAULT_ALLOWED_AUTH_TYPES = EnumSet.complementOf(EnumSet.of(AuthType.UNKNOWN));

    private final String userID;
    private final AuthType authType;
    private final String ipAddress;
    private final Map<String, String> attributes;
    /**
     * Not final and not set by the constructor; while it is null, getUsername gives the user ID.
     */
    private String usernameAttribute;

    public UserInfo(String userID, AuthType authType, String ipAddress, Map<String, String> attributes) {
        this.userID = userID;
        this.authType = authType;
        this.ipAddress = ipAddress;
        this.attributes = attributes;
    }

    public String getUserID() {
        return userID;
    }

    public AuthType getAuthType() {
        return authType;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setUsernameAttribute(String usernameAttribute) {
        this.usernameAttribute = usernameAttribute;
    }

    /**
     * The value of the username attribute when one is set, else the user ID.
     */
    public String getUsername() {
        // If the attribute is set but missing from the attributes, this gives null rather than
        // falling back to the user ID.
        return usernameAttribute != null ? attributes.get(usernameAttribute) : userID;
    }
}
