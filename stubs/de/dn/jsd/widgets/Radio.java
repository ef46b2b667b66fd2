/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.StandardEvents;
import de.dn.jsd.api.event.ValueEvent;

/** A radio button of a named group; its change event carries its value. */
public class Radio extends Component {

    public Radio(String label) {
        setAttribute("label", label);
    }

    @Override
    public String tag() {
        return "jsd-radio";
    }

    public Radio group(String name) {
        setAttribute("group", name);
        return this;
    }

    public Radio value(String value) {
        setAttribute("value", value);
        return this;
    }

    public Radio testId(String id) {
        setTestId(id);
        return this;
    }

    public HandlerRegistration onChange(EventHandler<ValueEvent> handler) {
        return on(StandardEvents.CHANGE, handler);
    }
}
