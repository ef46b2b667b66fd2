/*
 * Builds the development window: a project tree on the left, a searchable list of agent threads
 * with a prompt below it, and an editor-plus-console split that is added to or removed from the
 * outer layout on demand. Agent threads live in the kernel-wide AgentThreads service rather than
 * in the window. Each window registers a DevAgent.Host so agents can run, stop and install
 * projects, and it redraws a ThreadView for each thread change on the UI session through
 * context.access. Slow work such as build, test, run, install and system import runs on kernel
 * workers via background and reports back through context.access and record. The shared fields
 * project, file, codeShown, filter and showArchive decide which tree rows, threads and editor text
 * are shown, and many actions call save(false) before they change any of them.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.api.json.Json;
import de.dn.jsd.shell.Dialog;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Radio;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextArea;
import de.dn.jsd.widgets.TextField;
import de.dn.jsd.widgets.Toolbar;
import de.dn.synapse.dev.AgentQuestions;
import de.dn.synapse.dev.AgentThreads;
import de.dn.synapse.dev.AiAssistant;
import de.dn.synapse.dev.DevAgent;
import de.dn.synapse.dev.JavaBuilder;
import de.dn.synapse.dev.ProjectTree;
import de.dn.synapse.dev.SystemProjects;
import de.dn.synapse.dev.TestRunner;
import de.dn.synapse.dev.Workspace;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.SynProcess;
import de.dn.synapse.ui.CodeEditor;
import de.dn.synapse.ui.Console;
import de.dn.synapse.ui.DataTable;
import de.dn.synapse.ui.Forms;
import de.dn.synapse.ui.SplitPane;
import de.dn.synapse.ui.ThreadList;
import de.dn.synapse.ui.ThreadView;
import de.dn.synapse.vfs.Vfs;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Die Entwickler-Oberfläche: Eingabefeld, Threads, Projektbaum und ein auf Wunsch zuklappbarer
 * Quellcodeschalter. Wo die einzelnen Teile stecken:
 * <ul>
 *   <li><b>der Agent selbst</b> in {@link AgentThreads} – er läuft im Hintergrund weiter, wenn das
 *       Fenster geschlossen wird, und wird an {@link #host} angebunden;</li>
 *   <li><b>die Darstellung jedes Threads</b> in {@link ThreadView};</li>
 *   <li><b>der Quellcode</b> in einem eigenen SplitPane, das beim Einblenden ins Layout kommt.</li>
 * </ul>
 */
public final class IdeApp implements OsApp {

    @Override public String id()    { return "ide"; }
    @Override public String title() { return "Entwicklung"; }
    @Override public String icon()  { return "🛠"; }

    /**
     * Each call builds a new, independent Ide with its own host registration and change
     * subscription; only its window is handed to the caller.
     */
    @Override public Window open(AppContext context) { return new Ide(context).window; }

    /** Das geöffnete Entwicklungsfenster. */
    private static final class Ide {

        private final AppContext     context;
        private final Kernel         kernel;
        /**
         * Workspace, AgentThreads and AiAssistant come from kernel.require, so every open window
         * works on the same projects and threads; SystemProjects is the only helper created per
         * window.
         */
        private final Workspace      workspace;
        private final SystemProjects system;
        private final AgentThreads   threads;
        private final AiAssistant    ai;

        private final Window window;

        private final DataTable tree = new DataTable("Projekte").testId("ide-tree");
        private final ThreadList list = new ThreadList().testId("ide-chat");
        /**
         * Maps a thread id to its view. show() adds and removes entries together with the list
         * widget, so the map and the list always hold the same views.
         */
        private final Map<String, ThreadView> views = new HashMap<>();
        /** Pro Thread, welcher Stand zuletzt gesehen wurde – Veränderung ⇒ Projekt folgt nach. */
        private final Map<String, String> seenOf = new HashMap<>();
        private final CodeEditor editor    = new CodeEditor().testId("ide-editor");
        /**
         * Assigned in the constructor because it needs the UI session; build, test and log output
         * is also printed to it directly from worker threads.
         */
        private final Console    output;

        private final Label     current  = new Label("Kein Projekt geöffnet").variant("strong")
                .testId("ide-current");
        private final Label     aiStatus = new Label().variant("muted").testId("ide-ai-status");
        private final Label     status   = new Label().variant("muted").testId("ide-status");
        private final TextField search   = Forms.field("🔎 Threads durchsuchen", "", "ide-search");
        private final Label     empty    = new Label().variant("muted").testId("ide-empty");
        private final TextArea  prompt   = Forms.area(
                "Was soll gebaut oder geändert werden? (startet einen neuen Thread)", "", 3, "ide-ai-prompt");
        private final Button    send     = Button.of("send", "Senden")
                .variant("primary").testId("ide-ai-send");
        private final Button    codeToggle  = Button.of("code", "Quellcode")
                .variant("text").testId("ide-code-toggle");
        /**
         * Outer horizontal split: side and main at first, with the code split added as a third
         * panel only while codeShown is true.
         */
        private final SplitPane layout;
        private final SplitPane code;
        /**
         * Whether the code split is currently in the layout; save() refuses to write while this is
         * false, so editor text is only persisted while the editor is visible.
         */
        private boolean codeShown;
        /**
         * Name of the open project, or null; file is a path inside it, reset to null on every
         * project switch and then chosen by reloadEditor.
         */
        private String  project;
        private String  file;
        /** Suchwort aus dem Filterfeld – Threads ohne Treffer bleiben ausgeblendet, nicht gelöscht. */
        private String  filter = "";
        /** Zeigt die Liste abgelegte Threads statt der laufenden? */
        private boolean showArchive;
        private final Button archiveToggle = Button.of("archive", "Archiv")
                .variant("text").testId("ide-archive-toggle");
        /** Die im Projektbaum ein- oder ausgeklappt umgedrehten Ordner. */
        private final Set<String> toggled = new HashSet<>();
        /**
         * Detaches the log listener of the process most recently started here. It starts as a
         * no-op so the first replacement in start() and a dispose without any run are harmless; it
         * is volatile because start() runs on worker threads.
         */
        private volatile Runnable unlisten = () -> {};
        /**
         * Pid of the process most recently started from this window, or null; written by start()
         * on a worker and read by stop() on the UI session.
         */
        private volatile Integer  runningPid;

        /**
         * Created once at construction and registered with the threads service in the constructor;
         * its methods read workspace and output only when the agent calls them, after the
         * constructor has set both.
         */
        private final DevAgent.Host host = host();

