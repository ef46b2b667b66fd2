/*
 * Immutable name, directory flag, size and modification time of one entry; the factories fix
 * directories at size zero.
 */
package de.dn.synapse.vfs;

/**
 * Ein Eintrag im Verzeichnis.
 */
public record VfsEntry(String name, boolean directory, long size, long modified) {

    public static VfsEntry directory(String name, long modified) {
        return new VfsEntry(name, true, 0L, modified);
    }

    public static VfsEntry file(String name, long size, long modified) {
        return new VfsEntry(name, false, size, modified);
    }
}
