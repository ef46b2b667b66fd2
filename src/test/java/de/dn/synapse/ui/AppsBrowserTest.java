/*
 * Runs three app scenarios end to end in headless Chromium. Each test builds a World with its web
 * proxy in a temporary folder, then opens a BrowserDesktop whose init callback attaches a Shell
 * and launches apps through AppLauncher. Actions are real DevTools mouse events or JavaScript run
 * against elements found by test id. Results are read back from canvas pixels, the DOM or the
 * download folder. Tests are skipped when chromium is missing.
 */
package de.dn.synapse.ui;

import de.dn.jsd.shell.Menu;
import de.dn.jsd.shell.MenuBar;
import de.dn.jsd.shell.MenuItem;
import de.dn.jsd.shell.Shell;
import de.dn.synapse.Wait;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.World;
import de.dn.synapse.server.apps.AppLauncher;
import de.dn.synapse.server.apps.EditorApp;
import de.dn.synapse.server.apps.FilesApp;
import de.dn.synapse.server.apps.PaintApp;
import de.dn.synapse.vfs.Vfs;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import static de.dn.synapse.ui.BrowserDesktop.WAIT;
import static de.dn.synapse.ui.Chromium.q;
import static org.junit.jupiter.api.Assertions.*;

/**
 * Jobs of the apps that only the browser does: an app started from the taskbar menu over an open
 * window, a picture opened and painted on in Zeichnen, a file downloaded from Dateien.
 */
class AppsBrowserTest {

    static final int PROXY = 35082;

    @TempDir
    Path home;
    World world;
    Kernel kernel;
    Vfs vfs;
    final BrowserDesktop desk = new BrowserDesktop();
    Chromium browser;

    @BeforeEach
    void world() {
        // The test is skipped before the World is built, so close() then finds world null and only
        // closes the desktop.
        Chromium.assumeInstalled();
        world = new World(home);
        Registry registry = world.registry;
        kernel = world.kernel;
        vfs = world.drives("test");
        Admins.mark(registry, "admin", true);
        // the web proxy hands files to the browser
        world.webProxy(PROXY);
    }

    void start(Consumer<Shell> init) throws Exception {
        // The profile lies inside the temporary folder, so every test starts Chromium with a fresh
        // profile.
        browser = desk.open(home.resolve("chromium"), d -> init.accept(Shell.attach(d)));
    }

    @AfterEach
    void close() throws Exception {
        desk.close();
        if (world != null) world.close();
    }

    /** A real mouse click where the user sees the element. */
    void click(String testId) throws Exception {
        // The wait comes first because centre() would fail on an element that is not there yet.
        browser.waitFor(q(testId), WAIT);
        double[] at = browser.centre(q(testId));
        // A press and release at the same point goes through the browser's hit testing, so the
        // click lands on whatever element lies on top at that spot.
        browser.drag(at[0], at[1], at[0], at[1]);
    }

    @Test
    void anAppStartsFromTheTaskbarMenuOverAnOpenWindow() throws Exception {
        start(shell -> {
            AppLauncher launcher = new AppLauncher(shell, world.services(), "test");
            // The Files window covers most of the 1400x1000 browser window from its corner, so the
            // taskbar menu has to open above it.
            launcher.launch(new FilesApp()).position(0, 0).size(1400, 1000);
            shell.taskbar().tray(new MenuBar().menu(new Menu("Programme").testId("os-programs")
                    .with(MenuItem.of("Editor", event -> launcher.launch(new EditorApp())).testId("os-app-editor"))));
        });
        browser.waitFor(q("files-window"), WAIT);
        click("os-programs");
        // The menu item may exist before its menu opens. A height above zero means it is actually
        // laid out.
        browser.waitFor(q("os-app-editor") + ".getBoundingClientRect().height > 0", WAIT);
        double[] at = browser.centre(q("os-app-editor"));
        // The element at the item's centre must lie inside the item, which proves no window covers
        // it.
        assertEquals(Boolean.TRUE, browser.eval("!!document.elementFromPoint(" + at[0] + ", " + at[1]
                + ").closest('[data-testid=\"os-app-editor\"]')"), "the menu lies under the window");
        browser.drag(at[0], at[1], at[0], at[1]);
        browser.waitFor(q("editor-window"), WAIT);
    }

