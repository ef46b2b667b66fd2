package de.dn.synapse.server.apps;

import de.dn.jsd.core.auth.SqliteUserStore;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.OsServices;
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.server.display.DisplaySettingsStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Systeminfo, Register für Register, mit den Messungen dieses Rechners. */
class SystemInfoAppTest {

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
    void everyTabShowsItsMeasurements() {
        Registry registry = new Registry(home.resolve("registry.json"));
        Kernel kernel = new Kernel(home, registry, scheduler);
        Admins.mark(registry, "test", true);
        tester = new AppTester(new OsServices(new DisplayManager(new DisplaySettingsStore(home.resolve("display.json"))),
                new SqliteUserStore(home.resolve("users.sqlite")), scheduler, home, () -> { }, () -> { }, kernel));
        int cores = Runtime.getRuntime().availableProcessors();

        tester.open(new SystemInfoApp()).waitText("sysinfo-cpu-text", cores + " Kerne");
        tester.waitText("sysinfo-memory-text", " belegt");
        tester.click("sysinfo-tab-cpu");
        assertTrue(tester.attribute("sysinfo-cores", "rows").contains("Kern " + (cores - 1)));
        tester.click("sysinfo-tab-memory").waitText("sysinfo-ram-text", "Arbeitsspeicher: ");
        assertTrue(tester.attribute("sysinfo-disks", "rows").contains("\"cells\""), "the disks are listed");
        tester.click("sysinfo-tab-net").waitText("sysinfo-net-summary", "Empfangen");
        tester.click("sysinfo-tab-gpu");
        assertTrue(tester.exists("sysinfo-gpus"));
        // The host's processes, filtered to this Java and sorted by name.
        String pid = Long.toString(ProcessHandle.current().pid());
        tester.click("sysinfo-tab-ps").type("sysinfo-ps-filter", pid).choose("sysinfo-ps-sort", "name")
                .waitText("sysinfo-ps-count", "1 Prozess");
        assertTrue(tester.attribute("sysinfo-ps", "rows").contains("\"" + pid + "\""));
        tester.click("sysinfo-tab-syn").waitText("sysinfo-syn-summary", "Threads");
    }
}
