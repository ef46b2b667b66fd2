/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.auth;

import de.dn.jsd.api.auth.User;
import de.dn.jsd.api.auth.UserStore;
import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.TextField;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * The log-in: the mask in front of a desktop that is not logged in (or, while there is no account
 * at all, the form for the first one), the second factor, "Angemeldet bleiben" and log-out. A
 * logged-in session carries the id of its account in the attribute {@link #USER_ID}.
 *
 * <p>Whatever happens is passed to the {@linkplain #listen listeners}; failed and throttled log-ins
 * also reach every {@linkplain #onSecurityWarning security warning} listener as a text.
 */
public final class Auth {

    /** Session attribute: the id of the logged-in account. */
    public static final String USER_ID = "jsd.auth.user.id";
    /** Session attribute: whose window layout applies. */
    public static final String LAYOUT_OWNER = "jsd.layout.owner";
    /** Session attribute: the client id of the browser, from its cookie. */
    public static final String CLIENT = "jsd.client.id";

    /** What happened at the log-in. */
    public enum EventType {
        /** Logged in; the detail names how (password, second factor, remembered). */
        LOGIN,
        /** Wrong name or password, or a wrong second factor. */
        LOGIN_FAILED,
        /** Refused without checking because of too many failures. */
        LOGIN_THROTTLED,
        LOGOUT,
        /** The first account was created in the log-in mask. */
        ACCOUNT_CREATED
    }

    /** The second step after the password, installed with {@link #useSecondFactor}. */
    public interface SecondFactor {

        /** Whether the account has to pass (or first set up) a second factor. */
        boolean required(User user);

        /**
         * The view of the step. {@code passed} receives a short name of the way the user passed
         * (for the journal); {@code cancel} goes back to the password.
         */
        Component show(Desktop desktop, User user, Consumer<String> passed, Runnable cancel);
    }

    /** Receives every log-in event. */
    @FunctionalInterface
    public interface Listener {
        void event(EventType type, String username, Session session, String detail);
    }

    private static final System.Logger LOG = System.getLogger(Auth.class.getName());
    private static final List<Listener> LISTENERS = new CopyOnWriteArrayList<>();
    private static volatile SecondFactor secondFactor;

    private Auth() {
    }

    public static void useSecondFactor(SecondFactor step) {
        secondFactor = step;
    }

    /** Adds a listener; the result removes it again. */
    public static Runnable listen(Listener listener) {
        LISTENERS.add(listener);
        return () -> LISTENERS.remove(listener);
    }

    /** Passes failed and throttled log-ins on as a readable warning; the result removes it again. */
    public static Runnable onSecurityWarning(Consumer<String> warning) {
        return listen((type, username, session, detail) -> {
            String what = switch (type) {
                case LOGIN_FAILED -> "Anmeldung fehlgeschlagen";
                case LOGIN_THROTTLED -> "Anmeldung gebremst (zu viele Versuche)";
                default -> null;
            };
            if (what != null) {
                String address = session == null ? "" : address(session.screens().isEmpty()
                        ? null : session.screens().get(0));
                warning.accept(what + ": „" + username + "“"
                        + (address.isEmpty() ? "" : " von " + address)
                        + (detail == null || detail.isEmpty() ? "" : " (" + detail + ")"));
            }
        });
    }

    public static void fire(EventType type, String username, Session session, String detail) {
        for (Listener listener : LISTENERS) {
            try {
                listener.event(type, username == null ? "" : username, session, detail == null ? "" : detail);
            } catch (RuntimeException e) {
                LOG.log(System.Logger.Level.WARNING, "Listener of the log-in failed: " + e);
            }
        }
    }

    /** The browser's client id of the session, if the session came with a cookie. */
    public static Optional<String> client(Session session) {
        return session.attributes().get(CLIENT) instanceof String client && !client.isEmpty()
                ? Optional.of(client) : Optional.empty();
    }

    /**
     * The desktop initialiser in front of {@code loggedIn}: a logged-in session goes straight on,
     * any other gets the mask on {@code background} (a CSS value).
     */
    public static Consumer<Desktop> gate(UserStore users, String background, Consumer<Desktop> loggedIn) {
        return desktop -> {
            Session session = desktop.session();
            if (session.attributes().get(USER_ID) instanceof String id) {
                if (users.findById(id).isPresent()) {
                    loggedIn.accept(desktop);
                    return;
                }
                // Das Konto gibt es nicht mehr.
                session.attributes().remove(USER_ID);
            }
            Box screen = Box.vertical().align("center").justify("center").fullscreen()
                    .background(background).testId("jsd-login");
            desktop.root().add(screen);
            Consumer<User> enter = user -> {
                session.attributes().put(USER_ID, user.id());
                session.attributes().putIfAbsent(LAYOUT_OWNER, user.id());
                desktop.root().remove(screen);
                loggedIn.accept(desktop);
            };
            if (users.isEmpty()) {
                firstAccount(users, desktop, screen, background, enter);
            } else {
                mask(users, desktop, screen, background, enter);
            }
        };
    }

    /** Logs the session in if its browser chose "Angemeldet bleiben" before. */
    public static void restoreRemembered(UserStore users, Session session) {
        if (session.attributes().get(USER_ID) != null) return;
        client(session).flatMap(users::rememberedLogin).ifPresent(user -> {
            session.attributes().put(USER_ID, user.id());
            session.attributes().putIfAbsent(LAYOUT_OWNER, user.id());
            fire(EventType.LOGIN, user.username(), session, "gemerkt");
        });
    }

    /**
     * Goes on with a log-in whose password is checked: the second factor if the account needs one,
     * then "Angemeldet bleiben", then {@code then}.
     */
    public static void afterPassword(UserStore users, Desktop desktop, User user, boolean remember,
                                     String background, Consumer<User> then) {
        SecondFactor step = secondFactor;
        if (step == null || !step.required(user)) {
            finish(users, desktop.session(), user, remember, "Passwort", then);
            return;
        }
        Box overlay = Box.vertical().align("center").justify("center").fullscreen()
                .background(background).testId("jsd-second-factor");
        overlay.setContent(card(step.show(desktop, user, method -> {
            desktop.root().remove(overlay);
            finish(users, desktop.session(), user, remember, "Passwort + " + method, then);
        }, () -> desktop.root().remove(overlay))));
        desktop.root().add(overlay);
    }

    /** Log-out: the browser no longer stays logged in and the session loses its account. */
    public static void forget(UserStore users, Session session) {
        client(session).ifPresent(users::forgetRemembered);
        Object id = session.attributes().remove(USER_ID);
        String name = id instanceof String s ? users.findById(s).map(User::username).orElse("") : "";
        fire(EventType.LOGOUT, name, session, "");
    }

    private static void finish(UserStore users, Session session, User user, boolean remember,
                               String method, Consumer<User> then) {
        if (remember) {
            client(session).ifPresent(client -> users.remember(client, user));
        }
        fire(EventType.LOGIN, user.username(), session, method);
        then.accept(user);
    }

    private static void mask(UserStore users, Desktop desktop, Box screen, String background,
                             Consumer<User> enter) {
        TextField username = field(new TextField("").label("Benutzername").autofill("username")
                .testId("jsd-login-username"));
        TextField password = field(new TextField("").label("Passwort").type("password")
                .autofill("current-password").testId("jsd-login-password"));
        Checkbox stay = new Checkbox("Angemeldet bleiben (30 Tage)").testId("jsd-login-remember");
        stay.onChange(e -> stay.checked(e.checked()));
        Label error = new Label("").variant("muted").testId("jsd-login-error");
        Button submit = new Button("Anmelden").variant("primary").testId("jsd-login-submit");
        Session session = desktop.session();
        Consumer<Screen> send = from -> {
            String name = username.value().trim();
            String address = address(from);
            long wait = LoginThrottle.SHARED.secondsToWait(name, address);
            if (wait > 0) {
                error.text("Zu viele Versuche. Bitte in " + wait + " s erneut versuchen.");
                password.value("");
                fire(EventType.LOGIN_THROTTLED, name, session, "Anmeldemaske");
                return;
            }
            char[] secret = password.value().toCharArray();
            User user = users.findByUsername(name)
                    .filter(candidate -> users.verifyPassword(candidate, secret)).orElse(null);
            Arrays.fill(secret, '\0');
            password.value("");
            if (user == null) {
                LoginThrottle.SHARED.failed(name, address);
                fire(EventType.LOGIN_FAILED, name, session, "Anmeldemaske");
                error.text("Benutzername oder Passwort falsch.");
                password.focus();
                return;
            }
            LoginThrottle.SHARED.succeeded(name, address);
            error.text("");
            afterPassword(users, desktop, user, stay.isChecked(), background, enter);
        };
        submit.onClick(e -> send.accept(e.screen()));
        username.onSubmit(e -> {
            username.value(e.value());
            if (password.value().isEmpty()) password.focus(); else send.accept(e.screen());
        });
        password.onSubmit(e -> {
            password.value(e.value());
            send.accept(e.screen());
        });
        screen.setContent(card(new Label("Anmelden").variant("heading"),
                username, password, stay, error, submit));
        username.focus();
    }

    private static void firstAccount(UserStore users, Desktop desktop, Box screen, String background,
                                     Consumer<User> enter) {
        TextField username = field(new TextField("").label("Benutzername").autofill("username")
                .testId("jsd-setup-username"));
        TextField password = field(new TextField("").label("Passwort").type("password")
                .autofill("new-password").testId("jsd-setup-password"));
        TextField repeat = field(new TextField("").label("Passwort wiederholen").type("password")
                .autofill("new-password").testId("jsd-setup-repeat"));
        Label error = new Label("").variant("muted").testId("jsd-setup-error");
        Button create = new Button("Konto anlegen").variant("primary").testId("jsd-setup-submit");
        create.onClick(e -> {
            if (!password.value().equals(repeat.value())) {
                error.text("Die beiden Passwörter sind verschieden.");
                return;
            }
            char[] secret = password.value().toCharArray();
            User user;
            try {
                // Two browsers may both show this form; only the first account is made here.
                synchronized (Auth.class) {
                    if (!users.isEmpty()) {
                        mask(users, desktop, screen, background, enter);
                        return;
                    }
                    user = users.create(username.value(), secret);
                }
            } catch (IllegalArgumentException refused) {
                error.text(refused.getMessage());
                return;
            } finally {
                Arrays.fill(secret, '\0');
            }
            password.value("");
            repeat.value("");
            fire(EventType.ACCOUNT_CREATED, user.username(), desktop.session(), "erstes Konto");
            finish(users, desktop.session(), user, false, "neues Konto", enter);
        });
        screen.setContent(card(new Label("Willkommen").variant("heading"),
                new Label("Noch gibt es kein Konto. Lege das erste an – es verwaltet das System "
                        + "(Administrator).").variant("muted").testId("jsd-setup-hint"),
                username, password, repeat, error, create));
        username.focus();
    }

    private static Box card(Component... children) {
        return Box.vertical(children).gap(12).padding(28)
                .background("var(--jsd-surface, rgba(255, 255, 255, 0.94))").testId("jsd-login-card");
    }

    /** Keeps the server's value up to date with what is typed. */
    private static TextField field(TextField field) {
        field.onInput(e -> field.value(e.value()), 150);
        field.onChange(e -> field.value(e.value()));
        return field;
    }

    /** The host of a screen's remote address, without port and brackets. */
    private static String address(Screen screen) {
        String remote = screen == null || screen.remoteAddress() == null ? "" : screen.remoteAddress();
        if (remote.startsWith("[")) {
            int end = remote.indexOf(']');
            return end > 0 ? remote.substring(1, end) : remote;
        }
        int colon = remote.indexOf(':');
        return colon > 0 && colon == remote.lastIndexOf(':') ? remote.substring(0, colon) : remote;
    }
}
