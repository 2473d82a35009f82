/*
 * Asks an SSO server over HTTP which user is signed in at a given IP address and returns the
 * decoded UserInfo. The constructors turn the base URL, API key and requested attributes into
 * ready-made query parts. getUserByIP builds the request URI from them, sends a GET through the
 * held HttpClient and passes the response to createUserInfo, which checks status, authentication
 * type and the echoed IP. The deprecated static helpers build a one-off client per call, shut its
 * connections down afterwards and turn failures into null. The allowed authentication types are
 * per-instance state that may be changed after construction.
 */
package cz.drabevex.kshield.client;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.EnumSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;

/**
 * The (short) main KeyShield SSO Client API.
 * <p>
 * Please note, that single instance of this client can be
 * associated with single KeyShield SSO Server and single API Key.
 * </p>
 *
 */
public class KShieldClient {
    private static final String JSON_USER_BY_IP_CMD = "/json/userByIP/";

    /**
     * Only scheme, host, port and path of this URI are used, so any query or fragment in it is
     * dropped from requests.
     */
    private final URI url;
    /**
     * As set by the public constructors it holds the whole query part, e.g. key=abc, or null when
     * no key was given, so it can be appended as is and matched for masking in the log.
     */
    private final String apiKey;
    private final HttpClient httpclient;
    /**
     * Ready query part such as attributes=x-guid,cn, or null when the one-argument constructor is
     * used.
     */
    private final String attributes;

    public KShieldClient(String url) {
        this(createURI(url), null, null, null);
    }

    public KShieldClient(String url, HttpClient httpclient, String... attrs) {
        this(createURI(url), null, httpclient, createAttrsParam(attrs));
    }

    public KShieldClient(String url, String apiKey, HttpClient httpclient, String... attrs) {
        this(createURI(url), createKeyParam(apiKey), httpclient, createAttrsParam(attrs));
    }

    /**
     * Every other constructor funnels here with the query parts already built; a supplied client
     * is used as is.
     */
    protected KShieldClient(URI url, String apiKey, HttpClient httpclient, String attrs) {
        if (httpclient == null) {
            // pooled, as one client serves every request thread
            this.httpclient = new DefaultHttpClient(new PoolingClientConnectionManager());
        } else {
            this.httpclient = httpclient;
        }
        this.url = url;
        this.apiKey = apiKey;
        this.attributes = attrs;
    }

    /**
     * Method getUserByIP.
     *
     * @param remoteIP the remote IP address to query KShield for.
     * @return UserInfo the UserInfo object, or null if none is found.
     * @throws KShieldClientException
     */
    public UserInfo getUserByIP(String remoteIP) throws KShieldClientException {
        return getUserByIP(remoteIP, null);
    }

    /**
     * Method getUserByIP.
     * @param remoteIP the remote IP address to query KShield for.
     * @param usernameAttribute the attribute to use as the username
     * @return UserInfo the UserInfo object, or null if none is found.
     * @throws KShieldClientException
     */
    public UserInfo getUserByIP(String remoteIP, String usernameAttribute) throws KShieldClientException {
        try {
            String scheme = this.url.getScheme();
            String host = this.url.getHost();
            String path = this.url.getPath();
            int port = this.url.getPort();

            // The request path is the base path plus /json/userByIP/ plus the IP, so a base path
            // /sso gives /sso/json/userByIP/ followed by the address, with a query such as
            // attributes=x-guid&key=abc.
            URI uri = URIUtils.createURI(scheme, host, port, path + JSON_USER_BY_IP_CMD + remoteIP,
                    createParams(this.attributes, this.apiKey), null);

            // the API key is masked so that it never reaches the log
            if (log.isDebugEnabled())
                log.debug("Querying KShield: "
                        + (this.apiKey != null ? uri.toString().replace(this.apiKey, "key=***") : uri.toString()));

            HttpGet httpget = new HttpGet(uri);
            HttpResponse response = httpclient.execute(httpget);
            HttpEntity entity = response.getEntity();
            if (entity == null || response.getStatusLine() == null) {
                log.warn("Missing HttpResponse entity");
                throw new KShieldClientException("Missing HttpResponse entity");
            }
            int httpStatus = response.getStatusLine().getStatusCode();

            return createUserInfo(remoteIP, usernameAttribute, entity, httpStatus);
        } catch (URISyntaxException e) {
            throw new KShieldClientException("Invalid KeyShield SSO Server request URL", e);
        } catch (ClientProtocolException e) {
            throw new KShieldClientException(e);
        } catch (IllegalStateException e) {
            throw new KShieldClientException(e);
        } catch (IOException e) {
            throw new KShieldClientException(e);
        }
    }

    /**
     * The body is decoded before the status is checked, and only 403 is treated specially; any
     * other status is judged by the decoded user. A missing user ID or an authentication type
     * outside allowedAuthTypes gives null, meaning nobody is signed in. An answer for a different
     * IP than the one asked for, compared as exact strings, is an error.
     */
    private UserInfo createUserInfo(String remoteIP, String usernameAttribute, HttpEntity entity,
            int httpStatus) throws KShieldClientException, IOException {
        UserInfo userInfo = UserInfoJsonDecoder.decodeFromStream(entity.getContent());
        if (log.isDebugEnabled())
            log.debug("KShield response: " + userInfo.getUserID() + ", authType: " + userInfo.getAuthType()
                    + ", ipAddress: " + userInfo.getIpAddress());

        if (httpStatus == HttpStatus.SC_FORBIDDEN) {
            throw new KShieldInvalidApiKeyException(this.apiKey);
        }
        if (userInfo.getUserID() == null || !allowedAuthTypes.contains(userInfo.getAuthType())) {
            return null;
        }
        if (!remoteIP.equals(userInfo.getIpAddress())) {
            throw new KShieldInvalidRemoteIpException(remoteIP, userInfo.getIpAddress());
        }
        userInfo.setUsernameAttribute(usernameAttribute);
        if (log.isDebugEnabled())
            log.debug("Authenticated username: " + userInfo.getUsername());
        return userInfo;
    }

