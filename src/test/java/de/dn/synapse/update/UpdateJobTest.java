/*
 * Follows one release from build to rollback across two in-process nodes. Node A runs a Store
 * service on STORE_PORT, which is configured, initialised and given an upload token only through
 * StoreApp clicks. A package is then built with UpdateTool.pack and sent with Publishing.publish,
 * signed with the store's release key. Node B trusts A's root.json, reads updates from A over HTTP
 * and starts with OLD installed. UpdatesApp on B checks, installs and rolls back, and every
 * Updater built here counts restarts in one shared counter instead of restarting.
 */
package de.dn.synapse.update;

import de.dn.synapse.Wait;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.kernel.RestartPolicy;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.launcher.InstallLayout;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.World;
import de.dn.synapse.server.apps.StoreApp;
import de.dn.synapse.server.apps.UpdatesApp;
import de.dn.synapse.store.Store;
import de.dn.synapse.store.StoreService;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.util.HashMap;
import java.util.Map;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Der Store-Server eines Knotens nimmt eine mit UpdateTool gebaute Version an; das Programm
 * „Updates“ eines zweiten Knotens mit eigenem Vertrauensanker findet, prüft, installiert sie und
 * nimmt sie wieder zurück.
 */
class UpdateJobTest {

    /**
     * Fixed port used both in node A's store settings and in node B's source URL; the test fails
     * if it is taken.
     */
    static final int STORE_PORT = 30071;
    static final String OLD = "1.0.0-20240101.120000";
    static final String NEW = "1.1.0-20250101.120000";

    @TempDir
    Path dir;
    List<World> worlds = new ArrayList<>();
    /**
     * Shared by both Updater instances of the test, so it reads 1 after install and 2 after
     * rollback.
     */
    AtomicInteger restarts = new AtomicInteger();

    @AfterEach
    void tearDown() {
        worlds.forEach(World::close);
    }

    /** Ein Knoten mit Kernel und Desktop-Sitzung; "test" ist Administrator. */
    World node(String name) {
        World world = new World(dir.resolve(name));
        Admins.mark(world.registry, "test", true);
        worlds.add(world);
        return world;
    }

    Updater updater(Registry registry, InstallLayout layout, String running) {
        // Optional.of(layout) gives this Updater an install layout, and running is the version it
        // treats as active. The hooks drop messages and only count restarts. Runnable::run
        // executes work on the clicking thread, so results can be asserted right after a click.
        return new Updater(registry, dir.resolve("b"), Optional.of(layout), running, false,
                new IdleTracker(System::currentTimeMillis), new Updater.Hooks() {
                    public void tell(String title, String text, String kind) { }
                    public void journal(boolean failure, String text) { }
                    public void restart() { restarts.incrementAndGet(); }
                }, System::currentTimeMillis, Runnable::run);
    }

    static void waitText(AppTester tester, String testId, String text) {
        // Polls until the element's text contains text; the second supplier reports the last text
        // seen if waiting gives up.
        Wait.until(() -> tester.text(testId).contains(text), () -> tester.text(testId));
    }

    @Test
    void aReleasePublishedToTheStoreIsInstalledAndRolledBackOnAnotherNode() throws Exception {
        // Knoten A: Store-Server, wie OsServer ihn einrichtet, bedient über das Programm.
        World nodeA = node("a");
        AppTester a = nodeA.tester();
        Store store = new Store(nodeA.registry, dir.resolve("a"), line -> { });
        nodeA.kernel.extend(Store.class, store);
        nodeA.kernel.processes().register(new ServiceDefinition(StoreService.NAME, "Store",
                () -> new StoreService(store), true, RestartPolicy.ON_FAILURE));
        a.open(new StoreApp());
        // Applying restarts the store service; the test waits for that status before initialising
        // the store.
        a.type("store-port", String.valueOf(STORE_PORT)).click("store-enabled").click("store-apply");
        waitText(a, "store-status", "neu gestartet");
        a.click("store-init");
        waitText(a, "store-status", "Eingerichtet in");
        assertEquals("Store: Master", a.text("store-role"));
        a.click("store-new-token");
        // Keeps only the first word after the token prefix; a text of any other shape passes
        // through replaceFirst unchanged.
        String token = a.text("store-token").replaceFirst("^Upload-Token: (\\w+).*$", "$1");

        // Die CI: Paket mit dem Release-Schlüssel bauen und veröffentlichen.
        Path keys = store.dir().resolve("keys");
        // The package is signed with the store's own release key, the same key the publish step is
        // given.
        Path build = dir.resolve("build");
        Files.createDirectories(build.resolve("server"));
        Files.writeString(build.resolve("server/synapse.txt"), NEW);
        UpdateTool.pack(new HashMap<>(Map.of("source", build.toString(), "version", NEW,
                "out", dir.resolve("out").toString(), "key", keys.resolve("release.key").toString())));
        assertEquals(2, Publishing.publish(new HashMap<>(Map.of("store", "http://127.0.0.1:" + STORE_PORT,
                "token", token, "key", keys.resolve("release.key").toString(),
                "root", store.dir().resolve("repo/root.json").toString(),
                "package", dir.resolve("out/synapse-" + NEW + ".zip").toString()))));
        a.open(new StoreApp());
        waitText(a, "store-offer", "1 Update-Paket(e)");

        // Knoten B: eigener Vertrauensanker, Quelle ist der Store von A, installiert in OLD.
        World nodeB = node("b");
        Registry registry = nodeB.registry;
        registry.put("system/update/source", "http://127.0.0.1:" + STORE_PORT + "/");
        registry.put("system/update/root", Files.readString(store.dir().resolve("repo/root.json")));
        // OLD becomes current by being marked pending and then confirmed, the same two steps that
        // later make NEW current.
        InstallLayout layout = new InstallLayout(dir.resolve("install"));
        Files.createDirectories(layout.dir(OLD).resolve("server"));
        layout.setPending(OLD, null);
        layout.confirm(OLD);
        AppTester b = nodeB.tester();
        nodeB.kernel.extend(Updater.class, updater(registry, layout, OLD));
        b.open(new UpdatesApp());
        b.click("upd-check");
        // The check downloads and unpacks NEW into the layout before reporting it ready, as the
        // file read below shows.
        waitText(b, "upd-status", "Version " + NEW + " ist bereit");
        assertEquals(NEW, Files.readString(layout.dir(NEW).resolve("server/synapse.txt")));
        // Install marks NEW pending for the launcher and calls the restart hook exactly once.
        b.click("upd-install");
        assertEquals(1, restarts.get());
        assertEquals(Optional.of(NEW), layout.state().pendingVersion());

        // Der Launcher startet NEW auf Probe, sie hält; dann geht es von Hand zurück.
        assertTrue(layout.confirm(NEW));
        // A new Updater reports NEW as running, and the app is reopened so it uses that Updater.
        nodeB.kernel.extend(Updater.class, updater(registry, layout, NEW));
        b.open(new UpdatesApp());
        // Rollback calls the restart hook again, makes OLD current and records NEW as failed.
        b.click("upd-rollback");
        assertEquals(2, restarts.get());
        assertEquals(Optional.of(OLD), layout.state().currentVersion());
        assertEquals(Optional.of(NEW), layout.state().failedVersion());
    }
}
