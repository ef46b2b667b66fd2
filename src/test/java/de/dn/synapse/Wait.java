/*
 * Polls a condition every 50 ms until it holds, and fails the test with an AssertionError once 30
 * seconds have passed on the monotonic nanoTime clock. The failure message is built only when it
 * is needed. forPort and listening use this loop to wait until a TCP listener answers on loopback.
 */
package de.dn.synapse;

import java.io.IOException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

/** The tests' wait for what happens on other threads, processes and peers: up to 30 s, then the test fails. */
public final class Wait {

    private Wait() {
    }

    /** Returns once the condition holds; fails with {@code failure} if it does not within 30 s. */
    public static void until(BooleanSupplier condition, Supplier<String> failure) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
        while (!condition.getAsBoolean()) {
            // The clock is read only after the condition has failed, so a condition that already
            // holds returns at once, and one last check is made before the timeout throws.
            if (System.nanoTime() > end) {
                throw new AssertionError(failure.get());
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                // Sets the interrupt flag again before failing, because catching
                // InterruptedException clears it and callers higher up would otherwise lose the
                // interrupt.
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted while waiting: " + failure.get());
            }
        }
    }

    /** Returns once something listens on the loopback port. */
    public static void forPort(int port) {
        until(() -> listening(port), () -> "nothing listens on port " + port);
    }

    public static boolean listening(int port) {
        // A connection that is accepted and closed at once counts as listening, and any
        // IOException such as a refused connection counts as not listening.
        try (Socket ignored = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
