/*
 * Wraps one KShieldClient built from a URL, an optional API key and an optional username
 * attribute. The setters must run before init(), because init() reads their values into the
 * client, and destroy() drops the client. A lookup that finds a user also stores it in
 * KShieldContext for the current thread. Client errors are logged and turned into null.
 */
package cz.drabevex.kshield.integration;

import cz.drabevex.kshield.client.KShieldClient;
import cz.drabevex.kshield.client.KShieldClientException;
import cz.drabevex.kshield.client.UserInfo;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * AuthenticationService over one SSO server.
 *
 */
public class SimpleAuthenticationServiceImpl implements AuthenticationService {

	private final String url;
	private String apiKey;
	private String usernameAttribute;

	/**
	 * The client is null until init() and again after destroy(); every lookup and checkService
	 * goes through it.
	 */
	protected KShieldClient client;

	public SimpleAuthenticationServiceImpl(String url) {
		this.url = url;
	}

	public void init() {
		if (usernameAttribute != null) {
			client = new KShieldClient(url, apiKey, null, usernameAttribute);
		} else {
			client = new KShieldClient(url, apiKey, null);
		}
	}

	public void destroy() {
		client = null;
	}

	public void checkService() throws KShieldClientException {
		// the answer does not matter, only that the server gives one
		client.getUserByIP("127.0.0.1");
	}

	/**
	 * A null answer leaves KShieldContext untouched, so a user stored earlier on the same thread
	 * stays there until KShieldContext.closeKShieldSession runs.
	 */
	public UserInfo createUserInfo(String ipAddr) {
		try {
			final UserInfo userInfo = client.getUserByIP(ipAddr, usernameAttribute);
			if (userInfo != null) {
				KShieldContext.setUserInfo(userInfo);
			}
			return userInfo;
		} catch (KShieldClientException e) {
			log.error("SSO server request failed", e);
			return null;
		}
	}

	// spring
	public void setApiKey(String apiKey) {
		this.apiKey = apiKey;
	}

	public void setUsernameAttribute(String usernameAttribute) {
		this.usernameAttribute = usernameAttribute;
	}

	private static final Log log = LogFactory.getLog(SimpleAuthenticationServiceImpl.class);
}
