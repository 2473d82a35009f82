/*
 * Turns a KeyShield UserInfo into a Spring Security Authentication. It loads the user's details
 * from the configured UserDetailsService by username and wraps them, with their authorities, in a
 * UsernamePasswordAuthenticationToken.
 */
package cz.drabevex.kshield.springsecurity2;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.Authentication;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.userdetails.UserDetails;
import org.springframework.security.userdetails.UserDetailsService;
import org.springframework.security.userdetails.UsernameNotFoundException;
import org.springframework.util.Assert;

/**
 * AuthenticationFactory for populating Spring SecurityContext in web interface.
 * 
 *
 */
public class SpringAuthenticationFactory implements AuthenticationFactory<Authentication> {

	private final UserDetailsService userDetailsService;
	
	public SpringAuthenticationFactory(UserDetailsService userDetailsService) {
		Assert.notNull(userDetailsService);
		this.userDetailsService = userDetailsService;
	}
	
	/**
	 * The three-argument token constructor marks the token authenticated, which
	 * SpringAuthenticationServiceImpl requires before storing it. An unknown username is logged
	 * and yields null, as does a null UserDetails; other exceptions from the service propagate.
	 */
	@Override
	public Authentication createAuthenication(UserInfo userInfo) {
		try {
			final UserDetails userDetails = userDetailsService.loadUserByUsername(userInfo.getUsername());
			if (userDetails != null) {
				// we assume username == password
				return new UsernamePasswordAuthenticationToken(userDetails, userDetails.getUsername(), userDetails.getAuthorities());
			}
		} catch (UsernameNotFoundException e) {
			log.warn("Unknown username", e);
		}
		return null;
	}

	private static final Log log = LogFactory.getLog(SpringAuthenticationFactory.class);
	
}
