/*
 * Keeps the monitors last reported by the one connected viewer, the per-monitor settings loaded
 * from and saved to the store, and one machine session whose desktops the monitors show. Every
 * change of viewer, monitor list, setting, station lookup or base URL calls push while holding the
 * object lock. push recomputes the plan and sends the viewer a show message only for monitors
 * whose URL changed; listeners run afterwards, outside the lock. bind creates the machine session
 * on demand, giving the primary monitor its default desktop and every other monitor a desktop of
 * its own. logout drops that session, raises the generation and asks all monitors to reload.
 */
package de.dn.synapse.server.display;

import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.api.session.SessionBinding;
import de.dn.jsd.api.session.Sessions;
import de.dn.synapse.protocol.MonitorInfo;
import de.dn.synapse.protocol.ViewerProtocol;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Die Monitore dieses Rechners, wie der Viewer sie meldet, und die eine Sitzung des Rechners, deren
 * Desktops sie zeigen.
 *
 * <p>Jeder Monitor zeigt nach seiner {@link MonitorSetting} einen eigenen Desktop der
 * Rechner-Sitzung, eine Station oder dasselbe wie ein anderer Monitor. Kann er das nicht, zeigt er
 * einen eigenen Desktop; der Grund steht im {@link Plan}. Die Adressen gehen als Nachrichten des
 * {@link ViewerProtocol} an den Viewer, jede nur, wenn sie sich geaendert hat.
 */
public final class DisplayManager {

    private static final Logger log = LoggerFactory.getLogger(DisplayManager.class);

    /** Sitzungsattribut der Rechner-Sitzung; der Wert ist ihre Generation. */
    static final String MACHINE = "synapse.machine";

    /** Der Weg zum Viewer. */
    public interface ViewerLink {
        void send(String text);

        void close();
    }

    /** Die Adresse, die ein Monitor fuer eine Station zeigt, oder {@code null}, wenn es keine gibt. */
    @FunctionalInterface
    public interface StationUrls {
        /**
         * Width and height are the monitor's reported size; a result starting with "/" is treated
         * as relative, and stationOrOwn prefixes it with the base URL.
         */
        String url(String station, int width, int height);
    }

    /**
     * Was die Monitore gerade zeigen.
     *
     * @param primaryId der Hauptbildschirm, oder {@code null} ohne Monitore
     * @param fallbacks je Monitor, der seine Einstellung nicht zeigen kann, der Grund
     * @param urls die Adresse je Monitor
     */
    public record Plan(String primaryId, Map<String, String> fallbacks, Map<String, String> urls) {
    }

    private final DisplaySettingsStore store;
    /**
     * An insertion-ordered copy of what the store loaded; apply writes the whole map back after
     * each change, and monitors missing from it count as MonitorSetting.OWN.
     */
    private final Map<String, MonitorSetting> settings;
    /**
     * Generated once per instance and embedded in every own-desktop URL; isScreenToken compares
     * against it.
     */
    private final String screenToken = randomToken();
    /**
     * Copy-on-write, so fire can iterate without the lock while onChange adds or removes
     * listeners.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    /**
     * The current viewer, or null; monitorsChanged and viewerDisconnected act only on calls from
     * this exact instance.
     */
    private ViewerLink link;
    /**
     * Always an immutable copy that is replaced and never modified, so monitors() can hand it out
     * directly.
     */
    private List<MonitorInfo> monitors = List.of();
    /**
     * The default finds no station, so every STATION setting falls back to its own desktop until
     * stationUrls is called.
     */
    private StationUrls stationUrls = (station, width, height) -> null;
    /**
     * Kept without a trailing slash; while it is empty, own-desktop URLs are relative, such as
     * "/?viewer=...".
     */
    private String baseUrl = "";
    /** Was der Viewer zuletzt je Monitor bekam. */
    private final Map<String, String> sent = new HashMap<>();
    /**
     * Null before the first push, so the first push always reports a change.
     */
    private Plan lastPlan;

    /**
     * Null before the first bind and after logout; bind creates a new session when this is null or
     * closed.
     */
    private Session machine;
    /**
     * Stored as the MACHINE attribute of each new machine session; logout increments it, so
     * isMachineSession rejects sessions created before.
     */
    private long generation;
    /** Die weiteren Desktops der Rechner-Sitzung, je Monitor. */
    private final Map<String, Desktop> desktops = new HashMap<>();

    public DisplayManager(DisplaySettingsStore store) {
        this.store = store;
        // Settings are read only here; afterwards they are written, never re-read.
        this.settings = new LinkedHashMap<>(store.load());
    }

    // ---- Viewer ----

