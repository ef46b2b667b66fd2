package de.dn.synapse.dev;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.shell.Shell;
import de.dn.jsd.widgets.Button;

import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Verzeichnet die öffentlichen Klassen und Methoden der Plattform, die zur Laufzeit wirklich vorhanden sind.
 */
final class ApiIndex {

    /** Die Pakete, die zur Plattform gehören. */
    private final static List<String> PACKAGES = List.of(
            "de.dn.jsd.api", "de.dn.jsd.shell", "de.dn.jsd.widgets", "de.dn.synapse.api", "de.dn.synapse.ui");

    /** Eine Klasse je Zeile: {@code class de.dn...Button extends Component} und ihre öffentlichen Methoden. */
    private static volatile List<String> lines;

    /**
     * Only static members; no instances.
     */
    private ApiIndex() {
    }

    /**
     * Built lazily and cached. Without a lock, threads calling at the same moment may each build
     * the index, and the last one written is kept.
     */
    static List<String> lines() {
        List<String> current = lines;
        if (current == null) {
            current = build();
            lines = current;
        }
        return current;
    }

    /** Sucht die Zeilen, die den Text enthalten, ohne Rücksicht auf Groß- und Kleinschreibung; höchstens
     * {@code limit} Treffer. */
    static List<String> search(final String needle, final int limit) {
        // A limit of 0 or less still returns the first match, because the size check comes after
        // the add.
        final String word = needle.toLowerCase(Locale.ROOT);
        final List<String> matches = new ArrayList<>();
        for (final String line : lines()) {
            if (line.toLowerCase(Locale.ROOT).contains(word)) {
                matches.add(line);
                if (matches.size() >= limit) {
                    break;
                }
            }
        }
        return matches;
    }

    private static List<String> build() {
        // Die Klassen dort suchen, woher die Plattform geladen wurde.
        final List<String> public_ = new ArrayList<>();
        // Several anchors may come from the same source, so names may appear more than once;
        // distinct removes the duplicates.
        for (final Class<?> anchor : List.of(Shell.class, Button.class, Component.class, ApiIndex.class)) {
            try {
                // getCodeSource can be null, and the NullPointerException that follows is caught
                // like the other failures.
                final Path location = Path.of(anchor.getProtectionDomain().getCodeSource().getLocation().toURI());
                public_.addAll(classNames(location));
            } catch (IOException | URISyntaxException | RuntimeException ignored) {
                // Diese Quelle fehlt, die nächste zählt.
            }
        }

        final List<String> result = new ArrayList<>();
        // Loads through the loader of this class, so the index shows what this class can actually
        // reach.
        ClassLoader loader = ApiIndex.class.getClassLoader();
        // Nur öffentliche Klassen mit ihren öffentlichen Methoden aufnehmen.
        public_.stream().distinct().sorted().forEach(name -> {
            try {
                // Also keeps static initializers from running only to build the index.
                final Class<?> type = Class.forName(name, false, loader); // Nur besehen, nicht initialisieren.
                if (!Modifier.isPublic(type.getModifiers())) {
                    return;
                }
                final List<String> methods = new ArrayList<>();
                // Lists only the methods a type declares itself, not inherited ones. Overloads
                // show simple type names, so two that differ only in a parameter's package become
                // one entry through distinct.
                Arrays.stream(type.getDeclaredMethods())
                        .filter(m -> Modifier.isPublic(m.getModifiers()) && !m.isSynthetic())
                        .sorted(Comparator.comparing(Method::getName))
                        .forEach(m -> methods.add(m.getName() + "(" + String.join(", ",
                                Arrays.stream(m.getParameterTypes()).map(Class::getSimpleName).toList()) + ")"));
                // Enums and records do not count as interfaces, so the order of these checks does
                // not change the result.
                final String kind = type.isInterface() ? "interface " : type.isRecord() ? "record "
                        : type.isEnum() ? "enum " : "class ";
                // Nested classes get dots instead of "$": x.Y$Z becomes x.Y.Z. Enums and records
                // show "extends Enum" and "extends Record".
                result.add(kind + type.getName().replace('$', '.')
                        + (type.getSuperclass() != null && type.getSuperclass() != Object.class
                                ? " extends " + type.getSuperclass().getSimpleName() : "")
                        + (methods.isEmpty() ? "" : " – " + String.join(", ", methods.stream().distinct().toList())));
            } catch (ClassNotFoundException | LinkageError e) {
                // Dann ist das Verzeichnis unvollständig, aber nicht falsch.
            }
        });
        // Immutable, because the cached list is shared by every caller.
        return List.copyOf(result);
    }

    /** Die Klassennamen einer Quelle, Verzeichnis oder {@code .jar}, soweit sie zur Plattform gehören:
     * {@code de/dn/jsd/api/x/Y.class} wird {@code de.dn.jsd.api.x.Y}. */
    private static List<String> classNames(final Path location) throws IOException {
        final List<String> names = new ArrayList<>();
        // On Windows the relative path uses backslashes, so it is made to look like jar entry
        // names.
        if (Files.isDirectory(location)) {
            try (Stream<Path> walk = Files.walk(location)) {
                walk.filter(p -> p.toString().endsWith(".class"))
                        .forEach(p -> add(names, location.relativize(p).toString().replace('\\', '/')));
            }
        } else if (Files.isRegularFile(location)) {
            try (ZipFile jar = new ZipFile(location.toFile())) {
                jar.stream().map(ZipEntry::getName).forEach(p -> add(names, p));
            }
        }
        return names;
    }

    private static void add(final List<String> names, final String entry) {
        // module-info has no package and is not a type that can be loaded.
        if (!entry.endsWith(".class") || entry.contains("module-info")) {
            return;
        }
        final String name = entry.substring(0, entry.length() - ".class".length()).replace('/', '.');
        // This prefix test also includes every subpackage and nested class.
        if (PACKAGES.stream().anyMatch(name::startsWith)) {
            names.add(name);
        }
    }

}
