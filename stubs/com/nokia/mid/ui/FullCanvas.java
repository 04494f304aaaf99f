/*
 * Stand-in for Nokia's com.nokia.mid.ui.FullCanvas (Nokia UI API), which the phone itself supplies
 * and no registry serves. A MIDP 2.0 Canvas in full screen mode: MicroEmulator then hands the
 * soft keys to keyPressed/keyReleased as -6 (left) and -7 (right), as Nokia phones do.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas
{
    /**
     * Commands can still be added here, where Nokia's FullCanvas throws IllegalStateException.
     */
    protected FullCanvas()
    {
        setFullScreenMode(true);
    }
}
