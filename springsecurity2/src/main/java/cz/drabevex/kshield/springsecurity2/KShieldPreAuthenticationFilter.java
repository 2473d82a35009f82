/*
 * Spring Security 2 pre-authentication filter that identifies the user by the request's remote
 * address. The AuthenticationService maps the IP to a UserInfo, whose username becomes the
 * pre-authenticated principal, and the remote address is passed as credentials. Each request runs
 * through the base filter inside a try/finally that closes the KShield session context afterwards.
 */
package cz.drabevex.kshield.springsecurity2;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationService;
import cz.drabevex.kshield.integration.KShieldContext;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.security.ui.FilterChainOrder;
import org.springframework.security.ui.preauth.AbstractPreAuthenticatedProcessingFilter;

/**
 * Spring Security filter, implements {@link AbstractPreAuthenticatedProcessingFilter} and
 * retrieves username from {@link UserInfo} obtained by {@link AuthenticationService}
 * 
 */
public class KShieldPreAuthenticationFilter extends
        AbstractPreAuthenticatedProcessingFilter {

	public static final String KSHIELD_PASSWD_SUFFIX = "";
	
	private AuthenticationService authenticationService;

	@Override
	public void doFilterHttp(HttpServletRequest request, HttpServletResponse response, 
            FilterChain filterChain) throws IOException, ServletException {
		try {
            super.doFilterHttp(request, response, filterChain);
        } finally {
        	KShieldContext.closeKShieldSession();
        }
	}
	
	@Override
    protected Object getPreAuthenticatedCredentials(HttpServletRequest request) {
		return (request.getRemoteAddr() + KSHIELD_PASSWD_SUFFIX);
    }
	
	/**
	 * Returning null tells the base filter that no user was found for this IP, so no
	 * pre-authentication is attempted. authenticationService must be set before the first request.
	 */
	@Override
    protected Object getPreAuthenticatedPrincipal(HttpServletRequest request) {
		final UserInfo info = authenticationService.createUserInfo(request.getRemoteAddr());
		if (info != null) {
			return getPrincipal(info);
		} else {
			return null;
		}
    }
	
	@Override
	public int getOrder() {
		return FilterChainOrder.PRE_AUTH_FILTER;
	}
	
	/**
	 * Subclasses can override this to derive a different principal from the UserInfo.
	 */
	protected String getPrincipal(UserInfo userInfo) {
		return userInfo.getUsername();
	}
	
	// spring
	public void setAuthenticationService(AuthenticationService authService) {
		this.authenticationService = authService;
	}
	
	protected final Log log = LogFactory.getLog(getClass());
	
}
