/*
 * Drives TerminalApp the way a user would, through the AppTester. Each test builds a fresh World
 * in a temporary directory, installs the terminal and closes the world afterwards. The enter
 * helper is the only way lines reach the shell. It submits a line, waits for its output, then
 * waits for the console to stop being busy, so lines never overlap. One test covers an ordinary
 * user: working in the shell, refusals, completion and interrupting a running command. The other
 * makes the user an administrator, runs a host program in the PTY panel and stops it.
 */
package de.dn.synapse.server.apps;

import de.dn.synapse.Wait;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.World;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Das Terminal mit seiner Shell, wie ein Benutzer es bedient (AppLauncher als "test"). */
class TerminalAppTest {

    @TempDir
    Path home;
    World world;
    Registry registry;
    AppTester tester;

    @BeforeEach
    void open() {
        world = new World(home);
        registry = world.registry;
        world.drives("test");
        Admins.mark(registry, "admin", true); // with no administrator at all, everyone would count as one
        world.kernel.installApp(new TerminalApp());
        tester = world.tester();
    }

    @AfterEach
    void close() {
        world.close();
    }

    /** Tippt eine Zeile ein und wartet, bis ihre Ausgabe dasteht. */
    void enter(String line, String shows) {
        // Submitting is asynchronous, so the expected text is awaited rather than read at once.
        tester.fire("terminal-console", "submit", Map.of("value", line));
        tester.waitText("terminal-console", shows);
        // The console takes the next line once the worker is done.
        Wait.until(() -> "false".equals(tester.attribute("terminal-console", "busy")), () -> "still busy after " + line);
    }

    @Test
    void anOrdinaryUserWorksInTheShellButNotOnTheHost() {
        tester.open(new TerminalApp());
        enter("cd /tmp", "$ cd /tmp");
        // The trailing newline makes this match only the printed output line, not the prompt,
        // which also contains /tmp.
        enter("pwd", "/tmp\n");
        assertTrue(tester.attribute("terminal-console", "prompt").endsWith(":/tmp$ "));
        // "test" is not an administrator here, so the host command is refused with the permission
        // it lacks.
        enter("system echo hallo", "Keine Berechtigung: system (Recht shell/system)");
        enter("frobnicate", "Unbekannter Befehl: frobnicate");
        enter("terminal", "$ terminal");
        // Splitting the tree on the window marker gives one more piece than there are windows, so
        // subtracting 1 counts them: 2 means the terminal command opened a second window.
        assertEquals(2, tester.tree().split("data-testid=\"terminal-window\"").length - 1);
        tester.fire("terminal-console", "complete", Map.of("value", "1:s"));
        // The completion candidates appear as one aligned row, and the test waits for that exact
        // row.
        tester.waitText("terminal-console", "service    startmode  store      sysmon     system");
        // sysmon keeps running, so the busy wait in enter would never end; the line is submitted
        // directly instead.
        tester.fire("terminal-console", "submit", Map.of("value", "sysmon"));
        tester.waitText("terminal-console", "Misst");
        // An empty interrupt event cancels the running command, which reports that it was aborted.
        tester.fire("terminal-console", "interrupt", Map.of());
        tester.waitText("terminal-console", "Abgebrochen.");
    }

    @Test
    void anAdministratorRunsAHostProgramInThePtyAndStopsIt() {
        // Marked before the app opens, so the terminal starts with host-shell rights.
        Admins.mark(registry, "test", true);
        tester.open(new TerminalApp());
        tester.fire("terminal-console", "submit", Map.of("value", "system echo läuft; sleep 30"));
        tester.waitFor("terminal-pty-panel");
        tester.click("terminal-pty-stop");
        // Waiting for the end marker first ensures the program's output has reached the console
        // before it is checked.
        tester.waitText("terminal-console", "── Programm beendet");
        // The console text is passed as the failure message, so a miss shows what actually
        // arrived.
        assertTrue(tester.text("terminal-console").contains("läuft"), tester.text("terminal-console"));
    }
}
