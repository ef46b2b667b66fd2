package de.dn.synapse.net;

/**
 * Ein bekannter Knoten samt Entfernung.
 *
 * @param info    Informationen über den Knoten
 * @param directAddress
 *                Ziel, über das der Knoten direkt erreichbar ist
 *                ({@code null} = nicht direkt)
 * @param via     nächster Sprung
 * @param hops    Entfernung in Sprüngen
 * @param lastSeen letzter Nachweis in {@link System#currentTimeMillis()}
 * @param source  Herkunft des Eintrags
 */
public record Peer(NodeInfo info, String directAddress, String via, int hops, long lastSeen, String source) {

    /**
     * Adresse des Knotens.
     *
     * @return die Adresse des Knotens
     */
    public String id() {
        // Delegates to info, which must not be null.
        return info.id();
    }

    /**
     * Lesbarer Name des Knotens.
     *
     * @return lesbarer Name des Knotens
     */
    public String name() {
        return info.name();
    }

    /** Direkte Verbindung möglich? */
    public boolean direct() {
        // A peer is direct exactly when a direct address is set. via is not consulted.
        return directAddress != null;
    }

    /** Zeit seit dem letzten Nachweis in Millisekunden. */
    public long ageMillis() {
        // Measured against the wall clock, so a lastSeen in the future gives a negative age.
        return System.currentTimeMillis() - lastSeen;
    }
}
