/*
 * Implements VfsDriver against a WebDAV server with the JDK HTTP client. url turns a drive path
 * into an encoded address under the configured base, and request adds the Basic authorization
 * header when a user is set. send applies a per-request timeout and hands over to
 * HttpSupport.send. list and stat rest on propfind, whose multistatus reply is split into response
 * elements that entry reads; write buffers through an UploadStream and sends one PUT on close, and
 * expect turns unexpected statuses into messages. All fields are final, so nothing changes after
 * construction.
 */
package de.dn.synapse.vfs.drivers;

import de.dn.synapse.vfs.VfsDriver;
import de.dn.synapse.vfs.VfsEntry;
import de.dn.synapse.vfs.VfsType;

import org.w3c.dom.Element;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Laufwerk auf einem WebDAV-Server (Nextcloud, NAS, Apache mod_dav …) über den HTTP-Client des
 * JDK: PROPFIND zum Auflisten, GET, PUT, MKCOL, MOVE und DELETE.
 */
public final class WebDavDriver implements VfsDriver {

    /**
     * The factory reads url, user and password from the options; the context is not handed to the
     * driver.
     */
    public static final VfsType TYPE =
            new VfsType(
                    "webdav",
                    "WebDAV (z. B. Nextcloud)",
                    List.of(
                            VfsType.Option.of("url", "Adresse (z. B. https://cloud.example.org/remote.php/dav/files/anna/)"),
                            VfsType.Option.of("user", "Benutzername (leer = ohne Anmeldung)"),
                            VfsType.Option.secret("password", "Passwort")),
                    (options, context) ->
                            new WebDavDriver(
                                    VfsType.required(options, "url", "Adresse"),
                                    VfsType.option(options, "user", ""),
                                    options.getOrDefault("password", "")));

    /**
     * Namespace URI of the WebDAV elements; children matches names only within it.
     */
    private static final String DAV = "DAV:";
    /**
     * Request body asking only for resource type, length and last modification, the three values
     * entry reads.
     */
    private static final String PROPFIND = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
            + "<d:propfind xmlns:d=\"DAV:\"><d:prop><d:resourcetype/><d:getcontentlength/>"
            + "<d:getlastmodified/></d:prop></d:propfind>";

    private final HttpClient client = HttpSupport.newClient();
    private final HttpSupport.Base base;
    /** {@code null} bedeutet: ohne Anmeldung. */
    private final String authorization;

    /**
     * parseBase rejects addresses that are not http(s), so a bad URL stops construction; the
     * header value is built once and reused on every request.
     */
    public WebDavDriver(String url, String user, String password) throws IOException {
        this.base = HttpSupport.parseBase(url, "Adresse");
        // A user without a password sends an empty password.
        this.authorization = user != null && !user.isEmpty()
                ? HttpSupport.basicAuth(user, password == null ? "" : password)
                : null;
    }

    @Override
    public List<VfsEntry> list(String path) throws IOException {
        List<VfsEntry> result = new ArrayList<>();
        // The folder's own address is decoded into segments so it compares with each href whatever
        // its encoding; base /dav/ with path docs gives [dav, docs].
        List<String> folder = HttpSupport.segments(URI.create(url(path, true)).getRawPath());
        boolean isFolder = false;
        for (Element response : propfind(path, "1")) {
            String href = HttpSupport.childText(response, DAV, "href");
            // getRawPath drops scheme and host, so absolute URLs and plain paths in href compare
            // alike; /dav/docs/a%20b.txt becomes [dav, docs, a b.txt].
            List<String> segments = HttpSupport.segments(href == null ? "" : URI.create(href.trim()).getRawPath());
            if (segments.equals(folder)) {
                // The folder itself answers too; it tells whether the path is a folder at all.
                isFolder = entry("", response).directory();
            } else if (segments.size() == folder.size() + 1 && segments.subList(0, folder.size()).equals(folder)) {
                // Only entries exactly one level below the folder are kept, and the last segment,
                // a b.txt in the example, becomes the name.
                result.add(entry(segments.get(folder.size()), response));
            }
        }
        // With no folder response and no children the path is not a folder, so the listing fails;
        // an empty folder still passes through its own response.
        if (!isFolder && result.isEmpty()) {
            throw new IOException("Kein Ordner: " + HttpSupport.display(path));
        }
        return result;
    }

