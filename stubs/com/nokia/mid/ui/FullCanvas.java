// Stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project so the game
// runs on MicroEmulator; not Nokia's code.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;

/** A Canvas that takes the whole screen and, like Nokia's, takes no commands. */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}

	public void addCommand(Command cmd) {
		throw new IllegalStateException("FullCanvas takes no commands");
	}

	public void setCommandListener(CommandListener l) {
		throw new IllegalStateException("FullCanvas takes no commands");
	}
}
