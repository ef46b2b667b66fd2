/*
 * Runs an Undertow HTTP(S) server that forwards browser requests to real web servers and serves
 * VFS media. Each request is checked by the connection filter, moved off the IO thread, and then
 * either answered from MediaFiles under /media/ or translated by ProxyUrls into a real target and
 * sent with the JDK HttpClient. Responses lose hop-by-hop and framing-blocking headers, get
 * redirects, refreshes and cookies remapped to proxy addresses, and have HTML and CSS bodies
 * rewritten by HtmlRewriter with SCRIPT injected. urls is set only in start; media and filter can
 * be replaced at any time through volatile fields.
 */
package de.dn.synapse.web;

import de.dn.synapse.vfs.MimeTypes;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.VfsEntry;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.HeaderValues;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;
import io.undertow.util.Methods;

import org.xnio.IoUtils;

import javax.net.ssl.SSLContext;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Der Web-Proxy des Synapse-Browsers (gestartet von {@link WebProxyService}).
 *
 * <p>Er leitet Seiten im Pfad-Modus {@code /b/<token>/<http|https>/<host[:port]>/<pfad>} und im
 * Host-Modus ({@code <host>.<s|p><port>.localhost}, siehe {@link ProxyUrls}) an den echten Server
 * weiter, schreibt HTML und CSS mit dem {@link HtmlRewriter} auf Proxy-Adressen um und fuegt
 * jeder Seite das Skript ein, das dem Fenster ({@code syn-web}) Adresse und Titel meldet und
 * Zurueck, Vor und Neu laden ausfuehrt. Unter {@code /media/} liefert er die Tickets der
 * {@link MediaFiles} (mit Range fuer Video und Audio) und die mitgelieferten Hintergrundbilder.
 */
final class WebProxy {

    /**
     * Das eingefuegte Skript: meldet nach jedem Laden und jedem Wechsel im Verlauf
     * {@code {synapse:"navigate", url, title}} an das Fenster und fuehrt dessen
     * {@code {synapse:"command", command}} aus.
     */
    static final String SCRIPT = "(function(){var p=window.parent;if(p===window)return;"
            + "function r(){p.postMessage({synapse:\"navigate\",url:location.href,title:document.title},\"*\")}"
            + "[\"pushState\",\"replaceState\"].forEach(function(n){var o=history[n];"
            + "history[n]=function(){var v=o.apply(this,arguments);r();return v}});"
            + "addEventListener(\"DOMContentLoaded\",r);addEventListener(\"load\",r);"
            + "addEventListener(\"popstate\",r);addEventListener(\"hashchange\",r);"
            + "addEventListener(\"message\",function(e){var d=e.data;"
            + "if(e.source!==p||!d||d.synapse!==\"command\")return;"
            + "if(d.command===\"back\")history.back();else if(d.command===\"forward\")history.forward();"
            + "else if(d.command===\"reload\")location.reload()})})();";

    /** Kopfzeilen, die nicht weitergereicht werden (hop-by-hop, vom Client gesetzt, oder neu berechnet). */
    private static final Set<String> REQUEST_DROP = Set.of("host", "connection", "keep-alive",
            "proxy-connection", "transfer-encoding", "te", "trailer", "upgrade", "content-length", "expect",
            "accept-encoding", "referer", "origin", "http2-settings");
    /**
     * CSP and X-Frame-Options are removed so pages can load inside the Synapse window's frame.
     * location, refresh and set-cookie are dropped here only because forward re-adds them in
     * rewritten form, and ":status" is an HTTP/2 pseudo-header, not a real header.
     */
    private static final Set<String> RESPONSE_DROP = Set.of("connection", "keep-alive",
            "transfer-encoding", "trailer", "upgrade", "content-length", "content-security-policy",
            "content-security-policy-report-only", "x-frame-options", "strict-transport-security",
            "location", "refresh", "set-cookie", "alt-svc", ":status");

    /**
     * E.g. "text/html; charset=\"utf-8\"" captures utf-8; the quote and the trailing separators
     * are excluded from the group.
     */
    private static final Pattern CHARSET = Pattern.compile("(?i);\\s*charset=\"?([^\";\\s]+)");
    /**
     * Only a single range is understood; a header like "bytes=0-99,200-299" does not match in
     * full, so the whole file is served with 200.
     */
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");

