/*
 * Tests the second log-in step after the password: an authenticator-app secret set up through
 * AccountApp, one-time recovery codes, and a passkey assertion that the test signs itself with an
 * EC key. Each test builds an AuthWorld on the temporary home and creates the user "test". It then
 * passes the password screen in a virtual browser with logIn. Next it answers the second-factor
 * prompt, either with enter or with an event on the passkey bridge. Success is judged by whether
 * the "desk" element appears, plus what the audit journal and the passkey store record. code
 * computes the six-digit codes the server must accept, and sha256 builds the data a passkey signs.
 */
package de.dn.synapse.security;

import de.dn.jsd.core.harness.VirtualScreen;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.server.apps.AccountApp;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import de.dn.jsd.api.json.Json;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.util.Base64;
import java.util.Map;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SecondFactorTest {

    @TempDir
    Path home;

    @Test
    void authenticatorAppAndRecoveryCodesAtTheLogIn() throws Exception {
        try (AuthWorld world = new AuthWorld(home); AppTester tester = new AppTester(world.services())) {
            world.users.create("test", "richtig1".toCharArray());
            // Nicht kurz vor dem Ende eines Zeitschritts anfangen.
            while (System.currentTimeMillis() % 30_000 > 25_000) Thread.sleep(200);
            // The current 30-second time step, the counter the codes are derived from; the wait
            // above leaves at least five seconds before the step changes, so codes for now and its
            // neighbours keep their meaning while the test runs.
            long now = System.currentTimeMillis() / 30_000;

            tester.open(new AccountApp()).click("acc-2fa-setup");
            // The secret is shown in groups separated by spaces; base32 decoding in code needs
            // them removed.
            String secret = tester.text("totp-secret").replace(" ", "");
            // Confirming the setup spends the code of step now, which is why entering it again at
            // the log-in is refused.
            tester.type("totp-code", code(secret, now)).click("totp-confirm");
            // The ten recovery codes are shown separated by whitespace.
            String[] recovery = tester.text("acc-2fa-codes").trim().split("\\s+");
            assertEquals(10, recovery.length);

            // Every log-in uses a different client id, so each one opens its own browser session.
            VirtualScreen screen = logIn(world, "c0ffee0000000011");
            assertTrue(screen.exists("sf-code"));
            // Zwei Schritte zurück liegt außerhalb des Fensters; den Code der Einrichtung gibt es nur einmal.
            for (long step : new long[] {now - 2, now}) {
                enter(world, screen, code(secret, step));
                assertEquals("Der Code stimmt nicht.", screen.text("sf-error"));
            }
            // One step ahead is accepted and has not been used yet, so this log-in reaches the
            // desk.
            enter(world, screen, code(secret, now + 1));
            assertTrue(screen.exists("desk"));

            // The open sessions are ended so that the next log-in starts from the password screen
            // again.
            world.closeBrowsers();
            screen = logIn(world, "c0ffee0000000012");
            enter(world, screen, recovery[0]);
            assertTrue(screen.exists("desk"));
            world.closeBrowsers();
            screen = logIn(world, "c0ffee0000000013");
            // The same recovery code a second time no longer reaches the desk: each code works
            // once.
            enter(world, screen, recovery[0]);
            assertFalse(screen.exists("desk"));

            // The audit lines name the second factor that was used, one line for each successful
            // method.
            assertTrue(world.journal(Journal.Level.AUDIT).containsAll(java.util.List.of(
                    "test: Angemeldet (Passwort + Authenticator-App)",
                    "test: Angemeldet (Passwort + Wiederherstellungscode)")));
        }
    }

    @Test
    void passkeyAtTheLogIn() throws Exception {
        try (AuthWorld world = new AuthWorld(home)) {
            world.users.create("test", "richtig1".toCharArray());
            // A P-256 key pair; its public half is stored as the passkey and its private half
            // signs the assertion below.
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(new ECGenParameterSpec("secp256r1"));
            KeyPair key = generator.generateKeyPair();
            // Registers the public key under credential id "key-1" for user test; after the log-in
            // the store must report sign count 1, the counter carried in authData.
            world.accounts.store().addPasskey("test",
                    new WebAuthn.Credential("key-1", key.getPublic().getEncoded(), -7, 0), "Laptop");

            VirtualScreen screen = logIn(world, "c0ffee0000000014");
            screen.click("sf-passkey");
            world.settle();
            // Clicking the passkey button publishes the pending request as JSON on the bridge
            // element; its challenge and id must be echoed back.
            Map<String, Object> request = Json.parseObject(screen.attribute("sf-passkey-bridge", "request"));
            // Was ein Authenticator im Browser unterschreibt: Authenticator-Daten und Hash der Client-Daten.
            byte[] clientData = Json.write(Map.of("type", "webauthn.get", "challenge", request.get("challenge"),
                    "origin", "http://localhost:8470")).getBytes(StandardCharsets.UTF_8);
            // 37 bytes of authenticator data: 32 for the SHA-256 of the relying-party id
            // "localhost", one flags byte, and a four-byte big-endian counter of 1.
            byte[] authData = ByteBuffer.allocate(37).put(sha256("localhost".getBytes(StandardCharsets.UTF_8)))
                    .put((byte) 0x05).putInt(1).array();
            // The signature covers authData followed by the SHA-256 of clientData, in that order,
            // just as the server recomputes it.
            Signature signer = Signature.getInstance("SHA256withECDSA");
            signer.initSign(key.getPrivate());
            signer.update(authData);
            signer.update(sha256(clientData));
            // All binary fields travel as URL-safe base64 without padding.
            Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
            // Fires the result a browser would deliver; the id matches it to the pending request,
            // and credentialId selects the stored key that checks the signature.
            screen.fire("sf-passkey-bridge", "result", Map.of("value", Json.write(Map.of("id", request.get("id"),
                    "rpId", "localhost", "credentialId", "key-1", "clientData", b64.encodeToString(clientData),
                    "authData", b64.encodeToString(authData), "signature", b64.encodeToString(signer.sign())))));
            world.settle();
            assertTrue(screen.exists("desk"), screen.tree());
            assertEquals(1, world.accounts.store().passkey("key-1").orElseThrow().signCount());
        }
    }

    private static byte[] sha256(byte[] data) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(data);
    }

    /**
     * Enters the correct password and waits until the server has answered, leaving the screen at
     * the second-factor prompt.
     */
    private static VirtualScreen logIn(AuthWorld world, String client) {
        VirtualScreen screen = world.browser(client);
        screen.type("jsd-login-username", "test");
        screen.type("jsd-login-password", "richtig1");
        screen.click("jsd-login-submit");
        world.settle();
        return screen;
    }

    /**
     * Types a code into the prompt, submits it and waits for the outcome; the result is read from
     * the screen afterwards.
     */
    private static void enter(AuthWorld world, VirtualScreen screen, String code) {
        screen.type("sf-code", code);
        screen.click("sf-submit");
        world.settle();
    }

    /** RFC 6238 with HMAC-SHA1, six digits, from the base32 secret. */
    private static String code(String secret, long step) throws Exception {
        // Collects the bytes decoded from the base32 secret, which form the HMAC key.
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : secret.toCharArray()) {
            // Every base32 character adds five bits to the buffer; for example eight characters
            // give 40 bits, which become five key bytes.
            buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            bits += 5;
            if (bits >= 8) {
                // As soon as eight bits are available, the top eight are written out; write keeps
                // only the low byte, so older bits still in the buffer do no harm.
                key.write(buffer >> (bits - 8));
                bits -= 8;
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
        // The time step is hashed as an eight-byte big-endian counter.
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        // Dynamic truncation: the low four bits of the last byte of the 20-byte SHA-1 digest pick
        // an offset from 0 to 15, and four bytes are read from there.
        int offset = hash[19] & 0xF;
        // The sign bit is cleared, the value is reduced mod 1,000,000 and padded to six digits, so
        // 1234 becomes "001234".
        return "%06d".formatted((ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF) % 1_000_000);
    }
}
