/*
 * Drives the file manager, editor, paint, trash and transfer apps as user "test", marked as an
 * administrator, against a World created for each test whose drives are viewed as that user. Setup
 * attaches the kernel's hooks to the drives and registers one TransferMonitor both as a kernel
 * extension and as a service that never restarts. It then installs the apps and seeds a folder and
 * a letter. The apps work asynchronously, so checks go through until(), which settles the tester
 * before every poll and passes the UI tree as the failure detail. listed() and exists() read the
 * table rows and the file system.
 */
package de.dn.synapse.server.apps;

import de.dn.synapse.Wait;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.kernel.RestartPolicy;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.search.RecentFiles;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.World;
import de.dn.synapse.vfs.TransferMonitor;
import de.dn.synapse.vfs.Trash;
import de.dn.synapse.vfs.Vfs;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.*;

/** Dateien, Editor, Papierkorb und Übertragungen, wie der Benutzer "test" sie bedient. */
class FileAppsTest {

    /**
     * Home of the user inside the virtual file system, not the host directory in the field home.
     */
    static final String HOME = "/home/test";

    @TempDir
    Path home;
    World world;
    Registry registry;
    Kernel kernel;
    Vfs vfs;
    /**
     * The same monitor object goes to the kernel as an extension and as what the service supplier
     * returns, so the app and the test watch one instance.
     */
    TransferMonitor monitor = new TransferMonitor();
    AppTester tester;

    @BeforeEach
    void open() throws Exception {
        world = new World(home);
        registry = world.registry;
        kernel = world.kernel;
        Vfs system = world.drives("test");
        // Hooks are attached before any file is written by setup or the tests.
        system.hooks(kernel.hooks());
        Admins.mark(registry, "test", true);
        kernel.extend(TransferMonitor.class, monitor);
        // The supplier always returns the field monitor; the service is started only in the
        // transfers test.
        kernel.processes().register(new ServiceDefinition(TransferMonitor.NAME, "Übertragungen",
                () -> monitor, false, RestartPolicy.NEVER));
        for (OsApp app : List.of(new FilesApp(), new EditorApp(), new PaintApp(), new TrashApp())) kernel.installApp(app);
        // All seeding and checks use this per-user view.
        vfs = system.forUser("test");
        vfs.mkdir(HOME + "/Ablage");
        vfs.writeText(HOME + "/brief.txt", "Lieber Hans,\nbis bald.");
        tester = world.tester();
    }

    @AfterEach
    void close() {
        world.close();
    }

    /**
     * Each round settles the tester first, so pending UI updates are applied before the condition
     * reads the screen.
     */
    void until(BooleanSupplier condition) {
        Wait.until(() -> {
            tester.settle();
            return condition.getAsBoolean();
        }, tester::tree);
    }

    boolean listed(String table, String id) {
        // Matching the quoted "id":"name" pair checks row ids only, so "brief" would not match the
        // row of brief.txt, nor would a name in another column.
        return tester.attribute(table, "rows").contains("\"id\":\"" + id + "\"");
    }

    boolean exists(String path) {
        // Any exception from stat counts as absent, so polling for a removed path or one under a
        // removed mount never throws.
        try {
            return vfs.stat(path).isPresent();
        } catch (Exception e) {
            return false;
        }
    }

    void select(String name) {
        tester.fire("files-table", "select", Map.of("value", name));
    }

    /** Ein Dialog fragt nach dem Namen. */
    void name(String button, String name) {
        // The name dialog opens from the given button, takes the name and closes with OK.
        tester.click(button).type("files-name", name).click("files-name-ok");
    }

