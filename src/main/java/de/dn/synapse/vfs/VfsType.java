package de.dn.synapse.vfs;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Beschreibt eine Sorte Speicher: Kennung, Titel, die abgefragten Angaben und die Fabrik, die
 * daraus den Treiber baut.
 */
public record VfsType(String id, String title, List<Option> options, Factory factory) {

    /** Eine abgefragte Angabe – {@code secret} markiert Geheimnisse, ohne Eingabe gilt der Standard. */
    public record Option(String key, String label, boolean secret, String defaultValue) {

        public static Option of(String key, String label) {
            // The empty default makes option() fall back when nothing is entered.
            return new Option(key, label, false, "");
        }

        public static Option of(String key, String label, String defaultValue) {
            return new Option(key, label, false, defaultValue);
        }

        public static Option secret(String key, String label) {
            return new Option(key, label, true, "");
        }
    }

    /** Baut den Treiber aus den Angaben und dem Kontext. */
    public interface Factory {
        VfsDriver create(Map<String, String> options, Context context) throws IOException;
    }

    /** Was einer Fabrik beim Bauen zur Verfügung steht. */
    public interface Context {

        Path home();

        /** Prüft einen Host-Schlüssel. */
        boolean checkHostKey(String hostAndPort, String fingerprint);
    }

    /** Der getrimmte Wert zu {@code key}, oder {@code fallback}, wenn er fehlt oder leer ist. */
    public static String option(Map<String, String> options, String key, String fallback) {
        String value = options.get(key);
        // Blank counts as missing; only the found value is trimmed, not the fallback.
        return value == null || value.isBlank() ? fallback : value.trim();
    }

    public static int intOption(Map<String, String> options, String key, int fallback) {
        try {
            // A non-numeric value yields the fallback instead of an exception.
            return Integer.parseInt(option(options, key, Integer.toString(fallback)));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public static String required(Map<String, String> options, String key, String label) throws IOException {
        // A blank value is treated as missing and fails with the label in the message.
        String value = option(options, key, "");
        if (value.isEmpty()) {
            throw new IOException(label + " fehlt.");
        }
        return value;
    }
}
