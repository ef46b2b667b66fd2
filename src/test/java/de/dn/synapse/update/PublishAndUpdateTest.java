package de.dn.synapse.update;

import de.dn.synapse.kernel.Registry;
import de.dn.synapse.launcher.InstallLayout;
import de.dn.synapse.store.Store;
import de.dn.synapse.store.StoreServer;
import de.dn.synapse.update.tuf.Tuf;
import de.dn.synapse.update.tuf.TufRepository;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Eine Veröffentlichung wie in der CI: Schlüssel mit UpdateTool, der Store auf Loopback nimmt das
 * Paket an, ein zweiter Knoten mit eigenem Vertrauensanker findet, prüft, installiert und nimmt
 * zurück; ein Paket mit fremdem Schlüssel kommt nicht durch.
 */
class PublishAndUpdateTest {

    static final int STORE_PORT = 30021;
    static final String OLD = "1.0.0-20240101.120000";
    static final String NEW = "1.1.0-20250101.120000";

    @TempDir
    Path dir;
    StoreServer server;

    @AfterEach
    void stop() {
        if (server != null) server.stop();
    }

    /** Ein Versionsordner mit server/, gepackt mit dem Schlüssel {@code key}. */
    Path pack(String version, Path key, String out) throws Exception {
        Path source = dir.resolve("build-" + out);
        Files.createDirectories(source.resolve("server"));
        Files.writeString(source.resolve("server/synapse.txt"), "Version " + version);
        UpdateTool.pack(new HashMap<>(Map.of("source", source.toString(), "version", version,
                "out", dir.resolve(out).toString(), "key", key.toString(), "notes", "Neu")));
        return dir.resolve(out).resolve("synapse-" + version + ".zip");
    }

    @Test
    void publishedReleaseIsFoundVerifiedInstalledAndRolledBack() throws Exception {
        // Store-Knoten: Schlüssel und Repository mit tuf-init im Hauptordner des Stores.
        Registry storeRegistry = new Registry(dir.resolve("a/registry.json"));
        Store store = new Store(storeRegistry, dir.resolve("a"), line -> { });
        Publishing.tufInit(store.dir(), 1);
        assertEquals("Master", store.role());
        server = new StoreServer(store, null);
        server.start("127.0.0.1", STORE_PORT);
        String token = store.newToken();
        Path keys = store.dir().resolve("keys");
        Path root = store.dir().resolve("repo/root.json");

        // Ein fremder Schlüssel aus keygen: dessen Paket nimmt publish nicht an.
        UpdateTool.keygen(dir.resolve("fremd"));
        Path foreign = pack(NEW, dir.resolve("fremd/update-signing.key"), "fremd");
        Map<String, String> options = new HashMap<>(Map.of("store", "http://127.0.0.1:" + STORE_PORT,
                "token", token, "key", keys.resolve("release.key").toString(), "root", root.toString(),
                "package", foreign.toString()));
        assertThrows(Exception.class, () -> Publishing.publish(options));

        options.put("package", pack(NEW, keys.resolve("release.key"), "paket").toString());
        assertEquals(2, Publishing.publish(options));

        // Zweiter Knoten mit eigenem Anker und einer Installation in OLD.
        Registry registry = new Registry(dir.resolve("b/registry.json"));
        registry.put("system/update/source", "http://127.0.0.1:" + STORE_PORT + "/");
        registry.put("system/update/root", Files.readString(root));
        InstallLayout layout = new InstallLayout(dir.resolve("install"));
        Files.createDirectories(layout.dir(OLD).resolve("server"));
        layout.setPending(OLD, null);
        layout.confirm(OLD);
        AtomicInteger restarts = new AtomicInteger();
        Updater updater = updater(registry, layout, OLD, false, restarts);

        updater.check();
        assertEquals(Updater.Phase.BEREIT, updater.status().phase(), updater.status().text());
        assertEquals("Version " + NEW, Files.readString(layout.dir(NEW).resolve("server/synapse.txt")));
        assertTrue(updater.installNow());
        assertEquals(1, restarts.get());
        assertEquals(Optional.of(NEW), layout.state().pendingVersion());

        // Der Start auf Probe bestätigt sich; danach geht es von Hand zurück.
        updater(registry, layout, NEW, true, restarts).confirm();
        assertEquals(Optional.of(NEW), layout.state().currentVersion());
        assertTrue(updater(registry, layout, NEW, false, restarts).rollBack());
        assertEquals(2, restarts.get());
        assertEquals(Optional.of(OLD), layout.state().currentVersion());
        assertEquals(Optional.of(NEW), layout.state().failedVersion());
    }

    @Test
    void packageSignedByAnotherKeyIsRefusedByTheUpdater() throws Exception {
        Registry storeRegistry = new Registry(dir.resolve("a/registry.json"));
        Store store = new Store(storeRegistry, dir.resolve("a"), line -> { });
        Publishing.tufInit(store.dir(), 1);
        server = new StoreServer(store, null);
        server.start("127.0.0.1", STORE_PORT);
        String token = store.newToken();
        Path keys = store.dir().resolve("keys");

        // Ein Store, der mit dem Release-Schlüssel ein fremd signiertes Paket listet.
        UpdateTool.keygen(dir.resolve("fremd"));
        Path foreign = pack(NEW, dir.resolve("fremd/update-signing.key"), "fremd");
        String name = "synapse/stable/" + foreign.getFileName();
        byte[] targets = TufRepository.targetsEnvelope(2, Map.of(name, TufRepository.targetEntry(
                Files.size(foreign), UpdatePackage.sha256(foreign), Map.of("kind", "update",
                        "channel", "stable", "version", NEW, "importance", "NORMAL"))),
                List.of(), List.of(), List.of(Tuf.Signer.parse(Files.readString(keys.resolve("release.key")))));
        put("api/files/" + name, token, Files.readAllBytes(foreign));
        put("api/targets", token, targets);

        Registry registry = new Registry(dir.resolve("b/registry.json"));
        registry.put("system/update/source", "http://127.0.0.1:" + STORE_PORT + "/");
        registry.put("system/update/root", Files.readString(store.dir().resolve("repo/root.json")));
        InstallLayout layout = new InstallLayout(dir.resolve("install"));
        Updater updater = updater(registry, layout, OLD, false, new AtomicInteger());
        assertThrows(IOException.class, updater::check);
        assertFalse(Files.exists(layout.dir(NEW).resolve("server")));
    }

    static Updater updater(Registry registry, InstallLayout layout, String running, boolean trial,
                           AtomicInteger restarts) {
        return new Updater(registry, layout.root().resolveSibling("home-" + running), Optional.of(layout), running,
                trial, new IdleTracker(System::currentTimeMillis), new Updater.Hooks() {
                    public void tell(String title, String text, String kind) { }
                    public void journal(boolean failure, String text) { }
                    public void restart() { restarts.incrementAndGet(); }
                }, System::currentTimeMillis, Runnable::run);
    }

    static void put(String path, String token, byte[] body) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + STORE_PORT + "/" + path)).header("Authorization", "Bearer " + token)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
    }
}
