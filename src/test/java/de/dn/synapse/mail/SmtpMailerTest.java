package de.dn.synapse.mail;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import de.dn.synapse.kernel.Registry;
import de.dn.synapse.server.publicdesk.ContactInbox;
import de.dn.synapse.vfs.Vfs;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.*;

/** Mail to a real SMTP server (GreenMail) on loopback. */
class SmtpMailerTest {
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

    /** The contact form's job: a visitor's question reaches the owner, answerable, without the visitor's IP. */
    @Test
    void contactFormMailArrivesWithReplyToTheVisitor() throws Exception {
        Registry registry = registry("none");
        registry.put("public/contact/to", "inhaber@example.org");
        Vfs vfs = new Vfs(registry, dir);
        vfs.ensureDefault();
        ContactInbox inbox = new ContactInbox(registry, vfs, new SmtpMailer(), System::currentTimeMillis, line -> { });
        assertEquals(ContactInbox.Result.DELIVERED, inbox.submit("203.0.113.7", "Anna Müller", "anna@example.net",
                "Grüße", "Hallo, schöne Seite hier!", ""));

        assertTrue(server.waitForIncomingEmail(5000, 1));
        MimeMessage mail = server.getReceivedMessages()[0];
        assertEquals("synapse@example.org", ((InternetAddress) mail.getFrom()[0]).getAddress());
        assertEquals("anna@example.net", ((InternetAddress) mail.getReplyTo()[0]).getAddress());
        assertEquals("inhaber@example.org", ((InternetAddress) mail.getAllRecipients()[0]).getAddress());
        assertEquals("[Kontakt] Grüße", mail.getSubject());
        String text = String.valueOf(mail.getContent());
        assertTrue(text.contains("Hallo, schöne Seite hier!"), text);
        assertFalse(text.contains("203.0.113.7"), text);
        assertEquals(1, vfs.list(ContactInbox.FOLDER).size(), "kept on disk as well");
    }

    /** STARTTLS is required, not just tried (this server has none), and AUTH is really done. */
    @Test
    void refusedWithoutStarttlsOrWithAWrongPassword() {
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
        for (String bad : new String[] { "", "anna", "anna@example", "Anna <a@example.de>", "a b@example.de",
                "a@example.de\r\nBcc: x@y.de" }) {
            assertFalse(SmtpMailer.isAddress(bad), bad);
        }
    }
}
