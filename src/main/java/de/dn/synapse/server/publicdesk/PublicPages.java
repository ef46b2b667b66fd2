package de.dn.synapse.server.publicdesk;

import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.transport.HttpExtension;
import de.dn.jsd.api.transport.HttpRequest;
import de.dn.jsd.api.transport.HttpResult;
import de.dn.synapse.ui.MarkdownHtml;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * The public, indexable face of the site: real per-page documents for visitors and crawlers.
 *
 * <p>A desktop-only public portal is an empty {@code body} before scripts run. These pages carry
 * the same content as <em>server-rendered</em> HTML — per-route {@code <title>}, meta description,
 * canonical URL and a crawlable link graph — so the portal is indexable without executing
 * JavaScript, while visitors on the desktop keep the full desk. The desk's own document gets
 * matching head metadata and a noscript fallback.</p>
 *
 * <p>Also serves the favicon, the web-app manifest, {@code robots.txt} and the sitemap.
 * Routing is a switch on the literal request path.</p>
 *
 * <p><b>Layout:</b> a compact header with links to every page, the content and a footer —
 * readable and linkable without JS. Markdown (about text, legal notices) renders through the
 * shared {@link MarkdownHtml}.</p>
 *
 * <p><b>Security:</b> a script-free page may lock the CSP tight ({@code default-src 'none';
 * style-src 'unsafe-inline'}) — nothing may execute. All inserted text is escaped with
 * {@link MarkdownHtml#escape}.</p>
 */
public final class PublicPages implements HttpExtension {

    /** Site-wide favicon, served at {@code /favicon.svg}; {@code /favicon.ico} redirects there. */
    static final String FAVICON = "<svg xmlns=\"http://www.w3.org/2000/svg\" viewBox=\"0 0 24 24\">"
            + "<rect width=\"24\" height=\"24\" rx=\"5\" fill=\"#3D4FB0\"/>"
            + "<g transform=\"translate(4.2 4.2) scale(0.65)\"><path fill=\"#fff\" d=\"M17,16l-4,-4V8.82"
            + "C14.16,8.4 15,7.3 15,6c0,-1.66 -1.34,-3 -3,-3S9,4.34 9,6c0,1.3 0.84,2.4 2,2.82V12l-4,4H3v5"
            + "h5v-3.05l4,-4.2 4,4.2V21h5v-5h-4z\"/></g></svg>";

    /** Theme color of the portal (mobile browser chrome, PWA). */
    static final String THEME_COLOR = "#3D4FB0";

    /** The script-free pages lock script execution entirely — the cheapest XSS safety net there is. */
    private static final String PAGE_CSP = "default-src 'none'; style-src 'unsafe-inline'; "
            + "img-src 'self' data:; base-uri 'none'; form-action 'none'; frame-ancestors 'none'";

    private final PublicSite site;

    public PublicPages(PublicSite site) {
        this.site = site;
    }

    @Override
    public Optional<HttpResult> handle(HttpRequest request) {
        // Other methods are left to other extensions instead of being answered here.
        if (!request.method().equalsIgnoreCase("GET") && !request.method().equalsIgnoreCase("HEAD")) {
            return Optional.empty();
        }
        // Endpoints that exist regardless of the public desk: PWA metadata and crawler bootstrap.
        String path = request.path();
        // These four paths are answered before the enabled check, so a private portal still has an
        // icon, a manifest and robots rules. Every other path falls through to the public-page
        // switch.
        switch (path) {
            case "/favicon.svg" -> {
                // With a one-day max-age, a changed icon may take up to a day to reach clients
                // that already cached it.
                return Optional.of(cached(
                        HttpResult.of(200, "image/svg+xml", bytes(FAVICON)), 86_400));
            }
            case "/favicon.ico" -> {
                // Permanent redirect for tools that insist on the classic path.
                return Optional.of(HttpResult.of(301, null, new byte[0])
                        .withHeader("location", "/favicon.svg"));
            }
            case "/manifest.webmanifest" -> {
                return Optional.of(cached(
                        HttpResult.of(200, "application/manifest+json", bytes(manifest())), 3_600));
            }
            case "/robots.txt" -> {
                return Optional.of(cached(HttpResult.text(200, robots(request)), 3_600));
            }
            default -> {
            }
        }
        if (!site.enabled()) {
            return Optional.empty();                 // private portal: its 404 rules apply
        }
        return switch (path) {
            case "/ueber-mich" -> Optional.of(page(request, "Über mich", aboutBody()));
            // An empty portfolio answers like an unknown path. links() omits it under the same
            // condition, so navigation and sitemap never point at a missing page.
            case "/portfolio" -> site.projects().isEmpty()
                    ? Optional.empty() : Optional.of(page(request, "Portfolio", portfolioBody()));
            case "/impressum" -> Optional.of(page(request, "Impressum",
                    legalBody("impressum.md", "Impressum")));
            case "/datenschutz" -> Optional.of(page(request, "Datenschutz",
                    legalBody("datenschutz.md", "Datenschutz")));
            case "/sitemap.xml" -> Optional.of(cached(HttpResult.of(200, "application/xml; charset=utf-8",
                    bytes(sitemap(request))), 3_600));
            default -> Optional.empty();
        };
    }

    @Override
    public String head(HttpRequest request) {
        StringBuilder html = new StringBuilder();
        html.append("<link rel=\"icon\" href=\"/favicon.svg\" type=\"image/svg+xml\">\n")
                .append("<link rel=\"manifest\" href=\"/manifest.webmanifest\">\n")
                .append("<meta name=\"theme-color\" content=\"").append(THEME_COLOR).append("\">\n");
        if (!site.enabled()) {
            // A private portal stays out of search indexes altogether.
            html.append("<meta name=\"robots\" content=\"noindex, nofollow\">\n");
            // Returns before canonical and Open Graph tags, so a private portal exposes neither
            // its description nor its URL.
            return html.toString();
        }
        String base = base(request);
        String description = site.description();
        html.append("<meta name=\"description\" content=\"").append(MarkdownHtml.escape(description)).append("\">\n")
                .append("<link rel=\"canonical\" href=\"").append(MarkdownHtml.escape(base)).append("/\">\n")
                .append("<meta property=\"og:type\" content=\"website\">\n")
                .append("<meta property=\"og:title\" content=\"").append(MarkdownHtml.escape(site.title())).append("\">\n")
                .append("<meta property=\"og:description\" content=\"").append(MarkdownHtml.escape(description)).append("\">\n")
                .append("<meta property=\"og:url\" content=\"").append(MarkdownHtml.escape(base)).append("/\">\n")
                .append("<meta property=\"og:locale\" content=\"de_DE\">\n")
                .append("<meta name=\"twitter:card\" content=\"summary\">\n");
        return html.toString();
    }

    @Override
    public String body(HttpRequest request) {
        if (!site.enabled()) {
            // An empty string adds nothing to the desk document.
            return "";                               // private portal: nothing to index
        }
        // Without JavaScript the desk cannot run, so point to the script-free pages instead.
        return "<noscript>\n<div style=\"max-width:44rem;margin:2rem auto;padding:0 1rem;"
                + "font:16px/1.55 system-ui,sans-serif\">\n"
                + "<h1>" + MarkdownHtml.escape(site.title()) + "</h1>\n"
                + "<p>" + MarkdownHtml.escape(site.description()) + "</p>\n"
                + "<p>Der Desktop dieser Seite braucht JavaScript. "
                + "Die Inhalte gibt es auch als einfache Seiten:</p>\n" + navigation("") + "</div>\n</noscript>";
    }

    // --- pages -----------------------------------------------------------------------------

    private String aboutBody() {
        StringBuilder html = new StringBuilder();
        site.photo().ifPresent(photo -> html.append("<img class=\"photo\" src=\"")
                .append(MarkdownHtml.escape(photo))
                .append("\" alt=\"").append(MarkdownHtml.escape(site.title())).append("\">\n"));
        // The about text is rendered as Markdown here rather than escaped as plain text.
        html.append(MarkdownHtml.html(site.about()));
        return html.toString();
    }

    private String portfolioBody() {
        StringBuilder html = new StringBuilder("<h1>Portfolio</h1>\n");
        for (PublicSite.Project project : site.projects()) {
            html.append("<section class=\"project\">\n<h2>").append(MarkdownHtml.escape(project.name()))
                    .append("</h2>\n");
            List<String> facts = new ArrayList<>();
            if (!project.client().isEmpty()) {
                facts.add("Für " + project.client());
            }
            // A year or month count of zero or less is left out rather than shown.
            if (project.year() > 0) {
                facts.add("ab " + project.year());
            }
            if (project.months() > 0) {
                // Chooses singular or plural: 1 gives "1 Monat", 4 gives "4 Monate".
                facts.add(project.months() == 1 ? "1 Monat" : project.months() + " Monate");
            }
            if (!facts.isEmpty()) {
                // The facts are joined first and escaped once, so the client name is escaped
                // exactly one time. Escaping each part as well would double-escape it. For
                // example, client "X", year 2021 and 3 months render as "Für X · ab 2021 · 3
                // Monate".
                html.append("<p class=\"facts\">").append(MarkdownHtml.escape(String.join(" · ", facts)))
                        .append("</p>\n");
            }
            if (!project.description().isBlank()) {
                html.append("<p>").append(MarkdownHtml.escape(project.description())).append("</p>\n");
            }
            if (!project.skills().isEmpty()) {
                html.append("<p class=\"skills\">").append(MarkdownHtml.escape(String.join(", ", project.skills())))
                        .append("</p>\n");
            }
            html.append("</section>\n");
        }
        return html.toString();
    }

    private String legalBody(String file, String title) {
        // A missing legal text still yields a page headed with its title, so the footer links
        // never lead to an empty page.
        return MarkdownHtml.html(site.legal(file).orElse("# " + title
                + "\n\nDieser Text wird gerade überarbeitet. Bitte nutzen Sie bis dahin das Kontaktformular auf dem Desktop."));
    }

    // --- page assembly ----------------------------------------------------------------------

    private HttpResult page(HttpRequest request, String title, String content) {
        String base = base(request);
        String path = request.path();
        String html = "<!doctype html>\n<html lang=\"de\">\n<head>\n"
                + "<meta charset=\"utf-8\">\n"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">\n"
                + "<title>" + MarkdownHtml.escape(title + " – " + site.title()) + "</title>\n"
                + "<meta name=\"description\" content=\"" + MarkdownHtml.escape(title.equals("Über mich")
                        ? site.description() : title + " – " + site.title()) + "\">\n"
                + "<link rel=\"canonical\" href=\"" + MarkdownHtml.escape(base + path) + "\">\n"
                + "<link rel=\"icon\" href=\"/favicon.svg\" type=\"image/svg+xml\">\n"
                + "<meta name=\"theme-color\" content=\"" + THEME_COLOR + "\">\n"
                + "<style>" + STYLE + "</style>\n</head>\n<body>\n"
                + "<header><a class=\"home\" href=\"/\">" + MarkdownHtml.escape(site.title()) + "</a>\n"
                + navigation(path) + "</header>\n"
                + "<main>\n" + content + "</main>\n"
                + "<footer><a href=\"/\">Zum Desktop</a> · <a href=\"/impressum\">Impressum</a>"
                + " · <a href=\"/datenschutz\">Datenschutz</a></footer>\n"
                + "</body>\n</html>\n";
        // The CSP forbids every script and allows images only from this origin or data: URIs. A
        // photo hosted elsewhere is blocked, and inline styles are allowed because STYLE is
        // inlined. Pages are cached for five minutes, shorter than the hour used for metadata.
        return cached(HttpResult.html(html), 300)
                .withHeader("content-security-policy", PAGE_CSP)
                .withHeader("x-content-type-options", "nosniff")
                .withHeader("referrer-policy", "same-origin");
    }

    private String navigation(String current) {
        StringBuilder html = new StringBuilder("<nav><ul>\n");
        links().forEach((path, label) -> {
            // The path goes in unescaped because it always comes from the literal keys in links().
            // Keep those keys plain literals.
            html.append("<li><a href=\"").append(path).append('"');
            // Marks the link to the page being shown, which the style renders bold and without
            // underline.
            if (path.equals(current)) {
                html.append(" aria-current=\"page\"");
            }
            html.append('>').append(MarkdownHtml.escape(label)).append("</a></li>\n");
        });
        return html.append("</ul></nav>\n").toString();
    }

    /** Overview order is the navigation order (Über mich, Portfolio, legal). */
    private Map<String, String> links() {
        // Insertion order is kept, so the navigation and the sitemap list pages in the order they
        // are put here.
        Map<String, String> links = new LinkedHashMap<>();
        links.put("/ueber-mich", "Über mich");
        if (!site.projects().isEmpty()) {
            links.put("/portfolio", "Portfolio");
        }
        links.put("/impressum", "Impressum");
        links.put("/datenschutz", "Datenschutz");
        return links;
    }

    // --- PWA -------------------------------------------------------------------------------

    /**
     * The web-app manifest: installability (icon + home-screen naming). Uses the site's title and
     * description when the public desk is on, generic Synapse naming otherwise; titles longer
     * than 12 characters fall back to "Synapse" as short name.
     */
    private String manifest() {
        String name = site.enabled() ? site.title() : "Synapse";
        Map<String, Object> icon = new LinkedHashMap<>();
        icon.put("src", "/favicon.svg");
        icon.put("sizes", "any");
        icon.put("type", "image/svg+xml");
        icon.put("purpose", "any");
        Map<String, Object> manifest = new LinkedHashMap<>();
        manifest.put("name", name);
        // Titles of up to 12 characters are kept as the short name. "Mein Portfolio", with 14,
        // becomes "Synapse".
        manifest.put("short_name", name.length() > 12 ? "Synapse" : name);
        // The description follows the same public/private switch as the name.
        manifest.put("description", site.enabled() ? site.description() : "Synapse – der Desktop im Browser");
        manifest.put("lang", "de");
        manifest.put("start_url", "/");
        manifest.put("scope", "/");
        manifest.put("display", "standalone");
        manifest.put("background_color", "#10172E"); // Synapse dark
        manifest.put("theme_color", THEME_COLOR);
        manifest.put("icons", List.of(icon));
        return Json.write(manifest);
    }

    private String robots(HttpRequest request) {
        if (!site.enabled()) {
            // A private portal blocks all crawling and advertises no sitemap, matching the empty
            // result for /sitemap.xml once the site is disabled.
            return "User-agent: *\nDisallow: /\n";
        }
        return "User-agent: *\nAllow: /\n\nSitemap: " + base(request) + "/sitemap.xml\n";
    }

    private String sitemap(HttpRequest request) {
        String base = base(request);
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
                .append("<urlset xmlns=\"http://www.sitemaps.org/schemas/sitemap/0.9\">\n");
        List<String> paths = new ArrayList<>();
        // The desk itself comes first; it is not part of the navigation links.
        paths.add("/");
        paths.addAll(links().keySet());
        for (String path : paths) {
            // Escaped for XML. The base is already restricted to URL-safe characters by base().
            xml.append("  <url><loc>").append(MarkdownHtml.escape(base + path)).append("</loc></url>\n");
        }
        return xml.append("</urlset>\n").toString();
    }

    // --- helpers -----------------------------------------------------------------------------

    /**
     * The site's public base URL, rebuilt from the request so canonical/og:url match the host a
     * visitor used, with or without a reverse proxy.
     *
     * <p>{@code x-forwarded-host} is preferred over {@code host}, and {@code x-forwarded-proto}
     * over the connection's own scheme; each is honored only when well-formed. A host that is not
     * a plain name, IPv4 or bracketed IPv6 address (optionally with port) becomes
     * {@code localhost}.</p>
     */
    static String base(HttpRequest request) {
        // The forwarded header wins whenever it is present. A present but blank value yields
        // localhost, without falling back to the host header.
        String host = request.header("x-forwarded-host").or(() -> request.header("host"))
                .orElse("").trim();
        // Only the part before the first comma is kept. "a.example, b.example" becomes
        // "a.example".
        int comma = host.indexOf(',');  // a multi-hop proxy chain lists hosts — the client-facing first
        if (comma >= 0) {
            host = host.substring(0, comma).trim();
        }
        // Accepts a name of 1 to 253 letters, digits, dots or hyphens, or a bracketed IPv6 literal
        // of 2 to 45 characters, either with an optional port of up to five digits.
        // "example.org:8080" and "[::1]:443" pass, while "a b" or an empty host become localhost.
        if (!host.matches("[A-Za-z0-9.\\-]{1,253}(:\\d{1,5})?|\\[[0-9A-Fa-f:.]{2,45}](:\\d{1,5})?")) {
            host = "localhost";                      // never put attacker text into a URL
        }
        // The scheme is compared trimmed and lowercased, so " HTTPS" counts as https. Any other
        // value, such as "wss", falls back to the connection's own scheme.
        String proto = request.header("x-forwarded-proto")
                .map(String::trim).map(String::toLowerCase)
                .filter(value -> value.equals("https") || value.equals("http"))
                .orElse(request.secure() ? "https" : "http");
        return proto + "://" + host;
    }

    private static HttpResult cached(HttpResult result, int seconds) {
        return result.withHeader("cache-control", "public, max-age=" + seconds);
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** Script-free page styling. Honors light/dark mode. */
    private static final String STYLE = ":root{color-scheme:light dark;"
            + "--fg:#1b1d2a;--bg:#fbfbfe;--muted:#5b5f75;--accent:#3D4FB0;--line:#dfe1ee}"
            + "@media (prefers-color-scheme:dark){:root{--fg:#e6e7f2;--bg:#10172E;"
            + "--muted:#a3a7c2;--accent:#aab6ff;--line:#2a3354}}"
            + "*{box-sizing:border-box}body{margin:0;background:var(--bg);color:var(--fg);"
            + "font:17px/1.6 system-ui,-apple-system,'Segoe UI',Roboto,sans-serif}"
            + "header,main,footer{max-width:46rem;margin:0 auto;padding:1rem}"
            + "header{display:flex;flex-wrap:wrap;gap:.5rem 1.5rem;align-items:baseline;"
            + "border-bottom:1px solid var(--line)}"
            + ".home{font-weight:600;font-size:1.1rem;text-decoration:none;color:var(--fg)}"
            + "nav ul{display:flex;flex-wrap:wrap;gap:.25rem 1rem;list-style:none;margin:0;padding:0}"
            + "a{color:var(--accent)}nav a[aria-current]{font-weight:600;text-decoration:none;color:var(--fg)}"
            + "h1{font-size:1.8rem;line-height:1.25}h2{font-size:1.3rem;margin-top:2rem}"
            + ".photo{float:right;max-width:min(40%,240px);margin:0 0 1rem 1.5rem;border-radius:12px}"
            + ".facts,.skills{color:var(--muted);margin:.25rem 0}"
            + ".project{border-top:1px solid var(--line)}"
            + "table{border-collapse:collapse}th,td{border:1px solid var(--line);padding:.3rem .6rem;text-align:left}"
            + "pre{overflow:auto;padding:.75rem;border:1px solid var(--line);border-radius:6px}"
            + "footer{border-top:1px solid var(--line);color:var(--muted);font-size:.9rem;margin-top:2rem}";
}
