/*
 * Provides the publishing-side tools: creating the trust store with its keys and an initial
 * repository, and publishing an update, installers, modules, revocations or mirrors to the store
 * server. The publish path reads the newest trusted root through a chain that starts from a local
 * anchor, checks the server's current targets.json against it, and merges new entries into a copy
 * of its entries. It then signs a targets.json with a version one higher and uploads every new
 * file before that list. All HTTP traffic goes through one shared client and the small get/put
 * helpers at the end.
 */
package de.dn.synapse.update;

import de.dn.synapse.launcher.Versions;
import de.dn.synapse.module.ModulePackages;
import de.dn.synapse.update.tuf.Tuf;
import de.dn.synapse.update.tuf.TufRepository;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/// Werkzeuge der Veröffentlichungsseite: den Vertrauensspeicher anlegen und ein
/// Paket samt signierter Metadaten am Store-Server ablegen.
public final class Publishing {

    /**
     * Shared by every request; redirects are followed except from HTTPS to HTTP. The per-request
     * timeouts are set separately in getOrNull and put.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(20))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    private Publishing() {}

    /// Legt den Vertrauensspeicher an: Root-, Release- und Onlineschlüssel und
    /// ein Repository mit signiertem `root.json`. Die Rootschlüssel gehören
    /// offline – sie werden nur für einen Schlüsselwechsel gebraucht.
    public static void tufInit(Path out, int rootThreshold) throws IOException, GeneralSecurityException {
        // Every key file lives under out/keys and the repository under out/repo; both paths are
        // fixed relative to out.
        Path keys = out.resolve("keys");
        // Refuses to run when a key file already exists, so existing keys are not overwritten.
        for (String name : List.of("root.key", "root-1.key", "release.key", "online.key")) {
            if (Files.exists(keys.resolve(name))) {
                throw new IOException(keys.resolve(name) + " gibt es schon – nichts wird überschrieben");
            }
        }
        Files.createDirectories(keys);

        List<Tuf.Signer> root = new ArrayList<>();
        // A threshold of 1 or less yields a single root.key. A threshold of 3 writes root-1.key,
        // root-2.key and root-3.key, one signer each.
        for (int i = 0; i < Math.max(1, rootThreshold); i++) {
            root.add(write(keys, rootThreshold > 1 ? "root-" + (i + 1) + ".key" : "root.key"));
        }
        Tuf.Signer release = write(keys, "release.key");
        Tuf.Signer online = write(keys, "online.key");

        // The repository is created with all root signers and the threshold, plus exactly one
        // release signer for targets and one online signer.
        new TufRepository(out.resolve("repo")).create(root, rootThreshold, List.of(release), List.of(online));

        System.out.println("  Vertrauensdaten angelegt in " + out);
        System.out.println("    keys/root*.key   OFFLINE aufbewahren (USB-Stick, Tresor) – nur für Schlüsselwechsel");
        System.out.println("    keys/release.key in GitLab als geschützte, maskierte Variable SYNAPSE_RELEASE_KEY");
        System.out.println("    keys/online.key  bleibt im Hauptordner des Store-Servers (keys/online.key)");
        System.out.println("    repo/            ist das Repository des Store-Servers (Hauptordner/repo/)");
        System.out.println("    repo/root.json   Vertrauensanker: auf jedem Knoten im Terminal 'store trust <datei>'");
    }

    /**
     * Generates a fresh key pair and writes two lines: the encoded private key first, then the
     * encoded public key. The returned signer holds the same pair, so it can sign at once without
     * rereading the file.
     */
    private static Tuf.Signer write(Path dir, String name) throws IOException, GeneralSecurityException {
        KeyPair pair = UpdateKeys.generate();
        Files.writeString(dir.resolve(name),
                UpdateKeys.encode(pair.getPrivate()) + "\n" + UpdateKeys.encode(pair.getPublic()) + "\n");
        return new Tuf.Signer(pair.getPrivate(), pair.getPublic());
    }

