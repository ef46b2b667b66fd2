/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.StandardEvents;
import de.dn.jsd.api.event.ValueEvent;
import de.dn.jsd.api.json.Json;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A drop-down choice. Without a chosen value the first entry counts as chosen. */
public class Select extends Component {

    /** One choice: the value sent, the label shown. */
    public record Entry(String value, String label) {
    }

    private List<Entry> entries = List.of();

    public Select() {
        setAttribute("options", "[]");
    }

    @Override
    public String tag() {
        return "jsd-select";
    }

    public Select options(Entry... entries) {
        this.entries = List.of(entries);
        List<Object> wire = new ArrayList<>();
        for (Entry entry : entries) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("value", entry.value());
            item.put("label", entry.label());
            wire.add(item);
        }
        setAttribute("options", Json.write(wire));
        return this;
    }

    public Select value(String value) {
        setAttribute("value", value);
        return this;
    }

    public String value() {
        String value = attribute("value", null);
        if (value != null) {
            return value;
        }
        return entries.isEmpty() ? "" : entries.get(0).value();
    }

    public Select label(String label) {
        setAttribute("label", label);
        return this;
    }

    public Select testId(String id) {
        setTestId(id);
        return this;
    }

    public Select enabled(boolean enabled) {
        setAttribute("enabled", enabled);
        return this;
    }

    public HandlerRegistration onChange(EventHandler<ValueEvent> handler) {
        return on(StandardEvents.CHANGE, handler);
    }
}
