/*
 * Wraps the JDK's cryptography for the network: it generates and decodes keys, makes Ed25519
 * signatures and X25519 secrets, derives keys with a hand-written HKDF, runs AES-GCM and AES-CTR,
 * and builds one-shot onion layers. Public keys cross the wire as raw 32 bytes; publicKey rebuilds
 * JDK keys by putting a fixed X.509 prefix in front, and raw strips that prefix off again. sealFor
 * and openLayer combine the rest: X25519 agreement, then layerKey through hkdf with a SHA-256
 * salt, then seal or open under a zero nonce with the header as authenticated data. The only
 * shared state is RANDOM; every other call creates its own Cipher, Mac, Signature or digest
 * instance.
 */
package de.dn.synapse.net.syn;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Arrays;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.Mac;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The cryptography of Synapse-Net, on the JDK's own providers: Ed25519 identities, X25519
 * agreement, HKDF-SHA256, AES-256-GCM for frames and answers, AES-256-CTR for the re-encryption
 * of reply cells, and the onion layers.
 *
 * <h3>Onion layer</h3>
 * {@code [8 Byte keyId des Empfaengers][32 Byte fluechtiger X25519-Schluessel][AES-GCM]}. The key
 * comes from HKDF over the X25519 secret of the fresh key and the recipient's onion key; the first
 * 40 bytes are the authenticated data. A fresh key per layer makes the fixed nonce safe.
 */
final class SynCrypto {

    /** Shared source of randomness (also for the relay shuffle). */
    static final SecureRandom RANDOM = new SecureRandom();

    /** X.509 prefixes in front of a raw 32-byte Ed25519 or X25519 public key. */
    private static final byte[] ED25519_PREFIX = HexFormat.of().parseHex("302a300506032b6570032100");
    private static final byte[] X25519_PREFIX = HexFormat.of().parseHex("302a300506032b656e032100");

    /**
     * Length of a key id, and the first field of every onion layer header.
     */
    private static final int KEY_ID = 8;
    /**
     * Length of a raw Ed25519 or X25519 public key, and the second header field.
     */
    private static final int RAW = 32;
    /**
     * A 16-byte GCM tag; TAG_BITS / 8 also sets part of the minimum layer length.
     */
    private static final int TAG_BITS = 128;

    /**
     * Holds no instance state; every member is static.
     */
    private SynCrypto() {
    }

    // ── Keys ─────────────────────────────────────────────────────────────────────────

    /** A fresh Ed25519 identity. */
    static KeyPair newIdentity() {
        return generate("Ed25519");
    }

    /** A fresh X25519 key for a handshake, a rekey or an onion key. */
    static KeyPair newAgreementKey() {
        return generate("X25519");
    }

    /**
     * Turns the checked lookup failure into an unchecked one, so callers need no throws clause.
     */
    private static KeyPair generate(String algorithm) {
        try {
            return KeyPairGenerator.getInstance(algorithm).generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            // Java 17 always has both.
            throw new IllegalStateException(e);
        }
    }

    /** Reads a stored Ed25519 private key ({@code getEncoded()}, PKCS#8). */
    static PrivateKey edPrivate(byte[] pkcs8) throws GeneralSecurityException {
        // Throws on bytes that are not a valid PKCS#8 Ed25519 encoding.
        return KeyFactory.getInstance("Ed25519").generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
    }

    /** The raw 32 bytes of an Ed25519 or X25519 public key: the tail of its X.509 encoding. */
    static byte[] raw(PublicKey key) {
        byte[] encoded = key.getEncoded();
        // Assumes the raw key ends the encoding: for an encoded length n it copies bytes n-32 up
        // to n.
        return Arrays.copyOfRange(encoded, encoded.length - RAW, encoded.length);
    }

    private static PublicKey publicKey(String algorithm, byte[] prefix, byte[] raw) throws GeneralSecurityException {
        // Rejects a wrong length before decoding, so a short or long key never reaches the
        // KeyFactory. verify turns this into false.
        if (raw == null || raw.length != RAW) {
            throw new GeneralSecurityException("Schlüssel hat nicht 32 Byte");
        }
        return KeyFactory.getInstance(algorithm).generatePublic(new X509EncodedKeySpec(concat(prefix, raw)));
    }

