/*
 * Stand-in for Nokia's DirectGraphics: drawImage with a Nokia manipulation (FLIP_HORIZONTAL 0x2000,
 * FLIP_VERTICAL 0x4000, rotation 0/90/180/270 degrees counter-clockwise), drawn as a MIDP 2.0
 * drawRegion transform.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class DirectGraphics {
    public static final int FLIP_HORIZONTAL = 0x2000;
    public static final int FLIP_VERTICAL = 0x4000;
    // MIDP transforms by [mirrored][quarter turns clockwise]
    private static final int[][] TRANSFORMS = {{0, 5, 3, 6}, {2, 7, 1, 4}};

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        boolean flipH = (manipulation & FLIP_HORIZONTAL) != 0;
        boolean flipV = (manipulation & FLIP_VERTICAL) != 0;
        int degrees = manipulation & 0x1FF;
        // a vertical flip is a horizontal one turned half way round
        int turns = ((flipV ? 2 : 0) + (360 - degrees % 360) / 90) % 4;
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), TRANSFORMS[flipH != flipV ? 1 : 0][turns], x, y, anchor);
    }
}
