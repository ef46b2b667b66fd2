/*
 * Collects Windows host metrics through one long-running PowerShell child process. Every 1.2 s
 * that process prints a block of tab-separated records, opened by a "B" line and closed by an "E"
 * line. A daemon reader thread passes each line to a Parser, which builds up the records and hands
 * back an immutable Round at "E"; the reader then publishes that Round in volatile fields. read()
 * turns the latest Round into a Sample, or falls back when none is recent. GPU cards come from
 * NvidiaSmi when it reports any, otherwise from the per-adapter memory and load; start() launches
 * both sources and close() stops them.
 */
package de.dn.synapse.monitor;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Windows-Erfassung über ein einziges persistentes PowerShell-Skript. */
final class WindowsProbe implements HostProbe {

    /**
     * A Round older than this counts as absent, so about sixteen missed 1.2 s loops make read()
     * fall back.
     */
    private static final long STALE_MILLIS = 20_000;
    /**
     * The loop ends once the process whose id replaces __PID__ is gone, or once writing to stdout
     * fails. The invariant culture keeps '.' as the decimal point, which Double.parseDouble in
     * Parser needs. Engine utilization is summed per luid and engine type ("A") and per pid and
     * engine type ("G"), and entries of zero or less are skipped. A process without CPU time
     * prints -1.
     */
    static final String SCRIPT = """
            $ErrorActionPreference='SilentlyContinue'
            [Threading.Thread]::CurrentThread.CurrentCulture=[Globalization.CultureInfo]::InvariantCulture
            [Console]::OutputEncoding=New-Object Text.UTF8Encoding $false
            $parent=__PID__
            while($true){
              if(-not (Get-Process -Id $parent)){break}
              $s=New-Object Text.StringBuilder
              [void]$s.Append("B`n")
              foreach($c in Get-CimInstance Win32_PerfFormattedData_PerfOS_Processor -Property Name,PercentProcessorTime){
                if($c.Name -ne '_Total'){[void]$s.Append("C`t"+$c.Name+"`t"+[int]$c.PercentProcessorTime+"`n")}}
              foreach($n in Get-CimInstance Win32_PerfFormattedData_Tcpip_NetworkInterface -Property Name,BytesReceivedPersec,BytesSentPersec,CurrentBandwidth){
                [void]$s.Append("N`t"+$n.Name+"`t"+[long]$n.BytesReceivedPersec+"`t"+[long]$n.BytesSentPersec+"`t"+[long]$n.CurrentBandwidth+"`n")}
              foreach($d in Get-CimInstance Win32_PerfFormattedData_PerfDisk_PhysicalDisk -Property Name,DiskReadBytesPersec,DiskWriteBytesPersec,PercentDiskTime){
                if($d.Name -ne '_Total'){[void]$s.Append("D`t"+$d.Name+"`t"+[long]$d.DiskReadBytesPersec+"`t"+[long]$d.DiskWriteBytesPersec+"`t"+[int]$d.PercentDiskTime+"`n")}}
              $ad=@{}; $pp=@{}
              foreach($e in Get-CimInstance Win32_PerfFormattedData_GPUPerformanceCounters_GPUEngine -Property Name,UtilizationPercentage){
                $u=[double]$e.UtilizationPercentage
                if($u -le 0){continue}
                if($e.Name -match '^pid_(\\d+)_luid_(\\w+?)_phys_\\d+_eng_\\d+_engtype_(.+)$'){
                  $k=$Matches[2]+'|'+$Matches[3]; $ad[$k]=[double]$ad[$k]+$u
                  $k=$Matches[1]+'|'+$Matches[3]; $pp[$k]=[double]$pp[$k]+$u}}
              foreach($k in $ad.Keys){[void]$s.Append("A`t"+$k+"`t"+[int]$ad[$k]+"`n")}
              foreach($k in $pp.Keys){[void]$s.Append("G`t"+$k+"`t"+[int]$pp[$k]+"`n")}
              foreach($m in Get-CimInstance Win32_PerfFormattedData_GPUPerformanceCounters_GPUAdapterMemory -Property Name,DedicatedUsage,SharedUsage){
                [void]$s.Append("M`t"+$m.Name+"`t"+[long]$m.DedicatedUsage+"`t"+[long]$m.SharedUsage+"`n")}
              foreach($p in Get-Process){
                $cpu='-1'; if($p.CPU -ne $null){$cpu=([math]::Round($p.CPU,3)).ToString([Globalization.CultureInfo]::InvariantCulture)}
                [void]$s.Append("P`t"+$p.Id+"`t"+$p.ProcessName+"`t"+$cpu+"`t"+$p.WorkingSet64+"`n")}
              [void]$s.Append("E")
              try{[Console]::Out.WriteLine($s.ToString()); [Console]::Out.Flush()}catch{break}
              Start-Sleep -Milliseconds 1200
            }
            """;

