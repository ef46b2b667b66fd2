package de.dn.synapse.remote.rdp;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.net.ssl.SSLException;

/**
 * CredSSP: Anmeldung auf Netzwerkebene über TLS mit NTLM.
 *
 * <p>Ablauf: NTLM-Negotiate senden, Challenge empfangen, Authenticate samt gesiegeltem
 * öffentlichen TLS-Schlüssel des Rechners senden, dessen Bestätigung prüfen und erst danach
 * die Zugangsdaten verschlüsselt übertragen. Ab Version 5 wird statt des Schlüssels ein
 * SHA-256 über Magie, Nonce und Schlüssel gesiegelt.
 */
final class CredSsp {

    /** Die Protokollversion, die dieser Client anbietet. */
    static final int VERSION = 6;

    /** Obergrenze für die Länge einer empfangenen TSRequest-Nachricht. */
    private static final int MAX_REQUEST = 64 * 1024;

    /** Magie des Binding Hash, samt abschließendem Null-Byte. */
    private static final byte[] CLIENT_SERVER_HASH_MAGIC =
            "CredSSP Client-To-Server Binding Hash\0".getBytes(StandardCharsets.US_ASCII);
    /**
     * The trailing NUL is part of the hashed input, so the array is 38 bytes, not 37.
     */
    private static final byte[] SERVER_CLIENT_HASH_MAGIC =
            "CredSSP Server-To-Client Binding Hash\0".getBytes(StandardCharsets.US_ASCII);

    private CredSsp() {
    }

    /** Eine TSRequest-Nachricht; alle Felder außer der Version optional. */
    record Request(int version, byte[] negoToken, byte[] authInfo, byte[] pubKeyAuth,
                   int errorCode, byte[] clientNonce) {

        byte[] encode() {
            // Felder als kontextspezifische Tags in der Reihenfolge ihrer Nummern.
            byte[][] fields = new byte[6][];
            int count = 0;
            fields[count++] = Der.tagged(0, Der.integer(version));
            if (negoToken != null) {
                // NegoData = SEQUENCE OF SEQUENCE { [0] NegoToken }; hier genau ein Eintrag.
                fields[count++] = Der.tagged(1, Der.sequence(
                        Der.sequence(Der.tagged(0, Der.octets(negoToken)))));
            }
            if (authInfo != null) {
                fields[count++] = Der.tagged(2, Der.octets(authInfo));
            }
            if (pubKeyAuth != null) {
                fields[count++] = Der.tagged(3, Der.octets(pubKeyAuth));
            }
            // An error code of 0 is left out, and decode's default of 0 reads back the same value.
            if (errorCode != 0) {
                fields[count++] = Der.tagged(4, Der.integer(errorCode));
            }
            if (clientNonce != null) {
                fields[count++] = Der.tagged(5, Der.octets(clientNonce));
            }
            return Der.sequence(Arrays.copyOf(fields, count));
        }

        static Request decode(byte[] bytes) throws IOException {
            // The outer element must be a SEQUENCE. Fields arrive as constructed context tags 0xA0
            // to 0xA5.
            Der.Reader fields = new Der.Reader(bytes).next(0x30).reader();
            int version = 0;
            byte[] negoToken = null;
            byte[] authInfo = null;
            byte[] pubKeyAuth = null;
            int errorCode = 0;
            byte[] clientNonce = null;
            while (fields.hasNext()) {
                Der.Element field = fields.next();
                Der.Reader inner = field.reader();
                switch (field.tag()) {
                    case 0xA0 -> version = inner.next(0x02).intValue();
                    // Unwraps NegoData down to the first NegoToken. Any further entries are
                    // ignored.
                    case 0xA1 -> negoToken = inner.next(0x30).reader().next(0x30).reader()
                            .next(0xA0).reader().next(0x04).content();
                    case 0xA2 -> authInfo = inner.next(0x04).content();
                    case 0xA3 -> pubKeyAuth = inner.next(0x04).content();
                    case 0xA4 -> errorCode = inner.next(0x02).intValue();
                    case 0xA5 -> clientNonce = inner.next(0x04).content();
                    default -> {
                        // Unbekannte Felder werden übersprungen.
                    }
                }
            }
            return new Request(version, negoToken, authInfo, pubKeyAuth, errorCode, clientNonce);
        }
    }

