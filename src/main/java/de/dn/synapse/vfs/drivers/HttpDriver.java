/*
 * Presents a web server's HTML directory listings as a read-only drive. list fetches the folder
 * URL with a trailing slash, decodes the page in the charset named in Content-Type, and turns each
 * href that points at a direct child into an entry, where a trailing slash marks a directory. stat
 * classifies paths with HEAD requests by the final URL and Content-Type, while read returns the
 * GET body stream directly. Each write operation throws the read-only error. Requests carry a
 * Basic Authorization header when a user name was given.
 */
package de.dn.synapse.vfs.drivers;

import de.dn.synapse.vfs.VfsDriver;
import de.dn.synapse.vfs.VfsEntry;
import de.dn.synapse.vfs.VfsType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Nur lesendes Laufwerk auf einem Webserver: Ordner sind die HTML-Verzeichnislisten des Servers,
 * deren Links als Einträge gelesen werden.
 */
public final class HttpDriver implements VfsDriver {

    /**
     * An empty user means requests are sent without credentials.
     */
    public static final VfsType TYPE =
            new VfsType(
                    "http",
                    "Webserver (HTTP/HTTPS, nur lesen)",
                    List.of(
                            VfsType.Option.of("url", "Adresse (z. B. https://example.org/dateien/)"),
                            VfsType.Option.of("user", "Benutzername (leer = ohne Anmeldung)"),
                            VfsType.Option.secret("password", "Passwort")),
                    (options, context) ->
                            new HttpDriver(
                                    VfsType.required(options, "url", "Adresse"),
                                    VfsType.option(options, "user", ""),
                                    options.getOrDefault("password", "")));

    /** Obergrenze für eine gelesene Verzeichnisliste (16 MiB). */
    private static final int MAX_INDEX_BYTES = 16777216;
    /**
     * Matches an opening a tag with at least one whitespace after "a" and captures the href value.
     * Group 1 holds a double-quoted value, group 2 a single-quoted one, and group 3 an unquoted
     * one up to whitespace or ">". For example, <a class="x" href='sub/'> yields "sub/" in group
     * 2.
     */
    private static final Pattern LINK =
            Pattern.compile(
                    "<a\\s[^>]*?href\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))",
                    Pattern.CASE_INSENSITIVE);
    /**
     * Used with lookingAt to reject hrefs that start with a scheme such as "https:" or "mailto:".
     */
    private static final Pattern SCHEME = Pattern.compile("[A-Za-z][A-Za-z0-9+.-]*:");
    /**
     * Captures the value after charset=, skipping an optional opening quote and stopping at a
     * quote, semicolon or whitespace. "text/html; charset=ISO-8859-1" yields "ISO-8859-1".
     */
    private static final Pattern CHARSET =
            Pattern.compile("charset\\s*=\\s*\"?([^\";\\s]+)", Pattern.CASE_INSENSITIVE);

    private final HttpClient client = HttpSupport.newClient();
    private final HttpSupport.Base base;
    /** {@code null} bedeutet: ohne Anmeldung. */
    private final String authorization;

    /**
     * Credentials are encoded only when the user is non-empty. A null password counts as empty.
     */
    public HttpDriver(String url, String user, String password) throws IOException {
        this.base = HttpSupport.parseBase(url, "Adresse");
        this.authorization =
                user != null && !user.isEmpty()
                        ? HttpSupport.basicAuth(user, password == null ? "" : password)
                        : null;
    }

    @Override
    public List<VfsEntry> list(String path) throws IOException {
        HttpResponse<InputStream> response =
                HttpSupport.send(
                        client,
                        request("GET", url(path, true)),
                        HttpResponse.BodyHandlers.ofInputStream());
        String page;
        try (InputStream body = response.body()) {
            if (response.statusCode() != 200) {
                throw HttpSupport.error(response.statusCode(), path);
            }
            if (!isHtml(response)) {
                throw new IOException(
                        "Kein Ordner (der Server liefert keine Verzeichnisliste): " + HttpSupport.display(path));
            }
            page = new String(body.readNBytes(MAX_INDEX_BYTES), charset(response));
        }
        // Links werden gegen die tatsächlich ausgelieferte Adresse (nach Umleitungen) geprüft.
        List<String> directory = HttpSupport.segments(response.uri().getRawPath());
        // The LinkedHashMap keeps page order, and putIfAbsent keeps the first link for each name.
        // For example, an icon link and a text link to the same file give a single entry, typed by
        // whichever appears first.
        Map<String, VfsEntry> result = new LinkedHashMap<>();
        Matcher matcher = LINK.matcher(page);
        while (matcher.find()) {
            String href =
                    matcher.group(1) != null
                            ? matcher.group(1)
                            : matcher.group(2) != null ? matcher.group(2) : matcher.group(3);
            // The href is trimmed before HTML entities are decoded. For example, "a&amp;b" becomes
            // "a&b".
            VfsEntry entry = child(unescapeHtml(href.trim()), directory);
            if (entry != null) {
                result.putIfAbsent(entry.name(), entry);
            }
        }
        return new ArrayList<>(result.values());
    }

    @Override
    public VfsEntry stat(String path) throws IOException {
        if (path.isEmpty()) {
            return VfsEntry.directory("", 0L);
        }
        String name = VfsDriver.name(path);
        HttpResponse<Void> plain = head(url(path, false));
        int status = plain.statusCode();
        if (status != 200 && status != 404) {
            throw HttpSupport.error(status, path);
        }
        if (status == 200) {
            if (plain.uri().getRawPath().endsWith("/")) {
                return VfsEntry.directory(name, 0L);
            }
            if (!isHtml(plain)) {
                return file(name, plain);
            }
        }
        // HTML ohne Schrägstrich kann eine Seite oder ein Ordner sein: mit Schrägstrich nachfragen.
        HttpResponse<Void> folder = head(url(path, true));
        if (folder.statusCode() == 200 && isHtml(folder)) {
            return VfsEntry.directory(name, 0L);
        }
        return status == 200 ? file(name, plain) : null;
    }

