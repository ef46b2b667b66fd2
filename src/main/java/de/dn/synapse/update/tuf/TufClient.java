package de.dn.synapse.update.tuf;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Instant;
import java.util.Map;
import java.util.function.Supplier;

/**
 * Der prüfende Gegenpart im Cockpit: holt die TUF-Metadaten über einen {@link Fetcher}, am
 * <em>mitgelieferten</em> root-Vertrauensanker, und liefert einen Katalog erst, wenn die
 * Rollenkette alle Prüfungen besteht.
 *
 * <p>Reihenfolge: root bis zur aktuellen Version fortschreiben (jeder Nachfolger zweifach
 * geprüft – von den Schlüsseln des <em>bekannten</em> root bezeugt und im eigenen Namen
 * unterschrieben) → timestamp → snapshot über dessen Prüfsumme → targets über snapshots
 * Prüfsumme. Zurückgesetzte Versionen, abgelaufene Vertrauensdaten und fehlende Dateien
 * brechen die Aktualisierung ab. timestamp, snapshot und targets werden erst nach dem vollen
 * Lauf gespeichert.
 */
public final class TufClient {

    /** Obergrenzen je Metadatendatei in Bytes. */
    static final long MAX_ROOT = 512 * 1024L, MAX_TIMESTAMP = 64 * 1024L,
            MAX_SNAPSHOT = 1024 * 1024L, MAX_TARGETS = 16 * 1024 * 1024L;

    /** Sicherheitsgrenze für das Fortschreiben von root.json. */
    static final int MAX_ROOT_STEPS = 64;

    /** Holt Dateien vom Store; {@code null}, wenn der Store die Datei nicht hat. */
    public interface Fetcher {
        /**
         * @param name Dateiname (auch der {@code "<version>.root.json"}-Nachfolger)
         * @param max  Obergrenze der Antwort in Bytes
         * @return den Dateiinhalt, oder {@code null}, wenn der Store die Datei nicht hat
         */
        byte[] get(String name, long max) throws IOException;
    }

    private final Path state;

    private final byte[] anchor;

    private final Supplier<Instant> clock;

    /**
     * @param state  Ablageort der zuletzt gesehenen Metadaten (für Fortschreibung und die
     *               Sperre gegen Rücksprünge)
     * @param anchor der am Cockpit mitgelieferte root.json
     */
    public TufClient(Path state, byte[] anchor, Supplier<Instant> clock) {
        this.state = state;
        this.anchor = anchor;
        this.clock = clock;
    }

    /** Der am Ablageort gespeicherte root oder, falls keiner da oder der Anker neuer ist, der mitgelieferte Anker. */
    public Tuf.Root trustedRoot() throws IOException {
        byte[] bytes = stored("root.json");
        // The anchor is chosen only when it is strictly newer. On equal versions the stored root
        // stays.
        if (bytes == null || Tuf.version(Tuf.signed(anchor)) > Tuf.version(Tuf.signed(bytes))) {
            // ein neuerer mitgelieferter Anker verdrängt einen älteren gespeicherten Stand
            bytes = anchor;
        }
        Tuf.Root root = Tuf.root(Tuf.signed(bytes));
        // The chosen root is checked only against its own root role and keys.
        Tuf.verify(bytes, Tuf.ROOT, root.role(Tuf.ROOT), root.keys());
        return root;
    }

    /** Der zuletzt akzeptierte {@code targets}-Stand, {@code null} vor der ersten Aktualisierung. */
    public Tuf.Targets lastTargets() throws IOException {
        byte[] bytes = stored("targets.json");
        // Read without a signature check. Only refresh stores this file, and only after
        // verification.
        return bytes == null ? null : Tuf.targets(Tuf.signed(bytes));
    }

    /**
     * Holt den Store-Stand, prüft die ganze Kette und liefert den Katalog. Die Dateien werden
     * nach bestandener Prüfung auch gespeichert, die {@code root}-Nachfolger schon beim
     * Fortschreiben.
     */
    public Tuf.Targets refresh(Fetcher fetcher) throws IOException {
        Tuf.Root root = updateRoot(fetcher);
        Instant now = clock.get();
        // Checked after updateRoot, so a newer successor can replace an expired root. A root
        // expiring exactly now is still accepted.
        if (root.expires().isBefore(now)) {
            throw new Tuf.TufException("Die Vertrauensdaten (root) sind abgelaufen – der Store "
                    + "muss neue ausgeben");
        }
        byte[] timestampBytes = require(fetcher.get("timestamp.json", MAX_TIMESTAMP), "timestamp.json");
        Map<String, Object> timestamp = Tuf.verify(timestampBytes, Tuf.TIMESTAMP,
                root.role(Tuf.TIMESTAMP), root.keysOf(Tuf.TIMESTAMP));
        notOlder("timestamp.json", Tuf.version(timestamp));
        notExpired("timestamp.json", timestamp, now); // eingefrorene Metadaten

        Tuf.Meta snapshotMeta = Tuf.meta(timestamp, "snapshot.json");
        byte[] snapshotBytes = require(fetcher.get("snapshot.json", MAX_SNAPSHOT), "snapshot.json");
        // The checksum is checked before any signature is parsed, which binds the bytes to what
        // timestamp.json names.
        matches("snapshot.json", snapshotBytes, snapshotMeta);
        Map<String, Object> snapshot = Tuf.verify(snapshotBytes, Tuf.SNAPSHOT,
                root.role(Tuf.SNAPSHOT), root.keysOf(Tuf.SNAPSHOT));
        // The version must equal the referenced one exactly; being newer is not enough.
        if (Tuf.version(snapshot) != snapshotMeta.version()) {
            throw new Tuf.TufException("snapshot.json hat nicht die Version, die timestamp.json nennt");
        }
        notOlder("snapshot.json", Tuf.version(snapshot));
        notExpired("snapshot.json", snapshot, now);

        Tuf.Meta targetsMeta = Tuf.meta(snapshot, "targets.json");
        byte[] targetsBytes = require(fetcher.get("targets.json", MAX_TARGETS), "targets.json");
        matches("targets.json", targetsBytes, targetsMeta);
        Map<String, Object> targets = Tuf.verify(targetsBytes, Tuf.TARGETS,
                root.role(Tuf.TARGETS), root.keysOf(Tuf.TARGETS));
        if (Tuf.version(targets) != targetsMeta.version()) {
            throw new Tuf.TufException("targets.json hat nicht die Version, die snapshot.json nennt");
        }
        notOlder("targets.json", Tuf.version(targets));
        notExpired("targets.json", targets, now);

        // Written only after every check has passed, so a failure keeps the previous state.
        store("timestamp.json", timestampBytes);
        store("snapshot.json", snapshotBytes);
        store("targets.json", targetsBytes);
        return Tuf.targets(targets);
    }

