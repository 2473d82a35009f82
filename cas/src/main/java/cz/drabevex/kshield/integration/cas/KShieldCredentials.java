/*
 * Carries the client IP address through CAS authentication, with a principal that starts unset and
 * is filled in by the authentication handler once the IP maps to a user.
 */
package cz.drabevex.kshield.integration.cas;

import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.authentication.principal.Principal;

/**
 * One-way authentication credentials. Credentials provide principal but these are NOT checked.
 * 
 */
public class KShieldCredentials implements Credentials {

	private static final long serialVersionUID = 1L;

	private Principal principal;
	private final String ipAddr;

	public KShieldCredentials(String ipAddr) {
		this.ipAddr = ipAddr;
	}

	public Principal getPrincipal() {
		return principal;
	}

	public void setPrincipal(Principal principal) {
		this.principal = principal;
	}

	public String getIpAddr() {
		return ipAddr;
	}

	/**
	 * Equality and hash use only the IP, so two credentials from the same IP are equal whatever
	 * principal they hold; a null IP makes hashCode throw.
	 */
	@Override
	public int hashCode() {
		return ipAddr.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof KShieldCredentials) {
			KShieldCredentials kShCred = (KShieldCredentials) o;
			return kShCred.getIpAddr().equals(ipAddr);
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return principal != null ? principal.getId()
				: ("unauthenticated (" + ipAddr + ")");
	}

	
}
