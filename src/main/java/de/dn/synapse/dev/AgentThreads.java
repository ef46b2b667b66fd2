package de.dn.synapse.dev;

import de.dn.jsd.api.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.IntSupplier;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Verwaltet die Threads des Entwicklungs-Assistenten. Jeder Thread arbeitet einen Auftrag im Hintergrund ab, fragt
 * zurück, wenn er nicht weiterkommt, und meldet sich, wenn er fertig ist.
 *
 * <p>
 * Ein Thread wird im Ordner {@code .threads} des Arbeitsbereichs gespeichert und übersteht so das Beenden und
 * Neustarten der Synapse.
 */
public final class AgentThreads {

    private final static Logger log = LoggerFactory.getLogger(AgentThreads.class);

    /** Zustand eines Threads. Einer, der beim Speichern noch läuft oder pausiert, wird als {@link #STOPPED}
      * gespeichert. */
    public enum State {
        /**
         * ASKING, DONE, STOPPED and FAILED count as inactive, so reply, archive and delete accept
         * a thread that is waiting for an answer.
         */
        RUNNING("läuft"), PAUSED("pausiert"), ASKING("wartet auf Antwort"), DONE("fertig"),
        STOPPED("gestoppt"), FAILED("Fehler");

        public final String label;

        State(final String label) {
            this.label = label;
        }

        /** Läuft oder ist pausiert. */
        public boolean active() {
            // Only RUNNING and PAUSED are active; save writes both as STOPPED because no worker
            // survives a restart.
            return this == RUNNING || this == PAUSED;
        }
    }

    /** Ein Gesagtes oder ein Schritt der Bearbeitung; das landet im Verlauf auf der Platte. {@link #call()} zeigt auf
     * den Aufruf am Modell, zu dem der Eintrag gehört – {@code -1}, wo es keinen gab, etwa bei dem, was der Mensch
     * schrieb. */
    public record Entry(long time, String role, String text, int call) {

        public Entry(final long time, final String role, final String text) {
            // Entries with no model call, such as what the human wrote, use -1; save omits that
            // value and load restores it.
            this(time, role, text, -1);
        }

    }

    /** Ein Modell, das jeden Aufruf samt Antwort an den übergebenen Empfänger meldet. */
    public interface RecordingModel {
        String chat(List<Map<String, String>> messages, Consumer<String> partial,
                final Consumer<AiAssistant.Call> record) throws IOException,
                InterruptedException;
    }

    /** Ein Auftrag mit seinem Verlauf und Zustand. */
    public static final class Thread {

        private final String id;
        private final long created;
        private final String title;
        /**
         * The worker appends while save, matches and the view iterate without a lock, so iteration
         * works on a snapshot instead of failing.
         */
        private final List<Entry> entries = new java.util.concurrent.CopyOnWriteArrayList<>();

        private volatile String project;
        private volatile State state;

        /** Was der Assistent gerade tut. */
        private volatile String activity = "";

        /** Was sich gerade schreibt. */
        private volatile String live = "";

        /** Die Frage, auf die der Thread wartet. */
        private volatile String question = "";

        /** Aussortiert. */
        private volatile boolean archived;

        /** Wie viele Tokens verbraucht. */
        private volatile int contextUsed;
        /** Wie viele Tokens es werden dürfen. */
        private volatile int contextLimit;
        /** Wie viele Aufrufe am Modell bisher aufgezeichnet wurden. */
        private volatile int calls;
        /** Index des zuletzt aufgezeichneten Aufrufs. */
        private volatile int currentCall = -1;

        /** Die laufende Arbeit, damit ein Abbruch sie unterbrechen kann. */
        private volatile Future<?> work;
        /** Daran wartet eine Pause. */
        private final Object pauseLock = new Object();
        /** Angehalten, bis es weitergeht. */
        private volatile boolean paused;
        /** Er soll nicht weitermachen. */
        private boolean stopping;
        /** Hat die Arbeit schon begonnen? Sonst meldet der Abbruch selbst das Ende. */
        private boolean started;

        Thread(final String id, final long created, final String title, final String project, final State state) {
            this.id = id;
            this.created = created;
            this.title = title;
            this.project = project;
            this.state = state;
        }

