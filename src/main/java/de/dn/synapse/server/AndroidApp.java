package de.dn.synapse.server;

import de.dn.jsd.api.transport.HttpExtension;
import de.dn.jsd.api.transport.HttpRequest;
import de.dn.jsd.api.transport.HttpResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * Liefert die Android-App unter {@value #PATH} aus.
 *
 * <p>Gesucht wird sie im Server-Home unter {@code android/synapse.apk}, im Versionsordner
 * {@code $SYNAPSE_INSTALL/versions/$SYNAPSE_VERSION/android/synapse.apk} und unter
 * {@code $SYNAPSE_ANDROID_APK}. Die Datei darf beim Erzeugen gefehlt haben, dafür prüft
 * {@link #file()} bei jedem Aufruf neu.
 */
public final class AndroidApp implements HttpExtension
{
    /** Fester Pfad, unter dem die APK ausgeliefert wird. */
    public static final String PATH = "/app/synapse.apk";

    static final String TYPE = "application/vnd.android.package-archive";

    /** Obergrenze der Dateigröße. */
    static final long MAX_BYTES = 64L * 1024 * 1024;

    /**
     * Search order is fixed: server home first, then the version folder, then SYNAPSE_ANDROID_APK.
     * The first usable file wins, so the explicit variable only counts when the others are absent.
     */
    private final List<Path> candidates;

    public AndroidApp(List<Path> candidates)
    {
        this.candidates = List.copyOf(candidates);
    }

    /** Sucht im Server-Home, im Versionsordner des Start-Skripts und in der Umgebung. */
    public static AndroidApp of(Path home)
    {
        List<Path> candidates = new ArrayList<>();
        candidates.add(home.resolve("android").resolve("synapse.apk"));
        String install = System.getenv("SYNAPSE_INSTALL");
        String version = System.getenv("SYNAPSE_VERSION");
        // The version folder is added only when both variables are set and not blank.
        if (install != null && !install.isBlank() && version != null && !version.isBlank())
        {
            candidates.add(Path.of(install, "versions", version, "android", "synapse.apk"));
        }
        String explicit = System.getenv("SYNAPSE_ANDROID_APK");
        if (explicit != null && !explicit.isBlank())
        {
            candidates.add(Path.of(explicit));
        }
        return new AndroidApp(candidates);
    }

    /** Die erste vorhandene, nicht leere Datei innerhalb der Obergrenze – sonst nichts. */
    public Optional<Path> file()
    {
        // Runs on every call, so an APK copied in after startup is found without a restart.
        for (Path candidate : candidates)
        {
            try
            {
                // Empty files and files over MAX_BYTES are passed over like missing ones. An
                // IOException while checking also just moves on to the next candidate.
                if (Files.isRegularFile(candidate)
                        && Files.size(candidate) > 0 && Files.size(candidate) <= MAX_BYTES)
                {
                    return Optional.of(candidate);
                }
            }
            catch (IOException ignored)
            {
            }
        }
        return Optional.empty();
    }

    @Override
    public Optional<HttpResult> handle(HttpRequest request)
    {
        // Only GET and HEAD on exactly PATH are answered; anything else is left to other
        // extensions.
        if (!request.path().equals(PATH)
                || (!request.method().equalsIgnoreCase("GET")
                && !request.method().equalsIgnoreCase("HEAD")))
        {
            return Optional.empty();
        }
        Optional<Path> file = file();
        if(file.isEmpty())
        {
            return Optional.of(HttpResult.notFound());
        }
        try
        {
            // The whole file is read into memory, which MAX_BYTES bounds. The download name is
            // fixed, whatever the file on disk is called.
            return Optional.of(HttpResult.of(200, TYPE, Files.readAllBytes(file.get()))
                    .withHeader("content-disposition", "attachment; filename=\"JSD-Synapse.apk\"")
                    .withHeader("cache-control", "no-cache")
                    .withHeader("x-content-type-options", "nosniff"));
        }
        catch (IOException e)
        {
            // A read failure is answered like a missing file.
            return Optional.of(HttpResult.notFound());
        }
    }

    @Override
    public String head(HttpRequest request)
    {
        // The meta tag is only emitted while a usable APK exists.
        return file().isPresent() ? "<meta name=\"synapse-android-app\" content=\"" + PATH + "\">\n" : "";
    }
}
