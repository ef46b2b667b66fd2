/*
 * Presents the running instance to administrators as one virtual tree with up to three top-level
 * folders: the home data directory, the program directory when it can be found, and a mnt folder
 * listing the host's drives. target splits each path into its top-level folder and a remainder and
 * hands the remainder to a LocalDriver for that root. inside adds the rule that these roots and
 * mnt itself are never created, deleted or moved. The drive list comes from a supplier queried on
 * every lookup, while the LocalDriver for each drive root is cached. Static helpers locate the
 * program directory, enumerate host drives and describe a drive.
 */
package de.dn.synapse.vfs.drivers;

import de.dn.synapse.vfs.VfsDriver;
import de.dn.synapse.vfs.VfsEntry;
import de.dn.synapse.vfs.VfsType;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.FileSystems;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * Die Synapse-Instanz von außen – nur für Administratoren. Drei Bäume:
 *
 * <pre>
 * Daten/      das Synapse-Home
 * Programm/   das Programmverzeichnis, sofern es sich ermitteln lässt
 * mnt/        die Laufwerke und Mountpunkte des Rechners
 * </pre>
 *
 * <p>{@code mnt/} selbst, die Laufwerke darunter sowie {@code Daten/} und {@code Programm/} lassen sich nicht anlegen,
 * löschen oder verschieben – nur ihr Inhalt.
 */
public final class SystemDriver implements VfsDriver {

    /**
     * Takes no options; the home comes from the context and the program directory from
     * installation(), which may be null.
     */
    public static final VfsType TYPE = new VfsType("system",
            "Synapse selbst (Daten und Programm; nur Administratoren)",
            List.of(),
            (options, context) -> new SystemDriver(context.home(), installation()));

    /**
     * target, list and stat compare the first path segment against these names exactly, with case.
     */
    static final String DATA = "Daten";
    static final String PROGRAM = "Programm";
    static final String MOUNTS = "mnt";

    /** Datenträgername, an dem {@link #describe(Path)} das eigene Laufwerk erkennt. */
    public static final String OWN_VOLUME = "Synapse";

    private final LocalDriver data;
    private final LocalDriver program;
    private final Supplier<Map<String, Path>> drives;
    /**
     * One LocalDriver per drive root, reused so that two paths on the same drive resolve to the
     * identical instance, which move compares by identity.
     */
    private final Map<Path, LocalDriver> driveDrivers = new ConcurrentHashMap<>();

    /** Mit den echten Laufwerken des Rechners unter {@code mnt/}. */
    public SystemDriver(Path home, Path installation) throws IOException {
        this(home, installation, SystemDriver::hostDrives);
    }

    /**
     * The supplier is queried again on every drive lookup and listing, so changes in the host's
     * drives show up; a null installation hides Programm/.
     */
    public SystemDriver(Path home, Path installation, Supplier<Map<String, Path>> drives) throws IOException {
        this.data = new LocalDriver(home, false);
        this.program = installation == null ? null : new LocalDriver(installation, false);
        this.drives = drives;
    }

    /**
     * Das Programmverzeichnis, abgeleitet vom Ort der eigenen Klasse: liegt sie unter {@code versions/<…>/<…>/}, das
     * Verzeichnis über {@code versions/}, sonst zwei Ebenen über der Klassenquelle; {@code null}, wenn unbekannt.
     */
    static Path installation() {
        // Example: a class source at /opt/syn/versions/a/b/app.jar gives dir b, top a and
        // versionsDir versions, so /opt/syn is returned; for /opt/syn/lib/app.jar top is /opt/syn,
        // returned because its parent is not named versions. A missing parent or any exception
        // yields null.
        try {
            Path jar = Path.of(SystemDriver.class.getProtectionDomain()
                    .getCodeSource().getLocation().toURI());
            Path dir = jar.getParent();
            if (dir == null) {
                return null;
            }
            Path top = dir.getParent();
            Path versionsDir = top == null ? null : top.getParent();
            if (versionsDir == null || versionsDir.getFileName() == null
                    || !versionsDir.getFileName().toString().equals("versions")) {
                return top;
            }
            return versionsDir.getParent();
        } catch (Exception toleratedNoProgramDirectory) {
            return null;
        }
    }

