/*
 * Starts OsServer as a child JVM on a fresh home with --port 25020 and --control-port 25021, as a
 * plain java command would. A daemon thread copies its output and completes running with the start
 * banner, or with null when the output ends first. The test then loads the root page, checks that
 * control.json names the control port and that users.sqlite exists. Finally it ends the process
 * and checks that control.json has been removed.
 */
package de.dn.synapse.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dn.synapse.kernel.Registry;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The program's start as the README runs it: a plain java command on a fresh home. */
class OsServerTest {

    @TempDir
    Path home;

    @Test
    void startsOnAFreshHomeServesTheDesktopAndWithdrawsTheEndpointOnStop() throws Exception {
        // The web proxy service starts at boot; it gets a port of this test instead of its default.
        new Registry(home.resolve("registry.json")).put("system/browser/port", 25023);
        ProcessBuilder builder = new ProcessBuilder(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                OsServer.class.getName(), "--port", "25020", "--control-port", "25021");
        builder.environment().put("SYNAPSE_HOME", home.toString());
        // --port wins over SYNAPSE_PORT.
        builder.environment().put("SYNAPSE_PORT", "25022");
        // An inherited SYNAPSE_BIND is removed so the test's environment cannot change the
        // address.
        builder.environment().remove("SYNAPSE_BIND");
        builder.redirectErrorStream(true);
        Process server = builder.start();
        // A StringBuffer because the reader thread appends to it while failure messages read it on
        // the test thread.
        StringBuffer output = new StringBuffer();
        // Holds the banner line, or null when the output ends without one, so a crashed server is
        // noticed before the timeout.
        CompletableFuture<String> running = new CompletableFuture<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader lines = new BufferedReader(
                    new InputStreamReader(server.getInputStream(), StandardCharsets.UTF_8))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    output.append(line).append('\n');
                    if (line.contains("Synapse laeuft")) {
                        running.complete(line);
                    }
                }
            } catch (Exception ignored) {
                // the process ended
            }
            // Does nothing when the banner already completed the future; otherwise the ended
            // output yields null.
            running.complete(null);
        });
        // A daemon thread so that a reader still blocked on the child's output does not keep the
        // JVM alive.
        reader.setDaemon(true);
        reader.start();
        try {
            // Waits up to 90 seconds for the start; a timeout throws and fails the test.
            String banner = running.get(90, TimeUnit.SECONDS);
            // The banner must name 25020, showing that --port won over SYNAPSE_PORT 25022.
            assertTrue(banner != null && banner.contains(":25020"), () -> "no start banner:\n" + output);

            HttpResponse<String> page = HttpClient.newHttpClient().send(
                    HttpRequest.newBuilder(URI.create("http://127.0.0.1:25020/")).build(),
                    HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("Synapse"), page.body());

            // control.json is the endpoint file the server writes on start; it must carry the
            // control port.
            String endpoint = Files.readString(home.resolve("control.json"));
            assertTrue(endpoint.contains("\"port\":25021"), endpoint);
            assertTrue(Files.exists(home.resolve("users.sqlite")));
        } finally {
            // destroy asks for a normal termination so the server can clean up; it has 30 seconds
            // to exit.
            server.destroy();
            assertTrue(server.waitFor(30, TimeUnit.SECONDS), () -> "did not stop:\n" + output);
        }
        // Checked only after the exit: the clean shutdown removes the endpoint file.
        assertFalse(Files.exists(home.resolve("control.json")), () -> "endpoint left behind:\n" + output);
    }
}
