/*
 * A stand-in for the SSO server, which cannot be had here; it is no sign-in service.
 * It serves the users of a plain data file, one a line: IP address, user ID, auth type, then
 * attributes as name=value. Run it by hand with
 *   java stubs/src/main/java/cz/drabevex/kshield/stubs/SsoServerStandIn.java <port> <users file> [api key]
 * or start it from a test with start(0, usersFile, apiKey).
 */
package cz.drabevex.kshield.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class SsoServerStandIn {
    private static final String USER_BY_IP = "/json/userByIP/";

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: SsoServerStandIn <port> <users file> [api key]");
            System.exit(2);
        }
        HttpServer server = start(Integer.parseInt(args[0]), Paths.get(args[1]), args.length > 2 ? args[2] : null);
        System.out.println("SSO stand-in listening on http://localhost:" + server.getAddress().getPort());
    }

    /** Serves on localhost; port 0 takes a free one, which getAddress() tells. */
    public static HttpServer start(int port, Path usersFile, final String apiKey) throws IOException {
        final Map<String, String[]> users = new HashMap<>();
        for (String line : Files.readAllLines(usersFile, StandardCharsets.UTF_8)) {
            String[] fields = line.trim().split("\\s+");
            if (fields.length >= 3 && !fields[0].startsWith("#")) {
                users.put(fields[0], fields);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> answer(exchange, users, apiKey));
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, Map<String, String[]> users, String apiKey) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String param : query == null ? new String[0] : query.split("&")) {
            String[] pair = param.split("=", 2);
            params.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], "UTF-8") : "");
        }

        int at = path.indexOf(USER_BY_IP);
        int status = 200;
        String body;
        if (at < 0) {
            status = 404;
            body = "Not found: " + path;
        } else if (apiKey != null && !apiKey.equals(params.get("key"))) {
            status = 403;
            body = "{\"error\":\"API key rejected\"}";
        } else {
            String ip = path.substring(at + USER_BY_IP.length());
            StringBuilder json = new StringBuilder("{\"ipAddress\":").append(quote(ip));
            String[] user = users.get(ip);
            if (user != null) {
                json.append(",\"userID\":").append(quote(user[1]))
                        .append(",\"authType\":").append(quote(user[2])).append(",\"attributes\":{");
                List<String> asked = Arrays.asList(params.getOrDefault("attributes", "").split(","));
                String separator = "";
                for (int i = 3; i < user.length; i++) {
                    String[] attr = user[i].split("=", 2);
                    if (attr.length == 2 && asked.contains(attr[0])) {
                        json.append(separator).append(quote(attr[0])).append(':').append(quote(attr[1]));
                        separator = ",";
                    }
                }
                json.append('}');
            }
            body = json.append('}').toString();
        }

        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 404 ? "text/plain" : "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private SsoServerStandIn() {
    }
}
