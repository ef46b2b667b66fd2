/*
 * Runs a host command inside a pseudo-terminal and connects it to a Screen. shell and command
 * build the argv, and run starts the PTY with a cleaned, terminal-typed environment. run then
 * hands the Screen callbacks for keystrokes and resizes, and pumps PTY output onto the Screen on
 * the calling thread until the PTY closes. It publishes the running process through an
 * AtomicReference while it runs, so another thread can stop it. Screen.close always ends a started
 * run, carrying the exit code or -1.
 */
package de.dn.synapse.host;

import com.pty4j.PtyProcess;
import com.pty4j.PtyProcessBuilder;
import com.pty4j.WinSize;
import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Host-Befehle auf einem echten Pseudo-Terminal (PTY) über PTY4J: Farben, Ctrl-C,
 * Vollbildprogramme und Größenänderungen des Fensters funktionieren wie in einem
 * gewöhnlichen Terminal.
 *
 * <p>Unter Windows wird vor dem ersten Start die Ctrl-C-Behandlung der eigenen
 * Konsole wieder freigegeben ({@code SetConsoleCtrlHandler(NULL, FALSE)}).</p>
 */
public final class HostPty {

    private HostPty() {}

    /** Ob die Ctrl-C-Freigabe schon versucht wurde — sie geschieht höchstens einmal. */
    private static final AtomicBoolean CTRL_C_ALLOWED = new AtomicBoolean();

    private static void allowCtrlC() {
        // On non-Windows the method returns before compareAndSet, so the flag stays false there.
        // On Windows only the first caller gets through, and a failed native call is never
        // retried.
        if (!HostShell.isWindows() || !CTRL_C_ALLOWED.compareAndSet(false, true)) {
            return; // nur unter Windows nötig
        }
        try {
            Native.load("kernel32", Kernel32.class).SetConsoleCtrlHandler(null, false);
        } catch (RuntimeException | LinkageError e) {
            // ohne JNA/kernel32 bleibt es einfach bei der bisherigen Behandlung
        }
    }

    /** Zugriff auf {@code kernel32} über JNA. */
    private interface Kernel32 extends Library {
        boolean SetConsoleCtrlHandler(Pointer handler, boolean add);
    }

    /** Die interaktive Shell als PTY-Argv. */
    public static List<String> shell() {
        if (HostShell.isWindows()) {
            String comspec = System.getenv("COMSPEC");
            return List.of(comspec != null && !comspec.isBlank() ? comspec : "cmd.exe");
        }
        String shell = System.getenv("SHELL");
        // The user's SHELL, or /bin/sh when it is unset or blank, is started with -l.
        return List.of(shell != null && !shell.isBlank() ? shell : "/bin/sh", "-l");
    }

    /** Eine einzelne Befehlszeile als PTY-Argv: {@code cmd.exe /d /s /c …} bzw. {@code /bin/sh -c …}. */
    public static List<String> command(String line) {
        if (HostShell.isWindows()) {
            // Unlike HostShell.commandLine, no chcp 65001 is put in front of the line here.
            return List.of("cmd.exe", "/d", "/s", "/c", line);
        }
        return List.of("/bin/sh", "-c", line);
    }

