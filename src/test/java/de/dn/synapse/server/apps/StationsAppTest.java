/*
 * Tests the stations app and the display settings over a World whose DisplayManager is linked to a
 * viewer reporting two monitors. The link records every text the server sends, so the effect of
 * button clicks can be counted. A StationManager and RemoteStations are registered as kernel
 * extensions. Stations are then created through the app or directly, and the tests check the
 * stored station, its device link and each monitor's setting as the mode choices change.
 */
package de.dn.synapse.server.apps;

import de.dn.synapse.api.testing.AppTester;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.protocol.MonitorInfo;
import de.dn.synapse.server.Admins;
import de.dn.synapse.server.World;
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.server.display.DisplayMode;
import de.dn.synapse.server.display.MonitorSetting;
import de.dn.synapse.station.RemoteStations;
import de.dn.synapse.station.StationManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Stationen anlegen und löschen, und Bildschirme: was jeder Monitor des Viewers zeigt. */
class StationsAppTest {

    /**
     * DISPLAY-1 sits at the origin, 1920×1080 at scale 1; DISPLAY-2 sits to its right at x 1920,
     * 1280×1024 at scale 1.25.
     */
    static final MonitorInfo ONE = new MonitorInfo("DISPLAY-1", "Links", 0, 0, 1920, 1080, 1, true);
    static final MonitorInfo TWO = new MonitorInfo("DISPLAY-2", "Rechts", 1920, 0, 1280, 1024, 1.25, false);

    @TempDir
    Path home;
    World world;
    Registry registry;
    StationManager stations;
    DisplayManager displays;
    /**
     * A CopyOnWriteArrayList, so sends arriving on other threads and the test's reads don't
     * interfere.
     */
    List<String> toViewer = new CopyOnWriteArrayList<>();
    AppTester tester;

    @BeforeEach
    void open() {
        world = new World(home);
        registry = world.registry;
        // This port appears in the device link the app shows.
        registry.put("system/desktop/port", 36400);
        Kernel kernel = world.kernel;
        Admins.mark(registry, "test", true);
        stations = new StationManager(registry);
        kernel.extend(StationManager.class, stations);
        kernel.extend(RemoteStations.class, new RemoteStations(kernel));
        displays = world.displays;
        // The viewer stand-in's part: two monitors, and whatever the server tells it.
        displays.viewerConnected(new DisplayManager.ViewerLink() {
            @Override public void send(String text) { toViewer.add(text); }
            // Closing has nothing to release, since the link only records.
            @Override public void close() { }
        }, List.of(ONE, TWO));
        tester = world.tester();
    }

    @AfterEach
    void close() {
        world.close();
    }

    @Test
    void aStationIsCreatedWithItsProgramsShownOnAMonitorAndDeleted() {
        tester.open(new StationsApp()).type("st-name", "kueche").type("st-title", "Küche").type("st-width", "1024")
                .type("st-height", "768").type("st-user", "anna").type("st-apps", "sysinfo, help").click("st-save");
        StationManager.Station kueche = stations.station("kueche").orElseThrow();
        assertEquals(List.of("sysinfo", "help"), kueche.apps());
        assertEquals("anna 1024×768", kueche.user() + " " + kueche.width() + "×" + kueche.height());
        tester.fire("st-table", "select", Map.of("value", "kueche"));
        // The link joins the node name in angle brackets, port 36400 and the station's device
        // path, which carries the station's key.
        assertEquals("Gerät öffnet: http://<" + tester.kernel().nodeName() + ">:36400" + stations.deviceUrl("kueche"),
                tester.text("st-link"));
        assertTrue(stations.deviceUrl("kueche").contains("key=" + stations.key("kueche")));

        // Showing the station on DISPLAY-2 sets that monitor to STATION mode naming kueche.
        tester.choose("st-monitor", "DISPLAY-2").click("st-on-monitor");
        assertEquals(new MonitorSetting(DisplayMode.STATION, "kueche"), displays.setting("DISPLAY-2"));

        tester.click("st-delete");
        assertTrue(stations.station("kueche").isEmpty());
    }

    @Test
    void eachMonitorShowsItsOwnDesktopAMirrorOrAStation() {
        // Created directly with zero size and no user; it is the station that STATION mode picks
        // below.
        stations.create("kueche", "Küche", 0, 0, "");
        tester.open(new DisplaySettingsApp());
        assertEquals("2 Monitore erkannt.", tester.text("display-connection"));
        // The scale 1.25 is shown as 125 %.
        assertTrue(tester.text("display-row-2").contains("1280 × 1024 bei (1920, 0) · Skalierung 125 %"));
        // The main monitor offers only its own desktop and a station.
        assertEquals(2, tester.attribute("display-mode-1", "options").split("\"value\"").length - 1);

        tester.choose("display-mode-2", "MIRROR");
        assertEquals(new MonitorSetting(DisplayMode.MIRROR, "DISPLAY-1"), displays.setting("DISPLAY-2"));
        tester.choose("display-mode-2", "STATION");
        assertEquals(new MonitorSetting(DisplayMode.STATION, "kueche"), displays.setting("DISPLAY-2"));
        // Leaving the station mirrors a monitor again, not the station.
        tester.choose("display-mode-2", "MIRROR");
        assertEquals(new MonitorSetting(DisplayMode.MIRROR, "DISPLAY-1"), displays.setting("DISPLAY-2"));

        toViewer.clear();
        // Four clicks send four messages in click order: reload of 2, reload all, devtools of 1,
        // rescan.
        tester.click("display-reload-2").click("display-reload-all").click("display-devtools-1").click("display-rescan");
        assertEquals(4, toViewer.size(), toViewer.toString());
        // Index 0 is monitor 2's reload and index 2 monitor 1's devtools.
        assertTrue(toViewer.get(0).contains("DISPLAY-2") && toViewer.get(2).contains("DISPLAY-1"), toViewer.toString());
    }
}
