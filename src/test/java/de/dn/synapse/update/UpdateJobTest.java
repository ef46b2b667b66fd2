package de.dn.synapse.update;

import de.dn.jsd.core.auth.SqliteUserStore;
import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.kernel.RestartPolicy;
import de.dn.synapse.kernel.ServiceDefinition;
import de.dn.synapse.launcher.InstallLayout;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.OsServices;
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.server.display.DisplaySettingsStore;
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
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Der Store-Server eines Knotens nimmt eine mit UpdateTool gebaute Version an; das Programm
 * „Updates“ eines zweiten Knotens mit eigenem Vertrauensanker findet, prüft, installiert sie und
 * nimmt sie wieder zurück.
 */
class UpdateJobTest {

    static final int STORE_PORT = 30071;
    static final String OLD = "1.0.0-20240101.120000";
    static final String NEW = "1.1.0-20250101.120000";

    @TempDir
    Path dir;
    ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2);
    List<Kernel> kernels = new ArrayList<>();
    List<AppTester> testers = new ArrayList<>();
    AtomicInteger restarts = new AtomicInteger();

    @AfterEach
    void tearDown() {
        testers.forEach(AppTester::close);
        kernels.forEach(kernel -> kernel.processes().shutdown());
        scheduler.shutdownNow();
    }

    /** Ein Knoten mit Kernel und Desktop-Sitzung; "test" ist Administrator. */
    AppTester node(String name, Registry registry) {
        Path home = dir.resolve(name);
        Kernel kernel = new Kernel(home, registry, scheduler);
        Admins.mark(registry, "test", true);
        kernels.add(kernel);
        AppTester tester = new AppTester(new OsServices(new DisplayManager(new DisplaySettingsStore(home.resolve("display.json"))),
                new SqliteUserStore(home.resolve("users.sqlite")), scheduler, home, () -> { }, () -> { }, kernel));
        testers.add(tester);
        return tester;
    }

    Updater updater(Registry registry, InstallLayout layout, String running) {
        return new Updater(registry, dir.resolve("b"), Optional.of(layout), running, false,
                new IdleTracker(System::currentTimeMillis), new Updater.Hooks() {
                    public void tell(String title, String text, String kind) { }
                    public void journal(boolean failure, String text) { }
                    public void restart() { restarts.incrementAndGet(); }
                }, System::currentTimeMillis, Runnable::run);
    }

    static void waitText(AppTester tester, String testId, String text) throws InterruptedException {
        for (int i = 0; i < 500 && !tester.text(testId).contains(text); i++) Thread.sleep(20);
        assertTrue(tester.text(testId).contains(text), tester.text(testId));
    }

    @Test
    void aReleasePublishedToTheStoreIsInstalledAndRolledBackOnAnotherNode() throws Exception {
        // Knoten A: Store-Server, wie OsServer ihn einrichtet, bedient über das Programm.
        Registry storeRegistry = new Registry(dir.resolve("a/registry.json"));
        AppTester a = node("a", storeRegistry);
        Store store = new Store(storeRegistry, dir.resolve("a"), line -> { });
        kernels.get(0).extend(Store.class, store);
        kernels.get(0).processes().register(new ServiceDefinition(StoreService.NAME, "Store",
                () -> new StoreService(store), true, RestartPolicy.ON_FAILURE));
        a.open(new StoreApp());
        a.type("store-port", String.valueOf(STORE_PORT)).click("store-enabled").click("store-apply");
        waitText(a, "store-status", "neu gestartet");
        a.click("store-init");
        waitText(a, "store-status", "Eingerichtet in");
        assertEquals("Store: Master", a.text("store-role"));
        a.click("store-new-token");
        String token = a.text("store-token").replaceFirst("^Upload-Token: (\\w+).*$", "$1");

        // Die CI: Paket mit dem Release-Schlüssel bauen und veröffentlichen.
        Path keys = store.dir().resolve("keys");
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
        Registry registry = new Registry(dir.resolve("b/registry.json"));
        registry.put("system/update/source", "http://127.0.0.1:" + STORE_PORT + "/");
        registry.put("system/update/root", Files.readString(store.dir().resolve("repo/root.json")));
        InstallLayout layout = new InstallLayout(dir.resolve("install"));
        Files.createDirectories(layout.dir(OLD).resolve("server"));
        layout.setPending(OLD, null);
        layout.confirm(OLD);
        AppTester b = node("b", registry);
        kernels.get(1).extend(Updater.class, updater(registry, layout, OLD));
        b.open(new UpdatesApp());
        b.click("upd-check");
        waitText(b, "upd-status", "Version " + NEW + " ist bereit");
        assertEquals(NEW, Files.readString(layout.dir(NEW).resolve("server/synapse.txt")));
        b.click("upd-install");
        assertEquals(1, restarts.get());
        assertEquals(Optional.of(NEW), layout.state().pendingVersion());

        // Der Launcher startet NEW auf Probe, sie hält; dann geht es von Hand zurück.
        assertTrue(layout.confirm(NEW));
        kernels.get(1).extend(Updater.class, updater(registry, layout, NEW));
        b.open(new UpdatesApp());
        b.click("upd-rollback");
        assertEquals(2, restarts.get());
        assertEquals(Optional.of(OLD), layout.state().currentVersion());
        assertEquals(Optional.of(NEW), layout.state().failedVersion());
    }
}
