/*
 * Builds the window for configuring and running the DHCP service, with the configuration and all
 * displayed data kept in the registry. Text fields are prefilled from the keys under config, and
 * `store` writes them back. Save and Start both call `store` before asking
 * `DhcpService.configProblem` about the saved state, and Start only launches the service process
 * when no problem is reported. The `render` step reads the service process state plus the lease
 * and reservation entries into the status label, buttons and tables. A registry watch and a
 * process listener trigger it again through a single debounced 250 ms task, and both listeners are
 * removed on dispose.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextField;
import de.dn.synapse.kernel.ProcessManager;
import de.dn.synapse.kernel.Registry;
import de.dn.synapse.kernel.SynProcess;
import de.dn.synapse.net.dhcp.DhcpPacket;
import de.dn.synapse.net.dhcp.DhcpService;
import de.dn.synapse.ui.DataTable;
import de.dn.synapse.ui.Forms;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Die Verwaltung des DHCP-Servers.
 *
 * <p>Die Einstellungen liegen in der Registry unter {@code services/dhcp/config}, der Dienst
 * selbst ({@link DhcpService}) wird als Prozess geführt. Nach Stoppen und Starten wirken
 * geänderte Werte.
 *
 * <p>Die vergebenen Adressen stehen unter {@code services/dhcp/leases}, die Tabelle aktualisiert
 * sich über einen Registry-Watch.
 */
public final class DhcpApp implements OsApp {

  /**
   * Every key this app reads or writes (config, leases, reservations, autostart) lies below this
   * prefix; the watch further down uses the same path without the trailing slash.
   */
  private static final String BASE = "services/dhcp/";
  /**
   * Formats lease expiry as day, month, hour and minute in the system time zone, without a year.
   */
  private static final DateTimeFormatter TIME =
      DateTimeFormatter.ofPattern("dd.MM. HH:mm").withZone(ZoneId.systemDefault());

  @Override
  public String id() {
    return "dhcp";
  }

  @Override
  public String title() {
    return "DHCP-Server";
  }

  @Override
  public String icon() {
    return "🌐";
  }

