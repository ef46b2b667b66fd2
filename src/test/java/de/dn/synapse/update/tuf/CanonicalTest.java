package de.dn.synapse.update.tuf;

import de.dn.jsd.api.json.Json;
import de.dn.synapse.update.UpdateKeys;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

class CanonicalTest {

    private static Map<String, Object> signed() {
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
        return signed;
    }

    /** A signed envelope stays valid when stored with other key order and number types. */
    @Test
    void signatureSurvivesAJsonRoundTripInAnyKeyOrder() throws Exception {
        KeyPair pair = UpdateKeys.generate();
        Tuf.Signer signer = new Tuf.Signer(pair.getPrivate(), pair.getPublic());
        byte[] envelope = Tuf.envelope(signed(), List.of(signer));

        Map<String, Object> stored = Json.parseObject(new String(envelope, StandardCharsets.UTF_8));
        @SuppressWarnings("unchecked") Map<String, Object> parsed = (Map<String, Object>) stored.get("signed");
        List<String> keys = new ArrayList<>(parsed.keySet());
        Collections.reverse(keys);
        Map<String, Object> reordered = new LinkedHashMap<>();
        keys.forEach(key -> reordered.put(key, parsed.get(key)));
        stored.put("signed", reordered);

        Tuf.Role role = new Tuf.Role(List.of(signer.id()), 1);
        Map<String, java.security.PublicKey> trusted = Map.of(signer.id(), pair.getPublic());
        assertEquals(3, ((Number) Tuf.verify(Json.write(stored).getBytes(StandardCharsets.UTF_8), "targets", role,
                trusted).get("version")).intValue());

        reordered.put("version", 4);
        assertThrows(Tuf.TufException.class, () -> Tuf.verify(Json.write(stored).getBytes(StandardCharsets.UTF_8),
                "targets", role, trusted));
    }

    @Test
    void sortedCompactAndNumbersWithoutTheirType() {
        byte[] before = Canonical.bytes(signed());
        assertArrayEquals(before, Canonical.bytes(Json.parseObject(Json.write(signed()))));
        assertEquals("{\"_type\":\"targets\",\"length\":12345678901,\"none\":null,\"notes\":\"Zeile \\\"eins\\\"\\u000azwei – ä\\\\\","
                + "\"ratio\":2,\"revoked\":[\"1.0.0-20250101.120000\"],\"share\":0.25,"
                + "\"targets\":{\"a.zip\":{\"length\":8},\"b.zip\":{\"hashes\":{\"sha256\":\"ab\"},\"length\":7}},"
                + "\"version\":3}", new String(before, StandardCharsets.UTF_8));
    }
}
