/*
 * Builds the starting text for new Synapse projects: two fixed API reference texts to hand to the
 * AI, plus static generators that return the source of a windowed program, the source of a
 * background service, or a Markdown concept paper. The two text blocks repeat the same reference
 * under different openings, and the nested holder keeps that reference once more as a plain
 * concatenated string without any opening. The generators share no state and need no call order.
 * app and service fill indexed placeholders with String.formatted; concept fills its placeholders
 * in order and derives the class name through Workspace.className.
 */
package de.dn.synapse.dev;

/**
 * Template-Generatoren für neue Projekte und Dateien.
 */
public final class Templates {

    /** Kurze API-Referenz, die der KI als Kontext mitgegeben wird. */
    public static final String API_GUIDE = """
            Du schreibst Java-17-Programme für "Synapse", ein Betriebssystem im Browser auf Basis der
            JSD-Bibliothek. Jede Datei liegt im Default-Package (keine package-Zeile). Antworte mit
            genau EINEM vollständigen Java-Codeblock (```java ... ```) für die angefragte Datei und
            danach höchstens drei Sätze Erklärung auf Deutsch.

            Dienst (Hintergrundprozess): implementiert de.dn.synapse.api.Program
              void run(ProcessContext ctx) throws Exception   // eigener Thread
              default void stop(ProcessContext ctx)            // Sockets schließen
            ProcessContext: pid(), name(), log(String), registry(), configPath(), config(key, fallback),
              bus(), kernel(), running(), awaitStop(), sleep(Duration) -> false wenn gestoppt, onExit(Runnable)
            Registry (Konfigurationsspeicher): getString(path, fb), getInt, getBoolean, put(path, value),
              delete(path), folders(path), values(path), watch(prefix, (path, value) -> ...)
            MessageBus: Runnable bind(String endpoint, message -> Map<String,Object> antwort),
              Map<String,Object> request(String adresse, String topic, Map<String,Object> body, Duration timeout)
              Adresse "endpoint" lokal oder "knoten/endpoint" im Netzwerk. Message: id(), from(), to(), topic(), body().
            Kernel: nodeId(), nodeName(), processes(), registry(), bus(), scheduler(), home()

            Programm mit Fenster: implementiert de.dn.synapse.server.apps.OsApp
              String id(); String title(); String icon() /* Emoji */; Window open(AppContext context)
            AppContext: shell() (Shell: info(text), warn(text), error(text)), services().kernel(), access(Runnable)
              — access() für UI-Änderungen aus fremden Threads (Timer, Bus).
            JSD-Widgets (de.dn.jsd.widgets): Label(text).text(..).variant("heading"|"muted"|"strong"),
              Button(text).variant("primary"|"danger").onClick(e -> ..), TextField(value).label(..).onChange(e -> e.value()),
              TextArea(value).rows(n).onInput(e -> ..), Checkbox, Select().options("a","b").onChange(..),
              ProgressBar(0..100).value(n), Box.vertical(...)/Box.horizontal(...).gap(px).padding(px),
              Toolbar.of(...), IconGrid.
            Fenster (de.dn.jsd.shell.Window): new Window(title).icon(..).position(x, y).size(w, h).content(...),
              onClose(e -> ..) nur für Aufräumarbeiten.
            Alle Widgets haben .testId(String). Keine externen Bibliotheken außer JDK, JSD, Synapse, slf4j – im
              Browser zusätzlich die mitgelieferten JavaScript-Bibliotheken (Three.js, PixiJS … , Liste: Befehl libs).
            Grafik/Spiele im Browser: de.dn.jsd.widgets.Canvas(w, h) – vom Server gezeichnet: paint(p -> p.rect(..)…),
              oder mit eigenem JavaScript in voller Bildrate: .renderer("name").rendererUrl(
              de.dn.synapse.web.ClientScripts.resource(getClass(), "name.js")); name.js liegt neben den .java-Dateien.
              Nachrichten: canvas.send(String json) an den Browser, canvas.onMessage(e -> e.value()) vom Browser.
            Dateien: de.dn.synapse.vfs.Vfs über context.vfs() (Programm mit Fenster) – Pfade wie "/home/<benutzer>/notizen.txt" (eigener Ordner: Vfs.home(context.user())):
              readText(path, maxBytes), writeText(path, text), list(path) -> List<VfsEntry> (name(), directory(), size()),
              stat(path) -> Optional<VfsEntry>, mkdir(path), delete(path); alles wirft IOException.
            Tests: Dateien tests/<Name>Test.java (eigener Ordner, nicht Teil des Programms), Methoden public void mit @de.dn.synapse.api.testing.Test("was"),
              Prüfungen mit de.dn.synapse.api.testing.Check (that, equal, contains, fails …); ein Parameter
              de.dn.synapse.api.testing.AppTester öffnet ein Fenster ohne Browser: open(app), click(id), type(id, text),
              text(id), waitText(id, teil), exists(id). Ausführen mit <test/>.
            Zeitgesteuertes in Fenstern: context.services().scheduler().scheduleWithFixedDelay(() ->
              context.access(() -> label.text(..)), 1, 1, TimeUnit.SECONDS); den Timer in context.onDispose(..) beenden.
            """;

