/*
 * Builds the per-session desktop search by registering a series of result providers with a
 * `Search`. Each provider is a lambda wrapped by `provider`. On each query it scores its
 * candidates with `query.score` and reports hits through `found`. Each hit carries an id prefix, a
 * score offset and an action that runs when the result is tapped. The offsets rank groups against
 * each other: recent files +15, windows +10, programs +5, settings and commands unchanged, help
 * −5, registry halved, and the calculator a fixed 200. The file provider walks the VFS
 * breadth-first under both a time limit and an entry limit.
 */
package de.dn.synapse.server;

import de.dn.jsd.shell.Command;
import de.dn.jsd.shell.Window;
import de.dn.synapse.help.HelpTopics;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.search.Calculator;
import de.dn.synapse.search.RecentFiles;
import de.dn.synapse.search.Search;
import de.dn.synapse.server.apps.AppLauncher;
import de.dn.synapse.server.apps.OsApp;
import de.dn.synapse.shell.CommandShell;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.VfsEntry;
import de.dn.synapse.web.MediaFiles;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * Die Desktopsuche je angemeldeter Sitzung: ein {@link Search}, bestückt mit den Quellen
 * offene Fenster, Programme, Einstellungen, Befehle, zuletzt geöffnete Dateien, Dateien,
 * die Registry (für Admins), die Hilfe und ein Rechner. Die Quellen lesen bei jeder
 * Abfrage frisch.
 */
public final class DesktopSearch
{
    /**
     * Zeitgrenze der Dateisuche je Abfrage; zusätzlich begrenzt die Zahl der angesehenen
     * Einträge. Gefunden wird nur, was innerhalb beider Grenzen liegt.
     */
    private static final long FILE_BUDGET_MILLIS = 250;

    /**
     * This counts every directory entry looked at, matching or not, across all folders of one
     * query.
     */
    private static final int FILE_BUDGET_ENTRIES = 6_000;

    /** Ein gesuchter Schalter: Titel, Besitzerprogramm und die Wörter, auf die er antwortet. */
    record Setting(String title, String app, String... keywords)
    {
    }

    /** Die festen Einstellungen, die die Suche kennt. */
    static final List<Setting> SETTINGS = List.of(
            new Setting("Design", "desktop",
                    "theme", "aussehen", "farben", "hell", "dunkel", "schrift"),
            new Setting("Glaseffekt der Fenster", "desktop",
                    "transparenz", "glas", "milchglas", "durchsichtig"),
            new Setting("Hintergrundbild", "desktop",
                    "hintergrund", "wallpaper", "foto", "farbverlauf"),
            new Setting("Systemklänge", "desktop",
                    "ton", "töne", "sound", "klang", "lautstärke"),
            new Setting("Uhr in der Taskleiste", "desktop",
                    "uhrzeit", "datum", "sekunden"),
            new Setting("Symbolraster des Desktops", "desktop",
                    "symbole", "icons", "raster"),
            new Setting("Fokus neuer Fenster", "desktop",
                    "fenster", "fokus", "tastatur"),
            new Setting("Bildschirme und Anzeige", "display",
                    "monitor", "auflösung", "skalierung", "zoom"),
            new Setting("Anmeldung", "settings",
                    "login", "automatisch anmelden", "passwort"),
            new Setting("Start am Rechner (Vollbild, Browser, Hintergrund)", "settings",
                    "start", "startmode", "vollbild", "kiosk", "autostart", "browser",
                    "dienst", "hintergrund", "installation"),
            new Setting("KI-Anbieter und Schlüssel", "settings",
                    "ki", "ai", "claude", "openai", "modell", "api"),
            new Setting("Rechnername und Adresse", "settings",
                    "system", "name", "adresse", "port", "bind"),
            new Setting("Laufwerk A: des Rechners", "settings",
                    "winfsp", "explorer", "host"),
            new Setting("Benutzer und Rechte", "users",
                    "konto", "konten", "administrator", "passwort ändern"),
            new Setting("Öffentlicher Desktop", "public-desktop",
                    "website", "kontaktformular", "portfolio", "besucher"),
            new Setting("Netzwerk", "network",
                    "knoten", "peer", "verbindung", "ip"),
            new Setting("DHCP-Server", "dhcp",
                    "adressen", "lease", "ip-vergabe"),
            new Setting("Stationen", "stations",
                    "bildschirme im haus", "tablet", "küche"),
            new Setting("Registry", "registry",
                    "schlüssel", "werte", "konfiguration"),
            new Setting("Systeminformationen", "sysinfo",
                    "cpu", "prozessor", "arbeitsspeicher", "ram", "java", "auslastung", "profiling",
                    "gpu", "grafikkarte", "netzwerk", "datenträger", "festplatte", "prozesse", "leistung"),
            new Setting("Updates und Version", "updates",
                    "update", "aktualisieren", "version", "neue version", "leerlauf"),
            new Setting("Store-Server (Updates verteilen)", "store",
                    "store", "spiegel", "mirror", "download", "verteilen"));

