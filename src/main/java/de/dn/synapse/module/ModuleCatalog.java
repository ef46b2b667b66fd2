package de.dn.synapse.module;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** Catalog of the built-in modules and of modules registered at runtime. */
public final class ModuleCatalog {

    /** A module: id and title, the entry class that starts it, and every source
     *  file it consists of (paths from the platform root). Apps are modules too,
     *  each with its own entry class and project. */
    public record Spec(String id, String title, String entry,
                       List<String> files, boolean optional) {
        public Spec(String id, String title, String entry, List<String> files) {
            this(id, title, entry, files, false);
        }
        /** Project name inside the platform workspace ("app.users" -> "os-app-users"). */
        public String project() {
            // Every dot becomes a hyphen, so "app.public-desktop" gives "os-app-public-desktop".
            // Ids such as "a.b" and "a-b" map to the same name, and byProject then returns
            // whichever comes first in MODULES.
            return "os-" + id.replace('.', '-');
        }
        /** Whether this module is an app rather than a subsystem. */
        public boolean isApp() {
            return id.startsWith("app.");
        }
    }

    private static final String APPS = "de/dn/synapse/server/apps/";

    private ModuleCatalog() {
    }

    // An app module: its entry class and its single source file live in the apps package.
    private static void app(List<Spec> out, String id, String title, String cls) {
        // For cls "UsersApp" the entry is "de.dn.synapse.server.apps.UsersApp" and the only file
        // is "de/dn/synapse/server/apps/UsersApp.java".
        out.add(new Spec("app." + id, title, pkg(APPS) + cls,
                List.of(APPS + cls + ".java")));
    }

    private static String pkg(String path) {
        // The trailing slash of a directory path becomes a trailing dot, so a class name can be
        // appended directly.
        return path.replace('/', '.');
    }

    /** The built-in modules: apps first, then subsystems. */
    public static final List<Spec> MODULES = List.copyOf(new ArrayList<>(List.<Spec> of() ) {{
        // --- apps ---
        app(this, "terminal", "Terminal", "TerminalApp");
        app(this, "taskmanager", "Prozesse", "TaskManagerApp");
        app(this, "ide", "Entwicklung", "IdeApp");
        app(this, "registry", "Registry", "RegistryApp");
        app(this, "network", "Netzwerk (Programm)", "NetworkApp");
        app(this, "stations", "Stationen", "StationsApp");
        app(this, "browser", "Webbrowser", "BrowserApp");
        // The viewer spans four source files, so it is built here rather than through app(), which
        // allows only one.
        add(new Spec("app.viewer", "Viewer (SSH, VNC, Remote-Desktop)",
                pkg(APPS) + "ViewerApp",
                List.of(APPS + "ViewerApp.java", APPS + "SshApp.java",
                        APPS + "VncApp.java", APPS + "RdpApp.java")));
        app(this, "users", "Benutzer", "UsersApp");
        app(this, "account", "Mein Konto", "AccountApp");
        app(this, "journal", "Ereignisanzeige", "JournalApp");
        app(this, "settings", "Einstellungen", "SettingsApp");
        app(this, "files", "Dateien", "FilesApp");
        app(this, "editor", "Editor", "EditorApp");
        app(this, "player", "Medien", "MediaPlayerApp");
        app(this, "images", "Bilder", "ImageViewerApp");
        app(this, "paint", "Zeichnen", "PaintApp");
        app(this, "trash", "Papierkorb", "TrashApp");
        app(this, "transfers", "Übertragungen", "TransfersApp");
        app(this, "desktop", "Desktop-Einstellungen", "DesktopSettingsApp");
        app(this, "public-desktop", "Öffentlicher Desktop", "PublicSettingsApp");
        app(this, "sysinfo", "Systeminfo", "SystemInfoApp");
        app(this, "updates", "Updates", "UpdatesApp");
        app(this, "store", "Store-Server", "StoreApp");
        app(this, "blockfall", "Blockfall", "BlockfallApp");
        app(this, "gamenet", "Game-Net", "GameNetApp");
        app(this, "display", "Bildschirme", "DisplaySettingsApp");
        app(this, "help", "Hilfe", "HelpApp");
        app(this, "welcome", "Willkommen", "WelcomeApp");
        // --- subsystems ---
        add(new Spec("network", "Netzwerkstack (Netzwerkkarten, Synapse-Net)",
                "de.dn.synapse.net.NetworkModule",
                List.of("de/dn/synapse/net/NetworkModule.java", "de/dn/synapse/net/Network.java",
                        "de/dn/synapse/net/NetworkService.java",
                        "de/dn/synapse/net/syn/SynNode.java", "de/dn/synapse/net/syn/SynLink.java",
                        "de/dn/synapse/net/syn/SynCrypto.java")));
        add(new Spec("dns", "DNS (Namen im Synapse-Net, Autorität)", "de.dn.synapse.net.dns.DnsModule",
                List.of("de/dn/synapse/net/dns/DnsModule.java", "de/dn/synapse/net/dns/Dns.java",
                        "de/dn/synapse/net/dns/DnsService.java", "de/dn/synapse/net/dns/DnsAuthorityService.java",
                        "de/dn/synapse/net/dns/DnsStore.java")));
        // This module ships an app source file from the apps package, but its id has no "app."
        // prefix, so isApp() is false.
        add(new Spec("dhcp", "DHCP-Server (Dienst und Programm)", "de.dn.synapse.net.dhcp.DhcpModule",
                List.of("de/dn/synapse/net/dhcp/DhcpModule.java", "de/dn/synapse/net/dhcp/DhcpService.java",
                        "de/dn/synapse/net/dhcp/DhcpEngine.java", "de/dn/synapse/net/dhcp/DhcpPacket.java",
                        "de/dn/synapse/server/apps/DhcpApp.java")));
    }});

