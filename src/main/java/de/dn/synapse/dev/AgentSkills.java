/*
 * Gathers knowledge packs from the classpath and from a folder in the workspace and serves them by
 * name: catalog lists every pack with a one-line summary, and find returns one pack. Both read
 * everything again through all on each call, so edits in the workspace folder show up at once and
 * nothing is cached. Keys are lower-case names in a sorted map, which also fixes the order of the
 * catalog.
 */
package de.dn.synapse.dev;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Stream;

/**
 * Das Wissen, das der Agent mit {@code <skill name="…"/>} nachlädt: Textpakete (Markdown), jedes mit einer
 * Überschrift in der ersten Zeile und Abschnitten ({@code ## …}).
 *
 * <p>Mitgeliefert liegen sie im Klassenpfad unter {@code de/dn/synapse/dev/skills/<name>.md}. Eigene Pakete legt
 * man im Arbeitsbereich unter {@code .skills/<name>.md} ab (ein Punkt-Ordner, also kein Projekt); ein eigenes
 * Paket ersetzt ein mitgeliefertes gleichen Namens.</p>
 */
public final class AgentSkills {

    /** Ein Wissenspaket: sein Name und der ganze Text. */
    public record Skill(String name, String text) {

        /** Die Überschrift (erste Zeile ohne {@code #}) und die Abschnitte – eine Zeile für den Katalog. */
        String summary() {
            List<String> sections = new ArrayList<>();
            String title = "";
            // Only the first "# " line becomes the title, and "### " lines count as neither title
            // nor section. Example: "# Apps\n## A\n## B" gives "Apps (Abschnitte: A, B)"; without
            // a title the summary starts with the section list.
            for (String line : text.split("\n")) {
                if (title.isEmpty() && line.startsWith("# ")) title = line.substring(2).strip();
                else if (line.startsWith("## ")) sections.add(line.substring(3).strip());
            }
            return title + (sections.isEmpty() ? "" : " (Abschnitte: " + String.join(", ", sections) + ")");
        }
    }

    /** Ort der mitgelieferten Pakete im Klassenpfad. */
    static final String RESOURCES = "de/dn/synapse/dev/skills/";

    /** Die mitgelieferten Pakete. */
    static final List<String> BUNDLED = List.of("app-kochbuch");

    /** Ordner der eigenen Pakete im Arbeitsbereich. */
    static final String FOLDER = ".skills";

    private final Path root;

    public AgentSkills(Path workspaceRoot) {
        this.root = workspaceRoot;
    }

    /** Eine Zeile je Paket ({@code - name: Überschrift (Abschnitte: …)}); leer, wenn es keines gibt. */
    public String catalog() {
        StringBuilder text = new StringBuilder();
        for (Skill skill : all().values()) {
            text.append("- ").append(skill.name()).append(": ").append(skill.summary()).append('\n');
        }
        return text.toString();
    }

    /** Das Paket mit diesem Namen – Groß- und Kleinschreibung zählen nicht. */
    public Optional<Skill> find(String name) {
        // Null and surrounding spaces are tolerated; lower-casing matches the keys that all
        // stores.
        String key = name == null ? "" : name.strip().toLowerCase(Locale.ROOT);
        // Nur einfache Namen: ein Name aus der Antwort des Modells wird nie zu einem Pfad.
        if (!key.matches("[a-z0-9][a-z0-9._-]*")) return Optional.empty();
        return Optional.ofNullable(all().get(key));
    }

    /** Alle Pakete nach Namen; eigene aus dem Arbeitsbereich überschreiben mitgelieferte. */
    private Map<String, Skill> all() {
        Map<String, Skill> skills = new TreeMap<>();
        for (String name : BUNDLED) {
            // getResourceAsStream returns null for a missing resource, so a bundled name without a
            // file is skipped.
            try (InputStream in = AgentSkills.class.getClassLoader().getResourceAsStream(RESOURCES + name + ".md")) {
                if (in != null) skills.put(name, new Skill(name, new String(in.readAllBytes(), StandardCharsets.UTF_8)));
            } catch (IOException ignored) {
                // Ein unlesbares Paket fehlt eben im Katalog.
            }
        }
        Path own = root.resolve(FOLDER);
        if (Files.isDirectory(own)) {
            try (Stream<Path> files = Files.list(own)) {
                // Sorted, so when two files map to the same lower-case key, the one later in path
                // order wins every time.
                for (Path file : files.filter(f -> f.getFileName().toString().endsWith(".md")).sorted().toList()) {
                    String name = file.getFileName().toString();
                    // Example: "Deploy.md" becomes the key "deploy"; files ending in ".MD" never
                    // get here, because the filter is case-sensitive.
                    name = name.substring(0, name.length() - 3).toLowerCase(Locale.ROOT);
                    try {
                        // Put after the bundled packs, so a workspace file replaces a bundled pack
                        // with the same key.
                        skills.put(name, new Skill(name, Files.readString(file, StandardCharsets.UTF_8)));
                    } catch (IOException ignored) {
                        // wie oben
                    }
                }
            } catch (IOException ignored) {
                // Ohne lesbaren Ordner gibt es nur die mitgelieferten.
            }
        }
        return skills;
    }
}
