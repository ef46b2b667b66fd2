/*
 * Turns a SystemSnapshot into plain-text report lines for a terminal. The lines method picks
 * sections by name and calls the private section writers in a fixed order (cpu, mem, disk, net,
 * gpu, ps, syn). Each writer appends to the one shared output list. The notes and any
 * incompleteness hint always come last. The public helpers percent, number, link and origin format
 * single values, and cut shortens text to a column width so the String.format tables stay aligned.
 * Negative or NaN values are shown as a dash instead of a number.
 */
package de.dn.synapse.monitor;

import de.dn.synapse.ui.Format;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Schreibt einen {@link SystemSnapshot} als Klartextzeilen. Zahlen als Prozent oder als
 * menschliche Größe, Durchsätze pro Sekunde, Rechte genannt wo welche fehlen.
 */
public final class SystemReport {

    /** Die Bereiche, die sich einzeln anfordern lassen. */
    public static final List<String> SECTIONS = List.of(
            "cpu", "mem", "disk", "net", "gpu", "ps", "syn");

    private SystemReport() {
    }

    /**
     * Die Zeilen des Schnappschusses.
     *
     * @param section      leer für alle Bereiche, sonst einer von {@link #SECTIONS}
     * @param psLimit      wie viele Zeilen die Listen der Prozesse zeigen (bei allen Bereichen höchstens 10)
     * @param host         ob die Prozesse des Rechners gezeigt werden dürfen – sonst sagt eine Zeile, daß das
     *                     Recht {@code system/host-processes} fehlt
     */
    public static List<String> lines(SystemSnapshot snapshot, String section,
                                    int psLimit, boolean host) {
        List<String> out = new ArrayList<>();
        // An empty section means every section; a name outside SECTIONS matches no branch, so only
        // the notes and the completeness hint are returned. The section must not be null, since
        // isEmpty is called on it.
        boolean all = section.isEmpty();
        if (all || section.equals("cpu")) {
            // Per-core rows appear only when the cpu section is asked for alone, so the full
            // report stays short.
            cpu(snapshot, out, !all);
        }
        if (all || section.equals("mem")) {
            memory(snapshot, out);
        }
        if (all || section.equals("disk")) {
            disks(snapshot, out);
        }
        if (all || section.equals("net")) {
            network(snapshot, out);
        }
        if (all || section.equals("gpu")) {
            gpus(snapshot, out);
        }
        if (all || section.equals("ps")) {
            if (host) {
                // In the full report the list is capped at 10. For example, psLimit 25 gives 10
                // rows for all sections but 25 rows for "ps" alone.
                processes(snapshot, out, all ? Math.min(psLimit, 10) : psLimit);
            } else {
                out.add("Prozesse des Rechners: dafür fehlt das Recht system/host-processes.");
            }
        }
        if (all || section.equals("syn")) {
            // The Synapse list is not gated by the host flag, only the host process list is.
            synapse(snapshot, out, all ? Math.min(psLimit, 10) : psLimit);
        }
        // Notes are appended whatever section was chosen, after all section lines.
        for (String note : snapshot.notes()) {
            out.add("Hinweis: " + note);
        }
        if (!snapshot.complete()) {
            out.add("Hinweis: Noch nicht alle Quellen haben geantwortet – die Werte sind unvollständig.");
        }
        return out;
    }

    // -- Bereiche ----------------------------------------------------------------------------------------

    private static void cpu(SystemSnapshot s, List<String> out, boolean details) {
        SystemSnapshot.Cpu cpu = s.cpu();
        // The load average is left out when negative. The server figure is already a percent of
        // one core, so it is printed directly rather than through percent().
        out.add("PROZESSOR   " + percent(cpu.load()) + " von " + cpu.logical() + " Kernen"
                + (cpu.loadAverage() >= 0 ? String.format(Locale.GERMAN, " · Last (1 min) %.2f",
                cpu.loadAverage()) : "")
                + String.format(Locale.GERMAN, " · Synapse-Server %.0f %% eines Kerns", s.jvm().cpu()));
        if (details && !cpu.cores().isEmpty()) {
            // Acht Kerne pro Zeile
            StringBuilder row = new StringBuilder();
            for (int i = 0; i < cpu.cores().size(); i++) {
                // Each cell is the index padded to 3 characters and the percent padded to 4. For
                // example, core 3 at 0.42 gives "  3:42 %".
                row.append(String.format("%3d:%4s", i, percent(cpu.cores().get(i))));
                // A row is flushed after every eighth core or at the last one, so 12 cores give
                // rows of 8 and 4. The separator is only added when the row continues, and trim
                // removes the leading index padding.
                if (i % 8 == 7 || i == cpu.cores().size() - 1) {
                    out.add("  " + row.toString().trim());
                    row.setLength(0);
                } else {
                    row.append("  ");
                }
            }
        }
    }

