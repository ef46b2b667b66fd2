/*
 * Builds the node's core services around a home path, a registry and a scheduler supplied by the
 * caller. It creates its own process manager, message bus, hooks and worker pool, and hands itself
 * to the manager and the bus. On construction it writes a node id and a node name into the
 * registry unless they are already there, and the accessors read them back with fallbacks. It also
 * keeps the installed apps, listeners that hear of each change to them, and shared service
 * instances looked up by class.
 */
package de.dn.synapse.kernel;

import de.dn.synapse.server.apps.OsApp;

import java.net.InetAddress;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Composes the OS core: home directory, registry, scheduler, process manager
 * and message bus.
 */
public final class Kernel {

    public static final String VERSION = "0.2.0";

    private final Path home;
    private final ScheduledExecutorService scheduler;
    private final Registry registry;
    private final ProcessManager processes;
    private final MessageBus bus;
    private final Instant booted = Instant.now();
    private final Map<String, OsApp> apps = new ConcurrentHashMap<>();
    private final List<Runnable> appListeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, Object> extensions = new ConcurrentHashMap<>();
    private final Hooks hooks = new Hooks();
    /**
     * Worker threads are daemons, so pending work does not keep the JVM from exiting.
     */
    private final ExecutorService workers =
            Executors.newCachedThreadPool(runnable -> {
                var thread = new Thread(runnable, "syn-worker");
                thread.setDaemon(true);
                return thread;
            });

    public Kernel(Path home, Registry registry, ScheduledExecutorService scheduler) {
        this.home = home;
        this.registry = registry;
        this.scheduler = scheduler;
        this.processes = new ProcessManager(this);
        this.bus = new MessageBus(this);
        // putIfAbsent keeps an id that is already in the registry, and a random UUID is written
        // only when none exists.
        registry.putIfAbsent("system/node/id", UUID.randomUUID().toString());
        registry.putIfAbsent("system/node/name", defaultNodeName());
    }

    public Hooks hooks() {
        return hooks;
    }

    public Path home() {
        return home;
    }

    public Registry registry() {
        return registry;
    }

    public ProcessManager processes() {
        return processes;
    }

    public MessageBus bus() {
        return bus;
    }

    public ScheduledExecutorService scheduler() {
        return scheduler;
    }

    public ExecutorService workers() {
        return workers;
    }

    public Instant booted() {
        return booted;
    }

    public String nodeId() {
        return registry.getString("system/node/id", "local");
    }

    public String nodeName() {
        return registry.getString("system/node/name", "synapse");
    }

    /** Registers an app on this node and notifies the app listeners. */
    public void installApp(OsApp app) {
        apps.put(app.id(), app);
        // Listeners run synchronously on the caller's thread after the put, including when an app
        // with the same id is replaced.
        appListeners.forEach(Runnable::run);
    }

    public void uninstallApp(String id) {
        // Listeners fire only when an app was actually removed.
        if (apps.remove(id) != null) appListeners.forEach(Runnable::run);
    }

    public List<OsApp> apps() {
        var result = new ArrayList<OsApp>(apps.values());
        // Apps are ordered by title ignoring case, not by id.
        result.sort((a, b) -> a.title().compareToIgnoreCase(b.title()));
        return result;
    }

    public Optional<OsApp> app(String id) {
        return Optional.ofNullable(apps.get(id));
    }

    public Runnable onAppsChanged(Runnable listener) {
        appListeners.add(listener);
        return () -> appListeners.remove(listener);
    }

    /*
     * --- shared extensions ----------------------------------------------
     * Instances registered by type, to be looked up by other services.
     */

    public <T> void extend(Class<T> type, T instance) {
        extensions.put(type, instance);
    }

    public <T> void unextend(Class<T> type, Object instance) {
        // The two-argument remove drops the mapping only while it still points at this instance,
        // so a later extend of the same type is kept.
        extensions.remove(type, instance);
    }

    public <T> Optional<T> extension(Class<T> type) {
        return Optional.ofNullable(type.cast(extensions.get(type)));
    }

    /** Like {@link #extension}, but throws if not registered. */
    public <T> T require(Class<T> type) {
        return extension(type).orElseThrow(() -> new IllegalStateException(
                type.getSimpleName() + " not available"));
    }

    private static String defaultNodeName() {
        String name = System.getenv("COMPUTERNAME");
        if (name == null || name.isBlank()) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                name = "synapse";
            }
        }
        // The environment variable takes precedence over the host lookup, and every character
        // outside a-z, 0-9 and '-' is replaced after lowercasing, so "My PC_1" becomes "my-pc-1".
        return name.toLowerCase().replaceAll("[^a-z0-9-]", "-");
    }
}
