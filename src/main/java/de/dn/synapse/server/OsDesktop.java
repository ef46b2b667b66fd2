package de.dn.synapse.server;

import de.dn.jsd.api.auth.User;
import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.auth.Auth;
import de.dn.jsd.shell.Command;
import de.dn.jsd.shell.Dialog;
import de.dn.jsd.shell.DockEdge;
import de.dn.jsd.shell.Menu;
import de.dn.jsd.shell.MenuBar;
import de.dn.jsd.shell.MenuItem;
import de.dn.jsd.shell.Notification;
import de.dn.jsd.shell.Panel;
import de.dn.jsd.shell.Shell;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.synapse.clipboard.Clipboard;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.mail.SmtpMailer;
import de.dn.synapse.notify.Notifications;
import de.dn.synapse.notify.SystemNotices;
import de.dn.synapse.protocol.MonitorInfo;
import de.dn.synapse.security.Accounts;
import de.dn.synapse.security.Journal;
import de.dn.synapse.server.apps.AppLauncher;
import de.dn.synapse.server.apps.OsApp;
import de.dn.synapse.server.apps.WelcomeApp;
import de.dn.synapse.server.desktop.DesktopSettings;
import de.dn.synapse.server.desktop.DesktopView;
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.server.display.DisplayMode;
import de.dn.synapse.server.display.MonitorSetting;
import de.dn.synapse.server.publicdesk.ContactInbox;
import de.dn.synapse.server.publicdesk.PublicDesktop;
import de.dn.synapse.shell.CommandShell;
import de.dn.synapse.station.StationManager;
import de.dn.synapse.ui.ClipboardView;
import de.dn.synapse.ui.FullscreenButton;
import de.dn.synapse.ui.NetworkSymbol;
import de.dn.synapse.ui.NoticesView;
import de.dn.synapse.ui.SearchView;
import de.dn.synapse.ui.ThemeView;
import de.dn.synapse.web.ClientLibraries;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Baut die Oberflaeche jedes Desktops: automatische Anmeldung, Anmeldemaske,
 * Sperre weiterer Desktops, oeffentlicher Desktop und fuer Angemeldete die
 * Shell mit Menueleiste, Suche, Benachrichtigungen und Fensterbefehlen.
 */
public final class OsDesktop {

    private static final Logger log = LoggerFactory.getLogger(OsDesktop.class);

    /** Hintergrund des Anmeldebildschirms. */
    static final String BACKGROUND = "var(--syn-login-background, "
            + "linear-gradient(135deg, #10172e 0%, #1d2b5a 55%, #3b2f6e 100%))";

    /** Sitzungsattribut mit den IDs der gesperrten Desktops, die nach der
     *  Anmeldung aufgebaut werden. */
    private static final String LOCKED = "synapse.locked";

    private final OsServices services;
    /** Die Programmstarter der offenen Desktops; verwaiste werden
     *  regelmaessig aufgegeben. */
    private final List<AppLauncher> launchers = new CopyOnWriteArrayList<>();
    /** Die offenen Desktop-Ansichten; sie werden regelmaessig aufgefrischt. */
    private final List<DesktopView> views = new CopyOnWriteArrayList<>();
    /** Die Abbestellungen der Programm-Aenderungen mit ihrer Sitzung; sie
     *  werden nach dem Ende der Sitzung regelmaessig eingeloest. */
    private final Map<Runnable, Session> appWatches = new ConcurrentHashMap<>();

    private OsDesktop(OsServices services) {
        this.services = services;
        // Benachrichtigungen kennen alle Benutzernamen.
        Notifications.of(services.kernel()).users(() ->
                services.users().list().stream().map(User::username).toList());
        SystemNotices.watch(services.kernel());
        // Kontaktanfragen regelmaessig aufraeumen.
        services.scheduler().scheduleWithFixedDelay(() -> {
            // A task that throws would end this fixed-delay schedule for good, so the failure is
            // caught and logged here. The first tidy runs two minutes after start, then every six
            // hours.
            try {
                contactInbox().tidy();
            } catch (RuntimeException e) {
                log.warn("Tidying the contact requests failed", e);
            }
        }, 2, 360, TimeUnit.MINUTES);
        // Verwaiste Programmstarter aufgeben.
        services.scheduler().scheduleWithFixedDelay(() -> {
            // The list is copy-on-write, so removing during this loop is allowed; the loop walks a
            // snapshot. Each launcher is taken off the list before abandon so later sweeps never
            // touch it again.
            for (var launcher : launchers) {
                if (launcher.orphaned()) {
                    launchers.remove(launcher);
                    launcher.abandon();
                }
            }
            // Ended sessions also give up their watch on the programs.
            appWatches.forEach((unsubscribe, session) -> {
                if (session.isClosed() && appWatches.remove(unsubscribe) != null) {
                    unsubscribe.run();
                }
            });
        }, 30, 30, TimeUnit.SECONDS);
        // Ansichten geschlossener Sitzungen entsorgen, die uebrigen auffrischen.
        services.scheduler().scheduleWithFixedDelay(() -> {
            for (var view : views) {
                // Views of closed sessions are dropped here and nowhere else. Refresh is handed to
                // the session's access instead of running directly on the scheduler thread.
                if (view.session().isClosed()) {
                    views.remove(view);
                    view.dispose();
                } else {
                    view.session().access(view::refresh);
                }
            }
        }, 3, 3, TimeUnit.SECONDS);
        // Der Durchsatz wird im Sekundentakt gemessen.
        services.scheduler().scheduleWithFixedDelay(() -> {
            // Every open view gets a traffic call each second, including views whose session
            // closed since the last three-second sweep.
            for (var view : views) view.traffic();
        }, 1, 1, TimeUnit.SECONDS);
    }

