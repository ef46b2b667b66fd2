/*
 * Builds a window that lists local stations and other live sessions from `StationManager`, lets
 * the user create, edit and delete stations, and shows a selected entry here (scaled or 1:1) or on
 * a chosen monitor through `DisplayManager`. Stations of other nodes come from `RemoteStations`,
 * which is queried on a worker thread, and the results are written into a second table through
 * `context.access`. The local table is rebuilt on each `StationManager` change while the window is
 * attached, and that subscription is dropped on dispose. In both tables `Row.of` receives one
 * value more than there are columns; the leading one is the station name or session id, which the
 * show, delete and monitor actions use via `selected()`.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.ClickEvent;
import de.dn.jsd.api.session.Screen;
import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextField;
import de.dn.jsd.widgets.Toolbar;
import de.dn.synapse.net.NetworkApi;
import de.dn.synapse.protocol.MonitorInfo;
import de.dn.synapse.server.OsDesktop;
import de.dn.synapse.server.OsServer;
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.server.display.DisplayMode;
import de.dn.synapse.server.display.MonitorSetting;
import de.dn.synapse.station.RemoteStations;
import de.dn.synapse.station.StationManager;
import de.dn.synapse.ui.DataTable;
import de.dn.synapse.ui.Forms;

import java.util.ArrayList;
import java.util.List;

/**
 * The house's stations: every screen with its own session. Stations and live sessions, local or on
 * other connected nodes, can be shown here scaled or 1:1, or put on a monitor.
 */
public final class StationsApp implements OsApp {
    @Override public String id() { return "stations"; }

    @Override public String title() { return "Stationen"; }

    @Override public String icon() { return "📺"; }