    /** Dieselbe API-Referenz mit eigener Einleitung für den Agenten. */
    public static final String API_GUIDE_FOR_AGENT = """
            Die Programme sind Java 17 für Synapse (auf Basis der JSD-Bibliothek). Das ist die API, die es gibt:

            Dienst (Hintergrundprozess): implementiert de.dn.synapse.api.Program
              void run(ProcessContext ctx) throws Exception   // eigener Thread
              default void stop(ProcessContext ctx)            // Sockets schließen
            ProcessContext: pid(), name(), log(String), registry(), configPath(), config(key, fallback),
              bus(), kernel(), running(), awaitStop(), sleep(Duration) -> false wenn gestoppt, onExit(Runnable)
            Registry (Konfigurationsspeicher): getString(path, fb), getInt, getBoolean, put(path, value),
              delete(path), folders(path), values(path), watch(prefix, (path, value) -> ...)
            MessageBus: Runnable bind(String endpoint, message -> Map<String,Object> antwort),
              Map<String,Object> request(String adresse, String topic, Map<String,Object> body, Duration timeout)
              Adresse "endpoint" lokal oder "knoten/endpoint" im Netzwerk. Message: id(), from(), to(), topic(), body().
            Kernel: nodeId(), nodeName(), processes(), registry(), bus(), scheduler(), home()

            Programm mit Fenster: implementiert de.dn.synapse.server.apps.OsApp
              String id(); String title(); String icon() /* Emoji */; Window open(AppContext context)
            AppContext: shell() (Shell: info(text), warn(text), error(text)), services().kernel(), access(Runnable)
              — access() für UI-Änderungen aus fremden Threads (Timer, Bus).
            JSD-Widgets (de.dn.jsd.widgets): Label(text).text(..).variant("heading"|"muted"|"strong"),
              Button(text).variant("primary"|"danger").onClick(e -> ..), TextField(value).label(..).onChange(e -> e.value()),
              TextArea(value).rows(n).onInput(e -> ..), Checkbox, Select().options("a","b").onChange(..),
              ProgressBar(0..100).value(n), Box.vertical(...)/Box.horizontal(...).gap(px).padding(px),
              Toolbar.of(...), IconGrid.
            Fenster (de.dn.jsd.shell.Window): new Window(title).icon(..).position(x, y).size(w, h).content(...),
              onClose(e -> ..) nur für Aufräumarbeiten.
            Alle Widgets haben .testId(String). Keine externen Bibliotheken außer JDK, JSD, Synapse, slf4j – im
              Browser zusätzlich die mitgelieferten JavaScript-Bibliotheken (Three.js, PixiJS … , Liste: Befehl libs).
            Grafik/Spiele im Browser: de.dn.jsd.widgets.Canvas(w, h) – vom Server gezeichnet: paint(p -> p.rect(..)…),
              oder mit eigenem JavaScript in voller Bildrate: .renderer("name").rendererUrl(
              de.dn.synapse.web.ClientScripts.resource(getClass(), "name.js")); name.js liegt neben den .java-Dateien.
              Nachrichten: canvas.send(String json) an den Browser, canvas.onMessage(e -> e.value()) vom Browser.
            Dateien: de.dn.synapse.vfs.Vfs über context.vfs() (Programm mit Fenster) – Pfade wie "/home/<benutzer>/notizen.txt" (eigener Ordner: Vfs.home(context.user())):
              readText(path, maxBytes), writeText(path, text), list(path) -> List<VfsEntry> (name(), directory(), size()),
              stat(path) -> Optional<VfsEntry>, mkdir(path), delete(path); alles wirft IOException.
            Tests: Dateien tests/<Name>Test.java (eigener Ordner, nicht Teil des Programms), Methoden public void mit @de.dn.synapse.api.testing.Test("was"),
              Prüfungen mit de.dn.synapse.api.testing.Check (that, equal, contains, fails …); ein Parameter
              de.dn.synapse.api.testing.AppTester öffnet ein Fenster ohne Browser: open(app), click(id), type(id, text),
              text(id), waitText(id, teil), exists(id). Ausführen mit <test/>.
            Zeitgesteuertes in Fenstern: context.services().scheduler().scheduleWithFixedDelay(() ->
              context.access(() -> label.text(..)), 1, 1, TimeUnit.SECONDS); den Timer in context.onDispose(..) beenden.
            """;