    private final String token;
    private final Consumer<String> log;
    private volatile MediaFiles media;
    /**
     * Admits every connection until filter(...) replaces it.
     */
    private volatile BiPredicate<InetSocketAddress, InetSocketAddress> filter = (a, b) -> true;
    /**
     * Redirects are not followed, so the browser receives them and forward can rewrite their
     * Location to a proxy address.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .followRedirects(HttpClient.Redirect.NEVER)
            .connectTimeout(Duration.ofSeconds(15))
            .build();
    private Undertow server;
    private int port;
    private int plainPort;
    /**
     * Assigned in start once the listeners are bound, and read by worker threads in serve and
     * forward.
     */
    private volatile ProxyUrls urls;

    WebProxy(String token, Consumer<String> log) {
        this.token = token;
        this.log = log;
    }

    /** Die Medienverwaltung, deren Tickets unter {@code /media/} ausgeliefert werden. */
    void media(MediaFiles files) {
        this.media = files;
    }

    /** Prueft jede Verbindung (Quelle, Ziel), bevor sie bedient wird. */
    void filter(BiPredicate<InetSocketAddress, InetSocketAddress> allows) {
        this.filter = allows;
    }

    /**
     * Startet den Proxy auf {@code port} (mit TLS, wenn {@code ssl} gesetzt ist) und, wenn
     * {@code plainPort} groesser 0 ist, zusaetzlich im Klartext auf {@code plainPort}.
     *
     * @return der gebundene Port
     */
    synchronized int start(String bind, int port, SSLContext ssl, String plainBind, int plainPort)
            throws IOException {
        // All listeners share one handler, so TLS and plain requests are treated alike.
        Undertow.Builder builder = Undertow.builder().setHandler(this::handle);
        if (ssl != null) {
            builder.addHttpsListener(port, bind, ssl);
        } else {
            builder.addHttpListener(port, bind);
        }
        if (plainPort > 0) {
            builder.addHttpListener(plainPort, plainBind);
        }
        Undertow created = builder.build();
        try {
            created.start();
        } catch (RuntimeException e) {
            // The start failure becomes an IOException, preferring the cause's message over the
            // wrapper's when there is a cause.
            throw new IOException("Der Web-Proxy kann Port " + port + " nicht öffnen: "
                    + (e.getCause() != null ? e.getCause().getMessage() : e.getMessage()), e);
        }
        List<Undertow.ListenerInfo> listeners = created.getListenerInfo();
        this.server = created;
        // This relies on getListenerInfo listing listeners in the order they were added: index 0
        // is the main listener, index 1 the plain one. Reading the bound address gives the actual
        // port number.
        this.port = ((InetSocketAddress) listeners.get(0).getAddress()).getPort();
        this.plainPort = plainPort > 0 ? ((InetSocketAddress) listeners.get(1).getAddress()).getPort() : 0;
        // Host-mode addresses are plain http, so they go to the plain port when there is one.
        this.urls = new ProxyUrls(this.plainPort > 0 ? this.plainPort : this.port, token);
        return this.port;
    }

    /** Der Klartext-Port, 0 ohne. */
    synchronized int plainPort() {
        return plainPort;
    }

