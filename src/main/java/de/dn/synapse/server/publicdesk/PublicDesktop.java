package de.dn.synapse.server.publicdesk;

import de.dn.jsd.api.auth.User;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.shell.DockEdge;
import de.dn.jsd.shell.Menu;
import de.dn.jsd.shell.MenuBar;
import de.dn.jsd.shell.MenuItem;
import de.dn.jsd.shell.Notification;
import de.dn.jsd.shell.Panel;
import de.dn.jsd.shell.Shell;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.synapse.notify.Notifications;
import de.dn.synapse.server.OsServices;
import de.dn.synapse.server.apps.AppLauncher;
import de.dn.synapse.server.apps.GameNetApp;
import de.dn.synapse.server.apps.OsApp;
import de.dn.synapse.server.desktop.DesktopSettings;
import de.dn.synapse.shell.CommandShell;
import de.dn.synapse.ui.DesktopSurface;
import de.dn.synapse.ui.NoticesView;
import de.dn.synapse.web.WebProxyService;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.BiConsumer;

/**
 * Builds the desktop shown to visitors who are not signed in: a locked surface with the public
 * app icons, a menu with the apps and the legal pages, notices and tray links.
 */
public final class PublicDesktop {
    private PublicDesktop() {
    }

    /**
     * Shape the desktop as a public desktop and return its {@link AppLauncher}.
     *
     * @param desktop   the fresh desktop
     * @param services  platform services
     * @param inbox     where contact submissions land
     * @param onLogin   called with the signed-in user and the remember flag
     */
    public static AppLauncher build(Desktop desktop, OsServices services, ContactInbox inbox,
                                     BiConsumer<User, Boolean> onLogin) {
        PublicSite site = new PublicSite(services.kernel().registry(), CommandShell.vfs(services.kernel()));
        Shell shell = Shell.attach(desktop);
        AppLauncher launcher = new AppLauncher(shell, services, "Besucher");

        List<OsApp> apps = new ArrayList<>();
        apps.add(new PublicApps.About(site));
        apps.add(new PublicApps.Portfolio(site));
        apps.add(new PublicApps.Contact(inbox));
        site.website().ifPresent(url -> apps.add(new PublicApps.Website(url)));
        // Hidden with the registry key public/gamenet = false.
        if (services.kernel().registry().getBoolean("public/gamenet", true))
            apps.add(new GameNetApp(true));
        apps.add(new PublicApps.Login(services.users(), onLogin));

        // Menu: the apps plus the two legal pages.
        Menu start = new Menu(site.title()).icon("apps").testId("pub-menu");
        for (OsApp app : apps)
            start.with(MenuItem.of(app.title(), e -> launcher.launch(app)).icon(app.icon())
                    .testId("pub-app-" + app.id().substring("public.".length())));
        // Menu and tray links share these instances, so both open the same apps.
        List<OsApp> legal = List.of(PublicLegal.imprint(site), PublicLegal.privacy(site));
        start.separator();
        for (OsApp app : legal)
            start.with(MenuItem.of(app.title(), e -> launcher.launch(app)).icon(app.icon())
                    .testId("pub-app-" + app.id().substring("public.".length())));
        shell.taskbar().tray(new MenuBar().menu(start).testId("pub-menubar"));

        // Locked surface: icons only open apps.
        DesktopSurface surface = new DesktopSurface().testId("pub-desktop").locked(true);
        List<DesktopSurface.Icon> icons = new ArrayList<>();
        for (OsApp app : apps)
            icons.add(new DesktopSurface.Icon(app.id(), app.title(), app.icon(), "app", -1, -1));
        surface.icons(icons).grid(110, 110)
                .background(background(site.background()), WebProxyService.Endpoint.NONE, "", "cover");
        surface.listen(new DesktopSurface.Listener() {
            @Override
            public void open(String id) {
                // Opens the first app with a matching id. Unknown ids do nothing.
                apps.stream().filter(a -> a.id().equals(id)).findFirst().ifPresent(launcher::launch);
            }

            @Override public void moved(String id, int c, int r, int cols, int rows) {
                // The surface is locked; positions are not kept.
            }

            @Override public void action(String action, String id, int c, int r) {
                // Only the "open" action is handled, and every other action is ignored.
                if (action.equals("open"))
                    open(id);
            }
        });

        shell.dock(DockEdge.CENTER, new Panel().chrome(false).testId("os-surface").content(surface));
        shell.taskbar().showClock(true);

        // Notices: app links open the matching public app, toasts go to the shell.
        NoticesView notices = new NoticesView(Notifications.of(services.kernel()),
                GameNetApp.visitorNotices(desktop.session()), desktop.session(),
                (appId, arg) -> apps.stream().filter(a -> a.id().equals(appId)).findFirst()
                        .ifPresent(launcher::launch),
                (level, text) -> {
                    // Unknown levels show as INFO.
                    Notification.Level l = switch (level) {
                        case "error" -> Notification.Level.ERROR;
                        case "warning" -> Notification.Level.WARNING;
                        case "success" -> Notification.Level.SUCCESS;
                        default -> Notification.Level.INFO;
                    };
                    shell.notify(l, text).timeout(6000);
                }).testId("pub-notices");
        shell.taskbar().tray(notices);
        shell.desktopTabs().shown(false);

        // The site title in the tray.
        shell.taskbar().tray(new Label(site.title()).variant("muted").testId("pub-title"));
        // Imprint and privacy stay directly reachable from the tray next to the menu button.
        for (OsApp app : legal) {
            Button link = Button.of(app.icon(), app.title()).variant("text")
                    .testId("pub-" + app.id().substring("public.".length()));
            link.onClick(e -> launcher.launch(app));
            shell.taskbar().tray(link);
        }

        // About sits at index 0 because it is added first, so reordering the list changes the
        // window a visit opens on.
        launcher.launch(apps.get(0)); // the first visit opens on "Über mich"
        return launcher;
    }

    /**
     * The configured wallpaper for a public visit: a CSS gradient is used as-is,
     * a shipped sample image is inlined as a data URI.
     */
    static String background(String id) {
        // A gradient with empty css is skipped, so the search goes on.
        for (DesktopSettings.Gradient g : DesktopSettings.GRADIENTS)
            if (g.id().equals(id) && !g.css().isEmpty())
                return g.css();
        // A missing resource continues through the remaining samples and then falls back to the
        // first gradient. A read error goes straight to that fallback.
        for (DesktopSettings.Sample sample : DesktopSettings.SAMPLES)
            if (sample.id().equals(id)) {
                try (InputStream in = PublicDesktop.class.getResourceAsStream(
                        "/de/dn/synapse/wallpapers/" + id + ".jpg")) {
                    if (in != null)
                        return "url(\"data:image/jpeg;base64," + Base64.getEncoder().encodeToString(
                                in.readAllBytes()) + "\") center / cover no-repeat, #0b0d10";
                } catch (IOException ignored) {
                    // fall through to the default gradient
                    break;
                }
            }
        // Unknown ids get the first gradient.
        return DesktopSettings.GRADIENTS.get(0).css();
    }
}
