/*
 * Keeps, per zone authority address, the newest signature-checked record for each name, and can
 * mint new records for a local authority through a Signer. Incoming records go through accept(),
 * which checks the key's address and the Ed25519 signature, keeps a record only if its serial
 * beats the stored one, and then rewrites the JSON file. issue() runs the ownership and subtree
 * rules, builds and signs a body with the next zone serial, and stores it through the same
 * accept() path. The read methods share the zones map with these writers and are all synchronized
 * on the store. The constructor loads the file once.
 */
package de.dn.synapse.net.dns;

import de.dn.jsd.api.json.Json;
import de.dn.synapse.net.DnsEntry;
import de.dn.synapse.net.SynAddress;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cache of verified .syn entries: per managing address the newest signed record
 * for each name.
 *
 * <p>A record is the object itself: body + signature + the signing key. Every
 * record is verified against the <em>address</em> of that key before it is
 * stored.</p>
 */
public final class DnsStore {

    private static final Logger log = LoggerFactory.getLogger(DnsStore.class);
    private static final Base64.Encoder B64 = Base64.getEncoder();
    private static final Base64.Decoder B64D = Base64.getDecoder();

    /** A single DNS label: a-z, 0-9, dashes in between, max. 63 characters. */
    private static final Pattern LABEL =
            Pattern.compile("[a-z0-9]([a-z0-9-]{0,61}[a-z0-9])?");

    /** Signs on behalf of a zone authority. */
    public interface Signer {
        /**
         * Used as the zone authority; accept() only keeps a record issued under it when
         * SynAddress.of(identityKey()) equals this address.
         */
        String address();

        byte[] identityKey();

        /**
         * issue() passes the UTF-8 bytes of the body JSON, and verify() later checks the result
         * against exactly those bytes.
         */
        byte[] sign(byte[]... data) throws GeneralSecurityException;
    }

    /** Normalise a requested name: lower case, no trailing dot, at least two parts. */
    public static String normalise(String name) {
        // Example: " Haus.Syn. " becomes "haus.syn". Null is treated as empty, which then fails
        // the two-part check below.
        String n = name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
        if (n.endsWith(".")) {
            n = n.substring(0, n.length() - 1);
        }
        // The 253 limit is checked after the trailing dot has been removed.
        if (n.length() > 253) {
            throw new IllegalArgumentException("Name zu lang (max. 253 Zeichen)");
        }
        // The -1 limit keeps empty labels, so "a..syn" or ".syn" yields an empty label that LABEL
        // rejects rather than silently dropping it.
        String[] labels = n.split("\\.", -1);
        if (labels.length < 2) {
            throw new IllegalArgumentException(
                    "Name braucht mindestens zwei Teile, z. B. haus.syn: " + name);
        }
        for (String l : labels) {
            if (!LABEL.matcher(l).matches()) {
                throw new IllegalArgumentException(
                        "Ungültiger Namensteil „" + l + "“ (a–z, 0–9, -, max. 63 Zeichen)");
            }
        }
        return n;
    }

    /** One authority's zone: its key, highest known serial and the newest record per name. */
    private record Zone(String key, long serial, Map<String, Map<String, Object>> records) {
    }

    /**
     * When null, the store works in memory only: load() and save() both return at once.
     */
    private final Path file;
    /**
     * Keyed by authority address in sorted order, which also fixes the order of serials() and of
     * the saved file.
     */
    private final Map<String, Zone> zones = new TreeMap<>();

    public DnsStore(Path file) {
        this.file = file;
        load();
    }

    /** Highest known version per zone. */
    public synchronized Map<String, Long> serials() {
        Map<String, Long> result = new LinkedHashMap<>();
        // Returns a fresh copy, so callers cannot change the stored zones through it.
        zones.forEach((authority, zone) -> result.put(authority, zone.serial));
        return result;
    }

    /** A zone's highest known version. */
    public synchronized long serial(String authority) {
        Zone z = zones.get(authority);
        // An unknown zone reports 0, so since(authority, 0) asks for every record.
        return z == null ? 0L : z.serial;
    }

