/*
 * Tests the desktop settings app for the user "test". Each test clicks or chooses through an
 * AppTester, then reads the result back from a DesktopSettings view over the same registry, or
 * from the registry and Themes directly. Setup builds a World in a temporary home and takes its
 * registry, drives and tester; teardown closes the world. The tests cover the design list and
 * glass value, background kinds, the icon grid, window focus and the taskbar. They also check the
 * reverse direction, where a change made outside the app appears in it after a settle.
 */
package de.dn.synapse.server.apps;

import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.server.World;
import de.dn.synapse.server.desktop.DesktopSettings;
import de.dn.synapse.theme.Themes;
import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.web.MediaFiles;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Die Desktop-Einstellungen mit den mitgelieferten Designs und Beispielbildern. */
class DesktopSettingsAppTest {

    @TempDir
    Path home;
    World world;
    Registry registry;
    Vfs vfs;
    DesktopSettings settings;
    AppTester tester;

    @BeforeEach
    void world() {
        world = new World(home);
        registry = world.registry;
        vfs = world.drives();
        // Reads the same registry the app writes for user "test", so values can be checked
        // straight after each action without reopening anything.
        settings = new DesktopSettings(registry, "test");
        tester = world.tester();
    }

    @AfterEach
    void close() {
        // Closes the world that setup created; each test gets a new one.
        world.close();
    }

    @Test
    void listsTheShippedDesignsAndAppliesOneWithItsGlass() {
        tester.open(new DesktopSettingsApp());
        String options = tester.attribute("desk-theme", "options");
        // Each id is searched with its quotes, so a shorter id cannot match inside a longer one.
        for (String id : new String[] {"synapse-hell", "synapse-dunkel", "aurora", "klassisch"}) {
            assertTrue(options.contains("\"" + id + "\""), options);
        }
        // The design "basis" must not be among the offered choices.
        assertFalse(options.contains("\"basis\""), options);

        tester.choose("desk-theme", "aurora");
        assertEquals("aurora", registry.getString("users/test/desktop/theme", ""));
        // Choosing a design moves the glass slider to that design's value, 35 for "aurora"; the
        // empty warnings text means it applied with no complaints.
        assertEquals("35", tester.attribute("desk-glass", "value"));
        assertEquals("", tester.attribute("desk-theme-warnings", "text"));
        // An own glass value, then back to the design's: the slider follows both ways.
        tester.choose("desk-glass", "20");
        assertEquals(20, Themes.of(tester.kernel()).glass("test"));
        tester.click("desk-glass-theme");
        assertEquals("35", tester.attribute("desk-glass", "value"));

        // Every sample the settings offer is shipped, so the desktop gets an address for it.
        for (DesktopSettings.Sample sample : DesktopSettings.SAMPLES) {
            assertFalse(MediaFiles.wallpaper(sample.id()).isEmpty(), sample.id());
        }
    }

    @Test
    void backgroundFromASampleAColourAGradientAndAnOwnPhoto() throws Exception {
        vfs.mkdirs("/home/test/Bilder");
        // Only the name has to look like an image, so a short text saved as .jpg is enough for the
        // picker.
        vfs.writeText("/home/test/Bilder/see.jpg", "kein echtes Bild, aber eins dem Namen nach");
        tester.open(new DesktopSettingsApp()).choose("desk-kind", "sample").choose("desk-sample", "wald").choose("desk-fit", "contain");
        // Joining kind, sample and fit into one string compares all three in one assertion.
        assertEquals("sample wald contain", settings.kind() + " " + settings.sample() + " " + settings.fit());
        tester.choose("desk-kind", "color").type("desk-color", "#336699");
        assertEquals("color #336699", settings.kind() + " " + settings.color());
        tester.choose("desk-kind", "gradient").choose("desk-angle", "90");
        // Setting only the angle switches the gradient to "custom".
        assertEquals("gradient custom 90", settings.kind() + " " + settings.gradient() + " " + settings.gradientAngle());

        // A typed path that is not an image is refused, with its path quoted in the status.
        tester.choose("desk-kind", "photo").type("desk-photo", "/home/test/nix.txt");
        assertEquals("„/home/test/nix.txt“ ist kein Bild.", tester.text("desk-status"));
        // In the picker, "activate" enters the folder Bilder, "select" marks the file and OK
        // applies the full absolute path.
        tester.click("desk-photo-choose").fire("desk-pick-table", "activate", Map.of("value", "Bilder"))
                .fire("desk-pick-table", "select", Map.of("value", "see.jpg")).click("desk-pick-ok");
        assertEquals("photo /home/test/Bilder/see.jpg", settings.kind() + " " + settings.photo());
    }

    @Test
    void iconGridFromAPresetAndIconsArrangedAnew() {
        // Stores a position for an icon in advance, so the arrange step has something to clear.
        settings.position("/home/test/Desktop/a.txt", 3, 2);
        tester.open(new DesktopSettingsApp()).choose("desk-grid-preset", "128x128");
        assertEquals(128, settings.cellWidth());
        // The preset "128x128" sets a cell width of 128 and reports the grid in the status.
        assertEquals("Raster: 128 × 128 Pixel", tester.text("desk-status"));
        tester.click("desk-arrange");
        // Arranging anew drops the stored position.
        assertTrue(settings.position("/home/test/Desktop/a.txt").isEmpty());
    }

    @Test
    void focusOfNewWindows() {
        // The first click turns focusing of new windows off, and the second turns it back on
        // before the delay of 700 is typed.
        tester.open(new DesktopSettingsApp()).click("desk-focus");
        assertFalse(settings.focusNewWindows());
        tester.click("desk-focus").type("desk-focus-delay", "700");
        assertTrue(settings.focusNewWindows());
        assertEquals(700, settings.focusDelay());
    }

    @Test
    void taskbarClockLabelsAndPinnedPrograms() {
        // Installing the help app gives the pin checkbox "desk-pin-help" something to pin.
        tester.kernel().installApp(new HelpApp());
        tester.open(new DesktopSettingsApp()).choose("desk-clock", "date-seconds").choose("desk-taskbar-labels", "icons")
                .click("desk-pin-help");
        assertEquals("date-seconds", settings.clock());
        // The label mode "icons" stores taskbarLabels as false.
        assertFalse(settings.taskbarLabels());
        assertTrue(settings.pinned().contains("help"));
        // Unpinned elsewhere (the taskbar's menu): the box follows.
        settings.pin("help", false);
        // Gives the app a chance to react to the registry change before the checkbox is read.
        tester.settle();
        assertEquals("false", tester.attribute("desk-pin-help", "checked"));
    }
}
