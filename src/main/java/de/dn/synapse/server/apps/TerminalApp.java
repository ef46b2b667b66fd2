/*
 * Builds a terminal window in which a console passes each non-blank line to a CommandShell,
 * running that command on its own daemon thread so the UI stays responsive. If a command starts a
 * program on the host, the HostPty.Screen swaps the window content for a TerminalView panel and
 * points keystrokes and size changes at that program through two atomic references. When the
 * program ends, the console comes back and shows a cleaned transcript. History is read and written
 * on kernel worker threads, and UI changes are handed to context.access. Completion is ignored and
 * Ctrl+C cancels while a command runs.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.synapse.host.HostPty;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.shell.CommandShell;
import de.dn.synapse.shell.ShellCompletion;
import de.dn.synapse.shell.ShellHistory;
import de.dn.synapse.ui.Console;
import de.dn.synapse.ui.TerminalView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/** Ein Terminal mit der Shell. Programme des Rechners laufen in einem eigenen Terminalfeld,
    das die Konsole ersetzt, bis sie beendet sind. */
public final class TerminalApp implements OsApp {

    public String id() { return "terminal"; }
    public String title() { return "Terminal"; }

    /**
     * The SVG markup is encoded once, when the class loads, into a base64 data URI that icon()
     * returns.
     */
    static final String ICON = "data:image/svg+xml;base64," + Base64.getEncoder().encodeToString((""
            + "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 64 64\">\n"
            + "  <rect x=\"3\" y=\"7\" width=\"58\" height=\"50\" rx=\"7\" fill=\"#0b0d10\" stroke=\"#3a4250\" stroke-width=\"2\"/>\n"
            + "  <rect x=\"3\" y=\"7\" width=\"58\" height=\"10\" rx=\"7\" fill=\"#2a303a\"/>\n"
            + "  <rect x=\"3\" y=\"13\" width=\"58\" height=\"4\" fill=\"#2a303a\"/>\n"
            + "  <circle cx=\"11\" cy=\"12\" r=\"2\" fill=\"#ff5f56\"/>\n"
            + "  <circle cx=\"18\" cy=\"12\" r=\"2\" fill=\"#ffbd2e\"/>\n"
            + "  <circle cx=\"25\" cy=\"12\" r=\"2\" fill=\"#27c93f\"/>\n"
            + "  <path d=\"M12 27 L22 34 L12 41\" fill=\"none\" stroke=\"#39d353\" stroke-width=\"4\"\n"
            + "        stroke-linecap=\"round\" stroke-linejoin=\"round\"/>\n"
            + "  <rect x=\"27\" y=\"38\" width=\"16\" height=\"6\" rx=\"1\" fill=\"#39d353\"/>\n"
            + "</svg>").getBytes(StandardCharsets.UTF_8));

    public String icon() { return ICON; }

    /**
     * Several terminals may be open at once, and each call to open builds its own shell, history,
     * worker and window.
     */
    @Override public boolean singleInstance() { return false; }

