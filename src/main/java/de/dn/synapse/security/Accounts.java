/*
 * Tracks logins in an in-memory map keyed by session id. The map is fed by the Auth listener
 * registered in the constructor and by noteLogin. Queries go through open(), which drops closed or
 * logged-out sessions and orders the rest by login time. A remembered device is matched by hashing
 * the session's Auth.client value with SecurityStore.hash and comparing that to a remembered
 * login's keyHash. logout and forgetDevice end sessions through end(). Changes go to the kernel's
 * Journal extension, when it has one.
 */
package de.dn.synapse.security;

import de.dn.jsd.api.auth.User;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.api.session.Sessions;
import de.dn.jsd.auth.Auth;
import de.dn.jsd.core.auth.SqliteUserStore;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.OsSessionResolver;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

/**
 * Die Konten im Betrieb: wer in welcher Sitzung angemeldet ist (und wie),
 * die Geräte, die angemeldet bleiben, Abmelden aus der Ferne und die
 * Vorgabe für den zweiten Faktor. Jede Änderung steht im Journal.
 */
public final class Accounts {

    /** Eine angemeldete Sitzung, wie "Mein Konto" sie zeigt. */
    public record SessionInfo(String id, String device, String address, long since, String method,
                              boolean remembered) {
    }

    /** Ein Gerät, das angemeldet bleibt. */
    public record DeviceInfo(String keyHash, String device, String address, long firstSeen, long lastSeen,
                             Instant expires, int openSessions) {
    }

    /** Eine vermerkte Anmeldung. */
    private record Login(Session session, String user, long since, String method) {
    }

    private final Kernel kernel;
    private final SqliteUserStore users;
    private final SecurityStore store;
    /**
     * A concurrent map, because the listener writes it while open() iterates and removes entries;
     * this map allows removal during iteration.
     */
    private final Map<String, Login> logins = new ConcurrentHashMap<>();

    public Accounts(Kernel kernel, SqliteUserStore users, SecurityStore store, Supplier<Sessions> sessions) {
        this.kernel = kernel;
        this.users = users;
        this.store = store;
        // Die Sitzungen kennt Accounts aus den Anmeldungen selbst; die Liste des Servers braucht es nicht.
        // Anmeldungen über die Maske, den öffentlichen Desktop und gemerkte Geräte; das Zuhören
        // endet mit dem System, wenn es zuletzt sein Journal schließt.
        Runnable stop = Auth.listen((type, username, session, detail) -> {
            // Events without a session are ignored.
            if (session == null) return;
            // A login event records the same data as a direct call to noteLogin, with detail as
            // the method.
            if (type == Auth.EventType.LOGIN) {
                noteLogin(session, username, detail);
            } else if (type == Auth.EventType.LOGOUT) {
                // The entry goes first, so a logout also removes the session from later lists.
                logins.remove(session.id());
                journal("Abgemeldet", username, session);
            }
        });
        // Closing the journal runs stop, which ends the Auth subscription.
        kernel.extension(Journal.class).ifPresent(journal -> journal.whenClosed(stop));
    }

    public SecurityStore store() {
        return store;
    }

    /** Verlangt die Vorgabe {@code system/security/require2fa} einen zweiten Faktor? */
    public boolean secondFactorDemanded(String user) {
        // Any value other than "all" or "admins", including a missing one, demands no second
        // factor.
        return switch (kernel.registry().getString("system/security/require2fa", "none")) {
            case "all" -> true;
            case "admins" -> Admins.isAdmin(kernel.registry(), user);
            default -> false;
        };
    }

    /** Der Name, unter dem Authenticator-Apps und Passkeys dieses System führen. */
    public String issuerName() {
        return kernel.nodeName();
    }

    /** Vermerkt eine Anmeldung: für die Sitzungsliste, das Gerät und das Journal. */
    public void noteLogin(Session session, String username, String method) {
        // A later login in the same session replaces the earlier entry and restarts its time.
        logins.put(session.id(), new Login(session, username, System.currentTimeMillis(), method));
        // The device record is updated only when this client is remembered for this same user.
        remembered(session, username).ifPresent(keyHash ->
                store.device(keyHash, username, userAgent(session), address(session)));
        journal("Angemeldet (" + method + ")", username, session);
    }

    /** Die offenen, angemeldeten Sitzungen des Benutzers. */
    public List<SessionInfo> sessions(String user) {
        List<SessionInfo> result = new ArrayList<>();
        // open() already sorts oldest first, so the list keeps that order.
        for (Login login : open()) {
            if (!login.user().equals(user)) continue;
            Session session = login.session();
            result.add(new SessionInfo(session.id(), SecurityStore.describe(userAgent(session)),
                    address(session), login.since(), login.method(),
                    remembered(session, user).isPresent()));
        }
        return result;
    }

    /** Die Geräte, die als dieser Benutzer angemeldet bleiben. */
    public List<DeviceInfo> devices(String user) {
        List<DeviceInfo> result = new ArrayList<>();
        // An unknown user name gives an empty list.
        Optional<User> account = users.findByUsername(user);
        if (account.isEmpty()) return result;
        List<Login> openLogins = open();
        for (SqliteUserStore.Remembered login : users.rememberedLogins(account.get().id())) {
            Optional<SecurityStore.Device> device = store.device(login.keyHash());
            // Counts the open sessions whose client hashes to this remembered key, whichever user
            // they belong to.
            int open = (int) openLogins.stream()
                    .filter(l -> Auth.client(l.session()).map(SecurityStore::hash)
                            .filter(login.keyHash()::equals).isPresent())
                    .count();
            // Without a stored device record, the fallbacks are "Unbekanntes Gerät", an empty
            // address, the remembered login's creation time as first seen, and 0 as last seen.
            result.add(new DeviceInfo(login.keyHash(),
                    device.map(d -> SecurityStore.describe(d.userAgent())).orElse("Unbekanntes Gerät"),
                    device.map(SecurityStore.Device::address).orElse(""),
                    device.map(SecurityStore.Device::firstSeen).orElse(login.created()),
                    device.map(SecurityStore.Device::lastSeen).orElse(0L),
                    Instant.ofEpochMilli(login.expires()), open));
        }
        return result;
    }

