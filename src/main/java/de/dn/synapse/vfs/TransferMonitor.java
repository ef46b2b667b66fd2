/*
 * Tracks the read and write accesses reported at the Vfs.ACCESS hook, with a running rate for each
 * and a bounded history of the notable ones. begin adds each read or write access to a concurrent
 * map keyed by access id. The 500 ms loop in run turns byte counts into a smoothed rate. end
 * removes the entry and, for a failure, at least 256 KiB moved, or at least one second taken, adds
 * a snapshot to the history and may post a notification. Notifications need the kernel that run
 * stores, and stopping run unhooks the monitor and drops all running entries.
 */
package de.dn.synapse.vfs;

import de.dn.synapse.api.ProcessContext;
import de.dn.synapse.api.Program;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.notify.Notifications;
import de.dn.synapse.ui.Format;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Überwacht den Datenverkehr zu den Laufwerken: klinkt sich am Einklinkpunkt {@link Vfs#ACCESS} ein,
 * verfolgt laufende Lese- und Schreibvorgänge samt Tempo und führt einen Verlauf der auffälligen
 * Übertragungen.
 */
public final class TransferMonitor implements VfsInterceptor, Program {

    public static final String NAME = "transfers";

    /** Ab dieser Größe bzw. Dauer steht ein Vorgang im Verlauf. */
    private static final long NOTABLE_BYTES = 256 * 1024;
    private static final long NOTABLE_MILLIS = 1000;
    private static final int HISTORY = 60;
    /** Unter dieser Dauer wird für eine erfolgreiche Übertragung kein Hinweis ausgespielt. */
    private static final long NOTICE_MILLIS = 15_000;

    /** Eine laufende oder fertige Übertragung – als Momentaufnahme. */
    public record Transfer(long id, boolean writing, String path, String mount, String requester,
            String note, String source, long total, long done, long started, long ended, long rate, String error) {

        public boolean active() {
            return ended == 0L;
        }

        public long remaining() {
            // A negative total means the size is unknown, so -1 is passed on instead of a
            // remaining count.
            return total < 0L ? -1L : Math.max(0L, total - done);
        }

        /** Geschätzte Sekunden bis zum Abschluss – nur bei bekanntem Ziel und Tempo. */
        public long secondsLeft() {
            // Rounds up: 1000 bytes left at 300 bytes per second gives (1000 + 299) / 300 = 4
            // seconds.
            return active() && total >= 0L && rate > 0L ? (remaining() + rate - 1) / rate : -1L;
        }

        /** Fortschritt in Prozent – oder {@code -1}, wenn die Größe nicht bekannt ist. */
        public int percent() {
            // A total of zero also yields -1, which avoids dividing by zero; the result is capped
            // at 100 in case done overshoots.
            return total <= 0L ? -1 : (int) Math.min(100, done * 100 / total);
        }
    }

    /** Interner, änderbarer Stand einer laufenden Übertragung. */
    private static final class Running {
        final VfsAccess access;
        long sampledBytes;
        long sampledAt;
        long rate;

        Running(VfsAccess access) {
            this.access = access;
            // Measuring from the access's start makes the first sample cover everything since
            // begin, with sampledBytes still 0.
            this.sampledAt = access.started();
        }
    }

    private final Map<Long, Running> running = new ConcurrentHashMap<>();
    private volatile Kernel kernel;
    private final Deque<Transfer> history = new ArrayDeque<>();
    private volatile boolean watching;

    // --- Einklinkpunkt: Anmelden, Abmelden ---------------------------------------

    @Override
    public void begin(VfsAccess access) {
        if (access.operation() == VfsAccess.Operation.READ || access.operation() == VfsAccess.Operation.WRITE) {
            running.put(access.id(), new Running(access));
        }
    }

    @Override
    public void end(VfsAccess access, IOException failure) {
        // Null for operations begin did not register and for accesses whose entry was cleared when
        // run stopped.
        Running ended = running.remove(access.id());
        if (ended == null) {
            return;
        }
        long now = System.currentTimeMillis();
        boolean notable = failure != null || access.done() >= NOTABLE_BYTES || now - access.started() >= NOTABLE_MILLIS;
        if (!notable) {
            return;
        }
        // Falls back to toString when the exception carries no message, so the history never shows
        // a null error.
        String error = failure == null ? "" : failure.getMessage() == null ? failure.toString() : failure.getMessage();
        // ArrayDeque is not thread-safe, so every read and write of history locks on it; newest
        // entries go first and the oldest beyond 60 are dropped.
        synchronized (history) {
            history.addFirst(snapshot(ended, now, error));
            while (history.size() > HISTORY) {
                history.removeLast();
            }
        }
        notice(access, failure, error, now);
    }

    /**
     * Meldet der anstoßenden Person fehlgeschlagene und lange Übertragungen als Hinweis, der die
     * Übertragungsansicht öffnet. Für {@code "system"} gibt es keine Hinweise.
     */
    private void notice(VfsAccess access, IOException failure, String error, long now) {
        Kernel owner = this.kernel;
        String user = access.user();
        if (owner == null || user == null || user.isBlank() || user.equals("system")) {
            return;
        }
        // Successes shorter than 15 seconds stay silent, while failures are reported regardless of
        // duration.
        if (failure == null && now - access.started() < NOTICE_MILLIS) {
            return;
        }
        String name = Vfs.name(access.path());
        Notifications.Draft draft = failure == null
            ? Notifications.notice("Übertragung fertig: " + name)
                .text(Format.size(access.done()) + " in " + Math.max(1, (now - access.started()) / 1000) + " s · "
                    + Vfs.parent(access.path()))
                .level("success").icon("swap-vert")
            : Notifications.notice("Übertragung fehlgeschlagen: " + name)
                .text(error).level("error").icon("swap-vert");
        Notifications.of(owner).post(user, draft.opens(NAME, ""));
    }

    // --- der Dienst: überwacht, bis er gestoppt wird ----------------------------

    @Override
    public void run(ProcessContext context) throws Exception {
        this.kernel = context.kernel();
        // The returned Runnable undoes the registration and is called in the finally block.
        Runnable remove = context.kernel().hooks().register(Vfs.ACCESS, NAME, 10, this);
        this.watching = true;
        context.log("Überwacht den Datenverkehr zu den Laufwerken (Einklinkpunkt " + Vfs.ACCESS.name() + ")");
        try {
            while (context.sleep(Duration.ofMillis(500))) {
                sample();
            }
        } finally {
            this.watching = false;
            remove.run();
            // In-flight accesses that end later find no entry and are left out of the history.
            running.clear();
        }
    }

    /** Aktualisiert das gleitende Tempo der laufenden Übertragungen. */
    void sample() {
        long now = System.currentTimeMillis();
        for (Running each : running.values()) {
            long elapsed = now - each.sampledAt;
            // Intervals shorter than 400 ms are skipped so a tiny time base cannot inflate the
            // rate.
            if (elapsed < 400) {
                continue;
            }
            long bytes = each.access.done();
            // Bytes per second: 600,000 bytes over 500 ms gives 1,200,000.
            long instant = (bytes - each.sampledBytes) * 1000 / elapsed;
            // A rate of 0 takes the instant value directly; otherwise the old rate weighs two
            // thirds, e.g. (900·2 + 1200) / 3 = 1000.
            each.rate = each.rate == 0 ? instant : (each.rate * 2 + instant) / 3;
            each.sampledBytes = bytes;
            each.sampledAt = now;
        }
    }

    // --- Lesen -------------------------------------------------------------------

    public boolean watching() {
        return watching;
    }

    public List<Transfer> active() {
        List<Transfer> result = new ArrayList<>();
        for (Running each : running.values()) {
            result.add(snapshot(each, 0L, ""));
        }
        // Oldest first, with the id breaking ties between accesses started in the same
        // millisecond.
        result.sort(Comparator.comparingLong(Transfer::started).thenComparingLong(Transfer::id));
        return result;
    }

    public List<Transfer> recent() {
        synchronized (history) {
            return new ArrayList<>(history);
        }
    }

    private static Transfer snapshot(Running each, long ended, String error) {
        VfsAccess access = each.access;
        // wurde mehr übertragen als angekündigt, gilt die Größe als unbekannt
        long total = access.total() >= 0L && access.done() > access.total() ? -1L : access.total();
        // Only active snapshots (ended 0) carry the rate; finished ones report 0.
        return new Transfer(access.id(), access.operation() == VfsAccess.Operation.WRITE, access.path(), access.mount(),
                access.requester(), access.note(), access.source(),
                total, access.done(), access.started(), ended, ended == 0L ? each.rate : 0L, error);
    }
}
