/*
 * Runs SynLink's handshake over loopback sockets, with the responder in a background future and
 * the initiator on the test thread, then checks the address each side learned and the frames both
 * started links carry. Received messages reach an Owner that puts each map into a blocking queue,
 * which the test polls with a timeout, so a lost frame fails the test instead of hanging it. A
 * second test has the initiator expect an address the responder does not have and checks that the
 * handshake is refused.
 */
package de.dn.synapse.net.syn;

import de.dn.synapse.net.SynAddress;

import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyPair;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class SynLinkTest {

    /**
     * Builds a fresh identity from one key pair: the private key, the raw public key and the
     * address derived from that same raw key.
     */
    private static SynLink.Identity identity() {
        KeyPair pair = SynCrypto.newIdentity();
        byte[] raw = SynCrypto.raw(pair.getPublic());
        return new SynLink.Identity(pair.getPrivate(), raw, SynAddress.of(raw));
    }

    /** Both ends over loopback; the initiator rekeys before every frame (rekeySeconds 0). */
    @Test
    void handshakeThenFramesBothWaysAcrossRekeys() throws Exception {
        SynLink.Identity a = identity();
        SynLink.Identity b = identity();
        try (ServerSocket server = new ServerSocket(23010, 1, InetAddress.getLoopbackAddress())) {
            // The responder must run on another thread: accept blocks until the initiator
            // connects, and each handshake waits for the other side's messages; the IOException is
            // wrapped because a supplier cannot throw it.
            CompletableFuture<SynLink> responder = CompletableFuture.supplyAsync(() -> {
                try {
                    return SynLink.handshake(server.accept(), false, b, null, 600);
                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
            });
            // The initiator names b's address as the one it expects and passes rekeySeconds 0.
            SynLink outgoing = SynLink.handshake(new Socket(InetAddress.getLoopbackAddress(), 23010),
                    true, a, b.address(), 0);
            // Waits at most 10 seconds for the responder's side of the handshake.
            SynLink incoming = responder.get(10, TimeUnit.SECONDS);
            assertEquals(b.address(), outgoing.remoteAddress);
            assertEquals(a.address(), incoming.remoteAddress);

            BlockingQueue<Map<String, Object>> atB = new LinkedBlockingQueue<>();
            BlockingQueue<Map<String, Object>> atA = new LinkedBlockingQueue<>();
            incoming.start(owner(atB), "b");
            outgoing.start(owner(atA), "a");
            // Each round waits for its frame to arrive before sending the next, so frames
            // alternate direction and each one crosses a link that may have just rekeyed.
            for (int i = 0; i < 5; i++) {
                outgoing.send(Map.of("n", i));
                assertEquals(i, ((Number) atB.poll(5, TimeUnit.SECONDS).get("n")).intValue());
                incoming.send(Map.of("back", i));
                assertEquals(i, ((Number) atA.poll(5, TimeUnit.SECONDS).get("back")).intValue());
            }
            // the initiator may already be one rekey further when the loop ends
            assertTrue(outgoing.epoch() > 0 && incoming.epoch() > 0, "rekeyed");
            outgoing.close();
            incoming.close();
        }
    }

    @Test
    void initiatorRefusesAnotherAddressThanExpected() throws Exception {
        SynLink.Identity a = identity();
        SynLink.Identity b = identity();
        try (ServerSocket server = new ServerSocket(23011, 1, InetAddress.getLoopbackAddress())) {
            CompletableFuture<Void> responder = CompletableFuture.runAsync(() -> {
                // The responder's IOException is expected once the initiator hangs up; its socket
                // is closed by the try block either way.
                try (Socket socket = server.accept()) {
                    SynLink.handshake(socket, false, b, null, 600);
                } catch (IOException expected) {
                    // the initiator hangs up
                }
            });
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), 23011)) {
                IOException refused = assertThrows(IOException.class,
                        () -> SynLink.handshake(socket, true, a, identity().address(), 600));
                assertTrue(refused.getMessage().contains("Erwartet"), refused.getMessage());
            }
            // Waits for the responder to finish so its thread ends before the server socket
            // closes.
            responder.get(10, TimeUnit.SECONDS);
        }
    }

    /**
     * Owner that queues every received map and ignores the close notice.
     */
    private static SynLink.Owner owner(BlockingQueue<Map<String, Object>> inbox) {
        return new SynLink.Owner() {
            @Override
            public void received(SynLink link, Map<String, Object> message) {
                inbox.add(message);
            }

            @Override
            public void closed(SynLink link, String reason) {
            }
        };
    }
}