        /**
         * Order matters: widgets and handlers first, then the host and change registrations, then
         * the window, and only then the initial content, because openProject ends in
         * describeCurrent, which sets the window title.
         */
        Ide(AppContext context) {
            this.context = context;
            this.kernel  = context.kernel();
            this.workspace = kernel.require(Workspace.class);
            this.system    = new SystemProjects(kernel, workspace);
            this.threads   = kernel.require(AgentThreads.class);
            this.ai        = kernel.require(AiAssistant.class);
            this.output = new Console(context.session()).readOnly(true).testId("ide-output");

            // Row ids carry the prefixes p:, d:, f: or e: that refreshTree builds; select()
            // dispatches on them.
            tree.onSelect(event -> select(event.value()));
            // The editor's own save command announces the save in the console, unlike the silent
            // saves before project or file switches.
            editor.onSave(event -> save(true));

            Button newProject   = button("add", "Projekt", "ide-new-project",
                    () -> context.shell().open(newProjectDialog()));
            Button run          = button("play", "Ausführen", "ide-run", this::run).iconOnly();
            Button stop         = button("stop", "Stoppen", "ide-stop", this::stop).iconOnly();
            Button install      = button("download", "Installieren", "ide-install", this::install)
                    .tooltip("Ins System übernehmen");
            Button test         = button("check", "Testen", "ide-test", this::test).iconOnly();
            Button importSystem = button("account-tree", "Systemquellen", "ide-system-import", this::importSystem)
                    .tooltip("Die Quellen des Systems als Projekte importieren");
            Button restartModule = button("restart", "Modul neu starten", "ide-module-restart",
                    () -> systemAction("restart"));
            Button resetModule   = button("history", "Mitgeliefert", "ide-module-reset",
                    () -> systemAction("reset")).tooltip("Die mitgelieferte Fassung des Moduls wiederherstellen");

            send.onClick(event -> send());
            // The toggle flips the panel; showCode ignores a request that matches the current
            // state.
            codeToggle.onClick(event -> showCode(!codeShown));

            // Live beim Tippen durchsuchen (entprellt) UND bei Enter – manche Oberflächen melden nur
            // den fertigen Suchbegriff, andere jeden Anschlag; alles ist idempotent.
            search.onInput(event -> applyFilter(event.value()), 200);
            search.onSubmit(event -> applyFilter(event.value()));
            search.onChange(event -> applyFilter(event.value()));
            // Flips only the section; applyFilter re-evaluates every view with the unchanged
            // search word and, through describeEmpty, updates this button's label and icon.
            archiveToggle.onClick(event -> {
                showArchive = !showArchive;
                applyFilter(filter); // blendet aus, was gerade nicht gezeigt wird
            });

            // The dialog writes into the open project, so it only opens once requireProject
            // confirms one is open.
            Button newFile = button("note-add", "Datei", "ide-new-file", () -> {
                if (requireProject()) context.shell().open(newFileDialog());
            });
            Button save    = button("save", "Speichern", "ide-save", () -> save(true));
            Button build   = button("build", "Build", "ide-build", this::build);
            // Git is opened on the current project's folder, so a project must be open.
            Button gitButton = button("history", "Git", "ide-git", () -> { if (requireProject()) openGit(); });

            // ── Linke Spalte: Projektaktionen, Projektbaum, darunter Ausführen/Testen und Modulaktionen.
            Box side = Box.vertical(
                    Toolbar.of(newProject, importSystem),
                    tree,
                    Toolbar.of(run, stop, test).separator().with(install),
                    Toolbar.of(restartModule, resetModule))
                    .gap(6).testId("ide-side");

            // Die verschiebbare Trennlinie bleibt über Neustarts erhalten.
            String kept = "users/" + context.user() + "/ide/layout";

            // ── Konversation und Eingabe – immer sichtbar, der Quellcode ist optional dahinter.
            SplitPane main = SplitPane.vertical(
                    Box.vertical(
                            Box.horizontal(current, aiStatus, archiveToggle).gap(12).align("center")
                                    .testId("ide-head"),
                            status,
                            search,
                            list, empty).gap(8).testId("ide-conversation"),
                    Box.vertical(prompt, Box.horizontal(send, codeToggle).gap(6).align("center")
                            .testId("ide-actions")).gap(6).testId("ide-composer"))
                    .sizes(4, 1).remember(kernel.registry(), kept + "/main").testId("ide-main");

            // ── Der Quellcode als zuschaltbarer Bereich.
            this.code = SplitPane.vertical(
                    Box.vertical(
                            Toolbar.of(newFile, save)
                                    .separator().with(build)
                                    .separator().with(gitButton)
                                    .testId("ide-code-bar"),
                            editor).gap(6).testId("ide-code-editor"),
                    output)
                    .sizes(3, 1).remember(kernel.registry(), kept + "/code").testId("ide-code");

            // Starts with only side and main at 1.5 to 3; the code split is inserted later by
            // showCode.
            this.layout = SplitPane.horizontal(side, main)
                    .sizes(1.5, 3).remember(kernel.registry(), kept + "/outer").testId("ide-layout");

            // Der Agent hängt am Prozess – nicht am Fenster. Dieses Fenster zeigt nur die ggf.
            // bereits laufenden Threads an und ist jederzeit schließbar oder neu öffenbar.
            Runnable withdraw = threads.host(host);
            // Jede Änderung (auch aus einem Hintergrundthread) wird auf der UI-Sitzung angezeigt.
            Runnable unsubscribe = threads.onChange(thread -> context.access(() -> show(thread)));
            // Undoes the three registrations when the window goes away: the change subscription,
            // the current process log listener and the host. Threads keep running and a new window
            // picks them up through threads.list().
            context.onDispose(() -> {
                unsubscribe.run();
                unlisten.run();
                withdraw.run(); // beendet den Agent NICHT
            });

            // Built before any content is filled in, because describeCurrent and therefore
            // openProject set this window's title.
            window = new Window("Entwicklung")
                    .icon("🛠").position(60, 40).size(1180, 740).testId("ide-window")
                    .content(layout);

            // Statusleiste und Threads erst nach aller Verdrahtung füllen.
            aiStatus.text("KI: " + ai.describe());
            // Threads that were already running before the window opened get their views here;
            // later changes arrive through onChange.
            threads.list().forEach(this::show);
            describeEmpty();
            refreshTree();
            List<String> projects = workspace.projects();
            // Opens the first project in workspace order, if there is one; otherwise followProject
            // opens the project an agent first works on.
            if (!projects.isEmpty()) openProject(projects.get(0));
        }

