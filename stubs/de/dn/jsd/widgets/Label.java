/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;

/** A line of text, optionally with an icon. */
public class Label extends Component {

    public Label() {
        this("");
    }

    public Label(String text) {
        text(text);
    }

    @Override
    public String tag() {
        return "jsd-label";
    }

    public Label text(String text) {
        setAttribute("text", text == null ? "" : text);
        return this;
    }

    /** {@code muted}, {@code heading}, {@code strong}, chips and avatars. */
    public Label variant(String variant) {
        setAttribute("variant", variant);
        return this;
    }

    public Label icon(String icon) {
        setAttribute("icon", icon);
        return this;
    }

    public Label testId(String id) {
        setTestId(id);
        return this;
    }
}
