/*
 * Parses release identifiers made of a dotted version number, a hyphen and a build stamp, and
 * orders them. compare runs both through parse, compares the number parts as integers, then the
 * stamps; newer and ORDER are built on compare.
 */
package de.dn.synapse.launcher;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Release-Kennungen der Form {@code <x.y.z>-yyyyMMdd.HHmmss} (siehe {@code BuildInfo}) und ihre
 * Reihenfolge: zuerst die Versionsnummer Teil für Teil als Zahl, dann der Bauzeitpunkt.
 */
public final class Versions {

    /**
     * Group 1 is the dotted number and group 2 the stamp of eight digits, a dot and six digits;
     * matches() needs the whole string to fit, so nothing may precede or follow.
     */
    private static final Pattern FORMAT = Pattern.compile("(\\d+(?:\\.\\d+)*)-(\\d{8}\\.\\d{6})");

    /** Aufsteigend, die älteste zuerst. */
    public static final Comparator<String> ORDER = Versions::compare;

    private Versions() {
    }

    /** Ob {@code version} eine Release-Kennung ist; {@code null} und "" sind es nicht. */
    public static boolean valid(String version) {
        return version != null && FORMAT.matcher(version).matches();
    }

    /**
     * Vergleicht zwei gültige Kennungen: 1.10.0 kommt nach 1.9.0, fehlende Teile zählen als 0,
     * bei gleicher Nummer entscheidet der Bauzeitpunkt.
     *
     * @throws IllegalArgumentException wenn eine der beiden nicht gültig ist
     */
    public static int compare(String a, String b) {
        Matcher left = parse(a);
        Matcher right = parse(b);
        String[] x = left.group(1).split("\\.");
        String[] y = right.group(1).split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // BigInteger keeps long parts from overflowing; a missing part counts as "0", so 1.2
            // and 1.2.0 tie here, and 1.10 beats 1.9 because 10 > 9 at index 1.
            int c = new java.math.BigInteger(i < x.length ? x[i] : "0")
                    .compareTo(new java.math.BigInteger(i < y.length ? y[i] : "0"));
            if (c != 0) return c;
        }
        // Both stamps have the same fixed width of digits, so plain string order equals numeric
        // order.
        return left.group(2).compareTo(right.group(2));
    }

    /**
     * Ob {@code candidate} neuer ist als {@code than}. Eine leere oder ungültige Vergleichsversion
     * (Grundinstallation, Entwicklerstand) ist älter als jede gültige.
     */
    public static boolean newer(String candidate, String than) {
        // An invalid candidate is never newer; an invalid or null than makes every valid candidate
        // newer without calling compare, which would throw.
        return valid(candidate) && (!valid(than) || compare(candidate, than) > 0);
    }

    private static Matcher parse(String version) {
        Matcher matcher = FORMAT.matcher(version == null ? "" : version);
        if (!matcher.matches()) throw new IllegalArgumentException("Keine Version: " + version);
        return matcher;
    }
}
