package de.dn.synapse.server.apps;

import de.dn.jsd.shell.Window;

/**
 * Eine Anwendung des Desktops.
 *
 * <p>Eine Anwendung baut bei Bedarf ihr Fenster; die nötigen Dienste
 * liefert ihr {@link AppContext}.
 */
public interface OsApp {

  /** Kennung der Anwendung. */
  String id();

  /** Titel der Anwendung und ihrer Fenster. */
  String title();

  /** Symbol der Anwendung. */
  String icon();

  /** Nur ein Exemplar zulassen? Vorgabe: ja. */
  default boolean singleInstance() { return true; }

  /** Baut ein Fenster dieser Anwendung. */
  Window open(AppContext context);

  /** Exemplar mit Startargument; die Vorgabe liefert dieses Exemplar selbst. */
  default OsApp withArgument(String argument) { return this; }
}
