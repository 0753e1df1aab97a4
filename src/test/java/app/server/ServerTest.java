/*
 * Starts a Server on a temporary root at fixed port 18080 and checks over real HTTP that a file
 * under root comes back with 200 and its bytes. A missing file, a folder and a path that climbs
 * out of root to a file beside it each get 404. The server is stopped in finally so the port is
 * freed even when an assertion fails.
 */
package app.server;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ServerTest {

    @TempDir
    Path dir;

    private HttpURLConnection get(Server server, String path) throws IOException {
        // getAddress() is the address handed to the phone; the port is the one given.
        return (HttpURLConnection) new URL(server.getAddress() + path).openConnection();
    }

    @Test
    void answersFilesUnderRootAndNothingElse() throws Exception {
        Files.createDirectories(dir.resolve("root/ext1/src"));
        Files.write(dir.resolve("root/ext1/src/home.js"), "let a = 1;".getBytes(StandardCharsets.UTF_8));
        Files.write(dir.resolve("secret.txt"), "no".getBytes(StandardCharsets.UTF_8));
        final Server server = new Server(dir.resolve("root").toFile(), 18080);
        server.start();
        try {
            final HttpURLConnection found = get(server, "/ext1/src/home.js");
            assertEquals(200, found.getResponseCode());
            assertEquals("let a = 1;", new String(found.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
            // A missing file and a folder both fail the regular-file check.
            assertEquals(404, get(server, "/ext1/src/none.js").getResponseCode());
            assertEquals(404, get(server, "/ext1/src").getResponseCode());
            assertEquals(404, get(server, "/../secret.txt").getResponseCode());
        } finally {
            server.stop();
        }
    }
}