        public String id() {
            return this.id;
        }

        public long created() {
            return this.created;
        }

        public String title() {
            return this.title;
        }

        public String project() {
            return this.project;
        }

        public State state() {
            return this.state;
        }

        public String activity() {
            return this.activity;
        }

        public String live() {
            return this.live;
        }

        public String question() {
            return this.question;
        }

        public int contextUsed() {
            return this.contextUsed;
        }

        public int contextLimit() {
            return this.contextLimit;
        }

        public boolean archived() {
            return this.archived;
        }

        public List<Entry> entries() {
            // Returns a snapshot, so later appends do not show up in a list the caller is already
            // holding.
            return List.copyOf(this.entries);
        }

        /** Enthält der Titel oder ein Eintrag den Text, ohne Rücksicht auf Groß- und Kleinschreibung? */
        public boolean matches(final String needle) {
            // Locale.ROOT keeps the lowercasing independent of the system language. An empty
            // needle matches every thread.
            final String lower = needle.toLowerCase(Locale.ROOT);
            return this.title.toLowerCase(Locale.ROOT).contains(lower) || this.entries.stream()
                    .anyMatch(e -> e.text().toLowerCase(Locale.ROOT).contains(lower));
        }

    }

    private final Path folder;
    private final Workspace workspace;
    private final RecordingModel model;
    private final ExecutorService workers;

    /** Wieviel ein Gespräch mit dem Modell fassen darf. */
    private volatile IntSupplier contextLimit = () -> 32_768;

    private final Map<String, Thread> threads = new ConcurrentHashMap<>();
    private final List<Consumer<Thread>> listeners = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Womit die Selbstprüfung bauen und starten darf; jedes offene Fenster der Entwicklungsumgebung meldet sich
     * hier an. */
    private final List<DevAgent.Host> hosts = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Web-Werkzeuge für den Assistenten. */
    private volatile WebTools web;

    /** Setzt die Web-Werkzeuge für den Assistenten. */
    public AgentThreads web(final WebTools web) {
        this.web = web;
        return this;
    }

    public AgentThreads(final Workspace workspace, final DevAgent.Model model, final ExecutorService workers) {
        // Jeden Aufruf am Modell aufzeichnen, auch einen fehlgeschlagenen.
        this(workspace, (messages, partial, record) -> {
            // Each call is recorded with its start time, and a failed one also gets its error
            // text. An InterruptedException is not caught here, so a call cut off by stop leaves
            // no record.
            final long started = System.currentTimeMillis();
            try {
                final String answer = model.chat(messages, partial);
                record.accept(AiAssistant.Call.of(messages, answer, started, ""));
                return answer;
            } catch (IOException | RuntimeException e) {
                // String.valueOf turns a missing exception message into the text "null" instead of
                // failing.
                record.accept(AiAssistant.Call.of(messages, "", started, String.valueOf(e.getMessage())));
                throw e;
            }
        }, workers);
    }

    public AgentThreads(final Workspace workspace, final RecordingModel model, final ExecutorService workers) {
        this.folder = workspace.root().resolve(".threads");
        this.workspace = workspace;
        this.model = model;
        this.workers = workers;
        // Loads in the constructor so that list and find see the stored threads from the start.
        load();
    }

    /** Meldet ein offenes Fenster der Entwicklungsumgebung als Wirt. */
    public Runnable host(final DevAgent.Host host) {
        // Call the returned Runnable when the window closes; hostOrNone picks the most recently
        // added host.
        this.hosts.add(host);
        return () -> this.hosts.remove(host);
    }

    /** Wird bei jedem Lauf neu abgefragt; eine Änderung gilt für die Läufe, die danach beginnen. */
    public void contextLimit(final IntSupplier limit) {
        this.contextLimit = limit;
    }

    /** Meldet sich bei jeder Änderung, damit die Ansicht sich nachzieht, während der Assistent arbeitet. */
    public Runnable onChange(final Consumer<Thread> listener) {
        this.listeners.add(listener);
        return () -> this.listeners.remove(listener);
    }

    public List<Thread> list() {
        final List<Thread> all = new ArrayList<>(this.threads.values());
        // Created times are unique for threads started in this process, and the id breaks ties,
        // for example between imported threads.
        all.sort(Comparator.comparingLong(Thread::created).thenComparing(Thread::id));
        return all;
    }