    /**
     * Nimmt die ganze Anmeldung vor. {@code out} und {@code in} sind die TLS-Ströme. Wirft
     * {@link IOException} mit lesbarer Meldung, wenn der Server ablehnt oder die TLS-Bindung nicht
     * aufgeht (letzteres heißt: mögliche Lausche-Attacke, den Vorgang also abbrechen).
     */
    static void authenticate(InputStream in, OutputStream out, byte[] serverPublicKey,
                             String user, String domain, String password, String host,
                             SecureRandom random) throws IOException {
        byte[] negotiate = Ntlm.negotiate();
        send(out, new Request(VERSION, negotiate, null, null, 0, null));

        Request challenge = receive(in, false);
        if (challenge.negoToken() == null) {
            throw new IOException("Der Rechner hat die Anmeldung auf Netzwerkebene nicht beantwortet.");
        }
        // Uses the lower of the two versions. Below 2 the exchange is refused.
        int version = Math.min(VERSION, challenge.version());
        if (version < 2) {
            throw new IOException("Der Rechner spricht eine unbekannte CredSSP-Version (" + challenge.version() + ").");
        }

        // Fresh random values on every attempt. Reusing them would make seals repeat across
        // connections.
        byte[] clientChallenge = new byte[8];
        byte[] sessionKey = new byte[16];
        byte[] nonce = new byte[32];
        random.nextBytes(clientChallenge);
        random.nextBytes(sessionKey);
        random.nextBytes(nonce);

        Ntlm.Authentication authentication = Ntlm.authenticate(negotiate, challenge.negoToken(),
                user, domain, password, "SYNAPSE", "TERMSRV/" + host,
                clientChallenge, sessionKey, Ntlm.fileTimeNow());
        Ntlm.Security security = authentication.security();

        // Ab Version 5 wird nicht der öffentliche Schlüssel selbst gesiegelt, sondern ein SHA-256
        // über Magie, Nonce und Schlüssel; das Nonce geht mit.
        boolean hashed = version >= 5;
        byte[] binding = hashed ? sha256(CLIENT_SERVER_HASH_MAGIC, nonce, serverPublicKey)
                : serverPublicKey;
        send(out, new Request(VERSION, authentication.message(), null,
                security.seal(binding), 0, hashed ? nonce : null));

        Request confirmation = receive(in, true);
        if (confirmation.pubKeyAuth() == null) {
            throw new IOException("Der Rechner hat die Anmeldung nicht bestätigt.");
        }
        byte[] answer = security.unseal(confirmation.pubKeyAuth());
        byte[] expected;
        if (hashed) {
            expected = sha256(SERVER_CLIENT_HASH_MAGIC, nonce, serverPublicKey);
        } else {
            expected = serverPublicKey.clone();
            // The increment is byte arithmetic, so 0xFF wraps to 0x00.
            expected[0]++; // ohne Hash bestätigt der Server mit um eins erhöhtem ersten Byte
        }
        // Constant-time comparison. Arrays of different length also count as unequal.
        if (!MessageDigest.isEqual(expected, answer)) {
            throw new IOException("Der Rechner hat seinen TLS-Schlüssel nicht bestätigt – die Verbindung wird "
                    + "möglicherweise abgehört. Abgebrochen.");
        }

        // Erst jetzt gehen die Zugangsdaten hinaus, verschlüsselt.
        byte[] passwordCredentials = Der.sequence(
                Der.tagged(0, Der.octets(domain.getBytes(StandardCharsets.UTF_16LE))),
                Der.tagged(1, Der.octets(user.getBytes(StandardCharsets.UTF_16LE))),
                Der.tagged(2, Der.octets(password.getBytes(StandardCharsets.UTF_16LE))));
        byte[] credentials = Der.sequence(
                Der.tagged(0, Der.integer(1)), // TSPasswordCreds
                Der.tagged(1, Der.octets(passwordCredentials)));
        send(out, new Request(VERSION, null, security.seal(credentials), null, 0, null));
    }

