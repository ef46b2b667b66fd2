package de.dn.synapse.monitor;

import de.dn.synapse.kernel.ProcessManager;
import de.dn.synapse.kernel.SynProcess;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Was die einzelnen Synapse-Prozesse verbrauchen — gemessen an ihren Java-Threads.
 * Je Messung wird der Unterschied zum vorigen Durchgang genommen, so ergibt sich
 * die Last zwischen zwei Messungen, nicht seit dem Start des Prozesses.
 */
final class SynapseUsage {

    /**
     * Cumulative counters of one thread at one sample. A reading of -1 is stored as 0.
     */
    private record Counted(long cpuNanos, long allocated) {
    }

    private static final class Sum {
        long cpuNanos;
        long allocated;
        int threads;
    }

    /** Feste Threads der Java-Laufzeit, die niemand einem Prozess zurechnet. */
    private static final List<String> JVM_THREADS = List.of(
            "Reference Handler", "Finalizer", "Signal Dispatcher", "Attach Listener",
            "Notification Thread", "Common-Cleaner", "Service Thread",
            "Monitor Deflation Thread", "C1 CompilerThread", "C2 CompilerThread",
            "Sweeper thread", "DestroyJavaVM", "JFR ", "RMI ", "JMX ");

    private final ProcessManager processes;
    private final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    /**
     * Previous counters by thread id. Ended threads vanish when the map is replaced after each
     * sample.
     */
    private Map<Long, Counted> before = new HashMap<>();
    private boolean first = true;
    private long processCpuBefore = -1;

    SynapseUsage(ProcessManager processes) {
        this.processes = processes;
    }

    /** Verbrauch seit dem letzten Aufruf; {@code seconds} die Zeit dazwischen. */
    List<SystemSnapshot.SynUsage> sample(double seconds) {
        Thread[] all = allThreads();
        Map<Long, Counted> now = new HashMap<>();
        Map<Integer, Sum> byProcess = new HashMap<>();
        Map<String, Sum> byPart = new LinkedHashMap<>();
        // Without thread CPU time, every cpu reading is -1. Without allocation counting, every
        // allocation reading is -1.
        boolean cpuTimed = threads.isThreadCpuTimeSupported() && threads.isThreadCpuTimeEnabled();
        com.sun.management.ThreadMXBean sun = threads instanceof com.sun.management.ThreadMXBean b
                && b.isThreadAllocatedMemorySupported() && b.isThreadAllocatedMemoryEnabled()
                ? b : null;
        // Die Rechenzeit aller Java-Threads zusammen — was der Prozess darüber
        // hinaus verbraucht, geht auf die Laufzeit selbst (Speicherbereinigung,
        // Übersetzer)
        long javaCpu = 0;
        for (Thread thread : all) {
            if (thread == null) {
                continue;
            }
            long id = thread.getId();
            long cpu = cpuTimed ? threads.getThreadCpuTime(id) : -1;
            long allocated = sun == null ? -1 : sun.getThreadAllocatedBytes(id);
            // A thread with neither counter is left out entirely, including from the thread count.
            if (cpu < 0 && allocated < 0) {
                continue;
            }
            Counted counted = new Counted(Math.max(0, cpu), Math.max(0, allocated));
            now.put(id, counted);
            // In der ersten Messung fehlt der Vergleichswert — dort zählt nichts;
            // später neu hinzugekommene Threads zählen mit ihrem ganzen Wert
            Counted old = before.get(id);
            long cpuDelta = old != null
                    ? counted.cpuNanos() - old.cpuNanos()
                    : (first ? 0 : counted.cpuNanos());
            long allocatedDelta = old != null
                    ? counted.allocated() - old.allocated()
                    : (first ? 0 : counted.allocated());
            // Only the clamped thread CPU goes into javaCpu, so the JVM rest below is process time
            // minus what threads already account for.
            javaCpu += Math.max(0, cpuDelta);
            // A positive pid assigns the thread to a Synapse process. Zero or less groups it by
            // its name instead.
            int pid = processes.processOf(thread);
            Sum sum = pid > 0
                    ? byProcess.computeIfAbsent(pid, key -> new Sum())
                    : byPart.computeIfAbsent(part(thread.getName()), key -> new Sum());
            sum.cpuNanos += Math.max(0, cpuDelta);
            sum.allocated += Math.max(0, allocatedDelta);
            sum.threads++;
        }
        this.before = now;
        this.first = false;

        List<SystemSnapshot.SynUsage> rows = new ArrayList<>();
        // Prozesse ohne Thread-Spur bleiben in der Liste, mit unbekanntem Verbrauch
        for (SynProcess process : processes.list()) {
            if (!process.state().alive()) {
                continue;
            }
            Sum sum = byProcess.remove(process.pid());
            // A live process with no counted thread gets -1 for CPU and allocation, and 0 threads.
            rows.add(sum == null
                    ? new SystemSnapshot.SynUsage(process.pid(), process.name(),
                            process.kind().name(), process.owner(), -1, -1, 0)
                    : row(process.pid(), process.name(), process.kind().name(),
                            process.owner(), sum, seconds));
        }
        for (Map.Entry<String, Sum> part : byPart.entrySet()) {
            // Name-grouped threads appear with pid 0, kind "KERN" and owner "system".
            rows.add(row(0, part.getKey(), "KERN", "system", part.getValue(), seconds));
        }
        // Der Rest: was das Java-Programm über seine Threads hinaus verbraucht
        long processCpu = ManagementFactory.getOperatingSystemMXBean()
                instanceof com.sun.management.OperatingSystemMXBean os
                        ? os.getProcessCpuTime() : -1;
        // The rest needs a previous process CPU reading, so it first appears in the second sample.
        if (processCpu >= 0 && processCpuBefore >= 0 && seconds > 0) {
            Sum rest = new Sum();
            // Example: 900 ms of process time with 700 ms counted in threads leaves 200 ms for the
            // JVM itself.
            rest.cpuNanos = Math.max(0, processCpu - processCpuBefore - javaCpu);
            rows.add(row(0, "Java intern (Speicherbereinigung, Übersetzer)",
                    "JVM", "system", rest, seconds));
        }
        processCpuBefore = processCpu;
        // Sorted by CPU, highest first, so rows with -1 sink to the end.
        rows.sort(java.util.Comparator.comparingDouble(
                (SystemSnapshot.SynUsage usage) -> usage.cpu()).reversed());
        return rows;
    }

