// Stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project so the game
// runs on MicroEmulator; not Nokia's code.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

public interface DirectGraphics {

	int FLIP_HORIZONTAL = 0x2000;
	int FLIP_VERTICAL = 0x4000;
	int ROTATE_90 = 90;
	int ROTATE_180 = 180;
	int ROTATE_270 = 270;

	/** Draws img turned counter-clockwise by the ROTATE_ part, then flipped by the FLIP_ bits. */
	void drawImage(Image img, int x, int y, int anchor, int manipulation);
}
