/*
 * Mounts a FAT file system found in a disk image file, either the whole image or one partition of
 * it, and serves listing, reading, writing, creating, deleting and moving through the VfsDriver
 * methods. Every operation goes through the synchronized run method. It opens the image lazily on
 * first use, hands the opened Volume to a lambda and turns any failure into an ImageException with
 * a readable German message. Paths are slash-separated relative names, with the empty string as
 * the root, and are resolved segment by segment from the FAT root. Mutating operations flush the
 * file system after each change. Input and output streams stay bound to the Volume they were
 * created on, so once close drops that Volume every further stream call fails.
 */
package de.dn.synapse.vfs.drivers;

import de.dn.synapse.vfs.VfsDriver;
import de.dn.synapse.vfs.VfsEntry;
import de.dn.synapse.vfs.VfsType;
import de.dn.synapse.vfs.image.DiskImage;
import de.dn.synapse.vfs.image.FatBlockDevice;
import de.dn.synapse.vfs.image.FatFlush;
import de.dn.synapse.vfs.image.FileSystemProbe;
import de.dn.synapse.vfs.image.ImageException;
import de.dn.synapse.vfs.image.Partition;
import de.dn.synapse.vfs.image.PartitionTable;
import de.waldheinz.fs.FsDirectoryEntry;
import de.waldheinz.fs.ReadOnlyException;
import de.waldheinz.fs.fat.FatFile;
import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatLfnDirectory;
import de.waldheinz.fs.fat.FatLfnDirectoryEntry;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringJoiner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Bindet ein <b>Disk-Image</b> (RAW, QCOW2, VHD) als Laufwerk ein. Gelesen und
 * beschrieben wird das FAT-Dateisystem (FAT12/16/32) des Images bzw. einer
 * seiner Partitionen über de.waldheinz.fs.fat; "readOnly=true" bindet das Image
 * schreibgeschützt ein.
 */
public final class ImageDriver implements VfsDriver {

    /**
     * Registers the driver under the type name "image". The factory requires the file option,
     * defaults format to auto and readOnly to false, and turns a missing or blank partition into
     * 0. Because Boolean.parseBoolean is used, every readOnly value other than a case-insensitive
     * "true" means writable.
     */
    public static final VfsType TYPE = new VfsType("image",
            "Disk-Image (RAW, QCOW2, VHD)", List.of(
                    VfsType.Option.of("file", "Image-Datei (Pfad auf diesem Rechner)"),
                    VfsType.Option.of("format", "Format (auto, raw, qcow2, vhd)", "auto"),
                    VfsType.Option.of("partition", "Partition (1, 2, …; leer = erste mit FAT-Dateisystem)"),
                    VfsType.Option.of("readOnly", "Schreibgeschützt (true/false)", "false")),
            (options, context) -> new ImageDriver(
                    VfsType.required(options, "file", "Image-Datei"),
                    VfsType.option(options, "format", "auto"),
                    partitionOption(options.get("partition")),
                    Boolean.parseBoolean(VfsType.option(options, "readOnly", "false"))));

    private static final Logger log = LoggerFactory.getLogger(ImageDriver.class);

    /**
     * Formats the constructor accepts after trimming and lowercasing; the accepted value is passed
     * unchanged to DiskImage.open.
     */
    private static final Set<String> FORMATS = Set.of("auto", "raw", "qcow2", "vhd", "vpc");

    /** Die eine Grenze, die der Text immer nennt, wenn etwas nicht lesbar ist. */
    private static final String ONLY_FAT = "Bisher wird nur FAT12/16/32 unterstützt.";

    /** FAT speichert Dateigrößen in 32 Bit; größere Dateien gibt es dort nicht. */
    private static final long MAX_FILE_SIZE = 0xffffffffL;

    /**
     * Size of the FileOutput buffer: bytes reach the FAT file only in chunks of up to 64 KiB, or
     * on close.
     */
    private static final int WRITE_BUFFER = 64 * 1024;

    /** Das geöffnete Dateisystem samt seiner Image-Datei. */
    private static final class Volume {
        final DiskImage image;
        final FatFileSystem fat;
        /**
         * Effective write protection, taken from the opened image rather than from the configured
         * flag; requireWritable and close consult this value.
         */
        final boolean readOnly;
        final String description;

