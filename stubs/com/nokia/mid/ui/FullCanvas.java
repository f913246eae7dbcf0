// Stand-in for the Nokia UI API's FullCanvas, which no registry serves.
// A Canvas in full-screen mode: the phone (here MicroEmulator) sends its soft keys to
// keyPressed as raw key codes, -6 for the left one and -7 for the right one.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
