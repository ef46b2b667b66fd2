package de.dn.synapse.ui;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventOptions;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.StandardEvents;
import de.dn.jsd.api.event.ValueEvent;

/**
 * A code editor component. {@link #value} is the content; {@link #readOnly}
 * locks editing; {@link #onSave} fires on a save carrying the content.
 */
public final class CodeEditor extends Component {

    /** Save fired, carrying the current content. */
    public static final EventType<ValueEvent> SAVE = EventType.of("save", ValueEvent::new);

    public CodeEditor() {
        setAttribute("value", "");
        // Keep the attribute in sync with the client's edits.
        on(StandardEvents.INPUT, e -> setAttribute("value", e.value()), EventOptions.debounce(250));
        // A committed change is applied at once, without the 250 ms debounce that input edits get.
        on(StandardEvents.CHANGE, e -> setAttribute("value", e.value()));
    }

    @Override
    public String tag() {
        return "syn-code";
    }

    /** Sets the content and pushes it into the client view. */
    public CodeEditor value(String value) {
        String text = value == null ? "" : value;
        setAttribute("value", text);
        // The attribute keeps value() current, and the client call pushes the same text into the
        // open editor.
        callClient("setValue", text);
        return this;
    }

    public String value() {
        // Reflects the client's text as of the last debounced input, change or save, so it can lag
        // typing by up to 250 ms.
        return attribute("value", "");
    }

    public CodeEditor readOnly(boolean readOnly) {
        setAttribute("readonly", readOnly);
        return this;
    }

    /** Marks problem lines on the client view: a comma-separated list of lines (null or empty clears). */
    public CodeEditor errorLines(String lines) {
        // An empty string is treated the same as null.
        setAttribute("errors", lines == null || lines.isEmpty() ? null : lines);
        return this;
    }

    public CodeEditor testId(String testId) {
        setTestId(testId);
        return this;
    }

    /** Save handler; the content is synced to the attribute first. */
    public HandlerRegistration onSave(EventHandler<ValueEvent> handler) {
        return on(SAVE, e -> {
            // Synced before the handler runs, so value() inside it returns the saved content.
            setAttribute("value", e.value());
            handler.handle(e);
        });
    }
}
