/*
 * Checks the administrator's event viewer against a real Journal stored in a SQLite file under the
 * temporary home. Setup registers the journal with the kernel and marks user test as
 * administrator. It also writes 302 entries (300 info, one warning, one audit) before JournalApp
 * opens, so every count can be asserted exactly. The tests filter, select one entry, load older
 * ones, export a CSV into the user's home and watch a new entry arrive.
 */
package de.dn.synapse.server.apps;

import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.security.Journal;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.World;
import de.dn.synapse.vfs.Vfs;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Die Ereignisanzeige eines Administrators: filtern, Einzelheiten, ältere Einträge, Export, live. */
class JournalAppTest {

    @TempDir
    Path home;
    World world;
    Journal journal;
    Vfs vfs;
    AppTester tester;

    @BeforeEach
    void open() {
        world = new World(home);
        vfs = world.drives();
        journal = new Journal(home.resolve("journal.sqlite"), () -> "werkstatt");
        world.kernel.extend(Journal.class, journal);
        Admins.mark(world.registry, "test", true);
        // 300 entries fill the first page, which shows 300 of 302, so there is something left for
        // the more button to load.
        for (int i = 0; i < 300; i++) {
            journal.info("system", "", "Dienst gestartet " + i);
        }
        journal.warn("sicherheit", "anna", "Programm verweigert: Registry", "recht", "apps/registry");
        journal.audit("einstellungen", "test", "Sicherheitseinstellungen geändert", "protokoll", "both");
        tester = world.tester();
        tester.open(new JournalApp());
    }

    @AfterEach
    void close() {
        world.close();
    }

    @Test
    void filtersByLevelCategoryUserAndText() {
        // The newest 300 are shown, of the 302 stored.
        assertEquals("300 Einträge angezeigt · 302 im Journal", tester.text("jrn-count"));
        tester.choose("jrn-level", "WARN+");
        assertTrue(tester.text("jrn-count").startsWith("1 Einträge"));
        tester.choose("jrn-level", "").choose("jrn-category", "einstellungen");
        assertTrue(tester.attribute("jrn-table", "rows").contains("Sicherheitseinstellungen geändert"));
        tester.choose("jrn-category", "").choose("jrn-user", "anna");
        assertTrue(tester.text("jrn-count").startsWith("1 Einträge"));
        tester.choose("jrn-user", "").type("jrn-text", "Dienst gestartet 29").click("jrn-search");
        // The text search matches substrings: "Dienst gestartet 29" hits 29 and 290 to 299, eleven
        // entries.
        assertTrue(tester.text("jrn-count").startsWith("11 Einträge"), tester.text("jrn-count"));
    }

    @Test
    void detailsOlderEntriesExportAndLive() throws Exception {
        // The first result of this query is the newest entry, the audit written last, as the
        // detail check confirms.
        long newest = journal.query(new Journal.Filter(null, null, null, null, null, null, null, 1)).get(0).id();
        tester.fire("jrn-table", "select", Map.of("value", Long.toString(newest)));
        assertTrue(tester.text("jrn-detail").endsWith("Sicherheitseinstellungen geändert\nprotokoll: both"), tester.text("jrn-detail"));
        // Loading older entries brings in the remaining two, so all 302 are shown.
        tester.click("jrn-more");
        assertTrue(tester.text("jrn-count").startsWith("302 Einträge"));

        tester.click("jrn-export").waitFor("jrn-count");
        String csv = null;
        // The export is written asynchronously, so the home folder is polled up to 100 times at 50
        // ms, about five seconds, for a file named Ereignisse-….
        for (int i = 0; i < 100 && csv == null; i++) {
            csv = vfs.list("/home/test").stream().filter(e -> e.name().startsWith("Ereignisse-")).findFirst()
                    .map(e -> e.name()).orElse(null);
            Thread.sleep(50);
        }
        String text = vfs.readText("/home/test/" + csv, 1 << 20);
        assertTrue(text.startsWith("Zeit;Stufe;Kategorie;Benutzer;Quelle;Knoten;Meldung;Details\n"), text);
        // 303 lines: the header line plus the 302 entries shown.
        assertEquals(303, text.lines().count());

        // Live: a new entry appears by itself within a few seconds.
        journal.audit("sicherheit", "bert", "Passkey hinzugefügt: Laptop");
        // The view refreshes by itself: without any click, the new audit raises the total to 303.
        tester.waitText("jrn-count", "303 im Journal");
        assertTrue(tester.attribute("jrn-table", "rows").contains("Passkey hinzugefügt: Laptop"));
    }
}
