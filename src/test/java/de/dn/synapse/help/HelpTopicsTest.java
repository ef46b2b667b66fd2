/*
 * Renders every general help topic and the help page of every program in the module catalogue, and
 * checks that each page exists and has content. It then scans all these pages for markdown links
 * of the form ](hilfe:id) or ](app:id) and requires each target to be a known topic or program id.
 */
package de.dn.synapse.help;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dn.synapse.module.ModuleCatalog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/** Every help topic and every program of the catalogue has a page, and the pages link only to what exists. */
class HelpTopicsTest {

    /**
     * Group 1 is the scheme and group 2 the target up to the closing parenthesis. For example,
     * "[Tasten](hilfe:tastenkuerzel)" yields hilfe and tastenkuerzel.
     */
    private static final Pattern LINK = Pattern.compile("\\]\\((hilfe|app):([^)]+)\\)");

    /** The programs of the catalogue: app modules, and subsystems that ship an app (dhcp). */
    private static List<String> appIds() {
        List<String> ids = new ArrayList<>();
        for (ModuleCatalog.Spec spec : ModuleCatalog.MODULES) {
            if (spec.isApp()) {
                // App module ids lose their "app." prefix, so "app.help" is listed as "help".
                ids.add(spec.id().substring("app.".length()));
            } else if (spec.files().stream().anyMatch(file -> file.startsWith("de/dn/synapse/server/apps/"))) {
                // A non-app spec whose files lie under server/apps/ keeps its whole id.
                ids.add(spec.id());
            }
        }
        return ids;
    }

    @Test
    void everyPageExistsAndLinksOnlyToExistingTopicsAndPrograms() {
        List<String> topics = HelpTopics.general().stream().map(HelpTopics.Topic::id).toList();
        assertEquals("erste-schritte", topics.get(0));
        assertTrue(topics.contains("tastenkuerzel"), topics.toString());
        List<String> pages = new ArrayList<>();
        for (String topic : topics) {
            // A topic that cannot be found renders as a page starting with "# Nicht gefunden", so
            // that prefix marks a missing page.
            String page = HelpTopics.text(null, topic);
            assertFalse(page.startsWith("# Nicht gefunden"), topic);
            pages.add(page);
        }
        List<String> apps = appIds();
        for (String app : apps) {
            // The help app lists every program except itself.
            if (app.equals("help")) continue;
            // Each program page must describe the program, with no placeholder text and a
            // non-empty "Was es kann" section.
            String page = HelpTopics.fromConcept(app, app);
            assertFalse(page.contains("noch keine Beschreibung"), app);
            assertFalse(HelpTopics.section(page, "Was es kann").isBlank(), app);
            pages.add(page);
        }
        for (String page : pages) {
            Matcher link = LINK.matcher(page);
            while (link.find()) {
                // The scheme chooses the list to check against. "help" stays in the app list, so
                // app:help links still count as valid.
                List<String> known = link.group(1).equals("hilfe") ? topics : apps;
                assertTrue(known.contains(link.group(2)), "broken link " + link.group());
            }
        }
    }
}
