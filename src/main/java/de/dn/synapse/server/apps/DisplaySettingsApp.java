/*
 * Builds the window that lists every monitor reported by the display manager and lets each one be
 * assigned a mode and a source. `render` clears and rebuilds all monitor rows from the manager's
 * current monitors, plan and settings together with the station names. It runs once on open and
 * again after each manager change, through `context.access`, while the window is attached.
 * Selections in a row go straight to `displays.apply`, and the change listener is removed on
 * dispose.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.synapse.protocol.MonitorInfo;
import de.dn.synapse.server.display.DisplayManager;
import de.dn.synapse.server.display.DisplayMode;
import de.dn.synapse.server.display.MonitorSetting;
import de.dn.synapse.station.StationManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Die Bildschirm-Zuordnung: welche Monitore das Gerät hat und was jeder zeigt.
 *
 * <p>Wird rein über den {@link DisplayManager} bedient, der alle Monitore an einem Ort verwaltet.
 */
public final class DisplaySettingsApp implements OsApp {

  @Override
  public String id() {
    return "display";
  }

  @Override
  public String title() {
    return "Anzeige";
  }

  @Override
  public String icon() {
    return "🖥";
  }

  @Override
  public Window open(AppContext context) {
    DisplayManager displays = context.services().displays();
    Box rows = Box.vertical().gap(14).testId("display-rows");
    Label connection = new Label().variant("muted").testId("display-connection");

    Window window =
        new Window(title())
            .icon(icon())
            .position(140, 90)
            .size(700, 460)
            .testId("display-window");
    // Station names are fetched again on each render, so the station source list follows the
    // current stations.
    Runnable render =
        () -> render(displays, rows, connection,
            context.kernel().require(StationManager.class).names());
    render.run();
    Runnable unsubscribe =
        displays.onChange(() -> context.access(() -> {
          if (window.isAttached()) {
            render.run();
          }
        }));
    context.onDispose(unsubscribe::run);

    Button rescan =
        Button.of("search", "Monitore neu erkennen")
            .variant("tonal")
            .testId("display-rescan");
    rescan.onClick(
        event -> {
          displays.rescan();
          context.shell().info("Der Viewer erkennt die Monitore neu.");
        });
    Button reloadAll =
        Button.of("refresh", "Alle neu laden")
            .variant("text")
            .tooltip("Alle Bildschirme neu laden")
            .testId("display-reload-all");
    // A null monitor id stands for all screens, as the button's tooltip says.
    reloadAll.onClick(event -> displays.reload(null));

    return window.content(
        Box.vertical(connection, rows, Box.horizontal(rescan, reloadAll).gap(8))
            .gap(16)
            .padding(4));
  }

  private static void render(
      DisplayManager displays, Box rows, Label connection, List<String> stations) {
    // Rows are rebuilt from scratch, so each render creates fresh selects and handlers for the
    // current settings.
    rows.removeAll();
    List<MonitorInfo> monitors = displays.monitors();
    if (!displays.isViewerConnected()) {
      connection.text(
          "Kein Viewer verbunden. Die Monitore erscheinen hier, sobald der Synapse-Viewer läuft.");
    } else {
      // Uses the singular wording only for exactly one monitor.
      connection.text(
          monitors.size() == 1 ? "1 Monitor erkannt." : monitors.size() + " Monitore erkannt.");
    }
    for (MonitorInfo monitor : monitors) {
      rows.with(row(displays, monitor, monitors, stations));
    }
  }

