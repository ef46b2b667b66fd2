package de.dn.synapse.station;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.net.NetworkApi;
import de.dn.synapse.net.Peer;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

/**
 * Stationen und laufende Sitzungen der anderen Knoten im Verbund.
 *
 * <p>Stationen werden unter zusammengesetzten Namen geführt
 * ({@code knoten/station}); {@link #refresh()} fragt alle Peers parallel
 * über {@link java.util.concurrent.Future}s.
 */
public final class RemoteStations {

    /** Ein entferntes Ziel; die Adresse setzt sich aus Host, Port, Name und
     *  Schlüssel zusammen. */
    public record Remote(String id, String node, String host, int port, String name, String title,
                          int width, int height, boolean online, boolean viewable, String key) {
        /** Adresse für den Browser; der Name ruft eine Station oder,
         *  hinter dem {@code @}, eine laufende Sitzung auf. */
        public String url(String mode) {
            // The local name decides the parameter, so a name starting with "@" opens a running
            // session through attach instead of a station.
            boolean live = StationManager.isLiveSession(name);
            String param = live ? StationManager.ATTACH : StationManager.PARAM;
            return "http://" + host + ":" + port + "/?"
                    + param + "=" + encode(name)
                    + "&view=" + ("native".equals(mode) ? "native" : "fit")
                    + "&sw=" + width + "&sh=" + height
                    + (key.isEmpty() ? "" : "&key=" + encode(key));
        }
    }

    private final Kernel kernel;
    private final Map<String, Remote> known = new ConcurrentHashMap<>();

    public RemoteStations(Kernel kernel) {
        this.kernel = kernel;
    }

    /** Fragt alle Knoten und meldet die gefundenen Stationen. */
    public List<Remote> refresh() {
        List<Future<List<Remote>>> jobs = new ArrayList<>();
        for (Peer peer : kernel.require(NetworkApi.class).peers()) {
            jobs.add(kernel.workers().submit(() -> ask(peer)));
        }
        List<Remote> all = new ArrayList<>();
        for (Future<List<Remote>> job : jobs) {
            try {
                all.addAll(job.get());
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                break;
            } catch (Exception ignored) {
                // einzelner Knoten gab nicht Antwort; die anderen zählen
            }
        }
        all.sort(Comparator.comparing(Remote::id));
        // Every refresh replaces the whole map, so stations of a peer that did not answer can no
        // longer be found.
        known.clear();
        all.forEach(remote -> known.put(remote.id(), remote));
        return all;
    }

    /** Ziel zum zusammengesetzten Station-Namen. */
    public Optional<Remote> find(String stationName) {
        // Checks for null first, because ConcurrentHashMap.get throws on a null key.
        return Optional.ofNullable(stationName == null ? null : known.get(stationName));
    }

    /** Ein Name gehört dem Verbund, wenn er den Knoten vor der Station trägt. */
    public static boolean isRemote(String stationName) {
        return stationName != null && stationName.contains("/");
    }

    @SuppressWarnings("unchecked")
    private List<Remote> ask(Peer peer) throws Exception {
        Map<String, Object> reply = kernel.bus().request(peer.id() + "/stations", "list", Map.of(),
                Duration.ofSeconds(3));
        List<Remote> result = new ArrayList<>();
        // A reply without a station list yields nothing from this peer, even if it lists sessions.
        if (!(reply.get("stations") instanceof List<?> list)) {
            return result;
        }
        // Uses the same fallback port that the directory reply uses when no port is configured.
        int port = reply.get("port") instanceof Number number ? number.intValue() : 8470;
        boolean open = Boolean.TRUE.equals(reply.get("open"));
        // Host aus der direkten Adresse des Peers, ohne Schema und Port
        String address = peer.directAddress();
        String host = address == null ? "" : address.replaceFirst("^https?://", "").replaceFirst(":\\d+/?$", "");
        List<Object> all = new ArrayList<>(list);
        // Running sessions are read in the same shape as stations, so both become entries in the
        // same list.
        if (reply.get("sessions") instanceof List<?> laufende) {
            all.addAll(laufende);
        }
        for (Object entry : all) {
            if (entry instanceof Map<?, ?> rawStation) {
                Map<String, Object> map = (Map<String, Object>) rawStation;
                if (map.get("name") == null) {
                    continue;
                }
                String local = String.valueOf(map.get("name"));
                // The id is "node/name", e.g. "alpha/lab-1". Station names cannot contain "/", so
                // isRemote can tell these ids from local names.
                result.add(new Remote(peer.name() + "/" + local,
                        peer.name(),
                        host,
                        port,
                        local,
                        String.valueOf(map.get("title")),
                        number(map.get("width"), 1280),
                        number(map.get("height"), 800),
                        Boolean.TRUE.equals(map.get("online")),
                        // nur sichtbar, wenn der Knoten nach außen offen ist
                        // und eine Adresse bekannt ist
                        open && !host.isEmpty(),
                        map.get("key") == null ? "" : String.valueOf(map.get("key"))));
            }
        }
        return result;
    }

    /**
     * Values that are not numbers, and values of zero or below, fall back; e.g. a width of 0
     * becomes 1280.
     */
    private static int number(Object value, int fallback) {
        return value instanceof Number n && n.intValue() > 0 ? n.intValue() : fallback;
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