    /// Lädt eine neue Version ins Repository des Store-Servers und signiert dessen
    /// `targets.json` – auch wenn nichts veröffentlicht wird, etwa um
    /// eine Version zurückzuziehen oder einen Spiegel einzutragen.
    static int publish(Map<String, String> o) throws IOException, GeneralSecurityException, InterruptedException {
        // Options use the names of the command-line flags without dashes. Token and release key
        // may instead come from the environment variables SYNAPSE_STORE_TOKEN and
        // SYNAPSE_RELEASE_KEY.
        String store = required(o, "store");
        String base = store.endsWith("/") ? store : store + "/";
        String token = o.containsKey("token") ? o.get("token") : System.getenv("SYNAPSE_STORE_TOKEN");
        if (token == null || token.isBlank()) throw new IllegalArgumentException("--token oder SYNAPSE_STORE_TOKEN fehlt");
        String keyText = o.containsKey("key")
                ? Files.readString(Path.of(o.get("key")))
                : System.getenv("SYNAPSE_RELEASE_KEY");
        if (keyText == null || keyText.isBlank()) throw new IllegalArgumentException("--key oder SYNAPSE_RELEASE_KEY fehlt");
        Tuf.Signer release = Tuf.Signer.parse(keyText);

        // The wait time is given in seconds and defaults to 0.
        waitForStore(base, Integer.parseInt(o.getOrDefault("wait", "0")));

        // Das Repository wird nur gegen einen geprüften Vertrauensanker gelesen.
        byte[] anchor = o.containsKey("root")
                ? Files.readAllBytes(Path.of(o.get("root")))
                : TufSource.anchor(null);
        if (anchor == null) throw new IllegalArgumentException("Kein root.json: --root angeben oder ins System aufnehmen");
        // The last element is the newest root that the server offers and that passes the checks in
        // rootChain.
        List<Tuf.Root> chain = rootChain(base, anchor);
        Tuf.Root root = chain.get(chain.size() - 1);
        // This is checked before anything is uploaded, so a targets.json signed with the wrong key
        // is never produced.
        if (!root.keysOf("targets").containsKey(release.id())) {
            throw new IllegalArgumentException(
                    "Der Schlüssel " + release.id() + " ist laut root.json kein Release-Schlüssel");
        }
        // Der aktuelle Stand muss unter einer der Rootversionen gültig sein,
        // die neueste zuerst.
        byte[] currentBytes = get(base + "tuf/targets.json");
        Tuf.TufException refused = null;
        boolean trusted = false;
        // Tries roots from newest to oldest and stops at the first that accepts the current list.
        // If none accepts it, the exception thrown is the one from the oldest root. The chain
        // always holds the anchor, so refused is set whenever trusted stays false.
        for (int i = chain.size() - 1; i >= 0 && !trusted; i--) {
            try {
                Tuf.verify(currentBytes, "targets", chain.get(i).role("targets"), chain.get(i).keysOf("targets"));
                trusted = true;
            } catch (Tuf.TufException e) {
                refused = e;
            }
        }
        if (!trusted) throw refused;
        Tuf.Targets current = Tuf.targets(Tuf.signed(currentBytes));
        Map<String, Map<String, Object>> entries = TufRepository.entries(currentBytes);
        Map<String, Path> uploads = new LinkedHashMap<>();
        // Defaults to "stable". A package given with --package overrides this with its own
        // channel, and because packages are handled first, installers in the same call follow that
        // channel.
        String channel = o.getOrDefault("channel", "stable");

        if (o.containsKey("package")) {
            Path file = Path.of(o.get("package"));
            // The package must verify against the targets keys of the newest root before an entry
            // is written for it. The target name combines the manifest's channel with the file
            // name, for example synapse/stable/Synapse-2.0.zip.
            var verified = UpdatePackage.verify(file, root.keysOf("targets"));
            UpdateManifest m = verified.manifest();
            String name = "synapse/" + m.channel() + "/" + file.getFileName();
            Map<String, Object> custom = new LinkedHashMap<>();
            custom.put("kind", "update");
            custom.put("product", m.product());
            custom.put("channel", m.channel());
            custom.put("version", m.version());
            custom.put("importance", m.importance().name());
            custom.put("notes", m.notes());
            custom.put("created", m.created().toString());
            custom.put("requires", m.requires());
            entries.put(name, TufRepository.targetEntry(Files.size(file), UpdatePackage.sha256(file), custom));
            uploads.put(name, file);
            channel = m.channel();
            System.out.println("  Update " + m.version() + " (" + m.importance().label() + ", " + channel + ")");
        }

        if (o.containsKey("installer")) {
            // Ohne --version gilt die neueste Update-Version des Kanals.
            String version = o.containsKey("version") ? o.get("version") : versionOfLastPackage(entries, channel);
            for (String entry : o.get("installer").split(",")) {
                // With limit 2 only the first '=' splits: "windows-x64=Synapse.zip" gives platform
                // "windows-x64" and file "Synapse.zip". The platform must be 2 to 32 characters
                // from lowercase letters, digits and hyphens.
                String[] part = entry.split("=", 2);
                if (part.length != 2 || !part[0].matches("[a-z0-9-]{2,32}")) {
                    throw new IllegalArgumentException("--installer plattform=datei, z. B. windows-x64=Synapse.zip");
                }
                Path file = Path.of(part[1]);
                String name = "installers/" + part[0] + "/" + file.getFileName();
                // Nur ein Paket je Plattform und Kanal.
                String platform = part[0];
                // Copied into a fresh local because channel is reassigned above, so the lambda
                // cannot capture it directly.
                String ownChannel = channel;
                // Drops every earlier installer entry for this platform and channel, whatever its
                // file name, so that the list keeps one installer per platform and channel.
                entries.entrySet().removeIf(old -> {
                    Object custom = old.getValue().get("custom");
                    if (!(custom instanceof Map<?, ?> c)) return false;
                    return "installer".equals(c.get("kind"))
                            && platform.equals(c.get("platform"))
                            && ownChannel.equals(c.get("channel"));
                });
                Map<String, Object> custom = new LinkedHashMap<>();
                custom.put("kind", "installer");
                custom.put("platform", part[0]);
                custom.put("channel", channel);
                custom.put("version", version);
                entries.put(name, TufRepository.targetEntry(Files.size(file), UpdatePackage.sha256(file), custom));
                uploads.put(name, file);
                System.out.println("  Installationspaket " + part[0] + ": " + file.getFileName());
            }
        }

        if (o.containsKey("module")) {
            for (String entry : o.get("module").split(",")) {
                // Blank items, such as those left by a trailing comma, are skipped; the others are
                // stripped of surrounding spaces.
                if (entry.isBlank()) continue;
                Path file = Path.of(entry.strip());
                var manifest = ModulePackages.read(file);
                // Gleicher Name und gleicher Hash: schon hochgeladen, nichts zu tun.
                String name = "modules/" + manifest.id() + "/" + manifest.id() + "-" + manifest.version() + ".synmod";
                String hash = UpdatePackage.sha256(file);
                Map<String, Object> known = entries.get(name);
                // The hashes are compared case-insensitively. If the name matches but the hash
                // differs, the entry is replaced and the file uploaded again under the same name.
                if (known != null && known.get("hashes") instanceof Map<?, ?> hashes
                        && hash.equalsIgnoreCase(String.valueOf(hashes.get("sha256")))) {
                    System.out.println("  Modul " + manifest.id() + " " + manifest.version() + ": schon im Store");
                    continue;
                }
                Map<String, Object> custom = new LinkedHashMap<>();
                custom.put("kind", "module");
                custom.put("id", manifest.id());
                custom.put("version", manifest.version());
                custom.put("api", manifest.api());
                custom.put("title", manifest.title());
                custom.put("description", manifest.description());
                entries.put(name, TufRepository.targetEntry(Files.size(file), hash, custom));
                uploads.put(name, file);
                System.out.println("  Modul " + manifest.id() + " " + manifest.version() + " (API " + manifest.api() + ")");
            }
        }

        // Revocations only accumulate: the current list is kept, new ones are appended, and the
        // set drops duplicates while keeping the order.
        Set<String> revoked = new LinkedHashSet<>(current.revoked());
        if (o.containsKey("revoke")) {
            for (String v : o.get("revoke").split(",")) {
                if (!v.isBlank()) {
                    revoked.add(v.strip());
                    System.out.println("  Zurückgezogen: " + v.strip());
                }
            }
        }
        // --mirrors replaces the whole list, with empty items removed. Without the option the
        // current mirrors are carried over.
        List<String> mirrors = o.containsKey("mirrors")
                ? List.of(o.get("mirrors").split(",")).stream().map(String::strip).filter(m -> !m.isEmpty()).toList()
                : current.mirrors();

        // The new version is always the current one plus one, for example 7 becomes 8. This number
        // is also the return value.
        byte[] next = TufRepository.targetsEnvelope(current.version() + 1, entries,
                new ArrayList<>(revoked), mirrors, List.of(release));

        // Files before the list: whoever reads the new list must find its files.
        for (var upload : uploads.entrySet()) {
            put(base + "api/files/" + upload.getKey(), token, HttpRequest.BodyPublishers.ofFile(upload.getValue()));
        }
        // Sent only after every file upload has succeeded; a failed upload throws first and leaves
        // the server's list unchanged.
        String answer = put(base + "api/targets", token, HttpRequest.BodyPublishers.ofByteArray(next));
        System.out.println("  Store: " + answer);
        return current.version() + 1;
    }

