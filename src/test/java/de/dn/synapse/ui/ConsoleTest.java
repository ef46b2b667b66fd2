package de.dn.synapse.ui;

import de.dn.jsd.core.harness.JsdHarness;
import de.dn.jsd.core.harness.VirtualScreen;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ConsoleTest {

    @Test
    void consoleAndTableAnswerTheirScreen() throws Exception {
        Console[] console = new Console[1];
        try (JsdHarness harness = JsdHarness.builder().onDesktop(desktop -> {
            console[0] = new Console(desktop.session()).prompt("$").testId("con");
            console[0].onSubmit(event -> console[0].print("> " + event.value()));
            DataTable table = new DataTable("Name").testId("table");
            table.rows(List.of(DataTable.Row.of("a", "Alpha"), DataTable.Row.of("b", "Beta")));
            desktop.root().add(console[0], table);
        }).build()) {
            VirtualScreen screen = harness.connect();
            harness.awaitIdle();
            // Lines printed from another thread reach the screen through the session.
            Thread printer = new Thread(() -> console[0].print("hallo"));
            printer.start();
            printer.join();
            screen.fire("con", "submit", Map.of("value", "ls"));
            harness.awaitIdle();
            assertEquals("hallo\n> ls", screen.text("con"));
            assertEquals("$", screen.attribute("con", "prompt"));

            screen.fire("table", "select", Map.of("value", "b"));
            harness.awaitIdle();
            assertEquals("b", screen.attribute("table", "selected"));
            assertTrue(screen.attribute("table", "rows").contains("Beta"));
        }
    }
}
