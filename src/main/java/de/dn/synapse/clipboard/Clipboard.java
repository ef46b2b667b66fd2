/*
 * Keeps a per-user clipboard history in memory and can mirror administrators' text to and from the
 * machine's own desktop clipboard. Writing, removing and clearing change the history under the
 * object's monitor, then call changed outside it, so listeners from onChange never run while the
 * history is locked. The method of makes one instance per kernel and, when a host clipboard was
 * found, schedules takeFromHost once a second. The poller and giveToHost share hostSeen, so text
 * handed over in one direction is not picked up again in the other. All entries take ids from one
 * counter, so ids are unique across users.
 */
package de.dn.synapse.clipboard;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.Admins;
import de.dn.synapse.vfs.Vfs;

import java.awt.GraphicsEnvironment;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The clipboard history of every user, shared by all of the user's sessions and programs: text
 * entries and file entries (copied or cut), newest first. With {@code system/clipboard/host} the
 * text of administrators is shared both ways with the host's own clipboard, where the host has a
 * desktop.
 */
public final class Clipboard {
    private static final Logger log = LoggerFactory.getLogger(Clipboard.class);

    /** Entries kept per user; older ones drop out. */
    static final int MAX_ENTRIES = 50;
    /**
     * Longest preview in characters, with the ellipsis included: a longer line keeps its first 79
     * characters plus one ellipsis character.
     */
    private static final int PREVIEW = 80;
    /**
     * Registry switch, read on every use; sharing also needs the host clipboard found at
     * construction.
     */
    private static final String HOST_SETTING = "system/clipboard/host";

    /** One clipboard entry: text, or files with {@code cut} telling a move from a copy. */
    public record Entry(long id, long time, String text, List<String> files, boolean cut, String source) {

        /**
         * Text entries always carry List.of(), and files stores an entry only with at least one
         * path, so the path list alone tells the two kinds apart.
         */
        public boolean isFiles() {
            return !files.isEmpty();
        }

        /** One short line for lists: the start of the text, or the file names. */
        public String preview() {
            String shown;
            if (isFiles()) {
                List<String> names = new ArrayList<>();
                for (String path : files) names.add(Vfs.name(path));
                shown = String.join(", ", names);
            } else {
                // Collapses line breaks and runs of whitespace to single spaces so that a
                // multi-line text fits on one list line; for example "  a\n\n b " becomes "a b".
                shown = text.strip().replaceAll("\\s+", " ");
            }
            // Example: a 100-character text shows its first 79 characters and "…", 80 in all; 80
            // characters or fewer are shown unchanged.
            return shown.length() > PREVIEW ? shown.substring(0, PREVIEW - 1) + "…" : shown;
        }
    }

    private final Kernel kernel;
    /** User to entries, newest first; guarded by {@code this}. */
    private final Map<String, Deque<Entry>> histories = new HashMap<>();
    /**
     * Copy-on-write, so changed can iterate without a lock while subscriptions are added or
     * removed.
     */
    private final List<Consumer<String>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Shared by all users and by the entries taken from the host; incrementAndGet makes the first
     * id 1.
     */
    private final AtomicLong ids = new AtomicLong();
    /**
     * Fixed once by probeHost at construction; the registry switch is checked separately on each
     * use.
     */
    private final boolean host;
    /** The host clipboard text last taken over or handed over, so neither side echoes it. */
    private volatile String hostSeen;

    private Clipboard(Kernel kernel) {
        this.kernel = kernel;
        this.host = probeHost();
    }

    /** The clipboard of this kernel, made on first use. */
    public static synchronized Clipboard of(Kernel kernel) {
        // The lambda runs only when the kernel has no Clipboard yet, and the class-wide lock on
        // this method keeps two concurrent calls from both creating one and scheduling two
        // pollers.
        return kernel.extension(Clipboard.class).orElseGet(() -> {
            Clipboard created = new Clipboard(kernel);
            kernel.extend(Clipboard.class, created);
            if (created.host) {
                // The host clipboard has no portable change event: look once a second while
                // sharing is on.
                kernel.scheduler().scheduleWithFixedDelay(created::takeFromHost, 1, 1, TimeUnit.SECONDS);
            }
            return created;
        });
    }

    /** Whether this machine has a clipboard of its own to share (not headless). */
    public boolean hostAvailable() {
        return host;
    }

    // ── Writing ─────────────────────────────────────────────────────────────────

    /** Stores copied text; the same text copied again moves to the top. Empty text is ignored. */
    public void text(String user, String text, String source) {
        // A blank user or empty text returns before an id is taken, so nothing is stored and no
        // listener is called.
        if (user == null || user.isBlank() || text == null || text.isEmpty()) return;
        // The predicate first removes an older text entry with equal text, so a repeated copy gets
        // a new id and time and moves to the top instead of appearing twice.
        add(user, new Entry(ids.incrementAndGet(), System.currentTimeMillis(), text, List.of(), false,
                source == null ? "" : source), old -> !old.isFiles() && old.text().equals(text));
        // Only administrators' text goes to the host, and only while sharing is on; this runs
        // after add has released the history lock.
        if (sharing() && Admins.isAdmin(kernel.registry(), user)) giveToHost(text);
    }

