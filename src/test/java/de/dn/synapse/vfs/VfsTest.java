/*
 * Builds the virtual file tree the same way for every test through system(): a registry file in a
 * fresh temporary folder, admin marked as administrator and gast put into the guests group, then
 * drivers registered and the default, layout and projects drives ensured. Tests act through
 * per-user views from forUser and check paths, rights, trash, devices and mounts, reading results
 * back through those views or the host file system. tearDown closes the tree after each test, and
 * the mount test closes and rebuilds it midway to show that mounts persist in the registry.
 */
package de.dn.synapse.vfs;

import de.dn.synapse.kernel.Registry;
import de.dn.synapse.security.Rights;
import de.dn.synapse.server.Admins;
import de.dn.synapse.vfs.drivers.ImageDriver;
import de.dn.synapse.vfs.drivers.LocalDriver;
import de.dn.synapse.vfs.drivers.SystemDriver;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.AccessDeniedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** Der Dateibaum, wie SynapseSystem ihn aufbaut: Sichten, Rechte, Papierkorb, Geräte, Einhängen, Zugriffe. */
class VfsTest {

    @TempDir
    Path home;
    Registry registry;
    Vfs vfs;

    /** Baut den Baum wie SynapseSystem: Typen, ensureDefault, Umzug, Projekte, Homes. */
    static Vfs system(Registry registry, Path home) throws IOException {
        Vfs vfs = new Vfs(registry, home);
        for (VfsType type : List.of(LocalDriver.TYPE, ImageDriver.TYPE, SystemDriver.TYPE)) {
            vfs.register(type);
        }
        vfs.ensureDefault();
        vfs.migrateLayout("admin");
        vfs.ensureProjectsDrive();
        return vfs;
    }

    @BeforeEach
    void setUp() throws IOException {
        // The mount test rebuilds the tree on this same registry to show what it keeps.
        registry = new Registry(home.resolve("registry.json"));
        Admins.mark(registry, "admin", true);
        // The rights test shows that a member of the guests group may only read, even in its own
        // home.
        Rights.of(registry).member(Rights.GUESTS, "gast", true);
        vfs = system(registry, home);
    }

    @AfterEach
    void tearDown() {
        vfs.close();
    }

    @Test
    void browseCreateRenameCopyMoveAndTrash() throws IOException {
        Vfs anna = vfs.as("Dateien (PID 3)").forUser("anna");
        String home = anna.ensureHome("anna");
        assertEquals("/home/anna", home);
        // The root must list the home, srv, system, dev, tmp and projekte drives; containsAll
        // allows more.
        assertTrue(vfs.list("/").stream().map(VfsEntry::name).toList()
                .containsAll(List.of("home", "srv", "system", "dev", "tmp", "projekte")));

        anna.mkdirs(home + "/Texte/alt");
        anna.writeText(home + "/Texte/a.txt", "eins");
        anna.move(home + "/Texte/a.txt", home + "/Texte/b.txt");
        // copy is recursive: the empty folder alt comes along with b.txt.
        anna.copy(home + "/Texte", home + "/Kopie");
        assertEquals("eins", anna.readText(home + "/Kopie/b.txt", 100));
        assertTrue(anna.isDirectory(home + "/Kopie/alt"));
        // A limit of 2 cuts "eins" to "ei" without an error.
        assertEquals("ei", anna.readText(home + "/Kopie/b.txt", 2), "readText schneidet still ab");
        // across drives: /tmp is another mount
        anna.move(home + "/Kopie", "/tmp/Kopie");
        // After moving across drives the source is gone, so it was moved and not copied.
        assertTrue(anna.stat(home + "/Kopie").isEmpty());
        assertEquals("eins", anna.readText("/tmp/Kopie/b.txt", 100));

        Trash trash = new Trash(anna);
        // The trash covers only the home's drive; on /tmp a delete is final.
        assertTrue(trash.covers(home + "/Texte/b.txt"));
        assertFalse(trash.covers("/tmp/Kopie"), "auf anderen Laufwerken wird endgültig gelöscht");
        Trash.Item item = trash.discard(home + "/Texte/b.txt");
        assertTrue(anna.stat(home + "/Texte/b.txt").isEmpty());
        assertEquals(List.of("b.txt"), trash.items().stream().map(Trash.Item::name).toList());
        // restore takes the id from discard and returns the original path, where the content is
        // back.
        assertEquals(home + "/Texte/b.txt", trash.restore(item.id()));
        assertEquals("eins", anna.readText(home + "/Texte/b.txt", 100));

        // delete removes Texte with its contents; deleting a drive root such as /tmp and moving a
        // folder into itself are refused.
        anna.delete(home + "/Texte");
        assertTrue(anna.stat(home + "/Texte").isEmpty());
        assertThrows(IOException.class, () -> anna.delete("/tmp"), "ein Laufwerk bleibt");
        assertThrows(IOException.class, () -> anna.move(home, home + "/unten"));
    }

