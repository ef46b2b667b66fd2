/*
 * An append-only event log in one SQLite table, created in the constructor. info, warn and audit
 * all funnel into write, which flattens the key-value varargs into a JSON details string and
 * stamps each row with the time, the level name, the calling class and the node. query builds a
 * parameterised WHERE clause from a Filter and pages newest first by id. Every use of the single
 * connection is serialized on lock. close runs the registered callbacks, then closes the
 * connection.
 */
package de.dn.synapse.security;

import de.dn.jsd.api.json.Json;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Supplier;

/**
 * Das Ereignisprotokoll: Anmeldungen, Abweisungen, Warnungen und Änderungen
 * an der Sicherheit, mit Kategorie, Benutzer und Zusatzfeldern. In SQLite,
 * damit es den Prozess überdauert; die Ereignisanzeige blättert darin nach Id.
 */
public final class Journal implements AutoCloseable {

    /** Die Stufe eines Eintrags. */
    public enum Level {
        /**
         * Each level carries a display label, which parse also accepts.
         */
        DEBUG("Ausführlich"), INFO("Information"), WARN("Warnung"), ERROR("Fehler"), AUDIT("Überwachung");

        private final String label;

        Level(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }

        /** Name oder Beschriftung, groß oder klein geschrieben. */
        public static Level parse(String text) {
            // null is treated as "", which matches no level, so it throws too. Matching ignores
            // case, so "warnung" and "warn" both give WARN.
            String t = text == null ? "" : text.trim();
            for (Level level : values()) {
                if (level.name().equalsIgnoreCase(t) || level.label.equalsIgnoreCase(t)) return level;
            }
            throw new IllegalArgumentException("Stufe debug|info|warn|error|audit: " + text);
        }
    }

    /**
     * Was gesucht wird; {@code null} oder leer heißt jeweils: egal.
     * {@code beforeId} blättert zu älteren Einträgen.
     */
    public record Filter(Long from, Long to, Set<Level> levels, String category, String user,
                         String text, Long beforeId, int limit) {
    }

    /**
     * A stored row as query returns it, with every details value turned back into a string.
     */
    public record Entry(long id, long time, Level level, String category, String user, String source,
                        String node, String message, Map<String, String> details) {
    }

    private final Connection conn;
    /**
     * All statements on the single connection run under this lock.
     */
    private final Object lock = new Object();
    /**
     * Called on every write, so a changed node name shows in later entries.
     */
    private final Supplier<String> node;
    /**
     * Copy-on-write, so whenClosed may add an action while close iterates.
     */
    private final List<Runnable> onClose = new CopyOnWriteArrayList<>();

    /** Öffnet das Protokoll in {@code file}; {@code node} nennt den Rechner jedes Eintrags. */
    public Journal(Path file, Supplier<String> node) {
        this.node = node;
        try {
            // A bare file name has no parent, and nothing is created for it.
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            conn = DriverManager.getConnection("jdbc:sqlite:" + file);
            try (Statement st = conn.createStatement()) {
                // AUTOINCREMENT never reuses ids, so ids rise with insertion order; query relies
                // on this for order and paging.
                st.execute("create table if not exists entries (id integer primary key autoincrement, "
                        + "time integer not null, level text not null, category text not null, "
                        + "user text not null, source text not null, node text not null, "
                        + "message text not null, details text not null)");
                // Supports the from and to range conditions of query.
                st.execute("create index if not exists entries_time on entries (time)");
            }
        } catch (Exception e) {
            // Any failure here makes the constructor throw, so no half-open journal exists.
            throw new IllegalStateException("Ereignisprotokoll nicht verfügbar: " + e.getMessage(), e);
        }
    }

    public void info(String category, String user, String message, Object... keyValues) {
        write(Level.INFO, category, user, message, keyValues);
    }

    public void warn(String category, String user, String message, Object... keyValues) {
        write(Level.WARN, category, user, message, keyValues);
    }

    public void audit(String category, String user, String message, Object... keyValues) {
        write(Level.AUDIT, category, user, message, keyValues);
    }

