/*
 * Flushes a fat32-lib FAT file system and handles a BufferOverflowException from that flush when a
 * FAT32 root directory has outgrown its stored capacity. The workaround reaches non-public library
 * methods through reflection. It grows the root directory store, flushes it, writes each FAT copy
 * and rewrites the FSInfo counters. If the workaround fails with a reflective or runtime error,
 * the original overflow is rethrown with that failure attached as suppressed.
 */
package de.dn.synapse.vfs.image;

import de.waldheinz.fs.fat.FatFileSystem;
import de.waldheinz.fs.fat.FatType;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.BufferOverflowException;

public final class FatFlush {

    private FatFlush() {
    }

    public static void flush(FatFileSystem fat) throws IOException {
        try {
            fat.flush();
        } catch (BufferOverflowException e) {
            // On FAT12 and FAT16 the root directory has a fixed size, so an overflow means it is
            // full.
            if (fat.getFatType() != FatType.FAT32) {
                throw new ImageException("Das Hauptverzeichnis des Laufwerks ist voll.", e);
            }
            try {
                // IOExceptions from the workaround are not caught here and propagate in place of
                // the overflow.
                finish(fat);
            } catch (ReflectiveOperationException | RuntimeException failed) {
                e.addSuppressed(failed);
                throw e;
            }
        }
    }

    private static void finish(FatFileSystem fat) throws ReflectiveOperationException, IOException {
        Object root = call(fat, "getRootDirStore");
        int needed = (Integer) call(root, "getSize");
        // If the root store's content still fits its capacity, the overflow had another cause, and
        // the IllegalStateException ends up suppressed on it.
        if (needed <= (Integer) call(root, "getCapacity")) {
            throw new IllegalStateException("not the known flush problem of fat32-lib");
        }
        call(root, "changeSize", int.class, needed);
        call(root, "flush");

        Object table = call(fat, "getFat");
        Object bootSector = call(fat, "getBootSector");
        int copies = (Integer) call(bootSector, "getNrFats");
        // Every FAT copy counted in the boot sector is written at its own offset.
        for (int i = 0; i < copies; i++) {
            call(table, "writeCopy", long.class, call(bootSector, "getFatOffset", int.class, i));
        }

        Class<?> fsInfoClass = Class.forName("de.waldheinz.fs.fat.FsInfoSector");
        Object info = method(fsInfoClass, "read", bootSector.getClass()).invoke(null, bootSector);
        // Integer results are unboxed and widened so the argument matches the long parameter the
        // setter is looked up with.
        call(info, "setFreeClusterCount", long.class, (long) (int) (Integer) call(table, "getFreeClusterCount"));
        call(info, "setLastAllocatedCluster", long.class, (long) (int) (Integer) call(table, "getLastAllocatedCluster"));
        call(info, "write");
    }

    private static Object call(Object target, String name) throws ReflectiveOperationException, IOException {
        return invoke(method(target.getClass(), name), target);
    }

    private static Object call(Object target, String name, Class<?> type, Object argument)
            throws ReflectiveOperationException, IOException {
        return invoke(method(target.getClass(), name, type), target, argument);
    }

    private static Object invoke(Method method, Object target, Object... arguments)
            throws ReflectiveOperationException, IOException {
        try {
            return method.invoke(target, arguments);
        } catch (InvocationTargetException e) {
            if (e.getCause() instanceof IOException io) {
                throw io;
            }
            if (e.getCause() instanceof RuntimeException rt) {
                throw rt;
            }
            throw e;
        }
    }

    private static Method method(Class<?> type, String name, Class<?>... parameters)
            throws NoSuchMethodException {
        // Walks up the superclass chain because the runtime class may only inherit the method, and
        // setAccessible opens non-public members.
        for (Class<?> current = type; current != null; current = current.getSuperclass()) {
            try {
                Method method = current.getDeclaredMethod(name, parameters);
                method.setAccessible(true);
                return method;
            } catch (NoSuchMethodException ignored) {
                // try superclass
            }
        }
        throw new NoSuchMethodException(type.getName() + "." + name);
    }
}
