/*
 * Tests the command shell over real kernels, each built from a World in a temporary folder with
 * one admin and one ordinary user. Every World is recorded so that the AfterEach hook closes it,
 * and every shell gets a Host that answers false to both of its requests. The tests cover four
 * things. A module command sees the working directory and its raw and split arguments, and notices
 * a cancel sent from another thread. Paths complete inside the user's home. exec runs against a
 * second kernel whose bus delivers messages locally. The ki command reaches a model through an
 * HTTP relay that records each request body.
 */
package de.dn.synapse.shell;

import com.sun.net.httpserver.HttpServer;
import de.dn.synapse.dev.AiAssistant;
import de.dn.synapse.dev.StandIns;
import de.dn.synapse.dev.WebTools;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.World;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import static org.junit.jupiter.api.Assertions.*;

/** Die Shell, wie das Terminal sie baut: Befehle, Rechte, Vervollständigung, Abbruch, exec. */
class CommandShellTest {

    @TempDir
    Path temp;
    /**
     * Every World made by kernel() is added here, so stop() closes all of them, including both
     * worlds when a test makes two kernels.
     */
    final List<World> worlds = new ArrayList<>();

    /** Ein Kernel mit Vfs wie in SynapseSystem, "admin" als Administrator, "anna" als Benutzerin. */
    Kernel kernel(String name) {
        // The registry initialiser sets the node name. The prompt shows this name after '@', and
        // exec addresses a kernel by it ("dort").
        World world = new World(temp.resolve(name), registry -> registry.put("system/node/name", name));
        Admins.mark(world.registry, "admin", true);
        // Drives are set up for both users. The exec test expects admin's remote shell to start in
        // /home/admin.
        world.drives("admin", "anna");
        worlds.add(world);
        return world.kernel;
    }

    CommandShell shell(Kernel kernel, String user) {
        return new CommandShell(kernel, user, new CommandShell.Host() {
            @Override public boolean openApp(String appId) { return false; }
            @Override public boolean openLoaded(String project, Object instance) { return false; }
        });
    }

    @AfterEach
    void stop() {
        worlds.forEach(World::close);
    }

    @Test
    void moduleCommandsRunInTheWorkingDirectoryAndSeeACancel() throws Exception {
        Kernel kernel = kernel("eins");
        CommandShell shell = shell(kernel, "anna");
        // The folder has to exist before the test changes into it. A cd to a missing folder
        // returns 1 with "Kein Ordner", as the exec test shows.
        CommandShell.vfs(kernel).forUser("anna").mkdirs("/home/anna/Texte");
        List<String> out = new ArrayList<>();
        CountDownLatch waiting = new CountDownLatch(1);
        // The command prints the directory, the raw arguments and the split arguments, then
        // releases the latch. It polls the cancel flag every 10 ms and returns 5, so the test can
        // see that the command's own exit code came back through execute.
        ShellCommands.of(kernel).register(new ShellCommands.Command("warte", "warte <text>", "wartet",
                (args, context, o) -> {
                    o.line(context.directory() + " " + context.rawArguments() + " " + args);
                    waiting.countDown();
                    while (!context.cancelled().getAsBoolean()) {
                        LockSupport.parkNanos(10_000_000);
                    }
                    return 5;
                }));

        // The relative path resolves against the home folder, and the prompt then shows home as ~.
        assertEquals(0, shell.execute("cd Texte", out::add));
        assertEquals("anna@eins:~/Texte$ ", shell.prompt());
        // execute blocks until the command returns, so it runs on another thread. The latch proves
        // the command has started before cancel() is sent.
        CompletableFuture<Integer> module = CompletableFuture.supplyAsync(() -> shell.execute("warte  \"a b\"  c", out::add));
        assertTrue(waiting.await(10, TimeUnit.SECONDS));
        shell.cancel();
        assertEquals(5, module.get(10, TimeUnit.SECONDS));
        // Worked example: the input is "warte  \"a b\"  c". The raw arguments keep the quotes and
        // the double space but lose the leading blanks, giving "\"a b\"  c". The split arguments
        // group the quoted words, giving [a b, c].
        assertEquals("/home/anna/Texte \"a b\"  c [a b, c]", out.get(0));
        // The help output also lists commands registered at runtime, together with their
        // description.
        assertEquals(0, shell.execute("help", out::add));
        assertTrue(out.stream().anyMatch(line -> line.contains("warte") && line.contains("wartet")));
    }

    @Test
    void completesPathsInTheUsersFolder() throws Exception {
        Kernel kernel = kernel("eins");
        CommandShell.vfs(kernel).forUser("anna").mkdirs("/home/anna/Texte");
        // "ls ~/Te" with the cursor at 7, its end, completes to "ls ~/Texte/". The new cursor is
        // 11, the length of that text. The candidate list is empty because only one folder
        // matches.
        assertEquals(new ShellCompletion.Result("ls ~/Texte/", 11, List.of()),
                shell(kernel, "anna").complete("ls ~/Te", 7));
    }

