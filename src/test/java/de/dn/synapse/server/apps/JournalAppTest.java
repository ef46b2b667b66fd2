package de.dn.synapse.server.apps;

import de.dn.jsd.core.auth.SqliteUserStore;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.security.Journal;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.OsServices;
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.server.display.DisplaySettingsStore;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.drivers.LocalDriver;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Die Ereignisanzeige eines Administrators: filtern, Einzelheiten, ältere Einträge, Export, live. */
class JournalAppTest {

    @TempDir
    Path home;
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    Journal journal;
    Vfs vfs;
    AppTester tester;

    @BeforeEach
    void open() {
        Registry registry = new Registry(home.resolve("registry.json"));
        Kernel kernel = new Kernel(home, registry, scheduler);
        vfs = new Vfs(registry, home);
        vfs.register(LocalDriver.TYPE);
        vfs.ensureDefault();
        kernel.extend(Vfs.class, vfs);
        journal = new Journal(home.resolve("journal.sqlite"), () -> "werkstatt");
        kernel.extend(Journal.class, journal);
        Admins.mark(registry, "test", true);
        for (int i = 0; i < 300; i++) {
            journal.info("system", "", "Dienst gestartet " + i);
        }
        journal.warn("sicherheit", "anna", "Programm verweigert: Registry", "recht", "apps/registry");
        journal.audit("einstellungen", "test", "Sicherheitseinstellungen geändert", "protokoll", "both");
        tester = new AppTester(new OsServices(new DisplayManager(new DisplaySettingsStore(home.resolve("display.json"))),
                new SqliteUserStore(home.resolve("users.sqlite")), scheduler, home, () -> { }, () -> { }, kernel));
        tester.open(new JournalApp());
    }

    @AfterEach
    void close() {
        tester.close();
        journal.close();
        scheduler.shutdownNow();
    }

    @Test
    void filtersByLevelCategoryUserAndText() {
        assertEquals("300 Einträge angezeigt · 302 im Journal", tester.text("jrn-count"));
        tester.choose("jrn-level", "WARN+");
        assertTrue(tester.text("jrn-count").startsWith("1 Einträge"));
        tester.choose("jrn-level", "").choose("jrn-category", "einstellungen");
        assertTrue(tester.attribute("jrn-table", "rows").contains("Sicherheitseinstellungen geändert"));
        tester.choose("jrn-category", "").choose("jrn-user", "anna");
        assertTrue(tester.text("jrn-count").startsWith("1 Einträge"));
        tester.choose("jrn-user", "").type("jrn-text", "Dienst gestartet 29").click("jrn-search");
        assertTrue(tester.text("jrn-count").startsWith("11 Einträge"), tester.text("jrn-count"));
    }

    @Test
    void detailsOlderEntriesExportAndLive() throws Exception {
        long newest = journal.query(new Journal.Filter(null, null, null, null, null, null, null, 1)).get(0).id();
        tester.fire("jrn-table", "select", Map.of("value", Long.toString(newest)));
        assertTrue(tester.text("jrn-detail").endsWith("Sicherheitseinstellungen geändert\nprotokoll: both"), tester.text("jrn-detail"));
        tester.click("jrn-more");
        assertTrue(tester.text("jrn-count").startsWith("302 Einträge"));

        tester.click("jrn-export").waitFor("jrn-count");
        String csv = null;
        for (int i = 0; i < 100 && csv == null; i++) {
            csv = vfs.list("/home/test").stream().filter(e -> e.name().startsWith("Ereignisse-")).findFirst()
                    .map(e -> e.name()).orElse(null);
            Thread.sleep(50);
        }
        String text = vfs.readText("/home/test/" + csv, 1 << 20);
        assertTrue(text.startsWith("Zeit;Stufe;Kategorie;Benutzer;Quelle;Knoten;Meldung;Details\n"), text);
        assertEquals(303, text.lines().count());

        // Live: a new entry appears by itself within a few seconds.
        journal.audit("sicherheit", "bert", "Passkey hinzugefügt: Laptop");
        tester.waitText("jrn-count", "303 im Journal");
        assertTrue(tester.attribute("jrn-table", "rows").contains("Passkey hinzugefügt: Laptop"));
    }
}
