package co.raldevio.workspace;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays the servers' part (inbox.example, dashboard.workspace.example): the app's https addresses
 * are pointed at this loopback server for the test run; the URLs in the code stay.
 */
final class LocalServer implements AutoCloseable {
    static {
        try {
            URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger("local.port", 1), u.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) { /* by an earlier sandbox in this JVM */ }
    }

    /** "METHOD path cookie body" for each request. */
    final List<String> seen = new CopyOnWriteArrayList<>();
    private final HttpServer http;

    LocalServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.start();
        System.setProperty("local.port", String.valueOf(http.getAddress().getPort()));
    }

    LocalServer answer(String path, int code, String body) {
        return answer(path, code, body.getBytes(StandardCharsets.UTF_8));
    }

    LocalServer answer(String path, int code, byte[] body) {
        http.createContext(path, x -> {
            seen.add(x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().getFirst("Cookie")
                + " " + new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            x.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        return this;
    }

    @Override public void close() {
        http.stop(0);
        System.clearProperty("local.port");
    }
}
