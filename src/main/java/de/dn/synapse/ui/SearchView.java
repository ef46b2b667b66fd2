package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.session.Session;
import de.dn.synapse.search.Search;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * The search field: queries run on a worker thread, and only the answer to the latest query is shown. Picking a hit runs its action.
 */
public final class SearchView extends Component {

  /** Client to server: the live query. */
  public static final EventType<ValueEvent> QUERY = EventType.of("query", ValueEvent::new);
  /**
   * Client to server: a pick - {@code event.value} is the hit id, {@code event.screen} carries the acting screen; only ids of the
   * currently shown hits are dispatched.
   */
  public static final EventType<ValueEvent> PICK = EventType.of("pick", ValueEvent::new);
  /** Client to server: a request for help. */
  public static final EventType<ValueEvent> HELP = EventType.of("help", ValueEvent::new);

  private final Search search;
  /**
   * Incremented once per query; only results tagged with the current value are shown.
   */
  private final AtomicLong generation = new AtomicLong();
  /** Hits currently shown, by id. */
  private Map<String, Search.Result> shown = new HashMap<>();

  public SearchView(Search search, Session session, ExecutorService workers) {
    this.search = search;
    setAttribute("label", "Suchen");
    setAttribute("hint", "Programme, Einstellungen, Dateien, Befehle … oder rechnen: 12*7");
    on(QUERY, event -> {
      String text = event.value();
      // Numbered on the event thread before submitting, so a later query always has a higher
      // number than any query still running.
      long mine = generation.incrementAndGet();
      workers.submit(() -> {
        List<Search.Result> results = search.run(text, text.isBlank() ? 8 : 6, 40);
        // The results of a query that finishes after the session has closed are discarded.
        if (!session.isClosed()) {
          // show() drops answers to outdated queries.
          session.access(() -> show(mine, text, results));
        }
      });
    });
    on(PICK, event -> {
      // Only ids from the latest shown list are dispatched; an unknown or outdated id does
      // nothing.
      Search.Result hit = shown.get(event.value());
      if (hit != null) {
        hit.action().accept(event.screen());
      }
    });
  }

  @Override
  public String tag() {
    return "syn-search";
  }

  public SearchView testId(String value) {
    setTestId(value);
    return this;
  }

  private void show(long mine, String text, List<Search.Result> results) {
    // A slower, older query is dropped, even if the newer query has not answered yet, so the list
    // never jumps back.
    if (mine != generation.get()) {
      return;
    }
    Map<String, Search.Result> byId = new HashMap<>();
    List<Map<String, Object>> items = new ArrayList<>();
    for (Search.Result result : results) {
      // With duplicate ids, both appear in the list, but a pick dispatches the last one.
      byId.put(result.id(), result);
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("id", result.id());
      item.put("title", result.title());
      item.put("subtitle", result.subtitle());
      item.put("icon", result.icon());
      item.put("group", result.group());
      items.add(item);
    }
    // Swapped as a whole, never edited in place.
    shown = byId;
    // The query text is echoed so the client can tell which query the results belong to.
    setAttribute("for", text);
    setAttribute("results", Json.write(items));
  }

  /** Raised when the client asks for help; the handler receives the event value. */
  public SearchView onHelp(Consumer<String> handler) {
    on(HELP, event -> handler.accept(event.value()));
    return this;
  }

  /** Opens the search on the client. */
  public void open() {
    callClient("synOpen");
  }

  /** Copies text to the browser clipboard. */
  public void copy(String text) {
    callClient("synCopy", text);
  }
}