    /** Liefert den Initialiser, der jeden Desktop aufbaut. */
    public static Consumer<Desktop> initialiser(OsServices services) {
        OsDesktop os = new OsDesktop(services);
        // Die Anmeldemaske vor jedem Desktop; danach geht es in loggedIn weiter.
        Consumer<Desktop> gate = Auth.gate(services.users(), BACKGROUND, os::loggedIn);
        return desktop -> {
            Session session = desktop.session();
            // Der Standard-Desktop uebernimmt einen gespeicherten Namen.
            if (desktop == session.defaultDesktop()) {
                var remembered = session.attributes().get("synapse.desktopName");
                if (remembered instanceof String name) desktop.setName(name);
            }
            // The order matters: automatic login and the remembered login run first, so the lock
            // check below sees a user id set by either of them.
            os.autoLogin(session);
            // Eine gemerkte Anmeldung wiederherstellen.
            Auth.restoreRemembered(services.users(), session);
            // Das Theme an der Desktop-Wurzel, schon vor der Anmeldung.
            desktop.root().add(ThemeView.follow(os.kernel(), desktop, () -> os.username(session)));
            // Ein weiterer Desktop ohne Anmeldung bekommt nur das Sperrschild.
            boolean secondary = desktop != session.defaultDesktop();
            // Only a secondary desktop with no user id is locked; the default desktop always gets
            // the public desktop or the login mask.
            if (secondary && session.attributes().get("jsd.auth.user.id") == null) {
                os.lock(desktop);
            } else if (os.showsPublicDesktop(session)) {
                os.buildPublic(desktop);
            } else {
                gate.accept(desktop);
            }
        };
    }

    /**
     * Meldet einen Bildschirm automatisch an:
     *
     * <ul>
     *   <li>an einer <b>Station</b> mit dem dort eingetragenen Konto;</li>
     *   <li>sonst mit dem eingetragenen Konto, wenn die Anmeldung auf
     *       {@code auto} steht – aber nur, wenn der Desktop lokal gebunden ist
     *       oder die Sitzung am Monitor des Rechners laeuft.</li>
     * </ul>
     */
    private void autoLogin(Session session) {
        // An already signed-in session is left as it is, so automatic login never replaces a user.
        if (session.attributes().get("jsd.auth.user.id") != null) return;
        Registry registry = kernel().registry();

        var station = stations().stationOf(session);
        String username;
        if (station.isPresent()) {
            // A station without an entered user has an empty name and stops at the blank check
            // below.
            username = registry.getString("stations/" + station.get() + "/user", "");
        } else {
            // A missing mode counts as "password", so automatic login only happens when "auto" is
            // set explicitly, in any letter case.
            if (!"auto".equalsIgnoreCase(registry.getString("system/login/mode", "password"))) return;
            // Nur 127.0.0.1 und localhost gelten als lokal gebunden; die Adresse wie beim Start.
            String bind = OsServer.bindAddress(registry);
            boolean localOnly = bind.equals("127.0.0.1") || bind.equalsIgnoreCase("localhost");
            // Bei offener Bindung nur am Monitor des Rechners, sonst bekaeme jeder
            // Besucher das automatische Konto.
            if (!localOnly && !services.displays().isMachineSession(session)) return;
            username = registry.getString("system/login/autoUser", "");
        }
        // An empty or blank account name means no automatic login.
        if (username.isBlank()) return;
        services.users().findByUsername(username).ifPresentOrElse(user -> {
            // At a station the layout belongs to "station:<name>", so every user there shares one
            // layout per station; otherwise it belongs to the user id.
            session.attributes().put("jsd.auth.user.id", user.id());
            session.attributes().put("jsd.layout.owner",
                    station.map(name -> "station:" + name).orElse(user.id()));
            // Auch die automatische Anmeldung wird vermerkt.
            kernel().extension(Accounts.class).ifPresent(accounts ->
                    accounts.noteLogin(session, user.username(),
                            station.map(name -> "Station " + name).orElse("automatisch")));
        }, () -> log.warn("Automatic login: no user '{}'", username));
    }

    /**
     * Muss hier der oeffentliche Desktop erscheinen? Nur wenn niemand
     * angemeldet ist, er eingeschaltet ist, es Konten gibt und der Bildschirm
     * weder der Monitor des Rechners noch eine Station ist.
     */
    private boolean showsPublicDesktop(Session session) {
        // Any one failing condition leads to the normal login mask instead.
        return session.attributes().get("jsd.auth.user.id") == null
                && kernel().registry().getBoolean("public/enabled", false)
                && !services.users().isEmpty()
                && !services.displays().isMachineSession(session)
                && stations().stationOf(session).isEmpty();
    }

    /**
     * Baut den oeffentlichen Desktop. Nach einer Anmeldung dort wird der
     * Gastdesktop geraeumt und durch den eigenen ersetzt.
     */
    private void buildPublic(Desktop desktop) {
        Session session = desktop.session();
        // The one-element array lets the login callback reach the launcher that the same build
        // call returns.
        AppLauncher[] guest = new AppLauncher[1];
        guest[0] = PublicDesktop.build(desktop, services, contactInbox(), (password, stayLoggedIn) ->
                Auth.afterPassword(services.users(), desktop, password, stayLoggedIn, BACKGROUND, user -> {
            session.attributes().put("jsd.auth.user.id", user.id());
            session.attributes().put("jsd.layout.owner", user.id());
            log.info("Login from the public desktop as {}", user.username());
            // The order matters: the guest launcher leaves the list and closes its windows, the
            // guest shell is detached, and only then does loggedIn attach the user's shell.
            launchers.remove(guest[0]);
            guest[0].closeAll();
            Shell.detach(desktop);
            loggedIn(desktop);
        }));
        launchers.add(guest[0]);
    }

    /** Der Briefkasten fuer Kontaktanfragen; er wird beim ersten Zugriff angelegt. */
    private ContactInbox contactInbox() {
        // The inbox is created on first use and registered as a kernel extension, so later calls
        // get the same instance.
        return kernel().extension(ContactInbox.class).orElseGet(() -> {
            var created = new ContactInbox(kernel().registry(),
                    CommandShell.vfs(kernel()),
                    new SmtpMailer(),
                    System::currentTimeMillis,
                    line -> log.info(line));
            kernel().extend(ContactInbox.class, created);
            return created;
        });
    }

