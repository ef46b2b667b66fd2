/*
 * Builds a store with TUF keys, serves it on STORE_PORT and checks that a package signed with a
 * key from UpdateTool.keygen is refused twice. Publishing.publish refuses it first. Then the
 * package and a targets file signed with the store's release key are put straight onto the server,
 * and Updater.check refuses it as well. pack makes the version folder and packs it with the chosen
 * key, and put uploads with the store token. The second test runs tufInit twice in one folder and
 * checks that the existing root key stays as it was.
 */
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

import static org.junit.jupiter.api.Assertions.*;

/** Ein Paket, das ein fremder Schlüssel (UpdateTool keygen) signiert hat, nimmt weder publish noch der Updater an. */
class ForeignKeyTest {

    /**
     * A fixed port. stop() frees it after every test.
     */
    static final int STORE_PORT = 30021;
    /**
     * The updater runs as OLD, so NEW counts as the newer version on offer.
     */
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
        // One build folder per output name, so several packs do not overwrite each other.
        Path source = dir.resolve("build-" + out);
        Files.createDirectories(source.resolve("server"));
        Files.writeString(source.resolve("server/synapse.txt"), "Version " + version);
        // Map.of is immutable; the HashMap gives the tool a mutable argument map.
        UpdateTool.pack(new HashMap<>(Map.of("source", source.toString(), "version", version,
                "out", dir.resolve(out).toString(), "key", key.toString(), "notes", "Neu")));
        // The archive lies in the output folder, named after the version.
        return dir.resolve(out).resolve("synapse-" + version + ".zip");
    }

    @Test
    void packageSignedByAnotherKeyIsRefused() throws Exception {
        Registry storeRegistry = new Registry(dir.resolve("a/registry.json"));
        Store store = new Store(storeRegistry, dir.resolve("a"), line -> { });
        Publishing.tufInit(store.dir(), 1);
        server = new StoreServer(store, null);
        server.start("127.0.0.1", STORE_PORT);
        // The same token authorises publishing and the direct uploads below.
        String token = store.newToken();
        Path keys = store.dir().resolve("keys");
        Path root = store.dir().resolve("repo/root.json");
        // The foreign key pair is written to its own folder, and the package is signed with it.
        UpdateTool.keygen(dir.resolve("fremd"));
        Path foreign = pack(NEW, dir.resolve("fremd/update-signing.key"), "fremd");
        // publish gets the store's own release key and root. Only the package's signature is
        // foreign, and the error names that.
        IOException refused = assertThrows(IOException.class, () -> Publishing.publish(new HashMap<>(Map.of(
                "store", "http://127.0.0.1:" + STORE_PORT, "token", token, "key", keys.resolve("release.key").toString(),
                "root", root.toString(), "package", foreign.toString()))));
        assertTrue(refused.getMessage().contains("keinem vertrauenswürdigen Schlüssel"), refused.getMessage());

        // Ein Store, der es trotzdem mit dem Release-Schlüssel listet: der Updater lehnt ab.
        String name = "synapse/stable/" + foreign.getFileName();
        // The targets entry has the package's real size and SHA-256 and is signed with the store's
        // release key. So the metadata itself passes, and only the package's own signature is
        // foreign.
        byte[] targets = TufRepository.targetsEnvelope(2, Map.of(name, TufRepository.targetEntry(
                Files.size(foreign), UpdatePackage.sha256(foreign), Map.of("kind", "update",
                        "channel", "stable", "version", NEW, "importance", "NORMAL"))),
                List.of(), List.of(), List.of(Tuf.Signer.parse(Files.readString(keys.resolve("release.key")))));
        // The file goes up first, then the targets that list it.
        put("api/files/" + name, token, Files.readAllBytes(foreign));
        put("api/targets", token, targets);

        // A separate client registry whose source is this store and whose trust root is the
        // store's root.json.
        Registry registry = new Registry(dir.resolve("b/registry.json"));
        registry.put("system/update/source", "http://127.0.0.1:" + STORE_PORT + "/");
        registry.put("system/update/root", Files.readString(root));
        InstallLayout layout = new InstallLayout(dir.resolve("install"));
        Updater updater = new Updater(registry, dir.resolve("b"), Optional.of(layout), OLD, false,
                new IdleTracker(System::currentTimeMillis), null, System::currentTimeMillis, Runnable::run);
        // The updater refuses with the same message as publish.
        refused = assertThrows(IOException.class, updater::check);
        assertTrue(refused.getMessage().contains("keinem vertrauenswürdigen Schlüssel"), refused.getMessage());
        // Nothing was installed into NEW's server folder.
        assertFalse(Files.exists(layout.dir(NEW).resolve("server")));
    }

    /** tuf-init ein zweites Mal in denselben Ordner: die Schlüssel mehrerer Roots bleiben unberührt. */
    @Test
    void aSecondKeySetupOverwritesNoKey() throws Exception {
        Publishing.tufInit(dir, 3);
        String root = Files.readString(dir.resolve("keys/root-1.key"));
        // A second run in the same folder fails instead of writing new keys.
        assertThrows(IOException.class, () -> Publishing.tufInit(dir, 3));
        // The root key file still holds exactly the first run's content.
        assertEquals(root, Files.readString(dir.resolve("keys/root-1.key")));
    }

    static void put(String path, String token, byte[] body) throws Exception {
        // A new client per call sends the body with a bearer token. Any status other than 200
        // fails the test with the response body as the message.
        HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(
                URI.create("http://127.0.0.1:" + STORE_PORT + "/" + path)).header("Authorization", "Bearer " + token)
                .PUT(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, response.statusCode(), response.body());
    }
}
