/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.shell;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.api.json.Json;
import de.dn.jsd.api.session.Desktop;
import de.dn.jsd.auth.Auth;
import de.dn.jsd.core.session.Node;
import de.dn.jsd.core.session.UiDesktop;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;

/**
 * The desktop environment on a desktop: desktop tabs, the docked surface, windows, taskbar, dialogs
 * and notices, drawn as one {@code jsd-shell} element under the desktop's root.
 */
public class Shell {

    private static final EventType<ValueEvent> COMMAND = EventType.of("command", ValueEvent::new);
    private static final EventType<ValueEvent> ACTIVATE = EventType.of("activate", ValueEvent::new);
    private static final EventType<ValueEvent> SWITCH = EventType.of("switch", ValueEvent::new);
    private static final int MAX_NOTICES = 5;

    private final UiDesktop desktop;
    private final Element view;
    private final Element tabsElement = new Element("jsd-tabs");
    private final Element dockArea = new Element("jsd-dockarea");
    private final Element windows = new Element("jsd-windows");
    private final Element taskbarElement = new Element("jsd-taskbar");
    private final Element dialogs = new Element("jsd-dialogs");
    private final Element notices = new Element("jsd-notices");
    private final Commands commands;
    private final Taskbar taskbar;
    private final DesktopTabs tabs;
    private int z;
    private String layoutOwner;
    private Map<String, String> layouts;
    private Runnable unsubscribe;

    private Shell(UiDesktop desktop) {
        this.desktop = desktop;
        view = new Element("jsd-shell") {
            @Override
            protected void onDetach() {
                if (unsubscribe != null) {
                    unsubscribe.run();
                    unsubscribe = null;
                }
            }
        };
        commands = new Commands(view);
        taskbar = new Taskbar(taskbarElement);
        tabs = new DesktopTabs(tabsElement);
        Element workspace = new Element("jsd-workspace");
        workspace.add(dockArea, windows);
        view.add(tabsElement, workspace, taskbarElement, dialogs, notices);
        view.on(COMMAND, event -> commands.invoke(event.value(), event.screen()));
        taskbarElement.on(ACTIVATE, this::activate);
        tabsElement.on(SWITCH, event -> {
            for (Desktop other : desktop.session().desktops()) {
                if (other.id().equals(event.value()) && event.screen() != null) {
                    event.screen().showDesktop(other);
                }
            }
        });
        refreshTabs();
        windowsChanged();
    }

    /** The shell of the desktop, created if it has none. */
    public static Shell attach(Desktop desktop) {
        UiDesktop target = (UiDesktop) desktop;
        Shell existing = target.part(Shell.class);
        if (existing != null && Node.of(existing.view).desktop() == target) {
            return existing;
        }
        Shell shell = new Shell(target);
        target.part(Shell.class, shell);
        shell.unsubscribe = target.session().onDesktopsChanged(shell::refreshTabs);
        desktop.root().add(shell.view);
        return shell;
    }

    /** Removes the desktop's shell with everything in it. */
    public static void detach(Desktop desktop) {
        UiDesktop target = (UiDesktop) desktop;
        Shell shell = target.part(Shell.class);
        if (shell != null) {
            target.part(Shell.class, null);
            desktop.root().remove(shell.view);
        }
    }

    public Desktop desktop() {
        return desktop;
    }

    public Commands commands() {
        return commands;
    }

    public Taskbar taskbar() {
        return taskbar;
    }

    public DesktopTabs desktopTabs() {
        return tabs;
    }

    // --- windows and dialogs ------------------------------------------------------------------

    /** Shows the window, or brings it to the front when it is open already. */
    public void open(Window window) {
        if (window.shell == this && window.isAttached()) {
            window.minimised(false);
            toFront(window);
            return;
        }
        if (window.layoutKey != null) {
            String saved = layouts().get(window.layoutKey);
            if (saved != null) {
                window.applyLayout(saved);
            }
        }
        applyPanelLayouts(window);
        window.opened(this, ++z);
        windows.add(window);
        windowsChanged();
    }

    public void open(Dialog dialog) {
        dialogs.add(dialog);
    }

    void toFront(Window window) {
        window.front(++z, true);
        windowsChanged();
    }

    void closed(Window window) {
        windows.remove(window);
        windowsChanged();
    }

