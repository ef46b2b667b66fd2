package de.dn.synapse.dev;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

/**
 * Baut aus der flachen Dateiliste den Baum für den Explorer. Ordnerketten ohne eigene Dateien mit genau
 * einem Unterordner werden zu einem Eintrag zusammengefasst ({@code de.dn.synapse}); ein Ordner wird nur
 * aufgeklappt, wenn {@code open} seinen Pfad annimmt.
 */
public final class ProjectTree {

    /**
     * @param path  Pfad relativ zur Wurzel, Teile mit Schrägstrich getrennt
     * @param label angezeigter Name (bei komprimierten Ketten mit Punkten verbunden)
     * @param depth Einrückstufe
     */
    public record Node(String path, String label, int depth, boolean folder) {}

    private static final class Folder {
        /**
         * The TreeMap keeps subfolders sorted by name.
         */
        final Map<String, Folder> folders = new TreeMap<>();
        final List<String> files = new ArrayList<>();
    }

    private ProjectTree() {}

    public static List<Node> of(List<String> files, Predicate<String> open) {
        Folder root = new Folder();
        for (String file : files) {
            String[] parts = file.split("/");
            Folder folder = root;
            for (int i = 0; i < parts.length - 1; i++) {
                // Example: "a/b/C.java" creates folders a and b and the file C.java. A path
                // without a slash lands in the root.
                folder = folder.folders.computeIfAbsent(parts[i], name -> new Folder());
            }
            folder.files.add(parts[parts.length - 1]);
        }

        List<Node> nodes = new ArrayList<>();
        add(root, "", 0, open, nodes);
        return nodes;
    }

    private static void add(Folder folder, String prefix, int depth, Predicate<String> open,
                            List<Node> nodes) {
        // Verzeichnisse zuerst, alphabetisch.
        for (var entry : folder.folders.entrySet()) {
            String label = entry.getKey();
            String path = prefix + entry.getKey();
            Folder inner = entry.getValue();

            // Komprimieren: ein Ordner ohne eigene Dateien und mit genau einem Unterordner
            // teilt seinen Anzeigeplatz mit ihm.
            while (inner.files.isEmpty() && inner.folders.size() == 1) {
                var only = inner.folders.entrySet().iterator().next();
                label += "." + only.getKey();
                path += "/" + only.getKey();
                inner = only.getValue();
            }
            nodes.add(new Node(path, label, depth, true));
            // Closed folders are not descended, so their contents produce no nodes.
            if (open.test(path)) add(inner, path + "/", depth + 1, open, nodes);
        }
        // Files come after folders, sorted by name. A path listed twice in the input yields two
        // nodes.
        folder.files.stream().sorted().forEach(name ->
                nodes.add(new Node(prefix + name, name, depth, false)));
    }
}
