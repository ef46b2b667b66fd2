/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.core;

import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.registry.JsdModule;
import de.dn.jsd.api.registry.ModuleContext;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.ScreenRequest;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.api.session.SessionBinding;
import de.dn.jsd.api.session.SessionResolver;
import de.dn.jsd.api.session.Sessions;
import de.dn.jsd.api.transport.HttpExtension;
import de.dn.jsd.api.transport.HttpRequest;
import de.dn.jsd.api.transport.HttpResult;
import de.dn.jsd.auth.Auth;
import de.dn.jsd.core.session.Internals;
import de.dn.jsd.core.session.SessionRegistry;
import de.dn.jsd.core.session.UiDesktop;
import de.dn.jsd.core.session.UiScreen;
import de.dn.jsd.core.session.UiSession;
import io.undertow.Handlers;
import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.HttpString;
import io.undertow.websockets.WebSocketConnectionCallback;
import io.undertow.websockets.WebSocketProtocolHandshakeHandler;
import io.undertow.websockets.core.AbstractReceiveListener;
import io.undertow.websockets.core.BufferedTextMessage;
import io.undertow.websockets.core.WebSocketCallback;
import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;
import io.undertow.websockets.spi.WebSocketHttpExchange;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xnio.IoUtils;

import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

/**
 * The running web server: the desktop page with the modules' style sheets and scripts, the framework's
 * own files under {@code /jsd/}, the HTTP extensions, and a WebSocket per screen ({@code /jsd/ws}) that
 * carries the updates of its desktop and the events of its user. Each connecting screen goes through
 * the session resolver.
 */
public final class Jsd {

    private static final Logger log = LoggerFactory.getLogger(Jsd.class);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String RUNTIME = "de/dn/jsd/core/runtime/";
    private static final int MAX_MESSAGE = 32 * 1024 * 1024;

    private final Builder config;
    private final SessionRegistry registry;
    private final SqliteLayouts layouts;
    private final List<String> stylesheets = new ArrayList<>();
    private final List<String> scripts = new ArrayList<>();
    private final Set<String> folders = new LinkedHashSet<>();
    private final WebSocketProtocolHandshakeHandler sockets;
    private final Undertow server;
    private volatile BiPredicate<InetSocketAddress, InetSocketAddress> filter;
    private Runnable stopAuthWarnings = () -> { };

    private Jsd(Builder config) {
        this.config = config;
        layouts = config.layoutDatabase == null ? null : new SqliteLayouts(config.layoutDatabase);
        registry = new SessionRegistry(config.initialiser, config.grace, layouts);
        config.sessionListeners.forEach(registry::onSession);
        List<JsdModule> modules = new ArrayList<>(config.modules);
        modules.sort(Comparator.comparingInt(JsdModule::order));
        for (JsdModule module : modules) {
            module.register(new ModuleContext() {
                @Override
                public void addStylesheet(String path) {
                    stylesheets.add(resource(path));
                }

                @Override
                public void addClientModule(String path) {
                    scripts.add(resource(path));
                }
            });
        }
        sockets = Handlers.websocket(new WebSocketConnectionCallback() {
            @Override
            public void onConnect(WebSocketHttpExchange exchange, WebSocketChannel channel) {
                connected(exchange, channel);
            }
        });
        Undertow.Builder builder = Undertow.builder().setHandler(this::handle);
        if (config.sslContext != null) {
            builder.addHttpsListener(config.port, config.bindAddress, config.sslContext);
        } else {
            builder.addHttpListener(config.port, config.bindAddress);
        }
        if (config.extraHost != null) {
            builder.addHttpListener(config.extraPort, config.extraHost);
        }
        server = builder.build();
    }

    public static Builder builder() {
        return new Builder();
    }

    private String resource(String path) {
        String clean = path.startsWith("/") ? path.substring(1) : path;
        int slash = clean.lastIndexOf('/');
        folders.add(slash < 0 ? "" : clean.substring(0, slash + 1));
        return clean;
    }

