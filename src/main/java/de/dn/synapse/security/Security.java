/*
 * Registers the journal as a kernel extension and turns every ACCOUNT_CREATED event from the login
 * mask into an administrator account. newAccount does the per-account setup, a creation entry in
 * the registry, the optional admin mark and a home folder, and can also be called with admin
 * false.
 */
package de.dn.synapse.security;

import de.dn.jsd.auth.Auth;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.Admins;
import de.dn.synapse.vfs.Vfs;

/**
 * Richtet die Sicherheit des Systems ein: das Ereignisprotokoll und was bei
 * der Anmeldung geschieht, etwa das erste Konto, das die Anmeldemaske anlegt.
 */
public final class Security {

    private Security() {
    }

    /** Meldet das Journal ({@code <home>/journal.sqlite}) am Kernel an. */
    public static void install(Kernel kernel) {
        Journal journal = new Journal(kernel.home().resolve("journal.sqlite"), kernel::nodeName);
        kernel.extend(Journal.class, journal);
        // Das erste Konto entsteht in der Anmeldemaske; es verwaltet das System.
        journal.whenClosed(Auth.listen((type, username, session, detail) -> {
            if (type == Auth.EventType.ACCOUNT_CREATED) {
                newAccount(kernel, username, true);
                journal.audit("sicherheit", username, "Erstes Konto angelegt (Administrator)");
            }
        }));
    }

    /**
     * Gibt einem neuen Konto seinen Ordner {@code users/<name>} in der
     * Registry, sein Zuhause und auf Wunsch die Rolle der Administratoren.
     */
    public static void newAccount(Kernel kernel, String username, boolean admin) {
        // putIfAbsent keeps the first creation time if an account is set up again; the home folder
        // is created only when a Vfs extension is installed.
        kernel.registry().putIfAbsent("users/" + username + "/created", java.time.Instant.now().toString());
        if (admin) Admins.mark(kernel.registry(), username, true);
        kernel.extension(Vfs.class).ifPresent(vfs -> vfs.ensureHome(username));
    }
}