    /**
     * Sperrt einen weiteren Desktop, bis am Hauptbildschirm angemeldet wird;
     * bis dahin zeigt er ein Sperrschild.
     */
    private void lock(Desktop desktop) {
        // The id is recorded so that loggedIn can rebuild this desktop after the main screen signs
        // in.
        lockedOf(desktop.session()).add(desktop.id());
        desktop.root().add(Box.vertical(
                        new Label("\uD83D\uDD12").variant("heading"),
                        new Label("Synapse ist gesperrt").variant("heading"),
                        new Label("Bitte am Hauptbildschirm anmelden.").variant("muted"))
                .gap(10).align("center").justify("center").fullscreen()
                .background(BACKGROUND).testId("os-lock"));
    }

    @SuppressWarnings("unchecked")
    private static Set<String> lockedOf(Session session) {
        // The set is stored in the session attributes and created on first use; it is concurrent
        // because the scheduler and screens can touch one session at once.
        return (Set<String>) session.attributes().computeIfAbsent(LOCKED,
                key -> ConcurrentHashMap.newKeySet());
    }

    /**
     * Die Sitzung hat sich an diesem Desktop angemeldet: er wird aufgebaut,
     * dazu alle zuvor gesperrten Desktops der Sitzung.
     */
    private void loggedIn(Desktop desktop) {
        build(desktop);
        var session = desktop.session();
        var locked = lockedOf(session);
        for (var other : session.desktops()) {
            // remove returns true only for desktops that were locked, so each one is rebuilt once,
            // and the desktop that signed in is never built twice.
            if (other != desktop && locked.remove(other.id())) {
                // The lock sign is removed before the real desktop is built on the same root.
                other.root().removeAll();
                build(other);
            }
        }
    }

