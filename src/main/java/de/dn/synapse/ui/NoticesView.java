package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.session.Session;
import de.dn.synapse.notify.Notifications;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

/**
 * The notification center: a list of the user's notices with delete buttons, clear-all, do-not-disturb and "mark as read on open".
 * The view follows the Notifications bus for its user and refreshes itself on every change; freshly added notices are also handed
 * to a popup callback supplied by the host.
 */
public final class NoticesView extends Component {

  /** The pane was opened: marks all notices as read. */
  public static final EventType<ValueEvent> OPENED = EventType.of("opened", ValueEvent::new);
  /** Click on a notice line; a notice naming an app opens that app with its argument. */
  public static final EventType<ValueEvent> PICK = EventType.of("pick", ValueEvent::new);
  /** Remove exactly this notice. */
  public static final EventType<ValueEvent> REMOVE = EventType.of("remove", ValueEvent::new);
  public static final EventType<ValueEvent> CLEAR = EventType.of("clear", ValueEvent::new);
  public static final EventType<ValueEvent> QUIET = EventType.of("quiet", ValueEvent::new);

  private final Notifications notifications;
  private final String user;
  /**
   * Starts as a no-op, so running stop before onChange has returned does nothing.
   */
  private Runnable stop = () -> {
  };

  /**
   * @param open opens an application + argument, e.g. a notice that refers to a file
   * @param popup toast/popup for freshly arrived notices (unless the user has quiet mode turned on)
   */
  public NoticesView(Notifications notifications, String user, Session session, BiConsumer<String, String> open,
      BiConsumer<String, String> popup) {
    this.notifications = notifications;
    this.user = user;

    on(OPENED, event -> notifications.markAllRead(user));
    // The id from the client is matched as a decimal string against the user's current notices. An
    // unknown id, or a notice with a blank app, does nothing.
    on(PICK, event -> find(event.value()).ifPresent(notice -> {
      if (!notice.app().isBlank()) {
        open.accept(notice.app(), notice.argument());
      }
    }));
    // A non-numeric id is ignored; see parse.
    on(REMOVE, event -> parse(event.value(), id -> notifications.remove(user, id)));
    on(CLEAR, event -> notifications.clear(user));
    on(QUIET, event -> notifications.quiet(user, Boolean.parseBoolean(event.value())));

    // Filled once before subscribing, so the view is not empty while it waits for the first
    // change.
    refresh();
    stop = notifications.onChange(change -> {
      // The bus reports changes for every user; only this user's changes are handled.
      if (!change.user().equals(user)) {
        return;
      }
      // A closed session unsubscribes from inside the listener instead of touching the UI.
      if (session.isClosed()) {
        stop.run();
        return;
      }
      session.access(() -> {
        refresh();
        Notifications.Notice added = change.added();
        // Quiet mode is read when the change arrives. The list is still refreshed; only the popup
        // and the ring are suppressed.
        if (added != null && !notifications.quiet(user)) {
          // Gives "title – text", or just the title when the text is blank.
          popup.accept(added.level(), added.title() + (added.text().isBlank() ? "" : " – " + added.text()));
          callClient("synRing", added.level());
        }
      });
    });
  }

  @Override
  public String tag() {
    return "syn-notices";
  }

  public NoticesView testId(String value) {
    setTestId(value);
    return this;
  }

  /** Shows or hides the pane client-side; open reports back OPENED (which marks everything as read). */
  public void toggle() {
    callClient("synToggle");
  }

  @Override
  protected void onDetach() {
    stop.run();
    // Called after unsubscribing, so no change handler runs for this view afterwards.
    notifications.forget(user);
  }

  private void refresh() {
    List<Map<String, Object>> items = new ArrayList<>();
    for (Notifications.Notice notice : notifications.of(user)) {
      Map<String, Object> item = new LinkedHashMap<>();
      item.put("id", Long.toString(notice.id()));
      item.put("time", notice.time());
      item.put("level", notice.level());
      item.put("title", notice.title());
      item.put("text", notice.text());
      item.put("icon", notice.icon());
      item.put("read", notice.read());
      // True exactly when a PICK on this notice would open an app.
      item.put("action", !notice.app().isBlank());
      items.add(item);
    }
    setAttribute("items", Json.write(items));
    setAttribute("unread", Integer.toString(notifications.unread(user)));
    setAttribute("quiet", notifications.quiet(user));
  }

  private Optional<Notifications.Notice> find(String id) {
    return notifications.of(user).stream().filter(notice -> Long.toString(notice.id()).equals(id)).findFirst();
  }

  /**
   * A NumberFormatException is swallowed, so an unparsable id leaves the action unrun.
   */
  private static void parse(String id, Consumer<Long> action) {
    try {
      action.accept(Long.parseLong(id));
    } catch (NumberFormatException ignore) {
    }
  }
}
