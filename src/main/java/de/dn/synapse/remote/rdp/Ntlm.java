/*
 * Builds the three NTLMv2 messages of a CredSSP logon and then signs and seals the messages that
 * follow. A caller sends negotiate() and passes the peer's reply, together with the exact
 * negotiate bytes, to authenticate(). authenticate() parses the challenge, derives the NTLMv2
 * responses and the session key, and writes the authenticate message with its MIC. It returns that
 * message with a Security object that holds one running RC4 stream and one sequence number per
 * direction, so seal and unseal calls must come in the order the peer processes the messages. The
 * crypto helpers wrap HMAC-MD5, MD5 and RC4 from the JCA and turn a GeneralSecurityException into
 * IllegalStateException.
 */
package de.dn.synapse.remote.rdp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * NTLMv2-Anmeldung für CredSSP: Negotiate-, Challenge- und Authenticate-Nachricht sowie danach Signatur und
 * Versiegelung der Nachrichten.
 */
final class Ntlm {

    static final int NEGOTIATE_UNICODE = 0x00000001;
    static final int REQUEST_TARGET = 0x00000004;
    static final int NEGOTIATE_SIGN = 0x00000010;
    static final int NEGOTIATE_SEAL = 0x00000020;
    static final int NEGOTIATE_NTLM = 0x00000200;
    static final int NEGOTIATE_ALWAYS_SIGN = 0x00008000;
    static final int NEGOTIATE_EXTENDED_SESSIONSECURITY = 0x00080000;
    static final int NEGOTIATE_TARGET_INFO = 0x00800000;
    static final int NEGOTIATE_VERSION = 0x02000000;
    static final int NEGOTIATE_128 = 0x20000000;
    static final int NEGOTIATE_KEY_EXCH = 0x40000000;
    static final int NEGOTIATE_56 = 0x80000000;

    /**
     * Flags requested in the negotiate message; authenticate() also uses them as a mask, so the
     * final flags never go beyond this set plus NEGOTIATE_TARGET_INFO.
     */
    private static final int CLIENT_FLAGS = Ntlm.NEGOTIATE_KEY_EXCH | Ntlm.NEGOTIATE_56 | Ntlm.NEGOTIATE_128
            | Ntlm.NEGOTIATE_VERSION | Ntlm.NEGOTIATE_EXTENDED_SESSIONSECURITY
            | Ntlm.NEGOTIATE_ALWAYS_SIGN | Ntlm.NEGOTIATE_NTLM | Ntlm.NEGOTIATE_SEAL | Ntlm.NEGOTIATE_SIGN
            | Ntlm.REQUEST_TARGET | Ntlm.NEGOTIATE_UNICODE;
    private static final byte[] SIGNATURE = {'N', 'T', 'L', 'M', 'S', 'S', 'P', 0};
    private static final byte[] VERSION = {10, 0, 0x61, 0x4A, 0, 0, 0, 15};
    /**
     * AV pair IDs of the target-info list, where each pair is a 16-bit ID, a 16-bit length and
     * that many value bytes, and AV_EOL ends the list.
     */
    private static final int AV_EOL = 0x0000;
    private static final int AV_FLAGS = 0x0006;
    private static final int AV_TIMESTAMP = 0x0007;
    private static final int AV_TARGET_NAME = 0x0009;
    private static final int AV_CHANNEL_BINDINGS = 0x000A;
    /**
     * Bit in the AV_FLAGS value that announces a MIC in the authenticate message.
     */
    private static final int AV_FLAG_MIC = 0x00000002;
    /**
     * Obergrenze für die Größe einer Challenge-Nachricht der Gegenstelle.
     */
    private static final int MAX_MESSAGE = 64 * 1024;

    private Ntlm() {
    }

    /**
     * Writes a 40-byte message: signature, type 1, CLIENT_FLAGS, empty domain and workstation
     * fields (length 0, maximum 0, offset 0) and VERSION. The caller must keep these exact bytes,
     * because authenticate() hashes them into the MIC.
     */
    static byte[] negotiate() {
        ByteWriter writer = new ByteWriter();
        writer.bytes(SIGNATURE).u32(1).u32(CLIENT_FLAGS);
        writer.u16(0).u16(0).u32(0); // Domäne
        writer.u16(0).u16(0).u32(0); // Arbeitsstation
        writer.bytes(VERSION);
        return writer.toByteArray();
    }

