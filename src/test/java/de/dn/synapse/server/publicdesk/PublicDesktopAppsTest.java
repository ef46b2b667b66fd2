/*
 * Exercises the public-desktop settings app and the visitor apps (portfolio and contact form)
 * through the AppTester, with real side effects. One GreenMail SMTP server runs for the whole
 * class, so mail checks work with message counts and offsets, not with an empty mailbox. Each test
 * gets a fresh World with drives, the editor installed and "test" as administrator. Local HTTP
 * servers stand in for imported web pages. Results are checked in the registry, the VFS,
 * PublicSite and ContactInbox, not only in the status text.
 */
package de.dn.synapse.server.publicdesk;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpServer;

import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.mail.SmtpMailer;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.World;
import de.dn.synapse.server.apps.EditorApp;
import de.dn.synapse.server.apps.PublicSettingsApp;
import de.dn.synapse.vfs.Vfs;

import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.*;

/** The settings app "Öffentlicher Desktop" and the visitors' portfolio and contact form, as people use them. */
class PublicDesktopAppsTest {

    /**
     * Fixed SMTP port shared by the settings form test and the registry-configured mailer.
     */
    static final int SMTP = 37125;
    static GreenMail mail;

    @TempDir
    Path home;
    World world;
    Registry registry;
    Vfs vfs;
    AppTester tester;

