/*
 * Describes where release lists and package files come from. There is a local folder variant and
 * an HTTP variant, and of() picks one from a configuration string. Both read
 * "<channel>/index.json", turn it through parseIndex into Release records sorted by version, and
 * fetch copies or downloads the named ZIP into a caller-given directory while reporting byte
 * counts. writeIndex produces the JSON that parseIndex reads back. Signing keys and revoked keys
 * are empty by default, and neither implementation here overrides those defaults.
 */
package de.dn.synapse.update;

import de.dn.jsd.api.json.Json;
import de.dn.synapse.launcher.Versions;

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
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongConsumer;

/**
 * Wo Meldungen und Pakete herkommen. Zwei Quellen:
 *
 * <ul>
 *   <li>ein <em>Ordner</em>: {@code <ordner>/<kanal>/index.json} plus die Pakete daneben;</li>
 *   <li>ein <em>Webserver</em>: dieselbe Hierarchie unter einer URL, per GET statt lesen
 *       ({@code <basis>/<kanal>/index.json}, {@code <basis>/<kanal>/<paket>.zip}).</li>
 * </ul>
 *
 * <p>Dateinamen gelten nur mit {@link #validFile Punkten, Bindestrichen und den üblichen
 * Zeichen}. Unbekannte Schlüssel in der Meldung werden ignoriert.
 */
public interface UpdateSource {

    /** Signierschlüssel, die diese Quelle anbietet; standardmäßig keine. */
    default Map<String, PublicKey> signingKeys() {
        return Map.of();
    }

    /** Bekannte Versionen eines Kanals, nach Version aufsteigend sortiert. */
    List<Release> releases(String channel) throws IOException;

    /** Widerrufene Schlüssel; standardmäßig keine. */
    default List<String> revoked() {
        return List.of();
    }

    /** Lädt ein Paket vollständig in {@code dir} und meldet die Anzahl geladener Bytes. */
    Path fetch(String channel, Release release, Path dir, LongConsumer progress) throws IOException;

    /** Dateiname sicher? Bekannte Zeichen, kein {@code ..}, Endung {@code .zip}. */
    static boolean validFile(String file) {
        // The first character must be alphanumeric and no slash or backslash can match; dots are
        // allowed, hence the extra ".." test: "synapse-1.2.0.zip" passes, "a..zip" matches the
        // pattern but is rejected.
        return file.matches("[A-Za-z0-9][A-Za-z0-9._+-]{0,120}\\.zip") && !file.contains("..");
    }

    /** Beschreibung für Start-Vermerk und Bedienfeld. */
    String describe();

    /** Was die Meldung über ein Paket sagt. */
    record Release(String version, Importance importance, String file, long size, String sha256,
                   java.time.Instant created, String notes) {
    }

    /**
     * Leitet die Quelle aus dem Schalter ab: {@code http…} ist ein Server, alles andere ein
     * Ordner.
     */
    static UpdateSource of(String spec) {
        // A null spec is treated like an empty string.
        String trimmed = spec == null ? "" : spec.strip();
        if (trimmed.startsWith("https://") || trimmed.startsWith("http://")) {
            // `/` am Ende, damit relative Pfade unter der Basis aufgelöst werden.
            return new Web(URI.create(trimmed.endsWith("/") ? trimmed : trimmed + "/"));
        }
        return new Folder(Path.of(trimmed));
    }

    /** Kanal-Meldung lesen – ungültige Einträge werden übergangen. */
    static List<Release> parseIndex(String text) {
        Map<String, Object> json = Json.parseObject(text);
        List<Release> releases = new ArrayList<>();
        // A missing or non-list "releases" value yields an empty list rather than an error.
        if (json.get("releases") instanceof List<?> list) {
            for (Object item : list) {
                if (!(item instanceof Map<?, ?> map)) continue;
                // Entries without a string version that passes Versions.valid, or without a file
                // name that passes validFile, are skipped silently.
                if (!(map.get("version") instanceof String version) || !(map.get("file") instanceof String file)
                        || !Versions.valid(version) || !validFile(file)) continue;
                Instant created;
                try {
                    // A missing or unparsable timestamp becomes Instant.EPOCH.
                    created = map.get("created") instanceof String stamp ? Instant.parse(stamp) : Instant.EPOCH;
                } catch (DateTimeParseException e) {
                    created = Instant.EPOCH;
                }
                // Absent or unparsable importance falls back to NORMAL whenever Importance.parse
                // returns empty; size -1 and an empty sha256 mark missing values, and Web.fetch
                // treats a size of 0 or less as unknown.
                releases.add(new Release(version,
                        Importance.parse(String.valueOf(map.get("importance"))).orElse(Importance.NORMAL),
                        file,
                        map.get("size") instanceof Number n ? n.longValue() : -1,
                        map.get("sha256") instanceof String hash ? hash : "",
                        created,
                        map.get("notes") instanceof String notes ? notes : ""));
            }
        }
        // Ascending by Versions.compare, so the order in the file itself does not matter.
        releases.sort((a, b) -> Versions.compare(a.version(), b.version()));
        return releases;
    }

