/*
 * Builds the help topic catalog and finds each topic's Markdown text in classpath resources.
 * general reads index.txt, programs turns the kernel's installed apps into topics with ids of the
 * form app:<id>, and all puts both lists together for find to search. text looks for a Markdown
 * resource per topic. For app topics without one it falls back to fromConcept, which takes two
 * sections out of the app's concept file via section. Every file is read through resource, so a
 * missing or unreadable file just gives an empty Optional.
 */
package de.dn.synapse.help;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.apps.OsApp;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;

/**
 * Der Themenkatalog der Hilfe-App. Zwei Quellen:
 *
 * <ul>
 *   <li>{@code index.txt} — die allgemeinen Themen in ihrer Lesereihenfolge (Id|Titel|Icon|Schlüsselwörter)</li>
 *   <li>der {@link OsApp app-Katalog des Kernels} — zu jedem Programm, das installiert ist (Id {@code app:<id>})</li>
 * </ul>
 *
 * <p>Neue Programme stehen damit ohne Template in der Hilfe: Gibt es keine eigene
 * {@code app-<id>.md}, wird der Text aus dem Concept gebaut und um Verweise auf
 * Tastenkürzel und Erste Schritte ergänzt.</p>
 */
public final class HelpTopics {

    private static final String BASE = "/de/dn/synapse/help/";
    private static final String CONCEPTS = "/de/dn/synapse/concepts/";

    /** Ein Hilfe-Thema. {@code app} ist die Id der kernel-App, zu der es gehört (sonst leer). */
    public record Topic(String id, String title, String icon, String keywords, String app) {}

    private HelpTopics() {}

    /** Die allgemeinen Themen (aus {@code index.txt}), in der dort gepflegten Reihenfolge. */
    public static List<Topic> general() {
        List<Topic> out = new ArrayList<>();
        // A missing index.txt becomes the empty string, whose single empty line is skipped, so the
        // result is an empty list rather than an error.
        String index = resource(BASE + "index.txt").orElse("");
        for (String line : index.split("\n")) {
            String trimmed = line.strip();
            if (trimmed.isEmpty() || trimmed.startsWith("#")) {
                continue;
            }
            // Fields are split on '|', so "start|Erste Schritte" becomes Topic("start", "Erste
            // Schritte", "help", "", ""). A line with fewer than two fields is dropped silently,
            // and fields after the fourth are ignored.
            String[] parts = trimmed.split("\\|");
            if (parts.length >= 2) {
                out.add(new Topic(parts[0].strip(), parts[1].strip(),
                        parts.length > 2 ? parts[2].strip() : "help",
                        parts.length > 3 ? parts[3].strip() : "", ""));
            }
        }
        return out;
    }

    /**
     * Die installierten Programme als Hilfethemen (ohne die Hilfe selbst), alphabetisch nach Titel.
     */
    public static List<Topic> programs(Kernel kernel) {
        List<Topic> out = new ArrayList<>();
        for (OsApp app : kernel.apps()) {
            if (app.id().equals("help")) {
                continue;
            }
            out.add(new Topic("app:" + app.id(), app.title(), app.icon(), app.id(), app.id()));
        }
        // Sorting ignores case; List.sort is stable, so equal titles keep the kernel's order.
        out.sort(Comparator.comparing(Topic::title, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /** Alle Themen: Allgemeine zuerst, dann die Programme. */
    public static List<Topic> all(Kernel kernel) {
        List<Topic> out = new ArrayList<>(general());
        out.addAll(programs(kernel));
        return out;
    }

    /**
     * Rebuilds the whole list on every call, reading index.txt again; with duplicate ids the
     * general topic wins because it comes first.
     */
    public static Optional<Topic> find(Kernel kernel, String id) {
        return all(kernel).stream().filter(t -> t.id().equals(id)).findFirst();
    }

    /**
     * Der Markdown-Text eines Themas:
     *
     * <ol>
     *   <li>die classpath-Fassung {@code <thema>.md} bzw. {@code app-<id>.md},</li>
     *   <li>für Programm-Themen ohne eigene Fassung der Text aus dem Concept,</li>
     *   <li>sonst ein kurzer Hinweis.</li>
     * </ol>
     */
    public static String text(Kernel kernel, String id) {
        if (id.startsWith("app:")) {
            // Drops the four-character "app:" prefix: "app:notes" gives appId "notes" and the
            // resource app-notes.md.
            String appId = id.substring(4);
            String title = kernel.app(appId).map(OsApp::title).orElse(appId);
            return resource(BASE + "app-" + appId + ".md")
                    .orElseGet(() -> fromConcept(appId, title));
        }
        return resource(BASE + id + ".md")
                .orElse("# Nicht gefunden\n\nDieses Hilfethema gibt es nicht.");
    }

    /** Hilfetext aus dem Concept-Vertrag: Aufgabe + Funktionen + Fußzeile. */
    static String fromConcept(String appId, String title) {
        // Without a concept file the text is only the title heading and a one-line note, without
        // the cross-reference footer.
        Optional<String> concept = resource(CONCEPTS + "os-app-" + appId + ".md");
        StringBuilder sb = new StringBuilder("# ").append(title).append("\n\n");
        if (concept.isEmpty()) {
            return sb.append("Zu diesem Programm gibt es noch keine Beschreibung.\n").toString();
        }
        String aufgabe = section(concept.get(), "Aufgabe");
        String funktionen = section(concept.get(), "Funktionen");
        // A blank section is left out entirely, so a concept with neither section yields just the
        // heading and the footer.
        if (!aufgabe.isBlank()) {
            sb.append(aufgabe.strip()).append("\n\n");
        }
        if (!funktionen.isBlank()) {
            sb.append("## Was es kann\n\n").append(funktionen.strip()).append("\n\n");
        }
        sb.append("Siehe auch: [Tastenkürzel](hilfe:tastenkuerzel) · [Erste Schritte](hilfe:erste-schritte)\n");
        return sb.toString();
    }

    /** Der Abschnitt unter einer {@code ## Überschrift} (ohne die Überschrift selbst). */
    static String section(String markdown, String heading) {
        // CRLF is normalised first so that no line ends in '\r'. For example, "##
        // Aufgabe\nText\n## Funktionen\n- x" with heading "Aufgabe" yields "Text\n".
        String[] lines = markdown.replace("\r\n", "\n").split("\n");
        StringBuilder out = new StringBuilder();
        boolean in = false;
        for (String line : lines) {
            if (line.startsWith("## ")) {
                // The next level-two heading ends the section, so only the first matching block is
                // returned and an absent heading gives "". A "### " line does not start with "## "
                // and stays in the body.
                if (in) {
                    break;
                }
                in = line.substring(3).strip().equalsIgnoreCase(heading);
            } else if (in) {
                out.append(line).append('\n');
            }
        }
        return out.toString();
    }

    /**
     * try-with-resources accepts a null resource, so a missing file reaches the null check without
     * an exception; content is always decoded as UTF-8.
     */
    private static Optional<String> resource(String path) {
        try (InputStream in = HelpTopics.class.getResourceAsStream(path)) {
            return in == null
                    ? Optional.empty()
                    : Optional.of(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return Optional.empty();
        }
    }
}