    @Test
    void execRunsOnTheOtherKernelOnlyWhenItAllowsRemoteShells() {
        Kernel here = kernel("hier");
        Kernel there = kernel("dort");
        // Messages for another node go straight into the other kernel's local delivery, so both
        // kernels talk within this process.
        here.bus().remoteTransport((node, message, timeout) -> there.bus().deliverLocal(message, timeout));
        Runnable unbind = CommandShell.bindRemoteShell(there);
        List<String> out = new ArrayList<>();
        CommandShell shell = shell(here, "admin");

        // Until the remote registry allows remote shells, exec returns 1 and prints a line
        // containing "keine Befehle".
        assertEquals(1, shell.execute("exec dort pwd", out::add));
        assertTrue(out.get(0).contains("keine Befehle"), out.get(0));

        out.clear();
        there.registry().put("system/network/allowRemoteShell", true);
        // cd /tmp succeeds and prints nothing, yet the next pwd prints /home/admin. Each exec
        // therefore starts again in the user's home.
        assertEquals(0, shell.execute("exec dort cd /tmp", out::add));
        assertEquals(0, shell.execute("exec dort pwd", out::add));
        assertEquals(1, shell.execute("exec dort cd /nirgends", out::add));
        // A command run through system on the remote kernel sends its output line back to the
        // calling shell.
        assertEquals(0, shell.execute("exec dort system echo hallo", out::add));
        assertEquals(List.of("/home/admin", "Kein Ordner: /nirgends", "hallo"), out);
        out.clear();
        // The same exec fails with 1 for the ordinary user. The printed line names the missing
        // right, shell/exec.
        assertEquals(1, shell(here, "anna").execute("exec dort pwd", out::add));
        assertEquals(List.of("Keine Berechtigung: exec (Recht shell/exec)"), out);
        unbind.run();
    }

    @Test
    void kiAsksTheModelWhichSearchesTheWebFirst() throws Exception {
        Kernel kernel = kernel("eins");
        try (StandIns standIns = new StandIns(32140)) {
            // Was das Modell bekommt, hält ein Vermittler fest, der jede Anfrage an den Stand-in weiterreicht.
            List<String> sent = new CopyOnWriteArrayList<>();
            // Port 0 lets the operating system pick a free port, which is read back below for the
            // registry.
            HttpServer relay = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            relay.createContext("/", exchange -> {
                byte[] body = exchange.getRequestBody().readAllBytes();
                sent.add(new String(body, StandardCharsets.UTF_8));
                // The body is forwarded to the same path on the model port, and the status and
                // body are copied back. sent therefore holds every request body in order.
                HttpURLConnection model = (HttpURLConnection) URI.create("http://127.0.0.1:" + standIns.modelPort
                        + exchange.getRequestURI()).toURL().openConnection();
                model.setDoOutput(true);
                model.getOutputStream().write(body);
                byte[] answer = model.getInputStream().readAllBytes();
                exchange.sendResponseHeaders(model.getResponseCode(), answer.length);
                exchange.getResponseBody().write(answer);
                exchange.close();
            });
            relay.start();
            standIns.configure(kernel.registry(), "ollama");
            // The endpoint points at the relay, so every model call goes through it and gets
            // recorded.
            kernel.registry().put("system/ai/endpoint", "http://127.0.0.1:" + relay.getAddress().getPort());
            // Wie SynapseSystem sie dem Kernel gibt.
            kernel.extend(AiAssistant.class, new AiAssistant(kernel.registry()));
            kernel.extend(WebTools.class, new WebTools(kernel.registry()));
            List<String> out = new ArrayList<>();

            // The script makes the first reply ask for a web search for "Kreiszahl" and the second
            // reply give the answer. The expected lines are the search notice, "(Skript 2/2)" and
            // the answer.
            assertEquals(0, shell(kernel, "anna").execute("ki " + StandIns.script("Was ist Pi?",
                    "<websearch query=\"Kreiszahl\"/>", "Pi ist 3,14159."), out::add));
            // From here on nothing listens on the relay's port, and the next ki call relies on
            // that.
            relay.stop(0);
            assertEquals(List.of("🌐 Suche im Web: Kreiszahl", "(Skript 2/2)", "Pi ist 3,14159."), out);
            // The second request body must contain the text of the fetched page, which shows the
            // search result went back to the model.
            assertTrue(sent.get(1).contains("3,14159 auf fünf Stellen"), "the page text went to the model: " + sent);

            // Where nothing listens any more, the reason shows as an error line.
            out.clear();
            assertEquals(1, shell(kernel, "anna").execute("ki Hallo?", out::add));
            // The error line must carry a reason rather than ": null", which is what an exception
            // without a message would print.
            assertTrue(out.get(0).startsWith("Fehler: KI nicht erreichbar") && !out.get(0).contains(": null"), out.get(0));
        }
    }
}