    /** Convenience methods below can be used directly */

    /** @deprecated use instance methods of KShieldClient */
    @Deprecated
    public static UserInfo getUserByIP(String url, String remoteIP, String usernameAttribute) {
        return getUserByIP(url, null, remoteIP, usernameAttribute);
    }

    /** @deprecated use instance methods of KShieldClient */
    @Deprecated
    public static UserInfo getUserByIP(String url, String apiKey, String remoteIP, String usernameAttribute) {
        // A null or empty IP returns before any client is built. Otherwise a client with its own
        // pooled connection manager serves this call. A given username attribute is also requested
        // from the server. Client errors, including a rejected key or a mismatched IP, and a null,
        // empty or malformed URL are logged and become null, so none of them are thrown to the
        // caller.
        if (remoteIP == null || remoteIP.isEmpty()) return null;

        try {
            KShieldClient client;
            if (usernameAttribute != null) {
                client = new KShieldClient(url, apiKey, null, usernameAttribute);
            } else {
                // Even without attribute arguments the query carries attributes=x-guid, since
                // createAttrsParam always adds it.
                client = new KShieldClient(url, apiKey, null);
            }
            try {
                return client.getUserByIP(remoteIP, usernameAttribute);
            } finally {
                // the client serves this one call, so its connections are closed with it
                client.httpclient.getConnectionManager().shutdown();
            }
        } catch (KShieldClientException e) {
            log.error("client error", e);
            return null;
        } catch (IllegalArgumentException e) {
            log.error("Invalid or empty KeyShield SSO Server URL", e);
            return null;
        }
    }

    /** @deprecated use instance methods of KShieldClient */
    @Deprecated
    public static String getUsernameByIP(String url, String remoteIP) {
        // Defaults the username attribute to cn.
        return getUsernameByIP(url, remoteIP, "cn");
    }

    /** @deprecated use instance methods of KShieldClient */
    @Deprecated
    public static String getUsernameByIP(String url, String remoteIP, String usernameAttribute) {
        UserInfo userInfo = getUserByIP(url, remoteIP, usernameAttribute);
        if (userInfo != null) {
            return userInfo.getUsername();
        }
        return null;
    }

    /**
     * Starts as UserInfo.DEFAULT_ALLOWED_AUTH_TYPES. The getter returns the stored set itself, so
     * changes made through it reach that set, which is the shared default unless another set was
     * assigned.
     */
    private EnumSet<UserInfo.AuthType> allowedAuthTypes = UserInfo.DEFAULT_ALLOWED_AUTH_TYPES;

    public EnumSet<UserInfo.AuthType> getAllowedAuthTypes() {
        return allowedAuthTypes;
    }

    /**
     * Null restores the default; a given set is stored without copying.
     */
    public void setAllowedAuthTypes(EnumSet<UserInfo.AuthType> allowAuthTypes) {
        if (allowAuthTypes != null) {
            this.allowedAuthTypes = allowAuthTypes;
        } else {
            this.allowedAuthTypes = UserInfo.DEFAULT_ALLOWED_AUTH_TYPES;
        }
    }

    private static final Log log = LogFactory.getLog(KShieldClient.class);

    /**
     * Null or empty gives IllegalArgumentException here, and URI.create raises the same for
     * malformed syntax, which the static helpers catch.
     */
    private static URI createURI(String url) {
        if (url == null || url.isEmpty()) {
            throw new IllegalArgumentException("Missing or empty url parameter");
        }
        return URI.create(url);
    }

    /**
     * Always requests x-guid first and drops any further x-guid in any letter case; e.g.
     * {"cn","X-GUID","mail"} gives attributes=x-guid,cn,mail. The capacity is only a sizing guess.
     */
    private static String createAttrsParam(String[] attrs) {
        StringBuilder buf = new StringBuilder((attrs != null) ? (attrs.length + 1) * 10 : 30);
        buf.append("attributes=");
        buf.append("x-guid");

        if (attrs != null && attrs.length > 0) {
            for (String attr : attrs) {
                if (!"x-guid".equalsIgnoreCase(attr)) {
                    buf.append(',').append(attr);
                }
            }
        }
        return buf.toString();
    }

    /**
     * A null or empty key yields null, so createParams leaves it out.
     */
    private static String createKeyParam(String apiKey) {
        if (apiKey == null || apiKey.isEmpty()) return null;
        return "key=" + apiKey;
    }

    /**
     * Joins the non-empty parts with '&': attributes=x-guid and null give attributes=x-guid, and
     * two nulls give an empty string.
     */
    private static String createParams(String... params) {
        if (params != null && params.length > 0) {
            StringBuilder buf = new StringBuilder(200);

            for (String param : params) {
                if (param == null || param.isEmpty()) continue;

                if (buf.length() > 0) {
                    buf.append('&');
                }
                buf.append(param);
            }
            return buf.toString();
        }
        return null;
    }
}