    public Optional<Thread> find(final String id) {
        return Optional.ofNullable(this.threads.get(id));
    }

    /**
     * Raised by load to the highest stored created time, so new threads sort after every loaded
     * one.
     */
    private final AtomicLong lastCreated = new AtomicLong();

    /**
     * Legt einen Thread an und schickt ihn auf die Reise. Gibt ihn zurück, ehe das Modell fertig ist.
     */
    public Thread start(final String request) {
        // Jeder Thread bekommt eine eigene, steigende Zeit.
        final long created = this.lastCreated.updateAndGet(previous -> Math.max(previous + 1, System.currentTimeMillis()));
        // 46_656 is 36³, so the suffix has one to three base-36 digits and is not padded. A
        // created time of 1296 gives the prefix "100".
        final String id = Long.toString(created, 36) + "-" + Integer.toString((int) (Math.random() * 46_656), 36);
        final Thread thread = new Thread(id, created, request.strip(), null, State.RUNNING);
        this.threads.put(id, thread);
        // The request must be the last entry before run is called, because run drops the last
        // entry from the history and passes the request separately.
        add(thread, "user", request.strip());
        run(thread, request.strip());
        return thread;
    }

    /**
     * Schreibt einem Thread zurück, der gerade nicht läuft, und setzt ihn mit dem bisherigen Verlauf fort.
     */
    public void reply(final String id, final String message) {
        final Thread thread = this.threads.get(id);
        // Only an inactive thread takes a reply; a running or paused one would start a second
        // worker on the same thread.
        if (thread == null || thread.state.active()) {
            return;
        }
        add(thread, "user", message.strip());
        // Cleared before run so that saving no longer keeps a question that has been answered.
        thread.question = "";
        run(thread, message.strip());
    }

    /** Hält den Thread an der nächsten Nahtstelle an: Der laufende Schritt geht zu Ende, dann steht der Thread, bis
     * er fortgesetzt wird. */
    public void pause(final String id) {
        final Thread thread = this.threads.get(id);
        if (thread == null || thread.state != State.RUNNING) {
            return;
        }
        // This only sets the flag. The worker stops at its next gate call, and the step in
        // progress finishes first.
        thread.paused = true;
        thread.state = State.PAUSED;
        thread.activity = "pausiert – geht nach dem laufenden Schritt nicht weiter";
        changed(thread);
    }

    /**
     * Lässt einen pausierten Thread weiterlaufen.
     */
    public void resume(final String id) {
        final Thread thread = this.threads.get(id);
        if (thread == null || thread.state != State.PAUSED) {
            return;
        }
        // The flag must change under the lock that the gate waits on, or the notify could be
        // missed and the gate would wait forever.
        synchronized (thread.pauseLock) {
            thread.paused = false;
            thread.pauseLock.notifyAll();
        }
        thread.state = State.RUNNING;
        thread.activity = "geht weiter …";
        changed(thread);
    }

    /** Bricht den Thread ab. Der laufende Schritt wird nicht weiter abgeschickt; was das Modell gerade sagt, wird
     * unterbrochen, nicht abgewartet. */
    public void stop(final String id) {
        final Thread thread = this.threads.get(id);
        if (thread == null || !thread.state.active()) {
            return;
        }
        // Read before stopping is set, so a task submitted earlier can still be cancelled.
        final Future<?> work = thread.work;
        final boolean started;
        // stopping and started are exchanged under the lock the worker uses at its start. Either
        // the worker sees stopping and returns without a word, or started is already true and the
        // worker reports the stop. Never both, never neither.
        synchronized (thread.pauseLock) {
            thread.stopping = true;
            started = thread.started;
            thread.paused = false; // Sonst wartet er ewig in der Pause.
            thread.pauseLock.notifyAll();
        }
        if (work != null) {
            // true interrupts the worker, so a waiting gate or a model call that is being streamed
            // ends with an exception that the worker turns into STOPPED.
            work.cancel(true);
        }
        // Hat die Arbeit noch nicht begonnen, meldet niemand sonst den Abbruch.
        if (!started) {
            // The worker returned before starting and leaves the state alone, so this call alone
            // records the stop, saves and notifies.
            stopped(thread);
            save(thread);
            changed(thread);
        }
    }

