/*
 * Test fixture that builds, on a home folder, a registry, a kernel and the user and display
 * stores. It comes either as a bare kernel or, through system, as a whole SynapseSystem that
 * supplies the kernel. The settings callback runs on the registry before the kernel or system is
 * made, so they start with those values. services is created once and shared by every tester and
 * by the kernel extension. drives and webProxy register extensions on the kernel, and webProxy
 * requires drives to have run first. close ends testers first and then either the whole system or
 * each part in turn.
 */
package de.dn.synapse.server;

import de.dn.jsd.core.auth.SqliteUserStore;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.kernel.RestartPolicy;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.security.Journal;
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.server.display.DisplaySettingsStore;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.drivers.LocalDriver;
import de.dn.synapse.vfs.drivers.SystemDriver;
import de.dn.synapse.web.MediaFiles;
import de.dn.synapse.web.WebProxyService;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

/**
 * A home with its registry and kernel, and the OsServices an AppTester or a desktop takes, as OsServer
 * hands them to the apps; or the whole system as OsServer builds it ({@link #system}). Closing it ends
 * the testers, processes, drives, bus, journal and workers.
 */
public class World implements AutoCloseable {

    public final Path home;
    /**
     * Shared by kernel, system and services; shut down in close, directly or by the system's stop.
     */
    public final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    public final Registry registry;
    public final Kernel kernel;
    /** The system of a world made by {@link #system}, else null. */
    public final SynapseSystem system;
    public final SqliteUserStore users;
    public final DisplayManager displays;
    /** How often the desktop asked to shut Synapse down. */
    public final AtomicInteger shutdowns = new AtomicInteger();
    /**
     * Every tester handed out, so that close can end them before the kernel.
     */
    private final List<AppTester> testers = new ArrayList<>();
    private OsServices services;

    public World(Path home) {
        this(home, registry -> { });
    }

    /** A kernel on the registry that {@code settings} filled first. */
    public World(Path home, Consumer<Registry> settings) {
        this(home, settings, false);
    }

    private World(Path home, Consumer<Registry> settings, boolean whole) {
        this.home = home;
        registry = new Registry(home.resolve("registry.json"));
        // Runs before the kernel or system exists, so they read the filled registry.
        settings.accept(registry);
        system = whole ? SynapseSystem.create(home, registry, scheduler) : null;
        // With a whole system the kernel is the system's own, not a second one.
        kernel = whole ? system.kernel() : new Kernel(home, registry, scheduler);
        users = new SqliteUserStore(home.resolve("users.sqlite"));
        displays = new DisplayManager(new DisplaySettingsStore(home.resolve("display.json")));
    }

    /** SynapseSystem on the registry that {@code settings} filled first, with the OsServices as its kernel's extension. */
    public static World system(Path home, Consumer<Registry> settings) {
        World world = new World(home, settings, true);
        // Registered after construction because services needs the finished kernel.
        world.kernel.extend(OsServices.class, world.services());
        return world;
    }

    /** The local drives and /system as SynapseSystem lays them out, with the home folders of {@code users}. */
    public Vfs drives(String... users) {
        Vfs vfs = new Vfs(registry, home);
        vfs.register(LocalDriver.TYPE);
        vfs.register(SystemDriver.TYPE);
        // The default drives are laid out only after both driver types are registered.
        vfs.ensureDefault();
        for (String user : users) {
            vfs.ensureHome(user);
        }
        // Makes the Vfs reachable through the kernel; webProxy's require depends on it, and close
        // closes it from there.
        kernel.extend(Vfs.class, vfs);
        return vfs;
    }

    /** The web proxy as SynapseSystem sets it up on {@code port}: its state, handing out the drives' media, and the service. */
    public WebProxyService.State webProxy(int port) {
        WebProxyService.State proxy = new WebProxyService.State();
        proxy.media(new MediaFiles(kernel.require(Vfs.class)));
        kernel.extend(WebProxyService.State.class, proxy);
        // The proxy's defaults are written first and the test's port after them.
        WebProxyService.defaults(registry);
        registry.put("system/browser/port", port);
        kernel.processes().register(new ServiceDefinition(WebProxyService.NAME, "Web-Proxy",
                () -> new WebProxyService(proxy), false, RestartPolicy.ON_FAILURE));
        return proxy;
    }

    public OsServices services() {
        if (services == null) {
            // Built once; shutdown requests from the desktop only raise the shutdowns counter, and
            // the next callback does nothing.
            services = new OsServices(displays, users, scheduler, home, shutdowns::incrementAndGet, () -> { }, kernel);
        }
        return services;
    }

    /** An AppTester on this world, closed with it. */
    public AppTester tester() {
        AppTester tester = new AppTester(services());
        testers.add(tester);
        return tester;
    }

    @Override
    public void close() {
        // Testers go first because they work through services that sit on the kernel.
        testers.forEach(AppTester::close);
        // A whole system stops its own parts; a bare kernel has each part ended here, the Vfs and
        // the Journal only when registered.
        if (system != null) {
            system.stop();
        } else {
            kernel.processes().shutdown();
            kernel.extension(Vfs.class).ifPresent(Vfs::close);
            kernel.bus().shutdown();
            kernel.extension(Journal.class).ifPresent(Journal::close);
            scheduler.shutdownNow();
        }
        // The user store is closed in both modes because this class always opens it itself.
        users.close();
    }
}
