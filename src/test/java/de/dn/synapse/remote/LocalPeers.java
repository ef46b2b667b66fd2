/*
 * Helps the tests drive outside programs: a PATH check so a test can skip, background servers
 * remembered and stopped after each test, and one-shot commands whose output comes back as a
 * string. Registered as a JUnit extension, the instance keeps the list of processes it started,
 * and afterEach stops each of them, first with a plain destroy, then forcibly after 5 seconds.
 */
package de.dn.synapse.remote;

import org.junit.jupiter.api.extension.AfterEachCallback;
import org.junit.jupiter.api.extension.ExtensionContext;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Debian programs a test starts on loopback, stopped after each test (a field with
 * {@code @RegisterExtension}); the tests skip when one is missing.
 */
public final class LocalPeers implements AfterEachCallback {

    private final List<Process> started = new ArrayList<>();

    /** Whether every program is on the PATH. */
    public static boolean installed(String... programs) {
        // A missing PATH becomes "", whose only entry is empty and skipped, so every program
        // counts as missing.
        String path = System.getenv().getOrDefault("PATH", "");
        for (String program : programs) {
            boolean found = false;
            for (String dir : path.split(File.pathSeparator)) {
                // The flag only accumulates, so one executable match in any directory is enough.
                found |= !dir.isEmpty() && Files.isExecutable(Path.of(dir, program));
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    /** Starts a server in the background; its output goes to {@code log}. */
    public Process start(Map<String, String> env, Path log, String... command) throws IOException {
        // Standard error is merged into standard output, and both go to the log file, which is
        // replaced rather than appended to.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(log.toFile());
        builder.environment().putAll(env);
        Process process = builder.start();
        started.add(process);
        return process;
    }

    /** Runs a command to its end and gives its output. */
    public static String run(Map<String, String> env, String input, String... command)
            throws IOException, InterruptedException {
        // Standard error is discarded so it cannot fill a pipe and block the program.
        ProcessBuilder builder = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.DISCARD);
        builder.environment().putAll(env);
        Process process = builder.start();
        // The input is written and the stream closed first, so the program sees end of input and
        // does not wait for more.
        process.getOutputStream().write(input.getBytes(StandardCharsets.UTF_8));
        process.getOutputStream().close();
        // readAllBytes blocks until the program closes its output; the following wait is bounded
        // to 10 seconds, and neither its result nor the exit code is checked.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        process.waitFor(10, TimeUnit.SECONDS);
        return output;
    }

    /** Where xdotool sees the pointer on the X display of {@code display}; empty if it cannot tell. */
    public static String pointer(Map<String, String> display) {
        try {
            // Any failure to start or read gives "", so callers that poll a prefix just try again.
            return run(display, "", "xdotool", "getmouselocation");
        } catch (IOException | InterruptedException e) {
            return "";
        }
    }

    @Override
    public void afterEach(ExtensionContext context) throws InterruptedException {
        for (Process process : started) {
            process.destroy();
            // A process that has not ended 5 seconds after destroy is killed forcibly.
            if (!process.waitFor(5, TimeUnit.SECONDS)) {
                process.destroyForcibly();
            }
        }
    }
}
