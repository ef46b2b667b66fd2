package de.dn.synapse.server;

import de.dn.synapse.kernel.Registry;
import de.dn.synapse.protocol.OsHome;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Locale;
import java.util.Optional;

/**
 * Was Synapse bei der Anmeldung einer Benutzersitzung öffnet – und ob die
 * Erststart-Seite fragen soll, solange noch kein Modus gewählt ist.
 *
 * Der gewählte Modus steht in der Registry und wird zusätzlich in eine Datei
 * geschrieben, die die Benutzersitzung liest. Wechsel direkt in der Registry
 * werden in die Datei nachgezogen.
 */
public final class StartMode {

    /** Registry-Eintrag: "fullscreen" | "browser" | "service". Leer = noch keine Entscheidung. */
    public static final String KEY = "system/start/mode";

    /** Registry-Eintrag: Erststart-Seite zeigen, solange noch kein Modus gewählt ist. */
    public static final String ASK = "system/start/ask";

    /** Datei im Home-Verzeichnis, die die Benutzersitzung liest. */
    static final String FILE = "start.properties";

    /**
     * Vorbelegung als Datei: wird beim Start eingelesen und gelöscht; ist der
     * Modus schon gesetzt, bleibt er.
     */
    static final String PRESET = "start-mode.preset";

    public enum Mode {

        FULLSCREEN("fullscreen", "Vollbild",
                "Bei der Anmeldung öffnet Synapse im Vollbild (Viewer) – für Stationen und Kiosk-Rechner."),
        BROWSER("browser", "Browser", "Bei der Anmeldung öffnet der Standardbrowser den Synapse-Desktop."),
        SERVICE("service", "Nur Hintergrunddienst", "Synapse läuft nur im Hintergrund; man öffnet es bei Bedarf im Browser.");

        public final String id;
        public final String title;
        public final String description;

        Mode(String id, String title, String description) {
            this.id = id;
            this.title = title;
            this.description = description;
        }

        /** Erkennt die ids und einige Synonyme, unabhängig von Groß-/Kleinschreibung. */
        public static Optional<Mode> parse(String value) {
            // A null value becomes the empty string, which matches no id and no synonym, so it
            // yields an empty result. Trimming and lowercasing with Locale.ROOT make " Kiosk "
            // parse as FULLSCREEN on every default locale.
            String v = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
            for (Mode m : values()) {
                if (m.id.equals(v)) {
                    return Optional.of(m);
                }
            }
            // Synonyms are only checked after no id matched exactly.
            return switch (v) {
                case "vollbild", "kiosk" -> Optional.of(FULLSCREEN);
                case "hintergrund", "dienst", "background" -> Optional.of(SERVICE);
                default -> Optional.empty();
            };
        }
    }

    private final Registry registry;
    private final Path home;
    private final String desktopUrl;
    /**
     * A no-op until start() runs, so stop() before start() does nothing.
     */
    private Runnable unwatch = () -> {};

    public StartMode(Registry registry, Path home, String desktopUrl) {
        this.registry = registry;
        this.home = home;
        this.desktopUrl = desktopUrl;
    }

    public void start() {
        String env = System.getenv("SYNAPSE_STARTMODE");
        // A non-blank SYNAPSE_STARTMODE wins. The Windows registry is only queried when the
        // variable is unset or blank.
        importPreset(env != null && !env.isBlank() ? env : windowsPreset());
        // The file is written once before watching, so it reflects the current mode even if the
        // registry never changes.
        write();
        unwatch = registry.watch(KEY, (key, value) -> write());
    }

    public void stop() {
        unwatch.run();
    }

    public Optional<Mode> current() {
        return Mode.parse(registry.getString(KEY, ""));
    }

    /** Soll die Erststart-Seite erscheinen, solange noch nichts entschieden ist? */
    public boolean shouldAsk() {
        // A stored value that does not parse counts as undecided, so the start page can still
        // appear.
        return current().isEmpty() && registry.getBoolean(ASK, false);
    }

