/*
 * Tests KShieldClient against a local HTTP server loaded from ../stubs/users.txt on a free port,
 * which all tests share, and against a proxy HttpClient that returns a fixed body. The cases cover
 * picking the username by attribute, one client used by many threads, the static helpers and
 * whether they close their connection, the allowed auth type filter, the API key, answers about
 * another IP, and bodies that are not JSON.
 */
package cz.drabevex.kshield.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import cz.drabevex.kshield.stubs.SsoServerStandIn;

import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class KShieldClientTest {
    /**
     * Nothing is expected to listen on port 1, so the connection fails, and the static helper must
     * then give null instead of throwing.
     */
    static final String NOT_ANSWERING = "http://localhost:1/sso";

    private static HttpServer server;
    private static String url;

    @BeforeClass
    public static void startServer() throws Exception {
        // Started once for the class; port 0 picks a free port, and null means the server checks
        // no API key.
        server = SsoServerStandIn.start(0, Paths.get("../stubs/users.txt"), null);
        url = "http://localhost:" + server.getAddress().getPort() + "/sso";
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    @Test
    public void findsTheUserAtAnIp() throws Exception {
        KShieldClient client = new KShieldClient(url, null, "cn");
        // Passing "cn" to getUserByIP makes the username that attribute, John.Doe; without it the
        // username is the user ID jdoe, and an IP with no user gives null.
        assertEquals("John.Doe", client.getUserByIP("192.0.2.10", "cn").getUsername());
        assertEquals("jdoe", client.getUserByIP("192.0.2.10").getUsername());
        assertNull(client.getUserByIP("192.0.2.99"));
    }

    @Test
    public void oneClientServesConcurrentLookups() throws Exception {
        final KShieldClient client = new KShieldClient(url);
        // Eight lookups run on four threads, so several use the one client at the same time, and
        // each must still see jdoe.
        ExecutorService threads = Executors.newFixedThreadPool(4);
        List<Future<UserInfo>> answers = new ArrayList<Future<UserInfo>>();
        for (int i = 0; i < 8; i++) {
            answers.add(threads.submit(() -> client.getUserByIP("192.0.2.10")));
        }
        for (Future<UserInfo> answer : answers) {
            assertEquals("jdoe", answer.get().getUsername());
        }
        threads.shutdown();
    }

    @Test
    public void staticHelpersGiveTheUsernameOrNull() {
        // The two-argument helper is expected to give John.Doe, the value that cn gave above,
        // while getUserByIP with a null attribute falls back to the user ID.
        assertEquals("John.Doe", KShieldClient.getUsernameByIP(url, "192.0.2.10"));
        assertEquals("asmith", KShieldClient.getUserByIP(url, "192.0.2.11", null).getUsername());
        // Both failure cases give null: a server that cannot be reached and an IP with no user.
        assertNull(KShieldClient.getUsernameByIP(NOT_ANSWERING, "192.0.2.10"));
        assertNull(KShieldClient.getUsernameByIP(url, "192.0.2.99"));
    }

    @Test
    public void staticHelpersCloseTheirConnection() throws Exception {
        // A bare ServerSocket answers the lookup, so the test can see on the socket itself whether
        // the helper closes it after one answer.
        final ServerSocket sso = new ServerSocket(0);
        ExecutorService serverThread = Executors.newSingleThreadExecutor();
        Future<Integer> readAfterAnswer = serverThread.submit(() -> {
            try (Socket socket = sso.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
                // Skips the request headers, which end at the first empty line.
                while (!in.readLine().isEmpty()) {
                }
                String body = "{userID:'jdoe',authType:'PASSWORD',ipAddress:'192.0.2.10'}";
                // Content-Length lets the client read exactly the body and no more. body.length()
                // equals the byte count because the body is all ASCII.
                socket.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\n\r\n"
                        + body).getBytes("UTF-8"));
                // times out while the helper's kept-alive connection stays open
                socket.setSoTimeout(5000);
                // -1 means end of stream, which comes only after the client has closed its end;
                // the timeout makes this throw instead of hanging.
                return in.read();
            }
        });
        try {
            assertEquals("jdoe", KShieldClient.getUsernameByIP("http://localhost:" + sso.getLocalPort(), "192.0.2.10", null));
            // get() rethrows a timeout from the server thread as ExecutionException, which fails
            // the test.
            assertEquals(-1, readAfterAnswer.get().intValue());
        } finally {
            serverThread.shutdown();
            sso.close();
        }
    }

    @Test
    public void userWithAnAuthTypeOutsideTheAllowedSetIsNotFound() throws Exception {
        KShieldClient client = new KShieldClient(url);
        client.setAllowedAuthTypes(EnumSet.of(UserInfo.AuthType.KERBEROS));
        assertNull(client.getUserByIP("192.0.2.10"));
        assertEquals("asmith", client.getUserByIP("192.0.2.11").getUsername());
        assertNull(new KShieldClient(url, answering("{userID:'x',authType:'VOICE',ipAddress:'192.0.2.12'}"))
                .getUserByIP("192.0.2.12"));
    }

    @Test(expected = KShieldInvalidApiKeyException.class)
    public void wrongApiKeyIsRejected() throws Exception {
        // This server answers 403 to any query whose key parameter is not "secret". The URL has no
        // /sso part, because the server looks for the lookup path anywhere in the request path.
        HttpServer keyed = SsoServerStandIn.start(0, Paths.get("../stubs/users.txt"), "secret");
        try {
            String keyedUrl = "http://localhost:" + keyed.getAddress().getPort();
            assertEquals("jdoe", new KShieldClient(keyedUrl, "secret", null).getUserByIP("192.0.2.10").getUsername());
            // The wrong key must raise KShieldInvalidApiKeyException instead of giving null.
            new KShieldClient(keyedUrl, "wrong", null).getUserByIP("192.0.2.10");
        } finally {
            keyed.stop(0);
        }
    }

    @Test(expected = KShieldInvalidRemoteIpException.class)
    public void answerAboutAnotherIpIsRejected() throws Exception {
        new KShieldClient(url, answering("{userID:'jdoe',authType:'PASSWORD',ipAddress:'192.0.2.11'}"))
                .getUserByIP("192.0.2.10");
    }

    @Test(expected = KShieldParserException.class)
    public void bodyThatIsNotJsonIsRejected() throws Exception {
        // An error page in place of JSON must come out as a parser exception, not as a missing
        // user.
        new KShieldClient(url, answering("<html>Service unavailable</html>")).getUserByIP("192.0.2.10");
    }

    /** An HttpClient that answers every request with status 200 and the body. */
    private static HttpClient answering(String body) throws Exception {
        // One response object serves every call; StringEntity is repeatable, so a client that
        // reads it more than once still gets the body.
        final HttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        response.setEntity(new StringEntity(body, "UTF-8"));
        // The handler ignores the method and its arguments, so every HttpClient method returns
        // this response.
        return (HttpClient) Proxy.newProxyInstance(HttpClient.class.getClassLoader(), new Class<?>[] {HttpClient.class},
                (proxy, method, args) -> response);
    }
}