        /** Legt eine neue Aufgabe an. */
        private void send() {
            // A blank or whitespace-only request starts no thread and only shows a hint.
            String request = prompt.value().trim();
            if (request.isEmpty()) {
                context.shell().info("Beschreibe zuerst, was gebaut oder geändert werden soll.");
                return;
            }
            save(false); // Offene Änderung nicht an einen Thread verlieren, der sie braucht.
            prompt.value("");
            // Ein neuer Thread wird gezeigt – also nicht im Archiv-Modus, sonst bliebe er verborgen.
            AgentThreads.Thread thread = threads.start(request);
            // show() creates the view synchronously, so the lookup below finds it unless the
            // thread has already vanished from the registry.
            show(thread);
            ThreadView view = views.get(thread.id());
            if (view != null) {
                // Leaving the archive section re-filters every view so the current section is
                // shown again.
                if (showArchive) {
                    showArchive = false;
                    applyFilter(filter);
                }
                // Forces the new thread visible even when the search word does not match it; the
                // next applyFilter or show() may hide it again.
                view.filtered(false);
            }
        }

        /** Passt der Thread zum gewählten Abschnitt (aktuell/archiviert) und zur Suche. */
        private boolean visible(AgentThreads.Thread thread) {
            // Example: with showArchive false and filter "uhr", an archived thread is hidden, and
            // an active one is shown only if matches("uhr") is true; an empty filter shows the
            // whole section.
            return thread.archived() == showArchive
                    && (filter.isEmpty() || thread.matches(filter));
        }

        /** Zeigt einen Thread an, oder löst seine Ansicht auf, wenn er verschwunden ist. */
        private void show(AgentThreads.Thread thread) {
            // The passed thread can be a stale snapshot, so the registry lookup decides whether it
            // still exists; a deleted thread loses its view and the empty hint is refreshed.
            ThreadView view = views.get(thread.id());
            if (threads.find(thread.id()).isEmpty()) {
                if (view != null) {
                    list.remove(view);
                    views.remove(thread.id());
                    describeEmpty();
                }
                return;
            }
            // The first sighting of a thread builds its view with a reply box and action and
            // detail handlers; created is an effectively final copy for the lambda.
            if (view == null) {
                view = new ThreadView(thread);
                ThreadView created = view;
                view.tail(replyBox(thread.id()));
                view.onAction(event -> act(created, event.value()));
                // Die Einzelheiten werden über die ID des Threads nachgeschlagen.
                String threadId = thread.id();
                // Details are looked up by thread id and call index; a missing record only
                // produces an info message.
                view.onDetails(call -> threads.call(threadId, call).ifPresentOrElse(
                        record -> context.shell().open(callDialog(record, call)),
                        () -> context.shell().info("Zu dieser Nachricht sind keine Einzelheiten gespeichert.")));
                views.put(thread.id(), view);
                list.add(view);
                describeEmpty();
            }
            view.update(thread);
            view.filtered(!visible(thread));
            describeEmpty();
            // Dem Projekt dieses Threads nur folgen, wenn sich Projekt oder Zustand EBEN geändert
            // haben, nie bei jedem Takt.
            String seen = thread.project() + "|" + thread.state();
            // Map.put returns the previous value, so the comparison detects a change. Example: the
            // first call finds null and follows; a repeat with the same "project|state" string
            // does nothing; a change of either part follows again.
            if (!seen.equals(seenOf.put(thread.id(), seen))) followProject(thread);
        }

        /** Führt die vom Header-Menü gewählte Aktion aus. */
        private void act(ThreadView view, String action) {
            // Pause, stop, archive and the rest only change the thread; the resulting change event
            // redraws the view through show(). Unknown actions are ignored.
            String id = view.threadId();
            switch (action) {
                case "pause"    -> threads.pause(id);
                case "resume"   -> threads.resume(id);
                case "stop"     -> threads.stop(id);
                case "delete"   -> threads.delete(id);
                case "archive"  -> threads.archive(id, true);
                case "unarchive" -> threads.archive(id, false);
                case "question" -> threads.find(id).ifPresent(thread ->
                        context.shell().open(questionDialog(thread)));
                case "toggle"   -> {
                    // Expanding is local to the view, so the view is re-rendered right away with
                    // the thread's current data.
                    view.expanded(!view.expanded());
                    threads.find(id).ifPresent(view::update);
                }
                default -> { }
            }
        }

