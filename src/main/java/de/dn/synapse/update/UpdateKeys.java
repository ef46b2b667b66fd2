/*
 * Creates and encodes Ed25519 keys and checks signatures over update data. Each key is identified
 * by a short id made from the first 8 bytes of the SHA-256 of its X.509 encoding. sign() writes a
 * signature line of the form "<id> <base64>", and signers() reads such lines back and returns the
 * trusted ids whose signature verifies. trusted() builds the id-to-key map from the bundled
 * resource and then the registry, so a registry entry with an existing id replaces it.
 */
package de.dn.synapse.update;

import de.dn.synapse.kernel.Registry;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Signaturschlüssel für signierte Update-Pakete; Ed25519.
 */
public final class UpdateKeys {

    /**
     * JCA algorithm name shared by key generation, key decoding and signatures.
     */
    public static final String ALGORITHM = "Ed25519";

    /** Ressource mit den mitgelieferten Schlüsseln. */
    static final String BUILT_IN = "/de/dn/synapse/update/trusted-keys.txt";

    /**
     * Static helpers only; no instances.
     */
    private UpdateKeys() {
    }

    /** Neues Schlüsselpaar für Veröffentlicher. */
    public static KeyPair generate() throws GeneralSecurityException {
        return KeyPairGenerator.getInstance(ALGORITHM).generateKeyPair();
    }

    /** X.509-Kodierung (Base64). */
    public static String encode(PublicKey key) {
        // getEncoded() of a public key gives the X.509 form that publicKey() decodes.
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    /** PKCS#8-Kodierung (Base64). */
    public static String encode(PrivateKey key) {
        // PKCS#8 form, matching what privateKey() decodes.
        return Base64.getEncoder().encodeToString(key.getEncoded());
    }

    public static PublicKey publicKey(String base64) throws GeneralSecurityException {
        // Invalid Base64 throws IllegalArgumentException, and bytes that are not an Ed25519 key
        // throw GeneralSecurityException.
        return KeyFactory.getInstance(ALGORITHM)
                .generatePublic(new X509EncodedKeySpec(decode(base64)));
    }

    public static PrivateKey privateKey(String base64) throws GeneralSecurityException {
        return KeyFactory.getInstance(ALGORITHM)
                .generatePrivate(new PKCS8EncodedKeySpec(decode(base64)));
    }

    /** Kurz-Kennung des Schlüssels: die ersten 8 Bytes seines SHA-256, hexadezimal. */
    public static String id(PublicKey key) {
        try {
            // Hashing the encoding makes the id depend only on the key, wherever it was loaded
            // from.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(key.getEncoded());
            // 8 bytes give 16 lowercase hex characters.
            return HexFormat.of().formatHex(hash, 0, 8);
        } catch (GeneralSecurityException e) {
            // Every Java platform must provide SHA-256, so this case is not expected.
            throw new IllegalStateException(e);
        }
    }

    /** Signaturzeile im Format {@code <id> <base64>}. */
    public static String sign(byte[] data, PrivateKey key, PublicKey publicKey) throws GeneralSecurityException {
        // publicKey only supplies the id. If it does not belong to key, the line carries the wrong
        // id and signers() rejects it.
        Signature signature = Signature.getInstance(ALGORITHM);
        signature.initSign(key);
        signature.update(data);
        return id(publicKey) + " " + Base64.getEncoder().encodeToString(signature.sign());
    }

    /**
     * Vertrauenswürdige Kennungen, zu denen eine gültige Signatur vorliegt.
     * Signaturen fremder Schlüssel oder zu fremden Daten zählen nicht.
     */
    public static List<String> signers(byte[] data, String signatures, Map<String, PublicKey> trusted) {
        List<String> valid = new ArrayList<>();
        for (String line : signatures.split("\\R")) {
            // Blank lines split into one part and are skipped.
            String[] parts = line.strip().split("\\s+");
            // Untrusted ids are skipped without verifying, and each trusted id counts at most
            // once, so repeated lines cannot raise the count.
            if (parts.length != 2 || !trusted.containsKey(parts[0]) || valid.contains(parts[0])) {
                continue;
            }
            try {
                Signature signature = Signature.getInstance(ALGORITHM);
                signature.initVerify(trusted.get(parts[0]));
                signature.update(data);
                // Bad Base64 raises IllegalArgumentException, which the catch below turns into
                // "not valid".
                if (signature.verify(Base64.getDecoder().decode(parts[1]))) {
                    valid.add(parts[0]);
                }
            } catch (GeneralSecurityException | IllegalArgumentException ignored) {
                // ungültige Signatur zählt nicht
            }
        }
        return valid;
    }

    /**
     * Alle vertrauenswürdigen Schlüssel: die mitgelieferten und die über die
     * Registry freigeschalteten (Zeilen oder mit Komma getrennt, '#' leitet
     * Kommentare ein).
     */
    public static Map<String, PublicKey> trusted(Registry registry) {
        // Insertion order is kept; registry keys are added after the bundled ones.
        Map<String, PublicKey> keys = new LinkedHashMap<>();
        try (InputStream in = UpdateKeys.class.getResourceAsStream(BUILT_IN)) {
            if (in != null) {
                addAll(keys, new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        } catch (IOException ignored) {
            // keine mitgelieferten Schlüssel
        }
        if (registry != null) {
            addAll(keys, registry.getString("system/update/trustedKeys", ""));
        }
        return keys;
    }

    static void addAll(Map<String, PublicKey> keys, String text) {
        // Splits on runs of line breaks and commas, e.g. "A,B\n#c" gives "A", "B", "#c".
        for (String line : text.split("[\\r\\n,]+")) {
            String clean = line.strip();
            if (clean.isEmpty() || clean.startsWith("#")) {
                continue;
            }
            try {
                PublicKey key = publicKey(clean);
                // Keys are stored under their computed id, so the text holds only the key.
                keys.put(id(key), key);
            } catch (GeneralSecurityException | IllegalArgumentException ignored) {
                // defekter Eintrag
            }
        }
    }

    private static byte[] decode(String base64) {
        // Surrounding whitespace is stripped before decoding.
        return Base64.getDecoder().decode(base64.strip());
    }
}
