package de.dn.synapse.dev;

import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.api.testing.Test;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.OsServices;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Baut eine App neu und führt ihre Tests aus.
 *
 * <p><b>Tests bleiben Quelltext.</b> Sie liegen unter {@code tests/}, werden bei jedem Lauf frisch
 * gegen die App-Klassen übersetzt und in einem eigenen Classloader in derselben JVM ausgeführt.
 */
public final class TestRunner {

    /** Zeitlimit je Testmethode in Sekunden. */
    static final int TIMEOUT_SECONDS = 30;

    /** Das Ergebnis einer einzelnen Testmethode. */
    public record Result(String test, boolean passed, String message, long millis) { }

    /**
     * Das Ergebnis eines ganzen Laufs. Wenn {@code problem} gesetzt ist, ist der Lauf nicht
     * (vollständig) zustande gekommen, etwa wegen eines Baufehlers; die Ursache steht dann
     * dort statt als Testfall getarnt.
     */
    public record Report(String project, List<Result> results, String problem) {
        public long passed() { return results.stream().filter(Result::passed).count(); }
        public long failed() { return results.size() - passed(); }
        /**
         * An empty run is not good. Besides no problem and no failures, at least one result is
         * required.
         */
        public boolean good() { return problem == null && !results.isEmpty() && failed() == 0; }

        /** Eine Zeile Zusammenfassung des Laufs. */
        public String summary() {
            if (problem != null) {
                return "🧪 Tests von " + project + " nicht ausgeführt: " + problem;
            }
            if (results.isEmpty()) {
                return "🧪 " + project + " hat keine Tests (Klassen *Test.java mit @Test-Methoden)";
            }
            return "🧪 Tests von " + project + ": " + passed() + " bestanden"
                    + (failed() == 0 ? "" : ", " + failed() + " fehlgeschlagen");
        }

        /** Mehrzeiliger Bericht mit jeder einzelnen Testmethode. */
        public String details() {
            StringBuilder text = new StringBuilder(summary()).append('\n');
            for (Result r : results) {
                text.append(r.passed() ? "  ✔ " : "  ✖ ").append(r.test())
                        .append(" (").append(r.millis()).append(" ms)");
                if (!r.passed()) {
                    // Continuation lines of a multi-line message are indented under their test
                    // line.
                    text.append("\n      ").append(r.message().replace("\n", "\n      "));
                }
                text.append('\n');
            }
            return text.toString();
        }
    }

    private final Workspace workspace;
    private final Kernel kernel;

    public TestRunner(Workspace workspace, Kernel kernel) {
        this.workspace = workspace;
        this.kernel = kernel;
    }

    /** Die Testklassen einer App: alles unter {@code tests/}, das auf {@code Test.java} endet. */
    public List<String> testFiles(String project) throws IOException {
        return workspace.files(project).stream()
                .filter(file -> file.startsWith("tests/") && file.endsWith("Test.java"))
                .toList();
    }

    public Report run(String project) {
        List<String> testFiles;
        try {
            testFiles = testFiles(project);
        } catch (IOException | RuntimeException e) {
            return new Report(project, List.of(), e.getMessage());
        }
        if (testFiles.isEmpty()) {
            // Keine Tests ist kein Fehler – die Leiste soll das ehrlich sagen statt 0 bestanden.
            return new Report(project, List.of(), null);
        }
        final JavaBuilder.Result app;
        try {
            app = workspace.build(project);
        } catch (IOException e) {
            return new Report(project, List.of(), "Build nicht möglich: " + e.getMessage());
        }
        if (!app.success()) {
            // Only the first problem of kind "Fehler" is quoted. If there is none, just the count
            // remains.
            String first = app.problems().stream()
                    .filter(p -> p.kind().equals("Fehler")).findFirst().map(Object::toString).orElse("");
            return new Report(project, List.of(), "Build fehlgeschlagen (" + app.errors() + " Fehler) " + first);
        }
        final JavaBuilder.Result tests;
        try {
            // Tests are compiled against the successful app build, so that build has to pass
            // first.
            tests = workspace.buildTests(project, app);
        } catch (IOException e) {
            return new Report(project, List.of(), "Tests nicht übersetzbar: " + e.getMessage());
        }
        if (!tests.success()) {
            String first = tests.problems().stream()
                    .filter(p -> p.kind().equals("Fehler")).findFirst().map(Object::toString).orElse("");
            return new Report(project, List.of(),
                    "Tests nicht übersetzbar (" + tests.errors() + " Fehler) " + first);
        }

        List<Result> results = new ArrayList<>();
        // Ein eigener Faden, damit ein hängender Test nach dem Zeitlimit abgebrochen werden kann;
        // Daemon, damit er die JVM nicht am Leben hält.
        ThreadFactory factory = task -> {
            Thread thread = new Thread(task, "synapse-test-" + project);
            thread.setDaemon(true);
            return thread;
        };
        ExecutorService runner = Executors.newSingleThreadExecutor(factory);
        // Test classes come before app classes, and the parent is Synapse's own loader. That makes
        // Test, AppTester and Kernel resolve to the same Class objects used here, which the
        // annotation lookup and the parameter type comparisons depend on. A fresh loader per run
        // sees the freshly compiled classes.
        try (URLClassLoader loader = new URLClassLoader(
                "tests-" + project,
                new URL[]{tests.classes().toUri().toURL(), app.classes().toUri().toURL()},
                Workspace.class.getClassLoader())) {            // Eltern: die Klassen von Synapse
            for (String testFile : testFiles) {
                // Turns the path into a binary class name and relies on the "tests/" prefix that
                // testFiles guarantees. For example, "tests/de/x/FooTest.java" loses its first 6
                // and last 5 characters, giving "de/x/FooTest" and then "de.x.FooTest".
                String className = testFile.substring("tests".length() + 1, testFile.length() - ".java".length())
                        .replace('/', '.');
                Class<?> type;
                try {
                    type = loader.loadClass(className);
                } catch (ClassNotFoundException | LinkageError e) {
                    results.add(new Result(className, false, "Klasse nicht ladbar: " + e, 0));
                    continue;
                }
                // getMethods sees only public methods, inherited ones included, so a non-public
                // @Test method is never run. Its order is unspecified, so sorting by name gives a
                // repeatable sequence.
                List<Method> methods = Arrays.stream(type.getMethods())
                        .filter(m -> m.isAnnotationPresent(Test.class))
                        .sorted(Comparator.comparing(Method::getName))
                        .toList();
                for (Method method : methods) {
                    results.add(runOne(type, method, runner));
                    if (runner.isShutdown()) {
                        // A timed-out test may still occupy the old worker; later tests get a new one.
                        runner = Executors.newSingleThreadExecutor(factory);
                    }
                }
            }
        } catch (IOException e) {
            return new Report(project, results, "Testklassen nicht ladbar: " + e.getMessage());
        } finally {
            // Runs on every exit, including the IOException return, so the worker thread never
            // outlives the run.
            runner.shutdownNow();
        }
        return new Report(project, results, null);
    }