    /**
     * Reads the header at fixed positions: flags at byte 20, the 8-byte server challenge at byte
     * 24 and, only when NEGOTIATE_TARGET_INFO is set, the target-info field at byte 40, whose
     * maximum length is read and ignored.
     */
    static Challenge parseChallenge(byte[] message) throws IOException {
        if (message.length > MAX_MESSAGE) throw new IOException("Fehlerhafte NTLM-Antwort des Rechners.");
        ByteReader reader = new ByteReader(message);
        if (!Arrays.equals(reader.bytes(8), SIGNATURE) || reader.u32() != 2) {
            throw new IOException("Fehlerhafte NTLM-Antwort des Rechners.");
        }
        reader.skip(8); // Zielname (Feld + Versatz)
        int flags = reader.u32();
        byte[] serverChallenge = reader.bytes(8);
        reader.skip(8); // Reserviert
        byte[] targetInfo = new byte[0];
        if ((flags & Ntlm.NEGOTIATE_TARGET_INFO) != 0) {
            int length = reader.u16();
            reader.u16();
            int offset = reader.u32();
            // Rejects a negative offset and any range that would end past the message; comparing
            // against message.length - length avoids the int overflow of offset + length. Example:
            // length 100 and offset 60 in a 150-byte message give 60 > 50 and fail.
            if (offset < 0 || length > message.length || offset > message.length - length) {
                throw new IOException("Fehlerhafte NTLM-Antwort des Rechners.");
            }
            targetInfo = Arrays.copyOfRange(message, offset, offset + length);
        }
        return new Challenge(flags, serverChallenge, targetInfo);
    }