    private DesktopSearch()
    {
    }

    /**
     * Baut die Suche für eine Sitzung. Gelesen wird bei jeder Abfrage neu.
     */
    public static Search of(Kernel kernel, AppLauncher launcher, boolean admin, Consumer<String> copy)
    {
        // Providers are registered in this order, and the registry provider is included only for
        // admins. The launcher, kernel and copy callback are captured by the lambdas and used
        // again on every query.
        Search search = new Search();
        launcher.user();
        search.add(windows(launcher));
        search.add(programs(launcher));
        search.add(settings(launcher));
        search.add(commands(launcher));
        search.add(recent(kernel, launcher));
        search.add(files(kernel, launcher));
        // Die Registry durchsuchen nur Administratoren.
        if (admin)
        {
            search.add(registry(kernel, launcher));
        }
        search.add(help(kernel, launcher));
        search.add(calculator(copy));
        return search;
    }

    /** Offene Fenster: Antippen holt das Fenster nach vorn. */
    static Search.Provider windows(AppLauncher launcher)
    {
        // A blank query yields no windows. A window's id comes from its identity hash, so it stays
        // the same only as long as the same `Window` object exists.
        return provider("Offene Fenster", (query, found) ->
        {
            if (query.isBlank())
            {
                return;
            }
            for (Window window : launcher.windows())
            {
                int score = query.score(window.title());
                if (score > 0)
                {
                    found.accept(new Search.Result("win:" + System.identityHashCode(window), window.title(),
                            window.isMinimised() ? "Fenster \u00b7 minimiert" : "Fenster", window.icon(), "",
                            score + 10, screen ->
                            {
                                // The window is un-minimised before `toFront`, so a minimised
                                // window actually becomes visible.
                                window.minimised(false);
                                window.toFront();
                            }));
                }
            }
        });
    }

    /** Der Programmkatalog – Gruppe, Titel und Kennung sind auffindbar. */
    static Search.Provider programs(AppLauncher launcher)
    {
        return provider("Programme", (query, found) ->
        {
            for (OsApp app : launcher.apps())
            {
                String group = OsDesktop.groupTitle(app.id());
                // The group title is optional; null is scored as an empty string so that `score`
                // still gets three texts. The subtitle drops the group in that case.
                int score = query.score(app.title(), app.id(), group == null ? "" : group);
                if (score > 0)
                {
                    found.accept(new Search.Result("app:" + app.id(), app.title(),
                            group == null ? "Programm" : "Programm \u00b7 " + group,
                            app.icon(), "", score + 5, screen -> launcher.launch(app.id())));
                }
            }
        });
    }

    /** Die festen Einstellungen – Antippen startet das zuständige Programm. */
    static Search.Provider settings(AppLauncher launcher)
    {
        // A setting is offered only if its owning program exists for this launcher. Settings whose
        // app is unavailable are silently left out.
        return provider("Einstellungen", (query, found) ->
        {
            if (query.isBlank())
            {
                return;
            }
            for (Setting setting : SETTINGS)
            {
                launcher.app(setting.app()).ifPresent(app ->
                {
                    // The title is placed first, followed by all keywords, in one array for
                    // `score`. "Design" with its six keywords gives an array of seven texts.
                    String[] texts = new String[setting.keywords().length + 1];
                    texts[0] = setting.title();
                    System.arraycopy(setting.keywords(), 0, texts, 1, setting.keywords().length);
                    int score = query.score(texts);
                    if (score > 0)
                    {
                        found.accept(new Search.Result("set:" + setting.title(), setting.title(),
                                "Einstellung in \u201e" + app.title() + "\u201c", "settings", "",
                                score, screen -> launcher.launch(app.id())));
                    }
                });
            }
        });
    }

