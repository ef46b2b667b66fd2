/*
 * Starts TlsService through the kernel's process table with mode "both", HTTPS port 38443 and
 * plain port 38480. The test waits until the service's log reports the redirect, then sends two
 * plain HTTP requests. An ordinary path must get a 301 to the same path and query on the HTTPS
 * port. The ACME challenge path must be answered directly, with 404 for a token that is not
 * pending. The finally block shuts the kernel's processes down first and then the scheduler they
 * run on.
 */
package de.dn.synapse.security.tls;

import de.dn.synapse.Wait;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.kernel.RestartPolicy;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.vfs.Vfs;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.jupiter.api.Assertions.*;

/** Mode "both": the service "tls" sends plain HTTP on to the HTTPS port and keeps the ACME challenge path. */
class TlsServiceTest {
    @TempDir
    Path home;

    @Test
    void plainHttpIsRedirectedToTheHttpsPortExceptForChallenges() throws Exception {
        Registry registry = new Registry(home.resolve("registry.json"));
        registry.put("system/tls/mode", "both");
        registry.put("system/tls/httpsPort", 38443);
        // Two worker threads for the kernel; shut down in the finally block.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
        Kernel kernel = new Kernel(home, registry, scheduler);
        TlsManager tls = new TlsManager(registry, home, new Vfs(registry, home));
        // The supplier builds the service only when startService runs it; RestartPolicy.NEVER
        // keeps a crash from restarting it during the test.
        kernel.processes().register(new ServiceDefinition(TlsService.NAME, "HTTPS",
                () -> new TlsService(tls, "127.0.0.1", 38480), false, RestartPolicy.NEVER));
        var service = kernel.processes().startService(TlsService.NAME);
        try {
            // Without this wait the first request could reach the port before the listener is
            // open; the failure message lists the log lines seen so far.
            Wait.until(() -> service.log().lines().stream().anyMatch(line -> line.contains("leitet auf HTTPS-Port")),
                    () -> "not redirecting: " + service.log().lines());
            HttpClient client = HttpClient.newHttpClient();
            // HttpClient does not follow redirects by default, so the 301 itself is what comes
            // back.
            HttpResponse<Void> desk = client.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:38480/desk/a?b=1")).build(),
                    HttpResponse.BodyHandlers.discarding());
            assertEquals(301, desk.statusCode());
            // Only scheme and port change; host, path and query are kept.
            assertEquals("https://127.0.0.1:38443/desk/a?b=1", desk.headers().firstValue("Location").orElse(""));
            HttpResponse<Void> challenge = client.send(HttpRequest.newBuilder(
                    URI.create("http://127.0.0.1:38480/.well-known/acme-challenge/unbekannt")).build(), HttpResponse.BodyHandlers.discarding());
            // A 404 instead of a redirect shows that the challenge path is served on plain HTTP.
            assertEquals(404, challenge.statusCode(), "no pending challenge: answered, not redirected");
        } finally {
            // Stops the service before the scheduler it runs on.
            kernel.processes().shutdown();
            scheduler.shutdownNow();
        }
    }
}
