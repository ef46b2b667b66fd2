/*
 * Serves the store over HTTP: reading the download page, health line, TUF metadata and archives is
 * open, while uploads need a bearer token the store accepts. Every request first passes the
 * optional firewall, then moves from Undertow's IO thread to a worker thread so it can use
 * blocking streams, and is routed by method and path. Failures inside the handlers become
 * plain-text error responses. start must run before requests arrive, and stop shuts the listener
 * down.
 */
package de.dn.synapse.store;

import de.dn.synapse.net.firewall.Firewall;
import de.dn.synapse.update.tuf.TufRepository;

import io.undertow.Undertow;
import io.undertow.server.HttpHandler;
import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.Methods;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.xnio.IoUtils;

/**
 * Der HTTP-Dienst des Stores: Seite, Dateien und Annahme.
 *
 * <p>Lesen ist offen; hochladen darf nur, wer ein gültiges Token mitschickt. Die Firewall
 * entscheidet vorab, wer überhaupt zugreifen darf.</p>
 */
public final class StoreServer {

    private final Store store;
    private final Firewall firewall;
    /**
     * Null before start and again after stop.
     */
    private Undertow server;

    public StoreServer(final Store store, final Firewall firewall) {
        this.store = store;
        this.firewall = firewall;
    }

    /**
     * Synchronized together with stop, so the server field is never replaced while the listener is
     * being shut down.
     */
    public synchronized void start(final String bind, final int port) {
        this.server = Undertow.builder()
                .addHttpListener(port, bind)
                .setHandler(this::handle)
                .build();
        this.server.start();
    }

    public synchronized void stop() {
        // A second stop, or a stop without start, finds null and does nothing.
        if (this.server != null) {
            this.server.stop();
            this.server = null;
        }
    }

    // --- Verteilung ------------------------------------------------------------------------

    private void handle(final HttpServerExchange exchange) throws Exception {
        // Without a firewall every connection is allowed; a refused connection is closed without
        // any response.
        if (this.firewall != null && !this.firewall.allowsTcp(exchange.getSourceAddress(), exchange.getDestinationAddress())) {
            IoUtils.safeClose(exchange.getConnection());
            return;
        }
        // Blocking streams are not allowed on the IO thread, so the exchange re-enters this method
        // on a worker thread, where the firewall check runs once more before startBlocking.
        if (exchange.isInIoThread()) { exchange.dispatch((HttpHandler) this::handle); return; }
        exchange.startBlocking();
        String path = exchange.getRelativePath();
        try {
            if (exchange.getRequestMethod().equals(Methods.PUT)) {
                this.upload(exchange, path);
            } else if (exchange.getRequestMethod().equals(Methods.GET)
                    || exchange.getRequestMethod().equals(Methods.HEAD)) {
                this.download(exchange, path);
            } else {
                text(exchange, 405, "Nicht erlaubt");
            }
        } catch (de.dn.synapse.update.tuf.Tuf.TufException | IllegalArgumentException e) {
            text(exchange, 400, e.getMessage());
        } catch (java.io.IOException e) {
            text(exchange, 500, e.getMessage());
        }
    }

    private void download(final HttpServerExchange exchange, final String path) throws java.io.IOException {
        // Die Seite.
        if (path.equals("/") || path.isEmpty() || path.equals("/download")) {
            send(exchange, "text/html; charset=utf-8",
                    DownloadPage.render(this.store.currentTargets(), this.store.role())
                            .getBytes(StandardCharsets.UTF_8), false);
            return;
        }
        // Gesundheit (nur Zahlen): angebotene Version.
        if (path.equals("/api/health")) {
            var t = this.store.currentTargets();
            // The body carries only the version number, or 0 while no targets are published, e.g.
            // "ok 7".
            text(exchange, 200, "ok " + (t == null ? 0 : t.version()));
            return;
        }
        // TUF-Dateien.
        if (path.startsWith("/tuf/")) {
            String name = path.substring("/tuf/".length());
            java.nio.file.Path file;
            if (name.startsWith("targets/")) {
                file = this.store.repo().targetFile(name.substring("targets/".length()));
            } else if (name.matches("(root|timestamp|snapshot|targets|\\d{1,6}\\.root)\\.json")) {
                file = this.store.repo().dir().resolve(name);
            } else { text(exchange, 404, "Nicht gefunden"); return; }
            sendFile(exchange, file, name.endsWith(".json"));
            return;
        }
        // Programm-Archive unter ihren festen Namen.
        if (path.startsWith("/updates/")) {
            // "/updates/app/index.json" splits into ["app","index.json"]; a trailing slash leaves
            // one part and ends in 404.
            String[] parts = path.substring("/updates/".length()).split("/");
            if (parts.length != 2 || !parts[0].matches("[a-z0-9-]{1,32}")) {
                text(exchange, 404, "Nicht gefunden"); return;
            }
            // Das frühere Verzeichnisformat bleibt für jeden Typ erhalten.
            if (parts[1].equals("index.json")) {
                send(exchange, "application/json",
                        this.store.legacyIndex(parts[0]).getBytes(StandardCharsets.UTF_8), true);
                return;
            }
            // Namen gehen durch dieselbe Prüfung wie Zielnamen – ohne sie entkäme
            // ein Pfadsegment über "." und ".." aus dem Dateibaum.
            if (TufRepository.validTargetName("synapse/" + parts[0] + "/" + parts[1])) {
                // A name that fails the check falls through to the final 404.
                sendFile(exchange, this.store.repo().targetFile("synapse/" + parts[0] + "/" + parts[1]), false);
                return;
            }
        }
        text(exchange, 404, "Nicht gefunden");
    }

