/*
 * Builds a stepwise welcome window from a list of page suppliers. A shared index picks which page
 * is rebuilt into the step box on each render. The back, next and skip buttons move that index or
 * end the tour. Finishing, skipping or closing writes a per-user done flag to the registry, and
 * due() reads that flag to decide whether the tour is still owed. The look and taskbar pages write
 * theme and desktop settings as their controls change, while the files, admin and final pages only
 * launch other apps by id.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.Slider;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.desktop.DesktopSettings;
import de.dn.synapse.theme.Themes;
import de.dn.synapse.ui.Forms;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * Once-per-user introduction to the desktop – step by step, always with a way out. Skipping, finishing
 * or closing the window marks it as seen.
 *
 * <p>The look settings are applied live on the spot – the theme list, glass slider and sound checkbox
 * really switch the look. Other programs (Files, Users, Settings, Help) are introduced briefly and
 * only get a button that launches them.
 */
public final class WelcomeApp implements OsApp {

    @Override
    public String id() {
        return "welcome";
    }

    @Override
    public String title() {
        return "Willkommen";
    }

    @Override
    public String icon() {
        return "rocket";
    }

    /**
     * Whether the intro is still due for this user.
     */
    public static boolean due(Registry registry, String user) {
        // A null or blank user is never due. Any other user stays due until the flag is stored as
        // true, and a missing flag reads as false.
        return user != null && !user.isBlank() && !registry.getBoolean(key(user), false);
    }

    private static String key(String user) {
        // Every character other than a letter, digit, dot, underscore, colon or hyphen becomes an
        // underscore, so a user "a b/c" maps to users/a_b_c/welcome/done and the name cannot add
        // extra path segments to the key.
        return "users/" + user.replaceAll("[^A-Za-z0-9._:-]", "_") + "/welcome/done";
    }

    @Override
    public Window open(AppContext context) {
        Registry registry = context.kernel().registry();
        String user = context.user();
        boolean admin = Admins.isAdmin(registry, user);
        Themes themes = Themes.of(context.kernel());
        DesktopSettings settings = new DesktopSettings(registry, user);

        // The list holds suppliers rather than boxes, so a page is built fresh each time it is
        // shown and its controls reread the current settings. The system page is only added for
        // admins, so an admin walks through six steps and anyone else through five.
        List<Supplier<Box>> steps = new ArrayList<>();
        steps.add(() -> hello(user));
        steps.add(() -> look(themes, user));
        steps.add(() -> taskbar(context, settings));
        steps.add(() -> files(context));
        if (admin) {
            steps.add(() -> system(context));
        }
        steps.add(() -> done(context));

        Window window = new Window(title()).icon(icon()).position(260, 70).size(620, 560).testId("welcome-window");
        Box step = Box.vertical().gap(12).testId("welcome-step");
        Box dots = Box.horizontal().gap(6).align("center").testId("welcome-dots");
        Button back = Button.of("arrow-back", "Zurück").variant("text").testId("welcome-back");
        Button next = Button.of("arrow-forward", "Weiter").variant("primary").testId("welcome-next");
        Button skip = new Button("Überspringen").variant("text").testId("welcome-skip");

        // A one-element array holds the current step index because the lambdas below cannot
        // reassign a local variable. back and next keep it within 0 to steps.size() - 1.
        int[] at = {0};

        // Replaces the step content with the current page and draws one dot per step, highlighting
        // the dot at the index. On the last step the next button becomes the check-marked finish
        // button and skip is disabled, while back stays enabled.
        Runnable render = () -> {
            step.removeAll();
            step.add(steps.get(at[0]).get());
            dots.removeAll();
            for (int i = 0; i < steps.size(); i++) {
                dots.add(new Label("•").variant(i == at[0] ? "heading" : "muted"));
            }
            back.enabled(at[0] > 0);
            boolean last = at[0] == steps.size() - 1;
            next.text(last ? "Los geht’s" : "Weiter").icon(last ? "check" : "arrow-forward");
            skip.enabled(!last);
        };
        // Stores the flag before closing. The close handler below stores the same value again, so
        // the order of the two writes does not change the result.
        Runnable finish = () -> {
            registry.put(key(user), true);
            window.closeWindow();
        };

        back.onClick(event -> {
            // The guard keeps the index from going below zero.
            if (at[0] > 0) {
                at[0]--;
                render.run();
            }
        });
        next.onClick(event -> {
            // On the last index next finishes instead of advancing, so the index never runs past
            // the end of the list.
            if (at[0] == steps.size() - 1) {
                finish.run();
            } else {
                at[0]++;
                render.run();
            }
        });
        skip.onClick(event -> finish.run());
        // Closing the window directly also marks the tour as seen, so it is not offered again even
        // if the user never reached the end.
        window.onClose(event -> registry.put(key(user), true));

        // The first render must run before the content is returned, otherwise the step box, the
        // dots and the button labels would start out empty or in their default state.
        render.run();

        return window.content(Box.vertical(
                step,
                dots,
                Box.horizontal(skip, back, next).gap(8).align("center").justify("end").testId("welcome-actions")
        ).gap(12).testId("welcome-layout"));
    }

