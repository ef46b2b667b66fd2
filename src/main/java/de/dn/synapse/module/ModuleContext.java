package de.dn.synapse.module;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.server.apps.OsApp;
import de.dn.synapse.shell.ShellCommands;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

/**
 * Lifecycle ownership: everything a module registers with the kernel is recorded here,
 * so closing the context removes every trace - services stopped, ids unregistered,
 * extensions withdrawn, apps uninstalled, commands unhooked.
 */
public final class ModuleContext {

    private final String moduleId;
    private final Kernel kernel;
    private final Consumer<String> log;
    /**
     * These lists are only touched inside synchronized methods.
     */
    private final List<String> apps = new ArrayList<>();
    private final List<String> services = new ArrayList<>();
    /**
     * Keyed by type, so a second extend with the same type replaces the tracked instance, and only
     * the last one is withdrawn on close.
     */
    private final Map<Class<?>, Object> extensions =
            new ConcurrentHashMap<>();
    private final List<Runnable> onStop = new ArrayList<>();

    public ModuleContext(String moduleId, Kernel kernel, Consumer<String> log) {
        this.moduleId = moduleId;
        this.kernel = kernel;
        this.log = log;
    }

    public String moduleId() {
        return moduleId;
    }

    public Kernel kernel() {
        return kernel;
    }

    public void log(String line) {
        log.accept("[" + moduleId + "] " + line);
    }

    /** Installs an app with the kernel, tracked for removal on close. */
    public synchronized void installApp(OsApp app) {
        // The kernel call comes first, so a failed install leaves nothing tracked.
        kernel.installApp(app);
        apps.add(app.id());
    }

    /** Registers a service definition with the kernel's processes and tracks it. */
    public synchronized void service(ServiceDefinition definition) {
        kernel.processes().register(definition);
        services.add(definition.name());
    }

    /** Contributes a typed extension to the kernel, tracked for withdrawal. */
    public synchronized <T> void extend(Class<T> type, T instance) {
        kernel.extend(type, instance);
        extensions.put(type, instance);
    }

    /** Adds a shell command, tracked for its unhooking action. */
    public synchronized void shellCommand(ShellCommands.Command command) {
        // The returned unhook action runs with the other teardown actions on close.
        onStop.add(ShellCommands.of(kernel).register(command));
    }

    /** Registers a teardown action run when the context is closed. */
    public synchronized void onStop(Runnable action) {
        onStop.add(action);
    }

    /** Names of the tracked services whose process is currently alive. */
    synchronized List<String> runningServices() {
        List<String> running = new ArrayList<>();
        for (String name : services) {
            // A tracked service with no process counts as not running.
            if (kernel.processes().serviceProcess(name)
                    .map(p -> p.state().alive()).orElse(false)) {
                running.add(name);
            }
        }
        return running;
    }

    /** Removes every contribution: stops and unregisters services, runs teardown
     *  actions, withdraws extensions, uninstalls apps. */
    public synchronized void close() {
        // Teardown order: services, then teardown actions, then extensions, then apps. Each
        // running service gets up to 5 seconds to end before it is unregistered.
        for (String name : services) {
            kernel.processes().serviceProcess(name).ifPresent(p -> {
                kernel.processes().stopService(name);
                kernel.processes().awaitEnd(p.pid(), Duration.ofSeconds(5));
            });
            kernel.processes().unregister(name);
        }
        services.clear();
        for (Runnable r : onStop) {
            // A failing action is logged and the remaining ones still run. Errors other than
            // RuntimeException propagate and skip the rest of close.
            try {
                r.run();
            } catch (RuntimeException e) {
                log("Aufräumen fehlgeschlagen: " + e);
            }
        }
        // Every list is cleared, so calling close again repeats no removal.
        onStop.clear();
        extensions.forEach((type, instance) -> kernel.unextend(type, instance));
        extensions.clear();
        for (String id : apps) {
            kernel.uninstallApp(id);
        }
        apps.clear();
    }
}
