/*
 * Provides the public site's windows as OsApp implementations, each building a new window in
 * open(AppContext) from the PublicSite, ContactInbox or UserStore given at construction. The
 * render helper turns the site's plain text into labels for the About window. Portfolio ties its
 * skill filter and sort selects to one fill routine that rebuilds the table, and its selection
 * handler looks projects up by row key. Contact checks input through ContactInbox before
 * submitting. Login asks the shared LoginThrottle before verifying a password and reports success
 * through a callback.
 */
package de.dn.synapse.server.publicdesk;

import de.dn.jsd.api.auth.User;
import de.dn.jsd.api.auth.UserStore;
import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.auth.Auth;
import de.dn.jsd.auth.LoginThrottle;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextArea;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.server.apps.AppContext;
import de.dn.synapse.server.apps.OsApp;
import de.dn.synapse.ui.DataTable;
import de.dn.synapse.ui.Forms;
import de.dn.synapse.ui.Frame;
import de.dn.synapse.ui.Picture;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;
import java.util.function.BiConsumer;

/** The applications of the public site. */
public final class PublicApps {
    /**
     * The class cannot be instantiated; it only groups the nested apps and the static render
     * helper.
     */
    private PublicApps() {
    }

    /**
     * Render website text as widgets: {@code #} lines become headings, {@code -} or {@code *}
     * lines become list entries, blank lines separate paragraphs, every other line joins the
     * current paragraph.
     */
    static Box render(String text) {
        // Labels are appended in input order, so a heading or list entry ends the open paragraph
        // by flushing it first, keeping text before it above it.
        Box out = Box.vertical().gap(8);
        StringBuilder pending = new StringBuilder();
        // flush emits the collected paragraph as one label and empties the buffer; it does nothing
        // when the buffer is empty, so several blank lines in a row add no empty labels.
        Runnable flush = () -> {
            if (!pending.isEmpty()) {
                out.add(new Label(pending.toString().strip()));
                pending.setLength(0);
            }
        };
        // Carriage returns are removed first so CRLF text splits the same way as LF text; split
        // drops trailing empty strings, which is harmless because blank lines only flush.
        for (String line : text.replace("\r", "").split("\n")) {
            String trimmed = line.strip();
            if (trimmed.isEmpty()) {
                flush.run();
            } else if (trimmed.startsWith("## ")) {
                // A "## " line becomes a strong label; the marker is cut off by its fixed length
                // of three characters, and text without the space after the hashes stays paragraph
                // text.
                flush.run();
                out.add(new Label(trimmed.substring(3)).variant("strong"));
            } else if (trimmed.startsWith("# ")) {
                flush.run();
                out.add(new Label(trimmed.substring(2)).variant("heading"));
            } else if (trimmed.startsWith("- ") || trimmed.startsWith("* ")) {
                flush.run();
                // List entries keep the text after the two-character marker behind a bullet; other
                // markers such as "1. " are not recognised and join the paragraph.
                out.add(new Label("•  " + trimmed.substring(2)));
            } else {
                // Wrapped lines are joined with one space, e.g. "Hello" followed by "world" gives
                // the single label "Hello world".
                pending.append(pending.isEmpty() ? "" : " ").append(trimmed);
            }
        }
        // A last flush keeps a paragraph that ends the text without a trailing blank line.
        flush.run();
        return out;
    }

    // --- About -------------------------------------------------------------

    /** About window showing the site's about text, next to the photo if there is one. */
    public static final class About implements OsApp {
        private final PublicSite site;

        public About(PublicSite site) {
            this.site = site;
        }

        @Override public String id() { return "public.about"; }
        @Override public String title() { return "Über mich"; }
        @Override public String icon() { return "👤"; }

        @Override
        public Window open(AppContext context) {
            Box text = render(site.about()).testId("pub-about-text");
            Optional<String> photo = site.photo();
            // With a photo, the picture capped at 260 wide sits beside the text with a gap of 20,
            // aligned at the start; without one the text box is wrapped alone in a horizontal box.
            Box body = photo.isPresent()
                    ? Box.horizontal(new Picture().src(photo.get()).alt(site.title()).maxWidth(260)
                                    .testId("pub-about-photo"), text).gap(20).align("start")
                    : Box.horizontal(text);
            return new Window(title()).icon(icon()).position(120, 70).size(820, 560)
                    .testId("pub-about-window").content(body.padding(8).testId("pub-about"));
        }
    }

