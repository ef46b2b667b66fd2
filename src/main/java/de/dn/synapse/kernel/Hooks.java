/*
 * Keeps named extension points and, per point name, a list of registered interceptors, so other
 * code can fetch the interceptors for a point and call them in order. Registering declares the
 * point, then rebuilds that point's list as an immutable copy sorted by order and returns an undo
 * action. Lookups read the current snapshot without locking. The listing methods serve inspection
 * and sort by name, then by order.
 */
package de.dn.synapse.kernel;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Hook system: named extension points to which interceptors are registered.
 *
 * <p>Hooks are n:m with priority ordering (lowest order runs first).
 */
public final class Hooks {

    public record Point<T>(String name, Class<T> type, String description) {
    }

    public record Registration(String point, String owner, int order) {
    }

    /**
     * Record equality covers owner, order and interceptor, and the undo action relies on it to
     * find its own entry.
     */
    private record Entry(String owner, int order, Object interceptor) {}

    private final Map<String, Point<?>> points = new ConcurrentHashMap<>();
    private final Map<String, List<Entry>> entries = new ConcurrentHashMap<>();

    /** Declares an extension point. Idempotent. */
    public void declare(Point<?> point) {
        points.putIfAbsent(point.name(), point);
    }

    /** Registers an interceptor; the returned Runnable undoes it. */
    public <T> Runnable register(Point<T> point, String owner, int order, T interceptor) {
        declare(point);
        // The cast throws ClassCastException for an interceptor of the wrong type, and a null or
        // blank owner is stored as "?".
        var entry = new Entry(owner == null || owner.isBlank() ? "?" : owner, order,
                point.type().cast(interceptor));
        entries.compute(point.name(), (name, existing) -> {
            var next = new ArrayList<Entry>(existing == null ? List.of() : existing);
            next.add(entry);
            // The sort is stable, so entries with equal order keep registration order: A(5), B(1),
            // C(5) end up as B, A, C.
            next.sort(Comparator.comparingInt(Entry::order));
            return List.copyOf(next);
        });
        // Undo removes one equal entry and leaves an empty list behind, which interceptors treats
        // as having none.
        return () -> entries.computeIfPresent(point.name(), (name, existing) -> {
            var next = new ArrayList<Entry>(existing);
            next.remove(entry);
            return List.copyOf(next);
        });
    }

    /** Interceptors in priority order (lowest first); empty if none. */
    public <T> List<T> interceptors(Point<T> point) {
        var registered = entries.get(point.name());
        if (registered == null || registered.isEmpty()) return List.of();
        var result = new ArrayList<T>(registered.size());
        for (var entry : registered) result.add(point.type().cast(entry.interceptor()));
        return result;
    }

    public List<Point<?>> points() {
        var result = new ArrayList<Point<?>>(points.values());
        result.sort(Comparator.comparing(Point::name));
        return result;
    }

    public List<Registration> registrations() {
        var result = new ArrayList<Registration>();
        entries.forEach((point, registered) -> registered.forEach(entry ->
                result.add(new Registration(point, entry.owner(), entry.order()))));
        result.sort(Comparator.comparing(Registration::point).thenComparingInt(Registration::order));
        return result;
    }
}