    @Test
    void filesBrowsesIntoAFolderUpByAddressAndFilter() throws Exception {
        tester.open(new FilesApp(HOME));
        // The listing loads asynchronously, so the row must appear before it can be activated.
        until(() -> listed("files-table", "Ablage"));
        tester.fire("files-table", "activate", Map.of("value", "Ablage"));
        until(() -> tester.value("files-location").equals(HOME + "/Ablage"));
        tester.waitText("files-empty", "Dieser Ordner ist leer");
        tester.click("files-up");
        until(() -> tester.value("files-location").equals(HOME));
        // "/" is absolute; the following "home/test" is then resolved against that location and
        // leads back to the home folder.
        tester.type("files-location", "/");
        until(() -> listed("files-table", "home"));
        tester.type("files-location", "home/test");
        until(() -> listed("files-table", "brief.txt"));
        // The filter reacts to "input" events; once Ablage is filtered out, brief.txt must still
        // be listed.
        tester.fire("files-filter", "input", Map.of("value", "brief"));
        until(() -> !listed("files-table", "Ablage"));
        assertTrue(listed("files-table", "brief.txt"));
    }

    @Test
    void filesMakesAFolderAndAFileAndRenamesOne() throws Exception {
        tester.open(new FilesApp(HOME));
        name("files-new-folder", "Neu");
        name("files-new-file", "leer.txt");
        // Both items are created asynchronously, so the file system is waited on first, then the
        // table before selecting.
        until(() -> exists(HOME + "/Neu") && exists(HOME + "/leer.txt"));
        until(() -> listed("files-table", "leer.txt"));
        select("leer.txt");
        name("files-rename", "voll.txt");
        until(() -> exists(HOME + "/voll.txt"));
        assertFalse(exists(HOME + "/leer.txt"));
    }

    @Test
    void filesCopiesAndMovesThroughTheClipboard() throws Exception {
        tester.open(new FilesApp(HOME));
        until(() -> listed("files-table", "brief.txt"));
        select("brief.txt");
        tester.click("files-copy");
        // The copied entry stays on the clipboard while the location changes, and pasting in
        // Ablage copies it there.
        tester.type("files-location", HOME + "/Ablage");
        until(() -> tester.value("files-location").endsWith("Ablage"));
        tester.click("files-paste");
        until(() -> exists(HOME + "/Ablage/brief.txt"));
        assertTrue(exists(HOME + "/brief.txt"), "Kopieren lässt das Original");

        // Written directly, outside the app; it shows up once going up reloads the listing.
        vfs.writeText(HOME + "/zettel.txt", "z");
        tester.click("files-up");
        until(() -> listed("files-table", "zettel.txt"));
        select("zettel.txt");
        tester.click("files-cut");
        tester.type("files-location", HOME + "/Ablage");
        until(() -> tester.value("files-location").endsWith("Ablage"));
        tester.click("files-paste");
        // Cut and paste moves the file, so both conditions must hold in the same poll.
        until(() -> exists(HOME + "/Ablage/zettel.txt") && !exists(HOME + "/zettel.txt"));
    }

    @Test
    void filesDeletesIntoTheTrashFromWhichItIsRestored() throws Exception {
        tester.open(new FilesApp(HOME));
        until(() -> listed("files-table", "brief.txt"));
        select("brief.txt");
        tester.click("files-delete");
        // The dialog says the item goes to the trash instead of being deleted for good; the tree
        // is the failure message.
        assertTrue(tester.text("files-delete-dialog").contains("in den Papierkorb gelegt"), tester.tree());
        tester.click("files-delete-confirm");
        until(() -> !exists(HOME + "/brief.txt"));

        tester.open(new TrashApp());
        until(() -> tester.attribute("trash-table", "rows").contains("brief.txt"));
        // A Trash view over the same drives gives the id of the only item.
        String id = new Trash(vfs).items().get(0).id();
        tester.fire("trash-table", "select", Map.of("value", id)).click("trash-restore");
        until(() -> exists(HOME + "/brief.txt"));
        // Restoring the last item leaves the trash empty.
        tester.waitText("trash-status", "Der Papierkorb ist leer.");
    }

