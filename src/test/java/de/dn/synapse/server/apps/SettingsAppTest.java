/*
 * Saves the settings app page by page as administrator test, then reads back what landed in the
 * registry, the kernel or a registered extension. SettingsApp takes an optional page name to open
 * on. Each test fills fields by id, saves, and checks both the stored value and the notice the app
 * shows. lastNotice returns the latest notice, so each check refers to the click just before it.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.core.auth.SqliteUserStore;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.security.tls.TlsManager;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.StartMode;
import de.dn.synapse.server.World;
import de.dn.synapse.vfs.Vfs;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Die Einstellungen, Seite für Seite, wie ein Administrator sie speichert. */
class SettingsAppTest {

    @TempDir
    Path home;
    World world;
    Registry registry;
    Kernel kernel;
    Vfs vfs;
    SqliteUserStore users;
    AppTester tester;

    @BeforeEach
    void open() {
        world = new World(home);
        registry = world.registry;
        kernel = world.kernel;
        vfs = world.drives("test");
        Admins.mark(registry, "test", true);
        users = world.users;
        tester = world.tester();
    }

    @AfterEach
    void close() {
        world.close();
    }

    String lastNotice() {
        // Throws when no notice has been shown yet, as index -1 is out of range.
        return tester.notices().get(tester.notices().size() - 1);
    }

    @Test
    void autoLoginWantsAnExistingUser() {
        // kiosk exists in the user store and niemand does not, so the first save is refused and
        // nothing is stored.
        users.create("kiosk", "geheim12".toCharArray());
        tester.open(new SettingsApp()).choose("set-login-mode", "auto").type("set-auto-user", "niemand").click("set-save");
        assertTrue(lastNotice().startsWith("Den Benutzer „niemand“ gibt es nicht"), lastNotice());
        // The surrounding spaces are trimmed before the lookup and before storing, so kiosk is
        // found and saved.
        tester.type("set-auto-user", " kiosk ").click("set-save");
        assertTrue(lastNotice().startsWith("Gespeichert."), lastNotice());
        assertEquals("auto", registry.getString("system/login/mode", ""));
        assertEquals("kiosk", registry.getString("system/login/autoUser", ""));
    }

    @Test
    void nodeNameAndAddress() {
        // The node name is normalized to lower case with spaces and underscores turned into
        // hyphens: " Mein Knoten_1 " becomes mein-knoten-1.
        tester.open(new SettingsApp("system")).type("set-node-name", " Mein Knoten_1 ").type("set-bind", "0.0.0.0")
                .click("set-save");
        assertEquals("mein-knoten-1", kernel.nodeName());
        assertEquals("0.0.0.0", registry.getString("system/desktop/bindAddress", ""));
    }

    @Test
    void startModeOnTheHostLogin() {
        // Built over the same registry and home and registered as an extension, so the start page
        // finds and changes it.
        StartMode modes = new StartMode(registry, home, "http://127.0.0.1:36000/");
        kernel.extend(StartMode.class, modes);
        tester.open(new SettingsApp("start")).choose("set-start-mode", "service").click("set-save");
        assertEquals(StartMode.Mode.SERVICE, modes.current().orElseThrow());
    }

    @Test
    void aiTimesAreClampedAndTheKeyKeptOrDropped() {
        // Out-of-range times are clamped: the timeout 5 is raised to 10 in the field, the connect
        // timeout 9999 lowered to 600 in the registry.
        tester.open(new SettingsApp("ai")).type("set-ai-key", "geheim").type("set-ai-timeout", "5")
                .type("set-ai-connect-timeout", "9999").choose("set-web-search", "searxng")
                .type("set-web-searxng", "http://searx.lan:8080").click("set-save");
        assertEquals("10", tester.value("set-ai-timeout"));
        assertEquals(600, registry.getInt("system/ai/connectTimeoutSeconds", 0));
        assertEquals("http://searx.lan:8080", registry.getString("system/ai/web/searxngUrl", ""));
        // Saving again with the key field empty keeps the stored key; only the drop button clears
        // it to the empty string.
        tester.click("set-save");
        assertEquals("geheim", registry.getString("system/ai/apiKey", ""), "an empty field keeps the key");
        tester.click("set-ai-key-drop").click("set-save");
        assertEquals("", registry.getString("system/ai/apiKey", "-"));
    }

