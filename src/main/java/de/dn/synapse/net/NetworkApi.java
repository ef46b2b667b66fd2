package de.dn.synapse.net;

import de.dn.synapse.kernel.Message;

import java.security.GeneralSecurityException;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Vertrag des Synapse-Net-Dienstes: Adapter, Peers, Sperrungen und Versand.
 */
public interface NetworkApi {

    // ── Transport ───────────────────────────────────────────────────────

    /** Vorgabe-Port für Synapse-Net. */
    int DEFAULT_PORT = 8471;

    /** Vorgabe-Port für die Knotensuche. */
    int DEFAULT_DISCOVERY_PORT = 8472;

    /** Adaptertreiber: Ethernet. */
    String ETHERNET = "ethernet";

    /** Adaptertreiber: Synapse-Net. */
    String SYNAPSE = "synapse";

    /** Adaptertreiber: Loopback. */
    String LOOPBACK = "loopback";

    /**
     * Kurze Anzeigeform einer Adresse: Synapse-Adressen ohne das {@code FE00:}-
     * Präfix, alles andere auf höchstens 8 Zeichen gekürzt.
     *
     * @param address Adresse, {@code null} wird {@code ""}
     */
    static String shortId(String address) {
        // Null is shown as an empty string rather than failing.
        if (address == null) {
            return "";
        }
        // isValid trims and ignores case, so a lowercase address passes and keeps its case here;
        // nothing is normalised.
        if (SynAddress.isValid(address)) {
            // Skips the five characters "FE00:". For example, "FE00:1A2B:3C4D:5E6F" becomes
            // "1A2B:3C4D:5E6F".
            return address.substring(5);
        }
        return address.substring(0, Math.min(8, address.length()));
    }

    /** Läuft der Netzwerkdienst? */
    boolean isRunning();

    /** Port des Dienstes. */
    int port();

    /** Informationen über diesen Knoten. */
    NodeInfo self();

    /** Ein Arbeitszyklus; der Dienst ruft ihn im konfigurierten Takt auf. */
    void tick();

    /** Bekannte Peers. */
    List<Peer> peers();

    /** Ein Peer über Adresse oder Name. */
    Optional<Peer> peer(String target);

    /** Verbindet zu einem Endpunkt. */
    Optional<String> connect(String endpoint);

    /** Beobachter auf Änderungen. */
    Runnable onChange(Runnable listener);

    // ── Erreichbarkeit ──────────────────────────────────────────────────

    /**
     * Echo zum Knoten.
     *
     * @param address  Adresse des Knotens
     * @param timeout  Empfangsfrist
     * @throws Exception wenn das Echo scheitert
     */
    long ping(String address, Duration timeout) throws Exception;

    // ── Adapter ─────────────────────────────────────────────────────────

    /** Alle Adapter. */
    List<NetAdapter> adapters();

    /** Ein Adapter über Name oder Adresse. */
    Optional<NetAdapter> adapter(String nameOrAddress);

    /** Die Netzwerkkarten des Hosts. */
    List<HostInterface> hostInterfaces();

    // ── Einstellungen ───────────────────────────────────────────────────

    /**
     * Neuen Adapter erzeugen.
     *
     * @param driver   Treiberschlüssel
     * @param settings Einstellungen des Treibers
     */
    String addAdapter(String driver, Map<String, Object> settings);

    /** Löscht einen Adapter. */
    void removeAdapter(String adapter);

    /** Schaltet einen Adapter an oder ab. */
    void enableAdapter(String adapter, boolean enabled);

    /** Setzt eine Einstellung dieses Adapters. */
    void configure(String adapter, String key, Object value);

    /** Status eines Synapse-Adapters. */
    Optional<SynStatus> synStatus(String adapter);

    // ── Sperrungen ──────────────────────────────────────────────────────

    /** Sperrt eine Adresse. */
    void block(String address, String reason);

    /** Hebt eine Sperrung auf. */
    void unblock(String address);

    /** Ist diese Adresse gesperrt? */
    boolean blocked(String address);

    // ── Versand ─────────────────────────────────────────────────────────

    /**
     * Schickt eine Anfrage durchs Netzwerk und liefert die Antwort.
     *
     * @param address Zieladresse
     * @param to      Dienstadresse
     * @param request Anfrage
     * @param timeout Empfangsfrist
     * @return die Antwort
     * @throws Exception wenn der Versand scheitert
     */
    Map<String, Object> send(String address, String to, Message request,
                             Duration timeout) throws Exception;

    // ── Identität ────────────────────────────────────────────────────────

    /** Öffentlicher Identitätsschlüssel eines Adapters. */
    byte[] identityKey(String adapter);

    /** Signatur über {@code data}. */
    byte[] sign(String adapter, byte[] data) throws GeneralSecurityException;
}