    @Test
    void trashPurgesOneEmptiesAllAndTakesDroppedFiles() throws Exception {
        Trash trash = new Trash(vfs);
        vfs.writeText(HOME + "/a.txt", "a");
        vfs.writeText(HOME + "/b.txt", "b");
        // One item is discarded directly and another dropped on the trash as a syndrop event whose
        // JSON lists paths, so the status counts 2.
        String a = trash.discard(HOME + "/a.txt").id();
        tester.open(new TrashApp());
        tester.fire("trash-drop", "syndrop", Map.of("value", "{\"items\":[{\"path\":\"" + HOME + "/b.txt\"}]}"));
        until(() -> tester.text("trash-status").equals("2 Elemente"));
        assertFalse(exists(HOME + "/b.txt"));

        // Purging one item is confirmed with the same button as emptying; the status then switches
        // to the singular.
        tester.fire("trash-table", "select", Map.of("value", a)).click("trash-purge").click("trash-empty-confirm");
        until(() -> tester.text("trash-status").equals("1 Element"));
        tester.click("trash-empty").click("trash-empty-confirm");
        tester.waitText("trash-status", "Der Papierkorb ist leer.");
        assertTrue(trash.items().isEmpty());
    }

    @Test
    void filesOpensWithAChosenProgramRemembersItAndListsItAsRecent() throws Exception {
        tester.open(new FilesApp(HOME));
        until(() -> listed("files-table", "brief.txt"));
        select("brief.txt");
        // "Always" stores paint as the opener, and opening records the file as recent.
        tester.click("files-open-with").choose("files-open-program", "paint").click("files-open-always").click("files-open-ok");
        tester.waitFor("paint-window");
        // The opener is stored by file name.
        assertEquals("paint", new FileTypes(registry, "test").opener("brief.txt"));
        assertEquals(List.of(HOME + "/brief.txt"), new RecentFiles(registry, "test").list());

        tester.click("files-recent");
        assertTrue(tester.text("files-recent-list").contains("brief.txt"), tester.tree());
        // Clearing the list in the app also empties it in the registry.
        tester.click("files-recent-clear");
        assertTrue(new RecentFiles(registry, "test").list().isEmpty());
    }

    @Test
    void filesPreviewsTheTextOfTheSelectedFile() throws Exception {
        // Die Vorschau liest 6000 Bytes: sie enden mitten im 3000. „ä“, das dann wegfällt.
        vfs.writeText(HOME + "/lang.txt", "x" + "ä".repeat(4000));
        tester.open(new FilesApp(HOME));
        until(() -> listed("files-table", "lang.txt"));
        // The preview is switched on before the selection, and the last assertion shows the switch
        // is stored per user.
        tester.click("files-preview-toggle");
        select("lang.txt");
        tester.waitText("files-preview-text", "x" + "ä".repeat(2999));
        assertFalse(tester.text("files-preview-text").contains("ä".repeat(3000)));
        assertTrue(registry.getBoolean("users/test/files/preview", false));
    }

    @Test
    void filesMountsAHostFolderSetsItsCacheAndUnmountsIt() throws Exception {
        // A folder on the host inside the temporary directory, outside the virtual drives.
        Path outside = Files.createDirectories(home.resolve("rechner"));
        Files.writeString(outside.resolve("host.txt"), "vom Rechner");
        tester.open(new FilesApp(HOME + "/Ablage"));
        // No mount point is typed, so the drive is mounted at the current folder Ablage, as the
        // later deletion of Ablage shows.
        tester.click("files-connect").type("files-mount-name", "nas").choose("files-mount-type", "local")
                .type("files-mount-path", outside.toString()).click("files-mount-ok");
        until(() -> listed("files-table", "host.txt"));

        tester.click("files-drive-settings").choose("files-drive-cache", "ttl").click("files-drive-save");
        // The cache option is saved into the mount's options asynchronously, so it is polled.
        until(() -> "ttl".equals(vfs.mount("nas").orElseThrow().options().get("cache")));

        tester.click("files-up");
        until(() -> listed("files-table", "Ablage"));
        select("Ablage");
        tester.click("files-delete");
        // Deleting the folder that holds a mount unmounts it instead, and the dialog says so; the
        // host files stay.
        assertTrue(tester.text("files-delete-dialog").contains("ausgehängt"), tester.tree());
        tester.click("files-delete-confirm");
        assertTrue(vfs.mount("nas").isEmpty());
        assertTrue(Files.exists(outside.resolve("host.txt")), "Aushängen lässt die Daten");
    }

