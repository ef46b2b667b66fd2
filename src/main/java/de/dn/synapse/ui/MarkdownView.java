package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.ValueEvent;

/**
 * Client-Element {@code <syn-markdown>}, das Markdown gerendert anzeigt.
 * Klicks auf Links melden sich über {@link #onLink}.
 */
public final class MarkdownView extends Component {

    /**
     * The value of this event is whatever the client sends; nothing here checks it.
     */
    public static final EventType<ValueEvent> LINK = EventType.of("link", ValueEvent::new);

    /**
     * Binds this component to the client element of the same name, which renders the Markdown
     * itself.
     */
    @Override public String tag() { return "syn-markdown"; }

    /** Der anzuzeigende Markdown-Text; {@code null} zeigt nichts. */
    public MarkdownView text(String value) {
        // Null becomes an empty attribute rather than removing it, so the element shows nothing.
        setAttribute("text", value == null ? "" : value);
        return this;
    }

    /** {@code data-testid}, damit Browser-Tests {@code <syn-markdown>} fassen können. */
    public MarkdownView testId(String id) { setTestId(id); return this; }

    /** Meldet angeklickte Links; den Wert liefert der Client. */
    public HandlerRegistration onLink(EventHandler<ValueEvent> e) { return on(LINK, e); }
}
