package de.dn.synapse.net;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Informationen über einen Knoten.
 *
 * @param id       Adresse des Knotens
 * @param name     lesbarer Name
 * @param addresses
 *                 Adressen, unter denen der Knoten zu erreichen ist
 * @param services Dienste, die der Knoten anbietet
 * @param version  Version des Knotens
 * @param hops     Entfernung in Sprüngen
 * @param ageMillis
 *                 Alter des Eintrags
 */
public record NodeInfo(String id, String name, List<String> addresses, List<String> services,
                       String version, int hops, long ageMillis) {

    /**
     * Null lists become empty and others are copied unmodifiable. copyOf rejects null elements.
     */
    public NodeInfo {
        addresses = addresses == null ? List.of() : List.copyOf(addresses);
        services = services == null ? List.of() : List.copyOf(services);
    }

    /** Kopie mit anderen Hops und anderem Alter. */
    public NodeInfo withHops(int newHops, long newAge) {
        // Only hops and age change; every other field is carried over unchanged.
        return new NodeInfo(id, name, addresses, services, version, newHops, newAge);
    }

    /** Map-Form für den Austausch. */
    public Map<String, Object> toMap() {
        // Insertion order keeps a fixed key order in the exchanged form. The key "age" must stay
        // in step with fromMap.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("name", name);
        // Mutable copies are handed out so the record's own lists are never exposed.
        map.put("addresses", new ArrayList<>(addresses));
        map.put("services", new ArrayList<>(services));
        map.put("version", version);
        map.put("hops", hops);
        map.put("age", ageMillis);
        return map;
    }

    /**
     * Liest die Map-Form zurück.
     *
     * @param map Map-Form
     * @return  die Knoteninformation
     */
    public static NodeInfo fromMap(Map<?, ?> map) {
        // A missing id or name becomes the text "null" through String.valueOf. A missing version
        // becomes "". Hops and age are read only from Number values, so anything else, such as the
        // text "3", gives 0.
        return new NodeInfo(
                String.valueOf(map.get("id")),
                String.valueOf(map.get("name")),
                strings(map.get("addresses")),
                strings(map.get("services")),
                map.get("version") == null ? "" : String.valueOf(map.get("version")),
                map.get("hops") instanceof Number number ? number.intValue() : 0,
                map.get("age") instanceof Number number ? number.longValue() : 0);
    }

    /**
     * A value that is not a List yields an empty list. Each element goes through String.valueOf,
     * so a null element becomes "null".
     */
    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List<?> list) {
            for (Object entry : list) {
                result.add(String.valueOf(entry));
            }
        }
        return result;
    }
}