        Volume(DiskImage image, FatFileSystem fat, boolean readOnly, String description) {
            this.image = image;
            this.fat = fat;
            this.readOnly = readOnly;
            this.description = description;
        }
    }

    /**
     * Unit of work that run executes with the currently mounted Volume while holding the driver's
     * lock.
     */
    private interface Action<T> {
        T run(Volume volume) throws IOException;
    }

    private final Path file;
    private final String format;
    private final int partition;
    private final boolean readOnly;

    /**
     * Opened lazily by volume() on the first operation and set back to null by close; streams
     * compare their owner against this field.
     */
    private Volume volume;
    /**
     * Once set, volume() refuses to open the image again, so the driver cannot be reused after
     * close.
     */
    private boolean closed;

    /**
     * Only validates and normalizes the settings; the image file is not touched until the first
     * operation. A relative path is resolved against the working directory, and " QCOW2 " becomes
     * "qcow2". A negative partition is rejected, while 0 stands for automatic choice.
     */
    public ImageDriver(String file, String format, int partition, boolean readOnly) throws IOException {
        try {
            this.file = Path.of(file).toAbsolutePath().normalize();
        } catch (InvalidPathException ex) {
            throw new IOException("Ungültiger Pfad der Image-Datei: " + file);
        }
        this.format = format.trim().toLowerCase(Locale.ROOT);
        if (!FORMATS.contains(this.format)) {
            throw new IOException("Unbekanntes Image-Format: " + format
                    + " (möglich: auto, raw, qcow2, vhd)");
        }
        if (partition < 0) {
            throw new IOException("Ungültige Partitionsnummer: " + partition);
        }
        this.partition = partition;
        this.readOnly = readOnly;
    }

