/*
 * Compiles every design listed by the built-in source and resolves every parent or include from
 * that same source. Each design must compile without warnings, must not be hidden, must set a
 * wallpaper variable in its CSS, and must have sounds and symbols.
 */
package de.dn.synapse.theme;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;

import org.junit.jupiter.api.Test;

/** The designs shipped in the archive, compiled as Themes loads them when no own design shadows them. */
class BuiltinThemesTest {

    @Test
    void everyShippedDesignCompilesWithoutWarnings() throws IOException {
        ThemeSource builtin = new ThemeSource.Builtin();
        List<String> ids = builtin.ids();
        assertTrue(ids.contains("synapse-hell"), "default design missing from index.txt: " + ids);
        for (String id : ids) {
            // The resolver ignores the requester. It parses the wanted id's text from the archive,
            // or returns empty when the archive has none.
            Theme theme = ThemeCompiler.compile(id, (wanted, requester) ->
                    builtin.text(wanted).map(text -> ThemeFile.parse(wanted, builtin, text)));
            // A missing asset, a parent not found or a rejected value all show up as warnings.
            assertEquals(List.of(), theme.warnings(), id);
            assertFalse(theme.hidden(), id);
            assertTrue(theme.css().contains("--syn-wallpaper: "), id);
            assertFalse(theme.sounds().isEmpty(), id);
            assertFalse(theme.symbols().isEmpty(), id);
        }
    }
}