    private static SystemSnapshot.SynUsage row(int pid, String name, String kind,
            String owner, Sum sum, double seconds) {
        // Example: 0.5 s of CPU over 2 s is 25 percent, and 100 MB allocated over 2 s is 50 MB per
        // second. With several cores the value can exceed 100.
        return new SystemSnapshot.SynUsage(pid, name, kind, owner,
                seconds <= 0 ? 0 : sum.cpuNanos / 1e9 / seconds * 100.0,
                seconds <= 0 ? 0 : Math.round(sum.allocated / seconds),
                sum.threads);
    }

    /**
     * Wem ein Thread gehört, aus seinem Namen — für die Threads, die keinem
     * Prozess anzusehen sind. So erscheint ihre Last unter einem Namen, den der
     * Benutzer kennt.
     */
    static String part(String threadName) {
        // The first matching rule wins, so order matters. A null name falls through to
        // "Sonstiges".
        String name = threadName == null ? "" : threadName;
        if (name.startsWith("jsd-session")) {
            return "Oberfläche (Sitzungen der Benutzer)";
        }
        if (name.startsWith("XNIO") || name.contains("undertow")) {
            return "Webserver";
        }
        if (name.startsWith("syn-monitor")) {
            return "Systeminfo (diese Messung)";
        }
        if (name.startsWith("sshd")) {
            return "SSH";
        }
        for (String own : JVM_THREADS) {
            if (name.startsWith(own)) {
                return "Java-Laufzeit (Hilfsthreads)";
            }
        }
        // Pools und nummerierte Threads fassen sich über ihren Namen zusammen
        String kind = name.replaceAll("[-_ #]*\\d+", "").trim();
        return kind.isEmpty() ? "Sonstiges" : kind;
    }

    private static Thread[] allThreads() {
        ThreadGroup root = Thread.currentThread().getThreadGroup();
        while (root.getParent() != null) {
            root = root.getParent();
        }
        // Headroom for threads started between counting and enumerating. Unused slots stay null
        // and are skipped in sample.
        Thread[] out = new Thread[root.activeCount() * 2 + 32];
        root.enumerate(out, true);
        return out;
    }
}
