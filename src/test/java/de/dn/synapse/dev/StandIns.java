/*
 * Starts two python3 helper processes from stubs/, a model server on one port and a web server on
 * the next. The constructor waits for each to print its ready line before going on. configure
 * writes the registry settings that point the AI assistant at them, script builds a request
 * carrying scripted model replies, and close ends both processes.
 */
package de.dn.synapse.dev;

import de.dn.synapse.kernel.Registry;

import org.junit.jupiter.api.Assumptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The model server and the web of the stand-ins in {@code stubs/} as real loopback peers, and the
 * registry settings that point the AI assistant at them.
 */
public final class StandIns implements AutoCloseable {

    /** The models the model stand-in offers; the first is the one set. */
    public static final String MODELS = "stand-in,stand-in-klein";

    /** The line that starts the scripted answers in a user message (see stubs/model-server.py). */
    public static final String SCRIPT = "=== modell ===";

    /**
     * The model server's port. webPort is always this port plus one.
     */
    public final int modelPort;
    public final int webPort;
    /**
     * Both processes belong to this object and are ended only by close.
     */
    private final Process model;
    private final Process web;

    /** Starts both on {@code port} and {@code port + 1}; skips the test without python3. */
    public StandIns(int port) throws IOException {
        // A failed assumption aborts and skips the test instead of failing it. The script paths
        // below are relative, so they resolve against the working directory and expect the project
        // root.
        Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/python3")),
                "python3 fehlt – die Stand-ins in stubs/ laufen damit (Debian-Paket python3)");
        modelPort = port;
        webPort = port + 1;
        model = start(List.of("stubs/model-server.py", "--port", "" + modelPort, "--models", MODELS));
        web = start(List.of("stubs/web-server.py", "--port", "" + webPort,
                "--pages", "src/test/resources/de/dn/synapse/dev/web"));
    }

    private static Process start(List<String> arguments) throws IOException {
        // Python's -u flag turns off output buffering, so the ready line reaches the pipe as soon
        // as it is printed.
        var command = new java.util.ArrayList<>(List.of("/usr/bin/python3", "-u"));
        command.addAll(arguments);
        // Ends with this JVM, however it ends: standard input closes then.
        command.add("--stop-on-eof");
        // Standard error goes straight to the test output, while standard output stays piped so
        // the ready line can be read.
        Process process = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // The stand-in prints one line once it listens.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))
                .readLine();
        // readLine blocks until a line arrives and returns null if the process ends first. In that
        // case, or on any other first line, the process is killed and startup fails.
        if (line == null || !line.contains("stand-in on")) {
            process.destroyForcibly();
            throw new IOException("stand-in did not start: " + arguments);
        }
        return process;
    }

    /** Points the assistant at the stand-ins: provider, endpoint, model, searXNG search, local pages. */
    public void configure(Registry registry, String provider) {
        // The provider string picks the protocol; the tests use "ollama" and "openai", which call
        // different paths on the same endpoint.
        registry.put("system/ai/provider", provider);
        registry.put("system/ai/endpoint", "http://127.0.0.1:" + modelPort);
        registry.put("system/ai/model", "stand-in");
        registry.put("system/ai/web/search", "searxng");
        registry.put("system/ai/web/searxngUrl", "http://127.0.0.1:" + webPort);
        registry.put("system/ai/web/allowLocal", true);
    }

    /** A request whose model answers are the given turns, one per call. */
    public static String script(String request, String... turns) {
        // script("Frage", "A", "B") gives "Frage\n=== modell ===\nA\n=== modell ===\nB\n", one
        // marked turn for each model call.
        StringBuilder text = new StringBuilder(request).append('\n');
        for (String turn : turns) text.append(SCRIPT).append('\n').append(turn).append('\n');
        return text.toString();
    }

    @Override
    public void close() throws InterruptedException {
        // The model server is ended before the web server. Each gets a normal destroy and up to 5
        // s to exit, and is not killed forcibly.
        for (Process process : List.of(model, web)) {
            process.destroy();
            process.waitFor(5, TimeUnit.SECONDS);
        }
    }
}
