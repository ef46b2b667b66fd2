/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.event;

import de.dn.jsd.api.session.Screen;

/** An event carrying a value (field text, chosen entry, id) and, for check boxes, a checked state. */
public class ValueEvent extends UiEvent {

    public ValueEvent(UiEvent raw) {
        super(raw);
    }

    public String value() {
        return string("value", null);
    }

    public boolean checked() {
        return bool("checked", false);
    }

    public Screen screen() {
        return origin();
    }
}