    private Result runOne(Class<?> type, Method method, ExecutorService runner) {
        Test meta = method.getAnnotation(Test.class);
        String name = type.getSimpleName() + "." + method.getName()
                + (meta.value().isEmpty() ? "" : " – " + meta.value());
        long start = System.nanoTime();
        // A static or non-void method is rejected without running and reported with 0 ms.
        if (Modifier.isStatic(method.getModifiers())
                || method.getReturnType() != void.class) {
            return new Result(name, false, "Testmethoden sind public void und nicht static", 0);
        }
        Future<String> outcome = runner.submit(() -> invoke(type, method));
        String problem;
        try {
            problem = outcome.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        } catch (TimeoutException e) {
            // cancel(true) interrupts the worker thread.
            outcome.cancel(true);
            // The worker may ignore the interrupt, so this executor is given up.
            runner.shutdownNow();
            problem = "nach " + TIMEOUT_SECONDS + " s abgebrochen (hängt der Test?)";
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller of run still sees it.
            Thread.currentThread().interrupt();
            problem = "unterbrochen";
        } catch (ExecutionException e) {
            problem = describe(e.getCause());
        }
        // The duration includes time waiting in the executor and is truncated to whole
        // milliseconds, so 1,999,999 ns gives 1 ms.
        return new Result(name, problem == null, problem == null ? "" : problem,
                (System.nanoTime() - start) / 1_000_000L);
    }

    /** Führt eine Testmethode aus, mit Kernel und/oder AppTester, was sie fordert. @return Fehlertext, sonst null. */
    private String invoke(Class<?> type, Method method) {
        List<AutoCloseable> opened = new ArrayList<>();
        try {
            // Every test method gets a new instance, which requires a no-argument constructor.
            Object instance = type.getDeclaredConstructor().newInstance();
            Object[] arguments = new Object[method.getParameterCount()];
            Class<?>[] types = method.getParameterTypes();
            for (int i = 0; i < types.length; i++) {
                if (types[i] == AppTester.class) {
                    OsServices os = kernel.extension(OsServices.class).orElse(null);
                    if (os == null) {
                        return "Für AppTester fehlt der laufende Desktop-Server";
                    }
                    AppTester tester = new AppTester(os);
                    opened.add(tester);                     // wird nach dem Test geschlossen
                    arguments[i] = tester;
                } else if (types[i] == Kernel.class) {
                    arguments[i] = kernel;
                } else {
                    return "Unbekannter Parameter " + types[i].getSimpleName()
                            + " – erlaubt sind keiner, AppTester oder Kernel";
                }
            }
            method.invoke(instance, arguments);
            return null;
        } catch (InvocationTargetException e) {
            // InvocationTargetException wraps what the test itself threw. Unwrapping it lets an
            // AssertionError get the short message form.
            return describe(e.getCause());                  // hier landet das assert der Methode
        } catch (ReflectiveOperationException | RuntimeException e) {
            return describe(e);
        } finally {
            // Testers are closed even when the test fails or a later parameter is rejected. A
            // failing close is swallowed so it cannot replace the test's own outcome.
            for (AutoCloseable thing : opened) {
                try { thing.close(); } catch (Exception ignored) { }
            }
        }
    }

    /** Der Fehlertext einer fehlgeschlagenen Prüfung – mit gekürztem Stacktrace. */
    private static String describe(Throwable e) {
        // A failed assertion shows only its message, without a stack trace.
        if (e instanceof AssertionError) {
            return e.getMessage() == null ? "Prüfung fehlgeschlagen" : e.getMessage();
        }
        StringBuilder text = new StringBuilder(e.toString());
        for (StackTraceElement element : e.getStackTrace()) {
            text.append("\n  bei ").append(element);
            // The first java.* frame is still appended before stopping, and so is the frame that
            // crosses 600 characters. The text can therefore run one frame past that limit.
            if (element.getClassName().startsWith("java.") || text.length() > 600) {
                break;       // unser Stand genügt – der Rest ist Reflexion
            }
        }
        return text.toString();
    }
}