    private void start() {
        server.start();
        stopAuthWarnings = Auth.onSecurityWarning(this::warn);
        boolean local = config.bindAddress.equals("127.0.0.1") || config.bindAddress.equals("::1")
                || config.bindAddress.equalsIgnoreCase("localhost");
        if (!local && config.sslContext == null) {
            warn("Der Desktop ist ohne HTTPS auf " + config.bindAddress + ":" + port() + " erreichbar");
        }
    }

    /** The port the main listener is bound to. */
    public int port() {
        return ((InetSocketAddress) server.getListenerInfo().get(0).getAddress()).getPort();
    }

    public String url() {
        String host = config.bindAddress;
        if (host.equals("0.0.0.0") || host.equals("::")) {
            host = "localhost";
        } else if (host.contains(":")) {
            host = "[" + host + "]";
        }
        return (config.sslContext != null ? "https://" : "http://") + host + ":" + port() + "/";
    }

    public Sessions sessions() {
        return registry;
    }

    /** Refuses every connection for which {@code filter(remote, local)} is false. */
    public void connectionFilter(BiPredicate<InetSocketAddress, InetSocketAddress> filter) {
        this.filter = filter;
    }

    public void stop() {
        stopAuthWarnings.run();
        server.stop();
        registry.shutdown();
        if (layouts != null) {
            layouts.close();
        }
    }

    private void warn(String text) {
        log.warn(text);
        for (Consumer<String> listener : config.warningListeners) {
            try {
                listener.accept(text);
            } catch (RuntimeException e) {
                log.debug("Warnungs-Beobachter schlug fehl", e);
            }
        }
    }

    // --- HTTP ---------------------------------------------------------------------------------

    private void handle(HttpServerExchange exchange) throws Exception {
        BiPredicate<InetSocketAddress, InetSocketAddress> allow = filter;
        if (allow != null) {
            InetSocketAddress remote = exchange.getConnection().getPeerAddress(InetSocketAddress.class);
            InetSocketAddress local = exchange.getConnection().getLocalAddress(InetSocketAddress.class);
            if (!allow.test(remote, local)) {
                IoUtils.safeClose(exchange.getConnection());
                return;
            }
        }
        String path = exchange.getRequestPath();
        if (path.equals("/jsd/ws")) {
            sockets.handleRequest(exchange);
            return;
        }
        if (exchange.isInIoThread()) {
            exchange.dispatch(this::serve);
        } else {
            serve(exchange);
        }
    }

    private void serve(HttpServerExchange exchange) throws Exception {
        String path = exchange.getRequestPath();
        if (path.startsWith("/jsd/")) {
            framework(exchange, path.substring("/jsd/".length()));
        } else if (path.equals("/") || path.equals("/index.html")) {
            page(exchange);
        } else {
            Request request = new Request(exchange);
            for (HttpExtension extension : config.extensions) {
                Optional<HttpResult> result = extension.handle(request);
                if (result.isPresent()) {
                    send(exchange, result.get());
                    return;
                }
            }
            send(exchange, HttpResult.notFound());
        }
    }

    private void framework(HttpServerExchange exchange, String rest) throws IOException {
        String file;
        if (rest.equals("runtime.js")) {
            file = RUNTIME + "jsd.js";
        } else if (rest.equals("runtime.css")) {
            file = RUNTIME + "jsd.css";
        } else if (rest.startsWith("res/") && allowed(rest.substring(4))) {
            file = rest.substring(4);
        } else {
            send(exchange, HttpResult.notFound());
            return;
        }
        try (InputStream in = Jsd.class.getClassLoader().getResourceAsStream(file)) {
            if (in == null) {
                send(exchange, HttpResult.notFound());
                return;
            }
            send(exchange, HttpResult.of(200, type(file), in.readAllBytes()).withHeader("cache-control", "no-cache")
                    .withHeader("x-content-type-options", "nosniff"));
        }
    }

