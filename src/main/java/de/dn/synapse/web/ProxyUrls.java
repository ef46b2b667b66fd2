package de.dn.synapse.web;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Translates between the real upstream URLs and the URLs inside proxied pages.
 *
 * <p>Two encodings exist:
 * <ul>
 *   <li><b>host mode</b> – the upstream is encoded in a {@code *.localhost}
 *       name, so {@code localhost:3000/api} becomes
 *       {@code localhost.p3000.localhost:<proxy port>/api}</li>
 *   <li><b>path mode</b> – the upstream is encoded in the path:
 *       {@code /b/<token>/http/host:port/...}.</li>
 * </ul>
 */
public final class ProxyUrls {

    /** Mount point of the body proxy in path mode. */
    public static final String PATH_PREFIX = "/b/";

    /** Host suffix of mapped proxy hosts. */
    private static final String LOCALHOST = ".localhost";

    /**
     * The label of a mapped host: 's' for https or 'p' for http, then the port, absent for the
     * default.
     */
    private static final Pattern MARKER = Pattern.compile("[sp]\\d{0,5}");

    /**
     * A lowercase host name or bracketed IPv6 literal with an optional port; user info, paths and
     * anything else are rejected.
     */
    private static final Pattern AUTHORITY = Pattern.compile(
            "(?:[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?|\\[[0-9a-f:.]+\\])(?::\\d{1,5})?");

    private final int proxyPort;
    private final String token;

    public ProxyUrls(int proxyPort, String token) {
        this.proxyPort = proxyPort;
        this.token = token;
    }

    /** A resolved real upstream target plus the mode the request arrived in. */
    public record Target(URI real, boolean hostMode) {}

    /** Path-mode request prefix carrying this proxy's token. */
    public String pathPrefix() {
        return PATH_PREFIX + token + "/";
    }

