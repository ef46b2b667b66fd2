/*
 * Checks the ordering, validation and newer test of Versions on strings made of a numeric release,
 * a dash and a build time.
 */
package de.dn.synapse.launcher;

import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class VersionsTest {

    @Test
    void numbersCountAsNumbersThenTheBuildTime() {
        // Release parts compare as numbers, so 1.9.0 sorts before 1.10.0. The build time only
        // orders equal releases, and 2.0 equals 2.0.0.
        List<String> versions = new ArrayList<>(List.of("1.10.0-20240101.000000", "1.9.0-20250101.000000",
                "1.9.0-20240101.120000", "2.0-20200101.000000", "1.9.0-20240101.110000"));
        versions.sort(Versions.ORDER);
        assertEquals(List.of("1.9.0-20240101.110000", "1.9.0-20240101.120000", "1.9.0-20250101.000000",
                "1.10.0-20240101.000000", "2.0-20200101.000000"), versions);
        assertEquals(0, Versions.compare("2.0-20200101.000000", "2.0.0-20200101.000000"));
    }

    @Test
    void validAndNewer() {
        assertTrue(Versions.valid("1.4.0-20250314.093000"));
        for (String bad : new String[] { null, "", "1.4.0", "1.4.0-SNAPSHOT", "1.4.0-20250314", "v1.4.0-20250314.093000" }) {
            assertFalse(Versions.valid(bad), String.valueOf(bad));
        }
        // The empty string is the base installation: any valid version is newer than it, and it is
        // newer than none. compare rejects a string with no build time.
        assertTrue(Versions.newer("1.4.0-20250314.093000", ""), "anything beats the base installation");
        assertTrue(Versions.newer("1.4.0-20250314.093000", "1.3.9-20260101.000000"));
        assertFalse(Versions.newer("1.4.0-20250314.093000", "1.4.0-20250314.093000"));
        assertFalse(Versions.newer("", "1.4.0-20250314.093000"));
        assertThrows(IllegalArgumentException.class, () -> Versions.compare("1.0", "1.0.0-20250101.000000"));
    }
}
