package de.dn.synapse.station;

import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.api.session.SessionBinding;
import de.dn.jsd.api.session.Sessions;
import de.dn.synapse.kernel.Registry;

import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/**
 * Der Verzeichnisdienst der Stationen: benannte Arbeitsplätze mit je einer
 * Sitzung. Ihre Daten liegen unter dem {@code stations/}-Teilbaum der
 * Registry. Daneben werden laufende Sitzungen ohne Station zum Betreten
 * mit Schlüssel gemeldet.
 */
public final class StationManager {

    public static final String STATION = "synapse.station";
    public static final String PARAM = "station";
    public static final String VIEW = "view";
    public static final String KEY = "key";
    private static final int DEFAULT_WIDTH = 1280;
    private static final int DEFAULT_HEIGHT = 800;

    private final Registry registry;
    /** Sitzung je Station. */
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    /** Adressen der angemeldeten Geräte je Station. */
    private final Map<String, Set<String>> devices = new ConcurrentHashMap<>();
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();

    public StationManager(Registry registry) {
        this.registry = registry;
        // putIfAbsent keeps values that are already stored.
        registry.putIfAbsent("system/stations/viewMode", "fit");
        registry.putIfAbsent("system/stations/jumpAllScreens", false);
        // Any change below "stations" notifies the listeners.
        registry.watch("stations", (path, value) -> fire());
    }

    /** Eine angemeldete Sitzung als Bildschirmfreigabe-Eintrag. */
    public record LiveSession(String id, String title, int width, int height, String key) {}

    private final Map<String, Session> live = new ConcurrentHashMap<>();
    private volatile Function<Session, String> describer = s -> null;

    /** Der Sitzungs-Beschreiber liefert den Titel für den Freigabe-Blick. */
    public void describer(Function<Session, String> d) { describer = d; }

    /** Meldet eine Sitzung als Freigabe-Eintrag. Der Anmeldeschlüssel wird
     *  hier erzeugt und hängt an der Sitzung. */
    public void track(Session session) {
        byte[] raw = new byte[12];
        new SecureRandom().nextBytes(raw);
        // 12 random bytes give a 24-character hex key. Each call to track writes a new key, so any
        // earlier attach address stops working.
        session.attributes().put(ATTACH_KEY, HexFormat.of().formatHex(raw));
        live.put(liveId(session), session);
        fire();
    }

    /** Eine Sitzungskennung hinter dem {@code @} – einem Zeichen, das im
     *  Stationsnamen nicht vorkommt. */
    private static String liveId(Session session) {
        // Keeps only letters and digits, then at most ten of them, e.g. "ab-12_cd34ef56gh" becomes
        // "@ab12cd34ef". Sessions whose ids share these first ten characters share one entry, and
        // the later call to track replaces the earlier one.
        String core = session.id().replaceAll("[^A-Za-z0-9]", "");
        return "@" + core.substring(0, Math.min(10, core.length()));
    }

    /** Adressparameter zum Betreten einer Sitzung; der Schlüssel liegt an
     *  der Sitzung. */
    public static final String ATTACH = "attach";
    private static final String ATTACH_KEY = "synapse.attachKey";

    /** Eine Kennung, die eine laufende Sitzung statt einer Station meint. */
    public static boolean isLiveSession(String name) {
        return name != null && name.startsWith("@");
    }

    /** Alle laufenden Sitzungen – abzüglich derer, die an einer Station hängen.
     *  Eine Sitzung ohne Beschreiber-Titel bleibt außen vor. */
    public List<LiveSession> liveSessions() {
        List<LiveSession> all = new ArrayList<>();
        // Closed sessions are dropped here first, so the map only shrinks when the list is read.
        live.values().removeIf(Session::isClosed);
        for (var entry : live.entrySet()) {
            Session session = entry.getValue();
            // Sessions bound to a station appear as that station and are not listed a second time.
            if (stationOf(session).isPresent()) {
                continue;
            }
            String title;
            try {
                title = describer.apply(session);
            } catch (RuntimeException neverAbort) {
                // Ein Beschreiber ohne Antwort zählt wie keiner.
                title = null;
            }
            // The default describer returns null, so nothing is listed until a describer is set.
            if (title == null) {
                continue;
            }
            int[] nominal = sizeOf(session);
            all.add(new LiveSession(entry.getKey(), title, nominal[0], nominal[1],
                    String.valueOf((Object) session.attributes().get(ATTACH_KEY))));
        }
        // Sorting by title and then id gives a stable order when titles repeat.
        all.sort(Comparator.comparing(LiveSession::title).thenComparing(LiveSession::id));
        return all;
    }

