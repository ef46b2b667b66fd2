package de.dn.synapse.vfs;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;

/**
 * Der Papierkorb: Löschen heißt hier verschieben – in den Ordner {@value #FOLDER} im
 * Home-Verzeichnis. Ein Index im Papierkorb merkt sich Kennung, alten Ort und Löschzeitpunkt.
 * Auf eingehängten Speichern wird nicht in den Papierkorb verschoben.
 */
public final class Trash {

    public static final String FOLDER = ".Papierkorb";
    private static final String INDEX = ".index";

    /** Ein Eintrag im Papierkorb – {@code id} ist der interne Name, {@code original} der alte Pfad. */
    public record Item(String id, String name, String original, long deleted, boolean directory, long size) {
    }

    private final Vfs vfs;
    private final String PATH;

    public Trash(Vfs vfs) {
        this.vfs = vfs;
        // Fixed at construction from the home of vfs.user().
        this.PATH = Vfs.child(vfs.ensureHome(vfs.user()), FOLDER);
    }

    public String path() {
        return PATH;
    }

    /**
     * Landet ein Löschen von {@code path} im Papierkorb? Nur auf dem Wurzellaufwerk, nicht für
     * {@code /} und {@code /home} und nicht für Einträge im Papierkorb selbst.
     */
    public boolean covers(String path) {
        String resolved = Vfs.resolve("/", path);
        // Only paths on the root mount "/" go to the trash; anything elsewhere is deleted for
        // good.
        return !resolved.equals("/") && !resolved.equals("/home") && !isInside(resolved)
                && vfs.mountOf(resolved).name().equals("/");
    }

    /** Liegt {@code path} (auch der Papierkorb selbst) im Papierkorb-Verzeichnis? */
    public static boolean isInside(String path) {
        String resolved = Vfs.resolve("/", path);
        // Matches /home/<user>/.Papierkorb, also /home/.Papierkorb directly, plus anything below
        // either.
        return resolved.matches("/home(/[^/]+)?/" + Pattern.quote(FOLDER) + "(/.*)?");
    }

    /** Verschiebt {@code path} (Datei oder Ordner) in den Papierkorb und merkt sich den alten Ort. */
    public synchronized Item discard(String path) throws IOException {
        String resolved = Vfs.resolve("/", path);
        if (!covers(resolved)) {
            throw new IOException("„" + resolved + "“ liegt auf einem eingehängten Speicher – dort wird endgültig gelöscht.");
        }
        VfsEntry entry = vfs.stat(resolved).orElseThrow(() -> new IOException("„" + resolved + "“ gibt es nicht."));
        ensureFolder();
        long now = System.currentTimeMillis();
        String name = Vfs.name(resolved);
        // The id is the current millis in base 36, then "~" and the name. On a clash "-2", "-3" …
        // is inserted. items() recovers the name from after the first "~", so names containing "~"
        // stay intact.
        String id = Long.toString(now, 36) + "~" + name;
        for (int i = 2; vfs.stat(PATH + "/" + id).isPresent(); i++) {
            id = Long.toString(now, 36) + "-" + i + "~" + name;
        }
        // Moved before the index is written. If writing the index fails, the item is still listed,
        // and items() derives its name and original location.
        vfs.move(resolved, PATH + "/" + id);
        List<String[]> index = readIndex();
        index.add(new String[]{id, resolved, Long.toString(now)});
        writeIndex(index);
        return new Item(id, name, resolved, now, entry.directory(), entry.size());
    }

    /** Was im Papierkorb liegt – neueste zuerst. */
    public synchronized List<Item> items() throws IOException {
        // A missing trash folder reads as empty; it is not created here.
        if (vfs.stat(PATH).isEmpty()) {
            return List.of();
        }
        List<String[]> index = readIndex();
        List<Item> result = new ArrayList<>();
        for (VfsEntry entry : vfs.list(PATH)) {
            // The index file itself is not an item.
            if (entry.name().equals(INDEX)) {
                continue;
            }
            String[] known = index.stream().filter(line -> line[0].equals(entry.name())).findFirst().orElse(null);
            int mark = entry.name().indexOf('~');
            String name = mark < 0 ? entry.name() : entry.name().substring(mark + 1);
            // Ohne Indexeintrag: Name aus der Kennung, alter Ort neben dem Papierkorb.
            String original = known == null ? Vfs.child(Vfs.parent(PATH), name) : known[1];
            // Without an index entry, the modification time stands in for the deletion time.
            long deleted = known == null ? entry.modified() : parse(known[2]);
            result.add(new Item(entry.name(), name, original, deleted, entry.directory(), entry.size()));
        }
        result.sort(Comparator.comparingLong(Item::deleted).reversed());
        return result;
    }

