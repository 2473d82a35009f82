package cz.drabevex.kshield.integration;

import javax.servlet.http.HttpServletRequest;

/**
 * AuthenticationService that signs in servlet requests.
 *
 */
public interface ServletAuthenticationService extends AuthenticationService {

	/**
	 * @return true when the request was authenticated
	 */
	boolean authenticate(HttpServletRequest request);
}
