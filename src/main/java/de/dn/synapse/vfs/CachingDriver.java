/*
 * Mirrors another VfsDriver: directory listings and stat results are kept in memory maps, and file
 * contents are kept as copies on disk, all trusted only within the time window from Settings. A
 * read first tries a valid disk copy. Otherwise it wraps the original stream in Tee, which writes
 * the bytes into a temporary file and, on close, either commits that file or starts a background
 * fill. commit renames the file to a fixed name, records a Copy with a .meta sidecar and evicts
 * the least recently used copies while over the byte limit. Write, mkdir, delete and move go to
 * the inner driver and then invalidate the affected paths. The constructor reloads copies from the
 * directory, and the shared maps are guarded by the instance monitor.
 */
package de.dn.synapse.vfs;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongSupplier;
import java.util.stream.Stream;

/**
 * Lokaler Spiegel für einen anderen Treiber: Hält Dateien auf der Platte sowie Ordner-Listen und
 * Dateiangaben im Speicher, damit sie nicht bei jedem Öffnen erneut geladen werden müssen.
 *
 * <p>Gespiegelt wird per Tee beim Lesen (des gerade Geöffneten) und, falls dabei nicht alles
 * gelesen wurde, im Hintergrund.
 *
 * <p>Vertrauen ist befristet (Cache-TTL der Verbindung): Innerhalb des Fensters wird das Original
 * nicht erneut gefragt; bei "check" oder TTL 0 immer.
 */
public final class CachingDriver implements VfsDriver {
    /** Eigenschaften des Cache - aus den Verbindungsoptionen in das unveränderliche Teil übersetzt. */
    public static record Settings(String mode, long seconds, long maxBytes) {
        public static final String OFF = "off";
        public static final String TTL = "ttl";
        public static final String CHECK = "check";

        /**
         * Unknown modes fall back to off, so "TTL" becomes "ttl" but "on" becomes "off". Seconds
         * are clamped to at least 0 and megabytes to at least 1. The default of 2048 MB yields
         * 2147483648 bytes, and the long multiplication keeps that from overflowing an int.
         */
        public static Settings from(Map<String, String> options) {
            String mode = VfsType.option(options, "cache", OFF).toLowerCase();
            if (!mode.equals(TTL) && !mode.equals(CHECK)) mode = OFF;
            long seconds = Math.max(0, VfsType.intOption(options, "cacheSeconds", 300));
            long megabytes = Math.max(1, VfsType.intOption(options, "cacheMaxMb", 2048));
            return new Settings(mode, seconds, megabytes * 1024L * 1024L);
        }

        public boolean enabled() {
            return !mode.equals(OFF);
        }

        /** Wird die Gültigkeit nie abgewartet: bei "check" oder TTL 0 wird der Original-Stand immer geprüft. */
        boolean alwaysCheck() {
            return mode.equals(CHECK) || seconds == 0;
        }
    }

    /** Meldet Ladevorgänge im Hintergrund vom Original. */
    public static interface Traffic {
        /**
         * Called once per background fill with the path and the expected size; the returned access
         * receives advance calls and is then passed to end with null or the failure.
         */
        VfsAccess begin(String source, long bytes);

        void end(VfsAccess access, IOException error);
    }

    /** Umfang der aktuellen Ansicht für die Cache-Leiste. */
    public static record Usage(int files, long bytes) {}

    /**
     * The time is taken from clock and compared in milliseconds, since fresh multiplies seconds by
     * 1000.
     */
    private static record Listing(List<VfsEntry> entries, long time) {}

    private static record Known(VfsEntry entry, long time) {}

    /** Eine fertig geladene Kopie im Plattenspeicher, mit Stand (Größe/Änderungszeit) des Originals und Verwendungszeit für die Verdrängung. */
    private static final class Copy {
        final String path;
        final Path file;
        final long size;
        final long modified;
        /**
         * validated is when the original last confirmed size and modification time, and it is
         * persisted in the meta file; used is the last access and only orders eviction.
         */
        long validated;
        long used;