    /** Die echten Laufwerke des Rechners – unter Windows die Laufwerksbuchstaben, sonst die Geräte aus /proc/mounts; notfalls nur "/". */
    public static Map<String, Path> hostDrives() {
        Map<String, Path> found = new LinkedHashMap<>();
        boolean windows = System.getProperty("os.name", "").toLowerCase(java.util.Locale.ROOT).startsWith("win");
        if (windows) {
            // Nur lesbare Laufwerke.
            for (Path root : FileSystems.getDefault().getRootDirectories()) {
                // Example: root "C:\" becomes key "C"; keys are upper-cased, and roots that are
                // not readable directories are skipped.
                String letter = root.toString().replace(":", "").replace("\\", "").replace("/", "");
                if (!letter.isEmpty() && usable(root)) {
                    found.put(letter.toUpperCase(java.util.Locale.ROOT), root);
                }
            }
            return found;
        }
        // Linux/Unix: nur Dateisysteme auf echten Geräten (/dev/…); Pseudo-Dateisysteme wie proc oder sysfs bleiben draußen.
        Path mounts = Path.of("/proc/mounts");
        if (java.nio.file.Files.isReadable(mounts)) {
            try {
                for (String line : java.nio.file.Files.readAllLines(mounts)) {
                    // Each /proc/mounts line holds device, mount point and type separated by
                    // spaces; in the mount point a space is escaped as \040.
                    String[] parts = line.split(" ");
                    if (parts.length >= 3 && parts[0].startsWith("/dev/")) {
                        String where = parts[1].replace("\\040", " ");
                        Path root = Path.of(where);
                        if (usable(root)) {
                            // Mount point /mnt/data becomes key mnt_data and / becomes root;
                            // putIfAbsent keeps the first entry when two mount points map to the
                            // same key.
                            found.putIfAbsent(where.equals("/") ? "root" : where.substring(1).replace('/', '_'), root);
                        }
                    }
                }
            } catch (IOException | RuntimeException mountsNotReadable) {
                // nicht verfügbar – das "/" trägt allein.
            }
        }
        // Also reached when /proc/mounts is unreadable or lists nothing usable; only the
        // non-Windows path has this fallback, so on Windows the map can be empty.
        if (found.isEmpty()) {
            found.put("root", Path.of("/"));
        }
        return found;
    }

    private static boolean usable(Path root) {
        // Any runtime failure while probing counts as not usable.
        try {
            return java.nio.file.Files.isDirectory(root) && java.nio.file.Files.isReadable(root);
        } catch (RuntimeException inaccessible) {
            return false;
        }
    }

    /** Erkennt ein Laufwerk, das Synapse selbst zeigt, an {@code home/}, {@code system/} und {@code dev/}. */
    static boolean isOwnDrive(Path root) {
        // describe uses this only when the file store of the root cannot be read.
        try {
            return java.nio.file.Files.isDirectory(root.resolve("home"))
                    && java.nio.file.Files.isDirectory(root.resolve("system"))
                    && java.nio.file.Files.isDirectory(root.resolve("dev"));
        } catch (RuntimeException unreadable) {
            return false;
        }
    }

    /** Beschreibung eines Laufwerks: Buchstabe oder Pfad, Dateisystemtyp und Name des Datenträgers. */
    public static String describe(Path root) {
        // Matches "C:" or "C:\" to give "Laufwerk C:"; any other root is shown by its path. With a
        // readable file store the file-system type and a non-blank volume name are appended,
        // unless the volume name equals OWN_VOLUME ignoring case, which marks the drive as this
        // tree instead.
        String name = root.toString().matches("[A-Za-z]:\\\\?")
                ? "Laufwerk " + root.toString().substring(0, 2)
                : "Dateisystem " + root;
        try {
            java.nio.file.FileStore store = java.nio.file.Files.getFileStore(root);
            String label = store.name() == null || store.name().isBlank() ? "" : " · " + store.name();
            if (OWN_VOLUME.equalsIgnoreCase(store.name())) {
                return name + " · Synapse selbst (zeigt diesen Baum noch einmal)";
            }
            return name + " · " + store.type() + label;
        } catch (IOException | RuntimeException e) {
            return isOwnDrive(root)
                    ? name + " · Synapse selbst (zeigt diesen Baum noch einmal)"
                    : name;
        }
    }

    private record Target(LocalDriver driver, String path) {
    }

    /**
     * Example: "/mnt/C/Users/x" gives clean "mnt/C/Users/x", top "mnt", rest "C/Users/x", drive
     * "C" and inner "Users/x"; "Daten" alone maps to the data root with an empty path. Bare "mnt",
     * unknown drives, unknown top folders and Programm/ without a program directory all end in
     * NoSuchFileException.
     */
    private Target target(String path) throws IOException {
        String clean = path.startsWith("/") ? path.substring(1) : path;
        String top = clean.contains("/") ? clean.substring(0, clean.indexOf('/')) : clean;
        String rest = clean.contains("/") ? clean.substring(clean.indexOf('/') + 1) : "";
        if (top.equals(DATA)) {
            return new Target(data, rest);
        }
        if (top.equals(PROGRAM) && program != null) {
            return new Target(program, rest);
        }
        if (top.equals(MOUNTS) && !rest.isEmpty()) {
            String drive = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : rest;
            String inner = rest.contains("/") ? rest.substring(rest.indexOf('/') + 1) : "";
            Path root = drives.get().get(drive);
            if (root != null) {
                return new Target(driveDriver(root), inner);
            }
        }
        throw new NoSuchFileException(path);
    }

    private LocalDriver driveDriver(Path root) throws IOException {
        LocalDriver existing = driveDrivers.get(root);
        if (existing != null) {
            return existing;
        }
        LocalDriver created = new LocalDriver(root, false);
        driveDrivers.put(root, created);
        return created;
    }

