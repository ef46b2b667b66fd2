package de.dn.synapse.net;

/**
 * Ein Zone-Eintrag: Name, Synapse-Adresse und Besitzer.
 *
 * @param name   Name
 * @param target Synapse-Adresse ({@code FE00:XXXX:XXXX:XXXX}) oder leer
 *               (reserviert)
 * @param owner  Besitzer des Eintrags
 * @param serial Seriennummer
 * @param updated Zeitstempel der letzten Änderung
 */
public record DnsEntry(String name, String target, String owner, long serial, long updated) {

    /** Reservierte Namen haben ein leeres Ziel. */
    public boolean reserved() {
        // A null target counts as reserved as well as an empty one, so both forms mean "name held,
        // no address".
        return target == null || target.isEmpty();
    }
}
