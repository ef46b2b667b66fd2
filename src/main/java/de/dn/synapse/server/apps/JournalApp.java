/*
 * Builds an admin-only window that queries the Journal extension and lists matching entries in a
 * table. Every query goes through the filter function, which turns the current selects and search
 * text into a Journal.Filter. reload replaces the shared shown list, "more" appends an older page
 * to it, and render redraws table and count from that list. Selecting a row looks the entry up in
 * shown by id and prints its details, and CSV export writes shown into the user's home. While Live
 * is checked, a scheduler task polls every two seconds and refills shown when the top entry id
 * changes.
 */
package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;
import de.dn.jsd.widgets.Box;
import de.dn.jsd.widgets.Button;
import de.dn.jsd.widgets.Checkbox;
import de.dn.jsd.widgets.Label;
import de.dn.jsd.widgets.Select;
import de.dn.jsd.widgets.TextField;
import de.dn.jsd.widgets.Toolbar;
import de.dn.synapse.security.Journal;
import de.dn.synapse.server.Admins;
import de.dn.synapse.ui.DataTable;
import de.dn.synapse.ui.Forms;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

/**
 * Die Ereignisanzeige: liest das Journal des Dienstes aus.
 *
 * <p>Nur für Benutzer mit dem Recht {@code journal/read} (Administratoren).
 * Zeitraum, Stufe, Kategorie, Benutzer und eine Textsuche kombinieren sich
 * zu einem Filter; ältere Einträge werden ab dem letzten angezeigten
 * Eintrag nachgeladen.
 *
 * <p>Ist Live eingeschaltet, wird die Liste neu gefüllt, sobald ein neuerer
 * Eintrag vorliegt. CSV-Export schreibt die angezeigten Einträge ins VFS
 * des Benutzers.
 */
public final class JournalApp implements OsApp {

  /**
   * Table, detail and CSV times use day.month.year hours:minutes:seconds in the server's default
   * time zone.
   */
  private static final DateTimeFormatter TIME =
      DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss").withZone(ZoneId.systemDefault());
  /**
   * Maximum number of entries per query, passed as the last Filter argument, so each "more" click
   * adds at most this many.
   */
  private static final int PAGE = 300;

  @Override public String id() { return "journal"; }

  @Override public String title() { return "Ereignisanzeige"; }

  @Override public String icon() { return "history"; }

