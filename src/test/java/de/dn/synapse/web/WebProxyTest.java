/*
 * Runs a WebProxy against a small HttpServer on loopback and checks both ways of addressing, media
 * tickets and the connection filter. The upstream answers every path with an HTML page holding a
 * root-relative, an absolute and a relative link, except /weiter, which redirects with 302. In
 * path mode the upstream is written as /b/, the token, the scheme and host:port. In host mode,
 * host and port are folded into a .localhost host name. Both servers use fixed ports and are
 * started before and stopped after each test.
 */
package de.dn.synapse.web;

import com.sun.net.httpserver.HttpServer;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.vfs.Vfs;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Der Web-Proxy gegen einen echten Server auf Loopback: Seiten, Umleitungen, Host-Modus, Medien, Firewall. */
class WebProxyTest {

    /**
     * Fixed loopback ports, so only one run can use them at a time; 30019 has no server and serves
     * as the unreachable target.
     */
    static final int UPSTREAM = 30011;
    static final int PROXY = 30012;
    /**
     * The path part after /b/ must equal this token, or the proxy answers 404.
     */
    static final String TOKEN = "0123456789abcdef01234567";

    @TempDir
    Path home;
    HttpServer upstream;
    WebProxy proxy;
    Vfs vfs;
    final HttpClient client = HttpClient.newHttpClient();

