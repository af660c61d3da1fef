/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.FullCanvas (not served by any registry):
 * a MIDP Canvas in full-screen mode, so the soft keys reach keyPressed.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
