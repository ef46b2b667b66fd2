/*
 * Takes one real SystemMonitor measurement over a kernel on a temp home and compares it with what
 * /proc reports directly. It is skipped where /proc/stat cannot be read.
 */
package de.dn.synapse.monitor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SystemMonitorTest {

    @Test
    void liveFiguresFromProc(@TempDir Path home) throws Exception {
        Path stat = Path.of("/proc/stat");
        Assumptions.assumeTrue(Files.isReadable(stat), "kein /proc auf diesem Rechner");
        ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
        try {
            Kernel kernel = new Kernel(home, new Registry(home.resolve("registry.json")), scheduler);
            SystemSnapshot snapshot = new SystemMonitor(kernel.processes()).measure(Duration.ofSeconds(10));

            assertTrue(snapshot.complete());
            // One cpuN line per core. The aggregate cpu line has no digit, so it is not counted.
            long cores = Files.readAllLines(stat).stream().filter(l -> l.matches("cpu\\d+ .*")).count();
            assertEquals(cores, snapshot.cpu().cores().size());
            assertTrue(snapshot.cpu().cores().stream().allMatch(load -> load >= 0 && load <= 1));
            // The test JVM must appear among the host processes with origin server, and its memory
            // must equal the JVM's resident figure.
            long pid = ProcessHandle.current().pid();
            SystemSnapshot.HostProcess self = snapshot.processes().stream()
                    .filter(p -> p.pid() == pid).findFirst().orElseThrow();
            assertEquals("server", self.origin());
            assertTrue(self.memory() > 0, self.toString());
            assertEquals(self.memory(), snapshot.jvm().residentMemory());
            // Every interface but the loopback, as /proc/net/dev names them.
            List<String> interfaces = Files.readAllLines(Path.of("/proc/net/dev")).stream()
                    .filter(l -> l.contains(":")).map(l -> l.substring(0, l.indexOf(':')).trim())
                    .filter(n -> !n.equals("lo")).toList();
            // Names and their order must match /proc/net/dev exactly.
            assertEquals(interfaces, snapshot.network().stream().map(SystemSnapshot.NetIf::name).toList());
        } finally {
            // Ends the scheduler given to the kernel even when an assertion failed.
            scheduler.shutdownNow();
        }
    }
}