    /** Der Befehlskatalog der Shell – Antippen führt den Befehl aus. */
    static Search.Provider commands(AppLauncher launcher)
    {
        return provider("Befehle", (query, found) ->
        {
            if (query.isBlank())
            {
                return;
            }
            // Commands whose id starts with "app.", disabled commands and commands without a label
            // are skipped, so each program appears only once, through the program provider.
            for (Command command : launcher.shell().commands().commands())
            {
                // Die Programmstarter tauchen als Programme auf, nicht noch einmal als Befehle.
                if (command.commandId().startsWith("app.") || !command.isEnabled() || command.label().isBlank())
                {
                    continue;
                }
                int score = query.score(command.label());
                if (score > 0)
                {
                    // A non-blank key shortcut is appended to the subtitle, for example "Befehl ·
                    // " followed by the key.
                    String key = command.key();
                    found.accept(new Search.Result("cmd:" + command.commandId(), command.label(),
                            key == null || key.isBlank() ? "Befehl" : "Befehl \u00b7 " + key,
                            "play", "", score, screen -> launcher.shell().commands()
                            .invoke(command.commandId(), screen)));
                }
            }
        });
    }

    /** Die zuletzt geöffneten Dateien – bei leerer Abfrage höchstens sechs, sonst höchstens 25. */
    static Search.Provider recent(Kernel kernel, AppLauncher launcher)
    {
        return provider("Zuletzt geöffnet", (query, found) ->
        {
            // The recent list is read fresh from the registry on every query, for the session's
            // user.
            List<String> paths = new RecentFiles(kernel.registry(), launcher.user()).list();
            int shown = 0;
            for (String path : paths)
            {
                int score = query.score(Vfs.name(path), path);
                // `shown` increases only for matching paths, and the post-increment compares the
                // old value. With a blank query, the seventh match arrives with `shown` at 6 and
                // is rejected, so at most six are reported; otherwise at most 25.
                if (score > 0 && shown++ < (query.isBlank() ? 6 : 25))
                {
                    found.accept(fileResult("recent:", path, false, score + 15, launcher));
                }
            }
        });
    }

    /**
     * Durchsucht das Home des Benutzers und {@code /srv} Ordner für Ordner in der Breite,
     * bis Zeit- oder Eintragsgrenze erreicht ist. Zuletzt geöffnete Dateien werden hier
     * nicht noch einmal gemeldet.
     */
    static Search.Provider files(Kernel kernel, AppLauncher launcher)
    {
        return provider("Dateien", (query, found) ->
        {
            // Queries shorter than two characters skip the file walk entirely.
            if (query.text().length() < 2)
            {
                return;
            }
            // Listing goes through a VFS view for the session's user. A folder that cannot be
            // listed throws and is simply skipped.
            Vfs vfs = CommandShell.vfs(kernel).as(launcher.user());
            List<String> recent = new RecentFiles(kernel.registry(), launcher.user()).list();
            // The deadline is fixed once per query, 250 ms after the walk starts.
            long deadline = System.currentTimeMillis() + FILE_BUDGET_MILLIS;
            // `poll` takes from the front and `add` appends at the back, so folders are searched
            // breadth-first. The search starts with the user's home and then `/srv`.
            Deque<String> folders = new ArrayDeque<>(List.of(Vfs.home(launcher.user()), "/srv"));
            int seen = 0;
            // The limits are checked only between folders, so one large folder is processed in
            // full. Because of that, `seen` can exceed 6,000 and the walk can run past the
            // deadline.
            while (!folders.isEmpty() && seen < FILE_BUDGET_ENTRIES
                    && System.currentTimeMillis() < deadline)
            {
                String folder = folders.poll();
                List<VfsEntry> entries;
                try
                {
                    entries = vfs.list(folder);
                }
                catch (Exception forbidden)
                {
                    continue;
                }
                for (VfsEntry entry : entries)
                {
                    seen++;
                    String path = Vfs.child(folder, entry.name());
                    // Versteckte Ordner werden nicht durchsucht.
                    if (entry.directory() && !entry.name().startsWith("."))
                    {
                        folders.add(path);
                    }
                    int score = query.score(entry.name());
                    // Files already on the recent list are left out here, because the recent
                    // provider reports them with a higher score.
                    if (score > 0 && !recent.contains(path))
                    {
                        found.accept(fileResult("file:", path, entry.directory(), score, launcher));
                    }
                }
            }
        });
    }