    /** Marks the front window active and tells the taskbar about all windows. */
    void windowsChanged() {
        List<Window> open = new ArrayList<>();
        for (Component child : windows.children()) {
            if (child instanceof Window window) {
                open.add(window);
            }
        }
        Window top = null;
        for (Window window : open) {
            if (!window.isMinimised() && (top == null || window.z() > top.z())) {
                top = window;
            }
        }
        List<Object> wire = new ArrayList<>();
        for (Window window : open) {
            window.front(0, window == top);
            wire.add(window.taskEntry(window == top));
        }
        taskbar.windows(wire);
    }

    /** A click on a window's taskbar entry: restore and raise it, or minimise the active one. */
    private void activate(ValueEvent event) {
        for (Component child : windows.children()) {
            if (child instanceof Window window && Integer.toString(Node.of(window).id()).equals(event.value())) {
                boolean active = "true".equals(Node.of(window).attribute("active", "false"));
                if (active && !window.isMinimised()) {
                    window.minimised(true);
                } else {
                    window.minimised(false);
                    toFront(window);
                }
            }
        }
    }

    // --- notices ------------------------------------------------------------------------------

    public Notification info(String text) {
        return notify(Notification.Level.INFO, text);
    }

    public Notification success(String text) {
        return notify(Notification.Level.SUCCESS, text);
    }

    public Notification warn(String text) {
        return notify(Notification.Level.WARNING, text);
    }

    public Notification error(String text) {
        return notify(Notification.Level.ERROR, text);
    }

    public Notification notify(Notification.Level level, String text) {
        Notification notice = new Notification(this, level, text);
        notices.add(notice.element);
        List<Component> shown = notices.children();
        for (int i = 0; i < shown.size() - MAX_NOTICES; i++) {
            notices.remove(shown.get(i));
        }
        return notice.timeout(Notification.DEFAULT_TIMEOUT);
    }

    ScheduledFuture<?> dismissLater(Notification notice, int millis) {
        return desktop.session().schedule(millis, () -> notices.remove(notice.element));
    }

    // --- dock ---------------------------------------------------------------------------------

    public void dock(DockEdge edge, Component component) {
        Panel panel = component instanceof Panel own ? own : new Panel().chrome(false).content(component);
        panel.edge(edge);
        dockArea.add(panel);
    }

    // --- desktops -----------------------------------------------------------------------------

    /** A further desktop of the session, built by the desktop initialiser. */
    public Desktop newDesktop(String name) {
        return desktop.session().newDesktop(name);
    }

    private void refreshTabs() {
        List<Object> wire = new ArrayList<>();
        for (Desktop each : desktop.session().desktops()) {
            Map<String, Object> tab = new LinkedHashMap<>();
            tab.put("id", each.id());
            tab.put("name", each.name());
            wire.add(tab);
        }
        tabsElement.set("tabs", Json.write(wire));
    }

    // --- layouts ------------------------------------------------------------------------------

    /** Reads the saved layouts of the session's layout owner and applies them to what is open. */
    public void restoreLayout() {
        layouts = null;
        Map<String, String> saved = layouts();
        for (Component child : windows.children()) {
            if (child instanceof Window window && window.layoutKey != null && saved.containsKey(window.layoutKey)) {
                window.applyLayout(saved.get(window.layoutKey));
            }
        }
        applyPanelLayouts(view);
    }

    private Map<String, String> layouts() {
        String owner = owner();
        if (layouts == null || !java.util.Objects.equals(owner, layoutOwner)) {
            layoutOwner = owner;
            layouts = new LinkedHashMap<>(owner == null ? Map.of()
                    : desktop.session().registry().layouts().load(owner));
        }
        return layouts;
    }

    private String owner() {
        Object owner = desktop.session().attributes().get(Auth.LAYOUT_OWNER);
        return owner == null ? null : owner.toString();
    }

    void saveLayout(String key, String json) {
        String owner = owner();
        if (owner == null) {
            return;
        }
        layouts().put(key, json);
        desktop.session().registry().layouts().save(owner, key, json);
    }

    private void applyPanelLayouts(Component root) {
        if (root instanceof Panel panel && panel.layoutKey != null) {
            String saved = layouts().get(panel.layoutKey);
            if (saved != null) {
                panel.applyLayout(saved);
            }
        }
        for (Component child : root.children()) {
            applyPanelLayouts(child);
        }
    }

}
