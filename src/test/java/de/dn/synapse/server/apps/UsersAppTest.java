/*
 * Tests UsersApp against an AuthWorld, which provides the user store, the registry and the home
 * directory. The AppTester is built on the world's services, and try-with-resources closes both.
 * The first test takes an account through its whole life: creation, with its registry folder, VFS
 * home and default rights; a password change; granting and removing admin rights; and deletion
 * with confirmation. The second test checks that the app refuses access when another account holds
 * the only administrator mark.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.api.auth.User;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.security.AuthWorld;
import de.dn.synapse.server.Admins;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class UsersAppTest {

    @TempDir
    Path home;

    @Test
    void anAdministratorManagesAccounts() throws Exception {
        try (AuthWorld world = new AuthWorld(home); AppTester tester = new AppTester(world.services())) {
            // Only the username "test" and its admin mark distinguish the two tests' setups.
            world.users.create("test", "richtig1".toCharArray());
            Admins.mark(world.registry, "test", true);
            tester.open(new UsersApp());

            tester.type("usr-name", "dora").type("usr-password", "start123").click("usr-create");
            User dora = world.users.findByUsername("dora").orElseThrow();
            // Creating an account also creates its registry folder and its home directory in the
            // VFS.
            assertTrue(world.registry.folders("users").contains("dora"));
            assertTrue(Files.isDirectory(world.home.resolve("vfs/home/dora")));
            // Ein gewöhnliches Konto: Programme ja, Systemverwaltung und die Host-Shell nein.
            assertFalse(Admins.isAdmin(world.registry, "dora"));
            assertTrue(Admins.may(world.registry, "dora", "apps/terminal"));
            assertFalse(Admins.may(world.registry, "dora", "shell/system"));

            // Selecting the row points the password, admin and delete controls at that account.
            tester.fire("usr-table", "select", Map.of("value", "dora"));
            tester.type("usr-new-password", "anders99").click("usr-set-password");
            // The check goes to the user store itself, not only to the UI status.
            assertTrue(world.users.verifyPassword(dora, "anders99".toCharArray()));

            // The toggle flips the admin mark, so the second click restores the ordinary account.
            tester.click("usr-admin-toggle");
            assertTrue(Admins.isAdmin(world.registry, "dora"));
            tester.click("usr-admin-toggle");
            assertFalse(Admins.isAdmin(world.registry, "dora"));

            // Deletion only happens after the confirm button; both the account and its registry
            // folder disappear.
            tester.click("usr-delete").click("usr-delete-confirm");
            assertTrue(world.users.findByUsername("dora").isEmpty());
            assertFalse(world.registry.folders("users").contains("dora"));
            assertEquals("Benutzer „dora“ gelöscht.", tester.text("usr-status"));
        }
    }

    @Test
    void onlyTheRightUsersManageMayOpenIt() throws Exception {
        try (AuthWorld world = new AuthWorld(home); AppTester tester = new AppTester(world.services())) {
            world.users.create("test", "richtig1".toCharArray());
            // Marking "root" means an administrator exists, so "test" no longer counts as one by
            // default and is refused.
            Admins.mark(world.registry, "root", true);
            assertTrue(tester.open(new UsersApp()).exists("usr-denied"));
        }
    }
}