    /**
     * The constructor is private because the class holds only constants and static methods, so no
     * code outside it can create an instance.
     */
    private Templates() {
    }

    /**
     * Returns the full source of a class implementing OsApp, with no package line, which matches
     * the reference rule that every file sits in the default package. The placeholder %1$s takes
     * the project name and fills id() and the prefix of both test ids. The placeholder %2$s takes
     * the class name and fills both the class declaration and title(). For example, app("uhr",
     * "Uhr") yields id "uhr", title "Uhr", and the test ids "uhr-label" and "uhr-button". Under
     * Formatter rules, a null argument is printed as the word null.
     */
    public static String app(String project, String className) {
        // Any literal percent sign added to this template must be written as %% or formatted will
        // reject it. The generated counter is an int array because the click lambda may only
        // capture effectively final locals, and a one-element array can still be changed inside
        // it. The pre-increment makes the first click show "Geklickt: 1x", the second "Geklickt:
        // 2x", and so on. The generated window opens at 200,140 with a size of 360×200, and the
        // label and button are stacked vertically with a gap of 10.
        return """
                import de.dn.jsd.shell.Window;
                import de.dn.jsd.widgets.Box;
                import de.dn.jsd.widgets.Button;
                import de.dn.jsd.widgets.Label;
                import de.dn.synapse.server.apps.AppContext;
                import de.dn.synapse.server.apps.OsApp;

                /** Programm "%1$s": ein Fenster auf dem Desktop. */
                public class %2$s implements OsApp {

                    @Override
                    public String id() {
                        return "%1$s";
                    }

                    @Override
                    public String title() {
                        return "%2$s";
                    }

                    @Override
                    public String icon() {
                        return "🧩";
                    }

                    @Override
                    public Window open(AppContext context) {
                        Label anzeige = new Label("Noch nicht geklickt").testId("%1$s-label");
                        Button knopf = new Button("Klick mich").variant("primary").testId("%1$s-button");
                        int[] zaehler = {0};
                        knopf.onClick(event -> anzeige.text("Geklickt: " + (++zaehler[0]) + "x"));
                        return new Window(title()).icon(icon()).position(200, 140).size(360, 200)
                                .content(Box.vertical(anzeige, knopf).gap(10));
                    }
                }
                """.formatted(project, className);
    }

