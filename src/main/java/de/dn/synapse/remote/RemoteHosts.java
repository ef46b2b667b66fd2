package de.dn.synapse.remote;

import de.dn.jsd.widgets.Select;
import de.dn.synapse.kernel.Registry;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Die gemerkten Rechner eines Verbindungstyps ({@code kind}): abgelegt in der {@link Registry} unter
 * {@code <kind>/hosts}, dazu die bekannten Rechnerschlüssel unter {@code <kind>/knownHosts}.
 */
public final class RemoteHosts {

    private final Registry registry;
    private final String kind;
    private final int defaultPort;

    /**
     * Read through list(), user and extra are never null: missing values come back as "", and
     * remember() stores "" for null.
     */
    public record Entry(String key, String host, int port, String user, String extra) {

        /** {@code user@host:port} — was in der Auswahlliste steht. */
        public String label() {
            return (user.isEmpty() ? "" : user + "@") + host + ":" + port;
        }
    }

    public RemoteHosts(Registry registry, String kind, int defaultPort) {
        this.registry = registry;
        this.kind = kind;
        this.defaultPort = defaultPort;
    }

    /** Alle gemerkten Rechner dieses Typs. */
    public List<Entry> list() {
        List<Entry> result = new ArrayList<>();
        for (String key : registry.folders(this.kind + "/hosts")) {
            String base = this.kind + "/hosts/" + key + "/";
            String host = registry.getString(base + "host", "");
            if (host.isEmpty()) {
                continue; // ein Eintrag ohne Rechner ist keine Verbindung
            }
            result.add(new Entry(key,
                    host,
                    registry.getInt(base + "port", this.defaultPort),
                    registry.getString(base + "user", ""),
                    registry.getString(base + "extra", "")
            ));
        }
        return result;
    }

    /**
     * Re-reads the registry on every call. An unknown key and an entry without a host both give an
     * empty result.
     */
    public Optional<Entry> find(String key) {
        return list().stream().filter(h -> h.key().equals(key)).findFirst();
    }

    /** Einträge für ein {@link Select} — der erste wählt bewusst keinen Rechner. */
    public Select.Entry[] entries(String emptyText) {
        List<Select.Entry> result = new ArrayList<>();
        // The empty key means "no host". key() never yields "", because it always contains "-"
        // plus the port.
        result.add(new Select.Entry("", emptyText));
        for (Entry host : list()) {
            result.add(new Select.Entry(host.key(), host.label()));
        }
        return result.toArray(Select.Entry[]::new);
    }

    /** Merkt eine Verbindung unter einem aus Rechner, Port und Nutzer gebildeten Schlüssel. */
    public void remember(String host, int port, String user, String extra) {
        // Calling this again with the same host, port and user overwrites the same entry rather
        // than adding a second one.
        String base = this.kind + "/hosts/" + key(host, port, user) + "/";
        this.registry.put(base + "host", host);
        this.registry.put(base + "port", port);
        this.registry.put(base + "user", user == null ? "" : user);
        this.registry.put(base + "extra", extra == null ? "" : extra);
    }

    public void forget(String key) {
        this.registry.delete(this.kind + "/hosts/" + key);
    }

    /**
     * Prüft den Schlüssel eines Rechners gegen das Gemerkte: was neu ist, wird gemerkt (Trust On First Use), und eine Veränderung schlägt an statt still durchzulassen.
     *
     * @param hostAndPort der Rechner, wie er angegeben wurde — bloß fürs Gemerkte, nicht für die Verbindung selbst
     * @param echo        wohin der Hinweis auf einen neu gemerkten Schlüssel oder die Warnung vor einem geänderten geht
     * @return {@code true}, wenn weitermachen erlaubt ist; ein geänderter Schlüssel sagt das glatte Nein
     */
    public boolean checkHostKey(String hostAndPort, String fingerprint, Consumer<String> echo) {
        // The lookup goes through sanitise(), so "Pi.local:5900" is stored under "pi_local_5900".
        String path = this.kind + "/knownHosts/" + sanitise(hostAndPort);
        String known = this.registry.getString(path, "");
        if (known.isEmpty()) {
            this.registry.put(path, fingerprint);
            echo.accept("Neuer Rechner " + hostAndPort + ", Schlüssel gemerkt: " + fingerprint);
            return true;
        }
        if (known.equals(fingerprint)) {
            return true;
        }
        // Kein Autoupdate: der gemerkte Schlüssel bleibt stehen.
        echo.accept("WARNUNG: " + hostAndPort + " zeigt einen anderen Schlüssel (" + fingerprint
                + ") als beim ersten Mal (" + known + ").");
        return false;
    }

    /** Der Schlüssel eines Rechners unter {@code <kind>/hosts}. */
    public static String key(String host, int port, String user) {
        // For user "Bob", host "Pi.local" and port 5900 this gives "bob-at-pi_local-5900". Without
        // a user it gives "pi_local-5900".
        return sanitise((user == null || user.isEmpty() ? "" : user + "-at-") + host + "-" + port);
    }

    private static String sanitise(String key) {
        // ROOT keeps lower-casing independent of the default locale. Every character outside a-z,
        // 0-9 and "-" becomes "_", so a "/" in the input cannot open a nested registry path.
        return key.toLowerCase(java.util.Locale.ROOT).replaceAll("[^a-z0-9-]", "_");
    }
}
