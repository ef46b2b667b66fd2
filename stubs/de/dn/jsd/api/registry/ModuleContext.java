/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.api.registry;

/** What a module registers: class-path resources the desktop page loads, in registration order. */
public interface ModuleContext {

    void addStylesheet(String path);

    void addClientModule(String path);
}
