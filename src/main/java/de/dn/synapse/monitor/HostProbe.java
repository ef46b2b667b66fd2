/*
 * Contract for per-system probes that gather host values the Java platform does not provide. A
 * probe serves one measuring run: start, then read once per sample, then close. Sample and
 * RawProcess carry the results, and forThisSystem picks the implementation for the running OS.
 */
package de.dn.synapse.monitor;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Quelle der Rechnerwerte, die Java selbst nicht kennt: Last je Kern, Laufwerke, Netzwerk,
 *  Grafikkarten und Prozesse des Rechners. Eine Probe gehört einem Messgang:
 *  {@link #start()}, dann {@link #read()} je Stichprobe, am Ende {@link #close()}. */
interface HostProbe {

    /** Eine Messung.
     *  @param ready ob die Werte vollständig sind (Raten brauchen eine vorige Messung)
     *  @param gpuByPid Grafiklast je Prozess; {@code null}, wenn unbekannt
     *  @param notes Hinweise, was fehlt */
    record Sample(boolean ready, List<Double> cores, List<SystemSnapshot.DiskIo> diskIo,
                  List<SystemSnapshot.NetIf> network, List<SystemSnapshot.Gpu> gpus,
                  List<RawProcess> processes, Map<Long, Double> gpuByPid, List<String> notes) {
    }

    /** Ein Prozess des Rechners; -1 heißt unbekannt.
     *  @param cpuSeconds verbrauchte Prozessorzeit in Sekunden
     *  @param memory belegter Speicher in Byte */
    record RawProcess(long pid, String name, double cpuSeconds, long memory) {
    }

    void start();

    Sample read();

    void close();

    /** Die Probe für das laufende Betriebssystem: Linux über {@code /proc} und {@code /sys},
     *  Windows über PowerShell, sonst die allgemeine. */
    static HostProbe forThisSystem() {
        // A missing os.name reads as empty and ends at GenericProbe; Locale.ROOT keeps the prefix
        // test independent of the default locale.
        final String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        // Linux is chosen only when /proc/stat is readable, so a restricted /proc also ends at
        // GenericProbe.
        if (os.startsWith("linux") && Files.isReadable(Path.of("/proc/stat"))) {
            return new LinuxProbe(Path.of("/proc"), Path.of("/sys"));
        }
        if (os.startsWith("windows")) return new WindowsProbe();
        return new GenericProbe();
    }
}
