package de.dn.synapse.ui;

import de.dn.jsd.core.Jsd;
import de.dn.jsd.core.auth.SqliteUserStore;
import de.dn.jsd.shell.Shell;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.server.OsModule;
import de.dn.synapse.server.OsServices;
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
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.server.display.DisplaySettingsStore;
import de.dn.synapse.station.RemoteStations;
import de.dn.synapse.station.StationManager;
import de.dn.synapse.theme.Themes;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.drivers.LocalDriver;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Settings apps in headless Chromium: a long page scrolls with every field clickable; a station shown here. */
class SettingsBrowserTest {

    static final AtomicInteger PORTS = new AtomicInteger(36500);
    static final Duration WAIT = Duration.ofSeconds(30);

    @TempDir
    Path home;
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    Kernel kernel;
    Jsd jsd;
    Chromium browser;

    @BeforeEach
    void world() {
        Chromium.assumeInstalled();
        Registry registry = new Registry(home.resolve("registry.json"));
        kernel = new Kernel(home, registry, scheduler);
        Vfs vfs = new Vfs(registry, home);
        vfs.register(LocalDriver.TYPE);
        vfs.ensureDefault();
        kernel.extend(Vfs.class, vfs);
    }

    void start(OsApp app) throws Exception {
        OsServices services = new OsServices(new DisplayManager(new DisplaySettingsStore(home.resolve("display.json"))),
                new SqliteUserStore(home.resolve("users.sqlite")), scheduler, home, () -> { }, () -> { }, kernel);
        int port = PORTS.getAndAdd(2);
        jsd = Jsd.builder().port(port).module(new OsModule())
                .onDesktop(d -> new AppLauncher(Shell.attach(d), services, "test").launch(app)).start();
        browser = new Chromium(port + 1, home.resolve("chromium"));
        browser.open("http://127.0.0.1:" + port + "/");
    }

    @AfterEach
    void close() throws Exception {
        if (browser != null) browser.close();
        if (jsd != null) jsd.stop();
        scheduler.shutdownNow();
    }

    static String q(String testId) {
        return "document.querySelector('[data-testid=\"" + testId + "\"]')";
    }

    /** A real mouse click in the middle of the element, after scrolling it into view. */
    void click(String element) throws Exception {
        browser.waitFor(element, WAIT);
        @SuppressWarnings("unchecked")
        List<Number> at = (List<Number>) browser.eval("(() => { const e = " + element + "; e.scrollIntoView({block: 'center'});"
                + " const r = e.getBoundingClientRect(); return [r.left + r.width / 2, r.top + r.height / 2]; })()");
        double x = at.get(0).doubleValue(), y = at.get(1).doubleValue();
        assertEquals(Boolean.TRUE, browser.eval("(() => { const e = " + element + ", hit = document.elementFromPoint("
                + x + ", " + y + "); return e === hit || e.contains(hit); })()"), element + " is covered");
        browser.drag(x, y, x, y);
    }

    @Test
    void theLongDesktopSettingsPageKeepsEveryFieldClickable() throws Exception {
        Themes themes = Themes.of(kernel);
        boolean sounds = themes.sounds("test");
        // With a dozen programs to pin, the page is far taller than its window.
        for (OsApp app : List.of(new DesktopSettingsApp(), new StationsApp(), new HelpApp(), new TrashApp(), new RegistryApp(),
                new TaskManagerApp(), new SettingsApp(), new JournalApp(), new WelcomeApp(), new SystemInfoApp(),
                new AccountApp(), new DisplaySettingsApp())) {
            kernel.installApp(app);
        }
        start(new DesktopSettingsApp());
        click(q("desk-sounds") + "?.querySelector('input')");
        for (int i = 0; i < 100 && themes.sounds("test") == sounds; i++) Thread.sleep(100);
        assertEquals(!sounds, themes.sounds("test"));
        // A field far below the window's lower edge.
        click(q("desk-pin-desktop") + "?.querySelector('input')");
        browser.waitFor(q("desk-pin-desktop") + ".getAttribute('checked') === 'true'", WAIT);
    }

    @Test
    void aStationIsShownScaledInThisBrowser() throws Exception {
        StationManager stations = new StationManager(kernel.registry());
        kernel.extend(StationManager.class, stations);
        kernel.extend(RemoteStations.class, new RemoteStations(kernel));
        stations.create("kueche", "Küche", 1024, 768, "");
        start(new StationsApp());
        click(q("st-table") + "?.querySelector('tr[data-id=\"kueche\"]')");
        click(q("st-show-fit"));
        browser.waitFor("location.search.startsWith('?station=kueche&view=fit&sw=1024&sh=768')", WAIT);
        assertTrue(String.valueOf(browser.eval("location.search")).contains("key=" + stations.key("kueche")));
    }
}
