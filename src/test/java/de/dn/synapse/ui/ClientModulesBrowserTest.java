/*
 * Runs client modules in headless Chromium against a BrowserDesktop over a World in a temporary
 * folder, with a user "test" created in the world's user store. start keeps the Desktop and the
 * attached Shell in volatile fields, because the desktop callback runs on a server thread while
 * the test thread reads them later. Each test launches one app and acts through JavaScript or
 * DevTools input. It checks results on the server side: the Blockfall record, the Vfs, the
 * security store, or HTTP answers of the library store.
 */
package de.dn.synapse.ui;

import de.dn.jsd.api.auth.User;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.core.auth.SqliteUserStore;
import de.dn.jsd.shell.Shell;
import de.dn.jsd.shell.Window;
import de.dn.synapse.Wait;
import de.dn.synapse.blockfall.Blockfall;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.security.Accounts;
import de.dn.synapse.security.SecondFactorScreen;
import de.dn.synapse.security.SecurityStore;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.World;
import de.dn.synapse.server.apps.AccountApp;
import de.dn.synapse.server.apps.AppLauncher;
import de.dn.synapse.server.apps.BlockfallApp;
import de.dn.synapse.server.apps.FilesApp;
import de.dn.synapse.server.apps.PaintApp;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.VfsEntry;
import de.dn.synapse.web.ClientLibraries;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import static de.dn.synapse.ui.BrowserDesktop.WAIT;
import static de.dn.synapse.ui.Chromium.q;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The client modules in headless Chromium against a desktop of the jsd stand-in with OsModule's scripts:
 * Blockfall played alone to the end, a drawing saved, files dropped from the computer and uploaded, a
 * passkey registered and used (Chromium's virtual authenticator), and the /lib/ store.
 */
class ClientModulesBrowserTest {

    @TempDir
    Path home;
    World world;
    Kernel kernel;
    Vfs vfs;
    SqliteUserStore users;
    final BrowserDesktop desk = new BrowserDesktop();
    Chromium browser;
    volatile Desktop desktop;
    volatile Shell shell;

    @BeforeEach
    void world() {
        Chromium.assumeInstalled();
        world = new World(home);
        kernel = world.kernel;
        vfs = world.drives("test");
        Admins.mark(world.registry, "admin", true);
        users = world.users;
        // Accounts and the second-factor screen later look this account up by name.
        users.create("test", "geheim".toCharArray());
    }

    /** Starts the desktop (opened by {@code init}) and shows it in the browser. */
    void start(Consumer<AppLauncher> init) throws Exception {
        browser = desk.open(home.resolve("chromium"), d -> {
            desktop = d;
            shell = Shell.attach(d);
            init.accept(new AppLauncher(shell, world.services(), "test"));
        });
    }

    @AfterEach
    void close() throws Exception {
        desk.close();
        if (world != null) world.close();
    }

    /**
     * element.click() fires without hit testing, unlike the mouse click in AppsBrowserTest, so
     * this also reaches elements covered by others.
     */
    void click(String testId) throws Exception {
        browser.waitFor(q(testId), WAIT);
        browser.eval(q(testId) + ".click()");
    }

    @Test
    void aSoloBlockfallGameIsPlayedToTheEndAndItsScoreSaved() throws Exception {
        start(launcher -> launcher.launch(new BlockfallApp()));
        click("bf-solo-endlos");
        String board = q("bf-solo-board");
        // The start button lies in the board's shadow root and has to be visible before it is
        // clicked.
        browser.waitFor(board + "?.shadowRoot?.querySelector('button:not([hidden])')", WAIT);
        browser.eval(board + ".shadowRoot.querySelector('button').click()");
        browser.waitFor(board + ".running", WAIT);
        // Pieces dropped straight down pile up in the middle until the next one finds no room.
        browser.eval("(async () => { const b = " + board + "; for (let i = 0; b.running && i < 400; i++) {"
                + " b.dispatchEvent(new KeyboardEvent('keydown', {key: ' '})); await new Promise(r => setTimeout(r, 20)); } })()");
        // The best attribute appears once the finished game's result is shown.
        browser.waitFor(board + ".getAttribute('best')", WAIT);
        Blockfall hub = Blockfall.of(kernel);
        Blockfall.SoloBest best = hub.soloBest(hub.me("test"), "endlos");
        assertNotNull(best, "no solo result was recorded");
        assertTrue(best.score() > 0, "hard drops score points");
        // The page writes thousands with dots, for example "1.240 Punkte". Removing the dots lets
        // the text be compared with the stored score.
        assertEquals(best.score() + " Punkte", browser.eval(board + ".getAttribute('best')").toString().replace(".", ""));
        // The first game is always a record, because no earlier best exists for this user.
        assertEquals("Neuer Rekord!", browser.eval(board + ".shadowRoot.querySelector('h2').textContent"));
    }

    @Test
    void aDrawingIsMadeAndSavedAsAnImage() throws Exception {
        start(launcher -> launcher.launch(new PaintApp()));
        String canvas = q("paint-canvas") + "?.querySelector('canvas')";
        browser.waitFor(canvas, WAIT);
        @SuppressWarnings("unchecked")
        List<Number> box = (List<Number>) browser.eval("(() => { const r = " + canvas
                + ".getBoundingClientRect(); return [r.left, r.top, r.width, r.height]; })()");
        double left = box.get(0).doubleValue(), top = box.get(1).doubleValue();
        // The same factor is used for both axes, which assumes the canvas is scaled evenly.
        double scale = box.get(2).doubleValue() / PaintApp.WIDTH;
        // A pen stroke from (100, 100) to (300, 100) in picture coordinates.
        browser.drag(left + 100 * scale, top + 100 * scale, left + 200 * scale, top + 100 * scale, left + 300 * scale, top + 100 * scale);
        // Undo becomes enabled only after the stroke has been recorded, so saving follows a
        // finished stroke.
        browser.waitFor(q("paint-undo") + ".getAttribute('enabled') === 'true'", WAIT);
        click("paint-save");
        browser.waitFor(q("paint-status") + ".textContent.startsWith('Gespeichert: ')", WAIT);
        // The status text holds the saved file's path after the prefix.
        String file = browser.eval(q("paint-status") + ".textContent").toString().substring("Gespeichert: ".length());
        // 1 << 24 allows files of up to 16 MiB.
        BufferedImage image = ImageIO.read(new ByteArrayInputStream(vfs.readBytes(file, 1 << 24)));
        assertEquals(PaintApp.WIDTH, image.getWidth());
        assertEquals(PaintApp.HEIGHT, image.getHeight());
        // (200, 100) lies in the middle of the stroke and (200, 300) is untouched paper. The mask
        // drops the alpha byte.
        assertEquals(0x1f1f1f, image.getRGB(200, 100) & 0xffffff, "the stroke");
        assertEquals(0xffffff, image.getRGB(200, 300) & 0xffffff, "the paper");
    }

    @Test
    void filesFromTheComputerAreUploadedIntoAFilesWindowAndRowsDropped() throws Exception {
        String folder = Vfs.home("test");
        vfs.mkdir(Vfs.child(folder, "Bilder"));
        start(launcher -> launcher.launch(new FilesApp(folder)));
        // This is the drop target for the sub-folder Bilder, found inside the drop area of the
        // Files window.
        String row = q("files-drop") + "?.querySelector('tr[data-drop-target=\"Bilder\"]')";
        browser.waitFor(row, WAIT);
        // Files as the browser hands them over from the computer: two onto the folder shown (the second
        // one longer than a chunk), one onto the row of a sub-folder.
        browser.eval("(() => { const drop = (target, ...files) => { const dt = new DataTransfer();"
                + " for (const file of files) dt.items.add(file);"
                + " for (const type of ['dragover', 'drop']) target.dispatchEvent(new DragEvent(type,"
                + " {dataTransfer: dt, bubbles: true, cancelable: true, composed: true})); };"
                + " drop(" + q("files-drop") + ", new File(['hallo'], 'a.txt'),"
                + " new File([new Uint8Array(700000).map((_, i) => i % 251)], 'b.bin'));"
                + " drop(" + row + ", new File(['tief'], 'c.txt')); })()");
        // The byte at index i of b.bin is i mod 251, so any position can be checked.
        String big = Vfs.child(folder, "b.bin");
        // Each file is made at the start of its upload and filled after: the wait is for all their bytes.
        Wait.until(() -> size(Vfs.child(folder, "a.txt")) == 5 && size(big) == 700000
                && size(Vfs.child(folder, "Bilder/c.txt")) == 4, () -> "the uploads did not arrive");
        assertEquals("hallo", new String(vfs.readBytes(Vfs.child(folder, "a.txt"), 100)));
        // The limit of 1 << 20 (1048576) is above 700000, so the whole file is read.
        byte[] bytes = vfs.readBytes(big, 1 << 20);
        assertEquals(700000, bytes.length);
        // Worked example: the last index is 699999, and 699999 - 251 * 2788 = 211, so the last
        // byte must be 211.
        assertEquals(699999 % 251, bytes[699999] & 0xff);
        assertEquals("tief", new String(vfs.readBytes(Vfs.child(folder, "Bilder/c.txt"), 100)));

        // The row of a.txt dragged onto the row of the sub-folder: the file moves there.
        String file = q("files-drop") + "?.querySelector('tr[data-id=\"a.txt\"]')";
        browser.waitFor(file, WAIT);
        // dragstart on the a.txt row is followed by dragover and drop on the folder row with the
        // same DataTransfer. Whatever dragstart puts in it therefore reaches the drop.
        browser.eval("(() => { const dt = new DataTransfer(); const options = {dataTransfer: dt, bubbles: true,"
                + " cancelable: true, composed: true}; " + file + ".dispatchEvent(new DragEvent('dragstart', options));"
                + " for (const type of ['dragover', 'drop']) " + row + ".dispatchEvent(new DragEvent(type, options)); })()");
        Wait.until(() -> size(Vfs.child(folder, "Bilder/a.txt")) == 5, () -> "a.txt did not move");
        // The old path must be gone, which shows the file was moved, not copied.
        assertTrue(vfs.stat(Vfs.child(folder, "a.txt")).isEmpty());
    }

    /** The size of the file, or -1 while there is none. */
    long size(String path) {
        try {
            // An empty stat gives -1, and so does an IOException, so Wait.until keeps polling.
            return vfs.stat(path).map(VfsEntry::size).orElse(-1L);
        } catch (IOException e) {
            return -1;
        }
    }

    @Test
    void aPasskeyIsRegisteredAndUsed() throws Exception {
        SecurityStore store = new SecurityStore(home.resolve("security.sqlite"));
        // Sessions are fetched through a supplier because desk.jsd only exists after start()
        // below.
        Accounts accounts = new Accounts(kernel, users, store, () -> desk.jsd.sessions());
        kernel.extend(Accounts.class, accounts);
        start(launcher -> launcher.launch(new AccountApp()));
        browser.send("WebAuthn.enable", Map.of());
        // The virtual authenticator confirms presence and user verification on its own, so no
        // prompt blocks the test.
        browser.send("WebAuthn.addVirtualAuthenticator", Map.of("options", Map.of("protocol", "ctap2",
                "transport", "internal", "hasResidentKey", true, "hasUserVerification", true,
                "isUserVerified", true, "automaticPresenceSimulation", true)));
        click("acc-passkey-add");
        // The first passkey gets the name "Passkey 1".
        browser.waitFor(q("acc-status") + ".textContent.startsWith('Passkey „Passkey 1“ gespeichert')", WAIT);
        assertEquals(1, store.passkeys("test").size());

        User user = users.findByUsername("test").orElseThrow();
        AtomicReference<String> passed = new AtomicReference<>();
        // The second-factor screen opens for the same user. passed receives the name of the factor
        // that succeeded.
        desktop.session().access(() -> shell.open(new Window("Zweiter Schritt").content(
                new SecondFactorScreen(accounts).show(desktop, user, passed::set, () -> { }))));
        click("sf-passkey");
        Wait.until(() -> passed.get() != null, () -> "the second step was not passed");
        // If the assertion fails, its message shows the screen's error text.
        assertEquals("Passkey", passed.get(), String.valueOf(browser.eval(q("sf-error") + "?.textContent")));
        // Using the passkey sets its lastUsed value above zero.
        assertTrue(store.passkeys("test").get(0).lastUsed() > 0);
    }

    @Test
    void theLibraryStoreListsItsCatalogueAndServesEveryLibrary() throws Exception {
        start(launcher -> { });
        HttpClient http = HttpClient.newHttpClient();
        String base = "http://localhost:" + desk.port;
        List<?> index = (List<?>) Json.parse(http.send(HttpRequest.newBuilder(URI.create(base + "/lib/index.json")).build(),
                HttpResponse.BodyHandlers.ofString()).body());
        // The index must list the ids in exactly the order of ClientLibraries.ALL.
        assertEquals(ClientLibraries.ALL.stream().map(ClientLibraries.Library::id).toList(),
                index.stream().map(entry -> ((Map<?, ?>) entry).get("id")).toList());
        for (ClientLibraries.Library library : ClientLibraries.ALL) {
            HttpResponse<byte[]> file = http.send(HttpRequest.newBuilder(URI.create(base + library.url())).build(),
                    HttpResponse.BodyHandlers.ofByteArray());
            assertEquals(200, file.statusCode(), library.url());
            // More than 1000 bytes rules out an empty or near-empty answer.
            assertTrue(file.body().length > 1000, library.url());
        }
        // An addon's bare import of three is rewritten to the store; the page loads both kinds of library.
        String addon = http.send(HttpRequest.newBuilder(URI.create(base + "/lib/three@0.187.0/examples/jsm/controls/OrbitControls.js"))
                .build(), HttpResponse.BodyHandlers.ofString()).body();
        assertTrue(addon.contains("from '/lib/three@0.187.0/build/three.module.js'"), addon);
        // The page's script has to set up window.synapse.lib before the libraries can be loaded
        // through it.
        browser.waitFor("window.synapse && window.synapse.lib", WAIT);
        // "187" is three's REVISION, the same release as in the store path above. Both howler
        // exports must be functions.
        assertEquals("187 function function", browser.eval("(async () => { const THREE = await synapse.lib('three');"
                + " const { Howl, Howler } = await synapse.lib('howler');"
                + " return THREE.REVISION + ' ' + typeof Howl + ' ' + typeof Howler.volume; })()"));
    }
}