    /**
     * Reverses the proxy encoding of an incoming request.
     *
     * @return the real upstream target, or {@code null} for requests that are
     *         not valid proxy URLs
     */
    public Target toReal(String host, String pathAndQuery) {
        // The port in the host is ignored; only the name selects the mode.
        String name = host == null ? "" : host.toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
        String request = pathAndQuery == null || pathAndQuery.isEmpty() ? "/" : pathAndQuery;
        try {
            if (isMappedHost(name)) {
                // A mapped host accepts only targets starting with "/".
                if (!request.startsWith("/")) {
                    return null;
                }
                String mapped = name.substring(0, name.length() - LOCALHOST.length());
                int dot = mapped.lastIndexOf('.');
                String marker = mapped.substring(dot + 1);
                String scheme = marker.charAt(0) == 's' ? "https" : "http";
                String port = marker.length() > 1 ? ":" + marker.substring(1) : "";
                return target(scheme, mapped.substring(0, dot) + port, clean(request), true);
            }
            if (!request.startsWith(PATH_PREFIX)) {
                return null;
            }
            int end = request.indexOf('/', PATH_PREFIX.length());
            // MessageDigest.isEqual does not stop at the first differing byte.
            if (end < 0 || !MessageDigest.isEqual(
                    request.substring(PATH_PREFIX.length(), end).getBytes(StandardCharsets.UTF_8),
                    token.getBytes(StandardCharsets.UTF_8))) {
                return null;
            }
            String rest = request.substring(end + 1); // "http/host:port/..."
            int first = rest.indexOf('/');
            // Rejects an empty scheme segment and a path with nothing after the token.
            if (first <= 0) {
                return null;
            }
            String scheme = rest.substring(0, first);
            if (!scheme.equals("http") && !scheme.equals("https")) {
                return null; // only http and https are proxied
            }
            // The authority ends at '/' or '?', so "/b/<token>/http/h?q=1" gives the tail "/?q=1".
            int second = indexOfAny(rest, first + 1);
            String hostPort = second < 0 ? rest.substring(first + 1) : rest.substring(first + 1, second);
            String tail = second < 0 ? "/" : rest.substring(second);
            return target(scheme, hostPort.toLowerCase(Locale.ROOT), clean(tail.startsWith("/") ? tail : "/" + tail), false);
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    private static Target target(String scheme, String authority, String tail, boolean hostMode) {
        if (!AUTHORITY.matcher(authority).matches()) {
            return null;
        }
        // For a bracketed literal without a port, indexOf gives -1, so colon is 0 and no port is
        // checked.
        int colon = authority.startsWith("[") ? authority.indexOf("]:") + 1 : authority.lastIndexOf(':');
        // The pattern allows five digits, so values like 99999 are rejected here.
        if (colon > 0 && Integer.parseInt(authority.substring(colon + 1)) > 65535) {
            return null;
        }
        URI real = URI.create(scheme + "://" + authority + tail);
        return real.getHost() == null ? null : new Target(real, hostMode);
    }

    /** Proxied browser URL for a real upstream URI, query string included. */
    public String toProxy(URI real, boolean hostMode) {
        String scheme = real.getScheme() == null ? "http" : real.getScheme().toLowerCase(Locale.ROOT);
        boolean secure = scheme.equals("https") || scheme.equals("wss");
        String host = real.getHost();
        // IP literals cannot be encoded into a host-mode name.
        if (host == null || (hostMode && host.startsWith("["))) {
            return real.toString(); // left as it is
        }
        int port = real.getPort();
        // A default port is omitted, so a bare 's' means 443 and a bare 'p' means 80.
        boolean defaultPort = port < 0 || port == (secure ? 443 : 80);
        String tail = (real.getRawPath() == null || real.getRawPath().isEmpty() ? "/" : real.getRawPath())
                + (real.getRawQuery() == null ? "" : "?" + real.getRawQuery())
                + (real.getRawFragment() == null ? "" : "#" + real.getRawFragment());
        if (hostMode) {
            return "http://" + host.toLowerCase(Locale.ROOT) + "." + (secure ? "s" : "p")
                    + (defaultPort ? "" : port) + LOCALHOST + ":" + proxyPort + tail;
        }
        return sitePath(real) + tail;
    }

    /**
     * Path-mode request path of a real upstream origin: the prefix, scheme and
     * host with any non-default port, without a trailing slash.
     */
    public String sitePath(URI real) {
        // Any scheme other than https and wss is written as http.
        String scheme = real.getScheme() == null ? "http" : real.getScheme().toLowerCase(Locale.ROOT);
        boolean secure = scheme.equals("https") || scheme.equals("wss");
        int port = real.getPort();
        boolean defaultPort = port < 0 || port == (secure ? 443 : 80);
        return PATH_PREFIX + token + "/" + (secure ? "https" : "http") + "/"
                + real.getHost().toLowerCase(Locale.ROOT) + (defaultPort ? "" : ":" + port);
    }

    /**
     * Whether a host is a mapped proxy name rather than the proxy's own
     * address. Mapped hosts have the form
     * {@code <host>.<s|p><port>.localhost}.
     */
    public static boolean isMappedHost(String host) {
        if (host == null) {
            return false;
        }
        String name = host.toLowerCase(Locale.ROOT).replaceFirst(":\\d+$", "");
        if (!name.endsWith(LOCALHOST)) {
            return false;
        }
        String mapped = name.substring(0, name.length() - LOCALHOST.length());
        int dot = mapped.lastIndexOf('.');
        return dot > 0 && MARKER.matcher(mapped.substring(dot + 1)).matches();
    }

    /**
     * Resolves a possibly relative reference against a base and normalises it.
     *
     * <p>{@code java.net.URI} keeps dot-segments that climb above the root, so
     * {@code ../a} against {@code /} resolves to {@code /../a}; these leading
     * segments are dropped here, as browsers do.
     */
    static URI resolve(URI base, String reference) {
        // The reference is cleaned first so URI accepts spaces and similar characters.
        URI resolved = base.resolve(clean(reference));
        String path = resolved.getRawPath();
        if (path == null || resolved.getRawAuthority() == null
                || (!path.startsWith("/../") && !path.equals("/.."))) {
            return resolved;
        }
        // Each pass drops one leading "/..": "/../../a" becomes "/a".
        while (path.startsWith("/../")) {
            path = path.substring(3);
        }
        if (path.equals("/..")) {
            path = "/";
        }
        // Rebuilt from raw parts so existing escapes are kept.
        return URI.create(resolved.getScheme() + "://" + resolved.getRawAuthority() + path
                + (resolved.getRawQuery() == null ? "" : "?" + resolved.getRawQuery())
                + (resolved.getRawFragment() == null ? "" : "#" + resolved.getRawFragment()));
    }

    private static int indexOfAny(String text, int from) {
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '/' || c == '?') {
                return i;
            }
        }
        return -1;
    }

    /**
     * Re-encodes a target the way a browser writes it into a request line.
     *
     * <p>A {@code %} not followed by two hex digits becomes {@code %25};
     * whitespace, control and non-ASCII characters and the characters
     * {@code "<>\^`{|}[]} are percent-encoded as UTF-8. Everything else passes
     * through unchanged.
     */
    static String clean(String pathAndQuery) {
        StringBuilder out = new StringBuilder(pathAndQuery.length() + 16);
        for (int i = 0; i < pathAndQuery.length();) {
            int c = pathAndQuery.codePointAt(i);
            int length = Character.charCount(c);
            // Valid escapes pass through and are not encoded twice: "a b%zz" becomes "a%20b%25zz",
            // and "é" becomes "%C3%A9".
            if (c == '%' && (!isHex(pathAndQuery, i + 1) || !isHex(pathAndQuery, i + 2))) {
                out.append("%25");
            } else if (c <= 0x20 || c >= 0x7F || "\"<>\\^`{|}[]".indexOf(c) >= 0) {
                for (byte b : pathAndQuery.substring(i, i + length).getBytes(StandardCharsets.UTF_8)) {
                    out.append('%')
                            .append(Character.toUpperCase(Character.forDigit((b >> 4) & 0xF, 16)))
                            .append(Character.toUpperCase(Character.forDigit(b & 0xF, 16)));
                }
            } else {
                // Only ASCII reaches here, so the cast loses nothing.
                out.append((char) c);
            }
            i += length;
        }
        return out.toString();
    }

    private static boolean isHex(String text, int index) {
        return index < text.length() && Character.digit(text.charAt(index), 16) >= 0;
    }

}