    @BeforeAll
    static void smtp() {
        // Started once for all tests, so received messages pile up across them.
        mail = new GreenMail(new ServerSetup(SMTP, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        // This account's name matches the system/mail/user entry that the contact test puts in the
        // registry.
        mail.setUser("synapse@example.org", "synapse", "geheim");
    }

    @AfterAll
    static void stopSmtp() {
        mail.stop();
    }

    @BeforeEach
    void world() {
        world = new World(home);
        registry = world.registry;
        vfs = world.drives();
        world.kernel.installApp(new EditorApp());
        Admins.mark(registry, "test", true);
        tester = world.tester();
    }

    @AfterEach
    void close() {
        world.close();
    }

    @Test
    void theVisitorDesktopIsSwitchedOnWithStarterContent() throws Exception {
        // Enabling, entering a title and saving also writes starter content such as the about
        // text.
        tester.open(new PublicSettingsApp()).click("pubset-enabled").type("pubset-title", "Anna Beispiel").click("pubset-save");
        tester.waitText("pubset-status", "Gespeichert.");
        assertTrue(registry.getBoolean("public/enabled", false));
        PublicSite site = new PublicSite(registry, vfs);
        assertEquals("Anna Beispiel", site.title());
        // The about page begins with a heading built from the title that was entered.
        assertTrue(site.about().startsWith("# Anna Beispiel"), site.about());
    }

    @Test
    void aTestMailReachesTheMailServer() throws Exception {
        // Security "none" makes the mailer speak plain SMTP, which the local GreenMail expects.
        tester.open(new PublicSettingsApp()).type("pubset-to", "inhaber@example.org").type("pubset-smtp-host", "127.0.0.1")
                .type("pubset-smtp-port", Integer.toString(SMTP)).choose("pubset-smtp-security", "none")
                .type("pubset-smtp-from", "synapse@example.org").click("pubset-test");
        tester.waitText("pubset-status", "Testmail an inhaber@example.org verschickt.");
        assertTrue(mail.waitForIncomingEmail(5000, 1));
        // The last received message is taken because earlier tests may already have delivered
        // mail.
        assertEquals("Synapse: Testmail", mail.getReceivedMessages()[mail.getReceivedMessages().length - 1].getSubject());
    }

    @Test
    void thePortfolioIsTakenFromALocalWebPage() throws Exception {
        HttpServer page = HttpServer.create(new InetSocketAddress("127.0.0.1", 37181), 0);
        page.createContext("/", exchange -> {
            // Skills are given once as plain strings and once as objects with a name; the import
            // accepts both forms.
            byte[] body = ("<html><script>window.projects = [{\"name\": \"Lager\", \"startedYear\": 2021, \"skills\": [\"Java\"]},"
                    + " {\"name\": \"Fahrplan\", \"startedYear\": 2023, \"skills\": [{\"name\": \"Kotlin\"}]}];</script></html>")
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        page.start();
        try {
            tester.open(new PublicSettingsApp()).type("pubset-import-url", "http://127.0.0.1:37181/projekte.html")
                    .click("pubset-import");
            tester.waitText("pubset-status", "2 Projekte übernommen");
        } finally {
            page.stop(0);
        }
        // Fahrplan, started 2023, comes first although the page lists it second, so the newer
        // project is listed first.
        assertEquals("Fahrplan", new PublicSite(registry, vfs).projects().get(0).name());
    }

    @Test
    void oldContactRequestsAreTidiedAway() throws Exception {
        vfs.mkdirs(ContactInbox.FOLDER);
        // A request whose file name carries a timestamp far older than six months must be removed
        // by tidying.
        vfs.writeText(ContactInbox.FOLDER + "/2020-01-01_120000-anfrage.txt", "Absender-Adresse: 203.0.113.7\n");
        tester.open(new PublicSettingsApp()).choose("pubset-keep", "6").click("pubset-tidy");
        tester.waitText("pubset-status", "Aufgeräumt: 1 Anfrage(n) gelöscht");
        // Tidying also stores the chosen retention period in months.
        assertEquals(6, ContactInbox.keepMonths(registry));
        assertTrue(vfs.list(ContactInbox.FOLDER).isEmpty());
    }

    @Test
    void aLegalPageStartsFromItsTemplateInTheEditor() throws Exception {
        // Editing an imprint that does not exist yet writes the template and opens it in the
        // editor, with its placeholders still open.
        tester.open(new PublicSettingsApp()).click("pubset-imprint-edit");
        tester.waitFor("editor-window").waitText("pubset-imprint-state", "Platzhalter offen");
        assertEquals(PublicSite.template(PublicSite.IMPRINT), vfs.readText(PublicSite.FOLDER + "/" + PublicSite.IMPRINT, 1 << 16));
    }

    @Test
    void visitorsFilterThePortfolioAndPickAProject() throws Exception {
        vfs.mkdirs(PublicSite.FOLDER);
        // Only Lager has client and duration fields, and only Lager carries the skill Java.
        vfs.writeText(PublicSite.FOLDER + "/portfolio.json", "[{\"name\": \"Lager\", \"client\": \"Muster GmbH\","
                + " \"startedYear\": 2021, \"durationMonths\": 14, \"skills\": [\"Java\"]},"
                + " {\"name\": \"Fahrplan\", \"startedYear\": 2023, \"skills\": [\"Kotlin\"]}]");
        tester.open(new PublicApps.Portfolio(new PublicSite(registry, vfs)));
        assertEquals("2 von 2 Projekten", tester.text("pub-portfolio-count"));
        // Filtering by Java leaves one of the two projects.
        tester.choose("pub-portfolio-skill", "Java");
        assertEquals("1 von 2 Projekten", tester.text("pub-portfolio-count"));
        tester.fire("pub-portfolio-table", "select", Map.of("value", "1"));
        // The details line is built from client, start year and duration in months.
        tester.waitText("pub-portfolio-details", "Für Muster GmbH · ab 2021 · 14 Monate");
    }

    @Test
    void aVisitorsMessageReachesTheOwnerByMail() throws Exception {
        registry.put("public/contact/to", "inhaber@example.org");
        registry.put("system/mail/host", "127.0.0.1");
        registry.put("system/mail/port", SMTP);
        registry.put("system/mail/security", "none");
        registry.put("system/mail/from", "synapse@example.org");
        registry.put("system/mail/user", "synapse");
        registry.put("system/mail/password", "geheim");
        // These registry entries are what SmtpMailer.Settings reads; configured() confirms they
        // are complete before the form is used.
        assertTrue(SmtpMailer.Settings.from(registry).configured());
        // Messages from earlier tests are counted, so the new message is found at this index.
        int before = mail.getReceivedMessages().length;
        // The inbox gets a real mailer, the system clock and a log consumer that drops every line.
        tester.open(new PublicApps.Contact(new ContactInbox(registry, vfs, new SmtpMailer(), System::currentTimeMillis, line -> { })));
        // Sending an empty form fails validation on the name first and sends no mail.
        tester.click("pub-contact-send");
        tester.waitText("pub-contact-status", "Bitte geben Sie Ihren Namen an.");
        tester.type("pub-contact-name", "Bert").type("pub-contact-email", "bert@example.net")
                .type("pub-contact-subject", "Anfrage").type("pub-contact-text", "Ich hätte ein Projekt.").click("pub-contact-send");
        tester.waitText("pub-contact-status", "Vielen Dank!");
        assertTrue(mail.waitForIncomingEmail(5000, before + 1));
        // Answerable to the visitor, without the visitor's IP address, and kept on disk as well.
        MimeMessage sent = mail.getReceivedMessages()[before];
        assertEquals("synapse@example.org", ((InternetAddress) sent.getFrom()[0]).getAddress());
        assertEquals("bert@example.net", ((InternetAddress) sent.getReplyTo()[0]).getAddress());
        assertEquals("inhaber@example.org", ((InternetAddress) sent.getAllRecipients()[0]).getAddress());
        assertEquals("[Kontakt] Anfrage", sent.getSubject());
        String text = String.valueOf(sent.getContent());
        assertTrue(text.contains("Ich hätte ein Projekt."), text);
        assertFalse(text.contains("127.0.0.1"), text);
        // Besides the mail, the request is stored as one file in the inbox folder.
        assertEquals(1, vfs.list(ContactInbox.FOLDER).size());
    }
}