    public void viewerConnected(ViewerLink viewer, List<MonitorInfo> reported) {
        ViewerLink previous;
        synchronized (this) {
            previous = link;
            link = viewer;
            monitors = List.copyOf(reported);
            // Clearing sent makes push send every URL to the new viewer, not only those that
            // differ from what the previous viewer got.
            sent.clear();
            push();
        }
        // Es gibt nur einen Viewer: ein neuer loest den alten ab.
        if (previous != null && previous != viewer) {
            // Closed after the lock is released; if closing leads to viewerDisconnected(previous),
            // that call finds previous is no longer the link and returns without touching the new
            // viewer.
            previous.close();
        }
        log.info("Viewer connected with {} monitor(s)", reported.size());
        // Fires even when the plan is unchanged, because the connection state itself changed.
        fire();
    }

    public void monitorsChanged(ViewerLink viewer, List<MonitorInfo> reported) {
        synchronized (this) {
            // Reports from a viewer that has already been replaced are ignored.
            if (viewer != link) {
                return;
            }
            monitors = List.copyOf(reported);
            push();
        }
        fire();
    }

    public void viewerDisconnected(ViewerLink viewer) {
        synchronized (this) {
            if (viewer != link) {
                return;
            }
            link = null;
            // No push here: with no link nothing can be sent, and lastPlan stays as it is until
            // the next push.
            monitors = List.of();
            sent.clear();
        }
        log.info("Viewer disconnected");
        fire();
    }

    public synchronized boolean isViewerConnected() {
        return link != null;
    }

    public synchronized List<MonitorInfo> monitors() {
        return monitors;
    }

    public void rescan() {
        // Like the other viewer commands, this is dropped silently while no viewer is connected
        // (see send).
        send(ViewerProtocol.rescan());
    }

    /** Laedt einen Monitor neu, mit {@code null} alle. */
    public void reload(String monitorId) {
        send(ViewerProtocol.reload(monitorId));
    }

    public void openDevTools(String monitorId) {
        send(ViewerProtocol.devtools(monitorId));
    }

    public void quitViewer() {
        send(ViewerProtocol.quit());
    }

    /**
     * Synchronized, so a message never goes to a link that viewerConnected or viewerDisconnected
     * is swapping at the same time.
     */
    private synchronized void send(String message) {
        if (link != null) {
            link.send(message);
        }
    }

    // ---- Einstellungen und Plan ----

    public void stationUrls(StationUrls urls) {
        synchronized (this) {
            stationUrls = urls;
        }
        // refresh takes the lock itself and fires only when the plan changed.
        refresh();
    }

    /** Die Adresse des Desktops, etwa {@code http://127.0.0.1:8470}; Stationsadressen sind relativ dazu. */
    public void baseUrl(String url) {
        synchronized (this) {
            baseUrl = url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
        }
        refresh();
    }

    public synchronized MonitorSetting setting(String monitorId) {
        // Returns the stored setting even for the primary monitor; only the planning step, through
        // effective, overrides it.
        return settings.getOrDefault(monitorId, MonitorSetting.OWN);
    }

    public void apply(String monitorId, MonitorSetting setting) {
        synchronized (this) {
            settings.put(monitorId, setting);
            // The whole map is saved before planning, so the file keeps the setting even while no
            // viewer is connected.
            store.save(settings);
            push();
        }
        // Fires after every apply, whether or not the plan changed.
        fire();
    }

    /** Plant neu und schickt dem Viewer, was sich geaendert hat. */
    public void refresh() {
        boolean changed;
        synchronized (this) {
            changed = push();
        }
        if (changed) {
            fire();
        }
    }

