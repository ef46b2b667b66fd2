/*
 * Keeps a newest-first list of notices per user, capped at KEEP, and delivers new ones either
 * through post or through the "notify" bus endpoint that of(Kernel) binds once per kernel. Lists
 * are loaded lazily into byUser on first access. Names starting with "~" live only in memory, and
 * all others are read from and written to one JSON file per sanitized name under the kernel home.
 * Every mutation edits the cached list under that list's own monitor, then saves it and fires an
 * Event to the registered listeners, with a null notice when nothing was added. Quiet flags go to
 * the registry for persistent users and to an in-memory set for transient ones.
 */
package de.dn.synapse.notify;

import de.dn.jsd.api.json.Json;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.Admins;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Benutzerbezogene Hinweise: dauerhaft für permanente, {@code "~"}-prefixte für flüchtige
 * Nutzer — dort werden sie gehalten, aber nie auf die Platte geschrieben.
 */
public final class Notifications {
    private static final Logger log = LoggerFactory.getLogger(Notifications.class);

    /** Wie viele Hinweise je Nutzer bleiben. */
    public static final int KEEP = 100;

    /**
     * Recipient for post that expands to every name from the users supplier; null or blank user
     * names expand the same way.
     */
    public static final String EVERYONE = "*";

    /** An alle Administratoren statt an alle Nutzer. */
    public static final String ADMINS = "@admins";

    /** Präfix der Namen flüchtiger Nutzer. */
    public static final String TRANSIENT = "~";

    /** Stumm geschaltete flüchtige Nutzer; nur im Speicher gehalten. */
    private final Set<String> quietTransient = ConcurrentHashMap.newKeySet();
    private final Kernel kernel;
    /**
     * Directory holding one "<name>.json" file per persistent user; it is created on the first
     * save.
     */
    private final Path folder;

    /**
     * Ein Hinweis. {@code level} ist info/success/warning/error; {@code app} und
     * {@code argument} benennen, was ein Klick öffnet — leer heißt „keines".
     */
    public record Notice(long id, long time, String level, String title, String text, String icon, String app,
            String argument, boolean read) {
        /**
         * Normalizes nulls so every field is non-null: a blank level becomes "info", and a blank
         * icon is chosen from the final level, so a null level with a null icon gives "info" and
         * "notifications".
         */
        public Notice {
            level = level == null || level.isBlank() ? "info" : level;
            title = title == null ? "" : title;
            text = text == null ? "" : text;
            icon = icon == null || icon.isBlank() ? defaultIcon(level) : icon;
            app = app == null ? "" : app;
            argument = argument == null ? "" : argument;
        }

        Notice asRead() {
            return new Notice(id, time, level, title, text, icon, app, argument, true);
        }

        Map<String, Object> toMap() {
            Map<String, Object> map = new LinkedHashMap<>();
            map.put("id", id);
            map.put("time", time);
            map.put("level", level);
            map.put("title", title);
            map.put("text", text);
            map.put("icon", icon);
            map.put("app", app);
            map.put("argument", argument);
            map.put("read", read);
            return map;
        }

        /**
         * Reads back the map written by toMap. A missing or non-numeric id or time becomes 0, and
         * missing strings become "" before the constructor defaults apply. read is true only for a
         * real Boolean true.
         */
        static Notice fromMap(Map<?, ?> map) {
            return new Notice(number(map.get("id")), number(map.get("time")), string(map.get("level")),
                string(map.get("title")), string(map.get("text")), string(map.get("icon")),
                string(map.get("app")), string(map.get("argument")), Boolean.TRUE.equals(map.get("read")));
        }

        private static String defaultIcon(String level) {
            return switch (level == null ? "" : level) {
                case "success" -> "check-circle";
                case "warning" -> "warning";
                case "error" -> "error";
                default -> "notifications";
            };
        }
    }

    /**
     * Baut einen Hinweis. {@code icon} darf leer sein, dann folgt das Symbol der Stufe.
     */
    public static final class Draft {
        private final String title;
        private String text = "";
        private String level = "info";
        private String icon = "";
        private String app = "";
        private String argument = "";

        /**
         * The title is stored as given; a null title becomes "" only when the Notice is built.
         */
        private Draft(String title) {
            this.title = title;
        }

        public Draft text(String value) {
            text = value == null ? "" : value;
            return this;
        }

        public Draft level(String value) {
            // Null resets to "info"; a blank value is kept here and turned into "info" by the
            // Notice constructor.
            level = value == null ? "info" : value;
            return this;
        }

        public Draft icon(String value) {
            icon = value == null ? "" : value;
            return this;
        }

        /** Der Klick öffnet die Anwendung {@code appId} mit {@code what}. */
        public Draft opens(String appId, String what) {
            app = appId == null ? "" : appId;
            argument = what == null ? "" : what;
            return this;
        }
    }

    public static Draft notice(String title) {
        return new Draft(title);
    }

