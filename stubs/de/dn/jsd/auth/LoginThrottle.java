/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.auth;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * Slows down guessing: after a few failed log-ins under one name, or from one address, each further
 * try has to wait, twice as long after every failure (5 s, 10 s, 20 s … at most 5 minutes). A success
 * clears the count; an hour without failures forgets it.
 */
public final class LoginThrottle {

    /** The throttle every log-in form of the process shares. */
    public static final LoginThrottle SHARED = new LoginThrottle();

    /** Failures that cost nothing, per name and per address (several accounts may share one). */
    private static final int FREE_PER_NAME = 3;
    private static final int FREE_PER_ADDRESS = 10;
    private static final long MAX_WAIT = TimeUnit.MINUTES.toNanos(5);
    private static final long FORGET = TimeUnit.HOURS.toNanos(1);

    private record Failures(int count, long last) {
    }

    private final Map<String, Failures> names = new ConcurrentHashMap<>();
    private final Map<String, Failures> addresses = new ConcurrentHashMap<>();

    private LoginThrottle() {
    }

    /** Seconds until the name may try again, 0 when it may now. */
    public long secondsToWait(String name) {
        return wait(names, key(name), FREE_PER_NAME);
    }

    /** Seconds until the name may try again from this address (either may be throttled). */
    public long secondsToWait(String name, String address) {
        return Math.max(secondsToWait(name), wait(addresses, key(address), FREE_PER_ADDRESS));
    }

    public void failed(String name) {
        count(names, key(name));
    }

    public void failed(String name, String address) {
        failed(name);
        count(addresses, key(address));
    }

    public void succeeded(String name) {
        names.remove(key(name));
    }

    public void succeeded(String name, String address) {
        succeeded(name);
        addresses.remove(key(address));
    }

    private static String key(String value) {
        return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    }

    private static void count(Map<String, Failures> map, String key) {
        long now = System.nanoTime();
        map.compute(key, (k, old) -> old == null || now - old.last() > FORGET
                ? new Failures(1, now) : new Failures(old.count() + 1, now));
    }

    private static long wait(Map<String, Failures> map, String key, int free) {
        Failures failures = map.get(key);
        if (failures == null || failures.count() < free) return 0;
        long now = System.nanoTime();
        if (now - failures.last() > FORGET) {
            map.remove(key, failures);
            return 0;
        }
        int doublings = Math.min(failures.count() - free, 10);
        long wait = Math.min(MAX_WAIT, TimeUnit.SECONDS.toNanos(5) << doublings);
        long left = failures.last() + wait - now;
        return left <= 0 ? 0 : TimeUnit.NANOSECONDS.toSeconds(left + TimeUnit.SECONDS.toNanos(1) - 1);
    }
}