    /** All records of a zone strictly newer than the given version, oldest first. */
    public synchronized List<Map<String, Object>> since(String authority, long serial) {
        Zone z = zones.get(authority);
        if (z == null) { return List.of(); }
        List<Map<String, Object>> result = new ArrayList<>();
        // The records map iterates by name, not by serial, so the list is sorted afterwards;
        // records whose body has no numeric serial are skipped.
        for (Map<String, Object> record : z.records.values()) {
            if (body(record).get("serial") instanceof Number s && s.longValue() > serial) {
                result.add(record);
            }
        }
        result.sort(Comparator.comparingLong(r -> ((Number) body(r).get("serial")).longValue()));
        return result;
    }

    /** Name -> address; empty when unknown or retracted. */
    public synchronized Optional<DnsEntry> lookup(String authority, String name) {
        Zone z = zones.get(authority);
        if (z == null) { return Optional.empty(); }
        Map<String, Object> rec = z.records.get(name);
        // Retracted records stay stored so they can still be handed out through record() and
        // since(); they are only hidden here.
        if (rec == null || Boolean.TRUE.equals(body(rec).get("deleted"))) {
            return Optional.empty();
        }
        return Optional.of(entry(body(rec)));
    }

    /** The signed record (keeps body + signature), including retracted ones. */
    public synchronized Optional<Map<String, Object>> record(String authority, String name) {
        Zone z = zones.get(authority);
        return z == null ? Optional.empty() : Optional.ofNullable(z.records.get(name));
    }

    /** Every live entry of a zone, alphabetical. */
    public synchronized List<DnsEntry> entries(String authority) {
        Zone z = zones.get(authority);
        List<DnsEntry> result = new ArrayList<>();
        if (z != null) {
            for (Map<String, Object> record : z.records.values()) {
                Map<String, Object> body = body(record);
                if (!Boolean.TRUE.equals(body.get("deleted"))) {
                    result.add(entry(body));
                }
            }
        }
        result.sort(Comparator.comparing(DnsEntry::name));
        return result;
    }

    /** Number of live entries in a zone. */
    public synchronized int count(String authority) {
        // Builds and sorts the full entry list just to count it.
        return entries(authority).size();
    }

    private static DnsEntry entry(Map<String, Object> body) {
        // A missing target becomes "", a missing or non-numeric updated becomes 0, but serial must
        // be a number or the cast throws.
        return new DnsEntry(
                String.valueOf(body.get("name")),
                String.valueOf(body.getOrDefault("target", "")),
                String.valueOf(body.get("owner")),
                ((Number) body.get("serial")).longValue(),
                body.get("updated") instanceof Number u ? u.longValue() : 0L);
    }

    private static Map<String, Object> body(Map<String, Object> record) {
        // A parsed body stored under "_body" is used as-is; otherwise the body text is parsed
        // again on every call.
        Object cached = record.get("_body");
        if (cached instanceof Map<?, ?> m) {
            @SuppressWarnings("unchecked")
            Map<String, Object> typed = (Map<String, Object>) m;
            return typed;
        }
        return Json.parseObject(String.valueOf(record.get("body")));
    }

