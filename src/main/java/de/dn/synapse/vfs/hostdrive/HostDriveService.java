/*
 * Mounts the Synapse VFS as a drive of the host machine through FUSE while the program runs. The
 * mount point comes from the registry key KEY. obstacle checks that mount point against the
 * platform: a drive letter plus WinFsp on Windows, and elsewhere libfuse 2, /dev/fuse and an
 * existing, empty, absolute folder. run refuses to mount if obstacle reports anything. Otherwise
 * it mounts a SynapseFuse over a VFS view, blocks until the process is asked to stop, and unmounts
 * in a finally block so the drive is released even when the wait ends with an exception.
 */
package de.dn.synapse.vfs.hostdrive;

import de.dn.synapse.api.ProcessContext;
import de.dn.synapse.api.Program;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.drivers.SystemDriver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Der Dienst "laufwerk": zeigt die Laufwerke von Synapse als Laufwerk dieses Rechners – über FUSE
 * (Linux: libfuse 2, Windows: WinFsp). Der Einhängeort steht in {@value #KEY}; leer heißt aus.
 */
public final class HostDriveService implements Program {

    static final String KEY = "system/hostdrive/mountpoint";

    /**
     * Known install locations of the libfuse 2 library; finding any one of them counts as
     * installed, and the list is used only for that existence check.
     */
    private static final List<String> LIBFUSE = List.of("/lib/x86_64-linux-gnu/libfuse.so.2",
            "/usr/lib/x86_64-linux-gnu/libfuse.so.2", "/lib/aarch64-linux-gnu/libfuse.so.2",
            "/usr/lib/aarch64-linux-gnu/libfuse.so.2", "/lib64/libfuse.so.2", "/usr/lib64/libfuse.so.2",
            "/usr/lib/libfuse.so.2", "/usr/local/lib/libfuse.2.dylib", "/usr/local/lib/libfuse.dylib");

    private final Vfs vfs;
    private final Path home;

    public HostDriveService(Vfs vfs, Path home) {
        this.vfs = vfs;
        this.home = home;
    }

    /** Die Vorgabe: unter Windows {@code A:}, sonst aus. */
    public static String defaultMountpoint() {
        return windows() ? "A:" : "";
    }

    /** Warum sich {@code mountpoint} nicht einhängen lässt – oder {@code null}, wenn nichts dagegen spricht. */
    public static String obstacle(String mountpoint) {
        // Null and whitespace-only input both become the empty string, so they get the "no drive"
        // message instead of a NullPointerException.
        String point = mountpoint == null ? "" : mountpoint.trim();
        if (point.isEmpty()) {
            return "kein Laufwerk angegeben";
        }
        if (windows()) {
            // Only one letter followed by a colon passes, e.g. "a:" or "A:"; "A:\" or "AB:" are
            // rejected.
            if (!point.matches("[A-Za-z]:")) {
                return "„" + point + "“ ist kein Laufwerksbuchstabe (z. B. A:)";
            }
            if (winFsp() == null) {
                return "WinFsp ist nicht installiert";
            }
            // An existing root path such as "A:\" means the letter already belongs to a drive, so
            // mounting there would clash.
            if (Files.exists(Path.of(point + "\\"))) {
                return point + " ist schon belegt";
            }
            return null;
        }
        // Windows always returned above, so every other OS goes through the libfuse checks.
        if (LIBFUSE.stream().noneMatch(file -> Files.exists(Path.of(file)))) {
            return "libfuse 2 ist nicht installiert";
        }
        if (!Files.exists(Path.of("/dev/fuse"))) {
            return "/dev/fuse fehlt";
        }
        Path folder = Path.of(point);
        // A relative path is rejected even if it exists relative to the working directory.
        if (!folder.isAbsolute() || !Files.isDirectory(folder)) {
            return "den Ordner " + point + " gibt es nicht";
        }
        // findAny stops at the first entry, so a large folder is not listed in full;
        // try-with-resources closes the directory stream.
        try (var entries = Files.list(folder)) {
            if (entries.findAny().isPresent()) {
                return "der Ordner " + point + " ist nicht leer";
            }
        } catch (IOException e) {
            return "der Ordner " + point + " ist nicht lesbar";
        }
        return null;
    }

    @Override
    public void run(ProcessContext context) throws Exception {
        // An empty setting here just logs and ends the program normally, whereas obstacle would
        // report it as a problem.
        String point = context.registry().getString(KEY, "").trim();
        if (point.isEmpty()) {
            context.log("Kein Laufwerk eingestellt (" + KEY + ") – nichts zu tun.");
            return;
        }
        String obstacle = obstacle(point);
        if (obstacle != null) {
            // Any obstacle aborts the program with the human-readable reason, e.g. "Laufwerk A:
            // nicht eingehängt: A: ist schon belegt."
            throw new IOException("Laufwerk " + point + " nicht eingehängt: " + obstacle + ".");
        }
        if (windows()) {
            // winFsp is non-null here because obstacle already returned null; the found DLL goes
            // into the same system property that winFsp reads first.
            System.setProperty("jnr-fuse.windows.libpath", winFsp().toString());
        }
        // Scratch directory under the home folder, created if missing and handed to SynapseFuse.
        Path temp = home.resolve("cache").resolve("hostdrive");
        Files.createDirectories(temp);
        SynapseFuse fuse = new SynapseFuse(vfs.as("Laufwerk des Rechners"), temp);
        // The volume name lets /system/mnt recognise this drive as Synapse itself.
        String[] options = windows()
                ? new String[]{"-o", "volname=" + SystemDriver.OWN_VOLUME + ",uid=-1,gid=-1"}
                : new String[]{"-o", "fsname=" + SystemDriver.OWN_VOLUME};
        // jnr-fuse's mount takes the mount point, a blocking flag and a debug flag; with blocking
        // off, this thread goes on to wait for the stop request.
        fuse.mount(Path.of(point), false, false, options);
        context.log("Eingehängt als " + point);
        try {
            context.awaitStop();
        } finally {
            // Open handles are closed first, then the mount is removed; the log line appears only
            // if both return without throwing.
            fuse.closeAll();
            fuse.umount();
            context.log("Ausgehängt: " + point);
        }
    }

    private static boolean windows() {
        // Detection by os.name prefix, e.g. "Windows 11" lower-cases to "windows 11" and counts; a
        // missing property yields "" and counts as not Windows.
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("win");
    }

    /** Die WinFsp-Bibliothek, oder {@code null}. */
    private static Path winFsp() {
        // An explicitly set property wins only if it names an existing file; a set but nonexistent
        // path is ignored and the standard locations are tried.
        String set = System.getProperty("jnr-fuse.windows.libpath", "");
        if (!set.isBlank() && Files.exists(Path.of(set))) {
            return Path.of(set);
        }
        // ProgramFiles(x86) is tried before ProgramFiles, either may be unset (null), and only the
        // x64 DLL name is looked for.
        for (String base : new String[]{System.getenv("ProgramFiles(x86)"), System.getenv("ProgramFiles")}) {
            if (base != null) {
                Path dll = Path.of(base, "WinFsp", "bin", "winfsp-x64.dll");
                if (Files.exists(dll)) {
                    return dll;
                }
            }
        }
        return null;
    }
}
