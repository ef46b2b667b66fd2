/*
 * Checks the path-keyed Registry that is stored in a JSON file. It covers prefix watchers and
 * deleting a value or a whole folder. It also covers turning text into typed values, reloading
 * what was written from disk, and failing on a file it cannot read.
 */
package de.dn.synapse.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RegistryTest {

    @TempDir
    Path home;

    @Test
    void watchersHearTheirPrefixOnly() {
        Registry registry = new Registry(home.resolve("registry.json"));
        List<String> services = new ArrayList<>();
        List<String> all = new ArrayList<>();
        // The "services" prefix matches the path itself and paths below "services/", but not
        // "servicesX/a".
        Runnable unwatch = registry.watch("services", (path, value) -> services.add(path + "=" + value));
        // An empty prefix hears every put, so all counts four: the three puts here and the one
        // after the other watcher was removed.
        registry.watch("", (path, value) -> all.add(path));

        registry.put("services/dns/autostart", true);
        registry.put("servicesX/a", 1);
        registry.put("services", "leaf");
        unwatch.run();
        registry.put("services/dhcp/autostart", false);

        assertEquals(List.of("services/dns/autostart=true", "services=leaf"), services);
        assertEquals(4, all.size());
    }

    @Test
    void deleteRemovesValueOrWholeFolderAndCounts() {
        Registry registry = new Registry(home.resolve("registry.json"));
        registry.put("a/b/x", 1);
        registry.put("a/b/c/y", "t");
        registry.put("a/z", true);
        List<String> heard = new ArrayList<>();
        registry.watch("a/b/c", (path, value) -> heard.add(path + "=" + value));

        // tree returns every value below a/b at any depth: a/b/x and a/b/c/y.
        assertEquals(2, registry.tree("a/b").size());
        // delete returns how many values it removed, and each removed value is reported to its
        // watchers with null.
        assertEquals(2, registry.delete("a/b"));
        assertEquals(List.of("a/b/c/y=null"), heard);
        assertEquals(0, registry.delete("a/b"));
        assertEquals(1, registry.delete("a/z"));
        // A folder left empty goes with its last value.
        assertEquals(List.of(), registry.folders(""));
    }

    @Test
    void parseValueRoundTrips() {
        // Each text must print back unchanged. "007" and "1.50" stay strings because a number
        // would print as 7 and 1.5, and "8589934592" is too big for an int.
        for (String text : List.of("true", "false", "600", "-3", "8589934592", "2.5", "007", "1.50", "eth0", "")) {
            assertEquals(text, String.valueOf(Registry.parseValue(text)), text);
        }
        assertEquals(Boolean.TRUE, Registry.parseValue("true"));
        // A whole number that fits in an int is returned as an Integer, and the larger one as a
        // Long.
        assertEquals(600, Registry.parseValue("600"));
        assertEquals(8589934592L, Registry.parseValue("8589934592"));
        assertEquals(2.5, Registry.parseValue("2.5"));
        assertEquals("007", Registry.parseValue("007"));
    }

    @Test
    void reloadsWhatWasWritten() {
        // The sub folder does not exist yet, so the first put has to create it for the reload to
        // find the file.
        Path file = home.resolve("sub/registry.json");
        Registry first = new Registry(file);
        first.put("system/node/name", "alpha");
        first.put("system/desktop/port", 22001);
        first.put("services/dhcp/autostart", "true");
        // putIfAbsent leaves the existing name unchanged, so "alpha" survives.
        first.putIfAbsent("system/node/name", "beta");

        Registry again = new Registry(file);
        assertEquals("alpha", again.getString("system/node/name", null));
        assertEquals(22001, again.getInt("system/desktop/port", 0));
        // getString returns a stored number as text, and getBoolean accepts the stored string
        // "true".
        assertEquals("22001", again.getString("system/desktop/port", null));
        assertTrue(again.getBoolean("services/dhcp/autostart", false));
        // folders lists the direct subfolders in the order they were first written.
        assertEquals(List.of("node", "desktop"), again.folders("system"));
        assertEquals(Map.of("autostart", "true"), again.values("services/dhcp"));
        // A path that names a folder has no value of its own, so get returns empty.
        assertFalse(again.get("system/node").isPresent());
    }

    @Test
    void unreadableFileThrows() throws Exception {
        Path file = home.resolve("registry.json");
        Files.writeString(file, "{ kaputt");
        // Malformed JSON fails at construction with a RuntimeException rather than giving an empty
        // registry.
        assertThrows(RuntimeException.class, () -> new Registry(file));
    }
}
