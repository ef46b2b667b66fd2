/*
 * Builds the admin-only window that edits the public visitor desktop and the mail settings for its
 * contact form, reading every field's starting value from the registry. A shared store step writes
 * the form back, and both Save and the test-mail button run it. The retention selects are the
 * exception: they write on change, without Save. Slow work (sending mail, importing the portfolio,
 * tidying contact requests, creating legal pages) runs on kernel workers and reports back to the
 * status label through context.access.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.mail.SmtpMailer;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.desktop.DesktopSettings;
import de.dn.synapse.server.publicdesk.ContactInbox;
import de.dn.synapse.server.publicdesk.PublicSite;
import de.dn.synapse.shell.CommandShell;
import de.dn.synapse.ui.Format;
import de.dn.synapse.ui.Forms;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Admin-only settings for the public (visitor) desktop — whether visitors see
 * it instead of the login, the Game-Net, title, website, description,
 * background, the contact-form mail transport, how long contact requests are
 * kept, and the legal pages. Writes the {@code public/*} and
 * {@code system/mail/*} entries; initialises /srv/www/public on save.
 */
public final class PublicSettingsApp implements OsApp {

    @Override
    public String id() {
        return "public-desktop";
    }

    @Override
    public String title() {
        return "Öffentlicher Desktop";
    }

    @Override
    public String icon() {
        return "🌍";
    }

