package de.dn.synapse.security;

import de.dn.jsd.api.session.Session;
import de.dn.jsd.auth.Auth;
import de.dn.jsd.core.auth.SqliteUserStore;
import de.dn.jsd.core.harness.JsdHarness;
import de.dn.jsd.core.harness.VirtualScreen;
import de.dn.jsd.widgets.Label;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.server.OsServices;
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.server.display.DisplaySettingsStore;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.drivers.LocalDriver;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.stream.Stream;

/**
 * A home with the log-in wired as OsServer and SynapseSystem wire it: registry, kernel, drives,
 * Security.install, the user store, Accounts with the second factor, security warnings into the
 * journal; desktops behind the gate in a jsd harness, each browser known by its cookie's client id.
 */
public final class AuthWorld implements AutoCloseable {

    public final Path home;
    public final Registry registry;
    public final Kernel kernel;
    public final SqliteUserStore users;
    public final Accounts accounts;
    public final Journal journal;
    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
    private final Runnable warnings;
    private JsdHarness harness;
    private volatile String client;

    public AuthWorld() throws IOException {
        home = Files.createTempDirectory("auth-");
        registry = new Registry(home.resolve("registry.json"));
        kernel = new Kernel(home, registry, scheduler);
        Vfs vfs = new Vfs(registry, home);
        vfs.register(LocalDriver.TYPE);
        vfs.ensureDefault();
        kernel.extend(Vfs.class, vfs);
        Security.install(kernel);
        journal = kernel.require(Journal.class);
        users = new SqliteUserStore(home.resolve("users.sqlite"));
        accounts = new Accounts(kernel, users, new SecurityStore(home.resolve("security.sqlite")), () -> null);
        kernel.extend(Accounts.class, accounts);
        Auth.useSecondFactor(new SecondFactorScreen(accounts));
        warnings = Auth.onSecurityWarning(text -> journal.warn("sicherheit", "", text));
    }

    public OsServices services() {
        return new OsServices(new DisplayManager(new DisplaySettingsStore(home.resolve("display.json"))),
                users, scheduler, home, () -> { }, () -> { }, kernel);
    }

    /** A browser with this client id opens the desktop: remembered log-in, then the gate. */
    public VirtualScreen browser(String clientId) {
        client = clientId;
        if (harness == null) {
            harness = JsdHarness.builder().onDesktop(desktop -> {
                Session session = desktop.session();
                session.attributes().put(Auth.CLIENT, client);
                Auth.restoreRemembered(users, session);
                Auth.gate(users, "black", logged -> logged.root().add(new Label("Desktop").testId("desk")))
                        .accept(desktop);
            }).build();
        }
        VirtualScreen screen = harness.connect();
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
        harness = null;
    }

    public List<String> journal(Journal.Level level) {
        return journal.query(new Journal.Filter(null, null, java.util.Set.of(level), null, null, null, null, 0))
                .stream().map(entry -> entry.user() + ": " + entry.message()).toList();
    }

    @Override
    public void close() throws IOException {
        closeBrowsers();
        warnings.run();
        journal.close();
        accounts.store().close();
        users.close();
        scheduler.shutdownNow();
        try (Stream<Path> files = Files.walk(home)) {
            files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
        }
    }
}
