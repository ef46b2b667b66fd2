/*
 * Drives the help program through an AppTester over a fresh World in a temporary home, one per
 * test. The help, trash and registry programs are installed, then the help opens at the trash
 * program's page. From there it follows a sidebar topic, an in-page link and the filter. Each step
 * checks either the text attribute of help-page or which topic ids exist.
 */
package de.dn.synapse.server.apps;

import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.server.World;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Die Hilfe, wie F1 sie öffnet: beim Programm, dann durch die Themen der Seitenleiste und Verweise. */
class HelpAppTest {

    @TempDir
    Path home;
    World world;
    AppTester tester;

    @BeforeEach
    void world() {
        world = new World(home);
        tester = world.tester();
    }

    @AfterEach
    void close() {
        world.close();
    }

    @Test
    void opensAtTheProgramsPageAndFollowsTopicsAndLinks() {
        // Trash and registry are installed as well: the help opens at the trash program's page,
        // and a later link must be able to launch the registry window.
        world.kernel.installApp(new HelpApp());
        world.kernel.installApp(new TrashApp());
        world.kernel.installApp(new RegistryApp());

        tester.open(new HelpApp().withArgument("app:trash"));
        assertTrue(tester.attribute("help-page", "text").contains("Wiederherstellen an den ursprünglichen Ort"));
        assertTrue(tester.exists("help-topic-app-trash"));

        tester.click("help-topic-tastenkuerzel");
        assertTrue(tester.attribute("help-page", "text").contains("Strg+Leertaste"));

        // A link event carries its target in the value entry; a hilfe: target replaces the page
        // with that help topic instead of opening a program.
        tester.fire("help-page", "link", Map.of("value", "hilfe:erste-schritte"));
        assertTrue(tester.attribute("help-page", "text").startsWith("# Erste Schritte"));

        // The search narrows the topics; a link "app:<id>" opens the program.
        tester.type("help-filter", "Papierkorb");
        assertTrue(tester.exists("help-topic-app-trash"));
        // The filter hides topics whose text does not match Papierkorb, so the shortcut topic
        // disappears while the trash topic stays listed.
        assertFalse(tester.exists("help-topic-tastenkuerzel"));
        tester.fire("help-page", "link", Map.of("value", "app:registry"));
        assertTrue(tester.exists("reg-window"));
    }
}
