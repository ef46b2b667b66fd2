/*
 * Translates FUSE callbacks into calls on a Vfs, answering each with 0, a byte count or a negated
 * errno. open and create store a Handle in a concurrent map under a numeric id placed in info.fh,
 * and read, write, flush and release look it up by that id. When the Vfs gives a host path, reads
 * and writes go straight to that file. Otherwise reads stream the content, and writes go to a
 * temporary copy in tempFolder that release writes back in one piece if it changed. getattr and
 * truncate also consult open handles, so unsaved writes show up in sizes, and exceptions become
 * errno values through error.
 */
package de.dn.synapse.vfs.hostdrive;

import de.dn.synapse.vfs.Vfs;
import de.dn.synapse.vfs.VfsEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.FileTime;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import jnr.ffi.Pointer;

import ru.serce.jnrfuse.ErrorCodes;
import ru.serce.jnrfuse.FuseFillDir;
import ru.serce.jnrfuse.FuseStubFS;
import ru.serce.jnrfuse.struct.FileStat;
import ru.serce.jnrfuse.struct.FuseFileInfo;
import ru.serce.jnrfuse.struct.Statvfs;
import ru.serce.jnrfuse.struct.Timespec;

/** Exposes a {@link Vfs} as a FUSE file system. */
public final class SynapseFuse extends FuseStubFS {

    /** Access mode bits of the open flags. */
    private static final int O_ACCMODE = 0b11;
    /**
     * Access mode 0 in the low two bits means read-only; any other value (write-only 1, read-write
     * 2) makes the handle writable.
     */
    private static final int O_RDONLY = 0;

    /** Opened file descriptor. Opening is where we remember whether the target is writable. */
    private static final class Handle {
        final String path;
        final boolean writable;
        final Path host;
        RandomAccessFile file;
        InputStream stream;
        /**
         * Byte offset the current stream has reached, so readStream can tell a sequential read
         * from a jump.
         */
        long position;
        Path temp;
        RandomAccessFile tempFile;
        boolean dirty;

        Handle(String path, boolean writable, Path host) {
            this.path = path;
            this.writable = writable;
            this.host = host;
        }
    }

    private final Vfs vfs;
    private final Path tempFolder;
    /**
     * Keyed by the id stored in info.fh; getattr and truncate iterate it while other callbacks add
     * or remove entries.
     */
    private final Map<Long, Handle> handles = new ConcurrentHashMap<>();
    /**
     * Starts at 1 and only increments, so 0 is never handed out as an id.
     */
    private final AtomicLong next = new AtomicLong(1);

    public SynapseFuse(Vfs vfs, Path tempFolder) {
        this.vfs = vfs;
        this.tempFolder = tempFolder;
    }

    /**
     * Boolean.getBoolean is true only when the system property synapse.fuse.trace equals "true",
     * ignoring case.
     */
    private static final boolean TRACE = Boolean.getBoolean("synapse.fuse.trace");

    /**
     * Returns result unchanged, so it can wrap a return expression; it prints only when TRACE is
     * on.
     */
    private static int trace(String call, String path, int result) {
        if (TRACE) {
            System.err.println("FUSE " + call + " " + path + " -> " + result);
        }
        return result;
    }

    // --- Attributes ------------------------------------------------------

    @Override
    public int getattr(String path, FileStat stat) {
        return trace("getattr", path, getattr0(path, stat));
    }

