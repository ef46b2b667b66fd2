/*
 * Drives InstallLayout through its update lifecycle under a temporary root. Versions are staged as
 * directories, marked pending, confirmed, pruned and rolled back, and State is read after each
 * step. setPending needs the version's directory to exist, so stage always runs first. The last
 * test checks the static backup and deleteTree helpers on a hand-built home tree with a byte cap.
 */
package de.dn.synapse.launcher;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

class InstallLayoutTest {

    /**
     * Ascending versions, so each one confirmed becomes current and pushes the one before it into
     * previous.
     */
    private static final String V1 = "1.0.0-20250101.100000";
    private static final String V2 = "1.1.0-20250201.100000";
    private static final String V3 = "1.2.0-20250301.100000";

    @TempDir
    Path root;

    /**
     * Creates the version's directory with a server subfolder. Without it, setPending throws
     * IOException, as the first test's assertion shows.
     */
    private void stage(InstallLayout layout, String version) throws IOException {
        Files.createDirectories(layout.dir(version).resolve("server"));
    }

    /** Two updates, each tried and confirmed, then a hand rollback to the one before. */
    @Test
    void updatesConfirmPruneAndRollBack() throws IOException {
        InstallLayout layout = new InstallLayout(root);
        assertTrue(layout.state().currentVersion().isEmpty());
        assertThrows(IOException.class, () -> layout.setPending(V1, null), "not unpacked");

        for (String version : List.of(V1, V2, V3)) {
            stage(layout, version);
            layout.setPending(version, root.resolve("backup"));
            assertEquals(Optional.of(version), layout.state().pendingVersion());
            // A confirm for any version other than the pending one returns false and leaves it
            // pending, so the next confirm still succeeds.
            assertFalse(layout.confirm("0.0.1-20200101.000000"), "only the pending version confirms");
            assertTrue(layout.confirm(version));
        }
        InstallLayout.State state = layout.state();
        assertEquals(Optional.of(V3), state.currentVersion());
        assertEquals(Optional.of(V2), state.previousVersion());
        assertTrue(state.pendingVersion().isEmpty());

        // With V3 current and V2 previous, prune(1) deletes only V1 and returns the names it
        // removed.
        assertEquals(List.of(V1), layout.prune(1));
        assertFalse(Files.exists(layout.dir(V1)));
        assertTrue(Files.isDirectory(layout.dir(V2)));

        // Rollback makes V2 current and records V3 as failed with a reason. V1 is pruned, so a
        // second rollback has nothing to go back to.
        assertTrue(layout.rollBack());
        state = layout.state();
        assertEquals(Optional.of(V2), state.currentVersion());
        assertEquals(Optional.of(V3), state.failedVersion());
        assertFalse(state.failedReason().isEmpty());
        assertFalse(layout.rollBack(), "no version before that");
    }

    @Test
    void noRollbackWhileAVersionIsPending() throws IOException {
        InstallLayout layout = new InstallLayout(root);
        for (String version : List.of(V1, V2)) {
            stage(layout, version);
            layout.setPending(version, null);
            layout.confirm(version);
        }
        stage(layout, V3);
        layout.setPending(V3, null);
        // After two rounds V2 is current and V1 previous. The pending V3 still blocks rollback,
        // and prune(0) removes only V1.
        assertFalse(layout.rollBack());
        assertEquals(List.of(V1), layout.prune(0), "current and pending stay");
    }

    @Test
    void backupTakesSmallFilesFirstUpToTheCapAndSkipsOldBackups() throws IOException {
        Path home = root.resolve("home");
        Files.createDirectories(home.resolve("db"));
        Files.writeString(home.resolve("registry.json"), "{}");
        Files.write(home.resolve("db/big.bin"), new byte[4000]);
        Files.write(home.resolve("db/small.bin"), new byte[100]);
        Files.createDirectories(home.resolve("backups/old"));
        Files.writeString(home.resolve("backups/old/x"), "x");

        // Files are taken smallest first against a 1000-byte cap. The 2-byte registry.json and
        // 100-byte small.bin fit, and the 4000-byte big.bin is left out. The backups folder itself
        // is not copied, so older backups never nest into a new one.
        Path backup = InstallLayout.backup(home, "vor-2", 1000);
        assertEquals(backup, home.resolve("backups/vor-2"));
        assertTrue(Files.exists(backup.resolve("registry.json")));
        assertTrue(Files.exists(backup.resolve("db/small.bin")));
        assertFalse(Files.exists(backup.resolve("db/big.bin")), "over the cap");
        assertFalse(Files.exists(backup.resolve("backups")));

        InstallLayout.deleteTree(backup);
        assertFalse(Files.exists(backup));
        // A second delete on the missing path must not throw.
        InstallLayout.deleteTree(backup);
    }
}
