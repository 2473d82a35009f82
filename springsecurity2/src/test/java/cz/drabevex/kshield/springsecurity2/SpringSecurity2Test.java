/*
 * Wires two Spring Security 2 setups by hand against a local server loaded from
 * ../stubs/users.txt. KShieldPreAuthenticationFilter gets a SimpleAuthenticationServiceImpl and a
 * ProviderManager whose PreAuthenticatedAuthenticationProvider loads details from a fixed
 * UserDetailsService. KShieldAuthenticationFilter gets a SpringAuthenticationServiceImpl whose
 * SpringAuthenticationFactory uses the same details service. Both must put the user at the
 * request's IP into SecurityContextHolder. The security context is cleared after each test, so no
 * authentication carries over to the next.
 */
package cz.drabevex.kshield.springsecurity2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import cz.drabevex.kshield.integration.KShieldContext;
import cz.drabevex.kshield.integration.SimpleAuthenticationServiceImpl;
import cz.drabevex.kshield.integration.web.KShieldAuthenticationFilter;
import cz.drabevex.kshield.stubs.SsoServerStandIn;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Paths;
import java.util.Collections;

import javax.servlet.Filter;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.security.Authentication;
import org.springframework.security.GrantedAuthority;
import org.springframework.security.GrantedAuthorityImpl;
import org.springframework.security.context.SecurityContextHolder;
import org.springframework.security.providers.ProviderManager;
import org.springframework.security.providers.UsernamePasswordAuthenticationToken;
import org.springframework.security.providers.preauth.PreAuthenticatedAuthenticationProvider;
import org.springframework.security.userdetails.User;
import org.springframework.security.userdetails.UserDetailsByNameServiceWrapper;
import org.springframework.security.userdetails.UserDetailsService;

public class SpringSecurity2Test {

	private static HttpServer server;
	private static String url;

	/**
	 * Accepts any username and gives it an empty password, an enabled account and the single role
	 * ROLE_USER.
	 */
	private final UserDetailsService users = username ->
			new User(username, "", true, new GrantedAuthority[] {new GrantedAuthorityImpl("ROLE_USER")});

	@BeforeClass
	public static void startServer() throws Exception {
		server = SsoServerStandIn.start(0, Paths.get("../stubs/users.txt"), null);
		url = "http://localhost:" + server.getAddress().getPort() + "/sso";
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@After
	public void clearContext() {
		SecurityContextHolder.clearContext();
	}

	@Test
	public void preAuthenticationFilterAuthenticatesTheUserAtTheRequestsIp() throws Exception {
		final SimpleAuthenticationServiceImpl service = new SimpleAuthenticationServiceImpl(url);
		service.init();
		// The wrapper adapts the name-based UserDetailsService to the token-based details service
		// that the provider needs.
		final UserDetailsByNameServiceWrapper userDetails = new UserDetailsByNameServiceWrapper();
		userDetails.setUserDetailsService(users);
		final PreAuthenticatedAuthenticationProvider provider = new PreAuthenticatedAuthenticationProvider();
		provider.setPreAuthenticatedUserDetailsService(userDetails);
		final ProviderManager authenticationManager = new ProviderManager();
		authenticationManager.setProviders(Collections.singletonList(provider));
		final KShieldPreAuthenticationFilter filter = new KShieldPreAuthenticationFilter();
		filter.setAuthenticationService(service);
		filter.setAuthenticationManager(authenticationManager);
		// afterPropertiesSet is the Spring initialisation step; here it is run by hand after the
		// setters, as a container would run it.
		filter.afterPropertiesSet();

		doFilter(filter, "192.0.2.10");
		assertEquals("jdoe", SecurityContextHolder.getContext().getAuthentication().getName());
		// The filter must not leave the looked-up user in KShieldContext on this thread.
		assertNull(KShieldContext.getUserInfo());

		// Cleared so that the second request starts with no authentication; otherwise the jdoe
		// result from above would still be present.
		SecurityContextHolder.clearContext();
		doFilter(filter, "192.0.2.99");
		assertNull(SecurityContextHolder.getContext().getAuthentication());
	}

	@Test
	public void authenticationFilterPutsTheUsersDetailsIntoTheSecurityContext() throws Exception {
		final SpringAuthenticationServiceImpl service = new SpringAuthenticationServiceImpl(url);
		service.setAuthenticationFactory(new SpringAuthenticationFactory(users));
		service.afterPropertiesSet();
		final KShieldAuthenticationFilter filter = new KShieldAuthenticationFilter();
		filter.setAuthenticationService(service);

		doFilter(filter, "192.0.2.10");
		final Authentication authentication = SecurityContextHolder.getContext().getAuthentication();
		// The factory is expected to build a UsernamePasswordAuthenticationToken whose authorities
		// come from the details service.
		assertEquals(UsernamePasswordAuthenticationToken.class, authentication.getClass());
		assertEquals("ROLE_USER", authentication.getAuthorities()[0].getAuthority());
		assertEquals("jdoe", authentication.getName());

		// a request already authenticated keeps its authentication
		doFilter(filter, "192.0.2.11");
		// assertSame shows that the very same object survived; asmith's authentication did not
		// take its place.
		assertSame(authentication, SecurityContextHolder.getContext().getAuthentication());
	}

	/**
	 * Each call gets a fresh request and chain, so the only link between calls is
	 * SecurityContextHolder, which is bound to the thread.
	 */
	private static void doFilter(Filter filter, String ip) throws Exception {
		final MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr(ip);
		filter.doFilter(request, new MockHttpServletResponse(), new MockFilterChain());
	}
}
