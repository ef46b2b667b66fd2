package de.dn.synapse.net;

import java.util.List;

/**
 * Eine Netzwerkkarte des Hosts.
 *
 * @param name        Geräteschlüssel
 * @param displayName Anzeigename
 * @param mac         Hardwareadresse
 * @param ips         IP-Adressen
 * @param up          Karte aktiv
 * @param loopback    Loopback-Gerät
 * @param virtual     virtuelle Karte
 * @param mtu         die vom Host gemeldete MTU
 */
public record HostInterface(String name, String displayName, String mac, List<String> ips,
                            boolean up, boolean loopback, boolean virtual, int mtu) {

    public HostInterface {
        // A null list becomes empty; any other list is copied unmodifiable, and List.copyOf throws
        // on null elements.
        ips = ips == null ? List.of() : List.copyOf(ips);
    }
}
