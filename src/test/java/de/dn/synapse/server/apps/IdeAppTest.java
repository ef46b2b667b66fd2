/*
 * Exercises the development app inside the full system that World.system builds, with the AI
 * settings pointed at a StandIns peer that all tests share. Each test opens IdeApp through an
 * AppTester and clicks, types and chooses by element id. It then checks both the UI text and the
 * effect behind it: workspace files, processes and bus endpoints, installed apps, agent threads.
 * Builds, runs, installs and agent replies finish asynchronously, so shows and Wait.until poll for
 * the outcome rather than asserting at once.
 */
package de.dn.synapse.server.apps;

import de.dn.synapse.Wait;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.dev.AgentThreads;
import de.dn.synapse.dev.StandIns;
import de.dn.synapse.dev.Workspace;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.World;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** The development app ("Entwicklung") as a user works it, in the system OsServer builds. */
class IdeAppTest {

    static StandIns standIns;

    @TempDir
    Path home;
    World world;
    Kernel kernel;
    Workspace workspace;
    AppTester ide;

    @BeforeAll
    static void peers() throws IOException {
        // Created once with 32120; the tests read the actual ports from modelPort and webPort
        // rather than assuming them.
        standIns = new StandIns(32120);
    }

    @AfterAll
    static void stopPeers() throws InterruptedException {
        // Null when the constructor threw, so closing is skipped instead of failing a second time.
        if (standIns != null) standIns.close();
    }

    @BeforeEach
    void open() {
        // The callback lets StandIns write its ollama settings into the registry while the system
        // is built, which is why the AI status names its address.
        world = World.system(home, registry -> standIns.configure(registry, "ollama"));
        kernel = world.kernel;
        workspace = world.system.workspace();
        ide = world.tester();
    }

    @AfterEach
    void close() {
        world.close();
    }

    /** Waits for a text longer than AppTester does: a build, a start or a test run takes seconds. */
    void shows(String testId, String part) {
        // Existence is checked before the text is read. On failure, the message prints the whole
        // ide-window text so the reached state is visible.
        Wait.until(() -> ide.exists(testId) && ide.text(testId).contains(part),
                () -> testId + " shows „" + part + "“, not: " + (ide.exists(testId) ? ide.text(testId) : "-") + "\n" + ide.text("ide-window"));
    }

    void newProject(String name, String type) {
        // The calls chain because each AppTester action returns the tester; the type must match an
        // option of ide-project-type, as service and app do.
        ide.click("ide-new-project").type("ide-project-name", name).choose("ide-project-type", type)
                .click("ide-project-create");
    }

    @Test
    void projectsFromBothTemplatesAreEditedBuiltAndTested() throws Exception {
        ide.open(new IdeApp());
        assertTrue(ide.text("ide-ai-status").contains("ollama · stand-in @ http://127.0.0.1:" + standIns.modelPort));
        newProject("tick", "service");
        assertEquals("tick · Dienst", ide.text("ide-current"));
        ide.click("ide-code-toggle").click("ide-build");
        shows("ide-output", "✔ Build erfolgreich");
        newProject("uhr", "app");
        assertEquals("uhr · Programm mit Fenster", ide.text("ide-current"));
        // The template is read once and reused for both edits, so the second edit starts from the
        // untouched template, not from the broken text.
        String template = ide.value("ide-editor");
        assertTrue(template.contains("public class Uhr implements OsApp"), template);
        // A slip on line 30 is saved, built and marked on its line.
        ide.type("ide-editor", template.replace("int[] zaehler = {0};", "int[] zaehler = {0}"))
                .click("ide-save").click("ide-build");
        shows("ide-output", "✖ Build fehlgeschlagen: 1 Fehler");
        // The errors attribute holds the marked line of the failed build; the single error yields
        // just "30".
        assertEquals("30", ide.attribute("ide-editor", "errors"));
        ide.type("ide-editor", template.replace("Noch nicht geklickt", "Bereit")).click("ide-build");
        // No ide-save before this build, yet the workspace then holds Bereit: building writes the
        // editor text to the file first.
        Wait.until(() -> ide.attribute("ide-editor", "errors") == null, () -> "the mark goes with the fixed build");
        assertTrue(workspace.read("uhr", "Uhr.java").contains("\"Bereit\""));

        ide.click("ide-new-file").type("ide-file-name", "UhrTest.java").click("ide-file-create");
        ide.type("ide-editor", """
                import de.dn.synapse.api.testing.AppTester;
                import de.dn.synapse.api.testing.Check;
                import de.dn.synapse.api.testing.Test;

                public class UhrTest {
                    @Test("Startet bereit")
                    public void bereit(AppTester t) {
                        t.open(new Uhr());
                        Check.equal("Bereit", t.text("uhr-label"));
                    }
                }
                """).click("ide-save");
        // Named UhrTest.java, the new file is placed under tests/, and the workspace lists it with
        // that prefix.
        assertTrue(workspace.files("uhr").contains("tests/UhrTest.java"), "a test file goes to tests/");
        ide.click("ide-test");
        // The status names the project and counts the tests that passed, here the single @Test in
        // the saved file.
        shows("ide-status", "🧪 Tests von uhr: 1 bestanden");
        // Hiding the code pane keeps what was typed into the open file.
        ide.type("ide-editor", ide.value("ide-editor") + "// Ende\n").click("ide-code-toggle");
        // Read straight from the workspace: hiding the pane must have written the unsaved editor
        // text to tests/UhrTest.java.
        assertTrue(workspace.read("uhr", "tests/UhrTest.java").endsWith("// Ende\n"));
    }

