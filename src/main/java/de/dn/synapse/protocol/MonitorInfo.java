/*
 * Immutable description of one display as the viewer reports it: its position and size on the
 * combined desktop, its scale and whether it is primary. resolution() joins width and height with
 * a multiplication sign, so 2560 and 1440 give "2560 × 1440".
 */
package de.dn.synapse.protocol;

/**
 * Ein Monitor, wie ihn der Viewer meldet.
 *
 * @param id feste Kennung, etwa {@code DISPLAY-2}
 * @param name Anzeigename
 * @param x linke Kante auf dem Gesamtbildschirm
 * @param y obere Kante auf dem Gesamtbildschirm
 * @param width Breite in Pixeln
 * @param height Hoehe in Pixeln
 * @param scale Skalierung, 1 fuer 100 %
 * @param primary ob das Betriebssystem ihn als Hauptbildschirm fuehrt
 */
public record MonitorInfo(String id, String name, int x, int y, int width, int height, double scale,
		boolean primary) {

	/** Die Aufloesung, etwa "1920 × 1080". */
	public String resolution() {
		return width + " \u00d7 " + height;
	}
}