  /**
   * Eine Zeile je Monitor: Modus und Quelle wählen, neu laden, Entwicklertools öffnen.
   *
   * <p>Der Hauptbildschirm bietet nur die Modi eigener Desktop und Station zur Wahl an.
   */
  private static Box row(
      DisplayManager displays,
      MonitorInfo monitor,
      List<MonitorInfo> monitors,
      List<String> stations) {
    // The primary monitor is identified by comparing against the current plan's primary id.
    boolean primary = monitor.id().equals(displays.plan().primaryId());
    MonitorSetting configured = displays.setting(monitor.id());
    // A primary monitor configured with any mode other than STATION is shown as OWN; the stored
    // setting is only replaced once the user picks something.
    MonitorSetting setting =
        primary && configured.mode() != DisplayMode.STATION ? MonitorSetting.OWN : configured;
    String key = testKey(monitor);

    List<Select.Entry> modes = new ArrayList<>();
    for (DisplayMode mode : DisplayMode.values()) {
      // For the primary monitor only OWN and STATION are offered.
      if (primary && mode != DisplayMode.OWN && mode != DisplayMode.STATION) {
        continue;
      }
      modes.add(new Select.Entry(mode.name(), mode.label()));
    }
    Select mode =
        new Select()
            .options(modes.toArray(Select.Entry[]::new))
            .value(setting.mode().name())
            .label("Modus")
            .testId("display-mode-" + key);

    List<Select.Entry> sources = new ArrayList<>();
    // In STATION mode the sources are station names; in every other mode they are all other
    // monitors, excluding this one.
    if (setting.mode() == DisplayMode.STATION) {
      for (String station : stations) {
        sources.add(new Select.Entry(station, "Station " + station));
      }
    } else {
      for (MonitorInfo other : monitors) {
        if (!other.id().equals(monitor.id())) {
          sources.add(new Select.Entry(other.id(), other.name()));
        }
      }
    }
    // Uses the configured source, otherwise the first offered entry, otherwise an empty value.
    String currentSource =
        setting.source() != null
            ? setting.source()
            : sources.isEmpty() ? "" : sources.get(0).value();
    Select source =
        new Select()
            .options(sources.toArray(Select.Entry[]::new))
            .value(currentSource)
            .label("Quelle")
            .enabled(setting.mode().hasSource() && !sources.isEmpty())
            .testId("display-source-" + key);

    mode.onChange(
        event -> {
          DisplayMode chosen = DisplayMode.valueOf(event.value());
          // The source select holds station names in STATION mode and monitor ids otherwise, so a
          // switch between the two kinds cannot reuse its value. Switching to STATION takes the
          // first station, and switching away from STATION takes the first other monitor. Any
          // other switch keeps the currently selected source.
          String chosenSource =
              chosen == DisplayMode.STATION
                  ? (stations.isEmpty() ? null : stations.get(0))
                  : setting.mode() == DisplayMode.STATION
                      ? monitors.stream().map(MonitorInfo::id).filter(id -> !id.equals(monitor.id()))
                          .findFirst().orElse(null)
                      : source.value();
          // Without any station, a switch to STATION is not applied.
          if (chosen == DisplayMode.STATION && chosenSource == null) {
            return;
          }
          displays.apply(monitor.id(), new MonitorSetting(chosen, chosenSource));
        });
    source.onChange(
        event ->
            displays.apply(
                monitor.id(),
                new MonitorSetting(
                    DisplayMode.valueOf(mode.value()),
                    event.value())));

    Button reload =
        Button.of("refresh", "Neu laden").variant("text").testId("display-reload-" + key);
    reload.onClick(event -> displays.reload(monitor.id()));
    Button devtools =
        Button.of("bug", "DevTools")
            .variant("text")
            .tooltip("Entwicklerwerkzeuge des Bildschirms öffnen")
            .testId("display-devtools-" + key);
    devtools.onClick(event -> displays.openDevTools(monitor.id()));

    String heading = monitor.name() + (primary ? " · Hauptbildschirm" : "");
    // A scale of 1.5 adds "Skalierung 150 %"; the scale part is left out only when the scale is
    // exactly 1.
    String details =
        monitor.resolution()
            + " bei ("
            + monitor.x()
            + ", "
            + monitor.y()
            + ")"
            + (monitor.scale() != 1 ? " · Skalierung " + Math.round(monitor.scale() * 100) + " %" : "");
    Box row =
        Box.vertical(
                new Label(heading).variant("strong"),
                new Label(details).variant("muted"),
                Box.horizontal(mode, source, reload, devtools).gap(8).align("end"))
            .gap(4)
            .testId("display-row-" + key);
    // The plan maps a monitor id to a reason text when that monitor cannot show its setting, and
    // the row then warns that it shows its own desktop instead.
    String fallback = displays.plan().fallbacks().get(monitor.id());
    if (fallback != null) {
      row.with(
          new Label("⚠ " + fallback + " – zeigt stattdessen einen eigenen Desktop.")
              .testId("display-fallback-" + key));
    }
    if (primary) {
      row.with(
          new Label(
                  "Der Hauptbildschirm zeigt einen eigenen Desktop oder eine Station, dort erscheint "
                      + "auch die Anmeldung.")
              .variant("muted"));
    }
    return row;
  }

  /**
   * Ein kurzer Schlüssel je Monitor für die Test-Kennungen: die Ziffern der Kennung, oder der
   * Hashwert der Kennung, wenn sie keine Ziffern enthält.
   */
  static String testKey(MonitorInfo monitor) {
    // For example, an id "monitor-12" gives "12"; different ids with the same digits give the same
    // key.
    String digits = monitor.id().replaceAll("\\D", "");
    return digits.isEmpty() ? Integer.toHexString(monitor.id().hashCode()) : digits;
  }
}