    /**
     * Null or blank yields 0, meaning the first partition with FAT. Negative numbers pass here and
     * are rejected by the constructor, and non-numeric text ends in an IOException.
     */
    private static int partitionOption(String value) throws IOException {
        if (value == null || value.isBlank()) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            throw new IOException("Ungültige Partitionsnummer: " + value.trim());
        }
    }

    // =========================================================================
    // Lesen
    // =========================================================================

    @Override
    public List<VfsEntry> list(String path) throws IOException {
        return run(v -> {
            FatLfnDirectory directory = directory(v, path);
            // A null directory means the path is missing or leads to a file; looking up the entry
            // tells the two cases apart for the message.
            if (directory == null) {
                throw new ImageException((entry(v, path) == null ? "Ordner nicht gefunden: "
                        : "Kein Ordner: ") + path);
            }
            List<VfsEntry> result = new ArrayList<>();
            // children filters out the dot entries, so only real contents are reported.
            for (FatLfnDirectoryEntry entry : children(directory)) {
                result.add(toEntry(entry));
            }
            return result;
        });
    }

    @Override
    public VfsEntry stat(String path) throws IOException {
        return run(v -> {
            // The root has no directory entry of its own, so it is reported as a nameless
            // directory with time 0.
            if (path.isEmpty()) {
                return VfsEntry.directory("", 0);
            }
            FatLfnDirectoryEntry entry = entry(v, path);
            // A missing path yields null rather than an exception.
            return entry == null ? null : toEntry(entry);
        });
    }

    @Override
    public InputStream read(String path) throws IOException {
        return run(v -> {
            // The root is never a file, so an empty path goes straight to the not-found error, as
            // a directory path does.
            FatLfnDirectoryEntry entry = path.isEmpty() ? null : entry(v, path);
            if (entry == null || !entry.isFile()) {
                throw new ImageException("Datei nicht gefunden: " + path);
            }
            // The stream reads lazily and keeps the Volume it was made on, so it fails once the
            // driver is closed.
            return new FileInput(v, entry.getFile());
        });
    }

    // =========================================================================
    // Schreiben
    // =========================================================================

    @Override
    public OutputStream write(String path) throws IOException {
        return run(v -> {
            // Write protection is checked first, so nothing is created on a protected image.
            requireWritable(v);
            if (path.isEmpty()) {
                throw new ImageException("Das Laufwerk selbst ist ein Ordner, keine Datei.");
            }
            String name = VfsDriver.name(path);
            checkName(name);
            // Missing parent folders are created on the way, and each new name is checked by
            // checkName.
            FatLfnDirectory parent = makeDirectories(v, VfsDriver.parent(path));
            FatLfnDirectoryEntry entry = parent.getEntry(name);
            if (entry == null) {
                entry = parent.addFile(name);
            } else if (entry.isDirectory()) {
                throw new ImageException("Ist ein Ordner: " + path);
            } else {
                // Ersetzen heißt sofort von vorn beginnen – die alte Länge bliebe stehen
                entry.getFile().setLength(0);
            }
            // The new or truncated entry is flushed before the stream is handed out, so it exists
            // in the image even if nothing is ever written.
            sync(v);
            return new FileOutput(v, entry);
        });
    }

    @Override
    public void mkdir(String path) throws IOException {
        run(v -> {
            requireWritable(v);
            // An already existing folder is no error, but a file standing in the path makes
            // makeDirectories fail.
            makeDirectories(v, path);
            sync(v);
            return null;
        });
    }

    @Override
    public void delete(String path) throws IOException {
        run(v -> {
            requireWritable(v);
            if (path.isEmpty()) {
                throw new ImageException("Das Laufwerk selbst kann nicht gelöscht werden.");
            }
            // Deleting a missing path succeeds silently; a directory is removed together with its
            // whole contents.
            FatLfnDirectoryEntry entry = entry(v, path);
            if (entry != null) {
                remove(directory(v, VfsDriver.parent(path)), entry);
                sync(v);
            }
            return null;
        });
    }

    @Override
    public void move(String from, String to) throws IOException {
        run(v -> {
            requireWritable(v);
            if (from.isEmpty() || to.isEmpty()) {
                throw new ImageException("Das Laufwerk selbst kann nicht verschoben oder ersetzt werden.");
            }
            // Identical paths are a no-op, whereas paths that differ only in case fall through to
            // the rename below.
            if (from.equals(to)) {
                return null;
            }
            FatLfnDirectoryEntry source = entry(v, from);
            if (source == null) {
                throw new ImageException("Nicht gefunden: " + from);
            }
            // Example: moving folder a to a/b or A/b is refused because the lowercased target
            // starts with "a/"; moving a to A is allowed since it only changes the case.
            if (source.isDirectory() && !to.equalsIgnoreCase(from)
                    && to.toLowerCase(Locale.ROOT).startsWith(from.toLowerCase(Locale.ROOT) + "/")) {
                throw new ImageException("Ein Ordner kann nicht in sich selbst verschoben werden.");
            }
            String name = VfsDriver.name(to);
            checkName(name);
            // The source parent exists because the source entry was found in it; target parents
            // are created as needed.
            FatLfnDirectory sourceParent = directory(v, VfsDriver.parent(from));
            FatLfnDirectory targetParent = makeDirectories(v, VfsDriver.parent(to));
            FatLfnDirectoryEntry existing = targetParent.getEntry(name);
            if (existing == source) {
                // nur die Groß- und Kleinschreibung ändert sich (b.txt → B.txt):
                // der Umweg über einen Zwischennamen setzt den neuen Namen
                source.moveTo(sourceParent, "~sy" + Long.toHexString(System.nanoTime()) + ".tmp");
                source.moveTo(sourceParent, name);
            } else {
                if (existing != null) {
                    // Only a file may replace a file; when the target exists and either side is a
                    // folder, the move is refused.
                    if (existing.isDirectory() || source.isDirectory()) {
                        throw new ImageException("Das Ziel existiert bereits: " + to);
                    }
                    remove(targetParent, existing); // eine Datei wird über die alte hinweg verschoben
                }
                // Within the same parent a folder is simply renamed by moveTo; across parents its
                // contents are moved one by one.
                if (source.isDirectory() && sourceParent != targetParent) {
                    // Ordner in einen anderen Elternordner: Ziel neu anlegen,
                    // Inhalt Eintrag für Eintrag umsetzen
                    moveDirectory(sourceParent, source, targetParent, name);
                } else {
                    source.moveTo(targetParent, name);
                }
            }
            sync(v);
            return null;
        });
    }

    // =========================================================================
    // Lebenszyklus
    // =========================================================================

    @Override
    public synchronized boolean readOnly() {
        // Asking for the write state opens the image if it is not yet open, so the answer reflects
        // the image's real write protection. After close, or when opening fails, the configured
        // flag is returned.
        try {
            return closed ? readOnly : volume().readOnly;
        } catch (IOException | RuntimeException ex) {
            return readOnly; // ohne geöffnetes Image gilt die Einstellung
        }
    }

    /** Kurzbeschreibung des eingebundenen Images: Format, Partition, FAT-Typ. */
    public String describe() throws IOException {
        // Opens the image if needed. The text joins the image format, then either "Partition n
        // (scheme)" or "ohne Partitionstabelle", then the FAT type, plus ", schreibgeschützt" when
        // the image is protected.
        return run(v -> v.description);
    }

    /** Schreibt offene Änderungen in die Image-Datei und schließt sie. */
    @Override
    public synchronized void close() {
        // The closed flag and the null volume are set first, so later operations and open streams
        // fail no matter how flushing below turns out.
        closed = true;
        Volume v = volume;
        volume = null;
        if (v == null) {
            return;
        }
        try {
            // A write-protected volume has nothing to write back; flush failures are only logged
            // so that the image is still closed below.
            if (!v.readOnly) {
                FatFlush.flush(v.fat);
            }
        } catch (IOException | RuntimeException ex) {
            log.warn("Image {}: letzte Änderungen konnten nicht geschrieben werden: {}", file, ex.toString());
        }
        try {
            v.image.flush();
            v.image.close();
        } catch (IOException ex) {
            log.warn("Image {} konnte nicht sauber geschlossen werden: {}", file, ex.toString());
        }
    }

    // =========================================================================
    // interne Helfer
    // =========================================================================

    private Volume volume() throws IOException {
        if (closed) {
            throw new ImageException("Das Laufwerk wurde geschlossen.");
        }
        // The first successful call opens and caches the Volume; if opening fails, nothing is
        // cached and the next call tries again.
        if (volume == null) {
            volume = open();
        }
        return volume;
    }

    private Volume open() throws IOException {
        DiskImage image = DiskImage.open(file, format, readOnly);
        try {
            List<Partition> partitions = PartitionTable.read(image);

            // Defaults treat the whole image as the file system's extent.
            long offset = 0;
            long length = image.size();
            String where = "ohne Partitionstabelle";
            // Negative numbers are rejected, so this case is partition 0 on an image without
            // partition entries. A requested partition on such an image reaches choose, which
            // reports that it does not exist.
            if (partition <= 0 && partitions.isEmpty()) {
                // keine Tabelle: das Image ist ein reines Dateisystem-Image
                String detected = FileSystemProbe.detect(image, 0, length);
                requireFat(detected, "Das Image");
            } else {
                Partition chosen = choose(image, partitions);
                offset = chosen.offset();
                length = chosen.length();
                where = "Partition " + chosen.number() + " (" + chosen.scheme() + ")";
            }

            // schreibgeschützt, wenn das Image selbst nicht beschrieben werden kann
            boolean writeProtected = image.readOnly();
            FatFileSystem fat;
            try {
                // The block device is limited to the chosen offset and length and is
                // write-protected exactly when the image is.
                fat = FatFileSystem.read(
                        new FatBlockDevice(image, offset, length, writeProtected), writeProtected);
            } catch (ImageException ex) {
                // An ImageException already carries a readable message and is passed on unchanged;
                // every other failure is reported as a possibly damaged file system.
                throw ex;
            } catch (IOException | RuntimeException ex) {
                throw new ImageException("Das FAT-Dateisystem im Image lässt sich nicht lesen "
                        + "(beschädigt?): " + ex.getMessage(), ex);
            }

            String description = image.format() + ", " + where + ", " + fat.getFatType()
                    + (writeProtected ? ", schreibgeschützt" : "");
            // The mount was requested as writable but the image is protected, so the warning logs
            // the reason the image gives through writeBlocker.
            if (writeProtected && !readOnly) {
                log.warn("Image {} ({}) wird nur lesend eingebunden: {}",
                        file, description, image.writeBlocker());
            } else {
                log.info("Image {} eingebunden: {}", file, description);
            }
            return new Volume(image, fat, writeProtected, description);
        } catch (IOException | RuntimeException ex) {
            // On any failure the image is closed again before the original exception is rethrown;
            // a failure of that close is swallowed.
            try {
                image.close();
            } catch (IOException ignore) {
                // der ursprüngliche Fehler wiegt schwerer
            }
            throw ex;
        }
    }

    /**
     * Walks the partitions in table order and probes each one. A requested number returns that
     * partition if it holds FAT and fails otherwise; with partition 0 the first FAT partition
     * wins. Example: partition 1 holds another file system and partition 2 holds FAT; partition 0
     * yields partition 2, while partition 3 fails and lists both partitions with their probe
     * results.
     */
    private Partition choose(DiskImage image, List<Partition> partitions) throws IOException {
        if (partitions.isEmpty()) {
            throw new ImageException("Das Image hat keine Partitionstabelle, also auch keine Partition "
                    + partition + ". (Das Feld „Partition\u201c leer lassen.)");
        }
        StringJoiner found = new StringJoiner(", ");
        for (Partition candidate : partitions) {
            String detected = FileSystemProbe.detect(image, candidate.offset(), candidate.length());
            if (partition == candidate.number()) {
                requireFat(detected, "Die Partition " + partition);
                return candidate;
            }
            if (partition == 0 && "FAT".equals(detected)) {
                return candidate;
            }
            // Each passed-over partition is recorded with its probe result, or with "unbekannt"
            // when nothing was recognized.
            found.add(candidate.number() + ": " + (detected == null ? "unbekannt" : detected));
        }
        if (partition > 0) {
            throw new ImageException("Die Partition " + partition + " gibt es in diesem Image nicht "
                    + "(vorhanden: " + found + ").");
        }
        throw new ImageException("Keine Partition des Images enthält ein FAT-Dateisystem "
                + "(gefunden: " + found + "). " + ONLY_FAT);
    }

    /**
     * detected is the probe result: null means nothing was recognized, and any name other than FAT
     * is quoted in the error.
     */
    private static void requireFat(String detected, String what) throws IOException {
        if (detected == null) {
            throw new ImageException(what + " enthält kein bekanntes Dateisystem. " + ONLY_FAT);
        }
        if (!"FAT".equals(detected)) {
            throw new ImageException(what + " enthält das Dateisystem " + detected + ". " + ONLY_FAT);
        }
    }

    /** Jede Dateisystem-Arbeit: bekannte Grenzen nennen, Rätselhaftes verständlich ummanteln. */
    private synchronized <T> T run(Action<T> action) throws IOException {
        try {
            return action.run(volume());
        } catch (IOException | RuntimeException ex) {
            // Every exception, including RuntimeException from the FAT library, leaves as an
            // IOException via readable.
            throw readable(ex);
        }
    }

    /** Für die Ströme: nur solange ihr Volume noch das eingebundene ist. */
    private synchronized <T> T run(Volume owner, Action<T> action) throws IOException {
        // After close this field is null, so a stream created earlier fails here instead of
        // touching a closed image.
        if (owner != volume) {
            throw new ImageException("Das Laufwerk wurde geschlossen.");
        }
        return run(action);
    }

    /**
     * Translates library errors by type and by message text into German messages and keeps the
     * cause. String.valueOf turns a missing message into "null", so the text checks cannot fail on
     * null. ImageException passes unchanged, and ReadOnlyException is checked before any text.
     */
    private static IOException readable(Exception ex) {
        if (ex instanceof ImageException) {
            return (ImageException) ex;
        }
        String message = String.valueOf(ex.getMessage());
        if (ex instanceof ReadOnlyException) {
            return new ImageException("Die Datei oder der Ordner ist schreibgeschützt.", ex);
        }
        if (message.startsWith("FAT Full")) {
            return new ImageException("Auf dem Laufwerk im Image ist kein Platz mehr.", ex);
        }
        if (message.contains("directory is full") || message.contains("directory would grow")) {
            return new ImageException("Der Ordner kann keine weiteren Einträge aufnehmen.", ex);
        }
        if (message.contains("could not generate short name")) {
            return new ImageException("Für diesen Namen lässt sich kein FAT-Kurzname bilden.", ex);
        }
        return new ImageException("Fehler beim Zugriff auf das Dateisystem im Image: " + message, ex);
    }

    private static void requireWritable(Volume v) throws IOException {
        if (v.readOnly) {
            throw VfsDriver.readOnlyError();
        }
    }

    private static void sync(Volume v) throws IOException {
        // Writes the FAT state back after each change rather than waiting for close.
        FatFlush.flush(v.fat);
    }

    /** Der Ordner zu einem Pfad; null, wenn ein Teil fehlt oder kein Ordner ist. */
    private static FatLfnDirectory directory(Volume v, String path) throws IOException {
        // Example: "a/b" looks up a in the root and then b inside a; if either is missing or is a
        // file, the result is null.
        FatLfnDirectory directory = v.fat.getRoot();
        if (path.isEmpty()) {
            return directory;
        }
        for (String name : path.split("/")) {
            FatLfnDirectoryEntry entry = directory.getEntry(name);
            if (entry == null || !entry.isDirectory()) {
                return null;
            }
            directory = entry.getDirectory();
        }
        return directory;
    }

    private static FatLfnDirectoryEntry entry(Volume v, String path) throws IOException {
        // The parent folder is resolved first; the result is null when the parent is missing, and
        // otherwise whatever the parent holds under the last name.
        FatLfnDirectory parent = directory(v, VfsDriver.parent(path));
        return parent == null ? null : parent.getEntry(VfsDriver.name(path));
    }

    /** Legt fehlende Ordner an – und scheitert an Dateien, die im Weg stehen. */
    private static FatLfnDirectory makeDirectories(Volume v, String path) throws IOException {
        // Unlike directory, missing segments are created here, each new name is validated by
        // checkName first, and existing folders are reused.
        FatLfnDirectory directory = v.fat.getRoot();
        if (path.isEmpty()) {
            return directory;
        }
        for (String name : path.split("/")) {
            FatLfnDirectoryEntry entry = directory.getEntry(name);
            if (entry == null) {
                checkName(name);
                entry = directory.addDirectory(name);
            } else if (!entry.isDirectory()) {
                throw new ImageException("Kein Ordner: " + name);
            }
            directory = entry.getDirectory();
        }
        return directory;
    }

    /** Die Einträge ohne "." und "..". */
    private static List<FatLfnDirectoryEntry> children(FatLfnDirectory directory) {
        // Collected into a new list, which remove and moveDirectory iterate while they change the
        // directory itself.
        List<FatLfnDirectoryEntry> result = new ArrayList<>();
        for (FsDirectoryEntry entry : directory) {
            String name = entry.getName();
            if (!name.equals(".") && !name.equals("..")) {
                result.add((FatLfnDirectoryEntry) entry);
            }
        }
        return result;
    }

    private static VfsEntry toEntry(FatLfnDirectoryEntry entry) throws IOException {
        return entry.isDirectory()
                ? VfsEntry.directory(entry.getName(), entry.getLastModified())
                : VfsEntry.file(entry.getName(), entry.getFile().getLength(), entry.getLastModified());
    }

    /**
     * Depth first: a folder's contents are removed before the folder's own entry, down to any
     * nesting depth.
     */
    private static void remove(FatLfnDirectory parent, FatLfnDirectoryEntry entry) throws IOException {
        if (entry.isDirectory()) {
            FatLfnDirectory directory = entry.getDirectory();
            for (FatLfnDirectoryEntry child : children(directory)) {
                remove(directory, child);
            }
        }
        parent.remove(entry.getName());
    }

    /**
     * Verschiebt einen Ordner in einen anderen Elternordner: das Ziel wird neu
     * angelegt, die Kinder wandern einzeln hinein, der leere Ursprungsordner
     * wird danach entfernt.
     */
    private static void moveDirectory(FatLfnDirectory sourceParent, FatLfnDirectoryEntry source,
            FatLfnDirectory targetParent, String name) throws IOException {
        // The new folder is created first, so if it cannot be created the method stops before any
        // child has moved. Subfolders recurse with their own folder as the source parent, and
        // files keep their names.
        FatLfnDirectoryEntry created = targetParent.addDirectory(name);
        FatLfnDirectory target = created.getDirectory();
        FatLfnDirectory directory = source.getDirectory();
        for (FatLfnDirectoryEntry child : children(directory)) {
            if (child.isDirectory()) {
                moveDirectory(directory, child, target, child.getName());
            } else {
                child.moveTo(target, child.getName());
            }
        }
        // The new folder takes over the source's modification time; only then is the emptied
        // source entry removed.
        created.setLastModified(source.getLastModified());
        sourceParent.remove(source.getName());
    }

    /** Prüft, ob ein Name auf einem FAT-Laufwerk erlaubt ist. */
    private static void checkName(String name) throws IOException {
        // Example: "a.txt" passes, while "a.", " a", "x:y" and a name containing a tab are
        // refused; the 255 limit counts chars.
        boolean valid = !name.isEmpty() && name.length() <= 255
                && !name.equals(".") && !name.equals("..")
                && name.equals(name.trim()) && !name.endsWith(".");
        // The loop stops at the first forbidden character.
        for (int i = 0; valid && i < name.length(); i++) {
            char c = name.charAt(i);
            valid = c >= 0x20 && "\\/:*?\"<>|".indexOf(c) < 0;
        }
        if (!valid) {
            throw new ImageException("Dieser Name ist auf einem FAT-Laufwerk nicht möglich: " + name);
        }
    }

    // =========================================================================
    // Lese- und Schreib-Ströme auf der FAT-Datei
    // =========================================================================

    private final class FileInput extends InputStream {
        private final Volume owner;
        private final FatFile source;
        /**
         * Read offset into the file; the stream only moves forward.
         */
        private long position;

        FileInput(Volume owner, FatFile source) {
            this.owner = owner;
            this.source = source;
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            // Masking with 0xff turns the signed byte into 0 to 255, which keeps -1 free for end
            // of stream.
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // A zero-length read returns 0 without taking the lock, as the InputStream contract
            // asks.
            if (length == 0) {
                return 0;
            }
            return run(owner, v -> {
                // The length is read again on every call. Example: with length 10, position 8 and
                // a request of 4, count is 2, and the next call returns -1.
                long remaining = source.getLength() - position;
                if (remaining <= 0) {
                    return -1;
                }
                // The cast cannot overflow, since the minimum is at most the int length.
                int count = (int) Math.min(length, remaining);
                source.read(position, ByteBuffer.wrap(buffer, offset, count));
                position += count;
                return count;
            });
        }

        @Override
        public long skip(long count) throws IOException {
            return run(owner, v -> {
                // Clamped to the bytes left, so a negative count skips nothing.
                long skipped = Math.max(0, Math.min(count, source.getLength() - position));
                position += skipped;
                return skipped;
            });
        }

        @Override
        public int available() throws IOException {
            // Clamped to Integer.MAX_VALUE because the remaining size is a long.
            return run(owner, v -> (int) Math.max(0, Math.min(Integer.MAX_VALUE,
                    source.getLength() - position)));
        }
    }

    private final class FileOutput extends OutputStream {
        private final Volume owner;
        private final FatLfnDirectoryEntry entry;
        private final byte[] buffer = new byte[WRITE_BUFFER];
        private int buffered;
        /**
         * File offset for the next drain; the file was new or truncated when the stream was made,
         * so writing starts at 0.
         */
        private long position;
        /**
         * Set by the first close; after that, writes fail and further closes return at once.
         */
        private boolean done;

        FileOutput(Volume owner, FatLfnDirectoryEntry entry) {
            this.owner = owner;
            this.entry = entry;
        }

        @Override
        public void write(int value) throws IOException {
            write(new byte[] { (byte) value }, 0, 1);
        }

        @Override
        public void write(byte[] data, int offset, int length) throws IOException {
            if (done) {
                throw new ImageException("Die Datei ist bereits geschlossen.");
            }
            while (length > 0) {
                // The buffer is drained only when it is full and more data follows, so a write
                // that exactly fills it stays buffered. Example: 100 KiB in one call drains 64 KiB
                // once and keeps 36 KiB until the next fill or close.
                if (buffered == buffer.length) {
                    drain();
                }
                int count = Math.min(length, buffer.length - buffered);
                System.arraycopy(data, offset, buffer, buffered, count);
                buffered += count;
                offset += count;
                length -= count;
            }
        }

        private void drain() throws IOException {
            if (buffered == 0) {
                return;
            }
            run(owner, v -> {
                // Checked before writing. Example: at position 0xffff0000 a full 64 KiB buffer
                // would end at 0x100000000, one byte past the limit, and is refused.
                if (position + buffered > MAX_FILE_SIZE) {
                    throw new ImageException("Die Datei ist zu groß: FAT speichert höchstens 4 GB pro Datei.");
                }
                // position and buffered change only after the write succeeds.
                entry.getFile().write(position, ByteBuffer.wrap(buffer, 0, buffered));
                position += buffered;
                buffered = 0;
                return null;
            });
        }

        @Override
        public void close() throws IOException {
            if (done) {
                return;
            }
            // done is set before draining, so a second close does not retry a drain that failed.
            done = true;
            try {
                drain();
            } finally {
                run(owner, v -> {
                    entry.setLastModified(System.currentTimeMillis());
                    sync(v);
                    return null;
                });
            }
        }
    }
}
