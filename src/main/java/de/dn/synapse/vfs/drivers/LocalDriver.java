/*
 * Serves a folder on the local disk as a drive: the TYPE factory turns the options into a root
 * path, and every public operation passes its virtual path through resolve. resolve returns a host
 * path only if that path stays under the root, both by its text and after symbolic links are
 * followed. Writing operations call requireWritable first. Entries are built by entry from the
 * attributes the file system reports, and space asks the store holding the root for its capacity.
 */
package de.dn.synapse.vfs.drivers;

import de.dn.synapse.vfs.VfsDriver;
import de.dn.synapse.vfs.VfsEntry;
import de.dn.synapse.vfs.VfsType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.AccessDeniedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.NotDirectoryException;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Ordner auf diesem Rechner.
 *
 * <p>Der Ordner ist {@code path}; ist das Laufwerk beschreibbar und gibt es
 * ihn nicht, wird er angelegt. <b>Ohne</b> {@code path} liegt das Laufwerk
 * unter {@code <synapse>/files/}, mit {@code ~/…} darunter im Synapse-Ordner.
 *
 * <p>Alle Zugriffe sind auf ihren Ordner begrenzt; Pfade darüber hinaus —
 * durch {@code ..} oder eine Verknüpfung innerhalb des Ordners — werden
 * abgewiesen.
 */
public final class LocalDriver implements VfsDriver {

    public static final VfsType TYPE = new VfsType("local", "Ordner auf diesem Rechner", List.of(
            VfsType.Option.of("path", "Ordner (leer = eigener Ordner in den Synapse-Daten, ~/… = darin)"),
            VfsType.Option.of("readOnly", "Schreibgeschützt (true/false)", "false")),
            (options, context) -> {
                // An empty or absent path selects home/files; "~/music" selects home/music through
                // substring(2); anything else is used as a host path, a relative one against the
                // working directory.
                String path = VfsType.option(options, "path", "");
                Path root = path.isEmpty()
                        ? context.home().resolve("files")
                        : path.startsWith("~/") ? context.home().resolve(path.substring(2))
                        : Path.of(path);
                return new LocalDriver(root, Boolean.parseBoolean(VfsType.option(options, "readOnly", "false")));
            });

    private final Path root;
    private final boolean readOnly;

    public LocalDriver(Path root, boolean readOnly) throws IOException {
        // Keeping the root absolute and normalized lets resolve compare normalized targets against
        // it with startsWith.
        this.root = root.toAbsolutePath().normalize();
        this.readOnly = readOnly;
        // A read-only drive never creates its folder, so its root may not exist.
        if (!readOnly) {
            Files.createDirectories(this.root);
        }
    }

