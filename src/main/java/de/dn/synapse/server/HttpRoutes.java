package de.dn.synapse.server;

import de.dn.jsd.api.transport.HttpExtension;
import de.dn.jsd.api.transport.HttpRequest;
import de.dn.jsd.api.transport.HttpResult;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * Zuordnung Pfadanfang → Handler, über die Module eigene HTTP-Pfade anmelden.
 *
 * <p>Eine Anfrage, deren Pfad einem angemeldeten Pfadanfang entspricht oder darunter liegt,
 * beantwortet der zugehörige Handler.
 */
public final class HttpRoutes implements HttpExtension
{
    /** Pfadanfänge, die Synapse selbst verwendet. */
    private static final Set<String> RESERVED = Set.of("jsd", "b", "media", "public", "assets", "api",
            "app", "favicon.ico", "robots.txt", "sitemap.xml", "manifest.webmanifest", "index.html",
            "android", "store");

    private final Map<String, Function<HttpRequest, HttpResult>> routes = new ConcurrentHashMap<>();

    /**
     * Prüft einen Pfadanfang: ein oder mehrere Abschnitte der Form {@code /name} aus Buchstaben,
     * Ziffern, Bindestrich und Unterstrich; der erste Abschnitt darf nicht reserviert sein.
     *
     * @return {@code null}, wenn der Pfad gilt, sonst der Grund in einem Satz
     */
    public static String problem(String prefix)
    {
        // One or more /name sections. "/", "/llm/" and names with dots or spaces are refused.
        // "/llm/v2" passes.
        if (prefix == null || !prefix.matches("(/[A-Za-z0-9_-]+)+"))
        {
            return "Ein Pfad hat die Form /name (Buchstaben, Ziffern, - und _), z. B. /llm";
        }
        // Compared in lower case, so "/API" is refused just like "/api".
        String first = prefix.substring(1).split("/")[0].toLowerCase();
        if (RESERVED.contains(first))
        {
            return "„/" + first + "“ verwendet Synapse selbst";
        }
        return null;
    }

    /**
     * Trägt den Pfad ein und gibt zurück, wie ein Modul ihn wieder löscht.
     *
     * @throws IllegalArgumentException wenn der Pfad {@linkplain #problem(String) nicht geht}
     *                                  oder schon von einem Modul besetzt ist
     */
    public Runnable register(String prefix, Function<HttpRequest, HttpResult> handler)
    {
        String problem = problem(prefix);
        if (problem != null)
        {
            throw new IllegalArgumentException(problem);
        }
        // putIfAbsent makes the check and the insert one atomic step. Two modules registering the
        // same prefix at once cannot both succeed.
        if (routes.putIfAbsent(prefix, handler) != null)
        {
            throw new IllegalArgumentException("Den Pfad " + prefix + " verwendet schon ein anderes Modul");
        }
        // Removes only if this handler is still the one stored, so a stale remover cannot delete a
        // later module's route.
        return () -> routes.remove(prefix, handler);
    }

    /** Die besetzten Pfadanfänge. */
    public Set<String> prefixes()
    {
        // A copy, so later changes to the routes do not show through it.
        return Set.copyOf(routes.keySet());
    }

    @Override
    public Optional<HttpResult> handle(HttpRequest request)
    {
        String path = request.path();
        Map.Entry<String, Function<HttpRequest, HttpResult>> best = null;
        for (Map.Entry<String, Function<HttpRequest, HttpResult>> route : routes.entrySet())
        {
            String prefix = route.getKey();
            // Matches the prefix itself or paths below it. "/llm" answers "/llm/x" but not
            // "/llmx".
            if (!path.equals(prefix) && !path.startsWith(prefix + "/"))
            {
                continue;
            }
            // The longest matching prefix wins, so "/llm/v2" answers before "/llm".
            if (best == null || prefix.length() > best.getKey().length())
            {
                best = route;
            }
        }
        if (best == null)
        {
            return Optional.empty();
        }
        // A null from the handler becomes an empty Optional.
        return Optional.ofNullable(best.getValue().apply(request));
    }
}
