/*
 * Helpers shared by the HTTP-based drivers. parseBase turns a configured address into a Base, and
 * every request URL is built on its url(). encodePath and encodeSegment percent-encode drive paths
 * on the way out, while segments decodes server paths on the way back. send turns client failures
 * into IOExceptions that name the host, error turns status codes into messages, and parseXml with
 * children and childText read XML replies. UploadStream buffers written bytes in a temporary file
 * with their size and SHA-256 hex, and hands all three to a subclass's upload only when the stream
 * is closed.
 */
package de.dn.synapse.vfs.drivers;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.http.HttpClient;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.HttpTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Duration;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;

/** Gemeinsames der Laufwerke über HTTP (Webserver, S3, WebDAV): Client, Adressen, Fehler, XML, Hochladen. */
final class HttpSupport {

    /** Zeit für eine einzelne Anfrage ohne großen Inhalt. */
    static final Duration REQUEST_TIMEOUT = Duration.ofSeconds(60);

    /** Für das Hochladen angenommene Mindestgeschwindigkeit (256 KiB/s). */
    private static final long UPLOAD_BYTES_PER_SECOND = 256 * 1024;

    /**
     * Only static members and the nested types are used, so the private constructor keeps
     * instances from being made.
     */
    private HttpSupport() {
    }

    /** Eine Basisadresse: {@code port} ist -1 für den Standardport, {@code path} endet auf "/". */
    record Base(String scheme, String host, int port, String path) {

        /** {@code host[:port]}. */
        String authority() {
            // Port -1 is what parseBase takes from a URI without an explicit port and leaves the
            // port out, so host h with port 8080 gives h:8080 and with -1 just h.
            return port < 0 ? host : host + ":" + port;
        }

        /** {@code scheme://authority}. */
        String origin() {
            return scheme + "://" + authority();
        }

        /** Die ganze Basisadresse, mit Schrägstrich am Ende. */
        String url() {
            // Because path always ends in a slash, callers append an encoded relative path
            // directly without adding a separator.
            return origin() + path;
        }
    }

