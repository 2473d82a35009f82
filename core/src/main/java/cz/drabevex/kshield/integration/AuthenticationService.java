package cz.drabevex.kshield.integration;

import cz.drabevex.kshield.client.KShieldClientException;
import cz.drabevex.kshield.client.UserInfo;

/**
 * Finds the user logged in at an IP address from the SSO server.
 *
 */
public interface AuthenticationService {

	/**
	 * In SimpleAuthenticationServiceImpl, init builds the client that the other calls use, so call
	 * it after the setters.
	 */
	void init();

	void destroy();

	/**
	 * Asks the server once; a server that cannot be used raises the exception.
	 */
	void checkService() throws KShieldClientException;

	/**
	 * @return the user at ipAddr, or null when there is none or the server fails
	 */
	UserInfo createUserInfo(String ipAddr);
}