    public synchronized Plan plan() {
        // The primary is the monitor flagged primary, otherwise the first one reported; with no
        // monitors it is null and the plan is empty.
        String primary = primary().map(MonitorInfo::id).orElse(null);
        Map<String, String> fallbacks = new LinkedHashMap<>();
        Map<String, String> urls = new LinkedHashMap<>();
        // Every monitor ends up with a URL: each case that cannot be shown becomes the monitor's
        // own desktop URL, with the reason recorded in fallbacks.
        for (MonitorInfo monitor : monitors) {
            MonitorSetting setting = effective(monitor, primary);
            String url = null;
            // A mirror needs a connected source other than itself that does not mirror in turn, so
            // chains are refused instead of followed and cannot loop. Example: if A mirrors B and
            // B shows station "kueche", A gets B's station URL; if B mirrors C, A falls back.
            if (setting.mode() == DisplayMode.MIRROR) {
                MonitorInfo source = find(setting.source());
                // Null is passed as fallbacks for the source, so a reason is recorded only under
                // the source's own id; if that call yields null, the mirror gets its own desktop
                // URL.
                if (source == null || source == monitor) {
                    fallbacks.put(monitor.id(), "Monitor „" + setting.source() + "“ ist nicht angeschlossen");
                } else if (effective(source, primary).mode() == DisplayMode.MIRROR) {
                    fallbacks.put(monitor.id(), source.name() + " spiegelt selbst einen Monitor");
                } else {
                    // Ein Spiegel zeigt, was die Quelle zeigt, ihren Desktop oder ihre Station.
                    url = stationOrOwn(source, effective(source, primary), null);
                }
            } else {
                url = stationOrOwn(monitor, setting, fallbacks);
            }
            // A null URL from any branch becomes the monitor's own desktop URL.
            urls.put(monitor.id(), url != null ? url : ownUrl(monitor.id()));
        }
        // Plan is a record of LinkedHashMaps, so push can compare plans with equals by content.
        return new Plan(primary, fallbacks, urls);
    }

    /** Die Monitore, die gerade diese Station zeigen. */
    public synchronized List<String> monitorsShowing(String station) {
        // The plan is recomputed to learn which STATION settings actually resolve. Monitors that
        // fell back are left out, and so are mirrors of a station monitor, because their own
        // setting is MIRROR.
        Plan plan = plan();
        List<String> showing = new ArrayList<>();
        for (MonitorInfo monitor : monitors) {
            MonitorSetting setting = effective(monitor, plan.primaryId());
            if (setting.mode() == DisplayMode.STATION && station.equals(setting.source())
                    && !plan.fallbacks().containsKey(monitor.id())) {
                showing.add(monitor.id());
            }
        }
        return showing;
    }

