/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.shell;

import de.dn.jsd.api.component.Component;

/** A menu that opens on a right click into the element it sits in. */
public class ContextMenu extends Component {

    public ContextMenu() {
    }

    @Override
    public String tag() {
        return "jsd-contextmenu";
    }

    public ContextMenu with(MenuItem... items) {
        for (MenuItem item : items) {
            appendChild(item.element);
        }
        return this;
    }

    public ContextMenu separator() {
        appendChild(new Element("jsd-separator"));
        return this;
    }

    public ContextMenu testId(String id) {
        setTestId(id);
        return this;
    }
}