    /**
     * Baut die Oberflaeche eines angemeldeten Desktops: Shell, Programmstarter,
     * Menueleiste, Suche, Benachrichtigungen, Zwischenablage, Theme und Hintergrund.
     */
    private void build(Desktop desktop) {
        Shell shell = Shell.attach(desktop);
        var session = desktop.session();
        boolean machine = services.displays().isMachineSession(session);
        var station = stations().stationOf(session);
        String user = username(session);

        AppLauncher launcher = new AppLauncher(shell, services,
                station.map(name -> "station:" + name).orElse(user));
        launchers.add(launcher);

        // Das Menue "Programme": vorn Nutzer und Rechner, dann die Programme
        // nach Gruppen, am Ende die uebrigen Menues.
        var programs = new Menu("Programme").icon("apps").testId("os-programs");
        String shownUser = station.map(name -> "Station "
                + kernel().registry().getString("stations/" + name + "/title", name))
                .orElse(user.isEmpty() ? "Nicht angemeldet" : user);
        // Der Kopf ist nur Anzeige, nicht anklickbar.
        var head = (Consumer<Menu>) m -> m
                .with(MenuItem.of(shownUser, e -> { }).icon(station.isPresent() ? "tv" : "person")
                        .key("angemeldet").enabled(false).testId("os-menu-user"))
                .with(MenuItem.of(kernel().nodeName(), e -> { })
                        .icon("computer").key("Rechner").enabled(false).testId("os-menu-node"))
                .separator();
        // Jedes Programm als Befehl.
        for (var app : launcher.apps()) {
            String id = app.id(); // je Programm eine frische Bindung
            shell.commands().register("app." + id, app.title()).icon(app.icon())
                    .onInvoke(screen -> launcher.launch(id));
        }
        // Der Schluss des Menues wird erst weiter unten gesetzt.
        @SuppressWarnings("unchecked")
        Consumer<Menu>[] tail = new Consumer[]{m -> { }};
        // Aendern sich die Programme, wird das Menue neu gefuellt; nach dem Ende
        // der Sitzung wird abbestellt.
        var unsubscribeApps = new Runnable[1];
        // The array lets the callback unsubscribe itself at the first app change after the
        // session closed; otherwise the sweep of orphaned launchers unsubscribes it.
        unsubscribeApps[0] = kernel().onAppsChanged(() -> {
            if (session.isClosed()) {
                unsubscribeApps[0].run();
            } else {
                session.access(() -> fillPrograms(programs, launcher, head, tail[0]));
            }
        });
        appWatches.put(unsubscribeApps[0], session);

        // Fenster-Befehle.
        Command tile = shell.commands().register("wm.tile", "Nebeneinander anordnen")
                .icon("▦").key("Ctrl+Alt+T").onInvoke(screen -> tile(launcher, screen));
        Command cascade = shell.commands().register("wm.cascade", "Überlappend anordnen")
                .icon("❐").onInvoke(screen -> cascade(launcher));
        Command minimiseAll = shell.commands().register("wm.minimise", "Alle minimieren")
                .icon("▁").key("Ctrl+Alt+D")
                .onInvoke(screen -> launcher.windows().forEach(window -> window.minimised(true)));
        Command restoreAll = shell.commands().register("wm.restore", "Alle wiederherstellen")
                .icon("▔").key("Ctrl+Alt+U")
                .onInvoke(screen -> launcher.windows().forEach(window -> window.minimised(false)));
        // Neuer Desktop; der Bildschirm wechselt sofort hinueber.
        Command newDesktop = shell.commands().register("wm.newDesktop", "Neuer virtueller Desktop")
                .icon("➕").onInvoke(screen -> {
                    // The name counts the desktops that exist now, for example "Desktop 3" when
                    // there are two.
                    Desktop next = shell.newDesktop("Desktop " + (session.desktops().size() + 1));
                    screen.showDesktop(next);
                });

        // Stations-Befehle.
        Command nextStation = shell.commands().register("st.next", "Nächste Station")
                .icon("⏭").key("Ctrl+Alt+PageDown")
                .onInvoke(screen -> jump(screen, 1));
        Command previousStation = shell.commands().register("st.previous", "Vorherige Station")
                .icon("⏮").key("Ctrl+Alt+PageUp")
                .onInvoke(screen -> jump(screen, -1));
        Command ownSession = shell.commands().register("st.home", "Eigene Sitzung")
                .icon("🏠").key("Ctrl+Alt+Home")
                .onInvoke(screen -> jumpTo(screen, null));
        Command manageStations = shell.commands().register("st.manage", "Stationen verwalten…")
                .icon("📺").onInvoke(screen -> launcher.launch("stations"));

        // Sitzungs-Befehle.
        Command reloadScreen = shell.commands().register("os.reloadScreen", "Bildschirm neu laden")
                .icon("🔄").key("Ctrl+Alt+R")
                .onInvoke(Screen::reload);
        Command logout = shell.commands().register("os.logout", "Abmelden")
                .icon("🚪").key("Ctrl+Alt+L")
                .onInvoke(screen -> {
                    // Der Abmelde-Uebergang am zuletzt angehaengten Theme.
                    desktop.root().children().stream().filter(ThemeView.class::isInstance)
                            .map(ThemeView.class::cast).reduce((a, b) -> b)
                            .ifPresent(theme -> theme.cue("logout"));
                    // The last ThemeView is the one added by build for the signed-in user; the
                    // earlier one was attached before login.
                    logout(session, launcher);
                });

        Command about = shell.commands().register("os.about", "Über Synapse")
                .icon("ℹ").onInvoke(screen -> shell.open(aboutDialog()));

        Menu system = new Menu("Sitzung").icon("⏻").testId("os-system")
                .items(reloadScreen).separator().items(logout);
        // Neustart nur mit Berechtigung.
        if (Admins.may(kernel().registry(), user, "system/restart")) {
            Command restart = shell.commands().register("os.restart", "Synapse neu starten")
                    .icon("🔁").onInvoke(screen -> shell.open(restartDialog()));
            system.items(restart);
        }
        // Nur am Monitor des Rechners: Explorer (unter Windows) und Beenden.
        if (machine) {
            if (OsServices.isWindows()) {
                Command explorer = shell.commands().register(
                                "os.explorer", "Windows-Explorer starten")
                        .icon("🪟").onInvoke(screen -> startExplorer(shell));
                system.items(explorer);
            }
            Command quit = shell.commands().register("os.quit", "Synapse beenden")
                    .icon("⏻").onInvoke(screen -> shell.open(quitDialog()));
            system.items(quit);
        }

        Menu windowsMenu = new Menu("Fenster").icon("▦").testId("os-menu-windows")
                .items(tile, cascade, minimiseAll, restoreAll)
                .separator().items(newDesktop);
        Menu stationsMenu = new Menu("Stationen").icon("📺").testId("os-menu-stations")
                .items(nextStation, previousStation, ownSession)
                .separator().items(manageStations);

        tail[0] = m -> m
                .separator()
                .submenu(windowsMenu)
                .submenu(stationsMenu)
                .submenu(system)
                .items(about);

        // The first fill, once the tail exists; later fills come only from app changes.
        fillPrograms(programs, launcher, head, tail[0]);

        shell.taskbar().tray(new MenuBar().menu(programs).testId("os-menubar"));
        // Die Suche; Administratoren finden darin mehr.
        boolean admin = Admins.isAdmin(kernel().registry(), user);
        SearchView[] search = new SearchView[1];
        // The array lets the copy callback reach the view that is still being built.
        search[0] = new SearchView(DesktopSearch.of(kernel(), launcher, admin,
                        text -> search[0].copy(text)), session, kernel().workers())
                .testId("os-search");
        shell.taskbar().tray(search[0]);
        shell.commands().register("os.search", "Suchen")
                .icon("search").key("Ctrl+Space").onInvoke(screen -> search[0].open());
        // Die Hilfe: ohne Hilfe-Programm der Info-Dialog, sonst die Hilfe zum
        // genannten Programm, wenn es das gibt.
        Consumer<String> help = app -> {
            // Without a help app, the about dialog stands in. A null, blank or unknown app id
            // opens help without a topic.
            if (launcher.app("help").isEmpty()) {
                shell.open(aboutDialog());
                return;
            }
            launcher.launch("help", app == null || app.isBlank()
                    || launcher.app(app).isEmpty() ? null : "app:" + app);
        };
        search[0].onHelp(help);
        shell.commands().register("os.help", "Hilfe").icon("help").key("F1")
                .onInvoke(screen -> help.accept(""));

        // Die Benachrichtigungen.
        NoticesView notices = new NoticesView(Notifications.of(kernel()),
                launcher.user(), session, (appId, argument) -> {
                    // Nur vorhandene Programme werden gestartet.
                    if (launcher.app(appId).isPresent()) {
                        // A blank argument is passed on as null.
                        launcher.launch(appId, argument.isBlank() ? null : argument);
                    }
                },
                (level, text) -> shell.notify(levelOf(level), text).timeout(6000))
                .testId("os-notices");
        shell.taskbar().tray(notices);
        shell.taskbar().tray(new FullscreenButton().testId("os-fullscreen"));
        shell.commands().register("os.notices", "Benachrichtigungen")
                .icon("notifications").key("Ctrl+Alt+B").onInvoke(screen -> notices.toggle());

        // Der Verlauf der Zwischenablage.
        ClipboardView clipboardView = new ClipboardView(Clipboard.of(kernel()),
                launcher.user(), session).testId("os-clipboard");
        // The clipboard view lives on the desktop root, not in the taskbar.
        desktop.root().add(clipboardView);
        shell.commands().register("os.clipboard", "Zwischenablage-Verlauf")
                .icon("paste").key("Ctrl+Alt+V").onInvoke(screen -> clipboardView.toggle());

        // Das Theme folgt dem angemeldeten Nutzer; am Standard-Desktop mit
        // Anmelde-Uebergang und aufgefrischtem Client-Cookie.
        ThemeView theme = ThemeView.follow(kernel(), desktop, () -> user);
        desktop.root().add(theme);
        // Only the default desktop plays the login cue and refreshes the client cookie; further
        // desktops of the same session do not.
        if (desktop == session.defaultDesktop()) {
            theme.cue("login");
            theme.refreshClientCookie();
        }

        shell.taskbar().showClock(true);
        // Nummerierte Desktop-Tabs, nur bei mehr als einem Desktop.
        shell.desktopTabs().numbered(true).hideWhenSingle(true);

        // Der Hintergrund, eingestellt je Station oder Nutzer.
        var view = new DesktopView(shell, services, launcher,
                new DesktopSettings(kernel().registry(),
                        station.map(name -> "station:" + name).orElse(user)));
        views.add(view);
        shell.dock(DockEdge.CENTER, new Panel().chrome(false).testId("os-surface")
                .content(view.surface()));
        // Uebertragungen und Netzwerk in der Taskleiste.
        shell.taskbar().tray(view.transferSymbol());
        shell.taskbar().tray(new NetworkSymbol(kernel(), () -> launcher.launch("network"))
                .follow(shell.desktop().session(), services.scheduler()).button());

        // An einer Station steht ihr Name in der Taskleiste.
        station.ifPresent(name -> shell.taskbar().tray(
                new Label(kernel().registry().getString("stations/" + name + "/title", name))
                        .icon("tv").variant("muted").testId("os-station")));

        // Der Name des physischen Monitors, falls dieser Desktop einem zugeordnet ist.
        monitorName(desktop).ifPresent(name -> shell.taskbar().tray(
                new Label(name).icon("monitor").variant("muted")));

        // Restoring the layout comes before the station apps and the welcome page, so those open
        // on top of the restored windows.
        shell.restoreLayout();

        // Die Programme einer Station starten am Standard-Desktop.
        station.flatMap(name -> stations().station(name)).ifPresent(s -> {
            // Station apps start once per session, at the default desktop; ids the launcher does
            // not know are skipped.
            if (desktop != session.defaultDesktop()) return;
            for (String id : s.apps()) launcher.app(id).ifPresent(launcher::launch);
        });

        // Die Willkommensseite, nach dem Wiederherstellen der Anordnung; nur am
        // Standard-Desktop ohne Station.
        if (station.isEmpty() && desktop == session.defaultDesktop()
                && WelcomeApp.due(kernel().registry(), user) && launcher.app("welcome").isPresent()
                && !kernel().registry().getBoolean("system/welcome/off", false)) {
            launcher.launch("welcome");
        }

        // Wer die Einstellungen verwalten darf, wird nach dem Startmodus gefragt,
        // solange die Frage offen ist.
        if (station.isEmpty() && desktop == session.defaultDesktop()
                && Admins.may(kernel().registry(), user, "settings/manage")
                && kernel().extension(StartMode.class)
                        .map(StartMode::shouldAsk).orElse(false)) {
            // The settings question is asked only at the default desktop without a station, and
            // only while StartMode exists and says to ask.
            launcher.launch("settings", "start");
        }
    }

