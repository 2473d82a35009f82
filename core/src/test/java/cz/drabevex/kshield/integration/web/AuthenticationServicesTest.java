/*
 * Starts two local servers for each test. The first is loaded from ../stubs/users.txt and needs no
 * API key; the second is loaded from a one-line temporary file that knows only bwhite and needs
 * the key "secret". The tests check that DelegatingAuthenticationServiceImpl finds a user known
 * only to its second service, both through createUserInfo and through authenticate. They also
 * check that checkService raises KShieldClientException for a wrong key, and for the delegating
 * service when one of its services cannot be reached.
 */
package cz.drabevex.kshield.integration.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import cz.drabevex.kshield.client.KShieldClientException;
import cz.drabevex.kshield.client.UserInfo;
import cz.drabevex.kshield.integration.AuthenticationService;
import cz.drabevex.kshield.integration.ServletAuthenticationService;
import cz.drabevex.kshield.integration.SimpleAuthenticationServiceImpl;
import cz.drabevex.kshield.stubs.SsoServerStandIn;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.mock.web.MockHttpServletRequest;

public class AuthenticationServicesTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private HttpServer first;
	private HttpServer second;

	@Before
	public void startServers() throws Exception {
		first = SsoServerStandIn.start(0, Paths.get("../stubs/users.txt"), null);
		final File users = folder.newFile();
		// The fields are IP, user ID and auth type, then name=value attributes, so bwhite's cn is
		// Bob.White.
		Files.write(users.toPath(), Collections.singletonList("192.0.2.20 bwhite PASSWORD cn=Bob.White"));
		second = SsoServerStandIn.start(0, users.toPath(), "secret");
	}

	@After
	public void stopServers() {
		first.stop(0);
		second.stop(0);
	}

	@Test
	public void delegatingServiceFindsAUserKnownOnlyToTheSecondServer() {
		// Only the second service gets the key, matching how each server was started.
		final DefaultAuthenticationServiceImpl secondService = new DefaultAuthenticationServiceImpl(url(second));
		secondService.setApiKey("secret");
		final DelegatingAuthenticationServiceImpl service = new DelegatingAuthenticationServiceImpl(
				Arrays.<ServletAuthenticationService>asList(new DefaultAuthenticationServiceImpl(url(first)), secondService));
		service.init();

		assertEquals("bwhite", service.createUserInfo("192.0.2.20").getUsername());
		final MockHttpServletRequest request = new MockHttpServletRequest();
		request.setRemoteAddr("192.0.2.20");
		assertTrue(service.authenticate(request));
		// authenticate is expected to store the UserInfo in the HTTP session under
		// __KSHIELD_PRINCIPAL__.
		assertEquals("bwhite", ((UserInfo) request.getSession().getAttribute("__KSHIELD_PRINCIPAL__")).getUsername());
	}

	@Test
	public void checkServiceRaisesForAServerThatCannotBeUsed() throws Exception {
		final SimpleAuthenticationServiceImpl running = new SimpleAuthenticationServiceImpl(url(first));
		running.init();
		running.checkService();

		// There is no init() here; assertCheckServiceFails calls it after the key is set, because
		// init() reads the key into the client.
		final SimpleAuthenticationServiceImpl wrongKey = new SimpleAuthenticationServiceImpl(url(second));
		wrongKey.setApiKey("wrong");
		assertCheckServiceFails(wrongKey);
		// the delegating service checks every one of its services
		assertCheckServiceFails(new DelegatingAuthenticationServiceImpl(Arrays.<ServletAuthenticationService>asList(
				new DefaultAuthenticationServiceImpl(url(first)), new DefaultAuthenticationServiceImpl("http://localhost:1"))));
	}

	/**
	 * Calls init() first, so any setter on the service must run before this. fail() sits outside
	 * the catch, so its AssertionError is not swallowed when checkService does not throw.
	 */
	private static void assertCheckServiceFails(AuthenticationService service) {
		service.init();
		try {
			service.checkService();
			fail();
		} catch (KShieldClientException expected) {
		}
	}

	private static String url(HttpServer server) {
		return "http://localhost:" + server.getAddress().getPort() + "/sso";
	}
}
