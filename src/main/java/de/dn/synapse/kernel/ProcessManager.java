package de.dn.synapse.kernel;

import de.dn.synapse.api.ProcessContext;
import de.dn.synapse.api.Program;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The process table and the program runner. A process is a named {@link Program} running on its
 * own thread, observed through a {@link SynProcess} handle. Besides spawning and listing processes
 * this covers supervision: {@link #kill(int)} (a cooperative request only — a program that ignores
 * the stop signal cannot be stopped from the outside), system services with restart policies and
 * a bounded history of finished processes.
 */
public final class ProcessManager {

   private static final Logger log = LoggerFactory.getLogger(ProcessManager.class);

   /** Finished processes kept in the table so users can inspect the last words of a crash. */
   static final int HISTORY = 40;
   /** How long {@link #kill} and {@link #shutdown} wait for a process to end before giving up. */
   private static final Duration STOP_GRACE = Duration.ofSeconds(3);

   private final Kernel kernel;
   /**
    * Pids start at 1 and are never reused; 0 is reserved for threads outside any process.
    */
   private final AtomicInteger nextPid = new AtomicInteger(1);
   private final Map<Integer, Entry> table = new ConcurrentHashMap<>();
   /**
    * Not a concurrent map. It is guarded by this, and registration order is the order boot starts
    * services in.
    */
   private final Map<String, ServiceDefinition> services = new LinkedHashMap<>();
   private final Map<String, Integer> servicePids = new ConcurrentHashMap<>();
   private final Map<String, Integer> failureCounts = new ConcurrentHashMap<>();
   private final Map<String, ScheduledFuture<?>> pendingRestarts = new ConcurrentHashMap<>();
   /** A service that stays up this long counts as healthy again; its failure history is cleared. */
   private static final Duration HEALTHY_RUN = Duration.ofSeconds(60);
   private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

   public ProcessManager(Kernel kernel) {
      this.kernel = kernel;
   }

   /**
    * program is null for attached processes; onKill is null for spawned ones.
    */
   private final class Entry {
      final SynProcess process;
      final Program program;
      final Runnable onKill;
      final Context context;
      /**
       * Written by spawn and read by the stopper thread.
       */
      volatile Thread thread;
      volatile boolean killed;

      Entry(SynProcess process, Program program, Runnable onKill, String configPath) {
         this.process = process;
         this.program = program;
         this.onKill = onKill;
         this.context = new Context(this, configPath);
      }
   }

   /** All processes, running ones first, then the finished ones, each group ordered by pid. */
   public List<SynProcess> list() {
      List<SynProcess> result = new ArrayList<>();
      for (Entry entry : table.values()) result.add(entry.process);
      // Running processes first, then the finished ones, each group ordered by pid.
      result.sort(Comparator.<SynProcess>comparingInt(p -> p.state().alive() ? 0 : 1).thenComparingInt(SynProcess::pid));
      return result;
   }

   public Optional<SynProcess> get(int pid) {
      Entry entry = table.get(pid);
      return entry == null ? Optional.empty() : Optional.of(entry.process);
   }

   /** The newest running process with that name. */
   public Optional<SynProcess> find(String name) {
      // Pids only grow, so the highest live pid is the newest.
      return list().stream()
            .filter(p -> p.name().equals(name) && p.state().alive())
            .max(Comparator.comparingInt(SynProcess::pid));
   }

   private final List<BiConsumer<SynProcess, String>> logSinks = new CopyOnWriteArrayList<>();

   /** Routes the logs of EVERY process — those started before and after this call — into the
    * sink. */
   public Runnable onLog(BiConsumer<SynProcess, String> sink) {
      logSinks.add(sink);
      return () -> logSinks.remove(sink);
   }

   private void forwardLog(SynProcess process) {
      // Sinks are read per line, so sinks added later still see later lines. A throwing sink does
      // not stop the others.
      process.log().listen(line -> {
         for (var sink : logSinks) {
            try {
               sink.accept(process, line);
            } catch (RuntimeException ignored) {}
         }
      });
   }

   public Runnable onChange(Runnable listener) {
      listeners.add(listener);
      return () -> listeners.remove(listener);
   }

   // --- process groups -----------------------------------------------------------------------

   /** Prefix of a process's thread-group name; the rest is its pid. */
   public static final String GROUP_PREFIX = "syn-proc-";

   private ThreadGroup group(int pid) {
      // One group per process, parented to the shared root so processOf can find it.
      return new ThreadGroup(groups, GROUP_PREFIX + pid);
   }

