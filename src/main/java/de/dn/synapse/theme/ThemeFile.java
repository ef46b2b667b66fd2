/*
 * Parses one .theme text into ordered sections of key/value entries plus a raw css block,
 * recording problems as warnings with line numbers instead of failing. Section headers are mapped
 * through SECTIONS, so German and English names land in the same category. Every entry is kept in
 * source order, including repeated keys. The compiler reads the sections through sectionsInOrder
 * and section, and value returns the last entry for a key.
 */
package de.dn.synapse.theme;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Ein {@code .theme}-Quellen-Overlay in einer knappen INI-artigen Syntax:
 *
 * <pre>
 * [theme]
 * extends     = basis
 * name        = Beispiel
 * description = Beschreibung
 * hidden      = false
 *
 * [colors]
 * accent = var(--syn-primary)
 *
 * [sounds]
 * done = done.ogg
 *
 * [css]
 * .todo-item { box-shadow: var(--syn-elevation-2); }
 * </pre>
 *
 * Unbekannte Abschnitte und kaputte Zeilen ergeben <em>Warnungen statt
 * Abbrüche</em>.
 */
public final class ThemeFile {

    /** Abschnitt → Kategorie. Deutsch wie Englisch, eine Wahrheit. */
    public static final Map<String, String> SECTIONS = Map.ofEntries(
            Map.entry("theme", "theme"), Map.entry("design", "theme"),
            Map.entry("colors", "colors"), Map.entry("farben", "colors"),
            Map.entry("typography", "typography"), Map.entry("schrift", "typography"),
            Map.entry("fonts", "fonts"), Map.entry("schriften", "fonts"),
            Map.entry("shape", "shape"), Map.entry("formen", "shape"),
            Map.entry("spacing", "spacing"), Map.entry("abstaende", "spacing"), Map.entry("abstände", "spacing"),
            Map.entry("elevation", "elevation"), Map.entry("schatten", "elevation"),
            Map.entry("motion", "motion"), Map.entry("bewegung", "motion"),
            Map.entry("tokens", "tokens"),
            Map.entry("background", "background"), Map.entry("hintergrund", "background"),
            Map.entry("cursors", "cursors"), Map.entry("mauszeiger", "cursors"),
            Map.entry("sounds", "sounds"), Map.entry("toene", "sounds"), Map.entry("töne", "sounds"),
            Map.entry("symbols", "symbols"), Map.entry("symbole", "symbols"),
            Map.entry("aliases", "aliases"), Map.entry("aliase", "aliases"),
            Map.entry("css", "css"));

    /** Ein Eintrag mit Zeilennummer für Warnungen. */
    public record Entry(String key, String value, int line) { }

    /**
     * Matches whitespace, then "#", then whitespace or the end, so "red # main" loses its comment
     * while "#fff" and "a#b" are kept.
     */
    private static final Pattern INLINE_COMMENT = Pattern.compile("\\s#(\\s|$)");

    private final String id;
    private final ThemeSource source;
    private final Map<String, List<Entry>> sections = new LinkedHashMap<>();
    /**
     * Collects every line after a [css] header verbatim.
     */
    private final StringBuilder css = new StringBuilder();
    /**
     * Parse warnings; the getter returns this list itself.
     */
    private final List<String> warnings = new ArrayList<>();

    private ThemeFile(String id, ThemeSource source) {
        this.id = id;
        this.source = source;
    }

    public static ThemeFile parse(String id, ThemeSource source, String text) {
        ThemeFile file = new ThemeFile(id, source);
        String section = null;
        // All line endings become "\n", and the -1 limit keeps trailing empty lines so the css
        // block keeps its final newlines.
        String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            String raw = lines[i];
            int number = i + 1;
            // [css] is terminal: once it is entered, every later line is css, even one that looks
            // like a header.
            if ("css".equals(section)) {
                file.css.append(raw).append('\n');
                continue;
            }
            String line = raw.strip();
            // A byte order mark on the first line is removed so it cannot hide a header or a
            // comment.
            if (i == 0 && line.startsWith("\uFEFF")) line = line.substring(1).strip();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            if (line.startsWith("[") && line.endsWith("]")) {
                String name = line.substring(1, line.length() - 1).strip().toLowerCase(Locale.ROOT);
                // An unknown header leaves section null, so each line under it warns as outside a
                // section until a known header follows.
                section = SECTIONS.get(name);
                if (section == null) {
                    file.warnings.add(id + ".theme:" + number + ": unbekannter Abschnitt [" + name + "]");
                } else {
                    // Creates the list even for an empty section, so the section shows up in
                    // sectionsInOrder and the add below never meets a missing list.
                    file.sections.computeIfAbsent(section, key -> new ArrayList<>());
                }
                continue;
            }
            if (section == null) {
                file.warnings.add(id + ".theme:" + number + ": Zeile außerhalb eines Abschnitts");
                continue;
            }
            int equals = line.indexOf('=');
            // Rejects lines without "=" and lines with an empty key such as "= red"; only the
            // first "=" splits, so values may contain more of them.
            if (equals <= 0) {
                file.warnings.add(id + ".theme:" + number + ": erwartet „Name = Wert“");
                continue;
            }
            String key = line.substring(0, equals).strip();
            String value = line.substring(equals + 1).strip();
            Matcher comment = INLINE_COMMENT.matcher(value);
            // Alias values are kept whole, comment markers included.
            if (comment.find() && !section.equals("aliases")) {
                value = value.substring(0, comment.start()).strip();
            }
            // Keys are lowercased, except in aliases (those are glyphs) and
            // fonts (those are font family names).
            if (!section.equals("aliases") && !section.equals("fonts")) {
                key = key.toLowerCase(Locale.ROOT);
            }
            file.sections.get(section).add(new Entry(key, value, number));
        }
        return file;
    }

    public String id() { return id; }
    public ThemeSource source() { return source; }
    /**
     * Returns a copy of the section names in first-appearance order; a header repeated later adds
     * to the existing list without moving it.
     */
    public List<String> sectionsInOrder() { return List.copyOf(sections.keySet()); }

    /**
     * Gives an empty list for sections the file lacks.
     */
    public List<Entry> section(String name) { return sections.getOrDefault(name, List.of()); }

    /** Letzter Wert zu einem Namen (spätere Zeilen gewinnen). */
    public String value(String section, String key, String fallback) {
        // Scans every entry, so "name = A" followed by "name = B" returns "B"; with no match the
        // fallback is returned.
        String found = fallback;
        for (Entry entry : section(section)) {
            if (entry.key().equals(key)) found = entry.value();
        }
        return found;
    }

    public String css() { return css.toString(); }
    public List<String> warnings() { return warnings; }
}
