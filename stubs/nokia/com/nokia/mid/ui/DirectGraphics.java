/*
 * Stand-in for the Nokia UI API type com.nokia.mid.ui.DirectGraphics (not served by any registry):
 * fills triangles and polygons on the wrapped MIDP Graphics, in the colour's RGB.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectGraphics {
    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        int old = g.getColor();
        g.setColor(argb & 0xffffff);
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        g.setColor(old);
    }

    /** Fills the polygon as a fan of triangles from its first point. */
    public void fillPolygon(int[] xs, int xOff, int[] ys, int yOff, int n, int argb) {
        for (int i = 1; i + 1 < n; i++)
            fillTriangle(xs[xOff], ys[yOff], xs[xOff + i], ys[yOff + i], xs[xOff + i + 1], ys[yOff + i + 1], argb);
    }
}