    @Test
    void aFolderAsHostDriveKeepsItsCaseADriveLetterIsCapitalised() {
        // A folder path is stored as typed, case kept; nothing is mounted there, so the state
        // reads Nicht eingebunden.
        String folder = home.resolve("Laufwerk").toString();
        tester.open(new SettingsApp("drive")).type("set-host-drive", folder).click("set-save");
        assertEquals(folder, registry.getString("system/hostdrive/mountpoint", ""));
        tester.waitText("set-host-drive-state", "Nicht eingebunden");
        // A bare drive letter is upper-cased: a: is stored as A:.
        tester.type("set-host-drive", "a:").click("set-save");
        assertEquals("A:", registry.getString("system/hostdrive/mountpoint", ""));
    }

    @Test
    void stationsAndRemoteShell() {
        // One click each on jump-all and remote-shell turns both flags from false to true.
        tester.open(new SettingsApp("stations")).choose("set-view-mode", "native").click("set-jump-all")
                .click("set-remote-shell").click("set-save");
        assertEquals("native", registry.getString("system/stations/viewMode", ""));
        assertTrue(registry.getBoolean("system/stations/jumpAllScreens", false));
        assertTrue(registry.getBoolean("system/network/allowRemoteShell", false));
    }

    @Test
    void httpsFromCertificateFilesPickedInTheDrives() throws Exception {
        TlsManager tls = new TlsManager(registry, home, vfs);
        // reload leaves the self-signed pair under home/tls, which the test then copies into the
        // drives as user files.
        tls.reload();
        // The self-signed pair as the files a user put into the home folder.
        String folder = Vfs.child(Vfs.home("test"), "tls");
        vfs.mkdir(folder);
        vfs.writeText(Vfs.child(folder, "fullchain.pem"), Files.readString(home.resolve("tls/selfsigned-cert.pem")));
        vfs.writeText(Vfs.child(folder, "privkey.pem"), Files.readString(home.resolve("tls/selfsigned-key.pem")));
        kernel.extend(TlsManager.class, tls);

        tester.open(new SettingsApp("security")).choose("set-2fa-policy", "admins").choose("set-tls-mode", "both")
                .choose("set-tls-source", "files").click("set-tls-cert-pick");
        // In the picker, d: entries are folders to activate and f: entries are files to select.
        tester.fire("vfs-picker-entries", "activate", Map.of("value", "d:" + folder));
        tester.fire("vfs-picker-entries", "select", Map.of("value", "f:" + Vfs.child(folder, "fullchain.pem")));
        tester.click("vfs-picker-choose");
        assertEquals(Vfs.child(folder, "fullchain.pem"), tester.value("set-tls-cert-file"));

        // A key file that does not exist is refused before anything is stored, so the TLS mode
        // stays http.
        tester.type("set-tls-key-file", Vfs.child(folder, "fehlt.pem")).click("set-tls-save");
        assertTrue(lastNotice().startsWith("Nicht gespeichert: "), lastNotice());
        assertEquals("http", registry.getString("system/tls/mode", ""));
        // With both files present, the TLS mode and the 2FA policy chosen earlier are saved
        // together and take effect after a restart.
        tester.type("set-tls-key-file", Vfs.child(folder, "privkey.pem")).click("set-tls-save");
        assertTrue(lastNotice().contains("nach „Synapse neu starten“"), lastNotice());
        assertEquals("both", registry.getString("system/tls/mode", ""));
        assertEquals("admins", registry.getString("system/security/require2fa", ""));

        // A certificate pasted as text without its key is refused, and the text source replaces
        // the file field.
        tester.choose("set-tls-source", "text").type("set-tls-cert-text", Files.readString(home.resolve("tls/selfsigned-cert.pem")))
                .click("set-tls-save");
        assertEquals("Nicht gespeichert: Zum neuen Zertifikat gehört auch sein Schlüssel.", lastNotice());
        assertFalse(tester.exists("set-tls-cert-file"));
    }
}
