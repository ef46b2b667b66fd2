/*
 * Obtains a certificate from an ACME server in one call of order: read the directory, register the
 * account, place the order, answer each authorization's http-01 challenge through the caller's
 * callback, finalize with a CSR for a newly made key, and fetch the chain. Every request goes
 * through post, which signs it with the account key and keeps the single replay nonce that each
 * response brings. Directory, nonce and account URL are instance state filled in that order, and
 * every other request looks its endpoints up in the directory that order loads. Progress messages
 * go to the given consumer.
 */
package de.dn.synapse.security.tls;

import de.dn.jsd.api.json.Json;

import java.io.IOException;
import java.math.BigInteger;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * An ACME client (RFC 8555) for the http-01 challenge: account, order, challenges, finalize with
 * a CSR for a fresh key, certificate chain. Requests are JWS signed ES256 with the account key.
 */
final class Acme {
    private static final Base64.Encoder B64URL = Base64.getUrlEncoder().withoutPadding();
    /** Polls of an authorization or order before giving up, one a second or per Retry-After. */
    private static final int POLLS = 60;

    private final String directoryUrl;
    private final KeyPair accountKey;
    private final Consumer<String> progress;
    private final HttpClient http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(20)).build();

    /**
     * Loaded by order; url looks endpoint names such as newNonce up in it.
     */
    private Map<String, Object> directory;
    /**
     * The one unused nonce from the last response, or null once it is spent or none was sent.
     */
    private String nonce;
    /** The account URL once known; before that requests carry the public key itself. */
    private String account;

    Acme(String directoryUrl, KeyPair accountKey, Consumer<String> progress) {
        this.directoryUrl = directoryUrl;
        this.accountKey = accountKey;
        this.progress = progress;
    }

    /** What an order brings: the new key and its chain, leaf first. */
    record Result(KeyPair key, List<X509Certificate> chain) {
    }

    /**
     * Orders a certificate for {@code domains}. {@code challenge} publishes each token with its
     * key authorization and withdraws it (answer {@code null}) once the authorization is decided.
     */
    Result order(List<String> domains, String email, BiConsumer<String, String> challenge) throws Exception {
        progress.accept("ACME-Verzeichnis " + directoryUrl + " wird gelesen");
        directory = Json.parseObject(body(http.send(HttpRequest.newBuilder(URI.create(directoryUrl))
                .timeout(Duration.ofSeconds(30)).GET().build(), HttpResponse.BodyHandlers.ofString())));

        // termsOfServiceAgreed is always sent; contact is added only for a non-blank email,
        // trimmed.
        Map<String, Object> registration = new LinkedHashMap<>();
        registration.put("termsOfServiceAgreed", true);
        if (email != null && !email.isBlank()) registration.put("contact", List.of("mailto:" + email.trim()));
        // This first request is signed with the jwk, since account is still null; the Location it
        // returns becomes the kid of all later requests.
        Response created = post(url("newAccount"), Json.write(registration));
        account = created.location();
        progress.accept("ACME-Konto " + account);

        List<Object> identifiers = new ArrayList<>();
        // One dns identifier per domain, in the caller's order.
        for (String domain : domains) identifiers.add(Map.of("type", "dns", "value", domain));
        Response placed = post(url("newOrder"), Json.write(Map.of("identifiers", identifiers)));
        String orderUrl = placed.location();
        Map<String, Object> order = placed.json();
        progress.accept("Auftrag für " + String.join(", ", domains) + " angelegt");

        // Authorizations are handled one after another; the first that fails throws and ends the
        // order.
        for (Object authorization : list(order.get("authorizations"))) {
            authorize(String.valueOf(authorization), challenge);
        }

        // The certificate key is new for every order and separate from the account key.
        KeyPair key = Certificates.newKey();
        post(String.valueOf(order.get("finalize")), Json.write(Map.of("csr", B64URL.encodeToString(csr(key, domains)))));
        progress.accept("Zertifikatsantrag gestellt");
        // Finalizing may leave the order processing, so the order URL is polled until it is valid.
        order = await(orderUrl, "valid", "Auftrag");

        // An empty payload makes this a POST-as-GET; the Accept header in post asks for a PEM
        // chain.
        Response certificate = post(String.valueOf(order.get("certificate")), "");
        List<X509Certificate> chain = Pem.certificates(certificate.body());
        progress.accept("Zertifikat erhalten, gültig bis " + chain.get(0).getNotAfter().toInstant());
        return new Result(key, chain);
    }

    /** Answers the http-01 challenge of one authorization and waits for its decision. */
    private void authorize(String url, BiConsumer<String, String> challenge) throws Exception {
        Map<String, Object> authorization = post(url, "").json();
        Object identifier = map(authorization.get("identifier")).get("value");
        // An authorization that is already valid needs no challenge, so nothing is published.
        if ("valid".equals(authorization.get("status"))) return;
        Map<String, Object> http01 = null;
        // If several http-01 challenges are listed, the last one is used.
        for (Object item : list(authorization.get("challenges"))) {
            if ("http-01".equals(map(item).get("type"))) http01 = map(item);
        }
        if (http01 == null) throw new IOException("Keine HTTP-Prüfung für " + identifier + " angeboten");
        String token = String.valueOf(http01.get("token"));
        // The key authorization is the token, a dot and the account key's thumbprint; the callback
        // has it before the server is asked to check.
        challenge.accept(token, token + "." + thumbprint());
        try {
            progress.accept("Prüfung von " + identifier + " über HTTP angefordert");
            // Posting the JSON object {} asks the server to validate; an empty payload would only
            // fetch the challenge.
            post(String.valueOf(http01.get("url")), "{}");
            await(url, "valid", "Prüfung von " + identifier);
            progress.accept(identifier + " bestätigt");
        } finally {
            challenge.accept(token, null);
        }
    }

    /** Polls {@code url} until its status is {@code wanted}; "invalid" ends with the server's reason. */
    private Map<String, Object> await(String url, String wanted, String what) throws Exception {
        // Up to 60 requests. Any status other than wanted or "invalid", such as "pending", means
        // sleep and poll again, so the longest wait is about 60 × 10 s.
        for (int poll = 0; poll < POLLS; poll++) {
            Response response = post(url, "");
            Map<String, Object> state = response.json();
            Object status = state.get("status");
            if (wanted.equals(status)) return state;
            if ("invalid".equals(status)) throw new IOException(what + " abgelehnt: " + reason(state));
            Thread.sleep(response.retryAfter());
        }
        throw new IOException(what + ": keine Entscheidung nach " + POLLS + " Abfragen");
    }

    /** The detail of an invalid authorization's failed challenge, or of the object itself. */
    private static String reason(Map<String, Object> state) {
        // The first challenge with an error detail wins; otherwise the object's own error detail,
        // else "ohne Angabe".
        for (Object item : list(state.get("challenges"))) {
            Map<String, Object> error = map(map(item).get("error"));
            if (error.get("detail") != null) return String.valueOf(error.get("detail"));
        }
        Map<String, Object> error = map(state.get("error"));
        return error.get("detail") != null ? String.valueOf(error.get("detail")) : "ohne Angabe";
    }

    /**
     * Endpoints come only from the directory; a missing name becomes an IOException rather than a
     * null URL.
     */
    private String url(String name) throws IOException {
        Object url = directory.get(name);
        if (url == null) throw new IOException("Das ACME-Verzeichnis nennt kein " + name);
        return String.valueOf(url);
    }

    // ---------------------------------------------------------------- requests

    private record Response(String body, String location, long retryAfter) {
        Map<String, Object> json() {
            return Json.parseObject(body);
        }
    }

    /**
     * A JWS-signed POST; an empty payload makes it a POST-as-GET. A refused nonce is retried
     * with the fresh one the refusal brings, as RFC 8555 6.5 asks.
     */
    private Response post(String url, String payload) throws Exception {
        // The nonce is spent on every send and replaced from the response's Replay-Nonce, so each
        // one goes out only once; when the last response gave none, freshNonce fetches one first.
        for (int attempt = 0; ; attempt++) {
            if (nonce == null) freshNonce();
            String body = jws(url, payload);
            nonce = null;
            HttpResponse<String> response = http.send(HttpRequest.newBuilder(URI.create(url))
                    .timeout(Duration.ofSeconds(30))
                    .header("Content-Type", "application/jose+json")
                    .header("Accept", "application/pem-certificate-chain, application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
            nonce = response.headers().firstValue("Replay-Nonce").orElse(null);
            if (response.statusCode() >= 400) {
                Map<String, Object> problem = problem(response.body());
                // badNonce is retried on attempts 0 to 2, so there are at most four sends; other
                // errors throw with the problem's detail, else its type.
                if (String.valueOf(problem.get("type")).endsWith(":badNonce") && attempt < 3) continue;
                throw new IOException("ACME " + response.statusCode() + ": "
                        + problem.getOrDefault("detail", problem.getOrDefault("type", "Fehler")));
            }
            // Retry-After in seconds is capped at 10 and turned into milliseconds: "5" gives 5000,
            // "120" gives 10000. A value that is not a number, such as an HTTP date, gives 1000,
            // and so does a missing header.
            long retry = response.headers().firstValue("Retry-After").map(value -> {
                try {
                    return Math.min(10, Long.parseLong(value.trim())) * 1000L;
                } catch (NumberFormatException e) {
                    return 1000L;
                }
            }).orElse(1000L);
            // Without a Location header the request URL is used; the floor of 100 ms means "0"
            // still waits 100 ms.
            return new Response(response.body(),
                    response.headers().firstValue("Location").orElse(url), Math.max(100, retry));
        }
    }

    /**
     * An error body that is not JSON becomes a map with the raw body as detail, so post can still
     * report it.
     */
    private static Map<String, Object> problem(String body) {
        try {
            return Json.parseObject(body);
        } catch (RuntimeException e) {
            return Map.of("detail", body);
        }
    }

    /**
     * A HEAD request to newNonce, whose Replay-Nonce header is required.
     */
    private void freshNonce() throws Exception {
        HttpResponse<Void> response = http.send(HttpRequest.newBuilder(URI.create(url("newNonce")))
                .timeout(Duration.ofSeconds(30))
                .method("HEAD", HttpRequest.BodyPublishers.noBody()).build(), HttpResponse.BodyHandlers.discarding());
        nonce = response.headers().firstValue("Replay-Nonce")
                .orElseThrow(() -> new IOException("Der ACME-Server gibt keine Nonce"));
    }

    /** Flattened JWS with ES256; "kid" once the account exists, before that the "jwk". */
    private String jws(String url, String payload) throws GeneralSecurityException {
        Map<String, Object> header = new LinkedHashMap<>();
        header.put("alg", "ES256");
        if (account != null) header.put("kid", account);
        else header.put("jwk", jwk());
        // nonce and url tie the signature to this one request and endpoint.
        header.put("nonce", nonce);
        header.put("url", url);
        String protectedPart = B64URL.encodeToString(Json.write(header).getBytes(StandardCharsets.UTF_8));
        String payloadPart = B64URL.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        // P1363 gives the plain r||s that JWS wants, not DER.
        Signature signature = Signature.getInstance("SHA256withECDSAinP1363Format");
        signature.initSign(accountKey.getPrivate());
        // The signing input is the two base64url parts joined by a dot, which is plain ASCII.
        signature.update((protectedPart + "." + payloadPart).getBytes(StandardCharsets.US_ASCII));
        Map<String, Object> jws = new LinkedHashMap<>();
        jws.put("protected", protectedPart);
        jws.put("payload", payloadPart);
        jws.put("signature", B64URL.encodeToString(signature.sign()));
        return Json.write(jws);
    }

    /** The account's public key as JWK, members in the order RFC 7638 hashes them. */
    private Map<String, Object> jwk() {
        ECPublicKey key = (ECPublicKey) accountKey.getPublic();
        Map<String, Object> jwk = new LinkedHashMap<>();
        jwk.put("crv", "P-256");
        jwk.put("kty", "EC");
        jwk.put("x", B64URL.encodeToString(coordinate(key.getW().getAffineX())));
        jwk.put("y", B64URL.encodeToString(coordinate(key.getW().getAffineY())));
        return jwk;
    }

    /**
     * toByteArray can add a leading zero sign byte (33 bytes) or return fewer than 32. The last,
     * at most 32 bytes are copied right-aligned, so 33 bytes lose the leading zero and 31 bytes
     * get one zero in front.
     */
    private static byte[] coordinate(BigInteger value) {
        byte[] bytes = value.toByteArray();
        byte[] fixed = new byte[32];
        int length = Math.min(32, bytes.length);
        System.arraycopy(bytes, bytes.length - length, fixed, 32 - length, length);
        return fixed;
    }

    /**
     * SHA-256 over the JSON form of jwk, base64url without padding; it depends on the member order
     * that jwk builds.
     */
    private String thumbprint() throws GeneralSecurityException {
        return B64URL.encodeToString(MessageDigest.getInstance("SHA-256")
                .digest(Json.write(jwk()).getBytes(StandardCharsets.UTF_8)));
    }

    /** PKCS#10 request for all domains, the first as common name. */
    private static byte[] csr(KeyPair key, List<String> domains) throws GeneralSecurityException, IOException {
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        // Every domain goes into the subject alternative names, requested through the
        // extensionRequest attribute.
        extensions.addExtension(Extension.subjectAlternativeName, false, Certificates.subjectAlternativeNames(domains));
        try {
            return new JcaPKCS10CertificationRequestBuilder(new X500Name("CN=" + domains.get(0)), key.getPublic())
                    .addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate())
                    .build(new JcaContentSignerBuilder("SHA256withECDSA").build(key.getPrivate()))
                    .getEncoded();
        } catch (OperatorCreationException e) {
            // OperatorCreationException is rewrapped, so callers only see
            // GeneralSecurityException.
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }

    /**
     * Used only for the unsigned directory GET, which has no problem document to parse.
     */
    private static String body(HttpResponse<String> response) throws IOException {
        if (response.statusCode() >= 400) {
            throw new IOException("ACME-Verzeichnis: HTTP " + response.statusCode());
        }
        return response.body();
    }

    /**
     * Absent or non-map values become an empty map, so chained lookups such as
     * map(item).get("error") give null instead of throwing.
     */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return value instanceof Map<?, ?> map ? (Map<String, Object>) map : Map.of();
    }

    /**
     * Absent or non-list values become an empty list, so loops over them just do nothing.
     */
    private static List<?> list(Object value) {
        return value instanceof List<?> list ? list : List.of();
    }
}
