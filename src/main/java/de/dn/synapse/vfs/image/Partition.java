/*
 * One found partition: number, byte offset, byte length, scheme and type label.
 */
package de.dn.synapse.vfs.image;

public record Partition(int number, long offset, long length, String scheme, String type) {
}