    /**
     * One overview line with an icon.
     */
    private static Label tip(String icon, String text) {
        return new Label(text).icon(icon);
    }

    private static Box hello(String user) {
        // Users whose name starts with "station:" are greeted without a name; any other user gets
        // ", " plus the name appended.
        return Box.vertical(
                new Label("Willkommen bei Synapse" + (user.startsWith("station:") ? "" : ", " + user) + "!").variant("heading"),
                new Label("Dein Desktop im Browser – auf jedem Gerät im Haus gleich. "
                        + "Drei Dinge, die du gleich brauchen wirst:").variant("muted"),
                tip("search", "Strg+Leertaste sucht alles: Programme, Einstellungen, Dateien, Befehle – und rechnet."),
                tip("apps", "„Programme“ unten links ist das Startmenü, mit Fenstern, Stationen und Abmelden."),
                tip("star", "Rechtsklick auf ein Fenster in der Taskleiste heftet sein Programm dort an."),
                tip("help", "F1 öffnet die Hilfe zum Programm, das gerade vorne ist.")
        ).gap(10);
    }

    private static Box look(Themes themes, String user) {
        // Only themes that are not hidden are offered, and the user's currently selected theme is
        // preselected.
        Select design = Forms.select("Design", themes.selected(user), "welcome-theme",
                themes.list().stream().filter(info -> !info.hidden())
                        .map(info -> new Select.Entry(info.id(), info.name())).toArray(Select.Entry[]::new));
        Slider glass = new Slider("Glaseffekt der Fenster", 0, 100, themes.glass(user))
                .unit(" %").testId("welcome-glass");
        design.onChange(event -> {
            themes.select(user, event.value());
            // After a theme switch, the slider moves to the new theme's glass value only when
            // ownGlass returns null. When it returns a value, the slider keeps its position.
            if (themes.ownGlass(user) == null) {
                glass.value(themes.glass(user));
            }
        });
        // Both input events during a drag and the final change event store the glass value, so the
        // look updates while dragging. Slider.valueOf also receives the slider's current value as
        // its second argument.
        glass.onInput(event -> themes.glass(user, Slider.valueOf(event, glass.value())));
        glass.onChange(event -> themes.glass(user, Slider.valueOf(event, glass.value())));
        Checkbox sounds = Forms.checkbox("Systemklänge abspielen", themes.sounds(user), "welcome-sounds");
        sounds.onChange(event -> themes.sounds(user, event.checked()));

        return Box.vertical(
                new Label("Wie soll es aussehen?").variant("heading"),
                new Label("Alles wirkt sofort – probier ruhig. Mehr (Hintergrund, Uhr, eigene "
                        + "Designs) unter Programme → Systemprogramme → Desktop.").variant("muted"),
                design, glass, sounds
        ).gap(12);
    }

