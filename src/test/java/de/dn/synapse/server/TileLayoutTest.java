/*
 * Checks OsDesktop.tileLayout for four windows with a 300 minimum on a 640 by 440 screen, where no
 * grid fits.
 */
package de.dn.synapse.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

/** Windows side by side: when no grid fits the screen, the square grid runs past it at the windows' minimum sizes. */
class TileLayoutTest {

    @Test
    void windowsThatDoNotFitKeepTheirMinimumSize() {
        int[] minimum = {300, 300, 300, 300};
        int[][] boxes = OsDesktop.tileLayout(640, 440, minimum, minimum);
        // Two rows of at least 300 cannot fit in 440, so the third window, first of the second
        // row, is expected at 0, 304, 320, 304, with the grid running past the screen.
        assertArrayEquals(new int[]{0, 304, 320, 304}, boxes[2]);
    }
}
