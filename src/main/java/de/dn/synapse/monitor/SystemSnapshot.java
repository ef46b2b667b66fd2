package de.dn.synapse.monitor;

import java.util.List;

/**
 * Momentaufnahme der Rechner-Leistung: die Werte des Betriebssystems ({@link #complete() vollständig oder
 * unvollständig}) und was der Synapse-Server selbst gerade verbraucht.
 */
public record SystemSnapshot(
        long time,
        boolean complete,
        Cpu cpu,
        Memory memory,
        List<Disk> disks,
        List<DiskIo> diskIo,
        List<NetIf> network,
        List<Gpu> gpus,
        /** Die Prozesse des Rechners. */
        List<HostProcess> processes,
        /** Was in Synapse an Betriebsmitteln belegt wird. */
        List<SynUsage> synapse,
        /** Was der Synapse-Server selbst verbraucht. */
        Jvm jvm,
        /** Hinweise zu den Werten. */
        List<String> notes) {

    /** @param load Anteil 0–1 über alle Kerne, negativ, wenn unbekannt */
    public record Cpu(double load, List<Double> cores, int logical, double loadAverage) {
    }

    /**
     * A swapTotal of 0 or less hides the swap part of the memory line in the report.
     */
    public record Memory(long total, long used, long swapTotal, long swapUsed) {
        public double fraction() {
            // This returns 0 instead of dividing when total is 0 or less. For example, 4 used of
            // 16 gives 0.25.
            return total <= 0 ? 0 : (double) used / total;
        }
    }

    public record Disk(String name, String type, long total, long free) {
        public long used() {
            // used is derived rather than stored: a total of 500 with 120 free gives 380.
            return total - free;
        }

        public double fraction() {
            // This uses the same guard as Memory, so a missing total yields 0.
            return total <= 0 ? 0 : (double) used() / total;
        }
    }

    /**
     * busy is shown through SystemReport.percent, so 0.37 prints as "37 %" and a negative value
     * prints as a dash.
     */
    public record DiskIo(String name, long readPerSecond, long writePerSecond, double busy) {
    }

    /** @param linkBitsPerSecond Leitung in Bit/s, {@code 0}, wenn unbekannt */
    public record NetIf(String name, long receivedPerSecond, long sentPerSecond,
                        long linkBitsPerSecond) {
    }

    /** Temperatur und Leistung stehen auf NaN, wo eine Grafikkarte sie nicht hergibt. */
    public record Gpu(String name, double load, long memoryUsed, long memoryTotal,
                      double temperature, double watts) {
    }

    /** @param cpu negativ, wo er nicht bekannt ist */
    public record HostProcess(long pid, String name, String user, double cpu, long memory,
                              double gpu, String origin) {
    }

    /** Was ein Teil von Synapse an Betriebsmitteln belegt. */
    public record SynUsage(int pid, String name, String kind, String owner, double cpu,
                           long allocatedPerSecond, int threads) {
    }

    /** @param cpu Prozent eines Kerns, die der Synapse-Server belegt */
    public record Jvm(long heapUsed, long heapMax, long nonHeapUsed, int threads, double cpu,
                      double gcPercent, long uptimeMillis, long residentMemory) {
    }

    /** Ein Messwert für den Verlauf. */
    public record Point(long time, double cpu, double memory, double gpu,
                        long received, long sent, long read, long written) {
    }
}