    public java.util.Optional<LiveSession> liveSession(String id) {
        // Builds the whole list on each lookup. Only sessions that liveSessions() would list are
        // found, so attachUrl throws for all others.
        return liveSessions().stream().filter(s -> s.id().equals(id)).findFirst();
    }

    /** Die Bildschirmfreigabe-Kennung einer Sitzung. */
    public String liveIdOf(Session session) {
        return liveId(session);
    }

    /** Betritt eine laufende Sitzung – nur mit ihrem Schlüssel. */
    public SessionBinding attach(String id, String givenKey) {
        // Reads the live map directly and not liveSessions(), so any tracked session that is still
        // open can be entered with its key.
        Session session = live.get(id);
        if (session == null || session.isClosed()) {
            return SessionBinding.reject("Diese Sitzung gibt es nicht mehr.");
        }
        String expected = String.valueOf((Object) session.attributes().get(ATTACH_KEY));
        // MessageDigest.isEqual compares in time that does not depend on where the bytes first
        // differ. A missing key is compared as the empty string.
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                (givenKey == null ? "" : givenKey).getBytes(StandardCharsets.UTF_8))) {
            return SessionBinding.reject("Der Schlüssel für diese Sitzung stimmt nicht.");
        }
        return SessionBinding.to(session, session.defaultDesktop());
    }

    /** Die Adresse, an der ein Gast die Sitzung betritt. */
    public String attachUrl(String id, String mode) {
        var session = liveSession(id).orElseThrow(
                () -> new IllegalArgumentException("Unbekannte Sitzung " + id));
        return "/?" + ATTACH + "=" + encode(id)
                + "&view=" + ("native".equals(mode) ? "native" : "fit")
                + "&sw=" + session.width() + "&sh=" + session.height()
                + "&key=" + encode(session.key());
    }

    /** Die Größe, mit der eine laufende Sitzung gemeldet wird: ihr erster
     *  Bildschirm mit gültigen Maßen, sonst Standard. */
    private static int[] sizeOf(Session session) {
        for (Screen screen : session.screens()) {
            if (screen.width() > 0 && screen.height() > 0) {
                return new int[] {screen.width(), screen.height()};
            }
        }
        return new int[] {DEFAULT_WIDTH, DEFAULT_HEIGHT};
    }

    /** Inhalt einer Station. */
    public record Station(String name, String title, int width, int height, boolean autoSize,
                          String user, List<String> apps, boolean online) {}

    /** Namen aller Stationen. */
    public List<String> names() {
        return registry.folders("stations");
    }

    public Optional<Station> station(String name) {
        if (!names().contains(name)) {
            return Optional.empty();
        }
        String base = "stations/" + name + "/";
        int width = registry.getInt(base + "width", 0);
        int height = registry.getInt(base + "height", 0);
        // A stored size of zero or below in either dimension means the size is measured from the
        // registered devices.
        boolean auto = width <= 0 || height <= 0;
        if (auto) {
            int[] measured = measured(name);
            width = measured[0];
            height = measured[1];
        }
        List<String> apps = new ArrayList<>();
        // Splits on commas and whitespace, e.g. "term, files  editor" gives three apps. A leading
        // separator produces an empty first part, which the blank check drops.
        for (String app : registry.getString(base + "apps", "").split("[,\\s]+")) {
            if (!app.isBlank()) {
                apps.add(app.trim());
            }
        }
        Session session = sessions.get(name);
        return Optional.of(new Station(name,
                registry.getString(base + "title", name),
                width, height, auto,
                registry.getString(base + "user", ""),
                apps,
                session != null && !session.isClosed() && !session.screens().isEmpty()));
    }

    public List<Station> stations() {
        List<Station> all = new ArrayList<>();
        for (String name : names()) {
            station(name).ifPresent(all::add);
        }
        return all;
    }

    public void create(String name, String title, int width, int height,
                       String user) {
        if (!isValidName(name)) {
            throw new IllegalArgumentException(
                    "Stationsname: Kleinbuchstaben, Ziffern, Bindestrich");
        }
        String base = "stations/" + name + "/";
        // Title, size and user are overwritten on every call. Apps and key are only set when
        // absent, so creating the station again keeps both.
        registry.put(base + "title", title == null || title.isBlank() ? name : title);
        // Größe 0 × 0 bedeutet: Fenstergröße der angemeldeten Geräte.
        registry.put(base + "width", width);
        registry.put(base + "height", height);
        registry.put(base + "user", user == null ? "" : user);
        registry.putIfAbsent(base + "apps", "");
        // Anmeldeschlüssel: wird nur gesetzt, wenn die Station noch keinen hat.
        byte[] raw = new byte[9];
        new SecureRandom().nextBytes(raw);
        registry.putIfAbsent(base + "key", HexFormat.of().formatHex(raw));
    }

    /** Der Anmeldeschlüssel; leer für Stationen, die keinen verlangen. */
    public String key(String name) {
        return registry.getString("stations/" + name + "/key", "");
    }

    public void delete(String name) {
        registry.delete("stations/" + name);
        Session session = sessions.remove(name);
        if (session != null && !session.isClosed()) {
            session.close();
        }
    }

    public static boolean isValidName(String name) {
        // 1 to 40 characters, starting with a lowercase letter or a digit. This excludes "/" and
        // "@", which mark remote stations and live sessions.
        return name != null && name.matches("[a-z0-9][a-z0-9-]{0,39}");
    }

    public String viewMode() {
        return "native".equalsIgnoreCase(registry.getString("system/stations/viewMode", "fit"))
                ? "native" : "fit";
    }

    public boolean jumpAllScreens() {
        return registry.getBoolean("system/stations/jumpAllScreens", false);
    }

    /** Eingang einer Station: prüft den Schlüssel und bindet an die Sitzung
     *  der Station, die bei Bedarf neu angelegt wird. */
    public SessionBinding bind(String name, String remoteAddress, boolean device,
                               String givenKey, Sessions all) {
        if (!names().contains(name)) {
            return SessionBinding.reject("Unbekannte Station: " + name);
        }
        // Von Loopback-Adressen aus wird der Schlüssel nicht verlangt.
        String key = key(name);
        // The key check is skipped when the station has no key or the caller is on loopback. With
        // a null address it is required.
        if (!key.isEmpty() && !isLoopback(remoteAddress)
                && !MessageDigest.isEqual(key.getBytes(StandardCharsets.UTF_8),
                (givenKey == null ? "" : givenKey).getBytes(StandardCharsets.UTF_8))) {
            return SessionBinding.reject(
                    "Diese Station verlangt ihren Schlüssel in der Adresse (&key=…); "
                            + "die vollständige Adresse steht im Programm „Stationen“.");
        }
        // Only device logins are recorded. Their screens alone decide the measured size of a
        // station without a fixed size.
        if (device && remoteAddress != null) {
            devices.computeIfAbsent(name, k -> ConcurrentHashMap.newKeySet()).add(remoteAddress);
        }
        // compute makes the check and the creation one atomic step, so concurrent binds share one
        // session. A closed session is replaced.
        Session session = sessions.compute(name, (station, existing) -> {
            if (existing != null && !existing.isClosed()) {
                return existing;
            }
            Map<String, Object> attrs = new LinkedHashMap<>();
            // This attribute is what stationOf reads, and it keeps the session out of
            // liveSessions().
            attrs.put(STATION, station);
            attrs.put("synapse.desktopName", registry.getString("stations/" + station + "/title", station));
            return all.create(attrs);
        });
        // Listeners are notified even when an existing session is reused.
        fire();
        return SessionBinding.to(session, session.defaultDesktop());
    }

    /** Station einer Sitzung – leer für Sitzungen ohne Station. */
    public Optional<String> stationOf(Session session) {
        Object name = session == null ? null : session.attributes().get(STATION);
        return name instanceof String station ? Optional.of(station) : Optional.empty();
    }

    public Optional<Session> session(String name) {
        Session found = sessions.get(name);
        return found != null && !found.isClosed() ? Optional.of(found) : Optional.empty();
    }

    /** Maße eines angemeldeten Geräts – oder Standard. */
    private int[] measured(String name) {
        Session session = sessions.get(name);
        Set<String> addresses = devices.getOrDefault(name, Set.of());
        if (session != null && !session.isClosed()) {
            for (Screen screen : session.screens()) {
                // Screens of viewers that did not log in as a device are ignored.
                if (addresses.contains(screen.remoteAddress())
                        && screen.width() > 0 && screen.height() > 0) {
                    return new int[] {screen.width(), screen.height()};
                }
            }
        }
        return new int[] {DEFAULT_WIDTH, DEFAULT_HEIGHT};
    }

    /** Ob die Adresse (ohne Klammern und Port) eine Loopback-Adresse ist. */
    public static boolean isLoopback(String remoteAddress) {
        if (remoteAddress == null) {
            return false;
        }
        try {
            String host = remoteAddress.replaceAll("^\\[|]$|]?:\\d+$", "").replaceAll("^/", "");
            return InetAddress.getByName(host).isLoopbackAddress();
        } catch (Exception unparsable) {
            // An address that cannot be parsed counts as not loopback, so the key is then
            // required.
            return false;
        }
    }

    /** Adresse zum Anmelden an einer Station. */
    public String deviceUrl(String name) {
        return "/?" + PARAM + "=" + encode(name) + keyParameter(name);
    }

    /** {@code &key=…}, wenn die Station einen Schlüssel führt; leer für
     *  schlüssellose Stationen. */
    private String keyParameter(String name) {
        String key = key(name);
        return key.isEmpty() ? "" : "&" + KEY + "=" + encode(key);
    }

    /** Verzeichnis der Stationen und laufenden Sitzungen als fertige Antwort
     *  für den Verbund.
     *
     *  <p>{@code open} sagt, ob der Dienst nicht nur an 127.0.0.1/localhost
     *  gebunden ist. */
    public Map<String, Object> describe() {
        List<Object> list = new ArrayList<>();
        for (Station station : stations()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", station.name());
            item.put("title", station.title());
            item.put("width", station.width());
            item.put("height", station.height());
            item.put("online", station.online());
            String key = key(station.name());
            item.put("key", key);
            list.add(item);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        // The fallback matches the port that RemoteStations assumes when a reply has none.
        reply.put("port", registry.getInt("system/desktop/port", 8470));
        String address = registry.getString("system/desktop/bindAddress", "127.0.0.1");
        // Only these two exact values count as closed. A remote peer marks entries as viewable
        // only when this is true.
        reply.put("open", !address.equals("127.0.0.1") && !address.equalsIgnoreCase("localhost"));
        reply.put("stations", list);
        // Laufende Sitzungen ohne Station, mit ihrem Anmeldeschlüssel.
        List<Object> sessions = new ArrayList<>();
        for (LiveSession session : liveSessions()) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("name", session.id());
            item.put("title", session.title());
            item.put("width", session.width());
            item.put("height", session.height());
            item.put("online", true);
            item.put("key", session.key());
            sessions.add(item);
        }
        reply.put("sessions", sessions);
        return reply;
    }

    /**
     * Adresse für den Blick auf eine Station oder laufende Sitzung im
     * gewählten Modus, mit der Größe der Station.
     */
    public String viewUrl(String name, String mode) {
        if (isLiveSession(name)) {
            return attachUrl(name, mode);
        }
        Station station = station(name)
                .orElseThrow(() -> new IllegalArgumentException("Unbekannte Station " + name));
        String view = "native".equals(mode) ? "native" : "fit";
        return "/?" + PARAM + "=" + encode(name)
                + "&" + VIEW + "=" + view
                + "&sw=" + station.width() + "&sh=" + station.height()
                + keyParameter(name);
    }

    /**
     * Nächste (+1) oder vorige (-1) Station im Umlauf; {@code null} steht
     * für den virtuellen Arbeitsplatz.
     */
    public String neighbour(String current, int direction) {
        List<String> order = new ArrayList<>();
        // null is the first element and stands for the virtual workplace. ArrayList.indexOf finds
        // null as well.
        order.add(null); // virtuelle Station
        order.addAll(names());
        int index = order.indexOf(current);
        // A name that is unknown or no longer exists is treated as the virtual workplace.
        if (index < 0) {
            index = 0;
        }
        // floorMod wraps in both directions. With names [a, b], the order is [null, a, b]; from
        // null with -1 the index is floorMod(-1, 3) = 2, which gives "b".
        int next = Math.floorMod(index + direction, order.size());
        return order.get(next);
    }

    /** Beobachtet Stationen- und Sitzungsänderungen. Liefert den
     *  Abmelde-Handgriff. */
    public Runnable onChange(Runnable listener) {
        // The returned handle removes this listener. CopyOnWriteArrayList lets it unregister while
        // fire iterates.
        listeners.add(listener);
        return () -> listeners.remove(listener);
    }

    private void fire() {
        // Runs on the caller's thread. An exception from one listener skips the rest and reaches
        // the caller.
        listeners.forEach(Runnable::run);
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