        Copy(String path, Path file, long size, long modified, long validated) {
            this.path = path;
            this.file = file;
            this.size = size;
            this.modified = modified;
            this.validated = validated;
            this.used = validated;
        }
    }

    private final VfsDriver inner;
    private final Path directory;
    private final Settings settings;
    private final LongSupplier clock;
    private final Traffic traffic;
    private final Map<String, Listing> listings = new HashMap<>();
    private final Map<String, Known> stats = new HashMap<>();
    private final Map<String, Copy> copies = new HashMap<>();
    /**
     * Paths currently being mirrored by a Tee or a background fill, so that at most one mirroring
     * per path writes at a time.
     */
    private final Set<String> filling = new HashSet<>();
    /**
     * Counter appended to temporary file names so that several mirrors of the same path hash never
     * share a file.
     */
    private int temporary;

    public CachingDriver(VfsDriver inner, Path directory, Settings settings, LongSupplier clock, Traffic traffic) {
        this.inner = inner;
        this.directory = directory;
        this.settings = settings;
        this.clock = clock;
        this.traffic = traffic;
        load();
    }

    public Settings settings() {
        return settings;
    }

    @Override
    public List<VfsEntry> list(String path) throws IOException {
        // In always-check mode the maps are neither read nor filled. A new ArrayList is returned
        // every time, so callers can modify the result without touching the cached list.
        if (!settings.alwaysCheck()) {
            synchronized (this) {
                Listing known = listings.get(path);
                if (known != null && fresh(known.time())) return new ArrayList<>(known.entries());
            }
        }
        List<VfsEntry> fetched = List.copyOf(inner.list(path));
        if (!settings.alwaysCheck()) {
            long now = clock.getAsLong();
            synchronized (this) {
                listings.put(path, new Listing(fetched, now));
                for (VfsEntry entry : fetched) {
                    // Each child is stored under its full path. Files listed with size 0 are not
                    // recorded, so a later stat of such a file still asks the inner driver.
                    if (entry.directory() || entry.size() > 0) stats.put(VfsDriver.child(path, entry.name()), new Known(entry, now));
                }
            }
        }
        return new ArrayList<>(fetched);
    }

    @Override
    public VfsEntry stat(String path) throws IOException {
        // The root path always bypasses the cache.
        if (path.isEmpty()) return inner.stat(path);
        if (!settings.alwaysCheck()) {
            synchronized (this) {
                Known known = stats.get(path);
                if (known != null && fresh(known.time())) return known.entry();
            }
        }
        VfsEntry entry = inner.stat(path);
        if (!settings.alwaysCheck()) {
            synchronized (this) {
                // A null result for a missing path is cached as well, so within the window stat
                // keeps returning null without asking the inner driver.
                stats.put(path, new Known(entry, clock.getAsLong()));
            }
        }
        return entry;
    }

    /** Liegt der Zeitpunkt noch im Vertrauens-Fenster? */
    private boolean fresh(long time) {
        // Example: with 300 seconds the window is 300000 ms, so a value stored at 1000 is fresh up
        // to 300999. With 0 seconds nothing is ever fresh.
        return clock.getAsLong() - time < settings.seconds() * 1000L;
    }

