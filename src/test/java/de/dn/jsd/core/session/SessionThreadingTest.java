package de.dn.jsd.core.session;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.core.harness.JsdHarness;
import de.dn.jsd.core.harness.VirtualScreen;
import de.dn.jsd.shell.Shell;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Button;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SessionThreadingTest {

    /** A component that notes when it leaves the tree. */
    static final class Probe extends Component {
        final List<String> log;
        final String name;

        Probe(List<String> log, String name) {
            this.log = log;
            this.name = name;
        }

        @Override
        public String tag() {
            return "x-probe";
        }

        @Override
        protected void onDetach() {
            log.add("detached " + name);
        }
    }

    @Test
    void accessIsQueuedOnTheSessionThreadAndInlineFromIt() {
        List<String> log = new CopyOnWriteArrayList<>();
        try (JsdHarness harness = JsdHarness.builder().build()) {
            harness.connect();
            harness.awaitIdle();
            Session session = harness.onlySession();
            session.access(() -> {
                log.add("outer " + Thread.currentThread().getName().startsWith("jsd-session"));
                session.access(() -> log.add("inner"));
                log.add("after inner");
                // Another thread's work waits for this task instead of running alongside it.
                Thread other = new Thread(() -> session.access(() -> log.add("from elsewhere")));
                other.start();
                try {
                    other.join();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                log.add("outer done");
            });
            harness.awaitIdle();
            assertEquals(List.of("outer true", "inner", "after inner", "outer done", "from elsewhere"), log);
        }
    }

    @Test
    void closingWindowsAndSessionsDetachTheirComponents() {
        List<String> log = new CopyOnWriteArrayList<>();
        try (JsdHarness harness = JsdHarness.builder().onDesktop(desktop -> {
            Shell shell = Shell.attach(desktop);
            Window window = new Window("W").testId("win");
            Button close = new Button("Zu").testId("close");
            close.onClick(event -> window.closeWindow());
            // The handler closes the window itself, as apps do; it still runs once.
            window.onClose(event -> {
                log.add("onClose");
                window.closeWindow();
            });
            shell.open(window.content(new Probe(log, "in window"), close));
            desktop.root().add(new Probe(log, "on root"));
            shell.info("Bereit");
        }).build()) {
            VirtualScreen screen = harness.connect();
            harness.awaitIdle();
            assertTrue(screen.exists("win"));
            assertEquals(List.of("Bereit"), screen.toasts());
            screen.click("close");
            harness.awaitIdle();
            assertFalse(screen.exists("win"));
            assertEquals(List.of("onClose", "detached in window"), log);
            harness.onlySession().close();
            harness.awaitIdle();
            assertTrue(log.contains("detached on root"));
        }
    }
}