  @Override
  public Window open(AppContext context) {
    Window window = new Window(title()).icon(icon()).position(180, 60).size(1080, 720)
        .testId("jrn-window");
    // A missing Journal extension and a missing journal/read right both lead to the same muted
    // notice, and none of the viewer below is built then.
    Journal journal = context.kernel().extension(Journal.class).orElse(null);
    if (journal == null
        || !Admins.may(context.kernel().registry(), context.user(), "journal/read")) {
      return window.content(new Label("Das Ereignisprotokoll lesen dürfen nur Benutzer mit dem "
          + "Recht journal/read (Administratoren).").variant("muted").testId("jrn-denied"));
    }

    // Entry values are spans in milliseconds that the filter subtracts from the current time; "0"
    // means no lower time bound.
    Select range = Forms.select("Zeitraum", "86400000", "jrn-range",
        new Select.Entry("3600000", "letzte Stunde"),
        new Select.Entry("86400000", "letzte 24 Stunden"),
        new Select.Entry("604800000", "letzte 7 Tage"),
        new Select.Entry("2592000000", "letzte 30 Tage"),
        new Select.Entry("0", "alles"));
    // The filter maps these codes to level sets, and the empty value yields no level set at all.
    Select level = Forms.select("Stufe", "", "jrn-level",
        new Select.Entry("", "alle"),
        new Select.Entry("WARN+", "Warnungen und Fehler"),
        new Select.Entry("AUDIT", "Überwachung (Sicherheit)"),
        new Select.Entry("ERROR", "nur Fehler"),
        new Select.Entry("NODEBUG", "ohne Ausführliches"));
    // Holds only "alle" at first; fillChoices adds the categories and users the journal reports.
    Select category = Forms.select("Kategorie", "", "jrn-category",
        new Select.Entry("", "alle"));
    Select user = Forms.select("Benutzer", "", "jrn-user", new Select.Entry("", "alle"));
    TextField text = Forms.field("Suche im Text", "", "jrn-text");
    Checkbox live = Forms.checkbox("Live", true, "jrn-live");
    Label count = new Label().variant("muted").testId("jrn-count");
    DataTable table = new DataTable("Zeit", "Stufe", "Kategorie", "Benutzer", "Quelle", "Meldung")
        .height(380).testId("jrn-table");
    Label detail = new Label().testId("jrn-detail");

    // Shared by render, row selection, paging, export and the live timer. Its first element is
    // taken as newest and its last as oldest, so these parts rely on query results arriving newest
    // first.
    List<Journal.Entry> shown = new ArrayList<>();
    // Replaces both option lists and then restores the previous selection, so a refill keeps what
    // the user picked; it runs once when the window opens.
    Runnable fillChoices = () -> {
      String keepCategory = category.value();
      String keepUser = user.value();
      List<Select.Entry> categories = new ArrayList<>();
      categories.add(new Select.Entry("", "alle"));
      journal.categories().forEach(c -> categories.add(new Select.Entry(c, c)));
      category.options(categories.toArray(Select.Entry[]::new)).value(keepCategory);
      List<Select.Entry> users = new ArrayList<>();
      users.add(new Select.Entry("", "alle"));
      journal.users().forEach(u -> users.add(new Select.Entry(u, u)));
      user.options(users.toArray(Select.Entry[]::new)).value(keepUser);
    };
    // The argument is the paging cursor: null for the newest page, otherwise the id of the oldest
    // shown entry. Example: range "86400000" gives a start of now minus 24 hours, while "0" or an
    // empty value gives null. "NODEBUG" yields every level except DEBUG.
    Function<Long, Journal.Filter> filter = before -> {
      long span = Long.parseLong(range.value().isEmpty() ? "0" : range.value());
      Set<Journal.Level> levels = switch (level.value()) {
        case "WARN+" -> EnumSet.of(Journal.Level.WARN, Journal.Level.ERROR);
        case "AUDIT" -> EnumSet.of(Journal.Level.AUDIT);
        case "ERROR" -> EnumSet.of(Journal.Level.ERROR);
        case "NODEBUG" -> EnumSet.complementOf(EnumSet.of(Journal.Level.DEBUG));
        default -> null;
      };
      return new Journal.Filter(span > 0 ? System.currentTimeMillis() - span : null, null,
          levels, category.value(), user.value(), text.value(), before, PAGE);
    };
    Runnable render = () -> {
      List<DataTable.Row> rows = new ArrayList<>();
      for (Journal.Entry entry : shown) {
        // The entry id goes first as the row key, and the selection handler matches event.value()
        // against this same string. Errors and warnings get the "danger" style, debug entries
        // "muted".
        rows.add(DataTable.Row.of(Long.toString(entry.id()), TIME.format(Instant.ofEpochMilli(entry.time())),
            entry.level().label(), entry.category(), entry.user(), entry.source(),
            entry.message())
            .style(entry.level() == Journal.Level.ERROR || entry.level() == Journal.Level.WARN
                ? "danger" : entry.level() == Journal.Level.DEBUG ? "muted" : ""));
      }
      table.rows(rows);
      // Sets the number of loaded entries beside the journal's own count, which the filter does
      // not narrow.
      count.text(shown.size() + " Einträge angezeigt · " + journal.count() + " im Journal");
    };
    // Discards all paged entries and fetches the first page for the current filter.
    Runnable reload = () -> {
      shown.clear();
      shown.addAll(journal.query(filter.apply(null)));
      render.run();
    };
    // Finds the entry in shown by its id string. User and source are left out when empty, and each
    // details pair goes on its own line.
    table.onSelect(event -> shown.stream()
        .filter(e -> Long.toString(e.id()).equals(event.value())).findFirst().ifPresent(entry -> {
          StringBuilder detailText = new StringBuilder(TIME.format(Instant.ofEpochMilli(entry.time()))
              + " · " + entry.level().label() + " · " + entry.category()
              + (entry.user().isEmpty() ? "" : " · " + entry.user())
              + (entry.source().isEmpty() ? "" : " · " + entry.source())
              + " · Knoten " + entry.node()
              + "\n" + entry.message());
          for (Map.Entry<String, String> pair : entry.details().entrySet()) {
            detailText.append("\n").append(pair.getKey()).append(": ").append(pair.getValue());
          }
          detail.text(detailText.toString());
        }));

    // Each select stores the chosen value itself before reloading, because filter reads the values
    // back through value().
    for (Select select : List.of(range, level, category, user)) {
      select.onChange(event -> {
        select.value(event.value());
        reload.run();
      });
    }
    Button search = Button.of("search", "Suchen").variant("tonal").testId("jrn-search");
    search.onClick(event -> reload.run());
    // The submitted text is stored before reloading for the same reason.
    text.onSubmit(event -> {
      text.value(event.value());
      reload.run();
    });
    Button more = Button.of("arrow-forward", "Ältere laden")
        .variant("text").testId("jrn-more");
    // With nothing shown there is no oldest id to page from, so the click does nothing.
    more.onClick(event -> {
      if (shown.isEmpty()) {
        return;
      }
      shown.addAll(journal.query(filter.apply(shown.get(shown.size() - 1).id())));
      render.run();
    });
    Button export = Button.of("download", "Als CSV speichern").variant("text").testId("jrn-export");
    // Builds and writes the file on a worker thread and reports success or failure back through
    // context.access; the file name carries a timestamp to the second.
    export.onClick(event -> context.kernel().workers().execute(() -> {
      StringBuilder csv = new StringBuilder("Zeit;Stufe;Kategorie;Benutzer;Quelle;Knoten;"
          + "Meldung;Details\n");
      for (Journal.Entry entry : shown) {
        // Every field passes through csv(), and details are written as the map's toString.
        csv.append(String.join(";", List.of(TIME.format(Instant.ofEpochMilli(entry.time())), entry.level().label(),
            entry.category(), entry.user(), entry.source(), entry.node(), entry.message(),
            entry.details().toString())
                .stream().map(JournalApp::csv).toList())).append('\n');
      }
      String path = context.vfs().ensureHome(context.user()) + "/Ereignisse-"
          + new SimpleDateFormat("yyyy-MM-dd-HHmmss").format(new Date()) + ".csv";
      try {
        context.vfs().writeText(path, csv.toString());
        context.access(() -> context.shell().success("Gespeichert: " + path));
      } catch (Exception e) {
        context.access(() -> context.shell().warn("Nicht gespeichert: " + e.getMessage()));
      }
    }));

    // The choice lists are filled first, then the first page is loaded; the live timer's starting
    // id is taken from this first load.
    fillChoices.run();
    reload.run();

    // Live: alle zwei Sekunden nachsehen, ob ein neuerer Eintrag vorliegt,
    // und die Liste dann neu füllen.
    long[] newest = {shown.isEmpty() ? 0 : shown.get(0).id()};
    // The one-element array lets the task cancel its own future, which is only assigned once
    // scheduling returns.
    ScheduledFuture<?>[] timer = new ScheduledFuture<?>[1];
    timer[0] = context.kernel().scheduler().scheduleWithFixedDelay(() -> {
      // Polling stops once the session is closed; onDispose cancels the timer as well when the
      // window goes away.
      if (context.session().isClosed()) {
        timer[0].cancel(false);
        return;
      }
      if (!live.isChecked()) {
        return;
      }
      // Runs the unpaged query on the scheduler thread and compares only the top id. Any change
      // there triggers a full refill, which drops older pages loaded with "more".
      List<Journal.Entry> latest = journal.query(filter.apply(null));
      long top = latest.isEmpty() ? 0 : latest.get(0).id();
      if (top != newest[0]) {
        newest[0] = top;
        context.access(() -> {
          // The refill happens through access and is skipped when the window is no longer
          // attached.
          if (window.isAttached()) {
            shown.clear();
            shown.addAll(latest);
            render.run();
          }
        });
      }
    }, 2, 2, TimeUnit.SECONDS);
    context.onDispose(() -> timer[0].cancel(false));

    return window.content(Box.vertical(
        Box.horizontal(range, level, category, user).gap(8).align("end"),
        Box.horizontal(text, search, live).gap(8).align("end"),
        Toolbar.of(more, export),
        count, table,
        new Label("Details").variant("strong"), detail).gap(8));
  }

  /**
   * Quotes a field only if it contains a semicolon, a quote or a newline, and doubles inner
   * quotes, so a"b;c becomes "a""b;c". null becomes an empty field.
   */
  private static String csv(String value) {
    String text = value == null ? "" : value;
    return text.contains(";") || text.contains("\"") || text.contains("\n")
        ? "\"" + text.replace("\"", "\"\"") + "\"" : text;
  }
}
