/*
 * Checks what a TransferMonitor hooked into Vfs.ACCESS records: each read or write becomes a
 * Transfer that recent() lists newest first, and that active() shows only while its stream is
 * open. setUp builds a fresh tree, hands it the Hooks, and then registers the monitor under
 * TransferMonitor.NAME. Because the hook sits on the tree before any access, every access in a
 * test is seen. tearDown closes the Vfs.
 */
package de.dn.synapse.vfs;

import de.dn.synapse.kernel.Hooks;
import de.dn.synapse.kernel.Registry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Was der Transfer-Monitor am Einklinkpunkt {@link Vfs#ACCESS} aufzeichnet. */
class TransferMonitorTest {

    @TempDir
    Path home;
    Vfs vfs;
    /**
     * A new Hooks and a new monitor come with each test instance, so records from one test never
     * show up in the other.
     */
    Hooks hooks = new Hooks();
    TransferMonitor monitor = new TransferMonitor();

    @BeforeEach
    void setUp() throws IOException {
        // VfsTest.system builds the same tree as the system start-up, with its registry file
        // inside the temporary home.
        vfs = VfsTest.system(new Registry(home.resolve("registry.json")), home);
        vfs.hooks(hooks);
        hooks.register(Vfs.ACCESS, TransferMonitor.NAME, 10, monitor);
    }

    @AfterEach
    void tearDown() {
        vfs.close();
    }

    @Test
    void transferMonitorSeesReadsWritesFailuresAndTheCache() throws IOException {
        Path outside = Files.createDirectories(home.resolve("nas"));
        // The option cache=ttl gives this mount a cache, which is what lets a repeated read report
        // Cache as its source.
        vfs.mount("nas", "local", Map.of("path", outside.toString(), "cache", "ttl"), "/srv");
        // The label given to as() is what each Transfer reports as requester; forUser decides
        // whose rights apply.
        Vfs editor = vfs.as("Editor (PID 7)").forUser("admin");

        byte[] big = new byte[300 * 1024];
        try (var out = editor.write("/srv/gross.bin")) {
            out.write(big);
        }
        // Asking for one byte more than the file holds shows the whole file comes back. The first
        // read goes to the mount, and the identical second one should be answered from the cache.
        assertEquals(big.length, editor.readBytes("/srv/gross.bin", big.length + 1).length);
        assertEquals(big.length, editor.readBytes("/srv/gross.bin", big.length + 1).length);
        // The missing file gives a fourth, failed transfer that carries a non-empty error text.
        assertThrows(IOException.class, () -> editor.read("/srv/fehlt.bin"));

        List<TransferMonitor.Transfer> recent = monitor.recent();
        // Newest first, the order is: failed read, cached read, first read, write. Index 2 is not
        // checked.
        assertEquals(4, recent.size(), recent.toString());
        TransferMonitor.Transfer failed = recent.get(0);
        assertFalse(failed.error().isEmpty());
        TransferMonitor.Transfer cached = recent.get(1);
        assertEquals("Cache", cached.source());
        TransferMonitor.Transfer write = recent.get(3);
        assertTrue(write.writing());
        assertEquals("/srv/gross.bin", write.path());
        assertEquals("nas", write.mount());
        assertEquals("Editor (PID 7)", write.requester());
        // The write record sums all 307200 bytes (300 KiB) that went through the stream.
        assertEquals(big.length, write.done());
        // Every stream is closed by now, so nothing may remain active.
        assertTrue(monitor.active().isEmpty());
        // Only one file was written under the mount, so the mount's cache holds exactly one file.
        assertEquals(1, vfs.cache("nas").orElseThrow().usage().files());
    }

    @Test
    void streamsEndTheirAccessOnClose() throws IOException {
        vfs.writeText("/tmp/a.txt", "abc");
        // Opening a read already registers an active transfer whose total is the file size, 3
        // bytes for abc. Closing the stream in try-with-resources is what removes it again.
        try (InputStream in = vfs.read("/tmp/a.txt")) {
            assertEquals(1, monitor.active().size());
            assertEquals(3, monitor.active().get(0).total());
            in.readAllBytes();
        }
        assertTrue(monitor.active().isEmpty());
    }
}
