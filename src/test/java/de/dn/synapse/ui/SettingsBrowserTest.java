/*
 * Tests settings apps in headless Chromium, each in a fresh world built in its own temp dir. A
 * test first installs what it needs into the kernel, then calls start, which lets BrowserDesktop
 * open Chromium and launch the given app through AppLauncher on the desktop it passes in. click
 * scrolls an element into view and checks it is topmost at its centre before pressing there, so a
 * covered field fails with a message instead of the press landing elsewhere. close releases the
 * desktop and the world after each test.
 */
package de.dn.synapse.ui;

import de.dn.jsd.shell.Shell;
import de.dn.synapse.Wait;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.World;
import de.dn.synapse.server.apps.AccountApp;
import de.dn.synapse.server.apps.AppLauncher;
import de.dn.synapse.server.apps.DesktopSettingsApp;
import de.dn.synapse.server.apps.DisplaySettingsApp;
import de.dn.synapse.server.apps.HelpApp;
import de.dn.synapse.server.apps.JournalApp;
import de.dn.synapse.server.apps.OsApp;
import de.dn.synapse.server.apps.RegistryApp;
import de.dn.synapse.server.apps.SettingsApp;
import de.dn.synapse.server.apps.StationsApp;
import de.dn.synapse.server.apps.SystemInfoApp;
import de.dn.synapse.server.apps.TaskManagerApp;
import de.dn.synapse.server.apps.TrashApp;
import de.dn.synapse.server.apps.WelcomeApp;
import de.dn.synapse.station.RemoteStations;
import de.dn.synapse.station.StationManager;
import de.dn.synapse.theme.Themes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;

import static de.dn.synapse.ui.BrowserDesktop.WAIT;
import static de.dn.synapse.ui.Chromium.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Settings apps in headless Chromium: a long page scrolls with every field clickable; a station shown here. */
class SettingsBrowserTest {

    @TempDir
    Path home;
    World world;
    Kernel kernel;
    /**
     * One desktop per test instance; it is closed in close().
     */
    final BrowserDesktop desk = new BrowserDesktop();
    Chromium browser;

    @BeforeEach
    void world() {
        Chromium.assumeInstalled();
        world = new World(home);
        kernel = world.kernel;
        // The world's drives are set up before any app starts.
        world.drives();
    }

    void start(OsApp app) throws Exception {
        // browser is only set here, so the helpers work only after start.
        browser = desk.open(home.resolve("chromium"), d -> new AppLauncher(Shell.attach(d), world.services(), "test").launch(app));
    }

    @AfterEach
    void close() throws Exception {
        desk.close();
        if (world != null) world.close();
    }

    /** A real mouse click in the middle of the element, after scrolling it into view. */
    void click(String element) throws Exception {
        browser.waitFor(element, WAIT);
        browser.eval(element + ".scrollIntoView({block: 'center'})");
        double[] at = browser.centre(element);
        double x = at[0], y = at[1];
        // elementFromPoint at the centre must be the element or something inside it; otherwise
        // another element covers it.
        assertEquals(Boolean.TRUE, browser.eval("(() => { const e = " + element + ", hit = document.elementFromPoint("
                + x + ", " + y + "); return e === hit || e.contains(hit); })()"), element + " is covered");
        // Identical start and end points make a real press and release at that spot.
        browser.drag(x, y, x, y);
    }

    @Test
    void theLongDesktopSettingsPageKeepsEveryFieldClickable() throws Exception {
        Themes themes = Themes.of(kernel);
        // Keeps the current value, so the wait detects a flip whichever value the user started
        // with.
        boolean sounds = themes.sounds("test");
        // With a dozen programs to pin, the page is far taller than its window.
        for (OsApp app : List.of(new DesktopSettingsApp(), new StationsApp(), new HelpApp(), new TrashApp(), new RegistryApp(),
                new TaskManagerApp(), new SettingsApp(), new JournalApp(), new WelcomeApp(), new SystemInfoApp(),
                new AccountApp(), new DisplaySettingsApp())) {
            kernel.installApp(app);
        }
        start(new DesktopSettingsApp());
        click(q("desk-sounds") + "?.querySelector('input')");
        Wait.until(() -> themes.sounds("test") != sounds, () -> "the sounds stay " + sounds);
        // A field far below the window's lower edge.
        click(q("desk-pin-desktop") + "?.querySelector('input')");
        // The checkbox reports its state as the attribute string 'true'.
        browser.waitFor(q("desk-pin-desktop") + ".getAttribute('checked') === 'true'", WAIT);
    }

    @Test
    void aStationIsShownScaledInThisBrowser() throws Exception {
        StationManager stations = new StationManager(kernel.registry());
        kernel.extend(StationManager.class, stations);
        kernel.extend(RemoteStations.class, new RemoteStations(kernel));
        // A station 1024 by 768; the same size must show up as sw and sh in the address below.
        stations.create("kueche", "Küche", 1024, 768, "");
        start(new StationsApp());
        click(q("st-table") + "?.querySelector('tr[data-id=\"kueche\"]')");
        click(q("st-show-fit"));
        browser.waitFor("location.search.startsWith('?station=kueche&view=fit&sw=1024&sh=768')", WAIT);
        // The address also carries the station's key, as the station manager reports it.
        assertTrue(String.valueOf(browser.eval("location.search")).contains("key=" + stations.key("kueche")));
    }
}
