/*
 * Names the three restart rules the supervisor can apply and reads them back from stored text.
 * Anything that cannot be read gives the caller's fallback.
 */
package de.dn.synapse.kernel;

import java.util.Locale;

/** When the supervisor brings a service back after its process ended. */
public enum RestartPolicy {

    /** Never; the service stays down. */
    NEVER,
    /** Only after a crash (state FAILED), not after a normal end. */
    ON_FAILURE,
    /** After every end that was not a stop. */
    ALWAYS;

    /**
     * Reads a stored policy: the constant names, in any case and with '-' for '_'
     * ({@code on-failure}); null, blank or unknown text gives the fallback.
     */
    public static RestartPolicy parse(String text, RestartPolicy fallback) {
        if (text == null || text.isBlank()) return fallback;
        try {
            // Example: " on-failure " becomes ON_FAILURE; "sometimes" makes valueOf throw and
            // gives the fallback.
            return valueOf(text.trim().replace('-', '_').toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException unknown) {
            return fallback;
        }
    }
}
