package de.dn.synapse.server;

import de.dn.synapse.kernel.Registry;
import de.dn.synapse.security.Rights;

import java.util.List;

/**
 * Synapses Admin-Vorgaben – über die Rechteverwaltung.
 * Wer in der Rolle "administratoren" steht, ist als Admin gekennzeichnet.
 */
public final class Admins
{
    /**
     * Holds only static helpers and is never instantiated.
     */
    private Admins() {}

    /** Wer ausdrücklich als Admin gekennzeichnet ist – die Mitglieder der Rolle "administratoren". */
    public static List<String> marked(Registry registry)
    {
        return Rights.of(registry).role("administratoren").map(Rights.Role::members).orElse(List.of());
    }

    /** Ob der Benutzer das Recht "system/admin" hat. */
    public static boolean isAdmin(Registry registry, String username)
    {
        return username != null && !username.isBlank()
                && Rights.of(registry).allowed(username, "system/admin");
    }

    /** Ob der Benutzer das Recht {@code right} hat; ohne Benutzernamen nie. */
    public static boolean may(Registry registry, String username, String right)
    {
        return username != null && !username.isBlank()
                && Rights.of(registry).allowed(username, right);
    }

    /** Zeichnet ihn als Admin aus oder nimmt das zurück. */
    public static void mark(Registry registry, String username, boolean admin)
    {
        // With admin false the user is taken out of the role again.
        Rights.of(registry).member("administratoren", username, admin);
    }
}
