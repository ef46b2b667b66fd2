package de.dn.synapse.kernel;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * A message on the bus — also between nodes. The body is deliberately a
 * plain map.
 *
 * <p>Addressing: {@code from}/{@code to} are {@code node/endpoint} references,
 * e.g. {@code desktop/audio}. {@code topic} names the action.
 */
public record Message(String id, String from, String to, String topic, Map<String, Object> body) {

    public Message {
        // A null body becomes an empty immutable map, so body.get never needs a null check.
        body = body == null ? Map.of() : body;
    }

    public static Message of(String from, String to, String topic, Map<String, Object> body) {
        return new Message(UUID.randomUUID().toString(), from, to, topic, body);
    }

    public String string(String key, String fallback) {
        Object value = body.get(key);
        return value == null ? fallback : String.valueOf(value);
    }

    /** Map form of a message. */
    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("from", from);
        map.put("to", to);
        map.put("topic", topic);
        // The body map is put by reference, not copied.
        map.put("body", body);
        return map;
    }

    @SuppressWarnings("unchecked")
    public static Message fromMap(Map<String, Object> map) {
        // A missing key becomes the string "null", not null. A body that is not a map becomes
        // empty. Key and value types are not checked.
        Object body = map.get("body");
        return new Message(
                String.valueOf(map.get("id")),
                String.valueOf(map.get("from")),
                String.valueOf(map.get("to")),
                String.valueOf(map.get("topic")),
                body instanceof Map<?, ?> b ? (Map<String, Object>) b : Map.of());
    }

    /** "desktop/audio" → "desktop"; null without a node part. */
    public static String nodeOf(String address) {
        // Splits at the first slash: "a/b/c" gives node "a" and endpoint "b/c".
        int slash = address.indexOf('/');
        return slash < 0 ? null : address.substring(0, slash);
    }

    /** "desktop/audio" → "audio"; the whole string without a node part. */
    public static String endpointOf(String address) {
        int slash = address.indexOf('/');
        return slash < 0 ? address : address.substring(slash + 1);
    }
}
