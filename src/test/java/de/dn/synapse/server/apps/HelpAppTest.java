package de.dn.synapse.server.apps;

import de.dn.jsd.core.auth.SqliteUserStore;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.server.OsServices;
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.server.display.DisplaySettingsStore;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Die Hilfe, wie F1 sie öffnet: beim Programm, dann durch die Themen der Seitenleiste und Verweise. */
class HelpAppTest {

    @TempDir
    Path home;
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    AppTester tester;

    @AfterEach
    void close() {
        tester.close();
        scheduler.shutdownNow();
    }

    @Test
    void opensAtTheProgramsPageAndFollowsTopicsAndLinks() {
        Kernel kernel = new Kernel(home, new Registry(home.resolve("registry.json")), scheduler);
        kernel.installApp(new HelpApp());
        kernel.installApp(new TrashApp());
        kernel.installApp(new RegistryApp());
        tester = new AppTester(new OsServices(new DisplayManager(new DisplaySettingsStore(home.resolve("display.json"))),
                new SqliteUserStore(home.resolve("users.sqlite")), scheduler, home, () -> { }, () -> { }, kernel));

        tester.open(new HelpApp().withArgument("app:trash"));
        assertTrue(tester.attribute("help-page", "text").contains("Wiederherstellen an den ursprünglichen Ort"));
        assertTrue(tester.exists("help-topic-app-trash"));

        tester.click("help-topic-tastenkuerzel");
        assertTrue(tester.attribute("help-page", "text").contains("Strg+Leertaste"));

        tester.fire("help-page", "link", Map.of("value", "hilfe:erste-schritte"));
        assertTrue(tester.attribute("help-page", "text").startsWith("# Erste Schritte"));

        // The search narrows the topics; a link "app:<id>" opens the program.
        tester.type("help-filter", "Papierkorb");
        assertTrue(tester.exists("help-topic-app-trash"));
        assertFalse(tester.exists("help-topic-tastenkuerzel"));
        tester.fire("help-page", "link", Map.of("value", "app:registry"));
        assertTrue(tester.exists("reg-window"));
    }
}
