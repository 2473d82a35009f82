/*
 * Performs servlet-facing authentication against the KeyShield server. authenticate normalises the
 * request's remote address, looks up a UserInfo for it through the inherited createUserInfo, and
 * lets doAuthentication decide whether to accept it. An accepted user is stored in the HTTP
 * session, and every other outcome closes the KShield session context and returns false. As a
 * Spring InitializingBean, it calls init itself while client is still null.
 */
package cz.drabevex.kshield.integration.web;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.KShieldContext;
import cz.drabevex.kshield.integration.ServletAuthenticationService;
import cz.drabevex.kshield.integration.SimpleAuthenticationServiceImpl;

import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.InitializingBean;

public class DefaultAuthenticationServiceImpl extends SimpleAuthenticationServiceImpl
		implements ServletAuthenticationService, InitializingBean {

	public DefaultAuthenticationServiceImpl(String url) {
		super(url);
	}
	
	@Override
	public boolean authenticate(HttpServletRequest request) {
		if (client == null) {
			throw new IllegalStateException("This AuthenticaticationService must be initialized (method init) before attempt to authenticate");
		}
		
		final String ipAddr = getClientIpAddress(request);
		if (ipAddr != null) {
			final UserInfo userInfo = createUserInfo(ipAddr);
			if (userInfo != null) {
				if (doAuthentication(request, userInfo)) {
					// store userInfo to session
					request.getSession().setAttribute("__KSHIELD_PRINCIPAL__", userInfo);
					return true;
				}
			}
		}
		
		KShieldContext.closeKShieldSession();
		return false;
	}
	
	/**
	 * Passes the remote address through InetAddress and returns its textual host address. On
	 * UnknownHostException it logs and returns null, which authenticate treats as a failed login.
	 */
	private String getClientIpAddress(HttpServletRequest request) {
		try {
			final InetAddress inetAddr = InetAddress.getByName(request.getRemoteAddr());
			return inetAddr.getHostAddress();
		} catch (UnknownHostException e) {
			log.error("Cannot determine client ip address from remoteAddr: " + request.getRemoteAddr(), e);
		}
		return null;
	}

	/**
	 * Hook for subclasses; returning true here is what makes authenticate store the UserInfo in
	 * the session.
	 */
	protected boolean doAuthentication(HttpServletRequest request, UserInfo userInfo) {
		// override this
		return (userInfo != null);
	}

	@Override
	public void afterPropertiesSet() {
		if (client == null) {
			init();
		}
	}
	
	private static final Log log = LogFactory.getLog(DefaultAuthenticationServiceImpl.class);
}
