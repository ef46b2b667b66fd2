/*
 * Maps absolute slash-separated paths onto mounted drivers by the longest matching mount point,
 * and runs each file operation through rights checks and the ACCESS interceptors. All views made
 * by as() and forUser() share one Core, which holds the registered types, the copy-on-write mount
 * map, the change listeners and the hooks; each view carries only its requester and user. An
 * operation resolves its path to a Target, checks rights, opens a VfsAccess in begin(), and calls
 * the driver with that access set as current on the thread. The end is reported through
 * Core.finish, and for streams only when they are closed. ensureDefault() must run before any path
 * operation, because target() throws while no drive is mounted.
 */
package de.dn.synapse.vfs;

import de.dn.synapse.kernel.Hooks;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.launcher.InstallLayout;
import de.dn.synapse.remote.RemoteHosts;
import de.dn.synapse.security.Rights;
import de.dn.synapse.server.Admins;
import de.dn.synapse.vfs.drivers.LocalDriver;

import java.io.FilterInputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Der virtuelle Dateibaum von Synapse: absolute Pfade mit {@code /}, darunter Laufwerke (Mounts)
 * mit ihren Treibern.
 *
 * <pre>
 * /            das Wurzellaufwerk (Ordner {@code <home>/vfs}), darauf /home/&lt;benutzer&gt; und /srv
 * /system      Synapse selbst (nur Administratoren)
 * /dev         die Geräte
 * /tmp         Zwischenablage für Dateien, leer nach jedem Start
 * /projekte    der Arbeitsbereich der Projekte
 * </pre>
 *
 * <p>Eingehängte Speicher der Benutzer stehen in der Registry unter {@value #MOUNTS} und überlagern
 * den Ordner, in den sie eingehängt sind. Eine Sicht ({@link #as}, {@link #forUser}) teilt Laufwerke
 * und Einhängungen mit allen anderen, prüft aber die Rechte ihres Benutzers und nennt den Anstoßenden
 * in den Zugriffen, die am Einklinkpunkt {@link #ACCESS} vorbeikommen.</p>
 */
public final class Vfs implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(Vfs.class);

    /** Einklinkpunkt für jeden Zugriff auf die Laufwerke. */
    public static final Hooks.Point<VfsInterceptor> ACCESS = new Hooks.Point<>("vfs.access", VfsInterceptor.class,
            "Jeder Zugriff auf die Laufwerke: zählen, mitschneiden, stoppen");

    /** Registry-Ordner der eingehängten Speicher: {@code <name>/type}, {@code <name>/at}, {@code <name>/options/<key>}. */
    static final String MOUNTS = "system/vfs/mounts";
    /** Stand der Ordnerstruktur – ab 2 gibt es /home. */
    private static final String LAYOUT = "system/vfs/layout";
    private static final String SYSTEM = "system";

    /** Namen der eingebauten Laufwerke – für eigene Einhängungen gesperrt. */
    private static final List<String> BUILT_IN = List.of("/", "system", "dev", "tmp", "projekte");
    /** Ordner der Wurzel, die die neue Ordnerstruktur selbst anlegt. */
    private static final List<String> TREES = List.of("home", "srv", "system", "dev", "tmp", "projekte");
    /**
     * Allows 1 to 40 characters: a lowercase letter or digit first, then lowercase letters, digits
     * or hyphens, so "nas-1" matches while "-nas" and "NAS" do not.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9][a-z0-9-]{0,39}");
    /**
     * Upper bound for the long-to-int cast in readBytes, so a huge maxBytes still gives a valid
     * array length below Integer.MAX_VALUE.
     */
    private static final int MAX_ARRAY = Integer.MAX_VALUE - 16;

    /** Ein Laufwerk im Baum – {@code at} ist der Ordner, in dem es liegt; die Wurzel heißt {@code "/"}. */
    public record Mount(String name, String type, Map<String, String> options, String at) {
    }

    /** Ein Laufwerk samt Treiber, der erst beim ersten Zugriff gebaut wird, wenn er noch fehlt. */
    private final class Mounted {
        final Mount mount;
        /**
         * True for mounts made by users or read back from the registry; only these are found by
         * userMount and so can be unmounted or re-tuned.
         */
        final boolean user;
        /**
         * Null until first use for lazily mounted drives; guarded by this object's monitor.
         */
        private VfsDriver driver;

        Mounted(Mount mount, boolean user, VfsDriver driver) {
            this.mount = mount;
            this.user = user;
            this.driver = driver;
        }

        /**
         * Synchronized so that two threads hitting an unbuilt mount build only one driver; a
         * failing build throws and leaves driver null, so the next access tries again.
         */
        synchronized VfsDriver driver() throws IOException {
            if (driver == null) {
                driver = core.build(mount);
            }
            return driver;
        }

        /**
         * Only a built driver is closed; a runtime failure is logged, so Vfs.close() carries on
         * with the remaining mounts.
         */
        synchronized void close() {
            if (driver != null) {
                try {
                    driver.close();
                } catch (RuntimeException e) {
                    log.warn("Laufwerk {} ließ sich nicht sauber schließen", mount.name(), e);
                }
            }
        }
    }

    /** Was alle Sichten teilen. */
    private final class Core implements VfsType.Context {
        final Registry registry;
        final Path home;
        final Devices devices = new Devices();
        /**
         * Keyed by VfsType.id(), so register() replaces an entry with the same id; every access
         * locks on the map itself.
         */
        final Map<String, VfsType> types = new LinkedHashMap<>();
        /** Nach dem Einhängeort; ausgetauscht statt verändert, damit Leser ohne Sperre auskommen. */
        volatile Map<String, Mounted> mounts = Map.of();
        /**
         * Copy-on-write, so changed() can iterate while onChange() adds or removes listeners from
         * other threads.
         */
        final List<Runnable> listeners = new CopyOnWriteArrayList<>();
        /**
         * Null until hooks() is called; interceptors() then yields an empty list.
         */
        volatile Hooks hooks;

        Core(Registry registry, Path home) {
            this.registry = registry;
            this.home = home;
        }

        @Override
        public Path home() {
            return home;
        }

        @Override
        public boolean checkHostKey(String hostAndPort, String fingerprint) {
            // Delegates to a RemoteHosts constructed with "ssh" and port 22 over the shared
            // registry, and passes its messages to the log.
            return new RemoteHosts(registry, "ssh", 22).checkHostKey(hostAndPort, fingerprint, line -> log.info("SFTP: {}", line));
        }

        /**
         * Looks up the type under the types lock and creates the raw driver from the mount
         * options, with this Core as context. It wraps the driver in a CachingDriver when the
         * options enable caching. An unknown type id throws an IOException that names the mount
         * point.
         */
        VfsDriver build(Mount mount) throws IOException {
            VfsType type;
            synchronized (types) {
                type = types.get(mount.type());
            }
            if (type == null) {
                throw new IOException("Unbekannte Anbindung „" + mount.type() + "“ für " + mount.at());
            }
            VfsDriver driver = type.factory().create(mount.options(), this);
            CachingDriver.Settings settings = CachingDriver.Settings.from(mount.options());
            if (!settings.enabled()) {
                return driver;
            }
            // The cache lives in the folder from cacheFolder(), and its background fills are
            // reported to the interceptors as READ accesses of the requester "Cache", on behalf of
            // the system.
            return new CachingDriver(driver, cacheFolder(mount.name()), settings, System::currentTimeMillis,
                    new CachingDriver.Traffic() {
                        @Override
                        public VfsAccess begin(String path, long bytes) {
                            // child(mount.at(), path) turns the drive-relative path into a tree
                            // path, e.g. mount at "/srv/nas" and "docs/a.txt" give
                            // "/srv/nas/docs/a.txt"; total records the expected size.
                            VfsAccess access = new VfsAccess(VfsAccess.Operation.READ, child(mount.at(), path), "",
                                    mount.name(), "Cache", SYSTEM, "Zwischenspeicher füllen");
                            access.total(bytes);
                            for (VfsInterceptor each : interceptors()) {
                                try {
                                    each.begin(access);
                                } catch (IOException | RuntimeException ignored) {
                                    // a background fill cannot be stopped halfway by a hook
                                }
                            }
                            return access;
                        }

                        @Override
                        public void end(VfsAccess access, IOException error) {
                            finish(access, error);
                        }
                    });
        }

        Path cacheFolder(String name) {
            // For example, home "/opt/syn" and mount "nas" give "/opt/syn/cache/vfs/nas"; unmount
            // and cacheSettings delete this folder.
            return home.resolve("cache").resolve("vfs").resolve(name);
        }

        /**
         * Builds a new map and publishes an immutable copy, so readers iterating core.mounts never
         * see a half-updated map. A mount replaced at the same point is closed afterwards, e.g.
         * when cacheSettings swaps in a rebuilt driver; putting the same instance again closes
         * nothing.
         */
        synchronized void put(Mounted mounted) {
            Map<String, Mounted> next = new LinkedHashMap<>(mounts);
            Mounted old = next.put(mounted.mount.at(), mounted);
            mounts = Map.copyOf(next);
            if (old != null && old != mounted) {
                old.close();
            }
        }

        /**
         * Same copy-and-publish as put(); the removed entry is returned unclosed, so the caller
         * decides when to close it.
         */
        synchronized Mounted remove(String at) {
            Map<String, Mounted> next = new LinkedHashMap<>(mounts);
            Mounted old = next.remove(at);
            mounts = Map.copyOf(next);
            return old;
        }

        /**
         * Each listener runs in turn; a runtime failure is logged and the rest still run.
         */
        void changed() {
            for (Runnable listener : listeners) {
                try {
                    listener.run();
                } catch (RuntimeException e) {
                    log.warn("Laufwerks-Beobachter fehlgeschlagen", e);
                }
            }
        }

        List<VfsInterceptor> interceptors() {
            // Read once into a local, so a concurrent hooks() call cannot swap the Hooks between
            // the null check and the lookup.
            Hooks current = hooks;
            return current == null ? List.of() : current.interceptors(ACCESS);
        }

        /**
         * Interceptor runtime failures are only logged here, so every interceptor still sees the
         * end.
         */
        void finish(VfsAccess access, IOException failure) {
            for (VfsInterceptor each : interceptors()) {
                try {
                    each.end(access, failure);
                } catch (RuntimeException e) {
                    log.warn("Einklinker am Ende von {} fehlgeschlagen", access, e);
                }
            }
        }
    }

    private final Core core;
    /**
     * Name reported as the initiator in each VfsAccess of this view; "system" unless set by as().
     */
    private final String requester;
    /** {@code null}: das System selbst, ohne Rechteprüfung. */
    private final String user;

    /**
     * Creates the system view with requester "system" and no user, so no rights checks apply. Only
     * this constructor makes a new Core; every other view shares it.
     */
    public Vfs(Registry registry, Path home) {
        this.core = new Core(registry, home);
        this.requester = SYSTEM;
        this.user = null;
    }

    /**
     * Used by as(), forUser() and system() to make views over the same Core.
     */
    private Vfs(Core core, String requester, String user) {
        this.core = core;
        this.requester = requester;
        this.user = user;
    }

    // --- Aufbau ----------------------------------------------------------------------------

    /** Meldet eine Sorte Speicher an. */
    public void register(VfsType type) {
        synchronized (core.types) {
            core.types.put(type.id(), type);
        }
    }

    public List<VfsType> types() {
        synchronized (core.types) {
            // Snapshot taken under the lock, so callers may iterate while types are being
            // registered.
            return List.copyOf(core.types.values());
        }
    }

    public Optional<VfsType> type(String id) {
        synchronized (core.types) {
            return Optional.ofNullable(core.types.get(id));
        }
    }

    /** Legt die eingebauten Laufwerke an und hängt die gemerkten Speicher wieder ein. */
    public void ensureDefault() {
        try {
            Path folder = core.home.resolve("vfs");
            // The root driver is built directly, and mkdir on it bypasses rights checks and
            // interceptors, so the TREES folders exist before any view uses the tree.
            LocalDriver root = new LocalDriver(folder, false);
            core.put(new Mounted(new Mount("/", "local", Map.of("path", folder.toString()), "/"), false, root));
            for (String tree : TREES) {
                root.mkdir(tree);
            }
            // /tmp starts empty on every start.
            Path temp = core.home.resolve("tmp");
            InstallLayout.deleteTree(temp);
            core.put(new Mounted(new Mount("tmp", "local", Map.of("path", temp.toString()), "/tmp"), false,
                    new LocalDriver(temp, false)));
        } catch (IOException e) {
            // A missing root leaves the whole tree unusable, so the failure becomes an unchecked
            // exception for the caller of ensureDefault.
            throw new IllegalStateException("Das Wurzellaufwerk lässt sich nicht anlegen: " + e.getMessage(), e);
        }
        // The device driver learns the current user from the VfsAccess that running() sets on the
        // calling thread; outside an access it gets the empty string.
        core.put(new Mounted(new Mount("dev", "dev", Map.of(), "/dev"), false,
                new DeviceDriver(core.devices, () -> {
                    VfsAccess access = VfsAccess.current();
                    return access == null ? "" : access.user();
                })));
        // The system drive is mounted only if a type "system" was registered before this call; its
        // driver is built on first access.
        if (type(SYSTEM).isPresent()) {
            core.put(new Mounted(new Mount(SYSTEM, SYSTEM, Map.of(), "/system"), false, null));
        }
        // Each stored mount needs both at and type, and an entry for "/" is skipped so a stored
        // mount cannot replace the root drive. The stored mount point is normalized with resolve,
        // so "srv/nas" becomes "/srv/nas".
        for (String name : core.registry.folders(MOUNTS)) {
            String base = MOUNTS + "/" + name + "/";
            String at = core.registry.getString(base + "at", "");
            String type = core.registry.getString(base + "type", "");
            if (at.isEmpty() || type.isEmpty() || at.equals("/")) {
                continue;
            }
            // The driver is built on first use, so an unreachable server does not hold up the start.
            core.put(new Mounted(new Mount(name, type, storedOptions(name), resolve("/", at)), true, null));
        }
        // Listeners are told once, after all built-in and stored drives are in place.
        core.changed();
    }

    /** Meldet die Zugriffe künftig an die Einklinker dieser Hooks. */
    public void hooks(Hooks hooks) {
        // The point is declared first and only then published to core.hooks; accesses pick up its
        // interceptors from then on.
        hooks.declare(ACCESS);
        core.hooks = hooks;
    }

    /**
     * Zieht ältere Installationen in die Ordnerstruktur mit /home um: was lose in der Wurzel liegt,
     * kommt in das Home von {@code owner}. Läuft nur einmal; gibt zurück, was verschoben wurde.
     */
    public List<String> migrateLayout(String owner) throws IOException {
        List<String> lines = new ArrayList<>();
        // Layout version 2 or higher means the move already ran, so the empty list is returned.
        if (core.registry.getInt(LAYOUT, 0) >= 2) {
            return lines;
        }
        List<String> loose = new ArrayList<>();
        // Runs as the system view, so rights do not limit what is found or moved; entries named in
        // TREES and mount points stay in the root.
        for (VfsEntry entry : system().list("/")) {
            String path = child("/", entry.name());
            if (!TREES.contains(entry.name()) && !isMountPoint(path)) {
                loose.add(path);
            }
        }
        if (!loose.isEmpty()) {
            String home = ensureHome(owner);
            for (String path : loose) {
                // Trash.freeName gives the target path for name(path) inside the home, e.g. a
                // loose "/notes" with owner "admin" goes below "/home/admin".
                String target = Trash.freeName(system(), home, name(path));
                system().move(path, target);
                lines.add(path + " → " + target);
            }
        }
        // The version is stored only after every move succeeded. If one throws, the method ends
        // with that exception and the next call scans again over whatever is still loose.
        core.registry.put(LAYOUT, 2);
        return lines;
    }

    /** Hängt den Arbeitsbereich der Projekte unter /projekte ein, falls dort noch nichts liegt. */
    public void ensureProjectsDrive() {
        // An existing mount at /projekte, including one made earlier by this method, leaves
        // everything as it is.
        if (mountAt("/projekte").isPresent()) {
            return;
        }
        try {
            // The folder is created on the root drive, so the mount point also exists in the tree
            // below the mount.
            system().mkdirs("/projekte");
            Path workspace = core.home.resolve("workspace");
            core.put(new Mounted(new Mount("projekte", "local", Map.of("path", workspace.toString()), "/projekte"),
                    false, new LocalDriver(workspace, false)));
            core.changed();
        } catch (IOException e) {
            // A failure is only logged; the tree works on without /projekte.
            log.warn("Projekt-Laufwerk ließ sich nicht einhängen: {}", e.getMessage());
        }
    }

    /** Legt das Home von {@code user} an, wenn es fehlt, und gibt seinen Pfad zurück. */
    public String ensureHome(String user) {
        // Null, blank names, names with a slash or backslash, and names starting with a dot, such
        // as "..", are rejected, so a home is always a direct child of /home.
        String home = home(user);
        if (user == null || user.isBlank() || user.contains("/") || user.contains("\\") || user.startsWith(".")) {
            throw new IllegalArgumentException("Kein gültiger Benutzername: " + user);
        }
        try {
            // Goes through the system view; a creation failure is only logged and the path is
            // returned anyway.
            if (system().stat(home).isEmpty()) {
                system().mkdirs(home);
            }
        } catch (IOException e) {
            log.warn("Home {} ließ sich nicht anlegen: {}", home, e.getMessage());
        }
        return home;
    }

    public Devices devices() {
        return core.devices;
    }

    @Override
    public void close() {
        // Closes the drivers of every current mount; since views share the Core, closing any view
        // closes the drives for all of them.
        for (Mounted mounted : core.mounts.values()) {
            mounted.close();
        }
    }

    // --- Sichten ---------------------------------------------------------------------------

    /** Dieselben Laufwerke, die Zugriffe aber im Namen von {@code requester} (z. B. "Editor (PID 12)"). */
    public Vfs as(String requester) {
        // Keeps this view's user; a null or blank requester falls back to "system".
        return new Vfs(core, requester == null || requester.isBlank() ? SYSTEM : requester, user);
    }

    /** Dieselben Laufwerke mit den Rechten von {@code user}. */
    public Vfs forUser(String user) {
        // Keeps the requester; null, blank or "system" give the unchecked system view with user
        // null.
        return new Vfs(core, requester, user == null || user.isBlank() || user.equals(SYSTEM) ? null : user);
    }

    /** Für wen diese Sicht arbeitet – {@code "system"} für das System selbst. */
    public String user() {
        return user == null ? SYSTEM : user;
    }

    private Vfs system() {
        // Returns this when it already is the plain system view, otherwise a fresh view with
        // requester "system" and no user, for internal work that the caller's rights must not
        // limit.
        return user == null && requester.equals(SYSTEM) ? this : new Vfs(core, SYSTEM, null);
    }

    // --- Pfade -----------------------------------------------------------------------------

    public static String home(String user) {
        // For example, "guest" gives "/home/guest"; the name is not checked here, ensureHome does
        // that.
        return "/home/" + user;
    }

    public static String child(String dir, String name) {
        // Avoids a double slash at the root: child("/", "a") is "/a", child("/a", "b") is "/a/b".
        return dir.endsWith("/") ? dir + name : dir + "/" + name;
    }

    public static String parent(String path) {
        // For example, "/a/b" gives "/a".
        int slash = path.lastIndexOf('/');
        // "/a" and "/" give "/"; a path without a slash has no parent ("").
        return slash < 0 ? "" : slash == 0 ? "/" : path.substring(0, slash);
    }

    public static String name(String path) {
        // Everything after the last slash: "/a/b.txt" gives "b.txt", "/" gives "".
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /** Löst {@code path} gegen den Ordner {@code base} auf – mit {@code .} und {@code ..}, nie über die Wurzel hinaus. */
    public static String resolve(String base, String path) {
        // Backslashes become slashes and surrounding whitespace is dropped; null counts as empty,
        // so resolve(base, null) returns the normalized base.
        String p = path == null ? "" : path.replace('\\', '/').trim();
        // A relative path is appended to base, or to "/" when base is null or empty.
        String joined = p.startsWith("/") ? p : (base == null || base.isEmpty() ? "/" : base) + "/" + p;
        List<String> parts = new ArrayList<>();
        // Empty and "." segments vanish, and ".." drops the last kept segment or is ignored at the
        // root. From base "/home/a", "../b/./c" gives "/home/b/c"; from "/srv", "../../../x" gives
        // "/x".
        for (String part : joined.split("/")) {
            if (part.isEmpty() || part.equals(".")) {
                continue;
            }
            if (part.equals("..")) {
                if (!parts.isEmpty()) {
                    parts.remove(parts.size() - 1);
                }
            } else {
                parts.add(part);
            }
        }
        // The result has exactly one leading slash and no trailing slash, so equal locations
        // compare equal as strings in the mount map.
        return "/" + String.join("/", parts);
    }

    /** Taugt {@code name} als Name eines eingehängten Speichers? */
    public static boolean isValidName(String name) {
        // Besides the pattern, the names "system", "dev", "tmp" and "projekte" of built-in drives
        // are refused.
        return name != null && NAME.matcher(name).matches() && !BUILT_IN.contains(name);
    }

    // --- Laufwerke -------------------------------------------------------------------------

    private record Target(Mounted mounted, String relative, String path) {
        /**
         * Builds the driver on first use, so any operation on a lazy mount may throw the build's
         * IOException here.
         */
        VfsDriver driver() throws IOException {
            return mounted.driver();
        }
    }

    /**
     * Picks the mount whose mount point equals the path or is a folder prefix of it, choosing the
     * longest; "/" matches everything. With mounts "/", "/srv" and "/srv/nas", the path
     * "/srv/nas/a/b" gets "/srv/nas" with relative "a/b", while "/srv/nasx" gets "/srv" with
     * relative "nasx".
     */
    private Target target(String path) {
        String p = resolve("/", path);
        Mounted best = null;
        for (Mounted each : core.mounts.values()) {
            String at = each.mount.at();
            if ((p.equals(at) || at.equals("/") || p.startsWith(at + "/"))
                    && (best == null || at.length() > best.mount.at().length())) {
                best = each;
            }
        }
        if (best == null) {
            throw new IllegalStateException("Die Laufwerke sind noch nicht angelegt (ensureDefault).");
        }
        String at = best.mount.at();
        // On the root drive only the leading slash is cut, so "/home/a" gives "home/a". At the
        // mount point itself relative is "", which mkdir, delete and move treat as the drive
        // itself.
        String relative = p.equals(at) ? "" : p.substring(at.equals("/") ? 1 : at.length() + 1);
        return new Target(best, relative, p);
    }

    /** Das Laufwerk, auf dem {@code path} liegt – nie {@code null}; die Wurzel heißt {@code "/"}. */
    public Mount mountOf(String path) {
        return target(path).mounted.mount;
    }

    /** Das Laufwerk, das genau in {@code path} eingehängt ist. */
    public Optional<Mount> mountAt(String path) {
        // Exact lookup on the normalized path; a folder below a mount point gives empty.
        Mounted mounted = core.mounts.get(resolve("/", path));
        return mounted == null ? Optional.empty() : Optional.of(mounted.mount);
    }

    public boolean isMountPoint(String path) {
        return core.mounts.containsKey(resolve("/", path));
    }

    /** Ein von Benutzern eingehängter Speicher – eingebaute Laufwerke gibt es hier nicht. */
    public Optional<Mount> mount(String name) {
        return userMount(name).map(mounted -> mounted.mount);
    }

    private Optional<Mounted> userMount(String name) {
        // Built-in drives have user false and are never returned, so mount(name), unmount and
        // cacheSettings cannot touch them.
        return core.mounts.values().stream().filter(m -> m.user && m.mount.name().equals(name)).findFirst();
    }

    /** Hängt einen Speicher der Sorte {@code type} in den vorhandenen Ordner {@code at} ein und merkt ihn sich. */
    public void mount(String name, String type, Map<String, String> options, String at) throws IOException {
        // Checks run in this order before anything changes: a valid name, a name not yet used, a
        // known type, a free mount point other than the root, write rights on the folder, and an
        // existing folder.
        if (!isValidName(name)) {
            throw new IOException("„" + name + "“ taugt nicht als Name (a–z, 0–9 und -, nicht system, tmp, dev, projekte).");
        }
        if (mount(name).isPresent()) {
            throw new IOException("Einen Speicher „" + name + "“ gibt es schon.");
        }
        if (type(type).isEmpty()) {
            throw new IOException("Unbekannte Anbindung: " + type);
        }
        String folder = resolve("/", at);
        // The root and existing mount points are refused. A folder inside another mount is
        // accepted, and its longer mount point then wins in target().
        if (folder.equals("/") || isMountPoint(folder)) {
            throw new IOException("In " + folder + " ist schon ein Speicher eingehängt.");
        }
        allow(folder, "write");
        if (!isDirectory(folder)) {
            throw new IOException("Den Ordner " + folder + " gibt es nicht.");
        }
        Map<String, String> copy = new LinkedHashMap<>();
        // Null option values are stored as "", because Map.copyOf rejects nulls and the registry
        // then always gets a string.
        options.forEach((key, value) -> copy.put(key, value == null ? "" : value));
        Mount mount = new Mount(name, type, Map.copyOf(copy), folder);
        // The driver is built before storing, so a mount whose type cannot create a driver is
        // neither persisted nor visible in the tree.
        VfsDriver driver = core.build(mount);
        store(mount);
        core.put(new Mounted(mount, true, driver));
        core.changed();
    }

    /** Hängt einen eingehängten Speicher wieder aus; der Ordner zeigt wieder seinen eigenen Inhalt. */
    public void unmount(String name) throws IOException {
        // An unknown name or the name of a built-in drive makes this a silent no-op.
        Optional<Mounted> found = userMount(name);
        if (found.isEmpty()) {
            return;
        }
        allow(found.get().mount.at(), "write");
        // Taken out of the map first, so new lookups no longer find it. It is then removed from
        // the registry, closed, and its cache folder wiped; a failing cache deletion is only
        // logged.
        Mounted removed = core.remove(found.get().mount.at());
        core.registry.delete(MOUNTS + "/" + name);
        if (removed != null) {
            removed.close();
        }
        try {
            InstallLayout.deleteTree(core.cacheFolder(name));
        } catch (IOException e) {
            log.warn("Cache von {} ließ sich nicht löschen: {}", name, e.getMessage());
        }
        core.changed();
    }

    /** Der Zwischenspeicher eines eingehängten Speichers, wenn er einen hat. */
    public Optional<CachingDriver> cache(String mountName) {
        try {
            // This builds a lazy driver; build failures and unknown names both give empty.
            Optional<Mounted> found = userMount(mountName);
            return found.isPresent() && found.get().driver() instanceof CachingDriver caching
                    ? Optional.of(caching) : Optional.empty();
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /** Stellt den Zwischenspeicher eines eingehängten Speichers neu ein und verbindet ihn damit neu. */
    public void cacheSettings(String mountName, String mode, int seconds, int megabytes) throws IOException {
        Mounted mounted = userMount(mountName)
                .orElseThrow(() -> new IOException("Einen eingehängten Speicher „" + mountName + "“ gibt es nicht."));
        allow(mounted.mount.at(), "write");
        // The new cache mode, lifetime in seconds and size in megabytes go into a copy of the
        // options, so store() persists them with the rest.
        Map<String, String> options = new LinkedHashMap<>(mounted.mount.options());
        options.put("cache", mode);
        options.put("cacheSeconds", Integer.toString(seconds));
        options.put("cacheMaxMb", Integer.toString(megabytes));
        Mount mount = new Mount(mounted.mount.name(), mounted.mount.type(), Map.copyOf(options), mounted.mount.at());
        // The driver is rebuilt before storing. put() then closes the old driver, and when the new
        // settings disable caching the cache folder is removed.
        VfsDriver driver = core.build(mount);
        store(mount);
        core.put(new Mounted(mount, true, driver));
        if (!CachingDriver.Settings.from(options).enabled()) {
            InstallLayout.deleteTree(core.cacheFolder(mountName));
        }
        core.changed();
    }

    /** Meldet Änderungen an den Laufwerken; das Ergebnis meldet wieder ab. */
    public Runnable onChange(Runnable listener) {
        core.listeners.add(listener);
        // The returned Runnable removes this listener again from the copy-on-write list.
        return () -> core.listeners.remove(listener);
    }

    private void store(Mount mount) {
        String base = MOUNTS + "/" + mount.name();
        // Deleting the folder first drops options the new mount no longer has, e.g. after
        // cacheSettings.
        core.registry.delete(base);
        core.registry.put(base + "/type", mount.type());
        core.registry.put(base + "/at", mount.at());
        mount.options().forEach((key, value) -> core.registry.put(base + "/options/" + key, value));
    }

    private Map<String, String> storedOptions(String name) {
        Map<String, String> options = new LinkedHashMap<>();
        core.registry.values(MOUNTS + "/" + name + "/options")
                .forEach((key, value) -> options.put(key, String.valueOf(value)));
        return Map.copyOf(options);
    }

    /** Der Ort im Dateisystem des Rechners, wenn das Laufwerk einen hat. */
    public Optional<Path> hostPath(String path) {
        try {
            Target target = target(path);
            // Needs read rights; lacking rights, an unresolvable path, any failure or a driver
            // with no host path all yield empty.
            if (!allowed(target.path, "read")) {
                return Optional.empty();
            }
            return Optional.ofNullable(target.driver().hostPath(target.relative));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /** Gesamter und freier Platz des Laufwerks bei {@code path}, wenn bekannt. */
    public Optional<VfsDriver.Space> space(String path) {
        try {
            Target target = target(path);
            return Optional.ofNullable(target.driver().space(target.relative));
        } catch (IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    // --- Rechte ----------------------------------------------------------------------------

    private boolean allowed(String path, String action) {
        // The system view (user null) may do everything; otherwise Admins.may decides on a file
        // right for the tree path and action.
        return user == null || Admins.may(core.registry, user, Rights.file(path, action));
    }

    private void allow(String path, String action) throws IOException {
        if (!allowed(path, action)) {
            // Any action other than "read" or "delete" is reported as writing.
            String what = switch (action) {
                case "read" -> "Lesen";
                case "delete" -> "Löschen";
                default -> "Schreiben";
            };
            // AccessDeniedException is an IOException, so callers see it like any other failure of
            // the operation.
            throw new AccessDeniedException(null, null, "Kein Zugriff auf " + path + " (" + what + " nicht erlaubt).");
        }
    }

    /** Ob {@code path} nur gelesen werden kann – vom Laufwerk her oder nach den Rechten. */
    public boolean readOnly(String path) throws IOException {
        Target target = target(path);
        // Rights are checked first, so a missing write right answers without building a lazy
        // driver.
        return !allowed(target.path, "write") || target.driver().readOnly();
    }

    // --- Zugriffe --------------------------------------------------------------------------

    @FunctionalInterface
    private interface Call<T> {
        /**
         * Gets the built driver and the path relative to its mount point.
         */
        T run(VfsDriver driver, String relative) throws IOException;
    }

    /** Führt eine Operation durch die Einklinker: begin, der Treiber mit gesetztem Zugriff, end. */
    private <T> T access(VfsAccess.Operation operation, Target target, String to, Call<T> call) throws IOException {
        // On success the end is reported inside the call, while the access is still current on the
        // thread; on failure running() reports it.
        VfsAccess access = begin(operation, target, to);
        return running(access, target, (driver, relative) -> {
            T result = call.run(driver, relative);
            core.finish(access, null);
            return result;
        });
    }

    /**
     * Ruft den Treiber mit gesetztem Zugriff; scheitert er, ist der Zugriff zu Ende. Sonst meldet das
     * Ende der Aufrufer, bei {@link #read} und {@link #write} der Strom beim Schließen.
     */
    private <T> T running(VfsAccess access, Target target, Call<T> call) throws IOException {
        // The previous thread-current access is restored in finally, so a nested operation hands
        // the outer access back when it ends.
        VfsAccess previous = VfsAccess.current();
        VfsAccess.current(access);
        try {
            return call.run(target.driver(), target.relative);
        } catch (IOException e) {
            core.finish(access, e);
            throw e;
        } catch (RuntimeException e) {
            // A runtime failure is wrapped into an IOException only for the interceptors; the
            // caller gets the original exception.
            core.finish(access, new IOException(e.toString(), e));
            throw e;
        } finally {
            VfsAccess.current(previous);
        }
    }

    /**
     * The access names the tree path, the move target in to, the drive name, the requester and the
     * user ("system" for the system view). An interceptor that throws an IOException vetoes the
     * operation: the end is reported with that error, the remaining interceptors are not asked,
     * and the driver is never called.
     */
    private VfsAccess begin(VfsAccess.Operation operation, Target target, String to) throws IOException {
        VfsAccess access = new VfsAccess(operation, target.path, to == null ? "" : to, target.mounted.mount.name(),
                requester, user(), "");
        for (VfsInterceptor each : core.interceptors()) {
            try {
                each.begin(access);
            } catch (IOException e) {
                core.finish(access, e);
                throw e;
            }
        }
        return access;
    }

    public Optional<VfsEntry> stat(String path) throws IOException {
        Target target = target(path);
        allow(target.path, "read");
        if (isMountPoint(target.path) && !target.path.equals("/")) {
            // A mount point is a folder, even while its server answers nothing about its root.
            return Optional.of(VfsEntry.directory(name(target.path), 0L));
        }
        // The root is a folder with an empty name, returned without asking the root driver or the
        // interceptors, just like other mount points above.
        if (target.path.equals("/")) {
            return Optional.of(VfsEntry.directory("", 0L));
        }
        return Optional.ofNullable(access(VfsAccess.Operation.STAT, target, null, VfsDriver::stat));
    }

    public boolean isDirectory(String path) throws IOException {
        // A missing entry counts as not a folder.
        return stat(path).map(VfsEntry::directory).orElse(false);
    }

    /** Der Inhalt eines Ordners, samt der darin eingehängten Speicher. */
    public List<VfsEntry> list(String path) throws IOException {
        Target target = target(path);
        allow(target.path, "read");
        Map<String, VfsEntry> entries = new LinkedHashMap<>();
        // The driver's entries are keyed by name, so a later entry with the same name replaces an
        // earlier one.
        for (VfsEntry entry : access(VfsAccess.Operation.LIST, target, null, VfsDriver::list)) {
            entries.put(entry.name(), entry);
        }
        // Mount points directly inside this folder appear as folders, replacing a same-named
        // driver entry but keeping its modified time. Listing "/srv" with a mount at "/srv/nas"
        // therefore shows "nas" as a folder.
        for (String at : core.mounts.keySet()) {
            if (!at.equals("/") && parent(at).equals(target.path)) {
                VfsEntry below = entries.get(name(at));
                entries.put(name(at), VfsEntry.directory(name(at), below == null ? 0L : below.modified()));
            }
        }
        return new ArrayList<>(entries.values());
    }

    public InputStream read(String path) throws IOException {
        Target target = target(path);
        allow(target.path, "read");
        VfsAccess access = begin(VfsAccess.Operation.READ, target, null);
        // If opening fails, running() reports the end; otherwise the returned stream reports it
        // when closed.
        return running(access, target, (driver, relative) -> {
            // The size for the progress total comes from stat, except on the "dev" drive; a
            // missing entry or a folder leaves the total unset.
            VfsEntry entry = target.mounted.mount.name().equals("dev") ? null : driver.stat(relative);
            if (entry != null && !entry.directory()) {
                access.total(entry.size());
            }
            // Counted sits innermost around the driver stream, and each interceptor may wrap the
            // stream returned by the one before. Closing the outermost stream has to reach Counted
            // for the end to be reported.
            InputStream in = new Counted(driver.read(relative), access);
            for (VfsInterceptor each : core.interceptors()) {
                in = each.reading(access, in);
            }
            return in;
        });
    }

    public OutputStream write(String path) throws IOException {
        Target target = target(path);
        allow(target.path, "write");
        // Write rights and a writable drive are checked before begin(), so refused writes never
        // reach the interceptors.
        writable(target);
        VfsAccess access = begin(VfsAccess.Operation.WRITE, target, null);
        return running(access, target, (driver, relative) -> {
            // CountedOut wraps the driver stream first, and the interceptors wrap it further, in
            // the same order as in read().
            OutputStream out = new CountedOut(driver.write(relative), access);
            for (VfsInterceptor each : core.interceptors()) {
                out = each.writing(access, out);
            }
            return out;
        });
    }

    /** Liest höchstens {@code maxBytes} – was darüber hinausgeht, wird still abgeschnitten. */
    public byte[] readBytes(String path, long maxBytes) throws IOException {
        try (InputStream in = read(path)) {
            // maxBytes is clamped to 0..MAX_ARRAY before the int cast; a longer file is cut off
            // without error, and the stream is closed either way.
            return in.readNBytes((int) Math.max(0, Math.min(maxBytes, MAX_ARRAY)));
        }
    }

    /** Liest UTF-8-Text; anderes wirft {@link java.nio.charset.CharacterCodingException}. Ein am Ende
        abgeschnittenes Zeichen eines gekürzten Lesens fällt weg. */
    public String readText(String path, long maxBytes) throws IOException {
        byte[] bytes = readBytes(path, maxBytes);
        // UTF-8 never decodes to more chars than bytes, so a buffer of bytes.length chars is
        // enough.
        java.nio.CharBuffer text = java.nio.CharBuffer.allocate(bytes.length);
        java.nio.charset.CoderResult result = StandardCharsets.UTF_8.newDecoder()
                .decode(java.nio.ByteBuffer.wrap(bytes), text, bytes.length < maxBytes);
        if (result.isError()) {
            result.throwException();
        }
        // flip limits the buffer to the chars written by the decoder.
        return text.flip().toString();
    }

    public void writeText(String path, String text) throws IOException {
        // try-with-resources closes the stream, and that close reports the end of the write to the
        // interceptors.
        try (OutputStream out = write(path)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    public void mkdir(String path) throws IOException {
        Target target = target(path);
        allow(target.path, "write");
        // The mount point itself already is a folder, so mkdir there returns without calling the
        // driver; write rights are still required.
        if (target.relative.isEmpty()) {
            return;
        }
        writable(target);
        access(VfsAccess.Operation.MKDIR, target, null, (driver, relative) -> {
            driver.mkdir(relative);
            return null;
        });
    }

    /** Legt den Ordner samt fehlender Ordner darüber an. */
    public void mkdirs(String path) throws IOException {
        String p = resolve("/", path);
        // Recurses upward to the first existing folder and creates the rest top down. For "/a/b/c"
        // with only "/a" present, it creates "/a/b" and then "/a/b/c", each through this view, so
        // rights and interceptors apply at every level.
        if (p.equals("/") || stat(p).isPresent()) {
            return;
        }
        mkdirs(parent(p));
        mkdir(p);
    }

    /** Löscht endgültig – Ordner mit allem darin. */
    public void delete(String path) throws IOException {
        Target target = target(path);
        allow(target.path, "delete");
        // A mount point (relative "") cannot be deleted.
        if (target.relative.isEmpty()) {
            throw new IOException(target.path + " ist ein Laufwerk und lässt sich nicht löschen.");
        }
        // Runs before the drive is touched, so a folder holding a mount point stays whole.
        guardMounts(target.path);
        writable(target);
        access(VfsAccess.Operation.DELETE, target, null, (driver, relative) -> {
            driver.delete(relative);
            return null;
        });
    }

    /** Verschiebt – auf demselben Laufwerk durch den Treiber, sonst als Kopie mit anschließendem Löschen. */
    public void move(String from, String to) throws IOException {
        Target source = target(from);
        Target target = target(to);
        // The source needs delete rights and the target needs write rights, both checked before
        // any other test.
        allow(source.path, "delete");
        allow(target.path, "write");
        if (source.relative.isEmpty()) {
            throw new IOException(source.path + " ist ein Laufwerk und lässt sich nicht verschieben.");
        }
        if (target.path.equals(source.path)) {
            return;
        }
        // For example, moving "/a" to "/a/b/c" is refused.
        if (target.path.startsWith(source.path + "/")) {
            throw new IOException("Ein Ordner lässt sich nicht in sich selbst verschieben.");
        }
        guardMounts(source.path);
        // Within one drive the driver moves using both relative paths, under a single MOVE access
        // naming the target path. Across drives the move becomes copy() then delete(), each with
        // its own accesses, and the source is deleted only after the copy finished without an
        // exception.
        if (source.mounted == target.mounted) {
            writable(source);
            access(VfsAccess.Operation.MOVE, source, target.path, (driver, relative) -> {
                driver.move(relative, target.relative);
                return null;
            });
            return;
        }
        copy(source.path, target.path);
        delete(source.path);
    }

    /** Kopiert eine Datei oder einen Ordner mit allem darin. */
    public void copy(String from, String to) throws IOException {
        String source = resolve("/", from);
        String target = resolve("/", to);
        // Same containment rule as move(), but here equal paths are refused as well.
        if (target.equals(source) || target.startsWith(source + "/")) {
            throw new IOException("Ein Ordner lässt sich nicht in sich selbst kopieren.");
        }
        VfsEntry entry = stat(source).orElseThrow(() -> new IOException("Nicht gefunden: " + source));
        if (entry.directory()) {
            // Folders are copied recursively through this view, so rights and interceptors apply
            // to each entry; since list() includes mount points, drives mounted inside the source
            // are copied too.
            mkdirs(target);
            for (VfsEntry each : list(source)) {
                copy(child(source, each.name()), child(target, each.name()));
            }
            return;
        }
        // try-with-resources closes out before in, and each close reports the end of its own
        // access.
        try (InputStream in = read(source); OutputStream out = write(target)) {
            in.transferTo(out);
        }
    }

    private void writable(Target target) throws IOException {
        // Building a lazy driver may throw here as well.
        if (target.driver().readOnly()) {
            throw VfsDriver.readOnlyError();
        }
    }

    /** Ein Ordner, in dem Speicher eingehängt sind, bleibt stehen. */
    private void guardMounts(String path) throws IOException {
        // Only mount points strictly below path count; path itself being a mount point is caught
        // by the relative-empty checks. Deleting "/srv" with a mount at "/srv/nas" is refused.
        for (String at : core.mounts.keySet()) {
            if (at.startsWith(path + "/")) {
                throw new IOException("In " + path + " ist ein Speicher eingehängt (" + at + ") – erst aushängen.");
            }
        }
    }

    /** Zählt die gelesenen Bytes und meldet das Ende beim Schließen. */
    private final class Counted extends FilterInputStream {
        private final VfsAccess access;
        /**
         * First I/O failure while reading, passed to the interceptors as the outcome on close.
         */
        private IOException failure;
        /**
         * Makes close idempotent, so the end is reported once.
         */
        private boolean closed;

        Counted(InputStream in, VfsAccess access) {
            super(in);
            this.access = access;
        }

        @Override
        public int read() throws IOException {
            try {
                int b = super.read();
                if (b >= 0) {
                    // The -1 returned at end of stream is not counted.
                    access.advance(1);
                }
                return b;
            } catch (IOException e) {
                failure = e;
                throw e;
            }
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            // FilterInputStream.read(byte[]) goes through this method, so bulk reads are counted
            // here as well.
            try {
                int count = super.read(buffer, offset, length);
                access.advance(count);
                return count;
            } catch (IOException e) {
                failure = e;
                throw e;
            }
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            try {
                super.close();
            } catch (IOException e) {
                // An earlier read error wins over the close error as the reported outcome.
                failure = failure == null ? e : failure;
                throw e;
            } finally {
                // The end is reported in finally, whether closing worked or not.
                core.finish(access, failure);
            }
        }
    }

    /** Zählt die geschriebenen Bytes; das Ende ist erst nach dem Schließen des Treiberstroms erreicht. */
    private final class CountedOut extends FilterOutputStream {
        private final VfsAccess access;
        private IOException failure;
        private boolean closed;

        CountedOut(OutputStream out, VfsAccess access) {
            super(out);
            this.access = access;
        }

        @Override
        public void write(int b) throws IOException {
            try {
                out.write(b);
                access.advance(1);
            } catch (IOException e) {
                failure = e;
                throw e;
            }
        }

        @Override
        public void write(byte[] buffer, int offset, int length) throws IOException {
            // out.write is called directly because FilterOutputStream.write(byte[],int,int) would
            // loop over write(int), which here would also count each byte a second time.
            try {
                out.write(buffer, offset, length);
                // Counted only after the driver stream accepted the bytes.
                access.advance(length);
            } catch (IOException e) {
                failure = e;
                throw e;
            }
        }

        @Override
        public void close() throws IOException {
            if (closed) {
                return;
            }
            closed = true;
            // The driver stream closes with this access current on the thread, as driver calls do
            // inside running(), and the previous access is restored afterwards.
            VfsAccess previous = VfsAccess.current();
            VfsAccess.current(access);
            try {
                out.close();
            } catch (IOException e) {
                failure = failure == null ? e : failure;
                throw e;
            } finally {
                VfsAccess.current(previous);
                // The end is reported only after the driver stream has closed, so the interceptors
                // see the final outcome, including a close failure.
                core.finish(access, failure);
            }
        }
    }
}
