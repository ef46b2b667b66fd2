/*
 * Keeps one chat log per project as a JSON Lines file, one entry per line, with fields time, role
 * and text. append and adopt add lines to the end of the file. load reads the lines back, skips
 * any it cannot parse, and trims the file to the newest MAX_ENTRIES when it has grown past that.
 * All public methods are synchronized on the instance, so calls through one ChatHistory never
 * interleave their file access.
 */
package de.dn.synapse.dev;

import de.dn.jsd.api.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class ChatHistory {

    /**
     * Only load enforces this cap, so the file can hold more lines until the next load trims it.
     */
    static final int MAX_ENTRIES = 600;

    /**
     * time is epoch milliseconds as set by append; load uses 0 when the stored value is missing or
     * not a number.
     */
    public record Entry(long time, String role, String text) {}

    private final Path root;

    public ChatHistory(Path workspaceRoot) {
        this.root = workspaceRoot;
    }

    public synchronized List<Entry> load(String project) {
        Path file = file(project);
        List<Entry> entries = new ArrayList<>();
        // A missing file yields an empty, mutable list, and no file is created.
        if (!Files.isRegularFile(file)) return entries;
        try {
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                if (line.isBlank()) continue;
                try {
                    // A line that fails to parse throws a RuntimeException that is caught below,
                    // so only that line is dropped; a missing role or text becomes the string
                    // "null" through String.valueOf.
                    Map<String, Object> map = Json.parseObject(line);
                    entries.add(new Entry(
                            map.get("time") instanceof Number n ? n.longValue() : 0L,
                            String.valueOf(map.get("role")),
                            String.valueOf(map.get("text"))));
                } catch (RuntimeException ignored) {}
            }
        } catch (IOException ignored) {
            // readAllLines fails before the loop runs, so the list returned here is empty.
            return entries;
        }
        // Auf die letzten MAX_ENTRIES Einträge kürzen und die Datei entsprechend neu schreiben.
        if (entries.size() > MAX_ENTRIES) {
            // Example: 650 stored entries give subList(50, 650), which keeps the 600 newest. The
            // copy detaches the result from the larger list before the file is rewritten.
            entries = new ArrayList<>(entries.subList(entries.size() - MAX_ENTRIES, entries.size()));
            rewrite(file, entries);
        }
        return entries;
    }

    public synchronized Entry append(String project, String role, String text) {
        Entry entry = new Entry(System.currentTimeMillis(), role, text);
        Path file = file(project);
        try {
            // The project folder may not exist yet when this is the first write.
            Files.createDirectories(file.getParent());
            // Write failures are swallowed, so the entry is returned even if it was never stored.
            Files.writeString(file, line(entry), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {}
        return entry;
    }

    /** Hängt die übergebenen Einträge an den Verlauf des Projekts an. */
    public synchronized void adopt(String project, List<Entry> entries) {
        Path file = file(project);
        try {
            Files.createDirectories(file.getParent());
            StringBuilder content = new StringBuilder();
            // All entries go out in a single write, in the order of the list.
            entries.forEach(e -> content.append(line(e)));
            Files.writeString(file, content, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {}
    }

    public synchronized void clear(String project) {
        try {
            // Deleting a file that does not exist is not an error.
            Files.deleteIfExists(file(project));
        } catch (IOException ignored) {}
    }

    /** Ohne gültigen Projektnamen liegt der Verlauf in der Workspace-Wurzel. */
    private Path file(String project) {
        // A null or invalid name falls back to one shared file in the workspace root.
        return project != null && Workspace.isValidName(project)
                ? root.resolve(project).resolve("chat.jsonl")
                : root.resolve("chat.jsonl");
    }

    private static String line(Entry entry) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("time", entry.time());
        map.put("role", entry.role());
        map.put("text", entry.text());
        // The trailing newline keeps each entry on its own line, so appends stay line-separated.
        return Json.write(map) + "\n";
    }

    private static void rewrite(Path file, List<Entry> entries) {
        StringBuilder content = new StringBuilder();
        entries.forEach(e -> content.append(line(e)));
        try {
            // Without options, writeString truncates the file, so it afterwards holds exactly
            // these entries.
            Files.writeString(file, content, StandardCharsets.UTF_8);
        } catch (IOException ignored) {}
    }
}
