package de.dn.synapse.monitor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Messung unter Linux direkt aus {@code /proc} und {@code /sys}; Raten aus
 *  der Differenz zur vorigen Messung. */
final class LinuxProbe implements HostProbe {

    /** Takte je Sekunde der Prozessorzeiten in {@code /proc}. */
    private static final double TICKS = 100.0;
    private static final long PAGE = 4096L;                                      // Seitengröße in Byte
    private static final long SECTOR = 512L;                                     // Sektorgröße in Byte

    private final Path proc;
    private final Path sys;
    private final NvidiaSmi nvidia = new NvidiaSmi();
    private long lastNanos;                                                     // Zeitpunkt der vorigen Messung
    private Map<String, long[]> lastCores = Map.of();
    private Map<String, long[]> lastNet = Map.of();
    private Map<String, long[]> lastDisks = Map.of();

    /** @param proc Ort von {@code /proc}
     *  @param sys Ort von {@code /sys} */
    LinuxProbe(final Path proc, final Path sys) {
        this.proc = proc;
        this.sys = sys;
    }

    @Override public void start() {
        nvidia.start();
        // This first read sets the time and counter baselines, so the next read() already yields
        // rates.
        read();                                                                // erste Messung als Bezug für die Raten
    }

    /**
     * synchronized because every call replaces the last* baselines.
     */
    @Override public synchronized Sample read() {
        final long now = System.nanoTime();
        // On the very first call dt is 0, so all rates come out as 0 and disk busy as -1.
        final double dt = lastNanos == 0 ? 0.0 : (now - lastNanos) / 1e9;    // Sekunden seit der vorigen Messung
        lastNanos = now;

        // Last je Kern
        final Map<String, long[]> cores = cores(text(proc.resolve("stat")));
        final List<Double> load = new ArrayList<>();
        for (final var e : cores.entrySet()) {
            final long[] prev = lastCores.get(e.getKey());
            final long db = prev == null ? 0 : e.getValue()[0] - prev[0];    // belegte Takte
            final long ticks = prev == null ? 0 : e.getValue()[1] - prev[1];  // alle Takte
            // Clamped to 0..1; for example, 50 busy of 200 ticks gives 0.25.
            load.add(ticks <= 0 ? 0.0
                    : Math.max(0, Math.min(1, (double) db / ticks)));
        }
        lastCores = cores;

        // Netzwerk
        final Map<String, long[]> net = network(text(proc.resolve("net/dev")));
        final List<SystemSnapshot.NetIf> nets = new ArrayList<>();
        for (final var e : net.entrySet()) {
            final long[] prev = lastNet.get(e.getKey());
            nets.add(new SystemSnapshot.NetIf(e.getKey(),
                    rate(prev == null ? -1 : prev[0], e.getValue()[0], dt),    // empfangen
                    rate(prev == null ? -1 : prev[1], e.getValue()[1], dt),    // gesendet
                    linkSpeed(e.getKey())));
        }
        lastNet = net;

        // Laufwerke, nur echte Blockgeräte ohne loop und ram
        final Map<String, long[]> disks = disks(text(proc.resolve("diskstats")));
        final List<SystemSnapshot.DiskIo> ios = new ArrayList<>();
        for (final var e : disks.entrySet()) {
            // Partitions have no entry directly under /sys/block, so only whole devices are
            // counted.
            if (!Files.exists(sys.resolve("block").resolve(e.getKey())) ||
                    e.getKey().startsWith("loop") || e.getKey().startsWith("ram")) {
                continue;
            }
            final long[] prev = lastDisks.get(e.getKey());
            final double busy = prev == null || dt <= 0 ? -1   // unbekannt
                    : Math.max(0, Math.min(1, (e.getValue()[2] - prev[2]) / (dt * 1000)));   // Anteil belegter Millisekunden
            ios.add(new SystemSnapshot.DiskIo(e.getKey(),
                    rate(prev == null ? -1 : prev[0] * SECTOR, e.getValue()[0] * SECTOR, dt),   // gelesen
                    rate(prev == null ? -1 : prev[1] * SECTOR, e.getValue()[1] * SECTOR, dt),   // geschrieben
                    busy));
        }
        lastDisks = disks;
        // Grafikkarten: zuerst nvidia-smi, sonst DRM
        final List<SystemSnapshot.Gpu> gpus = new ArrayList<>(nvidia.cards());
        if (gpus.isEmpty()) gpus.addAll(drmCards());
        return new Sample(true, load, ios, nets, gpus, processes(), null, List.of());
    }

    /** Rate je Sekunde; 0 ohne Bezugswert, Zeitspanne oder bei sinkendem Zähler. */
    private static long rate(final long prev, final long next, final double dt) {
        // A counter that resets or wraps gives 0 rather than a negative rate; 3_000_000 bytes in 2
        // s gives 1_500_000.
        return prev < 0 || dt <= 0 || next < prev ? 0 : Math.round((next - prev) / dt);
    }

    /** (belegt, gesamt) in Takten je Kern aus {@code /proc/stat}. */
    static Map<String, long[]> cores(final String stat) {
        final Map<String, long[]> out = new LinkedHashMap<>();
        for (final String line : stat.split("\n")) {
            if (!line.startsWith("cpu") || line.startsWith("cpu ")) continue;           // nur einzelne Kerne, nicht die Summe
            final String[] p = line.trim().split("\\s+");
            long total = 0;
            // Fields 1 to 8 are user through steal; guest time is already included in user and
            // nice.
            for (int i = 1; i < p.length && i <= 8; i++) total += num(p[i]);
            // Example: total 1000, idle 600 and iowait 100 give busy 300.
            final long idle = (p.length > 4 ? num(p[4]) : 0) + (p.length > 5 ? num(p[5]) : 0);   // idle + iowait
            out.put(p[0], new long[]{total - idle, total});
        }
        return out;
    }

