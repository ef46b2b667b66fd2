/*
 * Checks WebAuthn passkey registrations and sign-ins without an external library: register
 * validates the client data JSON and attestation, then extracts the credential id, sign counter
 * and COSE public key. verify checks a later assertion's client data, relying-party hash, presence
 * flag, signature and counter against a stored Credential. Both parse the authenticator data
 * sequentially from a ByteBuffer, starting with checkRp, so the reads must stay in the binary
 * layout order. A minimal CBOR reader decodes the attestation object and the COSE key map, and
 * Credential is the hand-off to storage.
 */
package de.dn.synapse.security;

import de.dn.jsd.api.json.Json;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Das Nötigste für Passkeys.
 *
 * Unterstützt werden ECDSA P-256, RSA/RS256 und Ed25519. Dazu die Auswertung
 * von CBOR, COSE-Schlüsseln und Authenticator-Daten.
 */
public final class WebAuthn {

    /**
     * Browser fields arrive as base64url; this decoder accepts input with or without padding.
     */
    private static final Base64.Decoder B64U = Base64.getUrlDecoder();
    /**
     * Credential ids are produced without padding, so the stored id matches what browsers send
     * back.
     */
    private static final Base64.Encoder B64U_ENC = Base64.getUrlEncoder().withoutPadding();

    /** Was nach einer erfolgreichen Registrierung gespeichert wird. */
    public record Credential(String id, byte[] publicKey, int algorithm, long signCount) {
    }

    private WebAuthn() {
    }

    public static String b64u(byte[] bytes) {
        return B64U_ENC.encodeToString(bytes);
    }

    /** Prüft eine Registrierungsantwort und liefert den neuen Passkey. */
    public static Credential register(String rpId, String challenge, String clientDataB64,
                                      String attestationB64) throws GeneralSecurityException {
        // The expected challenge and rpId come from the caller's own session, not from the
        // browser.
        byte[] clientData = B64U.decode(clientDataB64);
        checkClientData(clientData, "webauthn.create", challenge, rpId);
        Object decoded = Cbor.decode(B64U.decode(attestationB64));
        // The attestation object must be a CBOR map whose authData entry is a byte string; other
        // entries, such as the attestation statement, are not examined.
        if (!(decoded instanceof Map<?, ?> attestation) || !(attestation.get("authData") instanceof byte[] authData)) {
            throw new GeneralSecurityException("Antwort des Browsers unvollständig");
        }
        // Layout read below: 32-byte rpId hash, 1 flags byte, 4-byte counter, 16-byte aaguid,
        // 2-byte id length, credential id, then the COSE key.
        ByteBuffer buf = ByteBuffer.wrap(authData);
        checkRp(buf, rpId);
        // Bit 0x01 is the presence flag and 0x40 signals that credential data follows; without it
        // the remaining reads would be meaningless.
        int flags = buf.get() & 0xFF;
        if ((flags & 0x01) == 0) {
            throw new GeneralSecurityException("Der Nutzer war nicht anwesend (Berührung/Bestätigung fehlt)");
        }
        if ((flags & 0x40) == 0) {
            throw new GeneralSecurityException("Keine Schlüsseldaten im Passkey");
        }
        // The counter is a big-endian unsigned 32-bit value, so it is widened to long to avoid
        // negative numbers.
        long signCount = Integer.toUnsignedLong(buf.getInt());
        buf.position(buf.position() + 16); // aaguid
        int credIdLen = buf.getShort() & 0xFFFF;
        byte[] credentialId = new byte[credIdLen];
        buf.get(credentialId);
        // Was jetzt kommt ist der COSE-Schlüssel.
        byte[] coseBytes = Arrays.copyOfRange(authData, buf.position(), authData.length);
        Object cose = Cbor.decodeFirst(coseBytes);
        if (!(cose instanceof Map<?, ?> key)) {
            throw new GeneralSecurityException("Schlüssel des Passkeys unlesbar");
        }
        // COSE key label 3 holds the algorithm number that selects the parsing branch in
        // publicKey.
        int alg = ((Number) key.get(3L)).intValue();
        PublicKey pub = publicKey(key, alg);
        // getEncoded yields the X.509 form, which verify reloads through X509EncodedKeySpec.
        return new Credential(b64u(credentialId), pub.getEncoded(), alg, signCount);
    }

