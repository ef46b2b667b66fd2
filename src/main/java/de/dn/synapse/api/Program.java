/*
 * Contract for code run on the server: run holds all of the program's logic and gets its
 * ProcessContext, while stop is an optional hook that does nothing unless it is overridden.
 */
package de.dn.synapse.api;

/**
 * Schnittstelle für Programme, die auf dem Server ausgeführt werden.
 *
 * <p>
 * Ein {@code Program} implementiert nur seine eigene Logik. Mit dem restlichen
 * Server kommuniziert es über den {@link ProcessContext}.
 * </p>
 */
public interface Program {

    /**
     * Hauptlogik des Programms.
     */
    void run(ProcessContext ctx) throws Exception;

    default void stop(ProcessContext ctx) {
        // Standard: kein Aufräumen notwendig.
    }
}
