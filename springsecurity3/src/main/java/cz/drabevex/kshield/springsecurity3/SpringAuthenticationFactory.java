/*
 * Turns a UserInfo into a Spring Authentication by loading UserDetails for its username through
 * the injected UserDetailsService; an unknown or missing user yields null instead of an exception.
 */
package cz.drabevex.kshield.springsecurity3;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;

/**
 * Creates Authentication for Spring Security based on UserInfo
 */
public class SpringAuthenticationFactory implements AuthenticationFactory<Authentication> {

	@Autowired
	private UserDetailsService userDetailsService;

	@Override
	public Authentication createAuthenication(UserInfo userInfo) {
		UserDetails userDetails;
		try {
			userDetails = userDetailsService.loadUserByUsername(userInfo.getUsername());
		}
		catch (UsernameNotFoundException e) {
			// The exception is logged at warn level and swallowed, so callers must treat null as
			// failed authentication.
			log.warn("Unknown username", e);
			return null;
		}
		
		if (userDetails != null) {
			// The three-argument constructor marks the token as authenticated; the username
			// doubles as the credentials value and the authorities come from the loaded user.
			return new UsernamePasswordAuthenticationToken(userDetails, userDetails.getUsername(),
					userDetails.getAuthorities());
		}
		
		return null;
	}

	public void setUserDetailsService(UserDetailsService userDetailsService) {
		this.userDetailsService = userDetailsService;
	}
	
	private static final Log log = LogFactory.getLog(SpringAuthenticationFactory.class);
}