    // --- Portfolio ---------------------------------------------------------

    /** Portfolio window: projects as a sortable, filterable table with a detail view. */
    public static final class Portfolio implements OsApp {
        private final PublicSite site;

        public Portfolio(PublicSite site) {
            this.site = site;
        }

        @Override public String id() { return "public.portfolio"; }
        @Override public String title() { return "Portfolio"; }
        @Override public String icon() { return "💼"; }

        @Override
        public Window open(AppContext context) {
            // The list is read once per open and shared by fill and the selection handler; row
            // keys are indices into this same list.
            List<PublicSite.Project> projects = site.projects();
            DataTable table = new DataTable("Projekt", "Jahr", "Für").testId("pub-portfolio-table");
            Box details = Box.vertical().gap(8).testId("pub-portfolio-details");

            // Skills from every project are merged case-insensitively, so "Java" and "java" give
            // one alphabetically sorted filter entry; a TreeSet keeps the spelling added first.
            TreeSet<String> skills = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            projects.forEach(p -> skills.addAll(p.skills()));
            List<Select.Entry> skillFilter = new ArrayList<>();
            // The empty value means no filter; fill tests for it with isEmpty and then shows every
            // project.
            skillFilter.add(new Select.Entry("", "Alle Projekte"));
            skills.forEach(s -> skillFilter.add(new Select.Entry(s, s)));
            Select filter = Forms.select("Fähigkeit", "", "pub-portfolio-skill",
                    skillFilter.toArray(Select.Entry[]::new));
            Select order = Forms.select("Sortieren", "new", "pub-portfolio-order",
                    new Select.Entry("new", "Neueste zuerst"),
                    new Select.Entry("old", "Älteste zuerst"),
                    new Select.Entry("long", "Längste Projekte zuerst"));
            Label count = new Label("").variant("muted").testId("pub-portfolio-count");

            // fill rebuilds the visible rows from scratch on each call: it keeps projects with a
            // skill equal to the filter ignoring case, sorts them by the chosen order and replaces
            // the table rows.
            Runnable fill = () -> {
                List<PublicSite.Project> shown = new ArrayList<>();
                for (PublicSite.Project p : projects)
                    if (filter.value().isEmpty() || p.skills().stream()
                            .anyMatch(s -> s.equalsIgnoreCase(filter.value())))
                        shown.add(p);
                // Any unknown order value falls to the default newest-first sort; List.sort is
                // stable, so projects with equal years keep their list order.
                switch (order.value()) {
                    case "old" -> shown.sort((a, b) -> Integer.compare(a.year(), b.year()));
                    // "long" sorts descending by months, so a 12-month project comes before a
                    // 3-month one.
                    case "long" -> shown.sort((a, b) -> Integer.compare(b.months(), a.months()));
                    default -> shown.sort((a, b) -> Integer.compare(b.year(), a.year()));
                }
                List<DataTable.Row> rows = new ArrayList<>();
                // Each row key is the project's position in the full list, not in the filtered
                // one, so a selection still resolves while a filter is active; a year of zero or
                // less shows as an empty cell.
                for (PublicSite.Project p : shown)
                    rows.add(DataTable.Row.of(Integer.toString(projects.indexOf(p)), p.name(),
                            p.year() > 0 ? Integer.toString(p.year()) : "", p.client()));
                table.rows(rows);
                // The count tells an empty project list from a filter that matches nothing: 2
                // matches out of 5 show "2 von 5 Projekten", while no projects at all show the
                // placeholder.
                count.text(projects.isEmpty() ? "Noch keine Projekte."
                        : rows.size() + " von " + projects.size() + " Projekten");
            };
            // Both selects rerun fill, so the table always reflects the current filter and order
            // together.
            filter.onChange(e -> fill.run());
            order.onChange(e -> fill.run());

            // Row keys are the project's index in the full list.
            table.onSelect(e -> {
                int index;
                try {
                    // Keys that are not numbers, or fall outside the list in the check below, are
                    // ignored and leave the details as they were.
                    index = Integer.parseInt(e.value());
                } catch (NumberFormatException ignore) {
                    return;
                }
                if (index < 0 || index >= projects.size())
                    return;
                PublicSite.Project p = projects.get(index);
                // Details are cleared and rebuilt on every valid selection, which also removes the
                // initial hint.
                details.removeAll();
                details.add(new Label(p.name()).variant("heading").testId("pub-portfolio-name"));
                List<String> facts = new ArrayList<>();
                if (!p.client().isEmpty())
                    facts.add("Für " + p.client());
                if (p.year() > 0)
                    facts.add("ab " + p.year());
                if (p.months() > 0)
                    facts.add(p.months() == 1 ? "1 Monat" : p.months() + " Monate");
                // Facts are joined with a middle dot; when none apply the label is empty but still
                // added.
                details.add(new Label(String.join(" · ", facts)).variant("muted"));
                details.add(new Label(p.description()).testId("pub-portfolio-description"));
                if (!p.skills().isEmpty())
                    details.add(new Label(String.join(", ", p.skills())).variant("strong"));
                // Image names get the portfolio/ prefix only when they lack it; images the site
                // cannot resolve are skipped without a placeholder.
                for (String img : p.images())
                    site.picture(img.startsWith("portfolio/") ? img : "portfolio/" + img)
                            .ifPresent(src -> details.add(new Picture().src(src).alt(p.name())));
            });
            // The table is filled once up front; the hint added next stays in details until the
            // first valid selection.
            fill.run();
            details.add(new Label("Ein Projekt auswählen, um mehr zu sehen.").variant("muted"));

            Box list = Box.vertical(Box.horizontal(filter, order).gap(8), table, count)
                    .gap(8).testId("pub-portfolio-list");
            return new Window(title()).icon(icon()).position(160, 90).size(940, 600)
                    .testId("pub-portfolio-window")
                    .content(Box.horizontal(list, details).gap(16).testId("pub-portfolio"));
        }
    }