    @Override
    public InputStream read(String path) throws IOException {
        HttpResponse<InputStream> response =
                HttpSupport.send(
                        client,
                        request("GET", url(path, false)),
                        HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() != 200) {
            response.body().close();
            throw HttpSupport.error(response.statusCode(), path);
        }
        if (!path.isEmpty() && !response.uri().getRawPath().endsWith("/")) {
            return response.body();
        }
        response.body().close();
        throw new IOException("Keine Datei: " + HttpSupport.display(path));
    }

    @Override
    public OutputStream write(String path) throws IOException {
        throw VfsDriver.readOnlyError();
    }

    @Override
    public void mkdir(String path) throws IOException {
        throw VfsDriver.readOnlyError();
    }

    @Override
    public void delete(String path) throws IOException {
        throw VfsDriver.readOnlyError();
    }

    @Override
    public void move(String from, String to) throws IOException {
        throw VfsDriver.readOnlyError();
    }

    @Override
    public boolean readOnly() {
        return true;
    }

    /**
     * Deutet einen Link der Verzeichnisliste als direkten Eintrag des Ordners {@code directory};
     * alles andere (Anfragen, Anker, fremde Server, tiefere oder höhere Ebenen) ergibt {@code null}.
     */
    static VfsEntry child(String href, List<String> directory) {
        if (!href.isEmpty()
                && href.indexOf('?') < 0
                && href.indexOf('#') < 0
                && !href.startsWith("//")
                && !SCHEME.matcher(href).lookingAt()) {
            List<String> elements = HttpSupport.segments(href);
            elements.removeIf(segment -> ".".equals(segment));
            if (href.startsWith("/")) {
                int depth = directory.size();
                if (elements.size() != depth + 1 || !elements.subList(0, depth).equals(directory)) {
                    return null;
                }
                elements = elements.subList(depth, depth + 1);
            }
            if (elements.size() != 1) {
                return null;
            }
            String name = elements.get(0);
            if (!name.equals("..") && name.indexOf('/') < 0) {
                // The trailing slash of the href alone decides file or directory. Size and time
                // are 0 because the listing page is not parsed for them.
                return href.endsWith("/") ? VfsEntry.directory(name, 0L) : VfsEntry.file(name, 0L, 0L);
            }
            return null;
        }
        return null;
    }

    /**
     * A missing Content-Length becomes 0. A missing Last-Modified passes null to
     * HttpSupport.httpDate.
     */
    private static VfsEntry file(String name, HttpResponse<?> response) {
        return VfsEntry.file(
                name,
                response.headers().firstValueAsLong("Content-Length").orElse(0L),
                HttpSupport.httpDate(response.headers().firstValue("Last-Modified").orElse(null)));
    }

    /**
     * The body is discarded, so only the status, final URI and headers are used.
     */
    private HttpResponse<Void> head(String url) throws IOException {
        return HttpSupport.send(client, request("HEAD", url), HttpResponse.BodyHandlers.discarding());
    }

    /**
     * Every request carries the shared timeout and no body. The Authorization header is added only
     * when credentials were configured.
     */
    private HttpRequest request(String method, String url) {
        HttpRequest.Builder builder =
                HttpRequest.newBuilder(URI.create(url))
                        .timeout(HttpSupport.REQUEST_TIMEOUT)
                        .method(method, HttpRequest.BodyPublishers.noBody());
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        return builder.build();
    }

    /** Adresse für einen Laufwerkspfad unterhalb der Basis; Ordner tragen einen Abschlussschrägstrich. */
    private String url(String path, boolean directory) {
        // The root adds nothing to base.url(). For example, list("docs") requests base.url() plus
        // the encoded "docs" plus "/".
        return base.url() + HttpSupport.encodePath(path) + (directory && !path.isEmpty() ? "/" : "");
    }

    /**
     * Compares the prefix in lower case, so "Text/HTML; charset=utf-8" counts as HTML. A missing
     * header counts as not HTML.
     */
    private static boolean isHtml(HttpResponse<?> response) {
        return response.headers()
                .firstValue("Content-Type")
                .orElse("")
                .toLowerCase(Locale.ROOT)
                .startsWith("text/html");
    }

    /**
     * Falls back to UTF-8 when there is no charset parameter, or when Charset.forName rejects the
     * name as illegal or unsupported.
     */
    private static Charset charset(HttpResponse<?> response) {
        Matcher matcher = CHARSET.matcher(response.headers().firstValue("Content-Type").orElse(""));
        try {
            return matcher.find() ? Charset.forName(matcher.group(1)) : StandardCharsets.UTF_8;
        } catch (IllegalArgumentException e) {
            return StandardCharsets.UTF_8;
        }
    }

    /**
     * Only these seven entities are decoded and all others stay as they are. Because &amp; is
     * replaced last, "&amp;lt;" becomes "&lt;" and not "<".
     */
    private static String unescapeHtml(String text) {
        if (text.indexOf('&') < 0) {
            return text;
        }
        // &amp; zuletzt, damit kein doppelt dekodiertes Zeichen entsteht
        return text.replace("&quot;", "\"")
                .replace("&#34;", "\"")
                .replace("&#39;", "'")
                .replace("&#x27;", "'")
                .replace("&lt;", "<")
                .replace("&gt;", ">")
                .replace("&amp;", "&");
    }
}
