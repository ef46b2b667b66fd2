package de.dn.synapse.shell;

import de.dn.synapse.vfs.Vfs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Der Kommandozeilenverlauf als Textdatei im VFS, im Heimatordner des
 * Nutzers ({@code ~/.synapse_history}).
 *
 * <p>Eine Zeile, die der letzten gleicht, wird nicht erneut angehängt;
 * Eingaben mit führendem Leerraum oder Zeilenumbrüchen werden nicht
 * aufgenommen. Beim Schreiben bleiben nur die jüngsten {@value #KEEP} Zeilen.
 *
 * <p>Jedes Anhängen liest die Datei neu ein und schreibt sie ganz zurück,
 * unter einer Sperre je Datei. Gelesen werden höchstens {@value #MAX_BYTES} Bytes.
 */
public final class ShellHistory {

    /** Wie viele Zeilen beim Schreiben erhalten bleiben. */
    public static final int KEEP = 1000;

    /** Der Name der Verlaufsdatei im Heimatordner des Nutzers. */
    public static final String FILE = ".synapse_history";

    /** Die Kappung beim Einlesen der Datei. */
    private static final long MAX_BYTES = 1 << 20;

    /** Eine Sperre je Verlaufsdatei, damit gleichzeitige Sitzungen sich nicht überschreiben. */
    private static final Map<String, Object> LOCKS = new ConcurrentHashMap<>();

    private final Vfs vfs;
    private final String path;

    /** Der Verlauf des Nutzers in seinem Heimatordner. */
    public ShellHistory(Vfs vfs, String user) {
        this.vfs = vfs;
        // Every user has exactly one history path, and it also serves as the lock key.
        this.path = Vfs.child(Vfs.home(user), FILE);
    }

    /** Wohin der Verlauf geschrieben wird. */
    public String path() {
        return path;
    }

    /**
     * Der Verlauf, wie er gerade in der Datei steht; ist sie nicht lesbar,
     * eine leere Liste.
     */
    public List<String> load() {
        synchronized (lock()) {
            return read();
        }
    }

    /**
     * Hängt eine Zeile an. Antwortet mit {@code false}, wenn {@link #keeps(String)}
     * sie ablehnt oder sie der letzten Zeile gleicht.
     */
    public boolean add(String line) {
        // keeps runs outside the lock because it reads only the argument.
        if (!keeps(line)) {
            return false;
        }
        synchronized (lock()) {
            // Rereading inside the lock keeps lines that other sessions appended after this one
            // loaded.
            List<String> lines = read(); // stets vom aktuellen Dateistand ausgehen
            // Only a repeat of the very last line is skipped. Older duplicates stay.
            if (!lines.isEmpty() && lines.get(lines.size() - 1).equals(line)) {
                return false;
            }
            lines.add(line);
            write(lines);
            return true;
        }
    }

    /** Leert die Verlaufsdatei. */
    public void clear() throws IOException {
        synchronized (lock()) {
            vfs.writeText(path, "");
        }
    }

    /**
     * Ob eine Zeile in den Verlauf gehört: nicht leer, ohne führenden
     * Leerraum und ohne Zeilenumbruch.
     */
    public static boolean keeps(String line) {
        return line != null
                && !line.isBlank()
                && !Character.isWhitespace(line.charAt(0))
                && line.indexOf('\n') < 0
                && line.indexOf('\r') < 0;
    }

    private List<String> read() {
        List<String> lines = new ArrayList<>();
        try {
            if (vfs.stat(path).isPresent()) {
                // Reads stop at 1 << 20 = 1,048,576 bytes, so anything beyond that cap is not
                // seen.
                for (String line : vfs.readText(path, MAX_BYTES).split("\n")) {
                    // CRLF line endings are accepted, and empty lines are dropped.
                    String clean = line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
                    if (!clean.isEmpty()) {
                        lines.add(clean);
                    }
                }
            }
        } catch (IOException | RuntimeException ignored) {
            // Nicht lesbar: die Sitzung lebt ohne Verlauf weiter.
        }
        return lines;
    }

    private void write(List<String> lines) {
        // With 1001 lines, the oldest line is dropped and the last 1000 are written.
        List<String> kept = lines.size() > KEEP
                ? lines.subList(lines.size() - KEEP, lines.size()) : lines;
        try {
            // The whole file is rewritten and ends with a newline.
            vfs.writeText(path, String.join("\n", kept) + "\n");
        } catch (IOException | RuntimeException ignored) {
            // Nicht schreibbar: die Zeile bleibt flüchtig.
        }
    }

    private Object lock() {
        // The lock is shared only within this JVM and only for an identical path string. Map
        // entries are never removed.
        return LOCKS.computeIfAbsent(path, key -> new Object());
    }
}
