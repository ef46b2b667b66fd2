/*
 * Keeps a TUF repository in a main folder with keys/, repo/ and incoming/ subfolders. A master
 * takes uploads into incoming/, checks signed targets.json and root.json against the current root
 * and then moves the files into the served tree. A mirror pulls and verifies an upstream through
 * TufClient and copies its metadata last. The main folder comes from the registry setting and the
 * locator and is resolved again on every call, so relocate() takes effect at once. Upload tokens
 * and the trust anchor are also kept in the registry. initialise() must run before any accept
 * call, and uploads must arrive before acceptTargets().
 */
package de.dn.synapse.store;

import de.dn.synapse.kernel.Registry;
import de.dn.synapse.launcher.InstallLayout;
import de.dn.synapse.launcher.Versions;
import de.dn.synapse.update.Importance;
import de.dn.synapse.update.Publishing;
import de.dn.synapse.update.TufSource;
import de.dn.synapse.update.UpdatePackage;
import de.dn.synapse.update.UpdateSource;
import de.dn.synapse.update.tuf.Tuf;
import de.dn.synapse.update.tuf.TufClient;
import de.dn.synapse.update.tuf.TufRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Das eigene Synapse-Repository: Hauptordner mit keys/ und repo/, Annahme signierter
 * Veröffentlichungen als Master, Spiegelung eines Upstreams und Verwaltung des Vertrauensankers.
 */
public final class Store {

    /** Registry-Präfix der Store-Einstellungen. */
    public static final String PREFIX = "system/store/";

    /**
     * Port used by port() when the registry holds no value.
     */
    public static final int DEFAULT_PORT = 8474;

    /** Obergrenze für eine hochgeladene Datei. */
    static final long MAX_UPLOAD = 1L << 30;

    /** Gewählter Kontoordner für den Store. Leer heißt: der Standardordner. */
    public static final String FOLDER = PREFIX + "folder";

    /**
     * Stored as the empty string. While nothing is stored, locate() maps it straight to
     * <home>/store without asking the locator.
     */
    public static final String DEFAULT_FOLDER = "/system/Daten/store";

    /**
     * Source of every setting, including the token hash and the registry trust anchor.
     */
    private final Registry registry;
    /**
     * Base for the fallback <home>/store and for the older key storage <home>/tuf-init.
     */
    private final Path home;
    private final Consumer<String> log;

    /**
     * Volatile so a locator set by locator() is seen by other threads. The default finds nothing,
     * so until one is set every chosen folder is unreachable and dir() falls back to <home>/store.
     */
    private volatile Function<String, Optional<Path>> locator = path -> Optional.empty();

    /** Ordnername der älteren Schlüsselablage unter dem Home-Verzeichnis. */
    static final String OLD_CEREMONY = "tuf-init";

    public Store(Registry registry, Path home, Consumer<String> log) {
        this.registry = registry;
        this.home = home;
        this.log = log;
    }

    /** Wie ein Kontoordner zu einem Dateisystempfad wird. */
    public Store locator(Function<String, Optional<Path>> locator) {
        this.locator = locator;
        return this;
    }

    /** Das TUF-Repository unter dem Hauptordner. */
    public TufRepository repo() { return new TufRepository(dir().resolve("repo")); }

    /** Der gewählte Kontoordner; ohne Wahl der Standardordner. */
    public String folder() {
        // Whitespace-only values count as empty, so "  " yields DEFAULT_FOLDER.
        String raw = registry.getString(FOLDER, "").strip();
        return raw.isEmpty() ? DEFAULT_FOLDER : raw;
    }

    /** Der Hauptordner des Store; ohne Zugriff auf den gewählten Ordner <home>/store. */
    public Path dir() {
        // Not cached: each repo(), ready() or master() call resolves the folder again. An
        // unreachable choice quietly falls back to <home>/store; folderProblem() reports that
        // case.
        return locate(folder()).orElse(home.resolve("store"));
    }