   private final ThreadGroup groups = new ThreadGroup("syn-processes");

   /** The pid whose thread group the thread is in, 0 for threads outside any process. */
   public int processOf(Thread thread) {
      ThreadGroup g = thread.getThreadGroup();
      while (g != null) {
         // Programs may create nested thread groups. Only the ancestor directly under the shared
         // root carries the pid.
         if (g.getParent() == groups) {
            try {
               return Integer.parseInt(g.getName().substring(GROUP_PREFIX.length()));
            } catch (RuntimeException notOurs) {
               // A group under the root without a numeric suffix is not a process group.
               return 0;
            }
         }
         g = g.getParent();
      }
      return 0;
   }

   /** Runs the program on a fresh thread and returns immediately. Programs that do not bring a
    * config path get the conventional {@code programs/<name>/config} assigned. */
   public SynProcess spawn(String name, ProcessKind kind, String owner, Program program) {
      return spawn(name, kind, owner, program, "programs/" + name + "/config");
   }

   public SynProcess spawn(String name, ProcessKind kind, String owner, Program program, String configPath) {
      SynProcess process = new SynProcess(nextPid.getAndIncrement(), name, kind, owner);
      forwardLog(process);
      Entry entry = new Entry(process, program, null, configPath);
      // Listed before trim, so trimming never removes the new process.
      table.put(process.pid(), entry);
      trim();
      Thread thread = new Thread(group(process.pid()), () -> runProgram(entry), "syn-" + process.pid() + "-" + name);
      thread.setDaemon(true);
      // Recorded before start, so a kill right after spawn returns can interrupt and join the
      // thread.
      entry.thread = thread;
      changed();
      thread.start();
      return process;
   }

   /** Registers a process under a pid without spawning a thread for it. {@code onKill} runs
    * when the process is killed. Stopped with {@link #kill} like any other process. */
   public SynProcess attach(String name, ProcessKind kind, String owner, Runnable onKill) {
      SynProcess process = new SynProcess(nextPid.getAndIncrement(), name, kind, owner);
      forwardLog(process);
      Entry entry = new Entry(process, null, onKill, "programs/" + name + "/config");
      table.put(process.pid(), entry);
      process.state(ProcessState.RUNNING, null);
      trim();
      changed();
      return process;
   }

   /** Marks a live process as exited or failed. */
   public void exit(int pid, boolean failed, String info) {
      Entry entry = table.get(pid);
      // Unknown or already finished processes keep their first final state.
      if (entry == null || !entry.process.state().alive()) return;
      entry.process.state(failed ? ProcessState.FAILED : ProcessState.EXITED, info);
      entry.context.finish();
      changed();
   }

   /** Appends to a process's log. */
   public void log(int pid, String line) {
      Entry entry = table.get(pid);
      if (entry != null) entry.process.log().add(line);
   }

   /** The {@link ProcessContext} of a process on the table, if it is still listed. */
   public Optional<ProcessContext> context(int pid) {
      Entry entry = table.get(pid);
      return entry == null ? Optional.empty() : Optional.of(entry.context);
   }

   /** Requests a process to stop and does not wait — the caller comes back immediately even when
    * the process ignores the request. Returns false for an unknown or finished process. */
   public boolean kill(int pid) {
      Entry entry = table.get(pid);
      if (entry == null || !entry.process.state().alive()) return false;
      // Set first, so runProgram reports "gestoppt" and serviceEnded skips the restart.
      entry.killed = true;
      // The handler runs synchronously on the caller's thread; its failure is only logged.
      if (entry.program == null) { // attached process: no program thread to stop
         entry.process.state(ProcessState.STOPPING, null);
         changed();
         try {
            if (entry.onKill != null) entry.onKill.run();
         } catch (RuntimeException e) {
            log.warn("Kill handler of {} failed", entry.process, e);
         }
         exit(pid, false, "beendet (kill)");
         return true;
      }
      entry.process.state(ProcessState.STOPPING, null);
      changed();
      // Request the stop off the caller's thread: a program may do blocking cleanup in stop().
      Thread stopper = new Thread(() -> {
         try {
            entry.program.stop(entry.context);
         } catch (RuntimeException e) {
            entry.process.log().add("Fehler beim Stoppen: " + e);
         }
         // Releases awaitStop and sleep only after the program's own stop hook has run.
         entry.context.requestStop();
         // A program that ignores the stop would otherwise stay marked alive forever, so after a
         // short grace period the kernel gives up on it and marks it ended. The Java thread cannot
         // be killed; it keeps running in the background.
         Thread thread = entry.thread;
         if (thread != null) {
            thread.interrupt(); // sleeping/waiting programs wake up
            try {
               thread.join(STOP_GRACE.toMillis());
            } catch (InterruptedException ignored) {
               Thread.currentThread().interrupt();
            }
            // The program did not end within the grace period.
            if (thread.isAlive()) {
               entry.process.log().add("Reagiert nicht auf Stopp; Thread läuft weiter im Hintergrund.");
               entry.process.state(ProcessState.EXITED, "abgebrochen (hängt)");
               // Releases awaitEnd waiters and exit actions even though the thread lives on.
               entry.context.finish();
               changed();
            }
         }
      }, "syn-stop-" + pid);
      stopper.setDaemon(true);
      stopper.start();
      return true;
   }

