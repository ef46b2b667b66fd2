/*
 * Runs the laufwerk service under a real Kernel and checks that, while it runs, the Vfs appears as
 * a folder of this machine through FUSE. The test is skipped when HostDriveService.obstacle gives
 * a reason FUSE can't be used at the mount point. A file written in the Vfs is read through the
 * host folder, and a write, rename and delete made on the host show up in the Vfs. Finally the
 * service is stopped, the folder must empty again, and the kernel, scheduler and Vfs are shut
 * down.
 */
package de.dn.synapse.vfs.hostdrive;

import de.dn.synapse.Wait;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.kernel.RestartPolicy;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.drivers.LocalDriver;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.jupiter.api.Assertions.*;

/** Der Dienst „laufwerk“: die Laufwerke von Synapse über FUSE als Ordner dieses Rechners (Debian fuse, libfuse2). */
class HostDriveServiceTest {

    @TempDir
    Path home;

    @Test
    void theDrivesAppearAsAFolderOfThisMachineWhileTheServiceRuns() throws Exception {
        Path point = Files.createDirectories(home.resolve("laufwerk"));
        // obstacle answers null when FUSE can be used at this point, otherwise a reason that
        // becomes the skip message.
        String obstacle = HostDriveService.obstacle(point.toString());
        Assumptions.assumeTrue(obstacle == null, "FUSE geht hier nicht: " + obstacle);
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
        Registry registry = new Registry(home.resolve("registry.json"));
        Kernel kernel = new Kernel(home, registry, scheduler);
        Vfs vfs = new Vfs(registry, home);
        vfs.register(LocalDriver.TYPE);
        vfs.ensureDefault();
        vfs.mkdirs("/srv/ablage");
        vfs.writeText("/srv/ablage/a.txt", "Hallo");
        // The mount point reaches the service through the registry under HostDriveService.KEY, so
        // it has to be stored before the service starts.
        registry.put(HostDriveService.KEY, point.toString());
        // The definition's factory builds the service with this Vfs and home when it is started.
        kernel.processes().register(new ServiceDefinition("laufwerk", "Laufwerk",
                () -> new HostDriveService(vfs, home), false, RestartPolicy.NEVER));
        try {
            var service = kernel.processes().startService("laufwerk");
            // Mounting finishes in the background. The log line ending in Eingehängt als plus the
            // point is the sign the folder can be used.
            Wait.until(() -> service.log().lines().stream().anyMatch(line -> line.endsWith("Eingehängt als " + point)),
                    () -> "nicht eingehängt: " + service.log().lines());
            assertEquals("Hallo", Files.readString(point.resolve("srv/ablage/a.txt")));
            Files.writeString(point.resolve("srv/ablage/b.txt"), "über FUSE");
            Files.move(point.resolve("srv/ablage/b.txt"), point.resolve("srv/ablage/c.txt"));
            assertEquals("über FUSE", vfs.readText("/srv/ablage/c.txt", 100));
            Files.delete(point.resolve("srv/ablage/a.txt"));
            assertTrue(vfs.stat("/srv/ablage/a.txt").isEmpty());
        } finally {
            kernel.processes().stopService("laufwerk");
            // Unmounting may finish after stopService returns, so the test waits until srv
            // disappears from the host folder.
            Wait.until(() -> !Files.exists(point.resolve("srv")), () -> "nicht ausgehängt");
            kernel.processes().shutdown();
            scheduler.shutdownNow();
            vfs.close();
        }
    }
}
