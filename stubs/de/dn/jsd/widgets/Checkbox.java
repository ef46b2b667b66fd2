/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.StandardEvents;
import de.dn.jsd.api.event.ValueEvent;

/** A check box; its change event carries {@code checked}. */
public class Checkbox extends Component {

    public Checkbox(String label) {
        setAttribute("label", label);
        checked(false);
    }

    @Override
    public String tag() {
        return "jsd-checkbox";
    }

    public Checkbox checked(boolean checked) {
        setAttribute("checked", checked);
        return this;
    }

    public boolean isChecked() {
        return Boolean.parseBoolean(attribute("checked", "false"));
    }

    public Checkbox testId(String id) {
        setTestId(id);
        return this;
    }

    public String testId() {
        return attribute("data-testid", null);
    }

    public Checkbox enabled(boolean enabled) {
        setAttribute("enabled", enabled);
        return this;
    }

    public HandlerRegistration onChange(EventHandler<ValueEvent> handler) {
        return on(StandardEvents.CHANGE, handler);
    }
}
