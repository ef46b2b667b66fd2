package de.dn.synapse.update.tuf;

import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Betrieb des TUF-Repos eines Stores: Zugriff auf die Dateien, <em>Erzeugen</em> frischer
 * Metadaten und die <em>Frischhaltung</em> von snapshot und timestamp.
 *
 * <p>Der <b>root</b> wird nie automatisch neu ausgestellt: {@link #rotateRoot} nimmt die
 * {@code signed}-Daten eines neuen root und die Schlüssel beider Sätze entgegen, signiert,
 * prüft gegen den alten und den neuen Satz und setzt ihn mit der nächsten Versionsnummer ab.
 * Ablaufdaten lassen sich mit {@link #expiresWithin} überwachen.
 *
 * <p>Dateien im Repo: {@code root.json}, {@code timestamp.json}, {@code snapshot.json},
 * {@code targets.json}, dazu {@code <version>.root.json} für den Vertrauensweg und die
 * Zieldateien unter {@code targets/}.
 */
public final class TufRepository {

    /** Gültigkeitsdauern der einzelnen Metadaten. */
    public static final Duration
            ROOT_VALID = Duration.ofDays(365),
            TARGETS_VALID = Duration.ofDays(180),
            SNAPSHOT_VALID = Duration.ofDays(7),
            TIMESTAMP_VALID = Duration.ofDays(1);

    private final Path dir;

    public TufRepository(Path dir) {
        this.dir = dir;
    }

    public Path dir() {
        return dir;
    }

    /** Ziel-Datei für einen Dateinamen unter {@code targets/}, lexikalisch auf das Verzeichnis begrenzt. */
    public Path targetFile(String name) {
        // The prefix check works on normalized paths only; symbolic links are not resolved.
        Path file = dir.resolve("targets").resolve(name).normalize();
        if (!file.startsWith(dir.resolve("targets").normalize()) || !validTargetName(name)) {
            throw new Tuf.TufException("Ungültiger Dateiname: " + name);
        }
        return file;
    }

    /** Zulässige Zielnamen: mindestens ein Verzeichnisteil, höchstens 200 Zeichen, kein {@code ..}. */
    public static boolean validTargetName(String name) {
        // The first segment allows lowercase letters, digits and hyphens. Further directory
        // segments may also contain dots, and the file name must start with a letter or digit.
        // Example: "app/1.2.0/app.zip" passes, "app.zip" fails for lack of a directory, and
        // "app/../x" matches the pattern but is caught by the ".." check.
        return name != null && name.length() <= 200
                && name.matches("[a-z0-9-]+(/[a-z0-9.-]+)*/[A-Za-z0-9][A-Za-z0-9._+-]*")
                && !name.contains("..");
    }

    // --------------------------------------------------------- Erzeugen

    /**
     * Stellt ein neues Repo bei {@code dir} aus: root (Version 1, signiert von {@code root}
     * mit der Schwelle {@code rootThreshold}), ein noch leerer {@code targets}-Stand und über
     * {@link #refreshSnapshot} frische Online-Rollen.
     */
    public void create(List<Tuf.Signer> root, int rootThreshold, List<Tuf.Signer> targets,
            List<Tuf.Signer> online) throws IOException, GeneralSecurityException {
        // An existing repo is never overwritten.
        if (Files.exists(dir.resolve("root.json"))) {
            throw new IOException("In " + dir + " gibt es schon ein root.json");
        }
        Map<String, Object> keys = new LinkedHashMap<>();
        // A signer in several groups yields one key entry; the later write replaces the equal
        // earlier one.
        for (List<Tuf.Signer> group : List.of(root, targets, online)) {
            for (Tuf.Signer signer : group) {
                keys.put(signer.id(), Tuf.keyEntry(signer.publicKey()));
            }
        }
        Map<String, Object> roles = new LinkedHashMap<>();
        roles.put(Tuf.ROOT, Tuf.roleEntry(ids(root), rootThreshold));
        roles.put(Tuf.TARGETS, Tuf.roleEntry(ids(targets), 1));
        // Snapshot and timestamp share the online keys, so only the _type check in verify keeps
        // one from standing in for the other.
        roles.put(Tuf.SNAPSHOT, Tuf.roleEntry(ids(online), 1));
        roles.put(Tuf.TIMESTAMP, Tuf.roleEntry(ids(online), 1));
        Map<String, Object> signed = header(Tuf.ROOT, 1, ROOT_VALID);
        signed.put("spec", Tuf.SPEC);
        signed.put("keys", keys);
        signed.put("roles", roles);
        // Signed by the root signers only. rootThreshold must not exceed their number, or clients
        // reject this root.
        byte[] rootBytes = Tuf.envelope(signed, root);
        Files.createDirectories(dir.resolve("targets"));
        // Version 1 is also stored under the versioned name, which clients fetch when following
        // successors.
        write("1.root.json", rootBytes);
        write("root.json", rootBytes);
        write("targets.json", targetsEnvelope(1, Map.of(), List.of(), List.of(), targets));
        refreshSnapshot(online);
    }

    // ------------------------------------------------------- Root-Rotation

    /**
     * Setzt einen neuen root in Kraft. Er muss die Schwelle des bisherigen root <em>und</em>
     * seine eigene erfüllen, die Signaturliste also Schlüssel beider Sätze tragen; erst danach
     * wird er geschrieben.
     *
     * @param newSigned die {@code signed}-Daten des Entwurfs; die Version setzt sich von selbst
     */
    public void rotateRoot(Map<String, Object> newSigned, List<Tuf.Signer> oldAndNewRootKeys)
            throws IOException, GeneralSecurityException {
        // Read from disk without a signature check.
        Tuf.Root current = Tuf.root(Tuf.signed(read("root.json")));
        // This changes the caller's map, which must therefore be mutable.
        newSigned.put("version", current.version() + 1);
        byte[] bytes = Tuf.envelope(newSigned, oldAndNewRootKeys);
        Tuf.Root next = Tuf.root(Tuf.signed(bytes));
        // Both checks run before anything is written, so a failed rotation leaves the repo
        // unchanged.
        Tuf.verify(bytes, Tuf.ROOT, current.role(Tuf.ROOT), current.keys());
        Tuf.verify(bytes, Tuf.ROOT, next.role(Tuf.ROOT), next.keys());
        // The versioned copy carries the name clients ask for when moving to the next root. It is
        // written before root.json.
        write(next.version() + ".root.json", bytes);
        write("root.json", bytes);
    }

    // -------------------------------------------------- targets-Pflege

    /**
     * Erzeugt einen neuen {@code targets}-Umschlag aus dem Katalogstand und signiert ihn mit
     * den targets-Schlüsseln. Das Ablaufdatum wird frisch gesetzt.
     *
     * @param targets je Ziel der Eintrag {@code {"length","hashes":{"sha256"},"custom"}}
     */
    public static byte[] targetsEnvelope(int version, Map<String, Map<String, Object>> targets,
            List<String> revoked, List<String> mirrors, List<Tuf.Signer> signers)
            throws GeneralSecurityException {
        Map<String, Object> signed = header(Tuf.TARGETS, version, TARGETS_VALID);
        // Shallow copies.
        signed.put("targets", new LinkedHashMap<>(targets));
        signed.put("revoked", new ArrayList<>(revoked));
        signed.put("mirrors", new ArrayList<>(mirrors));
        return Tuf.envelope(signed, signers);
    }

    /** Target-Eintrag mit Länge, SHA-256 und freien Feldern. */
    public static Map<String, Object> targetEntry(long length, String sha256, Map<String, Object> custom) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("length", length);
        entry.put("hashes", Map.of("sha256", sha256));
        entry.put("custom", new LinkedHashMap<>(custom));
        return entry;
    }

    /** Liest den Katalogstand eines {@code targets}-Umschlags ohne Signaturprüfung. */
    public static Map<String, Map<String, Object>> entries(byte[] targetsEnvelope) {
        Map<String, Map<String, Object>> entries = new LinkedHashMap<>();
        Tuf.map(Tuf.signed(targetsEnvelope).get("targets"))
                .forEach((name, value) -> entries.put(name, Tuf.map(value)));
        return entries;
    }

    // -------------------------------------------------- Frischhaltung

    /**
     * Zieht den snapshot neu: referenziert den aktuellen {@code targets.json} (Version und
     * Prüfsumme), erhöht seine Version, signiert mit {@code online} und zieht danach den
     * timestamp nach. <b>Pflicht nach jeder targets-Änderung</b> – sonst passt die Prüfsumme
     * im snapshot nicht mehr.
     */
    public void refreshSnapshot(List<Tuf.Signer> online) throws IOException, GeneralSecurityException {
        byte[] targets = read("targets.json");
        // The version rises on every call, even when targets.json is unchanged. Without an
        // existing snapshot the first version is 1.
        int version = Files.exists(dir.resolve("snapshot.json"))
                ? Tuf.version(Tuf.signed(read("snapshot.json"))) + 1 : 1;
        Map<String, Object> signed = header(Tuf.SNAPSHOT, version, SNAPSHOT_VALID);
        signed.put("meta", Map.of("targets.json", Tuf.metaEntry(Tuf.version(Tuf.signed(targets)), targets)));
        write("snapshot.json", Tuf.envelope(signed, online));
        // The timestamp must follow. Otherwise it still names the previous snapshot's checksum,
        // and clients reject the new snapshot.
        refreshTimestamp(online);
    }

    /** Zieht den timestamp neu: referenziert den aktuellen snapshot und hebt seine Version. */
    public void refreshTimestamp(List<Tuf.Signer> online) throws IOException, GeneralSecurityException {
        byte[] snapshot = read("snapshot.json");
        int version = Files.exists(dir.resolve("timestamp.json"))
                ? Tuf.version(Tuf.signed(read("timestamp.json"))) + 1 : 1;
        Map<String, Object> signed = header(Tuf.TIMESTAMP, version, TIMESTAMP_VALID);
        signed.put("meta", Map.of("snapshot.json", Tuf.metaEntry(Tuf.version(Tuf.signed(snapshot)), snapshot)));
        write("timestamp.json", Tuf.envelope(signed, online));
    }

    /**
     * true, wenn {@code file} innerhalb der Frist {@code margin} abläuft.
     */
    public boolean expiresWithin(String file, Duration margin) throws IOException {
        // Also true when the file has already expired. Uses the system clock, not an injected one.
        return Tuf.expires(Tuf.signed(read(file))).isBefore(Instant.now().plus(margin));
    }

    // --------------------------------------------------------- E/A-Helfer

    public byte[] read(String name) throws IOException {
        return Files.readAllBytes(dir.resolve(name));
    }

    /** Über Temp-Datei und Umbenennen, atomar wo das Dateisystem es erlaubt. */
    public void write(String name, byte[] content) throws IOException {
        Files.createDirectories(dir);
        Path target = dir.resolve(name);
        Path temp = dir.resolve(name + ".tmp");
        Files.write(temp, content);
        try {
            // Falls back to a plain replacing move where the filesystem cannot move atomically.
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temp, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    // ------------------------------------------------------------- Helfer

    private static Map<String, Object> header(String type, int version, Duration valid) {
        Map<String, Object> signed = new LinkedHashMap<>();
        signed.put("_type", type);
        signed.put("version", version);
        // Truncated to whole seconds. Instant.toString gives an ISO-8601 UTC form that Tuf.instant
        // parses back.
        signed.put("expires", Instant.now().plus(valid).truncatedTo(ChronoUnit.SECONDS).toString());
        return signed;
    }

    private static List<String> ids(List<Tuf.Signer> signers) {
        // Order follows the signer list and becomes the keyids order in the root.
        return signers.stream().map(Tuf.Signer::id).toList();
    }
}
