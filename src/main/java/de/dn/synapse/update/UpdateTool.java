/*
 * Command-line tool for an update source that dispatches on its first argument to key generation,
 * packing, verifying, TUF initialisation or publishing. Packing reads `--name value` options,
 * loads a private/public key pair, collects the existing part directories (with `server`
 * required), and writes a signed zip through UpdatePackage. It then merges a release entry for
 * that zip into the output folder's index.json. Verifying checks a zip against the built-in
 * trusted keys plus an optional extra key file. IO, security and runtime errors end with exit code
 * 1; a missing or unknown subcommand ends with exit code 2.
 */
package de.dn.synapse.update;

import de.dn.synapse.launcher.Versions;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Bemannt die Update-Quelle: Schlüssel anlegen, ein gebautes Versionsverzeichnis zu einem
 * signierten Paket verpacken und in die index.json eintragen, Pakete prüfen und veröffentlichen.
 */
public final class UpdateTool {

    /** Was in einem Versionsverzeichnis mitgepackt wird, sofern vorhanden. */
    static final List<String> PARTS = List.of("server", "viewer", "quellen");

    private UpdateTool() { }

    public static void main(String[] args) throws Exception {
        // With no arguments there is no subcommand to dispatch, so usage is printed and the
        // process exits with 2, kept apart from runtime failures.
        if (args.length == 0) { usage(); System.exit(2); }
        try {
            switch (args[0]) {
                case "keygen" -> keygen(Path.of(args.length > 1 ? args[1] : "."));
                case "pack" -> pack(options(args));
                case "verify" -> verify(args.length > 1 ? Path.of(args[1]) : null, options(args));
                // Defaults are the folder "synapse-schluessel" and a root threshold of 1; a
                // non-numeric threshold throws NumberFormatException, which the catch below turns
                // into exit code 1.
                case "tuf-init" -> Publishing.tufInit(Path.of(options(args).getOrDefault("out", "synapse-schluessel")),
                        Integer.parseInt(options(args).getOrDefault("root-threshold", "1")));
                case "publish" -> Publishing.publish(options(args));
                default -> { usage(); System.exit(2); }
            }
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            // Only the exception message is printed, without a stack trace.
            System.err.println("  [!] " + e.getMessage());
            System.exit(1);
        }
    }

    static void keygen(Path folder) throws IOException, GeneralSecurityException {
        Files.createDirectories(folder);
        Path secret = folder.resolve("update-signing.key");
        // Only the secret file is checked, so an existing private key always aborts the run before
        // anything is written.
        if (Files.exists(secret)) {
            throw new IOException(secret + " gibt es schon – ein vorhandener Schlüssel wird nicht überschrieben");
        }
        KeyPair pair = UpdateKeys.generate();
        String pub = UpdateKeys.encode(pair.getPublic());
        // The secret file holds the private and then the public encoding on separate lines, which
        // is the two-part form signingKey later splits on whitespace.
        Files.writeString(secret, UpdateKeys.encode(pair.getPrivate()) + "\n" + pub + "\n");
        Files.writeString(folder.resolve("update-signing.pub"), pub + "\n");
        System.out.println("  Schlüssel " + UpdateKeys.id(pair.getPublic()) + " angelegt:");
        System.out.println("    geheim:     " + secret + "  (nie weitergeben; in GitLab als geschützte Variable)");
        System.out.println("    öffentlich: " + folder.resolve("update-signing.pub") + "  (in trusted-keys.txt oder system/update/trustedKeys)");
    }

