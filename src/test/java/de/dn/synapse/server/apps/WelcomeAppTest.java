package de.dn.synapse.server.apps;

import de.dn.jsd.core.auth.SqliteUserStore;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.OsServices;
import de.dn.synapse.server.desktop.DesktopSettings;
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.server.display.DisplaySettingsStore;
import de.dn.synapse.theme.Themes;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.drivers.LocalDriver;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Die Einführung: einmal je Benutzer, Schritt für Schritt, mit Aussehen, Taskleiste und Abkürzungen. */
class WelcomeAppTest {

    @TempDir
    Path home;
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    AppTester tester;

    @AfterEach
    void close() {
        tester.close();
        scheduler.shutdownNow();
    }

    @Test
    void anAdministratorStepsThroughOnceAndTakesTheShortcuts() {
        Registry registry = new Registry(home.resolve("registry.json"));
        Kernel kernel = new Kernel(home, registry, scheduler);
        Vfs vfs = new Vfs(registry, home);
        vfs.register(LocalDriver.TYPE);
        vfs.ensureDefault();
        kernel.extend(Vfs.class, vfs);
        Admins.mark(registry, "test", true);
        kernel.installApp(new HelpApp());
        kernel.installApp(new SettingsApp());
        tester = new AppTester(new OsServices(new DisplayManager(new DisplaySettingsStore(home.resolve("display.json"))),
                new SqliteUserStore(home.resolve("users.sqlite")), scheduler, home, () -> { }, () -> { }, kernel));
        assertTrue(WelcomeApp.due(registry, "test"));

        tester.open(new WelcomeApp()).click("welcome-next").choose("welcome-theme", "aurora").click("welcome-sounds");
        Themes themes = Themes.of(kernel);
        assertEquals("aurora", themes.selected("test"));
        assertFalse(themes.sounds("test"));
        tester.click("welcome-next").choose("welcome-taskbar-labels", "icons").click("welcome-pin-help");
        DesktopSettings settings = new DesktopSettings(registry, "test");
        assertFalse(settings.taskbarLabels());
        assertTrue(settings.pinned().contains("help"));
        assertFalse(tester.exists("welcome-pin-welcome"));

        tester.click("welcome-next").click("welcome-next").click("welcome-settings");
        assertTrue(tester.exists("set-window"));
        tester.click("welcome-next").click("welcome-help");
        assertTrue(tester.exists("help-window"));
        assertEquals("Los geht’s", tester.attribute("welcome-next", "text"));
        tester.click("welcome-next");
        assertFalse(tester.exists("welcome-window"));
        assertFalse(WelcomeApp.due(registry, "test"));
    }
}
