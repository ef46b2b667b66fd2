package de.dn.synapse.dev;

import de.dn.synapse.Wait;
import de.dn.synapse.server.World;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Executors;

import static de.dn.synapse.dev.StandIns.script;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Agent threads as SynapseSystem wires them, talking to the model stand-in over HTTP. */
class AgentThreadsTest {

    /**
     * Shared by all tests. It stays null when the StandIns constructor aborts on the python3
     * assumption, which is why stopPeers checks for null.
     */
    static StandIns standIns;

    @TempDir
    Path home;
    /**
     * Set only by threads(), so it is null in a test that never built a system.
     */
    World world;

    @BeforeAll
    static void peers() throws IOException {
        standIns = new StandIns(32100);
    }

    @AfterAll
    static void stopPeers() throws InterruptedException {
        if (standIns != null) standIns.close();
    }

    AgentThreads threads(String provider) {
        // The callback writes the provider, endpoint and web search settings into the new system's
        // registry, and the agent threads are then taken from that system's kernel.
        world = World.system(home, registry -> standIns.configure(registry, provider));
        return world.kernel.require(AgentThreads.class);
    }

    @AfterEach
    void stop() {
        if (world != null) world.close();
    }

    /** Waits until the thread is neither running nor paused. */
    static AgentThreads.Thread settled(AgentThreads threads, AgentThreads.Thread thread) {
        // A timeout reports the thread's history, so the failure shows how far the agent got.
        Wait.until(() -> !thread.state().active(), () -> said(thread));
        return thread;
    }

    static String said(AgentThreads.Thread thread) {
        // Each entry becomes "role: text" and the entries are joined by newlines. The assertions
        // match lines such as "step: 🔨 Build erfolgreich" or a closing "agent: ..." line.
        return String.join("\n", thread.entries().stream().map(e -> e.role() + ": " + e.text()).toList());
    }

    @Test
    void anAgentCreatesAProjectWritesATestBuildsTestsAndReportsDone() throws Exception {
        AgentThreads threads = threads("ollama");
        // Three scripted turns mean three model calls, numbered 0 to 2. The project tag creates
        // zaehler, the write tag adds the test file and done ends the thread.
        AgentThreads.Thread thread = threads.start(script("Baue einen Zähler mit Knopf.",
                "Ich lege das Projekt an.\n<project name=\"zaehler\" type=\"app\"/>",
                """
                        Ein Test für den Knopf.
                        <write file="tests/ZaehlerTest.java">
                        import de.dn.synapse.api.testing.AppTester;
                        import de.dn.synapse.api.testing.Check;
                        import de.dn.synapse.api.testing.Test;

                        public class ZaehlerTest {
                            @Test("Zählt die Klicks")
                            public void zaehlt(AppTester t) {
                                t.open(new Zaehler());
                                t.click("zaehler-button").click("zaehler-button");
                                Check.equal("Geklickt: 2x", t.text("zaehler-label"));
                            }
                        }
                        </write>""",
                "<done>Der Zähler ist fertig und getestet.</done>"));
        settled(threads, thread);

        assertEquals(AgentThreads.State.DONE, thread.state(), said(thread));
        assertEquals("zaehler", thread.project());
        String history = said(thread);
        assertTrue(history.contains("step: 📂 Projekt zaehler angelegt"), history);
        assertTrue(history.contains("step: 🔨 Build erfolgreich"), history);
        assertTrue(history.contains("step: 🧪 Tests von zaehler: 1 bestanden"), history);
        assertTrue(history.endsWith("agent: Der Zähler ist fertig und getestet."), history);
        // Creating the project produced Zaehler.java, and the write turn added
        // tests/ZaehlerTest.java next to it.
        assertTrue(world.system.workspace().files("zaehler").containsAll(List.of("Zaehler.java", "tests/ZaehlerTest.java")));
        // Each of the three calls went to the server and was kept with its HTTP details.
        AiAssistant.Call last = threads.call(thread.id(), 2).orElseThrow();
        // The ollama provider sends its calls to the /api/chat path of the configured endpoint.
        assertEquals("http://127.0.0.1:" + standIns.modelPort + "/api/chat", last.url());
        assertEquals(200, last.status());
        assertFalse(last.estimated());
        // Call 2 is the one made after the write turn, so its request carries the step line of the
        // build that followed.
        assertTrue(last.request().contains("🔨 Build erfolgreich"), "the build result went back to the model");
        // No fourth call exists, because done ended the thread after the third.
        assertTrue(threads.call(thread.id(), 3).isEmpty());
    }

    @Test
    void aQuestionWithoutScriptIsAnsweredStreamedOverTheOpenAiProtocol() throws Exception {
        AgentThreads threads = threads("openai");
        StringBuilder seen = new StringBuilder();
        // Collects the partial text whenever a change is reported while text is still streaming
        // in. The later check proves the live text was filled before the thread finished.
        threads.onChange(t -> { if (!t.live().isEmpty()) seen.append(t.live()).append('\n'); });
        AgentThreads.Thread thread = settled(threads, threads.start("Was ist ein Thread?"));

        assertEquals(AgentThreads.State.DONE, thread.state(), said(thread));
        assertTrue(said(thread).contains("agent: Ich bin der Stand-in des Sprachmodells"), said(thread));
        assertTrue(said(thread).contains("Deine letzte Zeile: „Was ist ein Thread?“"), said(thread));
        assertTrue(seen.toString().startsWith("Ich bin der Stand-in"), "partial text is shown while it streams");
        AiAssistant.Call call = threads.call(thread.id(), 0).orElseThrow();
        // The openai provider sends its calls to /v1/chat/completions on the same endpoint.
        assertEquals("http://127.0.0.1:" + standIns.modelPort + "/v1/chat/completions", call.url());
        assertFalse(call.estimated(), "the usage chunk of the stream was read");
        // The time until the first streamed chunk arrived is recorded for the call.
        assertTrue(call.firstMillis() >= 0);
    }