    /**
     * Builds a fresh window on each call. For a non-admin the window holds only the denial label,
     * and no form, PublicSite or VFS access is created.
     */
    @Override
    public Window open(AppContext context) {
        Registry registry = context.kernel().registry();
        Window window = new Window(title()).icon(icon()).position(260, 50).size(660, 820)
                .testId("pubset-window");
        if (!Admins.isAdmin(registry, context.user())) {
            return window.content(new Component[] {new Label("Das dürfen nur Administratoren einstellen.")
                    .testId("pubset-denied")});
        }
        // One PublicSite is shared by the Save, import and legal-page handlers below, so they all
        // work on the same registry and VFS.
        PublicSite site = new PublicSite(registry, CommandShell.vfs(context.kernel()));

        // Every field starts from the current registry value. The defaults apply when a key is
        // absent: public/enabled false, public/gamenet true, text fields empty.
        Checkbox enabled = Forms.checkbox("Besucher sehen den öffentlichen Desktop statt "
                + "der Anmeldung", registry.getBoolean("public/enabled", false),
                "pubset-enabled");
        Checkbox gameNet = Forms.checkbox("Game-Net für Besucher: Spiele-Lobby mit Chat, auch für Gäste mit Spitznamen",
                registry.getBoolean("public/gamenet", true), "pubset-gamenet");
        TextField title = Forms.field("Titel (Taskleiste, Menü)", registry.getString("public/title", ""),
                "pubset-title");
        TextField website = Forms.field("Website im Programm „Website“ (leer = keins)",
                registry.getString("public/website", ""), "pubset-website");
        TextField description = Forms.field("Beschreibung für Suchmaschinen und Link-Vorschauen "
                        + "(leer = Anfang von „Über mich“)",
                registry.getString("public/description", ""), "pubset-description");
        // Gradients with an empty css string are left out. The remaining gradients come first,
        // each labelled "Verlauf: ", followed by every sample photo labelled "Foto: ". The option
        // id is the value stored under public/background, with "synapse" as the default.
        List<Select.Entry> backgrounds = new ArrayList<>();
        DesktopSettings.GRADIENTS.stream()
                .filter(g -> !g.css().isEmpty())
                .forEach(g -> backgrounds.add(new Select.Entry(g.id(), "Verlauf: " + g.title())));
        DesktopSettings.SAMPLES.forEach(
                s -> backgrounds.add(new Select.Entry(s.id(), "Foto: " + s.title())));
        Select background = Forms.select("Hintergrund",
                registry.getString("public/background", "synapse"),
                "pubset-background", backgrounds.toArray(Select.Entry[]::new));
        TextField to = Forms.field("Kontaktformular schickt an (E-Mail)",
                registry.getString("public/contact/to", ""), "pubset-to");
        TextField host = Forms.field("Mailserver (SMTP)",
                registry.getString("system/mail/host", ""), "pubset-smtp-host");
        // The port shown is the one SmtpMailer.Settings derives from the registry, not the raw
        // system/mail/port entry. So the field holds a number even before a port has been saved.
        TextField port = Forms.field("Port", Integer.toString(SmtpMailer.Settings.from(registry).port()),
                "pubset-smtp-port");
        Select security = Forms.select("Verschlüsselung",
                registry.getString("system/mail/security", "starttls"),
                "pubset-smtp-security",
                new Select.Entry("starttls", "STARTTLS (meist Port 587)"),
                new Select.Entry("tls", "TLS von Anfang an (meist Port 465)"),
                new Select.Entry("none", "keine (nur im eigenen Netz)"));
        TextField user = Forms.field("Benutzer am Mailserver",
                registry.getString("system/mail/user", ""), "pubset-smtp-user");
        // The password is never read back into the form. The field always opens empty, and store
        // only overwrites system/mail/password when something was typed.
        TextField password = Forms.field("Passwort (leer lassen = unverändert)", "",
                "pubset-smtp-password").type("password");
        TextField from = Forms.field("Absenderadresse",
                registry.getString("system/mail/from", ""), "pubset-smtp-from");
        // Prefilled with the configured website, so the usual import source is already entered.
        TextField importUrl = Forms.field("Portfolio übernehmen von (Seite mit window.projects)",
                site.website().orElse(""), "pubset-import-url");
        Label status = new Label("").variant("muted").testId("pubset-status");

        // Writes every form field except the two retention selects, which persist on their own.
        // Text values are trimmed, except the password. Format.port falls back to 587 for the
        // port, for whatever input it does not accept.
        Runnable store = () -> {
            registry.put("public/enabled", enabled.isChecked());
            registry.put("public/gamenet", gameNet.isChecked());
            registry.put("public/title", title.value().trim());
            registry.put("public/website", website.value().trim());
            registry.put("public/description", description.value().trim());
            registry.put("public/background", background.value());
            registry.put("public/contact/to", to.value().trim());
            registry.put("system/mail/host", host.value().trim());
            registry.put("system/mail/port", Format.port(port.value(), 587));
            registry.put("system/mail/security", security.value());
            registry.put("system/mail/user", user.value().trim());
            // Writing only a non-empty password, then clearing the field, means a later Save with
            // a blank field keeps the stored password.
            if (!password.value().isEmpty()) {
                registry.put("system/mail/password", password.value());
                password.value("");
            }
            registry.put("system/mail/from", from.value().trim());
        };

        Button save = Button.of("save", "Speichern").variant("primary").testId("pubset-save");
        save.onClick(event -> {
            // A blank recipient is accepted, so the contact address can be cleared. A non-blank
            // value must pass SmtpMailer.isAddress, and if it fails, nothing is stored.
            if (!to.value().isBlank() && !SmtpMailer.isAddress(to.value().trim())) {
                status.text("Die Empfängeradresse ist keine gültige E-Mail-Adresse.");
                return;
            }
            // Settings are stored before the starter content is created. If creation throws, the
            // values stay saved and the message says so, but nothing is logged.
            store.run();
            try {
                site.createStarterContent();
            } catch (Exception e) {
                status.text("Gespeichert, aber der Ordner /srv/www/public ließ sich nicht "
                        + "anlegen: " + e.getMessage());
                return;
            }
            // The log entry and the success text are reached only after createStarterContent
            // returns normally.
            context.log("Öffentlicher Desktop " + (enabled.isChecked() ? "eingeschaltet" : "ausgeschaltet"));
            status.text("Gespeichert. " + (enabled.isChecked()
                    ? "Wer nicht angemeldet ist, sieht jetzt den öffentlichen Desktop "
                            + "(nach dem Neuladen der Seite). " : "")
                    + "Inhalte liegen in /srv/www/public, Nachrichten kommen nach "
                    + "/srv/www/kontaktanfragen.");
        });

        Button test = Button.of("send", "Testmail schicken").variant("tonal").testId("pubset-test");
        test.onClick(event -> {
            // Storing first lets Settings.from(registry) in the worker see the values just typed.
            // It also means the form is saved even when the recipient check below rejects it.
            store.run();
            String recipient = to.value().trim();
            // Unlike Save, there is no exemption for a blank field here: the trimmed recipient
            // must pass isAddress before any mail is attempted.
            if (!SmtpMailer.isAddress(recipient)) {
                status.text("Erst die Adresse eintragen, an die das Kontaktformular schickt.");
                return;
            }
            status.text("Schicke eine Testmail an " + recipient + " …");
            // Sending runs on a worker so the UI is not blocked. The outcome text is pushed back
            // through context.access, since the status label is updated there.
            context.kernel().workers().submit(() -> {
                String result;
                try {
                    new SmtpMailer().send(SmtpMailer.Settings.from(registry), recipient, null,
                            "Synapse: Testmail", "Der Mailversand von Synapse funktioniert.");
                    result = "Testmail an " + recipient + " verschickt.";
                } catch (Exception e) {
                    result = "Testmail fehlgeschlagen: " + e.getMessage();
                }
                // result is assigned in two branches, so it is not effectively final. This copy is
                // what the access lambda can capture.
                String shown = result;
                context.access(() -> status.text(shown));
            });
        });

        Button importButton = Button.of("download", "Portfolio übernehmen").variant("tonal")
                .testId("pubset-import");
        importButton.onClick(event -> {
            // The URL is not validated here. An empty or bad address goes to importPortfolio, and
            // its exception message ends up in the status text.
            String url = importUrl.value().trim();
            status.text("Lese das Portfolio von " + url + " …");
            context.kernel().workers().submit(() -> {
                String result;
                try {
                    int count = site.importPortfolio(url);
                    result = count + " Projekte übernommen nach /srv/www/public/portfolio.json.";
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                } catch (Exception e) {
                    result = "Übernehmen fehlgeschlagen: " + e.getMessage();
                }
                String shown = result;
                context.access(() -> status.text(shown));
            });
        });

        // Aufbewahrungsfristen der Kontaktanfragen.
        Select keep = Forms.select("Kontaktanfragen löschen nach",
                Integer.toString(ContactInbox.keepMonths(registry)), "pubset-keep",
                new Select.Entry("3", "3 Monaten"), new Select.Entry("6", "6 Monaten"),
                new Select.Entry("12", "12 Monaten"), new Select.Entry("24", "24 Monaten"),
                new Select.Entry("0", "nie von selbst (von Hand löschen)"));
        Select keepIp = Forms.select("Absender-IP-Adresse entfernen nach",
                Integer.toString(ContactInbox.keepIpDays(registry)), "pubset-keep-ip",
                new Select.Entry("1", "1 Tag"), new Select.Entry("7", "7 Tagen"),
                new Select.Entry("30", "30 Tagen"));
        // Entry ids are plain integers, so parseInt on event.value() yields the months directly,
        // for example "12" becomes 12. Per the label, "0" means requests are never deleted
        // automatically.
        keep.onChange(event -> {
            registry.put("public/contact/keepMonths", Integer.parseInt(event.value()));
        });
        keepIp.onChange(event -> {
            registry.put("public/contact/keepIpDays", Integer.parseInt(event.value()));
        });
        Button tidy = Button.of("delete", "Jetzt aufräumen").variant("text").testId("pubset-tidy")
                .tooltip("Löscht abgelaufene Anfragen und entfernt alte Absender-Adressen sofort "
                        + "(sonst alle 6 Stunden)");
        // Tidying uses the current wall-clock time as "now" and forwards each line tidy reports to
        // the app log. The counts of deleted and anonymised requests then appear in the status.
        tidy.onClick(event -> context.kernel().workers().submit(() -> {
            ContactInbox.Tidied done =
                    ContactInbox.tidy(registry, context.vfs(),
                    System.currentTimeMillis(), line -> context.log(line));
            context.access(() -> status.text("Aufgeräumt: " + done.deleted()
                    + " Anfrage(n) gelöscht, bei " + done.anonymised()
                    + " die Absender-Adresse entfernt."));
        }));

        Box legal = Box.vertical(new Component[0]).gap(6).testId("pubset-legal");
        // A one-element array holds the refresh runnable so the edit handlers created inside it
        // can call it again. A lambda cannot refer to the local variable it is being assigned to.
        Runnable[] showLegal = new Runnable[1];
        showLegal[0] = () -> {
            // Clearing first lets each run rebuild the rows instead of appending duplicates.
            legal.removeAll();
            // Each row gives the file name under /srv/www/public, the display name, and the
            // test-id suffix.
            for (String[] page : new String[][] {
                    {"impressum.md", "Impressum", "imprint"},
                    {"datenschutz.md", "Datenschutzerklärung", "privacy"}}) {
                Optional<String> text = site.legal(page[0]);
                // Placeholders are only looked for when the page exists. The state then has three
                // outcomes: missing, complete, or "noch N Platzhalter offen". For example, two
                // open placeholders show "noch 2 Platzhalter offen, z. B. [" plus the first one.
                List<String> open = text.map(PublicSite::placeholders).orElse(List.of());
                String state = text.isEmpty() ? "fehlt – Besucher sehen nur einen Hinweis"
                        : open.isEmpty() ? "vorhanden"
                        : "noch " + open.size() + " Platzhalter offen, z. B. [" + open.get(0) + "]";
                Label label = new Label(page[1] + ": " + state)
                        .icon(text.isEmpty() || !open.isEmpty() ? "warning" : "check")
                        .testId("pubset-" + page[2] + "-state");
                Button edit = Button.of("edit", text.isEmpty() ? "Aus Vorlage anlegen"
                        : "Bearbeiten").variant("tonal").testId("pubset-" + page[2] + "-edit");
                edit.onClick(event -> {
                    // page is the loop variable of an enhanced for, so each handler captures its
                    // own row's file name.
                    String path = "/srv/www/public/" + page[0];
                    context.kernel().workers().submit(() -> {
                        try {
                            // The template is written only when the file does not exist, so an
                            // existing page is opened unchanged. The parent folder is created
                            // first when it is missing.
                            if (context.vfs().stat(path).isEmpty()) {
                                if (context.vfs().stat("/srv/www/public").isEmpty()) {
                                    context.vfs().mkdirs("/srv/www/public");
                                }
                                context.vfs().writeText(path, PublicSite.template(page[0]));
                            }
                            // Launching the editor and refreshing the rows both happen on the UI
                            // side. The refresh runs right after launch, so it reflects that the
                            // file now exists, not edits made later in the editor; the recheck
                            // button covers those.
                            context.access(() -> {
                                context.launcher().launch("editor", path);
                                showLegal[0].run();
                            });
                        } catch (Exception e) {
                            context.access(() -> status.text(page[1] + " nicht angelegt: "
                                    + e.getMessage()));
                        }
                    });
                });
                legal.add(new Component[] {Box.horizontal(new Component[] {label, edit}).gap(8)
                        .align("center").justify("between")});
            }
        };
        // Builds the legal rows once before the window is shown.
        showLegal[0].run();
        Button recheck = Button.icon("refresh", "Neu prüfen").testId("pubset-legal-refresh");
        recheck.onClick(event -> showLegal[0].run());

        // The legal box placed in this layout is the same instance showLegal refills, so later
        // refreshes appear in place.
        return window.content(new Component[] {Box.vertical(new Component[] {
                new Label("Was Besucher sehen, die nicht angemeldet sind: ein Desktop mit "
                        + "„Über mich“, „Portfolio“, „Kontakt“, der Website und „Anmelden“. "
                        + "Auf die übrigen Programme und Dateien haben sie keinen Zugriff. "
                        + "Die Texte stehen in /srv/www/public.").variant("muted"),
                enabled, gameNet, title, website, description, background,
                new Label("Kontaktformular und Mailversand").variant("heading"),
                to, Box.horizontal(new Component[] {host, port}).gap(8), security,
                Box.horizontal(new Component[] {user, password}).gap(8), from,
                Box.horizontal(new Component[] {keep, keepIp, tidy}).gap(8).align("end")
                        .testId("pubset-keeping"),
                new Label("Die Datenschutzerklärung nennt diese Fristen von selbst, wenn sie "
                        + "{{kontaktanfragen.frist}} und {{kontaktanfragen.ip-tage}} enthält "
                        + "(wie die Vorlage).").variant("muted"),
                Box.horizontal(new Component[] {new Label("Impressum und Datenschutz").variant("heading"),
                        recheck}).gap(8).align("center"),
                new Label("Rechtlicher Hinweis: Die Vorlagen sind ein Ausgangspunkt, keine "
                        + "Rechtsberatung. Prüfe die Texte selbst oder lass sie prüfen – "
                        + "besonders Speicherdauer, Hosting, Aufsichtsbehörde und ob alles "
                        + "stimmt, was Synapse und deine Seite tatsächlich tun. Besucher "
                        + "erreichen beide Seiten jederzeit über die Taskleiste.")
                        .variant("muted"),
                legal,
                new Label("Portfolio").variant("heading"),
                Box.horizontal(new Component[] {importUrl, importButton}).gap(8).align("end"),
                Box.horizontal(new Component[] {save, test}).gap(8),
                status})
                .gap(8).testId("pubset-layout")});
    }
}