        /**
         * Zeigt, was einen einzelnen Modell-Abruf gekostet hat: Zeiten, Tokens und die beiden
         * Schreiben im Rohformat (der Agent sendet das Gespräch erneut – die Tokenzahlen erklären
         * sich damit von selbst).
         */
        private Dialog callDialog(AiAssistant.Call call, int index) {
            // A new SimpleDateFormat per dialog; that class keeps mutable state and is not meant
            // to be shared across threads.
            SimpleDateFormat time = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            // When the call is flagged as estimated, the note explains that the counts were
            // derived from character length.
            String tokens = call.promptTokens() + " gesendet · " + call.completionTokens()
                    + " empfangen · " + call.totalTokens() + " gesamt"
                    + (call.estimated() ? " (geschätzt: Zeichen / 3,5 – die KI meldet keine)" : "");
            // The index is zero-based and displayed as index + 1. A status of 0 is shown as a
            // dash, a negative firstMillis drops the first-response part, and durations use German
            // decimals: durationMillis 2500 gives "2,5 s".
            String overview = "Aufruf " + (index + 1) + " · "
                    + (call.model().isEmpty() ? "Modell unbekannt" : call.model())
                    + (call.provider().isEmpty() ? "" : " über " + call.provider())
                    + " · HTTP " + (call.status() == 0 ? "–" : call.status())
                    + "\nGestartet " + time.format(new Date(call.started()))
                    + " · Dauer " + String.format(Locale.GERMAN, "%.1f s", call.durationMillis() / 1000.0)
                    + (call.firstMillis() < 0 ? ""
                            : " · erste Antwort nach "
                                    + String.format(Locale.GERMAN, "%.1f s", call.firstMillis() / 1000.0))
                    + "\nTokens: " + tokens
                    + (call.url().isEmpty() ? "" : "\n" + call.url())
                    + (call.error().isEmpty() ? "" : "\nFehler: " + call.error());
            // Der gesendete Inhalt: erst die übrigen Felder, dann die Nachrichten des Verlaufs einzeln.
            StringBuilder sent = new StringBuilder();
            try {
                // Top-level keys other than messages are printed as key: value lines; each message
                // is then printed with a running number, its role and its content length.
                Map<String, Object> request = Json.parseObject(call.request());
                request.forEach((key, value) -> {
                    if (key.equals("messages")) return;
                    sent.append(key).append(": ").append(value).append('\n');
                });
                if (request.get("messages") instanceof List<?> messages) {
                    int n = 1;
                    for (Object item : messages) {
                        // Entries that are not maps are skipped without using up a number.
                        if (!(item instanceof Map<?, ?> message)) continue;
                        String content = String.valueOf(message.get("content"));
                        sent.append("\n───── ").append(n++).append(". ")
                                .append(message.get("role")).append(" (").append(content.length())
                                .append(" Zeichen) ─────\n").append(content).append('\n');
                    }
                }
            } catch (RuntimeException ignored) {
                // Any runtime failure while parsing or formatting appends the raw request text
                // instead.
                sent.append(call.request()); // lieber ungeformt als gar nichts
            }
            // Welche Aktionen die KI in ihrer Antwort gewählt hat.
            List<String> actions = new ArrayList<>();
            // Matches only the listed tag names, at a word boundary; group 2 holds the attributes
            // up to the closing bracket. Slashes are dropped, so "<build/>" becomes "<build>" and
            // "<run x="1" />" becomes "<run x="1">".
            Matcher matcher = Pattern
                    .compile("<(project|write|read|search|skill|test|build|run|stop|install|ask|done)\\b([^>]*)>")
                    .matcher(call.response());
            while (matcher.find()) {
                String attributes = matcher.group(2).replace("/", "").trim();
                actions.add("<" + matcher.group(1) + (attributes.isEmpty() ? "" : " " + attributes) + ">");
            }
            Dialog dialog = new Dialog("Details der Nachricht").size(980, 760).testId("ide-call-dialog");
            Button close = new Button("Schließen").variant("primary").testId("ide-call-close");
            close.onClick(event -> dialog.close());
            // Closing through the window frame takes the same path as the close button.
            dialog.onClose(event -> dialog.close());
            // Erst die Header, dann der Inhalt – und erst der gesendete, dann der empfangene Text.
            TextArea request = new TextArea().value(sent.toString()).rows(14).testId("ide-call-request");
            TextArea response = new TextArea().value(call.response()).rows(10).testId("ide-call-response");
            return dialog.content(Box.vertical(
                            new Label(overview).testId("ide-call-overview"),
                            new Label("Tool-Aufrufe (Aktionen in der Antwort)").variant("strong"),
                            new Label(actions.isEmpty()
                                            ? "keine – nur Text" : String.join("   ", actions))
                                    .testId("ide-call-tools"),
                            new Label("Gesendet – Header").variant("strong"),
                            new Label(headers(call.requestHeaders())).testId("ide-call-request-headers"),
                            new Label("Gesendet – Inhalt").variant("strong"), request,
                            new Label("Empfangen – Header").variant("strong"),
                            new Label(headers(call.responseHeaders())).testId("ide-call-response-headers"),
                            new Label("Empfangen – Text").variant("strong"), response)
                    .gap(6))
                    .actions(close);
        }

        /** Kopfzeilen kompakt in einer Zeile. */
        private static String headers(Map<String, String> headers) {
            // An empty map becomes a dash; otherwise the entries follow the map's iteration order,
            // for example "a: 1  ·  b: 2".
            if (headers.isEmpty()) return "–";
            List<String> lines = new ArrayList<>();
            headers.forEach((name, value) -> lines.add(name + ": " + value));
            return String.join("  ·  ", lines);
        }

        /** Eingabezeile zum Nachhaken, haengt unter jedem Thread. */
        private Box replyBox(String id) {
            // Each thread gets its own field. The field is cleared before the reply goes out, so a
            // second submit of the same text finds it empty and sends nothing.
            TextField reply = Forms.bound(new TextField()
                    .placeholder("Antworten oder weiterführen …").testId("ide-thread-reply"));
            Button go = Button.of("send", "Senden").variant("tonal").testId("ide-thread-reply-send");
            Runnable answer = () -> {
                String text = reply.value().trim();
                if (text.isEmpty()) return;
                reply.value("");
                threads.reply(id, text);
            };
            // Takes the submitted value into the field before answer reads it.
            reply.onSubmit(event -> { reply.value(event.value()); answer.run(); });
            go.onClick(event -> answer.run());
            return Box.horizontal(reply, go).gap(6).align("center").testId("ide-thread-reply-row");
        }

        /**
         * Fragt die offenen Fragen des Agenten ab – ein Feld pro Frage, die Vorschlaege als Auswahl.
         */
        private Dialog questionDialog(AgentThreads.Thread thread) {
            // answers and own are index-aligned with questions: answers starts at "" for each
            // question and is overwritten when a radio is chosen, own holds the free-text field of
            // each question.
            List<AgentQuestions.Question> questions = AgentQuestions.parse(thread.question());
            Dialog dialog = new Dialog("Der Agent fragt").size(560, 0).testId("ide-question-dialog");

            List<String> answers = new ArrayList<>();   // Auswahl je Frage
            List<TextField> own = new ArrayList<>();    // eigene Antwort je Frage
            Box form = Box.vertical().gap(14);
            for (int i = 0; i < questions.size(); i++) {
                AgentQuestions.Question question = questions.get(i);
                // Effectively final copy of i for the radio handlers.
                int index = i;
                answers.add("");
                Box block = Box.vertical(new Label(question.text()).variant("strong")).gap(6)
                        .testId("ide-question-" + i);
                // Ohne Vorschlag ist das Feld die einzige Antwort und die Auswahl entfaellt.
                for (int o = 0; o < question.options().size(); o++) {
                    String option = question.options().get(o);
                    // The group name includes the thread id and question index, so radios of
                    // different questions or dialogs do not deselect each other.
                    Radio radio = new Radio(option).group("q-" + thread.id() + "-" + i).value(option)
                            .testId("ide-question-" + i + "-option-" + o);
                    radio.onChange(event -> answers.set(index, option));
                    block.add(radio);
                }
                TextField field = Forms.bound(new TextField()
                        .placeholder(question.options().isEmpty() ? "Deine Antwort" : "oder eine eigene Antwort")
                        .testId("ide-question-" + i + "-own"));
                own.add(field);
                block.add(field);
                form.add(block);
            }
            Button answer = Button.of("send", "Antworten").variant("primary").testId("ide-question-send");
            Button cancel = new Button("Später").variant("text");
            cancel.onClick(event -> dialog.close());
            dialog.onClose(event -> dialog.close());
            // Builds one answer per question in order: the free text if any, else the chosen
            // option, else "". The dialog closes before the reply is sent to the thread.
            answer.onClick(event -> {
                List<String> given = new ArrayList<>();
                for (int i = 0; i < questions.size(); i++) {
                    String written = own.get(i).value().trim();
                    // Eine eigene Antwort geht der Auswahl vor.
                    given.add(written.isEmpty() ? answers.get(i) : written);
                }
                dialog.close();
                threads.reply(thread.id(), AgentQuestions.answer(questions, given));
            });
            return dialog.content(Box.vertical(new Label(thread.title()).variant("muted"), form).gap(10))
                    .actions(cancel, answer);
        }

