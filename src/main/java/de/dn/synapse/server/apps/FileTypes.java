package de.dn.synapse.server.apps;

import de.dn.synapse.kernel.Registry;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.web.MediaFiles;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Set;

/**
 * Maps a file's <em>extension</em> to the program that should open it - by default from what the file
 * <em>is</em> (images → Bilder, audio/video → player, everything else → Editor), and overridden per user via
 * "Öffnen mit …".
 *
 * <p>The choice is stored in the kernel {@code Registry} at {@code users/<user>/files/open/<extension>}.
 */
public final class FileTypes {

    /** The offer-list of "Öffnen mit …". */
    public static final List<String> OPENERS = List.of("editor", "images", "paint", "player");

    /** Extensions known as text files. */
    private static final Set<String> TEXT = Set.of(
            "txt", "md", "markdown", "log", "csv", "tsv", "json", "xml", "yml", "yaml", "toml", "ini", "cfg",
            "conf", "properties", "theme", "java", "kt", "js", "mjs", "ts", "tsx", "jsx", "css", "scss", "html",
            "htm", "svg", "py", "rb", "go", "rs", "c", "h", "cpp", "hpp", "cs", "sh", "bash", "ps1", "bat",
            "cmd", "sql", "gradle", "env", "gitignore", "dockerfile", "tex", "srt");

    private final Registry registry;
    private final String user;

    public FileTypes(final Registry registry, final String user) {
        this.registry = registry;
        // The user name becomes a registry path segment, so every character outside the allowed
        // set turns into "_" ("a/b" → "a_b") and cannot add path levels. A null or blank user is
        // stored under "system".
        this.user = user == null || user.isBlank() ? "system" : user.replaceAll("[^A-Za-z0-9._:-]", "_");
    }

    /** Extension of a file name, lower-case and without the dot ("Foto.PNG" → "png", "Notizen" → ""). */
    public static String extension(final String name) {
        final String leaf = Vfs.name(name);
        final int dot = leaf.lastIndexOf('.');
        // Because of "dot > 0", a name starting with its only dot (".gitignore") has no extension,
        // and "archiv.tar.gz" yields just "gz".
        return dot > 0 ? leaf.substring(dot + 1).toLowerCase(Locale.ROOT) : "";
    }

    /** This user's chosen program for the file's type, or empty when they never picked one. */
    public Optional<String> chosen(final String name) {
        final String extension = extension(name);
        if (extension.isEmpty()) {
            return Optional.empty();
        }
        final String app = registry.getString(key(extension), "");
        // A blank stored value counts as no choice, the same as a missing key.
        return app.isBlank() ? Optional.empty() : Optional.of(app);
    }

    /** Remember which program opens this file's type; {@code null}/blank clears it. */
    public void choose(final String name, final String appId) {
        final String extension = extension(name);
        if (extension.isEmpty()) {
            return;                                            // an extension-less file has no type to remember
        }
        if (appId == null || appId.isBlank()) {
            // Clearing deletes the key instead of storing a blank, so chosen() falls back to the
            // default by kind.
            registry.delete(key(extension));
        } else {
            registry.put(key(extension), appId);
        }
    }

    /** The program that opens this file right now - the user's choice, else the kind's default opener. */
    public String opener(final String name) {
        return chosen(name).orElseGet(() -> byKind(name));
    }

    /** The default opener by <em>kind</em>: images open in Bilder, audio/video in the player, text - and
     *  every other/unknown type - in the editor. */
    public static String byKind(final String name) {
        final String kind = MediaFiles.kind(name);
        if (kind.equals("image")) {
            return "images";
        }
        if (kind.equals("audio") || kind.equals("video")) {
            return "player";
        }
        return "editor";
    }

    /** Whether the file has a known type: a chosen program, a text extension, a media kind, or no
     *  extension at all. */
    public boolean known(final String name) {
        return chosen(name).isPresent()
                || TEXT.contains(extension(name)) || !MediaFiles.kind(name).isEmpty()
                || extension(name).isEmpty();                 // extension-less files count as known
    }

    /** The offer-list for a file: its own default opener first, then the rest of {@link #OPENERS}. */
    public static List<String> candidates(final String name) {
        final List<String> ordered = new ArrayList<>();
        // The kind's default opener always comes first, and the rest of OPENERS follow without
        // duplicates. For example, "a.mp3" gives player, editor, images, paint.
        ordered.add(byKind(name));
        for (String app : OPENERS) {
            if (!ordered.contains(app)) {
                ordered.add(app);
            }
        }
        return ordered;
    }

    private String key(final String extension) {
        // The extension is sanitised for the key as well. For example, "c++" is stored under
        // ".../files/open/c__".
        return "users/" + user + "/files/open/" + extension.replaceAll("[^a-z0-9_-]", "_");
    }
}
