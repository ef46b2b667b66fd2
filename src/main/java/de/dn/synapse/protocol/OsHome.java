/*
 * Finds the per-machine folder and manages a small JSON file in it that carries the control
 * channel's port and token. The server writes it with publish and removes it with withdraw, and
 * the viewer reads it with endpoint. All three resolve the folder again through directory(), so
 * the environment variable is read on every call. publish writes a temporary sibling first and
 * then moves it over the target, so a reader never sees a half-written file. readableByAll widens
 * read access on a given file, through POSIX bits or, failing that, an ACL entry.
 */
package de.dn.synapse.protocol;

import de.dn.jsd.api.json.Json;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.AclEntry;
import java.nio.file.attribute.AclEntryPermission;
import java.nio.file.attribute.AclEntryType;
import java.nio.file.attribute.AclFileAttributeView;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Der Synapse-Ordner des Rechners, den Server und Viewer gemeinsam kennen.
 *
 * <p>Die Umgebungsvariable {@code SYNAPSE_HOME} waehlt ihn; ohne sie ist es {@code .synapse} im
 * Benutzerordner. Dort veroeffentlicht der Server den Steuerkanal fuer den Viewer
 * ({@value #ENDPOINT_FILE}: Port und Token).
 */
public final class OsHome {

	/** Die Umgebungsvariable, die den Ordner waehlt. */
	public static final String VARIABLE = "SYNAPSE_HOME";

	/** Die Datei mit dem Steuerkanal, nur fuer den Besitzer lesbar. */
	public static final String ENDPOINT_FILE = "control.json";

	/**
	 * Only static members; no instances.
	 */
	private OsHome() {
	}

	/** Wo der Viewer den Server erreicht: Port des Steuerkanals auf 127.0.0.1 und sein Token. */
	public record Endpoint(int port, String token) {
	}

	/**
	 * A non-blank SYNAPSE_HOME wins after trimming, and an unset or blank one falls back to
	 * user.home plus ".synapse". A relative value such as "a/../b" becomes an absolute, normalized
	 * path under the working directory.
	 */
	public static Path directory() {
		String configured = System.getenv(VARIABLE);
		Path home = configured != null && !configured.isBlank() ? Path.of(configured.trim())
				: Path.of(System.getProperty("user.home"), ".synapse");
		return home.toAbsolutePath().normalize();
	}

	/** Schreibt den Steuerkanal, damit der Viewer ihn findet. Fehler werden nur gemeldet. */
	public static void publish(Endpoint endpoint) {
		// The insertion order keeps "port" before "token" in the written JSON.
		Map<String, Object> content = new LinkedHashMap<>();
		content.put("port", endpoint.port());
		content.put("token", endpoint.token());
		Path home = directory();
		Path target = home.resolve(ENDPOINT_FILE);
		// The temporary file sits in the same directory, so the move below stays on one file
		// system and can be a rename.
		Path tmp = home.resolve(ENDPOINT_FILE + ".tmp");
		try {
			Files.createDirectories(home);
			// A leftover temporary file must go first, because createFile fails when the file
			// already exists.
			Files.deleteIfExists(tmp);
			// Das Token ist ein Geheimnis: die Datei entsteht gleich nur fuer den Besitzer lesbar.
			if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
				// Without POSIX support no file is created here, and writeString then creates it
				// with the platform's default permissions.
				Files.createFile(tmp, PosixFilePermissions.asFileAttribute(
						EnumSet.of(PosixFilePermission.OWNER_READ, PosixFilePermission.OWNER_WRITE)));
			}
			Files.writeString(tmp, Json.write(content), StandardCharsets.UTF_8);
			try {
				// The atomic move replaces the target in one step; where it is not supported, a
				// plain replacing move is used instead.
				Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (AtomicMoveNotSupportedException e) {
				Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException e) {
			// Failures are only printed, and the caller carries on; the viewer then finds no file
			// or an older one.
			System.err.println("Steuerkanal nicht veroeffentlicht (" + target + "): " + e);
		}
	}

	/** Nimmt den Steuerkanal zurueck; der Viewer findet dann keinen Server mehr. */
	public static void withdraw() {
		try {
			// A missing file is not an error, and any other I/O failure is ignored.
			Files.deleteIfExists(directory().resolve(ENDPOINT_FILE));
		} catch (IOException ignored) {
			// Dann bleibt ein veralteter Eintrag; der Viewer scheitert am Verbinden.
		}
	}

	/** Der veroeffentlichte Steuerkanal, leer, wenn kein Server laeuft oder die Datei unlesbar ist. */
	public static Optional<Endpoint> endpoint() {
		try {
			// A missing file raises an IOException, and text the parser rejects raises a
			// RuntimeException; both end in an empty result.
			Map<String, Object> content = Json.parseObject(
					Files.readString(directory().resolve(ENDPOINT_FILE), StandardCharsets.UTF_8));
			// port may be any JSON number and is truncated by intValue, so 8080.0 gives 8080. If
			// token is not a string, the result is empty.
			if (content.get("port") instanceof Number port && content.get("token") instanceof String token) {
				return Optional.of(new Endpoint(port.intValue(), token));
			}
		} catch (IOException | RuntimeException unreadable) {
			// kein Server
		}
		return Optional.empty();
	}

	/**
	 * Macht eine Datei fuer alle Benutzer des Rechners lesbar, damit die Benutzersitzung liest, was
	 * der Dienst schreibt. Ohne passende Rechteverwaltung geschieht nichts.
	 */
	public static void readableByAll(Path path) throws IOException {
		// POSIX is preferred: group-read and others-read are added to the current set, and every
		// other bit stays as it was.
		PosixFileAttributeView posix = Files.getFileAttributeView(path, PosixFileAttributeView.class);
		if (posix != null) {
			Set<PosixFilePermission> permissions = posix.readAttributes().permissions();
			permissions.add(PosixFilePermission.GROUP_READ);
			permissions.add(PosixFilePermission.OTHERS_READ);
			posix.setPermissions(permissions);
			return;
		}
		// Without POSIX, an ACL view is tried; with neither view the file is left unchanged.
		AclFileAttributeView acl = Files.getFileAttributeView(path, AclFileAttributeView.class);
		if (acl == null) {
			return;
		}
		// The current entries are copied so that one entry can be appended after them.
		List<AclEntry> entries = new ArrayList<>(acl.getAcl());
		// The group is looked up by the name "Everyone". If the lookup fails, its IOException
		// propagates to the caller, and the ACL stays untouched.
		entries.add(AclEntry.newBuilder()
				.setType(AclEntryType.ALLOW)
				.setPrincipal(path.getFileSystem().getUserPrincipalLookupService().lookupPrincipalByGroupName("Everyone"))
				.setPermissions(AclEntryPermission.READ_DATA, AclEntryPermission.READ_ATTRIBUTES,
						AclEntryPermission.READ_NAMED_ATTRS, AclEntryPermission.READ_ACL,
						AclEntryPermission.SYNCHRONIZE)
				.build());
		acl.setAcl(entries);
	}
}