        /** Übernimmt ein neues Suchwort und blendet Threads ohne Treffer aus. */
        private void applyFilter(String value) {
            // Null becomes "" and whitespace is trimmed, so "  " clears the filter. Only threads
            // that already have a view are updated; the others get their visibility when show()
            // creates the view.
            filter = value == null ? "" : value.trim();
            for (AgentThreads.Thread thread : threads.list()) {
                ThreadView view = views.get(thread.id());
                if (view != null) view.filtered(!visible(thread));
            }
            describeEmpty();
        }

        /** Schreibt je nach Abschnitt und Treffermenge einen passenden Hinweis. */
        private void describeEmpty() {
            // Both counts are recomputed from threads.list() on every call. Example: three
            // archived threads label the toggle "Archiv (3)"; in archive mode it reads "Aktuelle
            // Threads".
            long visible = threads.list().stream().filter(this::visible).count();
            long archived = threads.list().stream().filter(AgentThreads.Thread::archived).count();
            archiveToggle.text(showArchive ? "Aktuelle Threads"
                    : "Archiv" + (archived > 0 ? " (" + archived + ")" : ""));
            archiveToggle.icon(showArchive ? "arrow-back" : "archive");
            if (showArchive) {
                empty.text(visible > 0 ? ""
                        : archived == 0
                                ? "Das Archiv ist leer – fertige Threads lassen sich mit 🗄 archivieren."
                                : "Kein archivierter Thread passt zu „" + filter + "“.");
                return;
            }
            // The introduction appears when there are no views or every thread is archived;
            // otherwise the hint appears only when the filter leaves nothing visible, and the text
            // is empty when something is shown.
            empty.text(!views.isEmpty() && !threads.list().stream().allMatch(AgentThreads.Thread::archived)
                    ? (visible == 0 ? "Kein Thread passt zu „" + filter + "“." : "")
                    : "Schreib unten einfach, was du haben oder ändern möchtest – zum Beispiel "
                            + "„Ein Fenster mit einer Stoppuhr mit Start, Stopp und Rundenzeiten“. "
                            + "Der Agent findet selbst heraus, in welches Projekt das gehört (oder legt eines "
                            + "an), schreibt den Code, baut ihn, behebt Fehler und startet das Ergebnis. "
                            + "Jede Nachricht wird ein eigener Thread; mehrere laufen nebeneinander.");
        }

        /**
         * Hält die Entwicklungsseite auf dem Projekt, an dem der Agent gerade arbeitet.
         * Ohne das bliebe sie stehen, wenn der Agent ein neues Projekt anlegt oder ein anderes
         * bearbeitet – man sähe Dateien entstehen, aber nicht, wohin.
         */
        private void followProject(AgentThreads.Thread thread) {
            // Names that are null or not in the workspace are ignored. With no open project the
            // thread's project is opened. For the open project the tree is refreshed, and the
            // editor too while hidden. For another project only an inactive thread refreshes the
            // tree, so the view never jumps away from the open project.
            String name = thread.project();
            if (name == null || !workspace.exists(name)) return;
            if (project == null) {
                openProject(name);
            } else if (name.equals(project)) {
                refreshTree();
                if (!codeShown) reloadEditor(); // bei geöffnetem Editor nie unter der Hand neu laden
            } else if (!thread.state().active()) {
                refreshTree(); // an einem anderen Projekt – nur mitschreiben, nicht wegspringen
            }
        }

        /** Schreibt eine Meldung in Konsole und Statuszeile und meldet sie zusätzlich über die Shell. */
        private void record(String role, String text) {
            // Any role other than "fail" counts as success. The same text goes to the console, the
            // status line and a shell notification; callers invoke this on the UI session.
            output.print((role.equals("fail") ? "✗ " : "✓ ") + text);
            status.text((role.equals("fail") ? "✗ " : "✓ ") + text);
            if (role.equals("fail")) context.shell().error(text);
            else context.shell().success(text);
        }

        // ============================================================
        // Bedienung
        // ============================================================

        /** Die Brücke, über die der Agent ausführen, stoppen und installieren darf – ohne die UI zu kennen. */
        private DevAgent.Host host() {
            // Called by the agent, not through the buttons. run blocks in start(), which may wait
            // up to 1.5 s for a process or 10 s for a window. stop ignores the name and stops
            // whatever this window started last. install installs SERVICE projects as services.
            return new DevAgent.Host() {
                @Override public String run(String name) throws Exception {
                    return Ide.this.start(name);
                }
                @Override public void stop(String name) {
                    Ide.this.stopQuietly();
                }
                @Override public void install(String name) throws Exception {
                    workspace.install(name, workspace.type(name) == Workspace.Type.SERVICE,
                                      Ide.this.output::print);
                }
            };
        }

