/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.core;

import de.dn.jsd.core.session.Layouts;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.Map;

/** Window and panel layouts in an SQLite file: one JSON text per owner and layout key. */
final class SqliteLayouts implements Layouts {

    private static final Logger log = LoggerFactory.getLogger(SqliteLayouts.class);

    private final Connection connection;

    SqliteLayouts(String jdbcOrPath) {
        String url = jdbcOrPath.startsWith("jdbc:") ? jdbcOrPath : "jdbc:sqlite:" + jdbcOrPath;
        try {
            connection = DriverManager.getConnection(url);
            try (Statement statement = connection.createStatement()) {
                statement.execute("CREATE TABLE IF NOT EXISTS jsd_layout (owner TEXT NOT NULL, "
                        + "layout_key TEXT NOT NULL, layout TEXT NOT NULL, PRIMARY KEY (owner, layout_key))");
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Layout-Datenbank " + url + " lässt sich nicht öffnen", e);
        }
    }

    @Override
    public synchronized Map<String, String> load(String owner) {
        Map<String, String> out = new LinkedHashMap<>();
        try (PreparedStatement select = connection.prepareStatement(
                "SELECT layout_key, layout FROM jsd_layout WHERE owner = ?")) {
            select.setString(1, owner);
            try (ResultSet rows = select.executeQuery()) {
                while (rows.next()) {
                    out.put(rows.getString(1), rows.getString(2));
                }
            }
        } catch (SQLException e) {
            log.warn("Layouts von {} nicht lesbar", owner, e);
        }
        return out;
    }

    @Override
    public synchronized void save(String owner, String key, String layout) {
        try (PreparedStatement upsert = connection.prepareStatement("INSERT INTO jsd_layout (owner, layout_key, layout) "
                + "VALUES (?, ?, ?) ON CONFLICT (owner, layout_key) DO UPDATE SET layout = excluded.layout")) {
            upsert.setString(1, owner);
            upsert.setString(2, key);
            upsert.setString(3, layout);
            upsert.executeUpdate();
        } catch (SQLException e) {
            log.warn("Layout {} von {} nicht gespeichert", key, owner, e);
        }
    }

    synchronized void close() {
        try {
            connection.close();
        } catch (SQLException e) {
            log.debug("Layout-Datenbank schließen", e);
        }
    }
}
