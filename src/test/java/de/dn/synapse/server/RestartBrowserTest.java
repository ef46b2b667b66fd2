/*
 * Starts OsServer as a child JVM with every service port moved into the 372xx range. A Chromium
 * browser then creates the first user and chooses "Synapse neu starten" from the desktop menu and
 * confirms it. Progress is read from the "Prozess: " lines in the shared output file: a second
 * start must name a different process id. The first process must exit with 0 and the browser must
 * reach the log-in again by itself. The test is skipped without Chromium, and every process id
 * seen is ended afterwards.
 */
package de.dn.synapse.server;

import de.dn.synapse.ui.Chromium;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static de.dn.synapse.ui.Chromium.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

/**
 * "Synapse neu starten" on the desktop of the running program: it stops, Restart.relaunch starts it as a
 * new process on the same home, and the browser finds its way back to the log-in by itself.
 */
class RestartBrowserTest {

    /**
     * The limit for each browser wait.
     */
    static final Duration WAIT = Duration.ofSeconds(90);

    @TempDir
    Path home;

    /** The process ids the start banners name so far. */
    static List<Long> starts(Path output) throws Exception {
        // substring(9) removes the nine characters of "Prozess: ", leaving the process id.
        return Files.readAllLines(output).stream().map(String::trim).filter(line -> line.startsWith("Prozess: "))
                .map(line -> Long.parseLong(line.substring(9))).toList();
    }

    static List<Long> starts(Path output, int count) throws Exception {
        // Polls every 100 ms, at most 900 times, about 90 seconds in all; it returns the list even
        // when fewer starts were seen.
        for (int i = 0; i < 900 && starts(output).size() < count; i++) Thread.sleep(100);
        return starts(output);
    }

    @Test
    void theProgramRestartedFromTheDesktopComesBackAsANewProcess() throws Exception {
        Chromium.assumeInstalled();
        // Every port the system opens is moved into this test's range so that it cannot collide
        // with other tests.
        Files.writeString(home.resolve("registry.json"), """
                {"system": {"browser": {"port": 37202, "plainPort": 37203}, "store": {"port": 37204},
                 "tls": {"httpsPort": 37205, "localPort": 37206},
                 "net": {"discoveryPort": 37207, "adapters": {"syn0": {"port": 37208}}}}}""");
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), OsServer.class.getName(),
                "--port", "37200", "--control-port", "37201");
        builder.environment().put("SYNAPSE_HOME", home.toString());
        // Removes variables from the test's environment that could change the port, the bind
        // address or the restart.
        builder.environment().keySet().removeAll(List.of("SYNAPSE_PORT", "SYNAPSE_BIND", "SYNAPSE_RESTART"));
        // A file, not a pipe: the relaunched process writes into it as well after the first has ended.
        Path output = home.resolve("output.log");
        Process first = builder.redirectErrorStream(true).redirectOutput(output.toFile()).start();
        try (Chromium browser = new Chromium(37209, home.resolve("chromium"))) {
            // The browser opens the page only after the first banner, once the server is up.
            starts(output, 1);
            browser.open("http://127.0.0.1:37200/");
            browser.waitFor(q("jsd-setup-username"), WAIT);
            for (String[] entry : new String[][] {{"jsd-setup-username", "anna"}, {"jsd-setup-password", "geheim123"},
                    {"jsd-setup-repeat", "geheim123"}}) {
                // Sets the inner input's value and fires an input event so that the component
                // notices the change, not just the DOM.
                browser.eval("(() => { const input = " + q(entry[0]) + ".querySelector('input'); input.value = '" + entry[1]
                        + "'; input.dispatchEvent(new Event('input')); })()");
            }
            browser.eval(q("jsd-setup-submit") + ".click()");
            // The menu item is found by its label because the script has no id to query.
            String restart = "[...document.querySelectorAll('jsd-menuitem')].find(e => e.getAttribute('label') === 'Synapse neu starten')";
            browser.waitFor(restart, WAIT);
            browser.eval(restart + ".click()");
            browser.waitFor(q("os-restart-confirm"), WAIT);
            browser.eval(q("os-restart-confirm") + ".click()");
            // Waits for the banner of the relaunched process.
            List<Long> started = starts(output, 2);
            assertEquals(2, started.size(), "no second start");
            assertNotEquals(started.get(0), started.get(1));
            // The first process must end on its own within 30 seconds with exit code 0; -1 makes
            // the assertion fail otherwise.
            assertEquals(0, first.waitFor(30, TimeUnit.SECONDS) ? first.exitValue() : -1);
            // The browser returns to the log-in without the test navigating.
            browser.waitFor(q("jsd-login-username"), WAIT);
        } finally {
            // The relaunched process is not this builder's child, so each id from the banners is
            // ended through ProcessHandle.
            first.destroy();
            for (long pid : starts(output)) {
                ProcessHandle.of(pid).ifPresent(process -> {
                    process.destroy();
                    // Waits up to 30 seconds for each exit; after that orTimeout makes join throw.
                    process.onExit().orTimeout(30, TimeUnit.SECONDS).join();
                });
            }
        }
    }
}