    /** Konzeptpapier für ein neues Projekt. */
    public static String concept(String project, boolean app) {
        // The four %s placeholders are filled in order: the project name as the heading, a noun
        // phrase, the derived class name, and a one-line role description. Reordering them in the
        // text means reordering the arguments too, because they are not indexed. The single flag
        // app picks both phrases, so they always agree. For example, concept("wetter", false)
        // fills in "der Dienst" and "implementiert Program, läuft im Hintergrund", while true
        // gives "das Programm" and "implementiert OsApp, öffnet ein Fenster". The heading keeps
        // the raw project name, and only the Aufbau line shows the derived class name.
        return """
                # %s

                ## Aufgabe
                (Noch offen: wofür %s da ist, für wen, welches Problem es löst.)

                ## Funktionen
                - (noch keine)

                ## Aufbau
                - Hauptklasse %s (%s).

                ## Design-Entscheidungen
                - (Entscheidung – Begründung)

                ## Grenzen / offene Punkte
                - (keine bekannt)
                """.formatted(project, app ? "das Programm" : "der Dienst",
                Workspace.className(project),
                app ? "implementiert OsApp, öffnet ein Fenster" : "implementiert Program, läuft im Hintergrund");
    }

    /**
     * Returns the source of a class implementing Program, again without a package line. %1$s is
     * the project name and serves as the bus endpoint the service binds, so other nodes reach it
     * at "<knoten>/<project>". %2$s is the class name. The generated handler answers every message
     * with a map that holds a greeting naming the local node and echoes the message topic under
     * "thema".
     */
    public static String service(String project, String className) {
        // In the generated run(), the interval is read from the registry at configPath() +
        // "/intervall" on each pass of the loop, so a changed value takes effect from the next
        // pause onward. If nothing is stored, the default is 10 seconds, and the log shows "Runde
        // 1", "Runde 2" and so on, every ten seconds. According to the reference, sleep returns
        // false once the process is stopped, which ends the loop. The finally block then calls the
        // Runnable returned by bind, so the endpoint is released even when the loop exits with an
        // exception.
        return """
                import de.dn.synapse.api.ProcessContext;
                import de.dn.synapse.api.Program;

                import java.time.Duration;
                import java.util.Map;

                /**
                 * Dienst "%1$s".
                 *
                 * Läuft als eigener Prozess. Andere Prozesse – auch auf anderen Knoten – erreichen ihn
                 * über den Message-Bus unter der Adresse "<knoten>/%1$s".
                 */
                public class %2$s implements Program {

                    @Override
                    public void run(ProcessContext ctx) throws Exception {
                        Runnable unbind = ctx.bus().bind("%1$s", message -> Map.of(
                                "antwort", "Hallo von " + ctx.kernel().nodeName(),
                                "thema", message.topic()));
                        try {
                            int runde = 0;
                            while (ctx.sleep(Duration.ofSeconds(ctx.registry().getInt(ctx.configPath() + "/intervall", 10)))) {
                                ctx.log("Runde " + (++runde));
                            }
                        } finally {
                            unbind.run();
                        }
                    }
                }
                """.formatted(project, className);
    }

