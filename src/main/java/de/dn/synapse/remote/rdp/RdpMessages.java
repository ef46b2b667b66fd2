/*
 * Maps numeric failure codes to German text for users at three stages: the connection negotiation,
 * the logon's NTSTATUS and the error info with which the peer ends a session. The methods are
 * switch lookups with no shared state. Codes without a case of their own fall back to a text that
 * includes the number.
 */
package de.dn.synapse.remote.rdp;

/**
 * Übersetzt Fehlercodes des Rechners in lesbare deutsche Meldungen.
 */
final class RdpMessages {

    /**
     * Shared by several NTSTATUS cases below.
     */
    static final String LOGON_FAILED = "Anmeldung abgelehnt: Benutzername oder Kennwort falsch.";

    private RdpMessages() {
    }

    /**
     * Meldung zum Fehlercode der Verbindungsaushandlung; {@code credentialsGiven} wählt beim NLA-Fehler den
     * passenden Text.
     */
    static String negotiationFailure(int failureCode, boolean credentialsGiven) {
        // Codes without a case of their own, including 0, get the default text with the code in
        // decimal.
        return switch (failureCode) {
            case 0x01 -> "Der Rechner verlangt eine TLS-Verbindung, die er zugleich ablehnt (SSL_REQUIRED_BY_SERVER).";
            case 0x02 -> "Der Rechner erlaubt nur die alte RDP-Verschlüsselung ohne TLS; die wird nicht unterstützt.";
            case 0x03 -> "Der Rechner hat kein Zertifikat für TLS; die alte RDP-Verschlüsselung wird nicht unterstützt.";
            case 0x04 -> "Der Rechner lehnt die Verbindungsanfrage als widersprüchlich ab (INCONSISTENT_FLAGS).";
            // Only code 0x05 depends on credentialsGiven: with credentials the peer refused its
            // own demand, and without them the user is asked for them.
            case 0x05 -> credentialsGiven
                    ? "Der Rechner verlangt die Anmeldung auf Netzwerkebene (NLA), die er zugleich ablehnt."
                    : "Der Rechner verlangt die Anmeldung auf Netzwerkebene (NLA): Benutzer und Kennwort angeben.";
            case 0x06 -> "Der Rechner verlangt TLS mit Benutzerzertifikat; das wird nicht unterstützt.";
            default -> "Der Rechner lehnt die Verbindung ab (Aushandlungsfehler " + failureCode + ").";
        };
    }

    /**
     * Meldung zu einem NTSTATUS-Code der Anmeldung.
     */
    static String ntStatus(int ntStatus) {
        // Hex literals above 0x7FFFFFFF are negative ints, so the caller must pass the raw 32-bit
        // status. The default case prints its two's-complement bits in upper case, e.g. 0xC0001234
        // as C0001234.
        return switch (ntStatus) {
            case 0xC000_0064 -> LOGON_FAILED; // STATUS_NO_SUCH_USER
            // These statuses share LOGON_FAILED, so the message does not tell an unknown user from
            // a wrong password.
            case 0xC000_006A, 0xC000_006D -> LOGON_FAILED;
            case 0xC000_006E -> "Anmeldung abgelehnt: Das Konto unterliegt einer Einschränkung (z. B. leeres Kennwort oder keine Berechtigung für Remotedesktop).";
            case 0xC000_006F -> "Anmeldung abgelehnt: Das Konto darf sich zu dieser Zeit nicht anmelden.";
            case 0xC000_0070 -> "Anmeldung abgelehnt: Das Konto darf sich an diesem Rechner nicht anmelden.";
            case 0xC000_0071 -> "Anmeldung abgelehnt: Das Kennwort ist abgelaufen.";
            case 0xC000_0072 -> "Anmeldung abgelehnt: Das Konto ist deaktiviert.";
            case 0xC000_005E -> "Anmeldung nicht möglich: Der Rechner erreicht keinen Anmeldeserver.";
            case 0xC000_015B -> "Anmeldung abgelehnt: Das Konto darf sich nicht über Remotedesktop anmelden.";
            case 0xC000_0193 -> "Anmeldung abgelehnt: Das Konto ist abgelaufen.";
            case 0xC000_0224 -> "Anmeldung abgelehnt: Das Kennwort muss vor der ersten Anmeldung geändert werden.";
            case 0xC000_0234 -> "Anmeldung abgelehnt: Das Konto ist gesperrt.";
            default -> "Anmeldung abgelehnt (NTSTATUS 0x" + Integer.toHexString(ntStatus).toUpperCase() + ").";
        };
    }

    /**
     * Meldung zum Fehlercode, mit dem der Rechner eine laufende Sitzung beendet.
     */
    static String errorInfo(int errorInfo) {
        return switch (errorInfo) {
            case 0x00000001 -> "Die Sitzung wurde von einem Administrator getrennt.";
            case 0x00000002 -> "Die Sitzung wurde von einem Administrator abgemeldet.";
            case 0x00000003 -> "Die Sitzung wurde wegen Untätigkeit beendet.";
            case 0x00000004 -> "Die Sitzung wurde beendet: Die zulässige Anmeldedauer ist abgelaufen.";
            case 0x00000005 -> "Die Sitzung wurde getrennt, weil sich jemand anderes an ihr angemeldet hat.";
            case 0x00000006 -> "Der Rechner hat zu wenig Speicher für die Sitzung.";
            case 0x00000007 -> "Der Rechner hat die Verbindung abgelehnt.";
            case 0x00000009 -> "Das Konto hat keine Berechtigung, sich über Remotedesktop anzumelden.";
            case 0x0000000A -> "Der Rechner nimmt gespeicherte Anmeldedaten nicht an; neu anmelden.";
            case 0x0000000B -> "Die Sitzung wurde am Rechner selbst getrennt.";
            case 0x0000000C -> "Abgemeldet.";
            case 0x00000100 -> "Lizenzierung: interner Fehler des Rechners.";
            case 0x00000101 -> "Lizenzierung: Der Rechner erreicht keinen Lizenzserver.";
            case 0x00000102 -> "Lizenzierung: Für diesen Client ist keine Lizenz verfügbar.";
            // Licensing codes 0x103 to 0x109 share one text with the code in lower-case hex.
            case 0x00000103, 0x00000104, 0x00000105, 0x00000106, 0x00000107, 0x00000108, 0x00000109 ->
                    "Lizenzierung fehlgeschlagen (Code 0x" + Integer.toHexString(errorInfo) + ").";
            case 0x0000010A -> "Der Rechner lässt keine weiteren Remotedesktop-Verbindungen zu.";
            // Codes 0x10C9 to 0x1200 inclusive count as protocol errors, e.g. 0x10D0 yields "Code
            // 0x10d0"; any other code without a case, such as 0x8 or 0x10B, gets the generic text.
            default -> errorInfo >= 0x10C9 && errorInfo <= 0x1200
                    ? "Der Rechner hat die Sitzung wegen eines Protokollfehlers beendet (Code 0x"
                    + Integer.toHexString(errorInfo) + ")."
                    : "Der Rechner hat die Sitzung beendet (Code 0x" + Integer.toHexString(errorInfo) + ").";
        };
    }
}
