/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.core.resolver;

import de.dn.jsd.api.session.ScreenRequest;
import de.dn.jsd.api.session.Session;
import de.dn.jsd.api.session.SessionBinding;
import de.dn.jsd.api.session.SessionResolver;
import de.dn.jsd.api.session.Sessions;
import de.dn.jsd.auth.Auth;
import de.dn.jsd.core.session.SessionRegistry;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;

/**
 * Keeps a browser with its session by the client id in its cookie (issued by the desktop page). A screen
 * of a browser whose session is still open joins that session if {@code keepAlive(client, session)}
 * says so; otherwise it gets a new session, which carries the client id in {@code jsd.client.id}.
 */
public final class CookieSessionResolver implements SessionResolver {

    private final String scope;
    private final BiPredicate<String, Session> keepAlive;
    private final Map<String, Session> byClient = new ConcurrentHashMap<>();

    /**
     * @param scope     keeps the sessions of this resolver apart from those of resolvers with another scope
     * @param keepAlive whether the browser with this client id goes on in this session
     */
    public CookieSessionResolver(String scope, BiPredicate<String, Session> keepAlive) {
        this.scope = scope == null ? "" : scope;
        this.keepAlive = keepAlive;
    }

    @Override
    public SessionBinding resolve(ScreenRequest request, Sessions sessions) {
        byClient.values().removeIf(Session::isClosed);
        Optional<String> client = request.header("Cookie").flatMap(CookieSessionResolver::clientId);
        if (client.isEmpty()) {
            Session fresh = sessions.create(Map.of());
            return SessionBinding.to(fresh, fresh.defaultDesktop());
        }
        String key = scope + "|" + client.get();
        Session existing = byClient.get(key);
        if (existing != null && !existing.isClosed() && keepAlive.test(client.get(), existing)) {
            return SessionBinding.to(existing, existing.defaultDesktop());
        }
        Session fresh = sessions.create(Map.of(Auth.CLIENT, client.get()));
        byClient.put(key, fresh);
        return SessionBinding.to(fresh, fresh.defaultDesktop());
    }

    private static Optional<String> clientId(String cookies) {
        for (String part : cookies.split(";")) {
            int eq = part.indexOf('=');
            if (eq > 0 && part.substring(0, eq).trim().equals(SessionRegistry.CLIENT_COOKIE)) {
                String value = part.substring(eq + 1).trim();
                if (value.matches("[0-9a-f]{16,64}")) {
                    return Optional.of(value);
                }
            }
        }
        return Optional.empty();
    }
}
