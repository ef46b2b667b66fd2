package de.dn.synapse.kernel;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * Bounded, append-only logbook of a process. Observable: listeners receive
 * each new entry as it is added.
 */
public final class ProcessLog {

    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private final int capacity;
    private final Deque<String> lines = new ArrayDeque<>();
    private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();

    public ProcessLog(int capacity) {
        this.capacity = capacity;
    }

    /** Appends an entry (timestamped) and notifies all listeners. */
    public void add(String line) {
        String stamped = LocalTime.now().format(TIME) + "  " + line;
        synchronized (lines) {
            lines.addLast(stamped);
            while (lines.size() > capacity) lines.removeFirst();
        }
        // Listeners are notified outside the lock, so a slow listener does not block add or lines.
        // With concurrent adds, listeners may see a different order than the stored one.
        for (Consumer<String> listener : listeners) listener.accept(stamped);
    }

    /** Oldest first. */
    public List<String> lines() {
        synchronized (lines) {
            // Returns a snapshot copy, so callers cannot see or cause later changes.
            return new ArrayList<>(lines);
        }
    }

    /** Registers a listener for new entries; the returned Runnable removes it. */
    public Runnable listen(Consumer<String> listener) {
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }
}