    /**
     * alg and key type must form one of three pairs; any other pair throws.
     */
    private static PublicKey publicKey(Map<?, ?> cose, int alg) throws GeneralSecurityException {
        long kty = ((Number) cose.get(1L)).longValue();
        // P-256 with labels -2 and -3 as the x and y coordinates; BigInteger(1, ...) treats them
        // as unsigned.
        if (alg == -7 && kty == 2) {
            byte[] x = (byte[]) cose.get(-2L);
            byte[] y = (byte[]) cose.get(-3L);
            AlgorithmParameters params = AlgorithmParameters.getInstance("EC");
            params.init(new ECGenParameterSpec("secp256r1"));
            ECParameterSpec spec = params.getParameterSpec(ECParameterSpec.class);
            return KeyFactory.getInstance("EC").generatePublic(
                    new ECPublicKeySpec(new ECPoint(new BigInteger(1, x), new BigInteger(1, y)), spec));
        }
        // RSA takes label -1 as modulus and -2 as public exponent.
        if (alg == -257 && kty == 3) {
            return KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(
                    new BigInteger(1, (byte[]) cose.get(-1L)), new BigInteger(1, (byte[]) cose.get(-2L))));
        }
        if (alg == -8 && kty == 1) {
            // Ed25519: den rohen Schlüssel in das DER-Format der JDK einpacken.
            byte[] x = (byte[]) cose.get(-2L);
            // The raw key is appended after this fixed prefix; exactly 32 bytes of x are copied.
            byte[] spki = HexFormat.of().parseHex("302a300506032b6570032100");
            byte[] der = Arrays.copyOf(spki, spki.length + 32);
            System.arraycopy(x, 0, der, spki.length, 32);
            return KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(der));
        }
        throw new GeneralSecurityException("Verfahren " + alg + " wird nicht unterstützt");
    }

    /** Prüft eine Anmeldung mit einem gespeicherten Passkey und liefert dessen neuen Zähler. */
    public static long verify(Credential cred, String rpId, String challenge, String clientDataB64,
                              String authDataB64, String signatureB64) throws GeneralSecurityException {
        byte[] clientData = B64U.decode(clientDataB64);
        checkClientData(clientData, "webauthn.get", challenge, rpId);
        byte[] authData = B64U.decode(authDataB64);
        ByteBuffer buf = ByteBuffer.wrap(authData);
        checkRp(buf, rpId);
        int flags = buf.get() & 0xFF;
        if ((flags & 0x01) == 0) {
            throw new GeneralSecurityException("Der Nutzer war nicht anwesend");
        }
        // Example: stored count 5 and new 5 is rejected below, new 6 is returned, and new 0 is
        // accepted because authenticators without a counter send 0.
        long signCount = Integer.toUnsignedLong(buf.getInt());

        String algName = switch (cred.algorithm()) {
            case -7 -> "SHA256withECDSA";
            case -257 -> "SHA256withRSA";
            case -8 -> "Ed25519";
            default -> throw new GeneralSecurityException("Verfahren " + cred.algorithm() + " unbekannt");
        };
        // Only -8 can reach the default here, because the switch above has already thrown for
        // unknown algorithms.
        String keyAlg = switch (cred.algorithm()) {
            case -7 -> "EC";
            case -257 -> "RSA";
            default -> "Ed25519";
        };
        PublicKey pub = KeyFactory.getInstance(keyAlg).generatePublic(new X509EncodedKeySpec(cred.publicKey()));
        Signature sig = Signature.getInstance(algName);
        sig.initVerify(pub);
        // The signed data is the raw authenticator data followed by the SHA-256 of the exact
        // client data bytes, in this order.
        sig.update(authData);
        sig.update(MessageDigest.getInstance("SHA-256").digest(clientData));
        if (!sig.verify(B64U.decode(signatureB64))) {
            throw new GeneralSecurityException("Unterschrift des Passkeys ungültig");
        }
        // Ein nicht weitergehender Zähler deutet darauf hin, dass jemand den Schlüssel kopiert hat.
        if (cred.signCount() > 0 && signCount != 0 && signCount <= cred.signCount()) {
            throw new GeneralSecurityException("Zähler des Passkeys ist zurückgegangen – möglicherweise kopiert");
        }
        return signCount;
    }

    private static void checkClientData(byte[] json, String type, String challenge, String rpId)
            throws GeneralSecurityException {
        // Parses the client data bytes as UTF-8 JSON; type distinguishes registration
        // ("webauthn.create") from sign-in ("webauthn.get").
        Map<String, Object> c = Json.parseObject(
                new String(json, StandardCharsets.UTF_8));
        if (!type.equals(c.get("type"))) {
            throw new GeneralSecurityException("Falscher Vorgang: " + c.get("type"));
        }
        // Compares the challenge as ASCII bytes with MessageDigest.isEqual; a missing challenge
        // becomes "null" and fails.
        if (!MessageDigest.isEqual(String.valueOf(c.get("challenge"))
                .getBytes(StandardCharsets.US_ASCII), challenge.getBytes(StandardCharsets.US_ASCII))) {
            throw new GeneralSecurityException("Die Anfrage gehört nicht zu dieser Anmeldung");
        }
        String origin = String.valueOf(c.get("origin"));
        String host;
        try {
            // A malformed origin leaves host null and is rejected below like a mismatch.
            host = URI.create(origin).getHost();
        } catch (IllegalArgumentException e) {
            host = null;
        }
        // The origin host must equal rpId ignoring case, so a port in the origin does not matter.
        if (host == null || !host.equalsIgnoreCase(rpId)) {
            throw new GeneralSecurityException("Herkunft " + origin + " passt nicht zu " + rpId);
        }
        if (!origin.startsWith("https://") && !host.equals("localhost")) {
            throw new GeneralSecurityException("Passkeys nur über HTTPS");
        }
    }

    /**
     * Consumes the first 32 bytes of buf, leaving it at the flags byte for the caller.
     */
    private static void checkRp(ByteBuffer buf, String rpId) throws GeneralSecurityException {
        byte[] hash = new byte[32];
        buf.get(hash);
        byte[] expected = MessageDigest.getInstance("SHA-256").digest(rpId.getBytes(StandardCharsets.UTF_8));
        if (!MessageDigest.isEqual(hash, expected)) {
            throw new GeneralSecurityException("Passkey gehört zu einer anderen Adresse");
        }
    }

    // --- CBOR ---------------------------------------------------------------------

    /** Der kleine Teil von CBOR, den WebAuthn braucht. */
    static final class Cbor {

        /**
         * Read sequentially; each item call advances the stream past what it consumed.
         */
        private final ByteArrayInputStream in;

        private Cbor(byte[] data) {
            this.in = new ByteArrayInputStream(data);
        }

        /**
         * Same as decodeFirst, so trailing bytes after the first item are ignored here too.
         */
        static Object decode(byte[] data) throws GeneralSecurityException {
            return decodeFirst(data);
        }

        /**
         * Reading errors and runtime failures such as a class or cast mismatch are reported as
         * GeneralSecurityException.
         */
        static Object decodeFirst(byte[] data) throws GeneralSecurityException {
            try {
                return new Cbor(data).item();
            } catch (IOException | RuntimeException e) {
                throw new GeneralSecurityException("CBOR unlesbar: " + e.getMessage(), e);
            }
        }

        private Object item() throws IOException {
            // The top three bits are the major type and the low five the argument; the argument is
            // read before the switch, even for major type 7.
            int head = read();
            int major = head >>> 5;
            long length = argument(head & 0x1F);
            return switch (major) {
                case 0 -> length;
                // Negative integers store -1 - n; for example bytes 0x39 0x01 0x00 give argument
                // 256 and value -257.
                case 1 -> -1 - length;
                case 2 -> bytes((int) length);
                case 3 -> new String(bytes((int) length), StandardCharsets.UTF_8);
                case 4 -> {
                    List<Object> list = new ArrayList<>();
                    // Arrays and maps must have definite lengths; the elements are decoded
                    // recursively.
                    for (long i = 0; i < length; i++) list.add(item());
                    yield list;
                }
                case 5 -> {
                    Map<Object, Object> map = new LinkedHashMap<>();
                    // Key then value, in that order, both decoded recursively; insertion order is
                    // kept.
                    for (long i = 0; i < length; i++) map.put(item(), item());
                    yield map;
                }
                // Skips the tag number and returns the tagged item itself.
                case 6 -> item(); // Tags spielen hier keine Rolle
                // In major type 7, simple values 20 and 21 become false and true; everything else,
                // including floats, becomes null.
                default -> switch (head & 0x1F) {
                    case 20 -> Boolean.FALSE;
                    case 21 -> Boolean.TRUE;
                    default -> null;
                };
            };
        }

        /**
         * Values below 24 are the argument itself; 24 to 27 mean 1, 2, 4 or 8 following big-endian
         * bytes, so 0x19 0x01 0xF4 gives 500.
         */
        private long argument(int info) throws IOException {
            if (info < 24) return info;
            int bytes = switch (info) {
                case 24 -> 1;
                case 25 -> 2;
                case 26 -> 4;
                case 27 -> 8;
                default -> throw new IOException("Unbestimmte Längen werden nicht unterstützt");
            };
            long value = 0;
            for (int i = 0; i < bytes; i++) {
                value = (value << 8) | read();
            }
            return value;
        }

        private byte[] bytes(int length) throws IOException {
            // Fails when the stream holds fewer bytes than the announced length.
            byte[] out = in.readNBytes(length);
            if (out.length != length) throw new IOException("zu kurz");
            return out;
        }

        /**
         * Turns end of input into an IOException instead of returning -1.
         */
        private int read() throws IOException {
            int b = in.read();
            if (b < 0) throw new IOException("zu kurz");
            return b;
        }
    }
}