    /** Warum der gewählte Ordner gerade nicht gilt; null ist in Ordnung. */
    public String folderProblem() {
        String raw = registry.getString(FOLDER, "").strip();
        // Null when nothing is chosen or when the chosen folder resolves to a path.
        return raw.isEmpty() || locate(raw).isPresent()
                ? null
                : "Ordner " + raw + " ist nicht erreichbar oder liegt nicht auf einem lokalen Laufwerk";
    }

    /**
     * The short-cut to <home>/store applies only while the setting is blank. A stored value equal
     * to DEFAULT_FOLDER still goes through the locator. Locator exceptions become an empty result.
     */
    private Optional<Path> locate(String folder) {
        // Ohne eigene Wahl liegt der Standardordner unter <home>/store.
        if (folder.equals(DEFAULT_FOLDER) && registry.getString(FOLDER, "").isBlank()) {
            return Optional.of(home.resolve("store"));
        }
        try {
            return locator.apply(folder);
        } catch (RuntimeException e) {
            return Optional.empty(); // ein nicht auffindbarer Ordner ist ein ungültiger Ordner
        }
    }

    /**
     * Legt den Hauptordner um. Ist das Ziel leer, wird der alte Inhalt einmal mitgenommen;
     * der alte Ordner bleibt bestehen.
     *
     * @return Ergebniszeile für die Anwenderoberfläche
     */
    public synchronized String relocate(String requested) throws IOException {
        // Null or blank requests mean the default folder.
        String folder = requested == null || requested.isBlank() ? DEFAULT_FOLDER : requested.strip();
        // Unlike locate(), an empty locator result throws here, and an exception from the locator
        // is not caught, so relocate() never falls back to <home>/store for a chosen folder.
        Path target = folder.equals(DEFAULT_FOLDER)
                ? home.resolve("store")
                : locator.apply(folder).orElseThrow(() -> new IOException("Ordner " + folder
                        + " ist nicht erreichbar oder liegt nicht auf einem lokalen Laufwerk"));
        Path current = dir();
        String note = "Hauptordner des Stores: " + folder;
        // Normalised absolute paths are compared, so "a/./b" and "a/b" count as the same folder
        // and nothing is copied.
        if (!target.toAbsolutePath().normalize().equals(current.toAbsolutePath().normalize())) {
            // A target is fresh when it is missing or has no entries.
            boolean targetFresh = !Files.isDirectory(target) || isEmpty(target);
            // Content is copied only into a fresh target. A target that already has content is
            // used as it is and never merged. With both empty, only the note changes.
            if (Files.isDirectory(current) && !isEmpty(current) && targetFresh) {
                copyTree(current, target); // der Inhalt ist die signierte Wahrheit
                note += " (Inhalt von " + current + " übernommen, der alte Ordner bleibt bestehen)";
            } else if (!targetFresh) {
                note += " (vorhandener Inhalt wird benutzt)";
            }
        }
        // Needed when no copy happened, so the folder exists before the setting points at it.
        Files.createDirectories(target);
        // Der Standardordner wird als leerer Text gespeichert.
        registry.put(FOLDER, folder.equals(DEFAULT_FOLDER) ? "" : folder);
        log.accept("Store: " + note);
        return note;
    }

    /**
     * The try block closes the directory stream that Files.list keeps open.
     */
    private static boolean isEmpty(Path dir) throws IOException {
        try (Stream<Path> entries = Files.list(dir)) {
            return entries.findAny().isEmpty();
        }
    }

    /** Der Online-Schlüssel - bevorzugt aus keys/, sonst aus der Wurzel des Hauptordners. */
    private Path onlineKeyFile() {
        // Falls back to online.key in the folder root even when that file does not exist either;
        // master() tests the returned path.
        Path inKeys = dir().resolve("keys").resolve("online.key");
        return Files.isRegularFile(inKeys) ? inKeys : dir().resolve("online.key");
    }

    public boolean enabled() { return registry.getBoolean(PREFIX + "enabled", false); }