        /**
         * Lists every project with a type icon and a ✔ when installed; only the open project is
         * expanded into folder and file rows.
         */
        private void refreshTree() {
            List<DataTable.Row> rows = new ArrayList<>();
            for (String name : workspace.projects()) {
                String marker = workspace.isInstalled(name) ? " ✔" : "";
                String kind = switch (workspace.type(name)) {
                    case APP     -> "🪟 ";
                    case MODULE  -> "🧩 ";
                    case CORE    -> "🧬 ";
                    default      -> "⚙ ";
                };
                rows.add(DataTable.Row.of("p:" + name, kind + name + marker).style("strong"));
                if (name.equals(project)) {
                    try {
                        List<String> files = workspace.files(name);
                        // Kleine Projekte offen, große zugeklappt – und wer einmal eine Seite gedreht
                        // hat, behält sie. Maßgeblich ist, ob der Ordner in `toggled` steht.
                        boolean openByDefault = files.size() <= 40;
                        Predicate<String> open = path -> toggled.contains(name + "/" + path) != openByDefault;
                        for (ProjectTree.Node node : ProjectTree.of(files, open)) {
                            if (node.folder()) {
                                // The folder icon is chosen by the same predicate that ProjectTree
                                // used; indentation is 1 + depth under the project row.
                                rows.add(DataTable.Row.of("d:" + name + "/" + node.path(),
                                        (open.test(node.path()) ? "📂 " : "📁 ") + node.label())
                                        .indent(1 + node.depth()));
                            } else {
                                rows.add(DataTable.Row.of("f:" + name + "/" + node.path(),
                                        "📄 " + node.label())
                                        .indent(1 + node.depth()));
                            }
                        }
                    } catch (IOException e) {
                        // A failure to list the files becomes a red row under the project instead
                        // of aborting the refresh.
                        rows.add(DataTable.Row.of("e:" + name, "⚠ " + e.getMessage())
                                .indent(1).style("danger"));
                    }
                }
            }
            tree.rows(rows);
            if (project != null) {
                // The file row is selected only while the editor is visible; otherwise the project
                // row is selected.
                tree.selected(file != null && codeShown ? "f:" + project + "/" + file : "p:" + project);
            }
        }

        private void select(String id) {
            // Selecting the project that is already open does nothing, so the editor is not
            // reloaded.
            if (id.startsWith("p:")) {
                String name = id.substring(2);
                if (!name.equals(project)) openProject(name);
            } else if (id.startsWith("d:")) {
                // Ein Ordner klappt nur auf – er ist kein Projektwechsel und öffnet keinen Editor.
                String key = id.substring(2);
                // Flips the folder's membership in toggled; refreshTree resets the selection, so
                // the folder row is selected again afterwards.
                if (!toggled.remove(key)) toggled.add(key);
                refreshTree();
                tree.selected(id);
            } else if (id.startsWith("f:")) {
                // The id is "f:project/path"; everything after the first slash is the path in the
                // open project, because file rows exist only for that project.
                String rest = id.substring(2);
                int slash = rest.indexOf('/');
                openFile(rest.substring(slash + 1));
                showCode(true); // Ein geöffneter Editor ist sonst unsichtbar.
            }
        }

        private void openProject(String name) {
            // The pending edit is saved while project and file still name the old file; file is
            // reset so that reloadEditor picks a default file for the new project.
            save(false);
            project = name;
            file = null;
            describeCurrent();
            refreshTree();
            reloadEditor();
        }

        /** Der Schriftzug im Kopf – er sagt, welches Projekt offen ist und welcher Art es ist. */
        private void describeCurrent() {
            // Also sets the window title, so the window must exist before the first call.
            current.text(project == null ? "Kein Projekt geöffnet" : project + " · " + switch (workspace.type(project)) {
                case APP     -> "Programm mit Fenster";
                case MODULE  -> "Modul des Systems";
                case CORE    -> "Kern des Systems";
                default      -> "Dienst";
            });
            window.title(project == null ? "Entwicklung" : "Entwicklung – " + project);
        }

        /**
         * The file is kept if it still exists; otherwise the choice is the project's class name
         * plus ".java", else the first .java file, else the first file, else none, which leaves
         * the editor empty.
         */
        private void reloadEditor() {
            if (project == null) {
                editor.value("");
                return;
            }
            try {
                List<String> files = workspace.files(project);
                if (file == null || !files.contains(file)) {
                    String main = Workspace.className(project) + ".java";
                    file = files.contains(main) ? main
                            : files.stream().filter(f -> f.endsWith(".java")).findFirst()
                                   .orElse(files.isEmpty() ? null : files.get(0));
                }
                editor.value(file == null ? "" : workspace.read(project, file));
                // Error markers belong to the previous content and are cleared on every reload.
                editor.errorLines("");
            } catch (IOException | RuntimeException e) {
                // A read failure leaves no file selected and an empty editor, so a later save has
                // nothing to write.
                file = null;
                editor.value("");
                context.shell().error("Lesen fehlgeschlagen: " + e.getMessage());
            }
        }

        private void openFile(String file) {
            // Saves the old file before switching; save() does nothing while the editor is hidden.
            save(false);
            this.file = file;
            reloadEditor();
        }

        /** Blendet den Quellcodebereich ein oder aus, ohne die Konversation zu verlieren. */
        private void showCode(boolean show) {
            // Hiding saves first, because save() refuses once codeShown is false. Showing adds the
            // split with weight 2.5 and reloads from disk; hiding removes panel index 2, the third
            // panel. refreshTree then moves the selection between the project and file rows.
            if (show == codeShown) return;
            if (!show) save(false);
            codeShown = show;
            if (show) {
                layout.addPanel(code, 2.5);
                reloadEditor();
            } else {
                layout.removePanel(code, 2);
            }
            codeToggle.text(show ? "Quellcode ausblenden" : "Quellcode");
            codeToggle.selected(show);
            refreshTree();
        }

        /**
         * Returns false when nothing is open or the editor is hidden. It writes only when the
         * editor text differs from the file on disk, and it returns true even when nothing had to
         * be written.
         */
        private boolean save(boolean announce) {
            if (project == null || file == null || !codeShown) return false;
            try {
                if (!workspace.read(project, file).equals(editor.value())) {
                    workspace.write(project, file, editor.value());
                    if (announce) output.print("Gespeichert: " + project + "/" + file);
                }
                return true;
            } catch (IOException | RuntimeException e) {
                // Read or write failures are reported and the editor keeps its text.
                context.shell().error("Speichern fehlgeschlagen: " + e.getMessage());
                return false;
            }
        }

        // ============================================================
        // Aktionen
        // ============================================================

        private void build() {
            // The project name is captured before the background job, so switching projects
            // meanwhile does not change the build target; the result is shown on the UI session.
            if (!requireProject()) return;
            save(false);
            String name = project;
            output.print("── Build " + name + " ──");
            background(() -> {
                JavaBuilder.Result result = workspace.build(name);
                context.access(() -> showBuild(result));
            });
        }

