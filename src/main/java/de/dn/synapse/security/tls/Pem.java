package de.dn.synapse.security.tls;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMKeyPair;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;

/**
 * PEM text in and out: certificate chains and private keys.
 */
final class Pem {
    private static final Pattern PKCS8 = Pattern.compile(
            "-----BEGIN PRIVATE KEY-----([A-Za-z0-9+/=\\s]+)-----END PRIVATE KEY-----");

    private Pem() {
    }

    /** All certificates of the text, in their order; the leaf comes first. */
    static List<X509Certificate> certificates(String pem) throws GeneralSecurityException {
        List<X509Certificate> chain = new ArrayList<>();
        for (Certificate certificate : CertificateFactory.getInstance("X.509").generateCertificates(
                new ByteArrayInputStream(pem.getBytes(StandardCharsets.US_ASCII)))) {
            chain.add((X509Certificate) certificate);
        }
        if (chain.isEmpty()) throw new GeneralSecurityException("Kein Zertifikat im PEM-Text");
        return chain;
    }

    /**
     * The private key of the text: PKCS#8 ("PRIVATE KEY") with EC or RSA, or the older forms
     * "EC PRIVATE KEY" and "RSA PRIVATE KEY".
     */
    static PrivateKey privateKey(String pem) throws GeneralSecurityException {
        Matcher matcher = PKCS8.matcher(pem);
        if (matcher.find()) {
            byte[] der = Base64.getMimeDecoder().decode(matcher.group(1));
            try {
                return TlsManager.pkcs8(der);
            } catch (GeneralSecurityException notEc) {
                return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
            }
        }
        try (PEMParser parser = new PEMParser(new StringReader(pem))) {
            for (Object item = parser.readObject(); item != null; item = parser.readObject()) {
                if (item instanceof PEMKeyPair pair) return new JcaPEMKeyConverter().getPrivateKey(pair.getPrivateKeyInfo());
                if (item instanceof PrivateKeyInfo info) return new JcaPEMKeyConverter().getPrivateKey(info);
            }
        } catch (IOException e) {
            throw new GeneralSecurityException("Schlüssel nicht lesbar: " + e.getMessage(), e);
        }
        throw new GeneralSecurityException("Kein privater Schlüssel im PEM-Text");
    }

    /** One PEM block with 64 characters to the line. */
    static String encode(String type, byte[] der) {
        return "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encodeToString(der)
                + "\n-----END " + type + "-----\n";
    }

    /** The chain as consecutive certificate blocks, leaf first. */
    static String certificateChain(List<X509Certificate> chain) throws CertificateEncodingException {
        StringBuilder out = new StringBuilder();
        for (X509Certificate certificate : chain) out.append(encode("CERTIFICATE", certificate.getEncoded()));
        return out.toString();
    }
}
