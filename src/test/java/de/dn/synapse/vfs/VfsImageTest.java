/*
 * Mounts disk images holding FAT through the image driver. It checks that a folder and a written
 * and renamed file survive an unmount and a fresh Vfs, and that a recursive delete sticks. The raw
 * image is formatted with fat32-lib, and the qcow2 and vpc cases convert it with qemu-img,
 * skipping when that tool is absent. Afterwards qemu-img check confirms the container is still
 * sound. A second test shows that an image whose first bytes mark another file system is refused
 * with a message naming it.
 */
package de.dn.synapse.vfs;

import de.dn.synapse.kernel.Registry;
import de.waldheinz.fs.fat.SuperFloppyFormatter;
import de.waldheinz.fs.util.FileDisk;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/** Disk-Images mit FAT als Laufwerk: RAW aus fat32-lib, QCOW2 und VHD daraus mit qemu-img (Debian qemu-utils). */
class VfsImageTest {

    @TempDir
    Path home;

    @ParameterizedTest
    @ValueSource(strings = {"raw", "qcow2", "vpc"})
    void fatImageMountsReadsWritesAndKeepsItsData(String format) throws Exception {
        Path raw = home.resolve("disk.img");
        // A blank disk file of 16 MiB (16777216 bytes). SuperFloppyFormatter puts FAT on the whole
        // disk without a partition table. Both the file system and the disk are closed before the
        // image is converted or mounted.
        FileDisk disk = FileDisk.create(raw.toFile(), 16L * 1024 * 1024);
        SuperFloppyFormatter.get(disk).format().close();
        disk.close();
        Path image = raw;
        if (!format.equals("raw")) {
            Assumptions.assumeTrue(Files.isExecutable(Path.of("/usr/bin/qemu-img")), "qemu-img fehlt (Debian qemu-utils)");
            image = home.resolve("disk." + format);
            // Error output is merged into standard output, so a failed conversion's message
            // becomes the assertion text below.
            Process convert = new ProcessBuilder("qemu-img", "convert", "-O", format, raw.toString(), image.toString())
                    .redirectErrorStream(true).start();
            // waitFor returns false if the process is still running after 60 seconds, which fails
            // the test instead of hanging it.
            assertTrue(convert.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, convert.exitValue(), new String(convert.getInputStream().readAllBytes()));
        }
        Registry registry = new Registry(home.resolve("registry.json"));
        Vfs vfs = VfsTest.system(registry, home);
        vfs.mkdirs("/srv/bild");
        // format auto lets the driver detect the container; the second mount below passes no
        // format option at all and must still read it.
        vfs.mount("bild", "image", Map.of("file", image.toString(), "format", "auto"), "/srv/bild");
        vfs.mkdir("/srv/bild/Ordner");
        vfs.writeText("/srv/bild/Ordner/hallo.txt", "Hallo FAT");
        vfs.move("/srv/bild/Ordner/hallo.txt", "/srv/bild/Ordner/gruss.txt");
        assertEquals(List.of("gruss.txt"), vfs.list("/srv/bild/Ordner").stream().map(VfsEntry::name).toList());
        // The data must reach the image file by unmount and close, because the second Vfs, sharing
        // only the registry, reads it back from there.
        vfs.unmount("bild");
        vfs.close();

        vfs = VfsTest.system(registry, home);
        vfs.mount("bild", "image", Map.of("file", image.toString()), "/srv/bild");
        assertEquals("Hallo FAT", vfs.readText("/srv/bild/Ordner/gruss.txt", 100));
        // Deleting the non-empty folder also removes gruss.txt inside it.
        vfs.delete("/srv/bild/Ordner");
        assertTrue(vfs.stat("/srv/bild/Ordner").isEmpty());
        vfs.close();
        if (!format.equals("raw")) {
            Process check = new ProcessBuilder("qemu-img", "check", image.toString()).redirectErrorStream(true).start();
            assertTrue(check.waitFor(60, TimeUnit.SECONDS));
            String said = new String(check.getInputStream().readAllBytes());
            // Exit code 0 is required, unless qemu-img answers that checking is not supported for
            // this format.
            assertTrue(check.exitValue() == 0 || said.contains("not support"), said);
        }
    }

    @org.junit.jupiter.api.Test
    void anImageWithAnotherFileSystemIsRefusedByName() throws IOException {
        Path image = home.resolve("xfs.img");
        byte[] bytes = new byte[1024 * 1024];
        // Only the first four bytes carry the signature string XFSB; the rest of the 1 MiB stays
        // zero.
        System.arraycopy("XFSB".getBytes(), 0, bytes, 0, 4);
        Files.write(image, bytes);
        Vfs vfs = VfsTest.system(new Registry(home.resolve("registry.json")), home);
        vfs.mkdirs("/srv/xfs");
        // Mounting itself succeeds; the refusal only comes on first access, from list.
        vfs.mount("xfs", "image", Map.of("file", image.toString()), "/srv/xfs");
        IOException refused = assertThrows(IOException.class, () -> vfs.list("/srv/xfs"));
        assertTrue(refused.getMessage().contains("Dateisystem XFS"), refused.getMessage());
        vfs.close();
    }
}
