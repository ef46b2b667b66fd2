/*
 * Runs SmtpMailer against a GreenMail SMTP server that is started once for the class on loopback,
 * with one account whose credentials registry() writes under system/mail. One test expects an
 * IOException when STARTTLS is demanded from a server without it, or when the password is wrong,
 * and no delivered message. The other checks the port defaults, the configured flag and the
 * address check that Settings and isAddress derive.
 */
package de.dn.synapse.mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.dn.synapse.kernel.Registry;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Mail to a real SMTP server (GreenMail) on loopback. */
class SmtpMailerTest {
    /**
     * Fixed port that both the server and every registry built here use.
     */
    private static final int PORT = 23025;
    private static GreenMail server;

    @TempDir
    Path dir;

    @BeforeAll
    static void start() {
        server = new GreenMail(new ServerSetup(PORT, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        server.start();
        server.setUser("synapse@example.org", "synapse", "geheim");
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /**
     * Writes a registry in the test's temp folder with all mail settings for the local server.
     * Only the security mode varies.
     */
    private Registry registry(String security) {
        Registry registry = new Registry(dir.resolve("registry.json"));
        registry.put("system/mail/host", "127.0.0.1");
        registry.put("system/mail/port", PORT);
        registry.put("system/mail/security", security);
        registry.put("system/mail/user", "synapse");
        registry.put("system/mail/password", "geheim");
        registry.put("system/mail/from", "synapse@example.org");
        return registry;
    }

    /** STARTTLS is required, not just tried (this server has none), and AUTH is really done. */
    @Test
    void refusedWithoutStarttlsOrWithAWrongPassword() {
        // Comparing the received count before and after shows that neither failure delivered mail.
        int before = server.getReceivedMessages().length;
        assertThrows(IOException.class, () -> new SmtpMailer().send(SmtpMailer.Settings.from(registry("starttls")),
                "inhaber@example.org", null, "Test", "Text"));
        Registry wrong = registry("none");
        wrong.put("system/mail/password", "falsch");
        assertThrows(IOException.class, () -> new SmtpMailer().send(SmtpMailer.Settings.from(wrong),
                "inhaber@example.org", null, "Test", "Text"));
        assertEquals(before, server.getReceivedMessages().length);
    }

    @Test
    void settingsDefaultsAndAddresses() {
        Registry empty = new Registry(dir.resolve("empty.json"));
        // With no settings the port defaults to 587, and security tls switches it to 465.
        // configured stays false while there is a host but no sender, and turns true once user is
        // a valid address.
        SmtpMailer.Settings settings = SmtpMailer.Settings.from(empty);
        assertEquals(587, settings.port());
        assertFalse(settings.configured());
        empty.put("system/mail/security", "tls");
        empty.put("system/mail/host", "mail.example.org");
        assertEquals(465, SmtpMailer.Settings.from(empty).port());
        assertFalse(SmtpMailer.Settings.from(empty).configured(), "no sender");
        empty.put("system/mail/user", "ich@example.org");
        assertTrue(SmtpMailer.Settings.from(empty).configured(), "the user is an address");

        assertTrue(SmtpMailer.isAddress("anna.müller@example.de"));
        // Rejected: an empty string, no domain, a domain without a dot, a display name, a space,
        // and a CR LF that would add a header line.
        for (String bad : new String[] { "", "anna", "anna@example", "Anna <a@example.de>", "a b@example.de",
                "a@example.de\r\nBcc: x@y.de" }) {
            assertFalse(SmtpMailer.isAddress(bad), bad);
        }
    }
}
