/*
 * Servlet filter that tries KeyShield authentication on every HTTP request before passing it down
 * the chain, then closes the KShield session context once the chain returns or throws. Its service
 * is either injected through setAuthenticationService or, when none was set, built in init from
 * the serverUrl, serviceClass, apiKey and usernameAttr init parameters. Only a service built in
 * init is initialised and destroyed by the filter; an injected one is left to its owner.
 */
package cz.drabevex.kshield.integration.web;

import cz.drabevex.kshield.integration.KShieldContext;
import cz.drabevex.kshield.integration.ServletAuthenticationService;

import java.io.IOException;
import java.lang.reflect.Constructor;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.PropertyAccessorFactory;

/**
 * Filter used to authenticate requests and invalidate kshield user context. Must be registered before any
 * other filter interested in principal located in KeyShield SSO Server.
 * 
 */
public class KShieldAuthenticationFilter implements Filter {

	private ServletAuthenticationService authenticationService;
	// true when init built the service, which is then the filter's to destroy
	private boolean serviceFromInit;
	
	/**
	 * A failed authentication does not stop the request: the chain runs either way, and downstream
	 * code decides what an unauthenticated request may do. Non-HTTP requests skip authentication.
	 */
	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain filters) 
            throws IOException, ServletException {
		
		if (request instanceof HttpServletRequest) {
			final HttpServletRequest httpReq = (HttpServletRequest) request;
			if (authenticationService.authenticate(httpReq)) {
				log.info("Authenticated to KeyShield SSO Server");
			}
		}
		
		// The finally block clears the KShield context after every request, including ones where
		// the chain throws.
		try {
            filters.doFilter(request, response);
        } finally {
        	KShieldContext.closeKShieldSession();
        }
	}
	
	@Override
	public void init(FilterConfig config) throws ServletException {
		if (authenticationService == null) {
			final String serverUrl = config.getInitParameter("serverUrl");
			if (serverUrl == null) {
				throw new ServletException("Missing serverUrl init parameter");
			}
			final String serviceClassName = config.getInitParameter("serviceClass");
			// A custom class must have a public constructor taking the server URL as a String. Any
			// reflection or constructor failure becomes a ServletException.
			if (serviceClassName != null) {
				try {
		            @SuppressWarnings("unchecked")
					final Class<ServletAuthenticationService> serviceClass = 
						(Class<ServletAuthenticationService>) Class.forName(serviceClassName);
		            final Constructor<ServletAuthenticationService> constructor = serviceClass.getConstructor(String.class);
		            authenticationService = constructor.newInstance(serverUrl);
	            } catch (Exception e) {
	            	log.error("Cannot create authentication service", e);
		            throw new ServletException("Failed create kshield authentication service instance", e);
	            }
			} else {
				authenticationService = new DefaultAuthenticationServiceImpl(serverUrl);
			}
			
			// When these parameters are given, the service must expose writable apiKey and
			// usernameAttribute properties, otherwise Spring's BeanWrapper throws.
			final BeanWrapper wrapper = PropertyAccessorFactory.forBeanPropertyAccess(authenticationService);
			final String apiKey = config.getInitParameter("apiKey");
			if (apiKey != null) {
				wrapper.setPropertyValue("apiKey", apiKey);
			}
			final String usernameAttr = config.getInitParameter("usernameAttr");
			if (usernameAttr != null) {
				wrapper.setPropertyValue("usernameAttribute", usernameAttr);
			}	
			
			authenticationService.init();
			serviceFromInit = true;
		}
	}

	@Override
	public void destroy() {
		if (serviceFromInit) {
			authenticationService.destroy();
		}
	}
	
	// spring
	public void setAuthenticationService(ServletAuthenticationService authService) {
		this.authenticationService = authService;
	}
	
	private static final Log log = LogFactory.getLog(KShieldAuthenticationFilter.class);

}