    /** Vermerkt den Abbruch im Verlauf und setzt den Zustand auf gestoppt. */
    private void stopped(final Thread thread) {
        // Neither saves nor notifies; the caller does both once the state is final.
        thread.live = "";
        add(thread, "fail", "Gestoppt.");
        thread.state = State.STOPPED;
        thread.activity = "gestoppt";
    }

    public void archive(final String id, final boolean archived) {
        final Thread thread = this.threads.get(id);
        // Laufende Threads werden nicht archiviert.
        if (thread == null || thread.state.active() || thread.archived == archived) {
            return;
        }
        thread.archived = archived;
        save(thread);
        changed(thread);
    }

    /** Löscht nur Threads, die gerade nicht laufen. */
    public void delete(final String id) {
        final Thread thread = this.threads.get(id);
        if (thread == null || thread.state.active()) {
            return;
        }
        // Removed before the listeners are told, so a listener can detect a deletion by find(id)
        // coming back empty.
        this.threads.remove(id);
        try {
            Files.deleteIfExists(this.folder.resolve(id + ".json"));
            Files.deleteIfExists(callsFile(id));
        } catch (IOException e) {
            log.warn("Thread {} could not be deleted", id, e);
        }
        // Den gelöschten Thread noch einmal melden, damit die Ansicht ihn entfernt.
        this.listeners.forEach(l -> l.accept(thread));
    }

