/*
 * Keeps per-user second-factor data and recognised devices in one SQLite database: TOTP secrets
 * with a confirmed flag and last time step, recovery codes stored only as SHA-256 hex hashes,
 * passkeys, and devices keyed by a hash. Every read and write goes through the single connection
 * while holding the shared lock, so callers on several threads are serialised. The constructor
 * creates all four tables, so the other methods can run straight after it. Most writes go through
 * update and count, which bind their arguments in order and turn every SQLException into an
 * IllegalStateException. Passkeys round-trip to WebAuthn.Credential through the Passkey record.
 */
package de.dn.synapse.security;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

/**
 * Hält alles, was die Anmeldung sicherer macht: Einmalcodes für Apps, die
 * Ersatzcodes, die hinterlegten Passkeys und die erkannten Geräte. In SQLite.
 */
public final class SecurityStore implements AutoCloseable {

    /**
     * The one JDBC connection used by every method; it is only touched while holding lock.
     */
    private final Connection conn;
    /**
     * Monitor that serialises every statement on conn; Java monitors are reentrant, so methods
     * that lock and then call update or totp do not deadlock.
     */
    private final Object lock = new Object();
    /**
     * Shared source for recovery code digits.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /**
     * confirmed mirrors the stored integer column, where 1 means true and anything else false;
     * lastStep starts at 0 for a pending secret.
     */
    public record TotpState(String secret, boolean confirmed, long lastStep) {
    }

    public record Passkey(String id, String user, byte[] publicKey, int algorithm,
                          long signCount, String name, long created, long lastUsed) {
        /**
         * Turns a stored passkey back into the form WebAuthn.verify expects, carrying the stored
         * sign count.
         */
        public WebAuthn.Credential credential() {
            return new WebAuthn.Credential(id, publicKey, algorithm, signCount);
        }
    }

    /**
     * keyHash is the primary key of the devices table; firstSeen is set only on insert, and
     * lastSeen is refreshed by each later device call.
     */
    public record Device(String keyHash, String user, String userAgent, String address,
                         long firstSeen, long lastSeen) {
    }

