/*
 * Holds the whole configuration as nested maps in memory, writes it to one JSON file and tells
 * watchers about changes by path prefix. Every change follows the same order: edit the tree and
 * save while holding the object's monitor, then call fire after releasing it, so a watcher may
 * read or write the registry without waiting on this lock. Reads walk the tree with node, and
 * segments normalises paths so that leading, trailing and doubled slashes do not matter. Only
 * strings, booleans and numbers are stored as leaves; any other object is stored as its text.
 */
package de.dn.synapse.kernel;

import de.dn.jsd.api.json.Json;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The configuration tree of the whole system: folders and scalar values (text, booleans,
 * numbers) under {@code /}-separated paths such as {@code system/node/name}. Kept in memory and
 * written to a JSON file (one nested object per folder) after every change. Watchers hear of
 * every change below the prefix they watch, synchronously and outside the lock.
 */
public final class Registry {

    private static final Logger log = LoggerFactory.getLogger(Registry.class);

    private final Path file;
    /** Folder = {@code Map<String,Object>}; every other value is a leaf. Guarded by this. */
    private final Map<String, Object> root;
    /**
     * Copy-on-write, so fire can iterate without the lock while watches are added or removed.
     */
    private final List<Watch> watches = new CopyOnWriteArrayList<>();

    private record Watch(String prefix, BiConsumer<String, Object> listener) {
    }

