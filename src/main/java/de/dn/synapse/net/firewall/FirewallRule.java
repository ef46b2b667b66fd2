package de.dn.synapse.net.firewall;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * One rule of the synapse firewall. Rules are evaluated in {@code order}; the first rule that
 * matches a packet decides. A packet without a matching rule meets the default policy of its
 * direction ({@link Firewall#policy}).
 *
 * <p>The matcher terms:</p>
 * <ul>
 *   <li>{@code adapter} — a card name (eth0), a comma-separated list (eth0,eth1) or a wildcard at
 *       the end (eth*, syn*); the loopback adapter is not part of rules — it is always allowed.</li>
 *   <li>{@code remote} — a synapse address or pattern starting with {@code FE00}, an ip or
 *       prefix ({@code 192.168.178.0/24}, {@code fe80::/10}), {@code lan} (all local-network
 *       addresses), {@code anonym} (packets identified as anonymous), a comma-separated list, or
 *       {@code *} (everyone).</li>
 *   <li>{@code port} — a number or range ({@code 8080}, {@code 6100-6200}), a service name (resolved
 *       against the registered services' ports), a comma-separated list, or {@code *} (all ports).</li>
 *   <li>{@code protocol} — {@code any}, {@code tcp}, {@code udp}, {@code bus}, {@code echo},
 *       {@code dns}.</li>
 * </ul>
 *
 * <p>Registry: {@code system/net/firewall/rules/<id>/…}.</p>
 */
public record FirewallRule(String id, String name, boolean enabled, Direction direction, Action action,
        String adapter, String protocol, String remote, String port, boolean log, int order) {

    /**
     * Traffic arriving at this station or leaving it.
     */
    public enum Direction {
        /**
         * The labels are the German words used in log entries and describe().
         */
        IN("eingehend"), OUT("ausgehend");

        private final String label;

        Direction(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        public static Direction parse(String text) {
            // A null or unknown text throws; fromMap relies on this, and rules() then skips the
            // rule.
            String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
            return switch (t) {
                case "in", "ein", "eingehend", "incoming" -> IN;
                case "out", "aus", "ausgehend", "outgoing" -> OUT;
                default -> throw new IllegalArgumentException("Richtung in|out: " + text);
            };
        }
    }

    /**
     * What happens to a matching packet: passes ({@code allow}), vanishes silently ({@code drop})
     * or is refused ({@code reject}).
     */
    public enum Action {
        ALLOW("erlauben"), DROP("verwerfen"), REJECT("ablehnen");

        private final String label;

        Action(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        public static Action parse(String text) {
            // Several English and German synonyms are accepted; toMap always writes the plain
            // English name.
            String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
            return switch (t) {
                case "allow", "accept", "erlauben", "zulassen" -> ALLOW;
                case "drop", "deny", "verwerfen" -> DROP;
                case "reject", "ablehnen" -> REJECT;
                default -> throw new IllegalArgumentException("Aktion allow|drop|reject: " + text);
            };
        }
    }

    public FirewallRule {
        // The constructor normalizes the fields: blank terms become "*" and protocol becomes
        // lowercase any/tcp/…, so matching can compare exactly.
        name = name == null || name.isBlank() ? "Regel" : name.trim();
        adapter = blankToAny(adapter);
        protocol = protocol == null || protocol.isBlank() ? "any" : protocol.trim().toLowerCase(Locale.ROOT);
        remote = blankToAny(remote);
        port = blankToAny(port);
    }

    private static String blankToAny(String value) {
        // Surrounding whitespace is trimmed, so " eth0 " and "eth0" are the same term.
        return value == null || value.isBlank() ? "*" : value.trim();
    }

    public FirewallRule withEnabled(boolean value) {
        return new FirewallRule(id, name, value, direction, action, adapter, protocol, remote, port, log, order);
    }

    public FirewallRule withOrder(int value) {
        return new FirewallRule(id, name, enabled, direction, action, adapter, protocol, remote, port, log, value);
    }

    public FirewallRule withLog(boolean value) {
        return new FirewallRule(id, name, enabled, direction, action, adapter, protocol, remote, port, value, order);
    }

    public FirewallRule withId(String value) {
        return new FirewallRule(value, name, enabled, direction, action, adapter, protocol, remote, port, log, order);
    }

    /** The registry representation; booleans and the order keep their types, the rest is text. */
    Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("name", name);
        map.put("enabled", enabled);
        map.put("direction", direction.name().toLowerCase(Locale.ROOT));
        map.put("action", action.name().toLowerCase(Locale.ROOT));
        map.put("adapter", adapter);
        map.put("protocol", protocol);
        map.put("remote", remote);
        map.put("port", port);
        map.put("log", log);
        map.put("order", order);
        return map;
    }

    static FirewallRule fromMap(String id, Map<String, Object> map) {
        return new FirewallRule(id,
                string(map.get("name")),
                !Boolean.FALSE.equals(map.get("enabled")),
                Direction.parse(string(map.getOrDefault("direction", "in"))),
                Action.parse(string(map.getOrDefault("action", "drop"))),
                string(map.get("adapter")), string(map.get("protocol")),
                string(map.get("remote")), string(map.get("port")),
                Boolean.TRUE.equals(map.get("log")),
                map.get("order") instanceof Number number ? number.intValue() : 1000);
    }

    private static String string(Object value) {
        // Null becomes "", which the constructor then turns into the default for that field.
        return value == null ? "" : String.valueOf(value);
    }

    /**
     * A one-line human description ("eingehend erlauben · Karte eth* · tcp · Gegenstelle * ·
     * Port/Dienst desktop").
     */
    public String describe() {
        return direction.label() + " " + action.label() + " · Karte " + adapter + " · " + protocol
                + " · Gegenstelle " + remote + " · Port/Dienst " + port + (log ? " · Log" : "");
    }
}