    /// Alle Rootversionen ab dem eigenen Stand, jede mit den Regeln der
    /// vorigen und mit ihren eigenen geprüft.
    private static List<Tuf.Root> rootChain(String base, byte[] anchor) throws IOException, InterruptedException {
        // The anchor must carry valid signatures under its own root role before anything is
        // fetched.
        Tuf.Root root = Tuf.root(Tuf.signed(anchor));
        Tuf.verify(anchor, "root", root.role("root"), root.keys());
        List<Tuf.Root> chain = new ArrayList<>(List.of(root));
        // Starting at the anchor's version n, it fetches n+1.root.json, then n+2, and so on. It
        // stops at the first 404 and after at most 64 steps. Each candidate must satisfy the
        // previous root's rules and its own, and a failure throws instead of ending the chain.
        for (int i = 0; i < 64; i++) {
            byte[] next = getOrNull(base + "tuf/" + (root.version() + 1) + ".root.json");
            if (next == null) break;
            Tuf.Root candidate = Tuf.root(Tuf.signed(next));
            Tuf.verify(next, "root", root.role("root"), root.keys());
            Tuf.verify(next, "root", candidate.role("root"), candidate.keys());
            root = candidate;
            chain.add(root);
        }
        return chain;
    }

    private static String versionOfLastPackage(Map<String, Map<String, Object>> entries, String channel) {
        // If no update entry exists in the channel, best stays empty and the call is refused, so
        // --version is then required.
        String best = "";
        for (Map<String, Object> entry : entries.values()) {
            Map<?, ?> custom = (entry.get("custom") instanceof Map<?, ?> c) ? c : Map.of();
            if (!"update".equals(custom.get("kind")) || !channel.equals(custom.get("channel"))) continue;
            if (custom.get("version") instanceof String v && Versions.newer(v, best)) best = v;
        }
        if (best.isEmpty()) {
            throw new IllegalArgumentException("--version angeben: zu welcher Version gehört das Installationspaket?");
        }
        return best;
    }

