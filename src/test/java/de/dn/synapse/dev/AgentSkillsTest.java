/*
 * Checks that a built-in cookbook skill is listed even when the workspace holds no skill files. It
 * also checks that markdown files in the workspace's .skills folder replace a built-in skill of
 * the same name and add new entries to the catalog.
 */
package de.dn.synapse.dev;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AgentSkillsTest {

    @TempDir
    Path workspace;

    @Test
    void theCookbookShipsWithTheSectionsThePromptsNameAndOwnPacksReplaceIt() throws IOException {
        AgentSkills skills = new AgentSkills(workspace);
        assertTrue(skills.catalog().startsWith("- app-kochbuch: Kochbuch"), skills.catalog());
        assertTrue(skills.catalog().contains("Tests") && skills.catalog().contains("Grafik im Browser"));
        // The lookup trims the name and ignores case, so " App-Kochbuch " finds app-kochbuch.
        String text = skills.find(" App-Kochbuch ").orElseThrow().text();
        assertTrue(text.contains("\n## Tests\n") && text.contains("\n## Grafik im Browser\n"));
        // A name that contains a relative path is not resolved as a path and finds nothing.
        assertTrue(skills.find("../skills/app-kochbuch").isEmpty());
        assertTrue(skills.find("gibt-es-nicht").isEmpty());

        Files.createDirectories(workspace.resolve(".skills"));
        Files.writeString(workspace.resolve(".skills/app-kochbuch.md"), "# Eigenes Kochbuch\n## Nur eins\n");
        Files.writeString(workspace.resolve(".skills/protokolle.md"), "# Protokolle im Haus\n");
        // Each catalog line takes the form "- name: first heading (Abschnitte: level-two
        // headings)". A file without level-two headings gets no parentheses, and the catalog is
        // read afresh on every call.
        assertEquals("- app-kochbuch: Eigenes Kochbuch (Abschnitte: Nur eins)\n- protokolle: Protokolle im Haus\n",
                skills.catalog());
    }
}