    @Override
    public VfsEntry stat(String path) throws IOException {
        List<Element> responses;
        try {
            // Depth 0 asks only about the path itself; a 404 becomes null, any other failure is
            // thrown.
            responses = propfind(path, "0");
        } catch (NotFound e) {
            return null;
        }
        // The first response is used, which for depth 0 describes the resource itself.
        return responses.isEmpty() ? null : entry(VfsDriver.name(path), responses.get(0));
    }

    @Override
    public InputStream read(String path) throws IOException {
        // The body is streamed, so this returns once the headers are in, and the caller owns the
        // stream afterwards.
        HttpResponse<InputStream> response = send(request(url(path, false)).GET(),
                HttpResponse.BodyHandlers.ofInputStream(), HttpSupport.REQUEST_TIMEOUT);
        if (response.statusCode() != 200) {
            // On an error status the body is closed first to release the connection before the
            // exception is thrown.
            response.body().close();
            throw HttpSupport.error(response.statusCode(), path);
        }
        return response.body();
    }

    @Override
    public OutputStream write(String path) throws IOException {
        // The root is a folder and cannot be written as a file.
        if (path.isEmpty()) {
            throw new IOException("Keine Datei: /");
        }
        return new HttpSupport.UploadStream() {
            @Override
            void upload(Path body, long size, String sha256) throws IOException {
                // PUT sends the buffered temporary file with a timeout that grows with its size;
                // 200, 201 and 204 all count as success.
                HttpResponse<String> response = send(request(url(path, false))
                                .PUT(HttpRequest.BodyPublishers.ofFile(body)),
                        HttpResponse.BodyHandlers.ofString(), HttpSupport.uploadTimeout(size));
                expect(response, path, 200, 201, 204);
            }
        };
    }

    @Override
    public void mkdir(String path) throws IOException {
        // The root always exists, so nothing is sent.
        if (path.isEmpty()) {
            return;
        }
        // MKCOL goes to the folder address with trailing slash, and 201 is the only success.
        HttpResponse<String> response = send(request(url(path, true))
                .method("MKCOL", HttpRequest.BodyPublishers.noBody()), HttpResponse.BodyHandlers.ofString(),
                HttpSupport.REQUEST_TIMEOUT);
        // 405: the folder is already there.
        if (response.statusCode() == 405) {
            // 405 alone does not prove a folder is there, so stat checks; when the path is a file
            // or absent, expect below reports the 405 as an error.
            VfsEntry existing = stat(path);
            if (existing != null && existing.directory()) {
                return;
            }
        }
        expect(response, path, 201);
    }

    @Override
    public void delete(String path) throws IOException {
        if (path.isEmpty()) {
            throw new IOException("Das Laufwerk selbst kann nicht gelöscht werden.");
        }
        // stat makes deleting a missing path a silent no-op and decides whether to address it as a
        // folder with a trailing slash.
        VfsEntry entry = stat(path);
        if (entry == null) {
            return;
        }
        HttpResponse<String> response = send(request(url(path, entry.directory()))
                .DELETE(), HttpResponse.BodyHandlers.ofString(), HttpSupport.REQUEST_TIMEOUT);
        // A 404 here means the resource vanished between stat and DELETE, which counts as deleted.
        if (response.statusCode() != 404) {
            expect(response, path, 200, 204);
        }
    }

    @Override
    public void move(String from, String to) throws IOException {
        // stat decides the folder form of both addresses, and a missing source gives the same
        // message as a 404.
        VfsEntry entry = stat(from);
        if (entry == null) {
            throw HttpSupport.error(404, from);
        }
        // Destination must be the full encoded address, and Overwrite T lets the move replace an
        // existing target; 201 means a new target, 204 a replaced one.
        HttpResponse<String> response = send(request(url(from, entry.directory()))
                        .method("MOVE", HttpRequest.BodyPublishers.noBody())
                        .header("Destination", url(to, entry.directory()))
                        .header("Overwrite", "T"),
                HttpResponse.BodyHandlers.ofString(), HttpSupport.REQUEST_TIMEOUT);
        expect(response, from, 201, 204);
    }