    @Override
    public InputStream read(String path) throws IOException {
        Copy copy;
        synchronized (this) {
            copy = copies.get(path);
        }
        VfsEntry entry = null;
        if (copy != null && Files.isRegularFile(copy.file)) {
            boolean current;
            // Inside the window the copy is trusted as it is. Otherwise the original is stat'ed,
            // and the copy counts as current only if size and modification time both still match.
            if (!settings.alwaysCheck() && fresh(copy.validated)) {
                current = true;
            } else {
                entry = inner.stat(path);
                current = entry != null && !entry.directory() && entry.size() == copy.size && entry.modified() == copy.modified;
            }
            if (current) {
                synchronized (this) {
                    copy.used = clock.getAsLong();
                    // used always advances for eviction, but validated and the meta file change
                    // only when the original was actually asked.
                    if (entry != null) {
                        copy.validated = copy.used;
                        writeMeta(copy);
                    }
                }
                try {
                    InputStream cached = Files.newInputStream(copy.file);
                    VfsAccess access = VfsAccess.current();
                    if (access != null) access.source("Cache");
                    return cached;
                } catch (IOException ignored) {
                }
            }
            // A copy that is stale, has a vanished file or cannot be opened is discarded before
            // falling back to the original.
            drop(path);
        }
        // The stat from the validation step is reused rather than asked again.
        if (entry == null) entry = inner.stat(path);
        InputStream source = inner.read(path);
        // Directories, unknown entries and files larger than the whole cache limit are passed
        // through without mirroring.
        if (entry == null || entry.directory() || entry.size() > settings.maxBytes()) return source;
        synchronized (this) {
            // Another mirror of this path is already running, so the stream is returned plain.
            if (!filling.add(path)) return source;
        }
        try {
            Files.createDirectories(directory);
            Path temp = directory.resolve(hash(path) + "." + nextTemporary() + ".tmp");
            // From here on the Tee owns the filling mark: its close either releases it or hands it
            // to the background fill.
            return new Tee(source, path, entry, temp);
        } catch (IOException problem) {
            release(path);
            return source;
        }
    }

    private synchronized int nextTemporary() {
        return ++temporary;
    }

    private synchronized void release(String path) {
        filling.remove(path);
    }

    /** Zapft den gerade geöffneten Strom an und spiegelt ihn in eine temporäre Datei mit. */
    private final class Tee extends FilterInputStream {
        private final String path;
        private final VfsEntry entry;
        private final Path temp;
        private OutputStream copy;
        private long written;
        private boolean ended;
        private boolean closed;

        Tee(InputStream in, String path, VfsEntry entry, Path temp) throws IOException {
            super(in);
            this.path = path;
            this.entry = entry;
            this.temp = temp;
            this.copy = Files.newOutputStream(temp);
        }

        @Override
        public int read() throws IOException {
            // Single-byte reads go through the array version, so those bytes are mirrored too.
            byte[] one = new byte[1];
            int count = read(one, 0, 1);
            return count < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int count = in.read(buffer, offset, length);
            // Reaching end of stream is required before the copy may be committed.
            if (count < 0) ended = true;
            else if (copy != null && count > 0) {
                try {
                    copy.write(buffer, offset, count);
                    written += count;
                } catch (IOException problem) {
                    // A failed write to the temporary file stops mirroring, but the caller's read
                    // still succeeds.
                    abandon();
                }
            }
            return count;
        }

        @Override
        public long skip(long count) throws IOException {
            // Skipped bytes would leave a gap in the copy, so the mirror is abandoned, and close
            // then falls back to the background fill.
            if (count > 0) abandon();
            return in.skip(count);
        }

        @Override
        public boolean markSupported() {
            // Marking is refused so that no bytes can be read a second time and written into the
            // copy twice.
            return false;
        }

        private void abandon() {
            if (copy != null) {
                try {
                    copy.close();
                } catch (IOException ignored) {
                }
                copy = null;
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ignored) {
                }
            }
        }