    /** Ein Client, der Umleitungen folgt – die Laufwerke lesen die endgültige Adresse. */
    static HttpClient newClient() {
        // NORMAL follows redirects except from HTTPS to HTTP; the 15 second limit covers only
        // setting up the connection, while each request gets its own limit such as REQUEST_TIMEOUT
        // or uploadTimeout.
        return HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.NORMAL)
                .connectTimeout(Duration.ofSeconds(15))
                .build();
    }

    /** Zerlegt eine http(s)-Adresse; {@code label} nennt das Feld in der Fehlermeldung. */
    static Base parseBase(String url, String label) throws IOException {
        URI uri;
        try {
            // A null URL is treated as empty, which has no scheme and so ends in the scheme error
            // below rather than a NullPointerException.
            uri = new URI(url == null ? "" : url.trim());
        } catch (URISyntaxException e) {
            throw new IOException(label + " ist keine gültige Adresse: " + url);
        }
        // The scheme is compared without regard to case, so an upper-case HTTPS is accepted and
        // stored in lower case.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase(Locale.ROOT);
        if (!scheme.equals("http") && !scheme.equals("https")) {
            throw new IOException(label + " muss mit http:// oder https:// beginnen: " + url);
        }
        // getHost is also null when the authority cannot be parsed as a server name, so such
        // addresses end up here as well.
        if (uri.getHost() == null || uri.getHost().isEmpty()) {
            throw new IOException(label + " nennt keinen Rechner: " + url);
        }
        // The raw, still encoded path is kept so it can be joined with encodePath output; a path
        // /dav becomes /dav/, a missing one becomes /, and query and fragment are dropped.
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        return new Base(scheme, uri.getHost(), uri.getPort(), path.endsWith("/") ? path : path + "/");
    }

    /**
     * Builds the Basic authorization value from the UTF-8 bytes of user:password in Base64; user u
     * with password p gives Basic dTpw.
     */
    static String basicAuth(String user, String password) {
        return "Basic " + Base64.getEncoder().encodeToString(
                (user + ":" + password).getBytes(StandardCharsets.UTF_8));
    }

    /** Schickt die Anfrage; Unterbrechung und Verbindungsfehler werden zu lesbaren IOExceptions. */
    static <T> HttpResponse<T> send(HttpClient client, HttpRequest request, HttpResponse.BodyHandler<T> handler)
            throws IOException {
        // host[:port] is taken before sending so each message below can name the target; port -1
        // means the URI gave none.
        String where = request.uri().getHost() + (request.uri().getPort() < 0 ? "" : ":" + request.uri().getPort());
        try {
            return client.send(request, handler);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that catching InterruptedException cleared, so callers
            // further up still see the cancellation.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("Abgebrochen: " + request.method() + " " + request.uri());
        } catch (HttpConnectTimeoutException e) {
            // This catch must come before HttpTimeoutException, which it extends; otherwise a
            // failed connect would be reported as a plain timeout.
            throw new IOException("Keine Verbindung zu " + where + " (Zeitüberschreitung).", e);
        } catch (HttpTimeoutException e) {
            throw new IOException("Zeitüberschreitung bei " + where + ".", e);
        } catch (ConnectException e) {
            throw new IOException("Keine Verbindung zu " + where + ".", e);
        } catch (IllegalArgumentException e) {
            // The client rejects requests it cannot send with IllegalArgumentException; wrapping
            // it lets it surface through the same throws clause as the other failures.
            throw new IOException("Ungültige Anfrage an " + where + ": " + e.getMessage(), e);
        }
    }

    /** Fehler zu einem HTTP-Status; 404 heißt „Nicht gefunden…" (daran erkennt FUSE ENOENT). */
    static IOException error(int status, String path) {
        // Only 401, 403 and 404 get their own wording; any other status, e.g. 500, yields "Der
        // Server meldet HTTP 500" followed by the display path.
        return switch (status) {
            case 401 -> new IOException("Anmeldung abgelehnt (Benutzername oder Passwort prüfen): " + display(path));
            case 403 -> new IOException("Kein Zugriff: " + display(path));
            case 404 -> new IOException("Nicht gefunden: " + display(path));
            default -> new IOException("Der Server meldet HTTP " + status + ": " + display(path));
        };
    }

    /** Ein Laufwerkspfad zum Anzeigen: mit führendem Schrägstrich. */
    static String display(String path) {
        // Null counts as the drive root, so both null and an empty path display as a single slash.
        return "/" + (path == null ? "" : path);
    }

    /** Die dekodierten, nicht leeren Glieder eines rohen Pfads – als änderbare Liste. */
    static List<String> segments(String rawPath) {
        // Empty parts from leading, trailing or doubled slashes are dropped, so /dav//a%20b/ gives
        // [dav, a b].
        List<String> result = new ArrayList<>();
        if (rawPath == null) {
            return result;
        }
        for (String part : rawPath.split("/")) {
            if (!part.isEmpty()) {
                result.add(decode(part));
            }
        }
        return result;
    }

    /** Prozent-Dekodierung (UTF-8) ohne die Formular-Regel "+" = Leerzeichen; Kaputtes bleibt stehen. */
    private static String decode(String raw) {
        // Without a percent sign nothing needs decoding and the string is returned unchanged.
        if (raw.indexOf('%') < 0) {
            return raw;
        }
        // Three bytes per char is enough, because a single char encodes to at most three UTF-8
        // bytes and each %XY triple shrinks to one byte.
        ByteBuffer bytes = ByteBuffer.allocate(raw.length() * 3);
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // A percent sign counts only when two hex digits follow; %2 at the end or %zz is
            // copied as its literal characters.
            if (c == '%' && i + 2 < raw.length()
                    && Character.digit(raw.charAt(i + 1), 16) >= 0 && Character.digit(raw.charAt(i + 2), 16) >= 0) {
                bytes.put((byte) Integer.parseInt(raw.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                // Other characters are re-encoded to UTF-8 so they can sit in the same buffer as
                // the decoded escape bytes.
                bytes.put(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
            }
        }
        // flip switches the buffer from writing to reading so the decoder sees exactly the bytes
        // that were put in.
        bytes.flip();
        try {
            // Malformed sequences are reported instead of replaced, so a lone %FF makes decoding
            // fail and the raw segment is returned undecoded.
            return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
                    .decode(bytes).toString();
        } catch (CharacterCodingException e) {
            return raw;
        }
    }

    /** Datum im HTTP-Format (RFC 1123) als Epoch-Millisekunden; fehlt es oder ist es kaputt: 0. */
    static long httpDate(String value) {
        if (value == null || value.isBlank()) {
            return 0L;
        }
        try {
            // Parse failures throw DateTimeParseException, a RuntimeException caught below, so any
            // unreadable date also gives 0.
            return ZonedDateTime.parse(value.trim(), DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
        } catch (RuntimeException e) {
            return 0L;
        }
    }

    /** Kodiert einen Pfad Glied für Glied (RFC 3986), die Schrägstriche bleiben. */
    static String encodePath(String path) {
        // Null and empty both mean the drive root and encode to an empty string, which appended to
        // Base.url() leaves the base address.
        if (path == null || path.isEmpty()) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        // The limit -1 keeps trailing empty parts, so a/ stays a/ and a//b keeps both slashes.
        String[] parts = path.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            if (i > 0) {
                result.append('/');
            }
            result.append(encodeSegment(parts[i]));
        }
        return result.toString();
    }

    /** Kodiert ein Glied: nur A–Z, a–z, 0–9 und {@code -._~} bleiben, wie SigV4 es verlangt. */
    static String encodeSegment(String segment) {
        StringBuilder result = new StringBuilder();
        // Works on UTF-8 bytes, not chars, so a non-ASCII character gives one escape per byte: ü
        // (C3 BC) becomes %C3%BC, and a space becomes %20.
        for (byte b : segment.getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xFF turns the signed byte into 0..255 so the comparisons and the split
            // into nibbles see the real byte value.
            int c = b & 0xFF;
            if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '.' || c == '_' || c == '~') {
                result.append((char) c);
            } else {
                // Character.forDigit yields lower case, hence the upper-casing; c >> 4 is the high
                // nibble and c & 0xF the low one.
                result.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
                        .append(Character.toUpperCase(Character.forDigit(c & 0xF, 16)));
            }
        }
        return result.toString();
    }

    /** Zeit für das Hochladen von {@code size} Bytes: die Anfragezeit plus 1 s je 256 KiB. */
    static Duration uploadTimeout(long size) {
        // Whole seconds by integer division: 10 MiB (10485760 bytes) adds 40 s for 100 s in total,
        // anything under 256 KiB adds nothing, and a negative size counts as 0.
        return REQUEST_TIMEOUT.plusSeconds(Math.max(0, size) / UPLOAD_BYTES_PER_SECOND);
    }

    static String hex(byte[] bytes) {
        // Lower-case hex without separators; UploadStream passes the SHA-256 to upload in this
        // form.
        return HexFormat.of().formatHex(bytes);
    }

    static MessageDigest sha256() {
        try {
            // Every Java platform must provide SHA-256, so the checked exception is only rethrown
            // as an unchecked one.
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Liest eine XML-Antwort mit Namensräumen; DOCTYPE und äußere Bezüge sind gesperrt. */
    static Document parseXml(InputStream in) throws IOException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            // Namespace awareness sets getLocalName and getNamespaceURI, which children relies on
            // to match elements such as those in DAV:.
            factory.setNamespaceAware(true);
            // With this feature set, a reply containing a DOCTYPE fails to parse and becomes the
            // IOException below.
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
            factory.setExpandEntityReferences(false);
            return factory.newDocumentBuilder().parse(in);
        } catch (SAXException e) {
            throw new IOException("Die Antwort des Servers ist kein lesbares XML: " + e.getMessage(), e);
        } catch (ParserConfigurationException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /** Die direkten Kind-Elemente mit dem lokalen Namen {@code local}; {@code ns == null} prüft den Namensraum nicht. */
    static List<Element> children(Element parent, String ns, String local) {
        // A null parent yields an empty list, so lookups on an absent element need no null check.
        List<Element> result = new ArrayList<>();
        if (parent == null) {
            return result;
        }
        // Only direct children are visited, so an element of the same name nested deeper is not
        // returned.
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node instanceof Element element) {
                // Elements built without namespace support have no local name; their full node
                // name is used instead, prefix included.
                String name = element.getLocalName() == null ? element.getNodeName() : element.getLocalName();
                if (name.equals(local) && (ns == null || ns.equals(element.getNamespaceURI()))) {
                    result.add(element);
                }
            }
        }
        return result;
    }

    /** Der Text des ersten passenden Kind-Elements, oder {@code null}. */
    static String childText(Element parent, String ns, String local) {
        List<Element> found = children(parent, ns, local);
        // Only the first match counts, and getTextContent joins all text below it, so surrounding
        // whitespace stays and the callers trim where needed.
        return found.isEmpty() ? null : found.get(0).getTextContent();
    }

    /** Eine Zahl, oder 0, wenn es keine ist. */
    static long parseLong(String value) {
        try {
            // Surrounding whitespace is ignored; null, empty, non-numeric or out-of-range values
            // all give 0.
            return value == null ? 0L : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /**
     * Puffert das Geschriebene in einer temporären Datei, zählt Größe und SHA-256 mit und lädt beim
     * Schließen mit {@link #upload} hoch.
     */
    abstract static class UploadStream extends OutputStream {
        /**
         * The temporary file holds the whole body, so size and hash are known before upload
         * starts; close removes it.
         */
        private final Path file;
        private final OutputStream out;
        private final MessageDigest digest = sha256();
        /**
         * Counts the same bytes that go into the file and the digest.
         */
        private long size;
        private boolean closed;

        /**
         * The file is created and opened at construction, so making a stream already touches the
         * disk and can throw.
         */
        UploadStream() throws IOException {
            this.file = Files.createTempFile("syn-upload-", ".tmp");
            this.out = Files.newOutputStream(file);
        }

        /** Lädt den gepufferten Inhalt hoch. */
        abstract void upload(Path body, long size, String sha256) throws IOException;

        /**
         * Each write goes to the file, the digest and the counter together, which keeps size and
         * hash matching the file content.
         */
        @Override
        public void write(int b) throws IOException {
            out.write(b);
            // Only the low byte of b is written, and the cast hands the digest that same byte.
            digest.update((byte) b);
            size++;
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            out.write(buffer, offset, length);
            digest.update(buffer, offset, length);
            size += length;
        }

        @Override
        public void close() throws IOException {
            // A second close does nothing, so upload runs at most once.
            if (closed) {
                return;
            }
            // The flag is set before uploading, so a failed upload is not repeated by a later
            // close.
            closed = true;
            try {
                // The file is closed first so all buffered bytes are on disk before upload reads
                // it; digest() finishes the hash.
                out.close();
                upload(file, size, hex(digest.digest()));
            } finally {
                // Runs whether upload succeeded or threw, so the temporary file does not outlive
                // close; exceptions from upload still reach the caller.
                Files.deleteIfExists(file);
            }
        }
    }
}