    @Test
    void filesUploadCancelledHalfwayLeavesNoFile() throws Exception {
        tester.open(new FilesApp(HOME));
        // An upload goes through bridge events: "begin" creates the file by a path relative to the
        // open folder, "chunk" sends Base64 bytes and "abort" removes the partial file.
        tester.fire("files-bridge", "begin", Map.of("value", "{\"path\":\"teil.bin\"}"));
        until(() -> exists(HOME + "/teil.bin"));
        tester.fire("files-bridge", "chunk", Map.of("value", Base64.getEncoder().encodeToString(new byte[1000])));
        tester.fire("files-bridge", "abort", Map.of());
        until(() -> !exists(HOME + "/teil.bin"));
    }

    @Test
    void editorOpensEditsAndSavesAFile() throws Exception {
        tester.open(new EditorApp(HOME + "/brief.txt"));
        // Save is enabled only once loading has finished, so the text is compared after that.
        until(() -> "true".equals(tester.attribute("editor-save", "enabled")));
        assertEquals("Lieber Hans,\nbis bald.", tester.value("editor-text"));
        // The euro sign takes several bytes in UTF-8, so the stored text also checks that the
        // encoding survives saving.
        tester.type("editor-text", "Liebe Grete,\nbis morgen. €").click("editor-save");
        tester.waitText("editor-status", "Gespeichert: " + HOME + "/brief.txt");
        assertEquals("Liebe Grete,\nbis morgen. €", vfs.readText(HOME + "/brief.txt", 1000));

        // With no path, the editor starts a new Notizen.txt in the home folder, which exists only
        // after saving.
        tester.open(new EditorApp());
        tester.waitText("editor-status", "Neu: " + HOME + "/Notizen.txt");
        tester.type("editor-text", "Notiz").click("editor-save");
        until(() -> exists(HOME + "/Notizen.txt"));
    }

    @Test
    void editorRefusesToEditTextThatIsNoUtf8AndOpensDroppedFiles() throws Exception {
        try (OutputStream out = vfs.write(HOME + "/latin1.txt")) {
            // A lone 0xe9 byte starts a multi-byte UTF-8 sequence that never completes, so the
            // file is not valid UTF-8.
            out.write(new byte[] {'c', 'a', 'f', (byte) 0xe9});
        }
        tester.open(new EditorApp(HOME + "/latin1.txt"));
        tester.waitText("editor-status", "Keine UTF-8-Textdatei");
        // Saving and editing are both disabled for such a file.
        assertEquals("false", tester.attribute("editor-save", "enabled"));
        assertEquals("false", tester.attribute("editor-text", "enabled"));

        tester.fire("editor-drop", "syndrop", Map.of("value", "{\"items\":[{\"path\":\"" + HOME + "/brief.txt\"}]}"));
        // Splitting by the window's test id gives 3 parts for 2 windows, so the dropped file
        // opened a second editor.
        until(() -> tester.tree().split("data-testid=\"editor-window\"").length == 3);
        assertEquals(List.of(HOME + "/brief.txt"), new RecentFiles(registry, "test").list());
    }

    @Test
    void transfersShowsARunningAndThenAFinishedTransfer() throws Exception {
        // Started before the app opens, so the monitor is watching when the transfer begins.
        kernel.processes().startService(TransferMonitor.NAME);
        tester.open(new TransfersApp());
        until(monitor::watching);
        // The stream is labelled "Hochladen"; while it is still open, the transfer must appear as
        // active.
        try (OutputStream out = vfs.as("Hochladen").write(HOME + "/gross.bin")) {
            out.write(new byte[300 * 1024]);
            until(() -> tester.attribute("tr-active", "rows").contains(HOME + "/gross.bin"));
            tester.waitText("tr-status", "1 Übertragung");
        }
        // Closing the stream ends the transfer, which moves to the recent list with its label.
        until(() -> tester.attribute("tr-recent", "rows").contains("fertig"));
        assertTrue(tester.attribute("tr-recent", "rows").contains("Hochladen"));
        tester.waitText("tr-status", "Im Moment wird nichts übertragen.");
    }
}
