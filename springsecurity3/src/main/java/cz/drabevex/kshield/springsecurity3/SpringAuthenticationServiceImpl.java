/*
 * Spring Security variant of DefaultAuthenticationServiceImpl. authenticate does nothing when the
 * SecurityContextHolder already holds an authenticated token and otherwise defers to the parent.
 * Its doAuthentication hook converts the UserInfo through the AuthenticationFactory and stores the
 * result in the security context.
 */
package cz.drabevex.kshield.springsecurity3;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationFactory;
import cz.drabevex.kshield.integration.web.DefaultAuthenticationServiceImpl;

import javax.servlet.http.HttpServletRequest;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.util.Assert;

/**
 * {@link AuthenticationService} implementation for Spring Security 3
 */
public class SpringAuthenticationServiceImpl extends DefaultAuthenticationServiceImpl {
	/**
	 * Injection is optional, so the bean can start without a factory, and the gap only shows when
	 * doAuthentication runs.
	 */
	@Autowired(required=false)
	private AuthenticationFactory<Authentication> authenticationFactory;
	
	@Autowired
	public SpringAuthenticationServiceImpl(@Value("${kshield.url:}") String url) {
		super(url);
	}
	
	@Override
	public boolean authenticate(HttpServletRequest request) {
		//valid auth present = no need for auth
		final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		if ((authentication != null) && authentication.isAuthenticated()) {
			return false;
		}
		
		return super.authenticate(request);
	}

	@Override
	protected boolean doAuthentication(HttpServletRequest request, UserInfo userInfo) {
		// Throws IllegalArgumentException with this message when no factory was injected or set.
		Assert.notNull(authenticationFactory, "Please provide authentication factory instance");
		Authentication auth = authenticationFactory.createAuthenication(userInfo);
		// Only a non-null token that reports itself authenticated is stored; anything else leaves
		// the context untouched.
		if ((auth != null) && auth.isAuthenticated()) {
			SecurityContextHolder.getContext().setAuthentication(auth);
			return true;
		}
		return false;
	}

	/**
	 * @param authenticationFactory the authenticationFactory to set
	 */
	public void setAuthenticationFactory(AuthenticationFactory<Authentication> authenticationFactory) {
		this.authenticationFactory = authenticationFactory;
	}
}