    @Override
    public List<VfsEntry> list(String path) throws IOException {
        Path directory = resolve(path);
        List<VfsEntry> result = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            for (Path entry : stream) {
                // An entry whose attributes cannot be read, such as a dangling link, is left out,
                // and the rest of the listing is still returned.
                try {
                    result.add(entry(entry));
                } catch (IOException ignored) {
                    // einzelne, unlesbare Einträge überschlagen
                }
            }
        } catch (NoSuchFileException e) {
            // Each library exception becomes a message that names the virtual path, not the host
            // path.
            throw new IOException("Ordner nicht gefunden: " + path);
        } catch (NotDirectoryException e) {
            throw new IOException("Kein Ordner: " + path);
        } catch (AccessDeniedException e) {
            throw new IOException("Kein Zugriff auf " + path);
        }
        return result;
    }

    @Override
    public VfsEntry stat(String path) throws IOException {
        Path target = resolve(path);
        // Files.exists follows links, so a dangling link yields null just like a missing path.
        return Files.exists(target) ? entry(target) : null;
    }

    @Override
    public InputStream read(String path) throws IOException {
        Path target = resolve(path);
        // Directories and missing paths both fail here; a link to a regular file passes because
        // isRegularFile follows links.
        if (!Files.isRegularFile(target)) {
            throw new IOException("Datei nicht gefunden: " + path);
        }
        return Files.newInputStream(target);
    }

    @Override
    public OutputStream write(String path) throws IOException {
        requireWritable();
        Path target = resolve(path);
        // Parent folders are created on demand, so writing "a/b/c.txt" into an empty drive creates
        // a and a/b first; the stream then creates or truncates the file.
        Files.createDirectories(target.getParent());
        return Files.newOutputStream(target);
    }

    @Override
    public void mkdir(String path) throws IOException {
        requireWritable();
        Files.createDirectories(resolve(path));
    }

    @Override
    public void delete(String path) throws IOException {
        requireWritable();
        Path target = resolve(path);
        // "" or "." resolves to the root itself, which is refused because the walk below would
        // empty the whole drive folder.
        if (target.equals(root)) {
            throw new IOException("Das Laufwerk selbst kann nicht gelöscht werden.");
        }
        // NOFOLLOW_LINKS lets a dangling link count as present so it is still removed; a missing
        // path counts as already deleted.
        if (!Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
            return;
        }
        // The walk does not follow links, so a link is removed as a file and its target survives;
        // each directory is deleted in postVisitDirectory, after its contents.
        Files.walkFileTree(target, new SimpleFileVisitor<>() {
            @Override
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException {
                Files.delete(file);
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException error) throws IOException {
                Files.delete(directory);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    @Override
    public void move(String from, String to) throws IOException {
        requireWritable();
        Path target = resolve(to);
        Files.createDirectories(target.getParent());
        // Both ends go through resolve, so neither can leave the drive; REPLACE_EXISTING
        // overwrites an existing target file.
        Files.move(resolve(from), target, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public VfsDriver.Space space() {
        try {
            FileStore store = Files.getFileStore(root);
            return new VfsDriver.Space(store.getTotalSpace(), store.getUsableSpace());
        } catch (IOException | RuntimeException e) {
            // Fallback über File
            File folder = root.toFile();
            long total = folder.getTotalSpace();
            // File.getTotalSpace returns 0 when the size cannot be found, for example for a
            // missing root, and that case yields null rather than an empty drive.
            return total > 0 ? new VfsDriver.Space(total, folder.getUsableSpace()) : null;
        }
    }

    @Override
    public boolean readOnly() {
        return readOnly;
    }

    @Override
    public Path hostPath(String path) {
        try {
            // A path that leaves the drive yields null instead of an exception.
            return resolve(path);
        } catch (IOException e) {
            return null;
        }
    }

    private void requireWritable() throws IOException {
        if (readOnly) {
            throw VfsDriver.readOnlyError();
        }
    }

    /**
     * Bildet einen virtuellen Pfad auf den Rechnerpfad und wehrt alles ab,
     * was den Ordner verlässt — {@code ..} ebenso wie Verknüpfungen nach
     * außen.
     */
    private Path resolve(String path) throws IOException {
        // resolve returns an absolute argument unchanged, so "/etc" and "a/../../etc" both end up
        // outside the root and are rejected; with root /data, "a/../b" normalizes to /data/b and
        // passes.
        Path target = root.resolve(path).normalize();
        if (!target.startsWith(root)) {
            throw new IOException("Pfad außerhalb des Laufwerks: " + path);
        }
        // toRealPath fails on paths that do not exist yet, so the check walks up to the nearest
        // existing ancestor. For "new/dir/f.txt" with only root present, root itself is checked.
        // A dangling link is followed to where it points, since writing through it creates its
        // target; each link is followed once, so a cycle of links falls back to the parent.
        Path existing = target;
        Set<Path> followed = new HashSet<>();
        while (existing != null && !Files.exists(existing)) {
            existing = Files.isSymbolicLink(existing) && followed.add(existing)
                    ? existing.resolveSibling(Files.readSymbolicLink(existing))
                    : existing.getParent();
        }
        // Without an existing root, as on a read-only drive whose folder is missing, only the
        // check on the path text applies. The root is also made real, because it may itself lie
        // behind a link.
        if (existing != null && Files.exists(root)) {
            Path real = existing.toRealPath();
            if (!real.startsWith(root.toRealPath())) {
                throw new IOException("Pfad führt über eine Verknüpfung aus dem Laufwerk hinaus: " + path);
            }
        }
        return target;
    }

    private static VfsEntry entry(Path path) throws IOException {
        // readAttributes follows links, so a link to a folder is listed as a folder with its
        // target's time.
        BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class);
        String name = path.getFileName().toString();
        return attributes.isDirectory()
                ? VfsEntry.directory(name, attributes.lastModifiedTime().toMillis())
                : VfsEntry.file(name, attributes.size(), attributes.lastModifiedTime().toMillis());
    }
}