    /** Startet einen Turn des Assistenten im Hintergrund. */
    private void run(final Thread thread, final String request) {
        // Reset before the worker is submitted, so that a stop from an earlier run does not end
        // this one at once.
        synchronized (thread.pauseLock) {
            thread.stopping = false; // Den Zustand eines früheren Abbruchs zurücksetzen.
            thread.started = false;
        }
        thread.state = State.RUNNING;
        thread.activity = "denkt nach …";
        changed(thread);
        final List<DevAgent.Past> past = new ArrayList<>();
        final List<Entry> earlier = thread.entries();
        // The last entry is the request just added by start or reply and is passed separately.
        // With no entries, max(0, -1) gives an empty range.
        for (final Entry entry : earlier.subList(0, Math.max(0, earlier.size() - 1))) {
            // Steps, failures and other roles stay out of what the model sees as earlier
            // conversation.
            if (entry.role().equals("user") || entry.role().equals("agent")) {
                past.add(new DevAgent.Past(entry.role(), entry.text()));
            }
        }
        // Each call this run makes is appended to this thread's call file and numbered.
        final DevAgent.Model recorded = (messages, partial) ->
                this.model.chat(messages, partial, call -> record(thread, call));
        // The limit is read once here, so a change takes effect only for later runs.
        final DevAgent agent = new DevAgent(this.workspace, recorded).contextLimit(this.contextLimit.getAsInt())
                .web(this.web);
        // Wartet während einer Pause und bricht bei einem Abbruch ab.
        final DevAgent.Gate gate = () -> {
            // Holds the worker as long as the thread is paused. stop clears paused and notifies,
            // so a stopped thread gets past this loop.
            synchronized (thread.pauseLock) {
                while (thread.paused) {
                    thread.pauseLock.wait();
                }
            }
            // Checked after the pause so that a stop issued while paused ends the turn instead of
            // letting it continue.
            if (thread.stopping || java.lang.Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
        };
        // Stored so that stop can cancel the task.
        thread.work = this.workers.submit(() -> {
            // Schon vor dem Start abgebrochen: nichts zu tun.
            synchronized (thread.pauseLock) {
                // stop came before the task started; stop itself has already reported the thread
                // as stopped.
                if (thread.stopping) {
                    return;
                }
                // From here on, the worker is responsible for reporting a stop.
                thread.started = true;
            }
            try {
                final DevAgent.Outcome outcome = agent.turn(thread.project, past, request, listener(thread),
                        hostOrNone(), gate);
                // The streamed text is already in the history through say or step; leaving it here
                // would keep showing it as text still being written.
                thread.live = "";
                if (outcome.asking()) {
                    thread.state = State.ASKING;
                    thread.question = outcome.summary();
                    thread.activity = "wartet auf deine Antwort";
                } else {
                    thread.state = State.DONE;
                    // Without a finished outcome, the summary takes the place of the status text.
                    thread.activity = outcome.finished() ? "fertig" : outcome.summary();
                }
            } catch (InterruptedException e) {
                stopped(thread);
            } catch (Exception | LinkageError e) {
                // A cancelled model call can surface as some other exception; once stopping is
                // set, it counts as a stop, not a failure.
                if (thread.stopping) {
                    stopped(thread);
                    return;
                }
                thread.live = "";
                // Falls back to toString when the message is null or blank, so the history never
                // gets an empty failure.
                final String message = e.getMessage() != null && !e.getMessage().isBlank() ? e.getMessage() : e.toString();
                add(thread, "fail", message);
                thread.state = State.FAILED;
                thread.activity = message;
            } finally {
                // Runs on every outcome, so each run ends with exactly one save and one change
                // notification, and no pause flag is carried into the next run.
                thread.paused = false;
                save(thread);
                changed(thread);
            }
        });
    }

    /**
     * Wirt, gegen den die Selbstprüfung baut und startet: das zuletzt angemeldete Fenster der
     * Entwicklungsumgebung, sonst einer, der nichts startet.
     */
    private DevAgent.Host hostOrNone() {
        // A snapshot, so a window closing between the check and get cannot cause a lookup past the
        // end of the list.
        final List<DevAgent.Host> open = List.copyOf(this.hosts);
        if (!open.isEmpty()) {
            return open.get(open.size() - 1);
        }
        // Without a window, run only reports and stop does nothing. install throws, and the agent
        // receives that as a failed step or turn.
        return new DevAgent.Host() {
            @Override
            public String run(final String project) {
                return "Kein Fenster der Entwicklungsumgebung offen – nur gebaut, nicht gestartet.";
            }

            @Override
            public void stop(final String project) {
            }

            @Override
            public void install(final String project) throws Exception {
                throw new IllegalStateException("Installieren geht nur bei offener Entwicklungsumgebung.");
            }
        };
    }

    /** Meldet die Runde in den Thread, beides: den Schritt in den bleibenden Verlauf, und was sich gerade schreibt. */
    private DevAgent.Listener listener(final Thread thread) {
        return new DevAgent.Listener() {

            // One per run, starting at 0, so the first piece of text always refreshes the view.
            private long shown;

            @Override
            public void writing(final String textSoFar) {
                thread.live = textSoFar;
                // Shows the last non-blank line, because that is where the model is currently
                // writing.
                final String last = textSoFar.lines().filter(l -> !l.isBlank()).reduce((a, b) -> b).orElse("");
                // clip keeps the text at 120 characters, ellipsis included.
                thread.activity = last.isBlank() ? "schreibt …" : "schreibt: " + clip(last, 120);
                final long now = System.currentTimeMillis();
                if (now - this.shown > 200) { // Die Ansicht zieht sich nicht bei jedem Zeichen neu.
                    this.shown = now;
                    changed(thread);
                }
            }

            @Override
            public void say(final String text) {
                thread.live = "";
                add(thread, "agent", text);
            }

            @Override
            public void step(final String text, final boolean ok) {
                thread.live = "";
                // Only the first line goes into the status; the whole text goes into the history.
                thread.activity = text.lines().findFirst().orElse(text);
                // A failed step is stored with the role "fail", like errors and stops.
                add(thread, ok ? "step" : "fail", text);
            }

            @Override
            public void project(final String name) {
                thread.project = name;
                changed(thread);
            }

            @Override
            public void context(final int used, final int limit) {
                thread.contextUsed = used;
                thread.contextLimit = limit;
                changed(thread);
            }

        };
    }

    private void add(final Thread thread, final String role, final String text) {
        // Human entries never belong to a call. Everything else takes the latest recorded call, or
        // -1 before the first one.
        thread.entries.add(new Entry(System.currentTimeMillis(), role, text,
                role.equals("user") ? -1 : thread.currentCall));
        save(thread);
        changed(thread);
    }

    private Path callsFile(final String id) {
        return this.folder.resolve(id + ".calls.jsonl");
    }

    /** Hängt den Aufruf an die Aufrufdatei des Threads an und merkt sich seinen Index für die folgenden Einträge. */
    private void record(final Thread thread, final AiAssistant.Call call) {
        // Locked per thread, so the append and the counter stay in step: line n of the file is
        // call n.
        synchronized (thread) {
            try {
                Files.createDirectories(this.folder);
                Files.writeString(callsFile(thread.id),
                        Json.write(call.toMap()) + "\n", StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE, StandardOpenOption.APPEND);
                // The counter moves only after a successful write. After the first call,
                // currentCall is 0 and calls is 1.
                thread.currentCall = thread.calls++;
            } catch (IOException e) {
                log.warn("Call of thread {} not kept", thread.id, e);
            }
        }
    }

    /** Liest einen aufgezeichneten Aufruf. Antwortet leer, wenn er fehlt oder nicht lesbar ist. */
    public Optional<AiAssistant.Call> call(final String threadId, final int index) {
        // A negative index is treated as "no call".
        if (index < 0) {
            return Optional.empty();
        }
        // A missing file throws NoSuchFileException, an IOException, and so it gives empty, like a
        // line that cannot be parsed.
        try (Stream<String> lines = Files.lines(callsFile(threadId), StandardCharsets.UTF_8)) {
            // skip(index) selects line number index, counting from 0, because record numbers calls
            // by line.
            return lines.skip(index).findFirst().map(line -> AiAssistant.Call.fromMap(Json.parseObject(line)));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    private void changed(final Thread thread) {
        // Each listener is isolated, so one that throws does not keep the others from being
        // notified.
        for (final Consumer<Thread> l : this.listeners) {
            try {
                l.accept(thread);
            } catch (RuntimeException e) {
                // Ein fehlerhafter Listener darf den Lauf nicht aufhalten.
                log.debug("Thread listener failed", e);
            }
        }
    }

    private static String clip(final String text, final int max) {
        // Cuts at max - 1 and adds "…". With 200 characters and max 120, the result is 119
        // characters plus the ellipsis.
        return text.length() <= max ? text : text.substring(0, max - 1) + "…";
    }

    /**
     * Übernimmt den alten Verlauf der Projekte einmalig als Threads. Eine Markierungsdatei verhindert, dass das ein
     * zweites Mal geschieht.
     */
    public void importChats(final ChatHistory history) {
        // The name does not end in ".json", so load does not treat the marker as a thread.
        final Path marker = this.folder.resolve(".importiert");
        if (Files.exists(marker)) {
            return;
        }
        final List<String> projects = new ArrayList<>();
        // null stands for the general history outside any project and gets the id "alt-allgemein".
        projects.add(null);
        projects.addAll(this.workspace.projects());
        // Counts 0, 1, 2 … for histories whose first entry has no time, so they sort in the order
        // of the list.
        long time = 0;
        for (final String project : projects) {
            final List<ChatHistory.Entry> old = history.load(project);
            if (old.isEmpty()) {
                continue;
            }
            // Ohne gespeicherte Zeit bleibt die Reihenfolge der Liste.
            final long created = old.get(0).time() > 0 ? old.get(0).time() : time++;
            // Feste Id je Projekt.
            final String id = "alt-" + (project == null ? "allgemein" : project);
            // The fixed id makes a repeated import overwrite the same file instead of adding a
            // copy.
            final Thread thread = new Thread(id, created, "Früherer Verlauf" + (project == null ? "" : ": " + project),
                    project, State.DONE);
            thread.activity = "übernommen aus der Zeit vor den Threads";
            for (final ChatHistory.Entry e : old) {
                thread.entries.add(new Entry(e.time(), e.role(), e.text()));
            }
            // Der Titel steht als erster Eintrag des Menschen vorweg.
            thread.entries.add(0, new Entry(created, "user", thread.title));
            // Each thread is saved as soon as it is built; the marker is written only after the
            // loop.
            this.threads.put(id, thread);
            save(thread);
        }
        try {
            Files.createDirectories(this.folder);
            // If this fails, the next call imports again and overwrites the same ids.
            Files.writeString(marker, "");
        } catch (IOException e) {
            log.warn("Import marker could not be written", e);
        }
    }

    /**
     * Synchronized on this object, so writes from several workers and from the calling thread
     * follow one another.
     */
    private synchronized void save(final Thread thread) {
        final Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", thread.id);
        map.put("created", thread.created);
        map.put("title", thread.title);
        // null is stored as "", and load turns "" back into null.
        map.put("project", thread.project == null ? "" : thread.project);
        // Was läuft, überlebt den Prozess nicht und wird darum als gestoppt gespeichert.
        map.put("state", thread.state.active() ? State.STOPPED.name() : thread.state.name());
        map.put("question", thread.question);
        map.put("archived", thread.archived);
        map.put("contextUsed", thread.contextUsed);
        map.put("contextLimit", thread.contextLimit);
        // Persisted so that after a restart record goes on numbering after the lines already in
        // the call file.
        map.put("calls", thread.calls);
        final List<Object> entries = new ArrayList<>();
        for (final Entry e : thread.entries) {
            final Map<String, Object> item = new LinkedHashMap<>();
            item.put("time", e.time());
            item.put("role", e.role());
            item.put("text", e.text());
            // Entries without a call leave the key out; load then uses -1.
            if (e.call() >= 0) {
                item.put("call", e.call());
            }
            entries.add(item);
        }
        map.put("entries", entries);
        try {
            Files.createDirectories(this.folder);
            Files.writeString(this.folder.resolve(thread.id + ".json"), Json.write(map), StandardCharsets.UTF_8);
        } catch (IOException e) {
            log.warn("Thread {} could not be saved", thread.id, e);
        }
    }

    private void load() {
        // A missing folder just means there are no threads yet.
        if (!Files.isDirectory(this.folder)) {
            return;
        }
        try (Stream<Path> files = Files.list(this.folder)) {
            // Only thread files. ".calls.jsonl" and the import marker do not end in ".json".
            for (final Path file : files.filter(p -> p.toString().endsWith(".json")).toList()) {
                try {
                    final Map<String, Object> map = Json.parseObject(Files.readString(file, StandardCharsets.UTF_8));
                    // A missing project becomes "" and so null.
                    final String project = String.valueOf(map.getOrDefault("project", ""));
                    State state;
                    try {
                        // A missing state reaches valueOf as the text "null" and, like an unknown
                        // name, ends up as STOPPED.
                        state = State.valueOf(String.valueOf(map.get("state")));
                    } catch (IllegalArgumentException e) {
                        state = State.STOPPED;
                    }
                    // A missing created time becomes 0, which sorts the thread first.
                    final Thread thread = new Thread(String.valueOf(map.get("id")),
                            map.get("created") instanceof Number n ? n.longValue() : 0L,
                            String.valueOf(map.get("title")),
                            project.isEmpty() ? null : project, state);
                    thread.question = String.valueOf(map.getOrDefault("question", ""));
                    thread.archived = Boolean.TRUE.equals(map.get("archived"));
                    thread.contextUsed = map.get("contextUsed") instanceof Number n ? n.intValue() : 0;
                    thread.contextLimit = map.get("contextLimit") instanceof Number n ? n.intValue() : 0;
                    thread.calls = map.get("calls") instanceof Number n ? n.intValue() : 0;
                    // The status text is not stored; it is rebuilt from the state.
                    thread.activity = state == State.ASKING ? "wartet auf deine Antwort" : state.label;
                    if (map.get("entries") instanceof List<?> list) {
                        for (final Object o : list) {
                            if (o instanceof Map<?, ?> e) {
                                thread.entries.add(new Entry(
                                        e.get("time") instanceof Number time ? time.longValue() : 0L,
                                        String.valueOf(e.get("role")), String.valueOf(e.get("text")),
                                        e.get("call") instanceof Number call ? call.intValue() : -1));
                            }
                        }
                    }
                    this.threads.put(thread.id, thread);
                    // Keeps new created times, and with them new ids, above every loaded thread.
                    this.lastCreated.accumulateAndGet(thread.created, Math::max);
                } catch (IOException | RuntimeException e) {
                    log.warn("Thread file {} is unreadable and skipped", file, e);
                }
            }
        } catch (IOException e) {
            log.warn("Threads could not be loaded", e);
        }
    }

}
