package de.dn.synapse.update;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.UnknownHostException;
import java.net.http.HttpConnectTimeoutException;
import java.net.http.HttpTimeoutException;
import java.nio.file.NoSuchFileException;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

/**
 * Übersetzt Fehler von Updatesuche und -herunterladen in eine kurze,
 * verständliche Meldung für die Statuszeile.
 *
 * <p>Die Ursache steckt oft tief in der Ausnahmekette. Darum wandert die
 * Prüfung durch die Ursachen bis zur ersten, die zu einer bekannten Klasse
 * gehört — so lässt sich ein fehlendes Zertifikat vom Ausbleiben der
 * Netzverbindung unterscheiden.</p>
 */
public final class UpdateErrors {

    private UpdateErrors() {
    }

    /** Kurze Erklärung; für Unbekanntes die gekürzte Originalmeldung. */
    public static String explain(Throwable error) {
        // Walks the cause chain. The first cause that matches any rule decides, so the order of
        // the checks matters.
        for (Throwable cause = error; cause != null; cause = cause.getCause()) {
            String message = cause.getMessage() == null ? "" : cause.getMessage();
            // Ein ungültiges Serverzertifikat liegt in jedem Falle zugrunde,
            // egal als welche Ausnahme Java es zum Schluss verpackt hat.
            if (cause instanceof CertificateException || message.contains("PKIX")
                    || message.contains("certificate") || message.contains("certification path")) {
                return "Das Zertifikat des Update-Servers ist nicht gültig oder nicht vertrauenswürdig.";
            }
            // Must stay after the certificate test, otherwise certificate problems wrapped in an
            // SSLException would get this generic text.
            if (cause instanceof SSLException) {
                return "Keine sichere Verbindung zum Update-Server möglich.";
            }
            if (cause instanceof UnknownHostException) {
                return "Update-Server nicht gefunden – Adresse prüfen oder Internetverbindung fehlt.";
            }
            // HttpConnectTimeoutException extends HttpTimeoutException, so it must be tested
            // before the plain timeout.
            if (cause instanceof HttpConnectTimeoutException || cause instanceof ConnectException
                    || cause instanceof NoRouteToHostException) {
                return "Update-Server nicht erreichbar.";
            }
            if (cause instanceof HttpTimeoutException) {
                return "Der Update-Server antwortet nicht.";
            }
            if (cause instanceof NoSuchFileException || message.startsWith("Kein Update-Verzeichnis")) {
                return "Unter der eingestellten Quelle liegen keine Updates.";
            }
            // These prefixes match the messages thrown in TufSource. The 404 case must precede the
            // general status prefix.
            if (message.startsWith("Update-Server antwortet mit 404")) {
                return "Auf dem Update-Server liegen (noch) keine Updates für diesen Kanal.";
            }
            if (message.startsWith("Update-Server antwortet mit")) {
                return "Der Update-Server meldet einen Fehler ("
                        + message.substring("Update-Server antwortet mit ".length()) + ").";
            }
        }
        String message = error.getMessage();
        if (message == null || message.isBlank()) {
            return "Unbekannter Fehler (" + error.getClass().getSimpleName() + ").";
        }
        // Long messages are cut to 160 characters plus an ellipsis.
        return message.length() > 160 ? message.substring(0, 160) + " …" : message;
    }
}