    /**
     * A null path opens an in-memory database, so nothing survives close; any failure, including
     * directory creation, becomes an IllegalStateException.
     */
    public SecurityStore(Path db) {
        try {
            // Creates missing parent directories first, because the SQLite driver does not create
            // them.
            if (db != null && db.getParent() != null) Files.createDirectories(db.getParent());
            this.conn = DriverManager.getConnection("jdbc:sqlite:"
                    + (db != null ? db.toString() : ":memory:"));
            try (Statement st = conn.createStatement()) {
                st.execute("create table if not exists totp (user text primary key, secret text not null, confirmed integer not null, last_step integer not null, created integer not null)");
                // used_at 0 marks an unused code; the (user, hash) key allows each hashed code
                // only once per user.
                st.execute("create table if not exists recovery (user text not null, hash text not null, used_at integer not null default 0, primary key (user, hash))");
                st.execute("create table if not exists passkeys (id text primary key, user text not null, public_key blob not null, alg integer not null, sign_count integer not null, name text not null, created integer not null, last_used integer not null)");
                st.execute("create table if not exists devices (key_hash text primary key, user text not null, user_agent text not null, address text not null, first_seen integer not null, last_seen integer not null)");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Sicherheitsdaten nicht verfügbar: " + e.getMessage(), e);
        }
    }

    // --- TOTP -------------------------------------------------------------------

    public Optional<TotpState> totp(String user) {
        // Returns empty when the user has no row at all, pending or confirmed.
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "select secret, confirmed, last_step from totp where user = ?")) {
                ps.setString(1, user);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next()
                            ? Optional.of(new TotpState(rs.getString(1), rs.getInt(2) == 1, rs.getLong(3)))
                            : Optional.empty();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * insert or replace overwrites any existing row, so a confirmed user calling this drops back
     * to unconfirmed with last_step 0 until totpConfirm runs.
     */
    public void totpPending(String user, String secret) {
        update("insert or replace into totp (user, secret, confirmed, last_step, created) values (?, ?, 0, 0, ?)",
                user, secret, System.currentTimeMillis());
    }

    /**
     * Does nothing if no pending row exists for the user, because the update then matches zero
     * rows.
     */
    public void totpConfirm(String user, long step) {
        update("update totp set confirmed = 1, last_step = ? where user = ?", step, user);
    }

    /** Merkt sich den zuletzt genutzten Zeitschritt. */
    public void totpUsed(String user, long step) {
        update("update totp set last_step = ? where user = ?", step, user);
    }

    public void totpRemove(String user) {
        update("delete from totp where user = ?", user);
    }

    // --- Ersatzcodes ------------------------------------------------------------

    /** Erzeugt zehn neue Ersatzcodes und gibt sie einmalig im Klartext zurück. */
    public List<String> newRecoveryCodes(String user) {
        List<String> codes = new ArrayList<>();
        // The outer lock keeps the delete and all ten inserts together, so no other thread sees a
        // half-replaced set.
        synchronized (lock) {
            update("delete from recovery where user = ?", user);
            for (int i = 0; i < 10; i++) {
                // Three independent zero-padded four-digit groups, such as 0042-9031-0007, giving
                // 12 digits in all.
                String code = "%04d-%04d-%04d".formatted(
                        RANDOM.nextInt(10_000), RANDOM.nextInt(10_000), RANDOM.nextInt(10_000));
                codes.add(code);
                // Only the hash is stored; insert or ignore keeps a repeated code as a single row
                // instead of failing.
                update("insert or ignore into recovery (user, hash) values (?, ?)", user, hash(code));
            }
        }
        return codes;
    }

    public boolean useRecoveryCode(String user, String code) {
        // Strips everything but digits, so "1234 5678-9012" becomes "123456789012" and is
        // re-formatted as "1234-5678-9012" to hash the same way as at creation.
        String normal = code == null ? "" : code.replaceAll("[^0-9]", "");
        if (normal.length() != 12) return false;
        String formatted = normal.substring(0, 4) + "-" + normal.substring(4, 8) + "-" + normal.substring(8);
        synchronized (lock) {
            // The used_at = 0 condition makes each code single-use: a second attempt matches no
            // row and returns false.
            return update("update recovery set used_at = ? where user = ? and hash = ? and used_at = 0",
                    System.currentTimeMillis(), user, hash(formatted)) == 1;
        }
    }

    /**
     * Counts only unused codes; 0 when the user has none.
     */
    public int recoveryCodesLeft(String user) {
        return count("select count(*) from recovery where user = ? and used_at = 0", user);
    }

    public void recoveryRemove(String user) {
        update("delete from recovery where user = ?", user);
    }

    // --- Passkeys ---------------------------------------------------------------

    public List<Passkey> passkeys(String user) {
        // Ordered by creation time, oldest first; empty list when the user has none.
        List<Passkey> result = new ArrayList<>();
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "select id, user, public_key, alg, sign_count, name, created, last_used "
                            + "from passkeys where user = ? order by created")) {
                ps.setString(1, user);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) result.add(passkey(rs));
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /**
     * Looks up by credential id alone, not scoped to a user.
     */
    public Optional<Passkey> passkey(String id) {
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "select id, user, public_key, alg, sign_count, name, created, last_used "
                            + "from passkeys where id = ?")) {
                ps.setString(1, id);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(passkey(rs)) : Optional.empty();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Column positions must match the select lists in passkeys and passkey(String).
     */
    private static Passkey passkey(ResultSet rs) throws SQLException {
        return new Passkey(rs.getString(1), rs.getString(2), rs.getBytes(3),
                rs.getInt(4), rs.getLong(5), rs.getString(6), rs.getLong(7), rs.getLong(8));
    }

    /**
     * A plain insert, so a credential id already present makes the primary key reject it.
     */
    public void addPasskey(String user, WebAuthn.Credential credential, String name) {
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "insert into passkeys (id, user, public_key, alg, sign_count, name, created, last_used) "
                            + "values (?, ?, ?, ?, ?, ?, ?, 0)")) {
                ps.setString(1, credential.id());
                ps.setString(2, user);
                ps.setBytes(3, credential.publicKey());
                ps.setInt(4, credential.algorithm());
                ps.setLong(5, credential.signCount());
                // A null or blank name is stored as "Passkey"; any other name is trimmed.
                ps.setString(6, name == null || name.isBlank() ? "Passkey" : name.trim());
                ps.setLong(7, System.currentTimeMillis());
                ps.executeUpdate();
            } catch (SQLException e) {
                // Every SQLException here, not only a duplicate id, gets this message.
                throw new IllegalStateException("Passkey schon registriert oder nicht speicherbar", e);
            }
        }
    }

    /**
     * Stores the counter returned by WebAuthn.verify and stamps last_used with the current time.
     */
    public void passkeyUsed(String id, long signCount) {
        update("update passkeys set sign_count = ?, last_used = ? where id = ?",
                signCount, System.currentTimeMillis(), id);
    }

    /**
     * Scoped to the user, so one user cannot delete another's passkey by id; true only when
     * exactly one row went.
     */
    public boolean removePasskey(String user, String id) {
        return update("delete from passkeys where user = ? and id = ?", user, id) == 1;
    }

    /** Ist ein bestätigter Einmalcode oder mindestens ein Passkey hinterlegt? */
    public boolean hasSecondFactor(String user) {
        // A pending, unconfirmed TOTP secret does not count, and neither do recovery codes.
        return totp(user).map(TotpState::confirmed).orElse(false) || !passkeys(user).isEmpty();
    }

    /**
     * Three separate statements that remove TOTP, recovery codes and all passkeys of the user;
     * devices are left untouched.
     */
    public void resetSecondFactors(String user) {
        totpRemove(user);
        recoveryRemove(user);
        update("delete from passkeys where user = ?", user);
    }

    // --- Geräte -----------------------------------------------------------------

    /** Hält fest, wann ein Gerät mit welchem Nutzer, Browser und welcher Adresse gesehen wurde. */
    public void device(String keyHash, String user, String userAgent, String address) {
        // Update first and insert only when nothing matched; both run under one lock, so two calls
        // for the same new key cannot both insert.
        long now = System.currentTimeMillis();
        synchronized (lock) {
            int changed = update(
                    "update devices set user = ?, user_agent = ?, address = ?, last_seen = ? where key_hash = ?",
                    user, userAgent, address, now, keyHash);
            if (changed == 0) {
                update("insert into devices (key_hash, user, user_agent, address, first_seen, last_seen) "
                        + "values (?,?,?,?,?,?)", keyHash, user, userAgent, address, now, now);
            }
        }
    }

    public Optional<Device> device(String keyHash) {
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "select key_hash, user, user_agent, address, first_seen, last_seen "
                            + "from devices where key_hash = ?")) {
                ps.setString(1, keyHash);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? Optional.of(new Device(rs.getString(1), rs.getString(2),
                            rs.getString(3), rs.getString(4), rs.getLong(5), rs.getLong(6))) : Optional.empty();
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void removeDevice(String keyHash) {
        update("delete from devices where key_hash = ?", keyHash);
    }

    // --- Hilfen -----------------------------------------------------------------

    public static String hash(String value) {
        try {
            // Lowercase hex of SHA-256 over UTF-8 bytes, 64 characters; used for recovery codes
            // here and public for other callers.
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Returns the affected row count, which useRecoveryCode and removePasskey compare with 1.
     */
    private int update(String sql, Object... args) {
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) {
                    // JDBC parameters are 1-based, so args[0] binds to the first question mark.
                    ps.setObject(i + 1, args[i]);
                }
                return ps.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }

    /**
     * Returns 0 when the query yields no row.
     */
    private int count(String sql, Object... args) {
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next() ? rs.getInt(1) : 0;
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Aus dem Browser-Kürzel einen Namen, den man auch erkennt. */
    public static String describe(String userAgent) {
        String ua = userAgent == null ? "" : userAgent;
        String lower = ua.toLowerCase(Locale.ROOT);
        // Edge and Opera are tested before Chrome, and Chrome before Safari, because their user
        // agent strings also carry the later tokens; the first match wins.
        String browser = lower.contains("edg/") ? "Edge"
                : lower.contains("firefox/") ? "Firefox"
                : lower.contains("opr/") ? "Opera"
                : lower.contains("chrome/") ? "Chrome"
                : lower.contains("safari/") ? "Safari"
                : lower.contains("synapse") ? "Synapse-Viewer" : "Browser";
        String system = lower.contains("android") ? "Android"
                : lower.contains("iphone") || lower.contains("ipad") ? "iOS"
                : lower.contains("windows") ? "Windows"
                : lower.contains("mac os") ? "macOS"
                : lower.contains("linux") ? "Linux" : "";
        // For example, a Firefox agent on Linux yields "Firefox auf Linux"; a null agent yields
        // "Browser".
        return system.isEmpty() ? browser : browser + " auf " + system;
    }

    @Override
    public void close() {
        // Errors while closing are ignored.
        synchronized (lock) {
            try {
                conn.close();
            } catch (SQLException ignored) {
            }
        }
    }
}
