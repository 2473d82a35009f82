/*
 * Sets up KShieldAuthenticationFilter from servlet init parameters that name the server URL, API
 * key, username attribute and service class, then runs it on two mock requests. A request from an
 * IP with a user must get the UserInfo in its session, and in KShieldContext while the chain runs,
 * with the context cleared afterwards. A request from an IP with no user must get no session, and
 * the chain sees no user. Without serverUrl, init must fail.
 */
package cz.drabevex.kshield.integration.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.KShieldContext;
import cz.drabevex.kshield.stubs.SsoServerStandIn;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class KShieldAuthenticationFilterTest {

	private static HttpServer server;

	/**
	 * Holds the user the chain saw on its last call; each doFilter overwrites it, so the second
	 * request's null replaces the first request's user.
	 */
	private final UserInfo[] userInChain = new UserInfo[1];

	/**
	 * Reads KShieldContext while the filter is still running, the only time the user is expected
	 * to be there.
	 */
	private final FilterChain chain = (request, response) -> userInChain[0] = KShieldContext.getUserInfo();

	@BeforeClass
	public static void startServer() throws Exception {
		server = SsoServerStandIn.start(0, Paths.get("../stubs/users.txt"), "secret");
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Test
	public void signsInTheRequestFromAnIpWhereAUserIsLoggedIn() throws Exception {
		final MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("serverUrl", "http://localhost:" + server.getAddress().getPort() + "/sso");
		config.addInitParameter("apiKey", "secret");
		// With cn as the username attribute, the username is John.Doe instead of the user ID jdoe.
		config.addInitParameter("usernameAttr", "cn");
		config.addInitParameter("serviceClass", DefaultAuthenticationServiceImpl.class.getName());
		final KShieldAuthenticationFilter filter = new KShieldAuthenticationFilter();
		filter.init(config);

		final MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr("192.0.2.10");
		filter.doFilter(request, new MockHttpServletResponse(), chain);
		assertEquals("John.Doe", ((UserInfo) request.getSession().getAttribute("__KSHIELD_PRINCIPAL__")).getUsername());
		assertEquals("John.Doe", userInChain[0].getUsername());
		// Null here shows that the filter clears the thread's user once the chain returns.
		assertNull(KShieldContext.getUserInfo());

		final MockHttpServletRequest nobody = new MockHttpServletRequest();
		nobody.setRemoteAddr("192.0.2.99");
		filter.doFilter(nobody, new MockHttpServletResponse(), chain);
		// getSession(false) gives null when no session exists, so this shows the filter created
		// none.
		assertNull(nobody.getSession(false));
		assertNull(userInChain[0]);
	}

	@Test(expected = ServletException.class)
	public void initWithoutServerUrlFails() throws Exception {
		new KShieldAuthenticationFilter().init(new MockFilterConfig());
	}
}
