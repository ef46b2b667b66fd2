/*
 * Converts Markdown to HTML without a browser, in one static pass. html walks the lines with one
 * shared index, and the first line of each block decides whether it becomes a heading, a fenced
 * code block, a list, a table or a paragraph; each block consumes its own lines. inline renders
 * spans within a line through one alternation pattern, recursing into bold, italic and link
 * labels. escape masks all remaining text, and safeTarget decides whether a link becomes an anchor
 * or only its label. plain strips the same markers for a text-only form.
 */
package de.dn.synapse.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Einfaches Markdown-Rendering zu sicherem HTML – ohne Browser.
 *
 * <p>Unterstützt Überschriften, Code-Blöcke, Listen, Tabellen, Absätze sowie
 * Code, Fett, Kursiv, Links und {@code <kbd>} im Fließtext. Aller übrige Text
 * wird maskiert; rohes HTML erscheint literal. Links sind nur zu
 * {@code http(s)}, {@code mailto:}, {@code tel:} oder absoluten Pfaden
 * erlaubt, sonst bleibt nur ihre Beschriftung.</p>
 */
public final class MarkdownHtml {

    private MarkdownHtml() {}

    /**
     * Groups in order: 1 backtick code, 2 bold, 3 italic whose first inner character is neither
     * space nor asterisk, 4 link with a target free of whitespace and ')', 5 kbd with 1 to 20
     * characters and no '<'; inline tells them apart by which group is non-null.
     */
    private static final Pattern INLINE = Pattern.compile(
            "(`[^`]+`)|(\\*\\*[^*]+\\*\\*)|(\\*[^*\\s][^*]*\\*)"
                    + "|(\\[[^\\]]+\\]\\([^)\\s]+\\))|(<kbd>[^<]{1,20}</kbd>)");
    /**
     * Only one to four '#' make a heading; "##### x" falls through to a paragraph.
     */
    private static final Pattern HEADING = Pattern.compile("^(#{1,4})\\s+(.*)$");
    private static final Pattern BULLET = Pattern.compile("^[-*]\\s+");
    private static final Pattern NUMBERED = Pattern.compile("^\\d+\\.\\s+");

