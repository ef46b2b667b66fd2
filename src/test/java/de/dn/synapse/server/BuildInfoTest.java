/*
 * Checks that the build stamped a release version and a build time into what BuildInfo reads.
 */
package de.dn.synapse.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The build stamps version and time into build-info.properties; the updater and the about dialog read them. */
class BuildInfoTest {

    @Test
    void theBuildStampsReleaseVersionAndTime() {
        String release = BuildInfo.releaseVersion();
        // Expected form: a dotted numeric version, a hyphen, eight digits, a dot and six digits.
        assertTrue(release.matches("\\d+(\\.\\d+)*-\\d{8}\\.\\d{6}"), "release version: " + release);
        assertTrue(BuildInfo.current().time().isPresent(), "build time missing");
    }
}