    /** Die reine API-Referenz ohne Einleitung. */
    private static final class Reference {
        /**
         * Holds the reference lines without an opening, as an ordinary string literal. Quotes are
         * escaped here and each line ends in an explicit \n, whereas in the text blocks the
         * position of the closing delimiter strips the common indentation and leaves the two-space
         * continuation indents. Because the same reference is written out in both text blocks and
         * here, any edit must be made in all three places by hand to keep the texts identical.
         */
        static final String TEXT = "Dienst (Hintergrundprozess): implementiert de.dn.synapse.api.Program\n"
                + "  void run(ProcessContext ctx) throws Exception   // eigener Thread\n"
                + "  default void stop(ProcessContext ctx)            // Sockets schließen\n"
                + "ProcessContext: pid(), name(), log(String), registry(), configPath(), config(key, fallback),\n"
                + "  bus(), kernel(), running(), awaitStop(), sleep(Duration) -> false wenn gestoppt, onExit(Runnable)\n"
                + "Registry (Konfigurationsspeicher): getString(path, fb), getInt, getBoolean, put(path, value),\n"
                + "  delete(path), folders(path), values(path), watch(prefix, (path, value) -> ...)\n"
                + "MessageBus: Runnable bind(String endpoint, message -> Map<String,Object> antwort),\n"
                + "  Map<String,Object> request(String adresse, String topic, Map<String,Object> body, Duration timeout)\n"
                + "  Adresse \"endpoint\" lokal oder \"knoten/endpoint\" im Netzwerk. Message: id(), from(), to(), topic(), body().\n"
                + "Kernel: nodeId(), nodeName(), processes(), registry(), bus(), scheduler(), home()\n"
                + "\n"
                + "Programm mit Fenster: implementiert de.dn.synapse.server.apps.OsApp\n"
                + "  String id(); String title(); String icon() /* Emoji */; Window open(AppContext context)\n"
                + "AppContext: shell() (Shell: info(text), warn(text), error(text)), services().kernel(), access(Runnable)\n"
                + "  — access() für UI-Änderungen aus fremden Threads (Timer, Bus).\n"
                + "JSD-Widgets (de.dn.jsd.widgets): Label(text).text(..).variant(\"heading\"|\"muted\"|\"strong\"),\n"
                + "  Button(text).variant(\"primary\"|\"danger\").onClick(e -> ..), TextField(value).label(..).onChange(e -> e.value()),\n"
                + "  TextArea(value).rows(n).onInput(e -> ..), Checkbox, Select().options(\"a\",\"b\").onChange(..),\n"
                + "  ProgressBar(0..100).value(n), Box.vertical(...)/Box.horizontal(...).gap(px).padding(px),\n"
                + "  Toolbar.of(...), IconGrid.\n"
                + "Fenster (de.dn.jsd.shell.Window): new Window(title).icon(..).position(x, y).size(w, h).content(...),\n"
                + "  onClose(e -> ..) nur für Aufräumarbeiten.\n"
                + "Alle Widgets haben .testId(String). Keine externen Bibliotheken außer JDK, JSD, Synapse, slf4j – im\n"
                + "  Browser zusätzlich die mitgelieferten JavaScript-Bibliotheken (Three.js, PixiJS … , Liste: Befehl libs).\n"
                + "Grafik/Spiele im Browser: de.dn.jsd.widgets.Canvas(w, h) – vom Server gezeichnet: paint(p -> p.rect(..)…),\n"
                + "  oder mit eigenem JavaScript in voller Bildrate: .renderer(\"name\").rendererUrl(\n"
                + "  de.dn.synapse.web.ClientScripts.resource(getClass(), \"name.js\")); name.js liegt neben den .java-Dateien.\n"
                + "  Nachrichten: canvas.send(String json) an den Browser, canvas.onMessage(e -> e.value()) vom Browser.\n"
                + "Dateien: de.dn.synapse.vfs.Vfs über context.vfs() (Programm mit Fenster) – Pfade wie \"/home/<benutzer>/notizen.txt\" (eigener Ordner: Vfs.home(context.user())):\n"
                + "  readText(path, maxBytes), writeText(path, text), list(path) -> List<VfsEntry> (name(), directory(), size()),\n"
                + "  stat(path) -> Optional<VfsEntry>, mkdir(path), delete(path); alles wirft IOException.\n"
                + "Tests: Dateien tests/<Name>Test.java (eigener Ordner, nicht Teil des Programms), Methoden public void mit @de.dn.synapse.api.testing.Test(\"was\"),\n"
                + "  Prüfungen mit de.dn.synapse.api.testing.Check (that, equal, contains, fails …); ein Parameter\n"
                + "  de.dn.synapse.api.testing.AppTester öffnet ein Fenster ohne Browser: open(app), click(id), type(id, text),\n"
                + "  text(id), waitText(id, teil), exists(id). Ausführen mit <test/>.\n"
                + "Zeitgesteuertes in Fenstern: context.services().scheduler().scheduleWithFixedDelay(() ->\n"
                + "  context.access(() -> label.text(..)), 1, 1, TimeUnit.SECONDS); den Timer in context.onDispose(..) beenden.\n";
    }
}