        private void showBuild(JavaBuilder.Result result) {
            result.problems().forEach(p -> output.print(p.toString()));
            output.print(result.success()
                    ? "✔ Build erfolgreich (" + result.millis() + " ms)"
                    : "✖ Build fehlgeschlagen: " + result.errors() + " Fehler");
            Set<String> lines = new LinkedHashSet<>();
            for (JavaBuilder.Problem problem : result.problems()) {
                if (problem.kind().equals("Fehler") && problem.file().equals(file)) {
                    lines.add(Long.toString(problem.line()));
                }
            }
            editor.errorLines(String.join(",", lines));
        }

        /**
         * start() runs on a worker; success or failure is recorded as "step" or "fail". When the
         * exception has no message, the exception itself is used.
         */
        private void run() {
            if (!requireProject()) return;
            save(false);
            String name = project;
            output.print("── Ausführen " + name + " ──");
            background(() -> {
                String summary;
                boolean ok;
                try {
                    summary = "▶ " + name + " gestartet. " + start(name);
                    ok = true;
                } catch (Exception e) {
                    summary = "Start von " + name + " fehlgeschlagen: "
                            + (e.getMessage() == null ? e : e.getMessage());
                    ok = false;
                }
                String text = summary;
                boolean good = ok;
                context.access(() -> record(good ? "step" : "fail", text));
            });
        }

        /** Startet ein Projekt und liefert eine Beschreibung – auch für den Agenten. */
        private String start(String name) throws Exception {
            // System projects are installed into the running system instead of being started, so
            // the previous process keeps running in that case.
            if (system.isSystem(name)) {
                // Systemprojekte werden ins System übernommen statt als eigener Prozess gestartet.
                return system.install(name, output::print);
            }
            // Any process started earlier from this window is stopped first, so at most one runs
            // per window.
            stopQuietly();
            Workspace.Loaded loaded = workspace.run(name, context.user(), output::print);
            if (loaded.instance() instanceof OsApp app) {
                // Ein Fenster öffnet sich NUR auf der UI-Sitzung – von einem Hintergrundthread aus
                // entstünde es ohne Sitzung und bliebe für den Benutzer unsichtbar. Deshalb wird
                // übergeben und das Ergebnis abgewartet, bis das Fenster wirklich da ist.
                CompletableFuture<String> opened = new CompletableFuture<>();
                // The launch is handed to the UI session and this worker waits on the future.
                context.access(() -> {
                    try {
                        context.launcher().launch(app);
                        opened.complete("Das Fenster „" + app.title() + "“ wurde geöffnet.");
                    } catch (RuntimeException e) {
                        opened.completeExceptionally(e);
                    }
                });
                try {
                    // After 10 seconds a TimeoutException escapes to the caller and counts as a
                    // failed start; a launch failure arrives as an ExecutionException.
                    return opened.get(10, TimeUnit.SECONDS);
                } catch (ExecutionException e) {
                    throw new IllegalStateException("Das Fenster ließ sich nicht öffnen: "
                            + (e.getCause().getMessage() == null ? e.getCause() : e.getCause().getMessage()));
                }
            }
            SynProcess process = kernel.processes().find(name).orElse(null);
            if (process == null) return "Es läuft kein Prozess – das Programm ist weder Dienst noch Fenster.";
            runningPid = process.pid();
            output.print("Protokoll von Prozess " + process.pid() + ":");
            process.log().lines().forEach(output::print);
            // Prints the existing log, then live lines tagged with the pid.
            Runnable stopListening = process.log().listen(line -> output.print("[" + process.pid() + "] " + line));
            // Detaches the previous process's listener before the new one is stored, so old output
            // stops.
            unlisten.run();
            unlisten = stopListening;
            // On exit the listener is removed and the exit info printed, independent of unlisten.
            kernel.processes().context(process.pid()).ifPresent(ctx -> ctx.onExit(() -> {
                stopListening.run();
                output.print("Prozess " + process.pid() + " beendet: "
                        + kernel.processes().get(process.pid()).map(SynProcess::exitInfo).orElse(""));
            }));

            // Kurz gucken, ob die App sofort stirbt – der Agent soll das erfahren, nicht raten.
            Thread.sleep(1_500);
            // Only the last 15 log lines go into the summary: 40 lines give subList(25, 40), 5
            // lines give all five.
            List<String> lines = process.log().lines();
            String log = String.join("\n", lines.subList(Math.max(0, lines.size() - 15), lines.size()));
            boolean alive = kernel.processes().get(process.pid()).map(p -> p.state().alive()).orElse(false);
            return (alive ? "Läuft als Prozess " + process.pid() + "."
                          : "Der Prozess " + process.pid() + " hat sich gleich wieder beendet: "
                                  + kernel.processes().get(process.pid()).map(SynProcess::exitInfo).orElse(""))
                   + (log.isBlank() ? "" : "\nProtokoll:\n" + log);
        }

        private void test() {
            if (!requireProject()) return;
            save(false);
            String name = project;
            output.print("── Tests " + name + " ──");
            background(() -> {
                TestRunner.Report report = new TestRunner(workspace, kernel).run(name);
                report.details().lines().forEach(output::print);
                // && binds tighter than ||: a report is fine when good, or when it has no results
                // and no problem, so a project without tests counts as success.
                boolean ok = report.good() || report.results().isEmpty() && report.problem() == null;
                context.access(() -> record(ok ? "step" : "fail", report.summary()));
            });
        }

        private void stop() {
            // With no pid, or when kill reports failure, the user gets an info message; the pid is
            // cleared in both cases.
            if (runningPid == null || !kernel.processes().kill(runningPid)) {
                context.shell().info("Es läuft kein Prozess aus diesem Projekt.");
            }
            runningPid = null;
        }

        private void stopQuietly() {
            // Copies the volatile field once, so the null check and the kill use the same pid.
            Integer pid = runningPid;
            if (pid != null) {
                kernel.processes().kill(pid);
                runningPid = null;
            }
        }

        private void install() {
            if (!requireProject()) return;
            save(false);
            String name = project;
            // System projects are loaded into the running system; any other project is installed
            // through the workspace, with SERVICE projects installed as services.
            if (system.isSystem(name)) {
                output.print("── Laden " + name + " ──");
                background(() -> {
                    String result = system.install(name, output::print);
                    context.access(() -> record("step", "📦 " + result));
                });
                return;
            }
            output.print("── Installieren " + name + " ──");
            background(() -> {
                workspace.install(name, workspace.type(name) == Workspace.Type.SERVICE, output::print);
                context.access(() -> {
                    // The tree is refreshed so the new ✔ marker appears.
                    refreshTree();
                    record("step", "📦 " + name + " ist installiert");
                    context.shell().success(name + " ist installiert.");
                });
            });
        }

