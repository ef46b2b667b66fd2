/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.core.auth;

import de.dn.jsd.api.auth.User;
import de.dn.jsd.api.auth.UserStore;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HexFormat;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Accounts in an SQLite file: salted PBKDF2 password hashes and the remembered log-ins, each stored
 * under the SHA-256 of the browser's client id, so the file alone does not let anyone in.
 */
public class SqliteUserStore implements UserStore {

    /** How long a browser stays logged in ("Angemeldet bleiben (30 Tage)"). */
    public static final Duration REMEMBER = Duration.ofDays(30);

    private static final String ALGORITHM = "PBKDF2WithHmacSHA256";
    private static final int ITERATIONS = 120_000;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** A remembered log-in: the hash of the client id and the time span. */
    public record Remembered(String keyHash, long created, long expires) {
    }

    private final Connection conn;
    private final Object lock = new Object();

    public SqliteUserStore(Path file) {
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            conn = DriverManager.getConnection("jdbc:sqlite:" + file);
            try (Statement st = conn.createStatement()) {
                st.execute("create table if not exists users (id text primary key, "
                        + "username text not null unique collate nocase, hash text not null, "
                        + "salt text not null, iterations integer not null, created integer not null)");
                st.execute("create table if not exists remembered (key_hash text primary key, "
                        + "user_id text not null, created integer not null, expires integer not null)");
            }
        } catch (Exception e) {
            throw new IllegalStateException("Benutzerdaten nicht verfügbar: " + e.getMessage(), e);
        }
    }

    @Override
    public Optional<User> findById(String id) {
        return one("select id, username from users where id = ?", id);
    }

    @Override
    public Optional<User> findByUsername(String username) {
        return one("select id, username from users where username = ? collate binary", username);
    }

    @Override
    public List<User> list() {
        return users("select id, username from users order by username collate nocase");
    }

    @Override
    public boolean isEmpty() {
        return list().isEmpty();
    }

    @Override
    public boolean verifyPassword(User user, char[] password) {
        if (user == null || password == null) return false;
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(
                    "select hash, salt, iterations from users where id = ?")) {
                ps.setString(1, user.id());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) return false;
                    byte[] expected = Base64.getDecoder().decode(rs.getString(1));
                    byte[] actual = hash(password, Base64.getDecoder().decode(rs.getString(2)), rs.getInt(3));
                    return MessageDigest.isEqual(expected, actual);
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void changePassword(String userId, char[] password) {
        checkPassword(password);
        byte[] salt = salt();
        synchronized (lock) {
            int changed = update("update users set hash = ?, salt = ?, iterations = ? where id = ?",
                    Base64.getEncoder().encodeToString(hash(password, salt, ITERATIONS)),
                    Base64.getEncoder().encodeToString(salt), ITERATIONS, userId);
            if (changed == 0) throw new IllegalArgumentException("Kein Konto " + userId);
            // Wer sich merken ließ, muss sich mit dem neuen Passwort wieder anmelden.
            update("delete from remembered where user_id = ?", userId);
        }
    }

    @Override
    public User create(String username, char[] password) {
        String name = username == null ? "" : username.trim();
        if (!name.matches("[A-Za-z0-9][A-Za-z0-9._-]{0,31}") || name.equalsIgnoreCase("system")) {
            throw new IllegalArgumentException("Der Benutzername darf aus Buchstaben, Ziffern, . _ - bestehen "
                    + "(höchstens 32 Zeichen, nicht „system“).");
        }
        checkPassword(password);
        byte[] salt = salt();
        User user = new User(UUID.randomUUID().toString(), name);
        synchronized (lock) {
            if (one("select id, username from users where username = ?", name).isPresent()) {
                throw new IllegalArgumentException("Den Benutzer „" + name + "“ gibt es schon.");
            }
            update("insert into users (id, username, hash, salt, iterations, created) values (?, ?, ?, ?, ?, ?)",
                    user.id(), name, Base64.getEncoder().encodeToString(hash(password, salt, ITERATIONS)),
                    Base64.getEncoder().encodeToString(salt), ITERATIONS, System.currentTimeMillis());
        }
        return user;
    }

    @Override
    public void delete(String userId) {
        synchronized (lock) {
            update("delete from remembered where user_id = ?", userId);
            update("delete from users where id = ?", userId);
        }
    }

    @Override
    public Optional<User> rememberedLogin(String client) {
        if (client == null || client.isEmpty()) return Optional.empty();
        return one("select u.id, u.username from remembered r join users u on u.id = r.user_id "
                + "where r.key_hash = ? and r.expires > ?", keyHash(client), System.currentTimeMillis());
    }

    @Override
    public void remember(String client, User user) {
        long now = System.currentTimeMillis();
        update("insert or replace into remembered (key_hash, user_id, created, expires) values (?, ?, ?, ?)",
                keyHash(client), user.id(), now, now + REMEMBER.toMillis());
    }

    @Override
    public void forgetRemembered(String client) {
        if (client != null) dropRemembered(keyHash(client));
    }

    /** The browsers that stay logged in as this account, expired ones left out. */
    public List<Remembered> rememberedLogins(String userId) {
        List<Remembered> result = new ArrayList<>();
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement("select key_hash, created, expires "
                    + "from remembered where user_id = ? and expires > ? order by created")) {
                ps.setString(1, userId);
                ps.setLong(2, System.currentTimeMillis());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        result.add(new Remembered(rs.getString(1), rs.getLong(2), rs.getLong(3)));
                    }
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    /** Ends a remembered log-in, known by the hash of its client id. */
    public void dropRemembered(String keyHash) {
        update("delete from remembered where key_hash = ?", keyHash);
    }

    /** The SHA-256 of a client id in hex: the key a remembered log-in is stored under. */
    public static String keyHash(String client) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(client.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public void close() {
        synchronized (lock) {
            try {
                conn.close();
            } catch (SQLException ignored) {
            }
        }
    }

    private static void checkPassword(char[] password) {
        if (password == null || password.length < 4) {
            throw new IllegalArgumentException("Das Passwort braucht mindestens 4 Zeichen.");
        }
    }

    private static byte[] salt() {
        byte[] salt = new byte[16];
        RANDOM.nextBytes(salt);
        return salt;
    }

    private static byte[] hash(char[] password, byte[] salt, int iterations) {
        PBEKeySpec spec = new PBEKeySpec(password, salt, iterations, 256);
        try {
            return SecretKeyFactory.getInstance(ALGORITHM).generateSecret(spec).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        } finally {
            spec.clearPassword();
        }
    }

    private Optional<User> one(String sql, Object... args) {
        List<User> found = users(sql, args);
        return found.isEmpty() ? Optional.empty() : Optional.of(found.get(0));
    }

    private List<User> users(String sql, Object... args) {
        List<User> result = new ArrayList<>();
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) result.add(new User(rs.getString(1), rs.getString(2)));
                }
            } catch (SQLException e) {
                throw new IllegalStateException(e);
            }
        }
        return result;
    }

    private int update(String sql, Object... args) {
        synchronized (lock) {
            try (PreparedStatement ps = conn.prepareStatement(sql)) {
                for (int i = 0; i < args.length; i++) ps.setObject(i + 1, args[i]);
                return ps.executeUpdate();
            } catch (SQLException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
        }
    }
}
