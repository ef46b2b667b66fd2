/*
 * Offers signed update packages and modules from a TUF repository. refresh() has the TufClient
 * verify the metadata, reading each metadata file through get() from the current bases in order.
 * On success it caches the verified targets and rebuilds the base list from the signed mirrors,
 * with the main base kept first. releases() and modules() filter those targets by their custom
 * fields and the revocation list. fetchTarget() downloads a target from each base in turn and
 * keeps it only if its size and SHA-256 match the signed values. targets and bases are volatile
 * and replaced whole, so a reader sees either the old snapshot or the new one.
 */
package de.dn.synapse.update;

import de.dn.synapse.kernel.Registry;
import de.dn.synapse.launcher.Versions;
import de.dn.synapse.update.tuf.Tuf;
import de.dn.synapse.update.tuf.TufClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.PublicKey;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.LongConsumer;

/**
 * Update-Quelle hinter dem TUF-Vertrauensmodell ({@link TufClient}).
 * Angeboten werden signierte Pakete vom Typ {@code update} sowie Module
 * vom Typ {@code module}.
 *
 * <p>Spiegel stammen aus den beglaubigten Metadaten. Schlägt eine Quelle
 * fehl, wird die nächste versucht.</p>
 *
 * <p>Der Vertrauensanker (root.json) liegt in der Registry oder als
 * Ressource im Programm.</p>
 */
public final class TufSource implements UpdateSource {

    /**
     * Trust anchor bundled with the program; anchor() falls back to it when the registry holds
     * none.
     */
    static final String RESOURCE = "/de/dn/synapse/update/root.json";

    /**
     * Shared by all instances. NORMAL follows redirects except from HTTPS to HTTP.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(15))
            .followRedirects(HttpClient.Redirect.NORMAL).build();

    /**
     * Always ends in a separator so that "tuf/…" can be appended directly, and always the first
     * entry of bases.
     */
    private final String base;
    private final TufClient client;
    /**
     * Last verified metadata; null until a refresh succeeds. revoked() and fetchTarget() read it
     * without refreshing.
     */
    private volatile Tuf.Targets targets;
    /** Reihenfolge der Quellen: Hauptserver zuerst, Spiegel dahinter. */
    private volatile List<String> bases = List.of();

    public TufSource(String base, TufClient client) {
        this.base = base.endsWith("/") || base.endsWith("\\") ? base : base + "/";
        this.client = client;
        // Until the first successful refresh only the main base is tried.
        this.bases = List.of(this.base);
    }