    /**
     * The negotiate and challenge bytes must be exactly those sent and received, because both
     * enter the MIC; fileTime is used only when the challenge carries no 8-byte timestamp.
     */
    static Authentication authenticate(byte[] negotiateMessage, byte[] challengeMessage, String user, String domain,
            String password, String workstation, String servicePrincipal, byte[] clientChallenge,
            byte[] exportedSessionKey, long fileTime) throws IOException {
        Challenge challenge = parseChallenge(challengeMessage);
        // Refuses peers that lack 128-bit keys, extended session security or Unicode, because the
        // UTF-16LE strings and the key handling below assume them.
        int required = Ntlm.NEGOTIATE_128 | Ntlm.NEGOTIATE_EXTENDED_SESSIONSECURITY | Ntlm.NEGOTIATE_UNICODE;
        if ((challenge.flags() & required) != required) {
            throw new IOException(
                    "Der Rechner bietet nur eine veraltete NTLM-Anmeldung an; das wird nicht unterst\u00fctzt.");
        }

        boolean keyExchange = (challenge.flags() & Ntlm.NEGOTIATE_KEY_EXCH) != 0;
        byte[] timestamp = avValue(challenge.targetInfo(), AV_TIMESTAMP);
        byte[] time = timestamp != null && timestamp.length == 8 ? timestamp : littleEndian(fileTime);
        byte[] targetInfo = clientTargetInfo(challenge.targetInfo(), servicePrincipal);
        byte[] ntowf = ntowfV2(password, user, domain);
        byte[] temp = temp(time, clientChallenge, targetInfo);
        // The NT response is NTProofStr, the HMAC over server challenge and temp under the NTOWFv2
        // key, followed by temp itself.
        byte[] ntChallengeResponse = concat(
                hmacMd5(ntowf, challenge.serverChallenge(), temp), temp);
        byte[] lmChallengeResponse;
        // A timestamp pair, even one of the wrong length, makes the LM response 24 zero bytes;
        // otherwise it is the HMAC over both challenges followed by the client challenge.
        if (timestamp != null) {
            lmChallengeResponse = new byte[24]; // Zulässiger Null-Eintrag bei Zeitstempel
        } else {
            lmChallengeResponse = concat(hmacMd5(ntowf, challenge.serverChallenge(), clientChallenge),
                    clientChallenge);
        }
        // The session base key is the HMAC of NTProofStr under the same key.
        byte[] sessionBaseKey = hmacMd5(ntowf, hmacMd5(ntowf,
                challenge.serverChallenge(), temp));
        // With key exchange the caller's exported key becomes the session key and is sent
        // RC4-encrypted under the base key; without it the base key is used and the key field
        // stays empty.
        byte[] sessionKey = keyExchange ? exportedSessionKey : sessionBaseKey;
        byte[] encryptedRandomKey = keyExchange ? rc4(sessionBaseKey, exportedSessionKey) : new byte[0];

        // Echoes the peer's flags, adds VERSION and REQUEST_TARGET, and drops every bit outside
        // CLIENT_FLAGS plus TARGET_INFO, so a flag the peer cleared stays cleared.
        int flags = (challenge.flags() | Ntlm.NEGOTIATE_VERSION | Ntlm.REQUEST_TARGET)
                & (CLIENT_FLAGS | Ntlm.NEGOTIATE_TARGET_INFO);
        byte[] domainBytes = domain.getBytes(StandardCharsets.UTF_16LE);
        byte[] userBytes = user.getBytes(StandardCharsets.UTF_16LE);
        byte[] workstationBytes = workstation.getBytes(StandardCharsets.UTF_16LE);
        // 8 signature + 4 type + six 8-byte fields (48) + 4 flags + 8 version + 16 MIC = 88, where
        // the payload starts.
        int headerLength = 88;
        ByteWriter writer = new ByteWriter();
        writer.bytes(SIGNATURE).u32(3);
        int offset = headerLength;
        // Payload offsets follow the write order further down (domain, user, workstation, LM, NT,
        // key), while the field headers use another order; the two must stay in step.
        int domainOffset = offset;
        offset += domainBytes.length;
        int userOffset = offset;
        offset += userBytes.length;
        int workstationOffset = offset;
        offset += workstationBytes.length;
        int lmOffset = offset;
        offset += lmChallengeResponse.length;
        int ntOffset = offset;
        offset += ntChallengeResponse.length;
        int keyOffset = offset;
        field(writer, lmChallengeResponse.length, lmOffset);
        field(writer, ntChallengeResponse.length, ntOffset);
        field(writer, domainBytes.length, domainOffset);
        field(writer, userBytes.length, userOffset);
        field(writer, workstationBytes.length, workstationOffset);
        field(writer, encryptedRandomKey.length, keyOffset);
        writer.u32(flags).bytes(VERSION);
        int micOffset = writer.size();
        // The MIC sits at byte 72 and is zero while the MIC is computed over the whole message.
        writer.zeros(16);
        writer.bytes(domainBytes).bytes(userBytes).bytes(workstationBytes)
                .bytes(lmChallengeResponse).bytes(ntChallengeResponse).bytes(encryptedRandomKey);
        byte[] result = writer.toByteArray();
        // The MIC is keyed with the session key and covers negotiate, challenge and this message,
        // then overwrites the zero bytes.
        byte[] mic = hmacMd5(sessionKey, negotiateMessage, challengeMessage, result);
        System.arraycopy(mic, 0, result, micOffset, 16);
        return new Authentication(result, new Security(sessionKey, keyExchange));
    }

    /**
     * Writes a buffer header: the length twice (as length and maximum length), then the offset of
     * the bytes in the message.
     */
    private static void field(ByteWriter writer, int length, int offset) {
        writer.u16(length).u16(length).u32(offset);
    }

    /**
     * Copies the peer's AV pairs in order up to AV_EOL, dropping channel bindings and target name
     * because they are written anew, and sets the MIC bit in a 4-byte AV_FLAGS. A flags pair of
     * another size is copied unchanged and a second one is appended. Then come 16 zero bytes of
     * channel bindings, the service principal in UTF-16LE and AV_EOL; an empty list yields just
     * these four pairs.
     */
    static byte[] clientTargetInfo(byte[] serverInfo, String servicePrincipal) throws IOException {
        ByteWriter writer = new ByteWriter();
        boolean flagsWritten = false;
        ByteReader reader = new ByteReader(serverInfo);
        while (reader.remaining() >= 4) {
            int id = reader.u16();
            int length = reader.u16();
            byte[] value = reader.bytes(length);
            if (id == AV_EOL) {
                break;
            }
            if (id == AV_CHANNEL_BINDINGS || id == AV_TARGET_NAME) {
                continue;
            }
            if (id == AV_FLAGS && value.length == 4) {
                // AV_FLAGS is little-endian, so bit 0x2 lies in the first value byte.
                value[0] |= (byte) AV_FLAG_MIC;
                flagsWritten = true;
            }
            writer.u16(id).u16(value.length).bytes(value);
        }
        if (!flagsWritten) {
            writer.u16(AV_FLAGS).u16(4).u32(AV_FLAG_MIC); // MIC-Schutz
        }
        writer.u16(AV_CHANNEL_BINDINGS).u16(16).zeros(16);
        byte[] target = servicePrincipal.getBytes(StandardCharsets.UTF_16LE);
        writer.u16(AV_TARGET_NAME).u16(target.length).bytes(target);
        writer.u16(AV_EOL).u16(0);
        return writer.toByteArray();
    }

