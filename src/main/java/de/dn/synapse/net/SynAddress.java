package de.dn.synapse.net;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Die Synapse-Adresse: {@code FE00} gefolgt von drei Hexgruppen, abgeleitet aus
 * einem öffentlichen Schlüssel. Normalform ist Großschrift.
 */
public final class SynAddress {

    /** Präfix aller Synapse-Adressen. */
    public static final String PREFIX = "FE00";

    /**
     * Case-insensitive and anchored by matches(), so "fe00:00ab:12cd:ffff" passes but extra text
     * or a fifth group does not.
     */
    private static final Pattern FORMAT = Pattern.compile("(?i)FE00(:[0-9A-F]{4}){3}");

    private SynAddress() {
    }

    /**
     * Adresse zum öffentlichen Schlüssel: die ersten sechs Bytes eines SHA-256
     * über den Schlüssel als drei Hexgruppen.
     *
     * @param publicKey der öffentliche Schlüssel
     * @return    Synapse-Adresse in Normalform
     */
    public static String of(byte[] publicKey) {
        byte[] digest;
        try {
            // Every Java platform must provide SHA-256, so the catch is not expected to fire.
            digest = MessageDigest.getInstance("SHA-256").digest(publicKey);
        } catch (NoSuchAlgorithmException failure) {
            throw new IllegalStateException(failure);
        }
        // %02X on a byte prints its unsigned value, so -85 appears as "AB". Six digest bytes give
        // the three groups.
        return String.format("%s:%02X%02X:%02X%02X:%02X%02X", PREFIX,
                digest[0], digest[1], digest[2], digest[3], digest[4], digest[5]);
    }

    /**
     * Prüft die Form einer Adresse.
     *
     * @param address Adresse
     * @return  die Adresse ist wohlgeformt
     */
    public static boolean isValid(String address) {
        // Surrounding whitespace is tolerated because the text is trimmed before matching.
        return address != null && FORMAT.matcher(address.trim()).matches();
    }

    /**
     * Bringt eine Adresse in Normalform.
     *
     * @param address Adresse
     * @return  Adresse in Normalform
     * @throws IllegalArgumentException bei ungültiger Adresse
     */
    public static String normalise(String address) {
        if (!isValid(address)) {
            throw new IllegalArgumentException("Keine Synapse-Adresse (" + PREFIX + ":XXXX:XXXX:XXXX): " + address);
        }
        // Trims and uppercases, so equal addresses compare equal as strings.
        return address.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Numerische Form für Bereichsvergleiche.
     *
     * @param address Adresse
     * @return  die Adresse als vorzeichenlose 64-Bit-Zahl
     */
    public static long toLong(String address) {
        // Removing the colons leaves 16 hex digits. They are parsed unsigned because the leading
        // FE00 sets the top bit. For example, "FE00:0000:0000:0001" becomes 0xFE00000000000001.
        return Long.parseUnsignedLong(normalise(address).replace(":", ""), 16);
    }

    /**
     * Ist der Text ein gültiges Muster?
     *
     * @param address Muster
     * @return  der Text ist ein gültiges Muster
     */
    public static boolean isPattern(String address) {
        try {
            // Validates by matching against a fixed address. A bad number throws
            // NumberFormatException, which is an IllegalArgumentException and so lands in the
            // catch.
            matches(address, PREFIX + ":0000:0000:0000");
            return true;
        } catch (IllegalArgumentException broken) {
            return false;
        }
    }

    /**
     * Übereinstimmung einer Adresse mit einem Muster.
     *
     * <p>Muster sind {@code *}/{@code ANY}/leer (alles), ein Präfix mit Länge
     * ({@code FE00:1234::/32}), ein Anfang mit {@code *} ({@code FE00:12*}) oder
     * eine volle Adresse.
     *
     * @param pattern Muster
     * @param address Adresse
     * @return  die Adresse passt in das Muster
     * @throws IllegalArgumentException bei ungültigem Muster
     */
    public static boolean matches(String pattern, String address) {
        // A null pattern behaves like "*", matching everything, even invalid addresses.
        String rule = pattern == null ? "*" : pattern.trim().toUpperCase(Locale.ROOT);
        if (rule.isEmpty() || rule.equals("*") || rule.equals("ANY")) {
            return true;
        }
        // Apart from the wildcards above, an invalid address never matches.
        if (!isValid(address)) {
            return false;
        }
        String target = normalise(address);

        int slash = rule.indexOf('/');
        // slash > 0 means a pattern starting with "/" is not treated as a prefix and fails the
        // full-address check below.
        if (slash > 0) {
            int baseBits = Integer.parseInt(rule.substring(slash + 1));
            if (baseBits < 0 || baseBits > 64) {
                throw new IllegalArgumentException("Präfixlänge 0–64: " + pattern);
            }
            String base = rule.substring(0, slash);
            // The trailing "::" is dropped and the missing groups are filled with 0000. Groups
            // after the fourth are ignored.
            if (base.endsWith("::")) {
                base = base.substring(0, base.length() - 2);
            }
            String[] made = base.split(":");
            StringBuilder hex = new StringBuilder();
            for (int index = 0; index < 4; index++) {
                String part = index < made.length ? made[index] : "0000";
                if (!part.matches("[0-9A-F]{1,4}")) {
                    throw new IllegalArgumentException("Ungültiges Präfix: " + pattern);
                }
                // Each group of 1 to 4 digits is left-padded. For example, "FE00:1234::/32" gives
                // base FE00123400000000 and keeps the top 32 bits.
                hex.append(String.format("%4s", part).replace(' ', '0'));
            }
            long base64 = Long.parseUnsignedLong(hex.toString(), 16);
            // Zero is handled apart because Java reduces a shift of 64 to 0, which would give a
            // full mask instead of an empty one.
            long mask = baseBits == 0 ? 0 : -1L << (64 - baseBits);
            return (base64 & mask) == (toLong(target) & mask);
        }
        // This is a text prefix on the normalised address, so "FE00:12*" also needs the colons in
        // place.
        if (rule.endsWith("*")) {
            String head = rule.substring(0, rule.length() - 1);
            if (!head.isEmpty() && !head.matches("[0-9A-F:]*")) {
                throw new IllegalArgumentException("Ungültiges Muster: " + pattern);
            }
            return target.startsWith(head);
        }
        // A full address must itself be valid. Since rule is uppercased, the comparison ignores
        // case.
        if (!isValid(rule)) {
            throw new IllegalArgumentException("Ungültige Adresse: " + pattern);
        }
        return target.equals(rule);
    }
}
