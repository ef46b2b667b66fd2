/*
 * Compiles a class at run time into a temp folder under the name of an existing core class, then
 * checks how ModuleClassLoader resolves names in its two forms. With a package prefix, the loader
 * defines the folder's classes from the folder and the other prefixed classes itself from the
 * parent's bytes, and takes all other classes from the parent. Without a prefix it defines only
 * the folder's classes.
 */
package de.dn.synapse.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import de.dn.jsd.api.json.Json;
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
        // A plain resource beside the compiled class, used to check that getResource also prefers
        // the folder.
        Files.writeString(classes.resolve("de/dn/synapse/kernel/notes.txt"), "eigene");

        ClassLoader parent = getClass().getClassLoader();
        ModuleClassLoader loader = new ModuleClassLoader("synapse-core", classes, parent, "de.dn.synapse.");
        // A distinct Class with the built-in name, defined by this loader. Its origin answer and
        // code source both come from the folder.
        Class<?> own = loader.loadClass(RestartPolicy.class.getName());
        assertNotSame(RestartPolicy.class, own);
        assertSame(loader, own.getClassLoader());
        assertEquals("ordner", own.getMethod("origin").invoke(null));
        assertEquals(classes.toAbsolutePath(), Paths.get(own.getProtectionDomain().getCodeSource().getLocation().toURI()));
        // The rest of the core is this loader's too, taken from the built-in bytes; libraries are shared.
        Class<?> state = loader.loadClass(ProcessState.class.getName());
        assertSame(loader, state.getClassLoader());
        assertEquals(ProcessState.class.getProtectionDomain().getCodeSource().getLocation(),
                state.getProtectionDomain().getCodeSource().getLocation());
        assertSame(Json.class, loader.loadClass(Json.class.getName()));
        assertEquals(classes.resolve("de/dn/synapse/kernel/notes.txt").toUri().toURL(), loader.getResource("de/dn/synapse/kernel/notes.txt"));

        // The module form (no prefix) defines only the folder's classes and shares the others.
        ModuleClassLoader module = new ModuleClassLoader("synapse-x", classes, parent);
        assertEquals("ordner", module.loadClass(RestartPolicy.class.getName()).getMethod("origin").invoke(null));
        assertSame(ProcessState.class, module.loadClass(ProcessState.class.getName()));
    }
}
