/*
 * Static test checks that report failure by throwing AssertionError with a message showing the
 * expected and actual values. fails reverses this: it runs an Action and returns what it threw.
 */
package de.dn.synapse.api.testing;

import java.util.Collection;
import java.util.Objects;

/** Die wenigen Prüfungen, die ein Test braucht – ohne Fremdabhängigkeit. */
public final class Check {

    /**
     * Private constructor: the class is only a holder for static checks.
     */
    private Check() {
    }

    public static void that(boolean condition, String message) {
        if (!condition) {
            throw new AssertionError(message);
        }
    }

    public static void equal(Object expected, Object actual) {
        equal(expected, actual, "");
    }

    /**
     * Objects.equals makes two nulls equal. A non-empty context is put in front, so equal(3, 4,
     * "Anzahl") reports "Anzahl: erwartet <3>, war <4>".
     */
    public static void equal(Object expected, Object actual, String context) {
        if (!Objects.equals(expected, actual)) {
            throw new AssertionError((context.isEmpty() ? "" : context + ": ")
                    + "erwartet <" + expected + ">, war <" + actual + ">");
        }
    }

    public static void contains(String text, String part) {
        // A null text or null part counts as missing and fails.
        if (text == null || part == null || !text.contains(part)) {
            throw new AssertionError("„" + part + "“ fehlt in <" + text + ">");
        }
    }

    public static void notContains(String text, String part) {
        // The opposite of contains for nulls: a null text or part passes.
        if (text != null && part != null && text.contains(part)) {
            throw new AssertionError("„" + part + "“ sollte nicht vorkommen in <" + text + ">");
        }
    }

    public static void contains(Collection<?> items, Object item) {
        // A null collection fails; the item itself may be null and is matched by the collection's
        // own contains.
        if (items == null || !items.contains(item)) {
            throw new AssertionError("<" + item + "> fehlt in " + items);
        }
    }

    public static void notNull(Object value, String name) {
        if (value == null) {
            throw new AssertionError(name + " ist null");
        }
    }

    /** Führt den Schritt aus und verlangt, dass er scheitert; liefert den Fehler. */
    public static Throwable fails(Action action) {
        // Both Exception and AssertionError count as the expected failure, so a failing Check
        // inside the action satisfies fails; other Errors propagate. The final throw sits outside
        // the try, so its own catch cannot swallow it.
        try {
            action.run();
        } catch (Exception | AssertionError e) {
            return e;
        }
        throw new AssertionError("erwartet, dass es scheitert – lief aber durch");
    }

    public static void fail(String message) {
        throw new AssertionError(message);
    }

    /**
     * Like Runnable, but run may throw checked exceptions, which fails catches and returns.
     */
    @FunctionalInterface
    public interface Action {
        void run() throws Exception;
    }
}