    @Override
    public Window open(AppContext context) {
        Kernel kernel = context.kernel();

        Console console = new Console(context.session()).testId("terminal-console");

        // Das Programm auf dem Rechner schreibt nicht in die Konsole, sondern in dieses Feld.
        TerminalView term = new TerminalView(context.session()).testId("terminal-pty");
        Label hostTitle = new Label("").variant("muted").testId("terminal-pty-title");
        Button endHost = Button.of("stop", "Beenden").variant("danger").testId("terminal-pty-stop");
        Box hostPanel = Box.vertical(
                Box.horizontal(hostTitle, endHost).gap(8).align("center"),
                term)
                .gap(4).testId("terminal-pty-panel");

        // Wohin Tastatur und Größenänderungen gerade gehen; ausgetauscht, solange ein
        // Programm des Rechners läuft.
        AtomicReference<Consumer<String>> keys = new AtomicReference<>(data -> {});
        // Both sinks start as no-ops, so typing into or resizing the terminal field while no host
        // program runs is dropped.
        AtomicReference<BiConsumer<Integer, Integer>> resize = new AtomicReference<>((c, r) -> {});
        // The callbacks read the reference on every event, so Screen.open and close can reroute
        // input without registering the handlers again.
        term.onData(data -> keys.get().accept(data));
        term.onResize((c, r) -> resize.get().accept(c, r));

        // This is a one-element array because the Screen and the callbacks need the window before
        // it exists; it is set near the end of open, before any command can be submitted.
        Window[] window = new Window[1];
        CommandShell shell = new CommandShell(kernel, context.user(), new CommandShell.Host() {
            @Override public boolean openApp(String appId) {
                // Unknown app ids return false without launching anything; the launch itself is
                // deferred through context.access.
                if (context.launcher().app(appId).isEmpty()) return false;
                context.access(() -> context.launcher().launch(appId));
                return true;
            }
            @Override public boolean openLoaded(String project, Object instance) {
                // Only OsApp instances are accepted. Because the launch runs later, after true has
                // already been returned, its RuntimeException is printed to the console instead of
                // reaching the shell.
                if (!(instance instanceof OsApp app)) return false;
                context.access(() -> {
                    try {
                        context.launcher().launch(app);
                    } catch (RuntimeException e) {
                        console.print("Fehler: " + (e.getMessage() == null ? e : e.getMessage()));
                    }
                });
                return true;
            }
        });
        // Bricht das laufende Programm ab.
        endHost.onClick(raw -> shell.cancel());

        HostPty.Screen screen = new HostPty.Screen() {
            public int columns() { return term.columns(); }
            public int rows() { return term.rows(); }

            // The program's input and resize sinks are installed first, so keystrokes reach it as
            // soon as the panel is shown; the content swap and focus run through context.access.
            public void open(Consumer<String> input, BiConsumer<Integer, Integer> sizes) {
                keys.set(input);
                resize.set(sizes);
                context.access(() -> {
                    term.clear();
                    hostTitle.text("Programm des Rechners – Eingaben gehen direkt dorthin; "
                            + "„■ Beenden“ bricht es ab.");
                    window[0].content(hostPanel);
                    term.focus();
                });
            }

            // Raw output, including control sequences, goes straight to the terminal field, which
            // interprets it.
            public void write(String data) { term.write(data); }

            // Resetting the sinks first means keystrokes that arrive after this point no longer
            // reach the ended program. A negative exitCode omits the code: 0 prints "(Code 0)",
            // while -1 prints nothing extra.
            public void close(int exitCode) {
                keys.set(data -> {});
                resize.set((c, r) -> {});
                context.access(() -> {
                    window[0].content(console);
                    // Was das Programm gezeigt hat, bleibt ohne Steuerfolgen in der Konsole stehen.
                    transcript(term.text()).forEach(console::print);
                    console.print("── Programm beendet"
                            + (exitCode >= 0 ? " (Code " + exitCode + ")" : "") + " ──");
                    console.focus();
                });
            }
        };

        console.prompt(shell.prompt()).awaitCommands(true);
        console.print("Synapse 0.2.0 auf " + kernel.nodeName()
                + " – 'help' zeigt alle Befehle, 'system <befehl>' führt Befehle des Betriebssystems aus.");
        // Der Verlauf wird im Hintergrund geladen, nicht auf dem UI-Thread.
        ShellHistory history = new ShellHistory(context.vfs(), context.user());
        kernel.workers().execute(() -> {
            List<String> lines = history.load();
            context.access(() -> console.history(lines));
        });

        // This holds the thread of the most recent command; its isAlive state decides in submit,
        // complete and interrupt whether a command is still running.
        final Thread[] worker = new Thread[1];
        console.onSubmit(raw -> {
            String line = raw.value();
            // Ein laufender Befehl erwartet gerade eine Eingabe.
            if (shell.interacting()) {
                // Gibt die Interaktion selbst kein Echo, wird die Eingabe hier angezeigt.
                if (!shell.interactionEchoes()) console.print(line);
                // Answers to a running command return here, before the prompt echo and history
                // write, so they never land in the history.
                shell.input(line);
                return;
            }
            console.print(shell.prompt() + line);
            // A blank line is echoed with the prompt but is neither run nor recorded.
            if (line.trim().isEmpty()) return;
            // Only one command runs at a time; commandDone releases the console's input even
            // though nothing was started.
            if (worker[0] != null && worker[0].isAlive()) {
                console.print("Es läuft noch ein Befehl (Strg+C bricht ab).");
                console.commandDone();
                return;
            }
            context.log("> " + line);

            // Im Hintergrund in den Verlauf schreiben und die Liste danach neu laden.
            kernel.workers().execute(() -> {
                // The list is reloaded only when add reports a change, and that reload also runs
                // on the worker thread.
                if (history.add(line)) {
                    List<String> lines = history.load();
                    context.access(() -> console.history(lines));
                }
            });

            console.busy(true);
            Thread thread = new Thread(() -> {
                shell.execute(line, new CommandShell.Output() {
                    public void line(String text) { console.print(text); }
                    public void clear() { context.access(console::clear); }

                    @Override public boolean interactive() { return true; }
                    @Override public HostPty.Screen terminal() { return screen; }
                    // While a command waits for input, busy is cleared and the prompt is emptied
                    // so the user can type the answer; when the wait ends, both are restored.
                    @Override public void interacting(boolean active) {
                        context.access(() -> {
                            console.busy(!active);
                            console.prompt(active ? "" : shell.prompt());
                            if (active) console.focus();
                        });
                    }
                });
                // Once execute returns, busy is cleared, the prompt is re-read from the shell and
                // commandDone lets the console accept the next line.
                context.access(() -> {
                    console.busy(false);
                    console.prompt(shell.prompt());
                    console.commandDone();
                    console.focus();
                });
            }, "syn-terminal-" + context.pid());
            // A daemon thread does not keep the JVM alive if a command never finishes.
            thread.setDaemon(true);
            worker[0] = thread;
            thread.start();
        });

        console.onComplete(raw -> {
            // Während ein Befehl läuft oder eine Eingabe erwartet, gibt es nichts zu vervollständigen.
            if (shell.interacting() || worker[0] != null && worker[0].isAlive()) return;
            Console.Completion asked = Console.completion(raw);
            ShellCompletion.Result result = shell.complete(asked.line(), asked.caret());
            if (!result.candidates().isEmpty()) {
                // Zeile und mögliche Vervollständigungen ausgeben.
                console.print(shell.prompt() + asked.line());
                console.print(columns(result.candidates()));
            }
            // The console gets the line back even with no candidates, because the shell may have
            // extended it, for example with a single unique match.
            console.completed(result.line(), result.caret());
        });

        console.onInterrupt(raw -> {
            // With no command running, Ctrl+C only echoes the prompt with "^C".
            if (worker[0] != null && worker[0].isAlive()) shell.cancel();
            else console.print(shell.prompt() + "^C");
        });

        window[0] = new Window(title()).icon(icon()).position(160, 110).size(820, 480).testId("terminal-window")
                .content(console);
        // Beim Schließen des Fensters wird ein laufender Befehl abgebrochen.
        context.onDispose(shell::cancel);
        // onDispose makes closing the window cancel a running command.
        return window[0];
    }