    private static void waitForStore(String base, int seconds) throws InterruptedException {
        // Probes the health endpoint every five seconds until it answers with 200 or the deadline
        // passes. It returns either way, so a store that is still down shows up as an error on the
        // next request.
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (true) {
            try {
                if (getOrNull(base + "api/health") != null) return;
            } catch (IOException ignored) {
                // Not running yet – that is what the waiting is for.
            }
            if (System.currentTimeMillis() > deadline) return;
            System.out.println("  Warte auf den Store …");
            Thread.sleep(5000);
        }
    }

    private static byte[] get(String url) throws IOException, InterruptedException {
        byte[] content = getOrNull(url);
        if (content == null) throw new IOException(url + " fehlt");
        return content;
    }

    /**
     * A 404 means the file does not exist and returns null, which rootChain uses to find the end
     * of the chain. Any other status except 200 throws. The no-cache header asks caches in between
     * to revalidate, so stale metadata is not returned.
     */
    private static byte[] getOrNull(String url) throws IOException, InterruptedException {
        HttpResponse<byte[]> response = CLIENT.send(
                HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(60))
                        .header("Cache-Control", "no-cache").GET().build(),
                HttpResponse.BodyHandlers.ofByteArray());
        if (response.statusCode() == 404) return null;
        if (response.statusCode() != 200) throw new IOException(url + ": " + response.statusCode());
        return response.body();
    }

    /**
     * Uses a 30-minute timeout so large packages can finish uploading. Any status other than 200
     * throws with the server's response text, and the response body is returned for the log.
     */
    private static String put(String url, String token, HttpRequest.BodyPublisher body)
            throws IOException, InterruptedException {
        HttpResponse<String> response = CLIENT.send(
                HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(30))
                        .header("Authorization", "Bearer " + token)
                        .PUT(body).build(),
                HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200) {
            throw new IOException("Store lehnt ab (" + response.statusCode() + "): " + response.body());
        }
        return response.body();
    }

    /**
     * An option that is missing or blank is rejected under its flag name, for example "--store
     * fehlt".
     */
    private static String required(Map<String, String> o, String key) {
        String value = o.get(key);
        if (value == null || value.isBlank()) throw new IllegalArgumentException("--" + key + " fehlt");
        return value;
    }
}
