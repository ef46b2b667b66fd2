package de.dn.synapse.vfs;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Ein einzelner Zugriff auf das VFS, wie ihn die Einklinkpunkte an {@link Vfs#ACCESS} sehen:
 * {@code begin} und {@code end} erhalten dieselbe Instanz, die unterwegs die übertragenen Bytes zählt.
 */
public final class VfsAccess {

    /** Art des Zugriffs. */
    public enum Operation {
        LIST, STAT, READ, WRITE, MKDIR, DELETE, MOVE
    }

    private static final AtomicLong IDS = new AtomicLong();

    /** Der Zugriff, der auf dem aktuellen Thread gerade läuft. */
    private static final ThreadLocal<VfsAccess> CURRENT = new ThreadLocal<>();

    /**
     * The counter is shared by all accesses, so ids are unique and start at 1.
     */
    private final long id = IDS.incrementAndGet();
    private final Operation operation;
    private final String path;
    private final String target;
    private final String mount;
    private final String requester;
    private final String user;
    private final String note;
    /**
     * Taken at construction, before begin() runs.
     */
    private final long started = System.currentTimeMillis();
    /**
     * -1 means unknown until total(long) is called.
     */
    private volatile long total = -1L;
    private volatile String source = "";
    /**
     * Atomic so that counting on the transfer thread and reading by monitors can overlap.
     */
    private final AtomicLong done = new AtomicLong();

    VfsAccess(Operation operation, String path, String target, String mount, String requester, String note) {
        // Without a user, the empty string is stored.
        this(operation, path, target, mount, requester, "", note);
    }

    /**
     * @param user die Person, für die der Zugriff läuft – {@code null} wird zu {@code ""}
     */
    VfsAccess(Operation operation, String path, String target, String mount, String requester, String user, String note) {
        this.operation = operation;
        this.path = path;
        this.target = target;
        this.mount = mount;
        this.requester = requester;
        this.user = user == null ? "" : user;
        this.note = note == null ? "" : note;
    }

    /** Die Person, für die der Zugriff läuft, oder {@code ""}. */
    public String user() {
        return user;
    }

    /** Der Zugriff, der auf dem aktuellen Thread gerade läuft, oder {@code null}. */
    public static VfsAccess current() {
        return CURRENT.get();
    }

    static void current(VfsAccess access) {
        // null removes the thread-local value instead of storing null.
        if (access == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(access);
        }
    }

    public long id() {
        return id;
    }

    public Operation operation() {
        return operation;
    }

    /** Der angefragte Pfad. */
    public String path() {
        return path;
    }

    public String target() {
        return target;
    }

    /** Das Laufwerk, auf dem der Pfad liegt. */
    public String mount() {
        return mount;
    }

    /** Wer den Zugriff angestoßen hat – z. B. {@code "system"}. */
    public String requester() {
        return requester;
    }

    /** Freitext zum Zugriff, oder {@code ""}. */
    public String note() {
        return note;
    }

    /** Zeitpunkt des Beginns – Epoch-Millisekunden. */
    public long started() {
        return started;
    }

    public long total() {
        return total;
    }

    public void total(long bytes) {
        this.total = bytes;
    }

    public long done() {
        return done.get();
    }

    /** Zählt übertragene Bytes hinzu; Werte bis {@code 0} werden übergangen. */
    public void advance(long bytes) {
        // Zero and negative counts are ignored, so done never decreases.
        if (bytes > 0) {
            done.addAndGet(bytes);
        }
    }

    /** Woher die Bytes kommen, oder {@code ""}. */
    public String source() {
        return source;
    }

    public void source(String value) {
        // null is stored as "", so source() never returns null.
        this.source = value == null ? "" : value;
    }

    @Override
    public String toString() {
        return operation + " " + path + " (" + requester + ")";
    }
}