    /** Short id of an onion key: the first eight bytes of its SHA-256. */
    static byte[] keyId(byte[] raw) {
        // sealFor writes this id into the header and openLayer compares it, so both sides must
        // hash the same raw bytes.
        return Arrays.copyOf(sha256(raw), KEY_ID);
    }

    /** Shown identity fingerprint: the first 16 bytes of the key's SHA-256 in groups of four. */
    static String fingerprint(byte[] raw) {
        // Sixteen digest bytes give 32 uppercase hex characters. The loop splits them into eight
        // groups of four joined by single spaces, a 39-character result.
        String hex = HexFormat.of().withUpperCase().formatHex(sha256(raw), 0, 16);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < hex.length(); i += 4) {
            if (i > 0) out.append(' ');
            out.append(hex, i, i + 4);
        }
        return out.toString();
    }

    // ── Signatures and agreement ─────────────────────────────────────────────────────

    /** Ed25519 over all parts one after the other. */
    static byte[] sign(PrivateKey key, byte[]... parts) throws GeneralSecurityException {
        Signature signature = Signature.getInstance("Ed25519");
        signature.initSign(key);
        // Parts are hashed as one concatenation, so ("ab","c") and ("a","bc") give the same
        // signature.
        for (byte[] part : parts) signature.update(part);
        return signature.sign();
    }

    /** Checks an Ed25519 signature; any fault (bad key, bad length) is just {@code false}. */
    static boolean verify(byte[] rawPublic, byte[] signature, byte[]... parts) {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(publicKey("Ed25519", ED25519_PREFIX, rawPublic));
            for (byte[] part : parts) verifier.update(part);
            return verifier.verify(signature);
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    /** X25519 secret with the peer's raw key. */
    static byte[] agree(PrivateKey own, byte[] peerRaw) throws GeneralSecurityException {
        KeyAgreement agreement = KeyAgreement.getInstance("X25519");
        agreement.init(own);
        // The peer's raw key is wrapped first. true marks the only phase of this two-party
        // agreement.
        agreement.doPhase(publicKey("X25519", X25519_PREFIX, peerRaw), true);
        return agreement.generateSecret();
    }

    /** HKDF-SHA256 (RFC 5869); a missing salt counts as 32 zero bytes. */
    static byte[] hkdf(byte[] ikm, byte[] salt, String info, int length) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        // Extract step, with the salt as the HMAC key.
        mac.init(new SecretKeySpec(salt == null || salt.length == 0 ? new byte[32] : salt, "HmacSHA256"));
        byte[] prk = mac.doFinal(ikm);
        // Expand step: from here on the PRK is the HMAC key.
        mac.init(new SecretKeySpec(prk, "HmacSHA256"));
        byte[] infoBytes = info.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] block = new byte[0];
        // Each round computes T(i) = HMAC(PRK, T(i-1) || info || i), starting from an empty T(0).
        // Length 32 takes one round and 64 takes two. Length 0 runs no round and returns an empty
        // array.
        for (int counter = 1; out.size() < length; counter++) {
            mac.update(block);
            mac.update(infoBytes);
            mac.update((byte) counter);
            block = mac.doFinal();
            out.writeBytes(block);
        }
        // Cuts the output to size: for length 40, two 32-byte blocks (64 bytes) are trimmed to 40.
        return Arrays.copyOf(out.toByteArray(), length);
    }

    // ── Encryption ───────────────────────────────────────────────────────────────────

    /** The 12-byte GCM nonce of a frame counter: four zero bytes, then the counter. */
    static byte[] nonce(long counter) {
        // The counter goes in big-endian: counter 1 gives eleven zero bytes, then 0x01.
        return ByteBuffer.allocate(12).putInt(0).putLong(counter).array();
    }

    /** AES-256-GCM; the result carries the 16-byte tag at its end. */
    static byte[] seal(byte[] key, byte[] nonce, byte[] aad, byte[] plain) throws GeneralSecurityException {
        return gcm(Cipher.ENCRYPT_MODE, key, nonce, aad, plain);
    }

    /** Inverse of {@link #seal}; fails on any change to key, nonce, data or content. */
    static byte[] open(byte[] key, byte[] nonce, byte[] aad, byte[] sealed) throws GeneralSecurityException {
        return gcm(Cipher.DECRYPT_MODE, key, nonce, aad, sealed);
    }

    private static byte[] gcm(int mode, byte[] key, byte[] nonce, byte[] aad, byte[] data)
            throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, "AES"), new GCMParameterSpec(TAG_BITS, nonce));
        // Optional. seal and open must pass identical aad, or the tag check fails.
        if (aad != null) cipher.updateAAD(aad);
        return cipher.doFinal(data);
    }

    /**
     * AES-256-CTR with a zero counter block: the same call encrypts and decrypts. Every relay on
     * the reply way gets its own random key, so a key never meets two streams.
     */
    static byte[] stream(byte[] key, byte[] data) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CTR/NoPadding");
        // With a fixed zero counter block, CTR XORs the data with the same keystream each time, so
        // a second call with the key undoes the first. The output is as long as the input.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[16]));
        return cipher.doFinal(data);
    }

    // ── Onion layers ─────────────────────────────────────────────────────────────────

    /** Seals {@code plain} so only the holder of the onion key {@code recipientRaw} opens it. */
    static byte[] sealFor(byte[] recipientRaw, byte[] plain) throws GeneralSecurityException {
        // A new key pair per call gives each layer its own key, which the zero nonce below relies
        // on.
        KeyPair fresh = newAgreementKey();
        byte[] freshRaw = raw(fresh.getPublic());
        // The header is 40 bytes: key id (8) plus the fresh public key (32). It is also the
        // authenticated data, so changing it makes openLayer fail.
        byte[] header = concat(keyId(recipientRaw), freshRaw);
        byte[] key = layerKey(agree(fresh.getPrivate(), recipientRaw), freshRaw, recipientRaw);
        // A 100-byte plaintext gives 40 + 100 + 16 = 156 bytes.
        return concat(header, seal(key, new byte[12], header, plain));
    }

    /** The key id a layer is sealed to. */
    static byte[] layerKeyId(byte[] layer) throws GeneralSecurityException {
        // 8 + 32 + 16 = 56 bytes is the size of a layer around an empty plaintext, so anything
        // shorter cannot be one.
        if (layer == null || layer.length < KEY_ID + RAW + TAG_BITS / 8) {
            throw new GeneralSecurityException("Onion-Schicht zu kurz");
        }
        return Arrays.copyOf(layer, KEY_ID);
    }

    /** Inverse of {@link #sealFor} with the onion key's private half and its raw public key. */
    static byte[] openLayer(PrivateKey own, byte[] ownRaw, byte[] layer) throws GeneralSecurityException {
        // This cheap id check runs before the costly agreement and rejects layers sealed for
        // another key.
        if (!Arrays.equals(layerKeyId(layer), keyId(ownRaw))) {
            throw new GeneralSecurityException("Onion-Schicht für einen anderen Schlüssel");
        }
        // Re-reads the exact 40 header bytes that sealFor authenticated.
        byte[] header = Arrays.copyOf(layer, KEY_ID + RAW);
        byte[] freshRaw = Arrays.copyOfRange(layer, KEY_ID, KEY_ID + RAW);
        // X25519 gives both sides the same secret. Salting with freshRaw and ownRaw in the
        // sealer's order derives the same key.
        byte[] key = layerKey(agree(own, freshRaw), freshRaw, ownRaw);
        // The ciphertext and tag start right after the header, at offset 40.
        return open(key, new byte[12], header, Arrays.copyOfRange(layer, KEY_ID + RAW, layer.length));
    }

    private static byte[] layerKey(byte[] shared, byte[] freshRaw, byte[] recipientRaw)
            throws GeneralSecurityException {
        // The salt ties the key to both public keys. The info string keeps it apart from other
        // hkdf uses.
        return hkdf(shared, sha256(freshRaw, recipientRaw), "synapse-net onion", 32);
    }

    // ── Helpers ──────────────────────────────────────────────────────────────────────

    static byte[] sha256(byte[]... parts) {
        // Parts are hashed as one concatenation, in order.
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) digest.update(part);
            return digest.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] random(int length) {
        // Filled from the shared RANDOM, for any length the caller asks for; 0 gives an empty
        // array.
        byte[] bytes = new byte[length];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    static byte[] concat(byte[]... parts) {
        // Joins the parts in order; empty parts add nothing.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.writeBytes(part);
        return out.toByteArray();
    }
}
