package de.dn.synapse.update.tuf;

import de.dn.jsd.api.json.Json;
import de.dn.synapse.update.UpdateKeys;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.time.Instant;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <b>Ein abgespeckter Kern von TUF</b> (The Update Framework), genau {@value #SPEC}: die
 * Metadatenrollen {@code root}, {@code timestamp}, {@code snapshot} und {@code targets} mit
 * Signaturen, Schwellen und Ablaufdaten – <em>ohne</em> Delegationen unter {@code targets}.
 * Die Metadaten liegen als signierte Umschläge im TUF-Format vor
 * ({@code {"signed":…,"signatures":[…]}}), die Signaturen bilden sich über
 * {@link Canonical kanonisches JSON} der {@code signed}-Daten.
 *
 * <p>Diese Klasse ist zustandslos; {@link TufRepository} ergänzt Auslesen, Schreiben und das
 * Ausstellen (Store-Seite), {@link TufClient} die Prüfung im Cockpit.
 */
public final class Tuf {

    /** Protokoll-Kennung im Root. */
    public static final String SPEC = "synapse-tuf-1";

    /** Die vier geprüften Metadatenrollen. */
    public static final String ROOT = "root", TARGETS = "targets",
            SNAPSHOT = "snapshot", TIMESTAMP = "timestamp";

    private Tuf() {
    }

    // ------------------------------------------------------------- Schlüssel

    /** Ein privater und der zugehörige öffentliche Schlüssel. */
    public record Signer(PrivateKey key, PublicKey publicKey) {

        /** Die im Repo verwendete Schlüssel-ID (= {@link UpdateKeys#id}). */
        public String id() {
            // root() checks each key entry against this same derived id.
            return UpdateKeys.id(publicKey);
        }

        /** Liest einen Schlüssel aus {@code privat} und {@code öffentlich}, durch Leerraum getrennt. */
        public static Signer parse(String text) throws GeneralSecurityException {
            // Exactly two whitespace-separated parts are required, private key first, then public
            // key. Surrounding whitespace is stripped.
            String[] parts = text.strip().split("\\s+");
            if (parts.length != 2) {
                throw new GeneralSecurityException("Ein Schlüssel braucht zwei Teile: privat und öffentlich");
            }
            return new Signer(UpdateKeys.privateKey(parts[0]), UpdateKeys.publicKey(parts[1]));
        }
    }

    // ---------------------------------------------------------- Rollendaten

    /** Der {@code root} in lesbarer Form: die berechtigten Schlüssel je Rolle samt Schwelle. */
    public record Root(int version, Instant expires, Map<String, PublicKey> keys,
            Map<String, Role> roles) {
        /**
         * A missing role is an error, not an empty role, so a root lacking one of the four roles
         * fails wherever that role is asked for.
         */
        public Role role(String name) {
            Role role = roles.get(name);
            if (role == null) {
                throw new TufException("Rolle " + name + " fehlt in root.json");
            }
            return role;
        }

        /** Gültige Schlüssel <em>einer</em> Rolle, in root-Reihenfolge. */
        public Map<String, PublicKey> keysOf(String name) {
            Map<String, PublicKey> found = new LinkedHashMap<>();
            // Order follows the role's keyids. Ids without a usable key entry are skipped.
            for (String id : role(name).keyids()) {
                if (keys.containsKey(id)) {
                    found.put(id, keys.get(id));
                }
            }
            return found;
        }
    }

    public record Role(List<String> keyids, int threshold) {
    }

    /** Ein Update im Katalog. */
    public record Target(String name, long length, String sha256, Map<String, Object> custom) {
        /** Ein freies Feld oder {@code ""}. */
        public String custom(String key) {
            Object value = custom.get(key);
            return value == null ? "" : value.toString();
        }
    }

    /** Der Katalog mitsamt Rückruf- und Spiegellisten. */
    public record Targets(int version, Instant expires, Map<String, Target> targets,
            List<String> revoked, List<String> mirrors) {
    }

    /** Verweis aus {@code timestamp}/{@code snapshot} auf eine andere Metadatendatei. */
    public record Meta(int version, long length, String sha256) {
    }

    // ------------------------------------------------------------ Signieren

    /**
     * Signiert {@code signed} mit allen {@code signers} und liefert den TUF-Umschlag.
     */
    public static byte[] envelope(Map<String, Object> signed, List<Signer> signers)
            throws GeneralSecurityException {
        // An empty signers list yields an empty signatures list, which verify always rejects.
        byte[] data = Canonical.bytes(signed);
        List<Object> signatures = new ArrayList<>();
        for (Signer signer : signers) {
            // A fresh Signature per signer, since the object keeps state between initSign and
            // sign.
            Signature signature = Signature.getInstance("Ed25519");
            signature.initSign(signer.key());
            signature.update(data);
            Map<String, Object> entry = new LinkedHashMap<>();
            entry.put("keyid", signer.id());
            entry.put("sig", Base64.getEncoder().encodeToString(signature.sign()));
            signatures.add(entry);
        }
        Map<String, Object> envelope = new LinkedHashMap<>();
        envelope.put("signed", signed);
        envelope.put("signatures", signatures);
        return Json.write(envelope).getBytes(StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------- Prüfen

    /**
     * Liest die {@code signed}-Daten eines Umschlags <em>ohne</em> jede Prüfung der Signaturen.
     */
    public static Map<String, Object> signed(byte[] envelope) {
        // No signature check happens here; the result is unchecked until verify has passed on the
        // same bytes.
        Map<String, Object> map = parse(envelope);
        if (map.get("signed") instanceof Map<?, ?> signed) {
            @SuppressWarnings("unchecked") Map<String, Object> data = (Map<String, Object>) signed;
            return data;
        }
        throw new TufException("Keine signierten Metadaten");
    }

    /**
     * Prüft einen Umschlag: Typ, Signaturen gegen die erwarteten Schlüssel der Rolle und die
     * Schwelle. Doppelte Signaturen desselben Schlüssels zählen nur einfach; Schlüssel, die
     * die Rolle nicht hat, zählen überhaupt nicht. Liefert die {@code signed}-Daten zum
     * Weiterverarbeiten.
     *
     * @throws TufException bei falschem Typ oder zu wenigen gültigen Signaturen
     */
    public static Map<String, Object> verify(byte[] envelope, String type, Role role,
            Map<String, PublicKey> keys) {
        Map<String, Object> map = parse(envelope);
        Map<String, Object> signed = signed(envelope);
        // The type check stops a correctly signed file of one role from passing as another.
        // Snapshot and timestamp can share the same online keys, so the signatures alone would not
        // tell them apart.
        if (!type.equals(signed.get("_type"))) {
            throw new TufException("Falscher Typ: erwartet " + type + ", gefunden " + signed.get("_type"));
        }
        // The signature covers the canonical form of the parsed signed data, so whitespace and key
        // order in the stored file do not matter. Canonical must reproduce exactly the bytes that
        // envelope signed.
        byte[] data = Canonical.bytes(signed);
        // A set of key ids, so several signatures by the same key count only once.
        Set<String> valid = new LinkedHashSet<>();
        if (map.get("signatures") instanceof List<?> list) {
            for (Object item : list) {
                if (!(item instanceof Map<?, ?> entry) || !(entry.get("keyid") instanceof String id)
                        || !(entry.get("sig") instanceof String sig)) {
                    continue;
                }
                // A signature counts only if its key is listed for this role and is also present
                // in the key map passed in.
                if (!role.keyids().contains(id) || !keys.containsKey(id)) {
                    continue; // fremde Schlüssel zählen nicht mit
                }
                try {
                    Signature verifier = Signature.getInstance("Ed25519");
                    verifier.initVerify(keys.get(id));
                    verifier.update(data);
                    if (verifier.verify(Base64.getDecoder().decode(sig))) {
                        valid.add(id);
                    }
                } catch (GeneralSecurityException | IllegalArgumentException ignored) {
                    // fehlerhafte Signatur zählt nicht
                }
            }
        }
        // A threshold of zero or below counts as one, so an envelope without any valid signature
        // never passes. Example: with threshold 2, one key that signed twice leaves a set of size
        // 1 and fails.
        if (valid.size() < Math.max(1, role.threshold())) {
            throw new TufException(type + ".json: " + valid.size() + " gültige Signatur(en), nötig sind "
                    + Math.max(1, role.threshold()));
        }
        return signed;
    }

    // ------------------------------------------------------------ Lesen

    /** Liest die {@code signed}-Daten eines root. */
    public static Root root(Map<String, Object> signed) {
        Map<String, PublicKey> keys = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map(signed.get("keys")).entrySet()) {
            Map<String, Object> key = map(entry.getValue());
            try {
                PublicKey publicKey = UpdateKeys.publicKey(String.valueOf(key.get("public")));
                // Only entries whose id matches the id derived from their own public key are kept.
                // A role that names a dropped key can then fall short of its threshold.
                if (UpdateKeys.id(publicKey).equals(entry.getKey())) {
                    keys.put(entry.getKey(), publicKey);
                }
                // Schlüssel-ID und Inhalt passen nicht zusammen: der Eintrag zählt nirgends
            } catch (GeneralSecurityException | IllegalArgumentException ignored) {
                // kaputter Schlüsseleintrag: nicht einsatzfähig
            }
        }
        Map<String, Role> roles = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : map(signed.get("roles")).entrySet()) {
            Map<String, Object> role = map(entry.getValue());
            List<String> ids = new ArrayList<>();
            if (role.get("keyids") instanceof List<?> list) {
                // Ids are turned into strings. If keyids is not a list, the role has no keys, and
                // no envelope can satisfy it.
                list.forEach(id -> ids.add(String.valueOf(id)));
            }
            // A missing threshold defaults to 1. Role equality compares keyids in order.
            roles.put(entry.getKey(), new Role(List.copyOf(ids), number(role.get("threshold"), 1)));
        }
        return new Root(number(signed.get("version"), 0), instant(signed.get("expires")),
                keys, roles);
    }

    /** Liest die {@code signed}-Daten eines targets. */
    public static Targets targets(Map<String, Object> signed) {
        Map<String, Target> targets = new LinkedHashMap<>();
        // A missing length becomes -1, a missing sha256 becomes "", and missing custom data
        // becomes an empty map.
        for (Map.Entry<String, Object> entry : map(signed.get("targets")).entrySet()) {
            Map<String, Object> target = map(entry.getValue());
            Map<String, Object> hashes = map(target.get("hashes"));
            targets.put(entry.getKey(), new Target(entry.getKey(),
                    longNumber(target.get("length")),
                    String.valueOf(hashes.getOrDefault("sha256", "")),
                    map(target.get("custom"))));
        }
        return new Targets(number(signed.get("version"), 0), instant(signed.get("expires")),
                targets, strings(signed.get("revoked")), strings(signed.get("mirrors")));
    }

    /**
     * Entnimmt {@code timestamp}/{@code snapshot} den Verweis auf die nächste Metadatendatei
     * ({@code "snapshot.json"} bzw. {@code "targets.json"}).
     *
     * @param name Dateiname der gesuchten Metadaten
     */
    public static Meta meta(Map<String, Object> signed, String name) {
        Map<String, Object> meta = map(map(signed.get("meta")).get(name));
        if (meta.isEmpty()) {
            throw new TufException("Angabe zu " + name + " fehlt");
        }
        // An absent length becomes -1, which the client skips when comparing lengths. An absent
        // sha256 becomes "", which never equals a 64-character hex digest, so the comparison
        // always fails.
        return new Meta(number(meta.get("version"), 0), longNumber(meta.get("length")),
                String.valueOf(map(meta.get("hashes")).getOrDefault("sha256", "")));
    }

    /**
     * A missing or non-numeric version reads as 0.
     */
    public static int version(Map<String, Object> signed) {
        return number(signed.get("version"), 0);
    }

    public static Instant expires(Map<String, Object> signed) {
        return instant(signed.get("expires"));
    }

    // ----------------------------------------------------------- Ausstellen

    /** Verweiseintrag für {@code meta} auf eine andere Metadatendatei. */
    public static Map<String, Object> metaEntry(int version, byte[] content) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("version", version);
        entry.put("length", (long) content.length);
        entry.put("hashes", Map.of("sha256", sha256(content)));
        return entry;
    }

    /** Eintrag eines Schlüssels im root ({@code keys}). */
    public static Map<String, Object> keyEntry(PublicKey key) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("keytype", "ed25519");
        entry.put("public", UpdateKeys.encode(key));
        return entry;
    }

    /** Eintrag einer Rolle im root ({@code roles}). */
    public static Map<String, Object> roleEntry(List<String> keyids, int threshold) {
        Map<String, Object> entry = new LinkedHashMap<>();
        entry.put("keyids", new ArrayList<>(keyids));
        entry.put("threshold", threshold);
        return entry;
    }

    /** Kleinbuchstabige SHA-256 von {@code content}. */
    public static String sha256(byte[] content) {
        try {
            // HexFormat.of() prints lowercase. Every Java platform must provide SHA-256, so this
            // exception is not expected.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------ Helfer

    /** Eigener Laufzeitfehler für jede Unstimmigkeit in den Metadaten. */
    public static final class TufException extends RuntimeException {
        /**
         * Unchecked, so it passes through methods that declare only IOException or
         * GeneralSecurityException.
         */
        public TufException(String message) {
            super(message);
        }
    }

    static Map<String, Object> parse(byte[] envelope) {
        try {
            // Any JSON error becomes a TufException, so callers deal with one unchecked type for
            // all unreadable metadata.
            return Json.parseObject(new String(envelope, StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new TufException("Metadaten unlesbar: " + e.getMessage());
        }
    }

    static Map<String, Object> map(Object value) {
        // A non-object value yields an empty immutable map, so missing sections read as empty.
        @SuppressWarnings("unchecked") Map<String, Object> map = value instanceof Map<?, ?> m
                ? (Map<String, Object>) m : Map.of();
        return map;
    }

    private static List<String> strings(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof List<?> items) {
            items.forEach(item -> list.add(String.valueOf(item)));
        }
        return List.copyOf(list);
    }

    private static int number(Object value, int fallback) {
        // Missing or non-numeric values give the fallback. intValue truncates, so 2.9 becomes 2.
        return value instanceof Number n ? n.intValue() : fallback;
    }

    private static long longNumber(Object value) {
        // -1 marks a missing or non-numeric length.
        return value instanceof Number n ? n.longValue() : -1L;
    }

    private static Instant instant(Object value) {
        try {
            // A missing value becomes the text "null" and fails to parse, so every role must carry
            // an expires field in ISO-8601 instant form.
            return Instant.parse(String.valueOf(value));
        } catch (DateTimeParseException e) {
            throw new TufException("Ungültiges Ablaufdatum: " + value);
        }
    }
}
