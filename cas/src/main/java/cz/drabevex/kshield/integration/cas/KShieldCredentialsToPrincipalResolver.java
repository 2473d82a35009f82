/*
 * Turns authenticated KShieldCredentials into a CAS principal id by reading back the principal
 * that KShieldAuthenticationHandler stored in them.
 */
package cz.drabevex.kshield.integration.cas;

import org.jasig.cas.authentication.principal.AbstractPersonDirectoryCredentialsToPrincipalResolver;
import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.Principal;

/**
 * Construct principal from UserInfo.
 * 
 */
public class KShieldCredentialsToPrincipalResolver extends
        AbstractPersonDirectoryCredentialsToPrincipalResolver {

	/**
	 * Requires the handler to have succeeded first; if the principal is still null, getId throws
	 * NullPointerException.
	 */
	@Override
	protected String extractPrincipalId(Credentials credentials) {
		final KShieldCredentials kShieldCredentials = (KShieldCredentials) credentials;
		final Principal principal = kShieldCredentials.getPrincipal();
		return principal.getId();
	}

	@Override
	public boolean supports(Credentials credentials) {
        return credentials != null
        && KShieldCredentials.class.equals(credentials.getClass());
    }
	
}
