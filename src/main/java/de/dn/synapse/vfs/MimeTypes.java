package de.dn.synapse.vfs;

import java.util.Locale;
import java.util.Map;

/**
 * MIME-Typen nach der Dateiendung – für die Typ-Spalte der Dateien und als Content-Type beim
 * Ausliefern. Unbekannte Endungen gelten als {@code application/octet-stream}.
 */
public final class MimeTypes {

    public static final String DEFAULT = "application/octet-stream";

    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("txt", "text/plain"), Map.entry("log", "text/plain"), Map.entry("md", "text/markdown"),
            Map.entry("csv", "text/csv"), Map.entry("html", "text/html"), Map.entry("htm", "text/html"),
            Map.entry("css", "text/css"), Map.entry("js", "text/javascript"), Map.entry("mjs", "text/javascript"),
            Map.entry("json", "application/json"), Map.entry("xml", "application/xml"),
            Map.entry("yaml", "application/yaml"), Map.entry("yml", "application/yaml"),
            Map.entry("java", "text/x-java"), Map.entry("py", "text/x-python"), Map.entry("sh", "application/x-sh"),
            Map.entry("wasm", "application/wasm"), Map.entry("pdf", "application/pdf"),
            Map.entry("zip", "application/zip"), Map.entry("gz", "application/gzip"), Map.entry("tar", "application/x-tar"),
            Map.entry("jar", "application/java-archive"), Map.entry("7z", "application/x-7z-compressed"),
            Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"), Map.entry("jpeg", "image/jpeg"),
            Map.entry("gif", "image/gif"), Map.entry("webp", "image/webp"), Map.entry("bmp", "image/bmp"),
            Map.entry("svg", "image/svg+xml"), Map.entry("ico", "image/x-icon"), Map.entry("avif", "image/avif"),
            Map.entry("mp3", "audio/mpeg"), Map.entry("ogg", "audio/ogg"), Map.entry("oga", "audio/ogg"),
            Map.entry("opus", "audio/opus"), Map.entry("wav", "audio/wav"), Map.entry("flac", "audio/flac"),
            Map.entry("m4a", "audio/mp4"), Map.entry("aac", "audio/aac"),
            Map.entry("mp4", "video/mp4"), Map.entry("m4v", "video/mp4"), Map.entry("webm", "video/webm"),
            Map.entry("ogv", "video/ogg"), Map.entry("mov", "video/quicktime"), Map.entry("mkv", "video/x-matroska"),
            Map.entry("ttf", "font/ttf"), Map.entry("otf", "font/otf"), Map.entry("woff", "font/woff"),
            Map.entry("woff2", "font/woff2"),
            Map.entry("odt", "application/vnd.oasis.opendocument.text"),
            Map.entry("ods", "application/vnd.oasis.opendocument.spreadsheet"),
            Map.entry("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
            Map.entry("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
            Map.entry("img", DEFAULT), Map.entry("qcow2", DEFAULT), Map.entry("vhd", DEFAULT));

    private MimeTypes() {
    }

    /** Der MIME-Typ zu einem Dateinamen (oder Pfad), nach seiner Endung. */
    public static String of(String name) {
        String leaf = name == null ? "" : Vfs.name(name);
        int dot = leaf.lastIndexOf('.');
        // ".bashrc" has no extension; "archiv.tar.gz" counts as "gz".
        if (dot <= 0) {
            return DEFAULT;
        }
        return TYPES.getOrDefault(leaf.substring(dot + 1).toLowerCase(Locale.ROOT), DEFAULT);
    }
}
