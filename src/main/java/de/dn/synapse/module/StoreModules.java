package de.dn.synapse.module;

import de.dn.synapse.kernel.Kernel;
import de.dn.synapse.update.TufSource;
import de.dn.synapse.update.Updater;
import de.dn.synapse.update.tuf.Tuf;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** Modulfassungen aus dem signierten Store: Katalog lesen, Fassung laden.
 *  Quelle ist die {@link TufSource} des {@link Updater}. */
final class StoreModules {

    private final Kernel kernel;
    /**
     * The list is volatile and is swapped as a whole, so readers on other threads always see a
     * complete catalog.
     */
    private volatile List<ModulePackages.Offer> last = List.of();                   // zuletzt gelesener Katalog

    StoreModules(final Kernel kernel) { this.kernel = kernel; }

    /** Die TUF-Quelle des Updaters, falls eingestellt. */
    private Optional<TufSource> source() {
        // Only a TufSource delivers modules; any other updater source counts as no store.
        return kernel.extension(Updater.class).map(Updater::source)
                .filter(TufSource.class::isInstance)
                .map(TufSource.class::cast);
    }

    /** Der signierte Modulkatalog; bei Fehlern der zuletzt gelesene. */
    List<ModulePackages.Offer> offers() {
        final Optional<TufSource> src = source();
        if (src.isEmpty()) return List.of();                                       // kein signierter Store
        try {
            final List<ModulePackages.Offer> out = new ArrayList<>();
            for (final Tuf.Target t : src.get().modules()) {
                int api;
                // A value that cannot be parsed counts as level 1.
                try { api = Integer.parseInt(t.custom("api")); }
                catch (final NumberFormatException e) { api = 1; }                 // ohne Angabe Stufe 1
                // Targets that are too new or have unusable ids are dropped without an error.
                if (api > ModulePackages.API || !ModulePackages.validId(t.custom("id"))) continue;   // zu neu oder ungültige Id
                // The catalog supplies no entry class, so entry stays empty.
                final ModulePackages.Manifest m = new ModulePackages.Manifest(
                        t.custom("id"),
                        t.custom("title").isEmpty() ? t.custom("id") : t.custom("title"),
                        t.custom("version"), "", api, t.custom("description"));
                out.add(ModulePackages.Offer.inStore(m, t.name()));
            }
            last = List.copyOf(out);
            return last;
        } catch (final IOException | RuntimeException e) {
            // On a failure the previous catalog is kept, so a failed read does not empty the list.
            return last;
        }
    }

    /** Der zuletzt gelesene Katalog, ohne neu zu laden. */
    List<ModulePackages.Offer> last() { return last; }

    /** Eine Fassung aus dem Store in {@code dir} laden. */
    Path download(final ModulePackages.Offer offer, final Path dir) throws IOException {
        final TufSource src = source()
                .orElseThrow(() -> new IOException("Kein signierter Store eingestellt (Updates)."));
        // Download progress is ignored.
        return src.fetchTarget(offer.store(), dir, b -> { });
    }
}
