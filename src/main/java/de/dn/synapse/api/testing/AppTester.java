/*
 * Drives an OsApp through a headless desktop session for tests. open builds a JsdHarness whose
 * desktop callback attaches a Shell and launches the app through an AppLauncher, then connects a
 * VirtualScreen. Each action first settles the harness and checks that the test id exists, then
 * acts on the screen and settles again, so later reads see the finished reaction. harness, screen
 * and launcher are replaced together on each open and cleared together in close.
 */
package de.dn.synapse.api.testing;

import de.dn.jsd.core.harness.JsdHarness;
import de.dn.jsd.core.harness.VirtualScreen;
import de.dn.jsd.shell.Shell;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.OsServices;
import de.dn.synapse.server.apps.AppLauncher;
import de.dn.synapse.server.apps.OsApp;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Startet Programme wie ein Benutzer, in einer echten Desktop-Sitzung – und
 * bedient sie über ihre Test-Ids.
 */
public final class AppTester implements AutoCloseable {

    /** Wie lange auf ein Element gewartet wird, bevor der Test scheitert. */
    public static final Duration WAIT = Duration.ofSeconds(5);

    /**
     * Source of the kernel and passed to every AppLauncher; it stays the same for the tester's
     * whole lifetime.
     */
    private final OsServices services;
    /**
     * harness, screen and launcher are null before the first open and after close.
     */
    private JsdHarness harness;
    private VirtualScreen screen;
    private AppLauncher launcher;

    public AppTester(OsServices services) {
        this.services = services;
    }

    /** Der Kernel der Welt – um vorher Daten anzulegen (Nutzer, Dateien …). */
    public Kernel kernel() {
        return services.kernel();
    }

    /**
     * Öffnet das Programm in einer frischen Desktop-Sitzung und macht es zum
     * Ziel aller folgenden Schritte.
     */
    public AppTester open(OsApp app) {
        // Closing first shuts down the previous session's apps and harness before the fields are
        // overwritten, so repeated open calls do not leave sessions running.
        close();
        // Single-element arrays let the desktop callback pass back the launcher and any start
        // failure, because a lambda can only capture effectively final locals.
        AppLauncher[] holder = new AppLauncher[1];
        RuntimeException[] failure = new RuntimeException[1];
        harness = JsdHarness.builder()
                .onDesktop(desktop -> {
                    Shell shell = Shell.attach(desktop);
                    holder[0] = new AppLauncher(shell, services, "test");
                    // Ein Fehler beim Start wird gemerkt und erst nach dem
                    // Aufbau der Sitzung gemeldet.
                    try {
                        holder[0].launch(app);
                    } catch (RuntimeException e) {
                        failure[0] = e;
                    }
                })
                .build();
        // holder is read only after connecting and waiting for idle, so it holds whatever the
        // callback set while the session was built.
        screen = harness.connect();
        harness.awaitIdle();
        launcher = holder[0];
        // A launch error becomes an AssertionError with the original as cause; harness and screen
        // are already set at this point, so a later close still releases the session.
        if (failure[0] != null) {
            throw new AssertionError(
                    "Das Programm ließ sich nicht öffnen: " + failure[0], failure[0]);
        }
        return this;
    }

    /**
     * Every screen access goes through this guard, which rejects use while no session is
     * connected.
     */
    private VirtualScreen screen() {
        if (screen == null) {
            throw new IllegalStateException("Erst ein Programm öffnen: "
                    + "tester.open(new MeinProgramm())");
        }
        return screen;
    }

    /** Lässt reaktiv und asynchron Ausgelöstes bis zur Ruhe ablaufen. */
    public void settle() {
        harness.awaitIdle();
    }

    /**
     * Same order as the other actions: require settles and checks the element, the step acts, then
     * settle waits for its effects, and this is returned for chaining.
     */
    public AppTester click(String testId) {
        require(testId);
        screen().click(testId);
        settle();
        return this;
    }

