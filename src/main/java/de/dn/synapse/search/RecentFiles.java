package de.dn.synapse.search;

import de.dn.synapse.kernel.Registry;

import java.util.ArrayList;
import java.util.List;

/**
 * The recently opened files, most recent first, capped and per user. They are stored as one string
 * in the registry, one path per line.
 */
public final class RecentFiles {

    /** How many files the list keeps. */
    public static final int KEEP = 25;

    private final Registry registry;
    private final String key;

    public RecentFiles(Registry registry, String user) {
        this.registry = registry;
        // Sanitized so the name never adds segments to the key path
        String name = user == null || user.isBlank() ? "system" : user.replaceAll("[^A-Za-z0-9._:-]", "_");
        key = "users/" + name + "/recent/files";
    }

    /** The saved files, most recently used first. */
    public List<String> list() {
        String stored = registry.getString(key, "");
        if (stored.isBlank()) {
            return List.of();
        }
        // Blank lines are dropped; a path containing a newline comes back as two entries.
        return java.util.Arrays.stream(stored.split("\n")).filter(path -> !path.isBlank()).toList();
    }

    /** Remembers a file; it moves to the front when it is already in the list. */
    public void add(String path) {
        if (path == null || path.isBlank()) {
            return;
        }
        List<String> paths = new ArrayList<>(list());
        // Exact string match; a path already present moves to the front instead of appearing
        // twice.
        paths.remove(path);
        paths.add(0, path);
        while (paths.size() > KEEP) {
            paths.remove(paths.size() - 1);
        }
        registry.put(key, String.join("\n", paths));
    }

    /** Forgets one file. */
    public void remove(String path) {
        List<String> paths = new ArrayList<>(list());
        // Writes only when the path was present.
        if (paths.remove(path)) {
            registry.put(key, String.join("\n", paths));
        }
    }

    /** Forgets them all. */
    public void clear() {
        registry.delete(key);
    }
}