    /** Stores copied ({@code cut} false) or cut files, given as Vfs paths. */
    public void files(String user, List<String> paths, boolean cut) {
        if (user == null || user.isBlank() || paths == null || paths.isEmpty()) return;
        // The copy keeps later changes to the caller's list out of both the stored entry and the
        // duplicate check, which needs the same paths in the same order; a null path makes
        // List.copyOf throw.
        List<String> copy = List.copyOf(paths);
        add(user, new Entry(ids.incrementAndGet(), System.currentTimeMillis(), "", copy, cut, "Dateien"),
                old -> old.isFiles() && old.files().equals(copy));
    }

    /** A cut entry has been pasted: it is used up. */
    public void consumed(String user, long entryId) {
        // Same as remove: an unknown user or id changes nothing and notifies nobody.
        remove(user, entryId);
    }

    public void remove(String user, long entryId) {
        boolean removed;
        synchronized (this) {
            Deque<Entry> entries = histories.get(user);
            // Ids are unique, so at most one entry matches.
            removed = entries != null && entries.removeIf(entry -> entry.id() == entryId);
        }
        // Listeners run only when an entry was actually removed, after the lock is released.
        if (removed) changed(user);
    }

    public void clear(String user) {
        boolean had;
        synchronized (this) {
            // The whole deque leaves the map, so afterwards history returns an empty list;
            // clearing an already empty history notifies nobody.
            Deque<Entry> entries = histories.remove(user);
            had = entries != null && !entries.isEmpty();
        }
        if (had) changed(user);
    }

    private void add(String user, Entry entry, Predicate<Entry> replaces) {
        synchronized (this) {
            Deque<Entry> entries = histories.computeIfAbsent(user, key -> new ArrayDeque<>());
            entries.removeIf(replaces);
            // Newest first; after this the oldest entries beyond MAX_ENTRIES drop off the tail, so
            // with 50 stored the next add removes the oldest.
            entries.addFirst(entry);
            while (entries.size() > MAX_ENTRIES) entries.removeLast();
        }
        // Listeners are told outside the lock, including when an entry only moved to the top.
        changed(user);
    }

    // ── Reading ─────────────────────────────────────────────────────────────────

    /** Newest first. */
    public synchronized List<Entry> history(String user) {
        Deque<Entry> entries = histories.get(user);
        // An immutable snapshot, so callers can read it while the history keeps changing.
        return entries == null ? List.of() : List.copyOf(entries);
    }

    /** The newest text entry's text. */
    public synchronized Optional<String> latestText(String user) {
        // Takes the same monitor again through history; empty when the user has only file entries
        // or no history.
        return history(user).stream().filter(entry -> !entry.isFiles()).map(Entry::text).findFirst();
    }

    /** The newest file entry. */
    public synchronized Optional<Entry> latestFiles(String user) {
        return history(user).stream().filter(Entry::isFiles).findFirst();
    }

    /**
     * Calls {@code changedUser} with the user whose history changed.
     *
     * @return ends the subscription
     */
    public Runnable onChange(Consumer<String> changedUser) {
        listeners.add(changedUser);
        // The returned Runnable removes this exact consumer; a consumer added twice is called
        // twice, and each unsubscribe removes one registration.
        return () -> listeners.remove(changedUser);
    }

    private void changed(String user) {
        for (Consumer<String> listener : listeners) {
            try {
                // Listeners run on the thread that made the change, the one-second poller
                // included; one that throws is logged and the rest are still called.
                listener.accept(user);
            } catch (RuntimeException e) {
                log.warn("Clipboard listener failed", e);
            }
        }
    }

    // ── Host clipboard ──────────────────────────────────────────────────────────

    private boolean sharing() {
        // Read on every call, so changing the registry value takes effect while the program runs;
        // an unset value means off.
        return host && kernel.registry().getBoolean(HOST_SETTING, false);
    }

    private static boolean probeHost() {
        try {
            // Any RuntimeException or Error while probing counts as no host, as does a headless
            // environment.
            return !GraphicsEnvironment.isHeadless() && Toolkit.getDefaultToolkit().getSystemClipboard() != null;
        } catch (RuntimeException | Error e) {
            return false;
        }
    }

    private void giveToHost(String text) {
        try {
            // Set before writing, so the next poll sees this text as already known and does not
            // add it back to the administrators' histories.
            hostSeen = text;
            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new StringSelection(text), null);
        } catch (RuntimeException e) {
            log.debug("Host clipboard not writable: {}", e.toString());
        }
    }

    /** New text on the host goes into the history of every administrator. */
    private void takeFromHost() {
        // Checked on each tick, so the scheduled poller does nothing while the switch is off.
        if (!sharing()) return;
        String text;
        try {
            java.awt.datatransfer.Clipboard system = Toolkit.getDefaultToolkit().getSystemClipboard();
            // Content that is not text is skipped without error.
            if (!system.isDataFlavorAvailable(DataFlavor.stringFlavor)) return;
            text = (String) system.getData(DataFlavor.stringFlavor);
        } catch (Exception e) {
            // busy or foreign content: try again next time
            return;
        }
        // Host text equal to hostSeen is ignored, so each new host text is taken once and not
        // again every second.
        if (text == null || text.isEmpty() || text.equals(hostSeen)) return;
        hostSeen = text;
        // Each name from Admins.marked is checked with isAdmin before it gets its own entry and
        // id; add is called directly instead of text, so the text is not handed back to the host.
        for (String admin : Admins.marked(kernel.registry())) {
            if (!Admins.isAdmin(kernel.registry(), admin)) continue;
            add(admin, new Entry(ids.incrementAndGet(), System.currentTimeMillis(), text, List.of(), false,
                    "Rechner"), old -> !old.isFiles() && old.text().equals(text));
        }
    }
}