    @Test
    void aPictureIsOpenedPaintedOnInAChosenColourAndWidthUndoneAndRedone() throws Exception {
        // A 200x100 all-red PNG is written into the user's home, and PaintApp opens it as its
        // argument.
        BufferedImage red = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = red.createGraphics();
        g.setColor(Color.RED);
        g.fillRect(0, 0, 200, 100);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(red, "png", png);
        try (OutputStream out = vfs.write("/home/test/rot.png")) {
            out.write(png.toByteArray());
        }
        start(shell -> new AppLauncher(shell, world.services(), "test").launch(new PaintApp().withArgument("/home/test/rot.png")));
        String canvas = q("paint-canvas") + "?.querySelector('canvas')";
        // The template reads one pixel at picture coordinates as "r,g,b". slice(0, 3) drops the
        // alpha value.
        String pixel = "Array.from(" + canvas + ".getContext('2d').getImageData(%d, %d, 1, 1).data.slice(0, 3)).join()";
        browser.waitFor(canvas, WAIT);
        // A red pixel at (10, 10) proves the picture was drawn into the canvas.
        browser.waitFor(String.format(pixel, 10, 10) + " === '255,0,0'", WAIT);
        // The picture shrinks into the window, so the save button below it stays in sight.
        double[] save = browser.centre(q("paint-save"));
        assertEquals(Boolean.TRUE, browser.eval("!!document.elementFromPoint(" + save[0] + ", " + save[1]
                + ")?.closest('[data-testid=\"paint-save\"]')"));

        // Blue (the ninth swatch), 20 px, filled rectangles.
        String palette = q("paint-palette") + ".querySelector('canvas')";
        @SuppressWarnings("unchecked")
        List<Number> strip = (List<Number>) browser.eval("(() => { const r = " + palette
                + ".getBoundingClientRect(); return [r.left, r.top, r.width / " + palette + ".width]; })()");
        double unit = strip.get(2).doubleValue();
        // Worked example: index 8 gives 8 * 26 + 13 = 221 palette pixels from the left and 13
        // down, the middle of a 26-pixel cell. Both values are multiplied by unit.
        browser.drag(strip.get(0).doubleValue() + (8 * 26 + 13) * unit, strip.get(1).doubleValue() + 13 * unit,
                strip.get(0).doubleValue() + (8 * 26 + 13) * unit, strip.get(1).doubleValue() + 13 * unit);
        // The value is set directly and both input and change are fired, so the app sees 20
        // whichever of the two events it listens to.
        browser.eval("(() => { const input = " + q("paint-width") + ".querySelector('input'); input.value = 20;"
                + " input.dispatchEvent(new Event('input')); input.dispatchEvent(new Event('change')); })()");
        click("paint-tool-rect");
        browser.eval(q("paint-filled") + ".querySelector('input').click()");
        @SuppressWarnings("unchecked")
        List<Number> box = (List<Number>) browser.eval("(() => { const r = " + canvas
                + ".getBoundingClientRect(); return [r.left, r.top, r.width / " + canvas + ".width]; })()");
        // scale is shown pixels per picture pixel. The canvas may be shown smaller than its real
        // size, and scale turns picture coordinates into page coordinates.
        double left = box.get(0).doubleValue(), top = box.get(1).doubleValue(), scale = box.get(2).doubleValue();
        Thread.sleep(300); // the settings travel to the renderer
        // The drag goes from (400, 300) through (450, 350) to (500, 400) in picture coordinates.
        // Because the rectangle is filled, its inner point (450, 350) turns blue.
        browser.drag(left + 400 * scale, top + 300 * scale, left + 450 * scale, top + 350 * scale, left + 500 * scale, top + 400 * scale);
        browser.waitFor(String.format(pixel, 450, 350) + " === '25,118,210'", WAIT);
        click("paint-tool-pen");
        Thread.sleep(300);
        // This is a horizontal pen stroke at y = 600, from x = 100 to x = 300.
        browser.drag(left + 100 * scale, top + 600 * scale, left + 200 * scale, top + 600 * scale, left + 300 * scale, top + 600 * scale);
        // 20 px wide: 8 px below the middle of the stroke is still blue.
        browser.waitFor(String.format(pixel, 200, 608) + " === '25,118,210'", WAIT);

        click("paint-undo");
        // Undo removes only the pen stroke. Redo brings back the same blue at the same pixel.
        browser.waitFor(String.format(pixel, 200, 608) + " !== '25,118,210'", WAIT);
        click("paint-redo");
        browser.waitFor(String.format(pixel, 200, 608) + " === '25,118,210'", WAIT);
        click("paint-clear");
        // Clear also removes the rectangle drawn before the stroke.
        browser.waitFor(String.format(pixel, 450, 350) + " !== '25,118,210'", WAIT);
    }

    @Test
    void aFileIsDownloadedFromTheFilesWindow() throws Exception {
        vfs.writeText("/home/test/brief.txt", "Lieber Hans");
        Path downloads = Files.createDirectories(home.resolve("downloads"));
        start(shell -> new AppLauncher(shell, world.services(), "test").launch(new FilesApp("/home/test")));
        // Chromium saves downloads straight into the temporary folder instead of asking where to
        // put them.
        browser.send("Page.setDownloadBehavior", Map.of("behavior", "allow", "downloadPath", downloads.toString()));
        String row = q("files-table") + "?.querySelector('tr[data-id=\"brief.txt\"]')";
        browser.waitFor(row, WAIT);
        double[] at = browser.centre(row);
        browser.drag(at[0], at[1], at[0], at[1]);
        // The click selects the row. Waiting for the table's selected attribute ensures the
        // download button acts on brief.txt.
        browser.waitFor(q("files-table") + ".getAttribute('selected') === 'brief.txt'", WAIT);
        click("files-download");
        Path file = downloads.resolve("brief.txt");
        // Wait.until polls until the file appears, or fails with the given message.
        Wait.until(() -> Files.exists(file), () -> "nothing downloaded");
        assertEquals("Lieber Hans", Files.readString(file));
    }
}
