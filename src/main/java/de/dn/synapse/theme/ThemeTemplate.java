/*
 * Builds the text files for the user's theme folder: an editable copy of an existing theme, a
 * starter example and a readme. copyOf makes two passes. The first goes over the source theme's
 * text and sorts its lines into a CSS part and everything else outside [theme]. The second goes
 * over the base theme's text and writes its remaining settings as commented-out defaults. The
 * output is, in order: a new [theme] header, the copied settings, the commented defaults and then
 * the CSS, so the CSS always ends the file. Header names are stripped, lowercased and mapped
 * through ThemeFile.SECTIONS, and any name missing from that map counts as the empty section "".
 */
package de.dn.synapse.theme;

import java.util.Locale;

/** Die Vorlagen für den Ordner mit den Designs. */
final class ThemeTemplate {

  /** Design, dessen Einstellungen eine Kopie als auskommentierte Vorgaben zeigt. */
  static final String BASE = "basis";

  /**
   * Holds only static methods, so it is never instantiated.
   */
  private ThemeTemplate() {}

  /**
   * Ein bearbeitbares Duplikat: der Beginn zeigt das neue Design, der Rest die gültigen
   * Einstellungen des Basis-Designs als Vorgaben. Die Vorgaben sind auskommentiert und werden erst
   * durch Entfernen der Raute wirksam.
   */
  static String copyOf(Theme theme, String newId, String text, String builtinBase) {
    var out = new StringBuilder();
    out.append("# ")
        .append(newId)
        .append(".theme – eigene Fassung von „")
        .append(theme.name())
        .append("“\n");
    out.append("# Speichern genügt: Synapse lädt das Design nach wenigen Sekunden neu.\n");
    out.append("# Alle Möglichkeiten: LIESMICH.md in diesem Ordner.\n\n");
    out.append("[theme]\n");
    // The suffix " (eigen)" keeps the copy's display name apart from the theme it was copied from.
    out.append("name = ").append(theme.name()).append(" (eigen)\n");
    // The copy extends the source theme's id, so any setting it does not override is still
    // inherited from that theme.
    out.append("extends = ").append(theme.id()).append('\n');
    out.append("scheme = ").append(theme.scheme()).append("\n\n");

    // die Einstellungen des Eltern-Designs übernehmen, nur [theme] ersetzt der Beginn oben
    String section = "";
    var own = new StringBuilder();
    var css = new StringBuilder();
    // The limit -1 keeps trailing empty lines. They are later removed by strip() or isBlank()
    // checks.
    for (var line : text.split("\\R", -1)) {
      var trimmed = line.strip();
      // The section is updated before the line is routed, so a header line goes into the bucket of
      // its own section. A "[css]" line therefore lands in css, and a "[theme]" line is dropped.
      if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
        section =
            ThemeFile.SECTIONS.getOrDefault(
                trimmed.substring(1, trimmed.length() - 1).strip().toLowerCase(Locale.ROOT), "");
      }
      // Lines before the first header, and lines under unknown headers, have section "" and fall
      // through to own together with their header lines.
      if (section.equals("css")) {
        css.append(line).append('\n');
      } else if (!section.equals("theme")) {
        own.append(line).append('\n');
      }
    }
    // A source with only [theme] and [css] leaves own blank, and then the whole "Einstellungen"
    // block is omitted.
    if (!own.toString().isBlank()) {
      out.append("# ---- Einstellungen von „")
          .append(theme.name())
          .append("“\n");
      out.append(own.toString().strip()).append("\n\n");
    }