    /**
     * Meldet eine Sitzung ab; mit {@code forgetDevice} bleibt ihr Gerät auch
     * nicht mehr angemeldet. Fremde Sitzungen nur mit sessions/manage.
     */
    public void logout(String sessionId, boolean forgetDevice, String actor) {
        // An unknown or already ended session id returns silently and writes no journal entry.
        Login login = logins.get(sessionId);
        if (login == null) return;
        // Your own sessions may always be ended, but other users' sessions need sessions/manage;
        // the check throws before anything changes.
        if (!login.user().equals(actor) && !Admins.may(kernel.registry(), actor, "sessions/manage")) {
            throw new IllegalStateException("Keine Berechtigung: Sitzungen anderer abmelden (sessions/manage)");
        }
        if (forgetDevice) {
            // Forgetting needs a client value on the session; it drops the remembered login and
            // the stored device record.
            Auth.client(login.session()).map(SecurityStore::hash).ifPresent(hash -> {
                users.dropRemembered(hash);
                store.removeDevice(hash);
            });
        }
        end(login.session());
        kernel.extension(Journal.class).ifPresent(j -> j.audit("sicherheit", actor,
                "Sitzung abgemeldet", "sitzung", sessionId, "benutzer", login.user()));
    }

    /** Das Gerät bleibt nicht mehr angemeldet; seine offenen Sitzungen enden. */
    public void forgetDevice(String user, String keyHash, String actor) {
        // Nothing happens unless keyHash is among this user's remembered logins, so a key
        // belonging to another account is ignored.
        Optional<User> account = users.findByUsername(user);
        if (account.isEmpty() || users.rememberedLogins(account.get().id()).stream()
                .noneMatch(login -> login.keyHash().equals(keyHash))) {
            return;
        }
        users.dropRemembered(keyHash);
        store.removeDevice(keyHash);
        // Ends every open session whose client hashes to keyHash.
        for (Login login : open()) {
            if (Auth.client(login.session()).map(SecurityStore::hash).filter(keyHash::equals).isPresent()) {
                end(login.session());
            }
        }
        kernel.extension(Journal.class).ifPresent(j -> j.audit("sicherheit", actor,
                "Gerät vergessen", "benutzer", user));
    }

    /** Nimmt der Sitzung den Benutzer, lädt ihre Bildschirme neu und schließt sie. */
    private void end(Session session) {
        // Removed first, so open() and the lists no longer show the session.
        logins.remove(session.id());
        // Removing the user id leaves the session without a signed-in user.
        session.attributes().remove(Auth.USER_ID);
        // Screens are reloaded inside session.access, the session's own access wrapper.
        session.access(() -> session.screens().forEach(Screen::reload));
        // Erst nach dem Neuladen schließen, wie beim Abmelden am Desktop.
        kernel.scheduler().schedule((Runnable) session::close, 1, TimeUnit.SECONDS);
    }

    /** Die vermerkten Sitzungen, die noch offen und angemeldet sind. */
    private List<Login> open() {
        List<Login> result = new ArrayList<>();
        for (Login login : logins.values()) {
            // Prunes stale entries. remove(key, value) removes the entry only if it still holds
            // this login, so a newer login stored under the same id in the meantime survives.
            if (login.session().isClosed() || login.session().attributes().get(Auth.USER_ID) == null) {
                logins.remove(login.session().id(), login);
            } else {
                result.add(login);
            }
        }
        // Oldest login first.
        result.sort((a, b) -> Long.compare(a.since(), b.since()));
        return result;
    }

    /** Der Schlüssel des Geräts, wenn es als dieser Benutzer angemeldet bleibt. */
    private Optional<String> remembered(Session session, String username) {
        // Yields the hashed key only if the client has a remembered login owned by username. For
        // example, a device remembered for "anna" gives empty when checked for "ben".
        return Auth.client(session).filter(client -> users.rememberedLogin(client)
                        .filter(user -> user.username().equals(username)).isPresent())
                .map(SecurityStore::hash);
    }

    /** Eine Änderung an der Sicherheit des Kontos ins Journal. */
    void audit(String user, String message) {
        // Package-private, for other classes of this package; it does nothing without a Journal
        // extension.
        kernel.extension(Journal.class).ifPresent(j -> j.audit("sicherheit", user, message));
    }

    private void journal(String message, String username, Session session) {
        // Each login and logout entry carries the remote address and a readable description of the
        // user agent.
        kernel.extension(Journal.class).ifPresent(j -> j.audit("sicherheit", username, message,
                "adresse", address(session), "gerät", SecurityStore.describe(userAgent(session))));
    }

    /** Vom Sitzungsauflöser des Desktops gesetzt. */
    private static String userAgent(Session session) {
        // A missing or non-string attribute becomes "".
        return session.attributes().get(OsSessionResolver.USER_AGENT) instanceof String ua ? ua : "";
    }

    private static String address(Session session) {
        // Same fallback to "" as for the user agent.
        return session.attributes().get(OsSessionResolver.REMOTE) instanceof String remote ? remote : "";
    }
}