    /**
     * The root is reported as a directory without asking the Vfs, with modified 0 so no time is
     * set. Files get 0666 and directories 0777 whatever the Vfs allows, since access and chmod do
     * not enforce modes.
     */
    private int getattr0(String path, FileStat stat) {
        try {
            if (path.equals("/")) {
                directory(stat, 0);
                return 0;
            }
            var entry = vfs.stat(path);
            if (entry.isEmpty()) {
                return -ErrorCodes.ENOENT();
            }
            if (entry.get().directory()) {
                directory(stat, entry.get().modified());
            } else {
                stat.st_mode.set(FileStat.S_IFREG | 0666);
                stat.st_nlink.set(1);
                // While a handle holds a temp copy, its length is reported instead of the stored
                // size, so writes not yet released are visible.
                stat.st_size.set(size(path, entry.get()));
                time(stat, entry.get().modified());
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            return error(e);
        }
    }

    /**
     * The first handle for this path that has a temp copy decides; if reading its length fails,
     * the loop stops and the Vfs entry size is used.
     */
    private long size(String path, VfsEntry entry) {
        for (var handle : handles.values()) {
            if (handle.path.equals(path) && handle.tempFile != null) {
                try {
                    synchronized (handle) {
                        return handle.tempFile.length();
                    }
                } catch (IOException e) {
                    break;
                }
            }
        }
        return entry.size();
    }

    private static void directory(FileStat stat, long modified) {
        stat.st_mode.set(FileStat.S_IFDIR | 0777);
        stat.st_nlink.set(2);
        time(stat, modified);
    }

    /**
     * Non-positive times leave mtime unset. For example, 1500 ms gives 1 s and (1500 % 1000) *
     * 1_000_000 = 500_000_000 ns.
     */
    private static void time(FileStat stat, long millis) {
        if (millis > 0) {
            stat.st_mtim.tv_sec.set(millis / 1000);
            stat.st_mtim.tv_nsec.set((millis % 1000) * 1_000_000);
        }
    }

    // --- Directories -----------------------------------------------------

    @Override
    public int readdir(String path, Pointer buffer, FuseFillDir filler, long offset, FuseFileInfo info) {
        return trace("readdir", path, readdir0(path, buffer, filler));
    }

    /**
     * Offset is ignored: every entry goes to filler with offset 0 in one call, after "." and "..".
     * A failing list turns into an errno via error.
     */
    private int readdir0(String path, Pointer buffer, FuseFillDir filler) {
        try {
            filler.apply(buffer, ".", null, 0);
            filler.apply(buffer, "..", null, 0);
            for (var entry : vfs.list(path)) {
                filler.apply(buffer, entry.name(), null, 0);
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            return error(e);
        }
    }

    @Override
    public int statfs(String path, Statvfs stat) {
        // Fallback of 1 TiB total and 512 GiB free, used when the path has no host file or the
        // store lookup fails.
        long total = 1L << 40;
        long free = 1L << 39;
        try {
            var host = vfs.hostPath(path);
            if (host.isPresent()) {
                // Walks up to an existing ancestor so a path not created yet still finds its file
                // store.
                var store = Files.getFileStore(existing(host.get()));
                total = store.getTotalSpace();
                free = store.getUsableSpace();
            }
        } catch (IOException | RuntimeException e) {
            // keep the defaults
        }
        stat.f_bsize.set(4096);
        stat.f_frsize.set(4096);
        // Block counts use 4096-byte blocks; the default total gives 2^40 / 4096 = 268,435,456
        // blocks.
        stat.f_blocks.set(total / 4096);
        stat.f_bfree.set(free / 4096);
        stat.f_bavail.set(free / 4096);
        stat.f_namemax.set(255);
        return 0;
    }

    /**
     * Returns the nearest existing ancestor. If none exists, the original path is returned,
     * Files.getFileStore throws on it, and statfs keeps its defaults.
     */
    private static Path existing(Path path) {
        var current = path;
        while (current != null && !Files.exists(current)) {
            current = current.getParent();
        }
        return current == null ? path : current;
    }

    @Override
    public int access(String path, int mask) {
        // Permission is decided per entry by the VFS, not per Unix mode.
        return 0;
    }

    // --- Files ------------------------------------------------------------

    @Override
    public int open(String path, FuseFileInfo info) {
        return trace("open", path, open0(path, info));
    }

    private int open0(String path, FuseFileInfo info) {
        try {
            var entry = vfs.stat(path);
            if (entry.isEmpty()) {
                return -ErrorCodes.ENOENT();
            }
            if (entry.get().directory()) {
                return -ErrorCodes.EISDIR();
            }
            // Only the access mode bits are compared, so flags such as O_CREAT or O_TRUNC above
            // them do not affect writability.
            boolean writable = (info.flags.get() & O_ACCMODE) != O_RDONLY;
            if (writable && vfs.readOnly(path)) {
                return -ErrorCodes.EROFS();
            }
            long id = next.getAndIncrement();
            // The host path is captured once at open; null sends later reads through a stream or
            // temp copy and writes through a temp copy.
            handles.put(id, new Handle(path, writable, vfs.hostPath(path).orElse(null)));
            info.fh.set(id);
            return 0;
        } catch (IOException | RuntimeException e) {
            return error(e);
        }
    }

    /**
     * Writes an empty entry at once so the file exists before the writes that follow; mode is not
     * used.
     */
    @Override
    public int create(String path, long mode, FuseFileInfo info) {
        try {
            if (vfs.readOnly(path)) {
                return -ErrorCodes.EROFS();
            }
            // An empty file now, the content arrives with the writes that follow.
            try (var out = vfs.write(path)) {
                // creates the empty entry
            }
            long id = next.getAndIncrement();
            handles.put(id, new Handle(path, true, vfs.hostPath(path).orElse(null)));
            info.fh.set(id);
            return 0;
        } catch (IOException | RuntimeException e) {
            return error(e);
        }
    }

    @Override
    public int read(String path, Pointer buffer, long size, long offset, FuseFileInfo info) {
        var handle = handles.get(info.fh.get());
        if (handle == null) {
            return -ErrorCodes.EBADF();
        }
        synchronized (handle) {
            try {
                // FUSE sizes are longs; the buffer is capped at Integer.MAX_VALUE so the array
                // allocation is valid.
                int wanted = (int) Math.min(size, Integer.MAX_VALUE);
                byte[] bytes = new byte[wanted];
                int read;
                // Priority is host file, then temp copy (which holds any writes made through this
                // handle), then stream.
                if (handle.host != null) {
                    // positioned read, any order
                    read = readAt(hostFile(handle), offset, bytes);
                } else if (handle.tempFile != null) {
                    read = readAt(handle.tempFile, offset, bytes);
                } else {
                    // a stream is sequential: it is reopened and skipped when the offset jumps
                    read = readStream(handle, offset, bytes);
                }
                if (read > 0) {
                    buffer.put(0, bytes, 0, read);
                }
                // A count below size, or 0 at end of data, tells FUSE the content ended there.
                return Math.max(read, 0);
            } catch (IOException | RuntimeException e) {
                return error(e);
            }
        }
    }

    /**
     * Opened on first use and kept until release or closeAll; mode "rw" only for writable handles,
     * so a read-only open never gets write access to the host file.
     */
    private RandomAccessFile hostFile(Handle handle) throws IOException {
        if (handle.file == null) {
            handle.file = new RandomAccessFile(handle.host.toFile(), handle.writable ? "rw" : "r");
        }
        return handle.file;
    }

    /**
     * Loops because RandomAccessFile.read may return fewer bytes than asked. Seeking past the end
     * is allowed and yields 0 bytes read.
     */
    private static int readAt(RandomAccessFile file, long offset, byte[] bytes) throws IOException {
        file.seek(offset);
        int read = 0;
        while (read < bytes.length) {
            int n = file.read(bytes, read, bytes.length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        return read;
    }

    /**
     * A new stream is opened when none exists or the offset differs from position. For example,
     * with position 8192, a read at 4096 closes the stream, reopens it and skips 4096 bytes.
     */
    private int readStream(Handle handle, long offset, byte[] bytes) throws IOException {
        if (handle.stream == null || offset != handle.position) {
            if (handle.stream != null) {
                handle.stream.close();
            }
            handle.stream = vfs.read(handle.path);
            long skipped = 0;
            while (skipped < offset) {
                long n = handle.stream.skip(offset - skipped);
                // skip may return 0 without meaning end of data, so one byte is read to probe; -1
                // stops skipping early and position then records only what was skipped.
                if (n <= 0) {
                    if (handle.stream.read() < 0) {
                        break;
                    }
                    n = 1;
                }
                skipped += n;
            }
            handle.position = skipped;
        }
        int read = 0;
        while (read < bytes.length) {
            int n = handle.stream.read(bytes, read, bytes.length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        handle.position += read;
        return read;
    }

    @Override
    public int write(String path, Pointer buffer, long size, long offset, FuseFileInfo info) {
        var handle = handles.get(info.fh.get());
        if (handle == null) {
            return -ErrorCodes.EBADF();
        }
        synchronized (handle) {
            try {
                // The count returned is the full buffer length, since RandomAccessFile.write
                // either writes all bytes or throws.
                byte[] bytes = new byte[(int) Math.min(size, Integer.MAX_VALUE)];
                buffer.get(0, bytes, 0, bytes.length);
                // Without a host file, the temp copy is made with keep=true so bytes outside the
                // written range keep their old content.
                var target = handle.host != null ? hostFile(handle) : copy(handle, true);
                target.seek(offset);
                target.write(bytes);
                handle.dirty = true;
                return bytes.length;
            } catch (IOException | RuntimeException e) {
                return error(e);
            }
        }
    }

    /**
     * Creates the temp copy once per handle; later calls reuse it. With keep, the current content
     * is copied in, and NoSuchFileException leaves it empty. The stream is closed because read
     * prefers tempFile from now on.
     */
    private RandomAccessFile copy(Handle handle, boolean keep) throws IOException {
        if (handle.tempFile == null) {
            Files.createDirectories(tempFolder);
            handle.temp = Files.createTempFile(tempFolder, "write-", ".part");
            if (keep) {
                try (var in = vfs.read(handle.path)) {
                    Files.copy(in, handle.temp, StandardCopyOption.REPLACE_EXISTING);
                } catch (NoSuchFileException e) {
                    // new file
                }
            }
            handle.tempFile = new RandomAccessFile(handle.temp.toFile(), "rw");
            if (handle.stream != null) {
                handle.stream.close();
                handle.stream = null;
            }
        }
        return handle.tempFile;
    }

    /**
     * Three ways, tried in order: resize the host file directly, resize the temp copy of a
     * writable open handle, or rewrite the stored content.
     */
    @Override
    public int truncate(String path, long size) {
        try {
            if (vfs.readOnly(path)) {
                return -ErrorCodes.EROFS();
            }
            var host = vfs.hostPath(path);
            if (host.isPresent()) {
                try (var file = new RandomAccessFile(host.get().toFile(), "rw")) {
                    file.setLength(size);
                }
                return 0;
            }
            for (var handle : handles.values()) {
                // Only the first writable handle for the path is changed. Its copy keeps the
                // content only when size > 0, since a zero length discards it anyway.
                if (handle.path.equals(path) && handle.writable) {
                    synchronized (handle) {
                        copy(handle, size > 0).setLength(size);
                        handle.dirty = true;
                    }
                    return 0;
                }
            }
            // No writable handle open: rewrite content
            var bytes = size == 0 ? new byte[0] : vfs.readBytes(path, size);
            try (var out = vfs.write(path)) {
                out.write(bytes, 0, (int) Math.min(bytes.length, size));
            }
            return 0;
        } catch (IOException | RuntimeException e) {
            return error(e);
        }
    }

    /**
     * Only host files are synced; temp copies reach the Vfs at release.
     */
    @Override
    public int flush(String path, FuseFileInfo info) {
        var handle = handles.get(info.fh.get());
        if (handle == null) {
            return 0;
        }
        synchronized (handle) {
            try {
                if (handle.file != null) {
                    handle.file.getFD().sync();
                }
                return 0;
            } catch (IOException e) {
                return error(e);
            }
        }
    }

    @Override
    public int release(String path, FuseFileInfo info) {
        // Removing first means no other callback can find the handle while it is closed and
        // written back.
        var handle = handles.remove(info.fh.get());
        if (handle == null) {
            return 0;
        }
        synchronized (handle) {
            try {
                if (handle.file != null) {
                    handle.file.close();
                }
                if (handle.stream != null) {
                    handle.stream.close();
                }
                if (handle.tempFile != null) {
                    handle.tempFile.close();
                    if (handle.dirty) {
                        // Copy the rewritten file to its source in one piece
                        try (var out = vfs.write(handle.path)) {
                            // Files.copy streams the whole temp file into the Vfs writer,
                            // replacing the stored content in one write.
                            Files.copy(handle.temp, out);
                        }
                    }
                }
                return 0;
            } catch (IOException | RuntimeException e) {
                return error(e);
            } finally {
                // Runs even when closing or writing back fails, so the temp file is removed in
                // every case where deletion succeeds.
                if (handle.temp != null) {
                    try {
                        Files.deleteIfExists(handle.temp);
                    } catch (IOException ignored) {
                        // temporary leftover
                    }
                }
            }
        }
    }

    // --- Folder and names ---------------------------------------------

    @Override
    public int mkdir(String path, long mode) {
        // lastIndexOf('/') == 0 means a top-level name such as "/a" (or "/" itself); those are
        // refused, while "/a/b" gives 2 and proceeds.
        if (path.lastIndexOf('/') == 0) {
            return -ErrorCodes.EACCES();
        }
        try {
            if (vfs.stat(path).isPresent()) {
                return -ErrorCodes.EEXIST();
            }
            vfs.mkdir(path);
            return 0;
        } catch (IOException | RuntimeException e) {
            return error(e);
        }
    }

    @Override
    public int unlink(String path) {
        try {
            var entry = vfs.stat(path);
            if (entry.isEmpty()) {
                return -ErrorCodes.ENOENT();
            }
            if (entry.get().directory()) {
                return -ErrorCodes.EISDIR();
            }
            vfs.delete(path);
            return 0;
        } catch (IOException | RuntimeException e) {
            return error(e);
        }
    }

    @Override
    public int rmdir(String path) {
        // Same top-level rule as mkdir; emptiness is decided by whether the Vfs lists any child.
        if (path.lastIndexOf('/') == 0) {
            return -ErrorCodes.EACCES();
        }
        try {
            if (!vfs.list(path).isEmpty()) {
                return -ErrorCodes.ENOTEMPTY();
            }
            vfs.delete(path);
            return 0;
        } catch (IOException | RuntimeException e) {
            return error(e);
        }
    }

    @Override
    public int rename(String from, String to) {
        // Renames from or to a top-level name are refused.
        if (from.lastIndexOf('/') == 0 || to.lastIndexOf('/') == 0) {
            return -ErrorCodes.EACCES();
        }
        try {
            var existing = vfs.stat(to);
            if (existing.isPresent()) {
                if (existing.get().directory()) {
                    // An existing directory target is never replaced; an existing file target is
                    // deleted only after the source checks pass.
                    return -ErrorCodes.EEXIST();
                }
                // The source is checked before the target goes, so a move that cannot happen
                // leaves the target in place.
                if (vfs.stat(from).isEmpty()) {
                    return -ErrorCodes.ENOENT();
                }
                if (vfs.readOnly(from)) {
                    return -ErrorCodes.EROFS();
                }
                vfs.delete(to);
            }
            vfs.move(from, to);
            return 0;
        } catch (IOException | RuntimeException e) {
            return error(e);
        }
    }

    /**
     * Read-only paths and failed checks report success without changes. Only the modification time
     * is applied, and only when there is a host path.
     */
    @Override
    public int utimens(String path, Timespec[] times) {
        try {
            if (vfs.readOnly(path)) {
                return 0;
            }
        } catch (IOException | RuntimeException e) {
            return 0;
        }
        var host = vfs.hostPath(path);
        // times[1] is the modification time
        if (host.isPresent() && times != null && times.length > 1) {
            try {
                // For example, tv_sec 10 and tv_nsec 250_000_000 give 10 * 1000 + 250 = 10_250 ms.
                long seconds = times[1].tv_sec.get();
                long nanos = times[1].tv_nsec.longValue();
                Files.setLastModifiedTime(host.get(),
                        FileTime.fromMillis(seconds * 1000 + nanos / 1_000_000));
            } catch (IOException | RuntimeException ignored) {
                // timestamps are best effort
            }
        }
        return 0;
    }

    @Override
    public int chmod(String path, long mode) {
        // Permission is decided per entry by the VFS, not per Unix mode.
        return 0;
    }

    /**
     * Maps by exception type first, then by lowercased message text, so "Datei nicht gefunden" or
     * "Not Found" both become ENOENT; anything unmatched is EIO.
     */
    private static int error(Exception e) {
        if (e instanceof NoSuchFileException || e instanceof FileNotFoundException) {
            return -ErrorCodes.ENOENT();
        }
        if (e instanceof FileAlreadyExistsException) {
            return -ErrorCodes.EEXIST();
        }
        if (e instanceof AccessDeniedException) {
            return -ErrorCodes.EACCES();
        }
        // Synapse messages: "... nicht gefunden", "schreibgeschützt"
        String message = e.getMessage() == null ? "" : e.getMessage().toLowerCase(Locale.ROOT);
        if (message.contains("nicht gefunden") || message.contains("not found") || message.contains("no such")) {
            return -ErrorCodes.ENOENT();
        }
        if (message.contains("schreibgeschützt") || message.contains("read-only") || message.contains("read only")) {
            return -ErrorCodes.EROFS();
        }
        return -ErrorCodes.EIO();
    }

    /** Closes all open handles. */
    public void closeAll() {
        // remove returns null if release took the handle first, and that id is skipped. Only files
        // and streams are closed here; writing back and deleting temp copies happen in release
        // alone.
        for (var id : handles.keySet()) {
            var handle = handles.remove(id);
            if (handle == null) {
                continue;
            }
            synchronized (handle) {
                try {
                    if (handle.file != null) {
                        handle.file.close();
                    }
                    if (handle.tempFile != null) {
                        handle.tempFile.close();
                    }
                    if (handle.stream != null) {
                        handle.stream.close();
                    }
                } catch (IOException ignored) {
                    // shutting down
                }
            }
        }
    }
}