  @Override
  public Window open(AppContext context) {
    Registry registry = context.kernel().registry();
    ProcessManager processes = context.kernel().processes();
    // Each field starts with the stored value of config/<key>, or empty if none is stored.
    TextField address = field(registry, "address", "Eigene IP-Adresse im Netz", "dhcp-address");
    TextField mask = field(registry, "subnetMask", "Subnetzmaske", "dhcp-mask");
    TextField poolStart = field(registry, "poolStart", "Erste Adresse", "dhcp-pool-start");
    TextField poolEnd = field(registry, "poolEnd", "Letzte Adresse", "dhcp-pool-end");
    TextField router = field(registry, "router", "Gateway (Router)", "dhcp-router");
    TextField dns = field(registry, "dns", "DNS-Server (Komma)", "dhcp-dns");
    TextField domain = field(registry, "domain", "Domäne (optional)", "dhcp-domain");
    TextField lease =
        field(registry, "leaseSeconds", "Gültigkeit (Sekunden)", "dhcp-lease");
    // Auf welche Adressen der Server antwortet, frei tippbar oder über das Auswahlfeld darunter
    // hinzugefügt.
    TextField listen = field(registry, "listen", "Lauschen auf (IP-Adressen oder Schnittstellen,"
        + " Komma; * = alle; leer = nur die eigene Adresse)",
        "dhcp-listen");
    // Die bekannten Schnittstellen dieses Rechners, um per Auswahl zur Lauschen-Liste hinzuzufügen.
    List<Select.Entry> choices = new ArrayList<>();
    // The empty-valued entry is the placeholder, and the change handler sets the select back to it
    // after every pick.
    choices.add(new Select.Entry("", "– Schnittstelle hinzufügen –"));
    choices.add(new Select.Entry("*", "Alle Adressen dieses Rechners"));
    // One entry per address of each interface; the entry value is the bare IP, so picking it adds
    // exactly that IP to the listen list.
    for (DhcpService.Interface eachInterface : DhcpService.interfaces()) {
      for (String ip : eachInterface.addresses()) {
        choices.add(new Select.Entry(ip,
            ip + " – " + eachInterface.title() + " (" + eachInterface.name() + ")"));
      }
    }
    Select interfaces = new Select().options(choices.toArray(Select.Entry[]::new)).value("")
        .label("Schnittstellen dieses Rechners").testId("dhcp-interfaces");
    // Auswahl eines Eintrags fügt ihn der Lauschen-Liste zu und setzt ihn als Server-Adresse,
    // falls diese noch leer ist.
    interfaces.onChange(event -> {
      String picked = event.value();
      // The select is reset before the check, so picking the placeholder changes nothing else.
      interfaces.value("");
      if (picked.isEmpty()) {
        return;
      }
      List<String> entries = new ArrayList<>();
      for (String entry : listen.value().split("[,;]+")) {
        if (!entry.isBlank() && !entry.trim().equals("*")) {
          entries.add(entry.trim());
        }
      }
      // Picking "*" discards all listed addresses, leaving just "*".
      if (picked.equals("*")) {
        entries.clear();
      }
      // An address already in the list is not added twice.
      if (!entries.contains(picked)) {
        entries.add(picked);
      }
      listen.value(String.join(", ", entries));
      // Ist die Server-Adresse noch leer, wird sie gleich mit gesetzt.
      if (address.value().isBlank() && !picked.equals("*")) {
        address.value(picked);
      }
    });
    // The initial state comes from the process manager, while `store` writes it to the autostart
    // key.
    Checkbox autostart =
        Forms.checkbox("Mit Synapse starten", processes.isAutostart("dhcp"), "dhcp-autostart");
    Label status = new Label("").testId("dhcp-status");
    Label hint = new Label("").variant("muted").testId("dhcp-hint");

    Button save = Button.of("save", "Speichern").variant("tonal").testId("dhcp-save");
    Button start = Button.of("play", "Starten").variant("primary").testId("dhcp-start");
    Button stop = Button.of("stop", "Stoppen").variant("text").testId("dhcp-stop");

    DataTable leases =
        new DataTable("Adresse", "Gerät (MAC)", "Name", "Gültig bis")
            .height(170)
            .empty("Noch kein Gerät hat eine Adresse bekommen.")
            .testId("dhcp-leases");
    DataTable reservations =
        new DataTable("Gerät (MAC)", "Feste Adresse")
            .height(110)
            .testId("dhcp-reservations");
    TextField reserveMac =
        Forms.field("MAC (aa:bb:cc:dd:ee:ff)", "", "dhcp-reserve-mac");
    TextField reserveAddress =
        Forms.field("Feste Adresse", "", "dhcp-reserve-address");
    Button reserve = Button.of("add", "Reservieren").variant("tonal").testId("dhcp-reserve");
    Button unreserve =
        Button.of("delete", "Reservierung löschen").variant("text").testId("dhcp-unreserve");

    Runnable render =
        () -> {
          // The service counts as running exactly when a service process exists, so Start and Stop
          // are never enabled together.
          Optional<SynProcess> running = processes.serviceProcess("dhcp");
          status.text(
              running
                  .map(process -> "● läuft (Prozess " + process.pid() + ")")
                  .orElse("○ gestoppt"));
          start.enabled(running.isEmpty());
          stop.enabled(running.isPresent());

          long now = Instant.now().getEpochSecond();
          List<DataTable.Row> leaseRows = new ArrayList<>();
          for (Map.Entry<String, Object> entry : registry.values(BASE + "leases").entrySet()) {
            String[] parts = String.valueOf(entry.getValue()).split("\\|", 3);
            if (parts.length < 2) {
              continue;
            }
            // An unparsable expiry becomes 0, which shows as the start of the epoch and counts as
            // expired.
            long expires = parseLong(parts[1]);
            String mac = name(entry.getKey()).replace('-', ':');
            leaseRows.add(
                DataTable.Row.of(
                        mac,
                        parts[0],
                        mac,
                        parts.length > 2 ? parts[2] : "",
                        TIME.format(Instant.ofEpochSecond(expires)))
                    .style(expires > now ? "" : "muted"));
          }
          leases.rows(leaseRows);

          List<DataTable.Row> reservationRows = new ArrayList<>();
          for (Map.Entry<String, Object> entry : registry.values(BASE + "reservations").entrySet()) {
            String key = name(entry.getKey());
            // The row id keeps the dash form of the registry key, so `unreserve` can delete the
            // key directly; the shown MAC uses colons.
            reservationRows.add(DataTable.Row.of(key, key.replace('-', ':'), String.valueOf(entry.getValue())));
          }
          reservations.rows(reservationRows);
        };

    Runnable store =
        () -> {
          registry.put(BASE + "config/address", address.value().trim());
          registry.put(BASE + "config/subnetMask", mask.value().trim());
          registry.put(BASE + "config/poolStart", poolStart.value().trim());
          registry.put(BASE + "config/poolEnd", poolEnd.value().trim());
          registry.put(BASE + "config/router", router.value().trim());
          registry.put(BASE + "config/dns", dns.value().trim());
          registry.put(BASE + "config/domain", domain.value().trim());
          registry.put(BASE + "config/listen", listen.value().trim());
          // Below 60 or not a number (parsed as 0) both store 60 seconds.
          registry.put(BASE + "config/leaseSeconds", (int) Math.max(60, parseLong(lease.value().trim())));
          registry.put(BASE + "autostart", autostart.isChecked());
        };

    save.onClick(
        event -> {
          // Writing first makes the check below judge exactly what the fields contain, and the
          // values stay saved even if a problem is found.
          store.run();
          // Eine unvollständige Konfiguration bleibt gespeichert, der Hinweis nennt das Problem.
          String problem = DhcpService.configProblem(registry);
          hint.text(
              problem == null
                  ? "Gespeichert. Läuft der Dienst, wirkt es nach Stoppen und Starten."
                  : "Gespeichert, aber noch nicht startbar: " + problem);
        });
    start.onClick(
        event -> {
          store.run();
          // Vor dem Start die Konfiguration prüfen und ein Problem direkt im Fenster melden.
          String problem = DhcpService.configProblem(registry);
          if (problem != null) {
            hint.text("Nicht startbar: " + problem);
            return;
          }
          // Reached only when `configProblem` returned null for the just-stored configuration.
          processes.startService("dhcp");
          hint.text("Gestartet. Meldungen stehen im Protokoll des Prozesses (Programm „Prozesse“).");
        });
    stop.onClick(
        event -> {
          processes.stopService("dhcp");
          hint.text("Gestoppt.");
        });
    reserve.onClick(
        event -> {
          // Accepts either separator and any letter case, normalising to lowercase colon form, for
          // example "AA-BB-CC-DD-EE-FF" becomes aa:bb:cc:dd:ee:ff; an address for which
          // `DhcpPacket.ip` returns 0 is rejected.
          String mac = reserveMac.value().trim().toLowerCase().replace('-', ':');
          if (!mac.matches("([0-9a-f]{2}:){5}[0-9a-f]{2}")
              || DhcpPacket.ip(reserveAddress.value()) == 0) {
            hint.text("MAC als aa:bb:cc:dd:ee:ff und eine gültige IPv4-Adresse angeben.");
            return;
          }
          // The key uses dashes instead of colons, matching how `render` reads reservation keys
          // back.
          registry.put(BASE + "reservations/" + mac.replace(':', '-'), reserveAddress.value().trim());
          hint.text("Reserviert. Wirkt nach Stoppen und Starten sofort, sonst bei der nächsten Anfrage des Geräts.");
        });
    unreserve.onClick(
        event -> {
          // With no row selected, `selected()` is empty and nothing is deleted; otherwise it is
          // the dash-form row id set in `render`.
          if (!reservations.selected().isEmpty()) {
            registry.delete(BASE + "reservations/" + reservations.selected());
          }
        });
    // Ein Klick auf eine vergebene Adresse übernimmt sie ins Reservierungsformular.
    leases.onSelect(
        event -> {
          // Lease row ids are colon-form MACs; any other value leaves the form untouched.
          if (!event.value()
              .matches("(?i)([0-9a-f]{2}[:-]){5}[0-9a-f]{2}")) {
            return;
          }
          reserveMac.value(event.value());
          // Finds the clicked row again to copy its first cell, the leased address, into the
          // address field.
          for (DataTable.Row row : leases.rows()) {
            if (row.id().equals(event.value())) {
              reserveAddress.value(row.cells().get(0));
            }
          }
        });

    // Aktualisierungen gebündelt: höchstens eine ausstehende Neudarstellung, die nach 250 ms
    // über context.access läuft.
    final ScheduledFuture<?>[] pending = new ScheduledFuture<?>[1];
    Runnable changed =
        () -> {
          // Locking the array makes the check and the scheduling one step, so a burst of changes
          // within 250 ms schedules only one render, which then reads the latest state.
          synchronized (pending) {
            if (pending[0] != null && !pending[0].isDone()) {
              return;
            }
            pending[0] =
                context
                    .services()
                    .scheduler()
                    .schedule(
                        () -> context.access(render),
                        250,
                        TimeUnit.MILLISECONDS);
          }
        };
    // Covers config, leases and reservations alike, so the app's own registry writes also lead to
    // a redraw.
    Runnable unwatch = registry.watch("services/dhcp", (path, value) -> changed.run());
    Runnable unsubscribe = processes.onChange(changed);
    context.onDispose(
        () -> {
          unwatch.run();
          unsubscribe.run();
        });

    // Fills status and tables once before the window is returned; later updates come only from the
    // listeners above.
    render.run();

    return new Window(title())
        .icon(icon())
        .position(200, 40)
        .size(760, 860)
        .testId("dhcp-window")
        .content(
            Box.vertical(
                new Label(
                        "Vergibt IP-Adressen an die Geräte eines Netzes. Nur in Netzen starten,"
                            + " in denen kein anderer DHCP-Server läuft – der Router zu Hause ist"
                            + " fast immer einer.")
                    .variant("muted"),
                Box.horizontal(address, mask).gap(8),
                Box.horizontal(poolStart, poolEnd).gap(8),
                Box.horizontal(router, dns).gap(8),
                Box.horizontal(domain, lease).gap(8),
                listen,
                interfaces,
                autostart,
                Box.horizontal(save, start, stop, status).gap(8).align("center"),
                hint,
                new Label("Vergebene Adressen").variant("heading"),
                leases,
                new Label("Feste Adressen").variant("heading"),
                reservations,
                Box.horizontal(reserveMac, reserveAddress, reserve, unreserve)
                    .gap(8)
                    .align("end")
                )
                .gap(8));
  }

  private static TextField field(
      Registry registry, String key, String label, String testId) {
    return Forms.field(
        label, registry.getString(BASE + "config/" + key, ""), testId);
  }

  private static String name(String path) {
    return path.substring(path.lastIndexOf('/') + 1);
  }

  private static long parseLong(String text) {
    try {
      return Long.parseLong(text.trim());
    } catch (NumberFormatException e) {
      return 0;
    }
  }
}
