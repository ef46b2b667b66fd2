package de.dn.synapse.server.viewer;

import de.dn.synapse.protocol.ViewerProtocol;
import de.dn.synapse.server.display.DisplayManager;

import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The viewer's control channel.
 *
 * <p>A tiny WebSocket server on the loopback interface that the viewer connects to; its job is to
 * tell the server which screens are plugged in on the viewer's machine. It listens on 127.0.0.1
 * only. Identity is a shared secret: the viewer presents the token in its hello message, compared
 * in constant time.
 *
 * <p>A WebSocket handshake that carries an Origin header comes from a browser page and is refused,
 * so a page in your browser never talks to the control channel.
 */
public final class ControlServer implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(ControlServer.class);

    /** The path the viewer connects to. */
    public static final String PATH = "/control";

    private final DisplayManager displays;
    private final String token;
    private Undertow server;

    public ControlServer(DisplayManager displays, String token) {
        this.displays = displays;
        this.token = token;
    }

    /**
     * Starts listening.
     *
     * @param port the port to bind, or 0 to let the OS decide
     * @return the port actually bound
     */
    public int start(int port) {
        server = Undertow.builder()
                .addHttpListener(port, "127.0.0.1")
                .setHandler(Handlers.path().addPrefixPath(PATH, Handlers.websocket(this::onConnect)))
                .build();
        server.start();
        // With port 0 the OS picks the port, so the real one is read back from the first listener.
        int bound = ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
        log.info("Viewer control channel on 127.0.0.1:{}", bound);
        return bound;
    }

    private void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
        String origin = exchange.getRequestHeader("Origin");
        // Browsers always send Origin on a WebSocket handshake, and the viewer does not, so any
        // non-blank Origin is refused before a listener is attached.
        if (origin != null && !origin.isBlank()) {
            log.warn("Refused control connection from a browser page ({})", origin);
            closeQuietly(channel);
            return;
        }
        Connection connection = new Connection(channel);
        // The listener is set before receives resume, so no message arrives unhandled.
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage message) {
                connection.receive(message.getData());
            }
        });
        // Runs for every closed channel, but the display manager hears only about viewers that had
        // authenticated.
        channel.addCloseTask(closedChannel -> connection.closed());
        channel.resumeReceives();
    }

    @Override
    public void close() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private boolean tokenMatches(String candidate) {
        // A null candidate is always false. For equal lengths the comparison takes the same time
        // wherever the bytes differ.
        return candidate != null && MessageDigest.isEqual(
                candidate.getBytes(StandardCharsets.UTF_8), token.getBytes(StandardCharsets.UTF_8));
    }

    private static void closeQuietly(WebSocketChannel channel) {
        try {
            channel.sendClose();
            channel.close();
        } catch (IOException ignored) {
            // already gone
        }
    }

    /** One viewer connection: the handshake, then the channel the display manager drives. */
    private final class Connection implements DisplayManager.ViewerLink {

        private final WebSocketChannel channel;
        private boolean authenticated;

        Connection(WebSocketChannel channel) {
            this.channel = channel;
        }

        void receive(String text) {
            Map<String, Object> message;
            try {
                // An unreadable message closes the connection, even after authentication.
                message = ViewerProtocol.parse(text);
            } catch (RuntimeException e) {
                log.warn("Unreadable control message, closing");
                close();
                return;
            }
            String type = ViewerProtocol.type(message);
            // The first message must be a hello with a matching token. There is exactly one
            // attempt; anything else rejects and closes.
            if (!authenticated) {
                if ("hello".equals(type) && tokenMatches(ViewerProtocol.string(message, "token"))) {
                    authenticated = true;
                    displays.viewerConnected(this, ViewerProtocol.monitorsOf(message));
                } else {
                    log.warn("Viewer failed to authenticate");
                    send(ViewerProtocol.reject("Ungültiges Token"));
                    close();
                }
                return;
            }
            if ("monitors".equals(type)) {
                displays.monitorsChanged(this, ViewerProtocol.monitorsOf(message));
            } else {
                // After authentication, unknown types are logged and ignored; they do not close
                // the connection.
                log.debug("Ignoring control message of type {}", type);
            }
        }

        void closed() {
            if (authenticated) {
                displays.viewerDisconnected(this);
            }
        }

        @Override public void send(String text) {
            // Sent without a callback, so a failed send is not reported here.
            WebSockets.sendText(text, channel, null);
        }

        @Override public void close() {
            closeQuietly(channel);
        }
    }
}