        @Override
        public void close() throws IOException {
            if (closed) return;
            closed = true;
            try {
                in.close();
            } finally {
                // Commits only if the reader reached the end and the byte count equals the stat'ed
                // size. Example: for a 1000-byte file closed after 400 bytes, the temporary file
                // is deleted and the background fill loads all 1000 bytes. In that case the
                // filling mark stays set until the fill finishes.
                if (copy != null && ended && written == entry.size()) {
                    copy.close();
                    copy = null;
                    commit(path, entry, temp);
                    release(path);
                } else {
                    abandon();
                    fillInBackground(path, entry);
                }
            }
        }
    }

    /** Nicht vollständig mitgeschrieben: die ganze Datei im Hintergrund laden und spiegeln. */
    private void fillInBackground(String path, VfsEntry entry) {
        // The thread reads the whole file again from the inner driver into its own temporary file,
        // independent of the closed Tee.
        Thread thread = new Thread(() -> {
            VfsAccess access = traffic == null ? null : traffic.begin(path, entry.size());
            IOException failure = null;
            Path temp = directory.resolve(hash(path) + "." + nextTemporary() + ".tmp");
            try (InputStream in = inner.read(path)) {
                long written = 0;
                try (OutputStream out = Files.newOutputStream(temp)) {
                    byte[] buffer = new byte[65536];
                    int count;
                    while ((count = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, count);
                        written += count;
                        if (access != null) access.advance(count);
                    }
                }
                // A length that differs from the stat'ed size means the original changed or was
                // cut short, so nothing is committed.
                if (written == entry.size()) commit(path, entry, temp);
                else Files.deleteIfExists(temp);
            } catch (IOException problem) {
                failure = problem;
                try {
                    Files.deleteIfExists(temp);
                } catch (IOException ignored) {
                }
            } catch (RuntimeException problem) {
                failure = new IOException(problem.toString());
            } finally {
                // Released in every case, so that the path can be mirrored again later.
                release(path);
                if (access != null) traffic.end(access, failure);
            }
        }, "syn-cache-fill");
        // Daemon thread, so a running fill does not keep the JVM alive.
        thread.setDaemon(true);
        thread.start();
    }

    /** Verschiebt eine vollständig geladene Datei auf ihren festen Namen und hält das Limit ein. */
    private void commit(String path, VfsEntry entry, Path temp) {
        try {
            // The name is the hex SHA-1 of the path plus .bin, so a newer copy of the same path
            // replaces the older file.
            Path file = directory.resolve(hash(path) + ".bin");
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
            Copy copy = new Copy(path, file, entry.size(), entry.modified(), clock.getAsLong());
            synchronized (this) {
                copies.put(path, copy);
                writeMeta(copy);
                // Evicting under the same monitor as the put keeps the map total and the limit
                // consistent.
                evict();
            }
        } catch (IOException problem) {
            try {
                Files.deleteIfExists(temp);
            } catch (IOException ignored) {
            }
        }
    }

    /** Entfernt älteste Kopien, solange der Plattenspeicher über dem Limit liegt. */
    private void evict() {
        // Sums the recorded sizes, not the files on disk. Example: with a limit of 100 and copies
        // of 60 (used at 5) and 50 (used at 9), the total is 110, so only the 60-byte copy is
        // removed.
        long total = copies.values().stream().mapToLong(copy -> copy.size).sum();
        if (total <= settings.maxBytes()) return;
        List<Copy> oldestFirst = new ArrayList<>(copies.values());
        oldestFirst.sort(Comparator.comparingLong(copy -> copy.used));
        for (Copy copy : oldestFirst) {
            if (total <= settings.maxBytes()) break;
            total -= copy.size;
            copies.remove(copy.path);
            remove(copy);
        }
    }

    @Override
    public OutputStream write(String path) throws IOException {
        // Invalidated before opening and again after close, so that anything cached while the
        // write was in progress is discarded too.
        invalidate(path);
        OutputStream out = inner.write(path);
        return new FilterOutputStream(out) {
            @Override
            public void write(byte[] buffer, int offset, int length) throws IOException {
                // Passes the whole array through, instead of FilterOutputStream's default of
                // writing byte by byte.
                this.out.write(buffer, offset, length);
            }

            @Override
            public void close() throws IOException {
                try {
                    super.close();
                } finally {
                    invalidate(path);
                }
            }
        };
    }

    @Override
    public void mkdir(String path) throws IOException {
        try {
            inner.mkdir(path);
        } finally {
            // The invalidation runs even when the inner call throws.
            invalidate(path);
        }
    }

    @Override
    public void delete(String path) throws IOException {
        try {
            inner.delete(path);
        } finally {
            invalidate(path);
        }
    }

    @Override
    public void move(String from, String to) throws IOException {
        try {
            inner.move(from, to);
        } finally {
            invalidate(from);
            invalidate(to);
        }
    }

    /** Verwirft alles zu einem Pfad und darunter, dazu die Liste des übergeordneten Ordners. */
    private synchronized void invalidate(String path) {
        // Example: for "a/b" this removes "a/b" and "a/b/c" but not "a/bc", and it also drops the
        // listing of "a".
        String below = path + "/";
        listings.keySet().removeIf(key -> key.equals(path) || key.startsWith(below));
        listings.remove(VfsDriver.parent(path));
        stats.keySet().removeIf(key -> key.equals(path) || key.startsWith(below));
        for (Copy copy : new ArrayList<>(copies.values())) {
            if (copy.path.equals(path) || copy.path.startsWith(below)) {
                copies.remove(copy.path);
                remove(copy);
            }
        }
    }

    /** Entfernt nur die Kopie einer Datei - Listen und Angaben bleiben. */
    private synchronized void drop(String path) {
        Copy copy = copies.remove(path);
        if (copy != null) remove(copy);
    }

    /**
     * Deletes the content file and its meta file; callers remove the map entry themselves.
     */
    private void remove(Copy copy) {
        try {
            Files.deleteIfExists(copy.file);
            Files.deleteIfExists(meta(copy.file));
        } catch (IOException ignored) {
        }
    }

    /** Umfang der aktuellen Ansicht für die Cache-Leiste. */
    public synchronized Usage usage() {
        return new Usage(copies.size(), copies.values().stream().mapToLong(copy -> copy.size).sum());
    }

    /** Leert den Cache der Ansicht komplett. */
    public synchronized void clear() {
        listings.clear();
        stats.clear();
        for (Copy copy : new ArrayList<>(copies.values())) remove(copy);
        copies.clear();
    }

    @Override
    public Space space() {
        try {
            // Runtime failures of the inner driver are reported as no space information (null).
            return inner.space();
        } catch (RuntimeException problem) {
            return null;
        }
    }

    @Override
    public Space space(String path) {
        try {
            return inner.space(path);
        } catch (RuntimeException problem) {
            return null;
        }
    }

    @Override
    public boolean readOnly() {
        return inner.readOnly();
    }

    @Override
    public Path hostPath(String path) {
        return inner.hostPath(path);
    }

    @Override
    public void close() {
        inner.close();
    }

    /** Liest verbliebene Kopien ein - nur ganze, ordentlich gemeldete Dateien; alles andere ist nach einem Absturz Müll. */
    private void load() {
        // Runs only from the constructor, before the instance is shared, which is why it takes no
        // lock.
        if (!Files.isDirectory(directory)) return;
        try (Stream<Path> files = Files.list(directory)) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                if (name.endsWith(".tmp")) {
                    Files.deleteIfExists(file);
                } else if (name.endsWith(".meta")) {
                    // The content name is derived from the meta name, so "x.meta" pairs with
                    // "x.bin".
                    Path content = directory.resolve(name.substring(0, name.length() - 5) + ".bin");
                    List<String> lines = Files.readAllLines(file, StandardCharsets.UTF_8);
                    // The meta file holds four lines: path, size, modification time and validation
                    // time. If there are fewer lines, the content file is missing, or its size
                    // differs, both files are deleted.
                    if (lines.size() < 4 || !Files.isRegularFile(content) || Files.size(content) != Long.parseLong(lines.get(1))) {
                        Files.deleteIfExists(file);
                        Files.deleteIfExists(content);
                        continue;
                    }
                    // used starts at the stored validation time.
                    copies.put(lines.get(0), new Copy(lines.get(0), content, Long.parseLong(lines.get(1)), Long.parseLong(lines.get(2)), Long.parseLong(lines.get(3))));
                }
            }
        } catch (IOException | RuntimeException problem) {
            // Any failure, such as an unparsable number, discards every entry loaded so far, while
            // the files remain on disk.
            copies.clear();
        }
    }

    private void writeMeta(Copy copy) {
        try {
            Files.write(meta(copy.file), List.of(copy.path, Long.toString(copy.size), Long.toString(copy.modified), Long.toString(copy.validated)), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    private static Path meta(Path content) {
        String name = content.getFileName().toString();
        // Cuts the four characters of ".bin" and appends ".meta".
        return content.resolveSibling(name.substring(0, name.length() - 4) + ".meta");
    }

    private static String hash(String path) {
        try {
            // Produces 40 hex characters, so any path maps to a valid file name.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest(path.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException problem) {
            throw new IllegalStateException(problem);
        }
    }
}