    /** Rendert Markdown zu sauberem eigenem HTML. */
    public static String html(String markdown) {
        // CRLF is normalised first so no '\r' ends up in cell or paragraph text; the -1 limit
        // keeps trailing empty lines, which are then skipped as blank.
        String[] lines = (markdown == null ? "" : markdown).replace("\r\n", "\n").split("\n", -1);
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < lines.length) {
            String line = lines[i];
            if (line.isBlank()) { i++; continue; }

            Matcher h = HEADING.matcher(line);
            if (h.matches()) {
                int level = h.group(1).length();
                out.append("<h").append(level).append('>')
                        .append(inline(h.group(2).trim()))
                        .append("</h").append(level).append(">\n");
                i++;
                continue;
            }
            if (line.startsWith("```")) {
                List<String> body = new ArrayList<>();
                i++;
                while (i < lines.length && !lines[i].startsWith("```")) body.add(lines[i++]);
                // Steps over the closing fence; with no closing fence the body runs to the end and
                // i passes the length, which ends the outer loop.
                i++;
                out.append("<pre>").append(escape(String.join("\n", body))).append("</pre>\n");
                continue;
            }
            boolean bullet = BULLET.matcher(line).lookingAt();
            boolean numbered = NUMBERED.matcher(line).lookingAt();
            if (bullet || numbered) {
                // The list continues only while lines carry the same marker kind, so a bullet line
                // right after "1. a" opens a separate <ul>.
                Pattern marker = numbered ? NUMBERED : BULLET;
                out.append(numbered ? "<ol>\n" : "<ul>\n");
                while (i < lines.length && marker.matcher(lines[i]).lookingAt()) {
                    StringBuilder item = new StringBuilder(marker.matcher(lines[i]).replaceFirst(""));
                    i++;
                    // Eingerückte Folgezeilen gehören ohne Leerzeile zum Eintrag.
                    while (i < lines.length && lines[i].matches("^\\s{2,}\\S.*")) {
                        item.append(' ').append(lines[i].trim());
                        i++;
                    }
                    out.append("<li>").append(inline(item.toString())).append("</li>\n");
                }
                out.append(numbered ? "</ol>\n" : "</ul>\n");
                continue;
            }
            if (line.startsWith("|")) {
                out.append("<table>\n");
                boolean head = true;
                while (i < lines.length && lines[i].startsWith("|")) {
                    String row = lines[i++];
                    // Separator rows such as "|---|:--:|" emit nothing, so the header flag is
                    // still true for the next row only if no row was output yet.
                    if (row.matches("^[\\s|:-]+$") && row.contains("-")) continue;
                    String cell = head ? "th" : "td";
                    out.append("<tr>");
                    // One leading and one trailing pipe are removed before splitting, and -1 keeps
                    // empty cells: "|a||b|" yields cells a, empty, b.
                    for (String c : row.trim().replaceAll("^\\||\\|$", "").split("\\|", -1)) {
                        out.append('<').append(cell).append('>')
                                .append(inline(c.trim()))
                                .append("</").append(cell).append('>');
                    }
                    out.append("</tr>\n");
                    head = false;
                }
                out.append("</table>\n");
                continue;
            }
            List<String> paragraph = new ArrayList<>();
            while (i < lines.length && !blockStart(lines[i])) paragraph.add(lines[i++].trim());
            // Guarantees the index advances so the outer loop cannot stall on a line that counts
            // as a block start.
            if (paragraph.isEmpty()) paragraph.add(lines[i++].trim());
            List<String> rendered = new ArrayList<>();
            paragraph.forEach(l -> rendered.add(inline(l)));
            // Single line breaks inside a paragraph survive as <br>.
            out.append("<p>").append(String.join("<br>\n", rendered)).append("</p>\n");
        }
        return out.toString();
    }

    /**
     * Nur der Text ohne Auszeichnung: Überschriften-, Listen-, Link-, Hervorhebungs-
     * und Code-Markierungen fallen weg, Leerraum wird zu einzelnen Leerzeichen.
     */
    public static String plain(String markdown) {
        String text = markdown == null ? "" : markdown;
        // Heading markers are stripped for up to six '#', more than html renders as headings.
        text = text.replaceAll("(?m)^#{1,6}\\s+", "")
                .replaceAll("(?m)^[-*]\\s+|^\\d+\\.\\s+", "")
                .replaceAll("\\[([^\\]]+)\\]\\([^)\\s]+\\)", "$1")
                .replaceAll("</?kbd>", "")
                .replaceAll("\\*\\*([^*]+)\\*\\*", "$1")
                .replaceAll("\\*([^*\\s][^*]*)\\*", "$1")
                .replaceAll("`([^`]+)`", "$1")
                .replace("|", " ");
        return text.replaceAll("\\s+", " ").trim();
    }

    private static boolean blockStart(String l) {
        return l.isBlank() || l.startsWith("```") || l.startsWith("|")
                || HEADING.matcher(l).matches() || BULLET.matcher(l).lookingAt()
                || NUMBERED.matcher(l).lookingAt();
    }

    /** Inline-Formatierung; Linkziele eng geprüft (siehe {@link #safeTarget}). */
    static String inline(String text) {
        StringBuilder out = new StringBuilder();
        Matcher m = INLINE.matcher(text);
        int at = 0;
        while (m.find()) {
            // Text between matches is escaped, so raw HTML in the source appears literally.
            out.append(escape(text.substring(at, m.start())));
            String token = m.group();
            if (m.group(1) != null) {
                // Code content is escaped but not passed through inline, so asterisks or brackets
                // inside backticks stay literal.
                out.append("<code>").append(escape(token.substring(1, token.length() - 1))).append("</code>");
            } else if (m.group(2) != null) {
                out.append("<strong>").append(inline(token.substring(2, token.length() - 2))).append("</strong>");
            } else if (m.group(3) != null) {
                out.append("<em>").append(inline(token.substring(1, token.length() - 1))).append("</em>");
            } else if (m.group(4) != null) {
                // The label pattern excludes ']', so the first "](" is always the separator
                // between label and target.
                int split = token.indexOf("](");
                String label = token.substring(1, split);
                String href = token.substring(split + 2, token.length() - 1);
                // An href is attribute-escaped before insertion; rejected targets keep only the
                // rendered label, with no anchor.
                if (safeTarget(href))
                    out.append("<a href=\"").append(escape(href)).append('"')
                            .append(href.matches("(?i)^https?://.*") ? " rel=\"noopener\"" : "")
                            .append('>')
                            .append(inline(label)).append("</a>");
                else
                    out.append(inline(label));
            } else {
                // Offsets 5 and 6 are the lengths of "<kbd>" and "</kbd>"; the inner text is
                // escaped.
                out.append("<kbd>").append(escape(token.substring(5, token.length() - 6))).append("</kbd>");
            }
            at = m.end();
        }
        out.append(escape(text.substring(at)));
        return out.toString();
    }

    static boolean safeTarget(String href) {
        // Allows http, https, mailto and tel targets without whitespace, quotes or angle brackets,
        // or a path starting with exactly one slash; "//host" and "javascript:x" both fail.
        return href.matches("(?i)^(https?://|mailto:|tel:)[^\\s\"<>]+$")
                || href.matches("^/(?!/)[^\\s\"<>]*$");
    }

    /** Entschärft HTML-kritische Zeichen in Textinhalt und Attributen. */
    public static String escape(String s) {
        if (s == null) return "";
        StringBuilder out = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                case '\'' -> out.append("&#39;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