    /** (empfangene, gesendete Bytes) je Schnittstelle aus {@code /proc/net/dev}, ohne {@code lo}. */
    static Map<String, long[]> network(final String dev) {
        final Map<String, long[]> out = new LinkedHashMap<>();
        for (final String line : dev.split("\n")) {
            final int colon = line.indexOf(':');
            if (colon < 0) continue;                                                  // Kopfzeilen
            final String name = line.substring(0, colon).trim();
            final String[] f = line.substring(colon + 1).trim().split("\\s+");
            if (name.equals("lo") || f.length < 9) continue;
            // f[0] is received bytes; f[8] is the first transmit column, sent bytes.
            out.put(name, new long[]{num(f[0]), num(f[8])});
        }
        return out;
    }

    /** (read sectors, write sectors, busy ms) je Gerät. */
    static Map<String, long[]> disks(final String diskstats) {
        final Map<String, long[]> out = new LinkedHashMap<>();
        for (final String line : diskstats.split("\n")) {
            final String[] f = line.trim().split("\\s+");
            if (f.length < 13) continue;
            // Field 2 is the name, 5 sectors read, 9 sectors written, 12 milliseconds spent on
            // I/O.
            out.put(f[2], new long[]{num(f[5]), num(f[9]), num(f[12])});
        }
        return out;
    }

    /** Eine Zeile aus {@code /proc/<pid>/stat} zerlegen; {@code null}, wenn sie nicht passt. */
    static RawProcess process(final long pid, final String stat) {
        // lastIndexOf is used because the name itself may contain parentheses or spaces.
        final int open = stat.indexOf('('), close = stat.lastIndexOf(')');        // der Name steht in Klammern
        if (open < 0 || close < open) return null;
        // rest[0] is field 3 (state), so rest[11] and rest[12] are utime and stime and rest[21] is
        // rss.
        final String[] rest = stat.substring(close + 1).trim().split("\\s+");
        if (rest.length < 22) return null;
        // 250 ticks at 100 per second give 2.5 s.
        final double cpu = (num(rest[11]) + num(rest[12])) / TICKS;               // utime + stime in Sekunden
        return new RawProcess(pid, stat.substring(open + 1, close),
                cpu, num(rest[21]) * PAGE);                                         // rss in Byte
    }

    /** Prozesse aus {@code /proc}; ist es unlesbar, die allgemeine Liste. */
    private List<RawProcess> processes() {
        final List<RawProcess> out = new ArrayList<>();
        try (DirectoryStream<Path> s = Files.newDirectoryStream(proc, "[0-9]*")) {
            for (final Path dir : s) {
                try {
                    final long pid = Long.parseLong(dir.getFileName().toString());
                    final RawProcess pr = process(pid, text(dir.resolve("stat")));
                    // Kernel threads have rss 0; processes that exited meanwhile read as empty
                    // text and give null.
                    if (pr != null && pr.memory() > 0) out.add(pr);            // nur Prozesse mit Speicher
                } catch (final NumberFormatException ignored) { }
            }
        } catch (final IOException e) {
            return GenericProbe.processes();
        }
        return out;
    }

    /** Verbindungsgeschwindigkeit in Bit je Sekunde, 0 wenn unbekannt. */
    private long linkSpeed(final String name) {
        final long mbit = num(text(sys.resolve("class/net").resolve(name).resolve("speed")).trim());
        // sysfs reports Mbit/s and -1 for links that are down; 1000 gives 1_000_000_000.
        return mbit <= 0 ? 0 : mbit * 1_000_000L;
    }

    /** Grafikkarten aus {@code /sys/class/drm}, nur solche mit {@code gpu_busy_percent}. */
    private List<SystemSnapshot.Gpu> drmCards() {
        final List<SystemSnapshot.Gpu> out = new ArrayList<>();
        final Path drm = sys.resolve("class/drm");
        if (!Files.isDirectory(drm)) return out;
        // The glob matches card0 to card9 but not connector entries like card0-DP-1.
        try (DirectoryStream<Path> s = Files.newDirectoryStream(drm, "card[0-9]")) {
            // Directory order is unspecified, so the cards are sorted for a stable order.
            final Map<String, Path> sorted = new TreeMap<>();              // nach Namen sortiert
            s.forEach(p -> sorted.put(p.getFileName().toString(), p));
            for (final var e : sorted.entrySet()) {
                final Path dev = e.getValue().resolve("device");
                final String busy = text(dev.resolve("gpu_busy_percent")).trim();
                if (busy.isEmpty()) continue;
                // "card1" becomes "Grafikkarte 1".
                out.add(new SystemSnapshot.Gpu("Grafikkarte " + e.getKey().substring(4),
                        num(busy) / 100.0,
                        num(text(dev.resolve("mem_info_vram_used")).trim()),
                        num(text(dev.resolve("mem_info_vram_total")).trim()),
                        Double.NaN, Double.NaN));
            }
        } catch (final IOException ignored) { }
        return out;
    }

    private static long num(final String s) {
        try { return Long.parseLong(s); } catch (final NumberFormatException e) { return 0; }
    }

    /** Inhalt einer Datei, leer bei Fehlern. */
    private static String text(final Path file) {
        try {
            // ISO-8859-1 maps every byte, so decoding never fails on odd bytes.
            return Files.readString(file, StandardCharsets.ISO_8859_1);
        } catch (IOException | RuntimeException e) {
            return "";
        }
    }

    @Override public void close() {
        nvidia.close();
    }
}
