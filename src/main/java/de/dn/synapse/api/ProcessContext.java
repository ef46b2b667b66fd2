/*
 * Defines what a running program can reach: its process identity, output, the registry, the
 * message bus and the kernel, plus waiting that reacts to a stop. Configuration lookup needs only
 * two abstract members, because the default config method builds its path from configPath and the
 * key. sleep and awaitStop let a program wait without missing a stop request.
 */
package de.dn.synapse.api;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.MessageBus;
import de.dn.synapse.kernel.Registry;

import java.time.Duration;

/**
 * Schnittstelle, über die ein Programm mit dem Kernel interagiert.
 */
public interface ProcessContext {

    /** PID dieses Prozesses. */
    int pid();

    /** Name des Prozesses. */
    String name();

    /** Ausgabe. */
    void log(String message);

    /** Zugriff auf die Registry. */
    Registry registry();

    /** Registry-Pfad der Konfiguration dieses Programms. */
    String configPath();

    /** Konfigurationswert mit Standard. */
    default String config(String key, String fallback) {
        // Example: configPath "apps/x" and key "port" read the registry path "apps/x/port", and
        // the fallback is passed to getString unchanged.
        return registry().getString(configPath() + "/" + key, fallback);
    }

    /** Zugriff auf den Nachrichtenbus. */
    MessageBus bus();

    /** Zugriff auf den Kernel. */
    Kernel kernel();

    /** true, solange dieser Prozess läuft. */
    boolean running();

    /** Blockiert, bis der Prozess gestoppt oder beendet wurde. */
    void awaitStop() throws InterruptedException;

    /** Schläft; liefert false, wenn der Prozess dabei gestoppt wurde. */
    boolean sleep(java.time.Duration timeout) throws InterruptedException;

    /** Registriert Aufräumcode für Beendigung oder Abbruch. */
    void onExit(Runnable task);
}
