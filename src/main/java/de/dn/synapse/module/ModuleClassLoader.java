/*
 * Class loader that defines classes from one folder of compiled classes before it asks its parent.
 * loadClass hands names in scope (all names, or those under the prefix) to define. define reads
 * the class file from the folder or, with a prefix, borrows the parent's copy, then defines the
 * package and the class with a matching protection domain. Other names go parent-first, with
 * findClass as the fallback. getResource and getResources apply the same folder-first rule to
 * resources.
 */
package de.dn.synapse.module;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lädt Klassen aus einem Ordner übersetzter Klassen ({@code a/b/C.class}) zuerst selbst und erst
 * dann über den Eltern-Lader: Ein Modul oder Kern, der unter denselben Namen wie die
 * mitgelieferte Fassung übersetzt ist, bekommt so seine eigenen Klassen. Was im Ordner fehlt –
 * gemeinsame Typen wie {@code Kernel} und die Bibliotheken – kommt vom Eltern-Lader.
 *
 * <p>Mit einem Präfix ({@code "de.dn.synapse."}) lädt er jede Klasse darunter selbst – aus dem
 * Ordner oder, wo der sie nicht hat, aus den Bytes des Eltern-Laders –, so dass ein eigener Kern
 * nie mit den mitgelieferten Klassen vermischt wird. Alles andere (Bibliotheken) kommt vom
 * Eltern-Lader; Ressourcen unter dem Präfix zuerst aus dem Ordner.</p>
 */
public class ModuleClassLoader extends ClassLoader {

    static {
        // Makes getClassLoadingLock in loadClass return a lock per class name rather than the
        // loader itself, so different classes can load in parallel.
        registerAsParallelCapable();
    }

    private final Path classes;
    private final String ownPrefix;
    private final ProtectionDomain domain;
    /**
     * One ProtectionDomain per parent code location, filled by domain(url, resource); a concurrent
     * map because loading runs in parallel.
     */
    private final Map<String, ProtectionDomain> inheritedDomains = new ConcurrentHashMap<>();

    public ModuleClassLoader(String name, Path classes, ClassLoader parent) {
        this(name, classes, parent, null);
    }

    /** @param ownPrefix Paketpräfix, für das der Ordner Vorrang hat; {@code null} für alle Klassen */
    public ModuleClassLoader(String name, Path classes, ClassLoader parent, String ownPrefix) {
        super(name, parent);
        // Absolute and normalised, so the startsWith check in file() compares paths of the same
        // form.
        this.classes = classes.toAbsolutePath().normalize();
        this.ownPrefix = ownPrefix;
        try {
            // The folder is the code source, so getCodeSource().getLocation() points at it.
            this.domain = new ProtectionDomain(
                    new CodeSource(this.classes.toUri().toURL(), (Certificate[]) null), null, this, null);
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(classes.toString(), e);
        }
    }

    private boolean own(String resource) {
        // Resource names use '/', so the dotted prefix is converted before the test; a null prefix
        // puts every name in scope.
        return ownPrefix == null || resource.startsWith(ownPrefix.replace('.', '/'));
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> type = findLoadedClass(name);
            // java.* names are never defined here, because defineClass refuses them for a custom
            // loader.
            if (type == null && !name.startsWith("java.") && own(name.replace('.', '/'))) type = define(name);
            // Parent first for the rest; a class only the folder has still comes from findClass.
            if (type == null) type = super.loadClass(name, false);
            if (resolve) resolveClass(type);
            return type;
        }
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        // Reached from super.loadClass after the parent failed. With a prefix, a class outside it
        // that only the folder has is defined here.
        Class<?> type = define(name);
        if (type == null) throw new ClassNotFoundException(name);
        return type;
    }

    /**
     * Defines the class from its file in the folder. With a prefix, a class under it that only
     * the parent has is defined here too, from the parent's bytes: the whole core then runs on
     * this loader's classes and never mixes with the built-in ones. Null if there is no file.
     */
    private Class<?> define(String name) {
        String resource = name.replace('.', '/') + ".class";
        Path file = file(resource);
        // The parent's bytes are borrowed only when a prefix is set and the name falls under it;
        // without a prefix, a class missing from the folder is left to the parent.
        URL inherited = file == null && ownPrefix != null && own(resource) && getParent() != null
                ? getParent().getResource(resource) : null;
        if (file == null && inherited == null) return null;
        byte[] bytes;
        try (InputStream in = file != null ? Files.newInputStream(file) : inherited.openStream()) {
            bytes = in.readAllBytes();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        int dot = name.lastIndexOf('.');
        // The package must exist before its first class. Two threads can both see it missing, so
        // the loser's IllegalArgumentException is swallowed.
        if (dot > 0 && getDefinedPackage(name.substring(0, dot)) == null) {
            try {
                definePackage(name.substring(0, dot), null, null, null, null, null, null, null);
            } catch (IllegalArgumentException definedMeanwhile) {
                // another thread defined it first
            }
        }
        // Classes from the folder share the folder's domain; borrowed ones get a domain for their
        // own jar or classes folder.
        return defineClass(name, bytes, 0, bytes.length, file != null ? domain : domain(inherited, resource));
    }

    /** The code source of a class taken from the parent: its jar or classes folder. */
    private ProtectionDomain domain(URL url, String resource) {
        String text = url.toString();
        // For example, "jar:file:/lib/core.jar!/de/A.class" becomes "file:/lib/core.jar", and
        // "file:/classes/de/A.class" minus "de/A.class" becomes "file:/classes/"; any other URL is
        // kept whole.
        String location = text.startsWith("jar:") && text.contains("!/")
                ? text.substring(4, text.indexOf("!/"))
                : text.endsWith(resource) ? text.substring(0, text.length() - resource.length()) : text;
        // Every class from the same location shares one cached domain.
        return inheritedDomains.computeIfAbsent(location, where -> {
            try {
                return new ProtectionDomain(new CodeSource(new URL(where), (Certificate[]) null), null, this, null);
            } catch (MalformedURLException e) {
                // A location that is not a URL falls back to the folder's domain, and that result
                // is cached as well.
                return domain;
            }
        });
    }

    /** The regular file for a resource name inside the folder, or null. */
    private Path file(String resource) {
        Path file = classes.resolve(resource).normalize();
        // A name with ".." that leads outside the folder after normalising, or one that names a
        // directory, yields null.
        return file.startsWith(classes) && Files.isRegularFile(file) ? file : null;
    }

    @Override
    public URL getResource(String name) {
        URL url = own(name) ? findResource(name) : null;
        // In-scope names try the folder first; a miss there, or an out-of-scope name, goes the
        // normal parent-first way.
        return url != null ? url : super.getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        // Out-of-scope names keep the standard order.
        if (!own(name)) return super.getResources(name);
        // The folder can add at most one URL, and it goes first.
        List<URL> urls = new ArrayList<>();
        URL mine = findResource(name);
        if (mine != null) urls.add(mine);
        // The parent's copies follow; super would list them first.
        if (getParent() != null) urls.addAll(Collections.list(getParent().getResources(name)));
        return Collections.enumeration(urls);
    }

    @Override
    protected URL findResource(String name) {
        Path file = file(name);
        try {
            // A path that cannot become a URL counts as not found.
            return file == null ? null : file.toUri().toURL();
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @Override
    protected Enumeration<URL> findResources(String name) {
        URL url = findResource(name);
        // The folder holds at most one file per name, so this yields zero or one URL.
        return Collections.enumeration(url == null ? List.of() : List.of(url));
    }
}
