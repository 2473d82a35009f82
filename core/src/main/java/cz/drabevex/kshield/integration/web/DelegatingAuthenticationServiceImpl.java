/*
 * Combines several ServletAuthenticationService instances, typically one per server, behind one
 * interface. Lifecycle calls fan out to every service in list order. authenticate and
 * createUserInfo ask the services in order and stop at the first that succeeds, so list order sets
 * priority.
 */
package cz.drabevex.kshield.integration.web;

import cz.drabevex.kshield.client.KShieldClientException;
import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationService;
import cz.drabevex.kshield.integration.ServletAuthenticationService;

import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * AuthenticationService delegate. Useful when you have more than one Servers.
 * 
 */
public class DelegatingAuthenticationServiceImpl implements ServletAuthenticationService {

	private final List<ServletAuthenticationService> services;
	
	/**
	 * The list is kept as given, not copied; a null or empty list is rejected at construction.
	 */
	public DelegatingAuthenticationServiceImpl(List<ServletAuthenticationService> services) {
		if (services == null || services.isEmpty()) {
			throw new IllegalArgumentException("Please provide valid list of KeyShield SSO AuthenticationService instances");
		} else {
			this.services = services;
		}
	}
	
	public void init() {
		for (AuthenticationService service : services) {
			service.init();
		}
	}

	public void destroy() {
		for (AuthenticationService service : services) {
			service.destroy();
		}
	}

	/**
	 * An exception from one service propagates at once, so later services are not checked.
	 */
	public void checkService() throws KShieldClientException {
		for (AuthenticationService service : services) {
			service.checkService();
		}
	}

	public boolean authenticate(HttpServletRequest request) {
		for (ServletAuthenticationService service : services) {
			if (service.authenticate(request)) {
				return true;
			}
		}
		return false;
	}

	public UserInfo createUserInfo(String ipAddr) {
		for (AuthenticationService service : services) {
			final UserInfo userInfo = service.createUserInfo(ipAddr);
			if (userInfo != null) {
				return userInfo;
			}
		}
		return null;
	}

}
