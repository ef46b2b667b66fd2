/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.shell;

import de.dn.jsd.api.event.ClickEvent;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventType;

/** An entry of a menu or context menu. A disabled entry ignores clicks. */
public class MenuItem {

    static final EventType<ClickEvent> CLICK = EventType.of("click", ClickEvent::new);

    final Element element = new Element("jsd-menuitem");
    private boolean enabled = true;

    private MenuItem(String label, EventHandler<ClickEvent> action) {
        element.set("label", label == null ? "" : label);
        element.on(CLICK, event -> {
            if (enabled && action != null) {
                action.handle(event);
            }
        });
    }

    public static MenuItem of(String label, EventHandler<ClickEvent> action) {
        return new MenuItem(label, action);
    }

    public MenuItem icon(String icon) {
        element.set("icon", icon);
        return this;
    }

    /** The text at the right: a shortcut or a note. */
    public MenuItem key(String key) {
        element.set("key", key);
        return this;
    }

    public MenuItem enabled(boolean enabled) {
        this.enabled = enabled;
        element.set("enabled", enabled);
        return this;
    }

    public MenuItem testId(String id) {
        element.testId(id);
        return this;
    }

    /** An entry that runs a shell command. */
    static MenuItem of(Command command) {
        MenuItem item = new MenuItem(command.label(), event -> command.run(event.screen()));
        item.icon(command.iconName());
        if (command.key() != null) {
            item.key(command.key());
        }
        return item;
    }
}
