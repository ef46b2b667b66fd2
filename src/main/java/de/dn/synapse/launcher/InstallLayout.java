/*
 * Manages the versions folders under the launcher root, plus a small properties file that records
 * which version is current, previous, pending trial or failed. Each change reads the file, edits
 * the Properties and writes them back through save, which stamps changed and replaces the file
 * through a temporary copy. The changing methods are synchronized, so two threads of one layout
 * never interleave a read and a write. The sequence setPending, trial start, then confirm or
 * rollBack moves versions through these slots, and prune uses the same slots to decide which
 * folders stay. backup and deleteTree are static helpers for plain directories.
 */
package de.dn.synapse.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Der Installationsordner des Launchers: {@code versions/<version>/{server,viewer,quellen,android}}
 * und die Datei {@code state.properties} mit der aktuellen, der vorherigen, der auf Probe
 * gestarteten und der zuletzt gescheiterten Version.
 *
 * <p>Ablauf eines Updates: {@link #setPending} merkt die neue Version vor, der Launcher startet
 * sie mit {@code SYNAPSE_UPDATE_TRIAL=<version>}; hält sie, macht {@link #confirm} sie zur
 * aktuellen, die bisherige wird zur vorherigen. {@link #rollBack} kehrt zur vorherigen zurück.
 */
public final class InstallLayout {

    private static final String STATE = "state.properties";

    /** Versionen aufsteigend; Ordnernamen, die keine Version sind, nach dem Text. */
    private static final Comparator<String> OLDEST_FIRST = (a, b) -> Versions.valid(a) && Versions.valid(b)
            ? Versions.compare(a, b) : a.compareTo(b);

    private final Path root;

    public InstallLayout(Path root) {
        this.root = root;
    }

    /**
     * Der Stand des Ordners; leere Texte heißen "keine".
     *
     * @param changed Zeitpunkt der letzten Änderung in Millisekunden
     */
    public record State(String current, String previous, String pending, String failed, String failedReason,
                        long changed) {

        public Optional<String> currentVersion() {
            return present(current);
        }

        public Optional<String> previousVersion() {
            return present(previous);
        }

        public Optional<String> pendingVersion() {
            return present(pending);
        }

        public Optional<String> failedVersion() {
            return present(failed);
        }

        private static Optional<String> present(String version) {
            // The method state fills every missing key with "", so the fields coming from there
            // are never null.
            return version.isEmpty() ? Optional.empty() : Optional.of(version);
        }
    }

    public Path root() {
        return root;
    }

    /** Der Ordner einer Version; entpackt enthält er {@code server/}. */
    public Path dir(String version) {
        // Does not check that the folder exists; callers test for server/ themselves.
        return root.resolve("versions").resolve(version);
    }

    /** Der gespeicherte Stand; fehlt die Datei oder ist sie unlesbar, ist alles leer. */
    public State state() {
        Properties p = load();
        // The stored backup path is not part of State, and a missing or non-numeric changed gives
        // 0.
        return new State(p.getProperty("current", ""), p.getProperty("previous", ""), p.getProperty("pending", ""),
                p.getProperty("failed", ""), p.getProperty("failedReason", ""), number(p.getProperty("changed")));
    }

    /**
     * Merkt {@code version} für den nächsten Start vor; {@code backup} ist die Datensicherung
     * von davor.
     */
    public synchronized void setPending(String version, Path backup) throws IOException {
        // Only an unpacked version with a server folder may become pending; otherwise nothing is
        // written.
        if (!Files.isDirectory(dir(version).resolve("server"))) {
            throw new IOException("Version " + version + " ist nicht entpackt");
        }
        Properties p = load();
        p.setProperty("pending", version);
        // An earlier pending version and its backup are simply overwritten; a null backup is
        // stored as empty text.
        p.setProperty("backup", backup == null ? "" : backup.toString());
        save(p);
    }

    /**
     * Die auf Probe laufende {@code version} hat gehalten: sie wird die aktuelle, die bisherige
     * die vorherige. {@code false}, wenn {@code version} nicht vorgemerkt war.
     */
    public synchronized boolean confirm(String version) throws IOException {
        Properties p = load();
        // Only the exact pending version confirms; a stale, empty or null version leaves the file
        // untouched.
        if (version == null || version.isEmpty() || !version.equals(p.getProperty("pending"))) return false;
        String current = p.getProperty("current", "");
        // Confirming the version that is already current leaves previous as it was, instead of
        // pointing it at itself.
        if (!current.isEmpty() && !current.equals(version)) p.setProperty("previous", current);
        p.setProperty("current", version);
        p.remove("pending");
        p.remove("backup");
        // A version that had failed before and has now held is no longer marked as failed.
        if (version.equals(p.getProperty("failed"))) {
            p.remove("failed");
            p.remove("failedReason");
        }
        save(p);
        return true;
    }

    /**
     * Kehrt zur vorherigen Version zurück: sie wird wieder die aktuelle, die verlassene gilt als
     * gescheitert, damit sie nicht gleich wieder eingespielt wird. {@code false} ohne vorherige
     * Version oder solange eine Version vorgemerkt ist.
     */
    public synchronized boolean rollBack() throws IOException {
        Properties p = load();
        String previous = p.getProperty("previous", "");
        String current = p.getProperty("current", "");
        // Refused while a trial is pending, or when the previous folder has no server/, for
        // example after prune deleted it.
        if (previous.isEmpty() || !p.getProperty("pending", "").isEmpty()
                || !Files.isDirectory(dir(previous).resolve("server"))) {
            return false;
        }
        // previous is cleared, so a second rollBack without a new confirm returns false; the
        // version being left is marked failed with a fixed reason.
        p.setProperty("current", previous);
        p.remove("previous");
        if (!current.isEmpty()) {
            p.setProperty("failed", current);
            p.setProperty("failedReason", "von Hand zurückgenommen");
        }
        save(p);
        return true;
    }

    /**
     * Entfernt alte Versionsordner. Die aktuelle und die vorgemerkte bleiben immer, von den
     * übrigen die {@code keep} neuesten (die vorherige zuerst).
     *
     * @return die entfernten Versionen
     */
    public synchronized List<String> prune(int keep) throws IOException {
        State state = state();
        Path versions = root.resolve("versions");
        if (!Files.isDirectory(versions)) return List.of();
        List<String> others = new ArrayList<>();
        try (Stream<Path> list = Files.list(versions)) {
            // Current, pending and folders ending in .partial are never candidates for removal.
            list.filter(Files::isDirectory).map(path -> path.getFileName().toString())
                    .filter(name -> !name.equals(state.current()) && !name.equals(state.pending())
                            && !name.endsWith(".partial"))
                    .forEach(others::add);
        }
        // The previous version sorts first, then the others newest first, and the first keep
        // entries survive. Example: previous P, others N (newer) and O (older), keep 2, gives [P,
        // N, O], so only O is removed.
        others.sort(Comparator.comparing((String name) -> !name.equals(state.previous()))
                .thenComparing(OLDEST_FIRST.reversed()));
        // keep is clamped to the range 0 to the count: a negative keep removes every candidate,
        // and a keep above the count removes none.
        List<String> removed = new ArrayList<>(others.subList(Math.min(Math.max(0, keep), others.size()), others.size()));
        // Folders are deleted before the state file is touched; a failed delete throws and leaves
        // previous as it was.
        for (String version : removed) deleteTree(dir(version));
        // previous sorts first, so its folder is removed only when keep is 0, and then the state
        // stops pointing at it.
        if (removed.contains(state.previous())) {
            Properties p = load();
            p.remove("previous");
            save(p);
        }
        // Returned oldest first, unlike the removal order.
        removed.sort(OLDEST_FIRST);
        return removed;
    }

    /** Löscht einen Ordner mit allem darin; fehlt er, ist nichts zu tun. Verweise werden nicht verfolgt. */
    public static void deleteTree(Path path) throws IOException {
        if (!Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) return;
        // Without FOLLOW_LINKS a link is visited as a file, so only the link itself is deleted,
        // never its target.
        Files.walkFileTree(path, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.deleteIfExists(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path dir, IOException failure) throws IOException {
                // An error while listing a directory is rethrown, so the deletion stops there
                // instead of skipping that directory.
                if (failure != null) throw failure;
                Files.deleteIfExists(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Sichert die Daten in {@code home} nach {@code home/backups/<name>}, ohne frühere
     * Sicherungen und heruntergeladene Updates. Die kleinsten Dateien zuerst, bis
     * {@code maxBytes} erreicht sind: Einstellungen und Datenbanken passen immer hinein, große
     * Dateien bleiben notfalls draußen.
     *
     * @return der Ordner der Sicherung
     */
    public static Path backup(Path home, String name, long maxBytes) throws IOException {
        Path backups = home.resolve("backups");
        Path target = backups.resolve(name);
        // Skipping the backups folder keeps a new backup from containing older ones, or itself
        // while it is being written into home/backups.
        Set<Path> skipped = Set.of(backups, home.resolve("updates"));
        List<Path> files = new ArrayList<>();
        Files.walkFileTree(home, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attributes) {
                return skipped.contains(dir) ? FileVisitResult.SKIP_SUBTREE : FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) {
                // Only regular files are taken; links and special files are left out.
                if (attributes.isRegularFile()) files.add(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(Path file, IOException failure) {
                // Unreadable files are skipped rather than failing the whole backup.
                return FileVisitResult.CONTINUE;
            }
        });
        // Smallest first, with ties broken by path, so the budget fills with many small files
        // before large ones.
        files.sort(Comparator.comparingLong(InstallLayout::size).thenComparing(Comparator.naturalOrder()));
        Files.createDirectories(target);
        long total = 0;
        for (Path file : files) {
            long size = size(file);
            // Since the list is sorted by size, the first file that does not fit means no later,
            // larger file fits either. Example: maxBytes 100 and sizes 10, 30, 70: 10 and 30 are
            // copied (40 in total), and 70 would make 110, which ends the loop.
            if (total + size > maxBytes) break;
            // Keeps the folder structure below home inside the target folder.
            Path copy = target.resolve(home.relativize(file).toString());
            Files.createDirectories(copy.getParent());
            try {
                // Reusing a backup name overwrites the files copied again, but leaves other files
                // from the earlier run in place.
                Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
                // Only files that were actually copied count against the budget.
                total += size;
            } catch (NoSuchFileException vanished) {
                // deleted while we walked: nothing to keep
            }
        }
        return target;
    }

    private static long size(Path file) {
        try {
            return Files.size(file);
        } catch (IOException e) {
            // A size that cannot be read counts as 0, so such a file sorts first and uses none of
            // the budget.
            return 0;
        }
    }

    private Properties load() {
        Properties p = new Properties();
        // A missing or unreadable file gives empty Properties, so state() reports every slot as
        // empty.
        try (InputStream in = Files.newInputStream(root.resolve(STATE))) {
            p.load(in);
        } catch (IOException missingOrUnreadable) {
            // ein leerer Stand
        }
        return p;
    }

    /** Schreibt den Stand über eine Zwischendatei, damit ein Abbruch nie eine halbe Datei hinterlässt. */
    private void save(Properties p) throws IOException {
        // Every save stamps the time, so changed in State marks the last write of any kind.
        p.setProperty("changed", Long.toString(System.currentTimeMillis()));
        Files.createDirectories(root);
        // A fixed temporary name; only the synchronized methods of this instance call save, so one
        // instance never writes this file twice at once.
        Path temporary = root.resolve(STATE + ".tmp");
        try (OutputStream out = Files.newOutputStream(temporary)) {
            p.store(out, "Synapse launcher");
        }
        try {
            Files.move(temporary, root.resolve(STATE), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException e) {
            Files.move(temporary, root.resolve(STATE), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static long number(String value) {
        try {
            // Missing or non-numeric values give 0.
            return value == null ? 0 : Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
