/*
 * Opens a web browser window whose address bar, navigation buttons and page view load pages
 * through the kernel's web proxy. Each load first turns the typed text into a URL. If the proxy
 * has no port yet, its service is started on a worker thread and polled until a port appears, then
 * the page is shown or an error is reported on the UI side. The home page and the search template
 * come from the registry, with built-in fallbacks.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.synapse.ui.Forms;
import de.dn.synapse.ui.WebView;
import de.dn.synapse.web.WebProxyService;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

/**
 * The desktop web browser: address bar, navigation buttons and a page
 * view. Pages are loaded through the web proxy service, which is started
 * on first use.
 */
public final class BrowserApp implements OsApp {

    @Override
    public String id() {
        return "browser";
    }

    @Override
    public String title() {
        return "Webbrowser";
    }

    @Override
    public String icon() {
        return "\uD83C\uDF0D"; // globe
    }

    @Override
    public boolean singleInstance() {
        return false;
    }

    @Override
    public Window open(final AppContext context) {
        var registry = context.kernel().registry();
        final var proxy = context.kernel().require(WebProxyService.State.class);
        final String home = registry.getString("system/browser/home", "https://de.wikipedia.org/");

        final var view = new WebView().testId("web-view");
        final var address = Forms.field("", home, "web-address");
        final var back = Button.icon("arrow-back", "Zur\u00fcck").testId("web-back");
        final var forward = Button.icon("arrow-forward", "Vorw\u00e4rts").testId("web-forward");
        final var reload = Button.icon("refresh", "Neu laden").testId("web-reload");
        final var homeButton = Button.icon("home", "Startseite").testId("web-home");
        final var go = new Button("\u00d6ffnen").variant("primary").testId("web-go");
        final var window = new Window(title()).icon(icon()).position(110, 50).size(1100, 760).testId("web-window");

        // The normalised URL is written back to the address bar so it shows what is actually
        // loaded; the proxy endpoint and token are set again before every load.
        final Runnable show = () -> {
            String url = BrowserApp.normalise(address.value(),
                    registry.getString("system/browser/search", "https://duckduckgo.com/html/?q=%s"));
            address.value(url);
            view.proxy(proxy.endpoint(), proxy.token());
            view.load(url);
            context.log(url);
        };
        // If the proxy has no port yet, start its service in the background
        // and wait briefly for it before loading.
        final Runnable load = () -> {
            // A port of 0 means the proxy is not running yet.
            if (proxy.port() != 0) {
                show.run();
                return;
            }
            context.kernel().workers().execute(() -> {
                String problem = null;
                try {
                    context.kernel().processes().startService("webproxy");
                    // Polls at most 40 times with 50 ms pauses, about two seconds, and stops as
                    // soon as a port appears.
                    for (int i = 0; i < 40 && proxy.port() == 0; i++) {
                        Thread.sleep(50);
                    }
                    if (proxy.port() == 0) {
                        problem = "Der Web-Proxy startet nicht.";
                    }
                } catch (InterruptedException e) {
                    // On interrupt the flag is restored and the load is dropped without any error
                    // message.
                    Thread.currentThread().interrupt();
                    return;
                } catch (RuntimeException e) {
                    // Falls back to the exception itself when it has no message.
                    problem = "Der Web-Proxy startet nicht: " + (e.getMessage() == null ? e : e.getMessage());
                }
                final String failed = problem;
                context.access(() -> {
                    if (failed == null) {
                        show.run();
                    } else {
                        context.shell().error(failed);
                    }
                });
            });
        };

        go.onClick(c -> load.run());
        address.onChange(c -> {
            address.value(c.value());
            load.run();
        });
        back.onClick(c -> view.back());
        forward.onClick(c -> view.forward());
        reload.onClick(c -> view.reload());
        homeButton.onClick(c -> {
            address.value(home);
            load.run();
        });
        // Navigation inside the view updates the address bar and window title; a blank page title
        // leaves just the app title.
        view.onNavigate((url, title) -> {
            address.value(url);
            window.title(title.isBlank() ? title() : title + " \u2013 " + title());
        });

        // Loads the home page as soon as the window is built.
        load.run();

        final var toolbar = Box.horizontal(back, forward, reload, homeButton, address, go)
                .gap(6)
                .align("center")
                .testId("web-bar");
        return window.content(Box.vertical(toolbar, view).gap(6).testId("web-layout"));
    }

    /** Address-bar interpretation: URL, host/path, or search term. */
    static String normalise(final String raw, final String searchTemplate) {
        // Null or empty input gives about:blank.
        String text = raw == null ? "" : raw.trim();
        if (text.isEmpty()) {
            return "about:blank";
        }
        // An http or https prefix, in any letter case, is kept exactly as typed.
        if (text.matches("(?i)^https?://.*")) {
            return text;
        }
        // Treated as an address if it has no spaces and contains a dot, starts with localhost, or
        // is host:port with an optional path.
        boolean looksLikeAddress =
            !text.contains(" ")
                && (text.contains(".") || text.startsWith("localhost") || text.matches("^[\\w.-]+:\\d+(/.*)?$"));
        if (looksLikeAddress) {
            boolean local = text.matches("^(localhost|[\\d.]+|[^./]+)(:\\d+)?(/.*)?$");
            return (local ? "http://" : "https://") + text;
        }
        // Anything else becomes a search, URL-encoded in UTF-8 into every %s, so "blue whale"
        // turns into "blue+whale".
        return searchTemplate.replace("%s", URLEncoder.encode(text, StandardCharsets.UTF_8));
    }
}
