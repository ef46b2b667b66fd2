/*
 * Manages user projects in a workspace folder under the kernel's home: it creates skeleton
 * sources, lists and edits their files, compiles them into timestamped build folders, and loads
 * each project's main class through its own class loader. A loaded instance is either a Program,
 * which run starts as a JOB process and install registers as a service, or an OsApp, which is
 * installed with the kernel wrapped in InstalledApp. The registry holds each project's type, main
 * class and installed flag. install copies a fresh build into the project's installed folder, and
 * bootInstalled and every later service start load from that folder. Two thread-safe sets hold
 * shared state: ownServices marks the service names this workspace may replace or unregister, and
 * runningBuilds keeps the build folders of running programs out of the cleanup.
 */
package de.dn.synapse.dev;

import de.dn.jsd.shell.Window;
import de.dn.synapse.api.Program;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.ProcessKind;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.server.apps.AppContext;
import de.dn.synapse.server.apps.OsApp;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der Arbeitsbereich der Entwicklungsumgebung: benutzereigene Projekte,
 * die der {@link JavaBuilder} zu Programmen oder Apps uebersetzt; Programme
 * laufen als {@link ProcessKind#JOB}-Prozess im Kernel.
 * Projektquelltexte liegen unter {@code <home>/workspace/<projekt>/src},
 * die Typ-Festlegung in der Registry ({@code programs/<projekt>/type}).
 */
public final class Workspace {

    /** Ein aus dem Arbeitsbereich geladenes Programm oder eine eigene App. */
    public record Loaded(String project, Object instance, URLClassLoader loader) {
        /**
         * True only for OsApp instances; instantiate accepts only Program or OsApp, so false means
         * the instance is a Program.
         */
        public boolean isApp() {
            return instance instanceof OsApp;
        }
    }

    /** Projektart, abgelegt in der Registry unter {@code programs/<projekt>/type}. */
    public enum Type { SERVICE, APP, MODULE, CORE }

    private static final Logger log = LoggerFactory.getLogger(Workspace.class);

    /** Dienst-Namen dieses Arbeitsbereichs – andere Dienste werden nie überschrieben. */
    private final Set<String> ownServices = ConcurrentHashMap.newKeySet();

    /** Build-Ordner laufender Programme – die Aufräumung lässt sie stehen. */
    private final Set<Path> runningBuilds = ConcurrentHashMap.newKeySet();

    /** Ordner der Testquellen im Projekt. */
    public static final String TESTS = "tests";

    private final Kernel kernel;
    private final Path root;

    public Workspace(Kernel kernel) {
        this.kernel = kernel;
        // All project folders live directly under this directory; it is not created here, and
        // create makes it on first use.
        this.root = kernel.home().resolve("workspace");
    }

    Kernel kernel() {
        return kernel;
    }

    public Path root() {
        return root;
    }

    public List<String> projects() {
        var result = new ArrayList<String>();
        // A missing workspace folder yields an empty list rather than an error.
        if (!Files.isDirectory(root)) {
            return result;
        }
        // Files.list is not recursive, so only direct subfolders count; on an I/O error the
        // problem is logged and the names collected so far are returned.
        try (var list = Files.list(root)) {
            list.filter(Files::isDirectory)
                .map(p -> p.getFileName().toString())
                // versteckte Ordner (Punkt-Präfix) sind keine Projekte
                .filter(name -> !name.startsWith("."))
                .sorted()
                .forEach(result::add);
        } catch (IOException e) {
            log.warn("Cannot list workspace", e);
        }
        return result;
    }

    public boolean exists(String project) {
        // Checking the name first means a value like '..' or 'a/b' is never resolved against the
        // workspace root.
        return isValidName(project) && Files.isDirectory(root.resolve(project));
    }

    /** Nur Kebab-Case-Namen: Kleinbuchstabe zuerst, höchstens 40 Zeichen. */
    public static boolean isValidName(String name) {
        // The pattern allows one to forty characters: 'my-app2' passes, while 'My-App', '2app' and
        // the empty string fail; null is rejected before matching.
        return name != null && name.matches("[a-z][a-z0-9-]{0,39}");
    }

    public Type type(String project) {
        // A missing entry defaults to 'service', and the comparison ignores case; any unrecognised
        // value such as 'tool' also becomes SERVICE.
        return switch (kernel.registry().getString("programs/" + project + "/type", "service").toLowerCase()) {
            case "app" -> Type.APP;
            case "module" -> Type.MODULE;
            case "core" -> Type.CORE;
            default -> Type.SERVICE;
        };
    }

    /** Legt ein Projekt mit Startskelett und {@code CONCEPT.md} an. */
    public Path create(String project, Type type) throws IOException {
        if (!isValidName(project)) {
            throw new IllegalArgumentException(
                "Projektname: Kleinbuchstaben, Ziffern, Bindestrich; beginnt mit Buchstaben");
        }
        var dir = root.resolve(project);
        if (Files.exists(dir)) {
            throw new IllegalArgumentException("Projekt existiert bereits: " + project);
        }
        // For 'my-cool-app' this yields 'MyCoolApp', which becomes both the source file name and
        // the registered mainClass that instantiate later loads.
        var className = className(project);
        var src = dir.resolve("src");
        // createDirectories also creates the workspace root and the project folder when they do
        // not exist yet.
        Files.createDirectories(src);
        // Only APP gets the app template; SERVICE, MODULE and CORE all start from the service
        // template.
        var code = type == Type.APP ? Templates.app(project, className) : Templates.service(project, className);
        Files.writeString(src.resolve(className + ".java"), code, StandardCharsets.UTF_8);
        Files.writeString(src.resolve("CONCEPT.md"), Templates.concept(project, type == Type.APP),
            StandardCharsets.UTF_8);
        var registry = kernel.registry();
        registry.put("programs/" + project + "/type", type.name().toLowerCase());
        registry.put("programs/" + project + "/mainClass", className);
        // A new project starts uninstalled, so bootInstalled skips it until install sets the flag.
        registry.put("programs/" + project + "/installed", false);
        return dir;
    }

    public void delete(String project) throws IOException {
        // Uninstalling first withdraws the service and apps before their class files disappear
        // with the folder; the registry entry is removed last.
        requireProject(project);
        uninstall(project);
        JavaBuilder.deleteTree(root.resolve(project));
        kernel.registry().delete("programs/" + project);
    }

    /**
     * Alle Dateien des Projekts in einer gemeinsamen Liste – Quellen unter ihren
     * Pfaden relativ zu {@code src}, die Tests unter {@code tests/...}.
     */
    public List<String> files(String project) throws IOException {
        var dir = requireProject(project);
        // Migrating first makes stray *Test.java files under src show up with the tests/ prefix
        // instead of as sources.
        migrateTests(dir);
        var src = dir.resolve("src");
        var tests = dir.resolve(TESTS);
        var result = new ArrayList<String>();
        if (Files.isDirectory(src)) {
            try (var walk = Files.walk(src)) {
                walk.filter(Files::isRegularFile)
                    .map(p -> src.relativize(p).toString().replace('\\', '/'))
                    .sorted()
                    .forEach(result::add);
            }
        }
        if (Files.isDirectory(tests)) {
            try (var walk = Files.walk(tests)) {
                walk.filter(Files::isRegularFile)
                    .map(p -> TESTS + "/" + tests.relativize(p).toString().replace('\\', '/'))
                    .sorted()
                    .forEach(result::add);
            }
        }
        return result;
    }

    /**
     * Logischer Projektpfad: Quellen ohne {@code src/}-Präfix, Tests mit
     * {@code tests/}-Präfix; {@code *Test.java} gehört immer nach {@code tests/}.
     */
    public static String logical(String file) {
        // Trace: '/src/FooTest.java' loses the leading slash, then 'src/', and because it ends in
        // Test.java it becomes 'tests/FooTest.java'; 'util/A.java' stays as it is; null becomes
        // the empty string.
        var f = file == null ? "" : file.replace('\\', '/');
        while (f.startsWith("/")) {
            f = f.substring(1);
        }
        if (f.startsWith("src/")) {
            f = f.substring(4);
        }
        // 'tests/BarTest.java' fails the first condition and is returned unchanged, so the prefix
        // is never doubled.
        if (!f.startsWith(TESTS + "/") && f.endsWith("Test.java")) {
            return TESTS + "/" + f;
        }
        return f;
    }

    /**
     * Verschiebt Testdateien ({@code *Test.java}) aus {@code src/} nach
     * {@code tests/}; vorhandene Ziele werden dabei überschrieben.
     */
    private static void migrateTests(Path dir) throws IOException {
        var src = dir.resolve("src");
        if (!Files.isDirectory(src)) {
            return;
        }
        List<Path> found;
        try (var walk = Files.walk(src)) {
            // The matches are collected into a list first, so no file is moved while the walk over
            // the same tree is still open.
            found = walk.filter(Files::isRegularFile)
                .filter(p -> p.getFileName().toString().endsWith("Test.java"))
                .toList();
        }
        for (var file : found) {
            // The relative path is kept, so src/a/XTest.java moves to tests/a/XTest.java.
            var target = dir.resolve(TESTS).resolve(src.relativize(file));
            Files.createDirectories(target.getParent());
            Files.move(file, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public String read(String project, String file) throws IOException {
        // source maps and confines the path, so read, write and deleteFile all accept the same
        // logical names that files returns.
        return Files.readString(source(project, file), StandardCharsets.UTF_8);
    }

    public void write(String project, String file, String content) throws IOException {
        var path = source(project, file);
        // Parent folders are created so a new file can go into a package subfolder that does not
        // exist yet.
        Files.createDirectories(path.getParent());
        Files.writeString(path, content, StandardCharsets.UTF_8);
    }

    public void deleteFile(String project, String file) throws IOException {
        Files.deleteIfExists(source(project, file));
    }

    /** Uebersetzt das Projekt; jeder Build bekommt einen eigenen Ausgabeordner. */
    public synchronized JavaBuilder.Result build(String project) throws IOException {
        // Synchronized together with buildTests on the same instance, so builds, and the cleanup
        // below, never run concurrently.
        var dir = requireProject(project);
        migrateTests(dir);
        var builds = dir.resolve("build");
        // The folder name starts with the current milliseconds; the low 16 bits of nanoTime are
        // appended to tell apart builds started in the same millisecond.
        var target = builds.resolve(Long.toString(System.currentTimeMillis()) + "-" + (System.nanoTime() & 0xffffL));
        var type = type(project);
        // Only a MODULE compiles against the core classes folder named in the registry, and only
        // when that entry is non-blank and the folder exists; other types get no extra classpath.
        var core = kernel.registry().getString("system/core/classes", "");
        var extra = type == Type.MODULE && !core.isBlank() && Files.isDirectory(Path.of(core))
            ? List.of(Path.of(core)) : List.<Path>of();
        var result = JavaBuilder.compile(dir.resolve("src"), target, extra);
        // Ein Kern nimmt die Ressourcen aus resources/ in seinen Build mit.
        if (result.success() && type == Type.CORE && Files.isDirectory(dir.resolve("resources"))) {
            // Core resources are copied before the src resources, so a file present in both ends
            // up with the src version.
            copyTree(dir.resolve("resources"), target);
        }
        if (result.success()) {
            copyResources(dir.resolve("src"), target);
        }
        if (!result.success()) {
            deleteTree(target); // fehlgeschlagene Versuche sammeln keine Platzreste an
        }
        if (Files.isDirectory(builds)) {
            try (var list = Files.list(builds)) {
                // Sorting by name orders builds by their time prefix; a '-tests' folder from
                // buildTests sorts after its program build and counts among the kept directories
                // as well.
                var all = list.filter(Files::isDirectory).sorted().toList();
                // nur die vier neuesten Builds bleiben, aeltere werden geloescht
                for (var old : all.subList(0, Math.max(0, all.size() - 4))) {
                    // Folders recorded by run for live processes are skipped even when old, so
                    // more than four may remain.
                    if (runningBuilds.contains(old.toAbsolutePath().normalize())) {
                        continue;
                    }
                    deleteTree(old);
                }
            }
        }
        return result;
    }

    /** Übersetzt die Testdateien gegen den übergebenen Programmstand. */
    public synchronized JavaBuilder.Result buildTests(String project, JavaBuilder.Result program) throws IOException {
        var dir = requireProject(project);
        var tests = dir.resolve(TESTS);
        // The test output sits beside the program classes as '<name>-tests', inside the same build
        // folder.
        var target = program.classes().resolveSibling(program.classes().getFileName() + "-tests");
        // Without a tests folder nothing is compiled; a failed result with a single problem and
        // zero milliseconds is returned instead.
        if (!Files.isDirectory(tests)) {
            return new JavaBuilder.Result(false,
                List.of(new JavaBuilder.Problem("-", 0L, "Fehler",
                    "Keine Tests im Ordner " + TESTS + "/")), target, 0L);
        }
        // The program's classes go on the test classpath so the tests can reference the code under
        // test.
        var result = JavaBuilder.compile(tests, target, List.of(program.classes()));
        if (!result.success()) {
            deleteTree(target);
        }
        return result;
    }

    private static void deleteTree(Path directory) {
        if (!Files.exists(directory)) {
            return;
        }
        try (var walk = Files.walk(directory)) {
            // Reverse path order deletes files and subfolders before their parent; every failure
            // is ignored, so removal is best effort and may leave entries behind.
            walk.sorted(Comparator.reverseOrder()).forEach(p -> {
                try {
                    Files.deleteIfExists(p);
                } catch (IOException ignored) {
                }
            });
        } catch (IOException ignored) {
        }
    }

    /** Nicht-Java-Ressourcen (Bilder, Daten) reisen mit dem Build-Ausgang. */
    static void copyResources(Path from, Path to) throws IOException {
        if (!Files.isDirectory(from)) {
            return;
        }
        try (var walk = Files.walk(from)) {
            for (var source : walk.filter(Files::isRegularFile).toList()) {
                // Only .java sources are left to the compiler; every other file, including
                // CONCEPT.md, is copied into the output under its relative path.
                if (source.getFileName().toString().endsWith(".java")) {
                    continue;
                }
                var target = to.resolve(from.relativize(source).toString());
                Files.createDirectories(target.getParent());
                Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (var walk = Files.walk(from)) {
            // The walk includes the source root itself, whose relative path is empty, so the first
            // step creates the destination folder; each directory comes before its contents.
            for (var source : walk.toList()) {
                var target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Uebersetzen und (noch ohne Start) instanziieren. */
    public Loaded load(String project, Consumer<String> output) throws Exception {
        var result = build(project);
        // Every reported problem is passed to output, even when the build succeeded.
        for (var problem : result.problems()) {
            output.accept(problem.toString());
        }
        if (!result.success()) {
            throw new IllegalStateException("Build fehlgeschlagen (" + result.errors() + " Fehler)");
        }
        output.accept("Build erfolgreich in " + result.millis() + " ms");
        return instantiate(project, result.classes());
    }

    private Loaded instantiate(String project, Path classes) throws Exception {
        // The registered mainClass wins; without it the name derived from the project name is
        // used.
        var mainClass = kernel.registry().getString("programs/" + project + "/mainClass", className(project));
        // The parent is this class's loader, so Program and OsApp resolve to the same types on
        // both sides and the instanceof checks below work; each call creates a new loader over the
        // given folder.
        var loader = new URLClassLoader("synapse-" + project,
            new URL[] { classes.toUri().toURL() }, Workspace.class.getClassLoader());
        try {
            var type = loader.loadClass(mainClass);
            // The main class needs an accessible no-argument constructor; otherwise reflection
            // throws and the loader is closed below.
            var instance = type.getDeclaredConstructor().newInstance();
            if (instance instanceof Program || instance instanceof OsApp) {
                return new Loaded(project, instance, loader);
            }
            throw new IllegalStateException(mainClass + " implementiert weder Program noch OsApp");
        } catch (final Exception | LinkageError e) {
            // LinkageError is caught too, as is the IllegalStateException thrown above, so the
            // loader is closed in every failing case.
            closeQuietly(loader);
            // Exceptions are rethrown unchanged; a LinkageError is wrapped because the method
            // declares only Exception.
            throw e instanceof Exception ex ? ex : new IllegalStateException(e.toString(), e);
        }
    }

    /** Startet das Projekt als Kernel-Prozess (Fehler propagieren an den Aufrufer). */
    public Loaded run(String project, String owner, Consumer<String> output) throws Exception {
        var loaded = load(project, output);
        // Only a Program gets a process; an OsApp is returned without anything being started.
        if (loaded.instance() instanceof Program program) {
            var process = kernel.processes()
                .spawn(project, ProcessKind.JOB, owner, program, "programs/" + project + "/config");
            // The loader's single URL is this build's folder; it is normalised so it matches the
            // paths that the cleanup in build compares against.
            var classes = Path.of(loaded.loader().getURLs()[0].toURI()).toAbsolutePath().normalize();
            kernel.processes().context(process.pid())
                .ifPresent(ctx -> {
                    // The folder is protected only when a process context exists; the onExit hook
                    // releases it and closes the loader when the process ends.
                    runningBuilds.add(classes);
                    ctx.onExit(() -> {
                        runningBuilds.remove(classes);
                        closeQuietly(loaded.loader());
                    });
                });
            output.accept("Gestartet als Prozess " + process.pid());
        }
        return loaded;
    }

    /**
     * Installiert das Projekt: Das installierte Programm liegt als eigene
     * Kopie unter {@code <projekt>/installed}. Programme werden als Dienst
     * registriert, Apps werden beim Kernel installiert.
     */
    public void install(String project, boolean autostart, Consumer<String> output) throws Exception {
        // Ein Systemdienst gleichen Namens darf nicht ersetzt werden, ein
        // Dienst aus einem bereits installierten Projekt schon.
        if (kernel.processes().service(project).isPresent() && !ownServices.contains(project)) {
            // A project's own service may be replaced because install or bootInstalled put its
            // name in ownServices; a service of the same name from elsewhere blocks installation.
            throw new IllegalStateException("Der Name '" + project + "' gehört einem Dienst des Systems – das Projekt "
                + "braucht einen anderen Namen, um installiert zu werden.");
        }
        // A full build runs first, so a broken project fails here before the running service or
        // the installed copy is touched.
        var built = load(project, output);
        var installed = root.resolve(project).resolve("installed");
        // Only the build folder path is needed, so the loader of this trial instance is closed
        // right away.
        var source = Path.of(built.loader().getURLs()[0].toURI());
        closeQuietly(built.loader());
        // ein laufender Dienst wird fuer die neue Version gestoppt
        if (kernel.processes().serviceProcess(project).isPresent()) {
            // The running service is stopped before its installed folder is deleted and copied
            // anew below.
            kernel.processes().stopService(project);
            output.accept("Der laufende Dienst wurde für die neue Version gestoppt.");
        }
        // The old copy is removed completely, so files dropped from the project do not linger in
        // installed.
        deleteTree(installed);
        copyTree(source, installed);
        // Instantiating from the copy checks that it loads and supplies the instance that decides
        // between service and app registration.
        var loaded = instantiate(project, installed);
        var registry = kernel.registry();
        registry.put("programs/" + project + "/installed", true);
        registerInstalled(project, loaded);
        if (loaded.instance() instanceof Program) {
            registry.put("services/" + project + "/autostart", autostart);
            output.accept("Als Dienst '" + project + "' installiert" + (autostart ? " (Autostart)" : ""));
        } else {
            output.accept("Als Programm '" + ((OsApp) loaded.instance()).title() + "' installiert");
        }
    }

    /** Nimmt das Projekt wieder aus dem System (eigener Dienst und Apps werden abgemeldet). */
    public void uninstall(String project) {
        // The flag is cleared first, so bootInstalled skips the project next time even if a later
        // step fails.
        kernel.registry().put("programs/" + project + "/installed", false);
        // remove returns true only for names this workspace registered, so a system service is
        // never unregistered here.
        if (ownServices.remove(project)) {
            kernel.processes().unregister(project);
        }
        // The id matches InstalledApp.id: 'user.' followed by the project name.
        kernel.uninstallApp("user." + project);
        // auch alle uebrigen installierten Apps dieses Projekts entfernen
        kernel.apps().stream()
            .filter(app -> app instanceof InstalledApp installed && installed.project().equals(project))
            .forEach(app -> kernel.uninstallApp(app.id()));
    }

    public boolean isInstalled(String project) {
        return kernel.registry().getBoolean("programs/" + project + "/installed", false);
    }

    /** Lädt alle installierten Projekte aus ihrer installed-Kopie. */
    public void bootInstalled() {
        // Only existing project folders are visited, so a registry entry without a folder is never
        // booted.
        for (var project : projects()) {
            if (!isInstalled(project)) {
                continue;
            }
            try {
                // ein Projekt mit dem Namen eines Systemdienstes wird uebersprungen
                if (kernel.processes().service(project).isPresent() && !ownServices.contains(project)) {
                    log.error("Installed program {} has the name of a system service and is skipped", project);
                    continue;
                }
                var installed = root.resolve(project).resolve("installed");
                if (!Files.isDirectory(installed)) {
                    // Kopie fehlt: einmal bauen und ablegen
                    var built = load(project, line -> log.info("[{}] {}", project, line));
                    copyTree(Path.of(built.loader().getURLs()[0].toURI()), installed);
                    closeQuietly(built.loader());
                }
                registerInstalled(project, instantiate(project, installed));
            } catch (Exception e) {
                // Errors are caught per project, so one broken project does not stop the others
                // from booting.
                log.error("Installed program {} could not be loaded", project, e);
            }
        }
    }

    private void registerInstalled(String project, Loaded loaded) {
        if (loaded.instance() instanceof Program) {
            // Jeder Start laedt das Programm frisch aus der installed-Kopie.
            var classes = root.resolve(project).resolve("installed");
            // Recording the name lets a later install replace this service and lets uninstall
            // withdraw it.
            ownServices.add(project);
            kernel.processes().register(new ServiceDefinition(project,
                "Eigener Dienst aus dem Projekt " + project,
                () -> {
                    try {
                        // The supplier runs on each service start and creates a new loader and
                        // instance from the installed folder; failures are wrapped with the
                        // project name.
                        return (Program) instantiate(project, classes).instance();
                    } catch (Exception e) {
                        throw new IllegalStateException("Dienst " + project + " nicht ladbar: " + e.getMessage(), e);
                    }
                }, false));
        } else {
            // Apps are wrapped so their id carries the 'user.' prefix and uninstall can find them
            // by project.
            kernel.installApp(new InstalledApp(project, (OsApp) loaded.instance()));
        }
    }

    /** Wandelt den Projektnamen in einen Java-Klassennamen um. */
    public static String className(String project) {
        var result = new StringBuilder();
        // Trace: 'my-cool-app' splits into 'my', 'cool' and 'app' and becomes 'MyCoolApp'; '9x'
        // stays '9x', which cannot start an identifier, so the result is 'Program9x'; input
        // without letters or digits gives just 'Program'.
        for (var part : project.split("[^A-Za-z0-9]+")) {
            if (!part.isEmpty()) {
                result.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        var name = result.toString();
        return !name.isEmpty() && Character.isJavaIdentifierStart(name.charAt(0)) ? name : "Program" + name;
    }

    private Path requireProject(String project) {
        // Every project operation goes through exists, so an invalid name is rejected before any
        // path is resolved.
        if (!exists(project)) {
            throw new IllegalArgumentException("Kein Projekt '" + project + "'");
        }
        return root.resolve(project);
    }

    private Path source(String project, String file) {
        var name = logical(file);
        var dir = requireProject(project);
        var test = name.startsWith(TESTS + "/");
        // Test names resolve under tests/ without their prefix, all others under src/; both sides
        // are normalised before startsWith, so 'tests/../../x' lands outside tests/ and throws.
        var base = dir.resolve(test ? TESTS : "src").normalize();
        var path = base.resolve(test ? name.substring(TESTS.length() + 1) : name).normalize();
        if (!path.startsWith(base)) {
            throw new IllegalArgumentException("Pfad außerhalb des Projekts: " + file);
        }
        return path;
    }

    private static void closeQuietly(URLClassLoader loader) {
        try {
            loader.close();
        } catch (IOException ignored) {
        }
    }

    /** Eine aus dem Arbeitsbereich installierte App; reicht alles an die Projektinstanz weiter. */
    public record InstalledApp(String project, OsApp delegate) implements OsApp {
        /**
         * Only the id is computed here; title, icon, the single-instance rule and opening all come
         * from the project's own app.
         */
        @Override public String id() { return "user." + project; }
        @Override public String title() { return delegate.title(); }
        @Override public String icon() { return delegate.icon(); }
        @Override public boolean singleInstance() { return delegate.singleInstance(); }

        @Override
        public Window open(AppContext context) {
            return delegate.open(context);
        }
    }

    /** Baut und lädt das Projekt; bei einem Fehler leer. */
    public Optional<Loaded> tryLoad(String project) {
        try {
            // Build output is discarded, and any failure in building, loading or instantiating
            // becomes an empty result.
            return Optional.of(load(project, line -> {
            }));
        } catch (final Exception e) {
            return Optional.empty();
        }
    }
}
