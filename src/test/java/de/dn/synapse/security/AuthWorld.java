/*
 * Builds a home whose kernel has the log-in stack in a fixed order: drives, then Security.install,
 * after which the Journal is taken from the kernel, then Accounts registered in the kernel and
 * made the second factor, with security warnings written to the journal. browser builds one
 * harness on first use and keeps it; each new connection's desktop reads the client field when it
 * is created, so the id given to browser applies to that connection. close undoes the setup in
 * reverse: browsers, warning hook, account store, then the home.
 */
package de.dn.synapse.security;

import de.dn.jsd.api.session.Session;
import de.dn.jsd.auth.Auth;
import de.dn.jsd.core.harness.JsdHarness;
import de.dn.jsd.core.harness.VirtualScreen;
import de.dn.jsd.widgets.Label;
import de.dn.synapse.server.World;

import java.nio.file.Path;
import java.util.List;

/**
 * A home with the log-in wired as OsServer and SynapseSystem wire it: registry, kernel, drives,
 * Security.install, the user store, Accounts with the second factor, security warnings into the
 * journal; desktops behind the gate in a jsd harness, each browser known by its cookie's client id.
 */
public final class AuthWorld extends World {

    public final Accounts accounts;
    public final Journal journal;
    /**
     * The Runnable returned when registering the warning hook; close runs it once.
     */
    private final Runnable warnings;
    private JsdHarness harness;
    /**
     * Volatile because the desktop callback reads it on the harness's threads, not on the thread
     * that set it.
     */
    private volatile String client;

    public AuthWorld(Path home) {
        super(home);
        drives();
        Security.install(kernel);
        journal = kernel.require(Journal.class);
        accounts = new Accounts(kernel, users, new SecurityStore(home.resolve("security.sqlite")), () -> null);
        kernel.extend(Accounts.class, accounts);
        Auth.useSecondFactor(new SecondFactorScreen(accounts));
        warnings = Auth.onSecurityWarning(text -> journal.warn("sicherheit", "", text));
    }

    /** A browser with this client id opens the desktop: remembered log-in, then the gate. */
    public VirtualScreen browser(String clientId) {
        // Set before connecting, so the desktop made for this connection picks up this id.
        client = clientId;
        if (harness == null) {
            harness = JsdHarness.builder().onDesktop(desktop -> {
                Session session = desktop.session();
                // The client id goes into the session before restoreRemembered, so a remembered
                // log-in can be matched to this browser.
                session.attributes().put(Auth.CLIENT, client);
                Auth.restoreRemembered(users, session);
                Auth.gate(users, "black", logged -> logged.root().add(new Label("Desktop").testId("desk")))
                        .accept(desktop);
            }).build();
        }
        VirtualScreen screen = harness.connect();
        // Waits until the harness is idle, so the gate or desktop is rendered before the caller
        // inspects the screen.
        settle();
        return screen;
    }

    /** The one session of the open browsers. */
    public Session session() {
        return harness.onlySession();
    }

    public void settle() {
        harness.awaitIdle();
    }

    public void closeBrowsers() {
        if (harness != null) harness.close();
        // Cleared so the next browser call builds a fresh harness with new sessions.
        harness = null;
    }

    public List<String> journal(Journal.Level level) {
        // Filters by level alone and formats each entry as "user: message"; an entry without a
        // user starts with ": ".
        return journal.query(new Journal.Filter(null, null, java.util.Set.of(level), null, null, null, null, 0))
                .stream().map(entry -> entry.user() + ": " + entry.message()).toList();
    }

    @Override
    public void close() {
        closeBrowsers();
        warnings.run();
        accounts.store().close();
        super.close();
    }
}
