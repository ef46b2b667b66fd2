/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.event;

import de.dn.jsd.api.session.Screen;

import java.util.Map;

/** An event from the client: its name, its named values (all strings) and the screen it came from. */
public class UiEvent {

    private final String name;
    private final Map<String, String> data;
    private final Screen screen;

    UiEvent(String name, Map<String, String> data, Screen screen) {
        this.name = name;
        this.data = data == null ? Map.of() : Map.copyOf(data);
        this.screen = screen;
    }

    /** The same event, for the event classes built on this one. */
    protected UiEvent(UiEvent raw) {
        this(raw.name, raw.data, raw.screen);
    }

    Screen origin() {
        return screen;
    }

    public String string(String key, String fallback) {
        String value = data.get(key);
        return value == null ? fallback : value;
    }

    public int integer(String key, int fallback) {
        String value = data.get(key);
        if (value == null) {
            return fallback;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            try {
                return (int) Math.round(Double.parseDouble(value.trim()));
            } catch (NumberFormatException again) {
                return fallback;
            }
        }
    }

    public boolean bool(String key, boolean fallback) {
        String value = data.get(key);
        if (value == null) {
            return fallback;
        }
        return switch (value.trim().toLowerCase(java.util.Locale.ROOT)) {
            case "true", "1", "on", "yes" -> true;
            case "false", "0", "off", "no", "" -> false;
            default -> fallback;
        };
    }

    @Override
    public String toString() {
        return name + data;
    }
}