    /** Adopt verified records; returns how many were newer. */
    public synchronized int accept(String authority, List<Map<String, Object>> records) {
        // An invalid authority is rejected as a whole batch, without logging.
        if (!SynAddress.isValid(authority)) { return 0; }
        int taken = 0;
        for (Map<String, Object> record : records) {
            try {
                String bodyText = String.valueOf(record.get("body"));
                // The record's own key is both checked against the authority address and used to
                // verify the signature, so the sender need not be known beforehand.
                byte[] key = B64D.decode(String.valueOf(record.get("key")));
                if (!SynAddress.of(key).equals(authority)
                        || !verify(key, B64D.decode(String.valueOf(record.get("sig"))),
                                bodyText.getBytes(StandardCharsets.UTF_8))) {
                    continue;
                }
                Map<String, Object> body = Json.parseObject(bodyText);
                // A correctly signed body naming a different authority is still dropped, so a
                // record cannot be moved into another zone.
                if (!authority.equals(body.get("authority"))
                        || !(body.get("serial") instanceof Number n)) {
                    continue;
                }
                String name = String.valueOf(body.get("name"));
                // A new zone takes the key of the first record accepted for it.
                Zone z = zones.computeIfAbsent(authority, a ->
                        new Zone(B64.encodeToString(key), 0L, new TreeMap<>()));
                Map<String, Object> known = z.records.get(name);
                // Example: stored serial 5 with incoming 5 is skipped, incoming 6 replaces it.
                if (known != null && ((Number) body(known).get("serial")).longValue() >= n.longValue()) {
                    continue; // equal is not newer
                }
                // Only body, sig and key are kept, so any other fields the sender added are not
                // stored.
                Map<String, Object> stored = new LinkedHashMap<>();
                stored.put("body", bodyText);
                stored.put("sig", String.valueOf(record.get("sig")));
                stored.put("key", String.valueOf(record.get("key")));
                z.records.put(name, stored);
                // Zone is an immutable record, so a replacement carrying the raised serial is put
                // back; the records map itself is shared between the old and new instance.
                zones.put(authority, new Zone(z.key, Math.max(z.serial, n.longValue()), z.records));
                taken++;
            } catch (RuntimeException e) {
                log.debug("DNS record ignored", e);
            }
        }
        // The file is rewritten once per batch and only when something changed.
        if (taken > 0) {
            save();
        }
        return taken;
    }

    /**
     * Issue a signed, newer entry for {@code name}. Only the owner overwrites or
     * retracts its names. When granting, no ancestor name below the top level
     * may belong to someone else, and no existing name beneath the granted one
     * may belong to someone else.
     */
    public synchronized Map<String, Object> issue(
            Signer manager, String owner, String name, String target, boolean retract)
            throws GeneralSecurityException {
        name = normalise(name);
        final String key = manager.address();
        // An empty target is allowed and stored as ""; a non-empty one must pass
        // SynAddress.normalise.
        String destination = target == null ? "" : target.trim();
        if (!destination.isEmpty()) {
            destination = SynAddress.normalise(destination);
        }
        Optional<DnsEntry> existing = lookup(key, name);
        // Only live entries count here, so once a name is retracted anyone may claim it again.
        if (existing.isPresent() && !existing.get().owner().equals(owner)) {
            throw new IllegalArgumentException(name
                    + " gehört bereits " + existing.get().owner());
        }
        if (retract && existing.isEmpty()) {
            throw new IllegalArgumentException(name + " ist nicht eingetragen");
        }
        // Granting delegates the subtree: ancestors and existing descendants must share the owner.
        if (!retract) {
            // Example: "a.b.haus.syn" checks "b.haus.syn" and "haus.syn"; starting at i = 1 skips
            // the name itself, and stopping before the last label skips "syn".
            String[] labels = name.split("\\.");
            for (int i = 1; i < labels.length - 1; i++) {
                String parent = String.join(".", Arrays.copyOfRange(labels, i, labels.length));
                Optional<DnsEntry> above = lookup(key, parent);
                if (above.isPresent() && !above.get().owner().equals(owner)) {
                    throw new IllegalArgumentException("Unter " + parent
                            + " darf nur dessen Inhaber Namen eintragen (" + above.get().owner() + ")");
                }
            }
            // The leading dot in the suffix test keeps "xhaus.syn" from counting as beneath
            // "haus.syn". Retracting skips both subtree checks.
            for (DnsEntry other : entries(key)) {
                if (other.name().endsWith("." + name) && !other.owner().equals(owner)) {
                    throw new IllegalArgumentException("Unter " + name
                            + " gibt es schon Namen eines anderen Inhabers (" + other.name() + ")");
                }
            }
        }
        // Taking the zone's highest serial plus one makes the new record newer than any stored
        // record for this name; for example, with zone serial 7 the record gets 8.
        long serial = serial(key) + 1;
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("name", name);
        body.put("target", retract ? "" : destination);
        body.put("owner", owner);
        body.put("serial", serial);
        body.put("updated", System.currentTimeMillis());
        body.put("deleted", retract);
        body.put("authority", key);
        String json = Json.write(body);
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("body", json);
        record.put("sig", B64.encodeToString(
                manager.sign(json.getBytes(StandardCharsets.UTF_8))));
        record.put("key", B64.encodeToString(manager.identityKey()));
        // accept() must agree with the local checks - if not, it is a bug.
        if (accept(key, List.of(record)) != 1) {
            throw new IllegalStateException("Eintrag konnte nicht gespeichert werden");
        }
        return record;
    }