    /** Only files in the folders of registered resources, and no class files. */
    private boolean allowed(String file) {
        if (file.contains("..") || file.contains("//") || file.contains("\\") || file.endsWith(".class")) {
            return false;
        }
        for (String folder : folders) {
            if (file.startsWith(folder) && !file.substring(folder.length()).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    private static String type(String file) {
        String name = file.toLowerCase(Locale.ROOT);
        if (name.endsWith(".js") || name.endsWith(".mjs")) {
            return "text/javascript; charset=utf-8";
        }
        if (name.endsWith(".css")) {
            return "text/css; charset=utf-8";
        }
        Map<String, String> types = Map.of(".json", "application/json", ".svg", "image/svg+xml",
                ".png", "image/png", ".jpg", "image/jpeg", ".woff2", "font/woff2", ".wasm", "application/wasm",
                ".html", "text/html; charset=utf-8", ".map", "application/json", ".txt", "text/plain; charset=utf-8");
        int dot = name.lastIndexOf('.');
        return types.getOrDefault(dot < 0 ? "" : name.substring(dot), "application/octet-stream");
    }

    /** The desktop page. */
    private void page(HttpServerExchange exchange) {
        Request request = new Request(exchange);
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html lang=\"")
                .append(escape(config.locale.toLanguageTag())).append("\" data-theme=\"")
                .append(escape(config.theme)).append("\">\n<head>\n<meta charset=\"utf-8\">\n")
                .append("<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n")
                .append("<title>").append(escape(config.title)).append("</title>\n")
                .append("<link rel=\"stylesheet\" href=\"/jsd/runtime.css\">\n");
        for (String sheet : stylesheets) {
            html.append("<link rel=\"stylesheet\" href=\"/jsd/res/").append(escape(sheet)).append("\">\n");
        }
        html.append("<script type=\"module\" src=\"/jsd/runtime.js\"></script>\n");
        for (String script : scripts) {
            html.append("<script type=\"module\" src=\"/jsd/res/").append(escape(script)).append("\"></script>\n");
        }
        for (HttpExtension extension : config.extensions) {
            html.append(snippet(() -> extension.head(request)));
        }
        html.append("</head>\n<body>\n");
        for (HttpExtension extension : config.extensions) {
            html.append(snippet(() -> extension.body(request)));
        }
        html.append("<div id=\"jsd-root\"></div>\n</body>\n</html>\n");
        HttpResult result = HttpResult.html(html.toString()).withHeader("cache-control", "no-store");
        String csp = config.settings.get("jsd.csp");
        if (csp != null) {
            result = result.withHeader("content-security-policy", csp);
        }
        if (!exchange.getRequestCookies().containsKey(SessionRegistry.CLIENT_COOKIE)) {
            byte[] raw = new byte[18];
            RANDOM.nextBytes(raw);
            result = result.withHeader("set-cookie", SessionRegistry.CLIENT_COOKIE + "=" + HexFormat.of().formatHex(raw)
                    + "; Path=/; Max-Age=34560000; HttpOnly; SameSite=Lax" + (request.secure() ? "; Secure" : ""));
        }
        send(exchange, result);
    }

    private static String snippet(java.util.function.Supplier<String> part) {
        try {
            String text = part.get();
            return text == null ? "" : text;
        } catch (RuntimeException e) {
            log.warn("Ein Seitenteil schlug fehl", e);
            return "";
        }
    }

    private static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;");
    }

    private static void send(HttpServerExchange exchange, HttpResult result) {
        Internals.Results parts = Internals.results();
        exchange.setStatusCode(parts.status(result));
        if (parts.contentType(result) != null) {
            exchange.getResponseHeaders().put(HttpString.tryFromString("Content-Type"), parts.contentType(result));
        }
        parts.headers(result).forEach((name, value) ->
                exchange.getResponseHeaders().add(HttpString.tryFromString(name), value));
        byte[] body = parts.body(result);
        exchange.setResponseContentLength(body.length);
        if (exchange.getRequestMethod().toString().equalsIgnoreCase("HEAD")) {
            exchange.endExchange();
        } else {
            exchange.getResponseSender().send(ByteBuffer.wrap(body));
        }
    }

    /** An HTTP request as the extensions see it. */
    private static final class Request implements HttpRequest {
        private final HttpServerExchange exchange;

        Request(HttpServerExchange exchange) {
            this.exchange = exchange;
        }

        @Override
        public String method() {
            return exchange.getRequestMethod().toString();
        }

        @Override
        public String path() {
            return exchange.getRequestPath();
        }

        @Override
        public Optional<String> header(String name) {
            return Optional.ofNullable(exchange.getRequestHeaders().getFirst(name));
        }

        @Override
        public boolean secure() {
            return "https".equalsIgnoreCase(exchange.getRequestScheme());
        }
    }

    // --- screens ------------------------------------------------------------------------------

    private void connected(WebSocketHttpExchange exchange, WebSocketChannel channel) {
        Map<String, List<String>> query = exchange.getRequestParameters();
        Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (!values.isEmpty()) {
                headers.put(name, values.get(0));
            }
        });
        String remote = address(channel.getSourceAddress());
        channel.getWorker().execute(() -> bind(channel, query, headers, remote));
    }

    private void bind(WebSocketChannel channel, Map<String, List<String>> query, Map<String, String> headers,
                      String remote) {
        SessionBinding binding;
        String origin = headers.get("Origin");
        if (origin != null && !sameHost(origin, headers.get("Host"))) {
            warn("Bildschirm von fremder Herkunft " + origin + " (" + remote + ") abgewiesen");
            binding = SessionBinding.reject("Fremde Herkunft");
        } else {
            ScreenRequest request = new ScreenRequest() {
                @Override
                public Optional<String> queryValue(String name) {
                    List<String> values = query.get(name);
                    return values == null || values.isEmpty() ? Optional.empty() : Optional.of(values.get(0));
                }

                @Override
                public Optional<String> header(String name) {
                    return Optional.ofNullable(headers.get(name));
                }

                @Override
                public String remoteAddress() {
                    return remote;
                }
            };
            try {
                binding = config.resolver.resolve(request, registry);
            } catch (RuntimeException e) {
                log.warn("Die Sitzung für einen Bildschirm ließ sich nicht bestimmen", e);
                binding = SessionBinding.reject("Fehler beim Verbinden");
            }
        }
        if (binding == null || binding.isRejected() || !(binding.session() instanceof UiSession session)) {
            String reason = binding == null ? "Abgewiesen" : Internals.bindings().reason(binding);
            if (binding != null && binding.isRejected()) {
                log.info("Bildschirm {} abgewiesen: {}", remote, reason);
            }
            WebSockets.sendText(Json.write(List.of(List.of("rejected", reason == null ? "" : reason))), channel,
                    new WebSocketCallback<Void>() {
                        @Override
                        public void complete(WebSocketChannel ch, Void context) {
                            IoUtils.safeClose(ch);
                        }

                        @Override
                        public void onError(WebSocketChannel ch, Void context, Throwable error) {
                            IoUtils.safeClose(ch);
                        }
                    });
            return;
        }
        Desktop target = Internals.bindings().desktop(binding);
        UiDesktop desktop = target instanceof UiDesktop own && own.session() == session
                ? own : (UiDesktop) session.defaultDesktop();
        Screen screen = new Screen(session, desktop, remote, channel);
        channel.getReceiveSetter().set(new AbstractReceiveListener() {
            @Override
            protected void onFullTextMessage(WebSocketChannel ch, BufferedTextMessage message) {
                screen.receive(message.getData());
            }

            @Override
            protected void onCloseMessage(io.undertow.websockets.core.CloseMessage message, WebSocketChannel ch) {
                screen.disconnect();
            }

            @Override
            protected void onError(WebSocketChannel ch, Throwable error) {
                super.onError(ch, error);
                screen.disconnect();
            }

            @Override
            protected long getMaxTextBufferSize() {
                return MAX_MESSAGE;
            }
        });
        channel.addCloseTask(ch -> screen.disconnect());
        channel.resumeReceives();
        screen.open();
    }

    private static boolean sameHost(String origin, String host) {
        try {
            URI uri = URI.create(origin);
            String authority = uri.getRawAuthority();
            return authority != null && authority.equalsIgnoreCase(host);
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** An address as the project compares it: IPv4 plain, IPv6 in brackets, without port. */
    private static String address(InetSocketAddress socket) {
        if (socket == null || socket.getAddress() == null) {
            return null;
        }
        String host = socket.getAddress().getHostAddress();
        return socket.getAddress() instanceof Inet6Address ? "[" + host + "]" : host;
    }

    /** A browser screen on a WebSocket. */
    private static final class Screen extends UiScreen {
        private final WebSocketChannel channel;
        private volatile boolean gone;

        Screen(UiSession session, UiDesktop desktop, String remote, WebSocketChannel channel) {
            super(session, desktop, remote);
            this.channel = channel;
        }

        @Override
        protected void deliver(String message) {
            if (channel.isOpen()) {
                WebSockets.sendText(message, channel, null);
            }
        }

        @Override
        protected void ended() {
            WebSockets.sendClose(1000, "", channel, null);
        }

        @Override
        public void disconnect() {
            if (!gone) {
                gone = true;
                super.disconnect();
            }
        }
    }

    /** The settings of a server. */
    public static final class Builder {

        private SSLContext sslContext;
        private String extraHost;
        private int extraPort;
        private final List<HttpExtension> extensions = new CopyOnWriteArrayList<>();
        private String title = "jsd";
        private String bindAddress = "127.0.0.1";
        private int port;
        private String theme = "light";
        private Locale locale = Locale.getDefault();
        private Duration grace = Duration.ofMinutes(5);
        private String layoutDatabase;
        private SessionResolver resolver = (request, sessions) -> SessionBinding.to(sessions.create(Map.of()), null);
        private final Map<String, String> settings = new LinkedHashMap<>();
        private final List<JsdModule> modules = new ArrayList<>();
        private final List<Consumer<Session>> sessionListeners = new ArrayList<>();
        private Consumer<Desktop> initialiser;
        private final List<Consumer<String>> warningListeners = new CopyOnWriteArrayList<>();

        private Builder() {
        }

        /** Serves the main port over HTTPS. */
        public Builder sslContext(SSLContext context) {
            this.sslContext = context;
            return this;
        }

        /** A further plain HTTP listener. */
        public Builder extraHttpListener(String host, int port) {
            this.extraHost = host;
            this.extraPort = port;
            return this;
        }

        public Builder http(HttpExtension extension) {
            extensions.add(extension);
            return this;
        }

        public Builder appTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder bindAddress(String address) {
            this.bindAddress = address;
            return this;
        }

        /** The main port; 0 lets the system choose. */
        public Builder port(int port) {
            this.port = port;
            return this;
        }

        public Builder defaultTheme(String theme) {
            this.theme = theme;
            return this;
        }

        public Builder defaultLocale(Locale locale) {
            this.locale = locale;
            return this;
        }

        /** How long a session lives on after its last screen left. */
        public Builder sessionGracePeriod(Duration grace) {
            this.grace = grace;
            return this;
        }

        /** The SQLite file (or JDBC URL) for window and panel layouts. */
        public Builder layoutDatabase(String jdbcOrPath) {
            this.layoutDatabase = jdbcOrPath;
            return this;
        }

        public Builder sessionResolver(SessionResolver resolver) {
            this.resolver = resolver;
            return this;
        }

        /** A free setting; {@code jsd.csp} is the desktop page's Content-Security-Policy. */
        public Builder setting(String key, String value) {
            settings.put(key, value);
            return this;
        }

        public Builder module(JsdModule module) {
            modules.add(module);
            return this;
        }

        public Builder onSession(Consumer<Session> listener) {
            sessionListeners.add(listener);
            return this;
        }

        /** Builds every new desktop. */
        public Builder onDesktop(Consumer<Desktop> initialiser) {
            this.initialiser = initialiser;
            return this;
        }

        public Builder onSecurityWarning(Consumer<String> listener) {
            warningListeners.add(listener);
            return this;
        }

        /** Binds the listeners and returns the running server. */
        public Jsd start() {
            Jsd jsd = new Jsd(this);
            jsd.start();
            return jsd;
        }
    }
}
