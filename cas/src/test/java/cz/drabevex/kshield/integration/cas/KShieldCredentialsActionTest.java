/*
 * Builds a CAS CentralAuthenticationServiceImpl by hand, with KShieldAuthenticationHandler and
 * KShieldCredentialsToPrincipalResolver in its AuthenticationManagerImpl, and runs
 * KShieldCredentialsAction on mock web flow contexts. Two requests differ only in remote address:
 * the one from an IP with a user must end in success with a ticket granting ticket for jdoe in the
 * registry, and the other must end in error with no ticket.
 */
package cz.drabevex.kshield.integration.cas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cz.drabevex.kshield.integration.SimpleAuthenticationServiceImpl;
import cz.drabevex.kshield.stubs.SsoServerStandIn;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.Arrays;

import org.jasig.cas.CentralAuthenticationServiceImpl;
import org.jasig.cas.authentication.AuthenticationManagerImpl;
import org.jasig.cas.authentication.handler.AuthenticationHandler;
import org.jasig.cas.authentication.principal.CredentialsToPrincipalResolver;
import org.jasig.cas.ticket.TicketGrantingTicket;
import org.jasig.cas.ticket.registry.DefaultTicketRegistry;
import org.jasig.cas.ticket.support.TimeoutExpirationPolicy;
import org.jasig.cas.util.DefaultUniqueTicketIdGenerator;
import org.jasig.cas.web.support.WebUtils;
import org.junit.After;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.mock.web.MockServletContext;
import org.springframework.webflow.context.servlet.ServletExternalContext;
import org.springframework.webflow.test.MockRequestContext;

public class KShieldCredentialsActionTest {

	private HttpServer server;

	@After
	public void stopServer() {
		// A delay of 0 stops the server at once, without waiting for exchanges still in progress.
		server.stop(0);
	}

	@Test
	public void logsInTheUserAtTheRequestsIp() throws Exception {
		// Port 0 takes a free port, and a null API key means the server checks no key; the users
		// file path is relative, so the test must run from the module directory.
		server = SsoServerStandIn.start(0, Paths.get("../stubs/users.txt"), null);
		final SimpleAuthenticationServiceImpl service =
				new SimpleAuthenticationServiceImpl("http://localhost:" + server.getAddress().getPort() + "/sso");
		// init() builds the KShieldClient that every lookup goes through, so it must come before
		// the action runs.
		service.init();

		// as a deployerConfigContext.xml wires it
		final AuthenticationManagerImpl authenticationManager = new AuthenticationManagerImpl();
		authenticationManager.setAuthenticationHandlers(
				Arrays.<AuthenticationHandler>asList(new KShieldAuthenticationHandler(service)));
		authenticationManager.setCredentialsToPrincipalResolvers(
				Arrays.<CredentialsToPrincipalResolver>asList(new KShieldCredentialsToPrincipalResolver()));
		final DefaultTicketRegistry registry = new DefaultTicketRegistry();
		final CentralAuthenticationServiceImpl cas = new CentralAuthenticationServiceImpl();
		cas.setTicketRegistry(registry);
		cas.setAuthenticationManager(authenticationManager);
		cas.setTicketGrantingTicketUniqueTicketIdGenerator(new DefaultUniqueTicketIdGenerator());
		// 60000 ms is one minute, far longer than the test takes.
		cas.setTicketGrantingTicketExpirationPolicy(new TimeoutExpirationPolicy(60000));
		final KShieldCredentialsAction action = new KShieldCredentialsAction();
		action.setCentralAuthenticationService(cas);

		final MockRequestContext known = requestFrom("192.0.2.10");
		assertEquals("success", action.execute(known).getId());
		// The action must leave the new ticket's id in the flow context, and the registry resolves
		// that id to a ticket whose principal is jdoe.
		final TicketGrantingTicket ticket = (TicketGrantingTicket) registry.getTicket(WebUtils.getTicketGrantingTicketId(known));
		assertEquals("jdoe", ticket.getAuthentication().getPrincipal().getId());

		final MockRequestContext nobody = requestFrom("192.0.2.99");
		assertEquals("error", action.execute(nobody).getId());
		assertNull(WebUtils.getTicketGrantingTicketId(nobody));
		// The failed login added nothing, so the registry holds only the ticket from the first
		// request.
		assertEquals(1, registry.getTickets().size());
	}

	/**
	 * Puts a mock servlet request with the given remote address into a flow context, behind a
	 * servlet external context, so the action can reach the request.
	 */
	private static MockRequestContext requestFrom(String ip) {
		final MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr(ip);
		final MockRequestContext context = new MockRequestContext();
		context.setExternalContext(new ServletExternalContext(new MockServletContext(), request, new MockHttpServletResponse()));
		return context;
	}
}
