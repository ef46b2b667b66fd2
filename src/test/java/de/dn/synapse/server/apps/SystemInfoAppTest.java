/*
 * Opens the system info app as an administrator and visits every tab, comparing the readings with
 * this machine. It checks the core count from the Java runtime and this JVM's own process id.
 * Readings arrive asynchronously, so waitText polls each summary until the expected text shows.
 */
package de.dn.synapse.server.apps;

import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.World;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/** Systeminfo, Register für Register, mit den Messungen dieses Rechners. */
class SystemInfoAppTest {

    @TempDir
    Path home;
    World world;
    AppTester tester;

    @BeforeEach
    void world() {
        world = new World(home);
        tester = world.tester();
    }

    @AfterEach
    void close() {
        world.close();
    }

    @Test
    void everyTabShowsItsMeasurements() {
        Admins.mark(world.registry, "test", true);
        int cores = Runtime.getRuntime().availableProcessors();

        tester.open(new SystemInfoApp()).waitText("sysinfo-cpu-text", cores + " Kerne");
        tester.waitText("sysinfo-memory-text", " belegt");
        tester.click("sysinfo-tab-cpu");
        // Cores are numbered from 0, so the last row is Kern cores-1; with 8 cores that is Kern 7.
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
