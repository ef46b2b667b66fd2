package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.UiEvent;
import de.dn.synapse.web.WebProxyService;

import java.util.function.BiConsumer;

/**
 * The browser's viewport onto the web forwarder ({@link WebProxyService}).
 * Navigation is driven by {@link #load(String)}; back, forward and reload are
 * sent to the client as commands, and the client reports page changes as
 * {@link #NAVIGATE} events.
 */
public final class WebView extends Component {
    /** A page reports its address: {@code url}, plus {@code title}. */
    public static final EventType<UiEvent> NAVIGATE = EventType.plain("navigate");

    /**
     * Counts loads for this view, so the first load sends 1.
     */
    private int generation;

    @Override
    public String tag() {
        return "syn-web";
    }

    public WebView testId(String value) {
        setTestId(value);
        return this;
    }

    /** Aims the viewport at the forwarder with the given session token. */
    public WebView proxy(WebProxyService.Endpoint endpoint, String token) {
        setAttribute("port", endpoint.port());
        setAttribute("plain-port", endpoint.plainPort());
        setAttribute("public-url", endpoint.publicUrl());
        setAttribute("token", token);
        return this;
    }

    /** Loads a URL; the bumped generation makes loading the same URL again noticeable. */
    public void load(String url) {
        setAttribute("url", url);
        // Each call changes this attribute, so loading the same URL twice still changes the
        // element.
        setAttribute("generation", ++generation);
    }

    /** Sends the back command to the client. */
    public void back() {
        // Commands don't touch the "url" attribute. The client reports the resulting page as a
        // NAVIGATE event.
        callClient("command", "back");
    }

    /** Sends the forward command to the client. */
    public void forward() {
        callClient("command", "forward");
    }

    /** Sends the reload command to the client. */
    public void reload() {
        callClient("command", "reload");
    }

    /** The page reported a new location and title. */
    public void onNavigate(BiConsumer<String, String> handler) {
        // A missing url or title reaches the handler as an empty string.
        on(NAVIGATE, event -> handler.accept(event.string("url", ""),
                event.string("title", "")));
    }
}
