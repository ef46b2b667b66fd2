/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.shell;

import de.dn.jsd.api.component.Component;

/** A bar of menus. */
public class MenuBar extends Component {

    public MenuBar() {
    }

    @Override
    public String tag() {
        return "jsd-menubar";
    }

    public MenuBar menu(Menu menu) {
        appendChild(menu.element);
        return this;
    }

    public MenuBar testId(String id) {
        setTestId(id);
        return this;
    }
}
