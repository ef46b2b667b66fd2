package de.dn.synapse.shell;

import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.VfsEntry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Die Tab-Vervollständigung der Kommandozeile: Befehle am vorderen Wort,
 * Pfade sonst.
 *
 * <p>Die Einträge eines Ordners liefert der Aufrufer über eine Funktion;
 * die Vervollständigung selbst arbeitet nur mit Namen.
 *
 * <ul>
 *   <li>Ein einziger Treffer wird eingesetzt, mit Leerzeichen dahinter –
 *       Verzeichnisse ohne, damit man gleich weitertippen kann.</li>
 *   <li>Mehrere Treffer setzen ihren gemeinsamen Anfang ein; bringt der
 *       nichts Neues, wird die Auswahl gezeigt.</li>
 *   <li>Ohne Treffer bleibt die Zeile unverändert.</li>
 * </ul>
 */
public final class ShellCompletion {

    /**
     * Ergebnis eines Tab-Drucks: die (womöglich neue) Zeile, der neue
     * Cursor – und die Auswahl, die anzuzeigen ist (leer: nur einsetzen).
     */
    public record Result(String line, int caret, List<String> candidates) {}

    private ShellCompletion() {}

    /**
     * Vervollständigt das Wort, das am Cursor endet.
     *
     * @param line        die Eingabezeile
     * @param caret       der Cursor in ihr (0 … line.length())
     * @param commands    die bekannten Befehle
     * @param lister      Einträge eines Ordners des VFS
     * @param directory   das Arbeitsverzeichnis für relative Pfade
     * @param home        der persönliche Ordner für {@code ~}
     */
    public static Result complete(String line, int caret, List<String> commands,
            Function<String, List<VfsEntry>> lister, String directory, String home) {
        String text = line == null ? "" : line;
        // The caret is clamped, so -1 becomes 0 and any value past the end becomes text.length().
        int at = Math.max(0, Math.min(caret, text.length()));
        // Das Wort vom letzten Leerraum vor dem Cursor bis zum Cursor.
        int start = at;
        while (start > 0 && !Character.isWhitespace(text.charAt(start - 1))) {
            start--;
        }
        String word = text.substring(start, at);
        // Only whitespace before the word makes it the command position.
        boolean first = text.substring(0, start).isBlank();

        List<String> matches = new ArrayList<>();
        String keep = ""; // der Pfadteil bis einschließlich des letzten Schrägstrichs
        // A first word containing '/', such as "./run", is completed as a path.
        if (first && !word.contains("/")) {
            for (String command : commands) {
                if (command.startsWith(word)) {
                    matches.add(command);
                }
            }
        } else {
            // Pfad: der Teil bis zum letzten Schrägstrich bleibt stehen,
            // der Rest wird gegen den Inhalt jenes Ordners gehalten.
            int slash = word.lastIndexOf('/');
            // For example, "docs/re" gives keep "docs/" and prefix "re".
            keep = slash >= 0 ? word.substring(0, slash + 1) : "";
            String prefix = word.substring(keep.length());
            String folder = folderOf(keep, directory, home);
            for (VfsEntry entry : lister.apply(folder)) {
                String name = entry.name();
                // versteckte Dateien nur, wenn man Punkte schon tippt
                if (name.startsWith(prefix) && (!name.startsWith(".") || prefix.startsWith("."))) {
                    matches.add(name + (entry.directory() ? "/" : ""));
                }
            }
        }
        // Matching is case-sensitive, but the candidates are shown sorted case-insensitively.
        matches.sort(String.CASE_INSENSITIVE_ORDER);
        if (matches.isEmpty()) {
            return new Result(text, at, List.of());
        }

        String common = commonPrefix(matches);
        String typed = word.substring(keep.length());
        String replacement;
        List<String> show = List.of();
        if (matches.size() == 1) {
            String only = matches.get(0);
            // A directory gets no trailing space, so the next segment can be typed straight away.
            replacement = quoted(keep + only) + (only.endsWith("/") ? "" : " ");
        } else {
            // gemeinsamen Anfang einsetzen
            replacement = common.contains(" ") ? quoted(keep + common) : keep + common;
            // For "report" and "readme" after typing "re", the common prefix "re" adds nothing, so
            // the choices are shown.
            if (common.length() <= typed.length()) {
                show = matches; // nichts Neues zu tippen – zeigen, was es gibt
            }
        }
        // Text after the caret is kept unchanged.
        String result = text.substring(0, start) + replacement + text.substring(at);
        return new Result(result, start + replacement.length(), show);
    }

    private static String folderOf(String keep, String directory, String home) {
        if (keep.isEmpty()) {
            return directory;
        }
        // A lone "~" without a slash is not expanded here.
        if (keep.equals("~/") || keep.startsWith("~/")) {
            return keep.length() == 2 ? home : Vfs.resolve(home, keep.substring(2));
        }
        return Vfs.resolve(directory, keep);
    }

    private static String quoted(String word) {
        return word.contains(" ") ? "\"" + word + "\"" : word;
    }

    static String commonPrefix(List<String> words) {
        // The list must not be empty, otherwise get(0) throws.
        String prefix = words.get(0);
        for (String word : words) {
            int i = 0;
            while (i < prefix.length() && i < word.length() && prefix.charAt(i) == word.charAt(i)) {
                i++;
            }
            prefix = prefix.substring(0, i);
        }
        return prefix;
    }
}
