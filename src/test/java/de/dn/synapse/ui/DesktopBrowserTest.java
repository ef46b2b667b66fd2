/*
 * Drives the real desktop in headless Chromium against one server built for the whole class.
 * start() creates a system World in a shared temporary folder, adds anna as administrator,
 * installs the second-factor screen, starts the Jsd server on a fixed port and opens the browser.
 * Before each test, desktop() loads the start page, logs in when the mask shows and closes every
 * window, so tests share the browser, the server state and anna's files but begin without windows.
 * Helpers turn test ids into JavaScript evaluated in the page or into DevTools input events, and
 * tests then check both the page and the server side.
 */
package de.dn.synapse.ui;

import de.dn.jsd.api.session.Session;
import de.dn.jsd.auth.Auth;
import de.dn.jsd.core.Jsd;
import de.dn.jsd.core.auth.SqliteUserStore;
import de.dn.jsd.core.resolver.CookieSessionResolver;
import de.dn.synapse.Wait;
import de.dn.synapse.clipboard.Clipboard;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.notify.Notifications;
import de.dn.synapse.protocol.MonitorInfo;
import de.dn.synapse.protocol.ViewerProtocol;
import de.dn.synapse.security.Accounts;
import de.dn.synapse.security.SecondFactorScreen;
import de.dn.synapse.security.SecurityStore;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.OsDesktop;
import de.dn.synapse.server.OsModule;
import de.dn.synapse.server.OsSessionResolver;
import de.dn.synapse.server.World;
import de.dn.synapse.server.desktop.DesktopSettings;
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.vfs.Trash;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.web.ClientLibraries;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static de.dn.synapse.ui.Chromium.q;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The desktop itself in headless Chromium, built as the program builds it (SynapseSystem, OsDesktop with
 * its log-in mask, OsSessionResolver): one job per element family — console, editor, table, search,
 * notices, split — and the desktop's own jobs: icons and their actions, clipboard, several desktops,
 * log-out, the public desktop, and at the monitors of this computer the lock and shutting down.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class DesktopBrowserTest {

    static final int PORT = 37100;
    static final int DEBUG = 37101;
    /**
     * BASE is both the address each page load starts from and the base URL given to the display
     * manager in start().
     */
    static final String BASE = "http://127.0.0.1:" + PORT;
    /**
     * Upper bound for each browser.waitFor below.
     */
    static final Duration WAIT = Duration.ofSeconds(30);

    /**
     * Static so the one folder holds the state of the single server and browser built in start()
     * across all test methods.
     */
    @TempDir
    static Path home;
    World world;
    Registry registry;
    Kernel kernel;
    Vfs vfs;
    DisplayManager displays;
    Jsd jsd;
    Chromium browser;

    @BeforeAll
    void start() throws Exception {
        Chromium.assumeInstalled();
        world = World.system(home, settings -> settings.put("system/welcome/off", true));
        registry = world.registry;
        kernel = world.kernel;
        vfs = kernel.require(Vfs.class);
        SqliteUserStore users = world.users;
        // This password is the one logIn() and the public-desktop test type.
        users.create("anna", "geheim123".toCharArray());
        Admins.mark(registry, "anna", true);
        // The second step after the password as the program installs it (none is due here).
        Accounts accounts = new Accounts(kernel, users, new SecurityStore(home.resolve("security.sqlite")), () -> jsd.sessions());
        kernel.extend(Accounts.class, accounts);
        Auth.useSecondFactor(new SecondFactorScreen(accounts));
        displays = world.displays;
        displays.baseUrl(BASE);
        // The OsSessionResolver wraps a cookie resolver whose check accepts a stored session only
        // when its attributes hold jsd.auth.user.id.
        jsd = Jsd.builder().port(PORT).module(new OsModule()).http(new ClientLibraries())
                .sessionResolver(new OsSessionResolver(displays, world.system.stations(), new CookieSessionResolver("",
                        (client, session) -> session.attributes().get("jsd.auth.user.id") != null)))
                .onDesktop(OsDesktop.initialiser(world.services())).start();
        // Opened after the server is started, with its profile folder under the shared temporary
        // folder.
        browser = new Chromium(DEBUG, home.resolve("chromium"));
    }

    @AfterAll
    void stop() throws Exception {
        // Each field is checked because start() can end early and leave later fields null; closing
        // runs in reverse order of creation.
        if (browser != null) browser.close();
        if (jsd != null) jsd.stop();
        if (world != null) world.close();
    }

    /** Each job starts on anna's desktop without windows. */
    @BeforeEach
    void desktop() throws Exception {
        // The session cookie may survive from the previous test, so the page shows either the
        // desktop or the log-in mask, and logIn() handles both.
        browser.open(BASE + "/");
        logIn();
        // Clicks every window's close button, found by its German title, then waits until no
        // jsd-window is left, so a window from an earlier test cannot satisfy a later wait.
        browser.eval("document.querySelectorAll('jsd-window header button[title=\"Schließen\"]').forEach(b => b.click())");
        browser.waitFor("!document.querySelector('jsd-window')", WAIT);
    }

    void logIn() throws Exception {
        // Waits for whichever appears first, the menu bar or the user-name field, and then asks
        // which one it was.
        browser.waitFor(q("os-menubar") + " || " + q("jsd-login-username"), WAIT);
        // Boolean.TRUE.equals treats a null or non-boolean result from eval as false.
        if (Boolean.TRUE.equals(browser.eval("!!" + q("jsd-login-username")))) {
            type(field("jsd-login-username"), "anna");
            type(field("jsd-login-password"), "geheim123");
            click("jsd-login-submit");
            browser.waitFor(q("os-menubar"), WAIT);
        }
    }

    static String field(String testId) {
        // The optional chaining makes the expression yield undefined rather than throw a TypeError
        // while the element is missing.
        return q(testId) + "?.querySelector('input, textarea')";
    }

    /** A click, which takes the focus from the field typed in last (so it reports its change). */
    void click(String testId) throws Exception {
        browser.waitFor(q(testId), WAIT);
        browser.eval("document.activeElement?.blur(); " + q(testId) + ".click()");
    }

    /** Types into the element as the keyboard does, replacing what it holds. */
    void type(String element, String text) throws Exception {
        browser.waitFor(element, WAIT);
        // Focus and select mark the whole content, so Input.insertText, which inserts at the
        // selection as typed input, replaces it; the arrow function keeps the const local to this
        // one evaluation.
        browser.eval("(() => { const e = " + element + "; e.focus(); e.select(); })()");
        browser.send("Input.insertText", Map.of("text", text));
    }

    void key(String key, String code, int keyCode, int modifiers) throws Exception {
        // One keyDown and one keyUp make a single press; modifiers is the DevTools bit mask, where
        // 1 is Alt, 2 is Ctrl, 4 is Meta and 8 is Shift, so 3 means Alt and Ctrl together.
        for (String type : new String[] {"keyDown", "keyUp"}) {
            browser.send("Input.dispatchKeyEvent", Map.of("type", type, "key", key, "code", code,
                    "windowsVirtualKeyCode", keyCode, "modifiers", modifiers));
        }
    }

    void menu(String label) throws Exception {
        // Finds the menu item by its label attribute; waitFor polls this expression until find
        // returns an element, and the click then goes to that item.
        String item = "[...document.querySelectorAll('jsd-menuitem')].find(e => e.getAttribute('label') === '" + label + "')";
        browser.waitFor(item, WAIT);
        browser.eval(item + ".click()");
    }

    String text(String testId) throws Exception {
        // String.valueOf turns a null result from eval, as for a missing element, into the text
        // "null".
        return String.valueOf(browser.eval(q(testId) + "?.textContent"));
    }

    /** The desktop's context menu at a free spot, or at an icon. */
    void action(String on, String action) throws Exception {
        // The event bubbles, so the desktop's handler gets it whether it is dispatched on the
        // desktop or on an icon inside it; afterwards the item with test id
        // desktop-action-<action> is clicked.
        browser.eval(on + ".dispatchEvent(new MouseEvent('contextmenu', {bubbles: true, clientX: 700, clientY: 500}))");
        click("desktop-action-" + action);
    }

    /**
     * Fills the name dialog opened by a new-folder or rename action and confirms it.
     */
    void name(String value) throws Exception {
        type(field("desk-name"), value);
        click("desk-name-ok");
    }

    @Test
    void aCommandTypedInTheTerminalShowsItsOutput() throws Exception {
        click("os-app-terminal");
        String input = q("terminal-console") + "?.shadowRoot.querySelector('input')";
        type(input, "cd /tmp");
        key("Enter", "Enter", 13, 0);
        // Waiting for the prompt to end in ':/tmp$ ' shows that cd finished before pwd is typed
        // into the same input.
        browser.waitFor(q("terminal-console") + ".getAttribute('prompt').endsWith(':/tmp$ ')", WAIT);
        type(input, "pwd");
        key("Enter", "Enter", 13, 0);
        // Joins the text attribute of all console lines with line breaks and looks for the command
        // line '$ pwd' directly followed by the output '/tmp'.
        browser.waitFor("[..." + q("terminal-console") + ".children].map(c => c.getAttribute('text')).join('\\n')"
                + ".includes('$ pwd\\n/tmp')", WAIT);
    }

    @Test
    void aTextIsEditedAndSavedInTheEditor() throws Exception {
        click("os-app-editor");
        // Typing waits until the textarea exists and is enabled; comparing with false also rejects
        // the undefined that a missing field yields.
        browser.waitFor(field("editor-text") + "?.disabled === false", WAIT);
        type(field("editor-text"), "Milch\nBrot");
        click("editor-save");
        browser.waitFor(q("editor-status") + ".textContent.startsWith('Gespeichert')", WAIT);
        // Checks the server side: the text landed in Notizen.txt in anna's home, read with a limit
        // of 1000.
        assertEquals("Milch\nBrot", vfs.readText(Vfs.child(Vfs.home("anna"), "Notizen.txt"), 1000));
    }

    @Test
    void aTableIsSortedByItsHeadingAndARowPicked() throws Exception {
        vfs.ensureHome("anna");
        // Created in the order b, c, a, so the ascending order after the first click cannot come
        // from creation order.
        for (String name : new String[] {"b-mitte.txt", "c-ende.txt", "a-anfang.txt"}) {
            vfs.writeText(Vfs.child(Vfs.home("anna"), name), name);
        }
        click("os-app-files");
        // Only rows named -anfang, -mitte or -ende count, because anna's home also keeps files
        // left by other tests in this class.
        String rows = "[...(" + q("files-table") + "?.querySelectorAll('tr') || [])].filter(r => /-(anfang|mitte|ende)/.test(r.dataset.id))"
                + ".map(r => r.dataset.id).join()";
        // An empty join splits into one empty string, so length 3 is reached only when all three
        // rows are listed.
        browser.waitFor(rows + ".split(',').length === 3", WAIT);
        // The first click on column 0 sorts ascending, and a second click on the same heading
        // reverses the order.
        String heading = q("files-table") + ".querySelector('th[data-column=\"0\"]').click()";
        browser.eval(heading);
        assertEquals("a-anfang.txt,b-mitte.txt,c-ende.txt", browser.eval(rows));
        browser.eval(heading);
        assertEquals("c-ende.txt,b-mitte.txt,a-anfang.txt", browser.eval(rows));
        browser.eval(q("files-table") + ".querySelector('tr[data-id=\"b-mitte.txt\"] td').click()");
        // The server takes the pick and mirrors it.
        browser.waitFor(q("files-table") + ".getAttribute('selected') === 'b-mitte.txt'", WAIT);
    }

    @Test
    void theSearchOpensAProgramAndTheCalculatorCopiesItsResult() throws Exception {
        type("document.querySelector('[data-testid=\"search-input\"]')", "Terminal");
        // Enter is pressed only once the terminal hit is listed, so it acts on a list that holds
        // it.
        browser.waitFor("document.querySelector('[data-testid=\"search-hit\"][data-id=\"app:terminal\"]')", WAIT);
        key("Enter", "Enter", 13, 0);
        browser.waitFor(q("terminal-window"), WAIT);

        // Replaces the page's clipboard writer so a copy lands in window.copied, where the test
        // can read it.
        browser.eval("navigator.clipboard.writeText = text => { window.copied = text; return Promise.resolve(); }");
        type("document.querySelector('[data-testid=\"search-input\"]')", "2+3*4");
        String hit = "document.querySelector('[data-testid=\"search-hit\"][data-id=\"calc\"]')";
        // With precedence, 3*4 is taken first, giving 2 + 12 = 14; working from left to right
        // would show 20 and never match.
        browser.waitFor(hit + "?.textContent.includes('= 14')", WAIT);
        browser.eval(hit + ".click()");
        // Clicking the hit copies only the number, without the '= ' shown in the hit.
        browser.waitFor("window.copied === '14'", WAIT);
    }

    @Test
    void noticesAreReadAndCleared() throws Exception {
        Notifications notifications = Notifications.of(kernel);
        // One success notice that opens the editor; the badge must show 1, so anna has no other
        // unread notice at this point.
        notifications.post("anna", Notifications.notice("Sicherung fertig").text("3 Dateien").level("success")
                .opens("editor", ""));
        browser.waitFor(q("notices-unread") + "?.textContent === '1'", WAIT);
        click("notices-button");
        browser.waitFor("document.querySelector('[data-testid=\"notice\"]')?.textContent.includes('Sicherung fertig')", WAIT);
        // Opening the panel marks the notice read: the badge hides and the server's unread count
        // for anna drops to 0.
        browser.waitFor(q("notices-unread") + ".hidden", WAIT);
        assertEquals(0, notifications.unread("anna"));
        browser.eval("document.querySelector('[data-testid=\"notice\"]').click()");
        // Clicking the notice opens the editor, as set with opens("editor", "").
        browser.waitFor(q("editor-window"), WAIT);
        click("notices-button");
        // The panel is opened again before clearing; afterwards no notice is left in the page or
        // on the server.
        click("notices-clear");
        browser.waitFor("!document.querySelector('[data-testid=\"notice\"]')", WAIT);
        assertTrue(notifications.of("anna").isEmpty());
    }

    @Test
    void aSplitIsResizedAndRemembered() throws Exception {
        click("os-app-ide");
        String divider = q("ide-layout") + "?.shadowRoot.querySelector('[data-testid=\"split-divider\"]')";
        // A height above 0 shows the divider is laid out, so centre() gets a real position.
        browser.waitFor(divider + "?.getBoundingClientRect().height > 0", WAIT);
        double[] at = browser.centre(divider);
        double x = at[0], y = at[1];
        // Drags 120 pixels to the right in two steps of 60.
        browser.drag(x, y, x + 60, y, x + 120, y);
        String key = "users/anna/ide/layout/outer/2";
        Wait.until(() -> registry.get(key).isPresent(), () -> key + " not kept");
        String[] shares = registry.getString(key, "").split(",");
        assertEquals(2, shares.length, key + " = " + registry.get(key));
        // Before: 1.5 to 3, a third for the side.
        assertTrue(Double.parseDouble(shares[0]) > 35, String.join(",", shares));
    }

    @Test
    void iconsAreMadeMovedAndOpened() throws Exception {
        // The new-folder action from the desktop's context menu opens the name dialog filled by
        // name().
        action(q("os-desktop"), "new-folder");
        name("Projekte");
        String icon = q("desktop-icon-Projekte");
        browser.waitFor(icon, WAIT);
        // The folder must exist in anna's desktop folder in the virtual file tree, not only as an
        // icon in the page.
        assertTrue(vfs.isDirectory(Vfs.child(DesktopSettings.folder("anna"), "Projekte")));
        double[] at = browser.centre(icon);
        double x = at[0], y = at[1];
        // Drags 300 by 250 pixels in two steps; the new spot must then be kept as a cell in anna's
        // desktop settings.
        browser.drag(x, y, x + 150, y + 120, x + 300, y + 250);
        DesktopSettings settings = new DesktopSettings(registry, "anna");
        Wait.until(() -> settings.position("Projekte").isPresent(), () -> "the moved icon keeps its cell");
        browser.eval(icon + ".dispatchEvent(new MouseEvent('dblclick', {bubbles: true}))");
        // Double-clicking the folder icon opens the file manager at the folder's path.
        browser.waitFor(field("files-location") + "?.value === '/home/anna/Desktop/Projekte'", WAIT);
    }

    @Test
    void anIconIsRenamedAndTrashedAndTheTrashEmptied() throws Exception {
        String desk = DesktopSettings.folder("anna");
        // The file is written straight into the tree, so the desktop learns of it only through the
        // refresh action.
        vfs.mkdirs(desk);
        vfs.writeText(Vfs.child(desk, "notiz.txt"), "x");
        action(q("os-desktop"), "refresh");
        browser.waitFor(q("desktop-icon-notiz.txt"), WAIT);
        action(q("desktop-icon-notiz.txt"), "rename");
        name("brief.txt");
        browser.waitFor(q("desktop-icon-brief.txt"), WAIT);
        action(q("desktop-icon-brief.txt"), "trash");
        browser.waitFor("!" + q("desktop-icon-brief.txt"), WAIT);
        Trash trash = new Trash(vfs.forUser("anna"));
        // The trash action moved brief.txt into anna's trash rather than deleting it.
        assertFalse(trash.isEmpty());
        // ':trash' is the test id of the desktop's trash icon; double-clicking it opens a window
        // listing brief.txt.
        browser.eval(q("desktop-icon-:trash") + ".dispatchEvent(new MouseEvent('dblclick', {bubbles: true}))");
        browser.waitFor(q("trash-window") + "?.textContent.includes('brief.txt')", WAIT);
        action(q("desktop-icon-:trash"), "empty-trash");
        // Emptying asks for confirmation first, and the test then polls the server until the trash
        // is empty.
        click("desk-empty-confirm");
        Wait.until(trash::isEmpty, () -> "the trash was not emptied");
        // After rename, trash and emptying, the original name notiz.txt is gone from the desktop
        // folder too.
        assertTrue(vfs.stat(Vfs.child(desk, "notiz.txt")).isEmpty());
    }

    @Test
    void copiedTextIsKeptInTheClipboardUntilCleared() throws Exception {
        type("document.querySelector('[data-testid=\"search-input\"]')", "Hallo Welt");
        // Selecting the search text before Ctrl+C (modifiers 2) makes it the copied content.
        browser.eval("document.querySelector('[data-testid=\"search-input\"]').select()");
        key("c", "KeyC", 67, 2);
        Clipboard clipboard = Clipboard.of(kernel);
        Wait.until(() -> clipboard.latestText("anna").isPresent(), () -> "nothing copied");
        assertEquals("Hallo Welt", clipboard.latestText("anna").orElse(""));
        // Escape first, then Ctrl+Alt+V (modifiers 3) opens the clipboard panel, which must show
        // the copied text.
        key("Escape", "Escape", 27, 0);
        key("v", "KeyV", 86, 3);
        browser.waitFor("!" + q("os-clipboard") + ".hidden && " + q("os-clipboard") + ".textContent.includes('Hallo Welt')", WAIT);
        click("clipboard-clear");
        // Clearing in the page empties anna's whole clipboard history on the server.
        Wait.until(() -> clipboard.history("anna").isEmpty(), () -> "the clipboard was not cleared");
    }

    @Test
    void aSecondDesktopIsOpenedAndLeft() throws Exception {
        // Through the start menu as the mouse reaches it: Programme, Fenster, then the item where it shows.
        browser.eval(q("os-programs") + ".querySelector('.jsd-menu-head').click();"
                + " [...document.querySelectorAll('jsd-menu')].find(m => m.getAttribute('title') === 'Fenster')"
                + ".querySelector('.jsd-menu-head').dispatchEvent(new PointerEvent('pointerenter'))");
        double[] at = browser.centre("[...document.querySelectorAll('jsd-menuitem')]"
                + ".find(e => e.getAttribute('label') === 'Neuer virtueller Desktop')");
        // A drag whose start and end are the same centre point acts as one press and release on
        // the item.
        browser.drag(at[0], at[1], at[0], at[1]);
        // Two tabs and a desktop id other than d1 show the second desktop is open and active;
        // clicking the first tab returns to d1.
        browser.waitFor("document.querySelectorAll('jsd-tabs button').length === 2"
                + " && document.documentElement.dataset.desktop !== 'd1'", WAIT);
        browser.eval("document.querySelector('jsd-tabs button').click()");
        browser.waitFor("document.documentElement.dataset.desktop === 'd1'", WAIT);
    }

    @Test
    void loggingOutLeadsBackToTheLogInMask() throws Exception {
        menu("Abmelden");
        browser.waitFor(q("jsd-login-username"), WAIT);
    }

    @Test
    void visitorsSeeThePublicDesktopAndLogInThere() throws Exception {
        // These settings switch the public desktop on and name the page its website icon shows;
        // the finally block switches it off so later tests meet the normal log-in mask.
        registry.put("public/enabled", true);
        registry.put("public/website", BASE + "/lib/index.json");
        try {
            // Clearing cookies drops anna's session, so the start page is served to a visitor.
            browser.send("Network.clearBrowserCookies", Map.of());
            browser.open(BASE + "/");
            browser.waitFor(q("pub-about-window"), WAIT);
            click("pub-imprint");
            browser.waitFor(q("pub-imprint-window"), WAIT);
            // The public icons are opened with a primary-button pointerdown, not a double click.
            browser.eval(q("desktop-icon-public.website") + ".dispatchEvent(new PointerEvent('pointerdown', {bubbles: true, button: 0}))");
            browser.waitFor(q("pub-website") + "?.querySelector('iframe')?.contentDocument?.body?.textContent.includes('three')", WAIT);
            // Logging in from the public desktop must lead to the regular desktop with its menu
            // bar.
            browser.eval(q("desktop-icon-public.login") + ".dispatchEvent(new PointerEvent('pointerdown', {bubbles: true, button: 0}))");
            type(field("pub-login-username"), "anna");
            type(field("pub-login-password"), "geheim123");
            click("pub-login-submit");
            browser.waitFor(q("os-menubar"), WAIT);
        } finally {
            registry.put("public/enabled", false);
        }
    }

    /** The viewer with two monitors, as the control channel reports it; the addresses it is told. */
    List<String> monitors() throws Exception {
        List<String> shown = new CopyOnWriteArrayList<>();
        // A viewer link that records the url field of each message the display manager sends it
        // and does nothing on close.
        displays.viewerConnected(new DisplayManager.ViewerLink() {
            @Override
            public void send(String text) {
                shown.add(ViewerProtocol.string(ViewerProtocol.parse(text), "url"));
            }

            @Override
            public void close() {
            }
        }, List.of(new MonitorInfo("DISPLAY-1", "Links", 0, 0, 1280, 800, 1, true),
                new MonitorInfo("DISPLAY-2", "Rechts", 1280, 0, 1024, 768, 1, false)));
        // Two monitors are reported, so two addresses are expected, one per monitor.
        assertEquals(2, shown.size());
        return shown;
    }

    @Test
    void furtherMonitorsOfThisComputerStayLockedUntilTheLogIn() throws Exception {
        // Closes any session held at this computer's displays, so the monitors start logged out.
        displays.logout().ifPresent(Session::close);
        List<String> urls = monitors();
        browser.open(urls.get(1));
        // Without a log-in the second monitor shows only the lock.
        browser.waitFor(q("os-lock"), WAIT);
        browser.open(urls.get(0));
        logIn();
        // Logging in at the first monitor unlocks the second, which then shows the desktop and no
        // lock.
        browser.open(urls.get(1));
        browser.waitFor(q("os-desktop") + " && !" + q("os-lock"), WAIT);
    }

    @Test
    void synapseIsShutDownAtTheMonitorOfThisComputer() throws Exception {
        browser.open(monitors().get(0));
        logIn();
        menu("Synapse beenden");
        click("os-quit-confirm");
        Wait.until(() -> world.shutdowns.get() > 0, () -> "no shutdown");
        // Exactly one shutdown: a single confirmation must not trigger it twice.
        assertEquals(1, world.shutdowns.get());
    }
}