    private final NvidiaSmi nvidia = new NvidiaSmi();
    /**
     * Holds the child that is current right now; close() sets it to null so the reader thread can
     * tell an intended stop from an unexpected exit.
     */
    private volatile Process helper;
    /**
     * Written only by the reader thread; latestAt holds the wall-clock time at which this Round
     * completed.
     */
    private volatile Round latest;
    private volatile long latestAt;
    /**
     * Empty means no problem; otherwise the message goes out as the single note of every Sample.
     */
    private volatile String problem = "";

    @Override
    public void start() {
        nvidia.start();
        // The JVM's own pid is put into the script so the helper stops once this process has gone.
        String script = SCRIPT.replace("__PID__", Long.toString(ProcessHandle.current().pid()));
        // -EncodedCommand takes Base64 of UTF-16LE text, so the multi-line script needs no quoting
        // on the command line.
        String encoded = Base64.getEncoder().encodeToString(script.getBytes(StandardCharsets.UTF_16LE));
        try {
            // Because stderr is merged into stdout, PowerShell error text reaches Parser and is
            // dropped there by the default branch.
            Process started = new ProcessBuilder(powershell(), "-NoLogo", "-NoProfile", "-NonInteractive",
                    "-ExecutionPolicy", "Bypass", "-EncodedCommand", encoded).redirectErrorStream(true).start();
            // The child gets end-of-input right away; the script never reads stdin.
            started.getOutputStream().close();
            helper = started;
            // The lambda captures the local process rather than the field, so the reader keeps its
            // own child even after helper changes.
            Thread reader = new Thread(() -> read(started), "syn-monitor-windows");
            reader.setDaemon(true);
            reader.start();
        } catch (IOException e) {
            // After this failure no reader runs and latest stays null, so every read() takes the
            // fallback path with this note.
            problem = "PowerShell ließ sich nicht starten (" + e.getMessage()
                    + "): Netzwerk, Laufwerksaktivität, Grafik und der Speicher der Prozesse fehlen.";
        }
    }

    /**
     * Prefers the absolute path under SystemRoot when that file exists; otherwise PATH lookup
     * decides which powershell.exe runs.
     */
    private static String powershell() {
        String root = System.getenv("SystemRoot");
        if (root != null) {
            Path path = Path.of(root, "System32", "WindowsPowerShell", "v1.0", "powershell.exe");
            if (Files.isRegularFile(path)) {
                return path.toString();
            }
        }
        return "powershell.exe";
    }

