package de.dn.synapse.update;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/// Erkennt, ob der Arbeitsplatz gerade ungenutzt ist.
///
/// Drei Quellen, drei Fristen: Eingaben zählen sofort, Medien bis zu
/// anderthalb Minuten nach der letzten Meldung, fremde Prüfer solange
/// sie einen Grund nennen. Der Zustand wird über [#reasons] abgefragt.
public final class IdleTracker {

    /**
     * Written by input threads and read by reasons(); volatile so each read sees the newest stamp.
     */
    private final LongSupplier clock;
    private volatile long lastInput;
    private final Map<String, Long> mediaUntil = new ConcurrentHashMap<>();
    private final List<Supplier<String>> busy = new CopyOnWriteArrayList<>();

    /// Wie lange eine Erweiterung nach der letzten Meldung noch als „spielt" zählt.
    static final long MEDIA_HOLD = 90_000L;

    public IdleTracker(LongSupplier clock) {
        this.clock = clock;
        // A new tracker counts as just used, so it reports recent input until idleAfter has
        // passed.
        this.lastInput = clock.getAsLong();
    }

    /// Jede Eingabe irgendeines Geräts.
    public void input() {
        lastInput = clock.getAsLong();
    }

    /// Meldung einer Medienerweiterung: tut sie es immer noch oder endlich nicht mehr.
    public void media(String browser, boolean playing) {
        // Each playing report pushes the deadline to now plus 90 s. There is one entry per
        // browser, and a later report overwrites it.
        if (playing) mediaUntil.put(browser, clock.getAsLong() + MEDIA_HOLD);
        else mediaUntil.remove(browser);
    }

    /// Ein fremder Prüfer; liefert er einen Text, gilt der Platz als belegt.
    /// Das zurückgegebene Runnable meldet ihn wieder ab.
    public Runnable busy(Supplier<String> check) {
        busy.add(check);
        // Only one occurrence is removed if the same check was registered twice.
        return () -> busy.remove(check);
    }

    public long lastInput() {
        return lastInput;
    }

    /// Gründe im Klartext, an denen die Installation scheitert. Leer heißt:
    /// es darf neu gestartet werden.
    public List<String> reasons(Duration idleAfter) {
        long now = clock.getAsLong();
        List<String> reasons = new ArrayList<>();

        // Restzeit bis zum Leerlauf, auf volle Minuten aufgerundet, mindestens eine.
        long quiet = now - lastInput;
        if (quiet < idleAfter.toMillis()) {
            // With idleAfter 5 min and 61 s of quiet, 239 000 ms remain: (239 000 + 59 999) / 60
            // 000 = 4 minutes.
            long minutes = Math.max(1, (idleAfter.toMillis() - quiet + 59_999) / 60_000);
            reasons.add("Eingaben vor Kurzem (noch " + minutes + " Min.)");
        }

        // Expired entries are dropped here. An entry whose deadline equals now still counts as
        // playing.
        mediaUntil.values().removeIf(until -> until < now);
        if (!mediaUntil.isEmpty()) {
            reasons.add("Medien werden abgespielt");
        }

        // The copy-on-write list lets a check unregister itself during this loop. Null or blank
        // answers mean not busy, and only RuntimeExceptions are swallowed.
        for (Supplier<String> check : busy) {
            try {
                String reason = check.get();
                if (reason != null && !reason.isBlank()) reasons.add(reason);
            } catch (RuntimeException ignored) {
                // Ein fremder Prüfer darf die Prüfung nicht umwerfen.
            }
        }
        return reasons;
    }

    public boolean idle(Duration idleAfter) {
        return reasons(idleAfter).isEmpty();
    }
}