    /**
     * Seeded with the current time in milliseconds and incremented for every notice created, so
     * ids are distinct within this instance and a new run starts counting above its own start
     * time.
     */
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    /**
     * Cache of loaded lists: transient users are keyed by their raw name, persistent users by
     * safe(name), which is also their file name.
     */
    private final Map<String, List<Notice>> byUser = new ConcurrentHashMap<>();
    private final List<Consumer<Event>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Source of all user names for broadcast recipients; volatile so that a replacement made
     * through users(Supplier) is seen by later posts on other threads.
     */
    private volatile Supplier<List<String>> users;

    public record Event(String user, Notice added) {}

    private Notifications(Kernel kernel) {
        this.kernel = kernel;
        this.folder = kernel.home().resolve("notifications");
        this.users = () -> kernel.registry().folders("users");
    }

    /**
     * Bindet die Nutzermenge an eine andere Quelle.
     */
    public void users(Supplier<List<String>> value) {
        users = value;
    }

    /**
     * Synchronized so that concurrent first calls for one kernel create and register a single
     * instance; later calls return the registered one.
     */
    public static synchronized Notifications of(Kernel kernel) {
        return kernel.extension(Notifications.class).orElseGet(() -> {
            Notifications created = new Notifications(kernel);
            kernel.extend(Notifications.class, created);
            try {
                // The endpoint accepts only the "post" topic and turns the message fields into a
                // Draft; a missing user means EVERYONE.
                kernel.bus().bind("notify", message -> {
                    if (!"post".equals(message.topic())) {
                        throw new IllegalArgumentException("Unbekannt: " + message.topic());
                    }
                    Draft draft = notice(message.string("title", ""))
                        .text(message.string("text", ""))
                        .level(message.string("level", "info"))
                        .icon(message.string("icon", ""))
                        .opens(message.string("app", ""), message.string("argument", ""));
                    created.post(message.string("user", EVERYONE), draft);
                    return Map.of("ok", true);
                });
            } catch (IllegalStateException e) {
                log.debug("Endpoint notify already bound");
            }
            return created;
        });
    }

    /**
     * Stellt einen Hinweis zu und meldet ihn sofort.
     *
     * @param user {@link #EVERYONE}, {@link #ADMINS} oder ein Nutzername
     * @return der zuletzt zugestellte Hinweis, oder {@code null} ohne Empfänger
     */
    public Notice post(String user, Draft draft) {
        Notice last = null;
        // Each recipient gets a separate Notice with its own id, so marking or removing it for one
        // user leaves the others untouched.
        for (String name : recipients(user)) {
            Notice notice = new Notice(ids.incrementAndGet(), System.currentTimeMillis(), draft.level,
                draft.title, draft.text, draft.icon, draft.app, draft.argument, false);
            List<Notice> list = list(name);
            synchronized (list) {
                // Index 0 keeps the list newest-first. With 100 entries the add makes 101, and the
                // loop drops the oldest entry at the end, bringing it back to 100.
                list.add(0, notice);
                while (list.size() > KEEP) {
                    list.remove(list.size() - 1);
                }
            }
            // Saving and notifying happen after the list lock is released; the Event carries the
            // notice just added.
            save(name);
            fire(new Event(name, notice));
            last = notice;
        }
        // For a broadcast only the last recipient's notice is returned, and null when the
        // recipient list is empty.
        return last;
    }

    private List<String> recipients(String user) {
        // Null, blank, EVERYONE and ADMINS all expand to the known user names; anything else is
        // delivered to exactly that one name, whether or not such a user exists.
        if (user == null || user.isBlank() || user.equals(EVERYONE) || user.equals(ADMINS)) {
            List<String> known;
            try {
                // If the supplier throws, the registry's "users" folders serve as the fallback
                // list.
                known = users.get();
            } catch (RuntimeException e) {
                known = kernel.registry().folders("users");
            }
            List<String> names = new ArrayList<>();
            for (String key : known) {
                // Only ADMINS filters by admin status; the other broadcast forms keep every name.
                if (ADMINS.equals(user) && !Admins.isAdmin(kernel.registry(), key)) {
                    continue;
                }
                names.add(key);
            }
            return names;
        }
        return List.of(user);
    }

    /** Die Hinweise eines Nutzers, die neuesten zuerst. */
    public List<Notice> of(String user) {
        List<Notice> list = list(user);
        synchronized (list) {
            // Copied under the lock, so callers get an unmodifiable snapshot that later posts do
            // not change.
            return List.copyOf(list);
        }
    }

    public int unread(String user) {
        return (int) of(user).stream().filter(notice -> !notice.read()).count();
    }

    public void markAllRead(String user) {
        // Each notice is replaced by a read copy with the same id, because Notice is an immutable
        // record.
        change(user, list -> list.replaceAll(Notice::asRead));
    }

    public void remove(String user, long id) {
        change(user, list -> list.removeIf(notice -> notice.id() == id));
    }

    public void clear(String user) {
        change(user, List::clear);
    }

