/*
 * Checks the same two setups under Spring Security 3, but here they are wired in
 * kshield-context.xml and fetched as the beans preAuthFilter and kshieldFilter. The server's URL
 * is passed through the system property kshield.url, which is set before the context is built and
 * cleared when the class ends.
 */
package cz.drabevex.kshield.springsecurity3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cz.drabevex.kshield.integration.KShieldContext;
import cz.drabevex.kshield.stubs.SsoServerStandIn;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import javax.servlet.Filter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;

public class SpringSecurity3Test {

	private static HttpServer server;
	private static ClassPathXmlApplicationContext context;

	@BeforeClass
	public static void startServerAndContext() throws Exception {
		server = SsoServerStandIn.start(0, Paths.get("../stubs/users.txt"), null);
		// The context is built only after this line, so anything in it that reads kshield.url sees
		// the port just chosen.
		System.setProperty("kshield.url", "http://localhost:" + server.getAddress().getPort() + "/sso");
		context = new ClassPathXmlApplicationContext("kshield-context.xml");
	}

	@AfterClass
	public static void stopServerAndContext() {
		context.close();
		server.stop(0);
		System.clearProperty("kshield.url");
	}

	@After
	public void clearContext() {
		// SecurityContextHolder is bound to the thread by default, so without this the next test
		// on the same thread would start out authenticated.
		SecurityContextHolder.clearContext();
	}

	@Test
	public void preAuthenticationFilterAuthenticatesTheUserAtTheRequestsIp() throws Exception {
		doFilter("preAuthFilter", "192.0.2.10");
		assertEquals("jdoe", SecurityContextHolder.getContext().getAuthentication().getName());
		assertNull(KShieldContext.getUserInfo());

		SecurityContextHolder.clearContext();
		doFilter("preAuthFilter", "192.0.2.99");
		assertNull(SecurityContextHolder.getContext().getAuthentication());
	}

	@Test
	public void authenticationFilterPutsTheUsersDetailsIntoTheSecurityContext() throws Exception {
		doFilter("kshieldFilter", "192.0.2.10");
		final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		assertEquals(UsernamePasswordAuthenticationToken.class, authentication.getClass());
		// In Spring Security 3, getAuthorities returns a collection, hence iterator() instead of
		// an index.
		assertEquals("ROLE_USER", authentication.getAuthorities().iterator().next().getAuthority());
		assertEquals("jdoe", authentication.getName());

		// a request already authenticated keeps its authentication
		doFilter("kshieldFilter", "192.0.2.11");
		assertSame(authentication, SecurityContextHolder.getContext().getAuthentication());
	}

	/**
	 * Takes the filter bean by name from the shared context and runs it on a fresh request from
	 * the given IP with a fresh chain.
	 */
	private static void doFilter(String filterName, String ip) throws Exception {
		final MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr(ip);
		context.getBean(filterName, Filter.class).doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
	}
}
