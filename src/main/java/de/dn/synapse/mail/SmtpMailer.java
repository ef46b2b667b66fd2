/*
 * Sends one plain-text mail per call. Settings.from reads the server settings from the Registry,
 * and configured() checks that a host and a sender exist. send then builds fresh JavaMail
 * properties for the chosen protocol, a new Session and message, and connects a Transport to send
 * it. Bad settings, a bad recipient and every MessagingException all reach the caller as
 * IOException.
 */
package de.dn.synapse.mail;

import de.dn.synapse.kernel.Registry;

import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Session;
import jakarta.mail.Transport;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;
import java.util.regex.Pattern;

/**
 * Sends plain-text mail through the SMTP server set in {@code system/mail/*}: STARTTLS, TLS from
 * the start or none, with AUTH when a user is set.
 */
public final class SmtpMailer {

    /**
     * Local part: one or more characters other than whitespace, @, angle brackets, parentheses,
     * square brackets, comma, semicolon, colon or quote. Domain: two or more dot-separated labels
     * of letters and digits, with hyphens only inside a label.
     */
    private static final Pattern ADDRESS = Pattern.compile(
            "[^\\s@<>()\\[\\],;:\"]+@[\\p{L}\\p{N}]([\\p{L}\\p{N}-]*[\\p{L}\\p{N}])?(\\.[\\p{L}\\p{N}]([\\p{L}\\p{N}-]*[\\p{L}\\p{N}])?)+");

    /** Connect and read limits, so a silent server cannot hold the sender for long. */
    private static final String TIMEOUT_MILLIS = "30000";

    /**
     * The mail server settings.
     *
     * @param security {@code starttls}, {@code tls} or {@code none}
     * @param from     sender address; empty takes the user when that is an address
     */
    public record Settings(String host, int port, String security, String user, String password, String from) {

        /** Reads {@code system/mail/*}; the port defaults to 465 for TLS and 587 otherwise. */
        public static Settings from(Registry r) {
            // Security is read first because the port default depends on it: "tls" gives 465, any
            // other value 587.
            String security = r.getString("system/mail/security", "starttls");
            return new Settings(r.getString("system/mail/host", "").trim(),
                    r.getInt("system/mail/port", "tls".equals(security) ? 465 : 587), security,
                    r.getString("system/mail/user", "").trim(), r.getString("system/mail/password", ""),
                    r.getString("system/mail/from", "").trim());
        }

        /** A server and a sender are known. */
        public boolean configured() {
            return !host.isBlank() && sender() != null;
        }

        private String sender() {
            // from wins when it is an address, else user. Null when neither is, which makes
            // configured() false and send refuse.
            return isAddress(from) ? from : isAddress(user) ? user : null;
        }
    }

    /** A bare address such as {@code name@example.org}, without display name or spaces. */
    public static boolean isAddress(String s) {
        // Null and strings longer than 254 characters are rejected before the pattern runs.
        return s != null && s.length() <= 254 && ADDRESS.matcher(s).matches();
    }

    /**
     * Sends one mail.
     *
     * @param replyToOrNull where answers go, e.g. the visitor who wrote; {@code null} for none
     */
    public void send(Settings s, String to, String replyToOrNull, String subject, String body) throws IOException {
        if (!s.configured()) throw new IOException("Kein Mailserver oder keine Absenderadresse eingestellt");
        if (!isAddress(to)) throw new IOException("Keine gültige Empfängeradresse: " + to);
        // Implicit TLS uses the smtps protocol, and every key below carries the protocol name, so
        // the prefix must match the transport that is fetched later.
        String protocol = "tls".equals(s.security()) ? "smtps" : "smtp";
        Properties properties = new Properties();
        String prefix = "mail." + protocol + ".";
        properties.put(prefix + "host", s.host());
        properties.put(prefix + "port", Integer.toString(s.port()));
        properties.put(prefix + "connectiontimeout", TIMEOUT_MILLIS);
        properties.put(prefix + "timeout", TIMEOUT_MILLIS);
        properties.put(prefix + "writetimeout", TIMEOUT_MILLIS);
        properties.put(prefix + "ssl.checkserveridentity", "true");
        if ("starttls".equals(s.security())) {
            // Required, not just tried: without it the password would go out in clear.
            properties.put(prefix + "starttls.enable", "true");
            properties.put(prefix + "starttls.required", "true");
        }
        // AUTH follows from a non-empty user alone; the password is sent even when it is empty.
        boolean auth = !s.user().isEmpty();
        properties.put(prefix + "auth", Boolean.toString(auth));
        // A new Session per call, so settings changed in the registry apply from the next send on.
        Session session = Session.getInstance(properties);
        try {
            MimeMessage message = new MimeMessage(session);
            message.setFrom(new InternetAddress(s.sender()));
            message.setRecipient(Message.RecipientType.TO, new InternetAddress(to));
            // An invalid reply-to address is dropped silently instead of failing the send.
            if (replyToOrNull != null && isAddress(replyToOrNull)) {
                message.setReplyTo(new InternetAddress[] { new InternetAddress(replyToOrNull) });
            }
            message.setSubject(subject, "UTF-8");
            message.setText(body, "UTF-8");
            message.setSentDate(new Date());
            try (Transport transport = session.getTransport(protocol)) {
                // With AUTH the host and port are passed explicitly; without it, connect() takes
                // them from the properties set above.
                if (auth) transport.connect(s.host(), s.port(), s.user(), s.password());
                else transport.connect();
                transport.sendMessage(message, message.getAllRecipients());
            }
        } catch (MessagingException e) {
            // getMessage() can be null; toString then keeps at least the exception class in the
            // IOException text.
            throw new IOException(e.getMessage() == null ? e.toString() : e.getMessage(), e);
        }
    }
}