    @Test
    void rightsAndPathRules() throws IOException {
        // Worked cases: ".." from /home/anna gives /home; surplus ".." stop at the root; an
        // absolute second argument replaces the base, with "." and the trailing slash dropped.
        assertEquals("/home", Vfs.resolve("/home/anna", ".."));
        assertEquals("/", Vfs.resolve("/home", "../../.."));
        assertEquals("/srv/x", Vfs.resolve("/home/anna", "/srv/./x/"));
        vfs.ensureHome("bob");
        vfs.writeText("/home/bob/geheim.txt", "x");
        vfs.writeText("/srv/info.txt", "hallo");

        Vfs anna = vfs.forUser("anna");
        anna.ensureHome("anna");
        // The path is normalised before rights are checked: ../anna leads back into anna's own
        // home and is allowed, while ../bob below reaches another home and is refused.
        anna.writeText("/home/anna/../anna/ok.txt", "ok");
        assertThrows(AccessDeniedException.class, () -> anna.readText("/home/anna/../bob/geheim.txt", 10));
        assertThrows(AccessDeniedException.class, () -> anna.list("/home/bob"));
        assertThrows(AccessDeniedException.class, () -> anna.list("/system"));
        // /srv is readable but not writable for a plain user, and readOnly reports this per path.
        assertEquals("hallo", anna.readText("/srv/info.txt", 10));
        assertThrows(AccessDeniedException.class, () -> anna.writeText("/srv/info.txt", "weg"));
        assertTrue(anna.readOnly("/srv/info.txt"));
        assertFalse(anna.readOnly("/home/anna/ok.txt"));

        Vfs admin = vfs.forUser("admin");
        // The administrator reads other homes and sees the Daten entry under /system.
        assertEquals("x", admin.readText("/home/bob/geheim.txt", 10));
        assertTrue(admin.list("/system").stream().anyMatch(e -> e.name().equals("Daten")));

        Vfs gast = vfs.forUser("gast");
        gast.ensureHome("gast");
        // The file is put into gast's home through the unrestricted tree, since gast may only read
        // there.
        vfs.writeText("/home/gast/liesmich.txt", "nur lesen");
        assertEquals("nur lesen", gast.readText("/home/gast/liesmich.txt", 100));
        assertThrows(AccessDeniedException.class, () -> gast.writeText("/home/gast/neu.txt", ""));
        assertThrows(AccessDeniedException.class, () -> gast.delete("/home/gast/liesmich.txt"));
    }

