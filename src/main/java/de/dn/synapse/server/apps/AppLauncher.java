package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Shell;
import de.dn.jsd.shell.Window;
import de.dn.synapse.kernel.ProcessKind;
import de.dn.synapse.kernel.SynProcess;
import de.dn.synapse.search.RecentFiles;
import de.dn.synapse.security.Journal;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.OsServices;
import de.dn.synapse.server.desktop.DesktopSettings;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Startet Programme und führt Buch über ihre offenen Fenster.
 *
 * <p>Jedes geöffnete Fenster läuft als Prozess des Benutzers. Schließt das Fenster, endet der Prozess; endet der Prozess, schließt das Fenster.</p>
 *
 * <p>Einzelinstanz-Programme ({@link OsApp#singleInstance}) bekommen ihr Fenster nur einmal und holen es beim zweiten Start nach vorne.
 * Übrige Programme starten mehrfach versetzt. Endet die Sitzung, melden sich ihre Prozesse mit ab ({@link #abandon}).</p>
 */
public final class AppLauncher {

    private final Shell shell;
    private final OsServices services;
    private final String user;
    /**
     * Keyed by app id. An entry may still point at a detached window, which launch treats as not
     * open.
     */
    private final Map<String, Window> openSingles = new HashMap<>();
    /**
     * Insertion order gives windows() its opening order.
     */
    private final Map<Window, Integer> pids = new LinkedHashMap<>();
    private int cascade;

    /**
     * Starter für die gegebene Oberfläche und den Benutzer; ohne Benutzer gilt "system".
     *
     * @param shell Oberfläche, in die die Programme ihre Fenster legen
     * @param services die Dienste
     * @param user benutzer
     */
    public AppLauncher(Shell shell, OsServices services, String user) {
        this.shell = shell;
        this.services = services;
        // A null or blank user becomes "system", so the stored user is never null or blank.
        this.user = user == null || user.isBlank() ? "system" : user;
    }

    /**
     * Benutzer für Programmfilter.
     *
     * @return benutzer für Programmfilter.
     */
    public String user() {
        return user;
    }

    /**
     * Oberfläche für Fenster.
     *
     * @return Oberfläche für Fenster.
     */
    public Shell shell() {
        return shell;
    }

    /**
     * Alle Programme, die der Kernel kennt.
     *
     * @return alle Programme, die der Kernel kennt
     */
    public List<OsApp> apps() {
        return new ArrayList<>(services.kernel().apps());
    }

    /**
     * Ein Programm über seine Kennung.
     *
     * @param id Kennung
     * @return Programm, sofern vorhanden
     */
    public Optional<OsApp> app(String id) {
        return services.kernel().app(id);
    }

    /**
     * Startet ein Programm über seine Kennung. Ohne Argument startet das Programm unverändert.
     *
     * @param appId Kennung
     * @param argument Argument oder {@code null}
     * @return das Fenster
     * @throws IllegalArgumentException bei unbekanntem Programm
     */
    public Window launch(String appId, String argument) {
        OsApp app = app(appId).orElseThrow(() -> new IllegalArgumentException("Unbekanntes Programm " + appId));
        // With a null argument the app is started unchanged.
        return launch(argument == null ? app : app.withArgument(argument));
    }

    /**
     * Startet ein Programm über seine Kennung.
     *
     * @param appId Kennung
     * @return das Fenster
     * @throws IllegalArgumentException bei unbekanntem Programm
     */
    public Window launch(String appId) {
        OsApp app = app(appId).orElseThrow(() -> new IllegalArgumentException("Unbekanntes Programm " + appId));
        return launch(app);
    }

    /**
     * Ob der Benutzer das Programm aufrufen darf. Geprüft wird das Recht apps/&lt;kennung&gt;.
     *
     * @param appId Kennung des Programms
     * @return {@code true}, sofern der Benutzer das Programm aufrufen darf
     */
    public boolean allowed(String appId) {
        return user == null || user.isBlank()
                || Admins.may(services.kernel().registry(), user, "apps/" + appId);
    }

    /**
     * Startet ein Programm, als eigener Prozess, und legt sein Fenster auf die Oberfläche.
     *
     * @param app das Programm
     * @return das Fenster, oder {@code null} ohne Berechtigung
     */
    public Window launch(OsApp app) {
        if (!allowed(app.id())) {
            shell.warn("Keine Berechtigung für das Programm \u201e" + app.title()
                    + "\u201c (Recht apps/" + app.id() + ").");
            services.kernel().extension(Journal.class).ifPresent(journal ->
                    journal.warn("sicherheit", user, "Programm verweigert: " + app.title(),
                            "recht", "apps/" + app.id()));
            return null;
        }
        if (app.singleInstance()) {
            Window open = openSingles.get(app.id());
            // A remembered window that is no longer attached counts as closed, and a new one is
            // opened.
            if (open != null && open.isAttached()) {
                // Schon offen: das vorhandene Fenster nach vorne holen.
                open.minimised(false);
                open.toFront();
                return open;
            }
        }
        // Endet der Prozess von außen, schließt sein Fenster in der Sitzung; der Halter wird erst nach dem Öffnen gefüllt.
        Window[] holder = new Window[1];
        // The exit callback can run before holder is filled. close(null) then returns without
        // doing anything.
        SynProcess process = services.kernel().processes().attach(app.title(),
                ProcessKind.APP, user, () -> {
                    if (!shell.desktop().session().isClosed()) {
                        shell.desktop().session().access(() -> close(holder[0]));
                    }
                });
        Window window;
        try {
            // If opening fails, the process is ended right away and the error is shown. The
            // exception is then rethrown, so no window is registered.
            window = app.open(new AppContext(shell, services, this, process.pid()));
        } catch (RuntimeException e) {
            services.kernel().processes().exit(process.pid(), true, "Start fehlgeschlagen: " + e.getMessage());
            shell.error(app.title() + " konnte nicht geöffnet werden: " + e.getMessage());
            throw e;
        }
        holder[0] = window;
        window.app(app.id());
        // The window is registered before shell.open, so a close during opening still finds its
        // pid.
        pids.put(window, process.pid());
        services.kernel().processes().log(process.pid(), "Fenster geöffnet auf " + shell.desktop().name());
        if (app.singleInstance()) {
            window.layoutKey("app." + app.id());
            openSingles.put(app.id(), window);
        } else {
            // The offset cycles over 8 steps of 28 px: the first window moves 0 px, the eighth 196
            // px, and the ninth starts again at 0.
            int step = cascade++ % 8;
            window.position(window.x() + step * 28, window.y() + step * 28);
        }
        DesktopSettings settings = new DesktopSettings(services.kernel().registry(), user);
        // A delay of 0 is used when new windows should not take focus.
        window.focusOnOpen(settings.focusNewWindows() ? settings.focusDelay() : 0);
        // Schließt der Benutzer das Fenster, endet auch der Prozess.
        window.onClose(e -> {
            // The two-argument remove drops the entry only if it still maps to this window.
            openSingles.remove(app.id(), window);
            close(window);
        });
        shell.open(window);
        return window;
    }

    /**
     * Schließt ein geöffnetes Fenster und beendet seinen Prozess.
     *
     * @param window zu schließendes fenster
     */
    private void close(Window window) {
        if (window == null) {
            return;
        }
        openSingles.values().remove(window);
        // The pid is removed before the window closes. A second call, from onClose or from the
        // process exit callback, then finds no pid and does not end the process again.
        Integer pid = pids.remove(window);
        if (window.isAttached()) {
            window.closeWindow();
        }
        if (pid != null) {
            services.kernel().processes().exit(pid, false, "Fenster geschlossen");
        }
    }

    /**
     * Schließt alle Fenster, die dieser Starter geöffnet hat.
     */
    public void closeAll() {
        // Iterates over a copy because close removes entries from pids.
        for (Window window : new ArrayList<>(pids.keySet())) {
            close(window);
        }
    }

    /**
     * Ob die Sitzung, in der dieser Starter steht, beendet ist.
     *
     * @return ob die Sitzung, in der dieser Starter steht, beendet ist
     */
    public boolean orphaned() {
        return shell.desktop().session().isClosed();
    }

    /**
     * Beendet alle Prozesse, weil die Sitzung weg ist. Die Fenster werden dabei nicht angefasst.
     */
    public void abandon() {
        // The windows are left alone. Clearing both maps means a later close finds no pid and ends
        // nothing twice.
        for (Integer pid : new ArrayList<>(pids.values())) {
            services.kernel().processes().exit(pid, false, "Sitzung beendet");
        }
        pids.clear();
        openSingles.clear();
    }

    /**
     * Offene Fenster, in der Öffnungsreihenfolge.
     *
     * @return offene Fenster, in der Öffnungsreihenfolge.
     */
    public List<Window> windows() {
        return new ArrayList<>(pids.keySet());
    }

    /**
     * Öffnet eine Datei mit dem Programm, das für ihren Typ eingetragen ist; gibt es das nicht, mit dem Programm für ihre Art.
     *
     * @param file virtueller Pfad
     * @return Fenster des Programms
     */
    public Window openFile(String file) {
        String app = new FileTypes(services.kernel().registry(), user).opener(file);
        // If the opener registered for the type is not a known app, the app for the file's kind is
        // used.
        return openWith(app(app).isPresent() ? app : FileTypes.byKind(file), file);
    }

    /**
     * Öffnet diese Datei mit genau diesem Programm und merkt sie unter den zuletzt benutzten Dateien.
     *
     * @param appId Kennung des Programms
     * @param file virtueller Pfad
     * @return Fenster des Programms
     */
    public Window openWith(String appId, String file) {
        new RecentFiles(services.kernel().registry(), user).add(file);
        return launch(appId, file);
    }
}
