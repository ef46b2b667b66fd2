/*
 * Works the registry editor and the task manager as administrator test against the kernel of a
 * fresh World. Each test seeds state directly through Registry or the process table, then drives
 * the app by element id through an AppTester. Finally it reads the same Registry or process table
 * to see that each click took effect.
 */
package de.dn.synapse.server.apps;

import de.dn.synapse.Wait;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.ProcessKind;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.kernel.SynProcess;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.World;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Registry und Prozesse, wie ein Administrator sie in ihren Programmen bedient. */
class KernelAppsTest {

    @TempDir
    Path home;
    World world;
    Registry registry;
    Kernel kernel;
    AppTester tester;

    @BeforeEach
    void open() {
        world = new World(home);
        registry = world.registry;
        kernel = world.kernel;
        Admins.mark(registry, "test", true);
        tester = world.tester();
    }

    @AfterEach
    void close() {
        world.close();
    }

    @Test
    void registryAppBrowsesEditsAndDeletes() {
        registry.put("system/demo/port", 22001);
        registry.put("system/demo/deep/flag", true);
        tester.open(new RegistryApp());
        assertTrue(tester.attribute("reg-folders", "rows").contains("system/demo/deep"));

        tester.fire("reg-folders", "select", Map.of("value", "system/demo"));
        assertEquals("/system/demo", tester.text("reg-location"));
        assertTrue(tester.attribute("reg-values", "rows").contains("22001"));
        // The typed text 600 is stored as the integer 600, not as a string, which the int
        // comparison below requires.
        tester.type("reg-name", "mode").type("reg-value", "600").click("reg-set");
        assertEquals(600, registry.get("system/demo/mode").orElseThrow());

        // An empty name makes Delete act on the whole selected folder. The three values port,
        // deep/flag and mode are removed along with their folders, leaving only node under system.
        tester.type("reg-name", "").click("reg-delete").click("reg-delete-confirm");
        assertTrue(tester.notices().stream().anyMatch(n -> n.contains("3 Wert(e) gelöscht.")), tester.notices().toString());
        assertEquals(List.of("node"), registry.folders("system"));
    }

    @Test
    void taskManagerEndsAProcessAndStartsAService() {
        // The job blocks in awaitStop, so it stays alive until the task manager stops it; its exit
        // info then reads gestoppt.
        SynProcess job = kernel.processes().spawn("wartet", ProcessKind.JOB, "anna", ctx -> ctx.awaitStop());
        // Registered, not started: the service has no process until tm-service-start is clicked.
        kernel.processes().register(new ServiceDefinition("ruhig", "wartet auf Stopp", () -> ctx -> ctx.awaitStop(), false));
        tester.open(new TaskManagerApp());
        assertTrue(tester.attribute("tm-processes", "rows").contains("wartet"));

        kernel.processes().log(job.pid(), "halbe Arbeit getan");
        tester.fire("tm-processes", "select", Map.of("value", Integer.toString(job.pid())));
        assertTrue(tester.text("tm-log").contains("halbe Arbeit getan"), tester.text("tm-log"));
        tester.click("tm-kill");
        assertTrue(kernel.processes().awaitEnd(job.pid(), Duration.ofSeconds(5)));
        assertEquals("gestoppt", job.exitInfo());

        tester.fire("tm-services", "select", Map.of("value", "ruhig")).click("tm-service-start");
        // The started service's process is read right after the click; the restart is then awaited
        // until a different pid holds the service.
        int first = kernel.processes().serviceProcess("ruhig").orElseThrow().pid();
        tester.click("tm-service-restart");
        Wait.until(() -> kernel.processes().serviceProcess("ruhig").map(p -> p.pid() != first).orElse(false), () -> "restarted");
        tester.click("tm-service-stop");
        assertTrue(kernel.processes().serviceProcess("ruhig").isEmpty());
        tester.click("tm-service-autostart");
        // The autostart button writes services/<name>/autostart into the registry.
        assertTrue(registry.getBoolean("services/ruhig/autostart", false));
    }
}
