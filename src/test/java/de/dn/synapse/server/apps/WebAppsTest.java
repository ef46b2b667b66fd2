/*
 * Opens the browser, image viewer and media player the way a user would, and checks that all their
 * content goes through the web proxy. Each test starts a World with drives for "test", a proxy on
 * a fixed port and a browser home page on a fixed upstream port. The test then fetches the
 * addresses the apps expose with its own HttpClient. Only the browser test starts an upstream HTTP
 * server; the others serve files from the VFS. The proxy's token and the per-file addresses tie
 * the UI attributes to the HTTP side.
 */
package de.dn.synapse.server.apps;

import com.sun.net.httpserver.HttpServer;
import de.dn.jsd.api.json.Json;
import de.dn.synapse.Wait;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.World;
import de.dn.synapse.server.desktop.DesktopSettings;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.web.WebProxyService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Webbrowser, Bilder und Medien, wie ein Benutzer sie öffnet: alles kommt über den Web-Proxy. */
class WebAppsTest {

    /**
     * Fixed ports: other processes on this machine must not use 30051 or 30052 while the tests
     * run.
     */
    static final int PROXY = 30051;
    static final int UPSTREAM = 30052;

    @TempDir
    Path home;
    World world;
    Kernel kernel;
    Vfs vfs;
    /**
     * Holds the proxy's token, which every proxied address and the web-view attribute must carry.
     */
    WebProxyService.State proxy;
    AppTester tester;
    HttpServer upstream;
    final HttpClient client = HttpClient.newHttpClient();

    @BeforeEach
    void setUp() throws Exception {
        world = new World(home);
        Registry registry = world.registry;
        kernel = world.kernel;
        vfs = world.drives("test");
        // Without any administrator everyone would count as one, so this keeps "test" an ordinary
        // user.
        Admins.mark(registry, "admin", true);
        // wie SynapseSystem: Medienverwaltung, Zustand und der Dienst "webproxy"
        proxy = world.webProxy(PROXY);
        // The home page points at the upstream server that only the browser test starts.
        registry.put("system/browser/home", "http://127.0.0.1:" + UPSTREAM + "/a.html");
        tester = world.tester();
    }

    @AfterEach
    void tearDown() {
        world.close();
        // Only the browser test creates the upstream server, so it may be null; stop(0) does not
        // wait for open exchanges.
        if (upstream != null) upstream.stop(0);
    }