    public void set(Mode mode) {
        registry.put(KEY, mode.id);
        // Choosing a mode also clears the request to ask, even if the start page was never shown.
        registry.put(ASK, false);
        write();
    }

    // ---------------------------------------------------------------- Vorbelegung

    /**
     * Vorbelegung holen: zuerst aus der Preset-Datei, die danach gelöscht wird,
     * sonst aus dem übergebenen Wert. Eingetragen wird das Ergebnis nur, solange
     * der Modus noch nicht gesetzt ist; "ask" setzt stattdessen {@link #ASK}.
     */
    void importPreset(String environment) {
        Path preset = home.resolve(PRESET);
        Optional<Mode> found = Optional.empty();
        if (Files.isRegularFile(preset)) {
            try {
                String raw = Files.readString(preset, StandardCharsets.UTF_8).trim();
                found = Mode.parse(raw);
                // "ask" only sets ASK while no mode is stored. It never overrides a decision
                // already made.
                if (found.isEmpty() && raw.equalsIgnoreCase("ask") && current().isEmpty()) {
                    registry.put(ASK, true);
                }
                // The file is deleted even when its content is unknown. If reading fails, this
                // line is not reached and the file stays.
                Files.deleteIfExists(preset);
            } catch (IOException ignored) {
                // Fehler ignorieren; die Datei bleibt dann liegen.
            }
        }
        // The environment value is only used when the file gave no mode. A file that says "ask"
        // still lets the environment supply a mode.
        if (found.isEmpty()) {
            found = Mode.parse(environment);
            if (found.isEmpty() && "ask".equalsIgnoreCase(environment == null ? "" : environment.trim())
                    && current().isEmpty()) {
                registry.put(ASK, true);
            }
        }
        // An existing mode is never overwritten by a preset.
        if (current().isEmpty()) {
            found.ifPresent(m -> registry.put(KEY, m.id));
        }
    }

    /** Vorbelegung aus der Windows-Registry (HKLM\Software\Synapse, Wert StartMode). */
    static String windowsPreset() {
        if (!System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows")) {
            return null;
        }
        try {
            Process q = new ProcessBuilder("reg", "query", "HKLM\\Software\\Synapse", "/v", "StartMode")
                    .redirectErrorStream(true).start();
            // All output is read before waitFor, so the child cannot block on a full pipe. The
            // exit code is not checked.
            String out = new String(q.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            q.waitFor();
            // A typical line is "StartMode    REG_SZ    kiosk". Splitting on whitespace gives
            // parts[2] = "kiosk", so a value containing spaces yields only its first word.
            for (String line : out.split("\\R")) {
                String[] parts = line.trim().split("\\s+");
                if (parts.length >= 3 && parts[0].equalsIgnoreCase("StartMode")) {
                    return parts[2];
                }
            }
        } catch (IOException ignored) {
            // reg nicht verfügbar: keine Vorbelegung
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return null;
    }

    void write() {
        // "mode=" stays empty when nothing is decided or the stored value does not parse.
        String content = "# Wie die Benutzersitzung Synapse öffnet (Einstellungen → Start, Befehl startmode)\n"
                + "mode=" + current().map(mode -> mode.id).orElse("") + "\n"
                + "url=" + desktopUrl + "\n";
        try {
            Files.createDirectories(home);
            Path target = home.resolve(FILE);
            // Writing to a temporary file and renaming it means the session never reads a
            // half-written file, as long as the move is atomic.
            Path tmp = home.resolve(FILE + ".tmp");
            Files.writeString(tmp, content, StandardCharsets.UTF_8);
            try {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                // The fallback replaces the target without the atomic guarantee.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
            OsHome.readableByAll(target);
        } catch (IOException ignored) {
            // Schreibfehler ignorieren; die Datei behält dann ihren alten Stand.
        }
    }
}