    /** Setzt Namen in gleich breite Spalten, höchstens 90 Zeichen je Zeile. */
    static String columns(List<String> names) {
        // Each cell is as wide as the longest name plus two spaces, and perLine is 90 divided by
        // that width, at least 1. For example, "ls", "cat" and "mkdir" give a width of 7 and 12
        // names per line. An empty list returns "".
        int width = names.stream().mapToInt(String::length).max().orElse(0) + 2;
        int perLine = Math.max(1, 90 / Math.max(1, width));
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < names.size(); i++) {
            if (i > 0 && i % perLine == 0) out.append('\n');
            String name = names.get(i);
            // The last name in a row and the last name overall are not padded, so no line ends in
            // spaces; a name longer than 88 characters gets a line to itself.
            out.append(i % perLine == perLine - 1 || i == names.size() - 1
                    ? name : name + " ".repeat(width - name.length()));
        }
        return out.toString();
    }

    /** Der Text eines Terminals ohne Steuerfolgen und Steuerzeichen, ohne leere Zeilen am
        Anfang und Ende, mehrere Leerzeilen zusammengefasst, höchstens die letzten 200 Zeilen. */
    static List<String> transcript(String raw) {
        // In order, this removes OSC sequences ended by BEL or ESC \, CSI sequences, charset
        // selections after ESC ( or ), single-character escapes, and then the remaining C0 control
        // characters and DEL. Tab, newline and carriage return are kept.
        String text = raw
                .replaceAll("\\x1B\\][^\\x07\\x1B]*(\\x07|\\x1B\\\\)", "")
                .replaceAll("\\x1B\\[[0-?]*[ -/]*[@-~]", "")
                .replaceAll("\\x1B[()][0-9A-Za-z]", "")
                .replaceAll("\\x1B[=>78NOMDEHc]", "")
                .replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "");
        List<String> lines = new ArrayList<>();
        for (String line : text.split("\n", -1)) {
            // Ein "\r" am Ende fällt weg; nach einem "\r" in der Zeile zählt nur, was danach steht.
            String shown = line;
            // The search starts before the last character, so a trailing "\r" is not taken as an
            // overwrite. For example, "abc\rxy\r" gives cr 3, loses its trailing "\r" and becomes
            // "xy".
            int cr = shown.lastIndexOf('\r', shown.length() - 2);
            if (shown.endsWith("\r")) shown = shown.substring(0, shown.length() - 1);
            if (cr >= 0 && cr < shown.length()) shown = shown.substring(cr + 1);
            lines.add(shown.stripTrailing());
        }
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isBlank()) lines.remove(lines.size() - 1);
        while (!lines.isEmpty() && lines.get(0).isBlank()) lines.remove(0);
        // Aufeinanderfolgende Leerzeilen zu einer zusammenfassen.
        List<String> compact = new ArrayList<>();
        for (String line : lines)
            if (!(line.isBlank() && !compact.isEmpty() && compact.get(compact.size() - 1).isBlank()))
                compact.add(line);
        // This returns a view of at most the last 200 lines of the compacted list.
        return compact.subList(Math.max(0, compact.size() - 200), compact.size());
    }
}
