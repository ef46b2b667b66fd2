/*
 * Tests the viewer's WebSocket control channel from the viewer's side. A DisplayManager is backed
 * by a temporary display.json and has a station resolver. A ControlServer started with a fixed
 * token is given this manager. The Client below connects and collects whole text messages into a
 * queue that next() takes from in order. Each assertion pairs a message with the manager's state:
 * a hello with the right token gives one show message per monitor, settings changes send new
 * addresses, the monitor list follows updates, and closing disconnects. A wrong token is answered
 * with a reject message and the connection is closed.
 */
package de.dn.synapse.server.viewer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dn.synapse.Wait;
import de.dn.synapse.protocol.MonitorInfo;
import de.dn.synapse.protocol.ViewerProtocol;
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.server.display.DisplayMode;
import de.dn.synapse.server.display.DisplaySettingsStore;
import de.dn.synapse.server.display.MonitorSetting;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The viewer's control channel: hello with the token, monitor updates, and what the monitors are told. */
class ControlServerTest {

    /**
     * Only used to build addresses; nothing listens on this port.
     */
    private static final String BASE = "http://127.0.0.1:25001";
    private static final MonitorInfo ONE = new MonitorInfo("DISPLAY-1", "Links", 0, 0, 1920, 1080, 1, true);
    /**
     * The second monitor starts at x = 1920, directly right of the first, with 1280 × 1024 pixels
     * and scale 1.25.
     */
    private static final MonitorInfo TWO = new MonitorInfo("DISPLAY-2", "Rechts", 1920, 0, 1280, 1024, 1.25, false);

    @TempDir
    Path home;

    private DisplayManager displays;
    private ControlServer server;
    private int port;

    @BeforeEach
    void start() {
        displays = new DisplayManager(new DisplaySettingsStore(home.resolve("display.json")));
        displays.baseUrl(BASE);
        // Only "kueche" resolves, to a relative address carrying the monitor size; null for any
        // other station makes the manager fall back.
        displays.stationUrls((station, width, height) ->
                station.equals("kueche") ? "/?station=kueche&view=fit&sw=" + width + "&sh=" + height : null);
        server = new ControlServer(displays, "the-token");
        // The server reports the port it actually uses, and the client connects to that one.
        port = server.start(25010);
    }

    @AfterEach
    void stop() {
        server.close();
    }

    @Test
    void viewerWithTokenGetsAnAddressPerMonitorAndFollowsSettings() throws Exception {
        Client viewer = new Client(port);
        viewer.socket.sendText(ViewerProtocol.hello("the-token", List.of(ONE, TWO)), true);

        // After the hello the server sends one show message per monitor, in the order they were
        // reported.
        Map<String, Object> first = viewer.next();
        Map<String, Object> second = viewer.next();
        assertEquals("show", ViewerProtocol.type(first));
        assertEquals("DISPLAY-1", first.get("monitor"));
        assertEquals("DISPLAY-2", second.get("monitor"));
        String url = (String) second.get("url");
        assertTrue(url.startsWith(BASE + "/?viewer="), url);
        // Takes the screen token out of the viewer parameter of an address ending in the desktop
        // parameter for DISPLAY-2.
        String screenToken = url.replaceFirst(".*viewer=([^&]+)&desktop=DISPLAY-2$", "$1");
        assertTrue(displays.isScreenToken(screenToken));
        assertFalse(displays.isScreenToken("guess"));
        assertTrue(displays.isViewerConnected());
        assertEquals(List.of("Links", "Rechts"), displays.monitors().stream().map(MonitorInfo::name).toList());
        // The resolution text comes from width and height with a × between them.
        assertEquals("1280 × 1024", displays.monitors().get(1).resolution());

        // A station on the second monitor: its relative address is resolved against the desktop's.
        displays.apply("DISPLAY-2", new MonitorSetting(DisplayMode.STATION, "kueche"));
        Map<String, Object> station = viewer.next();
        assertEquals("DISPLAY-2", station.get("monitor"));
        // The resolver got 1280 and 1024 from the second monitor's size, and its relative result
        // is appended to BASE.
        assertEquals(BASE + "/?station=kueche&view=fit&sw=1280&sh=1024", station.get("url"));
        assertEquals(List.of("DISPLAY-2"), displays.monitorsShowing("kueche"));
        // Kept in display.json for the next start.
        assertEquals(DisplayMode.STATION, new DisplayManager(new DisplaySettingsStore(home.resolve("display.json")))
                .setting("DISPLAY-2").mode());

        // An unknown station falls back to the monitor's own desktop, with the reason in the plan.
        displays.apply("DISPLAY-2", new MonitorSetting(DisplayMode.STATION, "keller"));
        // The fallback resends the monitor's own desktop address, identical to the one from the
        // hello.
        assertEquals(url, viewer.next().get("url"));
        assertTrue(displays.plan().fallbacks().containsKey("DISPLAY-2"));

        // The viewer reports a monitor less.
        viewer.socket.sendText(ViewerProtocol.monitors(List.of(ONE)), true);
        // Monitor updates are applied asynchronously, so the test waits instead of asserting at
        // once.
        Wait.until(() -> displays.monitors().size() == 1, () -> "one monitor left");

        viewer.socket.sendClose(WebSocket.NORMAL_CLOSURE, "");
        // A normal close from the viewer clears the connected state.
        Wait.until(() -> !displays.isViewerConnected(), () -> "viewer gone");
    }

    @Test
    void wrongTokenIsRejectedAndClosed() throws Exception {
        Client viewer = new Client(port);
        viewer.socket.sendText(ViewerProtocol.hello("not-the-token", List.of(ONE)), true);

        Map<String, Object> answer = viewer.next();
        // The reject answer comes before the server closes the connection.
        assertEquals("reject", ViewerProtocol.type(answer));
        Wait.until(() -> viewer.closed, () -> "closed");
        assertFalse(displays.isViewerConnected());
        assertTrue(displays.monitors().isEmpty());
    }

    /** A viewer as the real one connects: java.net.http sends no Origin header. */
    private static final class Client implements WebSocket.Listener {

        /**
         * Holds only complete messages; partial collects the fragments of the message being
         * received.
         */
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final StringBuilder partial = new StringBuilder();
        final WebSocket socket;
        /**
         * Volatile because the WebSocket thread sets it and the thread in Wait.until reads it.
         */
        volatile boolean closed;

        Client(int port) {
            socket = HttpClient.newHttpClient().newWebSocketBuilder()
                    .buildAsync(URI.create("ws://127.0.0.1:" + port + ControlServer.PATH), this).join();
        }

        Map<String, Object> next() throws InterruptedException {
            // Waits at most five seconds, so a missing message fails the test instead of blocking
            // it.
            String text = received.poll(5, TimeUnit.SECONDS);
            assertTrue(text != null, "no message");
            return ViewerProtocol.parse(text);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // A message may come in several fragments; it is queued only when the last one
            // arrives.
            partial.append(data);
            if (last) {
                received.add(partial.toString());
                partial.setLength(0);
            }
            // Without requesting the next message, the WebSocket would deliver no more messages to
            // this listener.
            webSocket.request(1);
            // Returning null tells the WebSocket the data is no longer needed, which holds because
            // it was already appended to partial.
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
            closed = true;
            return null;
        }
    }
}
