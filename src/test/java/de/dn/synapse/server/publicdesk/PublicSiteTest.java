/*
 * Checks the legal page templates on a minimal setup: a registry file and a VFS with only the
 * local driver, with no World. Each template must contain placeholders. Once it is written into
 * the public folder, legal() must return it with every placeholder filled. The rendered privacy
 * page must also contain the retention period texts that ContactInbox derives from the registry.
 */
package de.dn.synapse.server.publicdesk;

import de.dn.synapse.kernel.Registry;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.drivers.LocalDriver;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Die Rechtstexte, wie „Aus Vorlage anlegen“ sie schreibt und Besucher sie lesen. */
class PublicSiteTest {

    @TempDir
    Path home;

    @Test
    void legalPagesFromTheTemplatesNameTheirGapsAndTheRetentionPeriods() throws Exception {
        Registry registry = new Registry(home.resolve("registry.json"));
        Vfs vfs = new Vfs(registry, home);
        vfs.register(LocalDriver.TYPE);
        // The default drive must exist before folders can be created in the VFS.
        vfs.ensureDefault();
        vfs.mkdirs(PublicSite.FOLDER);
        PublicSite site = new PublicSite(registry, vfs);
        for (String page : new String[] {PublicSite.IMPRINT, PublicSite.PRIVACY}) {
            String template = PublicSite.template(page);
            // Templates must contain placeholders; an empty set would make the render check below
            // prove nothing.
            assertFalse(PublicSite.placeholders(template).isEmpty(), page);
            vfs.writeText(PublicSite.FOLDER + "/" + page, template);
            // legal() fills the gaps when the page is read, so no "{{" may remain in what visitors
            // see.
            assertFalse(site.legal(page).orElseThrow().contains("{{"), page);
        }
        String privacy = site.legal(PublicSite.PRIVACY).orElseThrow();
        // Both retention texts come from ContactInbox, so the privacy page and the tidying rules
        // stay in step.
        assertTrue(privacy.contains(ContactInbox.keepText(registry)), privacy);
        assertTrue(privacy.contains(ContactInbox.keepIpText(registry)), privacy);
    }
}
