/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.shell;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.event.EventHandler;
import de.dn.jsd.api.event.EventType;
import de.dn.jsd.api.event.HandlerRegistration;
import de.dn.jsd.api.event.UiEvent;
import de.dn.jsd.core.session.Node;

/**
 * A modal dialog with content and a row of actions. When the user asks to close it (close button,
 * Escape), the close handlers decide; without any it closes.
 */
public class Dialog extends Component {

    private static final EventType<UiEvent> CLOSE = EventType.plain("close");

    private final Element body = new Element("jsd-dialog-body");
    private final Element actions = new Element("jsd-dialog-actions");
    private boolean handled;

    public Dialog(String title) {
        setAttribute("title", title == null ? "" : title);
        appendChild(body);
        appendChild(actions);
        on(CLOSE, event -> {
            if (!handled) {
                close();
            }
        });
    }

    @Override
    public String tag() {
        return "jsd-dialog";
    }

    /** Width and height in pixels; a height of 0 fits the content. */
    public Dialog size(int width, int height) {
        setAttribute("width", width);
        setAttribute("height", height);
        return this;
    }

    public Dialog testId(String id) {
        setTestId(id);
        return this;
    }

    public Dialog content(Component... children) {
        body.removeAll();
        body.add(children);
        return this;
    }

    public Dialog actions(Component... buttons) {
        actions.removeAll();
        actions.add(buttons);
        return this;
    }

    public void close() {
        Node parent = Node.of(this).parent();
        if (parent != null) {
            parent.remove(this);
        }
    }

    public HandlerRegistration onClose(EventHandler<UiEvent> handler) {
        handled = true;
        return on(CLOSE, handler);
    }
}
