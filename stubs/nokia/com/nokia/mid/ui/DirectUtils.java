/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils (not served by any registry):
 * wraps a MIDP Graphics in a DirectGraphics.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
