/*
 * Splits a command line into words, checks the shell/<command> right for the user, and dispatches
 * to a built-in handler, a module command, an installed app or a workspace project; an unknown
 * name gets a hint and exit code 127. Each instance belongs to one user and keeps a working
 * directory in that user's VFS view. execute runs on the caller's thread: cancel interrupts that
 * thread and destroys the host process published through running, and input forwards typed lines
 * to an interactive host shell while it waits. bindRemoteShell registers a bus endpoint that
 * builds a fresh shell per request for the named user and replies with the collected lines and the
 * exit code.
 */
package de.dn.synapse.shell;

import de.dn.synapse.dev.AiAssistant;
import de.dn.synapse.dev.WebTools;
import de.dn.synapse.dev.Workspace;
import de.dn.synapse.host.HostPty;
import de.dn.synapse.host.HostShell;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Message;
import de.dn.synapse.kernel.MessageBus;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.kernel.SynProcess;
import de.dn.synapse.module.ModuleManager;
import de.dn.synapse.module.ModulePackages;
import de.dn.synapse.monitor.SystemMonitor;
import de.dn.synapse.monitor.SystemReport;
import de.dn.synapse.net.NetworkApi;
import de.dn.synapse.net.Peer;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.StartMode;
import de.dn.synapse.store.Store;
import de.dn.synapse.ui.Format;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.VfsEntry;
import de.dn.synapse.web.ClientLibraries;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Der Befehlsinterpreter des Terminals: eingebaute Befehle, Befehle der Module
 * ({@link ShellCommands}), Programme und Projekte des Arbeitsbereichs.
 *
 * <p>Jeder Befehl verlangt das Recht {@code shell/<befehl>}. Die Shell hat ein
 * Arbeitsverzeichnis im VFS, mit den Rechten ihres Benutzers; {@code system}
 * führt Befehle des Rechners aus – in einem PTY, wenn die Ausgabe eins hat.
 * {@link #bindRemoteShell} stellt sie anderen Knoten unter dem Endpunkt
 * {@code shell} zur Verfügung ({@code exec}).</p>
 */
public final class CommandShell {

    /** Was die Shell vom Fenster braucht, um Programme zu öffnen. */
    public interface Host {
        /** Öffnet das installierte Programm; {@code false}, wenn es das hier nicht gibt. */
        boolean openApp(String appId);

        /** Öffnet ein eben aus dem Arbeitsbereich geladenes Programm. */
        boolean openLoaded(String project, Object instance);
    }

    /** Wohin ein Befehl schreibt. */
    @FunctionalInterface
    public interface Output {
        void line(String text);

        /** Eine Fehlermeldung – ohne eigene Darstellung eine gewöhnliche Zeile. */
        default void error(String text) {
            line(text);
        }

        /** Leert die Anzeige. */
        default void clear() {}

        /** Ob Eingaben an einen laufenden Befehl gehen können ({@link #input}). */
        default boolean interactive() {
            // False by default, so system without a command refuses to start a line-based host
            // shell.
            return false;
        }

        /** Ein Terminalfeld für Programme des Rechners, sonst {@code null}. */
        default HostPty.Screen terminal() {
            // Null by default; system then runs host commands without a PTY and collects their
            // output as lines.
            return null;
        }

        /** Ein Befehl wartet ab jetzt auf Eingaben ({@code true}) oder nicht mehr. */
        default void interacting(boolean active) {}
    }

    /** Endpunkt der entfernten Shell auf dem Bus. */
    static final String ENDPOINT = "shell";

    /** Wie lange {@code exec} auf die Antwort des anderen Knotens wartet. */
    static final Duration EXEC_TIMEOUT = Duration.ofSeconds(60);

    /** Registry: ob andere Knoten hier Befehle ausführen dürfen. */
    static final String ALLOW_REMOTE = "system/network/allowRemoteShell";

    /**
     * Shared by the help table and the usage errors of service, so both always show the same text.
     */
    private static final String SERVICE_USAGE = "service [list|start|stop|restart <dienst>|autostart <dienst> [on|off]]";
    private static final String MODULE_USAGE = "module [list|available|install <datei|id>|remove|enable|disable|reset|"
            + "restart <id>|load <id> <ordner>]";

    /** Die eingebauten Befehle mit Aufruf und Beschreibung, in der Reihenfolge der Hilfe. */
    private static final String[][] BUILT_IN = {
            {"help", "help", "diese Übersicht"},
            {"clear", "clear", "leert die Anzeige"},
            {"cd", "cd [ordner]", "wechselt das Arbeitsverzeichnis (ohne Angabe: ~)"},
            {"pwd", "pwd", "zeigt das Arbeitsverzeichnis"},
            {"ls", "ls [pfad]", "zeigt den Inhalt eines Ordners"},
            {"history", "history [clear]", "zeigt oder leert den Verlauf"},
            {"system", "system [befehl] [&]", "Befehl des Rechners; ohne Befehl seine Shell, mit & im Hintergrund"},
            {"service", SERVICE_USAGE, "Dienste"},
            {"module", MODULE_USAGE, "Module"},
            {"sysmon", "sysmon [cpu|mem|disk|net|gpu|ps|syn] [anzahl]", "Auslastung des Rechners"},
            {"net", NetCommands.NET_USAGE, "Netzwerkkarten"},
            {"fw", NetCommands.FW_USAGE, "Firewall"},
            {"dns", NetCommands.DNS_USAGE, "Namen im Synapse-Net"},
            {"nodes", "nodes", "bekannte Knoten"},
            {"connect", "connect <adresse:port>", "verbindet mit einem Knoten"},
            {"exec", "exec <knoten> <befehl>", "führt einen Befehl auf einem anderen Knoten aus"},
            {"journal", SecurityCommands.JOURNAL_USAGE, "Ereignisprotokoll"},
            {"rights", SecurityCommands.RIGHTS_USAGE, "Rollen und Rechte"},
            {"libs", "libs", "Bibliotheken für Programme im Browser"},
            {"startmode", "startmode [fullscreen|browser|service]", "Startart bei der Anmeldung am Rechner"},
            {"store", "store init [--forget-keys] | store trust <datei>", "Store-Server und Vertrauensanker"},
            {"install", "install <projekt>", "installiert ein Projekt des Arbeitsbereichs"},
            {"ki", "ki <frage>", "fragt die KI (mit Websuche, wenn sie eingeschaltet ist)"},
    };

    private final Kernel kernel;
    private final String user;
    private final Host host;
    private final Vfs vfs;
    /**
     * Every right check in the shell goes through this test, which asks Admins.may with this user
     * and the kernel registry.
     */
    private final Predicate<String> may;
    private final NetCommands net;
    private final SecurityCommands security;

    /**
     * An absolute VFS path, changed only by cd; volatile, so prompt and complete on other threads
     * see the latest value.
     */
    private volatile String directory;
    /**
     * Set by cancel and reset at the start of each execute; commands poll it through suppliers,
     * and after a cancel it turns an argument, state or other failure into exit code 130 instead
     * of 1.
     */
    private volatile boolean cancelled;
    /** Der Prozess des Rechners, der gerade läuft – damit {@link #cancel} ihn findet. */
    private final AtomicReference<Process> running = new AtomicReference<>();
    /** Wohin {@link #input} Zeilen reicht, solange ein Befehl darauf wartet. */
    private volatile Consumer<String> input;
    /** Der Thread, auf dem {@link #execute} gerade läuft; geschützt durch {@code this}. */
    private Thread runner;

    public CommandShell(Kernel kernel, String user, Host host) {
        this.kernel = kernel;
        this.user = user;
        this.host = host;
        // All file commands go through this view for the user, never through the kernel's plain
        // VFS.
        this.vfs = vfs(kernel).as("Shell").forUser(user);
        this.may = right -> Admins.may(kernel.registry(), user, right);
        this.net = new NetCommands(kernel, may);
        this.security = new SecurityCommands(kernel, user, may);
        // Every shell starts in the user's home folder.
        this.directory = Vfs.home(user);
    }

    /** Das VFS des Kernels, ohne Benutzer. */
    public static Vfs vfs(Kernel kernel) {
        return kernel.require(Vfs.class);
    }

    /**
     * Bindet die entfernte Shell an den Bus: Thema {@code exec} mit {@code user} und
     * {@code command}, Antwort {@code lines} und {@code exit}. Der Befehl läuft mit den
     * Rechten, die der Benutzer dieses Namens hier hat – und nur, wenn
     * {@code system/network/allowRemoteShell} es erlaubt.
     *
     * @return hebt die Bindung wieder auf
     */
    public static Runnable bindRemoteShell(Kernel kernel) {
        return kernel.bus().bind(ENDPOINT, message -> {
            if (!"exec".equals(message.topic())) {
                throw new IllegalArgumentException("Unbekanntes Thema: " + message.topic() + " (bekannt: exec)");
            }
            // The registry switch defaults to false, so remote execution stays off until it is
            // set.
            if (!kernel.registry().getBoolean(ALLOW_REMOTE, false)) {
                throw new IllegalStateException("Auf " + kernel.nodeName()
                        + " dürfen andere Knoten keine Befehle ausführen (Einstellungen → Netzwerk)");
            }
            // A missing user becomes an empty string and is refused below.
            String who = message.string("user", "").trim();
            // "system" is the node itself, which may do anything; no caller speaks for it.
            if (who.isEmpty() || who.equals("system")) {
                throw new IllegalArgumentException("Kein Benutzer für den Befehl angegeben");
            }
            // Every access to this list is synchronized on the list itself, both while output is
            // collected and when the reply is copied.
            List<String> lines = new ArrayList<>();
            // The remote shell cannot open programs: both Host methods return false, so typing an
            // app name ends in an error with exit code 1.
            CommandShell shell = new CommandShell(kernel, who, new Host() {
                @Override public boolean openApp(String appId) { return false; }
                @Override public boolean openLoaded(String project, Object instance) { return false; }
            });
            // execute blocks until the command ends. This Output has no terminal and is not
            // interactive, so host commands run without a PTY and system without a command is
            // refused.
            int exit = shell.execute(message.string("command", ""), text -> {
                synchronized (lines) {
                    lines.add(text);
                }
            });
            Map<String, Object> reply = new LinkedHashMap<>();
            synchronized (lines) {
                reply.put("lines", List.copyOf(lines));
            }
            // The reply carries an immutable copy of the lines under "lines" and the exit code
            // under "exit", which exec on the calling node reads.
            reply.put("exit", exit);
            return reply;
        });
    }

    /** Die Eingabeaufforderung: Benutzer, Knoten und Arbeitsverzeichnis. */
    public String prompt() {
        String home = Vfs.home(user);
        // With home H, the directory H is shown as "~" and H/docs as "~/docs"; a sibling such as
        // H2 is not shortened, because the test requires H followed by "/".
        String shown = directory.equals(home) ? "~"
                : directory.startsWith(home + "/") ? "~" + directory.substring(home.length()) : directory;
        return user + "@" + kernel.nodeName() + ":" + shown + "$ ";
    }

    /** Ob der laufende Befehl gerade auf Eingaben wartet. */
    public boolean interacting() {
        // True only while system runs a line-based host shell, from the callback that sets input
        // until the finally block that clears it.
        return input != null;
    }

    /** Ob der wartende Befehl eingegebene Zeilen selbst wiederholt. */
    public boolean interactionEchoes() {
        return HostShell.interactiveEchoes();
    }

    /** Reicht eine Zeile an den Befehl, der auf Eingaben wartet. */
    public void input(String line) {
        Consumer<String> target = input;
        if (target != null) {
            target.accept(line);
        }
    }

    /** Bricht den laufenden Befehl ab: Prozesse des Rechners enden, wartende Aufrufe werden unterbrochen. */
    public void cancel() {
        // The flag is set first, so a command that fails because of the kill or the interrupt
        // reports 130 instead of 1.
        cancelled = true;
        Process process = running.get();
        if (process != null) {
            // Read without the lock; destroying the process ends a foreground host command that
            // published itself in running.
            HostShell.destroy(process);
        }
        synchronized (this) {
            if (runner != null) {
                // Wakes blocking waits on the thread inside execute; execute clears the interrupt
                // flag again before it returns.
                runner.interrupt();
            }
        }
    }

    /** Vervollständigt Befehlsnamen und Pfade (Tab). */
    public ShellCompletion.Result complete(String line, int caret) {
        // Completion offers built-in, module and app names; a listing failure counts as an empty
        // folder, so Tab never throws.
        return ShellCompletion.complete(line, caret, commandNames(), dir -> {
            try {
                return vfs.list(dir);
            } catch (IOException | RuntimeException e) {
                return List.of();
            }
        }, directory, Vfs.home(user));
    }

    /**
     * Führt eine Befehlszeile aus und wartet, bis sie fertig ist.
     *
     * @return der Exitcode: 0 gelungen, 1 Fehler, 127 unbekannter Befehl, 130 abgebrochen
     */
    public int execute(String line, Output out) {
        // A null line counts as empty; an empty or blank line returns 0 without touching runner or
        // cancelled.
        List<Word> words = split(line == null ? "" : line);
        if (words.isEmpty()) {
            return 0;
        }
        synchronized (this) {
            // The current thread is registered and cancelled is reset under the lock, so a later
            // cancel reaches exactly this command; a cancel that arrived earlier is discarded.
            runner = Thread.currentThread();
            cancelled = false;
        }
        try {
            String name = words.get(0).text();
            // Matching ignores case, but name keeps its spelling for module commands, apps and
            // projects.
            String command = name.toLowerCase(Locale.ROOT);
            List<String> args = words.subList(1, words.size()).stream().map(Word::text).toList();
            // raw is the rest of the line after the first word with quotes kept: "system echo \"a
            // b\"" gives raw "echo \"a b\"", while args are "echo" and "a b".
            String raw = words.size() > 1 ? line.substring(words.get(1).start()).trim() : "";
            // The right is checked for every name, including module commands, apps and projects;
            // typing "files" needs shell/files.
            if (!may.test("shell/" + command)) {
                out.error("Keine Berechtigung: " + name + " (Recht shell/" + command + ")");
                return 1;
            }
            return run(command, name, args, raw, words, line, out);
        } catch (InterruptedException e) {
            out.error("Abgebrochen.");
            return 130;
        } catch (IllegalArgumentException | IllegalStateException e) {
            out.error(e.getMessage() == null ? e.toString() : e.getMessage());
            return cancelled ? 130 : 1;
        } catch (Exception e) {
            out.error("Fehler: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
            return cancelled ? 130 : 1;
        } finally {
            synchronized (this) {
                runner = null;
            }
            // An interrupt from cancel() must not outlive the command on the caller's thread.
            Thread.interrupted();
        }
    }

    private int run(String command, String name, List<String> args, String raw, List<Word> words,
            String line, Output out) throws Exception {
        // The first argument in lower case, or empty; several commands branch on it.
        String sub = args.isEmpty() ? "" : args.get(0).toLowerCase(Locale.ROOT);
        switch (command) {
            case "help" -> { return help(out); }
            case "clear" -> { out.clear(); return 0; }
            case "pwd" -> { out.line(directory); return 0; }
            case "cd" -> { return cd(args, out); }
            case "ls" -> { return ls(args, out); }
            case "history" -> { return history(sub, out); }
            case "system" -> { return system(raw, out); }
            case "service" -> { return service(sub, args, out); }
            case "module" -> { return module(sub, args, out); }
            case "sysmon" -> { return sysmon(args, out); }
            case "net" -> { return net.net(args, out); }
            case "fw" -> { return net.fw(args, out); }
            case "dns" -> { return net.dns(args, out); }
            case "nodes" -> { return net.nodes(out); }
            case "journal" -> { return security.journal(args, out); }
            case "rights" -> { return security.rights(args, out); }
            case "connect" -> { return connect(args, out); }
            case "exec" -> { return exec(args, words, line, out); }
            case "libs" -> {
                ClientLibraries.text().lines().forEach(out::line);
                return 0;
            }
            case "startmode" -> { return startmode(args, out); }
            case "store" -> { return store(sub, args, out); }
            case "install" -> { return install(args, out); }
            case "ki" -> { return ki(raw, out); }
            // Any other name goes to other, which tries the remaining kinds of command in a fixed
            // order.
            default -> { return other(name, args, raw, out); }
        }
    }

    // ---- Befehle der Module, Programme, Projekte ---------------------------------------------

    private int other(String name, List<String> args, String raw, Output out) throws Exception {
        // Module commands take precedence over apps and projects of the same name; their context
        // carries the working directory, the raw argument text and a view of cancelled.
        Optional<ShellCommands.Command> registered = ShellCommands.of(kernel).find(name);
        if (registered.isPresent()) {
            ShellCommands.Context context = new ShellCommands.Context(kernel, user, directory, vfs, raw,
                    () -> cancelled);
            return registered.get().handler().run(args, context, out);
        }
        // An app id, or the id of its module ("app.files").
        String appId = kernel.app(name).isPresent() ? name
                : name.startsWith("app.") && kernel.app(name.substring(4)).isPresent() ? name.substring(4) : null;
        // An exact app id is tried first, so "app.files" maps to "files" only when no app has the
        // full id "app.files".
        if (appId != null) {
            if (!host.openApp(appId)) {
                out.error("Das Programm „" + appId + "“ lässt sich hier nicht öffnen.");
                return 1;
            }
            return 0;
        }
        // A workspace project runs with its output forwarded line by line; only a project that
        // loads as an app needs the host to open it.
        Optional<Workspace> workspace = kernel.extension(Workspace.class);
        if (workspace.isPresent() && workspace.get().exists(name)) {
            Workspace.Loaded loaded = workspace.get().run(name, user, out::line);
            if (loaded.isApp() && !host.openLoaded(name, loaded.instance())) {
                out.error("Das Programm „" + name + "“ lässt sich hier nicht öffnen.");
                return 1;
            }
            return 0;
        }
        // The module manager may suggest something for the unknown name; otherwise a generic
        // message points to help.
        Optional<String> hint = kernel.extension(ModuleManager.class).flatMap(modules -> modules.hint(name));
        out.error(hint.orElse("Unbekannter Befehl: " + name + " – 'help' zeigt alle Befehle."));
        return 127;
    }

    private List<String> commandNames() {
        // An app may share its id with a command ("store"); it is offered once.
        Set<String> names = new LinkedHashSet<>();
        for (String[] command : BUILT_IN) {
            names.add(command[0]);
        }
        ShellCommands.of(kernel).all().forEach(command -> names.add(command.name()));
        kernel.apps().forEach(app -> names.add(app.id()));
        return List.copyOf(names);
    }

    private int help(Output out) {
        out.line("Befehle:");
        for (String[] command : BUILT_IN) {
            // "%-10s" pads the name to ten columns, so the usage line, indented by 13 spaces (2 +
            // 10 + 1), starts under the description.
            out.line(String.format("  %-10s %s", command[0], command[2]));
            out.line("             " + command[1]);
        }
        List<ShellCommands.Command> registered = ShellCommands.of(kernel).all();
        if (!registered.isEmpty()) {
            out.line("Befehle der Module:");
            for (ShellCommands.Command command : registered) {
                out.line(String.format("  %-10s %s", command.name(), command.help()));
                out.line("             " + command.usage());
            }
        }
        out.line("Programme öffnen: ihren Namen eingeben (" + String.join(", ",
                kernel.apps().stream().map(app -> app.id()).toList()) + ").");
        out.line("Projekte des Arbeitsbereichs: den Projektnamen eingeben. Tab vervollständigt, Strg+C bricht ab.");
        return 0;
    }

    // ---- Dateien ----------------------------------------------------------------------------

    /** Ein Pfad relativ zum Arbeitsverzeichnis, mit {@code ~} für den eigenen Ordner. */
    private String path(String text) {
        // Only "~" alone or a leading "~/" means home; "~x" is resolved against the working
        // directory like any other name.
        String home = Vfs.home(user);
        if (text.equals("~")) {
            return home;
        }
        if (text.startsWith("~/")) {
            return Vfs.resolve(home, text.substring(2));
        }
        return Vfs.resolve(directory, text);
    }

    private int cd(List<String> args, Output out) throws IOException {
        // The target is checked before switching, so a failed cd leaves the directory unchanged.
        String target = args.isEmpty() ? Vfs.home(user) : path(args.get(0));
        if (!vfs.isDirectory(target)) {
            out.error("Kein Ordner: " + target);
            return 1;
        }
        directory = target;
        return 0;
    }

    private int ls(List<String> args, Output out) throws IOException {
        String target = args.isEmpty() ? directory : path(args.get(0));
        Optional<VfsEntry> entry = vfs.stat(target);
        if (entry.isEmpty()) {
            out.error("Nicht gefunden: " + target);
            return 1;
        }
        // A file path lists only that entry; folders come first, then entries sorted by name
        // ignoring case.
        List<VfsEntry> sorted = new ArrayList<>(entry.get().directory() ? vfs.list(target) : List.of(entry.get()));
        sorted.sort(Comparator.comparing((VfsEntry e) -> !e.directory())
                .thenComparing(VfsEntry::name, String.CASE_INSENSITIVE_ORDER));
        for (VfsEntry e : sorted) {
            // Folders get an empty size column and a trailing slash, so all names stay aligned.
            out.line(e.directory() ? String.format("%10s  %s/", "", e.name())
                    : String.format("%10s  %s", Format.size(e.size()), e.name()));
        }
        return 0;
    }

    private int history(String sub, Output out) throws IOException {
        // The history is read from the user's VFS on each call.
        ShellHistory history = new ShellHistory(vfs, user);
        if (sub.equals("clear")) {
            history.clear();
            out.line("Verlauf geleert.");
            return 0;
        }
        if (!sub.isEmpty()) {
            // Any other subcommand is a usage error, which execute shows with exit code 1.
            throw new IllegalArgumentException("Aufruf: history [clear]");
        }
        List<String> lines = history.load();
        for (int i = 0; i < lines.size(); i++) {
            // Numbered from 1 for display.
            out.line(String.format("%5d  %s", i + 1, lines.get(i)));
        }
        return 0;
    }

    // ---- Rechner ----------------------------------------------------------------------------

    private int system(String command, Output out) throws Exception {
        // Host commands need system/host-shell in addition to shell/system.
        if (!may.test("system/host-shell")) {
            out.error("Keine Berechtigung: system (Recht system/host-shell)");
            return 1;
        }
        // Runs in the host folder behind the working directory, or with no directory when the VFS
        // path has no place on the host.
        Path dir = vfs.hostPath(directory).orElse(null);
        // A single trailing "&" means background, while a trailing "&&" is left to the host shell.
        // "sleep 5 &" starts "sleep 5" as a kernel process and returns 0 at once.
        if (command.endsWith("&") && !command.endsWith("&&")) {
            String background = command.substring(0, command.length() - 1).trim();
            if (background.isEmpty()) {
                throw new IllegalArgumentException("Aufruf: system <befehl> &");
            }
            SynProcess process = HostShell.startBackground(kernel, background, dir, user);
            out.line("Läuft im Hintergrund als Prozess " + process.pid() + " (Prozesse zeigt die Ausgabe).");
            return 0;
        }
        // A terminal screen gets a PTY, running the host shell itself when no command is given.
        HostPty.Screen screen = out.terminal();
        if (screen != null) {
            return HostPty.run(command.isEmpty() ? HostPty.shell() : HostPty.command(command), dir, screen, running);
        }
        // Without a PTY, an empty command starts a line-based host shell, which needs an
        // interactive output to receive typed lines.
        if (command.isEmpty()) {
            if (!out.interactive()) {
                throw new IllegalArgumentException("Aufruf: system <befehl>");
            }
            out.line(HostShell.describe() + " – 'exit' beendet die Shell.");
            try {
                // The callback publishes the line consumer as input and tells the output that a
                // command now waits for input.
                return HostShell.interactive(dir, out::line, lines -> {
                    input = lines;
                    out.interacting(true);
                }, running);
            } finally {
                // Cleared in finally, so input stops reaching the shell once it ends, even on
                // failure; interacting(false) is sent only after a matching interacting(true).
                if (input != null) {
                    input = null;
                    out.interacting(false);
                }
            }
        }
        // A plain command has its output collected line by line; running lets cancel destroy it.
        return HostShell.run(command, dir, out::line, running);
    }

    private int sysmon(List<String> args, Output out) throws InterruptedException {
        String section = "";
        int limit = 20;
        for (String arg : args) {
            // One to six digits set the limit and a known section name selects the section; later
            // arguments override earlier ones, so "sysmon 5 cpu 10" shows cpu with a limit of 10.
            if (arg.matches("\\d{1,6}")) {
                limit = Integer.parseInt(arg);
            } else if (SystemReport.SECTIONS.contains(arg.toLowerCase(Locale.ROOT))) {
                section = arg.toLowerCase(Locale.ROOT);
            } else {
                throw new IllegalArgumentException("Aufruf: sysmon [" + String.join("|", SystemReport.SECTIONS)
                        + "] [anzahl]");
            }
        }
        // Uses the kernel's monitor when one is registered, otherwise a new one built over the
        // kernel's process table.
        SystemMonitor monitor = kernel.extension(SystemMonitor.class)
                .orElseGet(() -> new SystemMonitor(kernel.processes()));
        out.line("Misst …");
        // Blocks for a ten-second measurement; host processes are listed only with
        // system/host-processes.
        SystemReport.lines(monitor.measure(Duration.ofSeconds(10)), section, limit,
                may.test("system/host-processes")).forEach(out::line);
        return 0;
    }

    // ---- Dienste und Module -----------------------------------------------------------------

    private void requireRight(String right, String what) {
        if (!may.test(right)) {
            // Thrown as IllegalStateException, so execute shows only the message and returns 1.
            throw new IllegalStateException("Keine Berechtigung: " + what + " (Recht " + right + ")");
        }
    }

    private static String argument(List<String> args, int index, String usage) {
        // Example: "service stop" has args ["stop"], so index 1 is missing and the call fails with
        // "Aufruf: " followed by the usage.
        if (args.size() <= index) {
            throw new IllegalArgumentException("Aufruf: " + usage);
        }
        return args.get(index);
    }

    private int service(String sub, List<String> args, Output out) {
        var processes = kernel.processes();
        // No subcommand, "list" or "ls" only lists and needs no right beyond shell/service.
        if (sub.isEmpty() || sub.equals("list") || sub.equals("ls")) {
            out.line(String.format("%-16s %-18s %-9s %s", "DIENST", "ZUSTAND", "AUTOSTART", "BESCHREIBUNG"));
            List<ServiceDefinition> services = new ArrayList<>(processes.services());
            services.sort(Comparator.comparing(ServiceDefinition::name));
            for (ServiceDefinition service : services) {
                String state = processes.serviceProcess(service.name())
                        .map(p -> p.state().label() + " (PID " + p.pid() + ")").orElse("gestoppt");
                out.line(String.format("%-16s %-18s %-9s %s", service.name(), state,
                        processes.isAutostart(service.name()) ? "ja" : "nein", service.description()));
            }
            return 0;
        }
        // The name is read before the right check, so a missing name gives the usage message even
        // without services/manage.
        String name = argument(args, 1, SERVICE_USAGE);
        requireRight("services/manage", "service " + sub);
        // start skips the existence check and leaves unknown names to startService.
        if (!sub.equals("start") && processes.service(name).isEmpty()) {
            throw new IllegalArgumentException("Unbekannter Dienst: " + name);
        }
        switch (sub) {
            case "start" -> out.line("Dienst " + name + " läuft (PID " + processes.startService(name).pid() + ").");
            case "stop" -> out.line(processes.stopService(name) ? "Dienst " + name + " gestoppt."
                    : "Dienst " + name + " lief nicht.");
            case "restart" -> out.line("Dienst " + name + " neu gestartet (PID "
                    + processes.restartService(name).pid() + ").");
            case "autostart" -> {
                // With a third argument, any of the listed yes-words turns autostart on and
                // anything else turns it off; without one, the current state is toggled.
                boolean on = args.size() > 2 ? List.of("on", "an", "ja", "true", "1", "ein")
                        .contains(args.get(2).toLowerCase(Locale.ROOT)) : !processes.isAutostart(name);
                kernel.registry().put("services/" + name + "/autostart", on);
                out.line("Autostart von " + name + ": " + (on ? "an" : "aus"));
            }
            default -> throw new IllegalArgumentException("Aufruf: " + SERVICE_USAGE);
        }
        return 0;
    }

    private int module(String sub, List<String> args, Output out) throws Exception {
        ModuleManager modules = kernel.require(ModuleManager.class);
        switch (sub) {
            // Listing and "available" need only shell/module.
            case "", "list", "ls" -> {
                out.line(String.format("%-18s %-34s %-20s %s", "MODUL", "NAME", "FASSUNG", "ZUSTAND"));
                for (ModuleManager.Status status : modules.modules()) {
                    // A module that is enabled but not running shows "steht", and a disabled one
                    // shows "aus".
                    String state = status.running() ? "läuft"
                            : modules.enabled(status.spec().id()) ? "steht" : "aus";
                    out.line(String.format("%-18s %-34s %-20s %s%s", status.spec().id(), status.spec().title(),
                            status.version(), state, status.problem().isEmpty() ? "" : " – " + status.problem()));
                }
                return 0;
            }
            case "available" -> {
                List<ModulePackages.Offer> offers = modules.offers();
                if (offers.isEmpty()) {
                    out.line("Keine Module im Angebot.");
                }
                for (ModulePackages.Offer offer : offers) {
                    out.line(String.format("%-18s %-10s %-34s %s", offer.manifest().id(), offer.manifest().version(),
                            offer.manifest().title(), offer.fromStore() ? "Store " + offer.store() : offer.file()));
                }
                return 0;
            }
            default -> { }
        }
        // An unknown subcommand reaches the default case only after an id is given and
        // modules/manage is granted.
        String id = argument(args, 1, MODULE_USAGE);
        requireRight("modules/manage", "module " + sub);
        switch (sub) {
            case "install" -> {
                // A file in the VFS (with a place on the host), otherwise the id of an offer.
                Optional<Path> file = vfs.stat(path(id)).filter(entry -> !entry.directory()).isPresent()
                        ? vfs.hostPath(path(id)) : Optional.empty();
                // A directory, or a VFS file with no host path, falls through to installOffered
                // with the id exactly as typed.
                ModulePackages.Manifest manifest = file.isPresent() ? modules.install(file.get())
                        : modules.installOffered(id);
                out.line("Modul " + manifest.id() + " " + manifest.version() + " installiert.");
            }
            case "remove" -> { modules.remove(id); out.line("Modul " + id + " entfernt."); }
            case "enable" -> { modules.enable(id); out.line("Modul " + id + " eingeschaltet."); }
            case "disable" -> { modules.disable(id); out.line("Modul " + id + " ausgeschaltet."); }
            case "reset" -> { modules.reset(id); out.line("Modul " + id + " läuft wieder in der mitgelieferten Fassung."); }
            case "restart" -> { modules.restart(id); out.line("Modul " + id + " neu gestartet."); }
            case "load" -> {
                // The folder is a VFS path and must map to a host folder, because the classes are
                // loaded from there.
                String folder = path(argument(args, 2, MODULE_USAGE));
                Path classes = vfs.hostPath(folder).orElseThrow(() -> new IllegalArgumentException(
                        "Der Ordner " + folder + " liegt nicht auf dem Rechner"));
                modules.load(id, classes);
                out.line("Modul " + id + " aus " + folder + " geladen.");
            }
            default -> throw new IllegalArgumentException("Aufruf: " + MODULE_USAGE);
        }
        return 0;
    }

    // ---- Netz -------------------------------------------------------------------------------

    private int connect(List<String> args, Output out) {
        String target = argument(args, 0, "connect <adresse:port>");
        NetworkApi network = kernel.require(NetworkApi.class);
        // An empty result means no answer; the peer's name is shown when known, otherwise its id.
        Optional<String> id = network.connect(target);
        if (id.isEmpty()) {
            out.error("Keine Antwort von " + target + " (läuft dort Synapse-Net, lässt die Firewall es zu?)");
            return 1;
        }
        out.line("Verbunden mit " + network.peer(id.get()).map(Peer::name).orElse(id.get()) + " (" + id.get() + ")");
        return 0;
    }

    private int exec(List<String> args, List<Word> words, String line, Output out) throws Exception {
        if (args.size() < 2) {
            throw new IllegalArgumentException("Aufruf: exec <knoten> <befehl>");
        }
        String node = args.get(0);
        // The command is the original text from the third word on, so quotes and spacing reach the
        // other node unchanged: "exec n1 ls \"a b\"" sends "ls \"a b\"".
        String command = line.substring(words.get(2).start()).trim();
        Map<String, Object> reply;
        try {
            // Sends this shell's user name, which the other node uses to pick that user's rights
            // there; the request waits up to EXEC_TIMEOUT.
            reply = kernel.bus().request(node + "/" + ENDPOINT, "exec",
                    Map.of("user", user, "command", command), EXEC_TIMEOUT);
        } catch (MessageBus.BusException e) {
            // A bus failure after cancel is reported as an interruption, so execute returns 130.
            if (cancelled) {
                throw new InterruptedException();
            }
            throw e;
        }
        // Missing or malformed reply fields give no lines and exit code 0.
        if (reply.get("lines") instanceof List<?> lines) {
            lines.forEach(text -> out.line(String.valueOf(text)));
        }
        return reply.get("exit") instanceof Number exit ? exit.intValue() : 0;
    }

    // ---- Einstellungen, Store, Arbeitsbereich -----------------------------------------------

    private int startmode(List<String> args, Output out) {
        StartMode startMode = kernel.extension(StartMode.class).orElseThrow(() -> new IllegalStateException(
                "Nicht verfügbar: dieser Knoten läuft ohne Desktop-Server."));
        // Showing the start mode needs no extra right; only setting it needs settings/manage.
        if (args.isEmpty()) {
            out.line("Startart: " + startMode.current().map(mode -> mode.id + " – " + mode.title)
                    .orElse("noch nicht gewählt"));
            for (StartMode.Mode mode : StartMode.Mode.values()) {
                out.line(String.format("  %-10s %s", mode.id, mode.description));
            }
            return 0;
        }
        // The mode is parsed before the right check, so an unknown name shows the usage message
        // even without the right.
        StartMode.Mode mode = StartMode.Mode.parse(args.get(0)).orElseThrow(() -> new IllegalArgumentException(
                "Aufruf: startmode [fullscreen|browser|service]"));
        requireRight("settings/manage", "startmode");
        startMode.set(mode);
        out.line("Startart: " + mode.title + " – gilt ab der nächsten Anmeldung am Rechner.");
        return 0;
    }

    private int store(String sub, List<String> args, Output out) throws Exception {
        String usage = "store init [--forget-keys] | store trust <datei>";
        Store store = kernel.extension(Store.class).orElseThrow(() -> new IllegalStateException(
                "Der Store ist in diesem System nicht vorhanden."));
        // Both subcommands need system/admin.
        requireRight("system/admin", "store");
        switch (sub) {
            case "init" -> {
                // "--forget-keys" anywhere in the arguments only deletes the keys and skips
                // initialisation.
                if (args.contains("--forget-keys")) {
                    out.line(store.forgetKeys() + " geheime Schlüssel gelöscht.");
                    return 0;
                }
                // After initialising, a store service is restarted if one is defined.
                store.initialise(1);
                if (kernel.processes().service("store").isPresent()) {
                    kernel.processes().restartService("store");
                }
                out.line("Eingerichtet in " + store.folder() + ".");
                out.line("Jetzt " + store.folder() + "/keys sichern (root.key, release.key), dann "
                        + "„store init --forget-keys“.");
                out.line("Andere Knoten: " + store.folder() + "/repo/root.json dorthin kopieren und dort "
                        + "„store trust <datei>“.");
                return 0;
            }
            case "trust" -> {
                String file = path(argument(args, 1, usage));
                // Reads the file through the user's VFS with a limit of 1 << 20 = 1048576 bytes.
                out.line("Vertrauensanker: " + store.trust(vfs.readBytes(file, 1 << 20)));
                return 0;
            }
            default -> throw new IllegalArgumentException("Aufruf: " + usage);
        }
    }

    private int install(List<String> args, Output out) throws Exception {
        String project = argument(args, 0, "install <projekt>");
        Workspace workspace = kernel.require(Workspace.class);
        if (!workspace.exists(project)) {
            throw new IllegalArgumentException("Kein Projekt " + project);
        }
        // A project of service type is installed with the service flag set; progress goes line by
        // line to the output.
        workspace.install(project, workspace.type(project) == Workspace.Type.SERVICE, out::line);
        return 0;
    }

    /** Fragt die KI; jeder Schritt der Websuche erscheint, sobald er beginnt. */
    private int ki(String question, Output out) throws Exception {
        // raw is trimmed, so "ki" followed only by spaces is a usage error.
        if (question.isEmpty()) {
            throw new IllegalArgumentException("Aufruf: ki <frage>");
        }
        // Web tools are optional and passed as null when missing; the assistant polls cancelled
        // through the supplier.
        AiAssistant.Reply reply = kernel.require(AiAssistant.class).ask(question,
                kernel.extension(WebTools.class).orElse(null), out::line, () -> cancelled);
        reply.text().lines().forEach(out::line);
        return 0;
    }

    // ---- Zerlegen der Zeile -----------------------------------------------------------------

    /** Ein Wort der Zeile und wo es beginnt. */
    record Word(String text, int start) {}

    /** Zerlegt an Leerraum; Anführungszeichen ("…" oder '…') halten Leerzeichen zusammen. */
    static List<Word> split(String line) {
        // Quotes may open and close inside a word; they are dropped and their contents join the
        // word, so ab"c d"e gives one word "abc de". An unclosed quote takes the rest of the line,
        // and "" alone yields an empty word. start is the index of the word's first character,
        // even if that is a quote; execute and exec cut the raw text there.
        List<Word> words = new ArrayList<>();
        int i = 0;
        while (i < line.length()) {
            while (i < line.length() && Character.isWhitespace(line.charAt(i))) {
                i++;
            }
            if (i >= line.length()) {
                break;
            }
            int start = i;
            StringBuilder word = new StringBuilder();
            char quote = 0;
            // While a quote is open, whitespace belongs to the word.
            while (i < line.length() && (quote != 0 || !Character.isWhitespace(line.charAt(i)))) {
                char c = line.charAt(i++);
                // A quote of the other kind inside an open quote is kept as a literal character.
                if (quote != 0 && c == quote) {
                    quote = 0;
                } else if (quote == 0 && (c == '"' || c == '\'')) {
                    quote = c;
                } else {
                    word.append(c);
                }
            }
            words.add(new Word(word.toString(), start));
        }
        return words;
    }
}
