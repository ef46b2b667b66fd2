package de.dn.synapse.security.tls;

import de.dn.synapse.kernel.Registry;
import de.dn.synapse.vfs.Vfs;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import static org.junit.jupiter.api.Assertions.*;

/** HTTPS with the self-signed certificate TlsManager makes through Certificates and Pem. */
class TlsManagerTest {
    @TempDir
    Path home;

    @Test
    void selfSignedCertificateServesTlsAndFollowsTheNames() throws Exception {
        Registry registry = new Registry(home.resolve("registry.json"));
        // The node name must show up among the certificate's names.
        registry.put("system/node/name", "werkstatt");
        TlsManager tls = new TlsManager(registry, home, new Vfs(registry, home));
        tls.reload();
        assertTrue(tls.status().names().containsAll(java.util.List.of("werkstatt", "localhost", "127.0.0.1")));
        X509Certificate stored = Pem.certificates(Files.readString(home.resolve("tls/selfsigned-cert.pem"))).get(0);

        // A TLS client that trusts the stored certificate gets it in the handshake.
        SSLContext client = trusting(stored);
        // A server socket from the manager's context on port 23012, with a backlog of one
        // connection.
        try (SSLServerSocket server = (SSLServerSocket) tls.sslContext().getServerSocketFactory()
                .createServerSocket(23012, 1, InetAddress.getLoopbackAddress())) {
            // The accept runs on another thread because the handshake needs both ends running at
            // once; the single byte it writes is what the client's read waits for.
            CompletableFuture<Void> accepted = CompletableFuture.runAsync(() -> {
                try (SSLSocket socket = (SSLSocket) server.accept()) {
                    socket.startHandshake();
                    socket.getOutputStream().write(1);
                } catch (Exception e) {
                    // Wrapped so that a server-side failure resurfaces from accepted.get.
                    throw new RuntimeException(e);
                }
            });
            try (SSLSocket socket = (SSLSocket) client.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), 23012)) {
                assertEquals(1, socket.getInputStream().read());
                // The first certificate of the peer chain is the one the manager stored.
                assertEquals(stored, socket.getSession().getPeerCertificates()[0]);
            }
            // Waits up to 10 seconds for the server side and rethrows its failure.
            accepted.get(10, TimeUnit.SECONDS);
        }

        tls.reload();
        assertEquals(stored, Pem.certificates(Files.readString(home.resolve("tls/selfsigned-cert.pem"))).get(0),
                "kept while it covers every name");
        // Names are given comma-separated with spaces; after the next reload they are added to the
        // certificate names, and the node name stays among them.
        registry.put("system/tls/names", "synapse.example, 10.1.2.3");
        tls.reload();
        assertTrue(tls.status().names().containsAll(java.util.List.of("synapse.example", "10.1.2.3", "werkstatt")));

        // A freshly generated key that does not belong to the stored certificate.
        String otherKey = Pem.encode("PRIVATE KEY", Certificates.newKey().getPrivate().getEncoded());
        // A chain and key that do not match are rejected with GeneralSecurityException.
        assertThrows(GeneralSecurityException.class, () -> tls.saveText(Pem.certificateChain(java.util.List.of(stored)), otherKey));
    }

    /** A TLS context that trusts only this certificate. */
    static SSLContext trusting(X509Certificate certificate) throws Exception {
        // An in-memory PKCS12 store; load with nulls creates it empty so the single entry can be
        // added.
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("trusted", certificate);
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trust);
        SSLContext context = SSLContext.getInstance("TLS");
        // No key managers, so the client presents no certificate of its own, and null selects the
        // default randomness.
        context.init(null, factory.getTrustManagers(), null);
        return context;
    }
}