    /** Kanal-Meldung schreiben – Gegenstück zu {@link #parseIndex}. */
    static String writeIndex(List<Release> releases) {
        List<Object> entries = new ArrayList<>();
        for (Release release : releases) {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("version", release.version());
            // The enum name is written, and Importance.parse reads it back.
            map.put("importance", release.importance().name());
            map.put("file", release.file());
            map.put("size", release.size());
            map.put("sha256", release.sha256());
            // Instant.toString gives ISO-8601, which Instant.parse in parseIndex accepts.
            map.put("created", release.created().toString());
            map.put("notes", release.notes());
            entries.add(map);
        }
        Map<String, Object> root = new LinkedHashMap<>();
        // parseIndex ignores this field.
        root.put("format", 1);
        root.put("releases", entries);
        return Json.write(root);
    }

    // --- Ordner: das Verzeichnis selbst ist die Quelle ---------------------------------------

    /** Update-Quelle als lokales Verzeichnis. */
    record Folder(Path root) implements UpdateSource {

        @Override
        public String describe() {
            return root.toString();
        }

        @Override
        public List<Release> releases(String channel) throws IOException {
            // A missing index is an error, not an empty release list.
            Path index = root.resolve(channel).resolve("index.json");
            if (!Files.isRegularFile(index)) throw new IOException("Kein Update-Verzeichnis: " + index + " fehlt");
            return parseIndex(Files.readString(index, StandardCharsets.UTF_8));
        }

        @Override
        public Path fetch(String channel, Release release, Path dir, LongConsumer progress) throws IOException {
            Files.createDirectories(dir);
            Path target = dir.resolve(release.file());
            // Copies the whole file before reporting, so progress receives a single call with the
            // final size; an earlier copy in dir is overwritten.
            Files.copy(root.resolve(channel).resolve(release.file()), target, StandardCopyOption.REPLACE_EXISTING);
            progress.accept(Files.size(target));
            return target;
        }
    }

    // --- Webserver: dieselbe Hierarchie unter einer URL --------------------------------------

    /** Update-Quelle als Webserver. */
    record Web(URI base) implements UpdateSource {

        /**
         * One client shared by all Web sources, with a 15-second connect timeout; Redirect.NORMAL
         * follows redirects except from HTTPS to HTTP.
         */
        private static final HttpClient CLIENT = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(15))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();

        @Override
        public String describe() {
            return base.toString();
        }

        @Override
        public List<Release> releases(String channel) throws IOException {
            HttpRequest request = HttpRequest.newBuilder(base.resolve(channel + "/index.json"))
                    .timeout(Duration.ofSeconds(30)).header("User-Agent", "Synapse-Updater").GET().build();
            try {
                HttpResponse<String> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofString());
                // Any status other than 200, including redirects that were not followed, counts as
                // failure.
                if (response.statusCode() != 200) throw new IOException("Update-Server antwortet mit " + response.statusCode());
                return parseIndex(response.body());
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Abgebrochen", e);
            }
        }

        @Override
        public Path fetch(String channel, Release release, Path dir, LongConsumer progress) throws IOException {
            Files.createDirectories(dir);
            Path target = dir.resolve(release.file());
            Path partial = dir.resolve(release.file() + ".part");
            HttpRequest request = HttpRequest.newBuilder(base.resolve(channel + "/" + release.file()))
                    .timeout(Duration.ofMinutes(30)).header("User-Agent", "Synapse-Updater").GET().build();
            try {
                HttpResponse<InputStream> response = CLIENT.send(request, HttpResponse.BodyHandlers.ofInputStream());
                try (InputStream in = response.body()) {
                    // The status is checked inside the try, so the body stream is closed even on
                    // an error status.
                    if (response.statusCode() != 200) throw new IOException("Paket nicht ladbar: " + response.statusCode());
                    try (OutputStream out = Files.newOutputStream(partial)) {
                        byte[] buffer = new byte[64 * 1024];
                        long total = 0;
                        // Die Meldung nennt die Größe; ein Strom, der sie sprengt, wird abgebrochen.
                        long limit = release.size() > 0 ? release.size() : UpdatePackage.MAX_TOTAL;
                        int n;
                        while ((n = in.read(buffer)) > 0) {
                            total += n;
                            if (total > limit) throw new IOException("Paket größer als angekündigt");
                            out.write(buffer, 0, n);
                            // Progress receives the running total after each chunk, not the chunk
                            // size.
                            progress.accept(total);
                        }
                    }
                }
                Files.move(partial, target, StandardCopyOption.REPLACE_EXISTING);
                return target;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IOException("Abgebrochen", e);
            } finally {
                // After a successful move the .part file no longer exists and this does nothing;
                // on any failure it removes the partial download.
                Files.deleteIfExists(partial);
            }
        }
    }
}
