/*
 * STAND-IN for the update server (the CDN that serves manifest.json, the version list and the game
 * files): a small static HTTP server on 127.0.0.1 serving one folder. GET only; the query string
 * (the app's ?v= cache breaker) is ignored, repeated slashes are folded, and no path leaves the
 * folder. The app reaches it through its debug-site setting.
 * Run alone: java -cp target/classes updateserver.UpdateServer <folder> <port>
 */
package updateserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

public class UpdateServer {

    private final HttpServer server;
    private final Path root;

    /** Starts serving folder on 127.0.0.1:port (0 picks a free port). */
    public UpdateServer(File folder, int port) throws IOException {
        root = folder.getCanonicalFile().toPath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(Executors.newFixedThreadPool(6));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
    }

    /** The address to give the app's debug-site setting. */
    public String getURL() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").substring(1);
        Path file = root.resolve(path).normalize();
        byte[] body = null;
        if ("GET".equals(exchange.getRequestMethod()) && file.startsWith(root) && Files.isRegularFile(file)) {
            body = Files.readAllBytes(file);
        }
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        UpdateServer server = new UpdateServer(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " at " + server.getURL());
    }
}
