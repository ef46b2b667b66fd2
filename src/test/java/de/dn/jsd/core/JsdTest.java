package de.dn.jsd.core;

import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.registry.JsdModule;
import de.dn.jsd.api.registry.ModuleContext;
import de.dn.jsd.api.transport.HttpExtension;
import de.dn.jsd.api.transport.HttpRequest;
import de.dn.jsd.api.transport.HttpResult;
import de.dn.jsd.core.resolver.CookieSessionResolver;
import de.dn.jsd.shell.Shell;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class JsdTest {

    private static final int PORT = 21101;

    /** One screen's WebSocket: the messages it received, in order. */
    static final class Screen implements WebSocket.Listener {
        final BlockingQueue<String> messages = new LinkedBlockingQueue<>();
        private final StringBuilder partial = new StringBuilder();
        WebSocket socket;

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            partial.append(data);
            if (last) {
                messages.add(partial.toString());
                partial.setLength(0);
            }
            webSocket.request(1);
            return null;
        }

        String next() throws InterruptedException {
            String message = messages.poll(5, TimeUnit.SECONDS);
            assertNotNull(message, "keine Nachricht vom Server");
            return message;
        }

        void event(int id, String name, Map<String, Object> detail) {
            socket.sendText(Json.write(Map.of("t", "event", "i", id, "e", name, "d", detail)), true).join();
        }
    }

    static Screen connect(HttpClient http, String cookie) {
        Screen screen = new Screen();
        WebSocket.Builder builder = http.newWebSocketBuilder();
        if (cookie != null) {
            builder.header("Cookie", cookie);
        }
        screen.socket = builder.buildAsync(URI.create("ws://127.0.0.1:" + PORT + "/jsd/ws?station=x"), screen).join();
        return screen;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> find(Object node, String testId) {
        Map<String, Object> map = (Map<String, Object>) node;
        if (testId.equals(((Map<String, Object>) map.get("a")).get("data-testid"))) {
            return map;
        }
        for (Object child : (List<Object>) map.getOrDefault("c", List.of())) {
            Map<String, Object> found = find(child, testId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> initTree(String message) {
        List<Object> op = (List<Object>) ((List<Object>) Json.parse(message)).get(0);
        assertEquals("init", op.get(0));
        return (Map<String, Object>) op.get(2);
    }

    @Test
    void servesThePageAndCarriesUpdatesAndEventsOverTheSocket(@TempDir Path dir) throws Exception {
        HttpExtension hello = new HttpExtension() {
            @Override
            public Optional<HttpResult> handle(HttpRequest request) {
                return request.path().equals("/hallo") ? Optional.of(HttpResult.text(200, "hallo")) : Optional.empty();
            }

            @Override
            public String head(HttpRequest request) {
                return "<meta name=\"probe\">";
            }
        };
        JsdModule module = new JsdModule() {
            public String moduleId() {
                return "probe";
            }

            public int order() {
                return 1;
            }

            public void register(ModuleContext context) {
                context.addStylesheet("/de/dn/jsd/core/runtime/jsd.css");
            }
        };
        Jsd jsd = Jsd.builder().port(PORT).appTitle("Probe").http(hello).module(module)
                .setting("jsd.csp", "default-src 'self'")
                .layoutDatabase(dir.resolve("layout.sqlite").toString())
                .sessionResolver(new CookieSessionResolver("", (client, session) -> true))
                .onDesktop(desktop -> {
                    desktop.session().attributes().put("jsd.layout.owner", "ada");
                    Label label = new Label("0").testId("count");
                    Button go = new Button("Los").testId("go");
                    go.onClick(event -> label.text("1 Klick"));
                    Shell.attach(desktop).open(new Window("W").layoutKey("app.w").testId("win").content(label, go));
                })
                .start();
        try {
            HttpClient http = HttpClient.newHttpClient();
            HttpResponse<String> page = http.send(java.net.http.HttpRequest.newBuilder(
                    URI.create(jsd.url())).build(), HttpResponse.BodyHandlers.ofString());
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("<title>Probe</title>") && page.body().contains("<meta name=\"probe\">")
                    && page.body().contains("/jsd/res/de/dn/jsd/core/runtime/jsd.css"), page.body());
            assertEquals("default-src 'self'", page.headers().firstValue("content-security-policy").orElse(""));
            String cookie = page.headers().firstValue("set-cookie").orElseThrow().split(";")[0];
            assertEquals("hallo", http.send(java.net.http.HttpRequest.newBuilder(URI.create(jsd.url() + "hallo"))
                    .build(), HttpResponse.BodyHandlers.ofString()).body());
            assertEquals(404, http.send(java.net.http.HttpRequest.newBuilder(URI.create(jsd.url()
                    + "jsd/res/de/dn/jsd/core/Jsd.class")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());

            // A click on the button reaches its handler; the label's change comes back as an update.
            Screen first = connect(http, cookie);
            Map<String, Object> tree = initTree(first.next());
            int go = ((Number) find(tree, "go").get("i")).intValue();
            int count = ((Number) find(tree, "count").get("i")).intValue();
            first.event(go, "click", Map.of());
            assertEquals(Json.write(List.of(List.of("attr", count, "text", "1 Klick"))), first.next());

            // The same browser joins its session and sees the same state; moving the window is kept.
            Screen second = connect(http, cookie);
            assertEquals("1 Klick", ((Map<?, ?>) find(initTree(second.next()), "count").get("a")).get("text"));
            int win = ((Number) find(tree, "win").get("i")).intValue();
            second.event(win, "move", Map.of("x", 300, "y", 200));
            assertTrue(first.next().contains("[\"attr\"," + win + ",\"x\",\"300\"]"));

            // Another browser gets a session of its own; the window opens where the owner left it.
            Screen other = connect(http, null);
            Map<String, Object> fresh = initTree(other.next());
            assertEquals("0", ((Map<?, ?>) find(fresh, "count").get("a")).get("text"));
            assertEquals("300", ((Map<?, ?>) find(fresh, "win").get("a")).get("x"));
        } finally {
            jsd.stop();
        }
    }
}
