/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.StandardEvents;
import de.dn.jsd.api.event.ValueEvent;

/** A range slider with label and unit. */
public class Slider extends Component {

    public Slider(String label, int min, int max, int value) {
        setAttribute("label", label);
        setAttribute("min", min);
        setAttribute("max", max);
        value(value);
        // The slider keeps what the user set: value() reads it, and a later value(n) reaches the client.
        on(StandardEvents.CHANGE, event -> value(valueOf(event, value())));
    }

    @Override
    public String tag() {
        return "jsd-slider";
    }

    public Slider value(int value) {
        setAttribute("value", value);
        return this;
    }

    public int value() {
        return Integer.parseInt(attribute("value", "0"));
    }

    /** Shown after the value, e.g. {@code px}. */
    public Slider unit(String unit) {
        setAttribute("unit", unit);
        return this;
    }

    public Slider testId(String id) {
        setTestId(id);
        return this;
    }

    /** The whole-number value of a slider event, or {@code fallback}. */
    public static int valueOf(ValueEvent event, int fallback) {
        String value = event.value();
        if (value == null) {
            return fallback;
        }
        try {
            return (int) Math.round(Double.parseDouble(value.trim()));
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    public HandlerRegistration onInput(EventHandler<ValueEvent> handler) {
        return on(StandardEvents.INPUT, handler);
    }

    public HandlerRegistration onChange(EventHandler<ValueEvent> handler) {
        return on(StandardEvents.CHANGE, handler);
    }
}
