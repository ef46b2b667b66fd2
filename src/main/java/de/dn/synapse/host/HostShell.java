/*
 * Runs host commands and host shells as plain child processes, without a terminal. run executes
 * one line and passes its output on line by line. interactive keeps a shell open, with a line
 * sender for stdin and a reader that also flushes unterminated prompts. startBackground registers
 * a long-running command with the kernel and logs its output on a daemon thread. All three use
 * clean on the environment and close stdin, or take it over. destroy kills a whole process tree,
 * and the blocking methods call it when they are interrupted.
 */
package de.dn.synapse.host;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Zugriff auf die Host-Shell.
 *
 * <p>{@code cmd.exe /d /s /c} bei Windows, {@code /bin/sh -c} bei POSIX für einzelne Befehle;
 * mit {@code sh -i} (oder {@code cmd.exe /k}) eine <em>interaktive</em> Shell, die programmgesteuert
 * über stdin/stdout bedient wird.</p>
 */
public final class HostShell {

    private HostShell() {}

    public static boolean isWindows() {
        // A missing os.name becomes "", which means POSIX behaviour.
        return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
    }

    /**
     * Host-Shell-Kommandozeile.
     *
     * <p>Windows: {@code chcp 65001} vorgeschaltet, damit {@code cmd.exe} in UTF-8 statt
     * in seiner OEM-Codepage antwortet.</p>
     */
    public static List<String> commandLine(String command) {
        if (isWindows()) {
            // Example: "dir" becomes "chcp 65001 >nul & dir". & runs the command after chcp
            // whatever its result, and >nul hides chcp's confirmation.
            return List.of("cmd.exe", "/d", "/s", "/c", "chcp 65001 >nul & " + command);
        }
        return List.of("/bin/sh", "-c", command);
    }

    /** Der Zeichensatz für Ein- und Ausgabe der Host-Shell — immer UTF-8. */
    public static java.nio.charset.Charset charset() {
        return java.nio.charset.StandardCharsets.UTF_8;
    }

    /** Klartext-Beschreibung der Host-Umgebung: Betriebssystem, Shell und Benutzer. */
    public static String describe() {
        // Always names cmd.exe or /bin/sh, not the SHELL variable that interactive uses.
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " ("
                + System.getProperty("os.arch") + "), " + (isWindows() ? "cmd.exe" : "/bin/sh") + ", Benutzer "
                + System.getProperty("user.name");
    }

