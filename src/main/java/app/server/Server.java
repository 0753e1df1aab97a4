package app.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

public class Server {

    private final File root;
    private final int port;
    private HttpServer httpServer;

    public Server(File root, int port) {
        this.root = root;
        this.port = port;
    }

    /*
     * Serve the files under root to the phone
     */
    public void start() throws IOException {
        httpServer = HttpServer.create(new InetSocketAddress(port), 0);
        httpServer.createContext("/", this::handle);
        httpServer.start();
    }

    public void stop() {
        if (httpServer != null) {
            httpServer.stop(0);
            httpServer = null;
        }
    }

    /*
     * The address the phone reaches this server at, e.g. http://192.168.1.5:8080
     */
    public String getAddress() {
        try {
            for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!networkInterface.isUp() || networkInterface.isLoopback()) continue;
                for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return "http://" + address.getHostAddress() + ":" + port;
                    }
                }
            }
        } catch (IOException ignored) { }
        return "http://127.0.0.1:" + port;
    }

    private void handle(HttpExchange exchange) throws IOException {
        final Path rootPath = root.toPath().toAbsolutePath().normalize();
        // The request path is relative to root, e.g. GET /ext1/src/home.js.
        final Path path = rootPath.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();

        // A path that climbs above root, such as /../secret.txt, normalizes to a path outside
        // rootPath and fails the component-wise startsWith. Folders and absent files fail
        // isRegularFile.
        if (!"GET".equals(exchange.getRequestMethod()) || !path.startsWith(rootPath) || !Files.isRegularFile(path)) {
            // Length -1 sends the 404 with no body at all.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        final byte[] bytes = Files.readAllBytes(path);
        // The whole file is read into memory first, so its exact length can go in the header.
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