    @Test
    void projectsRunAndInstallAsAppAndServiceAndANewVersionReplacesTheOld() throws Exception {
        // The projects are created through the Workspace before the app opens, and the IDE starts
        // with tick as the current project.
        workspace.create("tick", Workspace.Type.SERVICE);
        workspace.create("uhr", Workspace.Type.APP);
        ide.open(new IdeApp());
        assertEquals("tick · Dienst", ide.text("ide-current"));
        ide.click("ide-code-toggle");

        // The service runs as a process answering on the bus, Stop ends it.
        ide.click("ide-run");
        shows("ide-status", "Läuft als Prozess");
        // The request goes to the bus endpoint named after the project; the service template
        // answers frage with its greeting plus the node name.
        Map<String, Object> reply = kernel.bus().request("tick", "frage", Map.of(), Duration.ofSeconds(5));
        assertEquals("Hallo von " + kernel.nodeName(), reply.get("antwort"));
        int pid = kernel.processes().find("tick").orElseThrow().pid();
        ide.click("ide-stop");
        // Stopping is asynchronous; a pid no longer listed counts as ended, just like one whose
        // state is not alive.
        Wait.until(() -> !kernel.processes().get(pid).map(p -> p.state().alive()).orElse(false), () -> "the process ends");

        // Installed, it is a service of the system; a new version replaces the running one.
        ide.click("ide-install");
        shows("ide-status", "📦 tick ist installiert");
        // Installing does not start the service, so it is started through the process table; its
        // endpoint appears only once it is bound.
        kernel.processes().startService("tick");
        Wait.until(() -> kernel.bus().endpoints().contains("tick"), () -> "the service binds its endpoint");
        // Installing again with changed text is the new version. The IDE stops the running service
        // for it, so the test waits for the old process to vanish before starting tick again.
        ide.type("ide-editor", ide.value("ide-editor").replace("Hallo von", "Servus von")).click("ide-install");
        shows("ide-output", "Der laufende Dienst wurde für die neue Version gestoppt.");
        Wait.until(() -> kernel.processes().serviceProcess("tick").isEmpty(), () -> "the old version stopped");
        kernel.processes().startService("tick");
        Wait.until(() -> kernel.bus().endpoints().contains("tick"), () -> "the new version binds its endpoint");
        reply = kernel.bus().request("tick", "frage", Map.of(), Duration.ofSeconds(5));
        assertEquals("Servus von " + kernel.nodeName(), reply.get("antwort"));

        // The app opens its window; installed, it is the app user.uhr.
        ide.fire("ide-tree", "select", Map.of("value", "p:uhr"));
        ide.click("ide-run");
        shows("ide-status", "Das Fenster „Uhr“ wurde geöffnet.");
        // Running opens the app's window in the same tester, so the app's own element ids become
        // visible there.
        assertTrue(ide.exists("uhr-button"));
        ide.click("ide-install");
        shows("ide-status", "📦 uhr ist installiert");
        // The installed app is registered under the user. prefix and carries its window title.
        assertEquals("Uhr", kernel.app("user.uhr").orElseThrow().title());
        assertTrue(workspace.isInstalled("uhr"));
    }

    @Test
    void theAgentsQuestionIsAnsweredInTheDialog() throws Exception {
        ide.open(new IdeApp());
        // StandIns.script packs the prompt and the replies the model gives in turn. The first
        // reply is an ask block with two questions, the first offering two options; the second
        // reply is done.
        ide.type("ide-ai-prompt", StandIns.script("Mach mir ein Fenster.",
                "<ask>Welche Farbe?\n- Rot\n- Blau\n\nWie soll es heißen?</ask>",
                "<done>Blau gewählt.</done>")).click("ide-ai-send");
        AgentThreads threads = kernel.require(AgentThreads.class);
        // The only thread is the one just started; its state is polled until the scripted question
        // puts it in ASKING.
        AgentThreads.Thread thread = threads.list().get(0);
        Wait.until(() -> thread.state() == AgentThreads.State.ASKING, () -> "the agent asks");

        ide.fire("ide-thread", "action", Map.of("value", "question"));
        // Option index 1 of question 0 is Blau, the second option; question 1 offers none, so its
        // own-answer field takes the name.
        ide.click("ide-question-0-option-1").type("ide-question-1-own", "Farbfenster").click("ide-question-send");
        Wait.until(() -> thread.state() == AgentThreads.State.DONE, () -> "the answer lets the agent finish");
        // Call 1 is the second model request; it carries the answers as question and answer pairs,
        // with the newlines escaped as backslash-n in the request text.
        assertTrue(threads.call(thread.id(), 1).orElseThrow().request()
                .contains("Frage: Welche Farbe?\\nAntwort: Blau\\n\\nFrage: Wie soll es heißen?\\nAntwort: Farbfenster"));
        // The done text becomes the thread's last entry.
        assertEquals("Blau gewählt.", thread.entries().get(thread.entries().size() - 1).text());
    }

    @Test
    void settingsLoadTheModelsTheServerOffers() throws Exception {
        ide.open(new SettingsApp()).click("set-cat-ai").click("set-ai-load").waitText("set-ai-status", "2 Modelle gefunden.");
        assertTrue(ide.attribute("set-ai-models", "options").contains("stand-in-klein"));
        // Pointing the endpoint at the web peer, which answers this request with 404, makes the
        // status report the HTTP code instead of models.
        ide.type("set-ai-endpoint", "http://127.0.0.1:" + standIns.webPort).click("set-ai-load")
                .waitText("set-ai-status", "KI antwortet mit HTTP 404");
    }
}
