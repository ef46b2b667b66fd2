/*
 * Compiles every .java file under a source folder with the JDK's built-in compiler into a freshly
 * emptied output folder. The classpath is made of optional base folders followed by classpath(),
 * which gathers the core property, the process classpath and the folders or archives holding the
 * framework classes. Compiler diagnostics are turned into Problem records with German kind labels.
 * A Result reports whether compilation succeeded, those problems, the output folder and the
 * elapsed time.
 */
package de.dn.synapse.dev;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.synapse.api.Program;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.slf4j.Logger;

/** Baut einen Ordner voller Java-Quellen mit dem im JDK mitgelieferten Compiler. */
public final class JavaBuilder {

    public record Problem(String file, long line, String kind, String message) {
        @Override
        public String toString() {
            // Example: "app/Main.java:12: Fehler: ';' expected".
            return file + ":" + line + ": " + kind + ": " + message;
        }
    }

    public record Result(boolean success, List<Problem> problems, Path classes, long millis) {
        public long errors() {
            // This counts by the same "Fehler" label that compile assigns to ERROR diagnostics.
            return problems.stream().filter(p -> p.kind().equals("Fehler")).count();
        }
    }

    private JavaBuilder() {}

    /** Gibt es überhaupt einen Compiler – oder läuft Synapse nur auf der JRE? */
    public static boolean available() {
        // The system compiler is null when the runtime lacks the compiler module.
        return ToolProvider.getSystemJavaCompiler() != null;
    }

    /** Baut alle .java unter {@code sources} nach {@code classes} – gegen das ganze System als Klassenpfad. */
    public static Result compile(Path sources, Path classes) throws IOException {
        return compile(sources, classes, List.of());
    }

    /**
     * Wie {@link #compile(Path, Path)}, aber die {@code base}-Ordner kommen vor dem System-Klassenpfad.
     */
    public static Result compile(Path sources, Path classes, List<Path> base) throws IOException {
        // The elapsed time covers the source walk, the clearing of the output folder and the
        // compilation.
        long start = System.currentTimeMillis();
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if (compiler == null) {
            // The output folder is left untouched here, and millis is reported as 0.
            return new Result(false, List.of(new Problem("-", 0, "Fehler",
                    "Kein Java-Compiler: Synapse läuft auf einer JRE statt einem JDK.")), classes, 0);
        }

        List<File> files;
        try (Stream<Path> walk = Files.walk(sources)) {
            // The walk is recursive and matches by the suffix of the whole path string.
            files = walk.filter(p -> p.toString().endsWith(".java")).map(Path::toFile).toList();
        }
        if (files.isEmpty()) {
            // Returning before deleteTree keeps the previous build output when there is nothing to
            // compile.
            return new Result(false, List.of(new Problem("-", 0, "Fehler", "Keine .java-Dateien in " + sources)),
                    classes, 0);
        }

        // Clearing first means class files from deleted sources cannot survive into the new
        // output.
        deleteTree(classes);
        Files.createDirectories(classes);

        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        boolean ok;
        // Messages come in German and sources are read as UTF-8; the file manager is closed when
        // the block ends.
        try (StandardJavaFileManager manager = compiler.getStandardFileManager(diagnostics, Locale.GERMAN, StandardCharsets.UTF_8)) {
            // Example: base [a, b] on Linux gives "a:b:" followed by the system classpath, so
            // classes in base win over same-named ones later on.
            List<String> options = List.of("-d", classes.toString(),
                    "-classpath", base.isEmpty() ? classpath()
                            : String.join(File.pathSeparator, base.stream().map(Path::toString).toList())
                                    + File.pathSeparator + classpath(),
                    "-encoding", "UTF-8",
                    "-g",                       // Debug-Informationen, u. a. Zeilennummern
                    "-parameters",
                    "--release", Integer.toString(Runtime.version().feature()));
            // call() returns true only when no errors occurred, and that value becomes success
            // regardless of the warnings collected.
            ok = compiler.getTask(null, manager, diagnostics, options, null,
                    manager.getJavaFileObjectsFromFiles(files)).call();
        }

        List<Problem> problems = new ArrayList<>();
        for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics()) {
            // Diagnostics without a source file get "-"; the rest are made relative to the source
            // folder.
            String file = d.getSource() == null ? "-"
                    : sources.relativize(Path.of(d.getSource().toUri())).toString();
            // NOTE and OTHER diagnostics both fall to "Hinweis".
            String kind = switch (d.getKind()) {
                case ERROR -> "Fehler";
                case WARNING, MANDATORY_WARNING -> "Warnung";
                default -> "Hinweis";
            };
            // Backslashes become slashes so Windows paths read like Unix paths; the line is
            // Diagnostic.NOPOS (-1) when unknown.
            problems.add(new Problem(file.replace('\\', '/'), d.getLineNumber(), kind, d.getMessage(Locale.GERMAN)));
        }
        return new Result(ok, problems, classes, System.currentTimeMillis() - start);
    }

    /** Alles, gegen das sich ein Projekt kompilieren lässt: der Kern und was er trägt. */
    static String classpath() {
        // Insertion order is kept and duplicates are dropped, so an entry keeps the position where
        // it first appeared.
        Set<String> entries = new LinkedHashSet<>();

        // Der Kern aus der Systemeigenschaft synapse.core, falls gesetzt.
        String core = System.getProperty("synapse.core");
        if (core != null && !core.isBlank()) entries.add(core);

        // Der Klassenpfad des laufenden Prozesses.
        for (String entry : System.getProperty("java.class.path", "").split(File.pathSeparator)) {
            if (!entry.isBlank()) entries.add(entry);
        }

        // Dazu die Fundorte der Framework-Klassen.
        for (Class<?> type : new Class<?>[] {
                Program.class, Component.class,
                Window.class, Box.class,
                Logger.class }) {
            try {
                // The code source can be null, for example for bootstrap classes; a location that
                // is not a file URI throws and is skipped.
                CodeSource source = type.getProtectionDomain().getCodeSource();
                if (source != null) entries.add(Path.of(source.getLocation().toURI()).toString());
            } catch (Exception ignored) {}
        }

        return String.join(File.pathSeparator, entries);
    }

    static void deleteTree(Path root) throws IOException {
        // A missing folder is treated as already deleted.
        if (!Files.exists(root)) return;
        try (Stream<Path> walk = Files.walk(root)) {
            // Reverse order puts every child before its parent (a/b before a), so each directory
            // is empty by the time it is deleted.
            for (Path path : walk.sorted(Comparator.reverseOrder()).toList()) {
                Files.deleteIfExists(path);
            }
        }
    }
}
