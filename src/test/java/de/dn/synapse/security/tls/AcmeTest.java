/*
 * Runs the Acme client against a pebble ACME server started here as a child process on loopback;
 * the whole class is skipped when /usr/bin/pebble cannot be run. startPebble writes a self-signed
 * certificate, its key and a config into the temporary directory, starts pebble and waits for its
 * port. It then makes the JVM's default SSLContext trust only that certificate, and opens an HTTP
 * server on pebble's validation port that answers tokens from the answers map. The tests hand
 * Acme.order a callback that fills or empties that map. stop undoes all three steps.
 */
package de.dn.synapse.security.tls;

import com.sun.net.httpserver.HttpServer;
import de.dn.synapse.Wait;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.SSLContext;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** Orders against Debian's pebble, started here on loopback, with real http-01 answers. */
class AcmeTest {
    /**
     * Fixed loopback ports: the ACME directory, pebble's management listener, the port pebble's
     * validator connects to for http-01, and the TLS-ALPN port.
     */
    private static final int ACME = 23401, MANAGEMENT = 23402, HTTP = 23480, TLS_ALPN = 23443;

    @TempDir
    static Path dir;
    private static Process pebble;
    private static SSLContext previous;
    private static HttpServer http;
    /**
     * Maps challenge token to answer; the order callback writes it while the HTTP server's threads
     * read it, hence the concurrent map.
     */
    private static final Map<String, String> answers = new ConcurrentHashMap<>();

    @BeforeAll
    static void startPebble() throws Exception {
        // A failed assumption here skips every test of the class instead of failing it.
        assumeTrue(new File("/usr/bin/pebble").canExecute(), "pebble fehlt (Debian-Paket pebble): ACME-Test übersprungen");
        // pebble's own HTTPS listener gets a certificate of ours, which the client then trusts.
        KeyPair key = Certificates.newKey();
        X509Certificate certificate = Certificates.selfSigned(key, List.of("localhost", "127.0.0.1"), Duration.ofDays(1));
        Files.writeString(dir.resolve("cert.pem"), Pem.encode("CERTIFICATE", certificate.getEncoded()));
        Files.writeString(dir.resolve("key.pem"), Pem.encode("PRIVATE KEY", key.getPrivate().getEncoded()));
        // The config points pebble's HTTPS listener at the files just written and its validation
        // at the HTTP and TLS ports above, without OCSP and without external account binding.
        Files.writeString(dir.resolve("pebble.json"), "{\"pebble\":{\"listenAddress\":\"127.0.0.1:" + ACME
                + "\",\"managementListenAddress\":\"127.0.0.1:" + MANAGEMENT + "\",\"certificate\":\"" + dir.resolve("cert.pem")
                + "\",\"privateKey\":\"" + dir.resolve("key.pem") + "\",\"httpPort\":" + HTTP + ",\"tlsPort\":" + TLS_ALPN
                + ",\"ocspResponderURL\":\"\",\"externalAccountBindingRequired\":false}}");
        ProcessBuilder builder = new ProcessBuilder("/usr/bin/pebble", "-config", dir.resolve("pebble.json").toString())
                .redirectErrorStream(true).redirectOutput(dir.resolve("pebble.log").toFile());
        // These turn off pebble's validation delay, its random rejection of nonces and its reuse
        // of earlier authorizations, so each order is validated afresh and the unanswered case
        // really fails.
        builder.environment().putAll(Map.of("PEBBLE_VA_NOSLEEP", "1", "PEBBLE_WFE_NONCEREJECT", "0", "PEBBLE_AUTHZREUSE", "0"));
        pebble = builder.start();
        // Blocks until pebble accepts connections on the ACME port.
        Wait.forPort(ACME);

        // Kept so that stop can put back the JVM-wide default.
        previous = SSLContext.getDefault();
        // Connections that use the default context now accept pebble's listener, whose certificate
        // is the self-signed one.
        SSLContext.setDefault(TlsManagerTest.trusting(certificate));

        // What TlsService's HTTP listener does: answer the tokens published through the callback.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), HTTP), 0);
        http.createContext("/.well-known/acme-challenge/", exchange -> {
            // substring(28) strips the 28-character prefix "/.well-known/acme-challenge/", leaving
            // the token.
            String answer = answers.get(exchange.getRequestURI().getPath().substring(28));
            byte[] body = answer == null ? new byte[0] : answer.getBytes(StandardCharsets.US_ASCII);
            // An unknown token gets a 404 with no body, signalled by the length -1; a known one
            // gets 200 and its answer in US-ASCII.
            exchange.sendResponseHeaders(answer == null ? 404 : 200, answer == null ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
    }

    @AfterAll
    static void stop() {
        // Each step is guarded because a skipped or failed start may leave these null.
        if (http != null) http.stop(0);
        if (previous != null) SSLContext.setDefault(previous);
        if (pebble != null) pebble.destroy();
    }

    @Test
    void ordersACertificateWithHttpChallenges() throws Exception {
        // A new account key each time; the progress lines passed to the consumer are dropped.
        Acme acme = new Acme("https://127.0.0.1:" + ACME + "/dir", Certificates.newKey(), line -> { });
        // The callback publishes a token with its answer and withdraws it when the answer is null.
        Acme.Result result = acme.order(List.of("localhost"), "admin@example.org", (token, answer) -> {
            if (answer == null) answers.remove(token);
            else answers.put(token, answer);
        });
        X509Certificate leaf = result.chain().get(0);
        // The leaf names exactly one subject alternative name, of type 2 (a DNS name) "localhost".
        assertEquals(List.of(List.of(2, "localhost")), List.copyOf(leaf.getSubjectAlternativeNames()));
        assertEquals(result.key().getPublic(), leaf.getPublicKey());
        // Every token published during the order has been withdrawn again.
        assertTrue(answers.isEmpty(), "challenges withdrawn");
        // What TlsManager.obtain stores and reload reads back.
        assertEquals(result.chain(), Pem.certificates(Pem.certificateChain(result.chain())));
        assertEquals(result.key().getPrivate(), Pem.privateKey(Pem.encode("PRIVATE KEY",
                result.key().getPrivate().getEncoded())));
    }

    @Test
    void unansweredChallengeEndsTheOrderWithTheServersReason() throws Exception {
        Acme acme = new Acme("https://127.0.0.1:" + ACME + "/dir", Certificates.newKey(), line -> { });
        // The callback publishes nothing, so the validator gets 404 and the order ends in an
        // IOException whose message contains "abgelehnt".
        IOException refused = assertThrows(IOException.class,
                () -> acme.order(List.of("localhost"), "", (token, answer) -> { }));
        assertTrue(refused.getMessage().contains("abgelehnt"), refused.getMessage());
    }
}
