/*
 * Tests the per-user clipboard on a fresh kernel built for each test over a temporary home, a
 * registry file inside it and a single-thread scheduler. One test covers the text history: newest
 * first, repeats moved to the front, empty text ignored, the MAX_ENTRIES cap, clearing and change
 * listeners. The other covers file entries: cut versus copied, using up a cut entry, and removing
 * an entry by id.
 */
package de.dn.synapse.clipboard;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import static org.junit.jupiter.api.Assertions.*;

class ClipboardTest {
    @TempDir
    Path home;
    private ScheduledExecutorService scheduler;
    private Clipboard clipboard;

    @BeforeEach
    void kernel() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        Kernel kernel = new Kernel(home, new Registry(home.resolve("registry.json")), scheduler);
        clipboard = Clipboard.of(kernel);
        // A second call to Clipboard.of for the same kernel returns the very same instance, so
        // every caller shares one history.
        assertSame(clipboard, Clipboard.of(kernel));
    }

    @AfterEach
    void stop() {
        scheduler.shutdownNow();
    }

    @Test
    void historyIsPerUserNewestFirstWithoutRepeats() {
        List<String> changed = new ArrayList<>();
        Runnable unsubscribe = clipboard.onChange(changed::add);
        clipboard.text("anna", "eins", "Browser");
        clipboard.text("anna", "zwei", "Browser");
        // Sending "eins" again from another source does not add a repeat. The entry moves to the
        // front and keeps the newer source, so anna's history reads eins, zwei.
        clipboard.text("anna", "eins", "/dev/clipboard");
        clipboard.text("anna", "", "Browser");
        clipboard.text("ben", "drei", "VNC");
        assertEquals(List.of("eins", "zwei"), clipboard.history("anna").stream().map(Clipboard.Entry::text).toList());
        assertEquals("/dev/clipboard", clipboard.history("anna").get(0).source());
        assertEquals(Optional.of("drei"), clipboard.latestText("ben"));
        // The listener receives the user name once for each change. Five calls give four
        // notifications because the empty text at the fourth call is dropped.
        assertEquals(List.of("anna", "anna", "anna", "ben"), changed, "empty text changes nothing");

        // MAX_ENTRIES + 5 more texts push out the oldest entries. The last one, "t" + (MAX_ENTRIES
        // + 4), ends up at the front.
        for (int i = 0; i < Clipboard.MAX_ENTRIES + 5; i++) clipboard.text("anna", "t" + i, "Browser");
        assertEquals(Clipboard.MAX_ENTRIES, clipboard.history("anna").size());
        assertEquals("t" + (Clipboard.MAX_ENTRIES + 4), clipboard.latestText("anna").orElseThrow());

        clipboard.clear("anna");
        assertTrue(clipboard.history("anna").isEmpty());
        // Clearing anna leaves ben's separate history untouched.
        assertEquals(Optional.of("drei"), clipboard.latestText("ben"));
        unsubscribe.run();
        int seen = changed.size();
        clipboard.text("anna", "still", "Browser");
        // Once the Runnable returned by onChange has run, later changes no longer reach the list.
        assertEquals(seen, changed.size());
    }

    @Test
    void cutFilesAreUsedUpCopiedFilesStay() {
        clipboard.files("anna", List.of("/home/anna/a.txt"), true);
        clipboard.text("anna", "danach kopiert", "Browser");
        // latestFiles finds the file entry even though a text entry was added after it, and
        // latestText below skips file entries in the same way.
        Clipboard.Entry cut = clipboard.latestFiles("anna").orElseThrow();
        assertTrue(cut.isFiles() && cut.cut());
        // The preview shows only the file names without their directories, joined by ", " when
        // there are several, as the two-file case further down shows.
        assertEquals("a.txt", cut.preview());
        assertEquals(Optional.of("danach kopiert"), clipboard.latestText("anna"), "text skips file entries");

        clipboard.consumed("anna", cut.id());
        // consumed takes the cut entry out, so no file entry is left.
        assertTrue(clipboard.latestFiles("anna").isEmpty());

        clipboard.files("anna", List.of("/home/anna/b.txt", "/home/anna/c.txt"), false);
        Clipboard.Entry copied = clipboard.latestFiles("anna").orElseThrow();
        assertFalse(copied.cut());
        assertEquals("b.txt, c.txt", copied.preview());
        clipboard.remove("anna", copied.id());
        // Removing the copied entry by id leaves only the text entry, since the cut entry was
        // already used up.
        assertEquals(List.of("danach kopiert"), clipboard.history("anna").stream().map(Clipboard.Entry::text).toList());
    }
}
