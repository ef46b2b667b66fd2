/*
 * Manages the server's TLS key and certificate chain. Settings live in the registry under a common
 * prefix, and PEM material comes either from the virtual file system or from files in a tls
 * directory under the home path. The loaded pair sits in one volatile field. reload picks the
 * material by the configured source, and reloadQuietly falls back to a self-signed certificate
 * when that fails. sslContext builds one context whose key manager reads the current material on
 * every handshake, so later reloads take effect without rebuilding it. obtain runs an ACME order,
 * publishing HTTP challenge answers through a shared map that challenge serves, then stores the
 * result.
 */
package de.dn.synapse.security.tls;

import de.dn.synapse.kernel.Registry;
import de.dn.synapse.vfs.Vfs;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.time.Duration;
import java.time.Instant;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TlsManager {
    private static final Logger log = LoggerFactory.getLogger(TlsManager.class);
    private static final String ROOT = "system/tls/";
    private final Registry registry;
    private final Path dir;
    private final Vfs vfs;

    /**
     * Maps challenge tokens to answers. The callback in obtain fills it and challenge reads it
     * from the HTTP handler's threads, which is why it is a concurrent map.
     */
    private final Map<String, String> challenges = new ConcurrentHashMap<>();
    /**
     * Holds the current key and chain. It stays null until the first load, and the key manager and
     * status read it without locking, so it is always replaced as a whole.
     */
    private volatile Material material;
    /**
     * Holds the reason text that status reports. Each reload clears it first, and it is set again
     * on fallback or when Let's Encrypt has no certificate yet.
     */
    private volatile String problem = "";
    /**
     * Names the source actually in effect, which differs from the registry setting after a
     * fallback.
     */
    private volatile String source = "";
    /**
     * Built lazily once, under the lock of sslContext.
     */
    private SSLContext context;

    /**
     * Only the directory path is derived here and no files are touched. Defaults are written only
     * for keys the registry lacks, so stored settings survive a restart.
     */
    public TlsManager(Registry registry, Path home, Vfs vfs) {
        this.registry = registry;
        this.dir = home.resolve("tls");
        this.vfs = vfs;
        registry.putIfAbsent(ROOT + "mode", "http");
        registry.putIfAbsent(ROOT + "httpsPort", 8443);
        registry.putIfAbsent(ROOT + "localPort", 8469);
        registry.putIfAbsent(ROOT + "source", "selfsigned");
        registry.putIfAbsent(ROOT + "names", "");
        registry.putIfAbsent(ROOT + "acme/domains", "");
        registry.putIfAbsent(ROOT + "acme/email", "");
        registry.putIfAbsent(ROOT + "acme/staging", false);
    }

    /**
     * Any value other than https or both, compared case-insensitively, counts as http. For
     * example, "HTTPS" gives "https" and "ftp" gives "http".
     */
    public String mode() {
        String mode = registry.getString(ROOT + "mode", "http").toLowerCase(Locale.ROOT);
        return (mode.equals("https") || mode.equals("both")) ? mode : "http";
    }

    public boolean enabled() {
        return !mode().equals("http");
    }

    public int httpsPort() {
        return registry.getInt(ROOT + "httpsPort", 8443);
    }

    public int localPort() {
        return registry.getInt(ROOT + "localPort", 8469);
    }

    public String source() {
        return registry.getString(ROOT + "source", "selfsigned").toLowerCase(Locale.ROOT);
    }

    /**
     * Loads the material first if none is loaded, so the first handshake has a certificate.
     * Afterwards the same context is returned, and reloads only swap the material it reads.
     */
    public synchronized SSLContext sslContext() throws GeneralSecurityException {
        if (context == null) {
            if (material == null) reloadQuietly();
            SSLContext created = SSLContext.getInstance("TLS");
            // The null trust managers and null random make the platform defaults apply; only the
            // key side is custom.
            created.init(new KeyManager[] { new LiveKeyManager() }, null, null);
            context = created;
        }
        return context;
    }

    /**
     * On any failure, the message is kept for status and a self-signed certificate is served
     * instead. It throws an unchecked exception only if building that fallback fails too.
     */
    public void reloadQuietly() {
        try {
            reload();
        } catch (Exception e) {
            problem = e.getMessage();
            log.warn("Certificate of source {} not usable - self-signed instead: {}", source(), e.getMessage());
            try {
                material = selfSigned();
                source = "selfsigned (Ersatz)";
            } catch (GeneralSecurityException | java.io.IOException inner) {
                throw new IllegalStateException("Kein Zertifikat möglich: " + inner.getMessage(), inner);
            }
        }
    }

    /**
     * The files source reads the two paths from the registry through the VFS, capped at 1048576
     * characters (1 MiB) each. The letsencrypt source uses the stored pair, or self-signed with a
     * reason when none exists yet. The text source uses the pair saved by saveText, and anything
     * else is self-signed. material and source change only after the new pair has passed fromPem,
     * so on an exception the previous certificate keeps serving.
     */
    public void reload() throws GeneralSecurityException, java.io.IOException {
        problem = "";
        Material loaded = switch (source()) {
            case "files" -> fromPem(vfs.readText(registry.getString(ROOT + "certFile", ""), 1048576),
                    vfs.readText(registry.getString(ROOT + "keyFile", ""), 1048576));
            case "letsencrypt" -> Files.exists(dir.resolve("letsencrypt-cert.pem"))
                    ? fromPem(read("letsencrypt-cert.pem"), read("letsencrypt-key.pem"))
                    : selfSignedFor("noch kein Zertifikat von Let's Encrypt");
            case "text" -> fromPem(read("custom-cert.pem"), read("custom-key.pem"));
            default -> selfSigned();
        };
        material = loaded;
        source = source();
    }

    /**
     * Records the reason before building, so status explains why a self-signed certificate is
     * served even though the reload succeeded.
     */
    private Material selfSignedFor(String reason) throws GeneralSecurityException, java.io.IOException {
        problem = reason;
        return selfSigned();
    }

    /**
     * fromPem throws on a bad or mismatched pair before anything is written. Nothing is reloaded
     * here: the pair is served only after a reload with source text.
     */
    public void saveText(String certificatePem, String keyPem) throws GeneralSecurityException, java.io.IOException {
        fromPem(certificatePem, keyPem);
        write("custom-cert.pem", certificatePem);
        write("custom-key.pem", keyPem);
    }

    /**
     * Only validates the two VFS files for the files source; nothing is stored or loaded.
     */
    public void checkFiles(String certificatePath, String keyPath) throws GeneralSecurityException, java.io.IOException {
        fromPem(vfs.readText(certificatePath, 1048576), vfs.readText(keyPath, 1048576));
    }

    /**
     * The first certificate is taken as the leaf. It must match the key and be valid at this
     * moment, because checkValidity throws for expired or not-yet-valid certificates.
     */
    private Material fromPem(String certificatePem, String keyPem) throws GeneralSecurityException {
        List<X509Certificate> chain = Pem.certificates(certificatePem);
        PrivateKey key = Pem.privateKey(keyPem);
        X509Certificate leaf = chain.get(0);
        if (!matches(leaf.getPublicKey(), key)) {
            throw new GeneralSecurityException("Schlüssel und Zertifikat gehören nicht zusammen");
        }
        leaf.checkValidity();
        return new Material(key, chain.toArray(X509Certificate[]::new));
    }

    /**
     * Signs a fixed ASCII probe with the private key and verifies it with the public key, so the
     * result is true only for a real pair. EC and RSA map to SHA-256 signature names, and any
     * other algorithm name is tried as given. Any security exception, such as an unknown algorithm
     * or a key of the wrong type, yields false.
     */
    private static boolean matches(PublicKey publicKey, PrivateKey privateKey) {
        try {
            String algorithm = publicKey.getAlgorithm().equals("EC") ? "SHA256withECDSA"
                    : publicKey.getAlgorithm().equals("RSA") ? "SHA256withRSA" : publicKey.getAlgorithm();
            Signature signer = Signature.getInstance(algorithm);
            signer.initSign(privateKey);
            byte[] probe = "synapse".getBytes(StandardCharsets.US_ASCII);
            signer.update(probe);
            byte[] signature = signer.sign();
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(publicKey);
            verifier.update(probe);
            return verifier.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /**
     * Reuses the stored self-signed pair if it parses, matches, covers every wanted name and stays
     * valid for more than 30 more days. Otherwise it makes a new key and an 825-day certificate
     * and overwrites both files. For example, a stored certificate expiring in 20 days is
     * replaced.
     */
    private Material selfSigned() throws GeneralSecurityException, java.io.IOException {
        List<String> names = selfSignedNames();
        Path certFile = dir.resolve("selfsigned-cert.pem");
        Path keyFile = dir.resolve("selfsigned-key.pem");
        if (Files.exists(certFile) && Files.exists(keyFile)) {
            // A stored pair that fails the security checks is silently replaced, but a read error
            // still propagates.
            try {
                Material existing = fromPem(read("selfsigned-cert.pem"), read("selfsigned-key.pem"));
                X509Certificate leaf = existing.chain[0];
                List<String> inside = sans(leaf);
                // Extra names in the old certificate are tolerated, but a newly configured name
                // forces a new certificate.
                if (inside.containsAll(names)
                        && leaf.getNotAfter().toInstant().isAfter(Instant.now().plus(Duration.ofDays(30)))) {
                    return existing;
                }
            } catch (GeneralSecurityException ignored) {
            }
        }
        KeyPair key = Certificates.newKey();
        X509Certificate certificate = Certificates.selfSigned(key, names, Duration.ofDays(825));
        write("selfsigned-cert.pem", Pem.encode("CERTIFICATE", certificate.getEncoded()));
        write("selfsigned-key.pem", Pem.encode("PRIVATE KEY", key.getPrivate().getEncoded()));
        log.info("Self-signed certificate made for {}", names);
        return new Material(key.getPrivate(), new X509Certificate[] { certificate });
    }

    private List<String> selfSignedNames() {
        List<String> names = new java.util.ArrayList<>();
        for (String name : registry.getString(ROOT + "names", "").split("[,;\\s]+")) {
            if (!name.isBlank()) names.add(name.trim());
        }
        String node = registry.getString("system/node/name", "");
        if (!node.isBlank() && node.matches("[A-Za-z0-9.-]+") && !names.contains(node)) names.add(node);
        for (String fixed : List.of("localhost", "127.0.0.1")) {
            if (!names.contains(fixed)) names.add(fixed);
        }
        return names;
    }

    /**
     * Each SAN entry is a list whose second element is the value. It is stringified whatever its
     * type, so DNS names and IP addresses both appear. A parse error yields an empty or partial
     * list.
     */
    private static List<String> sans(X509Certificate certificate) {
        List<String> result = new java.util.ArrayList<>();
        try {
            if (certificate.getSubjectAlternativeNames() != null) {
                for (List<?> entry : certificate.getSubjectAlternativeNames()) {
                    result.add(String.valueOf(entry.get(1)));
                }
            }
        } catch (CertificateParsingException ignored) {
        }
        return result;
    }

    /**
     * Returns null for an unknown token, which the HTTP listener answers with 404.
     */
    public String challenge(String token) {
        return challenges.get(token);
    }

    /** Zertifikat bei Let's Encrypt holen und neu laden, wenn Let's Encrypt die aktive Quelle ist. */
    public synchronized void obtain(java.util.function.Consumer<String> progress) throws Exception {
        // Domains are trimmed, lower-cased and checked before any network call. Mode both is
        // required because only then does the plain HTTP listener that answers challenges run.
        List<String> domains = new java.util.ArrayList<>();
        for (String domain : registry.getString(ROOT + "acme/domains", "").split("[,;\\s]+")) {
            if (!domain.isBlank()) domains.add(domain.trim().toLowerCase(Locale.ROOT));
        }
        if (domains.isEmpty()) throw new java.io.IOException("Erst die Domains für Let's Encrypt eintragen");
        for (String domain : domains) {
            // Each label must start and end with a letter or digit, and at least two labels are
            // needed. For example, "my-host.example" passes, while "-a.example" and "intranet" are
            // rejected.
            if (!domain.matches("[a-z0-9]([a-z0-9-]*[a-z0-9])?(\\.[a-z0-9]([a-z0-9-]*[a-z0-9])?)+")
                    || domain.equals("localhost")) {
                throw new java.io.IOException("Kein öffentlicher Domainname: " + domain);
            }
        }
        if (!mode().equals("both")) throw new java.io.IOException(
                "Let's Encrypt prüft über HTTP: Modus „HTTPS + Umleitung von HTTP“ wählen (der HTTP-Port muss aus dem Internet auf Port 80 erreichbar sein)");
        boolean staging = registry.getBoolean(ROOT + "acme/staging", false);
        Acme acme = new Acme(staging ? "https://acme-staging-v02.api.letsencrypt.org/directory"
                : "https://acme-v02.api.letsencrypt.org/directory", accountKey(), progress);
        // The callback publishes a token with its answer, or withdraws the token when the answer
        // is null.
        Acme.Result result = acme.order(domains, registry.getString(ROOT + "acme/email", ""),
                (token, answer) -> {
                    if (answer == null) challenges.remove(token);
                    else challenges.put(token, answer);
                });
        // Both files are overwritten even when another source is active. The new certificate is
        // served only if Let's Encrypt is the active source, or later after switching.
        write("letsencrypt-key.pem", Pem.encode("PRIVATE KEY", result.key().getPrivate().getEncoded()));
        write("letsencrypt-cert.pem", Pem.certificateChain(result.chain()));
        if (source().equals("letsencrypt")) reload();
    }

    /**
     * Returns false unless Let's Encrypt is the source and TLS is on. It returns true when the
     * stored certificate expires within 30 days or cannot be read or parsed, so a missing
     * certificate triggers the first order.
     */
    public boolean renewalDue() {
        if (!source().equals("letsencrypt") || !enabled()) return false;
        try {
            List<X509Certificate> chain = Pem.certificates(read("letsencrypt-cert.pem"));
            return chain.get(0).getNotAfter().toInstant().isBefore(Instant.now().plus(Duration.ofDays(30)));
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The account pair is kept as a PKCS#8 PEM private key plus a Base64 X.509 DER public key, and
     * the public part is decoded as EC. Both files must exist to be reused; otherwise a new pair
     * is made and both are written.
     */
    private KeyPair accountKey() throws GeneralSecurityException, java.io.IOException {
        Path file = dir.resolve("acme-account.pem");
        Path publicFile = dir.resolve("acme-account-public.der.b64");
        if (Files.exists(file) && Files.exists(publicFile)) {
            PrivateKey key = Pem.privateKey(Files.readString(file));
            PublicKey publicKey = java.security.KeyFactory.getInstance("EC")
                    .generatePublic(new java.security.spec.X509EncodedKeySpec(
                            java.util.Base64.getDecoder().decode(Files.readString(publicFile).trim())));
            return new KeyPair(publicKey, key);
        }
        KeyPair key = Certificates.newKey();
        write("acme-account.pem", Pem.encode("PRIVATE KEY", key.getPrivate().getEncoded()));
        write("acme-account-public.der.b64",
                java.util.Base64.getEncoder().encodeToString(key.getPublic().getEncoded()));
        return key;
    }

    /**
     * With no material loaded, all certificate fields are empty, and the problem text or a
     * not-loaded note is shown. The fingerprint is SHA-256 over the leaf's DER encoding, written
     * as uppercase hex pairs joined by colons.
     */
    public Status status() {
        Material current = material;
        if (current == null) {
            return new Status(source(), "", "", List.of(), null, null, "", problem.isEmpty() ? "nicht geladen" : problem);
        }
        X509Certificate leaf = current.chain[0];
        String fingerprint;
        try {
            fingerprint = java.util.HexFormat.ofDelimiter(":").withUpperCase().formatHex(
                    java.security.MessageDigest.getInstance("SHA-256").digest(leaf.getEncoded()));
        } catch (GeneralSecurityException e) {
            fingerprint = "";
        }
        // Uses the effective source field, so a fallback shows here rather than the registry
        // setting.
        return new Status(source, leaf.getSubjectX500Principal().getName(), leaf.getIssuerX500Principal().getName(),
                sans(leaf), leaf.getNotBefore().toInstant(), leaf.getNotAfter().toInstant(), fingerprint, problem);
    }

    private String read(String name) throws java.io.IOException {
        return Files.readString(dir.resolve(name), StandardCharsets.UTF_8);
    }

    /**
     * Creates the directory on demand and restricts each file to owner read and write. Where POSIX
     * permissions are unsupported, the default permissions silently remain.
     */
    private void write(String name, String content) throws java.io.IOException {
        Files.createDirectories(dir);
        Path file = dir.resolve(name);
        Files.writeString(file, content, StandardCharsets.UTF_8);
        try {
            Files.setPosixFilePermissions(file, java.nio.file.attribute.PosixFilePermissions.fromString("rw-------"));
        } catch (UnsupportedOperationException | java.io.IOException ignored) {
        }
    }

    public record Status(String source, String subject, String issuer, List<String> names, Instant notBefore,
                         Instant notAfter, String fingerprint, String problem) {
        /**
         * True when the end date falls within 30 days of now; false when no certificate is loaded.
         */
        public boolean expiresSoon() {
            return notAfter != null && notAfter.isBefore(Instant.now().plus(Duration.ofDays(30)));
        }
    }

    /**
     * chain[0] is the leaf. The array is shared, which is why the key manager hands out clones.
     */
    private record Material(PrivateKey key, X509Certificate[] chain) {
    }

    /**
     * Schlüsselverwaltung, die jedem neuen Handshake das aktuelle Zertifikat gibt,
     * ohne dass der Kontext nach einem Wechsel neu gebaut werden muss.
     */
    private final class LiveKeyManager extends X509ExtendedKeyManager {
        /**
         * There is one alias, and the lookups ignore the alias they are given and always return
         * the current material.
         */
        private static final String ALIAS = "synapse";

        /**
         * Accepts a null key type, an exact case-insensitive match, or any key type starting with
         * the key's family, e.g. RSA or EC. It is false while nothing is loaded, so no alias is
         * offered.
         */
        private boolean fits(String keyType) {
            Material current = material;
            if (current == null) return false;
            String algorithm = current.key.getAlgorithm();
            return keyType == null || keyType.equalsIgnoreCase(algorithm)
                    || (algorithm.equals("RSA") && keyType.startsWith("RSA"))
                    || (algorithm.equals("EC") && keyType.startsWith("EC"));
        }

        @Override
        public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) {
            return fits(keyType) ? ALIAS : null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, java.net.Socket socket) {
            return fits(keyType) ? ALIAS : null;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return fits(keyType) ? new String[] { ALIAS } : null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            Material current = material;
            // Cloning keeps handshake code from altering the shared array.
            return current == null ? null : current.chain.clone();
        }

        @Override
        public java.security.PrivateKey getPrivateKey(String alias) {
            Material current = material;
            return current == null ? null : current.key;
        }

        /**
         * The manager serves only the server side, so no client aliases are offered.
         */
        @Override public String[] getClientAliases(String keyType, Principal[] issuers) { return null; }
        @Override public String chooseClientAlias(String[] keyType, Principal[] issuers, java.net.Socket socket) { return null; }
    }

    /**
     * Interprets PKCS#8 DER bytes as an EC private key; the key factory rejects keys of other
     * algorithms with an exception.
     */
    static java.security.PrivateKey pkcs8(byte[] der) throws GeneralSecurityException {
        return java.security.KeyFactory.getInstance("EC").generatePrivate(new PKCS8EncodedKeySpec(der));
    }
}