    public boolean isEmpty() {
        try {
            return items().isEmpty();
        } catch (IOException e) {
            // Read errors count as an empty trash.
            return true;
        }
    }

    /** Holt einen Eintrag an seinen alten Ort zurück – mit {@code " (2)"}, wenn dort schon einer steht. */
    public synchronized String restore(String id) throws IOException {
        // find() goes through items(), so only ids actually present in the folder can be restored.
        Item item = find(id).orElseThrow(() -> new IOException("Das liegt nicht mehr im Papierkorb."));
        String target = item.original();
        String folder = Vfs.parent(target);
        // Recreates missing parent folders so the original location exists again.
        if (vfs.stat(folder).isEmpty()) {
            makeFolders(folder);
        }
        // An occupied target gets the next free " (n)" name instead of being overwritten.
        if (vfs.stat(target).isPresent()) {
            target = freeName(folder, item.name());
        }
        vfs.move(PATH + "/" + id, target);
        forget(id);
        return target;
    }

    /** Löscht einen Eintrag endgültig. */
    public synchronized void purge(String id) throws IOException {
        // purge does not use find(), so the id is checked here. Slashes, "." and "..", and the
        // index file are rejected to keep the delete inside the trash folder.
        if (id == null || id.isBlank() || id.contains("/") || id.equals(INDEX)
                || id.equals(".") || id.equals("..")) {
            throw new IOException("Das liegt nicht im Papierkorb.");
        }
        vfs.delete(PATH + "/" + id);
        forget(id);
    }

    /** Leert den Papierkorb endgültig – gibt die Zahl der geräumten Einträge zurück. */
    public synchronized int empty() throws IOException {
        // Only listed items and the index are removed; the trash folder itself stays.
        List<Item> items = items();
        for (Item item : items) {
            vfs.delete(PATH + "/" + item.id());
        }
        if (vfs.stat(PATH + "/" + INDEX).isPresent()) {
            vfs.delete(PATH + "/" + INDEX);
        }
        return items.size();
    }

    /** Ein noch freier Name {@code name (2).ext} im Ziel. */
    public static String freeName(Vfs vfs, String folder, String name) throws IOException {
        if (vfs.stat(Vfs.child(folder, name)).isEmpty()) {
            return Vfs.child(folder, name);
        }
        int dot = name.lastIndexOf('.');
        // dot <= 0 keeps leading-dot names whole: ".bashrc" becomes ".bashrc (2)", while "a.txt"
        // becomes "a (2).txt".
        String stem = dot <= 0 ? name : name.substring(0, dot);
        String ending = dot <= 0 ? "" : name.substring(dot);
        for (int i = 2; ; i++) {
            String candidate = Vfs.child(folder, stem + " (" + i + ")" + ending);
            if (vfs.stat(candidate).isEmpty()) {
                return candidate;
            }
        }
    }

    private String freeName(String folder, String name) throws IOException {
        return freeName(vfs, folder, name);
    }

    // --- Interna -------------------------------------------------------------

    private Optional<Item> find(String id) throws IOException {
        return items().stream().filter(item -> item.id().equals(id)).findFirst();
    }

    private void ensureFolder() throws IOException {
        if (vfs.stat(PATH).isEmpty()) {
            vfs.mkdir(PATH);
        }
    }

    private void makeFolders(String folder) throws IOException {
        // Recursion stops at "/" or the first existing ancestor, then creates folders top-down.
        if (folder.equals("/") || vfs.stat(folder).isPresent()) {
            return;
        }
        makeFolders(Vfs.parent(folder));
        vfs.mkdir(folder);
    }

    private void forget(String id) throws IOException {
        List<String[]> index = readIndex();
        if (index.removeIf(line -> line[0].equals(id))) {
            writeIndex(index);
        }
    }

    private List<String[]> readIndex() throws IOException {
        List<String[]> result = new ArrayList<>();
        if (vfs.stat(PATH + "/" + INDEX).isEmpty()) {
            return result;
        }
        for (String line : vfs.readText(PATH + "/" + INDEX, 4 * 1024 * 1024).split("\n")) {
            String[] parts = line.split("\t");
            // Lines without exactly three tab-separated fields, including the empty last line, are
            // dropped.
            if (parts.length == 3) {
                result.add(parts);
            }
        }
        return result;
    }

    private void writeIndex(List<String[]> index) throws IOException {
        StringBuilder text = new StringBuilder();
        for (String[] line : index) {
            text.append(String.join("\t", line)).append('\n');
        }
        vfs.writeText(PATH + "/" + INDEX, text.toString());
    }

    private static long parse(String value) {
        try {
            return Long.parseLong(value.trim());
        } catch (NumberFormatException e) {
            // An unreadable timestamp becomes 0, which sorts the item last.
            return 0L;
        }
    }
}