    private static void memory(SystemSnapshot s, List<String> out) {
        SystemSnapshot.Memory mem = s.memory();
        SystemSnapshot.Jvm jvm = s.jvm();
        // The fraction is 0 when total is not positive, giving "0 %". Swap is only mentioned when
        // swapTotal is positive.
        out.add("SPEICHER    " + Format.size(mem.used()) + " von " + Format.size(mem.total())
                + " belegt (" + percent(mem.fraction()) + ")"
                + (mem.swapTotal() > 0
                ? " · Auslagerung " + Format.size(mem.swapUsed()) + " von " + Format.size(mem.swapTotal())
                : ""));
        // toHours is not wrapped at 24, so 26 hours of uptime prints as 26:mm:ss.
        Duration up = Duration.ofMillis(jvm.uptimeMillis());
        out.add("SYNAPSE     Heap " + Format.size(jvm.heapUsed()) + " von " + Format.size(jvm.heapMax())
                + (jvm.residentMemory() > 0 ? " · im Arbeitsspeicher " + Format.size(jvm.residentMemory()) : "")
                + " · " + jvm.threads() + " Threads"
                + String.format(Locale.GERMAN, " · Speicherbereinigung %.1f %%", jvm.gcPercent())
                + String.format(" · läuft seit %d:%02d:%02d", up.toHours(), up.toMinutesPart(), up.toSecondsPart()));
    }

    private static void disks(SystemSnapshot s, List<String> out) {
        // The header widths match the row format below. The last column is "%5s" here and "%4d%%"
        // in the rows, both 5 characters wide.
        out.add(String.format("%-28s %-8s %11s %11s %11s %5s",
                "DATENTRÄGER", "TYP", "GRÖSSE", "BELEGT", "FREI", "%"));
        for (SystemSnapshot.Disk disk : s.disks()) {
            out.add(String.format("%-28s %-8s %11s %11s %11s %4d%%",
                    cut(disk.name(), 28), cut(disk.type(), 8),
                    Format.size(disk.total()), Format.size(disk.used()), Format.size(disk.free()),
                    Math.round(disk.fraction() * 100)));
        }
        // The throughput table and its header appear only when there are entries.
        if (!s.diskIo().isEmpty()) {
            out.add(String.format("%-28s %14s %14s %7s",
                    "LAUFWERK", "LESEN/S", "SCHREIBEN/S", "AKTIV"));
            for (SystemSnapshot.DiskIo io : s.diskIo()) {
                out.add(String.format("%-28s %14s %14s %7s", cut(io.name(), 28),
                        Format.size(io.readPerSecond()), Format.size(io.writePerSecond()),
                        percent(io.busy())));
            }
        }
    }

    private static void network(SystemSnapshot s, List<String> out) {
        // With no interfaces, a single line replaces both the header and the table.
        if (s.network().isEmpty()) {
            out.add("NETZWERK    keine Werte");
            return;
        }
        out.add(String.format("%-44s %14s %14s %12s",
                "NETZWERK", "EMPFANGEN/S", "GESENDET/S", "VERBINDUNG"));
        for (SystemSnapshot.NetIf net : s.network()) {
            out.add(String.format("%-44s %14s %14s %12s", cut(net.name(), 44),
                    Format.size(net.receivedPerSecond()), Format.size(net.sentPerSecond()),
                    link(net.linkBitsPerSecond())));
        }
    }

    private static void gpus(SystemSnapshot s, List<String> out) {
        if (s.gpus().isEmpty()) {
            out.add("GRAFIK      keine Grafikkarte, die ihre Auslastung nennt");
            return;
        }
        for (SystemSnapshot.Gpu gpu : s.gpus()) {
            out.add("GRAFIK      " + gpu.name() + ": " + percent(gpu.load())
                    + " · Speicher " + Format.size(gpu.memoryUsed())
                    + (gpu.memoryTotal() > 0 ? " von " + Format.size(gpu.memoryTotal()) : "")
                    + (Double.isNaN(gpu.temperature()) ? ""
                    : String.format(Locale.GERMAN, " · %.0f °C", gpu.temperature()))
                    + (Double.isNaN(gpu.watts()) ? ""
                    : String.format(Locale.GERMAN, " · %.0f W", gpu.watts())));
        }
    }

