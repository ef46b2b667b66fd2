package de.dn.synapse.module;

/** Einstieg eines Moduls (die Klasse aus {@code entry} der {@code module.json}). */
public interface SynapseModule {
    /** Modul starten. */
    void start(ModuleContext ctx) throws Exception;

    /** Modul anhalten. Standard: nichts zu tun. */
    default void stop() throws Exception { }
}
