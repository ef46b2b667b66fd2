package de.dn.synapse.net;

import java.util.List;
import java.util.Map;

/**
 * Ein Netzwerkadapter mit seinem Treiber, Zustand, Zählern und Einstellungen.
 *
 * @param name        Adaptername
 * @param driver      Treiberschlüssel
 * @param enabled     der Adapter ist eingeschaltet
 * @param state       Zustand, {@code "up"} wenn er läuft
 * @param description menschenlesbare Beschreibung
 * @param hostInterface Karte des Hosts
 * @param mac         Hardwareadresse
 * @param ips         IP-Adressen
 * @param mtu         MTU
 * @param address     Synapse-Adresse
 * @param uplinks     Einwahlen
 * @param port        Synapse-Port
 * @param counters    Zähler dieses Adapters
 * @param settings    Einstellungen des Treibers
 */
public record NetAdapter(String name, String driver, boolean enabled, String state, String description,
                         String hostInterface, String mac, List<String> ips, int mtu,
                         String address, List<String> uplinks, int port,
                         Map<String, Long> counters, Map<String, Object> settings) {

    /**
     * Null lists and maps become empty and the rest are copied unmodifiable; copyOf throws on null
     * elements, keys or values. After this, no collection field is null.
     */
    public NetAdapter {
        ips = ips == null ? List.of() : List.copyOf(ips);
        uplinks = uplinks == null ? List.of() : List.copyOf(uplinks);
        counters = counters == null ? Map.of() : Map.copyOf(counters);
        settings = settings == null ? Map.of() : Map.copyOf(settings);
    }

    /** Der Adapter läuft. */
    public boolean up() {
        // Comparing from the literal side makes a null state read as not running.
        return "up".equals(state);
    }

    /** Ist es ein Synapse-Adapter? */
    public boolean synapse() {
        return NetworkApi.SYNAPSE.equals(driver);
    }

    /** Ist es ein Ethernet-Adapter? */
    public boolean ethernet() {
        return NetworkApi.ETHERNET.equals(driver);
    }

    /** Einzelner Zähler, {@code 0} wenn unbekannt. */
    public long counter(String key) {
        // counters is never null after construction, so an unknown key simply yields 0.
        return counters.getOrDefault(key, 0L);
    }

    /** Anzeigename des Treibers. */
    public String driverLabel() {
        // A String switch needs a non-null driver.
        return switch (driver) {
            case NetworkApi.SYNAPSE -> "Synapse-Net";
            case NetworkApi.ETHERNET -> "Ethernet";
            case NetworkApi.LOOPBACK -> "Loopback";
            // Unknown drivers are shown by their raw key.
            default -> driver;
        };
    }
}