    private static void sendFile(final HttpServerExchange exchange, final java.nio.file.Path file,
                                 final boolean metadata) throws java.io.IOException {
        // Missing files and directories both answer 404 before any header is set.
        if (!java.nio.file.Files.isRegularFile(file)) {
            text(exchange, 404, "Nicht gefunden");
            return;
        }
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE,
                metadata ? "application/json" : "application/octet-stream");
        exchange.getResponseHeaders().put(Headers.CACHE_CONTROL,
                metadata ? "no-cache" : "public, max-age=31536000, immutable");
        exchange.getResponseHeaders().put(Headers.CONTENT_LENGTH, java.nio.file.Files.size(file));
        if (!metadata) {
            // Every character outside the allowed set becomes "_", so "a b.zip" is sent as
            // "a_b.zip" and cannot break the quoted header value.
            String name = file.getFileName().toString().replaceAll("[^A-Za-z0-9._+-]", "_");
            exchange.getResponseHeaders().put(Headers.CONTENT_DISPOSITION, "attachment; filename=\"" + name + "\"");
        }
        // HEAD gets the same headers, including the real length, but no body.
        if (exchange.getRequestMethod().equals(Methods.HEAD)) {
            exchange.endExchange();
            return;
        }
        try (java.io.OutputStream out = exchange.getOutputStream()) {
            java.nio.file.Files.copy(file, out);
        }
    }

    // --- Annahme ---------------------------------------------------------------------------

    private void upload(final HttpServerExchange exchange, final String path) throws Exception {
        String header = exchange.getRequestHeaders().getFirst(Headers.AUTHORIZATION);
        // "Bearer abc " yields "abc"; a missing or differently prefixed header turns into an empty
        // token, which the store then judges.
        String token = header != null && header.startsWith("Bearer ") ? header.substring(7).strip() : "";
        if (!this.store.tokenValid(token)) {
            text(exchange, 401, "Token fehlt oder ist falsch");
            return;
        }
        // Dateien als Strom, targets bis 16 MiB, root bis 512 KiB.
        try (InputStream in = exchange.getInputStream()) {
            if (path.startsWith("/api/files/")) {
                this.store.acceptFile(path.substring("/api/files/".length()), in);
                text(exchange, 200, "angenommen");
            } else if (path.equals("/api/targets")) {
                // At most 16 MiB are read; the store's returned version is echoed in the reply.
                int version = this.store.acceptTargets(in.readNBytes(16 * 1024 * 1024));
                text(exchange, 200, "veröffentlicht: targets " + version);
            } else if (path.equals("/api/root")) {
                // At most 512 KiB of root metadata are read in one block.
                this.store.acceptRoot(in.readNBytes(512 * 1024));
                text(exchange, 200, "root übernommen");
            } else {
                text(exchange, 404, "Nicht gefunden");
            }
        }
    }

    private static void text(final HttpServerExchange exchange, final int status, final String message) {
        exchange.setStatusCode(status);
        // Exceptions without a message produce an empty body, not a failure.
        send(exchange, "text/plain; charset=utf-8",
                (message == null ? "" : message).getBytes(StandardCharsets.UTF_8), true);
    }

    private static void send(final HttpServerExchange exchange, final String type, final byte[] body,
                             final boolean noCache) {
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, type);
        if (noCache) {
            exchange.getResponseHeaders().put(Headers.CACHE_CONTROL, "no-cache");
        }
        // Stops browsers from guessing a content type other than the one declared.
        exchange.getResponseHeaders().put(io.undertow.util.HttpString.tryFromString("X-Content-Type-Options"), "nosniff");
        exchange.getResponseSender().send(ByteBuffer.wrap(body));
    }
}