    /**
     * Führt {@code command} in der Host-Shell aus und reicht die Ausgabezeilen weiter.
     *
     * @param running wo der Aufrufer den Prozess hinterlegt bekommt, damit ein Stopp ihn findet
     * @return der Exit-Code
     */
    public static int run(String command, Path directory, java.util.function.Consumer<String> output,
            java.util.concurrent.atomic.AtomicReference<Process> running)
            throws IOException, InterruptedException {
        // stderr is merged into stdout, so one reader sees both and the child cannot stall on a
        // full, unread error pipe.
        ProcessBuilder builder = new ProcessBuilder(commandLine(command))
                .redirectErrorStream(true);
        if (directory != null) {
            // With a null directory the child inherits the JVM's working directory.
            builder.directory(directory.toFile());
        }
        clean(builder.environment());
        Process process = builder.start();
        if (running != null) {
            running.set(process);
        }
        try {
            // stdin sofort schließen: ein Programm, das liest, bekommt EOF statt zu warten
            process.getOutputStream().close();
            // readLine drops \n and \r\n terminators, so output receives bare lines; waitFor is
            // reached only after end of stream.
            try (java.io.BufferedReader reader =
                    new java.io.BufferedReader(
                            new java.io.InputStreamReader(process.getInputStream(), charset()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.accept(line);
                }
            }
            return process.waitFor();
        } catch (InterruptedException e) {
            // On interrupt the process tree is killed and the exception rethrown; finally clears
            // running in every case.
            destroy(process);
            throw e;
        } finally {
            if (running != null) {
                running.set(null);
            }
        }
    }

    /**
     * Die Kommandozeile einer interaktiven Host-Shell.
     *
     * <p>Windows: {@code cmd.exe /d /k} (ohne AutoRun), vorab {@code chcp 65001 >nul} für UTF-8.
     * POSIX: {@code $SHELL -i}, sonst {@code /bin/sh -i}.</p>
     */
    public static List<String> interactiveCommandLine() {
        if (isWindows()) {
            // /k keeps cmd.exe running after chcp, and /d skips AutoRun commands.
            return List.of("cmd.exe", "/d", "/k", "chcp 65001 >nul");
        }
        String shell = System.getenv("SHELL");
        return List.of(shell != null && !shell.isBlank() ? shell : "/bin/sh", "-i");
    }

    /**
     * Ob die interaktive Shell eingegebene Zeilen selbst auf stdout wiederholt — unter
     * Windows tut {@code cmd.exe} das.
     */
    public static boolean interactiveEchoes() {
        return isWindows();
    }

    /**
     * Eine interaktive Host-Shell.
     *
     * <p>Jede über {@code input} gereichte Zeile wird in die stdin der Shell geschrieben, jede
     * Ausgabezeile über {@code output} weitergereicht — so lange, bis stdout schließt. Eine
     * Zeile ohne Zeilenumbruch (etwa der Prompt) wird ausgegeben, sobald kurz nichts mehr
     * nachkommt.</p>
     *
     * @param running wo der Aufrufer den Prozess hinterlegt bekommt, damit ein Stopp ihn findet
     * @return der Exit-Code der Shell
     */
    public static int interactive(Path directory, java.util.function.Consumer<String> output,
            java.util.function.Consumer<java.util.function.Consumer<String>> input,
            java.util.concurrent.atomic.AtomicReference<Process> running)
            throws IOException, InterruptedException {
        ProcessBuilder builder = new ProcessBuilder(interactiveCommandLine())
                .redirectErrorStream(true);
        if (directory != null) {
            builder.directory(directory.toFile());
        }
        clean(builder.environment());
        Process process = builder.start();
        if (running != null) {
            running.set(process);
        }

        // input receives a sender that the caller keeps. Each call appends the platform line
        // ending and flushes at once, so "dir" reaches cmd.exe as "dir\r\n".
        java.io.Writer stdin = new java.io.OutputStreamWriter(process.getOutputStream(), charset());
        String ending = isWindows() ? "\r\n" : "\n";
        input.accept(line -> {
            try {
                stdin.write(line + ending);
                stdin.flush();
            } catch (IOException e) {
                // die Shell ist weg (exit) — das meldet eine Zeile statt eines Fehlers
                output.accept("(Die Shell nimmt keine Eingabe mehr an: " + e.getMessage() + ")");
            }
        });

        // exitCode is set only in the end-of-stream branch; every other way out of the loop is an
        // exception.
        int exitCode;
        try (java.io.Reader reader =
                new java.io.InputStreamReader(process.getInputStream(), charset())) {
            StringBuilder pending = new StringBuilder();
            char[] buffer = new char[4096];
            while (true) {
                int read = reader.read(buffer);
                if (read < 0) {
                    // A last line without a newline is still delivered before waitFor.
                    if (!pending.isEmpty()) {
                        output.accept(strip(pending));
                    }
                    exitCode = process.waitFor();
                    break;
                }
                for (int i = 0; i < read; i++) {
                    char c = buffer[i];
                    // Only '\n' ends a line; a '\r' before it stays in pending and strip removes
                    // it, so CRLF output comes out clean.
                    if (c == '\n') {
                        output.accept(strip(pending));
                        pending.setLength(0);
                    } else {
                        pending.append(c);
                    }
                }
                // Der Prompt endet ohne Zeilenumbruch. Was auch nach einer kurzen Pause noch
                // ohne '\n' dasteht, wird als eigene Zeile ausgegeben.
                if (!pending.isEmpty() && !reader.ready()) {
                    // Example: the shell prints "$ " and waits. Nothing more is ready, so after 30
                    // ms "$ " is emitted as its own line. Text that later continues the same line
                    // is emitted as a separate line.
                    Thread.sleep(30);
                    if (!reader.ready()) {
                        output.accept(strip(pending));
                        pending.setLength(0);
                    }
                }
            }
        } catch (InterruptedException e) {
            destroy(process);
            throw e;
        } finally {
            if (running != null) {
                running.set(null);
            }
        }
        return exitCode;
    }

    /** Schneidet abschließende {@code '\r'} ab. */
    private static String strip(StringBuilder line) {
        // Removes every trailing '\r': "ok\r\r" gives "ok", and a buffer of only '\r' gives "".
        int end = line.length();
        while (end > 0 && line.charAt(end - 1) == '\r') {
            end--;
        }
        return line.substring(0, end);
    }

    /**
     * Entfernt {@code NoDefaultCurrentDirectoryInExePath} (ohne Rücksicht auf
     * Groß-/Kleinschreibung) aus der Umgebung des Kindprozesses.
     */
    public static void clean(Map<String, String> environment) {
        // equalsIgnoreCase removes the key however it is capitalised; both ProcessBuilder
        // environments here and the PTY environment in HostPty use it.
        environment.keySet().removeIf(key -> key.equalsIgnoreCase("NoDefaultCurrentDirectoryInExePath"));
    }

    /**
     * Startet ein Hintergrundprogramm und meldet es beim Kernel als Prozess an.
     *
     * <p>Die Ausgabe landet zeilenweise im Prozess-Log, beim Ende wird der Exit-Code gemeldet.</p>
     */
    public static de.dn.synapse.kernel.SynProcess startBackground(
            de.dn.synapse.kernel.Kernel kernel, String command, Path directory, String owner)
            throws IOException {
        ProcessBuilder builder = new ProcessBuilder(commandLine(command))
                .redirectErrorStream(true);
        if (directory != null) {
            builder.directory(directory.toFile());
        }
        clean(builder.environment());
        Process process = builder.start();
        // stdin is closed at once, as in run, so a reading program gets EOF.
        process.getOutputStream().close();

        // Example: a 50-character command is shown as its first 40 characters plus "…"; commands
        // of up to 40 characters stay whole.
        String name = command.length() > 40 ? command.substring(0, 40) + "…" : command;
        // attach receives destroy(process) as the stop action, so stopping it kills the whole host
        // process tree.
        de.dn.synapse.kernel.SynProcess synProcess = kernel.processes().attach(
                name, de.dn.synapse.kernel.ProcessKind.HOST, owner,
                () -> destroy(process));
        synProcess.log().add("Host-PID " + process.pid() + ": " + command);

        // Copies the merged output line by line into the process log. Then it reports the exit to
        // the kernel, failed when the code is non-zero: exit 2 reports failure with "Exit-Code 2".
        Thread pump = new Thread(() -> {
            try (java.io.BufferedReader reader = new java.io.BufferedReader(
                    new java.io.InputStreamReader(process.getInputStream(), charset()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    synProcess.log().add(line);
                }
            } catch (IOException e) {
                // der Strom endet mit dem Prozess
            }
            int code;
            try {
                code = process.waitFor();
            } catch (InterruptedException e) {
                // On interrupt the flag is restored and the thread returns without reporting an
                // exit to the kernel.
                Thread.currentThread().interrupt();
                return;
            }
            kernel.processes().exit(synProcess.pid(), code != 0,
                    "Exit-Code " + code);
        }, "syn-host-" + synProcess.pid());
        // As a daemon thread the pump never keeps the JVM alive.
        pump.setDaemon(true);
        pump.start();
        return synProcess;
    }

    /**
     * Beendet den Prozess samt aller Nachfahren zwangsweise und schließt seine Ausgabe.
     */
    public static void destroy(Process process) {
        try {
            // Descendants are killed before the process itself. Once the parent is gone, its
            // children are no longer found as its descendants.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
        } catch (UnsupportedOperationException e) {
            // Ersatzweg über das ProcessHandle der PID
            try {
                // Fallback: the same descendants are looked up through the ProcessHandle for the
                // PID.
                ProcessHandle.of(process.pid())
                        .ifPresent(handle -> handle.descendants().forEach(ProcessHandle::destroyForcibly));
            } catch (UnsupportedOperationException e1) {
                // dann bleibt nur der Prozess selbst
            }
        }
        process.destroyForcibly();
        try {
            // The output stream is closed as well, and an IOException while closing is ignored.
            process.getInputStream().close();
        } catch (IOException e) {
            // schon geschlossen
        }
    }
}
