/*
 * Samples host and JVM state on a background thread every two seconds, but only while at least one
 * listener registered through watch is still active; removing the last one interrupts the thread.
 * In each round a Sampler combines a HostProbe reading with JVM management beans and the
 * per-thread figures from SynapseUsage into a SystemSnapshot. The snapshot is stored as latest,
 * condensed into a history point and handed to every watcher. Rates come from differences to the
 * previous round, so the first snapshot of a run has none and is marked incomplete. measure builds
 * on watch to wait synchronously for fresh data.
 */
package de.dn.synapse.monitor;

import com.sun.management.OperatingSystemMXBean;

import de.dn.synapse.kernel.ProcessManager;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Liest den Zustand des Rechners in festem Takt und hält die jeweils letzte
 * Stichprobe bereit. Gemessen wird nur, solange jemand schaut: ohne Beobachter
 * läuft kein Messgang.
 *
 * <p>Rechnerwerte kommen von der {@link HostProbe}, dazu der Java-eigene Anteil.
 * Was die Laufzeit nicht weiß, bleibt leer.</p>
 */
public final class SystemMonitor {

    /** Abstand zwischen zwei Stichproben. */
    public static final long INTERVAL_MILLIS = 2_000;
    /** Wie viele Stichproben der Verlauf hält — alle zwei Sekunden eine sind zehn Minuten. */
    public static final int HISTORY = 300;
    /** Plattenzählungen sind teuer — nur jede fünfte Stichprobe. */
    private static final int DISKS_EVERY = 5;
    /** Dateisysteme, die nicht zählen — virtuelle ohne eigenen Datenträger. */
    private static final Set<String> PSEUDO = Set.of("proc", "sysfs", "devtmpfs", "devpts", "tmpfs",
            "cgroup", "cgroup2", "mqueue", "securityfs", "debugfs", "tracefs", "pstore", "bpf",
            "hugetlbfs", "configfs", "fusectl", "autofs", "squashfs", "nsfs", "rpc_pipefs",
            "binfmt_misc", "efivarfs", "ramfs");

    private final ProcessManager processes;
    private final Supplier<HostProbe> probes;
    /**
     * Copy-on-write lets run iterate the watchers without a lock while watch adds or removes them.
     */
    private final List<Consumer<SystemSnapshot>> watchers = new CopyOnWriteArrayList<>();
    /**
     * ArrayDeque is not thread-safe; every access synchronizes on the deque itself.
     */
    private final Deque<SystemSnapshot.Point> history = new java.util.ArrayDeque<>();
    /**
     * Written by the sampling thread and read by latest() and measure on other threads.
     */
    private volatile SystemSnapshot latest;
    /**
     * Guarded by this. It is non-null only while a run should be active. A stopped thread may
     * still be finishing a round and compares itself against this field to notice that it was
     * replaced.
     */
    private Thread thread;

    public SystemMonitor(ProcessManager processes) {
        this(processes, HostProbe::forThisSystem);
    }

    /** Mit eigener Quelle für die Rechnerwerte. */
    SystemMonitor(ProcessManager processes, Supplier<HostProbe> probes) {
        this.processes = processes;
        this.probes = probes;
    }

    /**
     * Fängt zu messen an, falls noch nicht geschehen, und meldet jede Stichprobe.
     *
     * @return der wieder abstellt — wer den letzten abstellt, beendet die Messung
     *     und verwirft die letzte Stichprobe
     */
    public Runnable watch(Consumer<SystemSnapshot> listener) {
        // Adding and starting share the lock with the stop lambda, so a start and a stop cannot
        // interleave. Later calls only add a watcher, and the running thread picks it up in its
        // next round.
        synchronized (this) {
            watchers.add(listener);
            if (thread == null) {
                thread = new Thread(this::run, "syn-monitor");
                thread.setDaemon(true);
                thread.start();
            }
        }
        return () -> {
            synchronized (this) {
                watchers.remove(listener);
                if (watchers.isEmpty() && thread != null) {
                    // The interrupt wakes the thread from its sleep. Clearing the field at once
                    // lets a new watch start a fresh thread even before the old one has finished.
                    thread.interrupt();
                    thread = null;
                }
            }
        };
    }

    public Optional<SystemSnapshot> latest() {
        return Optional.ofNullable(latest);
    }

    /** Der letzte Verlauf — läuft keine Messung, bleibt er bis zum nächsten Start. */
    public List<SystemSnapshot.Point> history() {
        synchronized (history) {
            // Copying under the lock lets callers iterate while sampling continues.
            return new ArrayList<>(history);
        }
    }

    public synchronized boolean running() {
        return thread != null;
    }

