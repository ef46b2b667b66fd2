/*
 * Exercises SynCrypto's primitives through four round trips: onion layers sealed to an agreement
 * key, reply cells passed through two per-hop stream ciphers, authenticated frames bound to nonce
 * and header bytes, and signatures over joined parts. Each test seals or signs, checks that the
 * matching inputs give the data back unchanged, then alters one input and expects a
 * GeneralSecurityException or a false verify. The tests share nothing but the constant plaintext.
 */
package de.dn.synapse.net.syn;

import org.junit.jupiter.api.Test;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;

import static org.junit.jupiter.api.Assertions.*;

class SynCryptoTest {

    /**
     * Shared plaintext of 5 UTF-8 bytes, so a sealed frame of it is 5 + 16 = 21 bytes long.
     */
    private static final byte[] HELLO = "hallo".getBytes(StandardCharsets.UTF_8);

    @Test
    void onionLayerOpensOnlyWithItsKeyAndUnchanged() throws Exception {
        KeyPair relay = SynCrypto.newAgreementKey();
        byte[] relayRaw = SynCrypto.raw(relay.getPublic());
        KeyPair other = SynCrypto.newAgreementKey();
        byte[] otherRaw = SynCrypto.raw(other.getPublic());
        // Two layers as SynNode builds them: the relay's around the target's.
        byte[] inner = SynCrypto.sealFor(otherRaw, HELLO);
        // The outer layer carries one extra leading byte before the inner layer, so after peeling
        // the test drops exactly one byte before comparing with the inner layer.
        byte[] outer = SynCrypto.sealFor(relayRaw, SynCrypto.concat(new byte[] { 1 }, inner));

        // The key id is read from the sealed layer without any private key and must equal the id
        // derived from the relay's raw public key.
        assertArrayEquals(SynCrypto.keyId(relayRaw), SynCrypto.layerKeyId(outer));
        byte[] peeled = SynCrypto.openLayer(relay.getPrivate(), relayRaw, outer);
        assertArrayEquals(inner, java.util.Arrays.copyOfRange(peeled, 1, peeled.length));
        assertArrayEquals(HELLO, SynCrypto.openLayer(other.getPrivate(), otherRaw, inner));

        // The target's key cannot open the relay's layer, even though both were made the same way.
        assertThrows(GeneralSecurityException.class, () -> SynCrypto.openLayer(other.getPrivate(), otherRaw, outer));
        byte[] tampered = outer.clone();
        // Flipping the lowest bit of the last byte must make authentication fail.
        tampered[tampered.length - 1] ^= 1;
        assertThrows(GeneralSecurityException.class, () -> SynCrypto.openLayer(relay.getPrivate(), relayRaw, tampered));
        // A 20-byte buffer is rejected with an exception when asked for its key id.
        assertThrows(GeneralSecurityException.class, () -> SynCrypto.layerKeyId(new byte[20]));
    }

    /** The reply way: sealed by the target, re-encrypted per hop, undone in reverse at the sender. */
    @Test
    void replyCellsUnwindInReverseOrder() throws Exception {
        byte[] replyKey = SynCrypto.random(32);
        byte[] first = SynCrypto.random(32);
        byte[] second = SynCrypto.random(32);
        byte[] cell = SynCrypto.seal(replyKey, new byte[12], null, HELLO);
        // The cell passes hop one, then hop two; undoing it below applies the second hop's stream
        // first, then the first hop's.
        byte[] travelled = SynCrypto.stream(second, SynCrypto.stream(first, cell));
        assertFalse(java.util.Arrays.equals(cell, travelled));
        byte[] back = SynCrypto.stream(first, SynCrypto.stream(second, travelled));
        // Reversing the hop order restores the exact sealed cell, so the reply key opens it with
        // the same 12-byte nonce and no header bytes.
        assertArrayEquals(HELLO, SynCrypto.open(replyKey, new byte[12], null, back));
    }

    @Test
    void framesAreBoundToNonceAndHeader() throws Exception {
        byte[] key = SynCrypto.random(32);
        // Nine header bytes ending in 1; the failing open below passes nine zero bytes instead.
        byte[] aad = { 0, 0, 0, 0, 0, 0, 0, 0, 1 };
        byte[] sealed = SynCrypto.seal(key, SynCrypto.nonce(1), aad, HELLO);
        // Sealing adds 16 bytes to the plaintext length.
        assertEquals(HELLO.length + 16, sealed.length);
        assertArrayEquals(HELLO, SynCrypto.open(key, SynCrypto.nonce(1), aad, sealed));
        assertThrows(GeneralSecurityException.class, () -> SynCrypto.open(key, SynCrypto.nonce(2), aad, sealed));
        assertThrows(GeneralSecurityException.class, () -> SynCrypto.open(key, SynCrypto.nonce(1), new byte[9], sealed));
    }

    @Test
    void signaturesVerifyOverTheJoinedParts() throws Exception {
        KeyPair identity = SynCrypto.newIdentity();
        byte[] raw = SynCrypto.raw(identity.getPublic());
        // Signs with a private key rebuilt from its encoded form, passing the plaintext and the
        // raw public key as two parts; verify succeeds over their concatenation and fails over the
        // first part alone.
        byte[] reloaded = SynCrypto.sign(SynCrypto.edPrivate(identity.getPrivate().getEncoded()), HELLO, raw);
        assertTrue(SynCrypto.verify(raw, reloaded, SynCrypto.concat(HELLO, raw)));
        assertFalse(SynCrypto.verify(raw, reloaded, HELLO));
        // A 5-byte public key makes verify return false rather than throw.
        assertFalse(SynCrypto.verify(new byte[5], reloaded, HELLO));
    }
}
