package de.dn.synapse.server;

import de.dn.synapse.kernel.Registry;
import de.dn.synapse.module.ModuleClassLoader;
import de.dn.synapse.protocol.OsHome;

import java.lang.reflect.InvocationTargetException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Durchreichen an einen eigenen Synapse-Kern.
 *
 * <p>Steht in der Registry unter {@code system/core/classes} ein Ordner, wird der Kern von dort
 * mit einem {@link ModuleClassLoader} geladen, der die Klassen unter {@code de.dn.synapse.}
 * selbst lädt. Die Systemeigenschaft {@value #PROPERTY} hält den aktiven Kern fest.
 *
 * <p>Fehlt der Ordner oder startet der Kern nicht, startet der mitgelieferte Kern.
 * Mit {@code SYNAPSE_SAFE=1} wird immer der mitgelieferte gestartet.
 */
final class CoreBoot
{
    /** Systemeigenschaft mit dem Ordner des aktiven eigenen Kerns. */
    static final String PROPERTY = "synapse.core";

    private CoreBoot() {}

    /**
     * Startet den eigenen Kern, wenn einer eingetragen ist.
     *
     * @return {@code true}, wenn der geladene Kern gestartet wurde
     */
    static boolean delegate(String[] args)
    {
        // The property is set before the loaded core's main runs. When that core calls delegate
        // again, this check stops it from loading itself a second time. SYNAPSE_SAFE counts only
        // when it is exactly "1".
        if (System.getProperty(PROPERTY) != null || "1".equals(System.getenv("SYNAPSE_SAFE")))
        {
            return false;
        }

        Path home = OsHome.directory();
        Path registryFile = home.resolve("registry.json");
        if (!Files.isRegularFile(registryFile))
        {
            return false;
        }
        String folder;
        try
        {
            // A registry that cannot be read or parsed falls back to the built-in core.
            folder = new Registry(registryFile).getString("system/core/classes", "");
        }
        catch (RuntimeException e)
        {
            return false;
        }
        if (folder.isBlank() || !Files.isDirectory(Path.of(folder)))
        {
            return false;
        }

        Path classes = Path.of(folder);
        System.out.println("  Eigener Kern aus " + classes);

        ModuleClassLoader loader = new ModuleClassLoader("synapse-core", classes,
                CoreBoot.class.getClassLoader(), "de.dn.synapse.");
        System.setProperty(PROPERTY, classes.toString());

        // Code in the loaded core that resolves classes through the context loader then sees its
        // own classes.
        Thread.currentThread().setContextClassLoader(loader);
        try
        {
            Class<?> runnerClass = loader.loadClass(OsServer.class.getName());
            runnerClass.getMethod("main", String[].class).invoke(null, (Object) args);
            // True only once main has returned normally.
            return true;
        }
        catch (ReflectiveOperationException | LinkageError e)
        {
            // Unwraps InvocationTargetException, so the message names the exception the core
            // itself threw.
            Throwable cause = e instanceof InvocationTargetException && e.getCause() != null
                    ? e.getCause() : e;
            System.err.println("  Der eigene Kern startet nicht (" + cause
                    + ") – der mitgelieferte startet.");
            cause.printStackTrace();
            // Zurück auf den mitgelieferten Kern.
            System.clearProperty(PROPERTY);
            Thread.currentThread().setContextClassLoader(CoreBoot.class.getClassLoader());
            return false;
        }
    }

    /** Der Ordner des aktiven eigenen Kerns, falls einer übernommen hat. */
    static String active()
    {
        return System.getProperty(PROPERTY);
    }
}