    /** Die Stufe einer Meldung; Unbekanntes gilt als {@code INFO}. */
    private static Notification.Level levelOf(String level) {
        // The level must not be null, because a switch on a null string throws; any other unknown
        // value becomes INFO.
        return switch (level) {
            case "success" -> Notification.Level.SUCCESS;
            case "warning" -> Notification.Level.WARNING;
            case "error" -> Notification.Level.ERROR;
            default -> Notification.Level.INFO;
        };
    }

    /** Fuellt das Menue "Programme" neu: Kopf, Gruppen, ungruppierte Programme, Schluss. */
    private static void fillPrograms(Menu programs, AppLauncher launcher,
                                     Consumer<Menu> head, Consumer<Menu> tail) {
        // The menu is rebuilt from scratch on every call, so repeated fills never duplicate
        // entries.
        programs.removeAll();
        head.accept(programs);

        // Groups keep the order in which their first allowed app appears. Apps that are not
        // allowed are left out, and a group with no allowed app never appears.
        var groups = new LinkedHashMap<String, Menu>();
        var ungrouped = new ArrayList<MenuItem>();
        for (var app : launcher.apps()) {
            String id = app.id();
            if (!launcher.allowed(id)) continue;
            var item = MenuItem.of(app.title(), e -> launcher.launch(id))
                    .icon(app.icon()).testId("os-app-" + id);
            String group = groupOf(id);
            if (group == null) ungrouped.add(item);
            else groups.computeIfAbsent(group, title -> groupMenu(title).testId("os-programs-" + (groups.size() + 1)))
                    .with(item);
        }

        groups.values().forEach(programs::submenu);
        // Die Gruppen zuerst, die ungruppierten Programme abgeteilt darunter.
        if (!groups.isEmpty() && !ungrouped.isEmpty()) programs.separator();
        ungrouped.forEach(programs::with);
        tail.accept(programs);
    }

    /** Ein Gruppenmenue aus {@code "📁 Dateien und Medien"}: ein vorangestelltes
     *  Symbol wird zum Icon, der Rest zum Namen. */
    private static Menu groupMenu(String title) {
        int space = title.indexOf(' ');
        // "📁 Dateien und Medien" gives icon "📁" and name "Dateien und Medien". A title that starts
        // with a letter or digit, or has no space after its first character, stays whole.
        // codePointAt reads an emoji made of two chars as one code point.
        if (space > 0 && !Character.isLetterOrDigit(title.codePointAt(0))) {
            return new Menu(title.substring(space + 1).strip()).icon(title.substring(0, space));
        }
        return new Menu(title);
    }

    /** Der Titel der Gruppe eines Programms (ohne Symbol) oder {@code null},
     *  wenn es keiner Gruppe angehoert. */
    static String groupTitle(String appId) {
        String group = groupOf(appId);
        if (group == null) return null;
        int space = group.indexOf(' ');
        // The same split as groupMenu, so search and menu show the same group name.
        return space > 0 && !Character.isLetterOrDigit(group.codePointAt(0))
                ? group.substring(space + 1).strip() : group;
    }