    /**
     * Returns the value of the first pair with the wanted ID, or null once AV_EOL is reached or
     * fewer than 4 bytes remain; authenticate() reads null as no timestamp.
     */
    private static byte[] avValue(byte[] info, int wanted) throws IOException {
        ByteReader reader = new ByteReader(info);
        while (reader.remaining() >= 4) {
            int id = reader.u16();
            int length = reader.u16();
            byte[] value = reader.bytes(length);
            if (id == wanted) {
                return value;
            }
            if (id == AV_EOL) {
                break;
            }
        }
        return null;
    }

    static byte[] ntowfV2(String password, String user, String domain) {
        // Only the user name is upper-cased, with Locale.ROOT so the key does not depend on the
        // default locale; the domain keeps its case.
        byte[] ntHash = Md4.digest(password.getBytes(StandardCharsets.UTF_16LE));
        return hmacMd5(ntHash, (user.toUpperCase(Locale.ROOT) + domain).getBytes(StandardCharsets.UTF_16LE));
    }

    /**
     * Two 0x01 bytes, six zeros, the 8-byte time, the client challenge, four zeros, the target
     * info and four zeros; with an 8-byte client challenge and 100 bytes of target info that is 28
     * + 100 + 4 = 132 bytes.
     */
    static byte[] temp(byte[] time, byte[] clientChallenge, byte[] targetInfo) {
        ByteWriter writer = new ByteWriter();
        writer.u8(1).u8(1).zeros(6).bytes(time).bytes(clientChallenge).zeros(4)
                .bytes(targetInfo).zeros(4);
        return writer.toByteArray();
    }

    /**
     * Feeds the parts in order, so the result equals the HMAC of their concatenation.
     */
    static byte[] hmacMd5(byte[] key, byte[]... data) {
        try {
            Mac mac = Mac.getInstance("HmacMD5");
            mac.init(new SecretKeySpec(key, "HmacMD5"));
            for (byte[] part : data) {
                mac.update(part);
            }
            return mac.doFinal();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("HmacMD5 fehlt in dieser Java-Laufzeit", e);
        }
    }

    static byte[] rc4(byte[] key, byte[] data) {
        return rc4(key).update(data);
    }

