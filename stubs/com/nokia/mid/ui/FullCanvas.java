/*
 * Stand-in for the Nokia UI API class of the phone (com.nokia.mid.ui.FullCanvas),
 * which no registry serves: a MIDP 2.0 Canvas in full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands still work here, unlike Nokia's FullCanvas, which rejects them.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
