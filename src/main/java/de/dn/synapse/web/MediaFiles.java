/*
 * Keeps a map from random hex tickets to a path plus the VFS view used to read it. The web proxy
 * looks tickets up through find and serves them under PREFIX, and a ticket lives until revoke
 * removes it. The static helpers build proxy addresses, classify files by MIME type, and map
 * bundled wallpaper ids to classpath resources.
 */
package de.dn.synapse.web;

import de.dn.synapse.vfs.MimeTypes;
import de.dn.synapse.vfs.Vfs;

import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tickets, ueber die der Web-Proxy eine Datei aus dem VFS an den Browser liefert: an
 * {@code <video>}, {@code <audio>}, {@code <img>} und als Download.
 *
 * <p>Ein Ticket ist eine zufaellige Kennung, gebunden an Pfad und VFS-Sicht dessen, der es
 * ausgestellt hat; seine Adresse auf dem Proxy ist {@link #address(String)}. Es gilt, bis es
 * zurueckgezogen wird.
 */
public final class MediaFiles {

    /** Pfadanfang der Medien-Adressen auf dem Proxy. */
    static final String PREFIX = "/media/";
    /** Pfadanfang der mitgelieferten Hintergrundbilder unter {@link #PREFIX}. */
    static final String WALLPAPERS = "wallpapers/";

    /** Eine ausgestellte Datei: Pfad und die Sicht, mit der sie gelesen wird. */
    record Ticket(String path, Vfs vfs) {}

    private final Vfs vfs;
    /**
     * A concurrent map, because callers issue and revoke tickets while the proxy's worker threads
     * look them up.
     */
    private final Map<String, Ticket> tickets = new ConcurrentHashMap<>();
    /**
     * Tickets come from SecureRandom, since holding a ticket is all the proxy asks for before
     * serving the file.
     */
    private final SecureRandom random = new SecureRandom();

    public MediaFiles(Vfs vfs) {
        this.vfs = vfs;
    }

    /** Stellt ein Ticket fuer {@code path} aus, gelesen mit der Sicht {@code vfs}. */
    public String issue(String path, Vfs vfs) {
        // 16 random bytes give a 32-character lowercase hex ticket.
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String ticket = HexFormat.of().formatHex(bytes);
        tickets.put(ticket, new Ticket(path, vfs));
        return ticket;
    }

    /** Stellt ein Ticket fuer {@code path} aus, gelesen mit dem eigenen VFS. */
    public String issue(String path) {
        return issue(path, vfs);
    }

    /** Zieht ein Ticket zurueck; {@code null} und unbekannte Tickets aendern nichts. */
    public void revoke(String ticket) {
        // The null check matters because ConcurrentHashMap rejects null keys with a
        // NullPointerException.
        if (ticket != null) {
            tickets.remove(ticket);
        }
    }

    /** Das Ticket, oder {@code null}, wenn es nicht (mehr) gilt. */
    Ticket find(String ticket) {
        // Same null guard as revoke; an unknown or revoked ticket simply gives null.
        return ticket == null ? null : tickets.get(ticket);
    }

    /** Die Adresse eines Tickets auf dem Proxy (ohne Schema, Host und Port). */
    public static String address(String ticket) {
        return PREFIX + ticket;
    }

    /** "image", "audio", "video" oder "" nach der Dateiendung. */
    public static String kind(String name) {
        // A MIME type such as "video/mp4" yields "video"; a type such as "application/pdf" matches
        // none of the three and gives "".
        String type = MimeTypes.of(name);
        for (String kind : new String[] {"image", "audio", "video"}) {
            // Including the slash keeps a longer type name that merely starts with "image" from
            // counting as an image.
            if (type.startsWith(kind + "/")) {
                return kind;
            }
        }
        return "";
    }

    /** Die Adresse eines mitgelieferten Hintergrundbilds auf dem Proxy, "" fuer unbekannte. */
    public static String wallpaper(String sampleId) {
        // The id may hold only lowercase letters, digits and hyphens, so no slash or dot can lead
        // outside the wallpaper folder; the id also passes only if the resource actually exists.
        if (sampleId == null || !sampleId.matches("[a-z0-9-]+")
                || MediaFiles.class.getResource(resource(sampleId)) == null) {
            return "";
        }
        // E.g. id "dawn" gives "/media/wallpapers/dawn.jpg", which WebProxy.media strips back to
        // the id.
        return PREFIX + WALLPAPERS + sampleId + ".jpg";
    }

    /** Der Klassenpfad eines Hintergrundbilds. */
    static String resource(String sampleId) {
        // The leading slash makes Class.getResource resolve from the classpath root, not from this
        // class's package.
        return "/de/dn/synapse/wallpapers/" + sampleId + ".jpg";
    }
}
