package de.dn.synapse.server.apps;

import de.dn.jsd.core.auth.SqliteUserStore;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.server.OsServices;
import de.dn.synapse.server.desktop.DesktopSettings;
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.server.display.DisplaySettingsStore;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.drivers.LocalDriver;
import de.dn.synapse.web.MediaFiles;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Die Desktop-Einstellungen mit den mitgelieferten Designs und Beispielbildern. */
class DesktopSettingsAppTest {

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
    void listsTheShippedDesignsAndAppliesOneWithItsGlass() {
        Registry registry = new Registry(home.resolve("registry.json"));
        Kernel kernel = new Kernel(home, registry, scheduler);
        Vfs vfs = new Vfs(registry, home);
        vfs.register(LocalDriver.TYPE);
        vfs.ensureDefault();
        kernel.extend(Vfs.class, vfs);
        tester = new AppTester(new OsServices(new DisplayManager(new DisplaySettingsStore(home.resolve("display.json"))),
                new SqliteUserStore(home.resolve("users.sqlite")), scheduler, home, () -> { }, () -> { }, kernel));

        tester.open(new DesktopSettingsApp());
        String options = tester.attribute("desk-theme", "options");
        for (String id : new String[] {"synapse-hell", "synapse-dunkel", "aurora", "klassisch"}) {
            assertTrue(options.contains("\"" + id + "\""), options);
        }
        assertFalse(options.contains("\"basis\""), options);

        tester.choose("desk-theme", "aurora");
        assertEquals("aurora", registry.getString("users/test/desktop/theme", ""));
        assertEquals("35", tester.attribute("desk-glass", "value"));
        assertEquals("", tester.attribute("desk-theme-warnings", "text"));

        // Every sample the settings offer is shipped, so the desktop gets an address for it.
        for (DesktopSettings.Sample sample : DesktopSettings.SAMPLES) {
            assertFalse(MediaFiles.wallpaper(sample.id()).isEmpty(), sample.id());
        }
    }
}