    // --- Contact -----------------------------------------------------------

    /** Contact window; submissions are handed to the {@link ContactInbox}. */
    public static final class Contact implements OsApp {
        private final ContactInbox inbox;

        public Contact(ContactInbox inbox) {
            this.inbox = inbox;
        }

        @Override public String id() { return "public.contact"; }
        @Override public String title() { return "Kontakt"; }
        @Override public String icon() { return "✉"; }

        @Override
        public Window open(AppContext context) {
            TextField name = Forms.field("Ihr Name", "", "pub-contact-name");
            TextField email = Forms.field("Ihre E-Mail-Adresse", "", "pub-contact-email").type("email");
            TextField subject = Forms.field("Betreff", "", "pub-contact-subject");
            TextArea text = Forms.area("Ihre Nachricht", "", 8, "pub-contact-text");
            // Honeypot field for bots; its value is passed on to the inbox.
            TextField website = Forms.field("Website", "", "pub-contact-website");
            Label status = new Label("").testId("pub-contact-status");
            Button send = new Button("Nachricht senden").variant("primary").testId("pub-contact-send");

            send.onClickOnce(e -> {
                // A non-null problem text from ContactInbox.problem is shown and nothing is
                // submitted.
                String problem = ContactInbox.problem(name.value(), email.value(), subject.value(), text.value());
                if (problem != null) {
                    status.text(problem);
                    return;
                }
                // The sender is identified by address(context); the honeypot value travels with
                // the message so the inbox can judge it.
                ContactInbox.Result result = inbox.submit(address(context), name.value(), email.value(),
                        subject.value(), text.value(), website.value());
                // Only TOO_MANY has its own message; every other result is reported as received
                // and clears subject and text, keeping name and email for a further message.
                switch (result) {
                    case TOO_MANY -> status.text(
                            "Es kamen gerade sehr viele Nachrichten. Bitte versuchen Sie es später noch einmal.");
                    default -> {
                        status.text("Vielen Dank! Ihre Nachricht ist angekommen – ich melde mich bei Ihnen.");
                        text.value("");
                        subject.value("");
                    }
                }
            });
            return new Window(title()).icon(icon()).position(200, 80).size(560, 600)
                    .testId("pub-contact-window")
                    .content(Box.vertical(
                            new Label("Schreiben Sie mir – ich antworte an die angegebene Adresse.").variant("muted"),
                            name, email, subject, text,
                            Box.vertical(website).testId("pub-contact-trap"),
                            Box.horizontal(send, status).gap(10).align("center"))
                            .gap(8).testId("pub-contact"));
        }

        private static String address(AppContext context) {
            List<Screen> screens = context.session().screens();
            // Uses the remote address of the session's first screen; with no screens the session
            // id is used instead.
            return screens.isEmpty() ? context.session().id() : screens.get(0).remoteAddress();
        }
    }

