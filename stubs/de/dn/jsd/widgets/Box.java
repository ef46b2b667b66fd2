/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;
import de.dn.jsd.api.component.Container;

/** A row or column of components. */
public class Box extends Container {

    private Box(String direction, Component... children) {
        super("jsd-box");
        setAttribute("direction", direction);
        add(children);
    }

    public static Box vertical(Component... children) {
        return new Box("vertical", children);
    }

    public static Box horizontal(Component... children) {
        return new Box("horizontal", children);
    }

    public Box gap(int px) {
        setAttribute("gap", px);
        return this;
    }

    public Box padding(int px) {
        setAttribute("padding", px);
        return this;
    }

    /** Cross axis: {@code start}, {@code center}, {@code end}. */
    public Box align(String align) {
        setAttribute("align", align);
        return this;
    }

    /** Main axis: {@code start}, {@code center}, {@code end}, {@code between}. */
    public Box justify(String justify) {
        setAttribute("justify", justify);
        return this;
    }

    /** Covers the whole desktop. */
    public Box fullscreen() {
        setAttribute("fullscreen", true);
        return this;
    }

    /** A CSS background. */
    public Box background(String css) {
        setAttribute("background", css);
        return this;
    }

    public Box testId(String id) {
        setTestId(id);
        return this;
    }

    /** Replaces all children. */
    public void setContent(Component... children) {
        removeAll();
        add(children);
    }

    public Box with(Component... children) {
        add(children);
        return this;
    }
}