    synchronized void stop() {
        // Calling stop twice, or before start, does nothing.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    // --- Anfragen ---------------------------------------------------------------------------

    private void handle(HttpServerExchange exchange) throws Exception {
        // Rejected connections are closed without any HTTP response.
        if (!filter.test(exchange.getSourceAddress(), exchange.getDestinationAddress())) {
            IoUtils.safeClose(exchange.getConnection());
            return;
        }
        // Undertow runs handlers on IO threads, where blocking is not allowed; dispatch re-runs
        // serve on a worker thread, where the blocking streams used below may be used.
        if (exchange.isInIoThread()) {
            exchange.dispatch((HttpHandler) this::serve);
            return;
        }
        serve(exchange);
    }

    private void serve(HttpServerExchange exchange) {
        // Must come before getInputStream and getOutputStream are used for blocking reads and
        // writes.
        exchange.startBlocking();
        String host = exchange.getRequestHeaders().getFirst(Headers.HOST);
        String path = exchange.getRequestURI();
        String pathAndQuery = path + (exchange.getQueryString().isEmpty() ? "" : "?" + exchange.getQueryString());
        try {
            // /media/ is served locally only for hosts that are not mapped, so a site proxied in
            // host mode with its own /media/ path still reaches the real server.
            if (!ProxyUrls.isMappedHost(host) && path.startsWith(MediaFiles.PREFIX)) {
                media(exchange, path.substring(MediaFiles.PREFIX.length()));
                return;
            }
            // null means ProxyUrls cannot map this host and path to a real target.
            ProxyUrls.Target target = urls.toReal(host, pathAndQuery);
            if (target == null) {
                text(exchange, 404, "Nicht gefunden");
                return;
            }
            forward(exchange, target);
        } catch (IOException e) {
            // Once the response has started, status and headers can no longer change, so the error
            // just ends the partial response.
            if (!exchange.isResponseStarted()) {
                text(exchange, 502, "Die Seite ist nicht erreichbar: "
                        + (e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored and the connection closed, since the response may be
            // half written.
            Thread.currentThread().interrupt();
            IoUtils.safeClose(exchange.getConnection());
        } catch (RuntimeException e) {
            log.accept("Web-Proxy: " + pathAndQuery + ": " + e);
            if (!exchange.isResponseStarted()) {
                text(exchange, 500, "Fehler im Web-Proxy");
            }
        } finally {
            // Runs in every case, including after errors, so the response is completed and the
            // exchange released.
            exchange.endExchange();
        }
    }

    /** Leitet eine Anfrage an den echten Server weiter und schreibt die Antwort um. */
    private void forward(HttpServerExchange exchange, ProxyUrls.Target target)
            throws IOException, InterruptedException {
        URI real = target.real();
        boolean hostMode = target.hostMode();
        // Handed to HtmlRewriter to turn real URIs into proxy addresses in the same mode as this
        // request.
        Function<URI, String> map = uri -> urls.toProxy(uri, hostMode);
        String method = exchange.getRequestMethod().toString();
        // A body is read only when the client announced one, and it is buffered in memory in full
        // before sending.
        boolean hasBody = exchange.getRequestHeaders().contains(Headers.CONTENT_LENGTH)
                || exchange.getRequestHeaders().contains(Headers.TRANSFER_ENCODING);
        HttpRequest.Builder request = HttpRequest.newBuilder(real).timeout(Duration.ofMinutes(2))
                .method(method, hasBody
                        ? HttpRequest.BodyPublishers.ofByteArray(exchange.getInputStream().readAllBytes())
                        : HttpRequest.BodyPublishers.noBody());
        // Header names are copied lower-cased. accept-encoding is among the dropped ones, which
        // makes compressed bodies less likely; compressed bodies cannot be rewritten below.
        for (HeaderValues values : exchange.getRequestHeaders()) {
            String name = values.getHeaderName().toString().toLowerCase(Locale.ROOT);
            if (!REQUEST_DROP.contains(name)) {
                for (String value : values) {
                    request.header(name, value);
                }
            }
        }
        if (exchange.getRequestHeaders().contains(Headers.ORIGIN)) {
            request.header("origin", real.getScheme() + "://" + real.getRawAuthority());
        }
        HttpResponse<InputStream> response;
        try {
            response = client.send(request.build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage(), e);
        }
        exchange.setStatusCode(response.statusCode());
        response.headers().map().forEach((name, values) -> {
            if (!RESPONSE_DROP.contains(name.toLowerCase(Locale.ROOT))) {
                exchange.getResponseHeaders().addAll(HttpString.tryFromString(name), values);
            }
        });
        // The redirect target is rewritten to a proxy address so the browser stays on the proxy.
        response.headers().firstValue("location").ifPresent(location -> exchange.getResponseHeaders()
                .put(Headers.LOCATION, HtmlRewriter.url(location, real, hostMode, map)));
        response.headers().firstValue("refresh").ifPresent(refresh -> exchange.getResponseHeaders()
                .put(HttpString.tryFromString("Refresh"), HtmlRewriter.refresh(refresh, real, hostMode, map)));
        // Each cookie is rewritten separately, since a response may carry several.
        for (String cookie : response.headers().allValues("set-cookie")) {
            exchange.getResponseHeaders().add(Headers.SET_COOKIE, cookie(cookie, real, hostMode));
        }
        String type = response.headers().firstValue("content-type").orElse("").toLowerCase(Locale.ROOT);
        boolean encoded = response.headers().firstValue("content-encoding").isPresent();
        boolean html = type.startsWith("text/html") || type.startsWith("application/xhtml");
        boolean css = type.startsWith("text/css");
        // Encoded bodies (e.g. gzip) pass through untouched, because the rewriter works on decoded
        // text.
        boolean rewrite = (html || css) && !encoded;
        // The upstream length stays valid only when the bytes are passed through unchanged.
        if (!rewrite) {
            response.headers().firstValue("content-length")
                    .ifPresent(length -> exchange.getResponseHeaders().put(Headers.CONTENT_LENGTH, length));
        }
        try (InputStream in = response.body()) {
            // HEAD answers carry headers only; the try still closes the upstream body stream.
            if (method.equals("HEAD")) {
                return;
            }
            if (rewrite) {
                // Rewriting decodes and re-encodes with the same charset, so bytes the rewriter
                // leaves alone come out as they went in.
                Charset charset = charset(type);
                String text = new String(in.readAllBytes(), charset);
                String rewritten = html ? HtmlRewriter.html(text, real, hostMode, map, SCRIPT)
                        : HtmlRewriter.css(text, real, hostMode, map);
                byte[] body = rewritten.getBytes(charset);
                // The length is recomputed because rewriting changes the size, e.g. the injected
                // script adds its bytes.
                exchange.getResponseHeaders().put(Headers.CONTENT_LENGTH, body.length);
                exchange.getOutputStream().write(body);
                return;
            }
            in.transferTo(exchange.getOutputStream());
        }
    }

    /** Die Zeichenkodierung aus dem Content-Type; ohne Angabe ISO-8859-1, das jedes Byte unveraendert durchreicht. */
    private static Charset charset(String type) {
        Matcher matcher = CHARSET.matcher(type);
        try {
            // Missing or unknown names give ISO-8859-1; an unsupported name throws
            // UnsupportedCharsetException, a subclass of IllegalArgumentException, and is caught
            // as well.
            return matcher.find() ? Charset.forName(matcher.group(1)) : StandardCharsets.ISO_8859_1;
        } catch (IllegalArgumentException unknown) {
            return StandardCharsets.ISO_8859_1;
        }
    }

    /**
     * Ein Cookie gilt auf dem Proxy: ohne Domain, im Pfad-Modus unter dem Pfad der Seite, damit
     * sich die Cookies verschiedener Seiten nicht mischen.
     */
    private String cookie(String cookie, URI real, boolean hostMode) {
        // E.g. "id=7; Domain=example.org; Path=/app; Secure" becomes "id=7; Secure;
        // Path=<sitePath>/app" in path mode, and "id=7; Secure; Path=/app" in host mode.
        StringBuilder out = new StringBuilder();
        String path = "/";
        for (String part : cookie.split(";")) {
            String trimmed = part.trim();
            String key = trimmed.split("=", 2)[0].trim().toLowerCase(Locale.ROOT);
            // The first part is the name=value pair and is kept as it is, even if it looks like an
            // attribute.
            if (out.length() == 0) {
                out.append(trimmed);
            } else if (key.equals("path")) {
                // A Path attribute without a value falls back to "/".
                path = trimmed.contains("=") ? trimmed.split("=", 2)[1].trim() : "/";
            } else if (!key.equals("domain")) {
                out.append("; ").append(trimmed);
            }
        }
        String prefix = hostMode ? "" : urls.sitePath(real);
        // A path without a leading slash gets one, so the site prefix and the path join correctly.
        return out.append("; Path=").append(prefix).append(path.startsWith("/") ? path : "/" + path).toString();
    }

    // --- Medien -----------------------------------------------------------------------------

    /** Liefert ein Ticket oder ein Hintergrundbild aus, mit Range fuer Ausschnitte. */
    private void media(HttpServerExchange exchange, String rest) throws IOException {
        // Media is read-only; any other method gets 405.
        if (!exchange.getRequestMethod().equals(Methods.GET) && !exchange.getRequestMethod().equals(Methods.HEAD)) {
            text(exchange, 405, "Nicht erlaubt");
            return;
        }
        if (rest.startsWith(MediaFiles.WALLPAPERS)) {
            // The ".jpg" suffix is optional in the request, so both "dawn" and "dawn.jpg" lead to
            // the same id.
            String id = rest.substring(MediaFiles.WALLPAPERS.length()).replaceFirst("\\.jpg$", "");
            byte[] image = null;
            // The same id rule as MediaFiles.wallpaper keeps the resource lookup inside the
            // wallpaper folder.
            if (id.matches("[a-z0-9-]+")) {
                try (InputStream in = MediaFiles.class.getResourceAsStream(MediaFiles.resource(id))) {
                    image = in == null ? null : in.readAllBytes();
                }
            }
            if (image == null) {
                text(exchange, 404, "Nicht gefunden");
                return;
            }
            exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "image/jpeg");
            // Bundled images may be cached by anyone for a day.
            exchange.getResponseHeaders().put(Headers.CACHE_CONTROL, "public, max-age=86400");
            exchange.getResponseHeaders().put(Headers.CONTENT_LENGTH, image.length);
            if (exchange.getRequestMethod().equals(Methods.GET)) {
                exchange.getOutputStream().write(image);
            }
            return;
        }
        MediaFiles files = media;
        // A missing MediaFiles, an unknown or revoked ticket, a missing path and a directory all
        // end in the same 404.
        MediaFiles.Ticket ticket = files == null ? null : files.find(rest);
        Optional<VfsEntry> entry = ticket == null ? Optional.empty() : ticket.vfs().stat(ticket.path());
        if (entry.isEmpty() || entry.get().directory()) {
            text(exchange, 404, "Nicht gefunden");
            return;
        }
        long size = entry.get().size();
        // Without a usable Range header the whole file is sent with status 200, from 0 to size-1.
        long start = 0;
        long end = size - 1;
        String range = exchange.getRequestHeaders().getFirst(Headers.RANGE);
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        boolean partial = matcher != null && matcher.matches()
                && !(matcher.group(1).isEmpty() && matcher.group(2).isEmpty());
        if (partial) {
            if (matcher.group(1).isEmpty()) {
                // Suffix range: "bytes=-500" on a 2000-byte file gives 1500-1999; a suffix longer
                // than the file starts at 0.
                start = Math.max(0, size - Long.parseLong(matcher.group(2)));
            } else {
                start = Long.parseLong(matcher.group(1));
                // An end past the file is clamped, e.g. "bytes=100-99999" on 2000 bytes gives
                // 100-1999.
                end = matcher.group(2).isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(matcher.group(2)));
            }
            if (start >= size || start > end) {
                exchange.getResponseHeaders().put(Headers.CONTENT_RANGE, "bytes */" + size);
                text(exchange, 416, "Bereich nicht erfüllbar");
                return;
            }
            exchange.setStatusCode(206);
            exchange.getResponseHeaders().put(Headers.CONTENT_RANGE, "bytes " + start + "-" + end + "/" + size);
        }
        String name = Vfs.name(ticket.path());
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, MimeTypes.of(name));
        exchange.getResponseHeaders().put(Headers.ACCEPT_RANGES, "bytes");
        exchange.getResponseHeaders().put(Headers.CACHE_CONTROL, "private, no-cache");
        // With ?download the file is offered as an attachment. URLEncoder writes spaces as "+",
        // which are turned into "%20", so "my clip.mp4" becomes "my%20clip.mp4" in the filename*
        // value.
        exchange.getResponseHeaders().put(Headers.CONTENT_DISPOSITION,
                (exchange.getQueryParameters().containsKey("download") ? "attachment" : "inline")
                        + "; filename*=UTF-8''" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
        // For a whole empty file, end is -1 and length 0, so nothing is read.
        long length = end - start + 1;
        exchange.getResponseHeaders().put(Headers.CONTENT_LENGTH, length);
        if (exchange.getRequestMethod().equals(Methods.HEAD)) {
            return;
        }
        try (InputStream in = ticket.vfs().read(ticket.path())) {
            // skipNBytes throws EOFException if the stream is shorter than start, which serve
            // treats like any other IOException.
            in.skipNBytes(start);
            OutputStream out = exchange.getOutputStream();
            byte[] buffer = new byte[64 * 1024];
            for (long left = length; left > 0; ) {
                // Each read is capped at what is still owed, so at most length bytes are sent; an
                // early end of the stream stops the loop.
                int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
                if (read < 0) {
                    break;
                }
                out.write(buffer, 0, read);
                left -= read;
            }
        }
    }

    /**
     * Answers with a short UTF-8 text body and the given status; every refusal and error reply
     * goes through here.
     */
    private static void text(HttpServerExchange exchange, int status, String message) {
        exchange.setStatusCode(status);
        byte[] body = message.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/plain; charset=utf-8");
        exchange.getResponseHeaders().put(Headers.CONTENT_LENGTH, body.length);
        exchange.getResponseSender().send(java.nio.ByteBuffer.wrap(body));
    }
}
