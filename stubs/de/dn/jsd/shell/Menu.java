/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.shell;

/** A menu of a menu bar, or a submenu. */
public class Menu {

    final Element element = new Element("jsd-menu");

    public Menu(String title) {
        element.set("title", title == null ? "" : title);
    }

    public Menu icon(String icon) {
        element.set("icon", icon);
        return this;
    }

    public Menu testId(String id) {
        element.testId(id);
        return this;
    }

    public Menu with(MenuItem item) {
        element.add(item.element);
        return this;
    }

    /** Entries that run these commands. */
    public Menu items(Command... commands) {
        for (Command command : commands) {
            element.add(MenuItem.of(command).element);
        }
        return this;
    }

    public Menu separator() {
        element.add(new Element("jsd-separator"));
        return this;
    }

    public Menu submenu(Menu menu) {
        element.add(menu.element);
        return this;
    }

    public Menu removeAll() {
        element.removeAll();
        return this;
    }
}