    private void read(Process source) {
        // One Parser per child, and a "B" line resets it, so records never carry over into the
        // next round.
        Parser parser = new Parser();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(source.getInputStream(),
                StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                Round round = parser.line(line);
                if (round != null) {
                    latest = round;
                    latestAt = System.currentTimeMillis();
                }
            }
        } catch (IOException ignored) {
            // Lesefehler beenden nur die Schleife; das Ende wird unten ausgewertet.
        }
        // Only an exit of the current child counts as a problem; after close() helper is null, so
        // the exit stays silent.
        if (helper == source) {
            problem = "Der Messhelfer (PowerShell) hat sich beendet: Netzwerk, Laufwerksaktivität, Grafik und der Speicher der Prozesse sind nicht aktuell.";
        }
    }

    @Override
    public Sample read() {
        Round round = latest;
        List<String> notes = problem.isEmpty() ? List.of() : List.of(problem);
        // Example: last round at 100000 ms and now at 121000 ms gives 21000 > 20000, so the Round
        // is ignored. Before the first Round arrives without a problem, the Sample has empty lists
        // and no processes; with a problem it takes processes from GenericProbe.
        if (round == null || System.currentTimeMillis() - latestAt > STALE_MILLIS) {
            return new Sample(!problem.isEmpty(), List.of(), List.of(), List.of(), nvidia.cards(),
                    problem.isEmpty() ? List.of() : GenericProbe.processes(), null, notes);
        }
        return new Sample(true, round.cores(), round.diskIo(), round.network(), gpus(round, nvidia.cards()),
                round.processes(), round.gpuByPid(), notes);
    }

    /**
     * Nvidia data, when present, replaces this path entirely; otherwise one card is built per
     * adapter in gpuMemory, looked up by the same luid key in gpuAdapters.
     */
    static List<SystemSnapshot.Gpu> gpus(Round round, List<SystemSnapshot.Gpu> nvidia) {
        if (!nvidia.isEmpty()) {
            return nvidia;
        }
        List<SystemSnapshot.Gpu> cards = new ArrayList<>();
        List<Map.Entry<String, long[]>> adapters = new ArrayList<>(round.gpuMemory().entrySet());
        // Sorting by dedicated memory in descending order makes the adapter using the most
        // dedicated memory "Grafikkarte 1".
        adapters.sort(Comparator.comparingLong(
                (Map.Entry<String, long[]> entry) -> entry.getValue()[0]).reversed());
        for (Map.Entry<String, long[]> adapter : adapters) {
            double load = round.gpuAdapters().getOrDefault(adapter.getKey(), 0d);
            // Skips adapters that show neither dedicated memory nor load.
            if (adapter.getValue()[0] <= 0 && load <= 0) {
                continue;
            }
            // Numbers follow the position among kept cards; the fields that have no source here
            // get 0 or NaN.
            cards.add(new SystemSnapshot.Gpu("Grafikkarte " + (cards.size() + 1), load,
                    adapter.getValue()[0], 0, Double.NaN, Double.NaN));
        }
        return cards;
    }

    @Override
    public void close() {
        Process running = helper;
        // Clearing the field before killing the child makes the reader's helper == source check
        // fail, so no problem is reported.
        helper = null;
        if (running != null) {
            running.destroyForcibly();
        }
        nvidia.close();
    }

    /**
     * One completed cycle; each gpuMemory value is {dedicated, shared} bytes, and gpuAdapters
     * values are fractions from 0 to 1.
     */
    record Round(List<Double> cores, List<SystemSnapshot.NetIf> network, List<SystemSnapshot.DiskIo> diskIo,
                 Map<String, Double> gpuAdapters, Map<Long, Double> gpuByPid, Map<String, long[]> gpuMemory,
                 List<HostProbe.RawProcess> processes) {
    }

    /**
     * Keeps the records of one cycle between "B" and "E"; it is meant for one thread only.
     */
    static final class Parser {
        private final TreeMap<Integer, Double> cores = new TreeMap<>();
        private final List<SystemSnapshot.NetIf> network = new ArrayList<>();
        private final List<SystemSnapshot.DiskIo> diskIo = new ArrayList<>();
        private final Map<String, Double> adapters = new HashMap<>();
        private final Map<Long, Double> pids = new HashMap<>();
        /**
         * A TreeMap keeps the keys in sorted order, so adapters with equal dedicated usage stay in
         * key order after the stable sort in gpus().
         */
        private final Map<String, long[]> memory = new TreeMap<>();
        private final List<HostProbe.RawProcess> processes = new ArrayList<>();

        /** null, solange ein Durchgang noch nicht vollständig ist. */
        Round line(String line) {
            // Any malformed line (too few fields, a bad number, no '|') throws inside the switch
            // and is dropped alone; the round still completes.
            String[] parts = line.split("\t");
            try {
                switch (parts[0]) {
                    case "B" -> {
                        clear();
                        return null;
                    }
                    case "C" -> {
                        // Commas are removed from names, so "1,2" parses as core 12, and the
                        // TreeMap then orders cores by that number.
                        String name = parts[1].replace(",", "");
                        cores.put(Integer.parseInt(name.trim()), fraction(parts[2]));
                        return null;
                    }
                    case "N" -> {
                        network.add(new SystemSnapshot.NetIf(parts[1], Long.parseLong(parts[2]),
                                Long.parseLong(parts[3]), Long.parseLong(parts[4])));
                        return null;
                    }
                    case "D" -> {
                        diskIo.add(new SystemSnapshot.DiskIo(parts[1], Long.parseLong(parts[2]),
                                Long.parseLong(parts[3]), fraction(parts[4])));
                        return null;
                    }
                    case "A" -> {
                        // Per adapter, the busiest engine type wins instead of the sum: 3D at 40
                        // and Copy at 10 give 0.40.
                        adapters.merge(parts[1].substring(0, parts[1].indexOf('|')), fraction(parts[2]), Math::max);
                        return null;
                    }
                    case "G" -> {
                        // Per pid the highest engine-type value is kept and capped at 100; unlike
                        // other fields it stays a percentage, not a fraction.
                        pids.merge(Long.parseLong(parts[1].substring(0, parts[1].indexOf('|'))),
                                Math.min(100d, Double.parseDouble(parts[2])), Math::max);
                        return null;
                    }
                    case "M" -> {
                        // Key normalisation turns "luid_X_phys_0" into "X", matching the luid
                        // captured for the "A" records.
                        memory.put(parts[1].replaceFirst("_phys_\\d+$", "").replaceFirst("^luid_", ""),
                                new long[] { Long.parseLong(parts[2]), Long.parseLong(parts[3]) });
                        return null;
                    }
                    case "P" -> {
                        processes.add(new HostProbe.RawProcess(Long.parseLong(parts[1]), parts[2],
                                Double.parseDouble(parts[3]), Long.parseLong(parts[4])));
                        return null;
                    }
                    case "E" -> {
                        // Copies are taken because clear() reuses these collections; the long[]
                        // arrays inside memory are shared, but clear() only drops them.
                        Round round = new Round(List.copyOf(cores.values()), List.copyOf(network),
                                List.copyOf(diskIo), Map.copyOf(adapters), Map.copyOf(pids), new TreeMap<>(memory),
                                List.copyOf(processes));
                        clear();
                        return round;
                    }
                    // Unknown tags, stderr text and blank lines end up here.
                    default -> {
                        return null;
                    }
                }
            } catch (RuntimeException ignored) {
                return null;
            }
        }

        private static double fraction(String percent) {
            // Clamps to [0, 1]: "37" gives 0.37, "150" gives 1.0, "-5" gives 0.
            return Math.max(0, Math.min(1, Double.parseDouble(percent) / 100));
        }

        private void clear() {
            cores.clear();
            network.clear();
            diskIo.clear();
            adapters.clear();
            pids.clear();
            memory.clear();
            processes.clear();
        }
    }
}