    /** Die Gruppen der bekannten Programme; andere bleiben ungruppiert. */
    private static final Map<String, String> GROUPS = new LinkedHashMap<>();
    static {
        for (String id : List.of("files", "editor", "player", "images", "paint", "trash"))
            GROUPS.put(id, "📁 Dateien und Medien");
        for (String id : List.of("browser", "viewer", "network", "stations", "dhcp"))
            GROUPS.put(id, "🌐 Internet und Netzwerk");
        for (String id : List.of("terminal", "taskmanager", "transfers",
                "settings", "desktop", "display", "account", "sysinfo", "welcome"))
            GROUPS.put(id, "⚙ Systemprogramme");
        for (String id : List.of("users", "journal", "registry", "public-desktop", "updates", "store"))
            GROUPS.put(id, "🔐 Verwaltung");
        GROUPS.put("blockfall", "🎮 Spiele");
        GROUPS.put("gamenet", "🎮 Spiele");
    }

    /** Die Gruppe eines Programms; eigene Programme beginnen mit {@code user.}. */
    private static String groupOf(String appId) {
        // The "user." prefix wins over the table, so such an id is always under own programs.
        return appId.startsWith("user.") ? "🧩 Eigene Programme" : GROUPS.get(appId);
    }

    private String username(Session session) {
        var id = session.attributes().get("jsd.auth.user.id");
        // Gives "" when no id is set, when the id is not a string, or when no user has that id.
        return id instanceof String s
                ? services.users().findById(s).map(User::username).orElse("") : "";
    }

    /**
     * Der Name des physischen Monitors, dem dieser Desktop zugeordnet ist,
     * oder {@code empty}.
     */
    private Optional<String> monitorName(Desktop desktop) {
        // Gives empty when the desktop has no owning monitor, or when that monitor is no longer in
        // the list.
        return services.displays().ownerOf(desktop).flatMap(owner ->
                services.displays().monitors().stream()
                        .filter(monitor -> monitor.id().equals(owner))
                        .map(MonitorInfo::name)
                        .findFirst());
    }

    /**
     * Ordnet alle angehaengten Fenster in einem Raster an; minimierte werden
     * dabei wiederhergestellt, maximierte verkleinert.
     */
    static void tile(AppLauncher launcher, Screen screen) {
        var windows = new ArrayList<Window>();
        for (var window : launcher.windows()) {
            // Detached windows are neither moved nor restored; windows are restored before the
            // layout so their sizes count.
            if (window.isAttached()) {
                window.minimised(false);
                windows.add(window);
            }
        }
        // Without this guard the layout would run with zero windows.
        if (windows.isEmpty()) return;

        // The screen counts as at least 640 by 480. The taskbar is taken off the height, so the
        // smallest area is 640 by 440.
        int width = Math.max(640, screen.width());
        int height = Math.max(480, screen.height()) - MENU_HEIGHT - TASKBAR_HEIGHT;
        int[][] boxes = tileLayout(width, height,
                windows.stream().mapToInt(Window::minWidth).toArray(),
                windows.stream().mapToInt(Window::minHeight).toArray());

        for (int i = 0; i < windows.size(); i++) {
            var window = windows.get(i);
            window.maximised(false);
            window.position(boxes[i][0], MENU_HEIGHT + boxes[i][1]);
            // The layout adds 4 to every minimum and 4 is taken off here, so a window that fits is
            // never smaller than its minimum and keeps a 4-pixel gap.
            window.size(boxes[i][2] - 4, boxes[i][3] - 4);
        }
    }

    /**
     * Das Raster fuer das Nebeneinander: jede Zelle haelt die Mindestgroesse
     * ihres Fensters ein, soweit moeglich.
     */
    static int[][] tileLayout(int width, int height, int[] minWidths, int[] minHeights) {
        int count = minWidths.length;
        // For 5 windows the square is 3 columns, and the candidates are tried in the order 3, 2,
        // 4, 1, 5.
        int square = (int) Math.ceil(Math.sqrt(count));
        // Vom Quadrat aus abwechselnd weniger und mehr Spalten versuchen, bis
        // alle Mindestgroessen passen.
        var candidates = new ArrayList<Integer>();
        candidates.add(square);
        // The loop runs up to count so that both 1 column and count columns are always among the
        // candidates.
        for (int step = 1; step <= count; step++) {
            if (square - step >= 1) candidates.add(square - step);
            if (square + step <= count) candidates.add(square + step);
        }
        for (int columns : candidates) {
            int[][] boxes = grid(width, height, columns, minWidths, minHeights, true);
            if (boxes != null) return boxes;
        }
        // Passt keine Anordnung, dann das Quadrat ueber den Schirm hinaus.
        return grid(width, height, square, minWidths, minHeights, false);
    }

    /**
     * Die Zellen fuer ein Raster mit fester Spaltenzahl. {@code null}, wenn
     * {@code mustFit} gilt und die Mindestgroessen nicht in den Schirm passen.
     */
    private static int[][] grid(int width, int height, int columns,
                                int[] minWidths, int[] minHeights, boolean mustFit) {
        int count = minWidths.length;
        // For example, 5 windows in 3 columns give 2 rows.
        int rows = (int) Math.ceil((double) count / columns);

        int[] rowMins = new int[rows];
        for (int i = 0; i < count; i++)
            rowMins[i / columns] = Math.max(rowMins[i / columns], minHeights[i] + 4);
        int[] rowHeights = share(height, rowMins);
        if (rowHeights == null) {
            if (mustFit) return null;
            rowHeights = rowMins;
        }

        var boxes = new int[count][];
        int y = 0;
        for (int row = 0; row < rows; row++) {
            int first = row * columns;
            int last = Math.min(count, first + columns);
            // Jede Reihe teilt ihre Breite fuer sich auf.
            int[] mins = new int[last - first];
            for (int i = first; i < last; i++) mins[i - first] = minWidths[i] + 4;
            // A short row gets the share of the width its cells would have in a full row, so the
            // columns line up. With width 1200, 3 columns and 2 windows in the last row, that row
            // gets 800. If that is too narrow, the full width is tried.
            int[] widths = share(width * (last - first) / columns, mins);
            if (widths == null) widths = share(width, mins);
            if (widths == null) {
                if (mustFit) return null;
                widths = mins;
            }
            int x = 0;
            for (int i = first; i < last; i++) {
                boxes[i] = new int[]{x, y, widths[i - first], rowHeights[row]};
                x += widths[i - first];
            }
            y += rowHeights[row];
        }
        return boxes;
    }

