/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.component;

import java.util.List;

/** A component that holds others. */
public class Container extends Component {

    private final String tag;

    public Container() {
        this("jsd-container");
    }

    public Container(String tag) {
        this.tag = tag;
    }

    @Override
    public String tag() {
        return tag;
    }

    public void add(Component... children) {
        for (Component child : children) {
            appendChild(child);
        }
    }

    public void remove(Component child) {
        removeChild(child);
    }

    public void removeAll() {
        removeAllChildren();
    }

    public List<Component> items() {
        return children();
    }
}
