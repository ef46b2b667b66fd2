package de.dn.synapse.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dn.synapse.kernel.ProcessState;
import de.dn.synapse.kernel.RestartPolicy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ModuleClassLoaderTest {

    @Test
    void folderClassesComeFirstTheRestFromTheParent(@TempDir Path dir) throws Exception {
        // A class under the same name as a built-in one, as an IDE build of a system project has.
        Path source = dir.resolve("src/de/dn/synapse/kernel/RestartPolicy.java");
        Files.createDirectories(source.getParent());
        Files.writeString(source, "package de.dn.synapse.kernel; public class RestartPolicy {"
                + " public static String origin() { return \"ordner\"; } }");
        Path classes = dir.resolve("classes");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null,
                "-d", classes.toString(), source.toString()));
        Files.writeString(classes.resolve("de/dn/synapse/kernel/notes.txt"), "eigene");

        ClassLoader parent = getClass().getClassLoader();
        ModuleClassLoader loader = new ModuleClassLoader("synapse-core", classes, parent, "de.dn.synapse.");
        Class<?> own = loader.loadClass(RestartPolicy.class.getName());
        assertNotSame(RestartPolicy.class, own);
        assertSame(loader, own.getClassLoader());
        assertEquals("ordner", own.getMethod("origin").invoke(null));
        assertEquals(classes.toAbsolutePath(), Paths.get(own.getProtectionDomain().getCodeSource().getLocation().toURI()));
        // What the folder does not have is shared with the parent.
        assertSame(ProcessState.class, loader.loadClass(ProcessState.class.getName()));
        assertEquals(classes.resolve("de/dn/synapse/kernel/notes.txt").toUri().toURL(), loader.getResource("de/dn/synapse/kernel/notes.txt"));

        // The module form (no prefix) defines the folder's classes too.
        Class<?> module = new ModuleClassLoader("synapse-x", classes, parent).loadClass(RestartPolicy.class.getName());
        assertEquals("ordner", module.getMethod("origin").invoke(null));
    }
}
