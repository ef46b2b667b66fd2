/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.widgets;

import de.dn.jsd.api.component.Component;

/** A row of tools with separators and flexible gaps. */
public class Toolbar extends Component {

    /** A separator line or a flexible gap between tools. */
    private static final class Gap extends Component {
        private final String tag;

        Gap(String tag) {
            this.tag = tag;
        }

        @Override
        public String tag() {
            return tag;
        }
    }

    public Toolbar() {
    }

    public static Toolbar of(Component... items) {
        return new Toolbar().with(items);
    }

    @Override
    public String tag() {
        return "jsd-toolbar";
    }

    public Toolbar with(Component... items) {
        for (Component item : items) {
            appendChild(item);
        }
        return this;
    }

    public Toolbar separator() {
        appendChild(new Gap("jsd-separator"));
        return this;
    }

    public Toolbar spacer() {
        appendChild(new Gap("jsd-spacer"));
        return this;
    }

    public Toolbar testId(String id) {
        setTestId(id);
        return this;
    }
}