    /**
     * Startet das Kommando im PTY und reicht seine Ausgabe auf {@code screen} durch;
     * Tastatureingaben und Größenänderungen gehen über {@link Screen#open} zurück ins PTY.
     *
     * @return der Exit-Code
     */
    public static int run(List<String> command, Path directory, Screen screen,
            AtomicReference<Process> running) throws IOException, InterruptedException {
        allowCtrlC();
        // System.getenv returns an unmodifiable map, so a copy is made before clean and the TERM
        // entries change it; the JVM's own environment is not touched.
        Map<String, String> environment = new HashMap<>(System.getenv());
        HostShell.clean(environment);
        environment.put("TERM", "xterm-256color");
        environment.put("COLORTERM", "truecolor");

        PtyProcessBuilder builder = new PtyProcessBuilder(command.toArray(String[]::new))
                .setEnvironment(environment)
                .setInitialColumns(screen.columns())
                .setInitialRows(screen.rows())
                .setConsole(false)
                .setUseWinConPty(true);
        if (directory != null) {
            builder.setDirectory(directory.toString());
        }
        PtyProcess process = builder.start();
        if (running != null) {
            running.set(process);
        }

        // exit stays -1 unless waitFor returns, so close reports -1 after an interrupt or an I/O
        // failure.
        int exit = -1;
        try {
            OutputStream keyboard = process.getOutputStream();
            // open is called before pump, so the callbacks exist before any output appears.
            // Keystrokes are UTF-8 encoded and flushed straight into the PTY, and writes after the
            // shell has gone are ignored.
            screen.open(keys -> {
                try {
                    keyboard.write(keys.getBytes(StandardCharsets.UTF_8));
                    keyboard.flush();
                } catch (IOException e) {
                    // die Shell ist weg; das Ende meldet waitFor
                }
            }, (columns, rows) -> {
                try {
                    if (process.isAlive()) {
                        process.setWinSize(new WinSize(columns, rows));
                    }
                } catch (RuntimeException e) {
                    // das Kind kann mitten im Resize sterben
                }
            });
            // Blocks the calling thread until the PTY reaches end of stream or fails; only then
            // does waitFor collect the code.
            pump(process.getInputStream(), screen); // bis das PTY schließt
            exit = process.waitFor();
            return exit;
        } catch (InterruptedException e) {
            // An interrupt kills the whole process tree before the exception is rethrown; finally
            // still clears running and calls close with -1.
            HostShell.destroy(process);
            throw e;
        } finally {
            if (running != null) {
                running.set(null);
            }
            screen.close(exit);
        }
    }

    /** Reicht das PTY auf den Schirm durch, bis es schließt. Blockiert. */
    private static void pump(InputStream output, Screen screen) {
        CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPLACE)
                .onUnmappableCharacter(CodingErrorAction.REPLACE);
        // Reads come in chunks of up to 8192 bytes. bytes holds one chunk plus the tail of a split
        // UTF-8 sequence. UTF-8 decodes to at most one char per byte, so a single decode always
        // fits into chars.
        ByteBuffer bytes = ByteBuffer.allocate(16384);
        CharBuffer chars = CharBuffer.allocate(16384);
        byte[] buffer = new byte[8192];
        try {
            int read;
            while ((read = output.read(buffer)) >= 0) {
                if (read == 0) {
                    continue; // 0 heißt hier nicht Ende
                }
                bytes.put(buffer, 0, read);
                bytes.flip();
                // Example: "ä" arrives as C3 A4 split across two reads. The first decode leaves C3
                // in bytes, compact moves it to the front, and the next read appends A4, so the
                // character decodes whole.
                decoder.decode(bytes, chars, false); // ein Zeichen kann über zwei Reads verteilt sein
                bytes.compact();
                chars.flip();
                if (chars.hasRemaining()) {
                    // Only non-empty text reaches the screen; a read that held just the start of a
                    // sequence produces no write.
                    screen.write(chars.toString());
                }
                chars.clear();
            }
        } catch (IOException e) {
            // das Kind ist beendet oder das PTY geschlossen
        }
    }

    /**
     * Das Ziel eines PTY.
     *
     * <ul>
     *   <li>{@link #columns()} / {@link #rows()} — die Maße beim Start</li>
     *   <li>{@link #open} — liefert den Weg für Tastatureingaben und Größenänderungen</li>
     *   <li>{@link #write} — Ausgabe des PTY</li>
     *   <li>{@link #close} — das PTY ist beendet, mit Exit-Code (-1, wenn keiner vorliegt)</li>
     * </ul>
     */
    public interface Screen {
        /**
         * columns and rows are read once, before the PTY starts; later sizes come only through the
         * resize callback.
         */
        int columns();

        int rows();

        /**
         * Called once per started run, before any write. The callbacks it gets feed keyboard input
         * and size changes into the PTY.
         */
        void open(Consumer<String> keys, BiConsumer<Integer, Integer> resize);

        /**
         * Called on run's thread with decoded chunks, which can end in the middle of a line or an
         * escape sequence.
         */
        void write(String text);

        /**
         * Called once after the PTY has started, also when run ends with an exception; it is not
         * called if starting fails.
         */
        void close(int exitCode);
    }
}
