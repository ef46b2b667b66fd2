/*
 * Starts a headless chromium process with a fixed window size and a DevTools port, finds its page
 * target through the HTTP /json/list endpoint, and opens a WebSocket to it. send numbers each
 * command, stores a future under that number in pending, and blocks until the listener completes
 * the future with the reply carrying the same id. eval, open, waitFor, centre and drag are all
 * built on send, so every call blocks the test thread until the browser answers.
 */
package de.dn.synapse.ui;

import de.dn.jsd.api.json.Json;

import org.junit.jupiter.api.Assumptions;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Headless Chromium (Debian package chromium) with one page, driven over the DevTools protocol: the
 * browser side of the tests of the client modules.
 */
public final class Chromium implements AutoCloseable {

    private static final Path BINARY = Path.of("/usr/bin/chromium");

    private final Process process;
    private final WebSocket socket;
    private final AtomicInteger ids = new AtomicInteger();
    /**
     * These are futures waiting for replies, keyed by command id. The test thread adds entries and
     * the WebSocket listener removes them.
     */
    private final Map<Integer, CompletableFuture<Map<String, Object>>> pending = new ConcurrentHashMap<>();

    /** Skips the test with a clear message when chromium is not installed. */
    public static void assumeInstalled() {
        Assumptions.assumeTrue(Files.isExecutable(BINARY), "chromium fehlt (Debian-Paket chromium)");
    }

    /** The element with this test id, as a JavaScript expression. */
    public static String q(String testId) {
        // The test id goes into the selector unescaped, so it must not contain quotes.
        return "document.querySelector('[data-testid=\"" + testId + "\"]')";
    }

    public Chromium(int debugPort, Path profile) throws Exception {
        assumeInstalled();
        // The profile folder keeps each instance's state apart. Output is discarded so a full pipe
        // can never block the process.
        process = new ProcessBuilder(BINARY.toString(), "--headless=new", "--no-sandbox", "--disable-gpu",
                "--window-size=1400,1000", "--remote-debugging-port=" + debugPort, "--user-data-dir=" + profile, "about:blank")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        HttpClient http = HttpClient.newHttpClient();
        String address = null;
        // The list is requested up to 100 times. A refused connection waits 100 ms first, which
        // allows about 10 s for start-up. The last page target in the list wins.
        for (int i = 0; i < 100 && address == null; i++) {
            try {
                String list = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + debugPort + "/json/list")).build(),
                        HttpResponse.BodyHandlers.ofString()).body();
                for (Object target : (List<?>) Json.parse(list)) {
                    if (target instanceof Map<?, ?> map && "page".equals(map.get("type"))) {
                        address = String.valueOf(map.get("webSocketDebuggerUrl"));
                    }
                }
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        if (address == null) throw new IllegalStateException("chromium did not open its page");
        socket = http.newWebSocketBuilder().buildAsync(URI.create(address), new WebSocket.Listener() {
            private final StringBuilder text = new StringBuilder();

            @Override
            public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
                // A message may arrive in several parts, and the parts are joined until the last
                // one.
                text.append(data);
                if (last) {
                    Map<String, Object> message = Json.parseObject(text.toString());
                    text.setLength(0);
                    // Only replies carry an id, so events are ignored. A reply whose future is no
                    // longer in pending is dropped.
                    if (message.get("id") instanceof Number id) {
                        CompletableFuture<Map<String, Object>> answer = pending.remove(id.intValue());
                        if (answer != null) answer.complete(message);
                    }
                }
                // This asks for the next message. Without the request the WebSocket would stop
                // delivering messages.
                webSocket.request(1);
                return null;
            }
        }).get(10, TimeUnit.SECONDS);
    }

    /** One DevTools command; its result, or an exception with the protocol's error. */
    @SuppressWarnings("unchecked")
    Map<String, Object> send(String method, Map<String, Object> params) throws Exception {
        int id = ids.incrementAndGet();
        CompletableFuture<Map<String, Object>> answer = new CompletableFuture<>();
        // The future is registered before sending, so even a very fast reply finds it.
        pending.put(id, answer);
        socket.sendText(Json.write(Map.of("id", id, "method", method, "params", params)), true).join();
        // A reply that is missing for 60 s makes this throw a TimeoutException.
        Map<String, Object> message = answer.get(60, TimeUnit.SECONDS);
        if (message.get("error") != null) throw new IllegalStateException(method + ": " + message.get("error"));
        return (Map<String, Object>) message.get("result");
    }

    /** Evaluates JavaScript in the page (promises awaited) and returns its value. */
    @SuppressWarnings("unchecked")
    public Object eval(String script) throws Exception {
        // returnByValue returns JavaScript values as JSON, and awaitPromise waits for async
        // scripts to settle.
        Map<String, Object> result = send("Runtime.evaluate",
                Map.of("expression", script, "awaitPromise", true, "returnByValue", true));
        if (result.get("exceptionDetails") instanceof Map<?, ?> details) {
            throw new IllegalStateException("JavaScript: " + details);
        }
        // A script that yields undefined has no value here, so the method returns null.
        return ((Map<String, Object>) result.get("result")).get("value");
    }

    public void open(String url) throws Exception {
        send("Page.navigate", Map.of("url", url));
        // This waits for the page load only. Tests still wait for their own test ids, because app
        // elements may appear later.
        waitFor("document.readyState === 'complete'", Duration.ofSeconds(20));
    }

    /** Waits until a JavaScript condition holds. */
    public void waitFor(String condition, Duration timeout) throws Exception {
        long end = System.nanoTime() + timeout.toNanos();
        // !!( ) turns any value into a boolean, so null or undefined counts as false. A JavaScript
        // exception ends the wait through eval's exception.
        while (!Boolean.TRUE.equals(eval("!!(" + condition + ")"))) {
            // The deadline is checked only after a failed evaluation, so the condition is tested
            // at least once even with a zero timeout.
            if (System.nanoTime() > end) throw new AssertionError("Waited in vain for: " + condition);
            Thread.sleep(100);
        }
    }

    /** The centre of the element in page coordinates. */
    @SuppressWarnings("unchecked")
    double[] centre(String element) throws Exception {
        List<Number> box = (List<Number>) eval("(() => { const r = " + element
                + ".getBoundingClientRect(); return [r.left + r.width / 2, r.top + r.height / 2]; })()");
        return new double[] {box.get(0).doubleValue(), box.get(1).doubleValue()};
    }

    /** A real mouse press, moves and release along the points (page coordinates). */
    void drag(double... points) throws Exception {
        for (int i = 0; i < points.length; i += 2) {
            // Worked example: six numbers give a press at the first point, a move at the second
            // and a release at the third. Two numbers give a press and release at one point, which
            // is a click. The count must be even.
            String type = i == 0 ? "mousePressed" : i == points.length - 2 ? "mouseReleased" : "mouseMoved";
            send("Input.dispatchMouseEvent", Map.of("type", type, "x", points[i], "y", points[i + 1],
                    "button", "left", "buttons", type.equals("mouseReleased") ? 0 : 1, "clickCount", 1));
        }
    }

    @Override
    public void close() throws Exception {
        socket.abort();
        process.destroy();
        // The process gets up to 10 s to exit, then it is killed.
        if (!process.waitFor(10, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
    }
}
