/*
 * Walks through WelcomeApp step by step as an administrator and checks that each choice lands in
 * the stored settings. Theme and sounds are checked through Themes, taskbar and pins through
 * DesktopSettings, and the shortcut buttons by the app windows they open. Help and Settings are
 * installed first so those shortcuts have something to open. WelcomeApp.due is checked before and
 * after, showing the introduction is offered until it is finished once for the user.
 */
package de.dn.synapse.server.apps;

import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.World;
import de.dn.synapse.server.desktop.DesktopSettings;
import de.dn.synapse.theme.Themes;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Die Einführung: einmal je Benutzer, Schritt für Schritt, mit Aussehen, Taskleiste und Abkürzungen. */
class WelcomeAppTest {

    @TempDir
    Path home;
    World world;
    AppTester tester;

    @BeforeEach
    void world() {
        world = new World(home);
        tester = world.tester();
    }

    @AfterEach
    void close() {
        world.close();
    }

    @Test
    void anAdministratorStepsThroughOnceAndTakesTheShortcuts() {
        Registry registry = world.registry;
        // Drives are set up without naming a user.
        world.drives();
        Admins.mark(registry, "test", true);
        world.kernel.installApp(new HelpApp());
        world.kernel.installApp(new SettingsApp());
        assertTrue(WelcomeApp.due(registry, "test"));

        // Next leads to the appearance step; clicking sounds turns them off, as the assertion
        // below shows.
        tester.open(new WelcomeApp()).click("welcome-next").choose("welcome-theme", "aurora").click("welcome-sounds");
        Themes themes = Themes.of(world.kernel);
        assertEquals("aurora", themes.selected("test"));
        assertFalse(themes.sounds("test"));
        // Choosing "icons" means no taskbar labels. Pinning Help adds "help" to the pinned list.
        tester.click("welcome-next").choose("welcome-taskbar-labels", "icons").click("welcome-pin-help");
        DesktopSettings settings = new DesktopSettings(registry, "test");
        assertFalse(settings.taskbarLabels());
        assertTrue(settings.pinned().contains("help"));
        // No pin button is offered for the welcome app itself.
        assertFalse(tester.exists("welcome-pin-welcome"));

        // Two steps are passed without changes before the settings shortcut, which opens the
        // installed SettingsApp's window.
        tester.click("welcome-next").click("welcome-next").click("welcome-settings");
        assertTrue(tester.exists("set-window"));
        tester.click("welcome-next").click("welcome-help");
        assertTrue(tester.exists("help-window"));
        // On the last step the next button's text changes to a closing label.
        assertEquals("Los geht’s", tester.attribute("welcome-next", "text"));
        tester.click("welcome-next");
        // The final click closes the window and marks the introduction as done for "test".
        assertFalse(tester.exists("welcome-window"));
        assertFalse(WelcomeApp.due(registry, "test"));
    }
}