    @Override
    public Window open(AppContext context) {
        // `require` means this window needs a `StationManager` registered in the kernel.
        StationManager stations = context.kernel().require(StationManager.class);
        DisplayManager displays = context.services().displays();

        DataTable table = new DataTable("Station", "Titel", "Größe", "Status", "Auto-Login", "Programme")
                .empty("Noch keine Stationen. Öffne Synapse auf einem anderen Gerät im Haus – es erscheint hier und lässt sich benennen.")
                .height(200).testId("st-table");

        TextField name = Forms.field("Name (z. B. kueche)", "", "st-name");
        TextField title = Forms.field("Titel", "", "st-title");
        // Width and height of 0 mean the device's own size; `parse` also turns non-numeric input
        // into 0.
        TextField width = Forms.field("Breite (0 = vom Gerät)", "0", "st-width");
        TextField height = Forms.field("Höhe", "0", "st-height");
        TextField user = Forms.field("Auto-Login-Benutzer (leer = Anmeldung)", "", "st-user");
        TextField apps = Forms.field("Programme beim Start (IDs, Komma)", "", "st-apps");
        Label link = new Label().variant("muted").testId("st-link");

        Runnable render = () -> {
            List<DataTable.Row> rows = new ArrayList<>();
            // The size cell gets a device marker when `autoSize` is set, and offline stations are
            // styled muted.
            for (StationManager.Station station : stations.stations()) {
                rows.add(DataTable.Row.of(station.name(), station.name(), station.title(),
                        station.width() + "×" + station.height() + (station.autoSize() ? " (Gerät)" : ""),
                        station.online() ? "online" : "offline",
                        station.user(),
                        String.join(", ", station.apps()))
                        .style(station.online() ? "" : "muted"));
            }
            // The viewer's own live session is left out of the list.
            String own = stations.liveIdOf(context.session());
            for (StationManager.LiveSession session : stations.liveSessions()) {
                if (!session.id().equals(own)) {
                    // Live sessions get "Sitzung" as their status and empty user and programme
                    // cells.
                    rows.add(DataTable.Row.of(session.id(), session.id(), session.title(),
                            session.width() + "×" + session.height(), "Sitzung", "", ""));
                }
            }
            table.rows(rows);
        };

        table.onSelect(event -> {
            // Only stations have editable details; selecting a live session id finds nothing and
            // leaves the form as it was.
            stations.station(event.value()).ifPresent(station -> {
                String base = "stations/" + station.name() + "/";
                name.value(station.name());
                title.value(station.title());
                // Reads the configured values under `stations/<name>/` from the registry, so the
                // form shows the stored setting (0 for device size) rather than the size shown in
                // the table.
                width.value(Integer.toString(context.kernel().registry().getInt(base + "width", 0)));
                height.value(Integer.toString(context.kernel().registry().getInt(base + "height", 0)));
                user.value(station.user());
                apps.value(String.join(", ", station.apps()));
                // The link joins the node name in angle brackets, the desktop port from the
                // registry (`OsServer.DEFAULT_PORT` if unset) and the station's device path.
                link.text("Gerät öffnet: http://<" + context.kernel().nodeName() + ">:"
                        + context.kernel().registry().getInt("system/desktop/port", OsServer.DEFAULT_PORT)
                        + stations.deviceUrl(station.name()));
            });
        });

        Button save = Button.of("save", "Anlegen / Speichern").variant("primary").testId("st-save");
        save.onClick(event -> {
            try {
                // Any `RuntimeException` from `create` is shown as an error, and the app list is
                // then not written.
                stations.create(name.value().trim(), title.value().trim(),
                        parse(width.value()), parse(height.value()), user.value().trim());
                // The app IDs are stored as the raw comma-separated text under the station's
                // registry key.
                context.kernel().registry().put("stations/" + name.value().trim() + "/apps", apps.value().trim());
                context.shell().success("Station " + name.value().trim() + " gespeichert.");
            } catch (RuntimeException e) {
                context.shell().error(e.getMessage());
            }
        });
        Button delete = Button.icon("delete", "Station löschen").testId("st-delete");
        delete.onClick(raw -> {
            // Live session ids are refused with a hint; an empty selection does nothing.
            if (StationManager.isLiveSession(table.selected())) {
                context.shell().info("Eine Sitzung ist keine Station – sie endet, wenn sich ihr Benutzer abmeldet.");
            } else if (!table.selected().isEmpty()) {
                stations.delete(table.selected());
            }
        });

        Button showFit = Button.of("fullscreen", "Skaliert anzeigen").variant("text")
                .tooltip("Hier anzeigen, auf diesen Bildschirm skaliert").testId("st-show-fit");
        showFit.onClick(raw -> {
            // Casting to `ClickEvent` gives the screen that was clicked, so the view opens on that
            // screen.
            ClickEvent event = (ClickEvent) raw;
            show(context, stations, table.selected(), "fit", event.screen());
        });
        Button showNative = Button.of("monitor", "1:1 anzeigen").variant("text")
                .tooltip("Hier anzeigen, in Originalgröße").testId("st-show-native");
        showNative.onClick(raw -> {
            ClickEvent event = (ClickEvent) raw;
            show(context, stations, table.selected(), "native", event.screen());
        });
        Button home = Button.of("home", "Eigene Sitzung").variant("text")
                .tooltip("Zur eigenen Sitzung zurück").testId("st-home");
        home.onClick(raw -> {
            ClickEvent event = (ClickEvent) raw;
            // A null target in `jumpTo` returns the screen to its own session.
            OsDesktop.jumpTo(context.services(), event.screen(), null);
        });

        // Stations of other connected nodes; asking them runs on a worker thread.
        RemoteStations remotes = context.kernel().require(RemoteStations.class);
        DataTable remoteTable = new DataTable("Knoten / Station", "Titel", "Größe", "Status")
                .height(130).testId("st-remote-table");
        Label remoteStatus = new Label("").variant("muted").testId("st-remote-status");
        Button remoteRefresh = Button.of("refresh", "Andere Knoten fragen").variant("text")
                .testId("st-remote-refresh");
        // Shows the waiting text at once, runs the blocking `refresh` on a worker, and builds the
        // rows inside `access`.
        Runnable loadRemotes = () -> {
            remoteStatus.text("Frage die anderen Knoten …");
            context.kernel().workers().submit(() -> {
                List<RemoteStations.Remote> found = remotes.refresh();
                context.access(() -> {
                    List<DataTable.Row> rows = new ArrayList<>();
                    for (RemoteStations.Remote remote : found) {
                        // A non-viewable remote shows the explanation instead of online/offline
                        // and is styled muted.
                        rows.add(DataTable.Row.of(remote.id(), remote.id(), remote.title(),
                                remote.width() + "×" + remote.height(),
                                !remote.viewable() ? "nicht anzeigbar (Desktop dort nur lokal oder"
                                        + " Knoten nicht direkt erreichbar)"
                                        : (remote.online() ? "online" : "offline"))
                                .style(remote.viewable() ? "" : "muted"));
                    }
                    remoteTable.rows(rows);
                    // With no results, the hint includes the current peer count from `NetworkApi`;
                    // otherwise it shows the number found.
                    remoteStatus.text(found.isEmpty()
                            ? "Kein anderer verbundener Knoten hat Stationen oder angemeldete Sitzungen."
                                + " Verbundene Knoten: "
                                + context.kernel().require(NetworkApi.class).peers().size()
                                + " (Programm Netzwerk)."
                            : found.size() + " Station(en) und Sitzung(en) auf anderen Knoten.");
                });
            });
        };
        remoteRefresh.onClick(raw -> loadRemotes.run());
        Button remoteFit = Button.of("fullscreen", "Skaliert anzeigen").variant("text")
                .tooltip("Hier anzeigen, auf diesen Bildschirm skaliert").testId("st-remote-fit");
        remoteFit.onClick(raw -> {
            ClickEvent event = (ClickEvent) raw;
            showRemote(context, remotes, remoteTable.selected(), "fit", event.screen());
        });
        Button remoteNative = Button.of("monitor", "1:1 anzeigen").variant("text")
                .tooltip("Hier anzeigen, in Originalgröße").testId("st-remote-native");
        remoteNative.onClick(raw -> {
            ClickEvent event = (ClickEvent) raw;
            showRemote(context, remotes, remoteTable.selected(), "native", event.screen());
        });
        // Queries the other nodes once when the window opens.
        loadRemotes.run();

        // Shows a station or remote session on one of the monitors
        List<Select.Entry> monitorEntries = new ArrayList<>();
        // Monitors are read once at open; the first is preselected, and the button stays disabled
        // if there are none.
        for (MonitorInfo monitor : displays.monitors()) {
            monitorEntries.add(new Select.Entry(monitor.id(), monitor.name()));
        }
        Select monitor = Forms.select("Monitor", monitorEntries.isEmpty() ? "" : monitorEntries.get(0).value(),
                "st-monitor", monitorEntries.toArray(Select.Entry[]::new));
        Button onMonitor = Button.of("tv", "Auf Monitor zeigen").variant("tonal").testId("st-on-monitor");
        onMonitor.onClick(raw -> {
            // A remote selection takes precedence over a local one.
            String station = !remoteTable.selected().isEmpty() ? remoteTable.selected() : table.selected();
            // A remote id is applied only if the last refresh lists it as viewable; otherwise the
            // monitor gets a `STATION` setting with the selected id.
            if (station.isEmpty() || monitor.value().isEmpty()) {
                context.shell().info("Station und Monitor auswählen.");
            } else if (RemoteStations.isRemote(station)
                    && remotes.find(station).filter(RemoteStations.Remote::viewable).isEmpty()) {
                context.shell().warn("Diese Station ist von hier nicht anzeigbar.");
            } else {
                displays.apply(monitor.value(), new MonitorSetting(DisplayMode.STATION, station));
            }
        });
        onMonitor.enabled(!monitorEntries.isEmpty());

        Window window = new Window(title()).icon(icon()).position(180, 90).size(860, 820).testId("st-window");
        // The change callback is moved into `access`, and it rebuilds only while the window is
        // attached; `onChange` returns the unsubscribe action.
        Runnable unsubscribe = stations.onChange(() -> context.access(() -> {
            if (window.isAttached()) {
                render.run();
            }
        }));
        // Ends the subscription when the app context is disposed.
        context.onDispose(() -> unsubscribe.run());
        render.run();

        Component content = Box.vertical(
                new Label("Jeder Bildschirm im Haus ist eine Station mit eigener Sitzung. "
                        + "Andere Bildschirme können sie anzeigen und bedienen – 1:1 oder skaliert.")
                        .variant("muted"),
                table,
                Toolbar.of(showFit, showNative, home).spacer().with(delete),
                new Label("Stationen und Sitzungen anderer Knoten").variant("heading"),
                remoteTable,
                Toolbar.of(remoteRefresh, remoteFit, remoteNative),
                remoteStatus,
                Box.horizontal(monitor, onMonitor).gap(8).align("end"),
                Box.horizontal(name, title).gap(8),
                Box.horizontal(width, height, user).gap(8),
                apps,
                save,
                link)
                .gap(8);
        return window.content(content);
    }

