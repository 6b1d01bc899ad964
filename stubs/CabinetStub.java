/*
 * Stand-in for the cabinet server https://cabinet.example, which cannot be reached here: HTTPS on
 * port 443 (or the one given) with stubs/cabinet.p12, serving only what the app and its tests call.
 * While maintenance is on, every other call answers 503. Start: java stubs/CabinetStub.java [port]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class CabinetStub {
    static final Set<String> sessions = ConcurrentHashMap.newKeySet();
    static final List<String> events = new CopyOnWriteArrayList<>();
    static final Map<String, List<String>> tracks = new ConcurrentHashMap<>();
    static volatile boolean maintenance;

    public static void main(String[] args) throws Exception {
        char[] password = "cabinet".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream("stubs/cabinet.p12")) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(
                new InetSocketAddress(args.length > 0 ? Integer.parseInt(args[0]) : 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/panel/api/", CabinetStub::handle);
        server.start();
    }

    static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String query = String.valueOf(ex.getRequestURI().getQuery());
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String session = find("session=([^;]+)", ex.getRequestHeaders().getFirst("Cookie"));
        String token = find("^Bearer (.+)", ex.getRequestHeaders().getFirst("Authorization"));
        boolean post = "POST".equals(ex.getRequestMethod());
        if (path.endsWith("/maintenance")) {
            maintenance = query.equals("on=true");
            reply(ex, 200, "");
        } else if (maintenance) {
            reply(ex, 503, "");
        } else if (path.endsWith("/login")) {
            String id = UUID.randomUUID().toString();
            sessions.add(id);
            ex.getResponseHeaders().add("Set-Cookie", "session=" + id + "; Path=/panel/; Secure");
            reply(ex, 200, "");
        } else if (path.endsWith("/logout")) {
            sessions.remove(session);
            reply(ex, 200, "");
        } else if (path.endsWith("/app/notifications")) {
            if (!sessions.contains(session)) {
                reply(ex, 401, "");
                return;
            }
            long cursor = Long.parseLong(find("after=(-?\\d+)", query));
            StringJoiner out = new StringJoiner(",");
            for (String event : events) {
                long id = Long.parseLong(find("\"id\"\\s*:\\s*(-?\\d+)", event));
                if (id > cursor) {
                    out.add(event);
                    cursor = id;
                }
            }
            reply(ex, 200, "{\"events\":[" + out + "],\"cursor\":" + cursor + "}");
        } else if (path.endsWith("/events") && post) {
            events.add(body);
            reply(ex, 200, "");
        } else if (path.endsWith("/track") && post) {
            if (token.isEmpty()) {
                reply(ex, 401, "");
                return;
            }
            String points = find("\"points\"\\s*:\\s*\\[(.*)]", body);
            tracks.computeIfAbsent(token + "/" + find("\"shift_id\"\\s*:\\s*(-?\\d+)", body),
                    k -> new CopyOnWriteArrayList<>()).add(points);
            reply(ex, 200, "");
        } else if (path.endsWith("/track")) {
            String key = find("token=([^&]+)", query) + "/" + find("shift=([^&]+)", query);
            reply(ex, 200, "[" + String.join(",", tracks.getOrDefault(key, List.of())) + "]");
        } else {
            reply(ex, 404, "");
        }
    }

    static String find(String pattern, String text) {
        Matcher m = Pattern.compile(pattern).matcher(text == null ? "" : text);
        return m.find() ? m.group(1) : "";
    }

    static void reply(HttpExchange ex, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        ex.getResponseBody().write(bytes);
        ex.close();
    }
}
