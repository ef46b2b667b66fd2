package de.dn.synapse.update.tuf;

import de.dn.jsd.api.json.Json;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CanonicalTest {

    @Test
    void sameBytesBeforeAndAfterAJsonRoundTrip() {
        Map<String, Object> signed = new LinkedHashMap<>();
        signed.put("version", 3);
        signed.put("_type", "targets");
        signed.put("length", 12345678901L);
        signed.put("ratio", 2.0);
        signed.put("share", 0.25);
        signed.put("notes", "Zeile \"eins\"\nzwei – ä\\");
        signed.put("targets", Map.of("b.zip", Map.of("length", 7, "hashes", Map.of("sha256", "ab")),
                "a.zip", Map.of("length", 8L)));
        signed.put("revoked", List.of("1.0.0-20250101.120000"));
        signed.put("none", null);

        byte[] before = Canonical.bytes(signed);
        byte[] after = Canonical.bytes(Json.parseObject(Json.write(signed)));
        assertArrayEquals(before, after);
        assertEquals("{\"_type\":\"targets\",\"length\":12345678901,\"none\":null,\"notes\":\"Zeile \\\"eins\\\"\\u000azwei – ä\\\\\","
                + "\"ratio\":2,\"revoked\":[\"1.0.0-20250101.120000\"],\"share\":0.25,"
                + "\"targets\":{\"a.zip\":{\"length\":8},\"b.zip\":{\"hashes\":{\"sha256\":\"ab\"},\"length\":7}},"
                + "\"version\":3}", new String(before, StandardCharsets.UTF_8));
    }
}
