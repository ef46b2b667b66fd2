package de.dn.synapse.net;

import java.util.List;
import java.util.Map;

/**
 * Status eines Synapse-Adapters.
 *
 * @param adapter     Adaptername
 * @param address     Synapse-Adresse
 * @param fingerprint Fingerabdruck der Identität
 * @param state       Zustand
 * @param startedAt   Startzeit
 * @param port        Synapse-Port
 * @param listening   hörende Endpunkte
 * @param uplinks     Uplinks
 * @param hops        Sprünge
 * @param relay       Relais-Dienst an
 * @param onionKeyId  ID des aktuellen Onion-Schlüssels
 * @param onionCreated Erstellung des Onion-Schlüssels
 * @param onionRotates Fälligkeit der nächsten Rotation
 * @param rekeySeconds Intervall der Neuverschlüsselung
 * @param counters    Zähler
 * @param links       offene Verbindungen
 * @param directory   bekannte Knoten
 * @param routes      Routen
 */
public record SynStatus(String adapter, String address, String fingerprint, String state, long startedAt,
                        int port, List<String> listening, List<String> uplinks, int hops, boolean relay,
                        String onionKeyId, long onionCreated, long onionRotates, int rekeySeconds,
                        Map<String, Long> counters, List<SynStatus.Link> links, List<SynStatus.Node> directory,
                        List<SynStatus.Route> routes) {

    /**
     * Eine offene Verbindung.
     *
     * @param address  Adresse der Gegenstelle
     * @param name     lesbarer Name der Gegenstelle
     * @param endpoint Endpunkt der Gegenstelle
     * @param outgoing {@code true}, wenn ausgehend aufgebaut
     * @param uplink   zugehöriger Uplink
     * @param since    Verbindungszeit
     * @param rttMillis Umlaufzeit in Millisekunden
     * @param bytesIn  empfangene Bytes
     * @param bytesOut gesendete Bytes
     * @param framesIn empfangene Frames
     * @param framesOut gesendete Frames
     * @param keyEpoch Schlüsselepoche
     * @param lastRekey Zeitpunkt der letzten Neuverschlüsselung
     * @param cipher   verwendete Chiffre
     */
    public record Link(String address, String name, String endpoint, boolean outgoing, String uplink,
                       long since, long rttMillis, long bytesIn, long bytesOut, long framesIn,
                       long framesOut, int keyEpoch, long lastRekey, String cipher) {
    }

    /**
     * Ein bekannter Knoten.
     *
     * @param address  Adresse
     * @param name     lesbarer Name des Knotens
     * @param endpoints Endpunkte des Knotens
     * @param links    Verbindungen des Knotens
     * @param distance Entfernung
     * @param relay    der Knoten ist Relais
     * @param onionValidUntil Gültigkeit des Onion-Schlüssels
     * @param ageMillis Alter des Eintrags
     * @param version  Version
     */
    public record Node(String address, String name, List<String> endpoints, List<String> links,
                       int distance, boolean relay, long onionValidUntil, long ageMillis, String version) {
    }

    /**
     * Eine Route.
     *
     * @param target   Routenziel
     * @param nextHop  nächster Sprung
     * @param distance Distanz in Sprüngen
     */
    public record Route(String target, String nextHop, int distance) {
    }

    /**
     * Einzelner Zähler.
     *
     * @param key Schlüssel
     * @return  der Zählerwert, {@code 0} wenn unbekannt
     */
    public long counter(String key) {
        // Unlike NetAdapter, this record neither copies counters nor replaces a null map, so
        // counters must not be null when this is called. A missing key yields 0.
        return counters.getOrDefault(key, 0L);
    }
}