    /** Die Antworten eines PROPFIND mit {@code depth}; 404 wirft {@link NotFound}. */
    private List<Element> propfind(String path, String depth) throws IOException {
        // Listings and the root use the folder address with slash; a depth 0 query on any other
        // path uses the address without one.
        HttpResponse<InputStream> response = send(request(url(path, depth.equals("1") || path.isEmpty()))
                        .method("PROPFIND", HttpRequest.BodyPublishers.ofString(PROPFIND, StandardCharsets.UTF_8))
                        .header("Depth", depth)
                        .header("Content-Type", "application/xml; charset=utf-8"),
                HttpResponse.BodyHandlers.ofInputStream(), HttpSupport.REQUEST_TIMEOUT);
        // The body is closed in every case, also when an exception leaves early.
        try (InputStream body = response.body()) {
            if (response.statusCode() == 404) {
                throw new NotFound(path);
            }
            // A successful PROPFIND answers 207 Multi-Status; anything else, e.g. 401, becomes an
            // error through HttpSupport.error.
            if (response.statusCode() != 207) {
                throw HttpSupport.error(response.statusCode(), path);
            }
            // The root element is the multistatus list; each DAV:response child describes one
            // resource.
            return HttpSupport.children(HttpSupport.parseXml(body).getDocumentElement(), DAV, "response");
        }
    }

    /** Liest Name, Art, Größe und Änderungszeit aus einer PROPFIND-Antwort (dem Teil mit Status 200). */
    private static VfsEntry entry(String name, Element response) {
        boolean directory = false;
        long size = 0L;
        long modified = 0L;
        for (Element propstat : HttpSupport.children(response, DAV, "propstat")) {
            // Properties come grouped by status; a group whose status line lacks " 200", such as
            // HTTP/1.1 404 Not Found for unknown properties, is skipped, while a group without
            // status is read.
            String status = HttpSupport.childText(propstat, DAV, "status");
            if (status != null && !status.contains(" 200")) {
                continue;
            }
            for (Element prop : HttpSupport.children(propstat, DAV, "prop")) {
                for (Element type : HttpSupport.children(prop, DAV, "resourcetype")) {
                    // A resource is a folder when its resourcetype holds a collection element; |=
                    // keeps true once set.
                    directory |= !HttpSupport.children(type, DAV, "collection").isEmpty();
                }
                String length = HttpSupport.childText(prop, DAV, "getcontentlength");
                // A missing value keeps the previous one, and an unparsable one becomes 0.
                size = length == null ? size : HttpSupport.parseLong(length);
                String date = HttpSupport.childText(prop, DAV, "getlastmodified");
                modified = date == null ? modified : HttpSupport.httpDate(date);
            }
        }
        return directory ? VfsEntry.directory(name, modified) : VfsEntry.file(name, size, modified);
    }

    private void expect(HttpResponse<String> response, String path, int... accepted) throws IOException {
        // Any listed code passes; otherwise 507 and 409 get WebDAV-specific messages before the
        // generic mapping.
        for (int status : accepted) {
            if (response.statusCode() == status) {
                return;
            }
        }
        if (response.statusCode() == 507) {
            throw new IOException("Auf dem WebDAV-Server ist kein Platz mehr: " + HttpSupport.display(path));
        }
        if (response.statusCode() == 409) {
            throw new IOException("Der Ordner darüber fehlt: " + HttpSupport.display(path));
        }
        throw HttpSupport.error(response.statusCode(), path);
    }

    private <T> HttpResponse<T> send(HttpRequest.Builder builder, HttpResponse.BodyHandler<T> handler,
            java.time.Duration timeout) throws IOException {
        // The timeout is set per request, so uploads can get a longer one than REQUEST_TIMEOUT.
        return HttpSupport.send(client, builder.timeout(timeout).build(), handler);
    }

    private HttpRequest.Builder request(String url) {
        // A new builder per call; the header is added only when a user was configured.
        HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url));
        if (authorization != null) {
            builder.header("Authorization", authorization);
        }
        return builder;
    }

    /** Adresse für einen Laufwerkspfad unterhalb der Basis; Ordner tragen einen Abschlussschrägstrich. */
    private String url(String path, boolean directory) {
        // The base URL ends in a slash, so path a b/c as a folder gives the base followed by
        // a%20b/c/, and the root gives the base alone.
        return base.url() + HttpSupport.encodePath(path) + (directory && !path.isEmpty() ? "/" : "");
    }

    /** Ein PROPFIND fand nichts. */
    private static final class NotFound extends IOException {
        NotFound(String path) {
            // The text comes from HttpSupport.error, so callers that do not catch NotFound see the
            // usual 404 message, while stat can catch the subclass on its own.
            super(HttpSupport.error(404, path).getMessage());
        }
    }
}