    /**
     * Schreibt root.json fort: jeder Nachfolger muss von den Schlüsseln des <em>schon
     * bekannten</em> root bezeugt sein und von den eigenen. Wechselt der Online-Schlüsselsatz,
     * fällt der gespeicherte Stand von timestamp und snapshot weg.
     */
    private Tuf.Root updateRoot(Fetcher fetcher) throws IOException {
        Tuf.Root root = trustedRoot();
        // After 64 steps the current root is returned without error, and the next refresh
        // continues from the stored one.
        for (int step = 0; step < MAX_ROOT_STEPS; step++) {
            byte[] next = fetcher.get((root.version() + 1) + ".root.json", MAX_ROOT);
            if (next == null) {
                return root; // Store hat keinen Nachfolger mehr
            }
            Tuf.Root candidate = Tuf.root(Tuf.signed(next));
            // First the known root's role and keys, then the candidate's own. Both must pass
            // before the version is checked.
            Tuf.verify(next, Tuf.ROOT, root.role(Tuf.ROOT), root.keys());      // vom bekannten root bezeugt
            Tuf.verify(next, Tuf.ROOT, candidate.role(Tuf.ROOT), candidate.keys()); // im eigenen Namen signiert
            if (candidate.version() != root.version() + 1) {
                throw new Tuf.TufException("root.json: Version " + candidate.version()
                        + " statt " + (root.version() + 1));
            }
            // Role equality covers the keyids in order and the threshold, so even reordering
            // counts as a change. Without the deletion below, notOlder would compare versions from
            // the new key set against those stored under the old one, and would reject a restart
            // at lower numbers.
            boolean onlineKeysChanged = !candidate.role(Tuf.TIMESTAMP).equals(root.role(Tuf.TIMESTAMP))
                    || !candidate.role(Tuf.SNAPSHOT).equals(root.role(Tuf.SNAPSHOT));
            // Each accepted successor is stored at once, so progress survives a later failing
            // step.
            store("root.json", next);
            if (onlineKeysChanged) {  // alter Zeitstempel darf nicht als frisch gelten
                Files.deleteIfExists(state.resolve("timestamp.json"));
                Files.deleteIfExists(state.resolve("snapshot.json"));
            }
            root = candidate;
        }
        return root;
    }

    // ---------------------------------------------------------- Sperren

    /** Niedrigere Versionen als beim letzten Mal deuten auf einen Rücksprung zu alten Daten. */
    private void notOlder(String name, int version) throws IOException {
        byte[] old = stored(name);
        // Strictly greater, so fetching the same version again passes.
        if (old != null && Tuf.version(Tuf.signed(old)) > version) {
            throw new Tuf.TufException(name + " ist älter als der bekannte Stand ("
                    + version + " < " + Tuf.version(Tuf.signed(old)) + ") – möglicher Angriff mit alten Daten");
        }
    }

    private static void notExpired(String name, Map<String, Object> signed, Instant now) {
        if (Tuf.expires(signed).isBefore(now)) {
            throw new Tuf.TufException(name + " ist abgelaufen (" + Tuf.expires(signed)
                    + ") – der Store liefert keinen aktuellen Stand");
        }
    }

    private static void matches(String name, byte[] content, Tuf.Meta meta) {
        // negative Länge (fehlende Angabe): nur die Prüfsumme ist gebunden
        if ((meta.length() >= 0 && content.length != meta.length())
                || !Tuf.sha256(content).equalsIgnoreCase(meta.sha256())) {
            throw new Tuf.TufException(name + " passt nicht zu seiner Prüfsumme");
        }
    }

    private static byte[] require(byte[] content, String name) {
        if (content == null) {
            throw new Tuf.TufException(name + " fehlt auf dem Store");
        }
        return content;
    }

    // ----------------------------------------------------------- Lagerung

    private byte[] stored(String name) throws IOException {
        Path file = state.resolve(name);
        // A missing or non-regular file reads as not stored.
        return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
    }

    private void store(String name, byte[] content) throws IOException {
        Files.createDirectories(state);
        Path temp = state.resolve(name + ".tmp");
        Files.write(temp, content);
        Files.move(temp, state.resolve(name), StandardCopyOption.REPLACE_EXISTING);
    }
}