    /**
     * Opens the registry in {@code file}; a missing file gives an empty registry.
     *
     * @throws RuntimeException the file exists but cannot be read or is no JSON object
     */
    public Registry(Path file) {
        this.file = file;
        this.root = load(file);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> load(Path file) {
        // Only a missing file means an empty registry; an existing file that is empty or broken
        // makes the constructor throw rather than start with a blank configuration.
        if (!Files.exists(file)) return new LinkedHashMap<>();
        try {
            Object data = Json.parse(Files.readString(file, StandardCharsets.UTF_8));
            // A top-level array or scalar is rejected; the catch below wraps this as an
            // IllegalStateException.
            if (!(data instanceof Map)) throw new IllegalArgumentException("JSON-Objekt erwartet");
            return (Map<String, Object>) data;
        } catch (IOException e) {
            throw new UncheckedIOException("Registry " + file + " nicht lesbar", e);
        } catch (RuntimeException e) {
            throw new IllegalStateException("Registry " + file + " nicht lesbar: " + e.getMessage(), e);
        }
    }

    // ---- reading ------------------------------------------------------------------------------

    /** The value at path, empty for a folder or nothing. */
    public synchronized Optional<Object> get(String path) {
        Object node = node(path);
        // A folder and a missing path both give empty.
        return node instanceof Map ? Optional.empty() : Optional.ofNullable(node);
    }

    /** The value as text ({@code String.valueOf} for booleans and numbers). */
    public String getString(String path, String fallback) {
        // Example: a stored Integer 8080 reads as "8080", and Boolean true as "true".
        return get(path).map(String::valueOf).orElse(fallback);
    }

    /** A number, or text holding a whole number; else the fallback. */
    public int getInt(String path, int fallback) {
        Object value = get(path).orElse(null);
        // Long and Double values are narrowed by intValue, so 2.9 gives 2; text must be a whole
        // number after trimming, so " 42 " gives 42 and "4.2" gives the fallback.
        if (value instanceof Number number) return number.intValue();
        if (value instanceof String text) {
            try {
                return Integer.parseInt(text.trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }
        return fallback;
    }

    /** A boolean, or the text true/false; else the fallback. */
    public boolean getBoolean(String path, boolean fallback) {
        Object value = get(path).orElse(null);
        if (value instanceof Boolean flag) return flag;
        if (value instanceof String text) {
            // Case and surrounding spaces are ignored for text, so " TRUE " gives true; other text
            // such as "yes" gives the fallback.
            if (text.trim().equalsIgnoreCase("true")) return true;
            if (text.trim().equalsIgnoreCase("false")) return false;
        }
        return fallback;
    }

    /** Names of the direct sub-folders; {@code ""} is the root. */
    public synchronized List<String> folders(String path) {
        List<String> result = new ArrayList<>();
        // A value or a missing path gives an empty list, not an error.
        if (node(path) instanceof Map<?, ?> folder) {
            folder.forEach((name, child) -> {
                if (child instanceof Map) result.add((String) name);
            });
        }
        return result;
    }

    /** The values directly in a folder, keyed by their bare names. */
    public synchronized Map<String, Object> values(String path) {
        Map<String, Object> result = new LinkedHashMap<>();
        if (node(path) instanceof Map<?, ?> folder) {
            folder.forEach((name, child) -> {
                if (!(child instanceof Map)) result.put((String) name, child);
            });
        }
        return result;
    }

    /** Every value at or below path, keyed by its full path. */
    public synchronized Map<String, Object> tree(String path) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Keys are normalised full paths: on a:{b:{c:1,d:{e:"x"}}}, tree("/a//b/") gives a/b/c=1
        // and a/b/d/e=x, and a leaf path gives just that one entry.
        collect(String.join("/", segments(path)), node(path), result);
        return result;
    }

    private static void collect(String path, Object node, Map<String, Object> into) {
        if (node instanceof Map<?, ?> folder) {
            // Depth-first in map order; starting from the root path "" gives keys without a
            // leading slash.
            folder.forEach((name, child) -> collect(path.isEmpty() ? (String) name : path + "/" + name, child, into));
        } else if (node != null) {
            into.put(path, node);
        }
    }

    // ---- writing ------------------------------------------------------------------------------

    /** Sets a value; missing folders on the way are created. */
    public void put(String path, Object value) {
        String key;
        synchronized (this) {
            // save runs while the lock is still held, so the file always follows the order of
            // changes; fire then gets the normalised key after the lock is released.
            key = set(path, value);
            save();
        }
        fire(key, value);
    }

    /** Sets the value only if nothing is stored at path yet. */
    public void putIfAbsent(String path, Object value) {
        String key;
        synchronized (this) {
            // Any existing node counts, a folder too, so this never replaces a folder; the return
            // releases the lock and fires nothing.
            if (node(path) != null) return;
            key = set(path, value);
            save();
        }
        fire(key, value);
    }

    /**
     * Removes a value or a whole folder; the watchers hear of each removed value with
     * {@code null}.
     *
     * @return how many values were removed
     */
    @SuppressWarnings("unchecked")
    public int delete(String path) {
        Map<String, Object> removed = new LinkedHashMap<>();
        synchronized (this) {
            List<String> names = segments(path);
            // An empty path ("" or "/") wipes everything, and every former value is collected
            // first so that each watcher hears of it.
            if (names.isEmpty()) {
                collect("", root, removed);
                root.clear();
            } else {
                // chain holds each folder on the way down, so chain.get(i) is the folder that
                // contains names.get(i).
                List<Map<String, Object>> chain = new ArrayList<>();
                Map<String, Object> folder = root;
                for (String name : names.subList(0, names.size() - 1)) {
                    chain.add(folder);
                    // A missing segment, or one that is a value, means there is nothing to delete;
                    // returning here also skips save.
                    if (!(folder.get(name) instanceof Map)) return 0;
                    folder = (Map<String, Object>) folder.get(name);
                }
                Object gone = folder.remove(names.get(names.size() - 1));
                if (gone == null) return 0;
                // gone may be a single value or a whole subtree; collect flattens it into
                // full-path keys for the notifications.
                collect(String.join("/", names), gone, removed);
                // Folders left empty go too.
                for (int i = chain.size() - 1; i >= 0 && folder.isEmpty(); i--) {
                    // Walks up while the current folder is empty: removing a/b/c when it was the
                    // only entry in b removes b from a, and then a from the root if a is now empty
                    // too.
                    chain.get(i).remove(names.get(i));
                    folder = chain.get(i);
                }
            }
            // Removing an existing empty folder still saves, but returns 0 and notifies nobody.
            save();
        }
        // Notifications go out after the lock is released, one per removed value, each with null.
        removed.keySet().forEach(key -> fire(key, null));
        return removed.size();
    }

    /**
     * Calls the listener with path and new value after every change at the prefix or below it
     * ({@code ""} watches everything).
     *
     * @return stops watching
     */
    public Runnable watch(String prefix, BiConsumer<String, Object> listener) {
        // The prefix is normalised like a path, so "/system/" watches the same paths as "system".
        Watch watch = new Watch(String.join("/", segments(prefix)), listener);
        watches.add(watch);
        return () -> watches.remove(watch);
    }

    /**
     * Reads typed text: {@code true}/{@code false} become booleans, whole numbers Integer or Long,
     * decimals Double, everything else stays text. {@code String.valueOf} of the result gives the
     * text back.
     */
    public static Object parseValue(String text) {
        if (text == null) return null;
        // Only lower-case true and false are taken, so "True" stays text.
        if (text.equals("true") || text.equals("false")) return Boolean.valueOf(text);
        Object number;
        try {
            if (text.matches("-?\\d+")) {
                long whole = Long.parseLong(text);
                // A value that fits an int becomes an Integer, otherwise a Long; for example
                // 3000000000 becomes a Long.
                number = whole == (int) whole ? (Object) (int) whole : (Object) whole;
            } else if (text.matches("-?\\d+\\.\\d+")) {
                // Decimals survive only in Java's own printed form: "0.5" stays a Double, while
                // "1.50", or "12345678.9" (printed as 1.23456789E7), stays text.
                number = Double.parseDouble(text);
            } else {
                return text;
            }
        } catch (NumberFormatException tooLarge) {
            // Digit strings too long for a long make parseLong throw and stay text.
            return text;
        }
        // "007" or "1.50" would not come back as typed, so they stay text.
        return String.valueOf(number).equals(text) ? number : text;
    }

    // ---- internals ----------------------------------------------------------------------------

    private static List<String> segments(String path) {
        List<String> names = new ArrayList<>();
        // Empty pieces from leading, trailing or doubled slashes are dropped; "" and "/" both give
        // no segments, which means the root.
        for (String name : path.split("/")) {
            if (!name.isEmpty()) names.add(name);
        }
        return names;
    }

    @SuppressWarnings("unchecked")
    private Object node(String path) {
        Object node = root;
        for (String name : segments(path)) {
            // A value in the middle of the path means the path does not exist.
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(name);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private String set(String path, Object value) {
        List<String> names = segments(path);
        // The root itself cannot be set, so an empty path is an error rather than a replacement of
        // the whole tree.
        if (names.isEmpty()) throw new IllegalArgumentException("Registry-Pfad fehlt");
        Map<String, Object> folder = root;
        // Walks to the parent folder and creates folders on the way; for example, with a=1,
        // put("a/b", 2) turns a into {b:2}.
        for (String name : names.subList(0, names.size() - 1)) {
            // A value in the way becomes a folder.
            if (!(folder.get(name) instanceof Map)) folder.put(name, new LinkedHashMap<String, Object>());
            folder = (Map<String, Object>) folder.get(name);
        }
        // null deletes the leaf, and fire then reports null; any other non-scalar, a Map included,
        // is stored as its String.valueOf text, so the file holds only strings, booleans and
        // numbers.
        boolean scalar = value instanceof String || value instanceof Boolean || value instanceof Number;
        if (value == null) folder.remove(names.get(names.size() - 1));
        else folder.put(names.get(names.size() - 1), scalar ? value : String.valueOf(value));
        // Returns the normalised path, which serves as the key for watchers.
        return String.join("/", names);
    }

    /** Writes the whole tree to a temporary file and moves it over the old one. */
    private void save() {
        try {
            Path dir = file.toAbsolutePath().getParent();
            Files.createDirectories(dir);
            // The temporary file lies in the target's directory, so the move stays on one file
            // system and can be atomic.
            Path temp = Files.createTempFile(dir, file.getFileName().toString(), ".tmp");
            try {
                Files.writeString(temp, Json.write(root), StandardCharsets.UTF_8);
                try {
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    // Falls back to a plain replace where the file system cannot move atomically.
                    Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING);
                }
            } finally {
                // After a successful move the temporary file is already gone; this only clears
                // away what a failed write or move leaves behind.
                Files.deleteIfExists(temp);
            }
        } catch (IOException e) {
            // When saving fails, put and delete throw after memory has changed, so the change
            // stays in memory only and fire is not reached.
            throw new UncheckedIOException("Registry " + file + " nicht gespeichert", e);
        }
    }

    private void fire(String path, Object value) {
        for (Watch watch : watches) {
            String prefix = watch.prefix();
            // Matching works by whole segments: prefix "a/b" matches "a/b" and "a/b/c", but not
            // "a/bc".
            if (prefix.isEmpty() || path.equals(prefix) || path.startsWith(prefix + "/")) {
                try {
                    watch.listener().accept(path, value);
                } catch (RuntimeException e) {
                    // The change is stored already; one failing watcher must not keep it from the others.
                    log.warn("Registry watcher for {} failed", path, e);
                }
            }
        }
    }
}