    private static void send(OutputStream out, Request request) throws IOException {
        out.write(request.encode());
        out.flush();
    }

    /** Liest eine TSRequest-Nachricht samt ihrer BER-Länge und meldet berichtete Fehlschläge. */
    private static Request receive(InputStream in, boolean afterProof) throws IOException {
        byte[] bytes;
        try {
            bytes = readElement(in);
        } catch (EOFException | SocketException | SSLException e) {
            // Nach einem abgewiesenen Beweis beendet der Server die Verbindung; das zeigt sich
            // als Abbruch der TLS-Verbindung.
            if (afterProof) {
                throw new IOException("Anmeldung abgelehnt: Benutzername oder Kennwort falsch.", e);
            }
            throw new IOException("Der Rechner hat die Verbindung während der Anmeldung beendet.", e);
        }
        Request request = Request.decode(bytes);
        // A non-zero errorCode from the server turns into a readable NTSTATUS message instead of a
        // decode failure later.
        if (request.errorCode() != 0) {
            throw new IOException(RdpMessages.ntStatus(request.errorCode()));
        }
        return request;
    }

    /** Liest ein vollständiges TSRequest-Element – BER-Länge mit bis zu drei Längen-Bytes. */
    static byte[] readElement(InputStream in) throws IOException {
        int tag = readByte(in);
        int first = readByte(in);
        // Tag, first length byte and up to three further length bytes give at most 5.
        byte[] header = new byte[5];
        header[0] = (byte) tag;
        header[1] = (byte) first;
        int headerLength = 2;
        int length = first;
        // Long form, e.g. 0x82 0x01 0x2C gives 300. Count 0 (indefinite length) and counts above 3
        // are refused.
        if (first >= 0x80) {
            int count = first & 0x7F;
            if (count == 0 || count > 3) {
                throw new IOException("Fehlerhafte Antwort des Rechners bei der Anmeldung.");
            }
            length = 0;
            for (int i = 0; i < count; i++) {
                int b = readByte(in);
                header[headerLength++] = (byte) b;
                length = (length << 8) | b;
            }
        }
        // Checked before allocating, so a bogus length cannot ask for more than 65,536 bytes.
        if (tag != 0x30 || length > MAX_REQUEST) {
            throw new IOException("Fehlerhafte Antwort des Rechners bei der Anmeldung.");
        }
        // The header is kept in front so that decode receives the complete element.
        byte[] result = Arrays.copyOf(header, headerLength + length);
        int read = in.readNBytes(result, headerLength, length);
        if (read < length) {
            throw new EOFException();
        }
        return result;
    }

    private static int readByte(InputStream in) throws IOException {
        int value = in.read();
        if (value < 0) {
            throw new EOFException();
        }
        return value;
    }

    /** Zieht den rohen Schlüssel (BIT STRING) aus einem SubjectPublicKeyInfo-Eintrag. */
    static byte[] subjectPublicKey(byte[] subjectPublicKeyInfo) throws IOException {
        Der.Reader info = new Der.Reader(subjectPublicKeyInfo).next(0x30).reader();
        info.next(0x30); // Algorithmenkennung, interessiert hier nicht
        byte[] bits = info.next(0x03).content();
        // Das erste Byte des BIT STRING zählt die ungenutzten Bits; der Rest ist der Schlüssel.
        if (bits.length < 2) {
            throw new IOException("Das Zertifikat des Rechners enthält keinen Schlüssel.");
        }
        return Arrays.copyOfRange(bits, 1, bits.length);
    }

    private static byte[] sha256(byte[]... parts) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (byte[] part : parts) {
                digest.update(part);
            }
            return digest.digest();
        } catch (GeneralSecurityException e) {
            // Every Java runtime has to provide SHA-256, so this can only happen in a broken
            // runtime.
            throw new IllegalStateException("SHA-256 fehlt in dieser Java-Laufzeit", e);
        }
    }
}