    /**
     * Machine sessions jump to the station in place; other screens are redirected to the station's
     * view URL with mode "fit" or "native".
     */
    private static void show(AppContext context, StationManager stations, String name, String mode, Screen screen) {
        if (name == null || name.isEmpty()) {
            context.shell().info("Erst eine Station auswählen.");
            return;
        }
        if (context.services().displays().isMachineSession(screen.session())) {
            OsDesktop.jumpTo(context.services(), screen, name);
        } else {
            screen.redirect(stations.viewUrl(name, mode));
        }
    }

    private static void showRemote(AppContext context, RemoteStations remotes, String id, String mode,
                                   Screen screen) {
        // An unknown id, including an empty selection, only shows a hint.
        RemoteStations.Remote remote = remotes.find(id).orElse(null);
        if (remote == null) {
            context.shell().info("Erst eine Station eines anderen Knotens auswählen.");
        } else if (!remote.viewable()) {
            context.shell().warn("Nicht anzeigbar: Der Desktop von " + remote.node()
                    + " ist nur lokal erreichbar (dort system/desktop/bindAddress = 0.0.0.0),"
                    + " oder der Knoten ist nicht direkt erreichbar.");
        } else {
            screen.redirect(remote.url(mode));
        }
    }

    /**
     * Trims, then parses; for example " 1920 " gives 1920, while "abc" or an empty field gives 0.
     */
    private static int parse(String text) {
        try {
            return Integer.parseInt(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
