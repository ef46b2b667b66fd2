package de.dn.synapse.dev;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.module.ModuleCatalog;
import de.dn.synapse.module.ModuleManager;
import de.dn.synapse.server.OsServer;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;

/**
 * Die Projekte, in denen das System an sich selbst arbeitet: der Kern und jedes Modul.
 *
 * <ul>
 *   <li>Quellen holen ({@link #importAll}) – kopiert sie in den Workspace;</li>
 *   <li>bauen – kompiliert das Projekt im Workspace;</li>
 *   <li>installieren – ein neues Modul wird sofort geladen, der neue Kern gilt ab dem nächsten Start;</li>
 *   <li>zurücksetzen – fällt auf die mitgelieferte Fassung zurück.</li>
 * </ul>
 */
public final class SystemProjects {

    /** Projekt mit dem austauschbaren Kern. */
    public static final String CORE = "os-kern";

    private final Kernel kernel;
    private final Workspace workspace;

    public SystemProjects(Kernel kernel, Workspace workspace) {
        this.kernel = kernel;
        this.workspace = workspace;
    }

    /**
     * Wo die Quellen des System-Codes liegen: aus {@code SYNAPSE_SOURCE} oder relativ zum Ort des
     * Servercodes.
     */
    public static Optional<Path> sourceRoot() {
        List<Path> candidates = new ArrayList<>();
        // Eine Vorgabe über die Umgebung wird zuerst geprüft.
        String configured = System.getenv("SYNAPSE_SOURCE");
        if (configured != null && !configured.isBlank()) candidates.add(Path.of(configured));

        try {
            // The location is either an archive or a class folder. For install/server/app.jar the
            // candidate is install/quellen. For project/target/classes it is project/src/main.
            Path code = Path.of(OsServer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
            if (Files.isRegularFile(code)) {
                // Als Archiv: Ordner quellen oder src/main zwei Ebenen höher.
                candidates.add(code.getParent().getParent().resolve("quellen"));
                candidates.add(code.getParent().getParent().resolve("src").resolve("main"));
            } else {
                candidates.add(code.getParent().getParent().resolve("src").resolve("main"));
            }
        } catch (Exception ignored) {}

        return candidates.stream()
                .filter(root -> Files.isDirectory(root.resolve("java").resolve("de").resolve("dn")))
                .findFirst();
    }

    /**
     * Überträgt die Quellen der Module und des Kerns in den Workspace. Projekte, die im Workspace schon
     * existieren, werden NICHT überschrieben.
     */
    public List<String> importAll(Consumer<String> output) throws IOException {
        Path root = sourceRoot().orElseThrow(() -> new IOException(
                "Die Quellen des Systems wurden nicht gefunden (Ordner „quellen“ neben „server“, oder SYNAPSE_SOURCE)."));
        Path javaRoot = root.resolve("java");
        List<String> created = new ArrayList<>();

        // Module: nur anlegen, wenn das Projekt fehlt – vorhandene Arbeit bleibt unangetastet.
        for (var spec : ModuleCatalog.MODULES) {
            if (workspace.exists(spec.project())) {
                // Existing projects are neither copied over nor re-registered. They only receive a
                // CONCEPT.md if theirs is missing.
                addConcept(spec.project());
                continue;
            }
            Path src = projectDir(spec.project()).resolve("src");
            for (String file : spec.files()) copy(javaRoot.resolve(file), src.resolve(file));
            addConcept(spec.project());
            register(spec.project(), "module", spec.id());
            created.add(spec.project());
            output.accept("Projekt " + spec.project() + " – " + spec.title());
        }

        // Der Kern: alles, was in kein Modul gehört.
        if (!workspace.exists(CORE)) {
            Path src = projectDir(CORE).resolve("src");
            int count = 0;
            try (Stream<Path> walk = Files.walk(javaRoot)) {
                for (Path file : walk.filter(p -> p.toString().endsWith(".java")).toList()) {
                    String relative = javaRoot.relativize(file).toString().replace('\\', '/');
                    // The core takes every .java file that no module claims, so the two sets never
                    // overlap.
                    if (ModuleCatalog.isModuleFile(relative)) continue;
                    copy(file, src.resolve(relative));
                    count++;
                }
            }
            Path resources = root.resolve("resources");
            if (Files.isDirectory(resources)) copyTree(resources, projectDir(CORE).resolve("resources"));
            addConcept(CORE);
            register(CORE, "core", "");
            created.add(CORE);
            output.accept("Projekt " + CORE + " – Kern des Systems (" + count + " Dateien)");
        }

        // Auch ein schon vorhandener Kern bekommt sein CONCEPT.md.
        if (workspace.exists(CORE)) addConcept(CORE);
        return created;
    }

    /**
     * Legt das Selbstverständnis des Systems als {@code CONCEPT.md} ins Projekt – aus den Ressourcen
     * der App. Ein bereits vorhandenes wird NIE überschrieben.
     */
    private void addConcept(String project) throws IOException {
        Path target = projectDir(project).resolve("src").resolve("CONCEPT.md");
        if (Files.exists(target)) return;
        try (InputStream in = SystemProjects.class
                .getResourceAsStream("/de/dn/synapse/concepts/" + project + ".md")) {
            // A project without a bundled concept resource gets no file.
            if (in == null) return;
            Files.createDirectories(target.getParent());
            Files.write(target, in.readAllBytes());
        }
    }

    private Path projectDir(String project) {
        return workspace.root().resolve(project);
    }

    private void register(String project, String type, String module) {
        kernel.registry().put("programs/" + project + "/type", type);
        // The core passes an empty module id, so only modules get the module key.
        if (!module.isEmpty()) kernel.registry().put("programs/" + project + "/module", module);
        // Every imported project starts out marked as not installed.
        kernel.registry().put("programs/" + project + "/installed", false);
    }

    public boolean isSystem(String project) {
        String type = kernel.registry().getString("programs/" + project + "/type", "");
        return type.equals("module") || type.equals("core");
    }

    public boolean isCore(String project) {
        return kernel.registry().getString("programs/" + project + "/type", "").equals("core");
    }

    public Optional<ModuleCatalog.Spec> module(String project) {
        return ModuleCatalog.find(
                kernel.registry().getString("programs/" + project + "/module", ""));
    }

    /** Der gerade aktive, selbstgebaute Kern – sofern vorhanden. */
    public Optional<Path> activeCore() {
        String path = kernel.registry().getString("system/core/classes", "");
        // A registry path whose folder no longer exists counts as no active core.
        return !path.isBlank() && Files.isDirectory(Path.of(path))
                ? Optional.of(Path.of(path)) : Optional.empty();
    }

    /** Baut das Projekt im Workspace. */
    public JavaBuilder.Result build(String project) throws IOException {
        return workspace.build(project);
    }

    /**
     * Baut das Projekt und installiert das Ergebnis.
     * <ul>
     *   <li>Kern: der neue Kern wird kopiert und für den NÄCHSTEN Start gemerkt.</li>
     *   <li>Modul: es wird sofort neu geladen.</li>
     * </ul>
     */
    public String install(String project, Consumer<String> output) throws Exception {
        JavaBuilder.Result result = build(project);
        // Problems are reported before a failed build throws, so the output shows why it failed.
        result.problems().forEach(problem -> output.accept(problem.toString()));
        if (!result.success()) {
            throw new IllegalStateException("Build fehlgeschlagen (" + result.errors() + " Fehler)");
        }
        output.accept("Build erfolgreich in " + result.millis() + " ms");

        if (isCore(project)) {
            // A timestamped folder gives each install its own copy. Earlier cores stay on disk,
            // and the registry points only at the latest.
            Path target = kernel.home().resolve("system").resolve("core")
                    .resolve(Long.toString(System.currentTimeMillis()));
            copyTree(result.classes(), target);
            // The path is stored as absolute so it resolves regardless of the working directory.
            kernel.registry().put("system/core/classes", target.toAbsolutePath().toString());
            return "Der neue Kern ist bereit und gilt ab dem nächsten Start (System → Synapse neu starten). "
                    + "Kommt er nicht hoch: mit SYNAPSE_SAFE=1 starten, dann läuft der mitgelieferte.";
        }

        var spec = module(project).orElseThrow(
                () -> new IllegalStateException("Das Projekt " + project + " gehört zu keinem Modul."));
        // The module is loaded from a copy because JavaBuilder clears the build output folder on
        // every build. A later build cannot touch the running version.
        Path target = projectDir(project).resolve("installed").resolve(Long.toString(System.currentTimeMillis()));
        copyTree(result.classes(), target);
        kernel.require(ModuleManager.class).load(spec.id(), target);
        return "Modul " + spec.id() + " läuft jetzt in der neuen Fassung.";
    }

    /** Fällt auf die mitgelieferte Fassung zurück. */
    public String reset(String project) throws Exception {
        if (isCore(project)) {
            kernel.registry().delete("system/core/classes");
            return "Ab dem nächsten Start läuft wieder der mitgelieferte Kern.";
        }
        // For a project that is neither core nor module, this throws NoSuchElementException
        // without a message.
        var spec = module(project).orElseThrow();
        kernel.require(ModuleManager.class).reset(spec.id());
        return "Modul " + spec.id() + " läuft wieder in der mitgelieferten Fassung.";
    }

    /** Startet ein einzelnes Modul neu – ohne das Gesamtsystem. */
    public String restart(String project) throws Exception {
        var spec = module(project).orElseThrow(() -> new IllegalStateException(
                "Nur Module lassen sich einzeln neu starten; der Kern startet mit dem ganzen System."));
        kernel.require(ModuleManager.class).restart(spec.id());
        return "Modul " + spec.id() + " neu gestartet.";
    }

    private static void copy(Path from, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        // Content passes through UTF-8 decoding, so a source that is not valid UTF-8 makes
        // readString throw.
        Files.writeString(to, Files.readString(from, StandardCharsets.UTF_8), StandardCharsets.UTF_8);
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> walk = Files.walk(from)) {
            for (Path source : walk.toList()) {
                // Resolving the string form keeps this working even when from and to lie on
                // different file systems.
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) Files.createDirectories(target);
                else {
                    Files.createDirectories(target.getParent());
                    // Existing target files are replaced. Files present only in the target remain.
                    Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }
}
