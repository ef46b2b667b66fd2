/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.shell;

import de.dn.jsd.api.session.Screen;

import java.util.function.Consumer;

/** A command of the shell: found by the search, bound to menus and keyboard shortcuts. */
public final class Command {

    private final Commands commands;
    private final String id;
    private final String label;
    private String icon;
    private String key;
    private Consumer<Screen> action;

    Command(Commands commands, String id, String label) {
        this.commands = commands;
        this.id = id;
        this.label = label;
    }

    public String commandId() {
        return id;
    }

    public String label() {
        return label;
    }

    /** The keyboard shortcut, e.g. {@code Ctrl+Alt+T}, or {@code null}. */
    public String key() {
        return key;
    }

    public boolean isEnabled() {
        return action != null;
    }

    public Command icon(String icon) {
        this.icon = icon;
        return this;
    }

    String iconName() {
        return icon;
    }

    public Command key(String shortcut) {
        this.key = shortcut;
        commands.keysChanged();
        return this;
    }

    public Command onInvoke(Consumer<Screen> action) {
        this.action = action;
        return this;
    }

    void run(Screen screen) {
        if (action != null) {
            action.accept(screen);
        }
    }
}