    /**
     * Verify an Ed25519 signature for a raw 32-byte public key.
     *
     * <p>The key is wrapped in a SubjectPublicKeyInfo: the fixed Ed25519 prefix
     * (30 2a 30 05 06 03 2b 65 70 03 21 00), followed by the 32 key bytes.</p>
     */
    static boolean verify(byte[] raw, byte[] sig, byte[] data) {
        try {
            byte[] spki = HexFormat.of().parseHex("302a300506032b6570032100");
            // copyOf pads the prefix with 32 zero bytes that arraycopy then overwrites with the
            // key; a key shorter than 32 bytes makes arraycopy throw, which the catch turns into
            // false.
            byte[] der = Arrays.copyOf(spki, spki.length + 32);
            System.arraycopy(raw, 0, der, spki.length, 32);
            Signature s = Signature.getInstance("Ed25519");
            s.initVerify(KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(der)));
            s.update(data);
            return s.verify(sig);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** Parse a wire/stored record into a readable entry (no verification). */
    public static DnsEntry entryOf(Map<String, Object> record) {
        // Parses the body text directly, so a body without a numeric serial throws here.
        return entry(Json.parseObject(String.valueOf(record.get("body"))));
    }

    private void load() {
        if (file == null || !Files.exists(file)) {
            return;
        }
        try {
            // Each zone's serial is recomputed as the highest record serial; the "serial" saved
            // with the zone is not read back.
            Map<String, Object> root = Json.parseObject(Files.readString(file, StandardCharsets.UTF_8));
            if (root.get("authorities") instanceof Map<?, ?> authorities) {
                authorities.forEach((authority, zone) -> {
                    // Zones that are not maps or have no records map are skipped individually.
                    if (!(zone instanceof Map<?, ?> z) || !(z.get("records") instanceof Map<?, ?> raw)) {
                        return;
                    }
                    Map<String, Map<String, Object>> records = new TreeMap<>();
                    long serial = 0;
                    for (Map.Entry<?, ?> r : raw.entrySet()) {
                        if (!(r.getValue() instanceof Map<?, ?> rm)) {
                            continue;
                        }
                        @SuppressWarnings("unchecked")
                        Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) rm);
                        records.put(String.valueOf(r.getKey()), m);
                        serial = Math.max(serial, ((Number) body(m).get("serial")).longValue());
                    }
                    zones.put(String.valueOf(authority), new Zone(String.valueOf(z.get("key")), serial, records));
                });
            }
        } catch (IOException | RuntimeException e) {
            log.warn("DNS copy {} unreadable - starting empty", file, e);
        }
    }

    private void save() {
        if (file == null) {
            return;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        Map<String, Object> authorities = new LinkedHashMap<>();
        zones.forEach((authority, zone) -> {
            Map<String, Object> z = new LinkedHashMap<>();
            z.put("key", zone.key);
            z.put("serial", zone.serial);
            // Copies the records map in name order, so the JSON written is a snapshot taken under
            // the store's lock.
            z.put("records", new LinkedHashMap<>(zone.records));
            authorities.put(authority, z);
        });
        out.put("authorities", authorities);
        try {
            Files.createDirectories(file.getParent());
            // Writing to a sibling temp file and then moving it atomically means the file on disk
            // is either the old or the new full copy, never half-written.
            Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
            Files.writeString(tmp, Json.write(out), StandardCharsets.UTF_8);
            Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            // A failed save is only logged: the in-memory state stays updated and the next
            // successful accept() writes everything again.
            log.warn("DNS copy not saved", e);
        }
    }
}
