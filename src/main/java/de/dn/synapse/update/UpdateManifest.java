/*
 * An immutable description of an update package. The compact constructor checks the version and
 * fills defaults for optional fields. toJson() writes the fields with format 1 in a fixed order,
 * and parse() reads them back, rejecting any other format or product and any malformed file entry.
 * follows() decides whether the package may be installed on top of a given version.
 */
package de.dn.synapse.update;

import de.dn.jsd.api.json.Json;
import de.dn.synapse.launcher.Versions;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Inhalt eines Update-Pakets: Version, Wichtigkeit, Voraussetzung und alle
 * enthaltenen Dateien samt Prüfsumme.
 */
public record UpdateManifest(
        String product,
        String version,
        Importance importance,
        String channel,
        Instant created,
        String notes,
        /** Mindestversion der installierten Fassung; leer = keine Einschränkung. */
        String requires,
        List<UpdateManifest.FileEntry> files) {

    /**
     * parse() accepts only manifests whose product equals this value.
     */
    public static final String PRODUCT = "synapse";
    /**
     * Written by toJson() and required exactly by parse().
     */
    public static final int FORMAT = 1;

    /** Eine enthaltene Datei mit Größe und Prüfsumme. */
    public record FileEntry(String path, long size, String sha256) {
    }

    /**
     * Runs both for parse() and for direct construction, so every instance has a valid version.
     */
    public UpdateManifest {
        if (!Versions.valid(version)) {
            throw new IllegalArgumentException("Ungültige Version im Manifest: " + version);
        }
        // Makes the list immutable. A null list or a null entry makes List.copyOf throw
        // NullPointerException.
        files = List.copyOf(files);
        notes = notes == null ? "" : notes;
        requires = requires == null ? "" : requires;
        // A null or blank channel becomes "stable".
        channel = channel == null || channel.isBlank() ? "stable" : channel;
    }

    /**
     * Ob dieses Paket auf die installierte Version folgen darf: ohne
     * Voraussetzung immer, sonst erst ab der Mindestversion.
     *
     * @param installed installierte Version.
     * @return {@code true} wenn das Paket eingespielt werden darf.
     */
    public boolean follows(String installed) {
        // && binds tighter than ||. With requires set, a null or blank installed version fails,
        // and otherwise the installed version must rank at or above requires by Versions.compare.
        return requires.isBlank()
                || installed != null && !installed.isBlank()
                        && Versions.compare(installed, requires) >= 0;
    }

    /** Gesamtgröße aller enthaltenen Dateien. */
    public long totalSize() {
        // Sum of the declared sizes, not of bytes on disk.
        return files.stream().mapToLong(FileEntry::size).sum();
    }

    public String toJson() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("format", FORMAT);
        map.put("product", product);
        map.put("version", version);
        // Written as the enum name; parse() maps unknown names to NORMAL.
        map.put("importance", importance.name());
        map.put("channel", channel);
        // ISO-8601 text, which Instant.parse reads back.
        map.put("created", created.toString());
        map.put("notes", notes);
        map.put("requires", requires);
        List<Object> files = new ArrayList<>();
        for (FileEntry entry : this.files) {
            Map<String, Object> file = new LinkedHashMap<>();
            file.put("path", entry.path());
            file.put("size", entry.size());
            file.put("sha256", entry.sha256());
            files.add(file);
        }
        map.put("files", files);
        return Json.write(map);
    }

    public static UpdateManifest parse(String json) {
        Map<String, Object> map = Json.parseObject(json);
        Object format = map.get("format");
        // A missing or non-numeric format fails the pattern match and is rejected.
        if (!(format instanceof Number number) || number.intValue() != FORMAT) {
            throw new IllegalArgumentException("Unbekanntes Paketformat: " + format);
        }
        String product = text(map, "product");
        if (!PRODUCT.equals(product)) {
            throw new IllegalArgumentException("Kein Synapse-Paket: " + product);
        }
        List<FileEntry> files = new ArrayList<>();
        // A missing or non-list files value gives an empty file list.
        if (map.get("files") instanceof List<?> list) {
            for (Object item : list) {
                if (!(item instanceof Map<?, ?> entry)
                        || !(entry.get("path") instanceof String path)
                        || !(entry.get("size") instanceof Number size)
                        || !(entry.get("sha256") instanceof String hash)) {
                    throw new IllegalArgumentException("Fehlerhafter Dateieintrag im Manifest");
                }
                files.add(new FileEntry(path, size.longValue(), hash));
            }
        }
        // Missing text fields become "" through text(). A blank channel then turns into "stable",
        // and "" for requires means no constraint. A missing created value makes Instant.parse
        // throw.
        return new UpdateManifest(
                product,
                text(map, "version"),
                Importance.parse(text(map, "importance")).orElse(Importance.NORMAL),
                text(map, "channel"),
                Instant.parse(text(map, "created")),
                text(map, "notes"),
                text(map, "requires"),
                files);
    }

    private static String text(Map<String, Object> map, String key) {
        Object value = map.get(key);
        // Null becomes "", and non-string values go through toString(), e.g. a number.
        return value == null ? "" : value.toString();
    }
}
