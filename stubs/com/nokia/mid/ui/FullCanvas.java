// Stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project so the game
// runs on MicroEmulator; not Nokia's code.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/** A Canvas that takes the whole screen. */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