    @Test
    void aThreadPausesResumesStopsAndIsArchived() throws Exception {
        AgentThreads threads = threads("ollama");
        AgentThreads.Thread slow = threads.start(script("Langsam bitte.",
                "!warte 600\nIch suche erst.\n<search text=\"Zaehler\"/>",
                "<done>Erledigt.</done>"));
        // Paused once the first model call is under way (the context is measured right before it).
        Wait.until(() -> slow.contextUsed() != 0, () -> said(slow));
        // The pause comes while the first call is still open, held by the script's !warte line.
        threads.pause(slow.id());
        assertEquals(AgentThreads.State.PAUSED, slow.state());
        // Waiting 1.5 s gives the call in progress time to finish. The asserts below show the
        // thread stays paused and makes no second call.
        Thread.sleep(1500);
        // The step in progress ended, then the thread stood still: one call, no second.
        assertEquals(AgentThreads.State.PAUSED, slow.state());
        assertTrue(threads.call(slow.id(), 0).isPresent());
        assertTrue(threads.call(slow.id(), 1).isEmpty());
        threads.archive(slow.id(), true);
        // An archive request for a paused thread is ignored.
        assertFalse(slow.archived(), "a paused thread is not archived");

        // Resuming continues with the second scripted turn, so the thread reaches done.
        threads.resume(slow.id());
        settled(threads, slow);
        assertEquals(AgentThreads.State.DONE, slow.state(), said(slow));
        assertTrue(said(slow).endsWith("agent: Erledigt."));
        threads.archive(slow.id(), true);
        assertTrue(slow.archived());

        // Its single turn holds the call open far longer than the 5 s limit checked below, so the
        // thread only ends if stop cuts the call off.
        AgentThreads.Thread stopped = threads.start(script("Hängt.", "!warte 20000\n<done>nie</done>"));
        Wait.until(() -> stopped.contextUsed() != 0, () -> said(stopped));
        long before = System.nanoTime();
        threads.stop(stopped.id());
        settled(threads, stopped);
        assertEquals(AgentThreads.State.STOPPED, stopped.state());
        assertTrue(System.nanoTime() - before < 5_000_000_000L, "the model call was cut off, not awaited");
        // A stopped thread's history ends with this failure line.
        assertTrue(said(stopped).endsWith("fail: Gestoppt."));

        // What is kept survives a new start: a stopped thread stays stopped, the archive stays.
        AgentThreads again = new AgentThreads(world.system.workspace(), (DevAgent.Model) (m, p) -> "", Executors.newSingleThreadExecutor());
        // A new AgentThreads over the same workspace, with a dummy model and its own executor,
        // reads the stored threads back. This shows the archive flag and the STOPPED state are
        // kept beyond the running instance.
        assertTrue(again.find(slow.id()).orElseThrow().archived());
        assertEquals(AgentThreads.State.STOPPED, again.find(stopped.id()).orElseThrow().state());
    }

    @Test
    void theAgentSearchesTheWebAndReadsAPage() throws Exception {
        AgentThreads threads = threads("ollama");
        String page = "http://127.0.0.1:" + standIns.webPort + "/kreiszahl.html";
        AgentThreads.Thread thread = settled(threads, threads.start(script("Was ist Pi?",
                "<websearch query=\"Kreiszahl Umfang\"/>",
                "<webfetch url=\"" + page + "\"/>",
                "<done>Pi ist 3,14159.</done>")));

        assertEquals(AgentThreads.State.DONE, thread.state(), said(thread));
        assertTrue(said(thread).contains("step: 🌐 Im Web gesucht: „Kreiszahl Umfang“ – 1 Treffer"), said(thread));
        assertTrue(said(thread).contains("step: 🌐 Gelesen: " + page), said(thread));
        // Call 1 follows the search, so its request carries the hit's URL.
        assertTrue(threads.call(thread.id(), 1).orElseThrow().request().contains(page), "the hit went to the model");
        // Call 2 follows the fetch, so its request carries the page's text.
        String read = threads.call(thread.id(), 2).orElseThrow().request();
        assertTrue(read.contains("Die Kreiszahl Pi") && read.contains("3,14159"), "the page text went to the model");
        assertFalse(read.contains("nicht lesen"), "scripts are left out");

        // Without the local switch a page on this machine is refused.
        world.kernel.registry().put("system/ai/web/allowLocal", false);
        // With allowLocal off, a fetch of a loopback address throws an IOException instead of
        // returning the page.
        IOException refused = assertThrows(IOException.class,
                () -> world.kernel.require(WebTools.class).fetch(page, 1000));
        assertTrue(refused.getMessage().contains("127.0.0.1") || !refused.getMessage().isBlank());
    }
}
