// Stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project so the game
// runs on MicroEmulator; not Nokia's code.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			// The anchor is resolved here, as Graphics.drawImage does it: MicroEmulator's
			// drawRegion puts RIGHT, BOTTOM and CENTER anchors one pixel off.
			public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
				int w = img.getWidth(), h = img.getHeight(), t = transform(manipulation);
				boolean quarter = (manipulation & 0x1FF) % 180 == 90;
				int tw = quarter ? h : w, th = quarter ? w : h;
				if ((anchor & Graphics.RIGHT) != 0) x -= tw;
				else if ((anchor & Graphics.HCENTER) != 0) x -= tw / 2;
				if ((anchor & Graphics.BOTTOM) != 0) y -= th;
				else if ((anchor & Graphics.VCENTER) != 0) y -= th / 2;
				g.drawRegion(img, 0, 0, w, h, t, x, y, Graphics.TOP | Graphics.LEFT);
			}

			// Nokia turns counter-clockwise, rotating first and then flipping; Sprite's ROT
			// turns clockwise. A vertical flip is a horizontal flip after a half turn.
			private int transform(int manipulation) {
				boolean mirror = (manipulation & FLIP_HORIZONTAL) != 0;
				int turn = manipulation & 0x1FF;
				if ((manipulation & FLIP_VERTICAL) != 0) {
					mirror = !mirror;
					turn += 180;
				}
				switch (turn % 360) {
				case 90:
					return mirror ? Sprite.TRANS_MIRROR_ROT90 : Sprite.TRANS_ROT270;
				case 180:
					return mirror ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_ROT180;
				case 270:
					return mirror ? Sprite.TRANS_MIRROR_ROT270 : Sprite.TRANS_ROT90;
				default:
					return mirror ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
				}
			}
		};
	}
}
