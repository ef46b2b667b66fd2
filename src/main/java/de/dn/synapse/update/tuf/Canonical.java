package de.dn.synapse.update.tuf;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Kanonisches JSON für die Signaturen: Schlüssel sortiert, kein Leerraum, ganze Zahlen ohne
 * Nachkommastellen gleich welchen Typs. So entstehen vor dem Schreiben und nach
 * {@code Json.parseObject} dieselben Bytes.
 */
final class Canonical {

    private Canonical() {
    }

    /** Die UTF-8-Bytes der kanonischen Form. */
    static byte[] bytes(Map<String, Object> value) {
        StringBuilder out = new StringBuilder();
        write(out, value);
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void write(StringBuilder out, Object value) {
        if (value == null) {
            out.append("null");
        } else if (value instanceof Boolean) {
            out.append(value);
        } else if (value instanceof Number number) {
            number(out, number);
        } else if (value instanceof Map<?, ?> map) {
            // Sortiert nach den Schlüsseln als Text; die Reihenfolge im Speicher zählt nicht.
            Map<String, Object> sorted = new TreeMap<>();
            map.forEach((key, item) -> sorted.put(String.valueOf(key), item));
            out.append('{');
            boolean first = true;
            for (Map.Entry<String, Object> entry : sorted.entrySet()) {
                if (!first) out.append(',');
                first = false;
                string(out, entry.getKey());
                out.append(':');
                write(out, entry.getValue());
            }
            out.append('}');
        } else if (value instanceof Iterable<?> items) {
            out.append('[');
            boolean first = true;
            for (Object item : items) {
                if (!first) out.append(',');
                first = false;
                write(out, item);
            }
            out.append(']');
        } else if (value.getClass().isArray()) {
            out.append('[');
            for (int i = 0; i < Array.getLength(value); i++) {
                if (i > 0) out.append(',');
                write(out, Array.get(value, i));
            }
            out.append(']');
        } else if (value instanceof Enum<?> e) {
            string(out, e.name());
        } else {
            string(out, value.toString());
        }
    }

    /** 3, 3L, 3.0 und BigInteger 3 ergeben alle {@code 3}; Brüche ihre kürzeste Dezimalform. */
    private static void number(StringBuilder out, Number number) {
        if (number instanceof Double || number instanceof Float) {
            double d = number.doubleValue();
            if (Double.isNaN(d) || Double.isInfinite(d)) {
                out.append("null");
                return;
            }
            out.append(new BigDecimal(Double.toString(d)).stripTrailingZeros().toPlainString());
        } else if (number instanceof BigDecimal decimal) {
            out.append(decimal.stripTrailingZeros().toPlainString());
        } else if (number instanceof BigInteger) {
            out.append(number);
        } else {
            out.append(number.longValue());
        }
    }

    /** Nur {@code "} und {@code \} sowie Steuerzeichen werden maskiert, alles andere bleibt wie es ist. */
    private static void string(StringBuilder out, String s) {
        out.append('"');
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        out.append('"');
    }
}
