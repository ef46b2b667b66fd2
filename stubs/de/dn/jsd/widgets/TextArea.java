/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventOptions;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.StandardEvents;
import de.dn.jsd.api.event.ValueEvent;

/** A multi-line input; like {@link TextField}, the value is the server's. */
public class TextArea extends Component {

    public TextArea() {
        this("");
    }

    public TextArea(String value) {
        value(value);
    }

    @Override
    public String tag() {
        return "jsd-textarea";
    }

    public TextArea value(String value) {
        setAttribute("value", value == null ? "" : value);
        return this;
    }

    public String value() {
        return attribute("value", "");
    }

    public TextArea label(String label) {
        setAttribute("label", label);
        return this;
    }

    public TextArea rows(int rows) {
        setAttribute("rows", rows);
        return this;
    }

    public TextArea testId(String id) {
        setTestId(id);
        return this;
    }

    public TextArea enabled(boolean enabled) {
        setAttribute("enabled", enabled);
        return this;
    }

    public HandlerRegistration onInput(EventHandler<ValueEvent> handler) {
        return on(StandardEvents.INPUT, handler);
    }

    public HandlerRegistration onInput(EventHandler<ValueEvent> handler, int debounceMillis) {
        return on(StandardEvents.INPUT, handler, EventOptions.debounce(debounceMillis));
    }

    public HandlerRegistration onChange(EventHandler<ValueEvent> handler) {
        return on(StandardEvents.CHANGE, handler);
    }
}
