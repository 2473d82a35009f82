/*
 * Extends the default servlet authentication so that a successful KeyShield lookup also populates
 * the Spring Security context. The UserInfo found for the client IP goes to the
 * AuthenticationFactory, and an authenticated result is stored in SecurityContextHolder. Requests
 * whose context already holds an authenticated user skip the KeyShield lookup entirely.
 */
package cz.drabevex.kshield.springsecurity2;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationFactory;
import cz.drabevex.kshield.integration.web.DefaultAuthenticationServiceImpl;

import javax.servlet.http.HttpServletRequest;

import org.springframework.security.Authentication;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.util.Assert;

/**
 * Web authentication service use spring security to obtained user's details.
 * 
 *
 */
public class SpringAuthenticationServiceImpl extends DefaultAuthenticationServiceImpl {

	private AuthenticationFactory<Authentication> authenticationFactory;
	
	public SpringAuthenticationServiceImpl(String url) {
		super(url);
	}
	
	@Override
	public boolean authenticate(HttpServletRequest request) {
		// if user is already authenticated do nothing and return false
		final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
        // This early return bypasses the superclass, so neither the lookup nor its
        // closeKShieldSession call happens on this path.
        if (authentication != null && authentication.isAuthenticated()) {
        	return false;
        }
		
		// do kshield authentication
        return super.authenticate(request);
	}
	
	/**
	 * The factory must be set first, or Assert throws IllegalArgumentException. A null or
	 * unauthenticated result leaves the context unchanged and makes authenticate return false.
	 */
	@Override
	protected boolean doAuthentication(HttpServletRequest request, UserInfo userInfo) {
		Assert.notNull(authenticationFactory, "Please provide authentication factory instance");
		final Authentication auth = authenticationFactory.createAuthenication(userInfo);
		if (auth != null && auth.isAuthenticated()) {
			SecurityContextHolder.getContext().setAuthentication(auth);
			return true;
		}
		return false;
	}

	// spring
	public void setAuthenticationFactory(AuthenticationFactory<Authentication> authenticationFactory) {
		this.authenticationFactory = authenticationFactory;
	}
	
}
