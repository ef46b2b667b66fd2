package de.dn.synapse.server.apps;

import de.dn.jsd.core.auth.SqliteUserStore;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.OsServices;
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.server.display.DisplaySettingsStore;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.drivers.LocalDriver;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Das Terminal mit seiner Shell, wie ein Benutzer es bedient (AppLauncher als "test"). */
class TerminalAppTest {

    @TempDir
    Path home;
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    Registry registry;
    AppTester tester;

    @BeforeEach
    void open() {
        registry = new Registry(home.resolve("registry.json"));
        Kernel kernel = new Kernel(home, registry, scheduler);
        Vfs vfs = new Vfs(registry, home);
        vfs.register(LocalDriver.TYPE);
        vfs.ensureDefault();
        vfs.ensureHome("test");
        Admins.mark(registry, "admin", true); // with no administrator at all, everyone would count as one
        kernel.extend(Vfs.class, vfs);
        kernel.installApp(new TerminalApp());
        tester = new AppTester(new OsServices(new DisplayManager(new DisplaySettingsStore(home.resolve("display.json"))),
                new SqliteUserStore(home.resolve("users.sqlite")), scheduler, home, () -> { }, () -> { }, kernel));
    }

    @AfterEach
    void close() {
        tester.close();
        scheduler.shutdownNow();
    }

    /** Tippt eine Zeile ein und wartet, bis ihre Ausgabe dasteht. */
    void enter(String line, String shows) throws InterruptedException {
        tester.fire("terminal-console", "submit", Map.of("value", line));
        tester.waitText("terminal-console", shows);
        // The console takes the next line once the worker is done.
        for (int i = 0; i < 250 && !"false".equals(tester.attribute("terminal-console", "busy")); i++) {
            Thread.sleep(20);
        }
    }

    @Test
    void anOrdinaryUserWorksInTheShellButNotOnTheHost() throws InterruptedException {
        tester.open(new TerminalApp());
        enter("cd /tmp", "$ cd /tmp");
        enter("pwd", "/tmp\n");
        assertTrue(tester.attribute("terminal-console", "prompt").endsWith(":/tmp$ "));
        enter("system echo hallo", "Keine Berechtigung: system (Recht shell/system)");
        enter("frobnicate", "Unbekannter Befehl: frobnicate");
        enter("terminal", "$ terminal");
        assertEquals(2, tester.tree().split("data-testid=\"terminal-window\"").length - 1);
        tester.fire("terminal-console", "complete", Map.of("value", "1:s"));
        tester.waitText("terminal-console", "service    startmode  store      sysmon     system");
        tester.fire("terminal-console", "submit", Map.of("value", "sysmon"));
        tester.waitText("terminal-console", "Misst");
        tester.fire("terminal-console", "interrupt", Map.of());
        tester.waitText("terminal-console", "Abgebrochen.");
    }

    @Test
    void anAdministratorRunsAHostProgramInThePtyAndStopsIt() {
        Admins.mark(registry, "test", true);
        tester.open(new TerminalApp());
        tester.fire("terminal-console", "submit", Map.of("value", "system echo läuft; sleep 30"));
        tester.waitFor("terminal-pty-panel");
        tester.click("terminal-pty-stop");
        tester.waitText("terminal-console", "── Programm beendet");
        assertTrue(tester.text("terminal-console").contains("läuft"), tester.text("terminal-console"));
    }
}