    @Test
    void devices() throws IOException {
        Vfs anna = vfs.forUser("anna");
        assertTrue(anna.list("/dev").stream().map(VfsEntry::name).toList().containsAll(List.of("null", "zero", "random")));
        // /dev/zero yields 16 zero bytes and /dev/random 16 bytes; /dev/null takes a write without
        // error.
        assertArrayEquals(new byte[16], anna.readBytes("/dev/zero", 16));
        assertEquals(16, anna.readBytes("/dev/random", 16).length);
        anna.writeText("/dev/null", "weg");
        // The array lets the lambda hand back user and text, since captured locals must be
        // effectively final.
        String[] seen = new String[2];
        vfs.devices().register("echo", Devices.sink("Test", (user, text) -> {
            seen[0] = user;
            seen[1] = text;
        }));
        anna.writeText("/dev/echo", "hallo");
        assertArrayEquals(new String[]{"anna", "hallo"}, seen);
        IOException refused = assertThrows(IOException.class, () -> anna.writeText("/dev/zero", "x"));
        // /dev/zero refuses writes with a message containing "nicht schreiben", and no folder can
        // be made in /dev.
        assertTrue(refused.getMessage().contains("nicht schreiben"), refused.getMessage());
        assertThrows(IOException.class, () -> anna.mkdir("/dev/neu"));
    }

    @Test
    void localMountIsStoredAndOverlaysItsFolder() throws IOException {
        Vfs anna = vfs.forUser("anna");
        anna.ensureHome("anna");
        anna.mkdir("/home/anna/ext");
        // Content placed in ext before mounting shows that the mount hides the folder beneath it
        // rather than merging with it.
        anna.writeText("/home/anna/ext/darunter.txt", "eigener Inhalt");
        Path outside = Files.createDirectories(home.resolve("draussen"));
        Files.writeString(outside.resolve("host.txt"), "vom Rechner");
        int[] changes = {0};
        // onChange returns a runnable that removes the listener; it is run at the end.
        Runnable off = vfs.onChange(() -> changes[0]++);

        // The name tmp is already a built-in drive, and a missing mount point is refused too.
        assertThrows(IOException.class, () -> anna.mount("tmp", "local", Map.of(), "/home/anna/ext"));
        assertThrows(IOException.class, () -> anna.mount("x", "local", Map.of(), "/home/anna/fehlt"));
        anna.mount("ext", "local", Map.of("path", outside.toString()), "/home/anna/ext");
        // One successful mount raises exactly one change.
        assertEquals(1, changes[0]);
        assertTrue(anna.isMountPoint("/home/anna/ext"));
        assertEquals("ext", anna.mountOf("/home/anna/ext/host.txt").name());
        assertEquals("/", anna.mountOf("/home/anna").name());
        assertEquals(List.of("host.txt"), anna.list("/home/anna/ext").stream().map(VfsEntry::name).toList());
        anna.writeText("/home/anna/ext/neu.txt", "hin");
        assertEquals("hin", Files.readString(outside.resolve("neu.txt")));
        // Writes pass through to the host folder, and hostPath maps the virtual path back to it.
        assertEquals(outside.resolve("neu.txt"), anna.hostPath("/home/anna/ext/neu.txt").orElseThrow());
        // mount(name) finds only mounts that were added, not built-in drives such as tmp.
        assertTrue(vfs.mount("tmp").isEmpty(), "eingebaute Laufwerke sind keine eingehängten Speicher");

        // after a restart the mount is back
        vfs.close();
        // Rebuilding on the same registry brings the mount back with its stored path option.
        vfs = system(registry, home);
        assertEquals("vom Rechner", vfs.readText("/home/anna/ext/host.txt", 100));
        assertEquals(outside.toString(), vfs.mount("ext").orElseThrow().options().get("path"));

        // bob, who did not mount ext, may neither unmount it nor change its cache settings.
        assertThrows(AccessDeniedException.class, () -> vfs.forUser("bob").unmount("ext"));
        assertThrows(AccessDeniedException.class, () -> vfs.forUser("bob").cacheSettings("ext", "off", 0, 0));
        assertTrue(vfs.isMountPoint("/home/anna/ext"));
        vfs.unmount("ext");
        // After unmounting, the folder's own file shows again and no mount is left in the
        // registry.
        assertEquals(List.of("darunter.txt"), vfs.list("/home/anna/ext").stream().map(VfsEntry::name).toList());
        assertTrue(registry.folders(Vfs.MOUNTS).isEmpty());
        off.run();
    }
}