    // Modules registered at runtime, keyed by id.
    private static final Map<String, Spec> PACKAGES = new ConcurrentHashMap<>();

    static void register(Spec spec) {
        // A second registration under the same id replaces the first. A runtime id equal to a
        // built-in one appears twice in all(), but find still returns the built-in.
        PACKAGES.put(spec.id(), spec);
    }

    static void unregister(String id) {
        // Removing an id that was never registered does nothing.
        PACKAGES.remove(id);
    }

    /** Whether the id belongs to one of the built-in modules. */
    public static boolean builtIn(String id) {
        // Runtime registrations are not counted, even when they share an id with a built-in
        // module.
        return MODULES.stream().anyMatch(spec -> spec.id().equals(id));
    }

    public static List<Spec> all() {
        // The result is a new mutable list on each call. Built-ins keep their declaration order,
        // and runtime modules follow, sorted by id.
        var all = new ArrayList<>(MODULES);
        PACKAGES.values().stream().sorted(Comparator.comparing(Spec::id))
                .forEach(all::add);
        return all;
    }

    /**
     * Built-ins are searched first, so MODULES order decides which spec wins when ids repeat.
     */
    public static Optional<Spec> find(String id) {
        return MODULES.stream().filter(m -> m.id().equals(id)).findFirst()
                .or(() -> Optional.ofNullable(PACKAGES.get(id)));
    }

    /** Maps a project name back to its built-in module spec, e.g. "os-app-users" ->
     *  the "app.users" module. Empty for projects that are not built-in modules. */
    public static Optional<Spec> byProject(String project) {
        // Only built-in modules are searched; runtime registrations never match.
        return MODULES.stream().filter(m -> m.project().equals(project)).findFirst();
    }

    /** Whether a given source file belongs to a built-in module. */
    public static boolean isModuleFile(String path) {
        // The path must match a listed entry exactly, including files such as DhcpApp.java that
        // belong to a subsystem.
        return MODULES.stream().anyMatch(m -> m.files().contains(path));
    }
}