        /** Legt für jedes Modul des Systems ein Projekt mit dessen Quellen an. */
        private void importSystem() {
            output.print("── Systemquellen übernehmen ──");
            background(() -> {
                // An empty result means every module already had a project, and the message says
                // so.
                List<String> created = system.importAll(output::print);
                context.access(() -> {
                    refreshTree();
                    record("step", created.isEmpty()
                            ? "Die Systemquellen sind schon übernommen."
                            : created.size() + " Projekte mit den Quellen des Systems angelegt: "
                              + "jedes Modul eines, dazu os-kern für den Kern.");
                });
            });
        }

        /** Startet das offene Systemprojekt neu oder stellt seine mitgelieferte Fassung wieder her. */
        private void systemAction(String action) {
            // Only system projects qualify; "restart" restarts the module, any other action string
            // resets it.
            if (project == null || !system.isSystem(project)) {
                context.shell().info("Das geht nur mit einem Projekt aus den Systemquellen.");
                return;
            }
            String name = project;
            background(() -> {
                String result = action.equals("restart") ? system.restart(name) : system.reset(name);
                context.access(() -> record("step", result));
            });
        }

        // ============================================================
        // Dialoge und Kleinteile
        // ============================================================

        private Dialog newProjectDialog() {
            // The type select starts at "app"; any other value creates a SERVICE project. Errors
            // from create are shown and the dialog stays open for another try.
            Dialog dialog = new Dialog("Neues Projekt").size(440, 0).testId("ide-project-dialog");
            TextField name = Forms.field("Name (z. B. wetter-dienst)", "", "ide-project-name");
            Select type = Forms.select("Art", "app", "ide-project-type",
                    new Select.Entry("app", "Programm mit Fenster"),
                    new Select.Entry("service", "Dienst (Hintergrundprozess)"));
            Button create = new Button("Anlegen").variant("primary").testId("ide-project-create");
            Button cancel = new Button("Abbrechen");
            cancel.onClick(event -> dialog.close());
            dialog.onClose(event -> dialog.close());
            create.onClick(event -> {
                try {
                    String projectName = name.value().trim();
                    workspace.create(projectName,
                            "app".equals(type.value()) ? Workspace.Type.APP : Workspace.Type.SERVICE);
                    dialog.close();
                    openProject(projectName);
                } catch (Exception e) {
                    context.shell().error(e.getMessage());
                }
            });
            return dialog.content(Box.vertical(new Label(
                            "Ein leeres Projekt von Hand. Einfacher: dem Agenten sagen, was gebaut "
                                    + "werden soll – er legt das Projekt selbst an.").variant("muted"),
                            name, type).gap(10))
                    .actions(cancel, create);
        }

        private Dialog newFileDialog() {
            Dialog dialog = new Dialog("Neue Datei in " + project).size(420, 0)
                    .testId("ide-file-dialog");
            TextField name = Forms.field("Dateiname (z. B. Helfer.java)", "", "ide-file-name");
            Button create = new Button("Anlegen").variant("primary").testId("ide-file-create");
            Button cancel = new Button("Abbrechen");
            cancel.onClick(event -> dialog.close());
            dialog.onClose(event -> dialog.close());
            create.onClick(event -> {
                String fileName = name.value().trim();
                // Letters, digits, underscore, dot, slash and hyphen only; anything else,
                // including an empty name, is rejected.
                if (!fileName.matches("[A-Za-z0-9_./-]+")) {
                    context.shell().warn("Ungültiger Dateiname.");
                    return;
                }
                try {
                    // Directories and the .java suffix are stripped: "util/Helfer.java" gives
                    // "Helfer" and the content "public class Helfer {\n}\n"; other file names
                    // start empty.
                    String className = fileName.replaceAll(".*/", "").replaceAll("\\.java$", "");
                    String content = fileName.endsWith(".java")
                            ? "public class " + className + " {\n}\n" : "";
                    workspace.write(project, fileName, content);
                    dialog.close();
                    // The written name is opened in the form that Workspace.logical returns for
                    // it.
                    openFile(Workspace.logical(fileName));
                    refreshTree();
                } catch (Exception e) {
                    context.shell().error(e.getMessage());
                }
            });
            return dialog.content(name).actions(cancel, create);
        }

        /**
         * Öffnet Git mit dem offenen Projekt. Git ist ein Modul – fehlt es, wird das angekündigt,
         * nicht stillschweigend nachgeladen.
         */
        private void openGit() {
            // Git must be a registered app; otherwise the user is told how to install it.
            if (kernel.app("git").isEmpty()) {
                context.shell().info("Git ist ein Modul, das hier nicht installiert ist – im Terminal: "
                        + "module install git");
                return;
            }
            // Die Dateien liegen im Arbeitsbereich – über den virtuellen Dateibaum erreicht Git
            // dieselben Bytes, die der Agent zuletzt geschrieben hat.
            Vfs vfs = context.vfs();
            String projects = "/projekte";
            // Uses the /projekte mount when present, otherwise the workspace folder under
            // /system/Daten.
            String folder = vfs.isMountPoint(projects) ? projects + "/" + project
                    : "/system/Daten/workspace/" + project;
            context.launcher().launch("git", folder);
        }

        private boolean requireProject() {
            if (project == null) {
                context.shell().info("Es ist noch kein Projekt geöffnet – sag dem Agenten, was gebaut werden soll.");
                return false;
            }
            return true;
        }

        /**
         * Text-variant button whose click runs the action and ignores the event.
         */
        private Button button(String icon, String text, String testId, Runnable action) {
            Button button = Button.of(icon, text).variant("text").testId(testId);
            button.onClick(event -> action.run());
            return button;
        }

        /** Führt einen Auftrag auf den Kernel-Arbeitern aus; Fehler landen in der Konsole. */
        private void background(Work work) {
            // Exception subclasses are caught: the message, or the exception text when it has
            // none, goes to the console from the worker and is recorded as "fail" on the UI
            // session.
            kernel.workers().execute(() -> {
                try {
                    work.run();
                } catch (Exception e) {
                    String message = e.getMessage() == null ? e.toString() : e.getMessage();
                    output.print("Fehler: " + message);
                    context.access(() -> record("fail", message));
                }
            });
        }

        /** Ein Auftrag, der werfen darf – anders als {@link Runnable}. */
        @FunctionalInterface
        private interface Work {
            /**
             * Unlike Runnable, this may throw checked exceptions, which background then catches.
             */
            void run() throws Exception;
        }
    }
}
