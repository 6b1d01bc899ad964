/*
 * Runs the stub cabinet server as a separate Java process for the tests and sends HTTP calls to
 * it; start waits until the server answers and stop kills it.
 */
package ru.renlemex.app;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The cabinet stand-in, stubs/CabinetStub.java, run as its own process, and calls to it. */
final class Cabinet {
    static final String API = "https://cabinet.example/panel/api/";
    private static Process stub;

    private Cabinet() {}

    static void start() throws Exception {
        // Runs the single-source file directly with the JDK that runs the tests; inheritIO puts
        // the server's output in the test log.
        stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/CabinetStub.java")
                .inheritIO().start();
        // Polls until the server answers, which also turns maintenance off: up to 101 tries 200 ms
        // apart, about 20 s, after which the last IOException is thrown.
        for (int i = 0; ; i++) {
            try {
                call("POST", "maintenance?on=false", null, null);
                return;
            } catch (IOException ex) {
                if (i == 100) throw ex;
                Thread.sleep(200);
            }
        }
    }

    static void stop() throws Exception {
        stub.destroy();
        stub.waitFor();
    }

    /** The answer's body; for a login, the session cookie that it sets. */
    static String call(String method, String path, String cookie, String body) throws IOException {
        HttpURLConnection con = (HttpURLConnection) new URL(API + path).openConnection();
        con.setRequestMethod(method);
        if (cookie != null) con.setRequestProperty("Cookie", cookie);
        if (body != null) {
            con.setDoOutput(true);
            con.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (con.getResponseCode() != 200) throw new IOException("HTTP " + con.getResponseCode());
        String session = con.getHeaderField("Set-Cookie");
        // Only the name=value pair before the first ";" is kept, the form a Cookie header uses.
        return session != null ? session.split(";")[0]
                : new String(con.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