    public int port() { return registry.getInt(PREFIX + "port", DEFAULT_PORT); }

    /**
     * Woran der Server bindet: der Registry-Wert, sonst SYNAPSE_BIND, sonst 127.0.0.1.
     */
    public String bindAddress() {
        String raw = registry.getString(PREFIX + "bind", "").strip();
        if (!raw.isEmpty()) return raw;
        String env = System.getenv("SYNAPSE_BIND");
        return env != null && !env.isBlank() ? env.strip() : "127.0.0.1";
    }

    /** Spiegel eines anderen Stores (baseUrl) oder leer. */
    public String upstream() { return registry.getString(PREFIX + "upstream", "").strip(); }

    /** Ist das TUF-Repository angelegt. */
    public boolean ready() { return Files.isRegularFile(repo().dir().resolve("root.json")); }

    /** Darf hier geschrieben werden: keine Quelle, Online-Schlüssel vorhanden. */
    public boolean master() { return upstream().isEmpty() && Files.isRegularFile(onlineKeyFile()); }

    /** Eine Zeile, die sagt, worin dieser Store gerade steht. */
    public String role() {
        // The checks run in order of precedence. A configured upstream reports a mirror even
        // before root.json exists, and the master test comes only after readiness.
        String folderProblem = folderProblem();
        if (folderProblem != null) return "nicht erreichbar (" + folderProblem + ")";
        if (!upstream().isEmpty()) return "Spiegel von " + upstream();
        if (!ready()) return "nicht eingerichtet (" + folder() + "/repo/root.json fehlt – store init)";
        return master() ? "Master" : "ohne Online-Schlüssel (" + folder() + "/keys/online.key fehlt)";
    }

    // === Zugang für Uploads ===

    /** Ein frisches Zugangstoken - gespeichert wird nur sein Hash. */
    public String newToken() {
        // 24 random bytes become a 48-character hex token. Storing its hash replaces the previous
        // one, so an older token stops working.
        byte[] random = new byte[24];
        new SecureRandom().nextBytes(random);
        String token = HexFormat.of().formatHex(random);
        registry.put(PREFIX + "tokenHash", hash(token));
        return token;
    }

