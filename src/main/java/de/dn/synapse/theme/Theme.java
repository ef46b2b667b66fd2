package de.dn.synapse.theme;

import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ein fertig verarbeitetes Thema.
 *
 * @param id           Kennung des Themas
 * @param name         anzuzeigender Name
 * @param description  Kurztext für den Katalog
 * @param scheme       Farbschema
 * @param hidden       taucht nicht im Katalog auf
 * @param css          zusammengefügtes Stylesheet
 * @param sounds       Ereignis → Klang
 * @param volume       Lautstärke
 * @param symbols      Symbolname → Bild
 * @param aliases      Alias → Symbolname
 * @param chain        Reihenfolge der beteiligten Themen
 * @param warnings     Hinweise für das Einstellungsprogramm
 */
public record Theme(String id, String origin, String name, String description, String author,
                    String scheme, boolean hidden, String css, Map<String, String> sounds,
                    double volume, Map<String, String> symbols, Map<String, String> aliases,
                    List<String> chain, List<String> warnings) {

    /** Findet --syn-window-glass im CSS; Werte bis 1 ohne % gelten als Anteil. */
    private static final Pattern WINDOW_GLASS = Pattern.compile(
            "--syn-window-glass:\\s*([0-9]+(?:\\.[0-9]+)?)\\s*(%?)");

    /** Deckkraft der Fensterflächen in Prozent (0–100), 0 wenn nicht gesetzt. */
    public int windowGlass() {
        Matcher m = WINDOW_GLASS.matcher(this.css);
        if (!m.find()) {
            return 0;
        }
        // Only the first match counts. Without "%", values up to 1 are fractions: "0.4" gives 40,
        // "1" gives 100, "40" stays 40, and "1%" gives 1.
        double value = Double.parseDouble(m.group(1));
        if (m.group(2).isEmpty() && value <= 1.0) {
            value *= 100.0;
        }
        // The result is clamped to 0–100. For example, "150%" gives 100.
        return (int) Math.max(0, Math.min(100, Math.round(value)));
    }

    /** Katalog-Eintrag ohne die schweren Teile. */
    public record Info(String id, String origin, String name, String description, boolean hidden) {}

    /**
     * Leaves out css, sounds, symbols and the other large fields.
     */
    public Info info() {
        return new Info(this.id, this.origin, this.name, this.description, this.hidden);
    }
}