    @BeforeEach
    void setUp() throws IOException {
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", UPSTREAM), 0);
        upstream.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = ("<!doctype html><html><head><title>Seite " + path + "</title></head><body>"
                    + "<a href=\"/zwei.html\">zwei</a> <a href=\"http://127.0.0.1:" + UPSTREAM + "/drei.html\">drei</a>"
                    + " <a href=\"rel.html\">rel</a></body></html>").getBytes(StandardCharsets.UTF_8);
            // /weiter answers with only a Location header; -1 tells HttpServer there is no body.
            if (path.equals("/weiter")) {
                exchange.getResponseHeaders().add("Location", "http://127.0.0.1:" + UPSTREAM + "/ziel.html");
                exchange.sendResponseHeaders(302, -1);
            } else {
                exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                // The page forbids framing, so the test can see that the proxy removes this
                // header.
                exchange.getResponseHeaders().add("X-Frame-Options", "DENY");
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        upstream.start();
        vfs = new Vfs(new Registry(home.resolve("registry.json")), home);
        vfs.ensureDefault();
        // The second argument receives the proxy's log lines, which are dropped here.
        proxy = new WebProxy(TOKEN, line -> { });
        MediaFiles media = new MediaFiles(vfs);
        proxy.media(media);
        // start answers the port it bound. With 0 as the last argument no plain port is used, so
        // plainPort reports 0.
        assertEquals(PROXY, proxy.start("127.0.0.1", PROXY, null, "127.0.0.1", 0));
        assertEquals(0, proxy.plainPort());
    }

    @AfterEach
    void tearDown() {
        proxy.stop();
        upstream.stop(0);
        vfs.close();
    }

    /**
     * Sends a GET through the proxy; the headers come as alternating name and value, as
     * HttpRequest.Builder.headers takes them.
     */
    HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PROXY + path));
        if (headers.length > 0) {
            request.headers(headers);
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void pathModeRewritesPagesAndRedirectsAndChecksTheToken() throws Exception {
        // Path-mode prefix for the upstream: /b/, the token, the scheme and host:port.
        String site = "/b/" + TOKEN + "/http/127.0.0.1:" + UPSTREAM;
        HttpResponse<String> page = get(site + "/ordner/eins.html");
        assertEquals(200, page.statusCode());
        assertTrue(page.headers().firstValue("x-frame-options").isEmpty());
        String html = page.body();
        // The proxy injects its SCRIPT into the page and rewrites root-relative links and absolute
        // links to the upstream into the prefix. Relative links and the title stay as they were.
        assertTrue(html.contains("<script data-synapse-proxy>" + WebProxy.SCRIPT + "</script>"), html);
        assertTrue(html.contains("href=\"" + site + "/zwei.html\""), html);
        assertTrue(html.contains("href=\"" + site + "/drei.html\""), html);
        assertTrue(html.contains("href=\"rel.html\""), html);
        assertTrue(html.contains("<title>Seite /ordner/eins.html</title>"), html);

        HttpResponse<String> moved = get(site + "/weiter");
        assertEquals(302, moved.statusCode());
        // The 302 passes through, but its Location is rewritten into the path-mode prefix.
        assertEquals(site + "/ziel.html", moved.headers().firstValue("location").orElse(""));

        // A wrong token gives 404. An upstream without a server gives 502, with a body that
        // doesn't end in the text null.
        assertEquals(404, get("/b/falsch/http/127.0.0.1:" + UPSTREAM + "/").statusCode());
        HttpResponse<String> unreachable = get("/b/" + TOKEN + "/http/127.0.0.1:30019/");
        assertEquals(502, unreachable.statusCode());
        assertFalse(unreachable.body().endsWith("null"), unreachable.body());
    }

    @Test
    void hostModeMapsTheUpstreamIntoTheHostName() throws Exception {
        try (Socket socket = new Socket("127.0.0.1", PROXY)) {
            // A raw socket lets the Host header be set freely: the upstream host, p plus the
            // upstream port, then .localhost and the proxy port. Connection: close makes
            // readAllBytes end.
            socket.getOutputStream().write(("GET /x.html HTTP/1.1\r\nHost: 127.0.0.1.p" + UPSTREAM
                    + ".localhost:" + PROXY + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(response.startsWith("HTTP/1.1 200"), response);
            // Relative addresses stay, absolute ones get the mapped host.
            assertTrue(response.contains("href=\"/zwei.html\""), response);
            assertTrue(response.contains("href=\"http://127.0.0.1.p" + UPSTREAM + ".localhost:" + PROXY
                    + "/drei.html\""), response);
        }
    }

    @Test
    void mediaTicketsServeRangesUntilRevoked() throws Exception {
        vfs.writeText("/tmp/film.mp4", "0123456789");
        MediaFiles media = new MediaFiles(vfs);
        proxy.media(media);
        // issue returns a ticket for one Vfs path, and address turns it into the proxy path that
        // serves the file until the ticket is revoked.
        String ticket = media.issue("/tmp/film.mp4");
        String address = MediaFiles.address(ticket);

        HttpResponse<String> whole = get(address);
        assertEquals(200, whole.statusCode());
        assertEquals("0123456789", whole.body());
        assertEquals("video/mp4", whole.headers().firstValue("content-type").orElse(""));
        assertEquals("bytes", whole.headers().firstValue("accept-ranges").orElse(""));

        // For 10 bytes, bytes=2-5 gives status 206, the body 2345 and content-range bytes 2-5/10.
        HttpResponse<String> part = get(address, "Range", "bytes=2-5");
        assertEquals(206, part.statusCode());
        assertEquals("2345", part.body());
        assertEquals("bytes 2-5/10", part.headers().firstValue("content-range").orElse(""));
        // bytes=-3 is a suffix range, the last three bytes 789. A start at 10 lies past the last
        // byte (index 9), so the answer is 416.
        assertEquals("789", get(address, "Range", "bytes=-3").body());
        assertEquals(416, get(address, "Range", "bytes=10-").statusCode());
        // The query ?download turns the answer into an attachment.
        assertTrue(get(address + "?download").headers().firstValue("content-disposition").orElse("")
                .startsWith("attachment"));

        media.revoke(ticket);
        // revoke also accepts null without an exception.
        media.revoke(null);
        assertEquals(404, get(address).statusCode());

        // wallpaper maps a name to a proxy path that serves a JPEG; a name containing .. gives the
        // empty string.
        String wallpaper = MediaFiles.wallpaper("berge");
        HttpResponse<byte[]> image = client.send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + PROXY + wallpaper)).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, image.statusCode());
        assertEquals("image/jpeg", image.headers().firstValue("content-type").orElse(""));
        assertEquals("", MediaFiles.wallpaper("../x"));
        // kind classifies by file extension regardless of case, and gives the empty string for
        // kinds it doesn't know.
        assertEquals("video", MediaFiles.kind("a.MKV"));
        assertEquals("", MediaFiles.kind("a.txt"));
    }

    @Test
    void theFilterClosesRefusedConnections() throws Exception {
        // The filter receives the remote and local address. Returning false closes the connection,
        // so the client gets an IOException instead of an HTTP status.
        proxy.filter((remote, local) -> false);
        assertThrows(IOException.class, () -> get("/b/" + TOKEN + "/http/127.0.0.1:" + UPSTREAM + "/"));
    }
}
