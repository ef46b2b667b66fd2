package de.dn.synapse.ui;

import java.util.Locale;
import java.util.Set;

/** Reine Hilfen ohne UI-Abhängigkeit. */
public final class Format {

    private Format() {}

    private static final String[] LARGE = {"GB", "TB", "PB", "EB"};

    /**
     * Größe kompakt in Binär-Einheiten (×1024), mit deutschem Komma: eine
     * Nachkommastelle für KB und MB, ab einem Gigabyte zwei.
     */
    public static String size(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // Example: 1536 bytes is "1,5 KB".
        if (bytes < 1024 * 1024) return String.format(Locale.GERMAN, "%.1f KB", bytes / 1024.0);
        if (bytes < 1024L * 1024 * 1024) {
            return String.format(Locale.GERMAN, "%.1f MB", bytes / (1024.0 * 1024));
        }
        // Ab 1023,995 würde "%.2f" auf 1024,00 runden – dann schon die nächste Einheit.
        double giga = bytes / (1024.0 * 1024 * 1024);
        int i = 0;
        // Example: 1 099 511 627 776 bytes is 1024 GB and prints "1,00 TB". Sizes beyond exa bytes
        // stay in EB.
        while (i < LARGE.length - 1 && giga >= 1023.995) { giga /= 1024; i++; }
        return String.format(Locale.GERMAN, "%.2f %s", giga, LARGE[i]);
    }

    /** Endungen, die als lesbarer Text gelten. */
    private static final java.util.Set<String> TEXT_EXTENSIONS = java.util.Set.of(
            "txt", "md", "json", "xml", "yml", "yaml", "properties", "ini", "cfg", "conf",
            "log", "csv", "java", "kt", "js", "ts", "css", "html", "htm", "py", "sh",
            "cmd", "bat", "ps1", "sql", "gitignore");

    /** Liegen die Bytes einer Datei als Text vor? Entscheidet nach der Endung. */
    public static boolean isText(String fileName) {
        String name = fileName.toLowerCase(Locale.ROOT);
        int dot = name.lastIndexOf('.');
        // Only the part after the last dot counts, so ".gitignore" is text and a name without a
        // dot never is.
        return dot >= 0 && TEXT_EXTENSIONS.contains(name.substring(dot + 1));
    }

    /**
     * Port aus einer Texteingabe. Nicht lesbares oder außerhalb von 1–65535
     * ergibt still {@code fallback}.
     */
    public static int port(String raw, int fallback) {
        try {
            // raw must not be null. Surrounding spaces are allowed.
            int value = Integer.parseInt(raw.trim());
            // 0 and 65536 or more give fallback.
            return value > 0 && value < 65536 ? value : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