    /**
     * Requests always go to the proxy port. Headers come as name-value pairs and are only added
     * when given.
     */
    HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + PROXY + path));
        if (headers.length > 0) request.headers(headers);
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void theBrowserShowsTheHomePageThroughTheProxyAndFollowsThePage() throws Exception {
        upstream = HttpServer.create(new InetSocketAddress("127.0.0.1", UPSTREAM), 0);
        // The handler returns the same page for every path, which is enough because only a.html is
        // fetched.
        upstream.createContext("/", exchange -> {
            byte[] body = "<html><head><title>Seite A</title></head><body><a href=\"/b.html\">B</a></body></html>"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        upstream.start();
        tester.open(new BrowserApp());
        // The view gets its token asynchronously. The tree is printed if the wait fails.
        Wait.until(() -> proxy.token().equals(tester.attribute("web-view", "token")), tester::tree);
        assertEquals(String.valueOf(PROXY), tester.attribute("web-view", "port"));
        assertEquals("http://127.0.0.1:" + UPSTREAM + "/a.html", tester.attribute("web-view", "url"));

        // Die Adresse, die syn-web daraus baut: Basis + /b/<token>/http/<host:port>/<pfad>
        String site = "/b/" + proxy.token() + "/http/127.0.0.1:" + UPSTREAM;
        // The fetched page shows the proxy's rewriting: an injected navigate hook, and the
        // relative href "/b.html" turned into site + "/b.html".
        String page = get(site + "/a.html").body();
        assertTrue(page.contains("<title>Seite A</title>"), page);
        assertTrue(page.contains("synapse:\"navigate\""), page);
        assertTrue(page.contains("href=\"" + site + "/b.html\""), page);

        // Die Seite meldet, wohin sie gegangen ist: Adressleiste und Fenstertitel folgen.
        tester.fire("web-view", "navigate", Map.of("url", "http://127.0.0.1:" + UPSTREAM + "/b.html", "title", "Seite B"));
        assertEquals("http://127.0.0.1:" + UPSTREAM + "/b.html", tester.value("web-address"));
        assertTrue(tester.tree().contains("Seite B – Webbrowser"), tester.tree());
        // The navigation buttons are only clicked to show they run without error; their results
        // are not checked.
        tester.click("web-back").click("web-forward").click("web-reload");
    }

    @Test
    void imagesAndMediaArePlayedFromTheVfs() throws Exception {
        vfs.mkdirs("/home/test/Bilder");
        vfs.writeText("/home/test/Bilder/a.png", "erstes Bild");
        vfs.writeText("/home/test/Bilder/b.png", "zweites Bild");
        vfs.writeText("/home/test/Bilder/notiz.txt", "kein Bild");
        tester.open(new ImageViewerApp().withArgument("/home/test/Bilder/a.png"));
        // The image address is filled in asynchronously after opening.
        Wait.until(() -> !tester.attribute("image-view", "src").isEmpty(), tester::tree);
        String first = tester.attribute("image-view", "src");
        assertEquals("image", tester.attribute("image-view", "kind"));
        assertEquals(String.valueOf(PROXY), tester.attribute("image-view", "port"));
        // The proxy serves the VFS file content and derives image/png from the file name.
        HttpResponse<String> image = get(first);
        assertEquals("erstes Bild", image.body());
        assertEquals("image/png", image.headers().firstValue("content-type").orElse(""));
        // notiz.txt is not an image, so next goes from a.png to b.png.
        tester.click("image-next");
        Wait.until(() -> !first.equals(tester.attribute("image-view", "src")), tester::tree);
        assertEquals("zweites Bild", get(tester.attribute("image-view", "src")).body());
        assertEquals(404, get(first).statusCode(), "das vorige Ticket ist zurückgezogen");

        vfs.mkdirs("/home/test/Musik");
        vfs.writeText("/home/test/Musik/lied.mp3", "0123456789");
        tester.open(new MediaPlayerApp().withArgument("/home/test/Musik/lied.mp3"));
        Wait.until(() -> !tester.attribute("player-view", "src").isEmpty(), tester::tree);
        assertEquals("audio", tester.attribute("player-view", "kind"));
        assertEquals("true", tester.attribute("player-view", "autoplay"));
        // A Range request from byte 4 of "0123456789" returns status 206 and the remaining six
        // bytes "456789".
        HttpResponse<String> part = get(tester.attribute("player-view", "src"), "Range", "bytes=4-");
        assertEquals(206, part.statusCode());
        assertEquals("456789", part.body());
    }

    @Test
    void imagesOpensAFolderZoomsRotatesRunsASlideshowSetsTheWallpaperAndTakesADrop() throws Exception {
        vfs.mkdirs("/home/test/Bilder");
        vfs.writeText("/home/test/Bilder/a.png", "a");
        vfs.writeText("/home/test/Bilder/b.png", "b");
        tester.open(new ImageViewerApp());
        // Opened without an argument, the viewer shows an empty folder until a folder is typed;
        // "Bilder" is given relative to the home directory.
        tester.waitText("image-status", "In diesem Ordner liegen keine Bilder.");
        tester.type("image-folder", "Bilder");
        tester.waitText("image-status", "· 1 von 2");
        // Both file names are five characters long, so this takes whichever one the folder listed
        // first.
        String first = tester.text("image-status").substring(0, 5); // die Reihenfolge des Ordners
        // Rotation steps by 90: right gives 90, then two lefts give 90 - 180 = -90, which wraps to
        // 270.
        tester.click("image-zoom").click("image-rotate-right");
        assertEquals("actual", tester.attribute("image-view", "zoom"));
        assertEquals("90", tester.attribute("image-view", "rotation"));
        tester.click("image-rotate-left").click("image-rotate-left");
        assertEquals("270", tester.attribute("image-view", "rotation"));
        tester.click("image-wallpaper");
        // The wallpaper is saved as the full VFS path in the desktop settings of "test".
        assertEquals("/home/test/Bilder/" + first, new DesktopSettings(kernel.registry(), "test").photo());

        tester.click("image-slideshow"); // alle 4 s das nächste Bild
        // Waits for the slideshow to advance to the second image; the second click stops it.
        Wait.until(() -> tester.text("image-status").contains("2 von 2"), () -> tester.text("image-status"));
        tester.click("image-slideshow");

        vfs.mkdirs("/home/test/Urlaub");
        vfs.writeText("/home/test/Urlaub/c.png", "c");
        // A drop carries JSON items with VFS paths. The viewer switches to the dropped file's
        // folder, which holds one image.
        tester.fire("image-drop", "syndrop", Map.of("value", "{\"items\":[{\"path\":\"/home/test/Urlaub/c.png\"}]}"));
        tester.waitText("image-status", "c.png · 1 von 1");
    }

    @Test
    void mediaPlaysAFolderStepsRepeatsShufflesAndPlaysADroppedFile() throws Exception {
        vfs.mkdirs("/home/test/Musik");
        // Each file's content is its own name.
        for (String name : new String[] {"a.mp3", "b.mp3", "c.mp3"}) vfs.writeText("/home/test/Musik/" + name, name);
        tester.open(new MediaPlayerApp());
        tester.type("player-folder", "Musik");
        Wait.until(() -> tester.attribute("player-list", "rows").contains("c.mp3"), tester::tree);
        // The rows attribute is JSON; each row's id is a title, kept in folder order.
        List<String> titles = ((List<?>) Json.parse(tester.attribute("player-list", "rows"))).stream()
                .map(row -> String.valueOf(((Map<?, ?>) row).get("id"))).toList(); // die Reihenfolge des Ordners
        tester.fire("player-list", "activate", Map.of("value", titles.get(1)));
        assertEquals(titles.get(1), tester.text("player-now"));
        tester.click("player-next");
        assertEquals(titles.get(2), tester.text("player-now"));
        // The end of the last title without repeat stops playback with an end-of-list status.
        tester.fire("player-view", "ended", Map.of());
        tester.waitText("player-status", "Ende der Liste.");
        // With repeat on, ending the last title wraps to the first, and previous from the first
        // wraps back to the last.
        tester.click("player-repeat").fire("player-view", "ended", Map.of());
        assertEquals(titles.get(0), tester.text("player-now"), "Wiederholen fängt vorn an");
        tester.click("player-previous");
        assertEquals(titles.get(2), tester.text("player-now"));
        // With shuffle, next must pick a different title from the current one.
        tester.click("player-shuffle").click("player-next");
        assertNotEquals(titles.get(2), tester.text("player-now"), "Zufall spielt nie denselben Titel zweimal");

        vfs.writeText("/home/test/lied.mp3", "x");
        // Dropping a file from another folder plays it, and the folder field follows to its
        // parent.
        tester.fire("player-drop", "syndrop", Map.of("value", "{\"items\":[{\"path\":\"/home/test/lied.mp3\"}]}"));
        Wait.until(() -> tester.text("player-now").equals("lied.mp3"), tester::tree);
        assertEquals("/home/test", tester.value("player-folder"));
    }
}
