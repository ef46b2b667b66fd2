package de.dn.synapse.security;

import de.dn.jsd.core.harness.VirtualScreen;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.server.apps.AccountApp;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SecondFactorTest {

    @Test
    void authenticatorAppAndRecoveryCodesAtTheLogIn() throws Exception {
        try (AuthWorld world = new AuthWorld(); AppTester tester = new AppTester(world.services())) {
            world.users.create("test", "richtig1".toCharArray());
            // Nicht kurz vor dem Ende eines Zeitschritts anfangen.
            while (System.currentTimeMillis() % 30_000 > 25_000) Thread.sleep(200);
            long now = System.currentTimeMillis() / 30_000;

            tester.open(new AccountApp()).click("acc-2fa-setup");
            String secret = tester.text("totp-secret").replace(" ", "");
            tester.type("totp-code", code(secret, now)).click("totp-confirm");
            String[] recovery = tester.text("acc-2fa-codes").trim().split("\\s+");
            assertEquals(10, recovery.length);

            VirtualScreen screen = logIn(world, "c0ffee0000000011");
            assertTrue(screen.exists("sf-code"));
            // Zwei Schritte zurück liegt außerhalb des Fensters; den Code der Einrichtung gibt es nur einmal.
            for (long step : new long[] {now - 2, now}) {
                enter(world, screen, code(secret, step));
                assertEquals("Der Code stimmt nicht.", screen.text("sf-error"));
            }
            enter(world, screen, code(secret, now + 1));
            assertTrue(screen.exists("desk"));

            world.closeBrowsers();
            screen = logIn(world, "c0ffee0000000012");
            enter(world, screen, recovery[0]);
            assertTrue(screen.exists("desk"));
            world.closeBrowsers();
            screen = logIn(world, "c0ffee0000000013");
            enter(world, screen, recovery[0]);
            assertFalse(screen.exists("desk"));

            assertTrue(world.journal(Journal.Level.AUDIT).containsAll(java.util.List.of(
                    "test: Angemeldet (Passwort + Authenticator-App)",
                    "test: Angemeldet (Passwort + Wiederherstellungscode)")));
        }
    }

    private static VirtualScreen logIn(AuthWorld world, String client) {
        VirtualScreen screen = world.browser(client);
        screen.type("jsd-login-username", "test");
        screen.type("jsd-login-password", "richtig1");
        screen.click("jsd-login-submit");
        world.settle();
        return screen;
    }

    private static void enter(AuthWorld world, VirtualScreen screen, String code) {
        screen.type("sf-code", code);
        screen.click("sf-submit");
        world.settle();
    }

    /** RFC 6238 with HMAC-SHA1, six digits, from the base32 secret. */
    private static String code(String secret, long step) throws Exception {
        ByteArrayOutputStream key = new ByteArrayOutputStream();
        int buffer = 0;
        int bits = 0;
        for (char c : secret.toCharArray()) {
            buffer = (buffer << 5) | "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567".indexOf(c);
            bits += 5;
            if (bits >= 8) {
                key.write(buffer >> (bits - 8));
                bits -= 8;
            }
        }
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(key.toByteArray(), "HmacSHA1"));
        byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(step).array());
        int offset = hash[19] & 0xF;
        return "%06d".formatted((ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF) % 1_000_000);
    }
}
