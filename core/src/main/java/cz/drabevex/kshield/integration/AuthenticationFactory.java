package cz.drabevex.kshield.integration;

import cz.drabevex.kshield.client.UserInfo;

/**
 * Creates the host's authentication object for a user found by the SSO server.
 *
 */
public interface AuthenticationFactory<T> {

	/**
	 * Builds T from the user the server reported at the request's IP.
	 */
	T createAuthenication(UserInfo userInfo);
}
