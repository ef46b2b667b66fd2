package de.dn.synapse.update;

import java.util.Locale;
import java.util.Optional;

/// Wichtigkeit einer Version.
///
/// - [#KRITISCH]: Sicherheitslücken und Fehler, die Daten kosten.
/// - [#WICHTIG]: Fehlerbehebungen.
/// - [#NORMAL]: Neuerungen und Verbesserungen.
/// - [#OPTIONAL]: Kleinigkeiten und Vorschauen.
public enum Importance {

    /**
     * Declared from strictest to mildest. max() relies on this order, so reordering the constants
     * changes which level wins.
     */
    KRITISCH("Kritisch", "Sicherheitslücken und Fehler, die Daten kosten"),
    WICHTIG("Wichtig", "Fehlerbehebungen"),
    NORMAL("Normal", "Neuerungen und Verbesserungen"),
    OPTIONAL("Optional", "Kleinigkeiten und Vorschauen");

    private final String label;
    private final String description;

    Importance(String label, String description) {
        this.label = label;
        this.description = description;
    }

    /// Anzeige auf deutsch, für die Oberfläche.
    public String label() {
        return label;
    }

    public String description() {
        return description;
    }

    /// Der Name in Kleinbuchstaben als Kennung.
    public String key() {
        return name().toLowerCase(Locale.ROOT);
    }

    /**
     * Matches the constant name, ignoring case and surrounding whitespace, so key() output parses
     * back. Null or unknown text gives empty.
     */
    public static Optional<Importance> parse(String text) {
        if (text == null) return Optional.empty();
        String clean = text.strip().toUpperCase(Locale.ROOT);
        for (Importance level : values()) {
            if (level.name().equals(clean)) return Optional.of(level);
        }
        return Optional.empty();
    }

    /// Die strengere von zwei Stufen.
    public static Importance max(Importance a, Importance b) {
        // A lower ordinal is stricter. Both arguments must be non-null.
        return a.ordinal() <= b.ordinal() ? a : b;
    }
}