    /**
     * Teilt {@code total} gleichmaessig auf, ohne unter die Minima zu fallen.
     * {@code null}, wenn schon die Summe der Minima nicht hineinpasst.
     */
    static int[] share(int total, int[] minimums) {
        // The sum is a long so that many large minimums cannot overflow before the comparison.
        long sum = 0;
        for (int minimum : minimums) sum += minimum;
        // An empty array gives an empty result; the only null comes from minimums that do not fit.
        if (sum > total) return null;

        int[] parts = new int[minimums.length];
        var fixed = new boolean[minimums.length];
        int left = total;
        int open = minimums.length;
        // Wer mehr braucht als den gleichen Anteil, bekommt sein Minimum fest;
        // das wiederholt sich, bis sich nichts mehr aendert.
        boolean changed = true;
        // One even share is used for a whole pass, so several parts can be fixed in one pass. The
        // loop stops after a pass that fixes nothing. The sum check above keeps left at least as
        // large as the minimums still open, so it never goes negative.
        while (changed && open > 0) {
            changed = false;
            int even = left / open;
            for (int i = 0; i < minimums.length; i++) {
                if (!fixed[i] && minimums[i] > even) {
                    fixed[i] = true;
                    parts[i] = minimums[i];
                    left -= minimums[i];
                    open--;
                    changed = true;
                }
            }
        }
        // Example: total 300 with minimums 50, 200 and 30. The first pass uses an even share of
        // 100 and fixes 200. The next pass uses an even share of 50 and fixes nothing. The result
        // is 50, 200 and 50. Integer division can leave up to open-1 pixels unused.
        int even = open > 0 ? left / open : 0;
        for (int i = 0; i < minimums.length; i++) if (!fixed[i]) parts[i] = even;
        return parts;
    }

    /** Die Hoehe der Menueleiste oben. */
    private static final int MENU_HEIGHT = 0;
    /** Die Hoehe der Taskleiste unten. */
    private static final int TASKBAR_HEIGHT = 40;
    /** Luft je Fenster, damit sich die Rahmen nicht beruehren. */
    private static final int GAP = 4;

    /** Ordnet alle Fenster ueberlappend wie einen Stapel Karten an. */
    static void cascade(AppLauncher launcher) {
        int step = 0;
        for (var window : launcher.windows()) {
            // Detached windows are skipped and do not advance the offset.
            if (!window.isAttached()) continue;
            window.maximised(false);
            window.minimised(false);
            window.position(40 + step * 30, 20 + step * 30);
            // The offsets run from (40,20) to (370,350) and then start again at the top.
            step = (step + 1) % 12;   // nicht unbegrenzt nach unten rutschen lassen
        }
    }

    /** Springt zur benachbarten Station in der angegebenen Richtung. */
    private void jump(Screen screen, int direction) {
        String current = stations().stationOf(screen.session()).orElse(null);
        jumpTo(screen, stations().neighbour(current, direction));
    }

    /** Schaltet {@code screen} auf eine Station oder mit {@code null} auf die
     *  eigene Sitzung. */
    private void jumpTo(Screen screen, String target) {
        jumpTo(services, screen, target);
    }

    /**
     * Schaltet {@code screen} auf das Ziel: eine Station, oder {@code null}
     * fuer die eigene Sitzung. Ist ein Viewer verbunden und betrifft es
     * Monitore, werden diese umgeschaltet; sonst leitet der Bildschirm selbst um.
     */
    public static void jumpTo(OsServices services, Screen screen, String target) {
        var stations = services.kernel().require(StationManager.class);
        DisplayManager displays = services.displays();
        var session = screen.session();
        String current = stations.stationOf(session).orElse(null);

        var monitors = new ArrayList<String>();
        // Monitors are switched only while a viewer is connected; in every other case the screen
        // redirects itself.
        if (displays.isViewerConnected()) {
            if (displays.isMachineSession(session)) {
                if (stations.jumpAllScreens()) {
                    displays.monitors().forEach(monitor -> monitors.add(monitor.id()));
                } else {
                    // Ohne Zuordnung der erste Monitor.
                    displays.ownerOf(screen.desktop()).ifPresent(monitors::add);
                    // With no owning monitor, the first monitor is used; with no monitors at all,
                    // the screen redirects instead.
                    if (monitors.isEmpty() && !displays.monitors().isEmpty()) {
                        monitors.add(displays.monitors().get(0).id());
                    }
                }
            } else if (current != null && isLocal(screen)) {
                // Nur ein lokaler Bildschirm an einer Station schaltet die Monitore.
                monitors.addAll(stations.jumpAllScreens()
                        ? displays.monitors().stream().map(MonitorInfo::id).toList()
                        : displays.monitorsShowing(current));
            }
        }
        if (!monitors.isEmpty()) {
            // A null target sets the monitors back to their own session; anything else shows that
            // station.
            var setting = target == null ? MonitorSetting.OWN
                    : new MonitorSetting(DisplayMode.STATION, target);
            for (String monitorId : monitors) displays.apply(monitorId, setting);
            return;
        }
        // A null target leads back to "/", which is the screen's own session.
        screen.redirect(target == null ? "/" : stations.viewUrl(target, stations.viewMode()));
    }

