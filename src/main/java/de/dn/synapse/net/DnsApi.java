package de.dn.synapse.net;

import java.util.List;
import java.util.Optional;

/**
 * Vertrag des Synapse-DNS: Namen zu Synapse-Adressen, verwaltet von einer
 * Autorität.
 */
public interface DnsApi {

    /** Läuft der DNS-Dienst? */
    boolean isRunning();

    /** Status für UI und Dienstsonde. */
    Status status();

    /** Löst einen Namen zu einer Synapse-Adresse auf. */
    Optional<String> resolve(String name);

    /** Alle Einträge der lokalen Zone. */
    List<DnsEntry> entries();

    /** Die konfigurierte Autorität. */
    String authority();

    /** Setzt die Autorität. */
    void authority(String address);

    /** Kandidaten für die Autorität. */
    List<String> authorityCandidates();

    /**
     * Registriert einen Namen. Ohne Ziel wird der Name nur reserviert.
     */
    DnsEntry register(String name, String target, String owner) throws Exception;

    /** Löscht einen Eintrag des angegebenen Besitzers. */
    void delete(String name, String owner) throws Exception;

    /** Beobachter für Änderungen der Zone. */
    Runnable onChange(Runnable listener);

    /**
     * DNS-Status.
     *
     * @param running          der Server läuft
     * @param authority        die Autorität
     * @param serial           Seriennummer der lokalen Zone
     * @param records          Anzahl der Einträge
     * @param authorityRunning die Autorität läuft
     * @param authorityAddress Adresse der Autorität
     * @param lastSync         Zeitpunkt des letzten Syncs
     */
    record Status(boolean running, String authority, long serial, int records,
                  boolean authorityRunning, String authorityAddress, long lastSync) {
    }
}
