// Stand-in for the Synapse viewer, the product's separate native program (start-viewer.cmd) that is not in this repository.
package de.dn.synapse.viewer;

import de.dn.synapse.protocol.MonitorInfo;
import de.dn.synapse.protocol.OsHome;
import de.dn.synapse.protocol.ViewerProtocol;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the control endpoint the server published in the Synapse home, connects to {@code /control}
 * with its token, reports its monitors and prints the address the server tells each monitor to show.
 * With {@code --browser CMD} it also runs {@code CMD <address>} for each monitor. After a lost
 * connection (a restart) it reads the endpoint again and reconnects; "quit" ends it.
 *
 * <pre>java -cp target/synapse.jar de.dn.synapse.viewer.Viewer [--monitors 1920x1080,1280x1024@1.25] [--browser "chromium --app"]</pre>
 */
public final class Viewer {

    private enum End { CLOSED, QUIT, REJECTED }

    private final List<MonitorInfo> monitors;
    private final List<String> browser;
    private final Map<String, Process> windows = new ConcurrentHashMap<>();

    private Viewer(List<MonitorInfo> monitors, List<String> browser) {
        this.monitors = monitors;
        this.browser = browser;
    }

    public static void main(String[] args) throws InterruptedException {
        String spec = "1920x1080";
        List<String> browser = List.of();
        for (int i = 0; i + 1 < args.length; i += 2) {
            switch (args[i]) {
                case "--monitors" -> spec = args[i + 1];
                case "--browser" -> browser = Arrays.asList(args[i + 1].trim().split("\\s+"));
                default -> throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        Viewer viewer = new Viewer(monitors(spec), browser);
        Runtime.getRuntime().addShutdownHook(new Thread(viewer::closeWindows));
        System.exit(viewer.run());
    }

    /** "WxH[@scale],…": side by side from the left, the first is primary. */
    static List<MonitorInfo> monitors(String spec) {
        List<MonitorInfo> list = new ArrayList<>();
        int x = 0;
        for (String part : spec.split(",")) {
            String[] sizeAndScale = part.trim().split("@");
            String[] size = sizeAndScale[0].split("x");
            int width = Integer.parseInt(size[0]);
            int height = Integer.parseInt(size[1]);
            double scale = sizeAndScale.length > 1 ? Double.parseDouble(sizeAndScale[1]) : 1;
            int number = list.size() + 1;
            list.add(new MonitorInfo("DISPLAY-" + number, "Monitor " + number, x, 0, width, height, scale, number == 1));
            x += width;
        }
        return list;
    }

    private int run() throws InterruptedException {
        HttpClient http = HttpClient.newHttpClient();
        boolean waiting = false;
        while (true) {
            var endpoint = OsHome.endpoint();
            if (endpoint.isEmpty()) {
                if (!waiting) {
                    System.out.println("No Synapse server published in " + OsHome.directory() + ", waiting ...");
                    waiting = true;
                }
                Thread.sleep(1000);
                continue;
            }
            waiting = false;
            End end;
            try {
                end = session(http, endpoint.get());
            } catch (RuntimeException failed) {
                System.out.println("Cannot connect to 127.0.0.1:" + endpoint.get().port() + ": " + failed.getMessage());
                end = End.CLOSED;
            }
            if (end != End.CLOSED) {
                return end == End.QUIT ? 0 : 1;
            }
            Thread.sleep(1000);
        }
    }

    private End session(HttpClient http, OsHome.Endpoint endpoint) {
        CompletableFuture<End> ended = new CompletableFuture<>();
        WebSocket socket = http.newWebSocketBuilder()
                .buildAsync(URI.create("ws://127.0.0.1:" + endpoint.port() + "/control"), new Listener(ended))
                .join();
        System.out.println("Connected to 127.0.0.1:" + endpoint.port() + ", reporting " + monitors.size() + " monitor(s)");
        socket.sendText(ViewerProtocol.hello(endpoint.token(), monitors), true);
        End end = ended.join();
        if (end == End.CLOSED) {
            System.out.println("Connection closed, reconnecting ...");
        }
        return end;
    }

    private void handle(WebSocket socket, Map<String, Object> message, CompletableFuture<End> ended) {
        String type = ViewerProtocol.type(message);
        String monitor = ViewerProtocol.string(message, "monitor");
        switch (type == null ? "" : type) {
            case "show" -> {
                String url = ViewerProtocol.string(message, "url");
                System.out.println(monitor + " -> " + url);
                open(monitor, url);
            }
            case "reload", "devtools" -> System.out.println(type + " " + (monitor == null ? "all" : monitor));
            case "rescan" -> {
                System.out.println("rescan");
                socket.sendText(ViewerProtocol.monitors(monitors), true);
            }
            case "reject" -> {
                System.out.println("Rejected: " + ViewerProtocol.string(message, "reason"));
                ended.complete(End.REJECTED);
            }
            case "quit" -> {
                System.out.println("quit");
                ended.complete(End.QUIT);
                socket.sendClose(WebSocket.NORMAL_CLOSURE, "");
            }
            default -> System.out.println("Ignoring message " + message);
        }
    }

    private void open(String monitor, String url) {
        if (browser.isEmpty() || monitor == null || url == null) {
            return;
        }
        List<String> command = new ArrayList<>(browser);
        command.add(url);
        try {
            Process previous = windows.put(monitor, new ProcessBuilder(command).inheritIO().start());
            if (previous != null) {
                previous.destroy();
            }
        } catch (IOException e) {
            System.out.println("Cannot open " + url + ": " + e.getMessage());
        }
    }

    private void closeWindows() {
        windows.values().forEach(Process::destroy);
    }

    private final class Listener implements WebSocket.Listener {

        private final CompletableFuture<End> ended;
        private final StringBuilder text = new StringBuilder();

        Listener(CompletableFuture<End> ended) {
            this.ended = ended;
        }

        @Override
        public CompletionStage<?> onText(WebSocket socket, CharSequence data, boolean last) {
            text.append(data);
            if (last) {
                String complete = text.toString();
                text.setLength(0);
                try {
                    handle(socket, ViewerProtocol.parse(complete), ended);
                } catch (RuntimeException unreadable) {
                    System.out.println("Unreadable message: " + complete);
                }
            }
            socket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket socket, int status, String reason) {
            ended.complete(End.CLOSED);
            return null;
        }

        @Override
        public void onError(WebSocket socket, Throwable error) {
            ended.complete(End.CLOSED);
        }
    }
}