    /** Ist der Nutzer stumm geschaltet? */
    public boolean quiet(String user) {
        if (isTransient(user)) {
            return quietTransient.contains(user);
        }
        // Stored in the registry under users/<sanitized name>/notifications/quiet, defaulting to
        // false.
        return kernel.registry().getBoolean(key(user, "quiet"), false);
    }

    public void quiet(String user, boolean on) {
        if (isTransient(user)) {
            if (on) {
                quietTransient.add(user);
            } else {
                quietTransient.remove(user);
            }
        } else {
            kernel.registry().put(key(user, "quiet"), on);
        }
        // Fired with a null notice so listeners can refresh the quiet state.
        fire(new Event(user, null));
    }

    public static boolean isTransient(String user) {
        return user != null && user.startsWith(TRANSIENT);
    }

    /**
     * Vergisst einen flüchtigen Nutzer vollständig. Dauerhafte Nutzer bleiben unberührt.
     */
    public void forget(String user) {
        if (!isTransient(user)) {
            return;
        }
        // Only the in-memory state is dropped. Transient users never have a file, and no event is
        // fired.
        byUser.remove(user);
        quietTransient.remove(user);
    }

    private static String key(String user, String name) {
        // Characters other than letters, digits, dot, underscore and hyphen become "_", so user "a
        // b" maps to "users/a_b/notifications/<name>".
        return "users/" + user.replaceAll("[^A-Za-z0-9._-]", "_") + "/notifications/" + name;
    }

    /** Meldet Änderungen an {@code listener}; das Ergebnis meldet ihn wieder ab. */
    public Runnable onChange(Consumer<Event> listener) {
        listeners.add(listener);
        // The returned Runnable removes the listener again; the copy-on-write list lets fire
        // iterate while listeners are added or removed.
        return () -> listeners.remove(listener);
    }

    private void change(String user, Consumer<List<Notice>> action) {
        List<Notice> list = list(user);
        synchronized (list) {
            action.accept(list);
        }
        save(user);
        fire(new Event(user, null));
    }

    /**
     * A failing listener is logged and skipped, so the remaining listeners still get the event and
     * the change itself stands.
     */
    private void fire(Event event) {
        for (Consumer<Event> listener : listeners) {
            try {
                listener.accept(event);
            } catch (RuntimeException e) {
                log.warn("Notification listener failed", e);
            }
        }
    }

    private List<Notice> list(String user) {
        // Transient lists start empty and are never loaded from disk.
        if (isTransient(user)) {
            return byUser.computeIfAbsent(user, name -> new ArrayList<>());
        }
        // Persistent lists are loaded from their file once, on first access, and are then served
        // from the cache.
        return byUser.computeIfAbsent(safe(user), this::load);
    }

    private static String safe(String user) {
        // Names that differ only in replaced characters, such as "a b" and "a_b", share one list
        // and one file; a null or blank name maps to "system".
        return user == null || user.isBlank() ? "system" : user.replaceAll("[^A-Za-z0-9._-]", "_");
    }

    private List<Notice> load(String user) {
        List<Notice> list = new ArrayList<>();
        Path file = folder.resolve(user + ".json");
        // A missing file yields an empty list. A top-level value that is not a JSON array is
        // ignored, and so are array items that are not objects.
        if (Files.isRegularFile(file)) {
            try {
                Object parsed = Json.parse(Files.readString(file, StandardCharsets.UTF_8));
                if (parsed instanceof List<?> items) {
                    for (Object item : items) {
                        if (item instanceof Map<?, ?> map) {
                            list.add(Notice.fromMap(map));
                        }
                    }
                }
            } catch (IOException | RuntimeException e) {
                // A read or parse failure is logged, and any notices added before the failure stay
                // in the returned list.
                log.warn("Notifications of {} not readable: {}", user, e.getMessage());
            }
        }
        return list;
    }

    private synchronized void save(String user) {
        // Transient users are never written.
        if (isTransient(user)) {
            return;
        }
        List<Notice> list = list(user);
        List<Map<String, Object>> items = new ArrayList<>();
        // The snapshot is taken under the list lock, and file IO happens outside it. Saves run one
        // at a time, so they never share the temp file and the newest snapshot is written last.
        synchronized (list) {
            list.forEach(notice -> items.add(notice.toMap()));
        }
        try {
            // The JSON is written to a temp file that is then moved over the target atomically, so
            // the file is replaced whole. If the write or move fails, the error is logged and the
            // previous file stays in place.
            Files.createDirectories(folder);
            Path file = folder.resolve(safe(user) + ".json");
            Path temp = folder.resolve(safe(user) + ".json.tmp");
            Files.writeString(temp, Json.write(items), StandardCharsets.UTF_8);
            Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            log.warn("Notifications of {} not saved: {}", user, e.getMessage());
        }
    }

    private static long number(Object value) {
        // Non-numeric values, including null, become 0.
        return value instanceof Number number ? number.longValue() : 0;
    }

    private static String string(Object value) {
        return value == null ? "" : value.toString();
    }
}
