/*
 * Checks through a real Updater that the update source refuses TUF metadata in three cases: when
 * it has expired, when targets are signed by a key root does not list, and when it is older than
 * metadata already accepted. setUp builds a repository with separate keys for root, targets
 * (release) and snapshot (online), then publishes targets version 2. It also stores the source
 * folder and the root.json text in the registry. releases() builds a new Updater on every call, so
 * the accepted versions are remembered outside any single Updater instance.
 */
package de.dn.synapse.update;

import de.dn.synapse.kernel.Registry;
import de.dn.synapse.update.tuf.Tuf;
import de.dn.synapse.update.tuf.TufRepository;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.jupiter.api.Assertions.*;

/** Die TUF-Prüfung, wie der Updater sie über seine Quelle nutzt: abgelaufen, falsch signiert, Rücksprung. */
class TufVerificationTest {

    @TempDir
    Path dir;
    Tuf.Signer release;
    Tuf.Signer online;
    TufRepository repo;
    Registry registry;

    /**
     * A fresh key pair on every call, so no two signers share a key.
     */
    static Tuf.Signer signer() throws Exception {
        KeyPair pair = UpdateKeys.generate();
        return new Tuf.Signer(pair.getPrivate(), pair.getPublic());
    }

    @BeforeEach
    void setUp() throws Exception {
        release = signer();
        online = signer();
        repo = new TufRepository(dir.resolve("quelle/tuf"));
        // The signer in the first list is kept in no field, so these tests never produce new root
        // metadata.
        repo.create(List.of(signer()), 1, List.of(release), List.of(online));
        publish(2, "1.1.0-20250101.120000", release);
        registry = new Registry(dir.resolve("registry.json"));
        // The source is the folder holding the tuf subfolder, not the tuf folder itself.
        registry.put("system/update/source", dir.resolve("quelle").toString());
        // The trust anchor is the repository's own root.json text, read back after create.
        registry.put("system/update/root", new String(repo.read("root.json"), StandardCharsets.UTF_8));
    }

    /**
     * Writes targets of the given version with one stable update entry, signed only by signer. The
     * file name and the version field both carry release. The snapshot is then refreshed with the
     * online key, so only the targets signature ever differs between tests.
     */
    void publish(int version, String release, Tuf.Signer signer) throws Exception {
        repo.write("targets.json", TufRepository.targetsEnvelope(version, Map.of(
                "synapse/stable/synapse-" + release + ".zip", TufRepository.targetEntry(1, "00",
                        Map.of("kind", "update", "channel", "stable", "version", release))),
                List.of(), List.of(), List.of(signer)));
        repo.refreshSnapshot(List.of(online));
    }

    /** Die Versionen, die der Updater zur Zeit {@code at} in der Quelle sieht. */
    List<String> releases(Duration later) throws IOException {
        // The idle tracker and the updater both read this one instant shifted by later;
        // Runnable::run executes handed-over work inline.
        long at = System.currentTimeMillis() + later.toMillis();
        Updater updater = new Updater(registry, dir.resolve("home"), Optional.empty(), "", false,
                new IdleTracker(() -> at), null, () -> at, Runnable::run);
        return updater.source().releases("stable").stream().map(UpdateSource.Release::version).toList();
    }

    @Test
    void expiredMetadataIsRefused() throws IOException {
        assertEquals(List.of("1.1.0-20250101.120000"), releases(Duration.ZERO));
        // Two days ahead lies past the timestamp expiry, so the source throws instead of listing.
        IOException refused = assertThrows(IOException.class, () -> releases(Duration.ofDays(2)));
        assertTrue(refused.getMessage().contains("timestamp.json ist abgelaufen"), refused.getMessage());
    }

    @Test
    void targetsSignedByAnotherKeyAreRefused() throws Exception {
        // Only the targets signature is wrong here, because the snapshot is still refreshed with
        // the online key.
        publish(3, "1.2.0-20250201.120000", signer());
        IOException refused = assertThrows(IOException.class, () -> releases(Duration.ZERO));
        assertTrue(refused.getMessage().contains("nicht vertrauenswürdig"), refused.getMessage());
    }

    @Test
    void olderMetadataAfterNewerIsRefusedAsRollbackAttack() throws Exception {
        // Keeps the version 2 files, each still validly signed and unexpired.
        Map<String, byte[]> old = Map.of("timestamp.json", repo.read("timestamp.json"),
                "snapshot.json", repo.read("snapshot.json"), "targets.json", repo.read("targets.json"));
        publish(3, "1.2.0-20250201.120000", release);
        assertEquals(List.of("1.2.0-20250201.120000"), releases(Duration.ZERO));
        // Restoring them leaves every signature intact; only their versions are lower than those
        // just accepted.
        for (var file : old.entrySet()) {
            repo.write(file.getKey(), file.getValue());
        }
        IOException refused = assertThrows(IOException.class, () -> releases(Duration.ZERO));
        assertTrue(refused.getMessage().contains("möglicher Angriff mit alten Daten"), refused.getMessage());
    }
}
