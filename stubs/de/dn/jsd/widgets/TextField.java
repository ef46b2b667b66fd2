/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventOptions;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.StandardEvents;
import de.dn.jsd.api.event.ValueEvent;

/**
 * A one-line input. {@link #value()} is the server's value: client input arrives as events, and the
 * handlers decide what to keep.
 */
public class TextField extends Component {

    static final EventType<ValueEvent> SUBMIT = EventType.of("submit", ValueEvent::new);

    public TextField() {
        this("");
    }

    public TextField(String value) {
        value(value);
    }

    @Override
    public String tag() {
        return "jsd-textfield";
    }

    public TextField value(String value) {
        setAttribute("value", value == null ? "" : value);
        return this;
    }

    public String value() {
        return attribute("value", "");
    }

    public TextField label(String label) {
        setAttribute("label", label);
        return this;
    }

    public TextField placeholder(String text) {
        setAttribute("placeholder", text);
        return this;
    }

    /** The input type: {@code text}, {@code password}, {@code number}, {@code color}, {@code email}. */
    public TextField type(String type) {
        setAttribute("type", type);
        return this;
    }

    /** The browser's autocomplete hint. */
    public TextField autofill(String hint) {
        setAttribute("autofill", hint);
        return this;
    }

    public TextField testId(String id) {
        setTestId(id);
        return this;
    }

    public TextField enabled(boolean enabled) {
        setAttribute("enabled", enabled);
        return this;
    }

    public void focus() {
        callClient("focus");
    }

    public HandlerRegistration onInput(EventHandler<ValueEvent> handler, int debounceMillis) {
        return on(StandardEvents.INPUT, handler, EventOptions.debounce(debounceMillis));
    }

    public HandlerRegistration onChange(EventHandler<ValueEvent> handler) {
        return on(StandardEvents.CHANGE, handler);
    }

    /** Enter pressed; the value is the field's text. */
    public HandlerRegistration onSubmit(EventHandler<ValueEvent> handler) {
        return on(SUBMIT, handler);
    }
}
