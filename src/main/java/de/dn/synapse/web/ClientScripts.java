package de.dn.synapse.web;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

/**
 * The client script folder: JavaScript published at run time for the browser to execute. Scripts are kept under a
 * content hash ({@code <sha256>.js}) and served under {@code /lib/app/} by {@link ClientLibraries}.
 *
 * The store is bounded and evicts the least recently accessed script once the bound is exceeded.
 */
public final class ClientScripts {

    /** The sub-folder for published scripts, appended to {@link ClientLibraries#PREFIX}. */
    static final String FOLDER = "app/";

    /** How many published scripts are kept. */
    static final int LIMIT = 500;

    /** Hard cap on one published script's size (bytes, the code as submitted, before the import rewrite). */
    static final int MAX_BYTES = 4 * 1024 * 1024;

    /**
     * Access order (third argument true) makes get move an entry to the end, so the eldest entry
     * is the one least recently read or published. removeEldestEntry runs after each put, keeping
     * at most LIMIT entries.
     */
    private static final Map<String, String> SCRIPTS = new LinkedHashMap<>(64, 0.75f, true) {

        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > LIMIT;
        }
    };

    private ClientScripts() {}

    /**
     * Publish one script and return its public URL. Idempotent: equal code yields the equal URL. The code is
     * {@linkplain ClientLibraries#rewriteImports(String) import-rewritten} on the way in, so {@code three} and friends
     * resolve through the {@link ClientLibraries#PREFIX} store.
     */
    public static String publish(String code) {
        if (code == null || code.isBlank())
            throw new IllegalArgumentException("Kein JavaScript-Code zum Veröffentlichen.");
        byte[] raw = code.getBytes(StandardCharsets.UTF_8);
        // The limit counts UTF-8 bytes, not characters.
        if (raw.length > MAX_BYTES)
            throw new IllegalArgumentException("Das Skript ist zu groß (" + raw.length / 1024 + " KB, höchstens " + MAX_BYTES / (1024 * 1024) + " MB).");
        // The name hashes the code as submitted, before the rewrite. Example URL: "/lib/app/" + 64
        // hex digits + ".js". Publishing equal code again replaces an equal value and refreshes
        // its recency.
        String name = hash(raw) + ".js";
        String rewritten = ClientLibraries.rewriteImports(code);
        synchronized (SCRIPTS) { SCRIPTS.put(name, rewritten); }
        return ClientLibraries.PREFIX + FOLDER + name;
    }

    /**
     * Read a file that lies next to the owner's class (falling back to the class path root) and {@link #publish} it.
     * The content hash is the URL, so an unchanged file keeps its URL; a missing file raises an error naming the
     * path that was searched.
     */
    public static String resource(Class<?> owner, String name) {
        String clean = name.startsWith("/") ? name.substring(1) : name;
        ClassLoader loader = owner.getClassLoader();
        String path = owner.getPackageName().replace('.', '/');
        String resource = path.isEmpty() ? clean : path + "/" + clean;
        InputStream in = loader == null ? null : loader.getResourceAsStream(resource);
        // The root fallback is tried only for classes in a named package, and the error names only
        // the package path. Because a leading "/" was stripped, name always counts as relative.
        if (in == null && loader != null && !resource.equals(clean)) in = loader.getResourceAsStream(clean);
        if (in == null)
            throw new IllegalArgumentException("Die Datei " + name + " liegt nicht bei den Klassen von "
                    + owner.getName() + " (gesucht: " + resource + "). Sie gehört neben die .java-Dateien des Projekts.");
        try (InputStream stream = in) {
            return publish(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The kept code for one public name, or nothing. */
    static Optional<String> code(String name) {
        // Even reads are synchronized, because in access order get reorders the map.
        synchronized (SCRIPTS) { return Optional.ofNullable(SCRIPTS.get(name)); }
    }

    private static String hash(byte[] bytes) {
        try {
            // Every Java platform must provide SHA-256, so this catch is not expected to run.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