    private void write(Level level, String category, String user, String message, Object[] keyValues) {
        // Paare aus Schlüssel und Wert; ein Schlüssel ohne Wert bekommt "".
        Map<String, Object> details = new LinkedHashMap<>();
        // Reads pairs; for example ("a", 1, "b") gives {"a":"1","b":""}. A null value is stored as
        // "null", and a repeated key keeps the last value.
        for (int i = 0; i < keyValues.length; i += 2) {
            details.put(String.valueOf(keyValues[i]),
                    i + 1 < keyValues.length ? String.valueOf(keyValues[i + 1]) : "");
        }
        // The details are built outside the lock; only the insert is serialized.
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement("insert into entries "
                    + "(time, level, category, user, source, node, message, details) values (?, ?, ?, ?, ?, ?, ?, ?)")) {
                ps.setLong(1, System.currentTimeMillis());
                ps.setString(2, level.name());
                // Null text columns are stored as "", which distinct() later skips.
                ps.setString(3, category == null ? "" : category);
                ps.setString(4, user == null ? "" : user);
                // The caller's class is resolved on each write.
                ps.setString(5, source());
                ps.setString(6, node.get());
                ps.setString(7, message == null ? "" : message);
                ps.setString(8, Json.write(details));
                ps.executeUpdate();
            } catch (SQLException e) {
                // Storage errors reach the caller unchecked, so a failing journal can make the
                // calling operation fail.
                throw new IllegalStateException("Ereignis nicht gespeichert: " + e.getMessage(), e);
            }
        }
    }

    /** Die Klasse, die den Eintrag schreibt – ohne Paket und ohne innere Namen. */
    private static String source() {
        // Walks the frames from innermost out and skips this class's own frames; the first other
        // class names the source. For example, de.dn.synapse.security.Accounts becomes "Accounts".
        return StackWalker.getInstance().walk(frames -> frames
                .map(StackWalker.StackFrame::getClassName)
                .filter(name -> !name.equals(Journal.class.getName()))
                .findFirst()
                .map(name -> {
                    String simple = name.substring(name.lastIndexOf('.') + 1);
                    int inner = simple.indexOf('$');
                    // A name beginning with '$' is kept whole, because only a positive index cuts.
                    return inner > 0 ? simple.substring(0, inner) : simple;
                })
                .orElse(""));
    }

    /** Die passenden Einträge, die neuesten zuerst. */
    public List<Entry> query(Filter f) {
        // "1 = 1" lets every optional condition be appended the same way, with " and".
        StringBuilder sql = new StringBuilder("select id, time, level, category, user, source, node, "
                + "message, details from entries where 1 = 1");
        List<Object> args = new ArrayList<>();
        if (f.from() != null) {
            sql.append(" and time >= ?");
            args.add(f.from());
        }
        if (f.to() != null) {
            sql.append(" and time <= ?");
            args.add(f.to());
        }
        // A null set means any level, but an empty set matches nothing.
        if (f.levels() != null && f.levels().isEmpty()) {
            sql.append(" and 1 = 0");
        } else if (f.levels() != null) {
            // One placeholder per level, so {WARN, ERROR} gives "level in (?, ?)".
            sql.append(" and level in (").append(String.join(", ", f.levels().stream().map(l -> "?").toList()))
                    .append(")");
            f.levels().forEach(level -> args.add(level.name()));
        }
        if (f.category() != null && !f.category().isEmpty()) {
            sql.append(" and category = ?");
            args.add(f.category());
        }
        if (f.user() != null && !f.user().isEmpty()) {
            sql.append(" and user = ?");
            args.add(f.user());
        }
        if (f.text() != null && !f.text().isBlank()) {
            // The search also runs over the details JSON text, so keys and values both match.
            sql.append(" and (message like ? escape '\\' or details like ? escape '\\')");
            // Backslash is escaped first, so the escapes added afterwards are not doubled. For
            // example, "50%_x" becomes "%50\%\_x%".
            String like = "%" + f.text().trim().replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_") + "%";
            args.add(like);
            args.add(like);
        }
        // For the next page, pass the smallest id of the current page.
        if (f.beforeId() != null) {
            sql.append(" and id < ?");
            args.add(f.beforeId());
        }
        sql.append(" order by id desc limit ?");
        // A limit of 0 or less means no limit.
        args.add(f.limit() > 0 ? f.limit() : Integer.MAX_VALUE);
        List<Entry> result = new ArrayList<>();
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
                // JDBC parameters are 1-based and are filled in the order the placeholders were
                // appended.
                for (int i = 0; i < args.size(); i++) ps.setObject(i + 1, args.get(i));
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        Map<String, String> details = new LinkedHashMap<>();
                        // Details come back with every value as a string.
                        Json.parseObject(rs.getString(9)).forEach((k, v) -> details.put(k, String.valueOf(v)));
                        // valueOf relies on write storing level.name().
                        result.add(new Entry(rs.getLong(1), rs.getLong(2), Level.valueOf(rs.getString(3)),
                                rs.getString(4), rs.getString(5), rs.getString(6), rs.getString(7),
                                rs.getString(8), details));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return result;
    }

    /** Alle vorkommenden Kategorien, sortiert. */
    public Collection<String> categories() {
        return distinct("category");
    }

    /** Alle vorkommenden Benutzer, sortiert. */
    public Collection<String> users() {
        return distinct("user");
    }

    /**
     * Serves categories() and users(); the column name is concatenated into the SQL, not bound.
     */
    private List<String> distinct(String column) {
        List<String> result = new ArrayList<>();
        synchronized (lock) {
            // Die Spalte ist einer von zwei festen Namen, kein Wert von außen.
            try (PreparedStatement ps = conn.prepareStatement("select distinct " + column
                    + " from entries where " + column + " <> '' order by " + column + " collate nocase")) {
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) result.add(rs.getString(1));
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
        return result;
    }

    public long count() {
        synchronized (lock) {
            try (Statement st = conn.createStatement(); ResultSet rs = st.executeQuery("select count(*) from entries")) {
                // An empty result would give 0.
                return rs.next() ? rs.getLong(1) : 0;
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    /** Läuft beim Schließen, etwa um einen Zuhörer abzumelden. */
    void whenClosed(Runnable action) {
        // Package-private. Accounts uses it to end its Auth listener.
        onClose.add(action);
    }

    @Override
    public void close() {
        // The callbacks run before the connection closes and outside the lock.
        onClose.forEach(Runnable::run);
        synchronized (lock) {
            try {
                // Errors while closing are ignored.
                conn.close();
            } catch (SQLException ignored) {
            }
        }
    }
}