    /** Kommt die Anfrage des Bildschirms vom eigenen Rechner? */
    private static boolean isLocal(Screen screen) {
        try {
            return InetAddress.getByName(
                    screen.remoteAddress().replaceAll("^\\[|]$|:\\d+$", "")).isLoopbackAddress();
        } catch (Exception e) {
            return false;
        }
    }

    private void logout(Session session, AppLauncher launcher) {
        Auth.forget(services.users(), session);
        // Alle Programmstarter dieser Sitzung schliessen.
        for (var stale : launchers) {
            // Every launcher of this session is closed, including those on other desktops; the
            // copy-on-write list allows removing during the loop.
            if (stale.shell().desktop().session() == session) {
                launchers.remove(stale);
                stale.closeAll();
            }
        }
        launcher.closeAll();
        // At the machine's monitor the session is not reloaded. The display manager logs out, and
        // the old session is closed three seconds later.
        if (services.displays().isMachineSession(session)) {
            // Am Monitor des Rechners: abmelden und die alte Sitzung spaeter schliessen.
            services.displays().logout().ifPresent(old ->
                    services.scheduler().schedule((Runnable) old::close, 3, TimeUnit.SECONDS));
            return;
        }
        // An einer Station nur den Nutzer von der Sitzung nehmen.
        if (stations().stationOf(session).isPresent()) {
            // At a station only the user id is removed; the screens are still reloaded and the
            // session closed below.
            session.attributes().remove("jsd.auth.user.id");
        }
        // Die Bildschirme neu laden, dann die Sitzung schliessen.
        for (var screen : session.screens()) screen.reload();
        // Closing waits a second so the reloads can go out first.
        services.scheduler().schedule((Runnable) session::close, 1, TimeUnit.SECONDS);
    }

    /** Startet den Windows-Explorer. */
    private void startExplorer(Shell shell) {
        try {
            new ProcessBuilder("explorer.exe").start();
            shell.info("Windows-Explorer wird gestartet.");
        } catch (IOException e) {
            log.warn("Could not start explorer", e);
            shell.error("Explorer konnte nicht gestartet werden: " + e.getMessage());
        }
    }

    private Dialog quitDialog() {
        var dialog = new Dialog("Synapse beenden?").size(440, 0).testId("os-quit-dialog");
        var cancel = new Button("Abbrechen").testId("os-quit-cancel");
        cancel.onClick(e -> dialog.close());
        var quit = new Button("Beenden").variant("danger").testId("os-quit-confirm");
        // onClickOnce keeps a double click from running shutdown twice; the dialog closes first.
        quit.onClickOnce(e -> {
            dialog.close();
            services.shutdown().run();
        });
        dialog.onClose(e -> dialog.close());
        return dialog
                .content(new Label("Alle Prozesse und Bildschirme werden beendet. "
                        + "Läuft Synapse als Shell, startet danach der Windows-Explorer."))
                .actions(cancel, quit);
    }

    private Dialog restartDialog() {
        var dialog = new Dialog("Synapse neu starten?").size(460, 0)
                .testId("os-restart-dialog");
        var cancel = new Button("Abbrechen").testId("os-restart-cancel");
        cancel.onClick(e -> dialog.close());
        var restart = new Button("Neu starten").variant("danger")
                .testId("os-restart-confirm");
        restart.onClickOnce(e -> {
            dialog.close();
            log.info("Restart requested from the desktop");
            // The restart is recorded in the journal, if there is one, before services.restart
            // runs.
            kernel().extension(Journal.class).ifPresent(journal ->
                    journal.audit("system", "", "Synapse neu gestartet (vom Desktop)"));
            services.restart().run();
        });
        dialog.onClose(e -> dialog.close());
        return dialog
                .content(new Label("Nur das Server-Programm startet neu, nicht der Rechner. "
                        + "Alle Sitzungen enden, laufende Programme und Dienste werden beendet "
                        + "und alle müssen sich danach neu anmelden. "
                        + "Die Bildschirme verbinden sich von selbst wieder."))
                .actions(cancel, restart);
    }

    private Dialog aboutDialog() {
        var dialog = new Dialog("Über Synapse").testId("os-about-dialog");
        dialog.onClose(e -> dialog.close());
        var close = new Button("Schließen").variant("primary");
        close.onClick(e -> dialog.close());
        var build = BuildInfo.current();
        return dialog.content(Box.vertical(
                        new Label("Synapse 0.2.0").variant("heading"),
                        new Label("Ein Betriebssystem im Browser, gebaut auf der JSD-Bibliothek."),
                        new Label("Commit " + build.shortCommit()
                                + (build.dirty() ? " (lokal geändert)" : ""))
                                .icon("code").testId("os-about-commit"),
                        new Label("Gebaut am " + build.shownTime())
                                .icon("schedule").testId("os-about-built"),
                        new Label("Knoten " + kernel().nodeName() + " · "
                                + kernel().processes().list().size() + " Prozesse").variant("muted"),
                        new Label("Notausgang im Viewer: Strg + Alt + Umschalt + Q").variant("muted"),
                        new Label("Bibliotheken im Browser").variant("strong"),
                        aboutLibraries())
                .gap(6))
                .actions(close);
    }

    /** Die Bibliotheken, die Synapse im Browser verwendet, mit Version, Lizenz und Zweck. */
    private static Box aboutLibraries() {
        var list = Box.vertical().gap(0).testId("os-about-libs");
        // Libraries from ALL are listed before those from BUILT_IN.
        for (var group : List.of(ClientLibraries.ALL, ClientLibraries.BUILT_IN)) {
            for (var library : group) {
                list.add(new Label(library.name() + " " + library.version()
                        + " · " + library.license() + " – " + library.purpose()).variant("muted"));
            }
        }
        return list;
    }

    private Kernel kernel() {
        return services.kernel();
    }

    private StationManager stations() {
        return kernel().require(StationManager.class);
    }
}
