/*
 * Drives the account app through an AppTester built on an AuthWorld's services, then checks the
 * result in the world's user, security-store and account records rather than only on screen. The
 * first test covers password changes, recovery codes and removing second factors. The second logs
 * in from a virtual browser with "remember" ticked and ends that session from the app. It then
 * lets the same browser return by its cookie and forgets the device. Each test builds its own
 * world in a temporary home, and try-with-resources closes both world and tester.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.api.session.Session;
import de.dn.jsd.core.harness.VirtualScreen;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.security.AuthWorld;
import de.dn.synapse.security.SecurityStore;
import de.dn.synapse.security.WebAuthn;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** „Mein Konto“: das eigene Passwort, die zweiten Faktoren, Sitzungen und gemerkte Geräte. */
class AccountAppTest {

    /**
     * A new temporary directory for each test becomes the AuthWorld's home, so users, sessions and
     * devices never carry over between tests.
     */
    @TempDir
    Path home;

    @Test
    void passwordRecoveryCodesPasskeyAndAppRemoved() throws Exception {
        // Resources close in reverse order, the tester before the world whose services it uses.
        try (AuthWorld world = new AuthWorld(home); AppTester tester = new AppTester(world.services())) {
            world.users.create("test", "richtig1".toCharArray());
            SecurityStore store = world.accounts.store();
            // The new password and its repeat match, so the only check that can fail on this first
            // attempt is the wrong old password.
            tester.open(new AccountApp()).type("acc-old", "falsch").type("acc-new", "neu-1234")
                    .type("acc-repeat", "neu-1234").click("acc-password");
            assertEquals("Das bisherige Passwort stimmt nicht.", tester.text("acc-status"));
            // The old password is now right, but the repeat differs by one character; only the
            // start of the status is compared.
            tester.type("acc-old", "richtig1").type("acc-repeat", "neu-1235").click("acc-password");
            assertTrue(tester.text("acc-status").startsWith("Das neue Passwort braucht"));
            tester.type("acc-repeat", "neu-1234").click("acc-password");
            // Checked against the stored user rather than the screen, which shows that the change
            // was saved.
            assertTrue(world.users.verifyPassword(world.users.findByUsername("test").orElseThrow(), "neu-1234".toCharArray()));

            // No authenticator or passkey exists yet, so generating recovery codes is refused.
            tester.click("acc-2fa-codes-new");
            assertEquals("Erst die App oder einen Passkey einrichten.", tester.text("acc-status"));
            // Factors are set up directly in the store with a fixed secret, and the authenticator
            // is confirmed with the current 30-second time step, since currentTimeMillis / 30000
            // is that step number.
            store.totpPending("test", "JBSWY3DPEHPK3PXP");
            store.totpConfirm("test", System.currentTimeMillis() / 30_000);
            store.addPasskey("test", new WebAuthn.Credential("key-1", new byte[] {1, 2, 3}, -7, 0), "Laptop");
            List<String> old = store.newRecoveryCodes("test");
            // Opened again so the app reads the factors that were added behind its back.
            tester.open(new AccountApp()).click("acc-2fa-codes-new");
            // The codes are shown separated by whitespace, so splitting on runs of whitespace
            // gives one entry per code.
            String[] codes = tester.text("acc-2fa-codes").trim().split("\\s+");
            assertEquals(10, codes.length);
            // Only the first new code is compared with the earlier list.
            assertFalse(old.contains(codes[0]), "new codes replace the old");

            // The passkey is selected by its credential id, and removal happens only after the
            // confirm button.
            tester.fire("acc-passkeys", "select", Map.of("value", "key-1")).click("acc-passkey-remove")
                    .click("acc-passkey-remove-confirm");
            assertTrue(store.passkeys("test").isEmpty());
            // Removing the authenticator after the passkey leaves no factor at all, and the next
            // assertions expect the recovery codes to be dropped with it.
            tester.click("acc-2fa-remove").click("acc-2fa-remove-confirm");
            assertTrue(store.totp("test").isEmpty());
            assertEquals(0, store.recoveryCodesLeft("test"), "no factor left, no codes");
            assertTrue(tester.text("acc-2fa-state").startsWith("Authenticator-App: nicht eingerichtet · Passkeys: 0"));
        }
    }

    @Test
    void anotherSessionIsLoggedOutAndARememberedDeviceForgotten() throws Exception {
        try (AuthWorld world = new AuthWorld(home); AppTester tester = new AppTester(world.services())) {
            world.users.create("test", "richtig1".toCharArray());
            // A fixed browser id; opening a browser with the same id later brings back the same
            // cookie.
            VirtualScreen screen = world.browser("c0ffee00000000a1");
            // Ticking "remember" before submitting is what creates the device forgotten in the
            // second half.
            screen.click("jsd-login-remember");
            screen.type("jsd-login-username", "test");
            screen.type("jsd-login-password", "richtig1");
            screen.click("jsd-login-submit");
            // Lets the login finish before the session is read and counted.
            world.settle();
            Session other = world.session();
            assertEquals(1, world.accounts.sessions("test").size());

            tester.open(new AccountApp());
            // The sessions table's rows attribute must carry the browser session's id, which the
            // select event below uses as its value.
            assertTrue(tester.attribute("acc-sessions", "rows").contains(other.id()));
            tester.fire("acc-sessions", "select", Map.of("value", other.id())).click("acc-session-logout");
            assertTrue(world.accounts.sessions("test").isEmpty(), "logged out");

            // The same browser comes back by its cookie; forgetting the device ends that, too.
            world.closeBrowsers();
            // After every browser is closed, the reopened browser reaches the desktop without a
            // login, through the remembered device.
            assertTrue(world.browser("c0ffee00000000a1").exists("desk"));
            // Devices are selected by their key hash, the value the devices list uses.
            String device = world.accounts.devices("test").get(0).keyHash();
            // The return opened a new session, distinct from the one logged out above.
            assertNotEquals(other.id(), world.session().id());
            tester.open(new AccountApp()).fire("acc-devices", "select", Map.of("value", device))
                    .click("acc-device-forget").click("acc-device-forget-confirm");
            assertTrue(world.accounts.devices("test").isEmpty());
            // Forgetting the device also ends the session it had opened.
            assertTrue(world.accounts.sessions("test").isEmpty(), "its session ended");
        }
    }
}