   /**
    * Kills every live process, services included, then waits up to the stop grace period for the
    * program threads to end.
    */
   public void shutdown() {
      for (SynProcess process : list()) {
         if (process.state().alive())
            kill(process.pid());
      }
      long deadline = System.currentTimeMillis() + STOP_GRACE.toMillis();
      while (System.currentTimeMillis() < deadline
            && table.values().stream().anyMatch(e -> e.program != null && e.process.state().alive())) {
         try {
            Thread.sleep(50);
         } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // An interrupt ends the wait early with the interrupt flag kept.
            return;
         }
      }
   }

   // --- services ----------------------------------------------------------------------------

   /** Registers a system service. The defaults fill the registry on first registration and
    * leave an operator's decision alone afterwards. */
   public synchronized void register(ServiceDefinition definition) {
      services.put(definition.name(), definition);
      // putIfAbsent keeps any value already in the registry.
      kernel.registry().putIfAbsent("services/" + definition.name() + "/autostart", definition.autostartDefault());
      kernel.registry().putIfAbsent("services/" + definition.name() + "/restart", definition.restartDefault().name());
      kernel.registry().putIfAbsent("services/" + definition.name() + "/description", definition.description());
      changed();
   }

   /** Removes a service and stops its process — the counterpart to {@link #register}. */
   public synchronized void unregister(String name) {
      stopService(name);
      services.remove(name);
      changed();
   }

   public synchronized List<ServiceDefinition> services() {
      return List.copyOf(services.values());
   }

   public synchronized Optional<ServiceDefinition> service(String name) {
      return Optional.ofNullable(services.get(name));
   }

   /** The running process behind a service, if any. */
   public Optional<SynProcess> serviceProcess(String name) {
      Integer pid = servicePids.get(name);
      return pid == null ? Optional.empty() : get(pid).filter(p -> p.state().alive());
   }

   /** Whether the service comes up with the kernel — the registry flag wins over the default. */
   public boolean isAutostart(String name) {
      // The definition is read under the lock, but the registry is read outside it.
      ServiceDefinition definition; synchronized (this) { definition = services.get(name); }
      return kernel.registry().getBoolean("services/" + name + "/autostart",
            definition != null && definition.autostartDefault());
   }

   /** Starts the service if it is not running; returns the running process either way. */
   public synchronized SynProcess startService(String name) {
      ServiceDefinition definition = services.get(name);
      if (definition == null) throw new IllegalArgumentException("Unbekannter Dienst: " + name);
      return serviceProcess(name).orElseGet(() -> {
         // Only runs when nothing is running; an already running process is returned untouched.
         failureCounts.remove(name);   // a manual start forgives the failure history
         return launchService(definition);
      });
   }

   /** Stops the service process; true if one was running or a pending restart was cancelled. */
   public synchronized boolean stopService(String name) {
      // A pending restart must not resurrect a service the user just stopped.
      ScheduledFuture<?> restart = pendingRestarts.remove(name);
      // cancel(false) can come too late once the timer has fired. The worker re-checks
      // pendingRestarts under the same lock, finds no entry and drops the attempt.
      boolean waiting = restart != null && restart.cancel(false);
      Integer pid = servicePids.remove(name);
      return pid != null && kill(pid) || waiting;
   }

   public SynProcess restartService(String name) {
      // Remove the pid first so serviceEnded of the old process sees no match and schedules no
      // restart.
      Integer pid; synchronized (this) { pid = servicePids.remove(name); }
      if (pid != null) {
         kill(pid);
         // kill returns at once. Waiting STOP_GRACE plus one second (4 s) outlasts the stopper,
         // which gives up after 3 s and releases the end latch.
         awaitEnd(pid, STOP_GRACE.plusSeconds(1));
      }
      return startService(name);
   }

   /** Brings up every service whose autostart flag is set. */
   public void boot() {
      for (ServiceDefinition definition : services()) {
         if (isAutostart(definition.name())) {
            try {
               startService(definition.name());
            } catch (RuntimeException e) {
               log.error("Service {} failed to start", definition.name(), e);
            }
         }
      }
   }

   /** Blocks until a process has ended; false on timeout. */
   public boolean awaitEnd(int pid, Duration timeout) {
      Entry entry = table.get(pid);
      // An unknown or already trimmed pid counts as ended.
      if (entry == null) return true;
      try {
         return entry.context.ended.await(timeout.toMillis(), TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
         Thread.currentThread().interrupt();
         return false;
      }
   }

   private SynProcess launchService(ServiceDefinition definition) {
      Program program = definition.factory().get();
      SynProcess process = spawn(definition.name(), ProcessKind.SERVICE, "system", program,
            "services/" + definition.name() + "/config");
      // Callers hold the lock here. A service that ends at once blocks in serviceEnded until its
      // pid is recorded, so its end is never missed.
      servicePids.put(definition.name(), process.pid());
      return process;
   }

   /** Supervisor hook: a service process has ended. Restart per policy, damped with exponential
    * backoff — a service that exits at once does not take the kernel down with it. */
   private void serviceEnded(Entry entry) {
      String name = entry.process.name();
      ServiceDefinition definition;
      synchronized (this) {
         // A service already relaunched after an explicit restart holds this very entry's name
         // again; never clobber that.
         Integer current = servicePids.get(name);
         // A null or different pid means the service was stopped or already relaunched. This ended
         // process must not touch it.
         if (current == null || current != entry.process.pid()) return;
         servicePids.remove(name);
         definition = services.get(name);
      }
      // A killed or unregistered service is never restarted, whatever its policy says.
      if (definition == null || entry.killed) return;
      RestartPolicy policy = RestartPolicy.parse(
            kernel.registry().getString("services/" + name + "/restart", null), definition.restartDefault());
      boolean failed = entry.process.state() == ProcessState.FAILED;
      if (policy == RestartPolicy.NEVER || (policy == RestartPolicy.ON_FAILURE && !failed)) return;
      // Over 60 s of uptime clears the history first, so this restart waits 1 s again.
      if (entry.process.uptime().compareTo(HEALTHY_RUN) > 0) failureCounts.remove(name);
      scheduleRestart(definition, entry.process.log()::add);
   }

   private void scheduleRestart(ServiceDefinition definition, Consumer<String> note) {
      String name = definition.name();
      // Counts restart attempts since the last manual start or the last healthy run. Both of those
      // remove the entry, so the next delay is back at 1 s.
      int failures = failureCounts.merge(name, 1, Integer::sum);
      // failures 1, 2, 3 give 1, 2 and 4 s. The shift is capped at 6, so the 7th and later
      // failures wait min(60, 64) = 60 s, and a huge count can never overflow the shift.
      long delay = Math.min(60, 1L << Math.min(failures - 1, 6)); // 1, 2, 4, …, 60 seconds
      note.accept("Neustart in " + delay + " s (Versuch " + failures + ")");
      ScheduledFuture<?> restart = kernel.scheduler().schedule(() -> {
         // The launch runs on a worker, so the program factory and spawn do not run on the
         // scheduler thread.
         kernel.workers().submit(() -> {
            synchronized (this) {
               // Cancelled by a stop, started manually in the meantime, or unregistered:
               // the attempt is off.
               if (pendingRestarts.remove(name) == null
                     || servicePids.containsKey(name) || !services.containsKey(name)) return;
               try {
                  launchService(definition);
               } catch (RuntimeException e) {
                  log.warn("Service {} could not be restarted", name, e);
                  // A launch that throws has no process log to write to, so the retry note goes to
                  // the kernel log. It still counts as one more failure for the backoff.
                  scheduleRestart(definition, line -> log.warn("Service {}: {}", name, line));
               }
            }
         });
      }, delay, TimeUnit.SECONDS);
      // The worker launches only if it can remove this entry, so it must be recorded here. The
      // delay is at least one second, so this put normally lands before the task looks.
      pendingRestarts.put(name, restart);
   }

   private void runProgram(Entry entry) {
      SynProcess process = entry.process;
      process.state(ProcessState.RUNNING, null);
      changed();
      try {
         entry.program.run(entry.context);
         process.state(ProcessState.EXITED, entry.killed ? "gestoppt" : "beendet (0)");
      } catch (InterruptedException e) {
         // An interrupt counts as a stop even without a kill.
         process.state(ProcessState.EXITED, "gestoppt");
      } catch (Throwable e) {
         if (entry.killed) process.state(ProcessState.EXITED, "gestoppt");
         else {
            process.log().add("Abgestürzt: " + e);
            // The exception first, then only the program's own frames. Everything below is the
            // kernel invoking the program — showing it buries the message that matters.
            for (StackTraceElement frame : e.getStackTrace()) {
               // Stops at the first kernel frame.
               if (frame.getClassName().startsWith("de.dn.synapse.kernel")) break;
               process.log().add("    at " + frame);
            }
            // Falls back to the exception's string when it has no message.
            process.state(ProcessState.FAILED, String.valueOf(e.getMessage() == null ? e : e.getMessage()));
            log.warn("Process {} failed", process, e);
         }
      } finally {
         // Must run before serviceEnded, so restartService's awaitEnd is released before any
         // restart logic.
         entry.context.finish();
         changed();
         if (process.kind() == ProcessKind.SERVICE) serviceEnded(entry);
      }
   }

   /** Drops the oldest non-running processes beyond the history limit. */
   private void trim() {
      List<Entry> ended = new ArrayList<>();
      for (Entry entry : table.values()) if (!entry.process.state().alive()) ended.add(entry);
      // With 45 finished entries, the 5 with the lowest pids (the oldest) go. Live processes are
      // never trimmed.
      if (ended.size() <= HISTORY) return;
      ended.sort(Comparator.comparingInt(e -> e.process.pid()));
      for (Entry entry : ended.subList(0, ended.size() - HISTORY)) table.remove(entry.process.pid());
   }

   private void changed() {
      for (Runnable listener : listeners) {
         try {
            listener.run();
         } catch (RuntimeException e) {
            log.warn("Process listener failed", e);
         }
      }
   }

   /** A live view of all entries in the table. */
   Collection<Entry> entries() {
      // Not a copy: it reflects later puts and removals.
      return table.values();
   }

   /** The program's view of its own process. */
   private final class Context implements ProcessContext {

      private final Entry entry;
      private final String configPath;
      private final CountDownLatch stop = new CountDownLatch(1);
      final CountDownLatch ended = new CountDownLatch(1);
      private final List<Runnable> exitActions = new ArrayList<>();

      Context(Entry entry, String configPath) {
         this.entry = entry;
         this.configPath = configPath;
      }

      void requestStop() {
         stop.countDown();
      }

      void finish() {
         stop.countDown(); // a process that returned on its own must not keep others waiting
         List<Runnable> actions;
         synchronized (exitActions) {
            // Only the first call runs the exit actions; later calls return here.
            if (ended.getCount() == 0) return;
            ended.countDown();
            // Actions run outside the lock, so one that calls onExit cannot deadlock.
            actions = new ArrayList<>(exitActions);
            exitActions.clear();
         }
         for (Runnable action : actions) {
            try {
               action.run();
            } catch (RuntimeException e) {
               log.warn("Exit action of {} failed", entry.process, e);
            }
         }
      }

      @Override
      public int pid() {
         return entry.process.pid();
      }

      @Override
      public String name() {
         return entry.process.name();
      }

      @Override
      public void log(String line) {
         entry.process.log().add(line);
      }

      @Override
      public Registry registry() {
         return kernel.registry();
      }

      @Override
      public String configPath() {
         return configPath;
      }

      @Override
      public MessageBus bus() {
         return kernel.bus();
      }

      @Override
      public Kernel kernel() {
         return kernel;
      }

      @Override
      public boolean running() {
         return stop.getCount() > 0;
      }

      @Override
      public void awaitStop() throws InterruptedException {
         stop.await();
      }

      @Override
      public boolean sleep(Duration duration) throws InterruptedException {
         // True if the full duration passed; false as soon as a stop is requested.
         return !stop.await(duration.toMillis(), TimeUnit.MILLISECONDS);
      }

      @Override
      public void onExit(Runnable action) {
         synchronized (exitActions) {
            // Once the process has ended, the action runs at once on the caller's thread.
            if (ended.getCount() > 0) {
               exitActions.add(action);
               return;
            }
         }
         action.run();
      }
   }
}