    /**
     * Vertrauensanker für die TUF-Quelle: das in der Registry hinterlegte,
     * sonst das im Programm mitgelieferte. Fehlt beides, {@code null}.
     */
    public static byte[] anchor(Registry registry) {
        // A null registry or a blank stored value counts as absent.
        String stored = registry == null ? "" : registry.getString("system/update/root", "").strip();
        if (!stored.isEmpty()) {
            return stored.getBytes(StandardCharsets.UTF_8);
        }
        // A missing resource gives a null stream and a read error gives null, so the caller sees
        // one case for "no anchor".
        try (InputStream in = TufSource.class.getResourceAsStream(RESOURCE)) {
            return in == null ? null : in.readAllBytes();
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String describe() {
        return base + " (signiert)";
    }

    @Override
    public List<Release> releases(String channel) throws IOException {
        // Each call re-verifies the metadata and throws if no base delivers trusted data.
        Tuf.Targets data = refresh();
        List<Release> result = new ArrayList<>();
        for (Tuf.Target target : data.targets().values()) {
            if (!"update".equals(target.custom("kind"))
                    || !channel.equals(target.custom("channel"))) {
                continue;
            }
            String version = target.custom("version");
            // Update revocations are plain version strings, unlike modules, which are revoked as
            // id@version.
            if (!Versions.valid(version) || data.revoked().contains(version)) {
                continue;
            }
            Instant created;
            try {
                // A created value that Instant.parse rejects is replaced by EPOCH, so the release
                // stays listed.
                created = Instant.parse(target.custom("created"));
            } catch (RuntimeException e) {
                created = Instant.EPOCH;
            }
            // An unknown importance is listed as NORMAL.
            result.add(new Release(version,
                    Importance.parse(target.custom("importance")).orElse(Importance.NORMAL),
                    target.name(), target.length(), target.sha256(), created,
                    target.custom("notes")));
        }
        // Ascending by Versions.compare, so the newest release is last.
        result.sort((a, b) -> Versions.compare(a.version(), b.version()));
        return result;
    }

    @Override
    public List<String> revoked() {
        // The field is read once so that the null check and the use see the same snapshot. This
        // returns an empty list before the first refresh.
        Tuf.Targets data = targets;
        return data == null ? List.of() : data.revoked();
    }

    @Override
    public Map<String, PublicKey> signingKeys() {
        try {
            // Keys that the verified root assigns to the targets role. Any failure yields an empty
            // map instead of an exception.
            return client.trustedRoot().keysOf("targets");
        } catch (IOException | RuntimeException e) {
            return Map.of();
        }
    }

    @Override
    public Path fetch(String channel, Release release, Path dir, LongConsumer progress) throws IOException {
        // The channel plays no part here. The release's file is looked up by name as a signed
        // target.
        return fetchTarget(release.file(), dir, progress);
    }

    /**
     * Alle signierten Module mit Kennung, die nicht als
     * {@code id@version} zurückgezogen sind.
     */
    public List<Tuf.Target> modules() throws IOException {
        Tuf.Targets data = refresh();
        List<Tuf.Target> result = new ArrayList<>();
        for (Tuf.Target target : data.targets().values()) {
            if (!"module".equals(target.custom("kind"))
                    || target.custom("id").isEmpty()
                    || data.revoked().contains(target.custom("id") + "@" + target.custom("version"))) {
                continue;
            }
            result.add(target);
        }
        return result;
    }

    /**
     * Lädt ein signiertes Paket und prüft es gegen Größe und Prüfsumme aus
     * den beglaubigten Metadaten (siehe {@link #refresh()}).
     */
    public Path fetchTarget(String name, Path dir, LongConsumer progress) throws IOException {
        // The cached metadata is reused and refreshed only if none exists yet, so a target
        // published after the last refresh is reported as not released.
        Tuf.Targets data = targets != null ? targets : refresh();
        Tuf.Target target = data.targets().get(name);
        if (target == null) {
            throw new IOException("Paket ist nicht (mehr) freigegeben: " + name);
        }
        Files.createDirectories(dir);
        // Only the last path segment is kept, e.g. "modules/x.zip" is saved as dir/x.zip.
        String fileName = target.name().substring(target.name().lastIndexOf('/') + 1);
        Path file = dir.resolve(fileName);
        IOException last = null;
        // Network, size and checksum failures all move on to the next base. Only the last error is
        // rethrown.
        for (String rootBase : bases) {
            try {
                download(rootBase + "tuf/targets/" + target.name(), file, target.length(), progress);
                String sha = sha256(file);
                // download() stops bodies that are too long but accepts short ones, so the size is
                // checked again here. The hash is compared ignoring case.
                if (Files.size(file) != target.length() || !sha.equalsIgnoreCase(target.sha256())) {
                    Files.deleteIfExists(file);
                    throw new IOException("Paket passt nicht zu seiner signierten Prüfsumme");
                }
                return file;
            } catch (IOException e) {
                last = e;
            }
        }
        throw last == null ? new IOException("Keine Quelle") : last;
    }

    /** Beglaubigt die Metadaten über die erste Quelle, die sie liefert. */
    private Tuf.Targets refresh() throws IOException {
        // A copy, because a successful refresh replaces bases while the loop runs.
        List<String> tried = new ArrayList<>(bases);
        IOException last = null;
        RuntimeException refused = null;
        for (String rootBase : tried) {
            try {
                // The client asks for each metadata file by name with a byte limit. A null from
                // get() means the file does not exist.
                Tuf.Targets fresh = client.refresh((name, max) -> get(rootBase + "tuf/" + name, max));
                targets = fresh;
                // Spiegelvorschläge aus den beglaubigten Metadaten übernehmen
                Set<String> all = new LinkedHashSet<>();
                // LinkedHashSet keeps the main base first and drops mirrors that repeat it.
                all.add(base);
                for (String mirror : fresh.mirrors()) {
                    // Only http(s) mirrors are taken over, so signed metadata cannot point
                    // downloads at local paths.
                    if (mirror.startsWith("https://") || mirror.startsWith("http://")) {
                        all.add(mirror.endsWith("/") ? mirror : mirror + "/");
                    }
                }
                bases = List.copyOf(all);
                return fresh;
            } catch (IOException e) {
                last = e;
            } catch (Tuf.TufException e) {
                refused = e;
            }
        }
        // A verification refusal from any base wins over I/O errors from others, so a trust
        // failure is not reported as a network problem.
        if (refused != null) {
            throw new IOException("Die Update-Daten sind nicht vertrauenswürdig: "
                    + refused.getMessage(), refused);
        }
        throw last;
    }

    /** HTTP(S) oder lokaler Pfad; {@code null}, wenn nicht vorhanden. */
    private byte[] get(String url, long max) throws IOException {
        // Anything not starting with "http" is treated as a filesystem path.
        if (!url.startsWith("http")) {
            Path file = Path.of(url);
            if (!Files.isRegularFile(file)) {
                return null;
            }
            // A local file is checked against the limit before it is read.
            if (Files.size(file) > max) {
                throw new IOException(file.getFileName() + " ist zu groß");
            }
            return Files.readAllBytes(file);
        }
        HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofSeconds(30))
                .header("User-Agent", "Synapse-Updater").header("Cache-Control", "no-cache").GET().build();
        try {
            HttpResponse<InputStream> response =
                    CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
            try (InputStream in = response.body()) {
                // 404 becomes null, which the client treats as a missing file. Other non-200 codes
                // throw with the status in the message.
                if (response.statusCode() == 404) {
                    return null;
                }
                if (response.statusCode() != 200) {
                    throw new IOException("Update-Server antwortet mit " + response.statusCode());
                }
                // Reading at most max+1 bytes detects an oversized body without reading all of it.
                // For example, with max 1000 a 1001-byte read fails. The cap keeps the buffer
                // within array limits.
                byte[] content = in.readNBytes((int) Math.min(Integer.MAX_VALUE - 8, max + 1));
                if (content.length > max) {
                    throw new IOException("Antwort des Update-Servers ist zu groß");
                }
                return content;
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag before turning the interrupt into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("Abgebrochen", e);
        }
    }

    /** Lädt eine Datei und prüft beim Schreiben Größe (Prüfsumme folgt). */
    private static void download(String url, Path file, long length, LongConsumer progress) throws IOException {
        // Data goes to a ".part" sibling first, so a failed download never sits under the final
        // name.
        Path partial = file.resolveSibling(file.getFileName() + ".part");
        try {
            if (!url.startsWith("http")) {
                // A local copy is not limited while it is copied. fetchTarget() checks the size
                // afterwards, and progress is reported once.
                Files.copy(Path.of(url), partial, StandardCopyOption.REPLACE_EXISTING);
                progress.accept(Files.size(partial));
            } else {
                // The long timeout allows for large packages.
                HttpRequest request = HttpRequest.newBuilder(URI.create(url)).timeout(Duration.ofMinutes(30))
                        .header("User-Agent", "Synapse-Updater").GET().build();
                HttpResponse<InputStream> response =
                        CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
                try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(partial)) {
                    // The status is checked inside try-with-resources so the body stream gets
                    // closed. The empty .part file is removed by finally.
                    if (response.statusCode() != 200) {
                        throw new IOException("Update-Server antwortet mit " + response.statusCode());
                    }
                    byte[] buffer = new byte[64 * 1024];
                    long total = 0;
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        total += n;
                        // Stops as soon as the body exceeds the signed length, e.g. beyond 1000
                        // bytes when 1000 are signed.
                        if (total > length) {
                            throw new IOException("Paket größer als signiert");
                        }
                        out.write(buffer, 0, n);
                        progress.accept(total);
                    }
                }
            }
            // Replaces any earlier file of the same name only after the whole body was written.
            Files.move(partial, file, StandardCopyOption.REPLACE_EXISTING);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("Abgebrochen", e);
        } finally {
            // After a successful move this finds nothing. On any failure it removes the partial
            // file.
            Files.deleteIfExists(partial);
        }
    }

    private static String sha256(Path file) throws IOException {
        return UpdatePackage.sha256(file);
    }
}
