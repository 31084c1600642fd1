/*
 * Stand-in for creda's two outside servers, which can't be had here: the portal
 * (userdetails.php, sidetails.php) and the update server (currentversion.php). It answers
 * from the data file stubs/portal.json, read anew on each request. The app's URLs stay
 * as written; the JVM's http.proxyHost/http.proxyPort point them at this server, which
 * matches a proxied request by its path.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalStub {

    public static HttpServer start(int port, File data) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            try {
                answer(exchange, data);
            } catch (JSONException e) {
                reply(exchange, 500, e.getMessage());
            }
        });
        server.start();
        return server;
    }

    private static void answer(HttpExchange exchange, File data) throws IOException, JSONException {
        JSONObject db = new JSONObject(new String(Files.readAllBytes(data.toPath()), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
        JSONObject out = new JSONObject();
        if (path.endsWith("/currentversion.php")) {
            out.put("cversion", db.getLong("cversion"));
        } else if (path.endsWith("/userdetails.php") || path.endsWith("/sidetails.php")) {
            JSONObject user = findUser(db.getJSONArray("users"), q.get("userid"), q.get("password"));
            if (user == null) {
                out.put("status", "Invalid user");
            } else if (path.endsWith("/userdetails.php")) {
                out.put("status", "OK").put("auid", user.getString("auid")).put("siid", user.getString("siid"));
            } else {
                JSONArray details = new JSONArray();
                JSONArray applicants = db.getJSONArray("applicants");
                for (int i = 0; i < applicants.length(); i++) {
                    if (applicants.getJSONObject(i).getString("siid").equals(q.get("siid"))) {
                        details.put(applicants.getJSONObject(i));
                    }
                }
                out.put("status", "OK").put("Details", details);
            }
        } else {
            reply(exchange, 404, "not found");
            return;
        }
        reply(exchange, 200, out.toString());
    }

    private static JSONObject findUser(JSONArray users, String userid, String password) throws JSONException {
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("userid").equals(userid) && user.getString("password").equals(password)) {
                return user;
            }
        }
        return null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
