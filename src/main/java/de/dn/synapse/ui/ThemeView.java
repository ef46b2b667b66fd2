package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.api.session.Session;
import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.theme.Theme;
import de.dn.synapse.theme.Themes;
import de.dn.synapse.update.IdleTracker;

import java.util.function.Supplier;

/**
 * Applies the per-user theme to the browser: id, scheme, CSS, symbols,
 * aliases, sounds, volume, mute state and window glass.
 *
 * <p>It also forwards the client's activity heartbeat ({@link #ACTIVITY}
 * events) into the server-side {@link de.dn.synapse.update.IdleTracker}, when
 * that extension is loaded.</p>
 */
public final class ThemeView extends Component {
    /** The client heartbeat: {@code "input"} or a {@code "media:"} value ending in {@code 1} or {@code 0}. */
    public static final EventType<ValueEvent> ACTIVITY = EventType.of("activity", ValueEvent::new);

    private String shown = "";
    /**
     * A no-op until follow() sets it, so a view made any other way can detach without effect.
     */
    private Runnable stop = () -> {};

    @Override
    public String tag() {
        return "syn-theme";
    }

    public ThemeView testId(String value) {
        setTestId(value);
        return this;
    }

    /** Writes the theme into the client with the theme's own window-glass level. */
    public ThemeView show(Theme theme, boolean sounds) {
        return show(theme, sounds, theme.windowGlass());
    }

    /** Like {@link #show(Theme, boolean)} with an explicit window-glass level. */
    public ThemeView show(Theme theme, boolean sounds, int glass) {
        // The identity hash makes a new theme object with the same id count as changed. Repeated
        // calls with the same object skip the larger attributes.
        String key = theme.id() + "|" + System.identityHashCode(theme);
        if (!key.equals(shown)) {
            shown = key;
            setAttribute("theme-id", theme.id());
            setAttribute("scheme", theme.scheme());
            setAttribute("css", theme.css());
            setAttribute("symbols", Json.write(theme.symbols()));
            setAttribute("aliases", Json.write(theme.aliases()));
            setAttribute("sounds", Json.write(theme.sounds()));
            setAttribute("volume", Double.toString(theme.volume()));
        }
        // Mute and glass come from the caller rather than the theme, so they are set on every
        // call.
        setAttribute("muted", !sounds);
        setAttribute("glass", Integer.toString(glass));
        return this;
    }

    @Override
    protected void onDetach() {
        stop.run();
    }

    /** Re-sends the theme cookie. */
    public void refreshClientCookie() {
        callClient("synRefreshCookie");
    }

    /** Plays a theme cue by name on the client. */
    public void cue(String event) {
        callClient("synCue", event);
    }

    /**
     * Keeps a component's theme in sync: applies the user's current theme now
     * and again whenever the theme catalog changes. The returned view belongs
     * in the component's tree; it unsubscribes when detached.
     *
     * <p>The heartbeat feeds the {@link de.dn.synapse.update.IdleTracker}
     * (a no-op when that extension isn't loaded): {@code input} reports input,
     * a media value reports this browser session's media state.</p>
     *
     * <pre>{@code
     * root.add(ThemeView.follow(kernel, desktop, desktop::userName));
     * }</pre>
     */
    public static ThemeView follow(Kernel kernel, Desktop desktop, java.util.function.Supplier<String> user) {
        Themes themes = Themes.of(kernel);
        ThemeView view = new ThemeView().testId("os-theme");
        view.show(themes.get(themes.selected(user.get())), themes.sounds(user.get()),
                themes.glass(user.get()));
        Session session = desktop.session();
        // Each browser session reports its own media state under this name.
        String browser = "session-" + System.identityHashCode(session);
        // The extension is looked up on every event, and when it is absent the heartbeat is
        // ignored.
        view.on(ACTIVITY, event -> kernel.extension(IdleTracker.class).ifPresent(idle -> {
            // A null value counts as empty, and any value other than "input" or "media:" is
            // ignored.
            String value = event.value() == null ? "" : event.value();
            if (value.equals("input")) {
                idle.input();
            } else if (value.startsWith("media:")) {
                // Only a trailing "1" counts as active. Any other ending reports inactive.
                idle.media(browser, value.endsWith("1"));
            }
        }));
        // The array lets the listener reach its own unsubscribe handle.
        Runnable[] unsubscribe = new Runnable[1];
        unsubscribe[0] = themes.onChange(() -> {
            // After the session closes, the listener removes itself instead of updating the view.
            if (session.isClosed()) {
                unsubscribe[0].run();
                return;
            }
            // The user's selection, sounds and glass are read again on each change, not captured
            // once.
            session.access(() -> view.show(themes.get(themes.selected(user.get())),
                    themes.sounds(user.get()), themes.glass(user.get())));
        });
        // onDetach() runs this, ending the catalog subscription.
        view.stop = unsubscribe[0];
        return view;
    }
}