    public Runnable onChange(Runnable listener) {
        // Returns an unsubscribe action; the list removes only the first equal entry, so a
        // Runnable that was added twice stays registered once.
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    /**
     * Called by the public mutators after they release the lock; a failing listener is logged and
     * the remaining listeners still run.
     */
    private void fire() {
        for (Runnable listener : listeners) {
            try {
                listener.run();
            } catch (RuntimeException e) {
                log.warn("Display listener failed", e);
            }
        }
    }

    /** Schickt dem Viewer die geaenderten Adressen; meldet, ob sich der Plan geaendert hat. */
    private boolean push() {
        // Every caller holds the lock; link, sent and lastPlan are only touched under it.
        Plan plan = plan();
        // Plans are compared by content, so a push that arrives at the same result reports no
        // change.
        boolean changed = !plan.equals(lastPlan);
        lastPlan = plan;
        if (link != null) {
            // Drops entries for monitors that are no longer reported, so a monitor that comes back
            // gets its URL again.
            sent.keySet().retainAll(plan.urls().keySet());
            plan.urls().forEach((monitor, url) -> {
                // Map.put returns the previous URL, which is null the first time; a message goes
                // out only when that value differs.
                if (!url.equals(sent.put(monitor, url))) {
                    link.send(ViewerProtocol.show(monitor, url));
                }
            });
        }
        return changed;
    }

    /** Der Hauptbildschirm zeigt nur einen eigenen Desktop oder eine Station. */
    private MonitorSetting effective(MonitorInfo monitor, String primary) {
        MonitorSetting setting = settings.getOrDefault(monitor.id(), MonitorSetting.OWN);
        // The primary may only be OWN or STATION, so a MIRROR setting on it is planned as OWN. A
        // mirror whose source is the primary therefore never meets a mirroring source, and a
        // stored setting can change meaning when the primary changes.
        return monitor.id().equals(primary) && setting.mode() != DisplayMode.OWN
                && setting.mode() != DisplayMode.STATION ? MonitorSetting.OWN : setting;
    }

    private String stationOrOwn(MonitorInfo monitor, MonitorSetting setting, Map<String, String> fallbacks) {
        // Any mode other than STATION gives the monitor's own desktop URL.
        if (setting.mode() != DisplayMode.STATION) {
            return ownUrl(monitor.id());
        }
        // A STATION setting without a source is not looked up; the lookup receives the monitor's
        // reported size.
        String url = setting.source() == null ? null
                : stationUrls.url(setting.source(), monitor.width(), monitor.height());
        if (url == null) {
            // fallbacks is null when planning on behalf of a mirror's source, and then no reason
            // is recorded.
            if (fallbacks != null) {
                fallbacks.put(monitor.id(), setting.source() == null ? "Keine Station gewählt"
                        : "Station „" + setting.source() + "“ ist nicht anzeigbar");
            }
            return null;
        }
        // Lokale Stationen haben eine relative Adresse.
        return url.startsWith("/") ? baseUrl + url : url;
    }

    private String ownUrl(String monitorId) {
        return baseUrl + "/?viewer=" + screenToken + "&desktop="
                + URLEncoder.encode(monitorId, StandardCharsets.UTF_8);
    }

    /**
     * Reads monitors without locking, so callers hold the lock; the result is empty only when no
     * monitors are reported.
     */
    private Optional<MonitorInfo> primary() {
        return monitors.stream().filter(MonitorInfo::primary).findFirst()
                .or(() -> monitors.stream().findFirst());
    }

    private MonitorInfo find(String monitorId) {
        // Returns null for an unknown or null id, because a reported id never equals null.
        return monitors.stream().filter(m -> m.id().equals(monitorId)).findFirst().orElse(null);
    }

    // ---- Die Sitzung des Rechners ----

    /** Ob ein Bildschirm mit diesem Token ein Monitor des Viewers ist. */
    public boolean isScreenToken(String token) {
        // A null token is rejected before encoding; MessageDigest.isEqual compares the UTF-8 bytes
        // of both strings.
        return token != null && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8),
                screenToken.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Bindet einen Monitor an die Rechner-Sitzung, die bei Bedarf neu entsteht: der Hauptbildschirm
     * an ihren Standard-Desktop, jeder weitere Monitor an einen eigenen Desktop.
     */
    public synchronized SessionBinding bind(String monitorId, Sessions sessions) {
        // A session closed elsewhere is replaced as well, and the per-monitor desktops are
        // forgotten because they belonged to the old session.
        if (machine == null || machine.isClosed()) {
            Map<String, Object> attributes = new LinkedHashMap<>();
            // The current generation marks the session, so isMachineSession can tell it apart from
            // sessions created before a logout.
            attributes.put(MACHINE, generation);
            // The session is named after the primary monitor at creation time; a later change of
            // primary does not rename it.
            primary().ifPresent(monitor -> attributes.put("synapse.desktopName", monitor.name()));
            desktops.clear();
            machine = sessions.create(attributes);
            log.info("Machine session created");
        }
        MonitorInfo monitor = find(monitorId);
        // Unknown monitors and the primary both get the default desktop, so a bind for a monitor
        // the viewer has not reported yet still succeeds.
        if (monitor == null || monitor.id().equals(primary().map(MonitorInfo::id).orElse(null))) {
            return SessionBinding.to(machine, machine.defaultDesktop());
        }
        // One desktop is created per monitor id and reused on later binds until the session is
        // replaced.
        Desktop desktop = desktops.get(monitorId);
        if (desktop == null) {
            // Die Sitzungen des Desktop-Servers legen weitere Desktops selbst an; deren
            // Initialiser sperrt sie bis zur Anmeldung am Hauptbildschirm.
            desktop = machine.newDesktop(monitor.name());
            desktops.put(monitorId, desktop);
        }
        return SessionBinding.to(machine, desktop);
    }

    public synchronized boolean isMachineSession(Session session) {
        // Compares against the boxed current generation; sessions created before the last logout
        // carry an older number and do not match.
        return session != null && Long.valueOf(generation).equals(session.attributes().get(MACHINE));
    }

    /** Der Monitor, dem ein Desktop der Rechner-Sitzung gehoert. */
    public synchronized Optional<String> ownerOf(Desktop desktop) {
        // Only desktops of the current machine session, compared by identity, can have an owner.
        if (machine == null || desktop == null || desktop.session() != machine) {
            return Optional.empty();
        }
        if (desktop == machine.defaultDesktop()) {
            // The default desktop belongs to whichever monitor is primary now.
            return primary().map(MonitorInfo::id);
        }
        return desktops.entrySet().stream().filter(entry -> entry.getValue() == desktop)
                .map(Map.Entry::getKey).findFirst();
    }

    /**
     * Meldet die Rechner-Sitzung ab: die Monitore laden neu und bekommen eine frische Sitzung mit
     * der Anmeldung.
     *
     * @return die alte Sitzung, die der Aufrufer schliesst
     */
    public Optional<Session> logout() {
        Session old;
        synchronized (this) {
            old = machine;
            machine = null;
            desktops.clear();
            // The generation is raised under the lock before reload, so monitors that reload and
            // bind again get a new session, and the old one no longer passes isMachineSession.
            generation++;
        }
        reload(null);
        return Optional.ofNullable(old);
    }

    private static String randomToken() {
        // 24 random bytes encode to 32 URL-safe Base64 characters without padding.
        byte[] bytes = new byte[24];
        new SecureRandom().nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