    /** Der Ordner {@code mnt/} selbst. */
    private static boolean isMounts(String path) {
        String clean = path.startsWith("/") ? path.substring(1) : path;
        return clean.equals(MOUNTS);
    }

    /**
     * Guards every changing operation: bare mnt/ is refused, and an empty remainder means the path
     * names a root itself, refused with a message chosen by whether the path lies under mnt/.
     */
    private Target inside(String path) throws IOException {
        // mnt/ und die Wurzeln von Daten/, Programm/ und den Laufwerken bleiben unverändert, nur ihr Inhalt nicht.
        if (isMounts(path)) {
            throw new IOException("mnt/ zeigt die Laufwerke des Rechners – dort wird nichts angelegt oder gelöscht.");
        }
        Target target = target(path);
        if (target.path().isEmpty()) {
            throw new IOException(isMountsChild(path)
                    ? "Ein Laufwerk des Rechners bleibt, wo es ist – nur sein Inhalt lässt sich ändern."
                    : "Daten/ und Programm/ selbst gehören zu Synapse und bleiben, wo sie sind.");
        }
        return target;
    }

    /** Irgendwo unter {@code mnt/}. */
    private static boolean isMountsChild(String path) {
        String clean = path.startsWith("/") ? path.substring(1) : path;
        return clean.startsWith(MOUNTS + "/");
    }

    @Override
    public List<VfsEntry> list(String path) throws IOException {
        // The root listing is built here with modification time 0; Programm/ appears only when the
        // program directory is known.
        if (path.isEmpty() || path.equals("/")) {
            List<VfsEntry> top = new java.util.ArrayList<>();
            top.add(VfsEntry.directory(DATA, 0));
            if (program != null) {
                top.add(VfsEntry.directory(PROGRAM, 0));
            }
            top.add(VfsEntry.directory(MOUNTS, 0));
            return top;
        }
        if (isMounts(path)) {
            List<VfsEntry> list = new java.util.ArrayList<>();
            // Drive names appear in the order the supplier's map yields them.
            drives.get().keySet().forEach(name -> list.add(VfsEntry.directory(name, 0)));
            return list;
        }
        Target target = target(path);
        return target.driver().list(target.path());
    }

    @Override
    public VfsEntry stat(String path) throws IOException {
        if (path.isEmpty() || path.equals("/")) {
            return VfsEntry.directory("", 0);
        }
        if (isMounts(path)) {
            return VfsEntry.directory(MOUNTS, 0);
        }
        final Target target;
        try {
            target = target(path);
        } catch (NoSuchFileException unknown) {
            return null;
        }
        // A root itself is reported as a directory named after the path's last segment, so "mnt/C"
        // gives "C".
        return target.path().isEmpty()
                ? VfsEntry.directory(path.contains("/") ? path.substring(path.lastIndexOf('/') + 1) : path, 0)
                : target.driver().stat(target.path());
    }

    @Override
    public InputStream read(String path) throws IOException {
        // Reading goes through target alone, so it reaches every path that resolves; only changing
        // operations pass through inside.
        Target target = target(path);
        return target.driver().read(target.path());
    }

    @Override
    public OutputStream write(String path) throws IOException {
        Target target = inside(path);
        return target.driver().write(target.path());
    }

    @Override
    public void mkdir(String path) throws IOException {
        Target target = inside(path);
        target.driver().mkdir(target.path());
    }

    @Override
    public void delete(String path) throws IOException {
        Target target = inside(path);
        target.driver().delete(target.path());
    }

    @Override
    public void move(String from, String to) throws IOException {
        Target source = inside(from);
        Target target = inside(to);
        // Daten/, Programm/ and each drive have their own LocalDriver, so a move across them is
        // refused, while a move within one drive reaches the same cached instance.
        if (source.driver() != target.driver()) {
            throw new IOException("Zwischen verschiedenen Orten in /system geht nur Kopieren, nicht Verschieben.");
        }
        source.driver().move(source.path(), target.path());
    }

    @Override
    public VfsDriver.Space space() {
        // The space of the whole tree is that of the data directory.
        return data.space();
    }

    @Override
    public VfsDriver.Space space(String path) {
        // Unter mnt/ gilt der Platz des jeweiligen Laufwerks.
        try {
            // Under mnt/ the drive's own space is used and an unknown drive gives null; every
            // other path, including Programm/ and bare mnt, reports the data directory's space.
            if (isMountsChild(path)) {
                return target(path).driver().space();
            }
        } catch (IOException | RuntimeException unknownDrive) {
            return null;
        }
        return space();
    }

    @Override
    public Path hostPath(String path) {
        try {
            // Unresolvable paths give null; otherwise the owning LocalDriver maps the remainder to
            // a host path.
            Target target = target(path);
            return target.driver().hostPath(target.path());
        } catch (IOException unknown) {
            return null;
        }
    }
}