    /**
     * Misst, bis zwei vollständige Stichproben vorliegen oder die Zeit um ist,
     * und liefert die letzte.
     *
     * @throws IllegalStateException nichts ist angekommen
     */
    public SystemSnapshot measure(Duration atMost) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        // Array holders because the lambda can only capture effectively final variables. Every
        // snapshot is kept, but only complete ones are counted.
        SystemSnapshot[] result = new SystemSnapshot[1];
        int[] seen = {0};
        Runnable stop = watch(received -> {
            result[0] = received;
            // A fresh run's first round is incomplete, so the second complete snapshot usually
            // arrives in the third round, about four seconds after starting.
            if (received.complete() && ++seen[0] >= 2) {
                done.countDown();
            }
        });
        try {
            // A timeout is not an error; whatever arrived so far is used.
            done.await(atMost.toMillis(), TimeUnit.MILLISECONDS);
        } finally {
            // Always unregisters, even on interruption; if this was the only watcher, sampling
            // stops.
            stop.run();
        }
        // Falls back to latest when the listener received nothing.
        SystemSnapshot snapshot = result[0] != null ? result[0] : latest;
        if (snapshot == null) {
            throw new IllegalStateException("Die Messung hat in "
                    + atMost.toSeconds() + " s nichts geliefert.");
        }
        return snapshot;
    }

    private void run() {
        Thread me = Thread.currentThread();
        // Each run gets its own probe, which is closed when the run ends.
        HostProbe probe = probes.get();
        Sampler sampler = new Sampler(probe);
        try {
            probe.start();
            while (!me.isInterrupted()) {
                long started = System.currentTimeMillis();
                SystemSnapshot snapshot = sampler.sample();
                synchronized (this) {
                    // Sampling can take a while, so the thread checks afterwards whether it was
                    // stopped or replaced. If so, it returns without publishing, so an old run
                    // cannot overwrite a newer run's data.
                    if (thread != me) {
                        return;
                    }
                }
                latest = snapshot;
                remember(snapshot);
                for (Consumer<SystemSnapshot> watcher : watchers) {
                    // A failing watcher is skipped; the others still receive the snapshot.
                    try {
                        watcher.accept(snapshot);
                    } catch (RuntimeException ignore) {
                        // Wächter dürfen den Takt nicht umwerfen
                    }
                }
                // Keeps a two-second rhythm: a round taking 300 ms sleeps 1700 ms, while a round
                // taking 2500 ms still sleeps the 200 ms minimum.
                Thread.sleep(Math.max(200, INTERVAL_MILLIS - (System.currentTimeMillis() - started)));
            }
        } catch (InterruptedException ignore) {
            // Abbruch von außen
        } finally {
            probe.close();
            // Ist die Messung abgestellt, gilt der letzte Stand nicht mehr
            synchronized (this) {
                if (thread == null) {
                    latest = null;
                }
            }
        }
    }

    /** Eine Zeile in den Verlauf; nach einer Lücke über zehn Sekunden beginnt er neu. */
    private void remember(SystemSnapshot snapshot) {
        // Highest load of any card, or -1 without cards; the point clamps this to 0.
        double gpu = snapshot.gpus().stream().mapToDouble(SystemSnapshot.Gpu::load).max().orElse(-1);
        SystemSnapshot.Point point = new SystemSnapshot.Point(snapshot.time(),
                Math.max(0, snapshot.cpu().load()),
                snapshot.memory().fraction(),
                Math.max(0, gpu),
                snapshot.network().stream().mapToLong(SystemSnapshot.NetIf::receivedPerSecond).sum(),
                snapshot.network().stream().mapToLong(SystemSnapshot.NetIf::sentPerSecond).sum(),
                snapshot.diskIo().stream().mapToLong(SystemSnapshot.DiskIo::readPerSecond).sum(),
                snapshot.diskIo().stream().mapToLong(SystemSnapshot.DiskIo::writePerSecond).sum());
        synchronized (history) {
            // Example: last point at 100000 ms, new one at 112000 ms, a gap of 12000 ms above
            // 10000, so the old curve is discarded instead of being joined across the gap.
            if (!history.isEmpty()
                    && snapshot.time() - history.getLast().time() > 10_000) {
                history.clear();
            }
            history.addLast(point);
            // Drops the oldest points beyond 300, which is ten minutes at one point every two
            // seconds.
            while (history.size() > HISTORY) {
                history.removeFirst();
            }
        }
    }

    /** Hält die Werte der vorigen Stichprobe, aus denen sich die Raten ergeben. */
    private final class Sampler {
        private final HostProbe probe;
        /**
         * Per-sampler instance, so its baseline thread counters start fresh with each run.
         */
        private final SynapseUsage usage = new SynapseUsage(processes);
        /**
         * CPU seconds per host pid from the previous round, the baseline for per-process
         * percentages.
         */
        private final Map<Long, Double> cpuSeconds = new HashMap<>();
        private final Map<Long, String> users = new HashMap<>();
        private List<SystemSnapshot.Disk> disks = List.of();
        /**
         * Zero marks the first round, which has no interval yet.
         */
        private long lastNanos;
        private long lastProcessCpu = -1;
        private long lastGcMillis = -1;
        private int round;

        Sampler(HostProbe probe) {
            this.probe = probe;
        }

        SystemSnapshot sample() {
            long nanos = System.nanoTime();
            // Example: rounds 2.0 s apart give seconds = 2.0; the first round gives 0, which turns
            // every rate below into 0.
            double seconds = lastNanos == 0 ? 0 : (nanos - lastNanos) / 1e9;
            lastNanos = nanos;
            HostProbe.Sample host = probe.read();
            List<String> notes = new ArrayList<>(host.notes());

            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean()
                    instanceof OperatingSystemMXBean sun ? sun : null;
            int logical = Runtime.getRuntime().availableProcessors();
            // getCpuLoad returns a negative value when unavailable, which triggers the
            // core-average fallback below.
            double load = os == null ? -1 : os.getCpuLoad();
            // Liefert die Laufzeit keine Gesamtlast, gilt das Mittel der Kerne
            if (load < 0 && !host.cores().isEmpty()) {
                load = host.cores().stream().mapToDouble(Double::doubleValue)
                        .average().orElse(-1);
            }
            SystemSnapshot.Cpu cpu = new SystemSnapshot.Cpu(load, host.cores(), logical,
                    ManagementFactory.getOperatingSystemMXBean().getSystemLoadAverage());

            // Without the extended bean, all memory figures stay 0 and a note explains why.
            long total = os == null ? 0 : os.getTotalMemorySize();
            long free = os == null ? 0 : available(os.getFreeMemorySize());
            long swapTotal = os == null ? 0 : os.getTotalSwapSpaceSize();
            long swapFree = os == null ? 0 : os.getFreeSwapSpaceSize();
            SystemSnapshot.Memory memory = new SystemSnapshot.Memory(total, Math.max(0, total - free),
                    swapTotal, Math.max(0, swapTotal - swapFree));
            if (os == null) {
                notes.add("Diese Java-Laufzeit nennt weder Prozessorlast noch Arbeitsspeicher des "
                        + "Rechners.");
            }
            // Disks are read in rounds 0, 5, 10 and so on, so the first snapshot already has them
            // and the others reuse that list.
            if (round++ % DISKS_EVERY == 0) {
                disks = SystemMonitor.disks();
            }

            long ownPid = ProcessHandle.current().pid();
            Set<Long> children = ProcessHandle.current().descendants().map(ProcessHandle::pid)
                    .collect(Collectors.toSet());
            List<SystemSnapshot.HostProcess> hostProcesses = new ArrayList<>();
            Set<Long> alive = new java.util.HashSet<>();
            long resident = -1;
            for (HostProbe.RawProcess raw : host.processes()) {
                alive.add(raw.pid());
                // Map.put returns the previous value, so one call both stores this round's figure
                // and fetches last round's. Negative CPU seconds are not stored and yield -1.
                Double before = raw.cpuSeconds() < 0 ? null
                        : cpuSeconds.put(raw.pid(), raw.cpuSeconds());
                double percent = raw.cpuSeconds() < 0 ? -1
                        : (before == null || seconds <= 0) ? 0
                        : Math.max(0, (raw.cpuSeconds() - before) / seconds * 100);
                if (raw.pid() == ownPid) {
                    // Resident memory of this JVM comes from the probe's own row; it stays -1 if
                    // the probe does not list that row.
                    resident = raw.memory();
                }
                hostProcesses.add(new SystemSnapshot.HostProcess(raw.pid(), raw.name(),
                        user(raw.pid()), percent, raw.memory(),
                        host.gpuByPid() == null ? -1
                                : host.gpuByPid().getOrDefault(raw.pid(), 0.0),
                        raw.pid() == ownPid ? "server"
                                : children.contains(raw.pid()) ? "child" : ""));
            }
            // Prunes both caches to pids seen this round, so they do not grow as processes come
            // and go.
            cpuSeconds.keySet().retainAll(alive);
            users.keySet().retainAll(alive);
            // Busiest first; ties fall back to larger memory first.
            hostProcesses.sort(Comparator
                    .comparingDouble(SystemSnapshot.HostProcess::cpu).reversed()
                    .thenComparing(Comparator
                            .comparingLong(SystemSnapshot.HostProcess::memory).reversed()));

            // Receives the same interval, so thread figures and host figures cover the same
            // period.
            List<SystemSnapshot.SynUsage> synapse = usage.sample(seconds);

            MemoryMXBean heap = ManagementFactory.getMemoryMXBean();
            long processCpu = os == null ? -1 : os.getProcessCpuTime();
            double jvmCpu = (processCpu < 0 || lastProcessCpu < 0 || seconds <= 0)
                    ? 0 : Math.max(0, (processCpu - lastProcessCpu) / 1e9 / seconds * 100);
            lastProcessCpu = processCpu;
            long gcMillis = 0;
            for (GarbageCollectorMXBean collector : ManagementFactory.getGarbageCollectorMXBeans()) {
                // A collector without a defined time reports -1, which is counted as 0.
                gcMillis += Math.max(0, collector.getCollectionTime());
            }
            double gcPercent = lastGcMillis < 0 || seconds <= 0 ? 0
                    : Math.min(100, Math.max(0, (gcMillis - lastGcMillis) / (seconds * 1000) * 100));
            lastGcMillis = gcMillis;
            // An undefined heap maximum (-1) falls back to Runtime.maxMemory.
            long heapMax = heap.getHeapMemoryUsage().getMax();
            SystemSnapshot.Jvm jvm = new SystemSnapshot.Jvm(
                    heap.getHeapMemoryUsage().getUsed(),
                    heapMax > 0 ? heapMax : Runtime.getRuntime().maxMemory(),
                    heap.getNonHeapMemoryUsage().getUsed(),
                    ManagementFactory.getThreadMXBean().getThreadCount(),
                    jvmCpu, gcPercent,
                    ManagementFactory.getRuntimeMXBean().getUptime(),
                    resident);

            // Erst der zweite Durchgang zeigt Raten — vorher zählt sich nichts
            boolean complete = host.ready() && seconds > 0;
            // complete is true only from the second round on and only once the probe reports
            // ready; measure waits for this flag.
            return new SystemSnapshot(System.currentTimeMillis(), complete, cpu, memory, disks,
                    host.diskIo(), host.network(), host.gpus(), hostProcesses, synapse, jvm,
                    List.copyOf(notes));
        }

        private String user(long pid) {
            // Looked up once per pid and cached, including empty results. "DOMAIN\name" becomes
            // "name", and a name without a backslash stays whole because lastIndexOf returns -1.
            return users.computeIfAbsent(pid, key -> ProcessHandle.of(key)
                    .flatMap(handle -> handle.info().user())
                    // Bei DOMAIN\name nur der Name
                    .map(name -> name.substring(name.lastIndexOf('\\') + 1))
                    .orElse(""));
        }
    }

    /** Verfügbarer statt freier Speicher — frei heißt nur „unbenutzte Seiten". */
    private static long available(long free) {
        Path meminfo = Path.of("/proc/meminfo");
        // Outside Linux there is no /proc/meminfo, so the bean's free figure is used.
        if (!Files.isReadable(meminfo)) {
            return free;
        }
        try {
            return memAvailable(Files.readString(meminfo, StandardCharsets.ISO_8859_1)).orElse(free);
        } catch (IOException | RuntimeException ignore) {
            return free;
        }
    }

    static Optional<Long> memAvailable(String meminfo) {
        for (String line : meminfo.split("\n")) {
            if (line.startsWith("MemAvailable:")) {
                // Example: "MemAvailable:   8123456 kB" splits into parts[1] = "8123456", giving
                // 8123456 × 1024 bytes. A missing or non-numeric value yields empty.
                String[] parts = line.trim().split("\\s+");
                try {
                    return Optional.of(Long.parseLong(parts[1]) * 1024);
                } catch (RuntimeException ignore) {
                    return Optional.<Long>empty();
                }
            }
        }
        return Optional.empty();
    }

    static List<SystemSnapshot.Disk> disks() {
        List<SystemSnapshot.Disk> list = new ArrayList<>();
        Set<String> seen = new java.util.HashSet<>();
        for (FileStore store : FileSystems.getDefault().getFileStores()) {
            try {
                String type = store.type() == null ? "" : store.type();
                long total = store.getTotalSpace();
                // Stores with no size or with a virtual type in PSEUDO are skipped.
                if (total <= 0 || PSEUDO.contains(type.toLowerCase(Locale.ROOT))) {
                    continue;
                }
                String text = store.toString();
                String name = store.name();
                if (name == null || name.isBlank()) {
                    name = text; // ohne Namen gilt die Beschreibung
                }
                // The same device mounted twice has the same name and size, so only its first
                // mount is listed.
                if (!seen.add(name + "|" + total)) {
                    continue; // zweiter Einhängepunkt desselben Datenträgers
                }
                // Usable space is the space open to this JVM.
                list.add(new SystemSnapshot.Disk(text, type, total, store.getUsableSpace()));
            } catch (IOException | RuntimeException ignore) {
                // ausgehängt oder nicht lesbar
            }
        }
        return list;
    }
}