    private static Box taskbar(AppContext context, DesktopSettings settings) {
        Select labels = Forms.select("Fenster in der Taskleiste",
                settings.taskbarLabels() ? "labels" : "icons", "welcome-taskbar-labels",
                new Select.Entry("labels", "Symbol und Name"),
                new Select.Entry("icons", "Nur Symbole"));
        // Any selected value other than "labels" switches the taskbar to icons only.
        labels.onChange(event -> settings.taskbarLabels(event.value().equals("labels")));

        Box pins = Box.vertical().gap(2).testId("welcome-pins");
        // The pinned list is read once when the page is built, so each checkbox starts from the
        // state at that moment.
        List<String> pinned = settings.pinned();
        // Creates one checkbox for every launcher app except this one. Toggling a box pins or
        // unpins that app at once through settings.pin.
        for (OsApp app : context.launcher().apps()) {
            if (app.id().equals("welcome")) {
                continue; // the intro itself is not offered for pinning
            }
            Checkbox box = Forms.checkbox(app.title(), pinned.contains(app.id()), "welcome-pin-" + app.id());
            box.onChange(event -> settings.pin(app.id(), event.checked()));
            pins.add(box);
        }

        return Box.vertical(
                new Label("Deine Taskleiste").variant("heading"),
                new Label("Angeheftete Programme bleiben unten stehen und starten mit einem Klick.").variant("muted"),
                labels,
                new Label("Angeheftet:"),
                pins
        ).gap(10);
    }

    private static Box files(AppContext context) {
        Button open = Button.of("folder-open", "Dateien öffnen").variant("tonal").testId("welcome-files");
        open.onClick(event -> context.launcher().launch("files"));
        Button drives = Button.of("link", "Laufwerk verbinden …").variant("text").testId("welcome-drives");
        // Launches the same files app but passes "/" as an extra argument, unlike the plain open
        // button above.
        drives.onClick(event -> context.launcher().launch("files", "/"));

        return Box.vertical(
                new Label("Deine Dateien").variant("heading"),
                tip("home", "Dein Laufwerk ist /home; der Desktop zeigt /home/Desktop."),
                tip("upload", "Dateien von deinem Gerät ziehst du einfach auf ein Dateien-Fenster – auch ganze Ordner."),
                tip("storage", "Weitere Laufwerke: Ordner auf dem Rechner, NAS (SMB, NFS), FTP, WebDAV, S3 …"),
                tip("open-in-new", "„Öffnen mit …“ merkt sich auf Wunsch das Programm pro Dateiendung."),
                Box.horizontal(open, drives).gap(8).align("center")
        ).gap(10);
    }

    private static Box system(AppContext context) {
        Button users = Button.of("group", "Benutzer verwalten").variant("tonal").testId("welcome-users");
        // These buttons only start the users and settings apps by id. This page itself changes no
        // settings.
        users.onClick(event -> context.launcher().launch("users"));
        Button settings = Button.of("settings", "Einstellungen").variant("text").testId("welcome-settings");
        settings.onClick(event -> context.launcher().launch("settings"));

        return Box.vertical(
                new Label("Als Administrator").variant("heading"),
                tip("group", "Lege für alle im Haus eigene Benutzer an – jeder bekommt seinen eigenen Desktop."),
                tip("settings", "Anmeldung, Rechnername, KI-Anbieter und das Laufwerk A: unter „Einstellungen“."),
                tip("notifications", "Ausgefallene Dienste und Fragen des KI-Agenten meldet die Glocke unten rechts."),
                Box.horizontal(users, settings).gap(8).align("center")
        ).gap(10);
    }

    private static Box done(AppContext context) {
        Button help = Button.of("help", "Hilfe öffnen").variant("tonal").testId("welcome-help");
        // The final page's only action launches the help app; leaving the tour is handled by the
        // next button, which reads "Los geht’s" on this step.
        help.onClick(event -> context.launcher().launch("help"));

        return Box.vertical(
                new Label("Fertig!").variant("heading"),
                new Label("Die wichtigsten Tastenkürzel:").variant("muted"),
                tip("search", "Strg+Leertaste – suchen und rechnen"),
                tip("grid-view", "Strg+Alt+← / → – Fenster an die linke / rechte Hälfte"),
                tip("paste", "Strg+Alt+V – Zwischenablage-Verlauf"),
                tip("notifications", "Strg+Alt+B – Benachrichtigungen"),
                tip("help", "F1 – Hilfe"),
                Box.horizontal(help).gap(8)
        ).gap(10);
    }
}
