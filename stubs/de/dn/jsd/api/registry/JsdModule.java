/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.registry;

/** A bundle of client resources (style sheets, ES modules) for the desktop page. */
public interface JsdModule {

    String moduleId();

    /** Modules register in ascending order. */
    int order();

    void register(ModuleContext context);
}
