/*
 * Builds CAS credentials without any user input: the request's remote address becomes the IP of a
 * new KShieldCredentials, which the non-interactive base action then passes to CAS authentication.
 */
package cz.drabevex.kshield.integration.cas;

import javax.servlet.http.HttpServletRequest;

import org.jasig.cas.authentication.principal.Credentials;
import org.jasig.cas.web.flow.AbstractNonInteractiveCredentialsAction;
import org.jasig.cas.web.support.WebUtils;
import org.springframework.webflow.execution.RequestContext;

/**
 * Extract credentials from request.
 * 
 */
public class KShieldCredentialsAction extends AbstractNonInteractiveCredentialsAction {

	@Override
	protected Credentials constructCredentialsFromRequest(RequestContext context) {
		final HttpServletRequest request = WebUtils.getHttpServletRequest(context);
		return new KShieldCredentials(request.getRemoteAddr());
	}

}