    /** Baut ein Paket aus einem Versionsverzeichnis und trägt es in die index.json des Ausgabeordners ein. */
    static UpdateSource.Release pack(Map<String, String> options) throws IOException, GeneralSecurityException {
        Path source = Path.of(required(options, "source"));
        String version = required(options, "version");
        // An unrecognised level throws, and main reports it with exit code 1.
        Importance importance = Importance.parse(options.getOrDefault("importance", "normal"))
                .orElseThrow(() -> new IllegalArgumentException("Wichtigkeit: kritisch, wichtig, normal oder optional"));
        Path out = Path.of(required(options, "out"));
        // A notes file takes precedence over inline notes; with neither, notes are empty.
        String notes = options.containsKey("notes-file")
                ? Files.readString(Path.of(options.get("notes-file")), StandardCharsets.UTF_8)
                : options.getOrDefault("notes", "");

        String[] key = signingKey(options);
        PrivateKey privateKey = UpdateKeys.privateKey(key[0]);
        PublicKey publicKey = UpdateKeys.publicKey(key[1]);

        List<String> parts = new ArrayList<>();
        // Parts are kept in PARTS order and only where the directory exists, so a source with just
        // server/ and quellen/ packs those two.
        for (String part : PARTS) if (Files.isDirectory(source.resolve(part))) parts.add(part);
        if (!parts.contains("server")) throw new IOException("In " + source + " fehlt server/");

        String file = "synapse-" + version + ".zip";
        UpdateManifest manifest = UpdatePackage.create(source, parts, version, importance,
                options.getOrDefault("channel", "stable"), notes, options.getOrDefault("requires", ""),
                privateKey, publicKey, out.resolve(file));

        // Size and SHA-256 are taken from the zip just written, so they describe the bytes
        // actually on disk.
        UpdateSource.Release release = new UpdateSource.Release(version, importance, file,
                Files.size(out.resolve(file)), UpdatePackage.sha256(out.resolve(file)), manifest.created(),
                firstLines(notes));

        // Die index.json im Ausgabeordner fortschreiben: vorhandene Einträge bleiben, gleiche Versionen
        // werden ersetzt.
        Path index = out.resolve("index.json");
        List<UpdateSource.Release> releases = new ArrayList<>(Files.isRegularFile(index)
                ? UpdateSource.parseIndex(Files.readString(index, StandardCharsets.UTF_8)) : List.of());
        // Removing the same version first means re-packing 1.2 replaces its entry instead of
        // adding a second one.
        releases.removeIf(existing -> existing.version().equals(version));
        releases.add(release);
        // Entries are sorted ascending by Versions.compare regardless of the order in which they
        // were packed.
        releases.sort((a, b) -> Versions.compare(a.version(), b.version()));
        Files.writeString(index, UpdateSource.writeIndex(releases), StandardCharsets.UTF_8);

        // Integer division rounds down to whole megabytes, for example 5,500,000 bytes shows as 5
        // MB.
        System.out.println("  " + file + " (" + manifest.files().size() + " Dateien, "
                + release.size() / 1024 / 1024 + " MB, " + importance.label() + ") signiert mit "
                + UpdateKeys.id(publicKey) + " → " + out);
        return release;
    }

    static void verify(Path file, Map<String, String> options) throws IOException, GeneralSecurityException {
        if (file == null) throw new IllegalArgumentException("Welches Paket?");
        // The trusted keys are copied into a HashMap so that keys from `--trust` can be added to
        // it.
        java.util.Map<String, PublicKey> trusted = new java.util.HashMap<>(UpdateKeys.trusted(null));
        if (options.containsKey("trust")) UpdateKeys.addAll(trusted, Files.readString(Path.of(options.get("trust"))));
        UpdatePackage.Verified verified = UpdatePackage.verify(file, trusted);
        UpdateManifest manifest = verified.manifest();
        System.out.println("  Version " + manifest.version() + " (" + manifest.importance().label() + ", "
                + manifest.channel() + "), " + manifest.files().size() + " Dateien, signiert von "
                + String.join(", ", verified.signers()));
    }

    private static String[] signingKey(Map<String, String> options) throws IOException {
        // A `--key` file wins over the SYNAPSE_SIGNING_KEY environment variable.
        String text = options.containsKey("key") ? Files.readString(Path.of(options.get("key")))
                : System.getenv("SYNAPSE_SIGNING_KEY");
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("Kein Signierschlüssel: --key <datei> oder SYNAPSE_SIGNING_KEY");
        }
        // Surrounding whitespace is stripped and the text is split on any run of whitespace, so
        // "priv\npub\n" yields exactly two parts.
        String[] parts = text.strip().split("\\s+");
        if (parts.length != 2) throw new IllegalArgumentException("Der Signierschlüssel braucht zwei Teile: privat und öffentlich");
        return parts;
    }

    static Map<String, String> options(String[] args) {
        Map<String, String> options = new HashMap<>();
        // Index 0 is the subcommand and is skipped. Each "--name" takes the next argument as its
        // value, and a later duplicate overwrites an earlier one. A trailing flag with no value is
        // ignored, as are bare tokens such as verify's package path. For example, pack --version
        // 1.2 --out d gives {version=1.2, out=d}.
        for (int i = 1; i < args.length; i++) {
            if (args[i].startsWith("--") && i + 1 < args.length) options.put(args[i].substring(2), args[++i]);
        }
        return options;
    }

    private static String required(Map<String, String> options, String name) {
        String value = options.get(name);
        // A blank value counts as missing.
        if (value == null || value.isBlank()) throw new IllegalArgumentException("--" + name + " fehlt");
        return value;
    }

    private static String firstLines(String notes) {
        String clean = notes == null ? "" : notes.strip();
        // Notes longer than 500 characters are cut to their first 500 and followed by " …", so 600
        // characters give 500 plus the marker.
        return clean.length() <= 500 ? clean : clean.substring(0, 500) + " …";
    }

    private static void usage() {
        System.err.println("Aufruf: UpdateTool keygen <ordner> | pack --source <versionsordner> --version <v> --importance <stufe> --out <ordner> [--key <datei>] | verify <paket.zip> [--trust <datei.pub>] | tuf-init --out <ordner> | publish --store <url> --token <t> --key <release.key> [--package <zip>] [--installer plattform=datei,…] [--module paket.synmod,…] [--revoke v,…] [--mirrors url,…] [--root root.json] [--wait sek]");
    }
}