    public boolean tokenValid(String token) {
        // A missing hash, or a null or blank token, is always rejected.
        String expected = registry.getString(PREFIX + "tokenHash", "");
        // MessageDigest.isEqual compares the two hash strings without stopping at the first
        // differing byte.
        return !expected.isEmpty() && token != null && !token.isBlank()
                && MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                hash(token).getBytes(StandardCharsets.UTF_8));
    }

    // === Annehmen ===

    /**
     * Nimmt eine Datei in den Eingangsordner an. Der Name wird geprüft; ob die Bytes zur
     * signierten Sha256 passen, entscheidet erst {@link #acceptTargets}.
     */
    public void acceptFile(String name, InputStream body) throws IOException {
        // Checked before incoming() does its own containment check on the normalised path.
        if (!TufRepository.validTargetName(name)) {
            throw new IllegalArgumentException("Ungültiger Dateiname: " + name);
        }
        Path file = incoming(name);
        // Names may contain slashes, so the parent folders are created first.
        Files.createDirectories(file.getParent());
        long read = 0;
        // The default open options truncate an existing file, so a repeated upload replaces the
        // earlier bytes.
        try (OutputStream out = Files.newOutputStream(file)) {
            byte[] buffer = new byte[1 << 16];
            int n;
            while ((n = body.read(buffer)) > 0) {
                read += n;
                // Checked before writing, so the file never grows past 1 GiB (1073741824 bytes).
                if (read > MAX_UPLOAD) throw new IOException("Datei zu groß");
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            // Any write or size failure removes the partial file before the exception is passed
            // on.
            Files.deleteIfExists(file);
            throw e;
        }
        // Integer division: 1500 bytes are logged as 1 KB.
        log.accept("Store: " + name + " angenommen (" + read / 1024 + " KB)");
    }

    /**
     * Prüft eine signierte targets.json und zieht sie erst dann in den Baum. Angenommen wird nur,
     * wenn die Version steigt, die Rollenschlüssel passen und jede gemeldete Datei schon am Zielort
     * steht oder unter ihrem Namen mit ihrer Sha256 im Eingangsordner liegt.
     *
     * @return die angenommene Version
     */
    public synchronized int acceptTargets(byte[] signedManifest) throws IOException, GeneralSecurityException {
        requireMaster();
        Tuf.Root root = currentRoot();
        // Only signatures from the keys that the current root lists for the targets role count.
        // verify throws if they do not satisfy that role.
        Map<String, Object> signed = Tuf.verify(signedManifest, "targets", root.role("targets"), root.keysOf("targets"));
        Tuf.Targets manifest = Tuf.targets(signed);
        Tuf.Targets current = Tuf.targets(Tuf.signed(repo().read("targets.json")));
        // The version must rise strictly: with 7 served, version 7 is rejected and 8 is accepted.
        if (manifest.version() <= current.version()) {
            throw new Tuf.TufException("targets.json Version " + manifest.version()
                    + " ist nicht neuer als " + current.version());
        }
        if (manifest.expires().isBefore(Instant.now())) {
            throw new Tuf.TufException("targets.json ist schon abgelaufen");
        }
        // Erst prüfen, dann verschieben: ein halber Upload darf die Wahrheit nicht berühren.
        List<Path[]> moves = new ArrayList<>();
        // The first pass only collects moves and throws before any file is touched. A file already
        // served with matching size and hash needs no upload.
        for (Tuf.Target target : manifest.targets().values()) {
            Path served = repo().targetFile(target.name());
            if (fits(served, target)) continue;
            Path incoming = incoming(target.name());
            if (!fits(incoming, target)) {
                throw new Tuf.TufException("Datei fehlt oder passt nicht zur Signatur: " + target.name());
            }
            moves.add(new Path[]{incoming, served});
        }
        for (Path[] move : moves) {
            Files.createDirectories(move[1].getParent());
            // REPLACE_EXISTING lets a new upload replace a served file whose bytes no longer
            // match.
            Files.move(move[0], move[1], StandardCopyOption.REPLACE_EXISTING);
        }
        // Metadata is written only after the files are in place. The snapshot is then signed again
        // with the online key.
        repo().write("targets.json", signedManifest);
        repo().refreshSnapshot(List.of(onlineKey()));
        // Clears incoming/ completely, including uploads that no target named.
        InstallLayout.deleteTree(dir().resolve("incoming"));
        log.accept("Store: targets.json Version " + manifest.version()
                + " veröffentlicht (" + manifest.targets().size() + " Dateien, zurückgezogen: " + manifest.revoked() + ")");
        return manifest.version();
    }

    /**
     * Übernimmt die nächste root.json. Sie muss sowohl von der bisherigen als auch von der neuen
     * Wurzel signiert sein.
     */
    public synchronized void acceptRoot(byte[] signedRoot) throws IOException {
        requireMaster();
        Tuf.Root current = currentRoot();
        Tuf.Root incoming = Tuf.root(Tuf.signed(signedRoot));
        // The cheap version check runs first. The version must be exactly one higher, so with 3
        // only 4 is taken.
        if (incoming.version() != current.version() + 1) {
            throw new Tuf.TufException("root.json Version " + incoming.version()
                    + " statt " + (current.version() + 1));
        }
        // Signed by the old root's root keys and by the new root's own keys; either verify throws
        // on failure.
        Tuf.verify(signedRoot, "root", current.role("root"), current.keys());
        Tuf.verify(signedRoot, "root", incoming.role("root"), incoming.keys());
        // The numbered copy is written first, so the chain of N.root.json files stays complete
        // next to the current root.json.
        repo().write(incoming.version() + ".root.json", signedRoot);
        repo().write("root.json", signedRoot);
        log.accept("Store: root.json Version " + incoming.version() + " übernommen");
    }

    /**
     * Erneuert snapshot.json oder timestamp.json, bevor sie ablaufen.
     *
     * @return {@code true}, wenn etwas neu signiert wurde.
     */
    public synchronized boolean keepFresh() throws IOException, GeneralSecurityException {
        // Only a master with an initialised repo renews anything.
        if (!master() || !ready()) return false;
        // At most one role is renewed per call. The snapshot wins when it expires within two days;
        // the timestamp is checked only when it does not.
        if (repo().expiresWithin("snapshot.json", Duration.ofDays(2))) {
            repo().refreshSnapshot(List.of(onlineKey()));
            return true;
        }
        if (repo().expiresWithin("timestamp.json", Duration.ofHours(12))) {
            repo().refreshTimestamp(List.of(onlineKey()));
            return true;
        }
        return false;
    }

    // === Spiegel ===

    /**
     * Holt sich, was beim Upstream veröffentlicht ist, und prüft es mit dem Vertrauensanker über
     * denselben Client, den auch die Updates benutzen.
     *
     * @return eine Zeile für die Oberfläche
     */
    public synchronized String mirror() throws IOException {
        String upstream = upstream();
        if (upstream.isEmpty()) return "kein Upstream";
        String base = upstream.endsWith("/") ? upstream : upstream + "/";
        // Once a local repo exists, its own root.json is the starting trust; otherwise the anchor
        // from TufSource is used.
        byte[] trust = ready() ? repo().read("root.json") : TufSource.anchor(registry);
        if (trust == null) throw new IOException("Kein Wurzelschlüssel bekannt (system/update/root oder repo/root.json)");

        // TufClient braucht einen Zustandsordner; seiner ist wegwerfbar
        Path state = dir().resolve("mirror-state");
        TufClient client = new TufClient(state, trust, Instant::now);
        // Each metadata request is fetched from base/tuf/<path>, with the client's required value
        // as the byte limit for get().
        Tuf.Targets upstreamTargets = client.refresh((path, required) -> get(base + "tuf/" + path, required));

        // ab hier ist root.json beglaubigt - was der Upstream bis dahin sagte, war nur ein Hinweis
        Tuf.Root upstreamRoot = client.trustedRoot();
        // Fills in any numbered root files from 1 up to the trusted version that are missing
        // locally, with a 512 KiB limit each. A 404 returns null and leaves that version out.
        for (int version = 1; version <= upstreamRoot.version(); version++) {
            String name = version + ".root.json";
            if (!Files.exists(repo().dir().resolve(name))) {
                byte[] bytes = get(base + "tuf/" + name, 524288L);
                if (bytes != null) repo().write(name, bytes);
            }
        }

        int fetched = 0;
        for (Tuf.Target target : upstreamTargets.targets().values()) {
            Path file = repo().targetFile(target.name());
            if (fits(file, target)) continue;
            Files.createDirectories(file.getParent());
            // Example: app.zip is first downloaded as app.zip.part beside it, so the served file
            // changes only after the check.
            Path downloaded = file.resolveSibling(file.getFileName() + ".part");
            download(base + "tuf/targets/" + target.name(), downloaded, target.length());
            // A wrong size or hash removes the part file and stops the mirror before any metadata
            // is written. Targets moved earlier stay in place.
            if (!fits(downloaded, target)) {
                Files.deleteIfExists(downloaded);
                throw new IOException("Datei vom Upstream passt nicht zur Signatur: " + target.name());
            }
            Files.move(downloaded, file, StandardCopyOption.REPLACE_EXISTING);
            fetched++;
        }

        // The client's stored root is preferred; the trust bytes are used only when the client
        // wrote none.
        Path trustedRoot = state.resolve("root.json");
        repo().write("root.json", Files.isRegularFile(trustedRoot)
                ? Files.readAllBytes(trustedRoot) : trust);
        // Written after every target is present, so local metadata never names a file that is
        // missing. Each file must exist in the state folder, or readAllBytes throws.
        repo().write("targets.json", Files.readAllBytes(state.resolve("targets.json")));
        repo().write("snapshot.json", Files.readAllBytes(state.resolve("snapshot.json")));
        repo().write("timestamp.json", Files.readAllBytes(state.resolve("timestamp.json")));
        return "Stand " + upstreamTargets.version() + ", " + fetched + " Datei(en) neu";
    }

    // === Schlüssel anlegen ===

    /**
     * Legt die Schlüssel an und richtet das Repository im Hauptordner ein. Vorhandene Schlüssel
     * werden nie überschrieben.
     */
    public synchronized Path initialise(int rootThreshold) throws IOException, GeneralSecurityException {
        // The guards run before anything is created: unreachable folder, existing root.json,
        // non-empty keys/.
        String folderProblem = folderProblem();
        if (folderProblem != null) throw new IOException(folderProblem);
        if (ready()) throw new IOException("Der Store ist schon eingerichtet (" + folder() + "/repo/root.json)");
        Path dir = dir();
        Path keys = dir.resolve("keys");
        if (Files.isDirectory(keys) && !isEmpty(keys)) {
            throw new IOException(folder() + "/keys enthält schon Schlüssel - nichts wird überschrieben");
        }
        Files.createDirectories(dir);
        // Publishing.tufInit creates keys and the repository inside the main folder, with the
        // given root threshold.
        Publishing.tufInit(dir, rootThreshold);
        registry.put(PREFIX + "enabled", true);
        // Ein schon gesetzter Vertrauensanker bleibt; nur ohne Anker wird die neue Wurzel übernommen.
        if (TufSource.anchor(registry) == null) {
            trust(repo().read("root.json"));
        }
        log.accept("Store: Schlüssel und Repository angelegt in " + folder());
        return dir;
    }

    /** Die Namen der liegenden Root- und Release-Schlüssel, im Hauptordner und in der älteren Ablage. */
    public List<String> secretKeys() throws IOException {
        List<String> found = new ArrayList<>();
        // Scans the main keys/ and <home>/tuf-init/keys. Only names starting with root or release
        // count, so online.key is never listed. A name present in both folders appears twice.
        for (Path keys : List.of(dir().resolve("keys"), home.resolve("tuf-init").resolve("keys"))) {
            if (!Files.isDirectory(keys)) continue;
            try (Stream<Path> files = Files.list(keys)) {
                for (Path file : files.toList()) {
                    String name = file.getFileName().toString();
                    if (name.startsWith("root") || name.startsWith("release")) found.add(name);
                }
            }
        }
        return found;
    }

    /**
     * Deletes exactly the files that secretKeys() lists and returns their count. The online key
     * stays, so master() is unchanged.
     */
    public int forgetKeys() throws IOException {
        int removed = 0;
        for (Path keys : List.of(dir().resolve("keys"), home.resolve("tuf-init").resolve("keys"))) {
            if (!Files.isDirectory(keys)) continue;
            try (Stream<Path> files = Files.list(keys)) {
                for (Path file : files.toList()) {
                    String name = file.getFileName().toString();
                    if (name.startsWith("root") || name.startsWith("release")) {
                        Files.delete(file);
                        removed++;
                    }
                }
            }
        }
        return removed;
    }

    // === Vertrauensanker verwalten ===

    /**
     * Setzt die signierte Wurzel, der hier geglaubt wird. Sie muss von ihren eigenen
     * Root-Schlüsseln signiert sein.
     */
    public String trust(byte[] signedRoot) {
        Tuf.Root root = Tuf.root(Tuf.signed(signedRoot));
        // eine Wurzel, die gar nicht zusammensteht, wird nie Vertrauensanker
        Tuf.verify(signedRoot, "root", root.role("root"), root.keysOf("root"));
        // Stored as UTF-8 text under system/update/root, the key that trusted() and forgetTrust()
        // also use.
        registry.put("system/update/root", new String(signedRoot, StandardCharsets.UTF_8));
        String summary = describe(root);
        log.accept("Updates: neuer Vertrauensanker " + summary);
        return summary;
    }

    /** Eine Zeile darüber, was hier geglaubt wird; {@code null}, wenn nichts gesetzt ist. */
    public String trusted() {
        // The anchor may come from the registry or, per the label below, from the program itself.
        byte[] anchor = TufSource.anchor(registry);
        if (anchor == null) return null;
        try {
            Tuf.Root root = Tuf.root(Tuf.signed(anchor));
            boolean own = !registry.getString("system/update/root", "").isBlank();
            return describe(root) + (own ? " (in der Registry)" : " (im Programm enthalten)");
        } catch (RuntimeException e) {
            return "unlesbar: " + e.getMessage();
        }
    }

    /** Wirft den in der Registry gesetzten Anker weg. */
    public void forgetTrust() {
        // Afterwards trusted() reports whatever anchor TufSource.anchor still returns.
        registry.delete("system/update/root");
        log.accept("Updates: Vertrauensanker aus der Registry entfernt");
    }

    private static String describe(Tuf.Root root) {
        // Key ids are cut to their first 12 characters to keep the line short; shorter ids stay
        // whole.
        return "Version " + root.version() + ", Schlüssel "
                + String.join(", ", root.role("root").keyids().stream().map(id -> id.length() > 12 ? id.substring(0, 12) : id).toList());
    }

    private static void copyTree(Path source, Path target) throws IOException {
        try (Stream<Path> walk = Files.walk(source)) {
            for (Path at : walk.toList()) {
                // The walk starts with source itself, which relativises to "" and maps onto
                // target. Resolving via toString also works when the two paths belong to different
                // file systems.
                Path destination = target.resolve(source.relativize(at).toString());
                if (Files.isDirectory(at)) {
                    Files.createDirectories(destination);
                } else {
                    Files.createDirectories(destination.getParent());
                    Files.copy(at, destination, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    // === Anfragen ===

    /** Die zuletzt gültige Wurzel - Grundlage jeder weiteren Prüfung. */
    public Tuf.Root currentRoot() throws IOException {
        // Read from the repo as is. A missing file throws from read.
        return Tuf.root(Tuf.signed(repo().read("root.json")));
    }

    /**
     * Callers get null both when the repo is not ready and when targets.json cannot be read or
     * parsed.
     */
    public Tuf.Targets currentTargets() {
        try {
            return ready() ? Tuf.targets(Tuf.signed(repo().read("targets.json"))) : null;
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public String legacyIndex(String channel) {
        Tuf.Targets manifest = currentTargets();
        List<UpdateSource.Release> releases = new ArrayList<>();
        if (manifest != null) {
            for (Tuf.Target target : manifest.targets().values()) {
                String version = target.custom("version");
                // Only targets whose custom fields mark kind "update" on this channel, with a
                // valid version that is not revoked, become releases.
                if ("update".equals(target.custom("kind")) && channel.equals(target.custom("channel"))
                        && Versions.valid(version) && !manifest.revoked().contains(version)) {
                    Instant created;
                    // An unparsable or missing created value falls back to EPOCH instead of
                    // dropping the release.
                    try { created = Instant.parse(target.custom("created")); }
                    catch (RuntimeException e) { created = Instant.EPOCH; }
                    releases.add(new UpdateSource.Release(version,
                            Importance.parse(target.custom("importance")).orElse(Importance.NORMAL),
                            target.name().substring(target.name().lastIndexOf('/') + 1),
                            target.length(), target.sha256(), created, target.custom("notes")));
                }
            }
        }
        // Sorted by Versions.compare, oldest first. With no manifest the index is written from an
        // empty list.
        releases.sort((a, b) -> Versions.compare(a.version(), b.version()));
        return UpdateSource.writeIndex(releases);
    }

    // === Hilfen ===

    private Tuf.Signer onlineKey() throws IOException, GeneralSecurityException {
        // Read from disk on each signing, so a key placed later is picked up without a restart.
        return Tuf.Signer.parse(Files.readString(onlineKeyFile()));
    }

    private void requireMaster() throws IOException {
        // Readiness is checked first, so an unset store gets its own message instead of role().
        if (!ready()) throw new IOException("Der Store ist nicht eingerichtet");
        if (!master()) throw new IOException("Dieser Store ist kein Master (" + role() + ")");
    }

    private Path incoming(String name) {
        // Both paths are normalised, so "../x" resolves outside incoming/ and is rejected.
        Path incoming = dir().resolve("incoming").normalize();
        Path file = incoming.resolve(name).normalize();
        if (!file.startsWith(incoming)) throw new IllegalArgumentException("Ungültiger Dateiname: " + name);
        return file;
    }

    private static boolean fits(Path file, Tuf.Target target) throws IOException {
        // The cheap size test runs before hashing. The hex hashes are compared case-insensitively.
        return Files.isRegularFile(file) && Files.size(file) == target.length()
                && UpdatePackage.sha256(file).equalsIgnoreCase(target.sha256());
    }

    static String hash(String token) {
        // SHA-256 hex of the UTF-8 token bytes, as used by newToken() and tokenValid().
        return Tuf.sha256(token.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * One client shared by all calls, with a 15-second connect timeout. NORMAL follows redirects
     * except from HTTPS to HTTP.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** null bei 404 oder fehlender lokaler Datei. */
    private static byte[] get(String url, long limit) throws IOException {
        // Anything not starting with "http" is read as a local path, so the upstream may be a
        // folder.
        if (!url.startsWith("http")) {
            Path file = Path.of(url);
            return Files.isRegularFile(file) ? Files.readAllBytes(file) : null;
        }
        try {
            HttpResponse<InputStream> response = CLIENT.send(
                    HttpRequest.newBuilder(URI.create(url))
                            .timeout(Duration.ofSeconds(30))
                            .header("User-Agent", "Synapse-Store")
                            .GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            // The body is closed on every path, 404 included.
            try (InputStream body = response.body()) {
                if (response.statusCode() == 404) return null;
                if (response.statusCode() != 200) {
                    throw new IOException("Upstream antwortet mit " + response.statusCode());
                }
                // Up to limit + 1 bytes are read to detect oversize: with 524288 allowed, getting
                // 524289 bytes means too large. The min keeps the int cast in range for huge
                // limits.
                byte[] bytes = body.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, limit + 1));
                if (bytes.length > limit) throw new IOException("Antwort zu groß");
                return bytes;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before wrapping, so callers can still see the
            // interruption.
            Thread.currentThread().interrupt();
            throw new IOException("Abgebrochen", e);
        }
    }

    private static void download(String url, Path target, long expectedLength) throws IOException {
        if (!url.startsWith("http")) {
            // Local copies get no length check here; mirror() checks size and hash afterwards.
            Files.copy(Path.of(url), target, StandardCopyOption.REPLACE_EXISTING);
            return;
        }
        try {
            HttpResponse<InputStream> response = CLIENT.send(
                    HttpRequest.newBuilder(URI.create(url))
                            .timeout(Duration.ofMinutes(30))
                            .header("User-Agent", "Synapse-Store")
                            .GET().build(),
                    HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream body = response.body(); OutputStream out = Files.newOutputStream(target)) {
                if (response.statusCode() != 200) {
                    throw new IOException("Upstream antwortet mit " + response.statusCode());
                }
                byte[] buffer = new byte[1 << 16];
                long read = 0;
                int n;
                while ((n = body.read(buffer)) > 0) {
                    read += n;
                    // Stops as soon as more bytes arrive than the signed length, so an oversized
                    // file is never written in full.
                    if (read > expectedLength) throw new IOException("Datei größer als signiert");
                    out.write(buffer, 0, n);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Abgebrochen", e);
        }
    }
}
