/*
 * Authenticates CAS login attempts by client IP alone: the IP carried in KShieldCredentials goes
 * to the AuthenticationService, and a returned UserInfo counts as success. On success the username
 * is written back into the credentials as a SimplePrincipal, which
 * KShieldCredentialsToPrincipalResolver later reads to name the CAS principal.
 */
package cz.drabevex.kshield.integration.cas;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationService;

import org.jasig.cas.authentication.handler.support.AbstractPreAndPostProcessingAuthenticationHandler;
import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.SimplePrincipal;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.Assert;

/**
 * Uses AuthenticationService service to authenticate request.
 *
 */
public class KShieldAuthenticationHandler extends
		AbstractPreAndPostProcessingAuthenticationHandler {

	private final AuthenticationService authenticationService;

	@Autowired
	public KShieldAuthenticationHandler(AuthenticationService authService) {
		Assert.notNull(authService,
				"Please provide KeyShield SSO Server authentication Service instance");
		this.authenticationService = authService;
	}

	/**
	 * The cast assumes supports has already accepted these credentials. A null UserInfo means no
	 * user is known for that IP, and the attempt fails.
	 */
	@Override
	protected final boolean doAuthentication(Credentials credentials) {
		final KShieldCredentials kShieldCredentials = (KShieldCredentials) credentials;
		final UserInfo userInfo = authenticationService.createUserInfo(kShieldCredentials.getIpAddr());
		final boolean result;
		if (userInfo != null) {
			kShieldCredentials.setPrincipal(new SimplePrincipal(userInfo.getUsername()));
			if (log.isDebugEnabled()) {
				log.debug("user " + userInfo.getUsername() + " is authenticated");
			}
			result = true;
		}
		else {
			if (log.isDebugEnabled()) {
				log.debug("no user for ip " + kShieldCredentials.getIpAddr());
			}
			result = false;
		}
		
		return result;
	}
	
	/**
	 * Matches the exact class only, so subclasses of KShieldCredentials are not accepted.
	 */
	@Override
    public boolean supports(Credentials credentials) {
        return credentials != null
        && KShieldCredentials.class.equals(credentials.getClass());
    }
	
}