    // der Rest als Vorgabe, damit alle weiteren Möglichkeiten sichtbar sind
    out.append(
        "# ---- Weitere Einstellungen (Vorgaben des Basis-Themes). „# “ entfernen, um sie zu ändern.\n");
    // Resets the section so lines before the base text's first header count as "" and are written
    // out commented.
    section = "";
    for (var line : builtinBase.split("\\R", -1)) {
      var trimmed = line.strip();
      if (trimmed.startsWith("[") && trimmed.endsWith("]")) {
        section =
            ThemeFile.SECTIONS.getOrDefault(
                trimmed.substring(1, trimmed.length() - 1).strip().toLowerCase(Locale.ROOT), "");
        // Headers of theme, symbols, aliases and css are left out. Every other header, including
        // unknown ones mapped to "", is written commented with a blank line before it.
        if (switch (section) {
          case "theme", "symbols", "aliases", "css" -> false;
          default -> true;
        }) {
          out.append("\n# ").append(trimmed).append('\n');
        }
        // Skips the header so it is not also written as a setting line.
        continue;
      }
      // Drops content of the four left-out sections, blank lines and existing comments, so no line
      // ends up as "# #".
      if (switch (section) {
            case "theme", "symbols", "aliases", "css" -> true;
            default -> false;
          }
          || trimmed.isEmpty()
          || trimmed.startsWith("#")) {
        continue;
      }
      // Each remaining setting is trimmed and prefixed with "# ", for example "radius-m = 12px"
      // becomes "# radius-m = 12px". Deleting the "# " makes it active.
      out.append("# ").append(trimmed).append('\n');
    }
    // [css] comes as the last section, since everything below it is read as CSS.
    out.append("\n# Eigenes CSS – alles unterhalb von [css] (muss der letzte Abschnitt sein):\n");
    // css is blank when the source had no [css] section, so only a commented "# [css]" placeholder
    // is written.
    if (css.toString().isBlank()) {
      out.append("# [css]\n");
    } else {
      // The copied CSS already starts with its own "[css]" header line, because the first pass
      // routed that header into css.
      out.append(css.toString().strip()).append('\n');
    }
    return out.toString();
  }

  /** Das Beispiel, das neu angelegte Ordner enthalten. */
  static String example() {
    // A theme that extends synapse-hell and overrides only a few colours, two radii, the wallpaper
    // and one sound. The text-block indentation is removed by Java, so each line starts at column
    // zero.
    return """
        # Ein eigenes Design. Speichern genügt – Synapse zeigt es nach wenigen Sekunden.
        # Auswählen: Programme → Systemprogramme → Desktop → Design.
        # Alle Möglichkeiten stehen in LIESMICH.md.

        [theme]
        name = Mein Design
        description = Beispiel: Synapse Hell in Grün, mit runderen Ecken
        extends = synapse-hell
        scheme = light

        [colors]
        primary = #2e6b4f
        on-primary = #ffffff
        primary-container = #b1f1cd
        on-primary-container = #002113
        secondary-container = #cfe9d9

        [shape]
        radius-m = 16px
        radius-l = 24px

        [background]
        wallpaper = linear-gradient(160deg, #0b2b26 0%, #235347 55%, #8eb69b 100%)

        [sounds]
        # Ein Ton aus: „aus“. Eigene Töne: Pfad relativ zu diesem Ordner, z. B. toene/start.wav
        window-open = aus
        """;
  }

  /** Die Anleitung im Ordner. */
  static String readme() {
    // Markdown guide written once into a newly created folder. It lists the section names, the
    // German alternatives, the 8 MB file limit and the built-in files used when a theme's own file
    // is missing.
    return """
        # Designs (.theme) für Synapse

        Jede Datei `<name>.theme` in diesem Ordner ist ein Design. Es erscheint sofort unter
        **Programme → Systemprogramme → Desktop → Design**; Änderungen wirken nach dem Speichern innerhalb
        weniger Sekunden auf allen Bildschirmen. Ein Design mit dem Namen eines mitgelieferten
        (`synapse-hell`, `synapse-dunkel`, `aurora`, `klassisch`) ersetzt dieses.

        Am einfachsten: in den Desktop-Einstellungen ein Design wählen und **Bearbeiten** drücken –
        Synapse legt hier eine Kopie mit allen Einstellungen an und öffnet sie im Editor.

        ## Aufbau

        ```
        [theme]                 Name und Herkunft
        name = Mein Design
        description = …
        extends = synapse-hell  übernimmt alles von diesem Design, hier steht nur, was anders ist
        scheme = light          light oder dark (Bildlaufleisten, Auswahllisten …)

        [colors]                Farben (Material 3: primary, on-primary, surface, on-surface …)
        [typography]            Schrift: font, font-mono, font-size, font-size-title …
        [fonts]                 eigene Schriftdateien:  Inter = schriften/Inter.woff2
                                mit Gewicht/Stil:      Inter 700 italic = schriften/Inter-BoldItalic.woff2
        [shape]                 Rundungen: radius-xs … radius-xl, radius-full
        [spacing]               Abstände und Größen: unit, gap, control-height, menu-item-height,
                                titlebar-height, taskbar-height, icon-size …
        [elevation]             Schatten: elevation-1 … elevation-4, blur
        [motion]                Bewegung: duration-short, duration-medium, easing
        [tokens]                beliebige weitere Variablen (--syn-<name>) für eigenes CSS

        [background]            wallpaper = bild.jpg | bild.svg | CSS (Farbe, Verlauf)
                                login = …         (Anmeldebildschirm; sonst wie wallpaper)
                                fit = cover | contain | stretch | center | tile
                                color = #10172e   (hinter dem Bild)
                                desktop-text = #fff  (Beschriftung der Desktop-Symbole)

        [cursors]               default = zeiger/pfeil.svg 3 2   (Datei, Hotspot x y)
                                pointer, text, move, grab, grabbing, wait, progress,
                                not-allowed, help, crosshair, ew-resize, ns-resize,
                                nwse-resize, nesw-resize, context-menu, cell, copy

        [sounds]                volume = 0.4
                                login, logout, notify, error, window-open, window-close, dialog
                                = toene/datei.wav (wav, mp3, ogg)  oder  aus

        [symbols]               Symbole (einfarbig, folgen der Textfarbe):
                                folder = symbole/ordner.svg
                                folder = path:M10 4H4c-1.1 0-2 .9-2 2v12…   (SVG-Pfad, 24×24)
        [aliases]               Emoji → Symbol, so bekommen auch Programme mit Emoji ein
                                einheitliches Bild:   📁 = folder

        In jedem Abschnitt löscht „* = aus“ alles, was das Eltern-Design dort gesetzt hat
        (z. B. [aliases] * = aus → die Programme zeigen wieder ihre Emoji).

        [css]                   eigenes CSS – alles bis zum Dateiende; muss der letzte
                                Abschnitt sein. Die Variablen heißen --syn-<name>.
        ```

        Deutsche Abschnittsnamen gehen auch: [farben], [schrift], [schriften], [formen],
        [abstaende], [schatten], [bewegung], [hintergrund], [mauszeiger], [toene], [symbole], [aliase].

        Dateien (Bilder, Zeiger, Töne, Schriften) liegen in diesem Ordner oder einem Unterordner
        und werden relativ zur .theme-Datei angegeben; je Datei höchstens 8 MB. Fehlt eine Datei
        hier, nimmt Synapse die gleichnamige der mitgelieferten Designs (hintergruende/hell.svg,
        hintergruende/dunkel.svg, hintergruende/aurora.svg, zeiger/pfeil.svg, zeiger/hand.svg,
        zeiger/text.svg, toene/login.wav, logout, notify, error, dialog, window-open, window-close).

        Fehler (unbekannte Namen, fehlende Dateien) zeigen die Desktop-Einstellungen unter dem
        Design an; der Rest des Designs wirkt trotzdem.
        """;
  }
}
