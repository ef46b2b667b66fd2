/*
 * Compiles its own OsServer class into system/core/1 under the temporary home and names that
 * folder in the registry under system/core/classes. It then runs Probe twice in a child JVM and
 * reads what each run printed. Run normally, CoreBoot.delegate hands the start over to the
 * compiled class, which prints its class loader's name and whether CoreBoot.active sees a core,
 * and delegate=true follows. Run with SYNAPSE_SAFE=1, the compiled class never speaks and
 * delegate=false is printed. boot collects the child's output through a temporary file.
 */
package de.dn.synapse.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.dn.synapse.kernel.Registry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Ein eigener Kern aus system/core/classes übernimmt den Start; SYNAPSE_SAFE=1 lässt den mitgelieferten. */
class CoreBootTest {

    @Test
    void customCoreTakesOverUnlessSafe(@TempDir Path home) throws Exception {
        Path source = home.resolve("src/de/dn/synapse/server/OsServer.java");
        Files.createDirectories(source.getParent());
        // The printed line names the class loader that loaded this class and whether
        // CoreBoot.active returns a value inside it.
        Files.writeString(source, "package de.dn.synapse.server; public class OsServer { public static void main(String[] a) {"
                + " System.out.println(\"eigener Kern \" + OsServer.class.getClassLoader().getName()"
                + " + \" \" + (CoreBoot.active() != null)); } }");
        Path core = home.resolve("system/core/1");
        // The stand-in core needs the built-in CoreBoot to compile against.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", core.toString(),
                "-cp", System.getProperty("java.class.path"), source.toString()));
        new Registry(home.resolve("registry.json")).put("system/core/classes", core.toString());

        String custom = boot(home, Map.of());
        // "synapse-core" as loader name shows the class came from the core folder, not from the
        // test class path.
        assertTrue(custom.contains("eigener Kern synapse-core true") && custom.contains("delegate=true"), custom);
        String safe = boot(home, Map.of("SYNAPSE_SAFE", "1"));
        assertTrue(!safe.contains("eigener Kern") && safe.contains("delegate=false"), safe);
    }

    /** Startet {@link Probe} in einer eigenen JVM mit diesem Home; a built-in server it might start gets a
     * port of this test's range and is ended after the wait. */
    private static String boot(Path home, Map<String, String> env) throws Exception {
        Path output = Files.createTempFile(home, "boot", ".txt");
        // The same java binary and class path as this JVM; --port 22017 gives any server that
        // starts a port in this test's range.
        ProcessBuilder builder = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Probe.class.getName(), "--port", "22017")
                .redirectErrorStream(true).redirectOutput(output.toFile());
        builder.environment().put("SYNAPSE_HOME", home.toString());
        // An inherited SYNAPSE_SAFE is removed so that only the env map decides the mode.
        builder.environment().remove("SYNAPSE_SAFE");
        builder.environment().putAll(env);
        Process process = builder.start();
        // After 30 seconds a running child is killed and waited for; whatever it wrote so far is
        // still returned.
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        return Files.readString(output);
    }

    /** Was {@code OsServer.main} als Erstes tut, ohne den Server danach. */
    static final class Probe {
        public static void main(String[] args) {
            // Prints delegate's result so the parent can tell which path the start took.
            System.out.println("delegate=" + CoreBoot.delegate(args));
        }
    }
}
