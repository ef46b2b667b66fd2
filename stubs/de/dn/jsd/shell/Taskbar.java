/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.shell;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.api.json.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The bar at the bottom: pinned apps, the open windows, the tray and the clock. */
public class Taskbar {

    static final EventType<ValueEvent> LAUNCH = EventType.of("launch", ValueEvent::new);
    static final EventType<ValueEvent> PIN = EventType.of("pin", ValueEvent::new);

    /** A pinned app launcher. */
    public record Pin(String id, String title, String icon) {
    }

    private final Element element;

    Taskbar(Element element) {
        this.element = element;
    }

    /** Adds a component to the tray. */
    public Taskbar tray(Component item) {
        element.add(item);
        return this;
    }

    public Taskbar showClock(boolean show) {
        element.set("clock", show);
        return this;
    }

    /** {@code time}, {@code seconds}, {@code date}, {@code date-seconds}, {@code stacked}, {@code stacked-seconds}. */
    public Taskbar clockFormat(String format) {
        element.set("clock-format", format);
        return this;
    }

    public Taskbar showLabels(boolean show) {
        element.set("labels", show);
        return this;
    }

    public Taskbar pinned(List<Pin> pins) {
        List<Object> wire = new ArrayList<>();
        for (Pin pin : pins) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("id", pin.id());
            item.put("title", pin.title());
            item.put("icon", pin.icon());
            wire.add(item);
        }
        element.set("pins", Json.write(wire));
        return this;
    }

    /** A pinned app was clicked; the value is its id. */
    public HandlerRegistration onLaunch(EventHandler<ValueEvent> handler) {
        return element.on(LAUNCH, handler);
    }

    /** An app was pinned or unpinned; the value is its id, {@code pinned} the new state. */
    public HandlerRegistration onPin(EventHandler<ValueEvent> handler) {
        return element.on(PIN, handler);
    }

    void windows(List<Object> wire) {
        element.set("windows", Json.write(wire));
    }
}
