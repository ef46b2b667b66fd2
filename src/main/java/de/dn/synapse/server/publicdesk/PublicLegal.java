/*
 * Wraps one legal page as an OsApp; the two factories fix file name, id, title and icon. Each open
 * reads the file from PublicSite again and renders it as Markdown, falling back to a heading plus
 * a notice when the text is absent. Test ids are derived from the id, which must start with
 * "public.".
 */
package de.dn.synapse.server.publicdesk;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.synapse.server.apps.AppContext;
import de.dn.synapse.server.apps.OsApp;
import de.dn.synapse.ui.MarkdownView;

/**
 * The legal pages (Impressum, Datenschutz) as windows. The text comes from the site and is
 * rendered through a {@link MarkdownView}; while it is missing, a short placeholder is shown.
 */
public final class PublicLegal implements OsApp {
    private final PublicSite site;
    private final String file;
    private final String id;
    private final String title;
    private final String icon;

    private PublicLegal(PublicSite site, String file, String id, String title, String icon) {
        this.site = site;
        this.file = file;
        this.id = id;
        this.title = title;
        this.icon = icon;
    }

    /** The imprint page. */
    public static PublicLegal imprint(PublicSite site) {
        return new PublicLegal(site, "impressum.md", "public.imprint", "Impressum", "info");
    }

    /** The privacy page. */
    public static PublicLegal privacy(PublicSite site) {
        return new PublicLegal(site, "datenschutz.md", "public.privacy", "Datenschutz", "lock");
    }

    @Override public String id() { return id; }
    @Override public String title() { return title; }
    @Override public String icon() { return icon; }

    @Override
    public Window open(AppContext context) {
        // The fallback uses the title as a level-one heading, so the window never opens empty.
        String text = site.legal(file).orElse(
                "# " + title + "\n\nDieser Text wird gerade überarbeitet. "
                        + "Bitte nutzen Sie bis dahin das Kontaktformular.");
        // Dots become dashes for the test id, e.g. "public.imprint" gives "public-imprint-page".
        Component body = new MarkdownView().text(text).testId(id.replace('.', '-') + "-page");
        // Strips the "public." prefix, so the imprint window's test id is "pub-imprint-window";
        // both factories supply ids with that prefix.
        String key = id.substring("public.".length());
        return new Window(title).icon(icon).position(220, 60).size(760, 640)
                .testId("pub-" + key + "-window")
                .content(Box.vertical(body).testId("pub-legal-content"));
    }
}
