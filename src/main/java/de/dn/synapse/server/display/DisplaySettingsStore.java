/*
 * Reads and writes the per-monitor settings as one JSON object keyed by monitor id; DisplayManager
 * loads it once at construction and saves the whole map after each change. Failures never reach
 * the caller: an unreadable file yields no settings, and a failed save is only logged.
 */
package de.dn.synapse.server.display;

import de.dn.jsd.api.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Speichert die Einstellung je Monitor in einer JSON-Datei:
 * {@code {"DISPLAY-1": {"mode": "STATION", "source": "kueche"}, …}}.
 */
public final class DisplaySettingsStore {

    private static final Logger log = LoggerFactory.getLogger(DisplaySettingsStore.class);

    private final Path file;

    public DisplaySettingsStore(Path file) {
        this.file = file;
    }

    /** Die gespeicherten Einstellungen; eine fehlende oder kaputte Datei ergibt keine. */
    Map<String, MonitorSetting> load() {
        Map<String, MonitorSetting> settings = new LinkedHashMap<>();
        Map<String, Object> stored;
        try {
            // A missing file is the normal case when nothing has been saved yet and is not logged;
            // any other read or parse failure, including a RuntimeException from Json, is logged
            // and yields an empty map.
            stored = Json.parseObject(Files.readString(file, StandardCharsets.UTF_8));
        } catch (NoSuchFileException none) {
            return settings;
        } catch (IOException | RuntimeException e) {
            log.warn("Display settings {} unreadable, using defaults: {}", file, e.toString());
            return settings;
        }
        stored.forEach((monitor, value) -> {
            // Entries whose value is not an object, or whose mode is not a string, are skipped,
            // and a source that is not a string is read as null; a skipped monitor later counts as
            // OWN in DisplayManager.
            if (value instanceof Map<?, ?> entry && entry.get("mode") instanceof String mode) {
                try {
                    Object source = entry.get("source");
                    settings.put(monitor, new MonitorSetting(DisplayMode.valueOf(mode),
                            source instanceof String name ? name : null));
                } catch (IllegalArgumentException unknownMode) {
                    // Ein unbekannter Modus gilt als eigener Desktop.
                }
            }
        });
        return settings;
    }

    void save(Map<String, MonitorSetting> settings) {
        Map<String, Object> stored = new LinkedHashMap<>();
        settings.forEach((monitor, setting) -> {
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("mode", setting.mode().name());
            // The source is written even when it is null; load reads any value that is not a
            // string back as null.
            entry.put("source", setting.source());
            stored.put(monitor, entry);
        });
        try {
            // toAbsolutePath makes getParent non-null even for a bare file name such as
            // "display.json".
            Files.createDirectories(file.toAbsolutePath().getParent());
            // Content is written to a sibling .tmp file first, so the target is replaced only once
            // the full text exists; REPLACE_EXISTING is needed because the target usually already
            // exists.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, Json.write(stored), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            log.warn("Could not save display settings to {}", file, e);
        }
    }
}
