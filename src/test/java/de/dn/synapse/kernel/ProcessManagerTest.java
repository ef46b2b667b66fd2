/*
 * Drives the kernel's ProcessManager on a fresh kernel for each test. It covers restart policies
 * and their registry overrides, stopping and restarting a service, and spawning, attaching,
 * listing and killing processes. Services are registered before boot, and each test ends by
 * shutting down the processes and then the scheduler.
 */
package de.dn.synapse.kernel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dn.synapse.Wait;
import de.dn.synapse.api.Program;

import java.nio.file.Path;
import java.time.Duration;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProcessManagerTest {

    @TempDir
    Path home;
    ScheduledExecutorService scheduler;
    Kernel kernel;
    ProcessManager processes;

    @BeforeEach
    void boot() {
        scheduler = Executors.newSingleThreadScheduledExecutor();
        kernel = new Kernel(home, new Registry(home.resolve("registry.json")), scheduler);
        processes = kernel.processes();
    }

    @AfterEach
    void shutdown() {
        processes.shutdown();
        scheduler.shutdownNow();
    }

    /**
     * Fails as soon as it runs, and its message "kaputt" becomes the process's exitInfo.
     */
    private static final Program CRASH = ctx -> {
        throw new IllegalStateException("kaputt");
    };

    @Test
    void servicesRestartByTheirPolicy() throws Exception {
        AtomicInteger onFailure = new AtomicInteger();
        AtomicInteger never = new AtomicInteger();
        // The factory builds a new program for every start, so its counter counts how often the
        // service was started.
        processes.register(new ServiceDefinition("crash-again", "", () -> {
            onFailure.incrementAndGet();
            return CRASH;
        }, true));
        processes.register(new ServiceDefinition("crash-once", "", () -> {
            never.incrementAndGet();
            return CRASH;
        }, true, RestartPolicy.ON_FAILURE));
        // The operator's choice in the registry wins over the default.
        kernel.registry().put("services/crash-once/restart", "never");
        // Registering a service wrote its default policy to services/<name>/restart. For
        // crash-again, built without a policy argument, that default is ON_FAILURE.
        assertEquals("ON_FAILURE", kernel.registry().getString("services/crash-again/restart", null));

        processes.boot();
        // Two or more starts prove that the ON_FAILURE default restarted the service after its
        // crash.
        Wait.until(() -> onFailure.get() >= 2, () -> "crash-again restarted after failing");
        // Leaves crash-once time to be restarted, so the single start shows that "never" from the
        // registry overrode ON_FAILURE.
        Thread.sleep(300);
        assertEquals(1, never.get());
        SynProcess first = processes.list().stream().filter(p -> p.name().equals("crash-once")).findFirst().orElseThrow();
        assertEquals(ProcessState.FAILED, first.state());
        assertEquals("kaputt", first.exitInfo());
        // Stops crash-again, which would otherwise keep crashing and restarting until teardown.
        processes.stopService("crash-again");
    }

    @Test
    void stoppedServiceStaysDownEvenUnderAlways() throws Exception {
        AtomicInteger starts = new AtomicInteger();
        processes.register(new ServiceDefinition("daemon", "", () -> {
            starts.incrementAndGet();
            // Blocks until the process is asked to stop, so it only ends through stopService or
            // restartService.
            return ctx -> ctx.awaitStop();
        }, false, RestartPolicy.ALWAYS));
        processes.boot();
        // The false flag means boot does not start this service.
        assertTrue(processes.serviceProcess("daemon").isEmpty());

        SynProcess running = processes.startService("daemon");
        Wait.until(() -> running.state() == ProcessState.RUNNING, () -> "daemon running");
        // A restart ends the running process with exitInfo "gestoppt" and starts a new one with a
        // higher pid.
        SynProcess restarted = processes.restartService("daemon");
        assertEquals("gestoppt", running.exitInfo());
        assertTrue(restarted.pid() > running.pid());

        assertTrue(processes.stopService("daemon"));
        assertTrue(processes.awaitEnd(restarted.pid(), Duration.ofSeconds(5)));
        // The wait leaves time for a restart, yet the count stays at two (the start and the
        // restart). An explicit stop is therefore not undone by ALWAYS.
        Thread.sleep(1300);
        assertEquals(2, starts.get());
        assertTrue(processes.serviceProcess("daemon").isEmpty());
    }

    @Test
    void processesAreListedAndKilled() {
        SynProcess job = processes.spawn("wartet", ProcessKind.JOB, "anna", ctx -> ctx.awaitStop());
        AtomicInteger killed = new AtomicInteger();
        // An attached process runs no program. Killing it only calls the given callback, here one
        // that counts how often it ran.
        SynProcess window = processes.attach("fenster", ProcessKind.APP, "anna", killed::incrementAndGet);
        assertTrue(processes.list().containsAll(java.util.List.of(job, window)));
        assertEquals(job, processes.find("wartet").orElseThrow());

        assertTrue(processes.kill(job.pid()));
        assertTrue(processes.awaitEnd(job.pid(), Duration.ofSeconds(5)));
        assertEquals(ProcessState.EXITED, job.state());
        assertEquals("gestoppt", job.exitInfo());
        assertTrue(processes.kill(window.pid()));
        assertEquals(1, killed.get());
        assertEquals("beendet (kill)", window.exitInfo());
        // A second kill of a process that has already ended returns false and does not call the
        // callback again.
        assertFalse(processes.kill(window.pid()));
    }

}
