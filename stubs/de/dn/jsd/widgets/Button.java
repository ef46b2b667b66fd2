/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.ClickEvent;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;

/** A push button with text and/or icon. Clicks on a disabled button are ignored. */
public class Button extends Component {

    static final EventType<ClickEvent> CLICK = EventType.of("click", ClickEvent::new);

    private boolean enabled = true;

    public Button() {
        this("");
    }

    public Button(String text) {
        text(text);
    }

    @Override
    public String tag() {
        return "jsd-button";
    }

    public static Button of(String icon, String text) {
        return new Button(text).icon(icon);
    }

    /** A button showing only an icon, with a tooltip. */
    public static Button icon(String icon, String tooltip) {
        return new Button().icon(icon).iconOnly().tooltip(tooltip);
    }

    public Button icon(String icon) {
        setAttribute("icon", icon);
        return this;
    }

    public Button iconOnly() {
        setAttribute("icon-only", true);
        return this;
    }

    public Button text(String text) {
        setAttribute("text", text == null ? "" : text);
        return this;
    }

    /** {@code text}, {@code primary}, {@code tonal}, {@code danger}, {@code icon} or plain. */
    public Button variant(String variant) {
        setAttribute("variant", variant);
        return this;
    }

    public Button tooltip(String tooltip) {
        setAttribute("tooltip", tooltip);
        return this;
    }

    public Button testId(String id) {
        setTestId(id);
        return this;
    }

    public Button enabled(boolean enabled) {
        this.enabled = enabled;
        setAttribute("enabled", enabled);
        return this;
    }

    /** Shown pressed (toggle buttons). */
    public Button selected(boolean selected) {
        setAttribute("selected", selected);
        return this;
    }

    public HandlerRegistration onClick(EventHandler<ClickEvent> handler) {
        return on(CLICK, event -> {
            if (enabled) {
                handler.handle(event);
            }
        });
    }

    /**
     * A click handler guarded against double clicks: after a click the client holds the button until
     * the server has answered, so one action runs once.
     */
    public HandlerRegistration onClickOnce(EventHandler<ClickEvent> handler) {
        setAttribute("once", true);
        return onClick(handler);
    }
}
