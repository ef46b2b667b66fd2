/*
 * Loads a parent page in headless Chromium that embeds a syn-web element, pointed through the
 * WebProxy at a local test site, and checks the navigate events the element emits. The site serves
 * the parent page, the client scripts from the classpath, page A, and page B, whose title counts
 * its loads. Each navigate event appends title and url to the log and triggers the next step:
 * switch to B, back, forward, reload. The log must then hold five lines: A, B 1, A, then two B
 * lines with different titles.
 */
package de.dn.synapse.web;

import com.sun.net.httpserver.HttpServer;
import de.dn.synapse.ui.Chromium;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.jupiter.api.Assertions.*;

/**
 * syn-web in einem echten Browser (chromium, headless): die Seite kommt über den Proxy, ihr
 * eingefügtes Skript meldet jede Seite, und Zurück, Vor und Neu laden wirken in ihr.
 */
class WebViewBrowserTest {

    static final int PROXY = 30061;
    static final int SITE = 30062;
    /**
     * The same token goes to the WebProxy and into the syn-web attribute; a mismatch would make
     * the proxy refuse the page.
     */
    static final String TOKEN = "fedcba9876543210fedcba98";

    @TempDir
    Path profile;

    /**
     * formatted fills in the site port, the proxy port and the token. Changing to B sets a new url
     * together with generation 2. In the text block, \\n becomes the two characters \n, which the
     * script reads as a line break.
     */
    static final String PARENT = """
            <!doctype html><html><body><pre id="log"></pre>
            <script type="module" src="/client/synapse-theme.js"></script>
            <script type="module" src="/client/synapse.js"></script>
            <script type="module">
            const web = document.createElement("syn-web");
            const site = "http://127.0.0.1:%d";
            for (const [key, value] of Object.entries({port: "%d", "plain-port": "0", "public-url": "",
                token: "%s", url: site + "/a.html", generation: "1"})) web.setAttribute(key, value);
            const steps = [() => { web.setAttribute("url", site + "/b.html"); web.setAttribute("generation", "2"); },
                () => web.command("back"), () => web.command("forward"), () => web.command("reload")];
            web.addEventListener("navigate", (event) => {
              document.getElementById("log").textContent += event.detail.title + " " + event.detail.url + "\\n";
              const step = steps.shift();
              if (step) setTimeout(step, 200);
            });
            document.body.append(web);
            </script></body></html>
            """.formatted(SITE, PROXY, TOKEN);

    @Test
    void pagesReportThemselvesAndFollowBackForwardAndReload() throws Exception {
        // Skips the test when Chromium is not installed.
        Chromium.assumeInstalled();
        AtomicInteger loadsOfB = new AtomicInteger();
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", SITE), 0);
        site.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body;
            String type = "text/html; charset=utf-8";
            if (path.startsWith("/client/")) {
                // Requests under /client/ are served from the classpath resources under
                // /de/dn/synapse.
                try (InputStream in = getClass().getResourceAsStream("/de/dn/synapse" + path)) {
                    body = in.readAllBytes();
                }
                type = "text/javascript";
            } else {
                // The parent page gets no title. Each load of B raises the counter, so repeated
                // loads of B give different titles.
                String title = path.equals("/parent.html") ? "" : path.equals("/b.html") ? "Seite B " + loadsOfB.incrementAndGet() : "Seite A";
                body = (path.equals("/parent.html") ? PARENT : "<html><head><title>" + title + "</title></head></html>")
                        .getBytes(StandardCharsets.UTF_8);
            }
            exchange.getResponseHeaders().add("Content-Type", type);
            // no-store stops the browser from reusing a stored copy, so each visit to a page is
            // fetched from the site again.
            exchange.getResponseHeaders().add("Cache-Control", "no-store");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        site.start();
        WebProxy proxy = new WebProxy(TOKEN, line -> { });
        proxy.start("127.0.0.1", PROXY, null, "127.0.0.1", 0);
        try {
            // --virtual-time-budget lets the page's timers run in virtual time, up to 20000 ms,
            // before --dump-dom prints the final DOM to standard output; error output is
            // discarded.
            Process chromium = new ProcessBuilder("/usr/bin/chromium", "--headless=new", "--no-sandbox", "--disable-gpu",
                    "--user-data-dir=" + profile, "--virtual-time-budget=20000", "--dump-dom",
                    "http://127.0.0.1:" + SITE + "/parent.html").redirectError(ProcessBuilder.Redirect.DISCARD).start();
            // The output is read to its end before waitFor, so a full pipe can't stall the
            // browser.
            String dom = new String(chromium.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(chromium.waitFor(60, TimeUnit.SECONDS));
            // 14 is the length of the opening pre tag, so the substring is exactly the log text.
            String log = dom.substring(dom.indexOf("<pre id=\"log\">") + 14, dom.indexOf("</pre>"));
            String a = "Seite A http://127.0.0.1:" + SITE + "/a.html";
            String b = " http://127.0.0.1:" + SITE + "/b.html";
            List<String> lines = log.lines().toList();
            assertEquals(5, lines.size(), dom);
            assertEquals(List.of(a, "Seite B 1" + b, a), lines.subList(0, 3), log);
            // Back returns to A, and forward and reload each show B again with a different count
            // in the title.
            assertTrue(lines.get(3).endsWith(b) && lines.get(4).endsWith(b) && !lines.get(3).equals(lines.get(4)), log);
        } finally {
            proxy.stop();
            site.stop(0);
        }
    }
}