    /**
     * The returned cipher keeps its keystream position across update calls; Security depends on
     * this to keep one running stream per direction.
     */
    private static Cipher rc4(byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("ARCFOUR");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("RC4 fehlt in dieser Java-Laufzeit", e);
        }
    }

    private static byte[] md5(byte[]... data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            for (byte[] part : data) {
                digest.update(part);
            }
            return digest.digest();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("MD5 fehlt in dieser Java-Laufzeit", e);
        }
    }

    static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /**
     * Lowest byte first; e.g. 0x0102 gives 02 01 00 00 00 00 00 00.
     */
    private static byte[] littleEndian(long value) {
        byte[] result = new byte[8];
        for (int i = 0; i < 8; i++) {
            result[i] = (byte) (value >>> (8 * i));
        }
        return result;
    }

    /**
     * Aktuelle Zeit als Windows-FILETIME (100-ns-Schritte seit 1601-01-01).
     */
    static long fileTimeNow() {
        // 11644473600000 ms separate 1601 from 1970, and the factor 10000 turns ms into 100-ns
        // steps, so a millisecond time of 0 gives 116444736000000000.
        return (System.currentTimeMillis() + 11644473600000L) * 10000L;
    }

    /**
     * Nach der Anmeldung ausgehandelter Signier- und Versiegelungszustand mit je einem RC4-Strom und einer
     * Folgenummer pro Richtung.
     */
    static final class Security {

        /**
         * Each key is the MD5 of the session key followed by one of these strings, including its
         * trailing NUL.
         */
        private static final String CLIENT_SIGNING = "session key to client-to-server signing key magic constant\0";
        private static final String SERVER_SIGNING = "session key to server-to-client signing key magic constant\0";
        private static final String CLIENT_SEALING = "session key to client-to-server sealing key magic constant\0";
        private static final String SERVER_SEALING = "session key to server-to-client sealing key magic constant\0";

        private final byte[] sendSigningKey;
        private final byte[] receiveSigningKey;
        private final Cipher sendCipher;
        private final Cipher receiveCipher;
        private final boolean keyExchange;

        /**
         * Both start at 0 and rise by one per message in their direction.
         */
        private int sendSequence;
        private int receiveSequence;

        Security(byte[] sessionKey, boolean keyExchange) {
            this(sessionKey, keyExchange, true);
        }

        /**
         * With client false the directions swap, so two instances built from one session key, one
         * per side, match each other.
         */
        Security(byte[] sessionKey, boolean keyExchange, boolean client) {
            this.keyExchange = keyExchange;
            sendSigningKey = key(sessionKey, client ? CLIENT_SIGNING : SERVER_SIGNING);
            receiveSigningKey = key(sessionKey, client ? SERVER_SIGNING : CLIENT_SIGNING);
            sendCipher = Ntlm.rc4(key(sessionKey, client ? CLIENT_SEALING : SERVER_SEALING));
            receiveCipher = Ntlm.rc4(key(sessionKey, client ? SERVER_SEALING : CLIENT_SEALING));
        }

        private static byte[] key(byte[] sessionKey, String magic) {
            return md5(sessionKey, magic.getBytes(StandardCharsets.US_ASCII));
        }

        /**
         * Encrypts the payload before the signature because both draw on the same send stream,
         * first the payload and then, with key exchange, the checksum. The result is the 16-byte
         * signature followed by the ciphertext.
         */
        synchronized byte[] seal(byte[] plain) {
            byte[] encrypted = sendCipher.update(plain);
            byte[] signature = signature(sendCipher, sendSigningKey, sendSequence++, plain);
            return concat(signature, encrypted);
        }

        /**
         * Decrypts first and then recomputes the signature from the plaintext in the same stream
         * order as seal; the receive stream and sequence advance even when the check fails.
         */
        synchronized byte[] unseal(byte[] sealed) throws IOException {
            if (sealed.length < 16) {
                throw new IOException("Fehlerhafte verschlüsselte Nachricht vom Rechner.");
            }
            byte[] plain = receiveCipher.update(Arrays.copyOfRange(sealed, 16, sealed.length));
            // Cipher.update may return null when it produces no output, as for an empty payload.
            if (plain == null) {
                plain = new byte[0];
            }
            byte[] expected = signature(receiveCipher, receiveSigningKey, receiveSequence++, plain);
            if (!MessageDigest.isEqual(expected, Arrays.copyOf(sealed, 16))) {
                throw new IOException("Die Signatur einer Nachricht des Rechners stimmt nicht.");
            }
            return plain;
        }

        /**
         * Layout: version 1 as 4 bytes, the first 8 bytes of the HMAC over sequence and plaintext
         * (RC4-encrypted with key exchange), then the sequence little-endian; sequence 1 ends in
         * 01 00 00 00.
         */
        private byte[] signature(Cipher cipher, byte[] signingKey, int sequence, byte[] plain) {
            byte[] sequenceBytes = {(byte) sequence, (byte) (sequence >>> 8), (byte) (sequence >>> 16),
                    (byte) (sequence >>> 24)};
            byte[] checksum = Arrays.copyOf(Ntlm.hmacMd5(signingKey, sequenceBytes, plain), 8);
            if (keyExchange) {
                checksum = cipher.update(checksum);
            }
            return concat(new byte[]{1, 0, 0, 0}, checksum, sequenceBytes);
        }
    }

    /**
     * targetInfo is empty when the peer did not set NEGOTIATE_TARGET_INFO.
     */
    record Challenge(int flags, byte[] serverChallenge, byte[] targetInfo) {
    }

    /**
     * The finished authenticate message with the signing and sealing state for the rest of the
     * session.
     */
    record Authentication(byte[] message, Security security) {
    }
}
