package de.dn.synapse.ui;

import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.api.json.Json;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.web.MediaFiles;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Logik der Menü-zu-Tab-Schubladen: gezogene Einträge aus dem
 * {@code syndrop}-Ereignis lesen, in den Zielordner verschieben oder kopieren und
 * gegen das {@code accept}-Attribut des Tabs filtern.
 */
public final class Drops {

    /** Ziehen-und-Loslassen-am-Tab-Ereignis, Nutzlast im Wert. */
    public static final EventType<ValueEvent> DROP = EventType.of("syndrop", ValueEvent::new);

    /** Alle Arten, die {@link #kind} liefern kann. */
    public static final Set<String> KINDS = Set.of("dir", "image", "audio", "video", "text", "file");

    /** Ein gezogener Eintrag; {@code kind} wie von {@link #kind} bestimmt. */
    public record Item(String path, String name, boolean dir, String kind) {}

    /** Der Inhalt eines {@code syndrop}-Ereignisses: die Einträge und ihr Ziel. */
    public record Drop(List<Item> items, String target, boolean copy) {}

    /** Endungen, die als Text gelten. */
    private static final Set<String> TEXT = Set.of("txt", "md", "markdown", "json", "xml",
            "csv", "log", "java", "js", "mjs", "ts", "css", "html", "htm",
            "properties", "yml", "yaml", "sh", "cmd", "bat", "ps1", "py",
            "ini", "conf", "toml", "sql", "gradle", "kt", "c", "h", "cpp",
            "rs", "go", "theme");

    private Drops() {}

    /**
     * Art eines Eintrags – die Medienarten aus {@link MediaFiles}, sonst
     * {@code text} nach Endung oder {@code file}; Ordner sind {@code dir}.
     * Darüber entscheidet am Tab das {@code accept}-Attribut.
     */
    public static String kind(String name, boolean directory) {
        if (directory) return "dir";
        String fromMedia = MediaFiles.kind(name);
        // Only the three media kinds from MediaFiles are taken over. Every other result is decided
        // here by extension, so MediaFiles never yields text or file directly.
        if (!fromMedia.equals("image") && !fromMedia.equals("audio") && !fromMedia.equals("video")) {
            int dot = name.lastIndexOf('.');
            // Without a dot, or with a trailing dot as in "a.", the extension is empty and the
            // entry counts as file. Case is ignored, so "README.MD" is text.
            String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
            return TEXT.contains(extension) ? "text" : "file";
        }
        return fromMedia;
    }

    /** Ein gezogener Eintrag als Nutzlast-Objekt. */
    public static Map<String, Object> item(String path, boolean directory) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("path", path);
        out.put("name", Vfs.name(path));
        out.put("dir", directory);
        out.put("kind", kind(Vfs.name(path), directory));
        return out;
    }

    /**
     * Liest das {@code syndrop}-Ereignis. Fehlgeformte Einträge werden stillschweigend
     * ausgelassen – das Ereignis kommt vom Browser, nicht von einem Vertrauten.
     * Nicht absolute oder hochlaufende Pfade fallen hier schon weg.
     */
    public static Drop parse(ValueEvent event) {
        List<Item> items = new ArrayList<>();
        String target = "";
        boolean copy = false;
        try {
            Map<String, Object> data = Json.parseObject(event.value());
            if (data.get("items") instanceof List<?> list) {
                for (Object entry : list) {
                    if (entry instanceof Map<?, ?> map && map.get("path") instanceof String path
                            && path.startsWith("/") && !path.contains("/../") && !path.endsWith("/..")) {
                        // A missing, null or non-boolean dir value counts as a file.
                        boolean directory = Boolean.TRUE.equals(map.get("dir"));
                        items.add(new Item(path, Vfs.name(path), directory,
                                kind(Vfs.name(path), directory)));
                    }
                }
            }
            if (data.get("target") instanceof String value) target = value;
            copy = Boolean.TRUE.equals(data.get("copy"));
        } catch (RuntimeException e) {
            // nicht lesbar → das bis dahin Gelesene gilt
        }
        // Items read before a parse error are kept, as are defaults for target and copy. The
        // returned list cannot be modified.
        return new Drop(List.copyOf(items), target, copy);
    }

    /**
     * Bewegt oder kopiert die Einträge unter {@code targetFolder}. Liegt ein Eintrag
     * schon dort, ist es ein No-op (nicht umbenennen, nicht fehlschlagen). Ein Name,
     * der dort schon existiert, bricht ab, statt still zu überschreiben. Ein Ordner
     * darf nicht in sich selbst landen.
     */
    public static int transfer(Vfs vfs, List<Item> items, String targetFolder, boolean copy) throws IOException {
        int done = 0;
        for (Item item : items) {
            String destination = Vfs.child(targetFolder, item.name());
            // An item already in the target folder, or the target folder itself, is skipped and
            // not counted.
            if (Vfs.parent(item.path()).equals(targetFolder) || item.path().equals(targetFolder)) {
                continue;
            }
            // The appended slashes compare whole segments. Dropping "/a" into "/a/b" is refused,
            // but dropping it into "/ab" is allowed.
            if (item.dir() && (targetFolder + "/").startsWith(item.path() + "/")) {
                throw new IOException("„" + item.name() + "“ kann nicht in sich selbst.");
            }
            // Items transferred before this throws stay where they were moved or copied; nothing
            // is rolled back.
            if (vfs.stat(destination).isPresent()) {
                throw new IOException("„" + item.name() + "“ gibt es in " + targetFolder + " schon.");
            }
            if (copy) vfs.copy(item.path(), destination); else vfs.move(item.path(), destination);
            done++;
        }
        // Counts only real moves or copies, not skipped items.
        return done;
    }

    /** Bezeichnung der Auswahl für die Rückmeldung – Name bei einem, Anzahl bei mehr. */
    public static String describe(List<Item> items) {
        // An empty list gives "0 Einträge".
        return items.size() == 1 ? "„" + items.get(0).name() + "“" : items.size() + " Einträge";
    }

    /**
     * Nimmt diese Schublade den Eintrag an? {@code csv} ist eine kommagetrennte
     * Liste von Arten; {@code files} nimmt alles.
     */
    public static boolean accepts(String csv, Item item) {
        // Spaces around entries are allowed, as in "image, text". An empty csv yields one empty
        // entry, which matches no kind that kind() produces.
        for (String kind : csv.split(",")) {
            String wanted = kind.strip();
            if (wanted.equals("files") || wanted.equals(item.kind())) return true;
        }
        return false;
    }
}