    private static Search.Result fileResult(String prefix, String path, boolean directory,
                                            int score, AppLauncher launcher)
    {
        String name = Vfs.name(path);
        // The title is the entry's name and the subtitle is its parent folder. The id prefix keeps
        // recent and file hits apart.
        return new Search.Result(prefix + path, name, Vfs.parent(path),
                directory ? "folder" : iconOf(name), "", score, screen ->
        {
            // Tapping a folder opens it in the "files" program; tapping a file hands it to
            // `openFile`.
            if (directory)
            {
                launcher.launch("files", path);
            }
            else
            {
                launcher.openFile(path);
            }
        });
    }

    /** Das Symbol einer Datei nach ihrer Medienart. */
    public static String iconOf(String name)
    {
        // Any media kind other than image, audio or video, including an unknown one, gets the
        // generic "article" icon.
        return switch (MediaFiles.kind(name))
        {
            case "image" -> "image";
            case "audio" -> "music";
            case "video" -> "movie";
            default -> "article";
        };
    }

    /**
     * Sucht in den Registry-Schlüsseln, erst ab drei Zeichen Abfrage und nur, wenn das
     * Programm Registry verfügbar ist.
     */
    static Search.Provider registry(Kernel kernel, AppLauncher launcher)
    {
        return provider("Registry", (query, found) ->
        {
            // This needs at least three characters and the registry program to be available for
            // this launcher.
            if (query.text().length() < 3 || launcher.app("registry").isEmpty())
            {
                return;
            }
            for (String path : kernel.registry().tree("").keySet())
            {
                // Niemals Geheimnisse in die Suche spiegeln.
                if (path.contains("secret") || path.contains("password") || path.contains("key"))
                {
                    continue;
                }
                int score = query.score(Vfs.name(path), path);
                // Only strong matches of at least 45 are reported, and their score is halved. A
                // score of 80 is reported as 40, which ranks below most other hits.
                if (score >= 45)
                {
                    found.accept(new Search.Result("reg:" + path, path, "Registry-Schlüssel",
                            "archive", "", score / 2, screen -> launcher.launch("registry", path)));
                }
            }
        });
    }

    /** Die Themen der Hilfe. */
    static Search.Provider help(Kernel kernel, AppLauncher launcher)
    {
        return provider("Hilfe", (query, found) ->
        {
            if (query.isBlank() || launcher.app("help").isEmpty())
            {
                return;
            }
            for (HelpTopics.Topic topic : HelpTopics.general())
            {
                // The extra text "hilfe" lets the word "hilfe" match every topic. The −5 offset
                // ranks help below equal matches from other groups.
                int score = query.score(topic.title(), topic.keywords(), "hilfe");
                if (score > 0)
                {
                    found.accept(new Search.Result("help:" + topic.id(), topic.title(), "Hilfe",
                            topic.icon(), "", score - 5,
                            screen -> launcher.launch("help", topic.id())));
                }
            }
        });
    }

    /**
     * Der eingebaute Rechner: rechnet die Abfrage aus, Antippen kopiert das Ergebnis.
     */
    static Search.Provider calculator(Consumer<String> copy)
    {
        // Every query is tried as an arithmetic expression, and nothing is reported unless
        // `evaluate` returns a value. The fixed score of 200 is far above the offsets of the other
        // providers, and tapping copies the formatted result, not the expression.
        return provider("Rechner", (query, found) ->
                Calculator.evaluate(query.text()).ifPresent(value ->
                {
                    String result = Calculator.format(value);
                    found.accept(new Search.Result("calc", "= " + result,
                            query.text() + " \u00b7 Klicken kopiert das Ergebnis",
                            "calculate", "", 200, screen -> copy.accept(result)));
                }));
    }

    /**
     * This adapts a group name and a lambda into a `Search.Provider`. `search` delegates straight
     * to the lambda on every call.
     */
    private static Search.Provider provider(String group,
                                            BiConsumer<Search.Query, Consumer<Search.Result>> body)
    {
        return new Search.Provider()
        {
            @Override
            public String group()
            {
                return group;
            }

            @Override
            public void search(Search.Query query, Consumer<Search.Result> found)
            {
                body.accept(query, found);
            }
        };
    }

}
