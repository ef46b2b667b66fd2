/*
 * Drives the log-in mask through AuthWorld's virtual browsers: creating the first account, wrong
 * and right passwords, slowing down after repeated failures, and a remembered log-in that lasts
 * until log-out. Each test gets a new world in its own temp home, closed afterwards, and checks
 * the screen by test id along with the registry, the files, the account store and the journal.
 */
package de.dn.synapse.security;

import de.dn.jsd.auth.Auth;
import de.dn.jsd.core.harness.VirtualScreen;
import de.dn.synapse.server.Admins;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LoginTest {

    @TempDir
    Path home;

    private AuthWorld world;

    @BeforeEach
    void setUp() throws Exception {
        world = new AuthWorld(home);
    }

    @AfterEach
    void tearDown() throws Exception {
        world.close();
    }

    /**
     * Fills the mask by test id and waits for the harness to settle, so the result is on screen
     * before the caller asserts.
     */
    private void login(VirtualScreen screen, String name, String password) {
        screen.type("jsd-login-username", name);
        screen.type("jsd-login-password", password);
        screen.click("jsd-login-submit");
        world.settle();
    }

    @Test
    void firstAccountIsMadeInTheMaskThenPasswordsAreChecked() {
        // In an empty home the first browser sees the setup mask; finishing it logs in and marks
        // anna as admin, with a registry folder and a home directory.
        VirtualScreen first = world.browser("c0ffee0000000001");
        assertTrue(first.exists("jsd-setup-hint"), first.tree());
        first.type("jsd-setup-username", "anna");
        first.type("jsd-setup-password", "geheim1");
        first.type("jsd-setup-repeat", "geheim1");
        first.click("jsd-setup-submit");
        world.settle();
        assertTrue(first.exists("desk"));
        assertTrue(Admins.marked(world.registry).contains("anna"));
        assertTrue(world.registry.folders("users").contains("anna"));
        assertTrue(Files.isDirectory(world.home.resolve("vfs/home/anna")));

        // Another client id gets the normal mask, because an account now exists.
        VirtualScreen other = world.browser("c0ffee0000000002");
        assertFalse(other.exists("jsd-setup-hint"));
        login(other, "anna", "falsch");
        assertEquals("Benutzername oder Passwort falsch.", other.text("jsd-login-error"));
        assertFalse(other.exists("desk"));
        login(other, "anna", "geheim1");
        assertTrue(other.exists("desk"));

        assertTrue(world.journal(Journal.Level.WARN).get(0).contains("Anmeldung fehlgeschlagen: „anna“"));
        // The audit entries come back newest first: the password log-in, then the log-in of the
        // new account, then its creation.
        assertEquals(List.of("anna: Angemeldet (Passwort)", "anna: Angemeldet (neues Konto)",
                "anna: Erstes Konto angelegt (Administrator)"), world.journal(Journal.Level.AUDIT));
    }

    @Test
    void repeatedFailuresAreSlowedDownEvenForTheRightPassword() {
        world.users.create("bodo", "richtig1".toCharArray());
        VirtualScreen screen = world.browser("c0ffee0000000003");
        // Three wrong passwords make even the right one be refused with a wait message; the
        // warning has no user, so it starts with ": ".
        for (int i = 0; i < 3; i++) login(screen, "bodo", "falsch" + i);
        login(screen, "bodo", "richtig1");
        assertTrue(screen.text("jsd-login-error").startsWith("Zu viele Versuche. Bitte in "),
                screen.text("jsd-login-error"));
        assertFalse(screen.exists("desk"));
        assertTrue(world.journal(Journal.Level.WARN).get(0).startsWith(": Anmeldung gebremst"));
    }

    @Test
    void stayLoggedInSurvivesANewSessionOfTheSameBrowserUntilLogOut() {
        world.users.create("cora", "richtig1".toCharArray());
        VirtualScreen screen = world.browser("c0ffee0000000004");
        // Ticking remember before logging in registers one device for cora.
        screen.click("jsd-login-remember");
        login(screen, "cora", "richtig1");
        assertTrue(screen.exists("desk"));
        assertEquals(1, world.accounts.devices("cora").size());

        world.closeBrowsers();
        // A new harness with the same client id restores the log-in without the mask, and the
        // session is marked as remembered.
        assertTrue(world.browser("c0ffee0000000004").exists("desk"));
        assertTrue(world.accounts.sessions("cora").get(0).remembered());
        // Abmelden wie am Desktop: danach zeigt derselbe Browser wieder die Maske.
        Auth.forget(world.users, world.session());
        world.closeBrowsers();
        // After forget the same client id shows the mask again and the device is gone.
        assertTrue(world.browser("c0ffee0000000004").exists("jsd-login-username"));
        assertTrue(world.accounts.devices("cora").isEmpty());
    }
}
