package trackhost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * STAND-IN for the remote track host that the app's playlists point at: a plain static file
 * server on 127.0.0.1 that serves the small MP3 files in stubs/tracks (audio/mpeg) and, at "/",
 * an HTML index of them (text/html). Anything else answers 404. The track URLs in
 * src/main/res/values/playlist_arrays.xml name this host and PORT.
 */
public final class TrackHost {
    public static final int PORT = 8642;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT + "/";
    private static HttpServer server;

    private TrackHost() {
    }

    /**
     * Starts the host; later calls return at once. Robolectric loads this class once per sandbox,
     * so a port already taken is taken by this host's copy in another sandbox, which serves it.
     */
    public static synchronized void start() throws IOException {
        if (server != null) return;
        File root = new File(System.getProperty("trackhost.dir", "stubs/tracks")).getAbsoluteFile();
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        } catch (BindException alreadyServed) {
            return;
        }
        server.createContext("/", exchange -> serve(exchange, root));
        server.start();
    }

    private static void serve(HttpExchange exchange, File root) throws IOException {
        String name = exchange.getRequestURI().getPath().substring(1);
        byte[] body;
        String type;
        if (name.isEmpty()) {
            StringBuilder html = new StringBuilder("<html><body><h1>Tracks</h1><ul>");
            for (String track : root.list()) html.append("<li><a href=\"").append(track).append("\">")
                    .append(track).append("</a></li>");
            body = html.append("</ul></body></html>").toString().getBytes(StandardCharsets.UTF_8);
            type = "text/html";
        } else {
            File file = new File(root, name);
            if (name.contains("/") || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file.toPath());
            type = "audio/mpeg";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the host on its own until the process is stopped. */
    public static void main(String[] args) throws IOException {
        start();
        System.out.println("Track host serving on " + BASE_URL);
    }
}
