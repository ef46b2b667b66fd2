/*
 * Stand-in for the unpublished UI framework de.dn.jsd, written only from how Synapse calls it.
 */
package de.dn.jsd.core.session;

import java.util.Map;

/** Where saved window and panel layouts live: per owner, a JSON text per layout key. */
public interface Layouts {

    /** Keeps nothing. */
    Layouts NONE = new Layouts() {
        @Override
        public Map<String, String> load(String owner) {
            return Map.of();
        }

        @Override
        public void save(String owner, String key, String layout) {
        }
    };

    Map<String, String> load(String owner);

    void save(String owner, String key, String layout);
}