    // --- Website frame -------------------------------------------------------

    /** Shows the configured website in a frame. */
    public static final class Website implements OsApp {
        private final String url;

        public Website(String url) {
            this.url = url;
        }

        @Override public String id() { return "public.website"; }
        @Override public String title() { return "Website"; }
        @Override public String icon() { return "🌐"; }

        @Override
        public Window open(AppContext context) {
            String shown = url.replaceFirst("(?i)^https?://", "").replaceFirst("/$", "");
            return new Window(title() + " – " + shown).icon(icon()).position(80, 50).size(1100, 700)
                    .testId("pub-website-window").content(new Frame().src(url).testId("pub-website"));
        }
    }

    // --- Login -------------------------------------------------------------

    /**
     * The sign-in window: username, password and a remember flag. Successful sign-ins are passed
     * to {@code onSuccess} together with that flag.
     */
    public static final class Login implements OsApp {
        private final UserStore users;
        private final BiConsumer<User, Boolean> onSuccess;

        public Login(UserStore users, BiConsumer<User, Boolean> onSuccess) {
            this.users = users;
            this.onSuccess = onSuccess;
        }

        @Override public String id() { return "public.login"; }
        @Override public String title() { return "Anmelden"; }
        @Override public String icon() { return "🔑"; }

        @Override
        public Window open(AppContext context) {
            TextField username = new TextField("").label("Benutzername").autofill("username")
                    .testId("pub-login-username");
            TextField password = new TextField("").label("Passwort").type("password")
                    .autofill("current-password").testId("pub-login-password");
            // Each change is written back into its field, so value() returns what was typed when
            // send runs.
            username.onChange(e -> username.value(e.value()));
            password.onChange(e -> password.value(e.value()));
            // The remember flag starts checked and is handed to onSuccess as is.
            Checkbox stay = Forms.checkbox("Angemeldet bleiben (30 Tage)", true,
                    "pub-login-remember");
            Label error = new Label("").variant("muted").testId("pub-login-error");
            Button submit = new Button("Anmelden").variant("primary").testId("pub-login-submit");

            // send is the one sign-in path shared by the button and both Enter handlers.
            Runnable send = () -> {
                String name = username.value().trim();
                // The throttle is keyed by the trimmed username and asked before any password
                // check, so a throttled attempt never reaches verifyPassword; the password is
                // cleared and the event fired.
                long wait = LoginThrottle.SHARED.secondsToWait(name);
                if (wait > 0) {
                    error.text("Zu viele Versuche. Bitte in " + wait + " s erneut versuchen.");
                    password.value("");
                    Auth.fire(Auth.EventType.LOGIN_THROTTLED, name, context.session(), "öffentlicher Desktop");
                    return;
                }
                // An unknown user and a wrong password take the same branch, so the message does
                // not tell which of the two failed.
                User user = users.findByUsername(name)
                        .filter(candidate -> users.verifyPassword(candidate, password.value().toCharArray()))
                        .orElse(null);
                if (user == null) {
                    // Each failure is recorded against the name, which feeds later secondsToWait
                    // results.
                    LoginThrottle.SHARED.failed(name);
                    Auth.fire(Auth.EventType.LOGIN_FAILED, name, context.session(), "öffentlicher Desktop");
                    error.text("Benutzername oder Passwort falsch.");
                    password.value("");
                    password.focus();
                    return;
                }
                // Success is reported to the throttle and logged before the callback receives the
                // user and the remember flag.
                LoginThrottle.SHARED.succeeded(name);
                context.log("Anmeldung als " + user.username());
                onSuccess.accept(user, stay.isChecked());
            };
            submit.onClickOnce(e -> send.run());
            // Enter in the username field moves focus to an empty password field instead of
            // signing in; with a password present it signs in at once.
            username.onSubmit(e -> {
                username.value(e.value());
                if (password.value().isEmpty())
                    password.focus();
                else
                    send.run();
            });
            password.onSubmit(e -> {
                password.value(e.value());
                send.run();
            });

            Window window = new Window(title()).icon(icon()).position(420, 160).size(380, 340)
                    .testId("pub-login-window")
                    .content(Box.vertical(username, password, stay, error, submit).gap(10).padding(4));
            // Focus on the username is requested through context.access once the window has been
            // built.
            context.access(username::focus);
            return window;
        }
    }
}
