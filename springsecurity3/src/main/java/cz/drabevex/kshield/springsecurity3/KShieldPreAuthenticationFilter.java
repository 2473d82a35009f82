/*
 * Pre-authenticates Spring Security requests by client IP address. getPreAuthenticatedPrincipal
 * asks the AuthenticationService for a UserInfo built from the remote address and returns its
 * username, while the credentials are that same address plus KSHIELD_PASSWD_SUFFIX. doFilter runs
 * the Spring filter logic and then closes the KShield session in a finally block, so the
 * per-request context is released even when a later filter throws.
 */
package cz.drabevex.kshield.springsecurity3;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationService;
import cz.drabevex.kshield.integration.KShieldContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.web.authentication.preauth.AbstractPreAuthenticatedProcessingFilter;

/**
 * Pre Authentication filter for Spring Security
 * 
 * The context is closed when this filter exits.
 * 
 */
public class KShieldPreAuthenticationFilter extends AbstractPreAuthenticatedProcessingFilter {

	public static final String KSHIELD_PASSWD_SUFFIX = "";

	@Autowired
	private AuthenticationService authenticationService;
	
	public KShieldPreAuthenticationFilter() {
		// With principal-change checks off, a request that already carries an authentication is
		// passed on without its principal being derived again.
		setCheckForPrincipalChanges(false);
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		try {
			super.doFilter(request, response, chain);
		}
		finally {
			//close KShield context and session
			KShieldContext.closeKShieldSession();
		}
	}

	@Override
	protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {
		return request.getRemoteAddr() + KSHIELD_PASSWD_SUFFIX;
	}

	@Override
	protected Object getPreAuthenticatedPrincipal(HttpServletRequest request) {
		UserInfo info = authenticationService.createUserInfo(request.getRemoteAddr());
		
		if (info != null) {
			return getPrincipal(info);
		}
		else {
			// A null principal tells the Spring base filter that no pre-authentication happened,
			// so the request continues unauthenticated.
			return null;
		}
	}

	protected String getPrincipal(UserInfo userInfo) {
		return userInfo.getUsername();
	}	
	
	public void setAuthenticationService(AuthenticationService authService) {
		this.authenticationService = authService;
	}
	
	protected final Log log = LogFactory.getLog(getClass());

}
