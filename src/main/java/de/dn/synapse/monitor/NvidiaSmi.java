/*
 * Runs nvidia-smi as a long-lived child process that prints one CSV line per card every two
 * seconds, and keeps the newest parsed reading for each card index together with the time it
 * arrived. start launches the process and a daemon reader thread. That thread feeds each line
 * through parse into a concurrent map, which cards() filters by age. close kills the process and
 * empties the map. If the command cannot be launched, start returns false and the map stays empty.
 */
package de.dn.synapse.monitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * Die Grafikkarten von NVIDIA über einen dauerhaft laufenden <em>nvidia-smi</em>:
 * Auslastung, Speicher, Temperatur, Leistung. Fehlt der Befehl, bleibt die
 * Liste leer.
 */
final class NvidiaSmi implements AutoCloseable {

    /**
     * The column order fixes the positions parse reads: index at 0, name at 1, then load, used
     * memory, total memory, temperature and power at 2 to 6.
     */
    private static final String QUERY = "index,name,utilization.gpu,memory.used,memory.total,"
            + "temperature.gpu,power.draw";
    /** Alter, ab dem eine Karte aus der Liste fällt. */
    private static final long STALE_MILLIS = 10_000L;

    /**
     * One card's reading plus the wall-clock milliseconds at which its line was read.
     */
    private record Seen(SystemSnapshot.Gpu gpu, long at) {
    }

    /**
     * Written by the reader thread and read by callers of cards(), so it must be concurrent.
     * Skip-list ordering returns cards in ascending index order.
     */
    private final Map<Integer, Seen> cards = new ConcurrentSkipListMap<>();
    /**
     * Set in start and read in close, possibly from different threads.
     */
    private volatile Process process;

    /** Startet den Dauerauftrag, liefert ob der Befehl überhaupt vorhanden ist. */
    boolean start() {
        try {
            Process started = new ProcessBuilder("nvidia-smi",
                    "--query-gpu=" + QUERY,
                    "--format=csv,noheader,nounits",
                    "-l", "2")
                    .redirectErrorStream(true)
                    .start();
            // The command reads no input, so its stdin is closed at once.
            started.getOutputStream().close();
            this.process = started;
            Thread reader = new Thread(() -> read(started), "syn-monitor-nvidia");
            // As a daemon, the reader never keeps the JVM alive; it ends when the process output
            // ends.
            reader.setDaemon(true);
            reader.start();
            // True only means the process launched; if it fails later, its error text arrives
            // through the merged stream and fails to parse.
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private void read(Process source) {
        try (BufferedReader in = new BufferedReader(
                new InputStreamReader(source.getInputStream(), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                // Unparseable lines are skipped, and a newer line for the same index replaces the
                // older reading.
                parse(line).ifPresent(entry -> cards.put(entry.getKey(),
                        new Seen(entry.getValue(), System.currentTimeMillis())));
            }
        } catch (IOException ignore) {
            // Prozess beendet — die Karten fallen per Altersgrenze aus der Liste
        }
    }

    /** index, name, load, mem.used, mem.total, temp, power — Speicher in MiB. */
    static Optional<Map.Entry<Integer, SystemSnapshot.Gpu>> parse(String line) {
        // Example: "0, Card A, 35, 1024, 8192, 60, 120.5" gives index 0, load 0.35 and used memory
        // 1024 MiB = 1073741824 bytes.
        String[] c = line.split(",");
        if (c.length < 7) {
            return Optional.empty();
        }
        try {
            // Only the index must be numeric; if it is not, the line is dropped. Non-numeric
            // values in other columns become NaN instead.
            int index = Integer.parseInt(c[0].trim());
            double load = number(c[2]);
            double memUsed = number(c[3]);
            double memTotal = number(c[4]);
            double temp = number(c[5]);
            double power = number(c[6]);
            // A NaN load becomes -1 (unknown) and a NaN memory figure becomes 0, while temperature
            // and power are passed on as NaN.
            return Optional.of(Map.entry(index, new SystemSnapshot.Gpu(
                    c[1].trim(),
                    Double.isNaN(load) ? -1 : load / 100.0,
                    Double.isNaN(memUsed) ? 0 : (long) (memUsed * 1024 * 1024),
                    Double.isNaN(memTotal) ? 0 : (long) (memTotal * 1024 * 1024),
                    temp,
                    power)));
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    /** Karten, von denen innerhalb der Altersgrenze eine Zeile kam. */
    List<SystemSnapshot.Gpu> cards() {
        long now = System.currentTimeMillis();
        List<SystemSnapshot.Gpu> list = new java.util.ArrayList<>();
        // Stale entries are only filtered out, never removed; a card that reports again reappears.
        for (Seen seen : cards.values()) {
            if (now - seen.at() < STALE_MILLIS) {
                list.add(seen.gpu());
            }
        }
        return list;
    }

    @Override
    public void close() {
        Process running = this.process;
        if (running != null) {
            // Killing the process ends its output stream, so the reader's loop finishes and its
            // thread exits.
            running.destroyForcibly();
        }
        cards.clear();
    }
}