    private static void processes(SystemSnapshot s, List<String> out, int limit) {
        out.add(String.format("%-8s %-28s %-14s %8s %11s %6s  %s",
                "PID", "PROZESS DES RECHNERS", "BENUTZER", "CPU %", "SPEICHER", "GPU %", ""));
        // Rows keep the order of the snapshot list. The limit must not be negative, since
        // Stream.limit rejects it.
        s.processes().stream().limit(limit).forEach(p ->
                out.add(String.format(Locale.GERMAN, "%-8d %-28s %-14s %8s %11s %6s  %s",
                        p.pid(), cut(p.name(), 28), cut(p.user(), 14), number(p.cpu()),
                        p.memory() < 0 ? "–" : Format.size(p.memory()), number(p.gpu()),
                        origin(p.origin()))));
        // The last line counts the rows not shown. For example, 40 processes with limit 10 give "…
        // und 30 weitere".
        if (s.processes().size() > limit) {
            out.add("… und " + (s.processes().size() - limit) + " weitere (sysmon ps <Anzahl>)");
        }
    }

    private static void synapse(SystemSnapshot s, List<String> out, int limit) {
        out.add(String.format("%-6s %-44s %-8s %-10s %8s %13s %7s",
                "PID", "IN SYNAPSE", "ART", "BESITZER", "CPU %", "ANFORD./S", "THREADS"));
        s.synapse().stream().limit(limit).forEach(u ->
                out.add(String.format(Locale.GERMAN, "%-6s %-44s %-8s %-10s %8s %13s %7s",
                        u.pid() == 0 ? "–" : Integer.toString(u.pid()), cut(u.name(), 44),
                        u.kind(), cut(u.owner(), 10), number(u.cpu()),
                        u.allocatedPerSecond() < 0 ? "–" : Format.size(u.allocatedPerSecond()),
                        u.threads() == 0 ? "–" : Integer.toString(u.threads()))));
        if (s.synapse().size() > limit) {
            out.add("… und " + (s.synapse().size() - limit) + " weitere (sysmon syn <Anzahl>)");
        }
    }

    // -- Formate -----------------------------------------------------------------------------------------

    public static String percent(double value) {
        // The value is a fraction from 0 to 1. For example, 0.425 gives Math.round(42.5) = 43, so
        // "43 %".
        return value < 0 || Double.isNaN(value) ? "–" : Math.round(value * 100) + " %";
    }

    public static String number(double value) {
        // One decimal with a German comma, so 12.34 becomes "12,3".
        return value < 0 || Double.isNaN(value) ? "–" : String.format(Locale.GERMAN, "%.1f", value);
    }

    public static String link(long bitsPerSecond) {
        if (bitsPerSecond <= 0) {
            return "–";
        }
        // Three significant digits with a trailing zero fraction dropped. For example, 1e9 gives
        // "1,00 Gbit/s", then "1 Gbit/s", and 1e10 gives "10,0 Gbit/s", then "10 Gbit/s". 2.5e9
        // stays "2,50 Gbit/s".
        if (bitsPerSecond >= 1_000_000_000L) {
            return String.format(Locale.GERMAN, "%.3g Gbit/s", bitsPerSecond / 1e9)
                    .replace(",0 ", " ").replace(",00 ", " ");
        }
        // Below one gigabit, rounded to whole megabits, so 100_000_000 gives "100 Mbit/s".
        return Math.round(bitsPerSecond / 1e6) + " Mbit/s";
    }

    public static String origin(String origin) {
        // Any value other than the two known origins leaves the column empty.
        return switch (origin) {
            case "child" -> "von Synapse gestartet";
            case "server" -> "Synapse-Server";
            default -> "";
        };
    }

    private static String cut(String text, int width) {
        String value = text == null ? "" : text;
        // Longer text keeps width-1 characters plus an ellipsis, so the result is exactly width
        // long. For example, "ethernet0" at width 8 gives "etherne…". Null text becomes empty.
        return value.length() <= width ? value : value.substring(0, width - 1) + "…";
    }
}