    /** Tippt {@code text} in das Feld. */
    public AppTester type(String testId, String text) {
        require(testId);
        screen().type(testId, text);
        settle();
        return this;
    }

    /** Wählt im Auswahlfeld den Eintrag mit dem Wert {@code value}. */
    public AppTester choose(String testId, String value) {
        require(testId);
        screen().change(testId, value);
        settle();
        return this;
    }

    /**
     * Sends an arbitrary named event with its data to the element, using the same require, act and
     * settle order.
     */
    public AppTester fire(String testId, String event, Map<String, String> data) {
        require(testId);
        screen().fire(testId, event, data);
        settle();
        return this;
    }

    /**
     * Unlike require, this returns false for a missing element instead of failing.
     */
    public boolean exists(String testId) {
        settle();
        return screen().exists(testId);
    }

    /** Der Text des Elements, wie der Bediener ihn liest. */
    public String text(String testId) {
        // Reads settle only through require and do not wait for an element to appear; waitFor and
        // waitText do that.
        require(testId);
        return screen().text(testId);
    }

    /** Der aktuelle Wert eines Feldes. */
    public String value(String testId) {
        require(testId);
        return screen().value(testId);
    }

    /** Beliebiges Merkmal des Elements. */
    public String attribute(String testId, String name) {
        require(testId);
        return screen().attribute(testId, name);
    }

    /** Die Rückmeldungen unten am Schirm. */
    public List<String> notices() {
        settle();
        return screen().toasts();
    }

    /** Wartet, bis das Element im Fenster erscheint. */
    public AppTester waitFor(String testId) {
        // Polls through await and fails with the message once WAIT has passed.
        await(() -> screen().exists(testId), "„" + testId + "“ erscheint nicht");
        return this;
    }

    /** Wartet, bis der Text des Elements den Teil enthält. */
    public AppTester waitText(String testId, String containing) {
        // exists is checked before text, so a missing element counts as not yet matching instead
        // of throwing. The failure message is built eagerly when waitText is called, so its
        // "instead" part shows the state before the wait, not at timeout.
        await(() -> screen().exists(testId) && screen().text(testId).contains(containing),
                "„" + testId + "“ zeigt nicht „" + containing + "“ (sondern: "
                        + (screen().exists(testId) ? "„" + screen().text(testId) + "“" : "gibt es nicht") + ")");
        return this;
    }

    /** Der Baum aller Knoten – zum Nachsehen, wenn das Erwartete fehlt. */
    public String tree() {
        settle();
        return screen().tree();
    }

    private void require(String testId) {
        settle();
        if (!screen().exists(testId)) {
            throw new AssertionError("Kein Element mit Test-Id „" + testId + "“ im Fenster");
        }
    }

    /**
     * The deadline is now plus WAIT, 5 s. Each round settles, tests the condition and only then
     * compares against the deadline, then sleeps 25 ms. The condition is therefore tested at least
     * once, and once more after the deadline has passed, before the test fails.
     */
    private void await(BooleanSupplier condition, String onTimeout) {
        long end = System.nanoTime() + WAIT.toNanos();
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.nanoTime() > end) {
                throw new AssertionError(onTimeout);
            }
            try {
                Thread.sleep(25);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the AssertionError, so code further up
                // still sees the interruption.
                Thread.currentThread().interrupt();
                throw new AssertionError("unterbrochen");
            }
        }
    }

    @Override
    public void close() {
        // Apps are closed through the session's access call and the harness is then settled. Any
        // RuntimeException there is swallowed, so the harness below is still closed.
        if (launcher != null) {
            // Alle geöffneten Programme der Sitzung schließen.
            AppLauncher open = launcher;
            try {
                harness.onlySession().access(open::closeAll);
                harness.awaitIdle();
            } catch (RuntimeException ignored) {
                // Fehler beim Schließen werden übergangen.
            }
        }
        if (harness != null) {
            harness.close();
        }
        // Clearing all three fields makes a second close do nothing, and screen() rejects further
        // steps until the next open.
        harness = null;
        screen = null;
        launcher = null;
    }
}
