/*
 * Gives host measurements on systems without their own probe: each read returns a Sample with
 * empty core, disk and network lists, GPU cards from the NvidiaSmi helper and processes from
 * ProcessHandle, plus a notice of what is missing. The static process list also serves LinuxProbe
 * when /proc is unreadable.
 */
package de.dn.synapse.monitor;

import java.util.ArrayList;
import java.util.List;

/** Messung für Betriebssysteme ohne eigene Probe: Grafikkarten über
 *  {@link NvidiaSmi} und Prozesse über {@link ProcessHandle}. */
final class GenericProbe implements HostProbe {

    private final NvidiaSmi nvidia = new NvidiaSmi();

    @Override public void start() {
        nvidia.start();
    }

    @Override public Sample read() {
        return new Sample(
                true,
                List.of(),                                                         // keine Kernlasten
                List.of(),                                                         // keine Laufwerksaktivität
                List.of(),                                                         // kein Netzwerk
                nvidia.cards(),
                processes(),
                null,
                List.of("Auf diesem Betriebssystem misst Synapse nur Prozessor, Speicher, Datenträger und die Prozessorzeit der Prozesse – Netzwerk, Laufwerksaktivität und Speicher je Prozess fehlen."));
    }

    /** Alle Prozesse mit Name und Prozessorzeit; Speicher ist unbekannt (-1). */
    static List<RawProcess> processes() {
        final List<RawProcess> out = new ArrayList<>();
        ProcessHandle.allProcesses().forEach(ph -> {
            final ProcessHandle.Info info = ph.info();
            final String command = info.command().orElse("");
            // With no slash or backslash sep is -1, so substring(0) keeps the whole command;
            // "/usr/bin/java" gives "java", "C:\\x\\a.exe" gives "a.exe".
            final int sep = Math.max(command.lastIndexOf('/'), command.lastIndexOf('\\'));
            final String name = command.isEmpty() ? "?" : command.substring(sep + 1);   // Name ohne Pfad
            // CPU time goes from nanoseconds to seconds, e.g. 2_500_000_000 ns becomes 2.5; memory
            // is always -1.
            out.add(new RawProcess(ph.pid(), name,
                    info.totalCpuDuration().map(java.time.Duration::toNanos).map(ns -> ns / 1e9).orElse(-1.0),   // Sekunden, unbekannt -1
                    -1));
        });
        return out;
    }

    @Override public void close() {
        nvidia.close();
    }
}
